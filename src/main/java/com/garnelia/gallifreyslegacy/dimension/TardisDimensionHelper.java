package com.garnelia.gallifreyslegacy.dimension;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisDoorInserterBlock;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.content.TardisInteriorDef;
import com.garnelia.gallifreyslegacy.content.TardisInteriorRegistry;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;
import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.garnelia.gallifreyslegacy.portal.TardisVestibulePurge;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;
import com.garnelia.gallifreyslegacy.registry.ModDimensions;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomSequences;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Static entry points for creating, filling, wiping and deleting per-TARDIS interior levels. The
 * only state kept here is the pending-delete queue.
 */
public final class TardisDimensionHelper {

	private TardisDimensionHelper()
	{
	}

	/**
	 * @return {@code true} if {@code dimension} is a gallifreys-legacy TARDIS
	 *         interior (dynamic {@code tardis_*} level or fallback level).
	 */
	public static boolean isInteriorDimension(ResourceKey<Level> dimension)
	{
		// Example: gallifreys_legacy:tardis_x counts as an interior, while gallifreys_legacy:vault
		// and othermod:tardis_x do not.
		if (dimension == null) return false;
		if (ModDimensions.TARDIS_FALLBACK_LEVEL.equals(dimension)) return true;
		ResourceLocation id = dimension.location();
		return "gallifreys_legacy".equals(id.getNamespace()) && id.getPath().startsWith("tardis_");
	}

	/** Pending deletions keyed by dimension - fired on {@link #tickScheduledDeletes}. */
	private record PendingDelete(TardisData data, long fireAtTick) {}
	private static final Map<ResourceKey<Level>, PendingDelete> PENDING_DELETES = new ConcurrentHashMap<>();

	/**
	 * Creates or resolves a personal interior dimension. If no LevelStem exists for
	 * the unique dimension key, dynamically registers one in the server's frozen
	 * registry using deep reflection, then constructs, populates, and returns the level.
	 */
	@Nullable
	public static ServerLevel getOrCreate(MinecraftServer server, TardisData data)
	{
		ResourceKey<Level> key = data.interiorDimension();
		ServerLevel existing = server.getLevel(key);
		if (existing != null) {
			// The shared level always exists already: a TARDIS whose door is not built in it yet is
			// populated there.
			if (key.equals(ModDimensions.TARDIS_FALLBACK_LEVEL)
					&& (data.interiorDoorPos() == null
					|| !existing.getBlockState(data.interiorDoorPos()).is(ModBlocks.TARDIS_INTERIOR_DOOR.get()))) {
				populateInterior(existing, data);
			}
			return existing;
		}
		try {
			ServerLevel level = createDynamicLevel(server, key, data);
			// A freshly created level is populated unless its saved interior door is already there.
			if (level != null && (data.interiorDoorPos() == null
					|| !level.getBlockState(data.interiorDoorPos()).is(ModBlocks.TARDIS_INTERIOR_DOOR.get())))
				populateInterior(level, data);
			return level;
		} catch (Throwable t) {
			TardisMod.LOGGER.error("Failed to create TARDIS interior {}", key.location(), t);
			return null;
		}
	}

	/** Result of {@link #repopulateInterior(ServerLevel, TardisData)}. */
	public enum PopulateOutcome {
		/** Schematic placed and at least one door inserter found. */
		SCHEMATIC,
		/** Schematic placed, but it carries no {@link TardisDoorInserterBlock} - a default north-wall door was stamped. */
		SCHEMATIC_NO_INSERTER,
		/** No schematic for this build - the interior was left unbuilt. */
		SCHEMATIC_MISSING
	}

	/**
	 * Outcome of a single {@link #repopulateInterior} pass. {@code doorCount} is the number of
	 * inserter-driven door cells installed (one per inserter in the schematic).
	 */
	public record PopulateResult(PopulateOutcome outcome, int doorCount, ResourceLocation structure)
	{
	}

	/**
	 * Repopulates the interior of an existing TARDIS dimension with the structure matching the
	 * TARDIS's stored {@code interiorType}. The previous interior and the new schematic's area
	 * are wiped first.
	 *
	 * @return the outcome describing what ended up in the interior
	 */
	public static PopulateResult repopulateInterior(ServerLevel level, TardisData data)
	{
		TardisInteriorDef def = TardisInteriorRegistry.getOrDefault(data.interiorType());
		// The next schematic's bounds are resolved before the wipe so one pass clears both the old
		// bay and the new footprint. If the schematic can't be loaded, this is null and only the
		// previous bay is wiped.
		wipeInterior(level, data, schematicWorldBoundsOrNull(level, def));
		return populateInterior(level, data);
	}

	/** One population pass: places the schematic for the TARDIS's interior type. */
	public static PopulateResult populateInterior(ServerLevel level, TardisData data)
	{
		TardisInteriorDef def = TardisInteriorRegistry.getOrDefault(data.interiorType());
		return tryPlaceSchematic(level, data, def);
	}

