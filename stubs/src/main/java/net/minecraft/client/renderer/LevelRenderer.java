// Stand-in for Minecraft's LevelRenderer: only the members this mod calls. There are no chunk meshes here: marking
// sections dirty and reloading do nothing, line boxes draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public class LevelRenderer {
    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, double minX, double minY, double minZ,
                                     double maxX, double maxY, double maxZ, float red, float green, float blue, float alpha) {}

    public void allChanged() {}
    public void setBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {}
    public void setSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ) {}
    public SectionRenderDispatcher getSectionRenderDispatcher() { return null; }
}
