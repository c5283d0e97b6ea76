/*
 * Connects the mod's client code to NeoForge client events and hands each event to small static
 * helpers that hold their own state. On logout it wipes every per-session cache, and it advances
 * particles, fog, scanner aim, portal compat, sounds, flight and HUD in the pre- and post-tick
 * events. The flight, sound, shake, HUD and end-of-tick fog work runs only while the player is in
 * an interior dimension or a scan has found something nearby. It also adjusts camera angles, FOV
 * and fog, draws overlays in the GUI and screen passes, and registers renderers, shaders and a
 * resource reload listener. During level rendering it drives the effect passes by stage, and it
 * replaces the block highlight on TARDIS blocks with outlines of their own shapes.
 */
package com.garnelia.gallifreyslegacy.client;

import com.garnelia.gallifreyslegacy.api.client.ClientHooks;
import com.garnelia.gallifreyslegacy.block.TardisConsoleBlock;
import com.garnelia.gallifreyslegacy.block.TardisConsoleProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisDoorInserterBlock;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.client.console.ConsoleControlRenderer;
import com.garnelia.gallifreyslegacy.client.light.PortalLightBridge;
import com.garnelia.gallifreyslegacy.client.renderer.TardisCloakFx;
import com.garnelia.gallifreyslegacy.client.renderer.TardisCloakRenderType;
import com.garnelia.gallifreyslegacy.client.renderer.TardisConsoleRenderer;
import com.garnelia.gallifreyslegacy.client.renderer.TardisDoorInserterRenderer;
import com.garnelia.gallifreyslegacy.client.renderer.TardisDoorwayClipRenderType;
import com.garnelia.gallifreyslegacy.client.renderer.TardisEmissiveRender;
import com.garnelia.gallifreyslegacy.client.renderer.TardisExteriorRenderer;
import com.garnelia.gallifreyslegacy.client.renderer.TardisFallingExteriorRenderer;
import com.garnelia.gallifreyslegacy.client.renderer.TardisInteriorDoorRenderer;
import com.garnelia.gallifreyslegacy.client.renderer.TardisInteriorPortalFrameRenderer;
import com.garnelia.gallifreyslegacy.client.renderer.TardisPhaseFx;
import com.garnelia.gallifreyslegacy.client.renderer.TardisPhaseLateRender;
import com.garnelia.gallifreyslegacy.client.renderer.TardisPhaseRenderType;
import com.garnelia.gallifreyslegacy.client.renderer.TardisPilotedExteriorRenderer;
import com.garnelia.gallifreyslegacy.client.sound.TardisAmbientHum;
import com.garnelia.gallifreyslegacy.client.sound.TardisAudioSlotClientScan;
import com.garnelia.gallifreyslegacy.client.sound.TardisExteriorAmbienceLeak;
import com.garnelia.gallifreyslegacy.client.sound.TardisFlightLoop;
import com.garnelia.gallifreyslegacy.client.sound.TardisFlightSoundFx;
import com.garnelia.gallifreyslegacy.compat.TardisRenderCompatWarnings;
import com.garnelia.gallifreyslegacy.compat.flywheel.ImmersivePortalsClientWorldHelper;
import com.garnelia.gallifreyslegacy.compat.flywheel.ImmersivePortalsFlywheelCompat;
import com.garnelia.gallifreyslegacy.compat.iris.ShaderPackCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsHeavyRenderCompat;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.content.TardisFlightSounds;
import com.garnelia.gallifreyslegacy.entity.TrackedShells;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;
import com.garnelia.gallifreyslegacy.model.OrientedCubeBaker;
import com.garnelia.gallifreyslegacy.model.TardisConsoleShapes;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.model.TardisGeoResources;
import com.garnelia.gallifreyslegacy.registry.ModBlockEntities;
import com.garnelia.gallifreyslegacy.registry.ModEntities;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "gallifreys_legacy", value = Dist.CLIENT)
public final class TardisClientEvents {

