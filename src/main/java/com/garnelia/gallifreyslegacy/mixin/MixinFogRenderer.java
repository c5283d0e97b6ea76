/*
 * Routes vanilla's fog and sky-colour pipeline through the portal fog and sky helpers so a view
 * through a TARDIS doorway picks up the other side's water fog, air fog and sky. Every hook writes
 * the shadowed static fogRed/fogGreen/fogBlue fields that vanilla reads, and some also push the
 * colour straight to the clear colour and shader fog colour. In setupColor, HEAD hooks preset
 * landing or doorway water colours, redirects swap time of day and sky colour inside the body, and
 * TAIL hooks override the result. levelFogColor has three HEAD hooks, one able to cancel vanilla,
 * plus a RETURN hook.
 */
package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.client.TardisPortalFogFx;
import com.garnelia.gallifreyslegacy.client.TardisPortalSkyFx;
import com.garnelia.gallifreyslegacy.compat.portal.dh.PortalDhState;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * All hooks are static because the targeted FogRenderer methods are static and share one static
 * fog colour.
 */
@Mixin(FogRenderer.class)
public abstract class MixinFogRenderer {

    /**
     * Writing these shadows changes the very fields vanilla uses as its current fog colour.
     */
    @Shadow private static float fogRed;
    @Shadow private static float fogGreen;
    @Shadow private static float fogBlue;

    /**
     * Full method descriptors used as redirect targets; they must match the ClientLevel call
     * signatures exactly or the redirects will not match their call sites.
     */
    private static final String TIME_OF_DAY = "Lnet/minecraft/client/multiplayer/ClientLevel;getTimeOfDay(F)F";
    private static final String SKY_COLOR = "Lnet/minecraft/client/multiplayer/ClientLevel;getSkyColor(Lnet/minecraft/world/phys/Vec3;F)Lnet/minecraft/world/phys/Vec3;";

    /** Applies the latched cloud atmosphere fog color from {@link TardisPortalFogFx}, if any. */
    @Inject(method = "levelFogColor", at = @At("HEAD"), order = 1000)
    private static void gallifreyslegacy$applyLatchedCloudFog(final CallbackInfo ci) {
        TardisPortalFogFx.FogRgb fog = TardisPortalFogFx.latchedCloudAtmosphereFog();
        // A null latch means no cloud atmosphere fog is pending, and vanilla's colour is kept.
        if (fog == null) {
            return;
        }
        fogRed = fog.red();
        fogGreen = fog.green();
        fogBlue = fog.blue();
    }

    /** Mirrors the exterior level's time of day into {@code setupColor} when the exterior atmosphere is mirrored. */
    @Redirect(method = "setupColor", at = @At(value = "INVOKE", target = TIME_OF_DAY))
    private static float gallifreyslegacy$mirrorSetupColorTimeOfDay(final ClientLevel level, final float partialTick) {
        if (TardisPortalSkyFx.shouldMirrorExteriorAtmosphere(level)) {
            return TardisPortalSkyFx.mirroredTimeOfDay(level, partialTick);
        }
        // A redirect replaces the call outright, so the non-mirrored path must still invoke the
        // original getTimeOfDay.
        return level.getTimeOfDay(partialTick);
    }

    /**
     * When a mirrored exterior level exists, its sky colour is sampled at the doorway weather
     * position rather than at the camera, so the colour matches the outside at the door.
     */
    @Redirect(method = "setupColor", at = @At(value = "INVOKE", target = SKY_COLOR))
    private static Vec3 gallifreyslegacy$mirrorSetupColorSkyColor(
            final ClientLevel level,
            final Vec3 cameraPos,
            final float partialTick
    ) {
        ClientLevel exterior = TardisPortalSkyFx.mirrorExteriorLevel(level);
        if (exterior != null) {
            return exterior.getSkyColor(TardisPortalSkyFx.doorwayWeatherSamplePos(exterior), partialTick);
        }
        return level.getSkyColor(cameraPos, partialTick);
    }

