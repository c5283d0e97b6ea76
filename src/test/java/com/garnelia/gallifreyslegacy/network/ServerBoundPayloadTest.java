/*
 * Tests the mod's custom network payloads against a live test ship and the NeoForge network
 * registry. One test passes a scanner-aim release to the registry's handler as though the pilot
 * had sent it, and checks that the ship's aim holder is cleared. One checks that an over-long
 * console action makes its codec throw. The last round-trips a list of payloads through the codec
 * registered for each payload's type id. It expects an equal value back and no bytes left over.
 */
package com.garnelia.gallifreyslegacy.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.console.ConsoleMonitor;
import com.garnelia.gallifreyslegacy.console.ConsolePanel;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.network.console.ConsoleActionPayload;
import com.garnelia.gallifreyslegacy.network.console.ScannerAimPayload;
import com.garnelia.gallifreyslegacy.network.console.ScannerAimStatePayload;
import com.garnelia.gallifreyslegacy.network.console.ScannerPortalAimPayload;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightActionPayload;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightInputPayload;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightStatePayload;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightTogglePayload;
import com.garnelia.gallifreyslegacy.portal.ScannerViews;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.EncoderException;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerBoundPayloadTest {
    /**
     * JUnit makes a fresh directory for each test, and TestShip.place builds that test's world in
     * it.
     */
    @TempDir
    Path world;

    @Test
    void aScannerAimReleaseFromTheClientEndsTheAim() throws Exception {
        TestShip ship = TestShip.place(world);
        ServerPlayer pilot = ship.pilot;
        // Taking the aim first and checking it makes the later null prove that the release cleared
        // the aim, not that it was never held.
        ship.aimScanner(pilot);
        assertEquals(pilot.getUUID(), ScannerViews.aimer(ship.data.id()));
        // The trailing true is the release case. The scanner portal test sends the same payload
        // with false, and there the aim stays with the pilot while the yaw moves.
        NetworkRegistry.handle(new ScannerAimPayload(0F, 0F, 1F, true), pilot);
        assertNull(ScannerViews.aimer(ship.data.id()));
    }

    @Test
    void aConsoleActionLongerThanItsLimitFailsToEncode() {
        // No server is started here, so the empty registry access backs the throwaway buffer.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        // The third argument is 65 characters long, which the codec must refuse to write.
        ConsoleActionPayload tooLong = new ConsoleActionPayload(UUID.randomUUID(), (byte) 0, "x".repeat(65), "");
        // Only the encode call is inside the lambda, so building the payload itself must not
        // throw.
        assertThrows(EncoderException.class, () -> ConsoleActionPayload.STREAM_CODEC.encode(buf, tooLong));
    }

    @Test
    @SuppressWarnings("unchecked")
    void everyPayloadComesThroughItsRegisteredCodecUnchanged() throws Exception {
        // The ship supplies a real interior dimension key and a running server, whose registries
        // the dimension, particle and resource id fields need in order to encode.
        TestShip ship = TestShip.place(world);
        var dim = ship.data.interiorDimension();
        // The list holds one instance of each payload type under test. Where a payload has fields,
        // they carry distinct values, so a codec that drops or swaps a field shows up as
        // inequality.
        List<CustomPacketPayload> payloads = List.of(
                new TardisDimensionPayload(dim, true),
                new TardisWorldStatePayload(dim, 1200L, 6000L, 0.5F, 0.25F, 1234567L, (byte) 3),
                new TardisImpactShakePayload(ship.data.id(), 0.7F, TardisImpactShakePayload.KIND_IMPACT_WALL),
                new PortalViewParticlePayload(dim, ParticleTypes.FLAME, 1.5, 64, -2.25, 0.1F, 0.2F, 0.3F, 0.05F, 4),
                new LocalSoundPayload(TardisMod.id("tardis/cloister"), 0.9F, 1.1F),
                new CabinCalmPayload(),
                new MonitorPagePayload("Page"),
                new ChronologySyncPayload(true, 4000L, 2000L),
                ConsoleMonitor.buildOpenPayload(ship.host.server, ship.data, ConsolePanel.SCANNER),
                new ConsoleActionPayload(ship.data.id(), (byte) 4, "lock", "off"),
                new ScannerAimPayload(12F, -30F, 2F, true),
                new ScannerPortalAimPayload(),
                new ScannerAimStatePayload(true, 12F, -30F, 2F),
                new RealWorldFlightTogglePayload(),
                new RealWorldFlightInputPayload(0b1011),
                new RealWorldFlightActionPayload(3),
                new RealWorldFlightStatePayload(true),
                new PortalEntityPayload(dim, 42, true),
                new KeyringSelectPayload(5, 7, 2));
        for (CustomPacketPayload payload : payloads) {
            // The codec is looked up by the payload's type id, so the test exercises the codec
            // actually registered. The cast is unchecked because the registration's codec type is
            // not specialised to this payload.
            var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) NetworkRegistry.getRegistration(payload.type().id()).codec();
            // Each payload gets a new buffer backed by the server's registries, so one payload's
            // leftovers cannot spill into the next.
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), ship.host.server.registryAccess());
            codec.encode(buf, payload);
            // Comparison uses the payload's equals. The message is the type id, so a failure names
            // the payload that broke.
            assertEquals(payload, codec.decode(buf), payload.type().id().toString());
            // Zero readable bytes means decode consumed exactly what encode wrote; a codec that
            // writes a field it never reads would leave bytes here.
            assertEquals(0, buf.readableBytes(), payload.type().id().toString());
        }
    }
}