	/** @return whether the schematic {@code structure} can be loaded on the server */
	public static boolean schematicAvailable(ServerLevel level, ResourceLocation structure)
	{
		return loadSchematicTemplate(level, structure).isPresent();
	}

	/**
	 * Sets every non-air block to air within the previous interior bounds (and, if given, the
	 * next schematic's bounds).
	 */
	public static void wipeInterior(ServerLevel level, TardisData data)
	{
		wipeInterior(level, data, null);
	}

	public static void wipeInterior(ServerLevel level, TardisData data, @Nullable BoundingBox nextSchematicBounds)
	{
		BoundingBox previous = previousInteriorBounds(data);
		BoundingBox wipe = nextSchematicBounds == null ? previous : union(previous, nextSchematicBounds);
		BlockState air = Blocks.AIR.defaultBlockState();
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		// Cost is a cube of side 2r+1. For example, INTERIOR_RADIUS 16 gives r = 18, which is 37
		// cells per side and 50,653 cells. Air cells are skipped so they send no block update.
		for (int y = wipe.minY(); y <= wipe.maxY(); y++) {
			for (int x = wipe.minX(); x <= wipe.maxX(); x++) {
				for (int z = wipe.minZ(); z <= wipe.maxZ(); z++) {
					cursor.set(x, y, z);
					if (level.getBlockState(cursor).isAir()) continue;
					// UPDATE_CLIENTS sends the change to clients without neighbour updates, so
					// removed blocks don't trigger reactions in adjacent blocks during the wipe.
					level.setBlock(cursor, air, Block.UPDATE_CLIENTS);
				}
			}
		}
		TardisMod.LOGGER.debug("Wiped TARDIS interior {} in box {}", level.dimension().location(), wipe);
	}

	private static BoundingBox previousInteriorBounds(TardisData data)
	{
		// The 2-block margin around the configured radius makes each side 2r+1 cells.
		int r = TardisConfig.INTERIOR_RADIUS.get() + 2;
		BlockPos centre = wipeCentre(data);
		return new BoundingBox(centre.getX() - r, centre.getY() - r, centre.getZ() - r,
				centre.getX() + r, centre.getY() + r, centre.getZ() + r);
	}

	/**
	 * Centre of the nominal interior bay: the door anchor moved inward by
	 * {@link TardisConfig#INTERIOR_RADIUS}, or the configured spawn when no door is stored.
	 */
	private static BlockPos wipeCentre(TardisData data)
	{
		BlockPos door = data.interiorDoorPos();
		if (door == null) return configuredSpawn();
		// Example: a door at (0,64,0) facing south with INTERIOR_RADIUS 16 gives a centre of
		// (0,64,16).
		return door.relative(data.interiorDoorFacing(), TardisConfig.INTERIOR_RADIUS.get());
	}

	private static BlockPos configuredSpawn()
	{
		return new BlockPos(TardisConfig.INTERIOR_SPAWN_X.get(),
				TardisConfig.INTERIOR_SPAWN_Y.get(),
				TardisConfig.INTERIOR_SPAWN_Z.get());
	}

	/** Centres a schematic so its volume surrounds the configured spawn. */
	private static BlockPos schematicAnchor(StructureTemplate template)
	{
		BlockPos size = new BlockPos(template.getSize());
		BlockPos spawn = configuredSpawn();
		// Integer halving centres the template on the spawn. A size of 31 puts the origin at
		// spawn-15 with spawn on the middle cell. A size of 32 puts it at spawn-16, with spawn on
		// the upper of the two middle cells.
		return new BlockPos(spawn.getX() - size.getX() / 2,
				spawn.getY() - size.getY() / 2,
				spawn.getZ() - size.getZ() / 2);
	}

	/** Inclusive world-space bounding box of {@code template} when placed at {@code origin}, padded by 2. */
	private static BoundingBox schematicWorldBounds(StructureTemplate template, BlockPos origin)
	{
		BlockPos size = new BlockPos(template.getSize());
		// Max corners are inclusive, hence the -1. Example: origin x 0 and size 10 give 0..9,
		// padded to -2..11.
		return expand(new BoundingBox(origin.getX(), origin.getY(), origin.getZ(),
				origin.getX() + size.getX() - 1, origin.getY() + size.getY() - 1, origin.getZ() + size.getZ() - 1), 2);
	}

	/** @return the spawn-centred, 2-padded schematic bounds for a real schematic, otherwise {@code null}. */
	@Nullable
	private static BoundingBox schematicWorldBoundsOrNull(ServerLevel level, TardisInteriorDef def)
	{
		return loadSchematicTemplate(level, def.structure())
				.map(t -> schematicWorldBounds(t, schematicAnchor(t)))
				.orElse(null);
	}

