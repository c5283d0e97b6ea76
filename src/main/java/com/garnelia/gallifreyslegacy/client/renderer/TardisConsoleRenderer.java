/*
 * Draws the console block entity's GeckoLib model with a glow layer and a portal-occluder layer.
 * It widens the culling box so the model is still drawn where it extends past its own block.
 */
package com.garnelia.gallifreyslegacy.client.renderer;

import com.garnelia.gallifreyslegacy.blockentity.TardisConsoleBlockEntity;
import com.garnelia.gallifreyslegacy.client.model.TardisConsoleModel;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public class TardisConsoleRenderer extends GeoBlockRenderer<TardisConsoleBlockEntity> {
    public TardisConsoleRenderer(BlockEntityRendererProvider.Context context) {
        super(new TardisConsoleModel());
        this.addRenderLayer(new TardisAutoGlowingGeoLayer<>(this));
        this.addRenderLayer(new PortalOccluderLayer<>(this));
    }

    @Override
    public AABB getRenderBoundingBox(TardisConsoleBlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // For a console at (0,0,0), the box spans x and z from -1.6 to 2.6 and y from 0 to 3.4.
        // That is the unit block inflated 1.6 sideways, then stretched 2.4 upward only.
        return new AABB(pos).inflate(1.6, 0, 1.6).expandTowards(0, 2.4, 0);
    }
}
