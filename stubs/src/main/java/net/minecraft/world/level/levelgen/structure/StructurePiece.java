// Stand-in for Minecraft's StructurePiece: one part of a structure and its box.
package net.minecraft.world.level.levelgen.structure;

public abstract class StructurePiece {
    protected BoundingBox boundingBox;
    protected StructurePiece(BoundingBox box) { this.boundingBox = box; }
    public BoundingBox getBoundingBox() { return boundingBox; }
}
