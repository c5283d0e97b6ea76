/*
 * Checks the portal-patch install: the patch report it writes to standard error, the pack finders
 * and config listeners it registers on a private mod bus, and the debug-log gate those listeners
 * drive. installWithImmersivePortals runs the install once per JVM as a dedicated server with
 * imm_ptl and cirrus loaded, keeping the captured log and the bus in static fields, and every test
 * here calls it first, so they all share that single install. Mods is the helper the client tests
 * use too: it loads optional mods for a scope and clears the mod's cached "is it loaded" answers
 * at both ends.
 */
package com.garnelia.gallifreyslegacy.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.compat.portal.MicImmPtl;
import com.garnelia.gallifreyslegacy.compat.portal.MicImmPtlConfig;
import com.garnelia.gallifreyslegacy.compat.portal.core.DebugLogging;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.portal.DoorwayPortalsTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.event.AddPackFindersEvent;

import org.junit.jupiter.api.Test;

/** The portal-patch install: its ACTIVE/dormant report, its mod-bus listeners, the debug-log gate and the seamless packs. */
class PortalPatchInstallTest {
    /**
     * Non-null once the install has run; it then doubles as the run-once guard.
     */
    private static String installLog;
    /**
     * The bus the install registered on; tests later post pack and config events to it directly.
     */
    private static IEventBus installBus;

    /** Exactly these optional mods are loaded (beside any already loaded) until close; the mod's "is IP loaded" caches are forgotten. */
    static final class Mods implements AutoCloseable {
        /**
         * Records only the ids this instance actually added, so close never removes a mod that was
         * loaded before it.
         */
        private final List<String> added = new ArrayList<>();

        Mods(String... ids) throws Exception {
            for (String id : ids) if (LoadingModList.get().getModFileById(id) == null) { added.add(id); LoadingModList.get().addMod(id, "1.0", null); }
            // Cached answers are cleared after the list changes, so the next check sees the new
            // set of mods.
            forget();
        }

        @Override
        public void close() throws Exception {
            for (String id : added) LoadingModList.get().removeMod(id);
            forget();
        }

        private static void forget() throws Exception {
            // Null discards the clip compat's cached answer, so it is computed again on next use.
            DoorwayPortalsTest.field(ImmersivePortalsClipCompat.class, "ipLoaded").set(null, null);
            DoorwayPortalsTest.forgetPortalAvailability();
        }
    }

    /**
     * Installs the portal patches once per test run as a dedicated server with Immersive Portals and
     * Cirrus does (the mod itself loads once, with whatever mods were loaded then); returns its log.
     */
    static synchronized String installWithImmersivePortals() throws Exception {
        // Together with synchronized, this makes the install run at most once even if tests run in
        // parallel.
        if (installLog != null) return installLog;
        GameHost.loadMod();
        // The real stderr and dist are saved so the finally block can restore them whatever the
        // install throws.
        PrintStream err = System.err;
        Dist dist = FMLEnvironment.dist;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // imm_ptl and cirrus are loaded only while installing; closing the handle unloads those it
        // added, so later tests see them only if they load them.
        try (Mods ignored = new Mods("imm_ptl", "cirrus")) {
            // The install's patch report goes to stderr; autoflush is on, so every line reaches
            // the buffer.
            System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
            // As a dedicated server, the install registers the server half of the rendered-portal
            // pinning that the first test looks for.
            FMLEnvironment.dist = Dist.DEDICATED_SERVER;
            // A fresh bus keeps the install's listeners apart from the real mod bus, so posting to
            // it reaches only them.
            installBus = BusBuilder.builder().build();
            MicImmPtl.install(installBus);
        } finally {
            System.setErr(err);
            FMLEnvironment.dist = dist;
        }
        // Decoded as UTF-8, the charset the PrintStream wrote with.
        installLog = out.toString(StandardCharsets.UTF_8);
        return installLog;
    }

    @Test
    void installReportsEachPatchAndRegistersTheServerPinning() throws Exception {
        String log = installWithImmersivePortals();
        assertTrue(log.contains("patch 'Cirrus time-transition convergence' -> ACTIVE"), log);
        assertTrue(log.contains("patch 'Immersive Portals dimension-change bridge' -> ACTIVE"));
        // A dormant patch names each mod it is missing.
        assertTrue(log.contains("patch 'Voxy x Immersive Portals' -> dormant (missing: voxy)"));
        assertTrue(log.contains("patch 'Better Clouds extra decks in portal views' -> dormant (missing: betterclouds, micvoxy)"));
        assertTrue(log.contains("rendered-portal chunk pinning enabled"), "the server half of the pinning is registered");
    }

