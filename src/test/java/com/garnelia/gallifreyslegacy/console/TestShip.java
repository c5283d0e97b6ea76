package com.garnelia.gallifreyslegacy.console;

import com.garnelia.gallifreyslegacy.api.tardis.ActionSource;
import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.api.tardis.Gallifrey;
import com.garnelia.gallifreyslegacy.api.tardis.Outcome;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlEntity;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.registry.ModAttachments;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Test fixture: a started server with one TARDIS placed from the hand by its op owner (who stays
 * outside) and its console controls spawned, plus bus listeners that go away on close.
 */
public final class TestShip implements AutoCloseable {
    /** Where {@link #place(GameHost, ServerPlayer)} puts the shell, doors facing north. */
    public static final BlockPos SHELL = new BlockPos(0, 64, 3);
    public final GameHost host;
    public final MinecraftServer server;
    public final ServerPlayer pilot;
    public final TardisData data;
    public final UUID id;
    public final ServerLevel interior;
    private final List<Object> listeners = new ArrayList<>();

    private TestShip(GameHost host, ServerPlayer pilot, TardisData data) {
        this.host = host;
        this.server = host.server;
        this.pilot = pilot;
        this.data = data;
        this.id = data.id();
        this.interior = host.server.getLevel(data.interiorDimension());
    }

    public static TestShip place(Path world) throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer pilot = host.join("Pilot", new BlockPos(0, 64, 0), true);
        TardisData data = place(host, pilot);
        host.tick(25);
        return new TestShip(host, pilot, data);
    }

    /** The player places a TARDIS from the hand at {@link #SHELL} and empties the hand; returns its data. */
    public static TardisData place(GameHost host, ServerPlayer player) {
        return place(host, player, SHELL.below());
    }

    /** The same, with the item used on the top of {@code ground}. */
    public static TardisData place(GameHost host, ServerPlayer player, BlockPos ground) {
        host.hold(player, "gallifreys_legacy:tardis_exterior");
        host.use(player, ground, Direction.UP);
        host.hold(player, "air");
        return TardisSavedData.get(host.server.overworld()).get(player.getData(ModAttachments.OWNED_TARDIS)).orElseThrow();
    }

    /** A console press through the public API; {@code by} null is a press with no player. */
    public Outcome<Void> press(String control, Click click, ServerPlayer by) {
        ActionSource source = by == null ? ActionSource.system() : ActionSource.player(by);
        return Gallifrey.tardises().get(host.server, data.id()).orElseThrow().console().press(control, click, source);
    }

    public ConsoleControlEntity control(ConsoleControlId id) {
        return interior.getEntitiesOfClass(ConsoleControlEntity.class, new AABB(data.interiorDoorPos()).inflate(32))
                .stream().filter(e -> e.control() == id).findFirst().orElseThrow();
    }

    /** Moves the player into the interior, beside the console. */
    public void enter(ServerPlayer player) {
        BlockPos door = data.interiorDoorPos();
        player.teleportTo(interior, door.getX() + 0.5, door.getY(), door.getZ() + 2.5, 0F, 0F);
    }

    /** The player walks in, opens the scanner and, a tick later, aims through it. */
    public void aimScanner(ServerPlayer player) {
        enter(player);
        press("scanner", Click.PRIMARY, player);
        host.tick();
        press("aim", Click.PRIMARY, player);
    }

    public static boolean heard(ServerPlayer player, String key) {
        return player.received.stream().anyMatch(c -> c.getString().contains(key));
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
