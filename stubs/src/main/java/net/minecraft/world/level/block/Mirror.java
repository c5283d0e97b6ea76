// Stand-in for Minecraft's Mirror.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Rotation getRotation(net.minecraft.core.Direction d) {
        boolean flip = this == LEFT_RIGHT ? d.getAxis() == net.minecraft.core.Direction.Axis.Z : this == FRONT_BACK && d.getAxis() == net.minecraft.core.Direction.Axis.X;
        return flip ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