	/**
	 * @return the bounding box (incl. a 2-block pad) the interior schematic for {@code data}
	 * occupies at the spawn-centred anchor, or {@code null} if it can't be resolved.
	 */
	@Nullable
	public static BoundingBox interiorSchematicBounds(ServerLevel level, TardisData data)
	{
		// Null inputs give null instead of throwing.
		if (level == null || data == null) return null;
		return schematicWorldBoundsOrNull(level, TardisInteriorRegistry.getOrDefault(data.interiorType()));
	}

	private static BoundingBox expand(BoundingBox box, int pad)
	{
		return new BoundingBox(box.minX() - pad, box.minY() - pad, box.minZ() - pad,
				box.maxX() + pad, box.maxY() + pad, box.maxZ() + pad);
	}

	private static BoundingBox union(BoundingBox a, BoundingBox b)
	{
		return new BoundingBox(Math.min(a.minX(), b.minX()), Math.min(a.minY(), b.minY()), Math.min(a.minZ(), b.minZ()),
				Math.max(a.maxX(), b.maxX()), Math.max(a.maxY(), b.maxY()), Math.max(a.maxZ(), b.maxZ()));
	}

	/**
	 * The schematic IS the interior shell; door openings are driven by interior schematic inserters
	 * only - every inserter cell becomes a door.
	 */
	private static PopulateResult tryPlaceSchematic(ServerLevel level, TardisData data,
			TardisInteriorDef def)
	{
		Optional<StructureTemplate> templateOpt = loadSchematicTemplate(level, def.structure());
		if (templateOpt.isEmpty()) {
			TardisMod.LOGGER.warn("Interior schematic {} not found; leaving TARDIS {} interior unbuilt.", def.structure(), data.id());
			return new PopulateResult(PopulateOutcome.SCHEMATIC_MISSING, 0, def.structure());
		}
		StructureTemplate template = templateOpt.get();
		BlockPos origin = schematicAnchor(template);
		// No mirror or rotation, so the inserter FACING values read back match the schematic as
		// drawn. The infinite box lets the whole template be placed. Seeding from the level seed
		// makes random placement results repeat for the same level.
		StructurePlaceSettings settings = new StructurePlaceSettings()
				.setMirror(Mirror.NONE)
				.setRotation(Rotation.NONE)
				.setIgnoreEntities(false)
				.setBoundingBox(BoundingBox.infinite());
		template.placeInWorld(level, origin, origin, settings, RandomSource.create(level.getSeed()), Block.UPDATE_CLIENTS);

		BlockPos size = new BlockPos(template.getSize());
		// This box is the unpadded template volume, so only the placed template is scanned for
		// inserters.
		BoundingBox placed = new BoundingBox(origin.getX(), origin.getY(), origin.getZ(),
				origin.getX() + size.getX() - 1, origin.getY() + size.getY() - 1, origin.getZ() + size.getZ() - 1);

		List<BlockPos> inserters = new ArrayList<>();
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		// The scan runs y, then x, then z. The first inserter found, which becomes the primary
		// door, is therefore the lowest one, then the one with the smallest x, then the smallest
		// z.
		for (int y = placed.minY(); y <= placed.maxY(); y++)
		for (int x = placed.minX(); x <= placed.maxX(); x++)
		for (int z = placed.minZ(); z <= placed.maxZ(); z++) {
			cursor.set(x, y, z);
			BlockState at = level.getBlockState(cursor);
			if (at.getBlock() instanceof TardisDoorInserterBlock) inserters.add(cursor.immutable());
		}

		if (inserters.isEmpty()) {
			// Not fatal: keep the schematic as drawn and stamp a south-facing door in the middle
			// of the schematic's north wall, on its bottom layer.
			TardisMod.LOGGER.warn("Schematic {} placed without a TardisDoorInserterBlock; keeping the schematic and stamping a default north-wall door anchor.",
				def.structure());
			BlockPos fallbackDoor = promoteInteriorDoorAboveFloorCover(level,
					new BlockPos((placed.minX() + placed.maxX()) / 2, placed.minY(), placed.minZ()));
			// No inserter supplies an align value here, so the default door uses 0.
			int align = 0;
			data.setInteriorDoorPos(fallbackDoor);
			data.setInteriorDoorFacing(Direction.SOUTH);
			placeInteriorDoor(level, fallbackDoor, Direction.SOUTH, data, align);
			return new PopulateResult(PopulateOutcome.SCHEMATIC_NO_INSERTER, 0, def.structure());
		}

		// Install a door on EVERY inserter (a schematic can carry several, e.g. on different walls).
		// The first one keeps the interiorDoorPos/Facing the portal anchors to; the rest become
		// extra doors. Each door takes its inserter's align value.
		BlockPos firstInserter = inserters.get(0);
		// Facing is read while the inserter block is still in place. The loop below removes each
		// inserter before placing its door.
		Direction firstDoorFacing = level.getBlockState(firstInserter).getValue(TardisDoorInserterBlock.FACING);
		BlockPos firstDoorPos = promoteInteriorDoorAboveFloorCover(level, firstInserter);
		data.setInteriorDoorPos(firstDoorPos);
		data.setInteriorDoorFacing(firstDoorFacing);
		for (BlockPos pos : inserters) {
			BlockState insState = level.getBlockState(pos);
			Direction facing = insState.getValue(TardisDoorInserterBlock.FACING);
			int align = insState.getValue(TardisDoorInserterBlock.ALIGN);
			// Promotion is checked before the inserter is removed. The cell above counts as free
			// if it holds another inserter.
			BlockPos doorCell = promoteInteriorDoorAboveFloorCover(level, pos);
			level.removeBlock(pos, false);
			placeInteriorDoor(level, doorCell, facing, data, align);
		}
		// placeInteriorDoor overwrites interiorDoorPos/Facing on every call, so after the loop
		// they hold the last inserter's door. They are reset here to the first door, which the
		// portal anchors to.
		data.setInteriorDoorPos(firstDoorPos);
		data.setInteriorDoorFacing(firstDoorFacing);
		TardisMod.LOGGER.info("Placed interior schematic {} for TARDIS {} ({} door anchor(s); portal trim comes from the door)",
			def.structure(), data.id(), inserters.size());
		return new PopulateResult(PopulateOutcome.SCHEMATIC, inserters.size(), def.structure());
	}

