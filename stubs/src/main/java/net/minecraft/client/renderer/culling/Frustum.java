// Stand-in for Minecraft's culling Frustum: only the members this mod calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
