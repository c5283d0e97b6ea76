// Stand-in for Minecraft's VertexFormatElement: only the members this mod calls.
package com.mojang.blaze3d.vertex;

public record VertexFormatElement(Usage usage, int byteSize) {
    public enum Usage { POSITION, NORMAL, COLOR, UV, GENERIC }
}