    /** Applies the interior landing fog color, if any, before vanilla computes the fog color. */
    @Inject(method = "setupColor", at = @At("HEAD"))
    private static void gallifreyslegacy$prepInteriorLandingFogHead(
            final Camera camera,
            final float partialTick,
            final ClientLevel level,
            final int renderDistance,
            final float bossColorModifier,
            final CallbackInfo ci
    ) {
        // When a landing colour exists, it goes both into the shared fields and straight to the
        // clear colour (alpha 0) and the shader fog colour.
        TardisPortalFogFx.FogRgb landing = TardisPortalFogFx.peekInteriorLandingFog(camera, level, partialTick, bossColorModifier);
        if (landing == null) {
            return;
        }
        fogRed = landing.red();
        fogGreen = landing.green();
        fogBlue = landing.blue();
        RenderSystem.clearColor(fogRed, fogGreen, fogBlue, 0.0F);
        RenderSystem.setShaderFogColor(fogRed, fogGreen, fogBlue);
    }

    @Inject(method = "setupColor", at = @At("HEAD"))
    private static void gallifreyslegacy$portalWaterSetupColorHead(
            final Camera camera,
            final float partialTick,
            final ClientLevel level,
            final int renderDistance,
            final float bossColorModifier,
            final CallbackInfo ci
    ) {
        // Acts only when shouldModifySetupColor holds for this level; the GPU push is gated
        // separately, so the fields can change without touching the clear or shader colour.
        if (!TardisPortalFogFx.shouldModifySetupColor(level)) {
            return;
        }
        TardisPortalFogFx.FogRgb fog = TardisPortalFogFx.peekDoorwayWaterFogColor();
        if (fog == null) {
            return;
        }
        fogRed = fog.red();
        fogGreen = fog.green();
        fogBlue = fog.blue();
        if (TardisPortalFogFx.shouldCommitPortalFogToGpu(level)) {
            RenderSystem.clearColor(fogRed, fogGreen, fogBlue, 0.0F);
            RenderSystem.setShaderFogColor(fogRed, fogGreen, fogBlue);
        }
    }

    /**
     * Order 900 is below the default of 1000. The gate below is the reverse of the water TAIL
     * hook's: this one proceeds only when shouldModifySetupColor is false, the water hook only
     * when it is true.
     */
    @Inject(method = "setupColor", at = @At("TAIL"), order = 900)
    private static void gallifreyslegacy$mirrorInteriorAtmosphereFogTail(
            final Camera camera,
            final float partialTick,
            final ClientLevel level,
            final int renderDistance,
            final float bossColorModifier,
            final CallbackInfo ci
    ) {
        if (TardisPortalFogFx.shouldModifySetupColor(level)) {
            return;
        }
        if (!TardisPortalFogFx.shouldApplyPortalExteriorAtmosphereFogFor(level)) {
            return;
        }
        // Unlike the water hooks, this path updates only the shared fields and makes no
        // RenderSystem calls.
        TardisPortalFogFx.FogRgb fog = TardisPortalFogFx.computePortalExteriorAirFog(camera, partialTick, bossColorModifier);
        if (fog == null) {
            return;
        }
        fogRed = fog.red();
        fogGreen = fog.green();
        fogBlue = fog.blue();
    }

    @Inject(method = "setupColor", at = @At("TAIL"))
    private static void gallifreyslegacy$portalWaterSetupColor(
            final Camera camera,
            final float partialTick,
            final ClientLevel level,
            final int renderDistance,
            final float bossColorModifier,
            final CallbackInfo ci
    ) {
        if (!TardisPortalFogFx.shouldModifySetupColor(level)) {
            return;
        }
        TardisPortalFogFx.FogRgb fog = TardisPortalFogFx.computePortalWaterFogColor(camera, level, partialTick, bossColorModifier);
        if (fog == null) {
            return;
        }
        fogRed = fog.red();
        fogGreen = fog.green();
        fogBlue = fog.blue();
        // Same GPU gate as the water HEAD hook, so both stages push the colour under the same
        // condition.
        if (TardisPortalFogFx.shouldCommitPortalFogToGpu(level)) {
            RenderSystem.clearColor(fogRed, fogGreen, fogBlue, 0.0F);
            RenderSystem.setShaderFogColor(fogRed, fogGreen, fogBlue);
        }
    }

