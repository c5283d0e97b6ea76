// Stand-in for Minecraft's CubicSampler: here the sample is the fetched value of the cell holding the position (no smoothing).
package net.minecraft.util;

import net.minecraft.world.phys.Vec3;

public class CubicSampler {
    @FunctionalInterface
    public interface Vec3Fetcher { Vec3 fetch(int x, int y, int z); }
    public static Vec3 gaussianSampleVec3(Vec3 pos, Vec3Fetcher fetcher) { return fetcher.fetch(Mth.floor(pos.x()), Mth.floor(pos.y()), Mth.floor(pos.z())); }
}
