package com.garnelia.gallifreyslegacy.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.host.GameHost;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A fresh server with a TARDIS placed by its (non-op) owner, who stands just north of its doors. */
abstract class CommandFixture {
    @TempDir
    Path world;
    GameHost host;
    ServerPlayer owner;
    UUID id;

    @BeforeEach
    void placeTardis() throws Exception {
        host = GameHost.start(world);
        owner = host.join("Owner", new BlockPos(0, 64, 1), false);
        id = TestShip.place(host, owner).id();
    }

    TardisData data() {
        return TardisSavedData.get(host.server.overworld()).get(id).orElseThrow();
    }

    /** Runs a chat command as the player and returns the text of every message it sent back. */
    List<String> run(ServerPlayer player, String command) {
        int before = player.received.size();
        host.command(player, command);
        return player.received.subList(before, player.received.size()).stream().map(Component::getString).toList();
    }

    List<String> run(String command) {
        return run(owner, command);
    }

    /** The owner opens the shell doors by hand, as the game routes a right-click on them. */
    void openDoors() {
        host.use(owner, TestShip.SHELL, Direction.NORTH);
    }

    static void assertSaid(List<String> messages, String key) {
        String full = "gallifreys_legacy." + key;
        // A key given with its opening bracket matches the leading arguments too.
        String start = key.contains("[") ? full : full + "[";
        assertTrue(messages.stream().anyMatch(m -> m.equals(full) || m.startsWith(start)),
                () -> "expected " + full + " in " + messages);
    }
}
