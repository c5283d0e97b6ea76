/*
 * Client-side tests that decide whether a crosshair hit on a TARDIS doorway block should give way
 * to the ImmPtl portal behind it. shouldPreferPortalOverLocalHit runs a chain of early exits, asks
 * clientLookTargetsSwungDoorPanel so that a hit on a swung door panel stays local, and finally
 * looks at the targeted block's door state. clientLookTargetsSwungDoorPanel uses
 * playerHoldsNonDoorItem to turn panel targeting off when either hand holds something other than a
 * TARDIS key. Every method reads the shared Minecraft instance.
 */
package com.garnelia.gallifreyslegacy.portal;

import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;
import com.garnelia.gallifreyslegacy.item.TardisKeyItem;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Client-side checks for TARDIS doorway hits when ImmPtl is installed. */
public final class TardisImmPtlClientCrossPortalHelper {

    public static final double DEFER_LOCAL_TARGET_DISTANCE = 23333.0;

    private TardisImmPtlClientCrossPortalHelper() {
    }

    /**
     * True when ImmPtl is installed, the crosshair is not on a swung door panel, a TARDIS doorway portal is
     * visible nearby, and the targeted block is an exterior with an open door, a doorway proxy that blocks the
     * cross-portal pick, or an interior door with an open leaf.
     */
    public static boolean shouldPreferPortalOverLocalHit() {
        if (!ImmersivePortalsIntegration.isLoaded()) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return false;
        }
        // Door panel hits win over the portal, so this runs before any portal or block-state test.
        if (clientLookTargetsSwungDoorPanel(mc)) {
            return false;
        }
        // Searches a radius of 16 around the player's block position; with no visible doorway
        // portal there, the local hit stands.
        if (!TardisPortalManager.hasVisibleTardisDoorwayPortalNearby(mc.level, mc.player.blockPosition(), 16)) {
            return false;
        }
        HitResult hit = mc.hitResult;
        // Misses and entity hits keep the local hit; only a block hit can be handed to the portal.
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
            return false;
        }
        BlockPos pos = blockHit.getBlockPos();
        BlockState state = mc.level.getBlockState(pos);
        // An exterior with either door open, for example left open and right closed, returns true;
        // a fully closed shell keeps the local hit.
        if (state.getBlock() instanceof TardisExteriorBlock) {
            return TardisExteriorBlock.anyDoorOpen(state);
        }
        if (state.getBlock() instanceof TardisDoorProxyBlock) {
            return TardisDoorProxyBlock.proxyBlocksCrossPortalPick(mc.level, pos, state);
        }
        if (state.getBlock() instanceof TardisInteriorDoorBlock) {
            return state.getValue(TardisInteriorDoorBlock.OPEN_LEFT)
                    || state.getValue(TardisInteriorDoorBlock.OPEN_RIGHT);
        }
        return false;
    }

    /**
     * True when the crosshair is on a swung (or nearby) TARDIS door panel block, unless the player holds
     * an item other than a TARDIS key.
     */
    public static boolean clientLookTargetsSwungDoorPanel(Minecraft mc) {
        if (mc.player == null || mc.level == null) {
            return false;
        }
        // With, say, a block in the offhand this returns false at once, so the player targets
        // doorway blocks normally; empty hands or a key keep the panel checks.
        if (playerHoldsNonDoorItem(mc)) {
            return false;
        }
        if (mc.hitResult instanceof BlockHitResult blockHit
                && blockHit.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = blockHit.getBlockPos();
            BlockState state = mc.level.getBlockState(pos);
            if (state.getBlock() instanceof TardisExteriorBlock) {
                if (TardisExteriorBlock.isDoorPanelHit(state, mc.level, pos, mc.player, blockHit, false)) {
                    return true;
                }
            } else if (state.getBlock() instanceof TardisInteriorDoorBlock) {
                if (TardisInteriorDoorBlock.resolveSwungInteriorDoorPanelHit(state, mc.level, pos, mc.player) != null) {
                    return true;
                }
            } else if (state.getBlock() instanceof TardisDoorProxyBlock) {
                // A proxy stands in for its owner door, so the panel test runs on the owner's
                // state and position, with the original hit.
                BlockPos owner = TardisDoorProxyBlock.ownerDoorPos(pos, state);
                BlockState ownerState = mc.level.getBlockState(owner);
                if (ownerState.getBlock() instanceof TardisExteriorBlock
                        && TardisExteriorBlock.isDoorPanelHit(ownerState, mc.level, owner, mc.player, blockHit, false)) {
                    return true;
                }
                if (ownerState.getBlock() instanceof TardisInteriorDoorBlock
                        && TardisInteriorDoorBlock.resolveSwungInteriorDoorPanelHit(ownerState, mc.level, owner, mc.player)
                        != null) {
                    return true;
                }
            }
        }
        // Reached when the hit is not a block or no branch matched, so a door panel near the
        // crosshair still counts.
        return TardisExteriorBlock.crosshairOnNearbyExteriorDoorPanel(mc.level, mc.player, false);
    }

    private static boolean playerHoldsNonDoorItem(Minecraft mc) {
        ItemStack main = mc.player.getMainHandItem();
        ItemStack off = mc.player.getOffhandItem();
        // An empty stack counts as no item, so only a non-empty, non-key stack in either hand
        // returns true.
        if (!main.isEmpty() && !(main.getItem() instanceof TardisKeyItem)) {
            return true;
        }
        if (!off.isEmpty() && !(off.getItem() instanceof TardisKeyItem)) {
            return true;
        }
        return false;
    }
}
