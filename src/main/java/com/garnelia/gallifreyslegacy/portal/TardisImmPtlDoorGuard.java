/*
 * Decides, for a server-side block use, whether a hit on a TARDIS door shell should be refused.
 * The decision depends on which dimension the player stands in and which doorway portal their look
 * ray passes through. The public entry drops null input and hands off to one ordered chain.
 * Same-dimension door panel hits are allowed first, then non-shell hits, and only after that are
 * the portal-look cases checked. Each shell test resolves door proxy blocks to their owning door
 * position through TardisDoorProxyBlock.ownerDoorPos before inspecting the block or block entity
 * there. Any case the chain does not recognise ends in false, so the use proceeds.
 */
package com.garnelia.gallifreyslegacy.portal;

import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Decides whether a server-side block use on a TARDIS doorway shell should be blocked while the player
 * looks through one of the doorway portals.
 */
public final class TardisImmPtlDoorGuard {

    private TardisImmPtlDoorGuard() {}

    public static void register() {}

    /**
     * Entry point where true means refuse the use; with no hit or no player there is nothing to
     * judge, so the use is allowed.
     */
    public static boolean shouldBlockDoorUse(ServerLevel level, ServerPlayer player, BlockHitResult hit) {
        if (hit == null || player == null) {
            return false;
        }
        return shouldBlockDoorUseInner(level, player, hit);
    }

    /**
     * The first matching case decides. Example: a player standing in the interior looks through
     * the main exterior doorway portal and clicks the exterior block at data.exteriorPos(). The
     * same-dimension checks are skipped and the shell check passes, so the chain ends at
     * isWorldExteriorShellTarget, which returns true and blocks.
     */
    private static boolean shouldBlockDoorUseInner(ServerLevel level, ServerPlayer player, BlockHitResult hit) {
        // The player's own level can differ from the hit's level, and several checks below depend
        // on which case holds.
        ServerLevel standing = player.serverLevel();
        if (standing.dimension().equals(level.dimension())) {
            // A door panel hit in the player's own dimension is a plain toggle and is never
            // blocked, whatever portal the look ray also crosses.
            if (isAllowedLocalExteriorDoorUse(standing, level, player, hit)) {
                return false;
            }
            if (interiorDoorPanelToggleResolved(level, player, hit)) {
                return false;
            }
        }
        // Resolved once here and reused by the cross-dimension toggle case below.
        var toggleLook = TardisPortalManager.doorwayPortalOnLookRay(standing, player);
        // Blocks that are not part of any door shell fall outside this guard, so their use always
        // proceeds.
        if (!isTardisDoorwayShellHit(level, hit)) {
            return false;
        }

        // Using the interior door stack from another dimension through a door-toggle portal that
        // resolved TARDIS data is allowed, so the toggle works across the portal.
        if (standing.dimension() != level.dimension()
                && TardisPortalManager.isDoorTogglePortalLook(toggleLook)
                && toggleLook.data() != null
                && isInteriorDoorStackHit(level, hit)) {
            return false;
        }

        // While the player looks through the interior traverse portal, only misuse of the interior door stack is blocked.
        if (TardisPortalManager.playerLookTargetsInteriorTraversePortal(standing, player)
                && !TardisPortalManager.playerLookTargetsDoorTogglePortal(player)) {
            // Returns at once, so the main exterior portal case below is never reached while this
            // look holds.
            return isTraversePortalPlaneDoorMisuse(standing, level, player, hit);
        }

        // The exterior shell is only protected when the look goes through the main exterior
        // doorway portal.
        if (TardisPortalManager.playerLookTargetsMainExteriorDoorwayPortal(standing, player)) {
            // A second ray lookup, read here for its TARDIS data and exterior dimension.
            TardisPortalManager.DoorwayPortalLook look =
                    TardisPortalManager.doorwayPortalOnLookRay(standing, player);
            if (look != null && look.data() != null && look.data().exteriorDimension() != null) {
                // A player already standing in the exterior dimension reaches the shell directly,
                // so nothing is blocked.
                if (standing.dimension().equals(look.data().exteriorDimension())) {
                    return false;
                }
                // Refuses the use only when the hit is the recorded, non-vestibule exterior of
                // this TARDIS.
                return isWorldExteriorShellTarget(level, hit, look.data());
            }
            // Look is on the doorway portal plane but cannot resolve TARDIS data — do not block vanilla use.
            return false;
        }
        return false;
    }

    /**
     * Blocks use of the interior door stack unless the hit resolves to one of its door panels.
     */
    private static boolean isTraversePortalPlaneDoorMisuse(
            ServerLevel standing,
            ServerLevel hitLevel,
            ServerPlayer player,
            BlockHitResult hit) {
        if (!isInteriorDoorStackHit(hitLevel, hit)) {
            return false;
        }
        // Panel hits still toggle the door; any other hit on the stack is refused.
        return !interiorDoorPanelToggleResolved(hitLevel, player, hit);
    }

