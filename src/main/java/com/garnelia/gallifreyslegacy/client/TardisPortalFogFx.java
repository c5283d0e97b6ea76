/*
 * Adjusts fog colour, fog distance and field of view for the mod's doorway portals when the
 * Immersive Portals library is loaded, so that a camera looking through or crossing a doorway sees
 * the other side's water, lava, powder-snow or air fog. ensureInit resolves the library's
 * rendering and portal accessors by reflection once, and captureFrame turns the portal being
 * rendered into a PortalFrame snapshot holding the destination level, camera position and
 * submersion. Each client tick, clientTick and then endClientTick update static counters and
 * caches that carry water fog across the door seam when entering or leaving an interior. The
 * render hooks (onRenderFog, onComputeFogColor, applyPortalWaterSetupFog, the reapply methods and
 * the FOV zoom) only read that state, apart from the lazy cache fills and handoff starts they
 * trigger. clearClientState resets all of this state, and endFrame drops the per-frame caches.
 */
package com.garnelia.gallifreyslegacy.client;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;
import com.garnelia.gallifreyslegacy.portal.TardisDoorwayEnvironment;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.CubicSampler;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Fog color and distance adjustments for TARDIS doorway portals rendered through Immersive
 * Portals (water, lava, powder snow and dry air).
 *
 * <p>Immersive Portals is accessed reflectively through its {@code PortalRendering} and
 * {@code Portal} classes.
 */
public final class TardisPortalFogFx {
    /** Vanilla FOV scale applied while the camera is submerged. */
    public static final float VANILLA_SUBMERGED_FOV_SCALE = 0.85714287F;
    /**
     * One full turn in radians. Atmosphere time of day is a fraction of a day, so multiplying by
     * this gives the angle passed to Mth.cos and Mth.sin in buildInteriorPortalAirFogColor.
     */
    private static final float TWO_PI = (float)(Math.PI * 2.0);

    /** Per-frame capture caches, cleared in {@link #endFrame}. */
    @Nullable
    private static PortalFrame cachedFrame;
    @Nullable
    private static PortalFrame cachedPortalPassFrame;

    /**
     * Count handed to the caller's IntConsumer setter whenever doorway water vision should be full
     * at once. A dry interior entry hands 0 instead.
     */
    private static final int FULL_WATER_VISION_TICKS = 600;
    /**
     * clientTick resets the grace counter to this value on every tick the interior sees doorway
     * water, then lowers it by one per tick, so shouldInstantWaterVisionOnEntry stays true for 20
     * ticks after the condition ends.
     */
    private static final int WATER_VISION_ENTRY_GRACE_TICKS = 20;
    /**
     * Written only by endClientTick, so during the next clientTick and render it still holds the
     * previous tick's answer. Comparing it with the current dimension is how crossings are
     * detected.
     */
    private static boolean wasInTardisInterior;
    /**
     * Set while water vision should pass smoothly across the seam. It is cleared by
     * beginInteriorEntryHandoff, once the exit handoff expires in a dry exterior, and when
     * seedWaterVisionOnEntry finds no water reason left.
     */
    private static boolean seamFreeWaterVision;
    /**
     * Recomputed each tick: true only when the eye is dry in an interior and the camera faces a
     * doorway whose exterior side is underwater.
     */
    private static boolean viewingPortalWater;
    /**
     * Updated only at the end of seedWaterVisionOnEntry. It lets a submerged-to-dry transition
     * count as an interior entry, and a dry-to-submerged one arm the submerged handoff.
     */
    private static boolean lastEyeInWater;

    /**
     * Kept above zero while the interior keeps seeing doorway water, so that water vision survives
     * brief gaps in detection.
     */
    private static int waterVisionEntryGraceTicks;
    /** Short grace after the eye submerges at a doorway. */
    private static int submergedDoorwayHandoffTicks;
    /** After leaving the interior while dry, keep exterior water fog near the doorway. */
    private static int exteriorExitHandoffTicks;
    /**
     * After crossing into the interior while dry, suppress interior portal-sub-pass water fog
     * until the handoff ends (or until the eye submerges).
     */
    private static int interiorEntryHandoffTicks;
    /** Tracked per tick for exterior→interior entry detection. */
    private static boolean wasSubmergedInExterior;
    /**
     * Set by endClientTick to the negation of the interior test. Together with
     * wasSubmergedInExterior and lastEyeInWater, it is one of three signals that turn the first
     * interior tick into an entry.
     */
    private static boolean wasInExteriorDimension;

    /** Set during {@link #beginInteriorEntryHandoff}; keeps prep/setup phases dry until eye submerges. */
    private static boolean forceDryInteriorWaterVision;

    /**
     * Counted down only on ticks spent in the interior with a dry eye. Leaving the interior or
     * submerging ends the handoff at once.
     */
    private static final int INTERIOR_ENTRY_HANDOFF_TICKS = 20;

    /**
     * Armed on the first dry exterior tick after an interior tick. seedWaterVisionOnEntry also
     * raises it to at least this value on a dry crossing.
     */
    private static final int EXTERIOR_EXIT_HANDOFF_TICKS = 5;

    /** Water fog color last latched for the doorway pass. */
    @Nullable
    private static FogRgb latchedShaderWaterFog;

    /** Exterior air fog latched for the cloud pass. */
    @Nullable
    private static FogRgb latchedCloudAtmosphereFog;

    /** Last valid adapted water fog, reused across doorway handoffs. */
    @Nullable
    private static FogRgb cachedHandoffWaterFog;

    /** Submerged exterior doorway found from within the interior. */
    @Nullable
    private static ExteriorWaterCache cachedExteriorWater;

    /** Last doorway sample used for exit handoff. */
    @Nullable
    private static ExteriorWaterCache handoffExteriorWater;

    /**
     * Where a submerged exterior doorway was sampled. samplePos is the centre of the sample block,
     * and both positions are zero when the synced state carried no sample block. Every reader
     * treats a near-zero samplePos as no position.
     */
    private record ExteriorWaterCache(
        ResourceKey<Level> dimension,
        Vec3 samplePos,
        BlockPos biomeSamplePos) {}

    /**
     * ensureInit sets this flag before trying anything, so reflection is attempted only once per
     * session, even when it fails.
     */
    private static boolean initialized;
    /**
     * True only after every accessor below was resolved. Each reflective path checks it first and
     * falls back to inactive or false.
     */
    private static boolean available;

    /**
     * The PortalRendering accessors are static and are invoked with a null receiver. The Portal
     * accessors and portalTagF take the portal entity.
     */
    private static Method isRenderingM;
    private static Method getRenderingPortalM;
    private static Method getRenderingCameraPosM;
    private static Method getPortalLayerM;
    private static Method getDestPosM;
    private static Method getContentDirectionM;
    private static Method getDestWorldM;
    private static Method getRotationM;
    /**
     * The mod's portals are recognised by this tag starting with the gallifreys_legacy: namespace
     * prefix.
     */
    private static Field portalTagF;

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private TardisPortalFogFx() {}

    /**
     * Fog colour with channels in 0 to 1. Both colour builders clamp each channel before
     * constructing one.
     */
    public record FogRgb(float red, float green, float blue) {}

    /**
     * Which medium the destination camera sits in. A null Submersion everywhere in this class
     * means dry air.
     */
    private enum Submersion {
        WATER,
        LAVA,
        POWDER_SNOW
    }

    /**
     * Snapshot of the portal currently being rendered. captureFrame stores the same block in
     * samplePos and biomeSamplePos. Readers check active() or test dest with instanceof, because
     * inactive frames carry a null level and zero positions.
     */
    private record PortalFrame(
        Level dest,
        Vec3 cameraPos,
        BlockPos biomeSamplePos,
        BlockPos samplePos,
        @Nullable Object portal,
        @Nullable Submersion submersion,
        boolean active) {

        /**
         * Shared form for "nothing usable is being rendered". It is returned for every capture
         * failure, including reflection exceptions.
         */
        static PortalFrame inactive() {
            return new PortalFrame(null, Vec3.ZERO, BlockPos.ZERO, BlockPos.ZERO, null, null, false);
        }

        @Nullable
        public Object portal() {
            return portal;
        }

        @Nullable
        public Submersion submersion() {
            return submersion;
        }
    }

    /**
     * Resets every mutable static field back to its start value. The reflective handles and the
     * init flags are left alone, so the library is not looked up again.
     */
    public static void clearClientState() {
        cachedFrame = null;
        cachedPortalPassFrame = null;
        wasInTardisInterior = false;
        seamFreeWaterVision = false;
        viewingPortalWater = false;
        lastEyeInWater = false;
        waterVisionEntryGraceTicks = 0;
        submergedDoorwayHandoffTicks = 0;
        exteriorExitHandoffTicks = 0;
        interiorEntryHandoffTicks = 0;
        wasSubmergedInExterior = false;
        wasInExteriorDimension = false;
        forceDryInteriorWaterVision = false;
        latchedShaderWaterFog = null;
        latchedCloudAtmosphereFog = null;
        cachedHandoffWaterFog = null;
        cachedExteriorWater = null;
        handoffExteriorWater = null;
    }

    /**
     * Frame captures must not outlive the frame they describe. The latched shader water colour is
     * kept only while water fog effects still apply, so the sky and clear colour stay steady
     * across consecutive frames.
     */
    public static void endFrame() {
        cachedFrame = null;
        cachedPortalPassFrame = null;
        if (!shouldApplyPortalWaterFogEffects()) {
            latchedShaderWaterFog = null;
        }
    }

    /**
     * Lazy fill used by render-time queries. The cache is left empty during the entry handoff,
     * kept once filled, and only looked up from inside an interior. refreshExteriorWaterCache does
     * the actual search.
     */
    private static void ensureExteriorWaterCache() {
        if (suppressInteriorEntryWaterFog()) {
            return;
        }
        if (cachedExteriorWater != null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.level() == null) {
            return;
        }
        if (!TardisClientScan.isTardisInterior(mc.player.level().dimension())) {
            return;
        }
        refreshExteriorWaterCache(mc);
    }

