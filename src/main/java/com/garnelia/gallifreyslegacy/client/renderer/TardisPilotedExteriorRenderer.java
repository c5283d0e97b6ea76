/*
 * Renders the piloted exterior entity by passing each render call to a
 * TardisFallingExteriorRenderer built from the same context, so piloted and falling shells draw
 * through one path. The override below bypasses the superclass's own render.
 */
package com.garnelia.gallifreyslegacy.client.renderer;

import com.garnelia.gallifreyslegacy.client.model.TardisFallingExteriorModel;
import com.garnelia.gallifreyslegacy.entity.TardisPilotedExteriorEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class TardisPilotedExteriorRenderer extends GeoEntityRenderer<TardisPilotedExteriorEntity> {

	private final TardisFallingExteriorRenderer delegate;

	public TardisPilotedExteriorRenderer(EntityRendererProvider.Context context) {
		super(context, (software.bernie.geckolib.model.GeoModel) new TardisFallingExteriorModel());
		this.delegate = new TardisFallingExteriorRenderer(context);
	}

	@Override
	public void render(
			TardisPilotedExteriorEntity entity,
			float entityYaw,
			float partialTick,
			PoseStack poseStack,
			MultiBufferSource bufferSource,
			int packedLight
	) {
		// The superclass render is never called here, so all drawing, including pose and buffer
		// use, comes from the delegate.
		delegate.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
	}
}
