// Stand-in for Minecraft's MapColor: the colours this mod names.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0), FIRE = new MapColor(4, 16711680), COLOR_BLACK = new MapColor(29, 1644825),
            COLOR_BLUE = new MapColor(25, 3361970), COLOR_LIGHT_BLUE = new MapColor(17, 6724056), COLOR_PURPLE = new MapColor(24, 8339378);
    public final int id, col;
    private MapColor(int id, int col) { this.id = id; this.col = col; }
}
