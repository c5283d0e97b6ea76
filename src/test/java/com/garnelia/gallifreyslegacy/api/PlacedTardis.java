package com.garnelia.gallifreyslegacy.api;

import com.garnelia.gallifreyslegacy.host.GameHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

/** Test fixture: a server with an op player who placed a TARDIS as the game does, plus bus listeners that go away on close. */
public final class PlacedTardis implements AutoCloseable {
    public static final BlockPos SHELL = new BlockPos(0, 64, 3);
    public final GameHost host;
    public final MinecraftServer server;
    public final ServerPlayer owner;
    public final UUID id;
    private final List<Object> listeners = new ArrayList<>();

    private PlacedTardis(GameHost host, ServerPlayer owner) {
        this.host = host;
        this.server = host.server;
        this.owner = owner;
        this.id = TardisApi.getOwnedTardis(owner).orElseThrow().id();
    }

    public static PlacedTardis place(Path world) throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        host.hold(owner, "gallifreys_legacy:tardis_exterior");
        host.use(owner, new BlockPos(0, 63, 3), Direction.UP);
        host.tick();
        return new PlacedTardis(host, owner);
    }

    /** Records every event of the type posted on NeoForge.EVENT_BUS; cancels cancellable ones when {@code cancel}. */
    public <T extends Event> List<T> listen(Class<T> type, boolean cancel) {
        List<T> seen = new ArrayList<>();
        java.util.function.Consumer<T> listener = e -> {
            seen.add(e);
            if (cancel) ((net.neoforged.bus.api.ICancellableEvent) e).setCanceled(true);
        };
        NeoForge.EVENT_BUS.addListener(type, listener);
        listeners.add(listener);
        return seen;
    }

    public <T extends Event> List<T> listen(Class<T> type) {
        return listen(type, false);
    }

    @Override
    public void close() {
        listeners.forEach(NeoForge.EVENT_BUS::unregister);
        listeners.clear();
    }
}
