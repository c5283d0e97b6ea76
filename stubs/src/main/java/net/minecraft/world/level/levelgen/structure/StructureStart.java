// Stand-in for Minecraft's StructureStart: a placed structure, its pieces and their box (INVALID_START has none).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, List.of());
    private final Structure structure;
    private final List<StructurePiece> pieces;

    public StructureStart(Structure structure, List<StructurePiece> pieces) { this.structure = structure; this.pieces = pieces; }
    public boolean isValid() { return !pieces.isEmpty(); }
    public Structure getStructure() { return structure; }
    public List<StructurePiece> getPieces() { return pieces; }
    public BoundingBox getBoundingBox() {
        BoundingBox b = null;
        for (StructurePiece p : pieces) {
            BoundingBox x = p.getBoundingBox();
            b = b == null ? new BoundingBox(x.minX(), x.minY(), x.minZ(), x.maxX(), x.maxY(), x.maxZ())
                    : new BoundingBox(Math.min(b.minX(), x.minX()), Math.min(b.minY(), x.minY()), Math.min(b.minZ(), x.minZ()), Math.max(b.maxX(), x.maxX()), Math.max(b.maxY(), x.maxY()), Math.max(b.maxZ(), x.maxZ()));
        }
        // With no pieces this gives a one-block box at the origin, where Minecraft throws.
        return b == null ? new BoundingBox(0, 0, 0, 0, 0, 0) : b;
    }
}
