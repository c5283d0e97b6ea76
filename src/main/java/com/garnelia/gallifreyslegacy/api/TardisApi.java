/*
 * Provides static entry points for TARDIS operations on a running server. Accessors return the
 * singleton sub-services. Query methods read TardisData from the saved data held on the overworld
 * and wrap each record in a TardisHandle. Mutation methods check ids against the content
 * registries, write the new value into the data and mark it dirty, then refresh live block
 * entities, door proxies and portals, and finally post a NeoForge event. Access calls forward to
 * TardisAccessApi and reduce its ApiResult to a boolean or an Optional.
 */
package com.garnelia.gallifreyslegacy.api;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.access.AccessService;
import com.garnelia.gallifreyslegacy.api.access.KeyRole;
import com.garnelia.gallifreyslegacy.api.access.TardisAccessApi;
import com.garnelia.gallifreyslegacy.api.audio.AudioService;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioApi;
import com.garnelia.gallifreyslegacy.api.chrono.ChronoService;
import com.garnelia.gallifreyslegacy.api.console.ConsoleService;
import com.garnelia.gallifreyslegacy.api.content.TardisDoorSoundBuilder;
import com.garnelia.gallifreyslegacy.api.content.TardisExteriorBuilder;
import com.garnelia.gallifreyslegacy.api.content.TardisInteriorBuilder;
import com.garnelia.gallifreyslegacy.api.content.TardisSoundPackBuilder;
import com.garnelia.gallifreyslegacy.api.doorway.DoorwayService;
import com.garnelia.gallifreyslegacy.api.doorway.TardisDoorwayApi;
import com.garnelia.gallifreyslegacy.api.event.TardisExteriorChangedEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisInteriorRebuiltEvent;
import com.garnelia.gallifreyslegacy.api.flight.FlightService;
import com.garnelia.gallifreyslegacy.api.portal.PortalService;
import com.garnelia.gallifreyslegacy.api.portal.TardisPortalApi;
import com.garnelia.gallifreyslegacy.api.power.PowerService;
import com.garnelia.gallifreyslegacy.api.spawn.SpawnService;
import com.garnelia.gallifreyslegacy.api.spi.ExtensionsService;
import com.garnelia.gallifreyslegacy.block.TardisConsoleProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisDoorPicker;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.chameleon.ChameleonCircuit;
import com.garnelia.gallifreyslegacy.console.ConsoleMonitor;
import com.garnelia.gallifreyslegacy.content.TardisConsoleRegistry;
import com.garnelia.gallifreyslegacy.content.TardisDoorSoundRegistry;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;
import com.garnelia.gallifreyslegacy.content.TardisInteriorDef;
import com.garnelia.gallifreyslegacy.content.TardisInteriorRegistry;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.dimension.TardisDimensionHelper;
import com.garnelia.gallifreyslegacy.internal.ApiBridges;
import com.garnelia.gallifreyslegacy.internal.ApiInternals;
import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.garnelia.gallifreyslegacy.portal.TardisVestibuleDoorway;
import com.garnelia.gallifreyslegacy.registry.ModAttachments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * <b>Deprecated facade</b> over the {@code gallifreyslegacy.api.*}
 * sub-services — {@link FlightService}, {@link PowerService}, {@link PortalService},
 * {@link DoorwayService}, {@link ChronoService}, {@link AccessService}, {@link SpawnService},
 * {@link ConsoleService}, {@link AudioService} and {@link ExtensionsService}, plus the content
 * builders and {@link TardisHandle}, together with the orchestration mutations that
 * delegate to the same handlers.
 */
@Deprecated(forRemoval = true)
public final class TardisApi {

    /**
     * The private constructor prevents instances, because every member is static.
     */
    private TardisApi() {}

