/*
 * Exercises the client side of the Immersive Portals compatibility: the render caps and IPConfig
 * overrides the mod writes on each client tick and restores on logout, the chat warning about
 * clashing render mods at login, and the handlers of the other-mod portal mixins, each invoked by
 * reflection with what its injection would pass. Setup gives the shared Minecraft a fresh
 * overworld level and player and seeds IPGlobal with known values, which the logout check expects
 * back. Teardown logs out, unloads the mods the test added, clears every cached mod-presence
 * answer and resets the config and IPGlobal, so the tests do not depend on their order.
 * throughPortal reproduces a portal pass by pushing a portal layer and render info and swapping
 * the client's level.
 */
package com.garnelia.gallifreyslegacy.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.client.ClientTardisPortals;
import com.garnelia.gallifreyslegacy.compat.flywheel.ImmersivePortalsFlywheelCompat;
import com.garnelia.gallifreyslegacy.compat.portal.MicImmPtlConfig;
import com.garnelia.gallifreyslegacy.compat.portal.aether.mixin.DungeonKeyOverlayMainPassMixin;
import com.garnelia.gallifreyslegacy.compat.portal.bettersimpleclouds.mixin.CloudEnvelopmentPortalMixin;
import com.garnelia.gallifreyslegacy.compat.portal.bettersimpleclouds.mixin.WorldEffectsPortalEnvelopmentMixin;
import com.garnelia.gallifreyslegacy.compat.portal.cirrus.mixin.CirrusAbsoluteTransitionMixin;
import com.garnelia.gallifreyslegacy.compat.portal.createsubmarine.mixin.SubmarinePocketFogPortalMixin;
import com.garnelia.gallifreyslegacy.compat.portal.ironsspellbooks.mixin.FogManagerPassLevelMixin;
import com.garnelia.gallifreyslegacy.compat.portal.remoteworld.mixin.ClientWorldLoaderRemoteTicksMixin;
import com.garnelia.gallifreyslegacy.compat.portal.twilightforest.mixin.TFWeatherRendererPortalMixin;
import com.garnelia.gallifreyslegacy.compat.portal.undergarden.mixin.PortalVisualsLocalPlayerMixin;
import com.garnelia.gallifreyslegacy.compat.portalclip.ClipProgramBindHook;
import com.garnelia.gallifreyslegacy.compat.portalclip.DoorwayLeafSpan;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsHeavyRenderCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsVeilCompat;
import com.garnelia.gallifreyslegacy.compat.sodium.ImmersivePortalsSodiumCompat;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;
import com.garnelia.gallifreyslegacy.mixin.compat.flywheel.MixinFlywheelBackendManager;
import com.garnelia.gallifreyslegacy.mixin.compat.sodium.MixinSodiumWorldRenderer;
import com.garnelia.gallifreyslegacy.mixin.immptl.MixinDoorwayLeafSpan;
import com.garnelia.gallifreyslegacy.mixin.immptl.MixinImmPtlPortalRenderer;
import com.garnelia.gallifreyslegacy.mixin.immptl.MixinImmPtlShaderCodeTransformation;
import com.garnelia.gallifreyslegacy.mixin.immptl.MixinImmPtlStencilPortalRenderer;
import com.garnelia.gallifreyslegacy.portal.DoorwayPortalsTest;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.shaders.Program;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceKey;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.IPGlobal;
import qouteall.imm_ptl.core.platform_specific.IPConfig;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;
import qouteall.imm_ptl.core.render.context_management.RenderStates;
import qouteall.imm_ptl.core.render.context_management.WorldRenderInfo;

/**
 * The Immersive Portals render caps and config patch the client applies on its tick, and gives back on logout;
 * the render-mod warnings at login; the other-mod portal patches' client handlers, called as their injections call them.
 */
class PortalRenderCapsTest {
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Ids this test added; teardown removes only these, leaving mods that were loaded before.
     */
    private final List<String> added = new ArrayList<>();

    @BeforeEach
    void client() throws Exception {
        GameHost.loadMod();
        mc.level = new ClientLevel(Level.OVERWORLD, DimensionType.DEFAULT);
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Viewer"));
        // Known starting caps of 5 layers, 20 renders and compatibility mode, which logout must
        // give back.
        IPGlobal.maxPortalLayer = 5;
        IPGlobal.portalRenderLimit = 20;
        IPGlobal.renderMode = IPGlobal.RenderMode.compatibility;
    }

