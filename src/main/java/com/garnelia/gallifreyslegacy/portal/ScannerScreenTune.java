package com.garnelia.gallifreyslegacy.portal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/**
 * Scanner-screen placement. Distances are block-fractions on the block's local axes:
 * <ul>
 *   <li><b>right</b> — along the screen's own horizontal (right|left)</li>
 *   <li><b>up</b> — vertical</li>
 *   <li><b>out</b> — along the face normal (toward the viewer; negative sinks into the wall)</li>
 *   <li><b>spin</b> — rotation of the quad about its normal, in degrees</li>
 *   <li><b>scale</b> — uniform multiplier on the quad size, around its centre</li>
 * </ul>
 */
public final class ScannerScreenTune {

    /**
     * Step for right/up; from 0, 60 presses in one direction reach LIMIT (60 × 0.05 = 3).
     */
    private static final float NUDGE = 0.05f;
    /** Range limit for the right/up offsets. */
    private static final float LIMIT = 3f;
    private static final float OUT_MIN = -0.5f;
    private static final float OUT_MAX = 1f;

    private static final float SCALE_MIN = 0.25f;
    private static final float SCALE_MAX = 3f;

    private float right;
    private float up;
    private float out;
    private float spin;
    private float scale = 1f;

    public float right() { return right; }
    public float up() { return up; }
    public float out() { return out; }
    public float spin() { return spin; }
    public float scale() { return scale; }

    public boolean isDefault() {
        return right == 0f && up == 0f && out == 0f && spin == 0f && scale == 1f;
    }

    /** Apply one adjustment step. Unknown actions are ignored. */
    public void nudge(String action) {
        // A null action is mapped to "" so the switch cannot throw; it then falls through to
        // default and changes nothing.
        switch (action == null ? "" : action) {
            case "left" -> right = Mth.clamp(right - NUDGE, -LIMIT, LIMIT);
            case "right" -> right = Mth.clamp(right + NUDGE, -LIMIT, LIMIT);
            case "down" -> up = Mth.clamp(up - NUDGE, -LIMIT, LIMIT);
            case "up" -> up = Mth.clamp(up + NUDGE, -LIMIT, LIMIT);
            // In/out moves in finer 0.01 steps and may sink up to half a block into the wall.
            case "in" -> out = Mth.clamp(out - 0.01f, OUT_MIN, OUT_MAX);
            case "out" -> out = Mth.clamp(out + 0.01f, OUT_MIN, OUT_MAX);
            // Spin is wrapped rather than clamped, so it never stops: 180 + 5 wraps to -175.
            case "rot_left" -> spin = Mth.wrapDegrees(spin - 5f);
            case "rot_right" -> spin = Mth.wrapDegrees(spin + 5f);
            case "smaller" -> scale = Mth.clamp(scale - 0.05f, SCALE_MIN, SCALE_MAX);
            case "larger" -> scale = Mth.clamp(scale + 0.05f, SCALE_MIN, SCALE_MAX);
            case "reset" -> {
                right = up = out = spin = 0f;
                scale = 1f;
            }
            default -> {
            }
        }
    }

    public void copyFrom(ScannerScreenTune other) {
        this.right = other.right;
        this.up = other.up;
        this.out = other.out;
        this.spin = other.spin;
        this.scale = other.scale;
    }

    /**
     * Fields still at their default are left out of the tag, so load must rebuild the same
     * defaults for absent keys.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (right != 0f) tag.putFloat("Right", right);
        if (up != 0f) tag.putFloat("Up", up);
        if (out != 0f) tag.putFloat("Out", out);
        if (spin != 0f) tag.putFloat("Spin", spin);
        if (scale != 1f) tag.putFloat("Scale", scale);
        return tag;
    }

    /**
     * Loaded values are not clamped; only nudge keeps the ranges above.
     */
    public static ScannerScreenTune load(CompoundTag tag) {
        ScannerScreenTune t = new ScannerScreenTune();
        t.right = tag.getFloat("Right");
        t.up = tag.getFloat("Up");
        t.out = tag.getFloat("Out");
        t.spin = tag.getFloat("Spin");
        // A missing key reads as 0, which is right for the offsets but would shrink the quad to
        // nothing, so Scale defaults to 1 explicitly.
        t.scale = tag.contains("Scale") ? tag.getFloat("Scale") : 1f;
        return t;
    }
}
