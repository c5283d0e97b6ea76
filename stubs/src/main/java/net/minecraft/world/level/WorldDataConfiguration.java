// Stand-in for Minecraft's WorldDataConfiguration: a world's data pack selection.
package net.minecraft.world.level;

public record WorldDataConfiguration(DataPackConfig dataPacks) {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration(DataPackConfig.DEFAULT);
}
