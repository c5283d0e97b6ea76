/*
 * Renders a 3D shell model that turns in place inside a framed GUI box, using a GeckoLib object
 * renderer over composed baked models. render sizes the model from measured mesh bounds, moves the
 * bounds' centre to the origin, rotates by game time, and draws inside a scissor. Bounds, baked
 * models and animatables are kept per exterior id in static maps that ensureGeneration clears
 * together whenever TardisDoorsGeoComposer's reload generation changes; prefetch fills them early.
 * The same HIDDEN_BONES set is skipped by the bounds walk and hidden by PreviewModel, and door
 * panel bones are drawn with the doors texture when it differs from the shell texture.
 */
package com.garnelia.gallifreyslegacy.client.console;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.client.renderer.TardisAutoGlowingGeoLayer;
import com.garnelia.gallifreyslegacy.client.renderer.TardisDoorBones;
import com.garnelia.gallifreyslegacy.client.renderer.TardisEmissiveRender;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;
import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;
import software.bernie.geckolib.util.RenderUtil;

/**
 * GUI turntable preview of an exterior shell, rendered from the composed mesh.
 * Mesh bounds are computed once per exterior and cached until the composer reloads;
 * the model is scaled to fit the view and spun around its centre.
 */
public final class TardisShellGuiPreview {

    /**
     * Every preview uses this one animation resource, whatever the exterior.
     */
    private static final ResourceLocation DOOR_ANIMATION = TardisMod.id("animations/shared/doors_exterior.animation.json");
    /**
     * Packed light passed to the renderer for every preview.
     */
    private static final int FULL_BRIGHT = 15728880;

    /** Turntable rotation speed in degrees per game tick. */
    private static final float YAW_DEG_PER_TICK = 2.25F;

    /** Bones hidden in the preview and left out of the mesh bounds. */
    private static final Set<String> HIDDEN_BONES = Set.of("Main", "portal", "Vestibule", "Tucked");

    /** Fallback bounds when the mesh cannot be measured. */
    private static final AABB FALLBACK = new AABB(-0.5, 0.0, -0.5, 0.5, 2.6, 0.5);

    /**
     * Each of these three maps is keyed by exterior id and cleared together by ensureGeneration.
     */
    private static final Map<ResourceLocation, AABB> MESH_CACHE = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, PreviewAnimatable> ANIM_CACHE = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, BakedGeoModel> BAKE_CACHE = new ConcurrentHashMap<>();
    /**
     * Starts at -1, so the first check records the composer's current generation.
     */
    private static int meshCacheGeneration = -1;

