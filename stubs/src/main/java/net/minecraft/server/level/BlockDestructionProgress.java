// Stand-in for Minecraft's BlockDestructionProgress: a block-breaking crack overlay entry.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

public class BlockDestructionProgress {
    private final int id;
    private final BlockPos pos;
    private int progress;
    public BlockDestructionProgress(int id, BlockPos pos) { this.id = id; this.pos = pos; }
}