    @AfterEach
    void reset() throws Exception {
        // The logout goes out first so the mod restores any caps it raised before teardown sets
        // its own values.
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
        // Teardown's values differ from setup's 20 and compatibility mode; setup seeds its own
        // again before the next test.
        IPGlobal.portalRenderLimit = 200;
        IPGlobal.renderMode = IPGlobal.RenderMode.normal;
    }

    private void load(String... ids) throws Exception {
        for (String id : ids) {
            // Ids already present are skipped so teardown does not unload a mod it did not add.
            if (LoadingModList.get().getModFileById(id) == null) {
                LoadingModList.get().addMod(id, "1.0", null);
                added.add(id);
            }
        }
        // Cleared after loading so the compat classes check again for the mods just added.
        forgetMods();
    }

    /** The answers the mod caches per game start. */
    private static void forgetMods() throws Exception {
        set(ImmersivePortalsIntegration.class, "ipLoaded", null);
        set(ImmersivePortalsClipCompat.class, "ipLoaded", null);
        set(ImmersivePortalsHeavyRenderCompat.class, "heavyRenderModLoaded", null);
        set(ImmersivePortalsVeilCompat.class, "active", null);
        set(ImmersivePortalsFlywheelCompat.class, "active", null);
        set(ImmersivePortalsSodiumCompat.class, "active", null);
        set(TardisPortalManager.class, "cachedAvailable", null);
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // Static fields, so the receiver is null; null also discards a cached answer.
        field.set(null, value);
    }