    /**
     * A single model is shared by all exteriors; it tracks which baked model it last made active
     * in the animation processor.
     */
    private static final PreviewModel MODEL = new PreviewModel();
    private static final GeoObjectRenderer<PreviewAnimatable> RENDERER = new GeoObjectRenderer<>(MODEL) {
        {
            // Glow layer driven by the exterior's doors texture.
            this.addRenderLayer(new TardisAutoGlowingGeoLayer<>(this,
                    anim -> TardisExteriorRegistry.getOrDefault(anim.exteriorId()).doorsTextureLocation()));
        }

        @Override
        public long getInstanceId(PreviewAnimatable animatable) {
            // Keys GeckoLib's per-instance animation state by exterior, so each exterior keeps its
            // own state across frames.
            return animatable.exteriorId().hashCode();
        }

        @Override
        public void preRender(PoseStack poseStack, PreviewAnimatable animatable, BakedGeoModel model,
                                @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, boolean isReRender,
                                float partialTick, int packedLight, int packedOverlay, int colour) {
            // No default centring offset; the caller already positions the model.
            objectRenderTranslations = new Matrix4f(poseStack.last().pose());
            scaleModelForRender(scaleWidth, scaleHeight, poseStack, animatable, model, isReRender, partialTick,
                    packedLight, packedOverlay);
        }

        @Override
        public void renderRecursively(PoseStack poseStack, PreviewAnimatable animatable, GeoBone bone,
                                        RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                                        boolean isReRender, float partialTick, int packedLight,
                                        int packedOverlay, int colour) {
            ResourceLocation shellTex = getTextureLocation(animatable);
            ResourceLocation doorsTex = TardisExteriorRegistry
                    .getOrDefault(animatable.exteriorId()).doorsTextureLocation();
            // During the glow pass the whole bone is handed to TardisEmissiveRender, and the
            // normal drawing below is skipped.
            if (TardisEmissiveRender.glowPass()) {
                TardisEmissiveRender.renderGlowBone(
                        this, poseStack, animatable, bone, renderType, bufferSource, buffer,
                        isReRender, partialTick, packedOverlay, colour, shellTex, doorsTex);
                return;
            }
            // Door panel bones get a render type and buffer built from the doors texture, but only
            // when that texture exists and differs from the shell texture.
            if (TardisDoorBones.isDoorPanelBone(bone)
                    && doorsTex != null && !doorsTex.equals(shellTex)) {
                RenderType doorType = getRenderType(animatable, doorsTex, bufferSource, partialTick);
                VertexConsumer doorBuf = bufferSource.getBuffer(doorType);
                super.renderRecursively(poseStack, animatable, bone, doorType, bufferSource, doorBuf,
                        isReRender, partialTick, packedLight, packedOverlay, colour);
                return;
            }
            // Every other bone is drawn with the shell render type it was given.
            super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
                    isReRender, partialTick, packedLight, packedOverlay, colour);
        }
    };

    private TardisShellGuiPreview() {
    }

    /** Bake meshes + animatables for the given exteriors ahead of rendering. */
    public static void prefetch(@Nullable Iterable<String> exteriorIds) {
        // A null list does nothing; null, blank or unparseable ids are skipped one by one.
        if (exteriorIds == null) return;
        for (String raw : exteriorIds) {
            ResourceLocation id = raw == null || raw.isBlank() ? null : ResourceLocation.tryParse(raw);
            if (id == null) continue;
            // Measuring the bounds also bakes the model through bakedModel, so the next call finds
            // it already cached.
            meshBounds(id);
            bakedModel(id);
            ANIM_CACHE.computeIfAbsent(id, PreviewAnimatable::new);
        }
    }

    public static void render(GuiGraphics g, @Nullable String exteriorId, int x, int y, int w, int h,
                              float partialTick, float mouseX, float mouseY) {
        ResourceLocation id = exteriorId == null || exteriorId.isBlank() ? null : ResourceLocation.tryParse(exteriorId);
        // Returns without drawing anything for a missing or invalid id, or for a box 4 pixels or
        // less on either side.
        if (id == null || w <= 4 || h <= 4) return;

        // Cached per id, so the animation state persists from frame to frame.
        PreviewAnimatable anim = ANIM_CACHE.computeIfAbsent(id, PreviewAnimatable::new);
        AABB mesh = meshBounds(id);
        float cx = x + w * 0.5F;
        float cy = y + h * 0.5F;
        float modelScale = fitScale(mesh, w, h);

        long tick = Minecraft.getInstance().level != null
                ? Minecraft.getInstance().level.getGameTime() : 0L;
        // One full turn every 160 ticks (360 / 2.25). For example, tick 100 gives 225 degrees,
        // which wrapDegrees makes -135, so yaw is 135.
        float yaw = -Mth.wrapDegrees((tick + partialTick) * YAW_DEG_PER_TICK);

        // The scissor clips the model to the box; a dark fill is followed by a one-pixel frame on
        // each of the four edges.
        g.enableScissor(x, y, x + w, y + h);
        g.fill(x, y, x + w, y + h, 0xFF07090E);
        g.fill(x, y, x + w, y + 1, 0xFF6E5428);
        g.fill(x, y + h - 1, x + w, y + h, 0xFF6E5428);
        g.fill(x, y, x + 1, y + h, 0xFF6E5428);
        g.fill(x + w - 1, y, x + w, y + h, 0xFF6E5428);

        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(cx, cy, 100.0F);
        // Z=π flip + negative Z scale to match model space.
        pose.mulPose(new org.joml.Matrix4f().scaling(modelScale, modelScale, -modelScale));
        // Order matters: scale first, then a half turn about Z, then the yaw. The last translation
        // moves the mesh centre to the origin, so the spin happens about the middle of the bounds.
        org.joml.Quaternionf turntable = new org.joml.Quaternionf().rotateZ((float) Math.PI);
        turntable.mul(new org.joml.Quaternionf().rotateY((float) Math.toRadians(yaw)));
        pose.mulPose(turntable);
        pose.translate(
                (float) -(mesh.minX + mesh.maxX) * 0.5F,
                (float) -(mesh.minY + mesh.maxY) * 0.5F,
                (float) -(mesh.minZ + mesh.maxZ) * 0.5F);

        // Depth test and inventory-style lighting are switched on only for the model; both are
        // reset after the draw.
        RenderSystem.enableDepthTest();
        Lighting.setupForEntityInInventory();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // endBatch flushes at once, while the scissor and pose are still in effect. Any failure is
        // logged at debug level, and lighting, pose, scissor and depth test are still restored.
        try {
            RENDERER.render(pose, anim, buffers, null, null, FULL_BRIGHT, partialTick);
            buffers.endBatch();
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("Shell GUI preview failed for {}: {}", id, t.toString());
        }
        Lighting.setupFor3DItems();
        pose.popPose();
        g.disableScissor();
        RenderSystem.disableDepthTest();
    }

    private static float fitScale(AABB mesh, int viewW, int viewH) {
        // Each extent is at least 0.4, so thin or tiny meshes don't blow up the scale. For
        // example, the fallback bounds (1 x 2.6 x 1) in a 100 x 120 box give byH = 91.2 / 2.6 ≈
        // 35.1 and byW = 70, so the scale is about 35.1, inside the [12, 160] clamp.
        float height = (float) Math.max(0.4D, mesh.getYsize());
        float width = (float) Math.max(0.4D, Math.max(mesh.getXsize(), mesh.getZsize()));
        float byH = viewH * 0.76F / height;
        float byW = viewW * 0.70F / width;
        return Mth.clamp(Math.min(byH, byW), 12F, 160F);
    }

    private static void ensureGeneration() {
        int g = TardisDoorsGeoComposer.reloadGeneration();
        // A new composer generation makes all three caches stale at once, so they are cleared
        // together before any lookup.
        if (g != meshCacheGeneration) {
            MESH_CACHE.clear();
            BAKE_CACHE.clear();
            ANIM_CACHE.clear();
            meshCacheGeneration = g;
        }
    }

    private static AABB meshBounds(ResourceLocation exteriorId) {
        ensureGeneration();
        // The generation is checked first, so bounds cached before a reload are never returned
        // after it.
        return MESH_CACHE.computeIfAbsent(exteriorId, TardisShellGuiPreview::computeMeshBounds);
    }

    private static BakedGeoModel bakedModel(ResourceLocation exteriorId) {
        ensureGeneration();
        return BAKE_CACHE.computeIfAbsent(exteriorId, TardisDoorsGeoComposer::bakeComposed);
    }

    /**
     * When an error occurs or no vertex is found, this returns FALLBACK, and that result stays
     * cached until the next generation change.
     */
    private static AABB computeMeshBounds(ResourceLocation exteriorId) {
        try {
            BakedGeoModel baked = bakedModel(exteriorId);
            // A fresh identity stack, so the bounds come out in model space, shaped only by bone
            // and cube transforms.
            PoseStack pose = new PoseStack();
            BoundsAcc acc = new BoundsAcc();
            for (GeoBone bone : baked.topLevelBones()) {
                walkBone(pose, bone, acc);
            }
            if (acc.any) {
                return new AABB(acc.minX, acc.minY, acc.minZ, acc.maxX, acc.maxY, acc.maxZ);
            }
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("Shell GUI mesh bounds failed for {}: {}", exteriorId, t.toString());
        }
        return FALLBACK;
    }

    private static void walkBone(PoseStack pose, GeoBone bone, BoundsAcc acc) {
        // Push and pop around each bone let transforms build up down the hierarchy without leaking
        // to sibling bones.
        pose.pushPose();
        RenderUtil.prepMatrixForBone(pose, bone);
        // A hidden or excluded bone skips only its own cubes; its children are still walked unless
        // it hides them.
        if (!bone.isHidden() && !HIDDEN_BONES.contains(bone.getName())) {
            for (GeoCube cube : bone.getCubes()) {
                // Rotates each cube about its pivot, following GeckoLib's per-cube render steps,
                // so the measured vertices match the drawn ones.
                pose.pushPose();
                RenderUtil.translateToPivotPoint(pose, cube);
                RenderUtil.rotateMatrixAroundCube(pose, cube);
                RenderUtil.translateAwayFromPivotPoint(pose, cube);
                var mat = pose.last().pose();
                for (GeoQuad quad : cube.quads()) {
                    if (quad == null) continue;
                    for (GeoVertex vertex : quad.vertices()) {
                        Vector3f p = vertex.position();
                        // w = 1 makes the matrix's translation apply to the vertex.
                        Vector4f v = mat.transform(new Vector4f(p.x(), p.y(), p.z(), 1.0F));
                        acc.include(v.x(), v.y(), v.z());
                    }
                }
                pose.popPose();
            }
        }
        if (!bone.isHidingChildren()) {
            for (GeoBone child : bone.getChildBones()) {
                walkBone(pose, child, acc);
            }
        }
        pose.popPose();
    }

    /**
     * The min and max fields start at opposite infinities so the first vertex sets them; any
     * records whether at least one vertex was included.
     */
    private static final class BoundsAcc {
        boolean any;
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;

        void include(double x, double y, double z) {
            any = true;
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }
    }

    /**
     * One per exterior id; it registers no animation controllers, and its tick follows the level's
     * game time, or 0 when no level is loaded.
     */
    public static final class PreviewAnimatable implements GeoAnimatable {
        private final ResourceLocation exteriorId;
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

        public PreviewAnimatable(ResourceLocation exteriorId) {
            this.exteriorId = exteriorId;
        }

        public ResourceLocation exteriorId() {
            return exteriorId;
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public double getTick(Object object) {
            return Minecraft.getInstance().level != null
                    ? Minecraft.getInstance().level.getGameTime() : 0D;
        }
    }

    /**
     * Serves composed models from BAKE_CACHE, keyed by the location GeckoLib asks for.
     */
    private static final class PreviewModel extends GeoModel<PreviewAnimatable> {
        private ResourceLocation lastActiveFor;
        private int lastActiveGeneration = -1;

        @Override
        public BakedGeoModel getBakedModel(ResourceLocation location) {
            BakedGeoModel baked = bakedModel(location);
            int gen = TardisDoorsGeoComposer.reloadGeneration();
            // The animation processor is pointed at the new model only when the location or the
            // composer generation changes, because this single model serves every exterior.
            if (!location.equals(lastActiveFor) || gen != lastActiveGeneration) {
                getAnimationProcessor().setActiveModel(baked);
                lastActiveFor = location;
                lastActiveGeneration = gen;
            }
            return baked;
        }

        @Override
        public ResourceLocation getModelResource(PreviewAnimatable animatable) {
            return TardisExteriorRegistry.getOrDefault(
                    animatable.exteriorId()).modelResource();
        }

        @Override
        public ResourceLocation getTextureResource(PreviewAnimatable animatable) {
            return TardisExteriorRegistry.getOrDefault(
                    animatable.exteriorId()).textureLocation();
        }

        @Override
        public ResourceLocation getAnimationResource(PreviewAnimatable animatable) {
            return DOOR_ANIMATION;
        }

        @Override
        public void setCustomAnimations(PreviewAnimatable animatable, long instanceId,
                                        AnimationState<PreviewAnimatable> animationState) {
            // Hides each listed bone that exists on every animation pass, matching what the bounds
            // walk leaves out.
            for (String name : HIDDEN_BONES) {
                this.getBone(name).ifPresent(bone -> bone.setHidden(true));
            }
        }
    }
}
