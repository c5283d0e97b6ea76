/*
 * Server-side door and portal operations for a TARDIS looked up by UUID, marked for removal. Query
 * methods read the exterior block state, its block entity and the interior door flags, and answer
 * false when the TARDIS is unplaced or its level is not loaded. Both door-changing paths run the
 * same gate: interceptors may deny or force the direction, hull repair blocks opening, and a
 * cancellable Pre event may cancel or alter it. gateDoorToggle stops after that gate. setDoorOpen
 * goes on to rewrite the exterior block, mirror the interior door, link or schedule the closing of
 * portals, and post the Post event.
 */
package com.garnelia.gallifreyslegacy.api.portal;

import com.garnelia.gallifreyslegacy.api.ApiResult;
import com.garnelia.gallifreyslegacy.api.TardisApi;
import com.garnelia.gallifreyslegacy.block.TardisDoorPicker;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.internal.ApiInternals;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.portal.TardisDoorSync;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.ApiStatus;

@Deprecated(forRemoval = true)
public final class TardisPortalApi {

    private TardisPortalApi() {}

    /**
     * True when the exterior shell or the interior door has an open leaf. Interior flags count
     * even when the block at the exterior position is no longer an exterior block.
     */
    public static boolean areAnyDoorsOpen(MinecraftServer server, UUID tardisId) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(tardisId, "tardisId");
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null || data.exteriorPos() == null || data.exteriorDimension() == null) return false;
        ServerLevel level = server.getLevel(data.exteriorDimension());
        if (level == null) return false;
        BlockState state = level.getBlockState(data.exteriorPos());
        boolean interiorOpen = TardisDoorSync.readInteriorDoorFlags(server, data).anyOpen();
        if (state.getBlock() instanceof TardisExteriorBlock) {
            // Without a stored exterior type only the block state is consulted; with one, the
            // type-aware check decides which leaves count.
            boolean shellOpen = data.exteriorType() == null
                    ? TardisExteriorBlock.anyDoorOpen(state)
                    : TardisExteriorBlock.anyDoorOpen(state, data.exteriorType());
            return shellOpen || interiorOpen;
        }
        return interiorOpen;
    }

    public static boolean portalsLinked(MinecraftServer server, UUID tardisId) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null || data.exteriorDimension() == null || data.exteriorPos() == null) return false;
        ServerLevel ext = server.getLevel(data.exteriorDimension());
        if (ext == null) return false;
        // The answer is the exterior block entity's synced flag; a position without that block
        // entity counts as unlinked.
        if (ext.getBlockEntity(data.exteriorPos()) instanceof TardisExteriorBlockEntity be) {
            return be.syncedPortalsLinked();
        }
        return false;
    }

    public static void refreshPortals(MinecraftServer server, UUID tardisId) {
        TardisData data = ApiInternals.data(server, tardisId);
        // Unknown ids are a silent no-op.
        if (data == null) return;
        TardisPortalManager.refreshPortalsIfLinked(server, data);
    }

    @ApiStatus.Internal
    public static void notifyPortalsLinked(MinecraftServer server, TardisData data, boolean linked) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new com.garnelia.gallifreyslegacy.api.event.TardisPortalsLinkedEvent(
                        server, ApiInternals.wrap(data), linked));
    }

    public static ApiResult<Void> closeAllDoors(MinecraftServer server, UUID tardisId) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(tardisId, "tardisId");
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        // A false return from closeAllDoorsInternal is reported as cancelled, not as failed.
        if (!TardisApi.closeAllDoorsInternal(server, data)) return ApiResult.cancelled();
        return ApiResult.ok();
    }

    /**
     * An empty Optional means the toggle must not happen. Otherwise it holds the final direction
     * (true means opening), which can differ from the request after interceptors and Pre
     * listeners. Nothing in the world is changed here, and no Post event is sent.
     */
    public static java.util.Optional<Boolean> gateDoorToggle(MinecraftServer server, UUID tardisId, DoorLeaf leaf, boolean opening) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return java.util.Optional.empty();
        com.garnelia.gallifreyslegacy.api.TardisHandle handle = ApiInternals.wrap(data);

        boolean open = opening;
        // Interceptors run in sequence, and each sees the direction left by the previous ones;
        // DENY stops at once. Example: a request to open, then a first FORCE_CLOSE, means the
        // second interceptor sees opening as false.
        for (com.garnelia.gallifreyslegacy.api.spi.DoorInteractionInterceptor interceptor
                : com.garnelia.gallifreyslegacy.api.spi.TardisExtensions.DOOR_INTERCEPTORS.extensions()) {
            var d = interceptor.intercept(server, handle, leaf, open);
            switch (d) {
                case DENY: return java.util.Optional.empty();
                case FORCE_OPEN: open = true; break;
                case FORCE_CLOSE: open = false; break;
                default: break;
            }
        }

        // Checked before the event so no Pre is posted for an open attempt during hull repair;
        // closing still passes.
        if (data.hull().repairing && open) return java.util.Optional.empty();

        var pre = new com.garnelia.gallifreyslegacy.api.event.TardisDoorToggleEvent.Pre(
                server, handle, leaf, open);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(pre);
        // Repair is checked again because a Pre listener can switch the request to opening.
        if (pre.isCanceled() || (data.hull().repairing && pre.isOpening())) return java.util.Optional.empty();
        return java.util.Optional.of(pre.isOpening());
    }

    /**
     * Follow-up for a door change the caller applied itself. It posts the Post event and resyncs
     * the exterior's powered state; unknown ids post nothing.
     */
    public static void notifyDoorToggled(MinecraftServer server, UUID tardisId,
                                          DoorLeaf leaf, boolean opening) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new com.garnelia.gallifreyslegacy.api.event.TardisDoorToggleEvent.Post(
                        server, ApiInternals.wrap(data), leaf, opening));
        TardisExteriorBlockEntity.syncPoweredState(server, data);
    }

    public static ApiResult<Void> setDoorOpen(MinecraftServer server, UUID tardisId,
                                              DoorLeaf leaf, boolean open) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(tardisId, "tardisId");
        Objects.requireNonNull(leaf, "leaf");
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        // An unplaced TARDIS, an unloaded exterior level, or a block that is not an exterior all
        // fail before any interceptor or event runs, so hooks only see changes that can be
        // applied.
        if (data.exteriorDimension() == null || data.exteriorPos() == null) {
            return ApiResult.failed("not_placed");
        }
        ServerLevel exterior = server.getLevel(data.exteriorDimension());
        if (exterior == null) return ApiResult.failed("dimension");
        BlockPos pos = data.exteriorPos();
        BlockState state = exterior.getBlockState(pos);
        if (!(state.getBlock() instanceof TardisExteriorBlock)) {
            return ApiResult.failed("no_exterior");
        }

        com.garnelia.gallifreyslegacy.api.TardisHandle handle = ApiInternals.wrap(data);
        boolean opening = open;
        for (com.garnelia.gallifreyslegacy.api.spi.DoorInteractionInterceptor interceptor
                : com.garnelia.gallifreyslegacy.api.spi.TardisExtensions.DOOR_INTERCEPTORS.extensions()) {
            var d = interceptor.intercept(server, handle, leaf, opening);
            switch (d) {
                case DENY: return ApiResult.cancelled("door_interceptor");
                case FORCE_OPEN: opening = true; break;
                case FORCE_CLOSE: opening = false; break;
                default: break;
            }
        }

        // Same rule as in gateDoorToggle: during hull repair, closing is allowed and opening is
        // cancelled.
        if (data.hull().repairing && opening) return ApiResult.cancelled();

        var pre = new com.garnelia.gallifreyslegacy.api.event.TardisDoorToggleEvent.Pre(
                server, handle, leaf, opening);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(pre);
        // Repair is checked again because a listener may have turned a close into an open.
        if (pre.isCanceled() || (data.hull().repairing && pre.isOpening())) {
            return ApiResult.cancelled();
        }
        // From here on the Pre event's direction drives the block state, sounds, portal handling
        // and the Post event.
        opening = pre.isOpening();

        BlockState updated = state;
        // Leaf presence comes from the exterior type, so a request for a leaf the shell lacks can
        // end up changing nothing.
        TardisExteriorShapes.DoorLeafPresence leaves = TardisExteriorShapes.doorLeafPresence(data.exteriorType());
        if (leaf == DoorLeaf.BOTH) {
            updated = TardisExteriorShapes.applyDoorOpenBoth(state, opening, leaves);
        } else if (leaf == DoorLeaf.LEFT) {
            updated = TardisExteriorShapes.applyDoorOpenLeaf(state, true, opening, leaves);
        } else if (leaf == DoorLeaf.RIGHT) {
            updated = TardisExteriorShapes.applyDoorOpenLeaf(state, false, opening, leaves);
        }
        updated = TardisExteriorShapes.normalizeAbsentDoorFlags(updated, leaves);
        // A request that changes no block state returns ok without cooldown, sound, portal work,
        // sync or Post event.
        if (updated.equals(state)) return ApiResult.ok();

        // Cooldown is consumed only for targeted leaves that exist. Its result is not checked, so
        // it never blocks the change.
        if (exterior.getBlockEntity(pos) instanceof TardisExteriorBlockEntity extBe) {
            if (leaves.left() && (leaf == DoorLeaf.LEFT || leaf == DoorLeaf.BOTH))
                extBe.tryConsumeDoorCooldown(TardisDoorPicker.DoorSide.LEFT);
            if (leaves.right() && (leaf == DoorLeaf.RIGHT || leaf == DoorLeaf.BOTH))
                extBe.tryConsumeDoorCooldown(TardisDoorPicker.DoorSide.RIGHT);
        }

        // Flag 3 is Minecraft's usual combination to update neighbours and send the change to
        // clients.
        exterior.setBlock(pos, updated, 3);
        TardisExteriorBlockEntity.playDoorSound(exterior, pos, opening, data);

        // The interior level is resolved through the overworld's saved data. If it is null, only
        // the exterior changes, and no portal is linked or closed.
        ServerLevel interior = TardisSavedData.get(server.overworld())
                .ensureInterior(server.overworld(), data);
        BlockPos intPos = data.interiorDoorPos();
        if (interior != null && intPos != null
                && interior.getBlockEntity(intPos) instanceof TardisInteriorDoorBlockEntity intBe) {
            intBe.mirrorExteriorState(updated);
            TardisExteriorBlockEntity.playDoorSound(interior, intPos, opening, data);
        }

        // Portals are touched only when the overall open state flips. For example, opening the
        // right leaf while the left is already open leaves the portals alone.
        boolean nowOpen = TardisExteriorBlock.anyDoorOpen(updated, data.exteriorType());
        boolean wasOpen = TardisExteriorBlock.anyDoorOpen(state, data.exteriorType());
        if (nowOpen != wasOpen) {
            Direction facing = updated.getValue(TardisExteriorBlock.FACING);
            boolean diagonal = updated.getValue(TardisExteriorBlock.DIAGONAL);
            if (nowOpen) {
                // If a pending close was cancelled, the existing link stays; otherwise a new link
                // is built.
                if (!TardisPortalManager.cancelScheduledClose(data.id()) && interior != null) {
                    TardisPortalManager.linkExteriorAndInterior(exterior, pos, facing, diagonal, interior, data, null);
                }
            } else if (interior != null) {
                // Closing is scheduled with a delay argument of 12 rather than unlinking at once,
                // so a reopen before it fires takes the cancel branch above.
                TardisPortalManager.scheduleClose(exterior, interior, data, 12);
            }
        }

        // Posted only after the block, the interior door and the portals are updated, and it
        // carries the final direction.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new com.garnelia.gallifreyslegacy.api.event.TardisDoorToggleEvent.Post(
                        server, handle, leaf, opening));
        TardisExteriorBlockEntity.syncPoweredState(server, data);
        return ApiResult.ok();
    }
}