	private static Optional<StructureTemplate> loadSchematicTemplate(ServerLevel level, ResourceLocation structure)
	{
		StructureTemplateManager mgr = level.getServer().getStructureManager();
		// The structure manager is tried first. Otherwise the raw .nbt is read under both
		// "structures/" and "structure/". For example, ns:interiors/a resolves to
		// ns:structures/interiors/a.nbt. A failed read logs and tries the next prefix, and if
		// every attempt fails the result is empty.
		Optional<StructureTemplate> vanilla = mgr.get(structure);
		if (vanilla.isPresent()) return vanilla;

		ResourceManager resources = level.getServer().getResourceManager();
		for (String prefix : List.of("structures/", "structure/")) {
			ResourceLocation file = ResourceLocation.fromNamespaceAndPath(
					structure.getNamespace(), prefix + structure.getPath() + ".nbt");
			Optional<Resource> resource = resources.getResource(file);
			if (resource.isEmpty()) continue;
			try (InputStream stream = resource.get().open()) {
				byte[] bytes = stream.readAllBytes();
				CompoundTag tag = readStructureNbt(bytes);
				StructureTemplate template = new StructureTemplate();
				template.load(level.registryAccess().lookupOrThrow(Registries.BLOCK), tag);
				TardisMod.LOGGER.debug("Loaded TARDIS interior template {} directly from {}", structure, file);
				return Optional.of(template);
			} catch (Exception e) {
				TardisMod.LOGGER.warn("Failed to load TARDIS interior template {} from {}: {}", structure, file, e.getMessage());
			}
		}
		return Optional.empty();
	}

