/*
 * Serializes the non-air blocks of one chunk into an NBT tag, optionally limited to a vertical
 * band around a center. Each entry stores chunk-local x/z, absolute y, the block state and any
 * block entity data. Restoring looks up the TARDIS record when an id is given, and writes nothing
 * if that record exists and the level's dimension is protected. Otherwise it clears the recorded
 * band when the tag carries its bounds, then replays each entry, skipping positions
 * ChronologyGuard protects. chunkInBubble tests whether a chunk's footprint overlaps a square
 * around a center in one dimension.
 */
package com.garnelia.gallifreyslegacy.chronology;

import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/** Captures and restores per-chunk block snapshots. */
public final class ChronologySnapshotManager {

	private ChronologySnapshotManager() {
	}

	public static CompoundTag captureChunk(ServerLevel level, LevelChunk chunk) {
		// A null center with an Integer.MAX_VALUE radius scans the level's full build height.
		return captureChunk(level, chunk, null, Integer.MAX_VALUE);
	}

	public static CompoundTag captureChunk(ServerLevel level, LevelChunk chunk, @Nullable BlockPos center, int verticalRadius) {
		HolderLookup.Provider registries = level.registryAccess();
		CompoundTag tag = new CompoundTag();
		tag.putInt("chunkX", chunk.getPos().x);
		tag.putInt("chunkZ", chunk.getPos().z);

		ListTag blocks = new ListTag();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int minY = level.getMinBuildHeight();
		int maxY = level.getMaxBuildHeight();
		// The band applies only when both a center and a finite radius are given. maxY is
		// exclusive, so radius 2 around y=64 scans 62 through 66, clamped to the build limits.
		if (center != null && verticalRadius < Integer.MAX_VALUE) {
			minY = Math.max(minY, center.getY() - verticalRadius);
			maxY = Math.min(maxY, center.getY() + verticalRadius + 1);
		}
		// Restore reads these bounds to clear the same band before replaying; tags without them
		// skip the clearing step.
		tag.putInt("yMin", minY);
		tag.putInt("yMax", maxY);

		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				for (int y = minY; y < maxY; y++) {
					pos.set(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z);
					BlockState state = chunk.getBlockState(pos);
					// Air is never stored, so restore depends on clearChunkBand to bring back air
					// where blocks were added after capture.
					if (state.isAir()) {
						continue;
					}
					CompoundTag entry = new CompoundTag();
					entry.putInt("x", x);
					entry.putInt("y", y);
					entry.putInt("z", z);
					entry.put("state", NbtUtils.writeBlockState(state));
					BlockEntity be = chunk.getBlockEntity(pos);
					if (be != null) {
						// The full-metadata save carries the block entity's id and position, which
						// loadStatic needs to rebuild the right type.
						CompoundTag beTag = be.saveWithFullMetadata(registries);
						entry.put("be", beTag);
					}
					blocks.add(entry);
				}
			}
		}
		tag.put("blocks", blocks);
		return tag;
	}

	public static void restoreChunk(ServerLevel level, CompoundTag tag, @Nullable UUID tardisId) {
		restoreChunk(level, tag, tardisId, null);
	}

	/**
	 * @param dirtyChunks when non-null, collects the packed keys of the chunks that were written
	 */
	public static void restoreChunk(
			ServerLevel level,
			CompoundTag tag,
			@Nullable UUID tardisId,
			@Nullable Set<Long> dirtyChunks) {
		int chunkX = tag.getInt("chunkX");
		int chunkZ = tag.getInt("chunkZ");

		TardisData tardis = null;
		if (tardisId != null && level.getServer() != null) {
			tardis = TardisSavedData.get(level.getServer().overworld()).get(tardisId).orElse(null);
		}
		if (tardis != null && ChronologyGuard.isProtectedDimension(level.dimension())) {
			return;
		}

		HolderLookup.Provider registries = level.registryAccess();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		ListTag blocks = tag.getList("blocks", Tag.TAG_COMPOUND);
		// Tags without bounds fall back to the full build height here, but the clearing below
		// still runs only when "yMin" is present.
		int restoreYMin = tag.contains("yMin") ? tag.getInt("yMin") : level.getMinBuildHeight();
		int restoreYMax = tag.contains("yMax") ? tag.getInt("yMax") : level.getMaxBuildHeight();

		// Clearing must come before replay, or stored blocks would be wiped right after being
		// placed.
		if (tag.contains("yMin")) {
			clearChunkBand(level, chunkX, chunkZ, restoreYMin, restoreYMax, tardis);
		}

		for (int i = 0; i < blocks.size(); i++) {
			CompoundTag entry = blocks.getCompound(i);
			int lx = entry.getInt("x");
			int ly = entry.getInt("y");
			int lz = entry.getInt("z");
			// chunkX << 4 is the chunk's lowest block x; chunkX -1 with lx 15 gives -16 + 15 = -1.
			pos.set((chunkX << 4) + lx, ly, (chunkZ << 4) + lz);
			if (ChronologyGuard.isProtectedPosition(level, pos, tardis)) {
				continue;
			}
			BlockState state = NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), entry.getCompound("state"));
			// The update flags depend on whether the caller is collecting dirty chunks.
			int flags = dirtyChunks != null ? Block.UPDATE_NEIGHBORS : Block.UPDATE_CLIENTS;
			level.setBlock(pos, state, flags);
			if (dirtyChunks != null) {
				// Packs chunk x into the high 32 bits and chunk z into the low 32. The mask stops
				// a negative z from filling the high bits, so chunk (1, -1) becomes
				// 0x00000001FFFFFFFF.
				dirtyChunks.add((long) (pos.getX() >> 4) << 32 | (pos.getZ() >> 4) & 0xffffffffL);
			}
			if (entry.contains("be")) {
				// Only a non-null result from loadStatic is installed; otherwise the block stays
				// without a block entity.
				BlockEntity loaded = net.minecraft.world.level.block.entity.BlockEntity.loadStatic(pos, state, entry.getCompound("be"), registries);
				if (loaded != null) {
					level.setBlockEntity(loaded);
				}
			}
		}
		// Marks the chunk as needing a save even when every entry was skipped.
		level.getChunk(chunkX, chunkZ).setUnsaved(true);
	}

	/**
	 * Sets every non-protected, non-air block in [yMin, yMax) of the chunk to air. Positions that
	 * are already air are skipped, so no redundant writes are made.
	 */
	private static void clearChunkBand(
			ServerLevel level,
			int chunkX,
			int chunkZ,
			int yMin,
			int yMax,
			@Nullable TardisData tardis) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				for (int y = yMin; y < yMax; y++) {
					pos.set((chunkX << 4) + x, y, (chunkZ << 4) + z);
					if (ChronologyGuard.isProtectedPosition(level, pos, tardis)) {
						continue;
					}
					if (level.getBlockState(pos).isAir()) {
						continue;
					}
					level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
				}
			}
		}
	}

	/**
	 * With no TARDIS id the protected-dimension early return never triggers, though per-position
	 * guard checks still run with a null record.
	 */
	public static void restoreChunk(ServerLevel level, CompoundTag tag) {
		restoreChunk(level, tag, null);
	}

	/**
	 * Inclusive overlap of the (2*radius+1)-block square with the chunk's 16x16 footprint,
	 * ignoring y. With center x=20 and radius 4 the span is 16..24: chunk 1 (16..31) overlaps, but
	 * chunk 0 (0..15) does not because 15 < 16.
	 */
	public static boolean chunkInBubble(ServerLevel level, int chunkX, int chunkZ, ResourceKey<Level> centerDim,
			BlockPos center, int radius) {
		if (!level.dimension().equals(centerDim)) {
			return false;
		}
		int minX = center.getX() - radius;
		int maxX = center.getX() + radius;
		int minZ = center.getZ() - radius;
		int maxZ = center.getZ() + radius;
		int blockMinX = chunkX << 4;
		int blockMaxX = blockMinX + 15;
		int blockMinZ = chunkZ << 4;
		int blockMaxZ = blockMinZ + 15;
		return blockMaxX >= minX && blockMinX <= maxX && blockMaxZ >= minZ && blockMinZ <= maxZ;
	}
}
