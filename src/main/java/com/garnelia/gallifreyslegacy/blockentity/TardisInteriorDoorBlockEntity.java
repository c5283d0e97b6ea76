/*
 * Keeps an interior door block in step with its TARDIS record and handles the player toggling the
 * doors from inside. On the server, tick reads the record from the overworld's saved data, copies
 * flight, power, hull, lamp and audio values into local fields, and sends one block update when
 * any of them changed; the sync...Now methods push the same values at once outside that cadence.
 * Clients read these copies through the getters, and the tag methods carry them both to disk and
 * to clients. onUse checks binding, seals, location and key access, then picks a leaf or both,
 * writes the new open flags to the exterior and interior blocks, arms a swing window and links or
 * schedules closing of the portals. GeckoLib controllers notice open-flag changes between render
 * frames, play a one-shot swing clip inside a 12-tick window, then hold a looped pose, and the
 * same window drives an eased wall-recess factor.
 */
package com.garnelia.gallifreyslegacy.blockentity;

import com.garnelia.gallifreyslegacy.access.KeyAuth;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;
import com.garnelia.gallifreyslegacy.api.portal.DoorLeaf;
import com.garnelia.gallifreyslegacy.api.portal.TardisPortalApi;
import com.garnelia.gallifreyslegacy.block.TardisDoorPicker;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.content.FlightAudio;
import com.garnelia.gallifreyslegacy.content.TardisAudioMatrix;
import com.garnelia.gallifreyslegacy.content.TardisAudioSource;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.entity.TardisPilotedExteriorEntity;
import com.garnelia.gallifreyslegacy.flight.RealWorldFlight;
import com.garnelia.gallifreyslegacy.hull.HullState;
import com.garnelia.gallifreyslegacy.item.TardisKeyItem;
import com.garnelia.gallifreyslegacy.model.TardisDoorAlignment;
import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.garnelia.gallifreyslegacy.portal.TardisVestibuleDoorway;
import com.garnelia.gallifreyslegacy.portal.TardisVestibulePurge;
import com.garnelia.gallifreyslegacy.power.ArtronEnergyManager;
import com.garnelia.gallifreyslegacy.power.ArtronSystem;
import com.garnelia.gallifreyslegacy.power.PowerStateMachine;
import com.garnelia.gallifreyslegacy.registry.ModBlockEntities;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Block entity at the interior door. Most fields are written on the server by compare-and-set
 * helpers that report whether anything changed, and are read by the client from update tags.
 */
public class TardisInteriorDoorBlockEntity extends BlockEntity implements GeoBlockEntity {
    /**
     * Set by the "idle" controller on every frame, so it loops for as long as the entity is
     * rendered.
     */
    public static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.tardis.idle");

    // One-shot swing clips.
    public static final RawAnimation LEFT_OPEN  = RawAnimation.begin().thenPlay("animation.tardis.door_left_open");
    public static final RawAnimation LEFT_CLOSE = RawAnimation.begin().thenPlay("animation.tardis.door_left_close");
    public static final RawAnimation RIGHT_OPEN  = RawAnimation.begin().thenPlay("animation.tardis.door_right_open");
    public static final RawAnimation RIGHT_CLOSE = RawAnimation.begin().thenPlay("animation.tardis.door_right_close");
    // Held poses — looped so the door stays parked at the open / closed position.
    public static final RawAnimation LEFT_OPENED  = RawAnimation.begin().thenLoop("animation.tardis.door_left_opened");
    public static final RawAnimation LEFT_CLOSED  = RawAnimation.begin().thenLoop("animation.tardis.door_left_closed");
    public static final RawAnimation RIGHT_OPENED = RawAnimation.begin().thenLoop("animation.tardis.door_right_opened");
    public static final RawAnimation RIGHT_CLOSED = RawAnimation.begin().thenLoop("animation.tardis.door_right_closed");

    /**
     * Per-instance GeckoLib animation state, handed back through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Null means the door is unbound: onUse reports it as unbound, and tick stops before any
     * mirroring.
     */
    @Nullable private UUID tardisId;
    /**
     * Null until the first sync; the getters and geoVariant then fall back to
     * TardisData.DEFAULT_EXTERIOR.
     */
    @Nullable private ResourceLocation exteriorType;
    @Nullable private ResourceLocation interiorType;
    @Nullable private ResourceLocation exteriorAmbientSound;
    /**
     * Recomputed by refreshExteriorAmbience from the biome and rain at the exterior position.
     */
    private int exteriorWeather; // 0 clear, 1 rain, 2 thunder

    /**
     * Ordinal of TardisData.FlightState, compared by setFlightStateOrdinal; 0 is the default and
     * is not saved.
     */
    private int flightState;
    /**
     * Kept within 1..4 by syncThrottleNow; 1 is the default and is left out of the tags.
     */
    private int spaceTimeThrottle = 1;
    /**
     * Departure and arrival are always replaced together, by setFlightTimeline.
     */
    private long flightDeparture;
    private long flightArrival;

    /**
     * Power copies filled by syncArtronFrom. They are compared with exact double equality, so even
     * a tiny drain counts as a change and triggers an update.
     */
    private double syncedArtronEnergy;
    private double syncedArtronMax;
    private double syncedArtronMain;
    private double syncedArtronMainMax;
    private double syncedArtronBuffer;
    private double syncedArtronBufferMax;
    private double syncedArtronEmergency;
    private double syncedArtronEmergencyMax;
    /**
     * Starts at the fixed maximum of 600 that copyHull and syncHullDiffers use; shields likewise
     * start at their fixed maximum of 2400.
     */
    private int syncedHullHealth = 600;
    private int syncedHullHealthMax = 600;
    private int syncedHullShields = 2400;
    private int syncedHullShieldsMax = 2400;
    private boolean syncedHullShieldsOn = true;
    /**
     * Ordinal of the PowerStateMachine.compute result.
     */
    private int syncedPowerState;
    private boolean syncedPowered;

    /**
     * Written both by syncLampsNow and by syncArtronFrom, so the next power sync replaces an
     * immediate lamp push with lampsShouldLight.
     */
    private boolean syncedLamps = true;

    /**
     * Ordinal of data.flightControlMode(), set with the vortex flags and dance shake by
     * syncFlightControlFrom.
     */
    private int syncedFlightControlMode;
    private int syncedDanceShake;
    private boolean syncedVortexLimbo;
    /** Synced vortex-flight switch. */
    private boolean syncedVortexFlightEnabled = true;

    /**
     * Null until the first sync; flightSoundRoot and the other root getters then fall back along a
     * chain that ends at the exterior type.
     */
    @Nullable private ResourceLocation syncedFlightSoundRoot;
    @Nullable private ResourceLocation syncedLandSoundRoot;
    @Nullable private ResourceLocation syncedFlightLoopSoundRoot;
    @Nullable private ResourceLocation syncedHumSound;
    /**
     * Both volumes start at 1. The hum volume is set to 0 when the hum slot's source is MUTE.
     */
    private float syncedAudioHumVolume = 1f;
    private float syncedAudioFlightVolume = 1f;
    /**
     * Always passed through TardisDoorAlignment.clamp before it is stored, and part of the key
     * geoVariant builds.
     */
    private int doorAlign;
    /**
     * Counts ticks since this instance was created. Tick 1 runs the one-time boot step, and the
     * modulo cadences in tick are measured from it.
     */
    private int tickCount;

    /** Cells passed to the proxy block when pushing shell collision updates. */
    private List<BlockPos> collisionProxyCells = List.of();

    /**
     * Set through setSyncedPortalsLinked, which also refreshes the proxy blocks when the value
     * flips.
     */
    private boolean syncedPortalsLinked;
    /** Whether this door is shown as a tucked doorway. */
    private boolean tuckedDoorway;

    // ---- Door-swing window ----
    // Index DoorSide.LEFT / RIGHT: game-time tick until which the panel should keep playing
    // its swing animation (server side).
    private final long[] swingUntilTick = new long[TardisDoorPicker.DoorSide.values().length];
    // Last-known open state per panel (client-only, used to detect toggles for arming).
    private Boolean prevRenderOpenLeft;
    /**
     * Null until the first animation frame for that bone. The state loaded with the chunk
     * therefore parks in the held pose instead of counting as a toggle.
     */
    private Boolean prevRenderOpenRight;
    // Client-side one-shot window: render-clock tick until which the swing clip should keep playing.
    private long swingLeftUntil;
    /**
     * These windows are indexed by bone (the OPEN_LEFT or OPEN_RIGHT property), not by visual
     * side; isPanelSwinging and recessForVisualSide convert a visual side to a bone before reading
     * them.
     */
    private long swingRightUntil;
    // Client: true while the one-shot swing clip may still be playing.
    private boolean leftSwingPending;
    /**
     * Cleared by doorBoneAnim once the swing clip finishes or the window runs out.
     */
    private boolean rightSwingPending;

