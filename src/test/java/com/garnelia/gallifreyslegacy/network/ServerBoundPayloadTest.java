package com.garnelia.gallifreyslegacy.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.network.console.ConsoleActionPayload;
import com.garnelia.gallifreyslegacy.network.console.ScannerAimPayload;
import com.garnelia.gallifreyslegacy.portal.ScannerViews;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.EncoderException;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerBoundPayloadTest {
    @TempDir
    Path world;

    @Test
    void aScannerAimReleaseFromTheClientEndsTheAim() throws Exception {
        TestShip ship = TestShip.place(world);
        ServerPlayer pilot = ship.pilot;
        ship.enter(pilot);
        ship.press("scanner", Click.PRIMARY, pilot);
        ship.host.tick();
        ship.press("aim", Click.PRIMARY, pilot);
        assertEquals(pilot.getUUID(), ScannerViews.aimer(ship.data.id()));
        NetworkRegistry.handle(new ScannerAimPayload(0F, 0F, 1F, true), pilot);
        assertNull(ScannerViews.aimer(ship.data.id()));
    }

    @Test
    void aConsoleActionLongerThanItsLimitFailsToEncode() {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        ConsoleActionPayload tooLong = new ConsoleActionPayload(UUID.randomUUID(), (byte) 0, "x".repeat(65), "");
        assertThrows(EncoderException.class, () -> ConsoleActionPayload.STREAM_CODEC.encode(buf, tooLong));
    }
}
