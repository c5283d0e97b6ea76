// Stand-in for Minecraft's StructurePlaceSettings.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    private BoundingBox boundingBox;

    public StructurePlaceSettings setMirror(Mirror m) { mirror = m; return this; }
    public StructurePlaceSettings setRotation(Rotation r) { rotation = r; return this; }
    /**
     * The flag is dropped here; Minecraft keeps it to decide whether entities are placed.
     */
    public StructurePlaceSettings setIgnoreEntities(boolean b) { return this; }
    public StructurePlaceSettings setBoundingBox(BoundingBox b) { boundingBox = b; return this; }
    public BoundingBox getBoundingBox() { return boundingBox; }
}