    public TardisInteriorDoorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TARDIS_INTERIOR_DOOR.get(), pos, state);
    }

    /**
     * Called every tick. On the client it only advances tickCount. On the server it restores the
     * door on the first tick, repairs missing proxies every 40 ticks, and mirrors the saved data
     * and the exterior door flags every 10 or 20 ticks.
     */
    public void tick(Level level, BlockPos pos, BlockState state) {
        tickCount++;
        // Client-side rendering reads the synced fields and the render clock, so nothing below is
        // needed there.
        if (level.isClientSide) return;

        // Runs once per instance, on its first server tick. With a record, the door is restored,
        // and its portals are relinked if the TARDIS is grounded. Without a record, only the
        // proxies are rebuilt in their untucked form.
        if (tickCount == 1 && tardisId != null && level instanceof ServerLevel bootServer) {
            // The saved data always comes from the overworld, whatever dimension this interior
            // door is in.
            var bootData = TardisSavedData.get(bootServer.getServer().overworld()).get(tardisId).orElse(null);
            if (bootData != null) {
                TardisVestibulePurge.restoreInteriorDoor(bootServer, bootData);
                if (bootData.flightState() == TardisData.FlightState.GROUNDED) {
                    TardisPortalManager.ensureInteriorPortalsLinkedFresh(bootServer.getServer(), bootData);
                }
            } else {
                // Checked because the proxy helpers need a facing, and a state without one would
                // throw on getValue.
                if (state.hasProperty(TardisInteriorDoorBlock.FACING)) {
                    ensureUntuckedProxies(bootServer, state.getValue(TardisInteriorDoorBlock.FACING));
                }
            }
        }

        // Every 40 ticks, proxy cells that have disappeared are put back, with the same false flag
        // and empty list on each call.
        if (tickCount % 40 == 0 && state.hasProperty(TardisInteriorDoorBlock.FACING)) {
            TardisDoorProxyBlock.tryPlaceMissingProxies(
                    level, pos, state.getValue(TardisInteriorDoorBlock.FACING), false, geoVariant(), List.of());
        }
        // Sync every 10 ticks, or every 20 ticks while grounded.
        int mirrorInterval = 10;
        // The record is looked up here only to choose the cadence; it is looked up again below.
        if (tardisId != null && level instanceof ServerLevel serverForInterval) {
            var savedEarly = TardisSavedData.get(serverForInterval.getServer().overworld());
            var dataEarly = savedEarly.get(tardisId).orElse(null);
            if (dataEarly != null && dataEarly.flightState() == TardisData.FlightState.GROUNDED) {
                mirrorInterval = 20;
            }
        }
        // Example: in flight, tick 30 passes (30 % 10 == 0); grounded, tick 30 returns (30 % 20 ==
        // 10) and tick 40 passes.
        if (tickCount % mirrorInterval != 0) return;
        if (tardisId == null) return;
        if (!(level instanceof ServerLevel server)) return;

        TardisSavedData saved = TardisSavedData.get(server.getServer().overworld());
        TardisData data = saved.get(tardisId).orElse(null);
        // Without a record, no fields change and the exterior flags are not mirrored either.
        if (data == null) return;
        if (data.flightState() == TardisData.FlightState.GROUNDED) {
            // Repeated on every cadence tick while the TARDIS is grounded, not only at boot.
            TardisPortalManager.ensureInteriorPortalsLinkedFresh(server.getServer(), data);
        }

        // Collects changes from each sync step, so at most one block update goes out per cadence
        // tick.
        boolean dirty = false;
        // Keep the render/persistence copies in sync with SavedData.
        if (!data.exteriorType().equals(exteriorType) || !data.interiorType().equals(interiorType)) {
            ResourceLocation prevExterior = exteriorType;
            exteriorType = data.exteriorType();
            interiorType = data.interiorType();
            dirty = true;
            // Proxies follow the exterior shape; rebuild when the exterior changes.
            if (prevExterior != null && !prevExterior.equals(exteriorType)
                    && state.hasProperty(TardisInteriorDoorBlock.FACING)) {
                ensureUntuckedProxies(server, state.getValue(TardisInteriorDoorBlock.FACING));
            }
        }
        ResourceLocation root = FlightAudio.interiorTakeoffRoot(data);
        // A null field counts as changed, so the first pass always fills the take-off, landing and
        // loop roots.
        if (syncedFlightSoundRoot == null || !root.equals(syncedFlightSoundRoot)) {
            syncedFlightSoundRoot = root;
            dirty = true;
        }
        ResourceLocation landRoot = FlightAudio.interiorLandRoot(data);
        if (syncedLandSoundRoot == null || !landRoot.equals(syncedLandSoundRoot)) {
            syncedLandSoundRoot = landRoot;
            dirty = true;
        }
        ResourceLocation loopRoot = TardisAudioMatrix.soundRootForSlot(data, TardisAudioSlot.FLIGHT);
        if (syncedFlightLoopSoundRoot == null || !loopRoot.equals(syncedFlightLoopSoundRoot)) {
            syncedFlightLoopSoundRoot = loopRoot;
            dirty = true;
        }
        ResourceLocation hum = TardisAudioMatrix.resolveEvent(data, TardisAudioSlot.HUM);
        // A muted hum is sent as volume 0 while the hum event itself may still resolve.
        float humVol = data.audioSource(TardisAudioSlot.HUM) == TardisAudioSource.MUTE ? 0f : data.audioHumVolume();
        // Handles null both ways: null to null is no change, a newly null hum clears the field,
        // and a different non-null hum replaces it.
        if (hum == null && syncedHumSound != null || hum != null && !hum.equals(syncedHumSound)) {
            syncedHumSound = hum;
            dirty = true;
        }
        // Both volumes are copied together once either one moves by more than 0.001; for example,
        // 0.5 to 0.5004 is ignored, while 0.5 to 0.502 updates both.
        if (Math.abs(syncedAudioHumVolume - humVol) > 0.001f
                || Math.abs(syncedAudioFlightVolume - data.audioFlightVolume()) > 0.001f) {
            syncedAudioHumVolume = humVol;
            syncedAudioFlightVolume = data.audioFlightVolume();
            dirty = true;
        }
        // Returns false, leaving the last values in place, while the exterior chunk is not loaded.
        if (refreshExteriorAmbience(server, data)) dirty = true;
        if (setFlightStateOrdinal(data.flightState().ordinal())) dirty = true;
        if (setFlightTimeline(data.flightDeparture(), data.flightArrival())) dirty = true;
        if (syncFlightControlFrom(data)) dirty = true;

        // This step also carries the hull and lamp values, so a hull change alone is enough to
        // mark the entity dirty.
        if (syncArtronFrom(data)) dirty = true;
        if (dirty) {
            setChanged();
            // Old and new block states are the same; the update exists to send getUpdateTag to
            // clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }

        // Mirroring runs on every cadence tick, dirty or not. It is skipped when the exterior
        // position doesn't hold a TardisExteriorBlock.
        BlockState exteriorState = exteriorState(server, data);
        if (exteriorState == null) return;
        mirrorExteriorState(exteriorState);
    }

    /**
     * Apply the exterior door-open flags onto the interior block-state and arm a swing animation
     * for whichever panels just changed.
     */
    public void mirrorExteriorState(BlockState exteriorState) {
        if (level == null) return;
        // Both states are normalized for the leaves the current geo variant has, so flags of
        // absent leaves never count as a difference.
        BlockState current = TardisExteriorShapes.normalizeAbsentDoorFlags(
                getBlockState(), TardisExteriorShapes.doorLeafPresence(geoVariant()));
        BlockState target = current;
        boolean changed = false;
        for (BooleanProperty prop : List.of(TardisInteriorDoorBlock.OPEN_LEFT, TardisInteriorDoorBlock.OPEN_RIGHT)) {
            // A property missing on either state is skipped, not treated as closed.
            if (!exteriorState.hasProperty(prop) || !target.hasProperty(prop)) continue;
            boolean extOpen = exteriorState.getValue(prop);
            if (target.getValue(prop) == extOpen) continue;
            target = target.setValue(prop, extOpen);
            boolean isLeftBone = prop == TardisInteriorDoorBlock.OPEN_LEFT;
            // Each changed bone arms the swing of its visual side, mapped through the interior
            // layout.
            armSwing(TardisDoorPicker.visualSideOfBone(isLeftBone, TardisInteriorDoorBlock.DOOR_LAYOUT));
            changed = true;
        }
        if (changed) {
            // Normalized again after the edits, so absent leaves keep their normalized flags in
            // the state that is written.
            target = TardisExteriorShapes.normalizeAbsentDoorFlags(
                    target, TardisExteriorShapes.doorLeafPresence(geoVariant()));
            level.setBlock(worldPosition, target, Block.UPDATE_ALL);
            // Proxies are placed only on the server, and only when the door state was actually
            // changed.
            if (level instanceof ServerLevel server) {
                TardisDoorProxyBlock.placeProxies(server, worldPosition,
                        target.getValue(TardisInteriorDoorBlock.FACING), geoVariant());
            }
        }
    }

    /** Arm the one-shot swing animation window for a panel. */
    public void armSwing(TardisDoorPicker.DoorSide side) {
        if (level == null) return;
        // Opens a 12-tick server window: armed at game time 1000, isPanelSwinging returns true up
        // to 1011 and false from 1012.
        swingUntilTick[side.ordinal()] = level.getGameTime() + 12;
    }

    /**
     * True while the one-shot swing clip may still be playing. Server: game-time window.
     * Client: pending flag plus the render-clock window {@code swingLeftUntil/RightUntil}.
     */
    public boolean isPanelSwinging(TardisDoorPicker.DoorSide side) {
        if (level == null) return false;
        if (level.isClientSide) {
            long now = doorAnimClock(level);
            // The XOR maps a visual side to a bone: with the NAMES_SWAPPED_VS_VISUAL layout,
            // visual LEFT reads the right bone's window, otherwise the left bone's.
            boolean leftBone = (side == TardisDoorPicker.DoorSide.LEFT)
                    ^ (TardisInteriorDoorBlock.DOOR_LAYOUT == TardisDoorPicker.Layout.NAMES_SWAPPED_VS_VISUAL);
            if (leftBone) {
                return leftSwingPending && now < swingLeftUntil;
            }
            return rightSwingPending && now < swingRightUntil;
        }
        // On the server, the window armed by armSwing is read by visual side.
        return level.getGameTime() < swingUntilTick[side.ordinal()];
    }

    /**
     * EaseInOutSine 0..1 wall-recess factor for the panel on {@code visualSide} of this doorway.
     * Client only; 0 on the server.
     */
    public float interiorWallRecessForVisualSide(float partialTick, TardisDoorPicker.DoorSide visualSide) {
        if (level == null || !level.isClientSide) return 0f;
        // The block state is read on each call, so the factor follows the latest open flags.
        return recessForVisualSide(visualSide, getBlockState(), partialTick);
    }

    /**
     * @deprecated use {@link #interiorWallRecessForVisualSide(float, TardisDoorPicker.DoorSide)}.
     * Max recess across both visual sides.
     */
    @Deprecated
    public float interiorOpenWallRecessFactor(float partialTick) {
        if (level == null || !level.isClientSide) return 0f;
        BlockState st = getBlockState();
        // Starts at 0, so a doorway with both panels closed and still reports 0.
        float max = 0f;
        max = Math.max(max, recessForVisualSide(TardisDoorPicker.DoorSide.LEFT, st, partialTick));
        max = Math.max(max, recessForVisualSide(TardisDoorPicker.DoorSide.RIGHT, st, partialTick));
        return max;
    }

    /**
     * Returns 0 for a panel that is closed and still, 1 for one that is open and still, and an
     * eased fraction of the 12-tick window while it swings.
     */
    private float recessForVisualSide(TardisDoorPicker.DoorSide visualSide, BlockState st, float partialTick) {
        boolean leftBone = (visualSide == TardisDoorPicker.DoorSide.LEFT)
                ^ (TardisInteriorDoorBlock.DOOR_LAYOUT == TardisDoorPicker.Layout.NAMES_SWAPPED_VS_VISUAL);
        BooleanProperty prop = leftBone ? TardisInteriorDoorBlock.OPEN_LEFT
                : TardisInteriorDoorBlock.OPEN_RIGHT;
        // A state without the panel's property never recesses.
        if (!st.hasProperty(prop)) return 0f;
        boolean targetOpen = st.getValue(prop);
        boolean swinging = isPanelSwinging(visualSide);
        if (!targetOpen && !swinging) return 0f;
        if (targetOpen && !swinging) return 1f;
        // swinging: progress 0→1 open, 1→0 close (fully tucked = 1)
        long until = leftBone ? swingLeftUntil : swingRightUntil;
        long now = doorAnimClock(level);
        double t = now + (double) partialTick;
        // The window is taken to start 12 ticks before its end. Example: until = 112, now = 103,
        // partialTick = 0 gives linear (103 − 100) / 12 = 0.25, eased 0.146; an opening panel
        // returns 0.146 and a closing one returns 0.854.
        long start = until - 12L;
        // Clamped, so frames just before or after the window give 0 or 1 instead of values outside
        // that range.
        float linear = (float) Mth.clamp((t - start) / 12.0, 0.0, 1.0);
        float progress = easeInOutSine(linear);
        return targetOpen ? progress : 1f - progress;
    }

    /**
     * Sine ease from 0 to 1 with zero slope at both ends: 0 gives 0, 0.5 gives 0.5 and 1 gives 1.
     */
    private static float easeInOutSine(float t) {
        return (float) (0.5 - 0.5 * Math.cos(Math.PI * t));
    }

    /**
     * Returns true only when the exterior biome's ambient loop or the weather there differs from
     * the stored values; the caller then sends an update.
     */
    private boolean refreshExteriorAmbience(ServerLevel anyServerLevel, TardisData data) {
        if (data.exteriorDimension() == null || data.exteriorPos() == null) return false;
        ServerLevel ext = anyServerLevel.getServer().getLevel(data.exteriorDimension());
        if (ext == null) return false;
        BlockPos ep = data.exteriorPos();
        // The shift by 4 turns block coordinates into chunk coordinates; an unloaded exterior
        // chunk keeps the previous ambience.
        if (!ext.hasChunk(ep.getX() >> 4, ep.getZ() >> 4)) return false;
        ResourceLocation amb = null;
        int weather = 0;
        Optional<Holder<SoundEvent>> loop = ext.getBiome(ep).value().getAmbientLoop();
        if (loop.isPresent()) amb = loop.get().value().getLocation();
        // Rain is tested at the top motion-blocking block of the exterior's column. Thunder (2) is
        // reported only where it is raining, otherwise rain (1).
        BlockPos sky = ext.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, ep);
        if (ext.isRainingAt(sky)) weather = ext.isThundering() ? 2 : 1;
        // Objects.equals also covers a biome with no ambient loop, so null to null is no change.
        if (Objects.equals(amb, exteriorAmbientSound) && weather == exteriorWeather) return false;
        exteriorAmbientSound = amb;
        exteriorWeather = weather;
        return true;
    }

    @Nullable public ResourceLocation exteriorAmbientSound() { return exteriorAmbientSound; }
    public int exteriorWeather() { return exteriorWeather; }

    public int flightState() { return flightState; }
    public int spaceTimeThrottle() { return spaceTimeThrottle; }
    public long flightDeparture() { return flightDeparture; }
    public long flightArrival() { return flightArrival; }
    public double syncedArtronEnergy() { return syncedArtronEnergy; }
    public double syncedArtronMax() { return syncedArtronMax; }
    public double syncedArtronMain() { return syncedArtronMain; }
    public double syncedArtronMainMax() { return syncedArtronMainMax; }
    public double syncedArtronBuffer() { return syncedArtronBuffer; }
    public double syncedArtronBufferMax() { return syncedArtronBufferMax; }
    public double syncedArtronEmergency() { return syncedArtronEmergency; }
    public double syncedArtronEmergencyMax() { return syncedArtronEmergencyMax; }
    public int syncedHullHealth() { return syncedHullHealth; }
    public int syncedHullHealthMax() { return syncedHullHealthMax; }
    public int syncedHullShields() { return syncedHullShields; }
    public int syncedHullShieldsMax() { return syncedHullShieldsMax; }
    public boolean syncedHullShieldsOn() { return syncedHullShieldsOn; }
    /**
     * Example: 450 of 600 gives 75. A maximum of 0 or less gives 0 instead of dividing.
     */
    public float syncedHullHealthPercent() {
        return syncedHullHealthMax <= 0 ? 0f : (syncedHullHealth * 100f / syncedHullHealthMax);
    }
    public int syncedPowerState() { return syncedPowerState; }
    public boolean syncedPowered() { return syncedPowered; }

    public boolean lampsLit() { return syncedLamps; }

    /** Push the lamp state to clients immediately. */
    public void syncLampsNow(boolean lit) {
        // Unchanged values send nothing. On the client the field is still set and marked changed,
        // but no update is sent.
        if (syncedLamps == lit) return;
        syncedLamps = lit;
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public int syncedFlightControlMode() { return syncedFlightControlMode; }
    public int syncedDanceShake() { return syncedDanceShake; }
    public boolean syncedVortexLimbo() { return syncedVortexLimbo; }
    /** Mirrored from {@code TardisData.vortexFlightEnabled()}. */
    public boolean syncedVortexFlightEnabled() { return syncedVortexFlightEnabled; }

    public ResourceLocation flightSoundRoot() {
        // Falls back from the synced root to the cached exterior type, then to DEFAULT_EXTERIOR.
        return syncedFlightSoundRoot != null ? syncedFlightSoundRoot
                : (exteriorType != null ? exteriorType : TardisData.DEFAULT_EXTERIOR);
    }

    public ResourceLocation landSoundRoot() {
        // Falls back to the take-off root chain when no landing root has been synced.
        return syncedLandSoundRoot != null ? syncedLandSoundRoot : flightSoundRoot();
    }

    public ResourceLocation flightLoopSoundRoot() {
        // Falls back to the take-off root chain when no flight-loop root has been synced.
        return syncedFlightLoopSoundRoot != null ? syncedFlightLoopSoundRoot : flightSoundRoot();
    }

    @Nullable public ResourceLocation syncedHumSound() { return syncedHumSound; }
    public float syncedAudioHumVolume() { return syncedAudioHumVolume; }
    public float syncedAudioFlightVolume() { return syncedAudioFlightVolume; }

    /**
     * Compares every power, lamp and hull value with the current copies. If all match it returns
     * false; otherwise it copies the whole set at once and returns true, so the fields never mix
     * two readings.
     */
    private boolean syncArtronFrom(TardisData data) {
        ArtronSystem a = data.artron();
        double energy = data.artronEnergy();
        double max = a.flyableMax();
        double main = a.main();
        double mainMax = a.mainMax();
        double buffer = a.buffer();
        double bufferMax = a.bufferMax();
        double emergency = a.emergency();
        double emergencyMax = a.emergencyMax();
        int state = PowerStateMachine.compute(data).ordinal();
        boolean powered = ArtronEnergyManager.isPowered(data);
        // The lamp state is derived the same way as for the exterior block entity, so both sides
        // light from one rule.
        boolean lamps = TardisExteriorBlockEntity.lampsShouldLight(data);
        if (energy == syncedArtronEnergy && max == syncedArtronMax
                && powered == syncedPowered && lamps == syncedLamps
                && main == syncedArtronMain && mainMax == syncedArtronMainMax
                && buffer == syncedArtronBuffer && bufferMax == syncedArtronBufferMax
                && emergency == syncedArtronEmergency && emergencyMax == syncedArtronEmergencyMax
                && state == syncedPowerState
                && !syncHullDiffers(data)) {
            return false;
        }
        syncedArtronEnergy = energy;
        syncedArtronMax = max;
        syncedArtronMain = main;
        syncedArtronMainMax = mainMax;
        syncedArtronBuffer = buffer;
        syncedArtronBufferMax = bufferMax;
        syncedArtronEmergency = emergency;
        syncedArtronEmergencyMax = emergencyMax;
        syncedPowerState = state;
        syncedPowered = powered;
        syncedLamps = lamps;
        copyHull(data);
        return true;
    }

    private boolean syncHullDiffers(TardisData data) {
        HullState hull = data.hull();
        // Hull values are rounded before comparing, so 599.6 health matches a stored 600. The
        // maxima are compared against the fixed 600 and 2400, and the shields flag comes from
        // consoleShields.
        return Math.round(hull.health) != syncedHullHealth
                || Math.round(600.0F) != syncedHullHealthMax
                || Math.round(hull.shields) != syncedHullShields
                || Math.round(2400.0F) != syncedHullShieldsMax
                || data.consoleShields() != syncedHullShieldsOn;
    }

    private void copyHull(TardisData data) {
        // The maxima are written as the same fixed numbers syncHullDiffers checks against.
        syncedHullHealth = Math.round(data.hull().health);
        syncedHullHealthMax = Math.round(600.0F);
        syncedHullShields = Math.round(data.hull().shields);
        syncedHullShieldsMax = Math.round(2400.0F);
        syncedHullShieldsOn = data.consoleShields();
    }

    /** Push console power/hull state to clients immediately. */
    public void syncArtronNow(TardisData data) {
        // syncArtronFrom runs first, so the fields are updated even on the client or without a
        // level; those cases just skip setChanged and the packet.
        if (!syncArtronFrom(data) || level == null || level.isClientSide) return;
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /** Push flight/audio metadata (takeoff, landing, hums) to clients immediately. */
    public void syncFlightStateNow(TardisData data) {
        // Covers the same flight and audio values as tick, but not the types, ambience or power.
        boolean changed = setFlightStateOrdinal(data.flightState().ordinal());
        // The |= form evaluates each helper, so every field is copied even after an earlier one
        // has already reported a change.
        changed |= setFlightTimeline(data.flightDeparture(), data.flightArrival());
        changed |= syncFlightControlFrom(data);
        ResourceLocation root = FlightAudio.interiorTakeoffRoot(data);
        if (syncedFlightSoundRoot == null || !root.equals(syncedFlightSoundRoot)) {
            syncedFlightSoundRoot = root;
            changed = true;
        }
        ResourceLocation landRoot = FlightAudio.interiorLandRoot(data);
        if (syncedLandSoundRoot == null || !landRoot.equals(syncedLandSoundRoot)) {
            syncedLandSoundRoot = landRoot;
            changed = true;
        }
        ResourceLocation loopRoot = TardisAudioMatrix.soundRootForSlot(data, TardisAudioSlot.FLIGHT);
        if (syncedFlightLoopSoundRoot == null || !loopRoot.equals(syncedFlightLoopSoundRoot)) {
            syncedFlightLoopSoundRoot = loopRoot;
            changed = true;
        }
        ResourceLocation hum = TardisAudioMatrix.resolveEvent(data, TardisAudioSlot.HUM);
        float humVol = data.audioSource(TardisAudioSlot.HUM) == TardisAudioSource.MUTE ? 0f : data.audioHumVolume();
        if (hum == null && syncedHumSound != null || hum != null && !hum.equals(syncedHumSound)) {
            syncedHumSound = hum;
            changed = true;
        }
        if (Math.abs(syncedAudioHumVolume - humVol) > 0.001f
                || Math.abs(syncedAudioFlightVolume - data.audioFlightVolume()) > 0.001f) {
            syncedAudioHumVolume = humVol;
            syncedAudioFlightVolume = data.audioFlightVolume();
            changed = true;
        }
        if (!changed) return;
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /** Push control-mode / vortex flags to clients immediately. */
    public void syncFlightControlNow(TardisData data) {
        // Only an actual change in mode, limbo, vortex flag or shake marks the entity and sends an
        // update.
        if (!syncFlightControlFrom(data)) return;
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    private boolean syncFlightControlFrom(TardisData data) {
        int mode = data.flightControlMode().ordinal();
        boolean limbo = data.vortexLimbo();
        boolean vortex = data.vortexFlightEnabled();
        int shake = data.danceShake();
        // All four values are replaced together, even if only one differs.
        if (mode == syncedFlightControlMode && limbo == syncedVortexLimbo
                && vortex == syncedVortexFlightEnabled && shake == syncedDanceShake) {
            return false;
        }
        syncedFlightControlMode = mode;
        syncedVortexLimbo = limbo;
        syncedVortexFlightEnabled = vortex;
        syncedDanceShake = shake;
        return true;
    }

    /** Push throttle changes to clients immediately. */
    public void syncThrottleNow(int throttle) {
        // Clamped to 1..4 before comparing: 0 becomes 1, 7 becomes 4 and 3 stays 3. A clamped
        // value equal to the current one sends nothing.
        int clamped = Math.max(1, Math.min(4, throttle));
        if (clamped == spaceTimeThrottle) return;
        spaceTimeThrottle = clamped;
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    private boolean setFlightTimeline(long departure, long arrival) {
        // Compare-and-set: returns true only when departure or arrival differs, so callers can
        // fold the result into their dirty flag.
        if (departure == flightDeparture && arrival == flightArrival) return false;
        flightDeparture = departure;
        flightArrival = arrival;
        return true;
    }

    private boolean setFlightStateOrdinal(int ordinal) {
        // Compare-and-set on the ordinal, returning whether it changed.
        if (ordinal == flightState) return false;
        flightState = ordinal;
        return true;
    }

    /**
     * Returns null when the record has no exterior location, the exterior dimension isn't loaded
     * on the server, or the block there isn't a TardisExteriorBlock.
     */
    @Nullable
    private static BlockState exteriorState(ServerLevel anyServerLevel, TardisData data) {
        if (data.exteriorDimension() == null || data.exteriorPos() == null) return null;
        ServerLevel exterior = anyServerLevel.getServer().getLevel(data.exteriorDimension());
        if (exterior == null) return null;
        BlockState state = exterior.getBlockState(data.exteriorPos());
        return state.getBlock() instanceof TardisExteriorBlock ? state : null;
    }

    public InteractionResult onUse(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client succeeds at once; every check and state change below runs on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;

        if (tardisId == null) {
            player.displayClientMessage(Component.translatable("gallifreys_legacy.message.unbound"), true);
            // An unbound door consumes the click, while a bound door whose record is gone passes
            // it on.
            return InteractionResult.CONSUME;
        }
        ServerLevel interior = (ServerLevel) level;
        MinecraftServer mcServer = interior.getServer();

        TardisSavedData saved = TardisSavedData.get(mcServer.overworld());
        TardisData data = saved.get(tardisId).orElse(null);
        if (data == null) return InteractionResult.PASS;

        // A sneak-lock attempt with a key takes precedence over opening or closing.
        if (TardisKeyItem.trySneakLock(player, interior, data)) {
            return InteractionResult.SUCCESS;
        }

        // Sealed doors always reject with a click, plus an action-bar message while the hull is
        // repairing.
        if (data.doorsSealed(mcServer)) {
            if (data.hull().repairing) {
                player.displayClientMessage(
                        Component.translatable("gallifreys_legacy.hull.repair.doors"), true);
            }
            TardisExteriorBlockEntity.playRejectClick(interior, pos, data);
            return InteractionResult.CONSUME;
        }

        if (data.exteriorDimension() == null || data.exteriorPos() == null) {
            TardisExteriorBlockEntity.playRejectClick(interior, pos, data);
            return InteractionResult.CONSUME;
        }

        // A non-null denial is the message to show; the locked sound plays at this door.
        var denial = KeyAuth.entryDenial(player, data);
        if (denial != null) {
            player.displayClientMessage(denial, true);
            TardisExteriorBlockEntity.playLockedSound(interior, pos, data);
            return InteractionResult.CONSUME;
        }

        // A tucked doorway is toggled entirely by the vestibule helper, using the original hit and
        // the interior layout.
        if (data.tuckedDoorway()) {
            return TardisVestibuleDoorway.toggleFromPorch(
                    mcServer, data, player, hit, pos,
                    state.getValue(TardisInteriorDoorBlock.FACING),
                    TardisInteriorDoorBlock.DOOR_LAYOUT);
        }

        // The panel under the player is tried first, then a hit through the portal; if neither
        // resolves, the click is passed on.
        BlockHitResult panelHit = TardisInteriorDoorBlock.resolveInteriorDoorPanelHit(state, level, pos, player);
        if (panelHit == null) {
            panelHit = TardisInteriorDoorBlock.acceptCrossPortalDoorHit(state, level, pos, player, hit);
        }
        if (panelHit == null) {
            return InteractionResult.PASS;
        }
        hit = panelHit;

        ServerLevel exterior = mcServer.getLevel(data.exteriorDimension());
        if (exterior == null) return InteractionResult.PASS;
        BlockState extState = exterior.getBlockState(data.exteriorPos());

        // When no exterior block stands at the stored position, a piloted shell entity in
        // real-world flight may own the doors, and the click is delegated to it.
        if (!(extState.getBlock() instanceof TardisExteriorBlock)) {
            TardisPilotedExteriorEntity shell = RealWorldFlight.find(exterior, data.id());
            if (shell != null) {
                return RealWorldFlight.useDoor(this, state, pos, player, hit, exterior, data, shell);
            }
            return InteractionResult.PASS;
        }

        Direction interiorFacing = state.getValue(TardisInteriorDoorBlock.FACING);
        // May be null; the swing and cooldown checks against the exterior are then skipped.
        TardisExteriorBlockEntity extBe = exterior.getBlockEntity(data.exteriorPos()) instanceof TardisExteriorBlockEntity teb ? teb : null;
        TardisExteriorShapes.DoorSeam seam = TardisExteriorShapes.doorSeam(geoVariant(), interiorFacing);
        TardisExteriorShapes.DoorLeafPresence leaves = TardisExteriorShapes.doorLeafPresence(geoVariant());
        // The raw pick uses the seam offset and the narrower leaf width of this variant, then
        // resolvePick narrows it to the leaves that exist.
        var pick = TardisDoorPicker.resolvePick(
                TardisDoorPicker.pick(pos, hit, interiorFacing, seam.offset(), seam.narrowerLeafWidth()),
                leaves);

        if (pick == TardisDoorPicker.Pick.BOTH) {
            // Both leaves are rejected if any present leaf on the exterior is still inside its
            // swing window.
            if (extBe != null && (
                    (leaves.left() && extBe.isPanelSwinging(TardisDoorPicker.DoorSide.LEFT))
                            || (leaves.right() && extBe.isPanelSwinging(TardisDoorPicker.DoorSide.RIGHT)))) {
                TardisExteriorBlockEntity.playRejectClick(interior, pos, data);
                return InteractionResult.CONSUME;
            }
            if (extBe != null) {
                // The cooldowns of both present leaves are consumed together.
                if (leaves.left()) extBe.tryConsumeDoorCooldown(TardisDoorPicker.DoorSide.LEFT);
                if (leaves.right()) extBe.tryConsumeDoorCooldown(TardisDoorPicker.DoorSide.RIGHT);
            }

            boolean wasAnyOpen = TardisExteriorBlock.anyDoorOpen(extState, data.exteriorType());
            // Both leaves move in one direction: if any door is open, both close; if all are
            // closed, both open.
            boolean opening = !wasAnyOpen;
            var gatedBoth = TardisPortalApi.gateDoorToggle(mcServer, data.id(), DoorLeaf.BOTH, opening);
            // The portal gate can veto the toggle (empty) or return a different direction, which
            // replaces the one chosen here.
            if (gatedBoth.isEmpty()) {
                TardisExteriorBlockEntity.playRejectClick(interior, pos, data);
                return InteractionResult.CONSUME;
            }
            opening = gatedBoth.get();
            BlockState newExtState = TardisExteriorShapes.applyDoorOpenBoth(extState, opening, leaves);
            // The exterior is written before the interior, each through applyDoorOpenBoth with the
            // same leaf presence.
            exterior.setBlock(data.exteriorPos(), newExtState, Block.UPDATE_ALL);
            BlockState newIntState = TardisExteriorShapes.applyDoorOpenBoth(state, opening, leaves);
            interior.setBlock(pos, newIntState, Block.UPDATE_ALL);
            // Armed directly by visual side, since BOTH moves every present leaf.
            if (leaves.left()) armSwing(TardisDoorPicker.DoorSide.LEFT);
            if (leaves.right()) armSwing(TardisDoorPicker.DoorSide.RIGHT);
            TardisExteriorBlockEntity.playDoorSound(interior, pos, opening, data);
            TardisExteriorBlockEntity.playDoorSound(exterior, data.exteriorPos(), opening, data);
            TardisPortalApi.notifyDoorToggled(mcServer, data.id(), DoorLeaf.BOTH, opening);

            boolean nowAnyOpen = TardisExteriorBlock.anyDoorOpen(newExtState, data.exteriorType());
            // Portals change only when the doorway goes from all closed to some open or back.
            // Opening links them unless a pending close was cancelled, which means the portals are
            // still up. Closing schedules teardown after 12 ticks, the same length as the swing
            // window.
            if (wasAnyOpen != nowAnyOpen) {
                Direction extFacing = newExtState.getValue(TardisExteriorBlock.FACING);
                boolean extDiagonal = newExtState.getValue(TardisExteriorBlock.DIAGONAL);
                ServerPlayer trigger = player instanceof ServerPlayer sp ? sp : null;
                if (nowAnyOpen) {
                    if (!TardisPortalManager.cancelScheduledClose(data.id())) {
                        TardisPortalManager.linkExteriorAndInterior(
                                exterior, data.exteriorPos(), extFacing, extDiagonal, interior, data, trigger);
                    }
                } else {
                    TardisPortalManager.scheduleClose(exterior, interior, data, 12);
                }
            }
            return InteractionResult.SUCCESS;
        }

        boolean isLeftBone;
        // The bone nearest the player by geometry is used when the variant can tell; otherwise the
        // hit's visual side is turned into a property through the interior layout.
        Boolean geoLeft = TardisExteriorShapes.nearestDoorBoneIsLeft(geoVariant(), interiorFacing, pos, player);
        if (geoLeft != null) {
            isLeftBone = geoLeft;
        } else {
            var side = TardisDoorPicker.visualSideOf(pos, hit, interiorFacing);
            isLeftBone = TardisDoorPicker.toProperty(side, TardisInteriorDoorBlock.DOOR_LAYOUT)
                    == TardisInteriorDoorBlock.OPEN_LEFT;
        }
        BooleanProperty doorProp = isLeftBone
                ? TardisInteriorDoorBlock.OPEN_LEFT : TardisInteriorDoorBlock.OPEN_RIGHT;

        // Clicking a leaf this variant doesn't have rejects the click.
        if (isLeftBone ? !leaves.left() : !leaves.right()) {
            TardisExteriorBlockEntity.playRejectClick(interior, pos, data);
            return InteractionResult.CONSUME;
        }

        // Map the chosen bone to its visual side on the interior and on the exterior layout.
        TardisDoorPicker.DoorSide intSwingVisual = TardisDoorPicker.visualSideOfBone(
                isLeftBone, TardisInteriorDoorBlock.DOOR_LAYOUT);
        TardisDoorPicker.DoorSide extSwingVisual = TardisDoorPicker.visualSideOfBone(
                isLeftBone, TardisExteriorBlock.DOOR_LAYOUT);

        // A leaf still on cooldown rejects the click; without an exterior block entity, no
        // cooldown is checked.
        if (extBe != null && !extBe.tryConsumeDoorCooldown(extSwingVisual)) {
            TardisExteriorBlockEntity.playRejectClick(interior, pos, data);
            return InteractionResult.CONSUME;
        }

        boolean wasAnyOpen = TardisExteriorBlock.anyDoorOpen(extState, data.exteriorType());
        // The direction comes from the exterior's flag for this bone, not from the interior
        // block's own state.
        boolean opening = !extState.getValue(doorProp);
        DoorLeaf leaf = isLeftBone ? DoorLeaf.LEFT : DoorLeaf.RIGHT;
        var gatedLeaf = TardisPortalApi.gateDoorToggle(mcServer, data.id(), leaf, opening);
        if (gatedLeaf.isEmpty()) {
            TardisExteriorBlockEntity.playRejectClick(interior, pos, data);
            return InteractionResult.CONSUME;
        }
        opening = gatedLeaf.get();

        BlockState newExtState = TardisExteriorShapes.applyDoorOpenLeaf(extState, isLeftBone, opening, leaves);
        exterior.setBlock(data.exteriorPos(), newExtState, Block.UPDATE_ALL);
        BlockState newIntState = TardisExteriorShapes.applyDoorOpenLeaf(state, isLeftBone, opening, leaves);
        interior.setBlock(pos, newIntState, Block.UPDATE_ALL);
        armSwing(intSwingVisual);
        TardisExteriorBlockEntity.playDoorSound(interior, pos, opening, data);
        TardisExteriorBlockEntity.playDoorSound(exterior, data.exteriorPos(), opening, data);
        TardisPortalApi.notifyDoorToggled(mcServer, data.id(), leaf, opening);

        boolean nowAnyOpen = TardisExteriorBlock.anyDoorOpen(newExtState, data.exteriorType());
        Direction extFacing = newExtState.getValue(TardisExteriorBlock.FACING);
        boolean extDiagonal = newExtState.getValue(TardisExteriorBlock.DIAGONAL);
        ServerPlayer trigger = player instanceof ServerPlayer sp ? sp : null;
        // Example: left open, right closed, and the right leaf opens. Some leaf was open both
        // before and after, so the portal is adjusted through onDoorLeafChanged instead of being
        // linked again.
        if (wasAnyOpen != nowAnyOpen) {
            if (nowAnyOpen) {
                if (!TardisPortalManager.cancelScheduledClose(data.id())) {
                    TardisPortalManager.linkExteriorAndInterior(
                            exterior, data.exteriorPos(), extFacing, extDiagonal, interior, data, trigger);
                }
            } else {
                TardisPortalManager.scheduleClose(exterior, interior, data, 12);
            }
        } else {
            TardisPortalManager.onDoorLeafChanged(
                    exterior, data.exteriorPos(), extFacing, extDiagonal, interior, data,
                    isLeftBone ? TardisPortalManager.DoorLeaf.LEFT : TardisPortalManager.DoorLeaf.RIGHT,
                    opening, trigger);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Idle loop.
        controllers.add(new AnimationController<>(this, "idle", 0, state -> {
            state.setAndContinue(IDLE);
            return PlayState.CONTINUE;
        }));
        // One-shot swing for each door panel, driven by the render clock + open-state change.
        controllers.add(new AnimationController<>(this, "door_left", 2,
                state -> doorBoneAnim(state, true)));
        controllers.add(new AnimationController<>(this, "door_right", 2,
                state -> doorBoneAnim(state, false)));
    }

    /**
     * Clock for the door swing windows: on the client {@link RenderUtil#getCurrentTick()},
     * on the server {@code gameTime}; 0 without a level.
     */
    private static long doorAnimClock(@Nullable Level level) {
        // On the client the render clock is used, so the swing windows keep running with the
        // rendered frames.
        if (level != null && level.isClientSide) {
            return (long) RenderUtil.getCurrentTick();
        }
        return level == null ? 0L : level.getGameTime();
    }

    /**
     * Per-frame predicate for one bone's controller. It arms a window when the open flag flips
     * between frames, plays the matching one-shot clip while the window lasts, and otherwise holds
     * the looped pose.
     */
    private PlayState doorBoneAnim(AnimationState<TardisInteriorDoorBlockEntity> state, boolean leftBone) {
        TardisExteriorShapes.DoorLeafPresence leaves = TardisExteriorShapes.doorLeafPresence(geoVariant());
        // A bone this variant doesn't have stops its controller altogether.
        if (leftBone ? !leaves.left() : !leaves.right()) return PlayState.STOP;
        BlockState bs = getBlockState();
        BooleanProperty prop = leftBone ? TardisInteriorDoorBlock.OPEN_LEFT : TardisInteriorDoorBlock.OPEN_RIGHT;
        boolean open = bs.hasProperty(prop) && bs.getValue(prop);
        long now = doorAnimClock(level);

        // Click transition: this frame's open-state differs from the previous render-tick's.
        // Arm a new window keyed to the render clock.
        Boolean prev = leftBone ? prevRenderOpenLeft : prevRenderOpenRight;
        // Example: prev false, now true at render tick 500 gives until = 512 and pending = true,
        // so LEFT_OPEN plays until it finishes or tick 512.
        if (prev != null && prev != open) {
            long until = now + 12;
            if (leftBone) {
                swingLeftUntil = until;
                leftSwingPending = true;
            } else {
                swingRightUntil = until;
                rightSwingPending = true;
            }
        }
        // Updated on every frame, so each flip arms exactly one window.
        if (leftBone) prevRenderOpenLeft = open; else prevRenderOpenRight = open;

        boolean pending = leftBone ? leftSwingPending : rightSwingPending;
        long until = leftBone ? swingLeftUntil : swingRightUntil;

        // The clip follows the current target: a flag that just turned true plays the opening
        // clip, false the closing one.
        RawAnimation swing = open
                ? (leftBone ? LEFT_OPEN : RIGHT_OPEN)
                : (leftBone ? LEFT_CLOSE : RIGHT_CLOSE);
        RawAnimation held = open
                ? (leftBone ? LEFT_OPENED : RIGHT_OPENED)
                : (leftBone ? LEFT_CLOSED : RIGHT_CLOSED);

        if (pending && now < until) {
            // Active swing window — drive the matching one-shot clip.
            if (state.isCurrentAnimation(swing)) {
                // A finished clip ends the window early and switches to the held pose that matches
                // the new flag.
                if (state.getController().hasAnimationFinished()) {
                    if (leftBone) {
                        leftSwingPending = false;
                    } else {
                        rightSwingPending = false;
                    }
                    return state.setAndContinue(held);
                }
                return PlayState.CONTINUE;
            }
            // Starts the swing clip when another animation is current, for example the held pose
            // from before the flip.
            return state.setAndContinue(swing);
        }
        // Idle / already held — park in the held pose.
        if (leftBone) leftSwingPending = false; else rightSwingPending = false;
        if (!state.isCurrentAnimation(held)) {
            return state.setAndContinue(held);
        }
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    public void setTardisId(@Nullable UUID id) {
        // Only marks the entity changed; clients get the new id with the next block update.
        this.tardisId = id;
        setChanged();
    }

    @Nullable
    public UUID tardisId() {
        return tardisId;
    }

    /** Set the exterior type and push it to clients. */
    public void setExteriorType(@Nullable ResourceLocation type) {
        // Also copied from the saved data on the next cadence tick, which can replace this value.
        this.exteriorType = type;
        setChanged();
        if (level != null && !level.isClientSide) {
            BlockState st = getBlockState();
            level.sendBlockUpdated(worldPosition, st, st, Block.UPDATE_ALL);
        }
    }

    public void setCollisionProxyCells(List<BlockPos> cells) {
        // Null or empty input becomes the shared empty list; anything else is stored as an
        // unmodifiable copy, and List.copyOf rejects null elements.
        collisionProxyCells = cells == null || cells.isEmpty() ? List.of() : List.copyOf(cells);
    }

    public List<BlockPos> collisionProxyCells() {
        return collisionProxyCells;
    }

    public boolean syncedPortalsLinked() {
        return syncedPortalsLinked;
    }

    public boolean isTuckedDoorway() {
        return tuckedDoorway;
    }

    public void setTuckedDoorway(boolean tucked) {
        // No-op when unchanged; the client update is sent only from a server level.
        if (tuckedDoorway == tucked) return;
        tuckedDoorway = tucked;
        setChanged();
        if (level instanceof ServerLevel server) {
            BlockState state = getBlockState();
            server.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    public void setSyncedPortalsLinked(boolean linked) {
        // On a change the server sends an update, pushes shell collision updates to the cells
        // stored by setCollisionProxyCells, then places the proxies again.
        if (syncedPortalsLinked == linked) return;
        syncedPortalsLinked = linked;
        setChanged();
        if (level != null && !level.isClientSide && level instanceof ServerLevel server) {
            BlockState state = getBlockState();
            server.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
            TardisDoorProxyBlock.pushShellCollisionUpdates(server, worldPosition,
                    state.getValue(TardisInteriorDoorBlock.FACING), false, geoVariant(), collisionProxyCells);
            TardisDoorProxyBlock.placeProxies(server, worldPosition,
                    state.getValue(TardisInteriorDoorBlock.FACING), geoVariant());
        }
    }

    public void ensureUntuckedProxies(ServerLevel level, Direction facing) {
        // Proxies are rebuilt for the current geo variant before the update goes out, so clients
        // get the matching state.
        TardisDoorProxyBlock.rebuildProxies(level, worldPosition, facing, geoVariant());
        BlockState state = getBlockState();
        level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
    }

    /** Exterior id, defaulting to {@code TardisData.DEFAULT_EXTERIOR} when never synced. */
    public ResourceLocation exteriorType() {
        return exteriorType != null ? exteriorType : TardisData.DEFAULT_EXTERIOR;
    }

    public ResourceLocation interiorType() {
        return interiorType != null ? interiorType : TardisData.DEFAULT_INTERIOR;
    }

    /** GeckoLib geo key for this interior's door cluster. */
    public ResourceLocation geoVariant() {
        // The key combines the block's geo type, the exterior (or its default) and doorAlign, so
        // changing any of them also changes leaf presence, the seam and the proxy layout.
        ResourceLocation ext = exteriorType != null ? exteriorType : TardisData.DEFAULT_EXTERIOR;
        return TardisDoorsGeoComposer.interiorVariantId(TardisInteriorDoorBlock.geoType(), ext, doorAlign);
    }

    /** Persist door rotation alignment. */
    public void setDoorAlign(int align) {
        this.doorAlign = TardisDoorAlignment.clamp(align);
        setChanged();
    }

    public int doorAlign() {
        return doorAlign;
    }

    /** Per-exterior door texture. */
    public ResourceLocation textureVariant() {
        ResourceLocation ext = exteriorType != null ? exteriorType : TardisData.DEFAULT_EXTERIOR;
        // An unknown exterior id falls back to the registry's default entry.
        return TardisExteriorRegistry.getOrDefault(ext).doorsTextureLocation();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Values equal to their defaults are omitted, and loadAdditional reads a missing key back
        // as that default; the hull values and lamps are always written.
        super.saveAdditional(tag, registries);
        if (tardisId != null) tag.putUUID("TardisId", tardisId);
        if (exteriorType != null) tag.putString("ExteriorType", exteriorType.toString());
        if (interiorType != null) tag.putString("InteriorType", interiorType.toString());
        if (doorAlign != 0) tag.putInt("DoorAlign", doorAlign);
        if (exteriorAmbientSound != null) tag.putString("ExtAmbient", exteriorAmbientSound.toString());
        // A missing ExtWeather key loads as 0.
        if (exteriorWeather != 0) tag.putInt("ExtWeather", exteriorWeather);
        if (flightState != 0) tag.putInt("FlightState", flightState);
        if (spaceTimeThrottle != 1) tag.putInt("SpaceTimeThrottle", spaceTimeThrottle);
        if (flightDeparture != 0L) tag.putLong("FlightDeparture", flightDeparture);
        if (flightArrival != 0L) tag.putLong("FlightArrival", flightArrival);
        if (syncedArtronEnergy != 0) tag.putDouble("ArtronEnergy", syncedArtronEnergy);
        if (syncedArtronMax != 0) tag.putDouble("ArtronMax", syncedArtronMax);
        if (syncedArtronMain != 0) tag.putDouble("ArtronMain", syncedArtronMain);
        if (syncedArtronMainMax != 0) tag.putDouble("ArtronMainMax", syncedArtronMainMax);
        if (syncedArtronBuffer != 0) tag.putDouble("ArtronBuffer", syncedArtronBuffer);
        if (syncedArtronBufferMax != 0) tag.putDouble("ArtronBufferMax", syncedArtronBufferMax);
        if (syncedArtronEmergency != 0) tag.putDouble("ArtronEmergency", syncedArtronEmergency);
        if (syncedArtronEmergencyMax != 0) tag.putDouble("ArtronEmergencyMax", syncedArtronEmergencyMax);
        tag.putInt("HullHealth", syncedHullHealth);
        tag.putInt("HullHealthMax", syncedHullHealthMax);
        tag.putInt("HullShields", syncedHullShields);
        tag.putInt("HullShieldsMax", syncedHullShieldsMax);
        tag.putBoolean("HullShieldsOn", syncedHullShieldsOn);
        if (syncedPowerState != 0) tag.putInt("PowerState", syncedPowerState);
        if (syncedPowered) tag.putBoolean("Powered", true);
        tag.putBoolean("Lamps", syncedLamps);
        if (syncedFlightControlMode != 0) tag.putInt("FlightControlMode", syncedFlightControlMode);
        if (syncedDanceShake != 0) tag.putInt("DanceShake", syncedDanceShake);
        if (syncedVortexLimbo) tag.putBoolean("VortexLimbo", true);
        if (syncedFlightSoundRoot != null) tag.putString("FlightSoundRoot", syncedFlightSoundRoot.toString());
        if (syncedLandSoundRoot != null) tag.putString("LandSoundRoot", syncedLandSoundRoot.toString());
        if (syncedFlightLoopSoundRoot != null) tag.putString("FlightLoopSoundRoot", syncedFlightLoopSoundRoot.toString());
        if (syncedHumSound != null) tag.putString("HumSound", syncedHumSound.toString());
        if (syncedAudioHumVolume != 1f) tag.putFloat("AudioHumVol", syncedAudioHumVolume);
        if (syncedAudioFlightVolume != 1f) tag.putFloat("AudioFlightVol", syncedAudioFlightVolume);
        if (syncedPortalsLinked) tag.putBoolean("PortalsLinked", true);
        if (tuckedDoorway) tag.putBoolean("TuckedDoorway", true);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Parses with tryParse, so a malformed id string loads as null and the getters then use
        // the defaults.
        super.loadAdditional(tag, registries);
        if (tag.hasUUID("TardisId")) tardisId = tag.getUUID("TardisId");
        if (tag.contains("ExteriorType")) exteriorType = ResourceLocation.tryParse(tag.getString("ExteriorType"));
        if (tag.contains("InteriorType")) interiorType = ResourceLocation.tryParse(tag.getString("InteriorType"));
        if (tag.contains("DoorAlign")) doorAlign = TardisDoorAlignment.clamp(tag.getInt("DoorAlign"));
        // Ambience and hum are cleared when their key is absent, while the three sound roots keep
        // their previous values.
        exteriorAmbientSound = tag.contains("ExtAmbient") ? ResourceLocation.tryParse(tag.getString("ExtAmbient")) : null;
        exteriorWeather = tag.getInt("ExtWeather");
        flightState = tag.getInt("FlightState");
        // The throttle needs an explicit default, because a missing key would read as 0 rather
        // than 1.
        spaceTimeThrottle = tag.contains("SpaceTimeThrottle") ? tag.getInt("SpaceTimeThrottle") : 1;
        flightDeparture = tag.getLong("FlightDeparture");
        flightArrival = tag.getLong("FlightArrival");
        syncedArtronEnergy = tag.getDouble("ArtronEnergy");
        syncedArtronMax = tag.getDouble("ArtronMax");
        syncedArtronMain = tag.getDouble("ArtronMain");
        syncedArtronMainMax = tag.getDouble("ArtronMainMax");
        syncedArtronBuffer = tag.getDouble("ArtronBuffer");
        syncedArtronBufferMax = tag.getDouble("ArtronBufferMax");
        syncedArtronEmergency = tag.getDouble("ArtronEmergency");
        syncedArtronEmergencyMax = tag.getDouble("ArtronEmergencyMax");
        // Hull fields are read only when HullHealth is present; otherwise the defaults of 600 and
        // 2400 remain.
        if (tag.contains("HullHealth")) {
            syncedHullHealth = tag.getInt("HullHealth");
            // Maxima are raised to at least 1, so syncedHullHealthPercent never divides by zero
            // after a load.
            syncedHullHealthMax = Math.max(1, tag.getInt("HullHealthMax"));
            syncedHullShields = tag.getInt("HullShields");
            syncedHullShieldsMax = Math.max(1, tag.getInt("HullShieldsMax"));
            syncedHullShieldsOn = tag.getBoolean("HullShieldsOn");
        }
        syncedPowerState = tag.getInt("PowerState");
        syncedPowered = tag.getBoolean("Powered");
        if (tag.contains("Lamps")) {
            syncedLamps = tag.getBoolean("Lamps");
        }
        syncedFlightControlMode = tag.getInt("FlightControlMode");
        syncedDanceShake = tag.getInt("DanceShake");
        syncedVortexLimbo = tag.getBoolean("VortexLimbo");
        if (tag.contains("VortexFlightEnabled")) syncedVortexFlightEnabled = tag.getBoolean("VortexFlightEnabled");
        if (tag.contains("FlightSoundRoot")) syncedFlightSoundRoot = ResourceLocation.tryParse(tag.getString("FlightSoundRoot"));
        if (tag.contains("LandSoundRoot")) syncedLandSoundRoot = ResourceLocation.tryParse(tag.getString("LandSoundRoot"));
        if (tag.contains("FlightLoopSoundRoot")) syncedFlightLoopSoundRoot = ResourceLocation.tryParse(tag.getString("FlightLoopSoundRoot"));
        syncedHumSound = tag.contains("HumSound") ? ResourceLocation.tryParse(tag.getString("HumSound")) : null;
        if (tag.contains("AudioHumVol")) syncedAudioHumVolume = tag.getFloat("AudioHumVol");
        if (tag.contains("AudioFlightVol")) syncedAudioFlightVolume = tag.getFloat("AudioFlightVol");
        syncedPortalsLinked = tag.getBoolean("PortalsLinked");
        tuckedDoorway = tag.getBoolean("TuckedDoorway");
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Audio, portal and doorway fields are read again after the base handling. The client
        // keeps its previous audio values for any key the tag lacks, except the hum, which clears.
        super.handleUpdateTag(tag, registries);
        if (tag.contains("FlightSoundRoot")) syncedFlightSoundRoot = ResourceLocation.tryParse(tag.getString("FlightSoundRoot"));
        if (tag.contains("LandSoundRoot")) syncedLandSoundRoot = ResourceLocation.tryParse(tag.getString("LandSoundRoot"));
        if (tag.contains("FlightLoopSoundRoot")) syncedFlightLoopSoundRoot = ResourceLocation.tryParse(tag.getString("FlightLoopSoundRoot"));
        if (tag.contains("HumSound")) syncedHumSound = ResourceLocation.tryParse(tag.getString("HumSound"));
        if (tag.contains("AudioHumVol")) syncedAudioHumVolume = tag.getFloat("AudioHumVol");
        if (tag.contains("AudioFlightVol")) syncedAudioFlightVolume = tag.getFloat("AudioFlightVol");
        if (tag.contains("PortalsLinked")) syncedPortalsLinked = tag.getBoolean("PortalsLinked");
        // The tag writes TuckedDoorway only when it is true, so a missing key resets the doorway
        // to untucked here.
        tuckedDoorway = tag.getBoolean("TuckedDoorway");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Unlike saveAdditional, DoorAlign and the power, hull and vortex fields are written
        // unconditionally. A client therefore also receives zeros and false values, and
        // VortexFlightEnabled, whose default is true.
        CompoundTag tag = super.getUpdateTag(registries);
        if (tardisId != null) tag.putUUID("TardisId", tardisId);
        if (exteriorType != null) tag.putString("ExteriorType", exteriorType.toString());
        if (interiorType != null) tag.putString("InteriorType", interiorType.toString());
        tag.putInt("DoorAlign", doorAlign);
        if (exteriorAmbientSound != null) tag.putString("ExtAmbient", exteriorAmbientSound.toString());
        if (exteriorWeather != 0) tag.putInt("ExtWeather", exteriorWeather);
        if (flightState != 0) tag.putInt("FlightState", flightState);
        if (spaceTimeThrottle != 1) tag.putInt("SpaceTimeThrottle", spaceTimeThrottle);
        if (flightDeparture != 0L) tag.putLong("FlightDeparture", flightDeparture);
        if (flightArrival != 0L) tag.putLong("FlightArrival", flightArrival);
        tag.putDouble("ArtronEnergy", syncedArtronEnergy);
        tag.putDouble("ArtronMax", syncedArtronMax);
        tag.putDouble("ArtronMain", syncedArtronMain);
        tag.putDouble("ArtronMainMax", syncedArtronMainMax);
        tag.putDouble("ArtronBuffer", syncedArtronBuffer);
        tag.putDouble("ArtronBufferMax", syncedArtronBufferMax);
        tag.putDouble("ArtronEmergency", syncedArtronEmergency);
        tag.putDouble("ArtronEmergencyMax", syncedArtronEmergencyMax);
        tag.putInt("HullHealth", syncedHullHealth);
        tag.putInt("HullHealthMax", syncedHullHealthMax);
        tag.putInt("HullShields", syncedHullShields);
        tag.putInt("HullShieldsMax", syncedHullShieldsMax);
        tag.putBoolean("HullShieldsOn", syncedHullShieldsOn);
        tag.putInt("PowerState", syncedPowerState);
        tag.putBoolean("Powered", syncedPowered);
        tag.putBoolean("Lamps", syncedLamps);
        if (syncedFlightControlMode != 0) tag.putInt("FlightControlMode", syncedFlightControlMode);
        tag.putInt("DanceShake", syncedDanceShake);
        tag.putBoolean("VortexLimbo", syncedVortexLimbo);
        tag.putBoolean("VortexFlightEnabled", syncedVortexFlightEnabled);
        if (syncedFlightSoundRoot != null) tag.putString("FlightSoundRoot", syncedFlightSoundRoot.toString());
        if (syncedLandSoundRoot != null) tag.putString("LandSoundRoot", syncedLandSoundRoot.toString());
        if (syncedFlightLoopSoundRoot != null) tag.putString("FlightLoopSoundRoot", syncedFlightLoopSoundRoot.toString());
        if (syncedHumSound != null) tag.putString("HumSound", syncedHumSound.toString());
        tag.putFloat("AudioHumVol", syncedAudioHumVolume);
        tag.putFloat("AudioFlightVol", syncedAudioFlightVolume);
        if (syncedPortalsLinked) tag.putBoolean("PortalsLinked", true);
        if (tuckedDoorway) tag.putBoolean("TuckedDoorway", true);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries getUpdateTag, and the sendBlockUpdated calls above cause it to be
        // sent; on the client it is applied through handleUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