    /** Flight domain. */
    public static FlightService flight() { return FlightService.INSTANCE; }
    /** Power domain. */
    public static PowerService power() { return PowerService.INSTANCE; }
    /** Portal domain. */
    public static PortalService portal() { return PortalService.INSTANCE; }
    /** Doorway domain. */
    public static DoorwayService doorway() { return DoorwayService.INSTANCE; }
    /** Chrono domain. */
    public static ChronoService chrono() { return ChronoService.INSTANCE; }
    /** Owner/keys/transfer domain. */
    public static AccessService access() { return AccessService.INSTANCE; }
    /** Spawn domain. */
    public static SpawnService spawn() { return SpawnService.INSTANCE; }
    /** Console domain. */
    public static ConsoleService console() { return ConsoleService.INSTANCE; }
    /** Door sounds + sound packs domain. */
    public static AudioService audio() { return AudioService.INSTANCE; }
    /** Extensions domain. */
    public static ExtensionsService extensions() { return ExtensionsService.INSTANCE; }

    // ---- Query ----

    public static Optional<TardisHandle> getTardis(final MinecraftServer server, final UUID id) {
        // Both arguments are checked eagerly, so a null argument throws NullPointerException
        // instead of producing an empty result.
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(id, "id");
        // ApiInternals.data may yield null for an unknown id, which ofNullable turns into an empty
        // Optional before the wrap.
        return Optional.ofNullable(ApiInternals.data(server, id)).map(ApiInternals::wrap);
    }

    public static Collection<TardisHandle> getAllTardises(final MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // All TARDIS records are read from the overworld's saved data, wherever each TARDIS
        // currently stands.
        final TardisSavedData saved = TardisSavedData.get(server.overworld());
        // The list is sized to the record count and filled with fresh handles on each call. Adding
        // to or removing from the returned collection does not change the saved records.
        final List<TardisHandle> out = new ArrayList<>(saved.all().size());
        for (final TardisData data : saved.all().values()) {
            out.add(ApiInternals.wrap(data));
        }
        return out;
    }

    public static Optional<TardisHandle> getOwnedTardis(final Player player) {
        Objects.requireNonNull(player, "player");
        // A player without a server, such as one on the client side, cannot resolve a TARDIS, so
        // the result is empty.
        if (player.getServer() == null) return Optional.empty();
        final UUID owned = player.getData(ModAttachments.OWNED_TARDIS);
        // The attachment holds the EMPTY_UUID sentinel when the player owns nothing, and that case
        // ends here without a lookup.
        if (owned.equals(ModAttachments.EMPTY_UUID)) return Optional.empty();
        return getTardis(player.getServer(), owned);
    }

    // ---- Content registration ----

    public static TardisExteriorBuilder exteriorBuilder(final ResourceLocation id) {
        // The builder factories only forward to each builder's own of(id). Registration happens in
        // the builders, not here.
        return TardisExteriorBuilder.of(id);
    }

    public static TardisInteriorBuilder interiorBuilder(final ResourceLocation id) {
        return TardisInteriorBuilder.of(id);
    }

    public static TardisDoorSoundBuilder doorSoundBuilder(final ResourceLocation id) {
        return TardisDoorSoundBuilder.of(id);
    }

    public static TardisSoundPackBuilder soundPackBuilder(final ResourceLocation id) {
        return TardisSoundPackBuilder.of(id);
    }

    /**
     * These id listings read the static content registries and need no server.
     */
    public static Collection<ResourceLocation> registeredExteriors() {
        return TardisExteriorRegistry.ids();
    }

    public static Collection<ResourceLocation> registeredInteriors() {
        return TardisInteriorRegistry.ids();
    }

    public static Collection<ResourceLocation> registeredDoorSounds() {
        return TardisDoorSoundRegistry.ids();
    }

    public static Collection<ResourceLocation> registeredSoundPacks() {
        // Sound pack ids come from the audio API rather than from a registry class used in this
        // file.
        return TardisAudioApi.registeredSoundPackIds();
    }

    /**
     * @deprecated use {@link TardisDoorwayApi#supportsTucked(ResourceLocation)}.
     */
    @Deprecated
    public static boolean exteriorSupportsTucked(final ResourceLocation exteriorType) {
        // Forwards unchanged to the doorway API, which decides tucked support per exterior type.
        return TardisDoorwayApi.supportsTucked(exteriorType);
    }

    // ---- Orchestration mutations ----

