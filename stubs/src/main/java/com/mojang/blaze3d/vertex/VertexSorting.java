// Stand-in for Minecraft's VertexSorting: only the members this mod calls.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {};
}
