// Stand-in for Minecraft's StructureTemplate: reads the game's structure NBT (size, palette, blocks with
// optional block-entity NBT) and places it block by block.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private record Placed(BlockPos pos, BlockState state, CompoundTag nbt) {}
    private final List<Placed> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public Vec3i getSize() { return size; }

    /**
     * Entities are not read, and only the first of several palettes is kept, unlike Minecraft.
     */
    public void load(HolderGetter<Block> blockGetter, CompoundTag tag) {
        blocks.clear();
        ListTag sz = tag.getList("size", Tag.TAG_INT);
        size = sz.size() == 3 ? new Vec3i(sz.getInt(0), sz.getInt(1), sz.getInt(2)) : Vec3i.ZERO;
        ListTag paletteTag = tag.contains("palettes", Tag.TAG_LIST) ? tag.getList("palettes", Tag.TAG_LIST).getList(0) : tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) palette.add(NbtUtils.readBlockState(blockGetter, paletteTag.getCompound(i)));
        ListTag list = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag b = list.getCompound(i);
            ListTag p = b.getList("pos", Tag.TAG_INT);
            int idx = b.getInt("state");
            if (idx < 0 || idx >= palette.size()) continue;
            blocks.add(new Placed(new BlockPos(p.getInt(0), p.getInt(1), p.getInt(2)), palette.get(idx), b.contains("nbt") ? b.getCompound("nbt") : null));
        }
    }

    /**
     * Pivot, random and the settings' rotation and mirror are ignored here; Minecraft turns and
     * mirrors each block and runs processors before setting it.
     */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        for (Placed b : blocks) {
            BlockPos at = offset.offset(b.pos());
            if (settings.getBoundingBox() != null && !settings.getBoundingBox().isInside(at)) continue;
            level.setBlock(at, b.state(), flags);
            if (b.nbt() != null) {
                BlockEntity be = level.getBlockEntity(at);
                if (be != null) be.loadWithComponents(b.nbt(), level.registryAccess());
            }
        }
        return true;
    }
}
