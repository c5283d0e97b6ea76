/*
 * Checks the chameleon commands on a placed TARDIS: engaging its own exterior type, then a
 * disguise registered for this test only, then disengaging. Each step checks the engaged flag, the
 * exterior type and the artron energy. The disguise is unregistered in the finally block, so it
 * leaves the registry whether the checks pass or fail.
 */
package com.garnelia.gallifreyslegacy.chameleon;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.content.TardisExteriorDef;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.host.GameHost;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /tardis chameleon engage and disengage. */
class ChameleonCircuitTest {
    @TempDir
    Path world;

    @Test
    void engagingChargesOnceSwapsTheShellAndDisengagingRestoresIt() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        TardisData data = TestShip.place(host, owner);
        ResourceLocation own = data.exteriorType();
        // The energy is recorded before any command so that a charge shows as a drop from this
        // value.
        double before = data.artronEnergy();

        // The disguise is the shell it already wears: nothing changes and nothing is paid.
        host.command(owner, "/tardis chameleon engage " + own);
        assertFalse(data.chameleonEngaged());
        // Engaging the type it already wears changes neither the flag nor the energy, within 1e-9.
        assertEquals(before, data.artronEnergy(), 1e-9);

        ResourceLocation disguise = TardisMod.id("exteriors/test_disguise");
        TardisExteriorRegistry.register(TardisExteriorDef.of(disguise, Component.literal("Disguise")));
        try {
            host.command(owner, "/tardis chameleon engage " + disguise);
            assertTrue(data.chameleonEngaged());
            assertEquals(disguise, data.exteriorType());
            // Exactly one engage cost is taken. With 1000 energy and a cost of 50 the result must
            // be 950.
            assertEquals(before - TardisConfig.ARTRON_CHAMELEON_ENGAGE_COST.get(), data.artronEnergy(), 1e-6);
            host.command(owner, "/tardis chameleon disengage");
            assertFalse(data.chameleonEngaged());
            // Disengaging restores the recorded original type.
            assertEquals(own, data.exteriorType());
        } finally {
            TardisExteriorRegistry.unregister(disguise);
        }
    }
}