    /**
     * Loads the given mods only while a pack-finder event is posted to the install bus, and
     * returns what its listeners offered.
     */
    private static List<AddPackFindersEvent.OfferedPack> offered(PackType type, String... mods) throws Exception {
        installWithImmersivePortals();
        try (Mods ignored = new Mods(mods)) {
            return installBus.post(new AddPackFindersEvent(type)).getOfferedPacks();
        }
    }

    @Test
    void seamlessPortalPacksAreOfferedOnlyWithImmersivePortalsAndTheirHostMod() throws Exception {
        // With Immersive Portals and voidscape loaded, only voidscape's seamless pack is offered.
        List<AddPackFindersEvent.OfferedPack> packs = offered(PackType.SERVER_DATA, "imm_ptl", "voidscape");
        assertEquals(1, packs.size(), "undergarden is not loaded");
        AddPackFindersEvent.OfferedPack pack = packs.get(0);
        assertEquals("gallifreys_legacy:packs/voidscape_imm_ptl", pack.location().toString());
        assertEquals(Pack.Position.TOP, pack.position());
        assertTrue(pack.alwaysActive());
        assertEquals(PackSource.BUILT_IN, pack.source());

        List<AddPackFindersEvent.OfferedPack> both = offered(PackType.SERVER_DATA, "imm_ptl", "voidscape", "undergarden");
        assertEquals(2, both.size());
        // A non-null pack means the listener found the shipped pack resource.
        assertTrue(both.stream().allMatch(p -> p.pack() != null), "both packs are shipped and found");
        assertTrue(offered(PackType.CLIENT_RESOURCES, "imm_ptl", "voidscape").isEmpty(), "data packs only");
        // Host mods without Immersive Portals get no pack at all.
        assertTrue(offered(PackType.SERVER_DATA, "voidscape", "undergarden").isEmpty(), "not without Immersive Portals");
    }

    @Test
    void debugLogGateFollowsThePortalCompatConfigFileOnly() throws Exception {
        GameHost.loadMod();
        installWithImmersivePortals();
        ModConfig portal = null, other = null;
        // The portal config is recognised by its spec; any other config of the mod id becomes the
        // foreign config for the reload case.
        for (ModConfig config : ConfigTracker.INSTANCE.configs()) {
            if (config.getSpec() == MicImmPtlConfig.SPEC) portal = config;
            else if (config.getModId().equals("gallifreys_legacy")) other = config;
        }
        assertEquals("gallifreys_legacy-portal-compat.toml", portal.getFileName());
        assertEquals(ModConfig.Type.COMMON, portal.getType());

        boolean production = FMLEnvironment.production;
        try {
            // In production the config value alone decides the gate, so it is set to true first.
            FMLEnvironment.production = true;
            MicImmPtlConfig.DEBUG_LOGGING.set(false);
            installBus.post(new ModConfigEvent.Loading(portal));
            assertFalse(DebugLogging.enabled(), "off by default in production");
            MicImmPtlConfig.DEBUG_LOGGING.set(true);
            installBus.post(new ModConfigEvent.Reloading(portal));
            assertTrue(DebugLogging.enabled(), "a reload applies without a restart");
            MicImmPtlConfig.DEBUG_LOGGING.set(false);
            // The portal config value is now false, yet the gate stays on, because only events for
            // the portal config's file are applied.
            installBus.post(new ModConfigEvent.Reloading(other));
            assertTrue(DebugLogging.enabled(), "another config's reload is not this gate's");
            FMLEnvironment.production = false;
            // Outside production the gate is on even though the config value is false.
            installBus.post(new ModConfigEvent.Reloading(portal));
            assertTrue(DebugLogging.enabled(), "on outside production");
        } finally {
            FMLEnvironment.production = production;
            MicImmPtlConfig.DEBUG_LOGGING.set(false);
            // Posting Loading with the value back at false resets the gate for the tests that
            // follow.
            installBus.post(new ModConfigEvent.Loading(portal));
        }
    }
}