    /**
     * Change the façade. Updates data, repaints the exterior BlockEntity, rebuilds door
     * proxies, and refreshes any linked portal surfaces so players see the swap live.
     */
    public static boolean setExterior(final MinecraftServer server,
                                      final UUID tardisId,
                                      final ResourceLocation exteriorType) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(tardisId, "tardisId");
        Objects.requireNonNull(exteriorType, "exteriorType");
        // An exterior id that is not registered returns false before the saved data is touched, so
        // nothing changes.
        if (TardisExteriorRegistry.get(exteriorType).isEmpty()) return false;
        final TardisSavedData saved = TardisSavedData.get(server.overworld());
        final TardisData data = saved.get(tardisId).orElse(null);
        if (data == null) return false;

        final ResourceLocation previous = data.exteriorType();
        // Asking for the current exterior counts as success, but no refresh runs and no event is
        // posted.
        if (previous.equals(exteriorType)) return true;

        data.setExteriorType(exteriorType);
        // The data is marked dirty so that the changed exterior type is written when the saved
        // data is next persisted.
        saved.setDirty();

        // The refresh steps below all read data.exteriorType(), so the type must already be
        // written into the data. The block entity and proxies are refreshed first, then the
        // vestibule doorway, then any linked portals.
        refreshExteriorBe(server, data);
        TardisVestibuleDoorway.onExteriorChanged(server, data);
        TardisPortalManager.refreshPortalsIfLinked(server, data);