    /**
     * Per-tick update of the seam handoff state. It must run before endClientTick in the same
     * tick, because it compares the current dimension against the previous tick's flags that
     * endClientTick writes afterwards.
     */
    public static void clientTick(Minecraft mc) {
        // With no player or level, the refresh below clears the exterior cache (unless an entry
        // handoff is running), and the per-view state is dropped.
        if (mc.player == null || mc.level == null) {
            refreshExteriorWaterCache(mc);
            viewingPortalWater = false;
            wasInTardisInterior = false;
            waterVisionEntryGraceTicks = 0;
            return;
        }

        ResourceKey<Level> dimension = mc.level.dimension();
        boolean inInterior = TardisClientScan.isTardisInterior(dimension);

        // Exterior→interior: arm the entry handoff on the first interior tick.
        if (inInterior && !wasInTardisInterior
            && (wasInExteriorDimension || wasSubmergedInExterior || lastEyeInWater)
            && !isEyeSubmergedInWater(mc.player)) {
            // Starting the handoff sets interiorEntryHandoffTicks, so the refresh right after
            // returns early and the exterior cache stays empty for the whole handoff.
            beginInteriorEntryHandoff(null);
        }

        refreshExteriorWaterCache(mc);

        // When the eye is underwater its own water fog already applies, so doorway water is only
        // probed while the eye is dry. Only WATER counts here, even though the probe can also
        // report LAVA.
        if (isEyeSubmergedInWater(mc.player)) {
            viewingPortalWater = false;
        } else {
            Camera camera = mc.gameRenderer != null ? mc.gameRenderer.getMainCamera() : null;
            viewingPortalWater = camera != null
                && probeFacingPortalLiquid(camera, 1f) == Submersion.WATER;
        }

        // For example, after entering dry, 20 interior ticks with a dry eye bring the counter to
        // zero, and forced-dry vision lifts on that 20th tick. Submerging or leaving ends both at
        // once.
        if (interiorEntryHandoffTicks > 0) {
            if (inInterior && !isEyeSubmergedInWater(mc.player)) {
                interiorEntryHandoffTicks--;
                if (interiorEntryHandoffTicks <= 0) {
                    forceDryInteriorWaterVision = false;
                }
            } else {
                interiorEntryHandoffTicks = 0;
                forceDryInteriorWaterVision = false;
            }
        }

        // Counted down on every tick, wherever the player is. Only seedWaterVisionOnEntry and
        // instantPhysicalWaterVision re-arm it.
        if (submergedDoorwayHandoffTicks > 0) {
            submergedDoorwayHandoffTicks--;
        }

        // Because wasInTardisInterior is the previous tick's value, the exit handoff is armed
        // once, on the first dry exterior tick. Later ticks count it down.
        if (!inInterior && wasInTardisInterior && !isEyeSubmergedInWater(mc.player)) {
            exteriorExitHandoffTicks = EXTERIOR_EXIT_HANDOFF_TICKS;
        } else if (exteriorExitHandoffTicks > 0) {
            exteriorExitHandoffTicks--;
        }

        // In a dry exterior the water colour caches survive until the exit handoff expires, so the
        // crossing frames still have a colour. The handoff sample survives while either handoff is
        // running.
        if (!inInterior && !isEyeSubmergedInWater(mc.player)) {
            submergedDoorwayHandoffTicks = 0;
            if (exteriorExitHandoffTicks <= 0) {
                seamFreeWaterVision = false;
                cachedHandoffWaterFog = null;
                latchedShaderWaterFog = null;
            }
            if (exteriorExitHandoffTicks <= 0 && interiorEntryHandoffTicks <= 0) {
                handoffExteriorWater = null;
            }
        }

        // True when the player now stands in the dimension where the last submerged doorway was
        // sampled.
        boolean inHandoffExterior = handoffExteriorWater != null
            && dimension.equals(handoffExteriorWater.dimension());
        // Grace is re-armed when the interior sees doorway water once its entry handoff is over,
        // or when the eye is underwater in the handoff exterior. Otherwise it decays by one.
        if ((inInterior
                && interiorEntryHandoffTicks <= 0
                && (viewingPortalWater || cachedExteriorWater != null))
            || (inHandoffExterior && isEyeSubmergedInWater(mc.player))) {
            waterVisionEntryGraceTicks = WATER_VISION_ENTRY_GRACE_TICKS;
        } else if (waterVisionEntryGraceTicks > 0) {
            waterVisionEntryGraceTicks--;
        }

        // A live exterior sample always replaces the handoff sample. Without one, the old sample
        // is dropped only once the player is outside its dimension, grace has run out and no
        // instant-vision reason remains.
        if (cachedExteriorWater != null) {
            handoffExteriorWater = cachedExteriorWater;
        } else if (!inHandoffExterior
            && waterVisionEntryGraceTicks <= 0
            && !shouldInstantWaterVisionOnEntry()) {
            handoffExteriorWater = null;
        }

        // Runs last, so it sees this tick's handoff sample and counters.
        warmHandoffWaterFogCache(mc);
    }

    /**
     * Precomputes the handoff water colour, with no boss darkening, so the first frame after a
     * crossing already has a colour. It does nothing when instant vision does not apply, when a
     * colour is already cached, or when there is no level or usable sample position.
     */
    private static void warmHandoffWaterFogCache(Minecraft mc) {
        if (!shouldInstantWaterVisionOnEntry() || cachedHandoffWaterFog != null) {
            return;
        }
        ClientLevel level = resolveHandoffFogLevel(null);
        Vec3 sample = resolveHandoffSamplePos(
            mc.player != null ? mc.player.getEyePosition(1f) : Vec3.ZERO);
        if (level == null || sample.lengthSqr() < 1.0e-8) {
            return;
        }
        FogRgb fog = buildAdaptedWaterFogColor(level, 0f, sample);
        if (fog != null) {
            cachedHandoffWaterFog = fog;
        }
    }

    /**
     * End-of-tick snapshot read by the next tick's crossing tests. With no player or level, these
     * three flags are cleared, so they give no crossing signal for the first tick of a newly
     * loaded level.
     */
    public static void endClientTick(Minecraft mc) {
        if (mc.player == null || mc.level == null) {
            wasInTardisInterior = false;
            wasSubmergedInExterior = false;
            wasInExteriorDimension = false;
            return;
        }
        boolean inInterior = TardisClientScan.isTardisInterior(mc.level.dimension());
        wasInTardisInterior = inInterior;
        wasInExteriorDimension = !inInterior;
        wasSubmergedInExterior = !inInterior && isEyeSubmergedInWater(mc.player);
    }

    /**
     * Re-applies dry interior air fog while the interior entry handoff suppresses water fog.
     */
    public static void prepInteriorLandingFrame() {
        // Outside the entry handoff this does nothing. Inside it,
        // reapplyDryInteriorPortalFogIfNeeded pushes air fog for the interior camera.
        if (!suppressInteriorEntryWaterFog()) {
            return;
        }
        reapplyDryInteriorPortalFogIfNeeded();
    }

    /**
     * The flag stays set until the handoff counter ends, and the suppression check may also start
     * the handoff itself on a first interior query.
     */
    public static boolean shouldForceDryInteriorWaterVision() {
        return forceDryInteriorWaterVision || suppressInteriorEntryWaterFog();
    }

    @Nullable
    public static FogRgb peekInteriorLandingFog(
        Camera camera, ClientLevel level, float partialTick, float bossColorModifier) {
        // Only during the entry handoff, and only for the level the client is in. The colour is
        // air fog at the camera without any portal rotation.
        if (!suppressInteriorEntryWaterFog()) {
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != level) {
            return null;
        }
        return buildInteriorPortalAirFogColor(
            level, camera.getPosition(), null, partialTick, bossColorModifier);
    }

    /**
     * Finds a submerged exterior doorway visible from the interior. It tries three sources in
     * order: server-synced exterior states, then cached mod portals, then mod portals within 32
     * blocks of the eye. The first match wins. The cache stays empty unless the player is in an
     * interior with a dry eye.
     */
    private static void refreshExteriorWaterCache(Minecraft mc) {
        // Keep the last exterior sample across the door seam.
        if (interiorEntryHandoffTicks > 0) {
            return;
        }
        cachedExteriorWater = null;
        if (mc.player == null || mc.player.level() == null) {
            return;
        }
        if (!TardisClientScan.isTardisInterior(mc.player.level().dimension())) {
            return;
        }
        if (isEyeSubmergedInWater(mc.player)) {
            return;
        }
        // The first synced state reported as submerged is used, whichever portal the player is
        // looking at.
        for (var entry : ImmersivePortalsIntegration.exteriorWorldStates().entrySet()) {
            ResourceKey<Level> dimension = entry.getKey();
            if (entry.getValue().doorwaySubmerged()) {
                BlockPos sample = entry.getValue().fogSampleBlockPos();
                // A missing sample block leaves both positions at zero, which the readers take as
                // no position.
                Vec3 samplePos = sample != null ? Vec3.atCenterOf(sample) : Vec3.ZERO;
                cachedExteriorWater = new ExteriorWaterCache(
                    dimension, samplePos, sample != null ? sample : BlockPos.ZERO);
                return;
            }
        }
        ensureInit();
        if (!available) {
            return;
        }
        Vec3 origin = mc.player.getEyePosition(1f);
        // Shared by both portal walks. Once a match is stored, later portals are skipped, and any
        // reflective failure moves on to the next portal.
        Consumer<Entity> inspect = portal -> {
            if (cachedExteriorWater != null) {
                return;
            }
            try {
                if (!isRemotePortalView(portal, mc.player.level())) {
                    return;
                }
                Object destWorldObj = getDestWorldM.invoke(portal);
                Object destPosObj = getDestPosM.invoke(portal);
                Object dirObj = getContentDirectionM.invoke(portal);
                if (!(destWorldObj instanceof Level dest)
                    || !(destPosObj instanceof Vec3 destPos)
                    || !(dirObj instanceof Vec3 dir)) {
                    return;
                }
                // The exterior block is located from the portal's destination point and content
                // direction. A doorway that is not underwater is ignored.
                BlockPos extPos = TardisDoorwayEnvironment.findExteriorBlockPos(dest, destPos, dir);
                if (extPos == null || !TardisDoorwayEnvironment.isDoorwayUnderwater(dest, extPos)) {
                    return;
                }
                BlockState extState = dest.getBlockState(extPos);
                BlockPos biomePos = extPos;
                // For an actual exterior block, the fog sample position comes from its facing. For
                // any other block, the exterior position itself is sampled.
                if (extState.getBlock() instanceof TardisExteriorBlock) {
                    biomePos = TardisDoorwayEnvironment.fogSamplePos(
                        dest, extPos, extState.getValue(TardisExteriorBlock.FACING));
                }
                cachedExteriorWater = new ExteriorWaterCache(
                    dest.dimension(), Vec3.atCenterOf(biomePos), biomePos);
            } catch (Throwable ignored) {
                // next portal
            }
        };
        // The wider radius search runs only when no cached portal qualified.
        TardisPortalManager.forEachCachedTardisPortal(mc.player.level(), inspect);
        if (cachedExteriorWater == null) {
            TardisPortalManager.forEachNearbyTardisPortal(
                mc.player.level(), origin, 32.0, inspect);
        }
    }