	private static CompoundTag readStructureNbt(byte[] bytes) throws IOException
	{
		// Gzip-compressed or raw NBT, accepted up to 256 MiB.
		if (bytes.length >= 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
			// 0x1f 0x8b is the gzip header. Any other start is parsed as uncompressed NBT.
			return NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.create(268435456L));
		}
		try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
			return NbtIo.read(input, NbtAccounter.create(268435456L));
		}
	}

	private static ServerLevel createDynamicLevel(MinecraftServer server,
			ResourceKey<Level> levelKey, TardisData data) throws Exception
	{
		Registry<LevelStem> stemRegistry = server.registryAccess().registry(Registries.LEVEL_STEM).orElseThrow();
		ResourceKey<LevelStem> stemKey = ResourceKey.create(Registries.LEVEL_STEM, levelKey.location());

		// Registration happens only when the stem is absent. The registry is unfrozen just for
		// this call and refrozen in the finally block, even if registering throws.
		if (!stemRegistry.containsKey(stemKey)) {
			// Deep reflection to unfreeze the MappedRegistry
			Object savedIntrusive = unfreeze(stemRegistry);
			try {
				Holder<Biome> voidBiome =
						server.registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(Biomes.THE_VOID);
				FlatLevelGeneratorSettings flat = new FlatLevelGeneratorSettings(Optional.empty(), voidBiome, List.of());
				// A single air layer over the void biome, so the generator produces an empty
				// level. updateLayers rebuilds the layer data after the list is edited.
				flat.getLayersInfo().add(new FlatLayerInfo(1, Blocks.AIR));
				flat.updateLayers();
				Holder<DimensionType> dimType = server.registryAccess().registryOrThrow(Registries.DIMENSION_TYPE)
						.getHolderOrThrow(ModDimensions.TARDIS_INTERIOR_TYPE);
				LevelStem stem = new LevelStem(dimType, new FlatLevelSource(flat));
				((WritableRegistry<LevelStem>) stemRegistry).register(stemKey, stem, RegistrationInfo.BUILT_IN);
			} finally {
				// The saved intrusive-holder value is put back before freeze() runs, so the
				// registry is frozen with the same field value it had before.
				restoreIntrusive(stemRegistry, savedIntrusive);
				freeze(stemRegistry);
			}
			TardisMod.LOGGER.info("Registered new LevelStem {} for TARDIS owned by {}", stemKey.location(), data.ownerName());
		}

		ServerLevelData parentData = server.getWorldData().overworldData();
		// The interior wraps the overworld's level data instead of keeping its own.
		DerivedLevelData derived = new DerivedLevelData(server.getWorldData(), parentData);
		LevelStem stem = stemRegistry.get(stemKey);
		// Null here makes getOrCreate skip population and return null.
		if (stem == null) return null;

		// These private MinecraftServer fields are read by declared name. A rename in the running
		// server makes readField throw, and getOrCreate then logs and returns null.
		Object executor = readField(MinecraftServer.class, server, "executor");
		Object storage = readField(MinecraftServer.class, server, "storageSource");
		Object progress = readField(MinecraftServer.class, server, "progressListenerFactory");
		var createProgressListener = progress.getClass().getMethod("create", int.class);
		createProgressListener.setAccessible(true);
		Object listener = createProgressListener.invoke(progress, 11);

		ServerLevel level = new ServerLevel(server, (Executor) executor,
				(LevelStorageSource.LevelStorageAccess) storage, derived, levelKey, stem, (ChunkProgressListener) listener,
				false, BiomeManager.obfuscateSeed(server.getWorldData().worldGenOptions().seed()), List.of(), false,
				new RandomSequences(server.getWorldData().worldGenOptions().seed()));

		// The level is put into the server's private levels map so server.getLevel(key) finds it.
		// The Load event is posted only after that insertion.
		Map<ResourceKey<Level>, ServerLevel> map = (Map<ResourceKey<Level>, ServerLevel>) readField(MinecraftServer.class, server, "levels");
		map.put(levelKey, level);
		NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
		server.markWorldsDirty();
		ImmersivePortalsIntegration.onServerDimensionReady(server, levelKey);
		TardisMod.LOGGER.info("Created TARDIS interior {} for {}", levelKey.location(), data.ownerName());
		return level;
	}

	/** Delay before deleting the interior dimension after requesting removal (ticks). */
	private static final int DIMENSION_DELETE_DELAY_TICKS = 60;

	/**
	 * Schedules deletion of the interior dimension. The actual unload is performed
	 * {@value #DIMENSION_DELETE_DELAY_TICKS} ticks later via {@link #tickScheduledDeletes}.
	 */
	public static void delete(MinecraftServer server, TardisData data)
	{
		// The fallback level is shared, so it is never scheduled for deletion.
		if (!TardisConfig.UNIQUE_DIMENSION_PER_PLAYER.get()) return;
		if (data.interiorDimension().equals(ModDimensions.TARDIS_FALLBACK_LEVEL)) return;
		// Remove the portals now; the dimension teardown is deferred a few ticks.
		TardisPortalManager.removePortalsForTardis(server, data);
		// A second delete for the same dimension replaces the earlier entry and restarts its
		// timer. 60 ticks is about 3 seconds at 20 ticks per second.
		PENDING_DELETES.put(data.interiorDimension(),
				new PendingDelete(data, server.getTickCount() + DIMENSION_DELETE_DELAY_TICKS));
		TardisMod.LOGGER.info("Scheduled TARDIS interior dimension {} for deletion in {} ticks",
				data.interiorDimension().location(), DIMENSION_DELETE_DELAY_TICKS);
	}

	/** Runs every scheduled deletion whose delay has elapsed and drops it from the queue. */
	public static void tickScheduledDeletes(MinecraftServer server)
	{
		if (PENDING_DELETES.isEmpty()) return;
		long now = server.getTickCount();
		PENDING_DELETES.entrySet().removeIf(entry -> {
			PendingDelete pending = entry.getValue();
			// Fires once now >= fireAtTick. Entries stay queued until a later tick reaches that
			// point.
			if (pending.fireAtTick > now) return false;
			try {
				// The entry is dropped even when deleteNow throws, so a failed deletion is never
				// retried.
				deleteNow(server, pending.data);
			} catch (Throwable t) {
				TardisMod.LOGGER.error("Unexpected failure deleting TARDIS interior {}",
						pending.data.interiorDimension().location(), t);
			}
			return true;
		});
	}

	/** Drops every pending deletion without running it, for server shutdown. */
	public static void cancelPendingDeletesForShutdown()
	{
		// Interiors still waiting here keep their stem and save folder, because deleteNow never
		// runs for them.
		PENDING_DELETES.clear();
	}

	private static void deleteNow(MinecraftServer server, TardisData data)
	{
		// Rechecked at fire time, so a config change made after scheduling can still turn the
		// deletion into a no-op.
		if (!TardisConfig.UNIQUE_DIMENSION_PER_PLAYER.get()) return;
		if (data.interiorDimension().equals(ModDimensions.TARDIS_FALLBACK_LEVEL)) return;
		ResourceKey<Level> key = data.interiorDimension();
		ServerLevel level = server.getLevel(key);

		// Portals were already removed when the deletion was scheduled (see delete()); clean up
		// any stragglers, then notify IP of the removal.
		TardisPortalManager.removePortalsForTardis(server, data);
		ImmersivePortalsIntegration.onServerDimensionRemoved(server, key, level);
		unloadLevel(server, level, key);
		unregisterLevelStem(server, key);
		ImmersivePortalsIntegration.onServerDimensionRemovalComplete(server);
		deleteDimensionSave(server, key);
		TardisMod.LOGGER.info("Deleted TARDIS interior dimension {} for {}", key.location(), data.ownerName());
	}

	private static void unloadLevel(MinecraftServer server,
			@Nullable ServerLevel level, ResourceKey<Level> key)
	{
		// If the level isn't loaded, only the unload is skipped. The stem and the save folder are
		// still removed.
		if (level == null) return;
		// Each step has its own try block, so a failing listener, save or close does not stop the
		// remaining teardown.
		try {
			NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
		} catch (Throwable t)
		{
			TardisMod.LOGGER.warn("Listener threw during LevelEvent.Unload for {}: {}", key.location(), t.getMessage());
		}
		try {
			level.save(null, true, true);
		} catch (Throwable t) {
			TardisMod.LOGGER.warn("Final save failed for {}: {}", key.location(), t.getMessage());
		}
		try {
			Map<ResourceKey<Level>, ServerLevel> map = (Map<ResourceKey<Level>, ServerLevel>)
					readField(MinecraftServer.class, server, "levels");
			map.remove(key);
		} catch (Throwable t) {
			TardisMod.LOGGER.warn("Could not remove {} from server.levels: {}", key.location(), t.getMessage());
		}
		try {
			level.close();
		} catch (Throwable t) {
			TardisMod.LOGGER.warn("Failed to close ServerLevel {}: {}", key.location(), t.getMessage());
		}
		server.markWorldsDirty();
	}

	/**
	 * Removes the LevelStem for {@code key} from the frozen registry via
	 * {@link MappedRegistry}'s private by-* maps. Tolerant of MC version differences -
	 * failures are logged and swallowed.
	 */
	@SuppressWarnings("unchecked")
	private static void unregisterLevelStem(MinecraftServer server, ResourceKey<Level> key)
	{
		try {
			Registry<LevelStem> stemRegistry = server.registryAccess()
					.registry(Registries.LEVEL_STEM).orElseThrow();
			ResourceKey<LevelStem> stemKey = ResourceKey.create(Registries.LEVEL_STEM, key.location());
			if (!stemRegistry.containsKey(stemKey)) return;
			Object savedIntrusive = unfreeze(stemRegistry);
			try {
				MappedRegistry<LevelStem> mapped = (MappedRegistry<LevelStem>) stemRegistry;
				Holder.Reference<LevelStem> holder = mapped.getHolder(stemKey).orElse(null);
				if (holder != null) removeFromRegistry(mapped, stemKey, key.location(), holder);
			} finally {
				restoreIntrusive(stemRegistry, savedIntrusive);
				freeze(stemRegistry);
			}
			TardisMod.LOGGER.debug("Unregistered LevelStem {}", stemKey.location());
		} catch (Throwable t) {
			TardisMod.LOGGER.warn("Could not unregister LevelStem for {}: {}", key.location(), t.getMessage());
		}
	}

	private static void removeFromRegistry(MappedRegistry<LevelStem> mapped,
			ResourceKey<LevelStem> stemKey, ResourceLocation loc, Holder.Reference<LevelStem> holder)
	{
		// Each index the registry keeps is cleared. Fields absent on the running server are
		// skipped without a log.
		removeMapEntryIfPresent(mapped, "byKey", stemKey);
		removeMapEntryIfPresent(mapped, "byLocation", loc);
		removeMapEntryIfPresent(mapped, "byValue", holder.value());
		removeMapEntryIfPresent(mapped, "registrationInfos", stemKey);
		removeFromList(mapped, "byId", holder);
		removeMapEntryIfPresent(mapped, "toId", holder.value());
		reindexToId(mapped);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void reindexToId(MappedRegistry<?> mapped)
	{
		// Entries after the removed one moved down in byId, so toId is renumbered to match.
		try {
			Field byIdField = MappedRegistry.class.getDeclaredField("byId");
			byIdField.setAccessible(true);
			Field toIdField = MappedRegistry.class.getDeclaredField("toId");
			toIdField.setAccessible(true);
			if (byIdField.get(mapped) instanceof List<?> list && toIdField.get(mapped) instanceof Map<?, ?> m) {
				for (int i = 0; i < list.size(); i++) ((Map) m).put(((Holder<?>) list.get(i)).value(), i);
			}
		} catch (Throwable t) {
			TardisMod.LOGGER.debug("Could not renumber MappedRegistry.toId: {}", t.getMessage());
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void removeMapEntryIfPresent(MappedRegistry<?> mapped, String fieldName, Object key)
	{
		try {
			Field field = MappedRegistry.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			Object container = field.get(mapped);
			// Nothing happens when the field holds something other than a Map.
			if (container instanceof Map<?, ?> m) ((Map) m).remove(key);
		} catch (NoSuchFieldException ignored) {
			// Field may not exist on this MC version - that's OK.
		} catch (Throwable t) {
			TardisMod.LOGGER.debug("Could not clear MappedRegistry.{} entry for {}: {}", fieldName, key, t.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	private static void removeFromList(MappedRegistry<?> mapped, String fieldName, Object value)
	{
		try {
			Field field = MappedRegistry.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			Object container = field.get(mapped);
			if (container instanceof List<?> list) ((List) list).remove(value);
		} catch (NoSuchFieldException ignored) {
			// Field may not exist on this MC version - that's OK.
		} catch (Throwable t) {
			TardisMod.LOGGER.debug("Could not clear MappedRegistry.{} entry: {}", fieldName, t.getMessage());
		}
	}

	private static final long MAX_STRUCTURE_NBT_BYTES = 256L * 1024 * 1024;
	/**
	 * Up to 5 attempts with a 50 ms sleep after each one that leaves the folder behind. That can
	 * block the calling thread for about 250 ms.
	 */
	private static final int FOLDER_DELETE_RETRIES = 5;
	private static final long FOLDER_DELETE_RETRY_DELAY_MS = 50;

	/**
	 * Deletes the on-disk save folder of the deleted TARDIS dimension. The path comes from the
	 * storage source's {@code getDimensionPath}, and the folder is removed file-by-file via
	 * {@link Files#walk}, deepest entries first.
	 *
	 * Retries up to {@value #FOLDER_DELETE_RETRIES} times with a short sleep in between to
	 * handle files that are still locked.
	 */
	@SuppressWarnings("unchecked")
	private static void deleteDimensionSave(MinecraftServer server, ResourceKey<Level> key)
	{
		Path path;
		try {
			Object storage = readField(MinecraftServer.class, server, "storageSource");
			Method getDimPath = storage.getClass().getMethod("getDimensionPath", ResourceKey.class);
			path = (Path) getDimPath.invoke(storage, key);
		} catch (Throwable t) {
			TardisMod.LOGGER.warn("Could not resolve save path for {}: {}", key.location(), t.getMessage());
			return;
		}

		// A missing folder returns without any log.
		if (!Files.exists(path)) return;

		// Retry loop with a small sleep between attempts to survive file-lock delays.
		for (int attempt = 0; attempt < FOLDER_DELETE_RETRIES; attempt++) {
			if (!Files.exists(path)) {
				TardisMod.LOGGER.info("Deleted TARDIS dimension folder {}", path);
				return;
			}
			// Sorting in reverse order deletes children before their directory. A directory that
			// is still non-empty throws, is ignored, and is retried on the next pass.
			try (Stream<Path> walk = Files.walk(path)) {
				walk.sorted(Comparator.reverseOrder())
						.forEach(p -> { try { Files.deleteIfExists(p); } catch (IOException ignored) { /* locked; retry next pass */ } });
			} catch (IOException e) {
				TardisMod.LOGGER.debug("Walk failed on attempt {} for {}: {}", attempt, path, e.getMessage());
			}
			// An interrupt restores the thread's flag and stops retrying. The final check below
			// then reports whatever remains.
			if (Files.exists(path)) { try { Thread.sleep(FOLDER_DELETE_RETRY_DELAY_MS); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; } }
		}
		if (Files.exists(path)) {
			TardisMod.LOGGER.warn("TARDIS dimension folder {} could not be fully deleted; some files may still be locked. Delete manually if it persists.", path);
		} else {
			TardisMod.LOGGER.info("Deleted TARDIS dimension folder {}", path);
		}
	}

	/**
	 * The shell already contains the door opening, so an inserter under a thin floor tile would
	 * otherwise spawn the interior door on the tile.
	 *
	 * <p>The door is moved one cell up when the cell above is free (air, replaceable or an
	 * inserter) and {@code pos} or one of its horizontal neighbours looks like a thin floor cover.
	 */
	private static BlockPos promoteInteriorDoorAboveFloorCover(ServerLevel level, BlockPos pos)
	{
		BlockPos above = pos.above();
		BlockState aboveState = level.getBlockState(above);
		// A solid cell above keeps the door where it is.
		if (!aboveState.isAir() && !aboveState.canBeReplaced()
				&& !(aboveState.getBlock() instanceof TardisDoorInserterBlock))
			return pos;
		// The door is promoted when a thin cover is found at its own cell or at any of the four
		// horizontal neighbours.
		if (TardisExteriorShapes.isThinFloorCoverAt(level, pos)
				|| TardisExteriorShapes.shellRestsOnThinCover(level, pos))
			return above;
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos neighbor = pos.relative(dir);
			if (TardisExteriorShapes.isThinFloorCoverAt(level, neighbor)
					|| TardisExteriorShapes.shellRestsOnThinCover(level, neighbor))
				return above;
		}
		return pos;
	}

	/**
	 * Places a geo interior door at {@code doorPos} with the given {@code doorFacing}, stamps the
	 * tardisId/exteriorType/align onto its block entity, and mirrors the values into the TARDIS
	 * data snapshot.
	 */
	private static void placeInteriorDoor(ServerLevel level, BlockPos doorPos, Direction doorFacing,
			TardisData data, int align)
	{
		// Pick the INTERIOR variant of the door that matches this TARDIS's exterior type + align,
		// so the interior door is chosen per-TARDIS.
		ResourceLocation geoType = TardisDoorsGeoComposer
				.interiorVariantId(TardisInteriorDoorBlock.geoType(), data.exteriorType(), align);
		// Slots are cleared before the door block is set and before proxies are placed around it.
		TardisDoorProxyBlock.clearSlotsForFreshDoor(level, doorPos, doorFacing, geoType);

		BlockState doorState = ModBlocks.TARDIS_INTERIOR_DOOR.get().defaultBlockState()
				.setValue(TardisInteriorDoorBlock.FACING, doorFacing);
		// UPDATE_ALL here, unlike the wipe, so neighbours react to the new door.
		level.setBlock(doorPos, doorState, Block.UPDATE_ALL);
		TardisDoorProxyBlock.placeProxies(level, doorPos, doorFacing, geoType);
		// These setters run for every door placed, which is why callers placing several doors must
		// restore the primary door afterwards.
		data.setInteriorDoorPos(doorPos);
		data.setInteriorDoorFacing(doorFacing);
		data.setInteriorDoorAlign(align);
		// Without the door block entity, only the TARDIS data is updated.
		if (level.getBlockEntity(doorPos) instanceof TardisInteriorDoorBlockEntity be) {
			be.setTardisId(data.id());
			be.setExteriorType(data.exteriorType());
			be.setDoorAlign(align);
			}
		TardisVestibulePurge.restoreInteriorDoor(level, data);
	}

	public static void restoreInteriorDoorIfAbsent(ServerLevel level, TardisData data)
	{
		BlockPos doorPos = data.interiorDoorPos();
		if (doorPos == null) return;
		// A door is placed only when the stored cell holds no interior door, using the stored
		// facing and align.
		if (!(level.getBlockState(doorPos).getBlock() instanceof TardisInteriorDoorBlock)) {
			placeInteriorDoor(level, doorPos, data.interiorDoorFacing(), data, data.interiorDoorAlign());
		}
	}

	/**
	 * The returned holder value must go back through restoreIntrusive before freeze, as both
	 * callers do in their finally blocks.
	 */
	private static Object unfreeze(Registry<?> registry) throws Exception
	{
		Field frozen = MappedRegistry.class.getDeclaredField("frozen");
		frozen.setAccessible(true);
		frozen.set(registry, false);
		Field intrusive = MappedRegistry.class.getDeclaredField("unregisteredIntrusiveHolders");
		intrusive.setAccessible(true);
		Object saved = intrusive.get(registry);
		intrusive.set(registry, null);
		return saved;
	}

	private static void restoreIntrusive(Registry<?> registry, Object saved) throws Exception
	{
		Field intrusive = MappedRegistry.class.getDeclaredField("unregisteredIntrusiveHolders");
		intrusive.setAccessible(true);
		intrusive.set(registry, saved);
	}

	/**
	 * Freezing goes through MappedRegistry, so the registry passed in must be a MappedRegistry.
	 */
	private static void freeze(Registry<?> registry)
	{
		((MappedRegistry<?>) registry).freeze();
	}

	/**
	 * Only fields declared on owner itself are found; inherited fields are not searched.
	 */
	private static Object readField(Class<?> owner, Object instance, String name) throws Exception
	{
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(instance);
	}
}
