/*
 * Places the exterior block at an anchor derived from the click, and only when a fresh placement
 * can be resolved. Both place and getPlacementState adjust the context, then wrap their work in
 * TardisExteriorGridOffset begin/end pairs for the aim and for the resolved placement. The finally
 * blocks end each pair even if placement throws. BlockItem.place calls the overridden
 * getPlacementState, so placementState runs nested inside placeWithClearance. In that nested call
 * it reuses the outer aim rather than opening a second one.
 */
package com.garnelia.gallifreyslegacy.item;

import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.model.TardisExteriorGridOffset;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * {@link TardisExteriorBlock} placement item.
 *
 * <p>The clicked position is adjusted to an anchor above the supporting block
 * (see {@link TardisExteriorShapes#placementSupportUnderClick}), and placement is
 * resolved through {@link TardisExteriorGridOffset} before the block is placed.</p>
 */
public class TardisExteriorBlockItem extends BlockItem {

    public TardisExteriorBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    protected @Nullable BlockState getPlacementState(BlockPlaceContext context) {
        return placementState(context, context.getClickLocation());
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        return placeWithClearance(context, context.getClickLocation());
    }

    /**
     * Places if a fresh placement can be resolved; otherwise notifies the player
     * and fails.
     */
    private InteractionResult placeWithClearance(BlockPlaceContext context, Vec3 aim) {
        // The adjusted context drives resolution and placement; the original is still used to find
        // the player to notify.
        BlockPlaceContext adjusted = adjustPlaceContext(context);
        // The aim is the raw click location, not the adjusted anchor position.
        TardisExteriorGridOffset.beginPlacementAim(aim);
        try {
            TardisExteriorGridOffset.ResolvedPlacement resolved =
                    TardisExteriorBlock.resolveFreshPlacement(adjusted);
            // Without a resolved placement, no block is placed and the player sees the blocked
            // message.
            if (resolved == null) {
                notifyPlacementBlocked(context.getPlayer());
                return InteractionResult.FAIL;
            }
            TardisExteriorGridOffset.beginFreshPlacement(resolved);
            try {
                // This calls getPlacementState again, re-entering placementState while this aim
                // and fresh placement are active.
                return super.place(adjusted);
            } finally {
                TardisExteriorGridOffset.endFreshPlacement();
            }
        } finally {
            TardisExteriorGridOffset.endPlacementAim();
        }
    }

    /**
     * Resolves the placed state. Returns {@code null} when no fresh placement
     * can be resolved. Only sets the placement aim if none is active yet.
     */
    private @Nullable BlockState placementState(BlockPlaceContext context, Vec3 aim) {
        BlockPlaceContext adjusted = adjustPlaceContext(context);
        // ownedAim is true only when no outer call set an aim; otherwise the aim from
        // placeWithClearance is reused and left for that call to end.
        boolean ownedAim = TardisExteriorGridOffset.placementAim() == null;
        if (ownedAim) {
            TardisExteriorGridOffset.beginPlacementAim(aim);
        }
        try {
            TardisExteriorGridOffset.ResolvedPlacement resolved =
                    TardisExteriorBlock.resolveFreshPlacement(adjusted);
            if (resolved == null) {
                // Returning a null state tells BlockItem that placement cannot happen.
                return null;
            }
            TardisExteriorGridOffset.beginFreshPlacement(resolved);
            try {
                return super.getPlacementState(adjusted);
            } finally {
                TardisExteriorGridOffset.endFreshPlacement();
            }
        } finally {
            // Ends only an aim this call began, so an outer placeWithClearance keeps its own aim.
            if (ownedAim) {
                TardisExteriorGridOffset.endPlacementAim();
            }
        }
    }

    /**
     * Non-player placement has no one to message, so nothing is shown.
     */
    private static void notifyPlacementBlocked(@Nullable Player player) {
        if (player == null) {
            return;
        }
        player.displayClientMessage(
                Component.translatable("gallifreys_legacy.message.exterior_grid.blocked")
                        .withStyle(ChatFormatting.RED),
                true);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("gallifreys_legacy.tooltip.exterior_grid.hint")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    public static BlockPlaceContext adjustPlaceContext(BlockPlaceContext context) {
        BlockPos clicked = context.getClickedPos();
        // Returns the supporting block under the click, or null when none is found.
        BlockPos support = TardisExteriorShapes.placementSupportUnderClick(
                context.getLevel(), clicked, context.getClickedFace());
        // Fallback: a replaceable but solid clicked block becomes the support itself, so the
        // exterior goes above it instead of replacing it.
        if (support == null && preservesCoverByPlacingAbove(context)) {
            support = clicked;
        }
        if (support == null) {
            return context;
        }
        BlockPos anchor = TardisExteriorShapes.placementAnchorAboveSupport(context.getLevel(), support);
        // When the anchor is already the clicked position, the original context is returned
        // untouched.
        if (anchor.equals(clicked)) {
            return context;
        }
        // Rebuilds the context at the anchor while keeping the clicked face.
        return BlockPlaceContext.at(context, anchor, context.getClickedFace());
    }

    /**
     * True when the clicked block would be replaced but is non-air with a collision
     * shape, so placement should go above it instead.
     */
    static boolean preservesCoverByPlacingAbove(BlockPlaceContext context) {
        // Only applies when the click would replace the clicked block itself rather than place
        // against it.
        if (!context.replacingClickedOnBlock()) {
            return false;
        }
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        // Air or a block with no collision shape, such as tall grass, returns false and is
        // replaced normally.
        return !state.isAir() && !state.getCollisionShape(level, pos).isEmpty();
    }
}
