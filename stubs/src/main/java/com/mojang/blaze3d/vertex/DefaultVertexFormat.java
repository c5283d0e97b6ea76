// Stand-in for Minecraft's DefaultVertexFormat: only the members this mod calls.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.vertex.VertexFormatElement.Usage;

import java.util.List;

public class DefaultVertexFormat {
    /**
     * Its three UV entries carry no index here, unlike Minecraft's UV0, UV1 and UV2.
     */
    public static final VertexFormat NEW_ENTITY = new VertexFormat(List.of(new VertexFormatElement(Usage.POSITION, 12),
            new VertexFormatElement(Usage.COLOR, 4), new VertexFormatElement(Usage.UV, 8), new VertexFormatElement(Usage.UV, 4),
            new VertexFormatElement(Usage.UV, 4), new VertexFormatElement(Usage.NORMAL, 3)));
}
