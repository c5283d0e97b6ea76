// Stand-in for Minecraft's DimensionType: the vertical extent and sky of a dimension.
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height, boolean hasSkyLight, boolean hasCeiling) {
    public static final DimensionType DEFAULT = new DimensionType(-64, 384, true, false);
    public float timeOfDay(long dayTime) {
        double d = ((dayTime % 24000L) / 24000.0 - 0.25) % 1.0;
        if (d < 0) d += 1;
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0F;
    }
    public int moonPhase(long dayTime) { return (int) (dayTime / 24000L % 8L + 8L) % 8; }
}