    /**
     * Counts as shell any interior door stack, any exterior block entity including vestibules, and
     * any door proxy block whatever its owner.
     */
    private static boolean isTardisDoorwayShellHit(ServerLevel level, BlockHitResult hit) {
        if (isInteriorDoorStackHit(level, hit)) {
            return true;
        }
        BlockPos pos = hit.getBlockPos();
        if (level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity) {
            return true;
        }
        if (level.getBlockEntity(pos) instanceof TardisInteriorDoorBlockEntity) {
            return true;
        }
        return level.getBlockState(pos).getBlock() instanceof TardisDoorProxyBlock;
    }

    /**
     * Allows a door panel hit on an exterior shell when the player stands in the same dimension as
     * the block.
     */
    private static boolean isAllowedLocalExteriorDoorUse(
            ServerLevel standing, ServerLevel level, ServerPlayer player, BlockHitResult hit) {
        if (!standing.dimension().equals(level.dimension())) {
            return false;
        }
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        BlockPos ownerPos;
        BlockState ownerState;
        // A proxy is judged by its owning door, and that owner must still be an exterior block
        // below.
        if (state.getBlock() instanceof TardisDoorProxyBlock) {
            ownerPos = TardisDoorProxyBlock.ownerDoorPos(pos, state);
            ownerState = level.getBlockState(ownerPos);
        } else if (level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity ext && !ext.isVestibule()) {
            ownerPos = pos;
            ownerState = state;
        } else {
            return false;
        }
        if (!(ownerState.getBlock() instanceof TardisExteriorBlock)) {
            return false;
        }
        return TardisExteriorBlock.isDoorPanelHit(ownerState, level, ownerPos, player, hit, true);
    }

    /** True when the hit resolves to a panel of a TARDIS interior door. */
    private static boolean interiorDoorPanelToggleResolved(
            ServerLevel level, ServerPlayer player, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        BlockPos doorPos = pos;
        // Proxy hits are redirected to the owner door, so every block that points to the same door
        // resolves the same way.
        if (state.getBlock() instanceof TardisDoorProxyBlock) {
            doorPos = TardisDoorProxyBlock.ownerDoorPos(pos, state);
            state = level.getBlockState(doorPos);
        }
        if (!(state.getBlock() instanceof TardisInteriorDoorBlock)) {
            return false;
        }
        // A non-null result from the resolver means the hit lands on a toggleable panel.
        return TardisInteriorDoorBlock.resolveInteriorDoorPanelHit(state, level, doorPos, player) != null;
    }

    /**
     * Recognises the interior door block entity itself or a proxy whose owner holds one; a proxy
     * owned by an exterior yields false.
     */
    private static boolean isInteriorDoorStackHit(ServerLevel level, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        if (level.getBlockEntity(pos) instanceof TardisInteriorDoorBlockEntity) {
            return true;
        }
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof TardisDoorProxyBlock) {
            BlockPos owner = TardisDoorProxyBlock.ownerDoorPos(pos, state);
            return level.getBlockEntity(owner) instanceof TardisInteriorDoorBlockEntity;
        }
        return false;
    }

    /**
     * Matches only the exterior recorded in this TARDIS's data. A shell of another TARDIS, a
     * vestibule exterior, or data with no exterior position all return false.
     */
    private static boolean isWorldExteriorShellTarget(ServerLevel level, BlockHitResult hit, TardisData data) {
        BlockPos ext = data.exteriorPos();
        if (ext == null) {
            return false;
        }
        if (hit.getBlockPos().equals(ext)) {
            return level.getBlockEntity(ext) instanceof TardisExteriorBlockEntity be && !be.isVestibule();
        }
        BlockState state = level.getBlockState(hit.getBlockPos());
        // A proxy counts only if its owner is that same exterior position.
        if (state.getBlock() instanceof TardisDoorProxyBlock) {
            BlockPos owner = TardisDoorProxyBlock.ownerDoorPos(hit.getBlockPos(), state);
            return owner.equals(ext)
                    && level.getBlockEntity(owner) instanceof TardisExteriorBlockEntity be
                    && !be.isVestibule();
        }
        return false;
    }

    /**
     * Maps the hit to a TARDIS id, then reads that TARDIS from saved data held on the server's
     * overworld, whichever level the hit is in. An unknown id gives null.
     */
    @Nullable
    private static TardisData tardisDataForHit(ServerLevel level, BlockHitResult hit) {
        UUID id = tardisIdForHit(level, hit);
        if (id == null) {
            return null;
        }
        return TardisSavedData.get(level.getServer().overworld()).get(id).orElse(null);
    }

    /**
     * Checks for an exterior block entity, then an interior door block entity at the hit, then the
     * same two at a proxy's owner. Returns null when none applies.
     */
    @Nullable
    private static UUID tardisIdForHit(ServerLevel level, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        if (level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity ext) {
            return ext.tardisId();
        }
        if (level.getBlockEntity(pos) instanceof TardisInteriorDoorBlockEntity door) {
            return door.tardisId();
        }
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof TardisDoorProxyBlock) {
            BlockPos owner = TardisDoorProxyBlock.ownerDoorPos(pos, state);
            if (level.getBlockEntity(owner) instanceof TardisExteriorBlockEntity ext) {
                return ext.tardisId();
            }
            if (level.getBlockEntity(owner) instanceof TardisInteriorDoorBlockEntity door) {
                return door.tardisId();
            }
        }
        return null;
    }
}
