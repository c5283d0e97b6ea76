// Stand-in for Minecraft's EntityRenderDispatcher: only the members this mod calls. No light is sampled and nothing is drawn here.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
                                         PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {}

    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) { return 0; }
}
