// Stand-in for Simple Clouds' CloudsRenderPipeline: held and restored by this mod only.
package dev.nonamecrackers2.simpleclouds.client.renderer.pipeline;

public interface CloudsRenderPipeline {
}
