// Stand-in for Simple Clouds' SimpleCloudsRenderer: only the members this mod calls, plus the fields its accessor reaches by name; draws nothing.
package dev.nonamecrackers2.simpleclouds.client.renderer;

import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.CloudsRenderPipeline;

import net.minecraft.client.renderer.culling.Frustum;

public class SimpleCloudsRenderer {
    private float fogStart;
    private float fogEnd;
    private Frustum cullFrustum;
    private CloudsRenderPipeline renderPipelineThisPass;

    public CloudMeshGenerator getMeshGenerator() {
        return null;
    }
}
