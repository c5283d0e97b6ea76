/*
 * Block item for the door inserter that routes placement through
 * TardisExteriorBlockItem.adjustPlaceContext, so a click is shifted to the same anchor above its
 * supporting block before normal BlockItem placement runs.
 */
package com.garnelia.gallifreyslegacy.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

/** Same placement alignment as {@link TardisExteriorBlockItem} for the door inserter. */
public class TardisDoorInserterBlockItem extends BlockItem {

    public TardisDoorInserterBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        return super.place(TardisExteriorBlockItem.adjustPlaceContext(context));
    }
}