    /**
     * Seeds water vision for doorway crossings; a dry interior entry resets it to zero.
     */
    public static void seedWaterVisionOnEntry(LocalPlayer player, IntConsumer setter) {
        // Called each time water vision is seeded, with the caller's setter for the vision tick
        // count. The entry test mirrors clientTick's, and a repeat call resets the handoff counter
        // to its full length.
        boolean inWater = isEyeSubmergedInWater(player);
        boolean dryCrossing = isExteriorDryCrossingFrame();
        boolean enteringDryInterior = TardisClientScan.isTardisInterior(player.level().dimension())
            && !wasInTardisInterior
            && (wasInExteriorDimension || wasSubmergedInExterior || lastEyeInWater)
            && !inWater;
        if (enteringDryInterior) {
            beginInteriorEntryHandoff(setter);
        }
        // During the entry handoff with a dry eye, vision is forced to zero and no water path
        // below can run.
        if (interiorEntryHandoffTicks > 0 && !inWater) {
            if (setter != null) {
                setter.accept(0);
            }
            lastEyeInWater = inWater;
            return;
        }

        // Math.max keeps a longer remaining exit handoff instead of shortening it. Seam-free
        // vision begins on a dry crossing or on any call made in the handoff exterior right after
        // an interior tick.
        if (dryCrossing || (inHandoffExteriorDimension(player) && wasInTardisInterior)) {
            exteriorExitHandoffTicks = Math.max(
                exteriorExitHandoffTicks, EXTERIOR_EXIT_HANDOFF_TICKS);
            seamFreeWaterVision = true;
        }

        // Full vision is applied when the eye is in water, or on a dry crossing frame, while a
        // doorway reason exists. The 20-tick submerged handoff arms only on the dry-to-wet
        // transition.
        if ((inWater || dryCrossing) && shouldInstantWaterVisionOnEntry()) {
            setter.accept(FULL_WATER_VISION_TICKS);
            seamFreeWaterVision = true;
            if (inWater && !lastEyeInWater) {
                submergedDoorwayHandoffTicks = 20;
            }
        }
        // With no water reason left, seam-free vision ends. The handoff colour is still kept while
        // the exit or submerged handoff is running.
        if (!inWater && !dryCrossing && !shouldInstantWaterVisionOnEntry()) {
            seamFreeWaterVision = false;
            if (exteriorExitHandoffTicks <= 0 && submergedDoorwayHandoffTicks <= 0) {
                cachedHandoffWaterFog = null;
            }
        }
        // Updated on every path, so the next call can compare against this one.
        lastEyeInWater = inWater;
    }

    /**
     * Apply full water vision in the same frame as {@link net.minecraft.world.entity.Entity#isInWater}.
     */
    public static float instantPhysicalWaterVision(
        LocalPlayer player, @Nullable IntConsumer setter) {
        // Returns -1f in every case where it applies nothing, and the configured vision scale
        // otherwise. Forced-dry wins first. Being submerged at a submerged doorway while facing an
        // interior portal applies vision even without an instant-vision reason.
        if (shouldForceDryInteriorWaterVision()) {
            return -1f;
        }
        if (isSubmergedAtSubmergedDoorwayExterior()) {
            if (setter != null) {
                setter.accept(FULL_WATER_VISION_TICKS);
            }
            return adaptedPortalWaterVision();
        }
        if (!shouldInstantWaterVisionOnEntry()) {
            return -1f;
        }
        // Past the reason check, vision is applied only with the eye in water, in a water handoff
        // sub-pass, or on a dry crossing frame.
        if (!isEyeSubmergedInWater(player) && !isDoorwayWaterHandoffSubPass()
            && !isExteriorDryCrossingFrame()) {
            return -1f;
        }
        if (setter != null) {
            setter.accept(FULL_WATER_VISION_TICKS);
        }
        seamFreeWaterVision = true;
        // Unlike seedWaterVisionOnEntry, this re-arms whenever the submerged handoff has run out,
        // not only on the transition into water.
        if (isEyeSubmergedInWater(player) && submergedDoorwayHandoffTicks <= 0) {
            submergedDoorwayHandoffTicks = 20;
        }
        return adaptedPortalWaterVision();
    }

    /** True while exiting a doorway or entering via doorway — keep doorway fog FX smooth. */
    public static boolean useSeamFreePhysicalWaterVision() {
        // Forced-dry vision takes precedence over the seam-free flag.
        if (shouldForceDryInteriorWaterVision()) {
            return false;
        }
        return seamFreeWaterVision;
    }

    /**
     * Any one of six reasons is enough: the previous tick was inside, doorway water is in view, an
     * exterior sample is cached, grace remains, or the submerged or exit handoff is running. Entry
     * suppression overrides all of them.
     */
    private static boolean shouldInstantWaterVisionOnEntry() {
        if (suppressInteriorEntryWaterFog()) {
            return false;
        }
        return wasInTardisInterior
            || viewingPortalWater
            || cachedExteriorWater != null
            || waterVisionEntryGraceTicks > 0
            || submergedDoorwayHandoffTicks > 0
            || exteriorExitHandoffTicks > 0;
    }

    /**
     * Counts as a sub-pass only while the library reports rendering and a portal layer above zero.
     * Any reflection failure reads as false.
     */
    public static boolean inPortalSubPass() {
        ensureInit();
        if (!available) {
            return false;
        }
        try {
            if (!(isRenderingM.invoke(null) instanceof Boolean rendering) || !rendering) {
                return false;
            }
            return getPortalLayerM.invoke(null) instanceof Integer layer && layer > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Nullable
    public static FogRgb latchedPortalWaterFog() {
        return latchedShaderWaterFog;
    }

    /**
     * Only for an interior that mirrors its exterior atmosphere, and only with a camera entity,
     * which the air builder also needs. It samples at the main camera's position with no portal
     * rotation.
     */
    @Nullable
    public static FogRgb computeMirroredExteriorAirFog(
        Camera camera, ClientLevel interiorLevel, float partialTick, float bossColorModifier) {
        if (!TardisPortalSkyFx.shouldMirrorExteriorAtmosphere(interiorLevel)) {
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        Entity camEntity = mc.getCameraEntity();
        if (camEntity == null) {
            return null;
        }
        return buildInteriorPortalAirFogColor(
            interiorLevel, camera.getPosition(), null, partialTick, bossColorModifier);
    }

    /**
     * Exterior air fog for a dry TARDIS portal sub-pass rendered from inside the interior.
     */
    @Nullable
    public static FogRgb computePortalExteriorAirFog(
        Camera camera, float partialTick, float bossColorModifier) {
        // Returns null unless the current sub-pass is a dry mod portal from the interior into a
        // non-interior level.
        PortalFrame frame = portalExteriorAtmosphereFrame();
        if (frame == null || !(frame.dest() instanceof ClientLevel dest)) {
            return null;
        }
        return buildInteriorPortalAirFogColor(
            dest, frame.cameraPos(), frame.portal(), partialTick, bossColorModifier);
    }

    /**
     * Compares levels by identity, so only the exact ClientLevel the portal renders counts.
     */
    public static boolean shouldApplyPortalExteriorAtmosphereFogFor(@Nullable ClientLevel level) {
        PortalFrame frame = portalExteriorAtmosphereFrame();
        if (frame == null || level == null) {
            return false;
        }
        return frame.dest() instanceof ClientLevel dest && dest == level;
    }

    @Nullable
    private static PortalFrame portalExteriorAtmosphereFrame() {
        // Requires all of the following: a mod portal sub-pass, the player inside an interior, a
        // dry destination camera, and a destination that is not itself an interior.
        if (!inPortalSubPass() || !isRenderingTardisPortal()) {
            return null;
        }
        if (!TardisClientScan.isPlayerInTardisInterior()) {
            return null;
        }
        PortalFrame frame = portalPassFrameRelaxed();
        if (!frame.active()
            || frame.submersion() != null
            || !(frame.dest() instanceof ClientLevel dest)) {
            return null;
        }
        if (TardisClientScan.isTardisInterior(dest.dimension())) {
            return null;
        }
        return frame;
    }

    /**
     * Destinations that are not client levels leave the event's colour unchanged.
     */
    private static void applyPortalDryAirFogToEvent(ViewportEvent.ComputeFogColor event, PortalFrame frame) {
        if (!(frame.dest() instanceof ClientLevel)) {
            return;
        }
        recomputeDestinationAirFogColor(event, frame);
    }

    /**
     * Re-uploads the doorway water fog color (or dry interior air fog) to the shader fog and
     * clear color.
     */
    public static void reapplyDoorwayWaterFogColor() {
        // The dry interior case wins, so stale water colour is never re-uploaded over it. Both the
        // shader fog and the clear colour get the same RGB, with clear alpha at zero.
        if (reapplyDryInteriorPortalFogIfNeeded()) {
            return;
        }
        if (!shouldApplyPortalWaterFogEffects()) {
            return;
        }
        FogRgb fog = peekDoorwayWaterFogColor();
        if (fog == null) {
            return;
        }
        RenderSystem.setShaderFogColor(fog.red(), fog.green(), fog.blue());
        RenderSystem.clearColor(fog.red(), fog.green(), fog.blue(), 0f);
    }

    /**
     * True when exterior portal-pass or interior doorway handoff water fog should drive FX/fog.
     */
    public static boolean shouldApplyPortalWaterFogEffects() {
        // Inside a mod portal sub-pass the frame alone decides, and a dry frame returns false
        // without looking at handoff state. Outside one, the handoff state decides.
        if (suppressInteriorEntryWaterFog()) {
            return false;
        }
        if (inPortalSubPass() && isRenderingTardisPortal()) {
            PortalFrame frame = portalPassFrameRelaxed();
            return frame.active() && frame.submersion() == Submersion.WATER;
        }
        return needsDoorwayWaterFogNow();
    }

    /**
     * The submerged-exterior-to-interior view counts here even though it uses air colour rather
     * than water colour.
     */
    public static boolean shouldModifySetupColor(@Nullable ClientLevel level) {
        if (suppressInteriorEntryWaterFog()) {
            return false;
        }
        if (level != null
            && TardisClientScan.isTardisInterior(level.dimension())
            && isSubmergedAtSubmergedDoorwayExterior()) {
            return true;
        }
        if (shouldApplyPortalWaterFogEffects()) {
            return true;
        }
        return false;
    }

    public static boolean shouldOverrideLevelFogColor() {
        return shouldApplyPortalWaterFogEffects();
    }

    /**
     * Fog type to report for the camera while rendering doorway destinations; {@code null}
     * keeps vanilla's own.
     */
    @Nullable
    public static FogType portalFluidAtCamera(Camera camera) {
        // Order matters. In the main pass, the entry handoff forces no fog, a dry exterior
        // crossing forces water, and otherwise null keeps vanilla's own. Only inside a sub-pass
        // does the portal's water state decide.
        if (!inPortalSubPass() && suppressInteriorEntryWaterFog()) {
            return FogType.NONE;
        }
        if (!inPortalSubPass() && isExteriorDryCrossingFrame()) {
            return FogType.WATER;
        }
        if (!inPortalSubPass()) {
            return null;
        }
        if (!shouldForcePortalWaterFog(camera, null)
            && !isDoorwayWaterHandoffSubPass()) {
            return null;
        }
        return FogType.WATER;
    }

    /**
     * Only for a sub-pass with a player present. Forced-dry vision always wins.
     */
    public static boolean useAdaptedPortalWaterVision() {
        if (shouldForceDryInteriorWaterVision()) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !inPortalSubPass()) {
            return false;
        }
        ClientLevel fogLevel = mc.level instanceof ClientLevel cl ? cl : null;
        return shouldForcePortalWaterFog(null, fogLevel) || isDoorwayWaterHandoffSubPass();
    }

    /**
     * Needs an instant-vision reason and a mod portal whose destination camera is in water. Unlike
     * shouldForcePortalWaterFog, it puts no condition on where the player stands.
     */
    private static boolean isDoorwayWaterHandoffSubPass() {
        if (suppressInteriorEntryWaterFog()) {
            return false;
        }
        if (!shouldInstantWaterVisionOnEntry() || !isRenderingTardisPortal()) {
            return false;
        }
        PortalFrame frame = portalPassFrameRelaxed();
        return frame.active() && frame.submersion() == Submersion.WATER;
    }

    /**
     * Committed warm water fog for sky background while inside the doorway.
     */
    @Nullable
    public static FogRgb peekDoorwayWaterFogColor() {
        // The latched colour from the current doorway pass is preferred over the longer-lived
        // handoff colour. Both are ignored whenever water effects do not apply.
        if (!shouldApplyPortalWaterFogEffects()) {
            return null;
        }
        if (latchedShaderWaterFog != null) {
            return latchedShaderWaterFog;
        }
        return cachedHandoffWaterFog;
    }

    /**
     * A water handoff sub-pass or a dry crossing frame is enough on its own. Otherwise the eye
     * must be underwater with a cached colour, seam-free vision, or an instant-vision reason.
     */
    private static boolean needsDoorwayWaterFogNow() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return false;
        }
        if (isDoorwayWaterHandoffSubPass()) {
            return true;
        }
        if (isExteriorDryCrossingFrame()) {
            return true;
        }
        if (!isEyeSubmergedInWater(mc.player)) {
            return false;
        }
        return cachedHandoffWaterFog != null
            || seamFreeWaterVision
            || shouldInstantWaterVisionOnEntry();
    }

