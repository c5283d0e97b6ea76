// Stand-in for Simple Clouds' CloudMeshGenerator: only the members this mod calls; meshes nothing.
package dev.nonamecrackers2.simpleclouds.client.mesh.generator;

public class CloudMeshGenerator {
    public void setCullDistance(float cullDistance) {
    }
}
