package com.garnelia.gallifreyslegacy.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.compat.flywheel.ImmersivePortalsFlywheelCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsHeavyRenderCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsVeilCompat;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.IPGlobal;
import qouteall.imm_ptl.core.platform_specific.IPConfig;

/** The Immersive Portals render caps and config patch the client applies on its tick, and gives back on logout; the render-mod warnings at login. */
class PortalRenderCapsTest {
    private final Minecraft mc = Minecraft.getInstance();
    private final List<String> added = new ArrayList<>();

    @BeforeEach
    void client() throws Exception {
        GameHost.loadMod();
        mc.level = new ClientLevel(Level.OVERWORLD, DimensionType.DEFAULT);
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Viewer"));
        IPGlobal.maxPortalLayer = 5;
        IPGlobal.portalRenderLimit = 20;
        IPGlobal.renderMode = IPGlobal.RenderMode.compatibility;
    }

    @AfterEach
    void reset() throws Exception {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        mc.level = null;
        mc.player = null;
        for (String id : added) LoadingModList.get().removeMod(id);
        forgetMods();
        TardisConfig.MAX_PORTAL_LAYERS.set(TardisConfig.MAX_PORTAL_LAYERS.getDefault());
        IPConfig config = IPConfig.getConfig();
        config.visibilityPrediction = true;
        config.lagAttackProof = true;
        config.enableClientPerformanceAdjustment = true;
        config.reducedPortalRendering = false;
        config.compatibilityRenderMode = false;
        IPGlobal.maxPortalLayer = 5;
        IPGlobal.portalRenderLimit = 200;
        IPGlobal.renderMode = IPGlobal.RenderMode.normal;
    }

    private void load(String... ids) throws Exception {
        for (String id : ids) {
            if (LoadingModList.get().getModFileById(id) == null) {
                LoadingModList.get().addMod(id, "1.0", null);
                added.add(id);
            }
        }
        forgetMods();
    }

    /** The answers the mod caches per game start. */
    private static void forgetMods() throws Exception {
        set(ImmersivePortalsIntegration.class, "ipLoaded", null);
        set(ImmersivePortalsClipCompat.class, "ipLoaded", null);
        set(ImmersivePortalsHeavyRenderCompat.class, "heavyRenderModLoaded", null);
        set(ImmersivePortalsVeilCompat.class, "active", null);
        set(ImmersivePortalsFlywheelCompat.class, "active", null);
        set(TardisPortalManager.class, "cachedAvailable", null);
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    @Test
    void clientTickRaisesPortalCapsFromConfigPatchesIpBesideHeavyRenderModsAndLogoutGivesTheCapsBack() throws Exception {
        tick();
        assertEquals(5, IPGlobal.maxPortalLayer, "without Immersive Portals nothing is touched");

        load("imm_ptl", "create");
        TardisConfig.MAX_PORTAL_LAYERS.set(12);
        tick();
        assertEquals(12, IPGlobal.maxPortalLayer);
        assertEquals(96, IPGlobal.portalRenderLimit, "8 renders per layer");
        assertEquals(IPGlobal.RenderMode.normal, IPGlobal.renderMode);
        IPConfig config = IPConfig.getConfig();
        assertFalse(config.visibilityPrediction);
        assertFalse(config.lagAttackProof, "no shader pack or Veil: IP's shortcuts are switched off too");
        assertFalse(config.enableClientPerformanceAdjustment);

        IPGlobal.maxPortalLayer = 3;
        tick();
        assertEquals(12, IPGlobal.maxPortalLayer, "a drifted cap is written again");

        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertEquals(5, IPGlobal.maxPortalLayer);
        assertEquals(20, IPGlobal.portalRenderLimit);
    }

    @Test
    void besideVeilIpKeepsItsPerformanceShortcuts() throws Exception {
        load("imm_ptl", "veil");
        tick();
        IPConfig config = IPConfig.getConfig();
        assertFalse(config.visibilityPrediction);
        assertTrue(config.lagAttackProof);
        assertTrue(config.enableClientPerformanceAdjustment);
        assertEquals(6, IPGlobal.maxPortalLayer);
        assertEquals(48, IPGlobal.portalRenderLimit, "never below 48");
    }

    @Test
    void aLoginWithImmersivePortalsWarnsOfClashingRenderModsOnceASession() throws Exception {
        List<String> chat = new ArrayList<>();
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Viewer")) {
            @Override
            public void displayClientMessage(Component message, boolean actionBar) {
                chat.add(message.getString());
            }
        };
        load("imm_ptl", "rubidium", "veil", "iris");
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        assertEquals(List.of("gallifreys_legacy.compat.warning.header",
                "gallifreys_legacy.compat.warning.entry[Rubidium, gallifreys_legacy.compat.reason.rubidium]",
                "gallifreys_legacy.compat.warning.entry[Veil + Iris, gallifreys_legacy.compat.reason.veil]",
                "gallifreys_legacy.compat.warning.footer"), chat);

        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        assertEquals(8, chat.size(), "again in the next session");
    }
}
