// Stand-in for Minecraft's VertexFormat: only the members this mod calls. Keeps its elements and their sizes.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<VertexFormatElement> elements;

    public VertexFormat(List<VertexFormatElement> elements) { this.elements = List.copyOf(elements); }

    public List<VertexFormatElement> getElements() { return elements; }
    public int getVertexSize() { int size = 0; for (VertexFormatElement e : elements) size += e.byteSize(); return size + (size % 4 == 0 ? 0 : 4 - size % 4); }

    public enum Mode { LINES, LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS }
}