    /**
     * After vanilla sets fog distances, the water fog range is applied against the far plane
     * distance and the doorway water colour is reasserted. Fog is extended for distant portal LODs
     * only when no portal water fog effects apply.
     */
    @Inject(method = "setupFog", at = @At("TAIL"))
    private static void gallifreyslegacy$portalWaterSetupFog(
            final net.minecraft.client.Camera camera,
            final FogRenderer.FogMode fogMode,
            final float farPlaneDistance,
            final boolean shouldCreateFog,
            final float partialTick,
            final CallbackInfo ci
    ) {
        TardisPortalFogFx.applyPortalWaterSetupFog(farPlaneDistance);
        TardisPortalFogFx.reapplyDoorwayWaterFogColor();
        if (!TardisPortalFogFx.shouldApplyPortalWaterFogEffects()) {
            PortalDhState.extendFogForPortalLods();
        }
    }

    /** Applies the portal exterior air fog color when the level fog color is not overridden. */
    @Inject(method = "levelFogColor", at = @At("HEAD"))
    private static void gallifreyslegacy$mirrorInteriorLevelFogColor(final CallbackInfo ci) {
        // This is the reverse of the cancellable hook below: this one returns when the level fog
        // colour is overridden, and that one returns when it is not.
        if (TardisPortalFogFx.shouldOverrideLevelFogColor()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        // With no game renderer there is no camera or darkening to sample, so vanilla runs
        // unchanged.
        if (mc.gameRenderer == null) {
            return;
        }
        // levelFogColor receives no tick, so a fixed partial tick of 1.0 samples the fully
        // interpolated state; the boss darkening is read at the same value.
        float partialTick = 1.0F;
        float bossColorModifier = mc.gameRenderer.getDarkenWorldAmount(partialTick);
        Camera camera = mc.gameRenderer.getMainCamera();
        TardisPortalFogFx.FogRgb portalExterior = TardisPortalFogFx.computePortalExteriorAirFog(camera, partialTick, bossColorModifier);
        if (portalExterior != null) {
            fogRed = portalExterior.red();
            fogGreen = portalExterior.green();
            fogBlue = portalExterior.blue();
        }
    }

    @Inject(method = "levelFogColor", at = @At("HEAD"), cancellable = true)
    private static void gallifreyslegacy$portalLevelFogColor(final CallbackInfo ci) {
        if (!TardisPortalFogFx.shouldOverrideLevelFogColor()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The pattern match binds the current client level; without a renderer or a ClientLevel,
        // vanilla runs unchanged.
        if (mc.gameRenderer == null || !(mc.level instanceof ClientLevel level)) {
            return;
        }
        float partialTick = 1.0F;
        float bossColorModifier = mc.gameRenderer.getDarkenWorldAmount(partialTick);
        TardisPortalFogFx.FogRgb fog = TardisPortalFogFx.computePortalWaterFogColor(
                mc.gameRenderer.getMainCamera(),
                level,
                partialTick,
                bossColorModifier
        );
        if (fog == null) {
            return;
        }
        fogRed = fog.red();
        fogGreen = fog.green();
        fogBlue = fog.blue();
        // Only the shader fog colour is pushed, and vanilla's levelFogColor body is then
        // cancelled.
        RenderSystem.setShaderFogColor(fogRed, fogGreen, fogBlue);
        ci.cancel();
    }

    /**
     * A HEAD cancel returns before this point, so this runs only when the vanilla body completed,
     * reasserting the doorway water colour over what vanilla pushed.
     */
    @Inject(method = "levelFogColor", at = @At("RETURN"))
    private static void gallifreyslegacy$portalLevelFogColorTail(final CallbackInfo ci) {
        TardisPortalFogFx.reapplyDoorwayWaterFogColor();
    }
}