    private static void tick() {
        // One client tick, the point at which the mod applies its caps.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    @Test
    void clientTickRaisesPortalCapsFromConfigPatchesIpBesideHeavyRenderModsAndLogoutGivesTheCapsBack() throws Exception {
        tick();
        // Without Immersive Portals loaded, the seeded 5 is left alone.
        assertEquals(5, IPGlobal.maxPortalLayer, "without Immersive Portals nothing is touched");

        // Create is loaded as the heavy render mod beside Immersive Portals.
        load("imm_ptl", "create");
        TardisConfig.MAX_PORTAL_LAYERS.set(12);
        tick();
        assertEquals(12, IPGlobal.maxPortalLayer);
        // 12 layers × 8 renders per layer gives 96.
        assertEquals(96, IPGlobal.portalRenderLimit, "8 renders per layer");
        // The seeded compatibility mode is switched to normal.
        assertEquals(IPGlobal.RenderMode.normal, IPGlobal.renderMode);
        IPConfig config = IPConfig.getConfig();
        assertFalse(config.visibilityPrediction);
        assertFalse(config.lagAttackProof, "no shader pack or Veil: IP's shortcuts are switched off too");
        assertFalse(config.enableClientPerformanceAdjustment);

        // A cap lowered from outside is written again on the next tick, because the caps are
        // applied every tick, not once.
        IPGlobal.maxPortalLayer = 3;
        tick();
        assertEquals(12, IPGlobal.maxPortalLayer, "a drifted cap is written again");

        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        // Logout restores the seeded 5 layers and 20 renders, not the values the mod wrote.
        assertEquals(5, IPGlobal.maxPortalLayer);
        assertEquals(20, IPGlobal.portalRenderLimit);
    }

    @Test
    void besideVeilIpKeepsItsPerformanceShortcuts() throws Exception {
        // Veil is loaded beside Immersive Portals instead of a heavy render mod.
        load("imm_ptl", "veil");
        tick();
        IPConfig config = IPConfig.getConfig();
        // Visibility prediction is still switched off, while the two performance shortcuts stay
        // on.
        assertFalse(config.visibilityPrediction);
        assertTrue(config.lagAttackProof);
        assertTrue(config.enableClientPerformanceAdjustment);
        // With the layer config at its default the cap is 6; 6 × 8 gives 48, which the message
        // names as the floor of the render limit.
        assertEquals(6, IPGlobal.maxPortalLayer);
        assertEquals(48, IPGlobal.portalRenderLimit, "never below 48");
    }

    /** A mixin handler as its injection calls it, on {@code self} (null for a static one). */
    private static Object handler(Object self, Class<?> mixin, String name, Object... args) throws Exception {
        // The first declared method with the name is invoked; overloads are not told apart, so
        // args must match that method's parameters.
        for (Method method : mixin.getDeclaredMethods()) {
            if (!method.getName().equals(name)) continue;
            method.setAccessible(true);
            return method.invoke(self, args);
        }
        throw new NoSuchMethodException(name);
    }

    private static Object handler(Class<?> mixin, String name, Object... args) throws Exception {
        return handler(null, mixin, name, args);
    }

    /** One leaf of a TARDIS door's portal pair, one block wide, as the client sees it. */
    private Portal doorLeaf(UUID tardis, String side, double x) {
        Portal leaf = new Portal(Portal.ENTITY_TYPE, mc.level);
        // Tag of the form "gallifreys_legacy:<uuid>:<side>", so both leaves of a door share the
        // TARDIS id and differ only in side.
        leaf.portalTag = "gallifreys_legacy:" + tardis + ":" + side;
        leaf.setOriginPos(new Vec3(x, 65, 0));
        // Each leaf is 1 block wide and 2 tall, across x.
        leaf.setOrientationAndSize(new Vec3(1, 0, 0), new Vec3(0, 1, 0), 1.0, 2.0);
        leaf.setDestinationDimension(Level.NETHER);
        leaf.setDestination(new Vec3(x, 65, 100));
        // Noted in the client index as Portal.tick would do, so the span code can find the sibling
        // leaf.
        ClientTardisPortals.note(leaf);
        return leaf;
    }

    /** Immersive Portals' doRenderPortal of this portal, up to its head: false when the draw is cancelled. */
    private static boolean drawStarts(Portal portal) throws Exception {
        // Cancellable, so a handler that skips the draw shows up as isCancelled.
        CallbackInfo draw = new CallbackInfo("doRenderPortal", true);
        handler(new MixinDoorwayLeafSpan(), MixinDoorwayLeafSpan.class, "gallifreys$spanDoorLeaves", portal, new Matrix4f(), draw);
        return !draw.isCancelled();
    }

    @Test
    void anOpenDoorsTwoLeavesAreDrawnAsOneWidenedPortalAndTheSiblingIsSkipped() throws Exception {
        UUID tardis = UUID.randomUUID();
        // Leaves centred on x 0.5 and 1.5 together cover x 0 to 2.
        Portal left = doorLeaf(tardis, "left", 0.5);
        Portal right = doorLeaf(tardis, "right", 1.5);
        // A new frame begins before the first leaf is drawn.
        RenderStates.frameIndex++;
        assertTrue(drawStarts(left));
        // The left leaf is widened to 2 and recentred on x 1.0, the midpoint of 0.5 and 1.5, so it
        // covers both openings.
        assertEquals(2.0, left.getWidth(), 1e-6);
        assertEquals(1.0, left.getOriginPos().x, 1e-6);
        // Content is noted as drawn before the restore, as it would be during the draw.
        DoorwayLeafSpan.noteContentDrawn();
        handler(new MixinDoorwayLeafSpan(), MixinDoorwayLeafSpan.class, "gallifreys$restoreDoorLeaves", left, new Matrix4f(),
                new CallbackInfo("doRenderPortal", true));
        assertEquals(1.0, left.getWidth(), 1e-6, "the leaf gets its own size back after the draw");
        // In the same frame the right leaf's draw is cancelled, since the widened left leaf
        // already showed it.
        assertFalse(drawStarts(right), "the sibling was drawn with it");
    }

    /** A cancellable injection's handler as it is called with the target's arguments: true when it cancels the target. */
    private static boolean cancels(Object self, Class<?> mixin, String name, Object... args) throws Exception {
        CallbackInfo call = new CallbackInfo(name, true);
        // The CallbackInfo goes last, where injection handlers take it; its name is only a label.
        Object[] withCall = Arrays.copyOf(args, args.length + 1);
        withCall[args.length] = call;
        handler(self, mixin, name, withCall);
        return call.isCancelled();
    }

    private static boolean flywheelSkipsReload(ClientLevel level) throws Exception {
        return cancels(null, MixinFlywheelBackendManager.class, "gallifreys$skipFlywheelBackendResetOnIpSecondaryWorld", level);
    }

    /** Sodium's world renderer at the head of its reload: true when the reload is skipped. */
    private static boolean sodiumSkipsReload(MixinSodiumWorldRenderer renderer) throws Exception {
        return cancels(renderer, MixinSodiumWorldRenderer.class, "gallifreys$skipReloadOnIpSecondaryWorld");
    }

    /** Sodium's world renderer of {@code level}. */
    private static MixinSodiumWorldRenderer sodiumRenderer(ClientLevel level) throws Exception {
        // An empty anonymous subclass gives an instance whose private level field is then set by
        // reflection.
        MixinSodiumWorldRenderer renderer = new MixinSodiumWorldRenderer() {};
        DoorwayPortalsTest.field(MixinSodiumWorldRenderer.class, "level").set(renderer, level);
        return renderer;
    }

    @Test
    void aPortalWorldReloadsFlywheelAndSodiumOncePerShaderEpochAndThePlayersWorldEveryTime() throws Exception {
        load("imm_ptl", "flywheel", "sodium");
        ClientLevel secondary = new ClientLevel(Level.NETHER, DimensionType.DEFAULT);
        Field loaded = ClientWorldLoader.class.getDeclaredField("CLIENT_WORLD_MAP");
        loaded.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<ResourceKey<Level>, ClientLevel> worlds = (Map<ResourceKey<Level>, ClientLevel>) loaded.get(null);
        // The Nether world is registered as an Immersive Portals secondary world.
        worlds.put(Level.NETHER, secondary);
        try {
            // The calls short-circuit on the first true, so an all-false result means two reloads
            // of the player's world and the first reload of the secondary world all went ahead.
            assertFalse(flywheelSkipsReload(mc.level) || flywheelSkipsReload(mc.level) || flywheelSkipsReload(secondary));
            // A second reload of the same secondary world is skipped.
            assertTrue(flywheelSkipsReload(secondary));
            MixinSodiumWorldRenderer players = sodiumRenderer(mc.level);
            MixinSodiumWorldRenderer portals = sodiumRenderer(secondary);
            assertFalse(sodiumSkipsReload(players) || sodiumSkipsReload(players) || sodiumSkipsReload(portals));
            assertTrue(sodiumSkipsReload(portals));
        } finally {
            worlds.remove(Level.NETHER);
        }
    }

    /** The chunk distance Immersive Portals renders this portal at, after the mod's cap on its answer of 16. */
    private int portalRenderChunks(String tag) throws Exception {
        Portal portal = new Portal(Portal.ENTITY_TYPE, mc.level);
        portal.portalTag = tag;
        portal.setDestinationDimension(Level.OVERWORLD);
        // Immersive Portals' own answer of 16 chunks is the return value the handler may lower.
        CallbackInfoReturnable<Integer> distance = new CallbackInfoReturnable<>("getPortalRenderDistance", true, 16);
        handler(MixinImmPtlPortalRenderer.class, "gallifreys$capScannerPictureDistance", portal, distance);
        return distance.getReturnValue();
    }

    @Test
    void scannerPicturesAndTardisDoorwaysAreRenderedNoFartherThanTheirChunkCaps() throws Exception {
        // A scanner picture is capped at 6 chunks, a TARDIS doorway at 8, and another mod's portal
        // keeps the full 16.
        assertEquals(6, portalRenderChunks("gallifreys_legacy:" + UUID.randomUUID() + ":scanner:main"));
        assertEquals(8, portalRenderChunks("gallifreys_legacy:" + UUID.randomUUID() + ":exterior"));
        assertEquals(16, portalRenderChunks("othermod:gate"));
    }

    @Test
    void batchesPendingWhenAScannerShellDrawStartsAreFlushedUnderTheClipTheyWereBatchedWith() throws Exception {
        Portal scanner = new Portal(Portal.ENTITY_TYPE, mc.level);
        scanner.portalTag = "gallifreys_legacy:" + UUID.randomUUID() + ":scanner:main";
        // Whether binds upload the pass-through plane, at each flush of the buffer source.
        List<Boolean> keepAllAtFlush = new ArrayList<>();
        // Each flush records whether binds would upload the pass-through plane at that moment.
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource() {
            @Override
            public void endBatch() {
                keepAllAtFlush.add(ClipProgramBindHook.scannerShellKeepAll());
            }
        };
        MixinImmPtlStencilPortalRenderer stencil = new MixinImmPtlStencilPortalRenderer();
        // Immersive Portals' stencil renderer draws the scanner's picture, and a shell is drawn in it.
        handler(stencil, MixinImmPtlStencilPortalRenderer.class, "gallifreys$pushScannerPicture", scanner, new Matrix4f(),
                new CallbackInfo("doRenderPortal", false));
        PortalRendering.pushPortalLayer(scanner);
        try {
            // Beginning the shell draw flushes the earlier batches with keep-all still off; ending
            // it flushes the shell's own batch with keep-all on.
            ClipProgramBindHook.beginScannerShellDraw(buffers);
            ClipProgramBindHook.endScannerShellDraw(buffers);
        } finally {
            // The layer is popped, then the picture, whatever the body throws, so later tests
            // start with no portal layer.
            PortalRendering.popPortalLayer();
            handler(stencil, MixinImmPtlStencilPortalRenderer.class, "gallifreys$popScannerPicture", scanner, new Matrix4f(),
                    new CallbackInfo("doRenderPortal", false));
        }
        assertEquals(List.of(false, true), keepAllAtFlush, "earlier batches keep their clip; only the shell's pass through");
    }

    private static String afterImmPtlTransform(Program.Type type, String name, String source) throws Exception {
        // Immersive Portals' transformed source comes in as the return value, and the handler may
        // replace it.
        CallbackInfoReturnable<String> transform = new CallbackInfoReturnable<>("transform", true, source);
        handler(MixinImmPtlShaderCodeTransformation.class, "gallifreys$entityAndSkyClip", type, name, source, transform);
        return transform.getReturnValue();
    }

    @Test
    void immersivePortalsShaderTransformGivesEntityAndSkyVertexShadersTheirPortalClip() throws Exception {
        String entity = "#version 150\nin vec3 Position;\nvoid main() {\n    gl_Position = vec4(Position, 1.0);\n}\n";
        // An entity vertex shader gains the clip uniform and a clip distance computed from its
        // Position input.
        String clipped = afterImmPtlTransform(Program.Type.VERTEX, "minecraft:rendertype_entity_solid", entity);
        assertTrue(clipped.contains("uniform vec4 iportal_ClippingEquation;")
                && clipped.contains("gl_ClipDistance[0] = dot(Position.xyz, iportal_ClippingEquation.xyz)"), clipped);
        // The sky's clip distance is the constant 1.0; a non-negative distance never clips a
        // vertex, so the sky is never cut.
        assertTrue(afterImmPtlTransform(Program.Type.VERTEX, "minecraft:rendertype_sky", "void main() {\n}\n")
                .contains("gl_ClipDistance[0] = 1.0;"));
        // Fragment shaders come back unchanged.
        assertEquals(entity, afterImmPtlTransform(Program.Type.FRAGMENT, "minecraft:rendertype_entity_solid", entity));
    }

    @Test
    void aFlywheelVertexShaderWithOtherMainSpacingDeclaresTheClipUniformItReads() throws Exception {
        load("imm_ptl");
        // Here main's opening brace is on its own line, unlike the entity shader's "void main()
        // {".
        String source = "#version 150\nin vec3 Position;\nuniform vec3 ChunkOffset;\nuniform mat4 ModelViewMat;\nuniform mat4 ProjMat;\n"
                + "void main()\n{\n    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);\n}\n";
        String clipped = ImmersivePortalsFlywheelCompat.transformVertexShader(source, "flywheel:instanced");
        // Flywheel's clip distance is taken from iportal_mvPos rather than from Position.
        assertTrue(clipped.contains("gl_ClipDistance[0] = dot(iportal_mvPos.xyz, iportal_ClippingEquation.xyz)")
                && clipped.contains("uniform vec4 iportal_ClippingEquation;"), clipped);
    }

    @Test
    void cirrusEasesATimeSkipOverTheWholeDistanceNotTheShortestWayRound() throws Exception {
        set(CirrusAbsoluteTransitionMixin.class, "transitionStartDayTime", 100.0);
        set(CirrusAbsoluteTransitionMixin.class, "transitionTargetDayTime", 24100L);
        // The target is 24100 − 100 = 24000 ticks ahead, one whole 24000-tick day; at progress 0
        // the handler yields that full distance, where the shortest way round the day would be 0.
        assertEquals(24000.0, handler(CirrusAbsoluteTransitionMixin.class, "micimmptl$easeTheAbsoluteDistance", 0.0));
    }

    @Test
    void remoteWorldBlockAnimationsRunEveryNthCallOfTheConfiguredInterval() throws Exception {
        int[] ran = {0};
        // The original animateTick just counts its calls.
        Operation<Void> animateTick = args -> { ran[0]++; return null; };
        MicImmPtlConfig.REMOTE_WORLD_AMBIENT_TICK_INTERVAL.set(4);
        try {
            // Eight calls at an interval of 4 let the original run 8 / 4 = 2 times.
            for (int i = 0; i < 8; i++) {
                handler(ClientWorldLoaderRemoteTicksMixin.class, "micip$limitRemoteBlockAnimations", mc.level, 0, 64, 0, animateTick);
            }
        } finally {
            // Restored even on failure, since the config value is shared with later tests.
            MicImmPtlConfig.REMOTE_WORLD_AMBIENT_TICK_INTERVAL.set(MicImmPtlConfig.REMOTE_WORLD_AMBIENT_TICK_INTERVAL.getDefault());
        }
        assertEquals(2, ran[0]);
    }

    @Test
    void undergardenPortalVisualsRunOnlyForTheLocalPlayer() throws Exception {
        CallbackInfo other = new CallbackInfo("handlePortalVisuals", true);
        // A LocalPlayer that is not mc.player has its portal visuals cancelled.
        handler(PortalVisualsLocalPlayerMixin.class, "mic$onlyTheLocalPlayer", new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Other")), other);
        assertTrue(other.isCancelled());
        CallbackInfo local = new CallbackInfo("handlePortalVisuals", true);
        handler(PortalVisualsLocalPlayerMixin.class, "mic$onlyTheLocalPlayer", mc.player, local);
        assertFalse(local.isCancelled());
    }

    @Test
    void ironsSpellsFogFollowsTheLevelThePassRendersNotThePlayers() throws Exception {
        ClientLevel players = new ClientLevel(Level.NETHER, DimensionType.DEFAULT);
        // The handler is given a Nether level and answers mc.level, the level of the pass being
        // rendered.
        assertSame(mc.level, handler(FogManagerPassLevelMixin.class, "mic$fogFollowsThePassNotThePlayer", players));
    }

    /**
     * Immersive Portals' renderer drawing {@code shown} through a portal while {@code body} runs: it pushes the portal
     * layer and the world render with the view's camera, and switches the client's level to the world shown.
     */
    private <T> T throughPortal(ClientLevel shown, Vec3 camera, Callable<T> body) throws Exception {
        ClientLevel players = mc.level;
        // A bare portal in the player's level stands in as the layer being drawn.
        PortalRendering.pushPortalLayer(new Portal(Portal.ENTITY_TYPE, players));
        WorldRenderInfo.pushRenderInfo(new WorldRenderInfo(camera));
        mc.level = shown;
        try {
            return body.call();
        } finally {
            mc.level = players;
            // Restored in reverse order of the pushes, so the stacks are empty again even if the
            // body throws.
            WorldRenderInfo.popRenderInfo();
            PortalRendering.popPortalLayer();
        }
    }

    private <T> T throughNetherPortal(Callable<T> body) throws Exception {
        // A Nether world viewed from the origin.
        return throughPortal(new ClientLevel(Level.NETHER, DimensionType.DEFAULT), new Vec3(0, 64, 0), body);
    }

    private boolean dungeonOverlaysSkipped() throws Exception {
        // The overlay's stage, pose, camera and frustum are not read.
        return cancels(null, DungeonKeyOverlayMainPassMixin.class, "mic$dungeonOverlaysAreForThePlayersViewOnly", null, null, null, null, mc);
    }

    @Test
    void aetherDungeonOverlaysAreDrawnInThePlayersViewOnly() throws Exception {
        assertFalse(dungeonOverlaysSkipped());
        // The same overlays are skipped while a portal view is drawn.
        assertTrue(throughNetherPortal(this::dungeonOverlaysSkipped));
    }

    @Test
    void createSubmarinePocketFogIsOffWhileAPortalIsDrawn() throws Exception {
        // The original answer is always true, so a false can only come from the handler.
        Operation<Boolean> shouldFog = args -> true;
        Callable<Object> fog = () -> handler(SubmarinePocketFogPortalMixin.class, "mic$pocketFogOnlyOnTheMainPass", shouldFog);
        assertEquals(true, fog.call());
        assertEquals(false, throughNetherPortal(fog));
    }

    private static boolean lockedStructureHazeSkipped() throws Exception {
        // Ticks 0 and partial tick 0 with a null argument and a zero vector; the asserted result
        // depends on the dimension recorded for the boxes and the pass being drawn.
        return cancels(null, TFWeatherRendererPortalMixin.class, "mic$skipForeignProtectionBoxes", 0, 0F, null, Vec3.ZERO);
    }

    @Test
    void twilightForestProtectionHazeIsLeftOutOfAPortalViewOfAnotherWorld() throws Exception {
        // TF's boxes arrive while the player is in the overworld.
        handler(TFWeatherRendererPortalMixin.class, "mic$recordBoxDimension", List.of(), new CallbackInfo("setProtectedBoxes", false));
        assertFalse(lockedStructureHazeSkipped());
        // Inside a Nether portal view, the overworld's boxes are skipped.
        assertTrue(throughNetherPortal(PortalRenderCapsTest::lockedStructureHazeSkipped));
    }

    @Test
    void betterSimpleCloudsEnvelopmentOfAPortalViewFadesWithItsCameraDistanceFromThePlayer() throws Exception {
        // 0.8 stands for the envelopment of the player's own view.
        Operation<Float> players = args -> 0.8F;
        Callable<Object> envelopment = () -> handler(new CloudEnvelopmentPortalMixin() {}, CloudEnvelopmentPortalMixin.class,
                "mic$portalEnvelopment", 0F, players);
        // Same world, but with the portal view's camera 100 blocks along x from the player.
        Object farView = throughPortal(mc.level, new Vec3(100, 64, 0), () -> {
            // WorldEffects.renderPost TAIL samples the view from its camera, 100 blocks from the player.
            handler(new WorldEffectsPortalEnvelopmentMixin() {}, WorldEffectsPortalEnvelopmentMixin.class, "mic$samplePortalEnvelopment",
                    new Matrix4f(), 0F, 100.0, 64.0, 0.0, 1F, new CallbackInfo("renderPost", false));
            return envelopment.call();
        });
        // At 100 blocks the envelopment has faded to 0.
        assertEquals(0F, farView);
        assertEquals(0.8F, envelopment.call(), "the player's own view keeps its envelopment");
    }

    @Test
    void aLoginWithImmersivePortalsWarnsOfClashingRenderModsOnceASession() throws Exception {
        List<String> chat = new ArrayList<>();
        // Chat lines are captured instead of being shown.
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Viewer")) {
            @Override
            public void displayClientMessage(Component message, boolean actionBar) {
                chat.add(message.getString());
            }
        };
        // Rubidium alone and Veil together with Iris each make one warning entry.
        load("imm_ptl", "rubidium", "veil", "iris");
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        // A second login in the same session adds nothing.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        assertEquals(List.of("gallifreys_legacy.compat.warning.header",
                "gallifreys_legacy.compat.warning.entry[Rubidium, gallifreys_legacy.compat.reason.rubidium]",
                "gallifreys_legacy.compat.warning.entry[Veil + Iris, gallifreys_legacy.compat.reason.veil]",
                "gallifreys_legacy.compat.warning.footer"), chat);

        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        // After a logout, the next login warns again: 4 lines + 4 lines = 8.
        assertEquals(8, chat.size(), "again in the next session");
    }
}
