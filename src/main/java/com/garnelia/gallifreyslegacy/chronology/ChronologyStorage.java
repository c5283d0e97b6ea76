/*
 * Maps chronology data onto paths under a "chronology" folder in the world root and reads and
 * writes them as compressed NBT. Events are written as segment part files, each wrapping its
 * events with their min and max tick. Range queries list every segment file, skip files by those
 * bounds, filter the remaining events and sort them by tick. Chunk snapshots are keyed by tick,
 * dimension folder and chunk. Present stashes are keyed by TARDIS id, dimension and chunk, and can
 * be listed, read and deleted as a whole tree. Dimensions become folder names as namespace~path
 * and decode back, falling back to the overworld.
 */
package com.garnelia.gallifreyslegacy.chronology;

import com.garnelia.gallifreyslegacy.TardisMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/** Disk layout for chronology event segments, chunk snapshots and present stashes. */
public final class ChronologyStorage {

	private ChronologyStorage() {
	}

	public static Path root(MinecraftServer server) {
		return server.getWorldPath(LevelResource.ROOT).resolve("chronology");
	}

	public static Path eventsDir(MinecraftServer server) {
		return root(server).resolve("events");
	}

	/**
	 * Both this name and the part name below match the "segment_" prefix and ".dat" suffix filters
	 * that the readers use.
	 */
	public static Path eventSegmentFile(MinecraftServer server, long segment) {
		return eventsDir(server).resolve("segment_" + segment + ".dat");
	}

	public static Path eventSegmentPartFile(MinecraftServer server, long segment, long part) {
		return eventsDir(server).resolve("segment_" + segment + "_part_" + part + ".dat");
	}

	/**
	 * Layout is snapshots/<tick>/<namespace~path>/chunk_<x>_<z>.nbt, which listSnapshotDimensions
	 * walks back.
	 */
	public static Path snapshotChunkFile(MinecraftServer server, long tick, ResourceKey<Level> dimension, int chunkX, int chunkZ) {
		return root(server)
				.resolve("snapshots")
				.resolve(Long.toString(tick))
				.resolve(encodeDimension(dimension))
				.resolve("chunk_" + chunkX + "_" + chunkZ + ".nbt");
	}

	public static Path presentStashDir(MinecraftServer server, UUID tardisId) {
		return root(server).resolve("present_stash").resolve(tardisId.toString());
	}

	public static Path presentStashChunkFile(
			MinecraftServer server,
			UUID tardisId,
			ResourceKey<Level> dimension,
			int chunkX,
			int chunkZ) {
		return presentStashDir(server, tardisId)
				.resolve(encodeDimension(dimension))
				.resolve("chunk_" + chunkX + "_" + chunkZ + ".nbt");
	}

	public static void writePresentStashChunk(
			MinecraftServer server,
			UUID tardisId,
			ResourceKey<Level> dimension,
			int chunkX,
			int chunkZ,
			CompoundTag chunkTag) throws IOException {
		Path file = presentStashChunkFile(server, tardisId, dimension, chunkX, chunkZ);
		// The tree is created first because the per-TARDIS and per-dimension folders may not exist
		// yet.
		Files.createDirectories(file.getParent());
		NbtIo.writeCompressed(chunkTag, file);
	}

	public static List<Path> listPresentStashChunks(MinecraftServer server, UUID tardisId) throws IOException {
		Path dir = presentStashDir(server, tardisId);
		List<Path> files = new ArrayList<>();
		if (!Files.isDirectory(dir)) {
			return files;
		}
		// Files.walk recurses, so chunk files at any depth under the stash folder are returned, in
		// walk order rather than sorted order.
		try (var walk = Files.walk(dir)) {
			walk.filter(p -> p.getFileName().toString().startsWith("chunk_")
							&& p.getFileName().toString().endsWith(".nbt"))
					.forEach(files::add);
		}
		return files;
	}

	@Nullable
	public static CompoundTag readPresentStashChunk(Path file) throws IOException {
		// A missing file yields null instead of an exception; read failures on an existing file
		// still throw.
		if (!Files.exists(file)) {
			return null;
		}
		return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
	}

	public static void deletePresentStash(MinecraftServer server, UUID tardisId) {
		Path dir = presentStashDir(server, tardisId);
		if (!Files.isDirectory(dir)) {
			return;
		}
		try (var walk = Files.walk(dir)) {
			// Reverse path order places entries inside a folder before the folder itself, so
			// directories are already empty when their turn comes. A failure on one path is only
			// logged, and the rest are still attempted.
			walk.sorted(Comparator.reverseOrder()).forEach(path -> {
				try {
					Files.deleteIfExists(path);
				} catch (IOException e) {
					TardisMod.LOGGER.debug("Could not delete present stash path {}: {}", path, e.getMessage());
				}
			});
		} catch (IOException e) {
			TardisMod.LOGGER.warn("Could not delete present stash for {}: {}", tardisId, e.getMessage());
		}
	}