    @SubscribeEvent
    public static void onClientDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // Each clear resets state kept by another helper, so caches of portals, tracked shells,
        // scanner aim and fog from one world cannot carry over into the next. The flight loop is
        // stopped so its sound does not keep playing on the menu.
        ImmersivePortalsIntegration.clearClientCaches();
        ImmersivePortalsFlywheelCompat.clearSessionState();
        ImmersivePortalsClientWorldHelper.clearSessionState();
        ImmersivePortalsHeavyRenderCompat.clearSessionState();
        ShaderPackCompat.clearSecondaryWorldShaderRebuild();
        TardisRenderCompatWarnings.clearSessionState();
        TardisPortalParticleFx.onClientDisconnect(Minecraft.getInstance());
        TardisPortalFogFx.clearClientState();
        PortalLightBridge.clear();
        TardisClientScan.clearClientState();
        TrackedShells.clear();
        ClientTardisPortals.clear();
        TardisCameraShake.clearClientState();
        TardisPreviewWatermark.clearCache();
        TardisFlightLoop.stop(Minecraft.getInstance());
        ScannerAimClient.clear();
        RealWorldFlightClient.clear();
    }

    @SubscribeEvent
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        // The pre-tick work needs both a player and a level, so it is skipped on the title screen
        // and while a world is loading.
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        TardisPortalParticleFx.clientTick(mc);
        TardisPortalFogFx.clientTick(mc);
        ScannerAimClient.tick(mc);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The shader-pack compat steps and PortalLightBridge run before the null check, so they
        // also tick while no world is loaded.
        ShaderPackCompat.pinIrisCompatPortalRenderer();
        ShaderPackCompat.clientTick();
        var mc = Minecraft.getInstance();
        var level = mc.level;
        PortalLightBridge.clientTick(mc);
        if (level == null || mc.player == null) {
            return;
        }
        ImmersivePortalsIntegration.clientTickWorldStates();
        ImmersivePortalsHeavyRenderCompat.clientTick();
        ImmersivePortalsClientWorldHelper.clientTick(mc);
        TardisClientScan.clientTick();
        TardisCloakFx.clientTick();
        TardisPortalHopClientFix.clientTick(mc);
        TardisImpactShake.clientTick();
        TardisAmbientHum.clientTick();
        TardisExteriorAmbienceLeak.clientTick();
        // Outside an interior with nothing phasing, no interior door and no open exterior in the
        // scan, the flight loop is stopped and the flight, sound, shake, HUD and end-of-tick fog
        // steps are skipped. The clear-state and ambience helpers above still run every tick.
        if (!needsImmersionClientTick(level)) {
            TardisFlightLoop.stop(mc);
            return;
        }
        TardisClientFlight.clientTick();
        TardisFlightSoundFx.clientTick();
        TardisFlightLoop.clientTick();
        TardisCameraShake.clientTick();
        TardisClientHud.clientTick();
        TardisPortalFogFx.endClientTick(mc);
    }

    /**
     * HIGHEST priority lets the scanner see the scroll before other listeners. Cancelling the
     * event when scroll() reports it was used keeps vanilla from also changing the hotbar slot.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        if (ScannerAimClient.scroll(event.getScrollDeltaX(), event.getScrollDeltaY())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onClientLoggedIn(ClientPlayerNetworkEvent.LoggingIn event) {
        TardisRenderCompatWarnings.onClientJoin();
    }

    /**
     * Returns true in a TARDIS interior dimension. Anywhere else it returns true only when the
     * last client scan found at least one phasing source, interior door or open exterior.
     */
    private static boolean needsImmersionClientTick(net.minecraft.client.multiplayer.ClientLevel level) {
        if (TardisClientScan.isTardisInterior(level.dimension())) {
            return true;
        }
        return !TardisClientScan.phasingSources().isEmpty()
                || !TardisClientScan.interiorDoors().isEmpty()
                || !TardisClientScan.openExteriors().isEmpty();
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        // Hides the first-person hand while the fullscreen scanner is open.
        if (ScannerFullscreenClient.isOpen()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Camera shake is applied before the scanner code, and holdView runs even with no player
        // or camera.
        TardisCameraShake.applyTo(event);
        var minecraft = Minecraft.getInstance();
        if (minecraft.player != null && event.getCamera() != null) {
            // While aiming, the crosshair is pinned from the camera position along the player's
            // view vector at partial tick 1.0. Otherwise any pin is released.
            if (ScannerAimClient.isAiming()) {
                ScannerAimClient.pinCrosshair(minecraft, event.getCamera().getPosition(),
                        minecraft.player.getViewVector(1.0F));
            } else {
                ScannerAimClient.releaseCrosshair();
            }
        }
        ScannerAimClient.holdView(event);
    }

    @SubscribeEvent
    public static void onComputeFovModifier(ComputeFovModifierEvent event) {
        float kick = TardisClientFlight.fovKick();
        float ride = TardisClientFlight.rideIntensity();
        // Nothing changes when both the kick and the ride intensity are zero or below, or when the
        // configured strength is zero or below.
        if (kick <= 0.0F && ride <= 0.0F) {
            return;
        }
        float strength = TardisConfig.FLIGHT_FOV_KICK.get().floatValue();
        if (strength <= 0.0F) {
            return;
        }
        // Example: strength 1, kick 0.2, ride 1, throttleFeelNorm 0.5, shake multiplier 2 and
        // ingress 1 give throttlePull = 0.5 * 1 * 0.012 * 1 = 0.006. The modifier is then 1.2 +
        // (0.045 + 0.006) = 1.251.
        float modifier = 1.0f + strength * kick;
        if (ride > 0.0F) {
            float ingress = TardisClientFlight.vortexIngress();
            // Extra FOV pull scaled by throttle and vortex ingress.
            float throttlePull = TardisClientFlight.throttleFeelNorm()
                    * (TardisClientFlight.throttleShakeMultiplier() - 1.0F) * 0.012F * ingress;
            modifier += strength * (ride * 0.045F + throttlePull);
        }
        // Multiplying instead of replacing keeps FOV changes that other listeners already made.
        event.setNewFovModifier(event.getNewFovModifier() * modifier);
    }

    @SubscribeEvent
    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        // With a screen open the overlays are drawn by onScreenRenderPre, which runs before the
        // screen draws and so puts them behind it. Returning here keeps them from being drawn
        // twice.
        if (mc.screen != null) {
            return;
        }
        drawPreviewWatermark(event.getGuiGraphics(), mc, false);
        TardisClientHud.renderHull(event.getGuiGraphics(), mc);
        CloisterFlash.drawRoom(event.getGuiGraphics());
    }

    @SubscribeEvent
    public static void onScreenRenderPre(ScreenEvent.Render.Pre event) {
        // Passes true so the watermark knows it is drawn behind an open screen.
        drawPreviewWatermark(event.getGuiGraphics(), Minecraft.getInstance(), true);
        TardisClientHud.renderHull(event.getGuiGraphics(), Minecraft.getInstance());
        CloisterFlash.drawRoom(event.getGuiGraphics());
    }

    private static void drawPreviewWatermark(GuiGraphics graphics, Minecraft mc, boolean behindOpenScreen) {
        // The watermark needs the config flag and a loaded world. It is sized to the GUI-scaled
        // window.
        if (!TardisConfig.PREVIEW_WATERMARK.get()) {
            return;
        }
        if (mc.player == null || mc.level == null) {
            return;
        }
        var window = mc.getWindow();
        TardisPreviewWatermark.render(graphics,
                window.getGuiScaledWidth(), window.getGuiScaledHeight(), behindOpenScreen);
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        TardisPortalFogFx.onRenderFog(event);
    }

    @SubscribeEvent
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        TardisPortalFogFx.onComputeFogColor(event);
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Most renderers ignore the provider context through lambdas. The console renderer takes
        // it through its constructor reference.
        event.registerBlockEntityRenderer(
                ModBlockEntities.TARDIS_EXTERIOR.get(), ctx -> new TardisExteriorRenderer());
        event.registerBlockEntityRenderer(
                ModBlockEntities.TARDIS_CONSOLE.get(), TardisConsoleRenderer::new);
        event.registerBlockEntityRenderer(
                ModBlockEntities.TARDIS_INTERIOR_DOOR.get(), ctx -> new TardisInteriorDoorRenderer());
        event.registerBlockEntityRenderer(
                ModBlockEntities.TARDIS_INTERIOR_PORTAL_FRAME.get(), ctx -> new TardisInteriorPortalFrameRenderer());
        event.registerBlockEntityRenderer(
                ModBlockEntities.TARDIS_DOOR_INSERTER.get(), ctx -> new TardisDoorInserterRenderer());
        event.registerEntityRenderer(ModEntities.FALLING_EXTERIOR.get(), TardisFallingExteriorRenderer::new);
        event.registerEntityRenderer(ModEntities.PILOTED_EXTERIOR.get(), TardisPilotedExteriorRenderer::new);
        event.registerEntityRenderer(ModEntities.CONSOLE_CONTROL.get(), ConsoleControlRenderer::new);
        event.registerEntityRenderer(ModEntities.SCANNER_SCREEN_HITBOX.get(), ScannerScreenHitboxRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) throws java.io.IOException {
        // Each shader is compiled against the NEW_ENTITY vertex format, and its callback stores
        // the compiled instance for its render type. If a shader resource fails to load, the
        // IOException leaves this method undeclared-handled, because the method declares it
        // instead of catching it.
        event.registerShader(
                new ShaderInstance(
                        event.getResourceProvider(),
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                                "gallifreys_legacy", "tardis_dissolve"),
                        DefaultVertexFormat.NEW_ENTITY),
                TardisPhaseRenderType::setDissolveShader);
        event.registerShader(
                new ShaderInstance(
                        event.getResourceProvider(),
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                                "gallifreys_legacy", "tardis_doorway_clip"),
                        DefaultVertexFormat.NEW_ENTITY),
                TardisDoorwayClipRenderType::setClipShader);
        event.registerShader(
                new ShaderInstance(
                        event.getResourceProvider(),
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                                "gallifreys_legacy", "tardis_cloak"),
                        DefaultVertexFormat.NEW_ENTITY),
                TardisCloakRenderType::setShader);
    }

    @SubscribeEvent
    public static void onRegisterClientReloadListeners(RegisterClientReloadListenersEvent event) {
        // The cast picks ResourceManagerReloadListener as the functional interface, so the method
        // reference becomes a listener that runs on every client resource reload.
        event.registerReloadListener((ResourceManagerReloadListener) TardisClientEvents::onClientResourcesReloaded);
    }

    private static void onClientResourcesReloaded(
            net.minecraft.server.packs.resources.ResourceManager resourceManager) {
        // The new resource manager is set before the change notice so that anything rebuilding in
        // response reads the new packs. The caches below are cleared so they rebuild from the
        // reloaded resources.
        TardisGeoResources.setClientResourceManager(resourceManager);
        TardisGeoResources.notifyResourcesChanged();
        TardisPhaseFx.clearCache();
        TardisFlightSounds.clearCache();
        TardisAudioSlotClientScan.onResourcesReloaded(resourceManager);
        TardisPreviewWatermark.clearCache();
        TardisConsoleShapes.reload(resourceManager);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Dispatches by render stage. Each stage branch returns, so only one runs per event.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            TardisPortalFogFx.prepInteriorLandingFrame();
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            TardisPortalParticleFx.endFrame();
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            // The late phase pass draws here only when it is not set to draw after the level. When
            // it is, the AFTER_LEVEL branch draws it instead.
            if (!TardisPhaseLateRender.useAfterLevel()) {
                TardisPhaseLateRender.draw(event);
            }
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            // The portal stencil is drawn before the late phase pass.
            CloisterFlash.drawPortalStencil();
            if (TardisPhaseLateRender.useAfterLevel()) {
                TardisPhaseLateRender.draw(event);
            } else {
                // Geometry queued for the late pass is dropped when the AFTER_WEATHER branch
                // already handled it, so it does not build up across frames.
                TardisPhaseLateRender.discard();
            }
            TardisPortalFogFx.endFrame();
            TardisEmissiveRender.endFrame();
            // Flush any pending fade batches at the end of the frame.
            TardisPhaseRenderType.endFadeFlush();
            return;
        }
        // Every stage not handled above, apart from AFTER_ENTITIES, is ignored.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        // Doorway clip boxes are drawn even without a level. The weld step below needs one.
        drawDoorwayClips(event.getPoseStack(), event.getCamera().getPosition());
        var mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // The partial tick for this frame lets the weld interpolate between game ticks.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        RealWorldFlightClient.weld(partialTick);
    }

    @SubscribeEvent
    public static void onRenderBlockHighlight(RenderHighlightEvent.Block event) {
        var mc = Minecraft.getInstance();
        var level = mc.level;
        if (level == null) {
            return;
        }
        // Checks the targeted block's state from the client level to choose how to highlight it.
        BlockPos pos = event.getTarget().getBlockPos();
        BlockState state = level.getBlockState(pos);
        // Exterior, interior door and door proxy blocks get no highlight at all.
        if (state.getBlock() instanceof TardisExteriorBlock
                || state.getBlock() instanceof TardisInteriorDoorBlock
                || state.getBlock() instanceof TardisDoorProxyBlock) {
            event.setCanceled(true);
            return;
        }
        // Console and console proxy blocks have the vanilla highlight swapped for the console's
        // shape outline.
        if (state.getBlock() instanceof TardisConsoleBlock
                || state.getBlock() instanceof TardisConsoleProxyBlock) {
            drawConsoleOutline(event, level, pos, state);
            return;
        }
        // Vanilla-style dark outline, limited to the inserter's own outline box.
        if (state.getBlock() instanceof TardisDoorInserterBlock) {
            Direction facing = state.getValue(TardisDoorInserterBlock.FACING);
            int align = state.getValue(TardisDoorInserterBlock.ALIGN);
            // When outlineBox returns null the event is not cancelled, so the vanilla highlight
            // still shows.
            net.minecraft.world.phys.AABB box = TardisDoorInserterBlock.outlineBox(facing, align);
            if (box == null) {
                return;
            }
            event.setCanceled(true);
            // The box is lowered by the block's rest lift so it lines up with the rendered model.
            double lift = TardisExteriorShapes.restLift(level, pos);
            Vec3 cam = event.getCamera().getPosition();
            PoseStack poseStack = event.getPoseStack();
            VertexConsumer lines = event.getMultiBufferSource().getBuffer(RenderType.lines());
            poseStack.pushPose();
            // Moves the origin to the block corner relative to the camera, minus the lift, because
            // the box is given in block-local coordinates.
            poseStack.translate(pos.getX() - cam.x, pos.getY() - cam.y - lift, pos.getZ() - cam.z);
            // Black at 0.4 alpha, the same shade and alpha as the console outline below.
            LevelRenderer.renderLineBox(poseStack, lines,
                    box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ,
                    0.0F, 0.0F, 0.0F, 0.4F);
            poseStack.popPose();
        }
    }

    /** Draws the console's outline segments in place of the block highlight. */
    private static void drawConsoleOutline(RenderHighlightEvent.Block event, net.minecraft.client.multiplayer.ClientLevel level,
                                           BlockPos pos, BlockState state) {
        // The highlight is cancelled first, so a proxy whose console block is gone shows no
        // outline at all.
        event.setCanceled(true);
        BlockPos consolePos = pos;
        BlockState consoleState = state;
        if (state.getBlock() instanceof TardisConsoleProxyBlock) {
            // The proxy stores its X and Z offsets biased by 3, while Y is stored unbiased.
            // Example: DX 5, DY 1, DZ 2 give dx 2, dy 1, dz -1, so the console is at
            // pos.offset(-2, -1, 1).
            int dx = state.getValue(TardisConsoleProxyBlock.DX) - 3;
            int dy = state.getValue(TardisConsoleProxyBlock.DY);
            int dz = state.getValue(TardisConsoleProxyBlock.DZ) - 3;
            consolePos = pos.offset(-dx, -dy, -dz);
            consoleState = level.getBlockState(consolePos);
        }
        if (!(consoleState.getBlock() instanceof TardisConsoleBlock)) {
            return;
        }
        Direction facing = consoleState.getValue(TardisConsoleBlock.FACING);
        // The shape comes from the block entity's console type, or from DEFAULT_ID when no console
        // block entity is present.
        net.minecraft.resources.ResourceLocation type =
                com.garnelia.gallifreyslegacy.content.TardisConsoleRegistry.DEFAULT_ID;
        if (level.getBlockEntity(consolePos)
                instanceof com.garnelia.gallifreyslegacy.blockentity.TardisConsoleBlockEntity desk) {
            type = desk.consoleType();
        }
        // Segments are in console-local coordinates for the given facing. An empty list means
        // nothing is drawn.
        List<OrientedCubeBaker.Segment> edges = TardisConsoleShapes.outline(type, facing);
        if (edges.isEmpty()) {
            return;
        }
        Vec3 cam = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        VertexConsumer lines = event.getMultiBufferSource().getBuffer(RenderType.lines());
        poseStack.pushPose();
        // The translation goes to the console block, not to the proxy that was hit.
        poseStack.translate(consolePos.getX() - cam.x, consolePos.getY() - cam.y, consolePos.getZ() - cam.z);
        // One line per outline segment.
        PoseStack.Pose pose = poseStack.last();
        for (OrientedCubeBaker.Segment edge : edges) {
            float x1 = (float) edge.x1();
            float y1 = (float) edge.y1();
            float z1 = (float) edge.z1();
            float x2 = (float) edge.x2();
            float y2 = (float) edge.y2();
            float z2 = (float) edge.z2();
            // The lines render type takes the segment direction as the vertex normal, so each
            // segment's normalized direction is written to both of its vertices.
            float nx = x2 - x1;
            float ny = y2 - y1;
            float nz = z2 - z1;
            float len = Mth.sqrt(nx * nx + ny * ny + nz * nz);
            // Segments shorter than 1.0e-4 are skipped, which keeps the normalization from
            // dividing by zero or near zero.
            if (len < 1.0e-4F) {
                continue;
            }
            nx /= len;
            ny /= len;
            nz /= len;
            // An alpha of 102 out of 255 equals 0.4, matching the inserter outline.
            lines.addVertex(pose, x1, y1, z1)
                    .setColor(0, 0, 0, 102)
                    .setNormal(pose, nx, ny, nz);
            lines.addVertex(pose, x2, y2, z2)
                    .setColor(0, 0, 0, 102)
                    .setNormal(pose, nx, ny, nz);
        }
        poseStack.popPose();
    }

    private static void drawDoorwayClips(PoseStack pose, Vec3 cam) {
        // Each provider registered with ClientHooks supplies boxes in world coordinates.
        List<ClientHooks.DoorwayClipProvider> clips = ClientHooks.clips();
        if (clips.isEmpty()) {
            return;
        }
        var source = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer lines = source.getBuffer(RenderType.lines());
        for (ClientHooks.DoorwayClipProvider provider : clips) {
            for (net.minecraft.world.phys.AABB box : provider.boxes()) {
                pose.pushPose();
                // Translating by the negative camera position turns the world-space boxes into
                // camera-relative ones. A push and pop around each box keeps the offsets from
                // stacking up.
                pose.translate(-cam.x, -cam.y, -cam.z);
                LevelRenderer.renderLineBox(pose, lines,
                        box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ,
                        0.4F, 0.8F, 1.0F, 0.7F);
                pose.popPose();
            }
        }
        // Ending the lines batch draws the boxes right away in this stage instead of leaving them
        // in the shared buffer for later.
        source.endBatch(RenderType.lines());
    }
}
