// Stand-in for Minecraft's BooleanOp: how two shapes are combined cell by cell.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp AND = (a, b) -> a && b;
    BooleanOp ONLY_FIRST = (a, b) -> a && !b;
    BooleanOp OR = (a, b) -> a || b;

    boolean apply(boolean a, boolean b);
}
