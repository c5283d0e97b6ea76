/*
 * A GeckoLib render layer that draws a shell's lamps by re-rendering its baked model with a
 * fullbright emissive render type looked up from a texture. `render` reads shared static state to
 * choose one of three outcomes: draw nothing, draw a phasing-tinted glow, or draw an eyes pass
 * and/or a peak glow pass. That state comes from the phase session, the cloak sweep frame, the
 * doorway and portal passes, the lamp flags and the body alpha. Each pass wraps `reRender` in a
 * begin call and an `end()` call inside `finally`, so the emissive state is reset even if
 * rendering throws.
 */
package com.garnelia.gallifreyslegacy.client.renderer;

import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.client.TardisDoorwayGeoCull;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;
import com.garnelia.gallifreyslegacy.entity.TardisFallingExteriorEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * <p>Draws eyes/glow with the fullbright {@link TardisEmissiveRender} pipeline from the body model's own
 * texture instead of GeckoLib's emissive target.</p>
 *
 * <p>The layer tries the model's primary texture first, then an optional {@code extraAtlas}. If neither maps
 * to one of the emissive atlases it <b>draws nothing</b>.</p>
 */
public final class TardisAutoGlowingGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    /**
     * When this is null, only the primary texture is tried. Otherwise it is applied to the
     * animatable on every lookup, and only after the primary texture has failed to map.
     */
    @Nullable
    private final Function<T, ResourceLocation> extraAtlas;

    public TardisAutoGlowingGeoLayer(GeoRenderer<T> renderer) {
        this(renderer, null);
    }

    public TardisAutoGlowingGeoLayer(GeoRenderer<T> renderer, @Nullable Function<T, ResourceLocation> extraAtlas) {
        super(renderer);
        this.extraAtlas = extraAtlas;
    }

    /**
     * Returns the parked type of the primary texture if one exists, otherwise the type of the
     * extra atlas. With no `extraAtlas`, null is passed to the second lookup.
     */
    @Nullable
    private RenderType parkedGlowType(T animatable) {
        ResourceLocation primary = getTextureResource(animatable);
        RenderType type = TardisEmissiveRender.typeForTexture(primary);
        if (type != null) {
            return type;
        }
        ResourceLocation extra = this.extraAtlas == null ? null : this.extraAtlas.apply(animatable);
        return TardisEmissiveRender.typeForTexture(extra);
    }

    /**
     * Same two-step lookup as `parkedGlowType`, but with the phasing variants; both the peak and
     * the phasing passes use it.
     */
    @Nullable
    private RenderType phasingGlowType(T animatable) {
        ResourceLocation primary = getTextureResource(animatable);
        RenderType type = TardisEmissiveRender.phasingTypeForTexture(primary);
        if (type != null) {
            return type;
        }
        ResourceLocation extra = this.extraAtlas == null ? null : this.extraAtlas.apply(animatable);
        return TardisEmissiveRender.phasingTypeForTexture(extra);
    }

    /** Only exterior shells (placed or falling) get the peak glow pass. */
    private static boolean exteriorBloomStack(GeoAnimatable animatable) {
        return animatable instanceof TardisExteriorBlockEntity
                || animatable instanceof TardisFallingExteriorEntity;
    }

    /** True during portal rendering or the destination shell pass, where the shared-buffer glow pass is skipped. */
    private static boolean avoidSharedBufferFlush() {
        return ImmersivePortalsClipCompat.isPortalRendering() || TardisDoorwayGeoCull.destShellPass();
    }

    @Override
    public void render(
            PoseStack poseStack,
            T animatable,
            BakedGeoModel bakedModel,
            @Nullable RenderType renderType,
            MultiBufferSource bufferSource,
            @Nullable VertexConsumer buffer,
            float partialTick,
            int packedLight,
            int packedOverlay) {
        // This check comes before the phase branch, so an unlit interior door stays dark even
        // during a phase session.
        if (animatable instanceof TardisInteriorDoorBlockEntity door && !door.lampsLit()) {
            return;
        }
        // During a phase session, every animatable except a vestibule exterior goes to the phasing
        // glow and skips the cloak and alpha checks below. Vestibules fall through to the normal
        // path.
        if (TardisPhaseRender.active()
                && !(animatable instanceof TardisExteriorBlockEntity exterior && exterior.isVestibule())) {
            renderPhasingGlow(poseStack, animatable, bakedModel, bufferSource, partialTick, packedOverlay);
            return;
        }
        // This is true only in the solid pass of a running sweep. There the cloaked and lights-off
        // checks below are skipped, so lamps draw on the part of the shell still shown.
        boolean cloakRemainder = TardisCloakFx.sweeping() && TardisCloakFx.solidPass();
        if (TardisCloakFx.sweeping() && !cloakRemainder) {
            return; // mid-sweep, only the solid pass draws lamps
        }
        // The exterior lamp flag is checked on every non-phasing path, including the solid pass.
        if (animatable instanceof TardisExteriorBlockEntity beLights && !beLights.lampsLit()) {
            return;
        }
        // Outside the cloak sweep's solid pass, cloaked shells draw no lamps.
        if (!cloakRemainder) {
            if (animatable instanceof TardisExteriorBlockEntity beCloak && beCloak.cloaked()) {
                return;
            }
            if (animatable instanceof TardisFallingExteriorEntity shellCloak && shellCloak.cloaked()) {
                return;
            }
            if (TardisCloakFx.suppressLayers() || TardisCloakFx.lightsOff()) {
                return; // measure pass or lights off -> nothing
            }
        }
        // Follow the body render alpha.
        int shellColour = getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt();
        // The unsigned shift yields the alpha byte, 0 to 255. Below 4 the body counts as invisible
        // and no lamp is drawn.
        int bodyAlphaByte = shellColour >>> 24;
        if (bodyAlphaByte < 4) {
            return;
        }
        // `Math.round(253.725F)` is 254, so alphas 4 to 253 take the faded branch and 254 to 255
        // the full-opacity branch.
        if (bodyAlphaByte < Math.round(253.725F)) {
            // Faded: lamp brightness follows the body alpha.
            float lamp = TardisPhaseFx.glowAlpha(bodyAlphaByte / 255.0F);
            // The result is clamped to 0..255 and never falls below the body alpha. For example,
            // with body alpha 128 and a `glowAlpha` result of 0.3, the lamp byte becomes 77, then
            // the max gives 128.
            int lampAlphaByte = Math.max(
                    bodyAlphaByte, Math.max(0, Math.min(255, Math.round(lamp * 255.0F))));
            // A faded shell gets exactly one pass: the peak glow for exteriors outside portal and
            // destination-shell passes, otherwise the eyes pass.
            if (exteriorBloomStack(animatable) && !avoidSharedBufferFlush()) {
                renderPeakGlow(poseStack, animatable, bakedModel, bufferSource, partialTick,
                        packedOverlay, fadeEmissiveArgb(lampAlphaByte));
            } else {
                renderEyesOnly(poseStack, animatable, bakedModel, bufferSource, partialTick,
                        packedOverlay, fadeEmissiveArgb(lampAlphaByte));
            }
            return;
        }
        // Opaque white leaves the texture colour unchanged. At full opacity, every shell gets the
        // eyes pass first, and exteriors then add the peak pass on top.
        int glowColour = 0xFFFFFFFF;
        renderEyesOnly(poseStack, animatable, bakedModel, bufferSource, partialTick, packedOverlay, glowColour);
        // Exterior shells additionally get the peak glow pass.
        if (exteriorBloomStack(animatable) && !avoidSharedBufferFlush()) {
            renderPeakGlow(poseStack, animatable, bakedModel, bufferSource, partialTick, packedOverlay, glowColour);
        }
    }

    /** Flat fullbright lamp pass using the parked emissive render type. */
    private void renderEyesOnly(
            PoseStack poseStack, T animatable, BakedGeoModel bakedModel, MultiBufferSource bufferSource,
            float partialTick, int packedOverlay, int glowColour) {
        // If neither texture maps to an emissive atlas, nothing is drawn.
        RenderType eyes = parkedGlowType(animatable);
        if (eyes == null) {
            return;
        }
        TardisEmissiveRender.beginEyesFlush();
        try {
            getRenderer().reRender(
                    bakedModel, poseStack, bufferSource, animatable, eyes,
                    bufferSource.getBuffer(eyes),
                    partialTick, TardisEmissiveRender.fullBright(), packedOverlay, glowColour);
        } finally {
            TardisEmissiveRender.end();
        }
    }

    /**
     * Draws the textured emissive glow with the phasing render type, after flushing the body layer,
     * and flushes that render type afterwards.
     */
    private void renderPeakGlow(
            PoseStack poseStack, T animatable, BakedGeoModel bakedModel, MultiBufferSource bufferSource,
            float partialTick, int packedOverlay, int glowColour) {
        RenderType type = phasingGlowType(animatable);
        if (type == null) {
            return;
        }
        // The body is flushed first so the glow is drawn over it. The glow type is then flushed on
        // its own once `reRender` returns.
        TardisEmissiveRender.flushBodyBeforeGlow(bufferSource);
        TardisPhaseRenderType.beginFadeFlush();
        TardisEmissiveRender.begin(false);
        try {
            getRenderer().reRender(
                    bakedModel, poseStack, bufferSource, animatable, type,
                    bufferSource.getBuffer(type),
                    partialTick, TardisEmissiveRender.fullBright(), packedOverlay, glowColour);
        } finally {
            TardisEmissiveRender.end();
        }
        TardisEmissiveRender.flushRenderType(bufferSource, type);
        // A vestibule exterior can reach this pass during a phase session; in that case the fade
        // flush begun above is left open.
        if (!TardisPhaseRender.active()) {
            TardisPhaseRenderType.endFadeFlush();
        }
    }

    /** Glow pass while a phase session is active, tinted with the session's lamp colour. */
    private void renderPhasingGlow(
            PoseStack poseStack,
            T animatable,
            BakedGeoModel bakedModel,
            MultiBufferSource bufferSource,
            float partialTick,
            int packedOverlay) {
        TardisPhaseRender.Session session = TardisPhaseRender.current();
        // `&&` binds tighter than `||`. The pass is skipped when there is no session, or when both
        // body and lamp alpha are below 0.02; if either one reaches 0.02, it draws.
        if (session == null || session.bodyAlpha() < 0.02F && session.lampAlpha() < 0.02F) {
            return;
        }
        // The tint comes from the session's lamp colour, not from the renderer's colour.
        int bodyArgb = session.lampGlowArgb();
        // The body flush and the switch to the GLOW layer happen before the type lookup, so they
        // take effect even when no type is found.
        TardisPhaseRender.flushBody(bufferSource);
        TardisPhaseRender.setLayer(TardisPhaseRender.Layer.GLOW);
        RenderType type = phasingGlowType(animatable);
        if (type == null) {
            return;
        }
        // Unlike the peak pass, this pass neither flushes the type afterwards nor ends the fade
        // flush.
        TardisPhaseRenderType.beginFadeFlush();
        TardisEmissiveRender.begin(false);
        try {
            getRenderer().reRender(
                    bakedModel, poseStack, bufferSource, animatable, type,
                    bufferSource.getBuffer(type),
                    partialTick, TardisEmissiveRender.fullBright(), packedOverlay, bodyArgb);
        } finally {
            TardisEmissiveRender.end();
        }
    }

    /**
     * Encodes the fade as a grey brightness with opaque alpha. For example, 128 gives 0xFF808080,
     * and 300 is clamped to 255, giving 0xFFFFFFFF.
     */
    private static int fadeEmissiveArgb(int alphaByte) {
        float n = Math.max(0, Math.min(255, alphaByte)) / 255.0F;
        int c = Math.max(0, Math.min(255, Math.round(n * 255.0F)));
        return 0xFF000000 | (c << 16) | (c << 8) | c;
    }
}
