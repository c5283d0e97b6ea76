// Stand-in for GeckoLib's RenderUtil: render clock and pose helpers (nothing is drawn here).
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;

public final class RenderUtil {
    private RenderUtil() {
    }

    /** The client render tick; no frames are rendered here, so it stays 0. */
    public static double getCurrentTick() {
        return 0;
    }

    public static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
    }

    public static void translateToPivotPoint(PoseStack poseStack, GeoCube cube) {
    }

    public static void rotateMatrixAroundCube(PoseStack poseStack, GeoCube cube) {
    }

    public static void translateAwayFromPivotPoint(PoseStack poseStack, GeoCube cube) {
    }

    public static Matrix4f invertAndMultiplyMatrices(Matrix4f baseMatrix, Matrix4f inputMatrix) {
        return new Matrix4f();
    }
}
