/*
 * Captures one frame's render pose for a piloted shell. The position is interpolated between the
 * last and current tick, with the grid shift added on X and Z. Yaw comes from facing and diagonal
 * plus spin, and roll and pitch come from the lean. of builds the snapshot, apply rotates a
 * PoseStack by it, and tilt gives the same lean to a vector that is already yawed.
 */
package com.garnelia.gallifreyslegacy.flight;

import com.garnelia.gallifreyslegacy.entity.TardisPilotedExteriorEntity;
import com.garnelia.gallifreyslegacy.model.TardisRotation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Vector3f;

public final class FlightShellPose {
    public final Vec3 pivot;
    public final float yaw;
    public final float spin;
    public final float roll;
    public final float pitch;

    private FlightShellPose(Vec3 pivot, float yaw, float spin, float roll, float pitch) {
        this.pivot = pivot;
        this.yaw = yaw;
        this.spin = spin;
        this.roll = roll;
        this.pitch = pitch;
    }

    public static FlightShellPose of(TardisPilotedExteriorEntity shell, float partialTick) {
        Direction facing = Direction.from2DDataValue(shell.getFacing());
        boolean diagonal = shell.isDiagonal();
        float spin = shell.renderSpin(partialTick);
        // Spin is folded into yaw before the lean is computed, so the lean is worked out against
        // the final heading.
        float yaw = TardisRotation.geoRenderYawDegrees(facing, diagonal) + spin;
        FlightShellLean lean = FlightShellLean.of(shell, yaw, partialTick);
        Vec3 shift = shell.gridShiftWorld();
        double x = Mth.lerp(partialTick, shell.xo, shell.getX()) + shift.x;
        // Y gets no grid shift; only X and Z are offset.
        double y = Mth.lerp(partialTick, shell.yo, shell.getY());
        double z = Mth.lerp(partialTick, shell.zo, shell.getZ()) + shift.z;
        return new FlightShellPose(new Vec3(x, y, z), yaw, spin, lean.roll, lean.pitch);
    }

    public void apply(PoseStack poseStack) {
        // Yaw goes first so the roll and pitch after it turn about the shell's own axes rather
        // than the world's.
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
    }

    public Vec3 tilt(Vec3 yawed) {
        float yawRad = (float) Math.toRadians(yaw);
        Matrix3f spin = new Matrix3f().rotateY(yawRad);
        Matrix3f undoYaw = new Matrix3f().rotateY(-yawRad);
        Matrix3f wobble = new Matrix3f()
                .rotateZ((float) Math.toRadians(roll))
                .rotateX((float) Math.toRadians(pitch));
        Vector3f v = new Vector3f((float) yawed.x, (float) yawed.y, (float) yawed.z);
        // The product is read right to left: v is turned back by yaw, leaned by roll and pitch,
        // then turned by yaw again, so the lean acts in the shell's frame.
        spin.mul(wobble).mul(undoYaw).transform(v);
        return new Vec3(v.x, v.y, v.z);
    }
}
