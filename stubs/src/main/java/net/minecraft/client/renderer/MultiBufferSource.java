// Stand-in for Minecraft's MultiBufferSource: only the members this mod calls. Nothing is drawn here: a BufferSource
// hands out a consumer that drops every vertex.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer DROP = new VertexConsumer() {
            @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
            @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setUv1(int u, int v) { return this; }
            @Override public VertexConsumer setUv2(int u, int v) { return this; }
            @Override public VertexConsumer setNormal(float normalX, float normalY, float normalZ) { return this; }
        };

        @Override public VertexConsumer getBuffer(RenderType renderType) { return DROP; }
        public void endBatch() {}
        public void endBatch(RenderType renderType) {}
    }
}