    /**
     * True while the eye is above water in the handoff exterior, near the doorway, just after
     * leaving the interior.
     */
    private static boolean isExteriorDryCrossingFrame() {
        // Holds only while the exit handoff counter runs, the eye is dry, and the player is in the
        // handoff dimension near its sample.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || exteriorExitHandoffTicks <= 0) {
            return false;
        }
        if (isEyeSubmergedInWater(mc.player)) {
            return false;
        }
        if (!inHandoffExteriorDimension(mc.player)) {
            return false;
        }
        Camera camera = mc.gameRenderer != null ? mc.gameRenderer.getMainCamera() : null;
        return camera != null && isNearHandoffDoorway(camera.getPosition());
    }

    /**
     * With no usable sample the camera counts as near. Otherwise it must be within 8 blocks: at 6
     * blocks the squared distance is 36, which is within 64, but at 9 blocks it is 81, which is
     * not.
     */
    private static boolean isNearHandoffDoorway(Vec3 eyePos) {
        if (handoffExteriorWater == null || handoffExteriorWater.samplePos().lengthSqr() < 1.0e-8) {
            return true;
        }
        return eyePos.distanceToSqr(handoffExteriorWater.samplePos()) <= 64.0;
    }

    private static boolean inHandoffExteriorDimension(LocalPlayer player) {
        return handoffExteriorWater != null
            && player.level().dimension().equals(handoffExteriorWater.dimension());
    }

    /**
     * Resets all water handoff state, hands 0 to the setter when one is given, and pushes interior
     * air fog at once. That fog uses the eye position, partial tick 1 and no boss darkening, so
     * the entry frame clears with air colour and not the previous water.
     */
    private static void beginInteriorEntryHandoff(@Nullable IntConsumer setter) {
        interiorEntryHandoffTicks = INTERIOR_ENTRY_HANDOFF_TICKS;
        forceDryInteriorWaterVision = true;
        seamFreeWaterVision = false;
        submergedDoorwayHandoffTicks = 0;
        exteriorExitHandoffTicks = 0;
        cachedHandoffWaterFog = null;
        latchedShaderWaterFog = null;
        // Refreshed again once the handoff ends.
        cachedExteriorWater = null;
        if (setter != null) {
            setter.accept(0);
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level instanceof ClientLevel interior) {
            Vec3 camPos = mc.player != null ? mc.player.getEyePosition(1f) : Vec3.ZERO;
            FogRgb air = buildInteriorPortalAirFogColor(interior, camPos, null, 1f, 0f);
            if (air != null) {
                applyFogRgb(air);
            }
        }
    }

    /**
     * True briefly after stepping into a dry TARDIS interior from any exterior — hides stale
     * doorway water fog during the entry handoff.
     */
    private static boolean suppressInteriorEntryWaterFog() {
        // Can start the handoff as a side effect, so the first query of any kind on the entry tick
        // arms it. It also returns true on that tick when the handoff started by another path has
        // already ended.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return false;
        }
        if (!TardisClientScan.isTardisInterior(mc.level.dimension())) {
            return false;
        }
        if (isEyeSubmergedInWater(mc.player)) {
            return false;
        }
        boolean justEntered = !wasInTardisInterior
            && (wasInExteriorDimension || wasSubmergedInExterior || lastEyeInWater);
        if (justEntered && interiorEntryHandoffTicks <= 0) {
            beginInteriorEntryHandoff(null);
        }
        return interiorEntryHandoffTicks > 0 || justEntered;
    }

    /**
     * Outside an interior, with the eye underwater, in a dimension the server reports as having a
     * submerged doorway, and with the camera facing a portal into an interior.
     */
    private static boolean isSubmergedAtSubmergedDoorwayExterior() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return false;
        }
        if (TardisClientScan.isTardisInterior(mc.level.dimension())) {
            return false;
        }
        if (!isEyeSubmergedInWater(mc.player)) {
            return false;
        }
        if (!ImmersivePortalsIntegration.isDoorwaySubmergedExterior(mc.level.dimension())) {
            return false;
        }
        Camera camera = mc.gameRenderer != null ? mc.gameRenderer.getMainCamera() : null;
        return camera != null && probeFacingTardisInteriorPortal(camera, 1f);
    }

    /**
     * A sub-pass of a mod portal whose dry destination camera is inside an interior.
     */
    private static boolean isRenderingDryInteriorPortalPass() {
        if (!inPortalSubPass() || !isRenderingTardisPortal()) {
            return false;
        }
        PortalFrame frame = portalPassFrameRelaxed();
        return frame.active()
            && frame.submersion() == null
            && frame.dest() != null
            && TardisClientScan.isTardisInterior(frame.dest().dimension());
    }

    /**
     * Cascade for the water fog colour. Viewing an interior from a submerged exterior gives
     * interior air colour. A forced water portal gives the biome water colour at the best sample.
     * The doorway handoff reuses or rebuilds its colour. With nothing cached, the latch is cleared
     * and null is returned.
     */
    @Nullable
    public static FogRgb computePortalWaterFogColor(
        Camera camera, ClientLevel level, float partialTick, float bossColorModifier) {
        if (suppressInteriorEntryWaterFog()) {
            return null;
        }
        if (level != null
            && TardisClientScan.isTardisInterior(level.dimension())
            && isSubmergedAtSubmergedDoorwayExterior()) {
            // When a portal is active, its camera and rotation are used, so the air colour matches
            // what the portal shows.
            PortalFrame frame = portalPassFrameRelaxed();
            Vec3 camPos = frame.active() ? frame.cameraPos() : camera.getPosition();
            return buildInteriorPortalAirFogColor(
                level, camPos, frame.active() ? frame.portal() : null, partialTick, bossColorModifier);
        }
        ensureExteriorWaterCache();
        if (shouldForcePortalWaterFog(camera, level)) {
            FogRgb built = buildAdaptedWaterFogColor(
                level, bossColorModifier, resolveWaterFogSamplePos(camera, level));
            if (built == null) {
                return null;
            }
            // The colour is latched only when it will be applied. Otherwise it is returned without
            // touching the caches.
            if (shouldApplyPortalWaterFogEffects()) {
                return latchDoorwayWaterFog(built);
            }
            return built;
        }
        if (needsDoorwayWaterFogNow()) {
            FogRgb fog = cachedHandoffWaterFog;
            // The handoff colour is rebuilt from the exterior sample only when none is cached, and
            // any colour found here becomes the new latch.
            ClientLevel handoffLevel = resolveHandoffFogLevel(level);
            Vec3 sample = resolveHandoffSamplePos(camera.getPosition());
            if (fog == null && handoffLevel != null) {
                fog = buildAdaptedWaterFogColor(handoffLevel, bossColorModifier, sample);
            }
            if (fog != null) {
                return latchDoorwayWaterFog(fog);
            }
            if (cachedHandoffWaterFog != null) {
                return latchDoorwayWaterFog(cachedHandoffWaterFog);
            }
        }
        if (shouldInstantWaterVisionOnEntry()
            && cachedHandoffWaterFog != null
            && needsDoorwayWaterFogNow()) {
            return latchDoorwayWaterFog(cachedHandoffWaterFog);
        }
        // Keeps the handoff colour for the rest of the 20-tick submerged handoff, even with no
        // other reason left.
        if (cachedHandoffWaterFog != null && submergedDoorwayHandoffTicks > 0) {
            return latchDoorwayWaterFog(cachedHandoffWaterFog);
        }
        if (cachedHandoffWaterFog == null) {
            latchedShaderWaterFog = null;
        }
        return null;
    }

    /**
     * Stores the colour both as the handoff colour and as the shader latch, so later frames and
     * endFrame see the same value. Null leaves both untouched.
     */
    @Nullable
    private static FogRgb latchDoorwayWaterFog(@Nullable FogRgb fog) {
        if (fog == null) {
            return null;
        }
        cachedHandoffWaterFog = fog;
        latchedShaderWaterFog = fog;
        return fog;
    }

    /**
     * Prefers the client world of the handoff exterior, then the given level, then the client's
     * current level.
     */
    @Nullable
    private static ClientLevel resolveHandoffFogLevel(@Nullable ClientLevel levelParam) {
        if (handoffExteriorWater != null) {
            ClientLevel exterior = ImmersivePortalsIntegration.clientWorldForDimension(
                handoffExteriorWater.dimension());
            if (exterior != null) {
                return exterior;
            }
        }
        if (levelParam != null) {
            return levelParam;
        }
        Minecraft mc = Minecraft.getInstance();
        return mc.level instanceof ClientLevel cl ? cl : null;
    }

    /**
     * Uses the handoff sample when it is not near zero. Otherwise it uses the fallback, and a
     * near-zero fallback becomes Vec3.ZERO, which buildAdaptedWaterFogColor rejects.
     */
    private static Vec3 resolveHandoffSamplePos(Vec3 fallback) {
        if (handoffExteriorWater != null && handoffExteriorWater.samplePos().lengthSqr() > 1.0e-8) {
            return handoffExteriorWater.samplePos();
        }
        return fallback.lengthSqr() > 1.0e-8 ? fallback : Vec3.ZERO;
    }

    /**
     * Biome water fog colour is unpacked from packed RGB, darkened by the boss amount, then pushed
     * toward its brightest form by the vision scale. Example: (0.2, 0.4, 0.8) gives brighten 1.25,
     * and at scale 1 this becomes (0.25, 0.5, 1.0), at 0.5 it becomes (0.225, 0.45, 0.9). Zero or
     * unloaded positions give null.
     */
    @Nullable
    private static FogRgb buildAdaptedWaterFogColor(
        ClientLevel level, float bossColorModifier, Vec3 samplePos) {
        if (samplePos.lengthSqr() < 1.0e-8) {
            return null;
        }
        BlockPos bp = BlockPos.containing(samplePos);
        if (!level.isLoaded(bp)) {
            return null;
        }
        int biomeColor = level.getBiome(bp).value().getWaterFogColor();
        float red = ((biomeColor >> 16) & 255) / 255f;
        float green = ((biomeColor >> 8) & 255) / 255f;
        float blue = (biomeColor & 255) / 255f;
        // At a modifier of 1, red keeps 70% and green and blue keep 60%. Smaller modifiers blend
        // linearly toward the undarkened colour.
        if (bossColorModifier > 0f) {
            red = red * (1f - bossColorModifier) + red * 0.7f * bossColorModifier;
            green = green * (1f - bossColorModifier) + green * 0.6f * bossColorModifier;
            blue = blue * (1f - bossColorModifier) + blue * 0.6f * bossColorModifier;
        }
        float waterVision = portalWaterVisionScale();
        // A zero channel would make its reciprocal infinite, so brightening is skipped and the
        // colour is only clamped.
        if (red > 0f && green > 0f && blue > 0f) {
            float brighten = Math.min(1f / red, Math.min(1f / green, 1f / blue));
            red = red * (1f - waterVision) + red * brighten * waterVision;
            green = green * (1f - waterVision) + green * brighten * waterVision;
            blue = blue * (1f - waterVision) + blue * brighten * waterVision;
        }
        return new FogRgb(
            Mth.clamp(red, 0f, 1f),
            Mth.clamp(green, 0f, 1f),
            Mth.clamp(blue, 0f, 1f));
    }

    /**
     * Public form with no camera or level, for callers outside this class.
     */
    public static boolean shouldForcePortalWaterFog() {
        return shouldForcePortalWaterFog(null, null);
    }

    /**
     * True when the computed portal fog should be pushed into the GPU shader fog.
     */
    public static boolean shouldCommitPortalFogToGpu(@Nullable ClientLevel level) {
        // Water effects commit the fog. So does the submerged-exterior view into an interior,
        // where the colour is interior air.
        if (shouldApplyPortalWaterFogEffects()) {
            return true;
        }
        return level != null
            && TardisClientScan.isTardisInterior(level.dimension())
            && isSubmergedAtSubmergedDoorwayExterior();
    }

    /**
     * Applies dry interior air fog instead of stale doorway water fog; returns true when handled.
     */
    private static boolean reapplyDryInteriorPortalFogIfNeeded() {
        // Two cases. Looking from a submerged exterior into a dry interior applies that interior's
        // air colour through the portal's camera. During the entry handoff, the interior air at
        // the eye is applied, and true is returned even if no colour could be built, so stale
        // water is never reapplied.
        if (isSubmergedAtSubmergedDoorwayExterior() && isRenderingDryInteriorPortalPass()) {
            PortalFrame frame = portalPassFrameRelaxed();
            if (frame.dest() instanceof ClientLevel interior) {
                FogRgb air = buildInteriorPortalAirFogColor(
                    interior, frame.cameraPos(), frame.portal(), 1f, 0f);
                if (air != null) {
                    applyFogRgb(air);
                    return true;
                }
            }
        }
        if (suppressInteriorEntryWaterFog()) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level instanceof ClientLevel interior) {
                Vec3 camPos = mc.player != null ? mc.player.getEyePosition(1f) : Vec3.ZERO;
                FogRgb air = buildInteriorPortalAirFogColor(interior, camPos, null, 1f, 0f);
                if (air != null) {
                    applyFogRgb(air);
                    return true;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The clear colour uses alpha zero, and the same RGB goes to the shader fog.
     */
    private static void applyFogRgb(FogRgb fog) {
        RenderSystem.clearColor(fog.red(), fog.green(), fog.blue(), 0f);
        RenderSystem.setShaderFogColor(fog.red(), fog.green(), fog.blue());
    }

    /**
     * Air fog color at a portal destination, following vanilla's fog color setup with the
     * doorway's exterior weather and time mirrored in where applicable.
     */
    @Nullable
    private static FogRgb buildInteriorPortalAirFogColor(
        ClientLevel level, Vec3 camPos, @Nullable Object portal, float partialTick, float bossColorModifier) {
        // Builds the air fog colour in stages: sky colour and biome fog sampled at the weather
        // level, an optional sunrise tint along the view, a blend toward the sky by render
        // distance, rain and thunder dimming, and boss darkening. No camera entity means no
        // colour.
        Minecraft mc = Minecraft.getInstance();
        Entity camEntity = mc.getCameraEntity();
        if (camEntity == null) {
            return null;
        }
        // Sample weather and sky from the exterior when the destination mirrors it.
        ClientLevel weatherLevel = TardisPortalSkyFx.weatherSampleLevel(level);
        Vec3 weatherCamPos = camPos;
        Vec3 biomeSamplePos;
        if (weatherLevel != level) {
            weatherCamPos = TardisPortalSkyFx.doorwayWeatherSamplePos(weatherLevel);
            // Subtracting 2 and scaling by a quarter turns block coordinates into
            // quarter-resolution biome noise coordinates for CubicSampler. Mirrored levels sample
            // around the doorway's weather position instead of the camera.
            biomeSamplePos = weatherCamPos.subtract(2.0, 2.0, 2.0).scale(0.25);
        } else {
            biomeSamplePos = camPos.subtract(2.0, 2.0, 2.0).scale(0.25);
        }
        int renderDistance = mc.options.getEffectiveRenderDistance();
        // Lower render distance blends more of the sky colour in. At 32 chunks the base is 1, so
        // the blend is 0. At 2 chunks the base is 0.296875, its fourth root is about 0.738, and
        // the blend is about 0.262.
        float skyBlend = 1f - (float)Math.pow(0.25f + 0.75f * renderDistance / 32f, 0.25);
        Vec3 skyColor = weatherLevel.getSkyColor(weatherCamPos, partialTick);
        float timeOfDay = atmosphereTimeOfDay(level, weatherLevel, partialTick);
        // At time 0, cos is 1, giving 2.5 clamped to 1. At 0.25 it is 0.5. At 0.5, cos is -1,
        // giving -1.5 clamped to 0.
        float brightness = Mth.clamp(Mth.cos(timeOfDay * TWO_PI) * 2.0f + 0.5f, 0f, 1f);
        Vec3 fogColor = CubicSampler.gaussianSampleVec3(
            biomeSamplePos,
            (x, y, z) -> weatherLevel.effects().getBrightnessDependentFogColor(
                Vec3.fromRGB24(
                    weatherLevel
                        .getBiomeManager()
                        .getNoiseBiomeAtQuart(x, y, z)
                        .value()
                        .getFogColor()),
                brightness));
        float red = (float)fogColor.x();
        float green = (float)fogColor.y();
        float blue = (float)fogColor.z();
        // Only at 4 or more chunks. The sign of sin picks which x direction faces the sun, and the
        // look vector is taken in destination space: rotated by the portal, taken from the doorway
        // for mirrored exteriors, or else the camera entity's own view.
        if (renderDistance >= 4) {
            float sign = Mth.sin(timeOfDay * TWO_PI) > 0f ? -1f : 1f;
            Vec3 destLook = portal != null
                ? portalRotatedLook(portal, camEntity.getViewVector(partialTick))
                : (weatherLevel != level
                    ? TardisPortalSkyFx.doorwayExteriorViewVector(camEntity)
                    : camEntity.getViewVector(partialTick));
            float sunFactor = Math.max(0f, (float)destLook.x() * sign);
            if (sunFactor > 0f) {
                float[] sunrise = weatherLevel.effects().getSunriseColor(timeOfDay, partialTick);
                if (sunrise != null) {
                    // The sunrise alpha scales how far the colour moves toward the sunrise RGB.
                    sunFactor *= sunrise[3];
                    red = red * (1f - sunFactor) + sunrise[0] * sunFactor;
                    green = green * (1f - sunFactor) + sunrise[1] * sunFactor;
                    blue = blue * (1f - sunFactor) + sunrise[2] * sunFactor;
                }
            }
        }
        // Linear blend toward the sky colour by skyBlend.
        red += ((float)skyColor.x() - red) * skyBlend;
        green += ((float)skyColor.y() - green) * skyBlend;
        blue += ((float)skyColor.z() - blue) * skyBlend;
        float rain = weatherLevel.getRainLevel(partialTick);
        // At full rain, red and green drop to half and blue to 60%.
        if (rain > 0f) {
            float rainDim = 1f - rain * 0.5f;
            float rainBlueDim = 1f - rain * 0.4f;
            red *= rainDim;
            green *= rainDim;
            blue *= rainBlueDim;
        }
        float thunder = weatherLevel.getThunderLevel(partialTick);
        // Full thunder halves each channel again, on top of any rain dimming.
        if (thunder > 0f) {
            float thunderDim = 1f - thunder * 0.5f;
            red *= thunderDim;
            green *= thunderDim;
            blue *= thunderDim;
        }
        if (bossColorModifier > 0f) {
            red = red * (1f - bossColorModifier) + red * 0.7f * bossColorModifier;
            green = green * (1f - bossColorModifier) + green * 0.6f * bossColorModifier;
            blue = blue * (1f - bossColorModifier) + blue * 0.6f * bossColorModifier;
        }
        return new FogRgb(
            Mth.clamp(red, 0f, 1f),
            Mth.clamp(green, 0f, 1f),
            Mth.clamp(blue, 0f, 1f));
    }

    /**
     * The player gate comes first. A dry eye must be inside an interior. A submerged eye must be
     * inside an interior with an instant-vision reason. Then the current sub-pass must be a mod
     * portal whose destination camera is in water. The camera and level arguments do not affect
     * the result.
     */
    private static boolean shouldForcePortalWaterFog(
        @Nullable Camera camera, @Nullable ClientLevel fogLevel) {
        // Fills the exterior sample lazily, since the water colour path reads it right after this
        // check.
        ensureExteriorWaterCache();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.level() == null) {
            return false;
        }
        boolean submerged = isEyeSubmergedInWater(mc.player);
        boolean inInterior = TardisClientScan.isTardisInterior(mc.player.level().dimension());

        if (submerged) {
            if (!inInterior || !shouldInstantWaterVisionOnEntry()) {
                return false;
            }
        } else if (!inInterior) {
            return false;
        }

        if (!inPortalSubPass() || !isRenderingTardisPortal()) {
            return false;
        }
        PortalFrame frame = portalPassFrameRelaxed();
        return frame.active() && frame.submersion() == Submersion.WATER;
    }

    private static boolean hasSubmergedExterior(ResourceKey<Level> dimension, Minecraft mc) {
        if (ImmersivePortalsIntegration.isDoorwaySubmergedExterior(dimension)) {
            return true;
        }
        if (cachedExteriorWater != null && cachedExteriorWater.dimension().equals(dimension)) {
            return true;
        }
        if (handoffExteriorWater != null && handoffExteriorWater.dimension().equals(dimension)) {
            return true;
        }
        return probePortalWaterDestination(mc) == Submersion.WATER;
    }

    /** Configured portal water fog vision scale. */
    public static float adaptedPortalWaterVision() {
        // Same value as the private helper, exposed for callers outside this class.
        return portalWaterVisionScale();
    }

    private static float portalWaterVisionScale() {
        // The config value is read on every call, so a change takes effect on the next frame.
        return TardisConfig.PORTAL_WATER_FOG_VISION.get().floatValue();
    }

    /**
     * The fog end is 96 blocks times the vision scale, capped at the far plane, and the cylinder
     * shape is used only when capped. Scale 0.5 gives 48 with a sphere. Scale 2 with a 160-block
     * far plane gives 192, capped to 160 with a cylinder. The fog start is -8.
     */
    public static void applyPortalWaterSetupFog(float farPlaneDistance) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level instanceof ClientLevel cl ? cl : null;
        if (!shouldForcePortalWaterFog(null, level) && !shouldApplyPortalWaterFogEffects()) {
            return;
        }
        float end = 96f * portalWaterVisionScale();
        FogShape shape = FogShape.SPHERE;
        if (end > farPlaneDistance) {
            end = farPlaneDistance;
            shape = FogShape.CYLINDER;
        }
        RenderSystem.setShaderFogStart(-8f);
        RenderSystem.setShaderFogEnd(end);
        RenderSystem.setShaderFogShape(shape);
    }

    private static PortalFrame portalPassFrame() {
        if (cachedPortalPassFrame != null) {
            return cachedPortalPassFrame;
        }
        cachedPortalPassFrame = captureFrame(Minecraft.getInstance(), true);
        return cachedPortalPassFrame;
    }

    /** Same capture except we do not require {@code portalLayer > 0}. */
    private static PortalFrame portalPassFrameRelaxed() {
        return captureFrame(Minecraft.getInstance(), false);
    }

    @Nullable
    private static Submersion probePortalWaterDestination(Minecraft mc) {
        ensureInit();
        if (!available || mc.player == null) {
            return null;
        }
        Submersion[] found = new Submersion[1];
        TardisPortalManager.forEachNearbyTardisPortal(
            mc.player.level(),
            mc.player.getEyePosition(1f),
            96.0,
            portal -> {
                if (found[0] != null) {
                    return;
                }
                try {
                    if (!isRemotePortalView(portal, mc.player.level())) {
                        return;
                    }
                    Object destWorldObj = getDestWorldM.invoke(portal);
                    Object destPosObj = getDestPosM.invoke(portal);
                    Object dirObj = getContentDirectionM.invoke(portal);
                    if (!(destWorldObj instanceof Level dest)
                        || !(destPosObj instanceof Vec3 destPos)
                        || !(dirObj instanceof Vec3 dir)) {
                        return;
                    }
                    Submersion submersion = detectDoorwaySubmersion(dest, destPos, dir);
                    if (submersion != null) {
                        found[0] = submersion;
                    }
                } catch (Throwable ignored) {
                    // try next portal
                }
            });
        return found[0];
    }

    /**
     * Tests the portal tag only. It does not check the portal layer or whether the portal is
     * alive, unlike captureFrame.
     */
    private static boolean isRenderingTardisPortal() {
        ensureInit();
        if (!available) {
            return false;
        }
        try {
            if (!(isRenderingM.invoke(null) instanceof Boolean rendering) || !rendering) {
                return false;
            }
            Object portal = getRenderingPortalM.invoke(null);
            if (portal == null) {
                return false;
            }
            return portalTagF.get(portal) instanceof String tag
                && tag.startsWith("gallifreys_legacy:");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Water sample search in priority order: the cached exterior sample for this dimension, the
     * server-synced sample, the underwater main camera, the underwater portal camera, the
     * submerged frame's camera or biome block, then a march from nearby portals into this
     * dimension. The final fallback is the camera or else the level's shared spawn.
     */
    private static Vec3 resolveWaterFogSamplePos(Camera camera, ClientLevel level) {
        ResourceKey<Level> dim = level.dimension();
        if (cachedExteriorWater != null && cachedExteriorWater.dimension().equals(dim)) {
            if (cachedExteriorWater.samplePos().lengthSqr() > 1.0e-8) {
                return cachedExteriorWater.samplePos();
            }
            if (!cachedExteriorWater.biomeSamplePos().equals(BlockPos.ZERO)) {
                return Vec3.atCenterOf(cachedExteriorWater.biomeSamplePos());
            }
        }
        BlockPos syncedSample = ImmersivePortalsIntegration.exteriorFogSamplePos(dim);
        if (syncedSample != null) {
            return Vec3.atCenterOf(syncedSample);
        }
        Vec3 pos = camera.getPosition();
        if (pos.lengthSqr() > 1.0e-8 && isUnderwater(level, pos)) {
            return pos;
        }
        Vec3 portalCam = readRenderingCameraPos();
        if (portalCam.lengthSqr() > 1.0e-8 && isUnderwater(level, portalCam)) {
            return portalCam;
        }
        PortalFrame frame = portalPassFrameRelaxed();
        if (frame.active() && frame.submersion() == Submersion.WATER) {
            if (frame.cameraPos().lengthSqr() > 1.0e-8) {
                return frame.cameraPos();
            }
            if (frame.dest() instanceof ClientLevel dest) {
                return Vec3.atCenterOf(frame.biomeSamplePos());
            }
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.level() != null) {
            Vec3[] sample = new Vec3[1];
            TardisPortalManager.forEachNearbyTardisPortal(
                mc.player.level(),
                mc.player.getEyePosition(1f),
                96.0,
                portal -> {
                    if (sample[0] != null) {
                        return;
                    }
                    try {
                        if (!isRemotePortalView(portal, mc.player.level())) {
                            return;
                        }
                        Object destWorldObj = getDestWorldM.invoke(portal);
                        Object destPosObj = getDestPosM.invoke(portal);
                        Object dirObj = getContentDirectionM.invoke(portal);
                        if (!(destWorldObj instanceof Level dest)
                            || !(destPosObj instanceof Vec3 destPos)
                            || !(dirObj instanceof Vec3 dir)) {
                            return;
                        }
                        if (!dest.dimension().equals(dim)) {
                            return;
                        }
                        // Eight probes, at 0.5 to 4 blocks in half-block steps along the content
                        // direction. The first underwater probe is used.
                        for (double d = 0.5; d <= 4.0; d += 0.5) {
                            Vec3 probe = destPos.add(dir.scale(d));
                            if (isUnderwater(level, probe)) {
                                sample[0] = probe;
                                return;
                            }
                        }
                    } catch (Throwable ignored) {
                        // try next portal
                    }
                });
            if (sample[0] != null) {
                return sample[0];
            }
        }
        // With no underwater sample anywhere, this always returns some position, so the colour
        // builder gets a loaded candidate.
        return pos.lengthSqr() > 1.0e-8
            ? pos
            : Vec3.atCenterOf(level.getSharedSpawnPos());
    }

    private static boolean isUnderwater(Level level, Vec3 pos) {
        return TardisDoorwayEnvironment.isPositionUnderwater(level, pos);
    }

    /**
     * Eye-height water state as the entity reports it, used for every submersion test on the
     * player.
     */
    private static boolean isEyeSubmergedInWater(Entity entity) {
        return entity.isUnderWater();
    }

    /**
     * Only active captures are cached, so an inactive result is captured again on the next call
     * within the same frame. endFrame clears the cache.
     */
    private static PortalFrame activeFrame() {
        if (cachedFrame != null) {
            return cachedFrame;
        }
        PortalFrame frame = captureFrame(Minecraft.getInstance(), true);
        if (frame.active()) {
            cachedFrame = frame;
        }
        return frame;
    }

    @Nullable
    private static PortalFrame captureFrame(Minecraft mc, boolean requirePortalLayer) {
        ensureInit();
        if (!available) {
            return PortalFrame.inactive();
        }
        try {
            if (!(isRenderingM.invoke(null) instanceof Boolean rendering) || !rendering) {
                return PortalFrame.inactive();
            }
            // Rejects only when the layer reads as an Integer of zero or below.
            if (requirePortalLayer
                && (getPortalLayerM.invoke(null) instanceof Integer layer && layer <= 0)) {
                return PortalFrame.inactive();
            }
            Object portal = getRenderingPortalM.invoke(null);
            if (portal == null) {
                return PortalFrame.inactive();
            }
            if (portal instanceof Entity entity && !entity.isAlive()) {
                return PortalFrame.inactive();
            }
            if (!(portalTagF.get(portal) instanceof String tag)
                || !tag.startsWith("gallifreys_legacy:")) {
                return PortalFrame.inactive();
            }
            Object destWorldObj = getDestWorldM.invoke(portal);
            if (!(destWorldObj instanceof Level dest)) {
                return PortalFrame.inactive();
            }
            Object destPosObj = getDestPosM.invoke(portal);
            Object dirObj = getContentDirectionM.invoke(portal);
            if (!(destPosObj instanceof Vec3 destPos) || !(dirObj instanceof Vec3 dir)) {
                return PortalFrame.inactive();
            }
            Vec3 cameraPos = readRenderingCameraPos();
            if (cameraPos.lengthSqr() < 1.0e-8) {
                cameraPos = destPos;
            }
            BlockPos biomeSamplePos = stableBiomeSamplePos(dest, destPos, dir);
            Submersion submersion = detectSubmersionAtCamera(dest, cameraPos);
            return new PortalFrame(
                dest,
                cameraPos,
                biomeSamplePos,
                biomeSamplePos,
                portal,
                submersion,
                true);
        } catch (Throwable t) {
            return PortalFrame.inactive();
        }
    }

    private static void ensureInit() {
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            // Any of the three mod ids enables the lookup. Without them, available stays false and
            // nothing else is tried.
            if (!ModList.get().isLoaded("imm_ptl")
                && !ModList.get().isLoaded("immersive_portals_core")
                && !ModList.get().isLoaded("imm_ptl_core")) {
                return;
            }
            Class<?> portalRendering =
                Class.forName("qouteall.imm_ptl.core.render.context_management.PortalRendering");
            Class<?> portal = Class.forName("qouteall.imm_ptl.core.portal.Portal");
            isRenderingM = portalRendering.getMethod("isRendering");
            getRenderingPortalM = portalRendering.getMethod("getRenderingPortal");
            getRenderingCameraPosM = portalRendering.getMethod("getRenderingCameraPos");
            getPortalLayerM = portalRendering.getMethod("getPortalLayer");
            getDestPosM = portal.getMethod("getDestPos");
            getContentDirectionM = portal.getMethod("getContentDirection");
            getDestWorldM = portal.getMethod("getDestWorld");
            getRotationM = portal.getMethod("getRotation");
            portalTagF = portal.getField("portalTag");
            available = true;
        } catch (Throwable t) {
            available = false;
            TardisMod.LOGGER.debug("TARDIS portal fog FX disabled (IP API not resolvable): {}", t.toString());
        }
    }

    /**
     * Probes 0.5, 1.5 and 2.5 blocks along the content direction and returns the first loaded
     * block, falling back to the destination point's own block.
     */
    private static BlockPos stableBiomeSamplePos(Level dest, Vec3 destPos, Vec3 dir) {
        for (double d = 0.5; d <= 2.5; d += 1.0) {
            BlockPos bp = BlockPos.containing(destPos.add(dir.scale(d)));
            if (dest.isLoaded(bp)) {
                return bp;
            }
        }
        return BlockPos.containing(destPos);
    }

    /**
     * Returns zero when the library gives no Vec3 or the call fails, and callers treat zero as no
     * position.
     */
    private static Vec3 readRenderingCameraPos() {
        try {
            Object posObj = getRenderingCameraPosM.invoke(null);
            if (posObj instanceof Vec3 v) {
                return v;
            }
        } catch (Throwable ignored) {
            // fall back to zero
        }
        return Vec3.ZERO;
    }

    /**
     * Checks water first, then lava below the fluid's surface height in the block, then powder
     * snow. A zero camera or unloaded block counts as dry air (null).
     */
    @Nullable
    private static Submersion detectSubmersionAtCamera(Level dest, Vec3 cameraPos) {
        if (cameraPos.lengthSqr() < 1.0e-8) {
            return null;
        }
        if (TardisDoorwayEnvironment.isPositionUnderwater(dest, cameraPos)) {
            return Submersion.WATER;
        }
        BlockPos bp = BlockPos.containing(cameraPos);
        if (!dest.isLoaded(bp)) {
            return null;
        }
        FluidState fs = dest.getFluidState(bp);
        if (fs.is(FluidTags.LAVA)
            && cameraPos.y < bp.getY() + fs.getHeight(dest, bp)) {
            return Submersion.LAVA;
        }
        if (dest.getBlockState(bp).is(Blocks.POWDER_SNOW)) {
            return Submersion.POWDER_SNOW;
        }
        return null;
    }

    /**
     * Reports only water or null, judged at the doorway exterior rather than at the camera.
     */
    @Nullable
    private static Submersion detectDoorwaySubmersion(Level dest, Vec3 destPos, Vec3 dir) {
        BlockPos extPos = TardisDoorwayEnvironment.findExteriorBlockPos(dest, destPos, dir);
        if (extPos != null && TardisDoorwayEnvironment.isDoorwayUnderwater(dest, extPos)) {
            return Submersion.WATER;
        }
        return null;
    }

    /**
     * Water fog handoff takes priority and is cancelled here. Other sub-passes are left alone. In
     * the main pass, an active non-water frame gets lava, powder-snow, mob-effect or foggy-world
     * distances, and the event is cancelled so those values take effect.
     */
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (shouldApplyPortalWaterFogEffects()) {
            Minecraft mc = Minecraft.getInstance();
            float renderFar = renderDistanceFar(mc);
            // Same 96-block scale as the setup fog, capped at the render distance in blocks. The
            // cylinder is used only when the fog end is clamped to that distance.
            float vision = 96f * portalWaterVisionScale();
            // With 8 chunks (128 blocks) and scale 1.5 the vision is 144, so the end is 128 with a
            // cylinder. With scale 1 it is 96 with a sphere.
            float end = Math.min(vision, renderFar);
            event.setFogShape(vision > renderFar ? FogShape.CYLINDER : FogShape.SPHERE);
            event.setNearPlaneDistance(-8f);
            event.setFarPlaneDistance(end);
            FogRgb fog = peekDoorwayWaterFogColor();
            if (fog != null) {
                RenderSystem.setShaderFogColor(fog.red(), fog.green(), fog.blue());
            }
            event.setCanceled(true);
            return;
        }
        if (inPortalSubPass()) {
            return;
        }
        PortalFrame frame = activeFrame();
        if (!frame.active()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        Entity cam = mc.getCameraEntity();
        boolean spectator = cam != null && cam.isSpectator();
        boolean fireResist = cam instanceof LivingEntity le && le.hasEffect(MobEffects.FIRE_RESISTANCE);
        float renderFar = renderDistanceFar(mc);

        // Water frames in the main pass return without cancelling, leaving the distances to other
        // handlers.
        Submersion fluid = frame.submersion();
        if (fluid == Submersion.WATER) {
            return;
        }

        if (fluid == Submersion.LAVA) {
            // Spectators see half the render distance. Fire resistance allows 5 blocks. Otherwise
            // the fog closes between 0.25 and 1 block.
            event.setFogShape(FogShape.SPHERE);
            if (spectator) {
                event.setNearPlaneDistance(-8f);
                event.setFarPlaneDistance(renderFar * 0.5f);
            } else if (fireResist) {
                event.setNearPlaneDistance(0f);
                event.setFarPlaneDistance(5f);
            } else {
                event.setNearPlaneDistance(0.25f);
                event.setFarPlaneDistance(1f);
            }
            RenderSystem.setShaderFogColor(0.6f, 0.1f, 0f);
        } else if (fluid == Submersion.POWDER_SNOW) {
            event.setFogShape(FogShape.SPHERE);
            if (spectator) {
                event.setNearPlaneDistance(-8f);
                event.setFarPlaneDistance(renderFar * 0.5f);
            } else {
                event.setNearPlaneDistance(0f);
                event.setFarPlaneDistance(2f);
            }
            RenderSystem.setShaderFogColor(0.623f, 0.734f, 0.785f);
        } else {
            // Mob-effect fog wins. Without it, fog is added only for foggy destinations or boss
            // fog, from 5% of the render distance to half of it, capped at 192. At 12 chunks that
            // is 9.6 to 96.
            if (!applyMobEffectFog(event, cam, renderFar, (float)event.getPartialTick())) {
                if (!shouldCreateWorldFog(frame, mc)) {
                    return;
                }
                event.setFogShape(FogShape.SPHERE);
                event.setNearPlaneDistance(renderFar * 0.05f);
                event.setFarPlaneDistance(Math.min(renderFar, 192f) * 0.5f);
            }
        }

        event.setCanceled(true);
    }

    /**
     * Darkness moves the far plane from the render distance toward 15 blocks by its blend factor,
     * with the near plane at 75%. Blindness uses 5 blocks, fading back over its last 20 ticks (10
     * ticks left gives halfway), with the near plane at 25%. Darkness is checked first.
     */
    private static boolean applyMobEffectFog(
        ViewportEvent.RenderFog event, Entity cam, float renderFar, float partialTick) {
        if (!(cam instanceof LivingEntity living)) {
            return false;
        }
        MobEffectInstance darkness = living.getEffect(MobEffects.DARKNESS);
        if (darkness != null) {
            float f = Mth.lerp(darkness.getBlendFactor(living, partialTick), renderFar, 15f);
            event.setFogShape(FogShape.SPHERE);
            event.setNearPlaneDistance(f * 0.75f);
            event.setFarPlaneDistance(f);
            return true;
        }
        MobEffectInstance blindness = living.getEffect(MobEffects.BLINDNESS);
        if (blindness != null) {
            float f = blindness.isInfiniteDuration()
                ? 5f
                : Mth.lerp(Math.min(1f, blindness.getDuration() / 20f), renderFar, 5f);
            event.setFogShape(FogShape.SPHERE);
            event.setNearPlaneDistance(f * 0.25f);
            event.setFarPlaneDistance(f);
            return true;
        }
        return false;
    }

    /**
     * Water handoff colour wins, and is built on the spot when nothing is latched, but latched
     * only inside a sub-pass. In sub-passes only mod portals with dry destination cameras get air
     * colour. In the main pass, an active dry frame gets the destination's air colour.
     */
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        if (shouldApplyPortalWaterFogEffects()) {
            FogRgb fog = peekDoorwayWaterFogColor();
            if (fog == null) {
                Minecraft mc = Minecraft.getInstance();
                ClientLevel level = resolveHandoffFogLevel(
                    mc.level instanceof ClientLevel cl ? cl : null);
                Vec3 sample = mc.player != null
                    ? resolveHandoffSamplePos(mc.player.getEyePosition((float)event.getPartialTick()))
                    : Vec3.ZERO;
                if (level != null) {
                    fog = buildAdaptedWaterFogColor(level, 0f, sample);
                    if (fog != null && inPortalSubPass()) {
                        fog = latchDoorwayWaterFog(fog);
                    }
                }
            }
            if (fog != null) {
                event.setRed(fog.red());
                event.setGreen(fog.green());
                event.setBlue(fog.blue());
                return;
            }
        }
        if (inPortalSubPass()) {
            if (isRenderingTardisPortal()) {
                PortalFrame frame = portalPassFrameRelaxed();
                if (frame.active() && frame.submersion() == null && frame.dest() instanceof ClientLevel dest) {
                    if (TardisClientScan.isTardisInterior(dest.dimension())) {
                        // Interior destinations get their air colour only when viewed from a
                        // submerged exterior doorway. Exterior destinations get theirs when the
                        // player is in an interior.
                        if (isSubmergedAtSubmergedDoorwayExterior()) {
                            applyPortalDryAirFogToEvent(event, frame);
                        }
                    } else if (TardisClientScan.isPlayerInTardisInterior()) {
                        applyPortalDryAirFogToEvent(event, frame);
                    }
                }
            }
            return;
        }
        PortalFrame frame = activeFrame();
        if (!frame.active() || frame.submersion() != null) {
            return;
        }
        recomputeDestinationAirFogColor(event, frame);
    }

    /**
     * Applies vanilla's submerged FOV scale while a dry interior camera looks through a doorway
     * into water or lava.
     */
    public static double applyPortalLiquidFovZoom(Camera camera, float partialTick, double fov) {
        // Scales the FOV only when the interior camera views doorway water or lava. A camera
        // already in water is left as is, so the scale is not applied a second time. The option's
        // FOV effect scale lerps from no change at 0 to the full constant at 1.
        if (!shouldApplyPortalLiquidFovZoom(camera, partialTick)) {
            return fov;
        }
        if (camera.getFluidInCamera() == FogType.WATER) {
            return fov;
        }
        Minecraft mc = Minecraft.getInstance();
        double effectScale = mc.options.fovEffectScale().get();
        double multiplier = Mth.lerp((float)effectScale, 1.0, (double)VANILLA_SUBMERGED_FOV_SCALE);
        return fov * multiplier;
    }

    /**
     * Only in a mod portal sub-pass, with the player inside an interior and a dry eye, and with
     * the destination camera in water or lava.
     */
    private static boolean shouldApplyPortalLiquidFovZoom(Camera camera, float partialTick) {
        if (!inPortalSubPass() || !isRenderingTardisPortal()) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !TardisClientScan.isPlayerInTardisInterior()) {
            return false;
        }
        if (isEyeSubmergedInWater(mc.player)) {
            return false;
        }
        PortalFrame frame = portalPassFrameRelaxed();
        return frame.active()
            && (frame.submersion() == Submersion.WATER || frame.submersion() == Submersion.LAVA);
    }

    /**
     * Exterior air fog latched for the cloud pass.
     */
    @Nullable
    public static FogRgb latchedCloudAtmosphereFog() {
        return latchedCloudAtmosphereFog;
    }

    /**
     * Latches the portal exterior air fog at the start of the cloud pass.
     */
    public static void beginCloudAtmosphereFogPass(@Nullable ClientLevel renderLevel) {
        // Latched once per cloud pass with partial tick 1 and the boss darkening at that tick. The
        // latch stays null when the current view is not a dry exterior portal from an interior.
        latchedCloudAtmosphereFog = null;
        if (renderLevel == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.gameRenderer == null) {
            return;
        }
        float partialTick = 1f;
        float bossColorModifier = mc.gameRenderer.getDarkenWorldAmount(partialTick);
        Camera camera = mc.gameRenderer.getMainCamera();
        FogRgb fog = computePortalExteriorAirFog(camera, partialTick, bossColorModifier);
        latchedCloudAtmosphereFog = fog;
    }

    public static void endCloudAtmosphereFogPass() {
        // Cleared so that the latch never leaks beyond the cloud pass.
        latchedCloudAtmosphereFog = null;
    }

    /**
     * Time of day for doorway fog; mirrored from the exterior when an interior level samples
     * exterior weather.
     */
    private static float atmosphereTimeOfDay(ClientLevel level, ClientLevel weatherLevel, float partialTick) {
        // An interior that samples exterior weather uses the mirrored time. Every other level uses
        // the weather level's own time.
        if (weatherLevel != level && TardisClientScan.isTardisInterior(level.dimension())) {
            return TardisPortalSkyFx.mirroredTimeOfDay(level, partialTick);
        }
        return weatherLevel.getTimeOfDay(partialTick);
    }

    @Nullable
    private static Submersion probeFacingPortalLiquid(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gameRenderer == null) {
            return null;
        }
        return probeFacingPortalLiquid(mc.gameRenderer.getMainCamera(), partialTick);
    }

    /**
     * Water or lava behind the exterior doorway the interior camera is facing, if any.
     */
    @Nullable
    private static Submersion probeFacingPortalLiquid(Camera camera, float partialTick) {
        // Keeps the best-aligned liquid doorway ahead of the camera. The portal centre must be
        // within about 78 degrees of the look direction (dot 0.2 or more), and the look's absolute
        // alignment with the content direction must reach 0.35. Each accepted portal raises that
        // bar, so a later one must align at least as well.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.level() == null) {
            return null;
        }
        if (!TardisClientScan.isTardisInterior(mc.player.level().dimension())) {
            return null;
        }
        ensureInit();
        if (!available) {
            return null;
        }

        Vec3 eyePos = camera.getPosition();
        Vec3 look = Vec3.directionFromRotation(camera.getXRot(), camera.getYRot());
        Submersion[] best = new Submersion[1];
        double[] bestAlignment = new double[]{0.35};

        Consumer<Entity> inspect = portal -> {
            try {
                if (!isRemotePortalView(portal, mc.level)) {
                    return;
                }
                Vec3 toPortal = portal.position().subtract(eyePos);
                if (toPortal.lengthSqr() < 1.0e-6) {
                    return;
                }
                Vec3 toPortalDir = toPortal.normalize();
                double portalCenterAlignment = look.dot(toPortalDir);
                if (portalCenterAlignment < 0.2) {
                    return;
                }
                Object dirObj = getContentDirectionM.invoke(portal);
                if (!(dirObj instanceof Vec3 contentDir)) {
                    return;
                }
                Vec3 dir = contentDir.normalize();
                double alignment = Math.max(
                    Math.abs(look.dot(dir)), Math.abs(look.dot(dir.scale(-1.0))));
                if (alignment < bestAlignment[0]) {
                    return;
                }
                Object destWorldObj = getDestWorldM.invoke(portal);
                Object destPosObj = getDestPosM.invoke(portal);
                if (!(destWorldObj instanceof Level dest) || !(destPosObj instanceof Vec3 destPos)) {
                    return;
                }
                Submersion found = detectDoorwaySubmersion(dest, destPos, dir);
                if (found != Submersion.WATER && found != Submersion.LAVA) {
                    return;
                }
                best[0] = found;
                bestAlignment[0] = alignment;
            } catch (Throwable ignored) {
                // try next portal
            }
        };

        // Cached portals are tried first. The 32-block search runs only when none of them held
        // liquid.
        TardisPortalManager.forEachCachedTardisPortal(mc.level, inspect);
        if (best[0] == null) {
            TardisPortalManager.forEachNearbyTardisPortal(mc.level, eyePos, 32.0, inspect);
        }
        return best[0];
    }

    /**
     * True when an exterior camera is facing a portal whose destination is a TARDIS interior.
     */
    private static boolean probeFacingTardisInteriorPortal(Camera camera, float partialTick) {
        // Same facing thresholds as probeFacingPortalLiquid, but restricted to portals leading
        // into an interior. The first qualifying portal ends the search instead of the best one.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return false;
        }
        if (TardisClientScan.isTardisInterior(mc.level.dimension())) {
            return false;
        }
        ensureInit();
        if (!available) {
            return false;
        }

        Vec3 eyePos = camera.getPosition();
        Vec3 look = Vec3.directionFromRotation(camera.getXRot(), camera.getYRot());
        boolean[] found = new boolean[]{false};
        double[] bestAlignment = new double[]{0.35};

        Consumer<Entity> inspect = portal -> {
            if (found[0]) {
                return;
            }
            try {
                if (!isRemotePortalView(portal, mc.level)) {
                    return;
                }
                Object destWorldObj = getDestWorldM.invoke(portal);
                if (!(destWorldObj instanceof Level dest)
                    || !TardisClientScan.isTardisInterior(dest.dimension())) {
                    return;
                }
                Vec3 toPortal = portal.position().subtract(eyePos);
                if (toPortal.lengthSqr() < 1.0e-6) {
                    return;
                }
                Vec3 toPortalDir = toPortal.normalize();
                if (look.dot(toPortalDir) < 0.2) {
                    return;
                }
                Object dirObj = getContentDirectionM.invoke(portal);
                if (!(dirObj instanceof Vec3 contentDir)) {
                    return;
                }
                Vec3 dir = contentDir.normalize();
                double alignment = Math.max(
                    Math.abs(look.dot(dir)), Math.abs(look.dot(dir.scale(-1.0))));
                if (alignment < bestAlignment[0]) {
                    return;
                }
                bestAlignment[0] = alignment;
                found[0] = true;
            } catch (Throwable ignored) {
                // try next portal
            }
        };

        TardisPortalManager.forEachCachedTardisPortal(mc.level, inspect);
        if (!found[0]) {
            TardisPortalManager.forEachNearbyTardisPortal(mc.level, eyePos, 32.0, inspect);
        }
        return found[0];
    }

    /**
     * Only portals leading to another dimension than the player's should drive fog adaptation.
     */
    private static boolean isRemotePortalView(Object portal, Level playerLevel) {
        // A reflection failure or a non-Level destination counts as not remote. Same-dimension
        // portals are excluded.
        try {
            Object destWorldObj = getDestWorldM.invoke(portal);
            if (!(destWorldObj instanceof Level dest)) {
                return false;
            }
            return !dest.dimension().equals(playerLevel.dimension());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The destination's air colour is recomputed with no boss darkening. Non-client levels, or no
     * camera entity, leave the event unchanged.
     */
    private static void recomputeDestinationAirFogColor(
        ViewportEvent.ComputeFogColor event, PortalFrame frame) {
        if (!(frame.dest() instanceof ClientLevel level)) {
            return;
        }
        FogRgb air = buildInteriorPortalAirFogColor(
            level, frame.cameraPos(), frame.portal(), (float)event.getPartialTick(), 0f);
        if (air == null) {
            return;
        }
        event.setRed(air.red());
        event.setGreen(air.green());
        event.setBlue(air.blue());
    }

    /**
     * Rotates the look vector by the portal's rotation, so the sunrise side is judged in the
     * destination's orientation.
     */
    private static Vec3 portalRotatedLook(Object portal, Vec3 dir) {
        Quaternionf rotation = readPortalRotation(portal);
        Vector3f rotated = new Vector3f((float)dir.x, (float)dir.y, (float)dir.z);
        rotation.transform(rotated);
        return new Vec3(rotated.x, rotated.y, rotated.z);
    }

    /**
     * Converts the library's rotation through its toMcQuaternion method. A missing accessor, a
     * null rotation or any failure gives the identity, so the look stays unrotated.
     */
    private static Quaternionf readPortalRotation(Object portal) {
        if (getRotationM == null) {
            return new Quaternionf();
        }
        try {
            Object dQuat = getRotationM.invoke(portal);
            if (dQuat == null) {
                return new Quaternionf();
            }
            Method toMc = dQuat.getClass().getMethod("toMcQuaternion");
            Object qObj = toMc.invoke(dQuat);
            if (qObj instanceof Quaternionf q) {
                return new Quaternionf(q);
            }
        } catch (Throwable ignored) {
            // identity
        }
        return new Quaternionf();
    }

    /**
     * Fog is added if the destination is foggy at the sample's x and z, or if the boss overlay
     * asks for world fog.
     */
    private static boolean shouldCreateWorldFog(PortalFrame frame, Minecraft mc) {
        if (frame.dest() instanceof ClientLevel cl
            && cl.effects().isFoggyAt(frame.samplePos().getX(), frame.samplePos().getZ())) {
            return true;
        }
        return mc.gui != null && mc.gui.getBossOverlay().shouldCreateWorldFog();
    }

    /**
     * Render distance in chunks times 16 gives blocks, so 12 chunks is 192.
     */
    private static float renderDistanceFar(Minecraft mc) {
        return mc.options.getEffectiveRenderDistance() * 16f;
    }
}