	static ResourceKey<Level> dimensionFromStashPath(Path stashRoot, Path chunkFile) {
		// The chunk file's parent relative to the root is the dimension folder. A file directly in
		// the root has no parent and maps to the overworld. Backslashes are normalized so
		// "minecraft~a\b" decodes to path "a/b".
		Path dimFolder = stashRoot.relativize(chunkFile).getParent();
		if (dimFolder == null) {
			return Level.OVERWORLD;
		}
		return decodeDimensionFolder(dimFolder.toString().replace('\\', '/'));
	}

	static String encodeDimension(ResourceKey<Level> dimension) {
		ResourceLocation id = dimension.location();
		// For example, minecraft:the_nether becomes "minecraft~the_nether".
		return id.getNamespace() + "~" + id.getPath();
	}

	static ResourceKey<Level> decodeDimensionFolder(String folder) {
		int sep = folder.indexOf('~');
		// The split is at the first '~'. A result of -1 (no separator) or 0 (empty namespace)
		// falls back to the overworld.
		if (sep <= 0) {
			return Level.OVERWORLD;
		}
		ResourceLocation id = ResourceLocation.fromNamespaceAndPath(folder.substring(0, sep), folder.substring(sep + 1));
		return ResourceKey.create(Registries.DIMENSION, id);
	}

	public static void ensureDirs(MinecraftServer server) throws IOException {
		Files.createDirectories(eventsDir(server));
		Files.createDirectories(root(server).resolve("snapshots"));
	}

	public static void appendEvents(MinecraftServer server, ChronologyIndex index, List<ChronologyEvent> events) throws IOException {
		if (events.isEmpty()) {
			return;
		}
		ensureDirs(server);
		// Seeded at the extremes so the first event's tick replaces both.
		long minTick = Long.MAX_VALUE;
		long maxTick = Long.MIN_VALUE;
		ListTag list = new ListTag();
		for (ChronologyEvent event : events) {
			list.add(event.toNbt());
			minTick = Math.min(minTick, event.tick());
			maxTick = Math.max(maxTick, event.tick());
		}
		// The segment and part numbers both come from the index, which is told how many events
		// this write holds.
		long segment = index.eventSegment();
		long part = index.nextSegmentPart(events.size());
		Path file = eventSegmentPartFile(server, segment, part);
		CompoundTag wrapper = new CompoundTag();
		wrapper.putLong("minTick", minTick);
		wrapper.putLong("maxTick", maxTick);
		wrapper.put("events", list);
		// The minTick/maxTick wrapper fields let readers skip this file without decoding its
		// events.
		NbtIo.writeCompressed(wrapper, file);
	}

	public static List<ChronologyEvent> readEventsBetween(MinecraftServer server, long fromTick, long toTick)
			throws IOException {
		return readEventsBetween(server, fromTick, toTick, null);
	}

	public static List<ChronologyEvent> readEventsBetween(
			MinecraftServer server,
			long fromTick,
			long toTick,
			@Nullable ResourceKey<Level> dimension) throws IOException {
		return readEventsBetween(server, fromTick, toTick, dimension, null);
	}

	public static List<ChronologyEvent> readEventsBetween(
			MinecraftServer server,
			long fromTick,
			long toTick,
			@Nullable ResourceKey<Level> dimension,
			@Nullable ChronologySession session) throws IOException {
		List<ChronologyEvent> out = new ArrayList<>();
		Path dir = eventsDir(server);
		if (!Files.isDirectory(dir)) {
			return out;
		}
		List<Path> files = new ArrayList<>();
		try (var stream = Files.list(dir)) {
			stream.filter(p -> {
				String name = p.getFileName().toString();
				return name.startsWith("segment_") && name.endsWith(".dat");
			}).forEach(files::add);
		}
		// Names sort as strings, so "segment_10" precedes "segment_2"; the final tick sort makes
		// the output order independent of this.
		files.sort(Comparator.comparing(p -> p.getFileName().toString()));
		for (Path path : files) {
			try {
				CompoundTag tag = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
				// Bounds are used only when present; files without them are scanned in full.
				if (tag.contains("minTick") && tag.getLong("maxTick") < fromTick) {
					continue;
				}
				if (tag.contains("minTick") && tag.getLong("minTick") > toTick) {
					continue;
				}
				ListTag list = tag.getList("events", Tag.TAG_COMPOUND);
				for (int i = 0; i < list.size(); i++) {
					ChronologyEvent event = ChronologyEvent.fromNbt(list.getCompound(i));
					// Both ends of the range are inclusive.
					if (event.tick() < fromTick || event.tick() > toTick) {
						continue;
					}
					if (dimension != null && !event.dimension().equals(dimension)) {
						continue;
					}
					if (session != null && !ChronologyGuard.affectsEvent(event, session)) {
						continue;
					}
					out.add(event);
				}
			} catch (IOException e) {
				TardisMod.LOGGER.warn("Failed reading chronology segment {}: {}", path, e.getMessage());
			}
		}
		// List.sort is stable, so events with equal ticks keep their file and in-file order.
		out.sort((a, b) -> Long.compare(a.tick(), b.tick()));
		return out;
	}

