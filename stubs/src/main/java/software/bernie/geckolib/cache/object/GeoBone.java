// Stand-in for GeckoLib's GeoBone: a baked bone's pivot, pose values, cubes, children and flags.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

import software.bernie.geckolib.animation.state.BoneSnapshot;

public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private boolean hidden;
    private boolean childrenHidden;
    private boolean trackingMatrices;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private float positionX, positionY, positionZ;
    private float pivotX, pivotY, pivotZ;
    private float rotX, rotY, rotZ;
    private BoneSnapshot initialSnapshot;

    public GeoBone(GeoBone parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public GeoBone(GeoBone parent, String name, float pivotX, float pivotY, float pivotZ, float rotX, float rotY, float rotZ) {
        this(parent, name);
        this.pivotX = pivotX; this.pivotY = pivotY; this.pivotZ = pivotZ;
        this.rotX = rotX; this.rotY = rotY; this.rotZ = rotZ;
    }

    public String getName() { return name; }
    public GeoBone getParent() { return parent; }
    public List<GeoBone> getChildBones() { return children; }
    public List<GeoCube> getCubes() { return cubes; }

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; setChildrenHidden(hidden); }
    public boolean isHidingChildren() { return childrenHidden; }
    public void setChildrenHidden(boolean hideChildren) { this.childrenHidden = hideChildren; }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    /**
     * These setters only store the value; GeckoLib's also mark the rotation, position or scale as
     * changed.
     */
    public void setRotX(float value) { rotX = value; }
    public void setRotY(float value) { rotY = value; }
    public void updateRotation(float x, float y, float z) { rotX = x; rotY = y; rotZ = z; }

    public float getPosX() { return positionX; }
    public float getPosY() { return positionY; }
    public float getPosZ() { return positionZ; }
    public void setPosX(float value) { positionX = value; }
    public void setPosY(float value) { positionY = value; }
    public void setPosZ(float value) { positionZ = value; }
    public void updatePosition(float x, float y, float z) { positionX = x; positionY = y; positionZ = z; }

    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public void setScaleX(float value) { scaleX = value; }
    public void setScaleY(float value) { scaleY = value; }
    public void setScaleZ(float value) { scaleZ = value; }

    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }

    /** The rest pose, recorded once when the bone's model first becomes active; null before. */
    public BoneSnapshot getInitialSnapshot() { return initialSnapshot; }
    public void saveInitialSnapshot() { if (initialSnapshot == null) initialSnapshot = new BoneSnapshot(this); }

    /**
     * Always false here, as nothing sets the flag; GeckoLib lets a bone switch matrix tracking on.
     */
    public boolean isTrackingMatrices() { return trackingMatrices; }
    /**
     * The three matrix setters discard their argument here; GeckoLib's bone stores each matrix for
     * later lookup.
     */
    public void setModelSpaceMatrix(Matrix4f matrix) {}
    public void setLocalSpaceMatrix(Matrix4f matrix) {}
    public void setWorldSpaceMatrix(Matrix4f matrix) {}
}
