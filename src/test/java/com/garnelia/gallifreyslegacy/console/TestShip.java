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

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/** A started server with one TARDIS placed by its owner (who stays outside) and its console controls spawned. */
public final class TestShip {
    public final GameHost host;
    public final ServerPlayer pilot;
    public final TardisData data;
    public final ServerLevel interior;

    private TestShip(GameHost host, ServerPlayer pilot, TardisData data) {
        this.host = host;
        this.pilot = pilot;
        this.data = data;
        this.interior = host.server.getLevel(data.interiorDimension());
    }

    public static TestShip place(Path world) throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer pilot = host.join("Pilot", new BlockPos(0, 64, 0), true);
        host.hold(pilot, "gallifreys_legacy:tardis_exterior");
        host.use(pilot, new BlockPos(0, 63, 3), Direction.UP);
        host.tick(25);
        TardisData data = TardisSavedData.get(host.server.overworld()).all().values().iterator().next();
        return new TestShip(host, pilot, data);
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

    public static boolean heard(ServerPlayer player, String key) {
        return player.received.stream().anyMatch(c -> c.getString().contains(key));
    }
}