	/**
	 * Latest {@link ChronologyEventType#LEVEL_TIME} event at or before {@code targetTick} in {@code dimension},
	 * using segment min/max to skip files that cannot contain a match.
	 */
	@Nullable
	public static ChronologyEvent findLevelTimeAtOrBefore(
			MinecraftServer server,
			ResourceKey<Level> dimension,
			long targetTick) throws IOException {
		Path dir = eventsDir(server);
		if (!Files.isDirectory(dir)) {
			return null;
		}
		List<Path> files = new ArrayList<>();
		try (var stream = Files.list(dir)) {
			stream.filter(p -> p.getFileName().toString().startsWith("segment_")
							&& p.getFileName().toString().endsWith(".dat"))
					.forEach(files::add);
		}
		// Descending name order tends to reach newer segments first, which makes the maxTick
		// pruning below effective. Correctness does not depend on this, since candidates are
		// compared by tick.
		files.sort((a, b) -> b.getFileName().toString().compareTo(a.getFileName().toString()));
		ChronologyEvent best = null;
		for (Path path : files) {
			try {
				CompoundTag tag = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
				if (tag.contains("minTick") && tag.getLong("minTick") > targetTick) {
					continue;
				}
				// A file whose newest event is older than the current best cannot improve on it.
				if (best != null && tag.contains("maxTick") && tag.getLong("maxTick") < best.tick()) {
					continue;
				}
				ListTag list = tag.getList("events", Tag.TAG_COMPOUND);
				for (int i = list.size() - 1; i >= 0; i--) {
					ChronologyEvent event = ChronologyEvent.fromNbt(list.getCompound(i));
					if (event.tick() > targetTick) {
						continue;
					}
					if (event.type() != ChronologyEventType.LEVEL_TIME) {
						continue;
					}
					if (!event.dimension().equals(dimension)) {
						continue;
					}
					// The strict comparison keeps the first match found among equal ticks, which
					// is the later entry in the earliest visited file.
					if (best == null || event.tick() > best.tick()) {
						best = event;
					}
				}
			} catch (IOException e) {
				TardisMod.LOGGER.warn("Failed reading chronology segment {}: {}", path, e.getMessage());
			}
		}
		return best;
	}

	public static void writeChunkSnapshot(
			MinecraftServer server,
			long tick,
			ResourceKey<Level> dimension,
			int chunkX,
			int chunkZ,
			CompoundTag chunkTag) throws IOException {
		Path file = snapshotChunkFile(server, tick, dimension, chunkX, chunkZ);
		Files.createDirectories(file.getParent());
		NbtIo.writeCompressed(chunkTag, file);
	}

	@org.jetbrains.annotations.Nullable
	public static CompoundTag readChunkSnapshot(
			MinecraftServer server,
			long tick,
			ResourceKey<Level> dimension,
			int chunkX,
			int chunkZ) throws IOException {
		Path file = snapshotChunkFile(server, tick, dimension, chunkX, chunkZ);
		if (!Files.exists(file)) {
			return null;
		}
		return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
	}

	public static List<ResourceKey<Level>> listSnapshotDimensions(MinecraftServer server, long tick) throws IOException {
		// This is the same tick folder that snapshotChunkFile builds, minus the dimension and file
		// parts.
		Path tickDir = root(server).resolve("snapshots").resolve(Long.toString(tick));
		List<ResourceKey<Level>> dims = new ArrayList<>();
		if (!Files.isDirectory(tickDir)) {
			return dims;
		}
		try (var stream = Files.walk(tickDir)) {
			// Each chunk file's folder, relative to the tick folder, is decoded as a dimension, so
			// nested folders from paths containing '/' decode whole. Folders without '~' map to
			// the overworld.
			stream.filter(p -> p.getFileName().toString().startsWith("chunk_")
							&& p.getFileName().toString().endsWith(".nbt")
							&& !p.getParent().equals(tickDir))
					.forEach(path -> {
						// Below the tick folder the layout matches a present stash, so the stash
						// decoder applies.
						ResourceKey<Level> dim = dimensionFromStashPath(tickDir, path);
						// The linear contains check keeps each dimension once, in first-seen
						// order.
						if (!dims.contains(dim)) {
							dims.add(dim);
						}
					});
		}
		return dims;
	}
}
