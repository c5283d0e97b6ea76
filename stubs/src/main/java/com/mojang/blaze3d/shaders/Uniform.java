// Stand-in for Minecraft's shader Uniform: only the members this mod calls. Keeps the last values set; uploads nothing.
package com.mojang.blaze3d.shaders;

public class Uniform {
    private final float[] values = new float[4];

    public void set(float x) { values[0] = x; }
    public void set(float x, float y) { set(x); values[1] = y; }
    public void set(float x, float y, float z) { set(x, y); values[2] = z; }
    public void set(float x, float y, float z, float w) { set(x, y, z); values[3] = w; }
    public void upload() {}
}
