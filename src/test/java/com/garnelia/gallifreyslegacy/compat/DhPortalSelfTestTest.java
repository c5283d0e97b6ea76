/*
 * Checks the dev self-test that forces the Distant Horizons portal-view option on once a client
 * world has been entered for twenty ticks. The test builds a client level and player on the shared
 * Minecraft instance, posts client tick events by hand and reads the option between ticks. It
 * enters the world twice to show that leaving resets the count, then clears the client state at
 * the end.
 */
package com.garnelia.gallifreyslegacy.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.compat.portal.MicImmPtlConfig;
import com.garnelia.gallifreyslegacy.compat.portal.dh.DhPortalSelfTest;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/** The dev self-test, armed from MICIMMPTL_DH_PORTAL_SELF_TEST=on, which this test's own run sets (pom.xml). */
class DhPortalSelfTestTest {
    @Test
    void theArmedDistantHorizonsSelfTestForcesItsOptionTwentyTicksIntoEveryWorld() {
        // The mod is loaded before the self-test registers, so the option and the event bus are
        // set up by the time ticks are posted.
        GameHost.loadMod();
        Minecraft mc = Minecraft.getInstance();
        DhPortalSelfTest.registerIfRequested();
        ClientLevel world = new ClientLevel(Level.OVERWORLD, DimensionType.DEFAULT);
        mc.level = world;
        mc.player = new LocalPlayer(world, new GameProfile(UUID.randomUUID(), "Viewer"));
        // Two entries show the countdown is counted again from zero after a leave, not just once
        // per run.
        for (int entry = 0; entry < 2; entry++) {
            // Clears the option at each entry, so only the self-test can turn it back on.
            MicImmPtlConfig.DISTANT_HORIZONS_IN_PORTAL_VIEWS.set(false);
            // Nineteen ticks are one short of the twenty, so the option must still be off.
            for (int i = 0; i < 19; i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            assertFalse(MicImmPtlConfig.DISTANT_HORIZONS_IN_PORTAL_VIEWS.get());
            // The twentieth tick is the one that forces the option on.
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            assertTrue(MicImmPtlConfig.DISTANT_HORIZONS_IN_PORTAL_VIEWS.get());
            // Leaving the world restarts the timeline.
            mc.level = null;
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            mc.level = world;
        }
        // Minecraft.getInstance() is shared, so the level and player are cleared for later tests.
        mc.level = null;
        mc.player = null;
    }
}