        // The event carries the previous and the new type and is posted only after an actual
        // change. For example, a switch from type A to B fires once, while a repeat request for B
        // returns at the equality check without firing.
        NeoForge.EVENT_BUS.post(new TardisExteriorChangedEvent(
                server, ApiInternals.wrap(data), previous, exteriorType));
        return true;
    }

    /**
     * Change the console. Updates data and re-syncs the console block + proxy.
     * Interior-resident — runs on the data's own TARDIS level.
     */
    public static boolean setConsole(final MinecraftServer server,
                                     final UUID tardisId,
                                     final ResourceLocation consoleType) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(tardisId, "tardisId");
        Objects.requireNonNull(consoleType, "consoleType");
        // An unregistered console id returns false and leaves the data unchanged.
        if (TardisConsoleRegistry.get(consoleType).isEmpty()) return false;
        final TardisSavedData saved = TardisSavedData.get(server.overworld());
        final TardisData data = saved.get(tardisId).orElse(null);
        if (data == null) return false;
        // The same console type returns true without a re-sync.
        if (data.consoleType().equals(consoleType)) return true;

        data.setConsoleType(consoleType);
        saved.setDirty();
        refreshConsole(server, data);
        return true;
    }

    public static void refreshConsole(final MinecraftServer server, final TardisData data) {
        // This public helper does nothing when the data, its interior dimension or its console
        // anchor is missing, so callers may pass partially set up records.
        if (data == null || data.interiorDimension() == null || data.consoleAnchor() == null) return;
        final ServerLevel interior = server.getLevel(data.interiorDimension());
        // getLevel returns null for a dimension the server does not have loaded, and then nothing
        // is refreshed.
        if (interior == null) return;
        final BlockPos anchor = data.consoleAnchor();
        // Only a console block entity at the anchor receives the new type. The proxy sync below
        // still runs when the block entity is absent or of another type.
        if (interior.getBlockEntity(anchor) instanceof com.garnelia.gallifreyslegacy.blockentity
                .TardisConsoleBlockEntity console) {
            console.applyConsoleType(data.consoleType());
        }
        TardisConsoleProxyBlock.sync(interior, anchor);
    }

    /** Engage the chameleon circuit with the given disguise; re-syncs console monitors on success. */
    public static ApiResult<Boolean> engageChameleon(final MinecraftServer server,
                                                     final UUID tardisId,
                                                     final ResourceLocation disguise) {
        // Console monitors are re-synced only when the circuit reports success. The result is
        // returned unchanged in either case.
        final ApiResult<Boolean> result = ChameleonCircuit.engage(server, tardisId, disguise);
        if (result.isOk()) ConsoleMonitor.syncViewers(server, tardisId);
        return result;
    }

    public static ApiResult<Boolean> disengageChameleon(final MinecraftServer server, final UUID tardisId) {
        // This mirrors engage: viewers are re-synced only on an ok result.
        final ApiResult<Boolean> result = ChameleonCircuit.disengage(server, tardisId);
        if (result.isOk()) ConsoleMonitor.syncViewers(server, tardisId);
        return result;
    }

    /**
     * Change the interior. Updates data and repopulates the interior immediately.
     * Fires {@link TardisInteriorRebuiltEvent}.
     */
    public static Optional<InteriorPopulateResult> setInterior(
            final MinecraftServer server,
            final UUID tardisId,
            final ResourceLocation interiorType) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(tardisId, "tardisId");
        Objects.requireNonNull(interiorType, "interiorType");
        // An unknown interior id yields an empty Optional, which is the same result as an unknown
        // TARDIS.
        final TardisInteriorDef def = TardisInteriorRegistry.get(interiorType).orElse(null);
        if (def == null) return Optional.empty();
        final TardisSavedData saved = TardisSavedData.get(server.overworld());
        final TardisData data = saved.get(tardisId).orElse(null);
        if (data == null) return Optional.empty();

        // Pre-flight: refuse to wipe the interior if the referenced schematic is not
        // available; report it as a typed result instead.
        if (!com.garnelia.gallifreyslegacy.dimension.TardisDimensionHelper
                .schematicAvailable(server.overworld(), def.structure())) {
            // The result reports a door count of 0 and the missing structure. It returns before
            // the data is modified, so the stored interior type stays the old one.
            return Optional.of(new InteriorPopulateResult(
                    InteriorPopulateOutcome.SCHEMATIC_MISSING,
                    0,
                    def.structure()));
        }

        // The old type is captured before it is overwritten so that the event can report it.
        final ResourceLocation previous = data.interiorType();
        // The new type is stored and marked dirty before the rebuild. If the interior cannot be
        // ensured, the method returns empty with the new type still saved and without an event.
        data.setInteriorType(interiorType);
        saved.setDirty();

        final Optional<InteriorPopulateResult> result =
                rebuildInteriorInternal(server, saved, data);
        if (result.isEmpty()) return Optional.empty(); // interior could not be ensured
        // The event is posted only when the rebuild produced a result, including non-successful
        // outcomes other than the pre-flight SCHEMATIC_MISSING case.
        NeoForge.EVENT_BUS.post(new TardisInteriorRebuiltEvent(
                server, ApiInternals.wrap(data), previous, interiorType));
        return result;
    }

    /**
     * @deprecated use {@link #setInterior} which returns a typed
     *             {@code InteriorPopulateResult}.
     */
    @Deprecated
    @ApiStatus.Internal
    public static Optional<TardisDimensionHelper.PopulateResult> setInteriorLegacy(
            final MinecraftServer server,
            final UUID tardisId,
            final ResourceLocation interiorType) {
        // Each new outcome is mapped onto the legacy enum, and FAILED is reported as
        // SCHEMATIC_MISSING. For example, a pre-flight miss becomes a legacy SCHEMATIC_MISSING
        // with door count 0 and the same structure id.
        return setInterior(server, tardisId, interiorType).map(r -> {
            final TardisDimensionHelper.PopulateOutcome outcome = switch (r.outcome()) {
                case SCHEMATIC -> TardisDimensionHelper.PopulateOutcome.SCHEMATIC;
                case SCHEMATIC_MISSING -> TardisDimensionHelper.PopulateOutcome.SCHEMATIC_MISSING;
                case SCHEMATIC_NO_INSERTER -> TardisDimensionHelper.PopulateOutcome.SCHEMATIC_NO_INSERTER;
                case FAILED -> TardisDimensionHelper.PopulateOutcome.SCHEMATIC_MISSING;
            };
            return new TardisDimensionHelper.PopulateResult(outcome, r.doorCount(), r.structure());
        });
    }

    /**
     * Unified lock/unlock setter. Returns the new locked state on success, empty when the
     * access call did not succeed.
     */
    public static Optional<Boolean> setLocked(final MinecraftServer server, final UUID tardisId, final boolean locked) {
        // Any failed access call collapses to an empty Optional, so callers cannot tell which kind
        // of failure occurred.
        final ApiResult<Boolean> r = TardisAccessApi.setLocked(server, tardisId, locked);
        if (!r.isOk()) return Optional.empty();
        // The access call reports the previous flag; on success the new state is the one asked for.
        return Optional.of(locked);
    }

    /**
     * Any-door already-open predicate — true if either exterior or interior has any open
     * half.
     */
    public static boolean areAnyDoorsOpen(final MinecraftServer server, final UUID tardisId) {
        // Forwards to the portal API, which inspects both the exterior and the interior door
        // states.
        return TardisPortalApi.areAnyDoorsOpen(server, tardisId);
    }

    /**
     * Shut every door half on this TARDIS via
     * {@link com.garnelia.gallifreyslegacy.api.portal.TardisPortalApi#closeAllDoors}.
     */
    public static void closeAllDoors(final MinecraftServer server, final UUID tardisId) {
        // This public overload leaves the lookup and the gating to the portal API.
        TardisPortalApi.closeAllDoors(server, tardisId);
    }

    /**
     * Deprecated overload kept for legacy callers that already have the {@link TardisData}
     * in hand. New code should always prefer {@link #closeAllDoors(MinecraftServer, UUID)}.
     *
     * @deprecated use {@link #closeAllDoors(MinecraftServer, UUID)}.
     */
    @Deprecated
    @ApiStatus.Internal
    public static void closeAllDoors(final MinecraftServer server, final TardisData data) {
        // The boolean from the internal method is discarded, so a cancelled close is not visible
        // to callers of this overload.
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(data, "data");
        closeAllDoorsInternal(server, data);
    }

    /**
     * Internal close-all implementation. Goes through the door-toggle gate via
     * {@link com.garnelia.gallifreyslegacy.api.portal.TardisPortalApi#gateDoorToggle}.
     *
     * @return false when the door-toggle gate cancelled the close-all.
     */
    @ApiStatus.Internal
    public static boolean closeAllDoorsInternal(final MinecraftServer server, final TardisData data) {
        // ensureInterior may return null. Each interior-side step below checks for that, so the
        // exterior can still close without an interior level.
        final TardisSavedData saved = TardisSavedData.get(server.overworld());
        final ServerLevel interior = saved.ensureInterior(server.overworld(), data);
        final BlockPos intPos = data.interiorDoorPos();
        // When the exterior is placed, the exterior block's state is the one that is checked and
        // closed. The interior-only branch runs only when the exterior dimension or position is
        // unset.
        if (data.exteriorDimension() != null && data.exteriorPos() != null) {
            final ServerLevel exterior = server.getLevel(data.exteriorDimension());
            if (exterior != null) {
                // If the block is not an exterior or no door half is open, no gate runs and the
                // method still returns true.
                final BlockState state = exterior.getBlockState(data.exteriorPos());
                if (state.getBlock() instanceof TardisExteriorBlock
                        && TardisExteriorBlock.anyDoorOpen(state)) {
                    // The gate is asked about closing both leaves. A result that is empty or true
                    // means a listener cancelled the close. For example, Optional.of(false) lets
                    // the close proceed, while Optional.empty() stops it.
                    final java.util.Optional<Boolean> gated = TardisPortalApi.gateDoorToggle(
                            server, data.id(), com.garnelia.gallifreyslegacy.api.portal.DoorLeaf.BOTH,
                            false);
                    if (gated.isEmpty() || gated.get()) {
                        // Cancelled — bail.
                        return false;
                    }
                    // Gate passed — consume both leaves' door cooldowns before closing.
                    if (exterior.getBlockEntity(data.exteriorPos())
                            instanceof TardisExteriorBlockEntity extBe) {
                        // Both leaves' cooldowns are consumed, and whether each consumption
                        // succeeded is ignored, so the close proceeds regardless.
                        extBe.tryConsumeDoorCooldown(TardisDoorPicker.DoorSide.LEFT);
                        extBe.tryConsumeDoorCooldown(TardisDoorPicker.DoorSide.RIGHT);
                    }
                    // Both halves are cleared on a copy of the current state. Other properties
                    // such as facing are kept.
                    final BlockState closed = state
                            .setValue(TardisExteriorBlock.OPEN_LEFT, false)
                            .setValue(TardisExteriorBlock.OPEN_RIGHT, false);
                    // Flag 3 makes setBlock notify neighbours and send the change to clients. The
                    // explicit sendBlockUpdated then pushes the old and new state pair to clients
                    // again.
                    exterior.setBlock(data.exteriorPos(), closed, 3);
                    exterior.sendBlockUpdated(data.exteriorPos(), state, closed, 3);
                    // The door sound plays at the exterior position with the closing flag and uses
                    // the TARDIS data for its sound selection.
                    TardisExteriorBlockEntity.playDoorSound(exterior, data.exteriorPos(), false, data);
                    if (interior != null && intPos != null
                            && interior.getBlockEntity(intPos)
                                    instanceof com.garnelia.gallifreyslegacy.blockentity
                                            .TardisInteriorDoorBlockEntity intBe) {
                        // The interior door block entity copies the closed exterior state so that
                        // both sides of the doorway agree.
                        intBe.mirrorExteriorState(closed);
                    }
                    if (interior != null) {
                        // Closing the portal is scheduled only when an interior level exists,
                        // because the call needs both levels.
                        com.garnelia.gallifreyslegacy.portal.TardisPortalManager
                                .scheduleClose(exterior, interior, data, 12);
                    }
                    // Listeners are told after the block changes, with both leaves and the closed
                    // flag, which matches the gate request above.
                    com.garnelia.gallifreyslegacy.api.portal.TardisPortalApi.notifyDoorToggled(
                            server, data.id(),
                            com.garnelia.gallifreyslegacy.api.portal.DoorLeaf.BOTH, false);
                }
            }
        } else if (interior != null && intPos != null) {
            // A TARDIS without a placed exterior still has its interior door closed through this
            // branch.
            final BlockState intState = interior.getBlockState(intPos);
            if (intState.getBlock() instanceof com.garnelia.gallifreyslegacy.block
                    .TardisInteriorDoorBlock && TardisExteriorBlock.anyDoorOpen(intState)) {
                final java.util.Optional<Boolean> gated = TardisPortalApi.gateDoorToggle(
                        server, data.id(), com.garnelia.gallifreyslegacy.api.portal.DoorLeaf.BOTH,
                        false);
                // The gate has the same meaning as on the exterior path. This branch consumes no
                // cooldowns, sends no extra block update and schedules no portal close.
                if (gated.isEmpty() || gated.get()) return false;
                final BlockState closed = intState
                        .setValue(TardisInteriorDoorBlock.OPEN_LEFT, false)
                        .setValue(TardisInteriorDoorBlock.OPEN_RIGHT, false);
                // Flag 3 both notifies neighbours and syncs the closed state to clients.
                interior.setBlock(intPos, closed, 3);
                TardisExteriorBlockEntity.playDoorSound(interior, intPos, false, data);
                com.garnelia.gallifreyslegacy.api.portal.TardisPortalApi.notifyDoorToggled(
                        server, data.id(),
                        com.garnelia.gallifreyslegacy.api.portal.DoorLeaf.BOTH, false);
            }
        }
        // True means either the doors were closed or there was nothing open to close. Only a
        // cancelled gate returns false.
        return true;
    }

    // ---- Access wrappers ----

    public static boolean setName(final MinecraftServer server, final UUID tardisId, final @Nullable String name) {
        // A null name is passed through to the access API. Success is reported as the result's
        // isOk.
        return TardisAccessApi.setName(server, tardisId, name).isOk();
    }

    public static boolean setColor(final MinecraftServer server, final UUID tardisId, final int color) {
        // The colour integer is forwarded as given, without range checks here.
        return TardisAccessApi.setColor(server, tardisId, color).isOk();
    }

    public static boolean grantAccess(final MinecraftServer server, final UUID tardisId, final UUID playerUuid) {
        // orElse(false) turns a failed access call into false, and otherwise returns the Boolean
        // the call produced.
        return TardisAccessApi.grantAccess(server, tardisId, playerUuid).orElse(false);
    }

    public static boolean grantAccess(final MinecraftServer server,
                                      final UUID tardisId,
                                      final UUID playerUuid,
                                      final KeyRole role) {
        // This is the same reduction as above, for the overload that assigns a specific key role.
        return TardisAccessApi.grantAccess(server, tardisId, playerUuid, role).orElse(false);
    }

    public static boolean revokeAccess(final MinecraftServer server, final UUID tardisId, final UUID playerUuid) {
        // A failed revoke and a revoke that reports false both yield false.
        return TardisAccessApi.revokeAccess(server, tardisId, playerUuid).orElse(false);
    }

    public static Optional<ItemStack> createKey(final MinecraftServer server,
                                                final UUID tardisId,
                                                final UUID issuedTo,
                                                final String issuedToName) {
        // The Optional from the access API is returned as is, and an empty one means no key was
        // made.
        return TardisAccessApi.createKey(server, tardisId, issuedTo, issuedToName);
    }

    public static Optional<ItemStack> mintKey(final MinecraftServer server,
                                              final UUID tardisId,
                                              final KeyRole role,
                                              final UUID issuedTo,
                                              final String issuedToName) {
        // mintKey differs from createKey only by taking an explicit role and forwarding it.
        return TardisAccessApi.mintKey(server, tardisId, role, issuedTo, issuedToName);
    }

    public static boolean revokeKey(final MinecraftServer server, final UUID tardisId, final UUID keyId) {
        // A failed call and a false result both come back as false.
        return TardisAccessApi.revokeKey(server, tardisId, keyId).orElse(false);
    }

    public static Optional<ItemStack> rekey(final MinecraftServer server,
                                            final UUID tardisId,
                                            final @Nullable ServerPlayer runner) {
        // A failure and a successful result carrying no stack both end in an empty Optional.
        final ApiResult<ItemStack> r = TardisAccessApi.rekey(server, tardisId, runner);
        if (!r.isOk()) return Optional.empty();
        return Optional.ofNullable(r.orElse(null));
    }

    public static boolean transferOwner(final MinecraftServer server,
                                        final UUID tardisId,
                                        final ServerPlayer newOwner) {
        // Only the ok flag of the transfer is kept.
        return TardisAccessApi.transferOwner(server, tardisId, newOwner).isOk();
    }

    // ---- Helpers ----

    public static Optional<InteriorPopulateResult> rebuildInterior(
            final MinecraftServer server,
            final UUID tardisId) {
        // Rebuilding keeps the current interior type, so no registry or schematic pre-flight check
        // runs here, unlike in setInterior.
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(tardisId, "tardisId");
        final TardisSavedData saved = TardisSavedData.get(server.overworld());
        final TardisData data = saved.get(tardisId).orElse(null);
        if (data == null) return Optional.empty();
        // The type is read before the rebuild and used as both the previous and the new value of
        // the event.
        final ResourceLocation type = data.interiorType();
        final Optional<InteriorPopulateResult> result =
                rebuildInteriorInternal(server, saved, data);
        // An interior that cannot be ensured yields empty with no event. Any populate outcome,
        // successful or not, fires the event.
        if (result.isEmpty()) return Optional.empty();
        NeoForge.EVENT_BUS.post(new TardisInteriorRebuiltEvent(server, ApiInternals.wrap(data), type, type));
        return result;
    }

    /**
     * Returns the same handle that ApiInternals.wrap produces for the query methods.
     */
    @ApiStatus.Internal
    public static TardisHandle wrap(final MinecraftServer server, final TardisData data) {
        // The server parameter is unused.
        return ApiInternals.wrap(data);
    }

    /**
     * Ensures the interior level, repopulates it from the data, marks the saved data dirty,
     * refreshes linked portals and converts the result through ApiBridges. It returns empty only
     * when no interior level could be ensured.
     */
    private static Optional<InteriorPopulateResult>
            rebuildInteriorInternal(final MinecraftServer server,
                                     final TardisSavedData saved,
                                     final TardisData data) {
        final ServerLevel interior = saved.ensureInterior(server.overworld(), data);
        if (interior == null) {
            TardisMod.LOGGER.warn("TardisApi.rebuildInterior: could not ensure interior for TARDIS {}", data.id());
            return Optional.empty();
        }
        final TardisDimensionHelper.PopulateResult result =
                TardisDimensionHelper.repopulateInterior(interior, data);
        // The dirty mark is set after every repopulation, whatever the populate outcome.
        saved.setDirty();
        // Linked portals are refreshed after the repopulation so that they reflect the rebuilt
        // interior.
        TardisPortalManager.refreshPortalsIfLinked(server, data);
        return Optional.of(ApiBridges.interiorResult(result));
    }

    /**
     * Push a new façade onto the live exterior BlockEntity and rebuild the exterior and
     * interior door proxies.
     */
    private static void refreshExteriorBe(final MinecraftServer server, final TardisData data) {
        // An unset or unloaded exterior returns early, and that early return also skips the
        // interior proxy rebuild at the end of this method.
        final ResourceKey<Level> dim = data.exteriorDimension();
        final BlockPos pos = data.exteriorPos();
        if (dim == null || pos == null) return;
        final ServerLevel ext = server.getLevel(dim);
        if (ext == null) return;
        final BlockState state = ext.getBlockState(pos);
        final net.minecraft.world.level.block.entity.BlockEntity be = ext.getBlockEntity(pos);
        // A TARDIS exterior block entity receives the new type. Any other block entity at the
        // position is only marked changed and resent.
        if (be instanceof TardisExteriorBlockEntity extBe) {
            extBe.applySyncedExteriorType(data.exteriorType());
            extBe.setChanged();
            // Passing the same state as both old and new makes clients refresh the block at this
            // position without any state change.
            ext.sendBlockUpdated(pos, state, state, 3);
        } else if (be != null) {
            be.setChanged();
            ext.sendBlockUpdated(pos, state, state, 3);
        }
        // Proxies are rebuilt only for an exterior block that has FACING. DIAGONAL is read
        // alongside it and is expected to be present whenever FACING is.
        if (state.getBlock() instanceof TardisExteriorBlock && state.hasProperty(TardisExteriorBlock.FACING)) {
            TardisDoorProxyBlock.rebuildProxies(
                    ext,
                    pos,
                    state.getValue(TardisExteriorBlock.FACING),
                    state.getValue(TardisExteriorBlock.DIAGONAL),
                    data.exteriorType());
        }
        // The interior door's proxies are rebuilt from the same updated exterior type so that they
        // stay matched to the façade.
        rebuildInteriorDoorProxies(server, data);
    }

    /**
     * Returns without action when the interior dimension, door position or loaded level is
     * missing.
     */
    private static void rebuildInteriorDoorProxies(final MinecraftServer server, final TardisData data) {
        final ResourceKey<Level> dim = data.interiorDimension();
        final BlockPos pos = data.interiorDoorPos();
        if (dim == null || pos == null) return;
        final ServerLevel interior = server.getLevel(dim);
        if (interior == null) return;
        final BlockState state = interior.getBlockState(pos);
        // A block at the stored position that is not an interior door with FACING is left alone.
        if (!(state.getBlock() instanceof TardisInteriorDoorBlock)
                || !state.hasProperty(TardisInteriorDoorBlock.FACING)) {
            return;
        }
        final ResourceLocation variant;
        // With a block entity present, the variant comes from the entity after it receives the new
        // exterior type. Without one, the variant is composed from the door's geo type and the
        // exterior type.
        if (interior.getBlockEntity(pos) instanceof TardisInteriorDoorBlockEntity be) {
            be.setExteriorType(data.exteriorType());
            interior.sendBlockUpdated(pos, state, state, 3);
            variant = be.geoVariant();
        } else {
            variant = TardisDoorsGeoComposer.interiorVariantId(TardisInteriorDoorBlock.geoType(), data.exteriorType());
        }
        // The proxies are rebuilt around the door position using its facing and the chosen
        // variant.
        TardisDoorProxyBlock.rebuildProxies(interior, pos, state.getValue(TardisInteriorDoorBlock.FACING), variant);
    }
}
