/*
 * Server-ticked console block entity that keeps one control entity per layout slot alive and
 * seated around the console, follows the bound interior's console type and anchor, and streams a
 * captured visual state to nearby players. Each tick it looks up the TardisData bound to the
 * dimension the console stands in; while a flight dance is active it repaints that dance,
 * otherwise it highlights and lights the next control of the control sequence. Visual state lives
 * in one ConsoleVisuals instance that the server captures and writes into the update tag and that
 * loadAdditional reads back. GeckoLib controllers then play a rotor clip chosen from that state
 * and fire one triggerable pose per control when a control is pressed or pulsed.
 */
package com.garnelia.gallifreyslegacy.blockentity;

import com.garnelia.gallifreyslegacy.block.TardisConsoleBlock;
import com.garnelia.gallifreyslegacy.block.TardisConsoleProxyBlock;
import com.garnelia.gallifreyslegacy.chronology.ChronologyFlight;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlEntity;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlSounds;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleModelContract;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleVisuals;
import com.garnelia.gallifreyslegacy.console.physical.ControlSequenceEngine;
import com.garnelia.gallifreyslegacy.console.physical.Type40ConsoleLayout;
import com.garnelia.gallifreyslegacy.content.TardisConsoleRegistry;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.flight.FlightDanceEngine;
import com.garnelia.gallifreyslegacy.flight.TardisFlightManager;
import com.garnelia.gallifreyslegacy.model.TardisConsoleShapes;
import com.garnelia.gallifreyslegacy.portal.ScannerViews;
import com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers;
import com.garnelia.gallifreyslegacy.power.ArtronEnergyManager;
import com.garnelia.gallifreyslegacy.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class TardisConsoleBlockEntity extends BlockEntity implements GeoBlockEntity {

    /**
     * Slot-to-entity UUID record, overwritten by spawnMissing on each reconcile pass with the
     * entity it kept or spawned for every slot.
     */
    private final Map<ConsoleControlId, UUID> controls = new EnumMap<>(ConsoleControlId.class);
    /**
     * Shared visual state: captured on the server before each push, serialised into the update
     * tag, read back in loadAdditional, and queried by the animation predicates and by the control
     * hitbox lookup in seat.
     */
    private final ConsoleVisuals visuals = new ConsoleVisuals();
    /** The console type this console renders as; the default until it is bound to an interior. */
    private ResourceLocation consoleType = TardisConsoleRegistry.DEFAULT_ID;
    /**
     * GeckoLib instance cache returned by getAnimatableInstanceCache, holding this console's
     * controller state.
     */
    private final AnimatableInstanceCache animCache = GeckoLibUtil.createInstanceCache(this);
    /** Hash of the last visual state pushed to the tracking clients, to skip packets when idle. */
    private int pushedVisualHash = Integer.MIN_VALUE;

    public TardisConsoleBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TARDIS_CONSOLE.get(), pos, state);
    }

    /**
     * Registered ticker entry point; any level that is not a ServerLevel returns immediately, so
     * all of the work below is server-only.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, TardisConsoleBlockEntity be) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        be.tickServer(serverLevel, state);
    }

    /**
     * Work is staggered by game time: reconcile every 20 ticks, scanner every 10, visual push and
     * reseat every 4. At game time 40 all three run in the same tick; at 44 only the push and
     * reseat run.
     */
    private void tickServer(ServerLevel level, BlockState state) {
        // Spawning and proxy repair run once every 20 ticks and even when no interior is bound, so
        // an unbound console still keeps its controls.
        if (level.getGameTime() % 20L == 0L) {
            spawnMissing(level, state);
            // Self-heal the proxy blocks around the console, not just on placement.
            TardisConsoleProxyBlock.sync(level, worldPosition);
        }
        // Without a bound interior (the dimension is not an interior) the console skips type
        // following, highlighting and visual pushes.
        Optional<TardisData> opt = bound(level);
        if (opt.isEmpty()) return;
        TardisData data = opt.get();

        // Follow the bound interior's console type, and keep the console anchor on where this console stands.
        if (!consoleType.equals(data.consoleType())) applyConsoleType(data.consoleType());
        // The anchor is written only when it differs, so the saved data is marked dirty once per
        // move rather than every tick; the dirty flag makes the new anchor persist.
        if (!worldPosition.equals(data.consoleAnchor())) {
            data.setConsoleAnchor(worldPosition);
            TardisSavedData.get(level.getServer().overworld()).setDirty();
        }
        // The scanner repaints periodically regardless of flight state.
        if (data.scannerView() && level.getGameTime() % 10L == 0L) {
            ScannerViews.refresh(level.getServer(), data);
        }

        // The two branches share the console's glow and marks: outside a dance the dance marks are
        // cleared first so the sequence highlight is not painted over them.
        if (FlightDanceEngine.active(data)) {
            presentFlightDance(data);
        } else {
            FlightDanceEngine.clearMarks(level, worldPosition);
            highlight(ControlSequenceEngine.nextControl(data));
            ControlSequenceEngine.glow(level, worldPosition, data);
        }
        // Damage smoke is applied whether or not a dance is active.
        FlightDanceEngine.smokeDamaged(level, worldPosition, data);

        // The unforced push sends a packet only when the visual hash has changed since the last
        // push.
        if (level.getGameTime() % 4L == 0L) {
            // Re-capture and push only on change.
            pushVisuals(level, data, false);
            // Keep the control entities seated on the console's current geometry.
            seatControls(level, state);
        }
    }

    /** A control was pressed: latch its visual acknowledgement (server + client via sync). */
    public void acknowledgeControl(ConsoleControlId id, boolean right) {
        // Calls made on the client side do nothing; the acknowledgement reaches clients through
        // the pushed packet.
        if (!(level instanceof ServerLevel server)) return;
        // The acknowledgement expires 8 ticks after now, for example at game time 108 for a press
        // at 100.
        visuals.acknowledge(id, right, server.getGameTime() + 8L);
        triggerClip(id);
        // A forced push sends the packet even when the captured hash equals the last one, so a
        // press is never dropped as unchanged.
        bound(server).ifPresent(data -> pushVisuals(server, data, true));
    }

    /** Repaints the flight dance and pulses the given control for the pilot's attention. */
    public void attention(ConsoleControlId id, TardisData data) {
        if (!(level instanceof ServerLevel server)) return;
        // The dance is repainted before the pulse so the captured visuals include both.
        presentFlightDance(data);
        visuals.pulse(id, true, server.getGameTime() + 8L);
        triggerClip(id);
        pushVisuals(server, data, true);
    }

    public void presentFlightDance(TardisData data) {
        if (level instanceof ServerLevel server) FlightDanceEngine.paint(server, worldPosition, data);
    }

    public void pushFlightDanceVisual(TardisData data) {
        if (level instanceof ServerLevel server) pushVisuals(server, data, true);
    }

    /** Pulses a control's visual state, plays its animation and pushes it to clients. */
    public void playControl(ConsoleControlId id, boolean right) {
        if (!(level instanceof ServerLevel server)) return;
        // Same 8-tick deadline as an acknowledgement, but recorded as a pulse with the given side.
        visuals.pulse(id, right, server.getGameTime() + 8L);
        triggerClip(id);
        bound(server).ifPresent(data -> pushVisuals(server, data, true));
    }

    public ConsoleVisuals visuals() { return visuals; }

    public ResourceLocation consoleType() {
        // Falls back to the default id if the field was ever left null.
        return consoleType == null ? TardisConsoleRegistry.DEFAULT_ID : consoleType;
    }

    /**
     * Sets the console type; clients and proxy blocks are only resynced when it actually changes.
     */
    public void applyConsoleType(ResourceLocation type) {
        // A null type is treated as the default. The field is stored and marked changed every
        // call, but the client resend and proxy sync only happen when the value actually differs.
        ResourceLocation next = type == null ? TardisConsoleRegistry.DEFAULT_ID : type;
        boolean changed = !next.equals(consoleType);
        consoleType = next;
        setChanged();
        if (level instanceof ServerLevel server && changed) {
            // Blockstate is unchanged; resend so clients pick up the new type.
            server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
            TardisConsoleProxyBlock.sync(server, worldPosition);
        }
    }

    /**
     * The capture happens before hashing, so the hash reflects this tick's state. Because the
     * initial stored hash is Integer.MIN_VALUE, the first unforced push sends unless the hash
     * happens to equal that value.
     */
    private void pushVisuals(ServerLevel level, TardisData data, boolean force) {
        visuals.capture(level, data, level.getGameTime());
        int hash = visuals.hash();
        if (!force && hash == pushedVisualHash) return;
        pushedVisualHash = hash;
        var packet = ClientboundBlockEntityDataPacket.create(this);
        // Only players in this level within 64 blocks of the console's horizontal centre receive
        // the packet; squared distance is compared with 4096 to avoid a square root.
        double range = 64.0;
        for (ServerPlayer sp : level.players()) {
            if (sp.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY(), worldPosition.getZ() + 0.5) <= range * range) {
                sp.connection.send(packet);
            }
        }
    }

    /**
     * A null argument clears the highlight on every control of this console.
     */
    public void highlight(@Nullable ConsoleControlId next) {
        if (level == null || level.isClientSide) return;
        // The search box reaches 2.8 blocks sideways and 1.6 blocks vertically; the consolePos
        // check below skips controls that belong to another nearby console.
        AABB box = new AABB(worldPosition).inflate(2.8D, 1.6D, 2.8D);
        for (ConsoleControlEntity control : level.getEntitiesOfClass(ConsoleControlEntity.class, box)) {
            if (!worldPosition.equals(control.consolePos())) continue;
            control.setHighlighted(next != null && control.control() == next);
        }
    }

    private void spawnMissing(ServerLevel level, BlockState state) {
        // A state without a facing property is treated as facing south.
        Direction facing = state.hasProperty(TardisConsoleBlock.FACING) ? state.getValue(TardisConsoleBlock.FACING) : Direction.SOUTH;
        AABB box = new AABB(worldPosition).inflate(2.8D, 1.6D, 2.8D);
        // Reconcile by scanning the live control entities around the console; the scan is authoritative.
        Map<ConsoleControlId, ConsoleControlEntity> live = new EnumMap<>(ConsoleControlId.class);
        // When two live entities claim the same control id, put returns the earlier one and that
        // one is discarded, so the last entity found is kept.
        for (ConsoleControlEntity control : level.getEntitiesOfClass(ConsoleControlEntity.class, box)) {
            if (!worldPosition.equals(control.consolePos())) continue;
            ConsoleControlEntity duplicate = live.put(control.control(), control);
            if (duplicate != null) duplicate.discard();
        }
        // Discard controls this console no longer has a slot for.
        Set<ConsoleControlId> wanted = new HashSet<>();
        for (Type40ConsoleLayout.Slot slot : Type40ConsoleLayout.slots()) wanted.add(slot.id());
        for (ConsoleControlEntity control : live.values()) {
            if (!wanted.contains(control.control())) control.discard();
        }

        for (Type40ConsoleLayout.Slot slot : Type40ConsoleLayout.slots()) {
            ConsoleControlEntity existing = live.get(slot.id());
            // Existing living entities are reseated rather than replaced, which keeps their UUIDs
            // stable across passes.
            if (existing != null && existing.isAlive()) {
                seat(level, existing, slot, facing);
                controls.put(slot.id(), existing.getUUID());
                continue;
            }
            ConsoleControlEntity control = ConsoleControlEntity.create(level, worldPosition, slot,
                    new ConsoleControlEntity.DirectionFacing(facing));
            // A slot whose entity cannot be created is skipped and retried on the next 20-tick
            // pass.
            if (control == null) continue;
            seat(level, control, slot, facing);
            level.addFreshEntity(control);
            controls.put(slot.id(), control.getUUID());
        }
    }

    /**
     * Repositions every control entity of this console each 4 ticks, because the geometry it is
     * fitted to depends on the visual state and game time; entities whose id matches no slot are
     * left where they are.
     */
    private void seatControls(ServerLevel level, BlockState state) {
        Direction facing = state.hasProperty(TardisConsoleBlock.FACING) ? state.getValue(TardisConsoleBlock.FACING) : Direction.SOUTH;
        AABB box = new AABB(worldPosition).inflate(2.8D, 1.6D, 2.8D);
        for (ConsoleControlEntity control : level.getEntitiesOfClass(ConsoleControlEntity.class, box)) {
            if (!worldPosition.equals(control.consolePos())) continue;
            for (Type40ConsoleLayout.Slot slot : Type40ConsoleLayout.slots()) {
                if (slot.id() != control.control()) continue;
                seat(level, control, slot, facing);
                break;
            }
        }
    }

    /**
     * The hitbox from the shape library is in console-local coordinates and is moved by the block
     * position before fitting.
     */
    private void seat(ServerLevel level, ConsoleControlEntity entity, Type40ConsoleLayout.Slot slot, Direction facing) {
        // Fit to the control's geometry from the shape library; without one, stand on the slot point.
        AABB local = TardisConsoleShapes.controlBox(consoleType(), slot.id(), facing, visuals, level.getGameTime());
        if (local != null) {
            entity.fit(local.move(worldPosition));
        } else {
            Vec3 off = Type40ConsoleLayout.entityPos(slot, facing);
            entity.setPos(worldPosition.getX() + off.x, worldPosition.getY() + off.y, worldPosition.getZ() + off.z);
        }
    }

    /**
     * The saved data lives on the overworld and is keyed by the dimension this console stands in,
     * so binding follows the interior dimension, not the block position.
     */
    private Optional<TardisData> bound(ServerLevel level) {
        return TardisSavedData.get(level.getServer().overworld()).byInteriorDimension(level.dimension());
    }

    /**
     * Every message goes to the action bar (overlay flag true). The interior label is its name, or
     * the first eight characters of its id when the name is blank.
     */
    public static void reportFlightOutcome(Player player, TardisData data, TardisFlightManager.ToggleResult result) {
        var interior = Component.literal(data.name().isBlank() ? data.id().toString().substring(0, 8) : data.name());
        switch (result.outcome()) {
            case NO_DESTINATION -> player.displayClientMessage(Component.translatable("gallifreys_legacy.command.flight.no_destination"), true);
            case NOT_PLACED -> player.displayClientMessage(Component.translatable("gallifreys_legacy.command.flight.not_placed"), true);
            case UNSTABLE -> player.displayClientMessage(Component.translatable("gallifreys_legacy.command.flight.unstable"), true);
            case DOORS_OPEN -> player.displayClientMessage(Component.translatable("gallifreys_legacy.command.flight.doors_open", interior), true);
            case ALREADY_LANDING -> player.displayClientMessage(Component.translatable("gallifreys_legacy.command.flight.already_landing"), true);
            case CANCELLED -> player.displayClientMessage(Component.translatable("gallifreys_legacy.command.flight.vetoed"), true);
            case INSUFFICIENT_ARTRON -> {
                double cost = ChronologyFlight.quotedTakeoffCost(player.level().getServer(), data);
                double max = ArtronEnergyManager.maxEnergy(data);
                // The small epsilon keeps rounding noise from reporting a cost that only equals
                // the maximum as beyond capacity; for example cost 100.0000001 against maximum 100
                // falls through to the plain insufficient-energy message.
                if (cost > max + 1.0e-6) {
                    // A cost beyond the battery's capacity can't be fixed by recharging.
                    player.displayClientMessage(Component.translatable(
                            "gallifreys_legacy.command.flight.beyond_capacity",
                            Component.literal(String.format("%.1f", cost)), Component.literal(String.format("%.1f", max)),
                            Component.literal(String.format("%.0f",
                                    ArtronCapacityTiers.maxAffordableDistanceBlocks(data)))), true);
                } else {
                    player.displayClientMessage(Component.translatable("gallifreys_legacy.command.flight.insufficient_artron",
                            Component.literal(String.format("%.1f", cost)),
                            Component.literal(ArtronEnergyManager.formatStatus(data))), true);
                }
            }
            case INTERIOR_DIMENSION, DIMENSION_NOT_SAMPLED -> {
                var dim = data.destinationDimension();
                // A missing destination dimension is shown as a question mark.
                String dimStr = dim == null ? "?" : dim.location().toString();
                if (result.outcome() == TardisFlightManager.Outcome.INTERIOR_DIMENSION) {
                    player.displayClientMessage(Component.translatable("gallifreys_legacy.command.travel.interior_blacklisted", Component.literal(dimStr)), true);
                } else {
                    player.displayClientMessage(Component.translatable("gallifreys_legacy.command.adventure.not_sampled", Component.literal(dimStr)), true);
                }
            }
            case CHRONO_IN_PROGRESS -> player.displayClientMessage(Component.translatable(
                    "gallifreys_legacy.chrono.in_progress", interior), true);
            case CHRONO_REWINDING -> player.displayClientMessage(Component.translatable(
                    "gallifreys_legacy.chrono.rewinding"), true);
            case CHRONO_ALREADY_THERE -> player.displayClientMessage(Component.translatable(
                    "gallifreys_legacy.chrono.already_there"), true);
            case CHRONO_IO_ERROR -> player.displayClientMessage(Component.translatable(
                    "gallifreys_legacy.chrono.io_error"), true);
            case CHRONO_NOT_ACTIVE, CHRONO_DISABLED, CHRONO_FUTURE -> player.displayClientMessage(Component.translatable(
                    "gallifreys_legacy.chrono.busy"), true);
            // Any outcome not listed, including success, produces no message.
            default -> {}
        }
    }

    /**
     * A missing or unparsable type leaves the current type in place instead of resetting it.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        visuals.read(tag);
        if (tag.contains("consoleType")) {
            ResourceLocation parsed = ResourceLocation.tryParse(tag.getString("consoleType"));
            if (parsed != null) consoleType = parsed;
        }
    }

    /**
     * On the server the visuals are recaptured before being written, so a chunk load or block
     * update carries current state, not the last pushed snapshot.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        if (level instanceof ServerLevel server) {
            bound(server).ifPresent(data -> visuals.capture(server, data, server.getGameTime()));
        }
        visuals.write(tag);
        // Re-read the authoritative type from the save on every sync.
        if (level instanceof ServerLevel server) bound(server).ifPresent(d -> consoleType = d.consoleType());
        tag.putString("consoleType", consoleType().toString());
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, so it carries the freshly captured visuals and
        // type.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The rotor layer plays the clip selected by the console's visual state.
        controllers.add(new AnimationController<>(this, "rotor", 8, state -> {
            String anim = visuals.rotorClip();
            // A stopped rotor holds its pose; every other rotor clip loops.
            state.setAndContinue("animation.console.rotor_off".equals(anim) ? hold(anim) : loop(anim));
            return PlayState.CONTINUE;
        }));

        // One triggerable pose layer per control, named after its bone.
        for (Type40ConsoleLayout.Slot slot : Type40ConsoleLayout.slots()) {
            ConsoleControlId id = slot.id();
            // Each pose layer is named after its control's bone, has no transition time, and its
            // predicate always stops, so it plays only when an animation is triggered on it.
            AnimationController<TardisConsoleBlockEntity> layer = new AnimationController<>(
                    this, ConsoleModelContract.controlBone(id), 0,
                    state -> PlayState.STOP);
            // Every suffix returned for the control becomes a triggerable animation named by that
            // suffix and playing the matching model clip.
            for (String clip : poseSuffixes(id)) {
                layer.triggerableAnim(clip, RawAnimation.begin().thenPlay(
                        ConsoleModelContract.clip(id, clip)));
            }
            controllers.add(layer);
        }
    }

    /**
     * The pose clip suffixes a control registers as triggerable animations, chosen by its
     * {@link ConsoleControlSounds} kind plus the detents of the notched controls.
     */
    private static List<String> poseSuffixes(ConsoleControlId id) {
        // Kind clips come first, then detent clips for notched controls; for example, an INCREMENT
        // control whose kind is ANALOG would register inc, dec, rest and detent_0 through
        // detent_4.
        List<String> poses = new ArrayList<>();
        switch (ConsoleControlSounds.kind(id)) {
            case TOGGLE -> { poses.add("on"); poses.add("off"); }
            case ANALOG -> { poses.add("inc"); poses.add("dec"); poses.add("rest"); }
            case USE -> { poses.add("use"); poses.add("rest"); }
            default -> {}
        }
        if (id == ConsoleControlId.THROTTLE) {
            poses.add("on"); poses.add("off");
            // Throttle detents are numbered 1 to 4, whereas the increment control counts 0 to 4
            // and land type 0 to 3.
            for (int n = 1; n <= 4; n++) poses.add("detent_" + n);
        } else if (id == ConsoleControlId.INCREMENT) {
            for (int n = 0; n <= 4; n++) poses.add("detent_" + n);
        } else if (id == ConsoleControlId.LAND_TYPE) {
            for (int n = 0; n <= 3; n++) poses.add("detent_" + n);
        }
        return poses;
    }

    /** Fire the pose for the state that just began. */
    private void triggerClip(ConsoleControlId id) {
        if (level == null) return;
        // The clip is the one the visual state assigns to the control at this game time.
        String clip = visuals.controlClip(id, level.getGameTime());
        int dot = clip.lastIndexOf('.');
        // A clip with no dot, or one ending in a dot, has no suffix and triggers nothing; for
        // instance a name ending in ".detent_2" triggers detent_2.
        if (dot < 0 || dot >= clip.length() - 1) return;
        // The suffix after the last dot names the triggerable animation on the control's bone layer.
        triggerAnim(ConsoleModelContract.controlBone(id), clip.substring(dot + 1));
    }

    /**
     * Static caches shared by all consoles, keyed by clip name; they grow by one entry for each
     * distinct rotor clip name seen.
     */
    private static final Map<String, RawAnimation> HOLDS = new HashMap<>();
    private static final Map<String, RawAnimation> LOOPS = new HashMap<>();

    private static RawAnimation hold(String anim) {
        // Cached per clip name: this runs inside the animation predicate.
        return HOLDS.computeIfAbsent(anim, key -> RawAnimation.begin().thenPlayAndHold(key));
    }

    private static RawAnimation loop(String anim) {
        return LOOPS.computeIfAbsent(anim, key -> RawAnimation.begin().thenLoop(key));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animCache;
    }
}
