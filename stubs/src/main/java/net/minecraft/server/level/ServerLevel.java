// Stand-in for Minecraft's ServerLevel: the server's in-memory Level (block states, block entities, entities are
// kept by world.level.Level); adds its server, saved data storage, forced chunks and ticking. Particles and chunk loading do nothing.
package net.minecraft.server.level;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.RandomSequences;
import com.mojang.datafixers.util.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager = new StructureManager();
    private final it.unimi.dsi.fastutil.longs.LongSet forcedChunks = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    private final boolean tickTime;
    private net.minecraft.core.BlockPos spawnPos = net.minecraft.core.BlockPos.ZERO;

    public ServerLevel(MinecraftServer server, Executor dispatcher, LevelStorageSource.LevelStorageAccess storage, ServerLevelData levelData,
                       ResourceKey<Level> dimension, LevelStem stem, ChunkProgressListener progressListener, boolean isDebug, long biomeZoomSeed,
                       List<?> customSpawners, boolean tickTime, RandomSequences randomSequences) {
        super(dimension, stem == null || stem.type() == null ? null : stem.type().value(), false);
        this.server = server;
        this.seed = biomeZoomSeed;
        this.chunkSource = new ServerChunkCache(this, stem != null && stem.generator() != null ? stem.generator()
                : new FlatLevelSource(new FlatLevelGeneratorSettings(java.util.Optional.empty(), Holder.direct(new Biome()), List.of())));
        this.tickTime = tickTime;
        this.dataStorage = new DimensionDataStorage(storage == null ? null : storage.getDimensionPath(dimension).resolve("data"), server == null ? null : server.registryAccess());
    }

    @Override public MinecraftServer getServer() { return server; }
    /**
     * Always BlockPos.ZERO here; Minecraft's ServerLevel takes the spawn from its level data.
     */
    public net.minecraft.core.BlockPos getSharedSpawnPos() { return spawnPos; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() { return chunkSource.getLightEngine(); }
    public StructureManager structureManager() { return structureManager; }
    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) { return registryAccess().lookupOrThrow(key); }
    /**
     * The clear and weather durations are ignored here; Minecraft's ServerLevel stores them in its
     * level data.
     */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        setRainLevel(raining ? 1.0F : 0.0F);
        setThunderLevel(thundering ? 1.0F : 0.0F);
    }
    /** The biome at {@code origin} when it matches (the in-memory level has one biome everywhere), else null. */
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> filter, BlockPos origin, int radius, int horizontalStep, int verticalStep) {
        Holder<Biome> biome = getBiome(origin);
        return filter.test(biome) ? Pair.of(origin, biome) : null;
    }
    public long getSeed() { return seed; }

    /** One level tick: time moves on, then entities (with NeoForge's EntityTickEvent around each) and block entities tick. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        if (tickTime) dayTime++;
        for (net.minecraft.world.entity.Entity e : getAllEntities()) {
            if (e.isRemoved() || e.level() != this) continue;
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(e)).isCanceled()) continue;
            e.tick();
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(e));
        }
        tickBlockEntities();
    }

    @SuppressWarnings("unchecked")
    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Object p : super.players()) if (p instanceof ServerPlayer sp) out.add(sp);
        return out;
    }
    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) if (filter.test(p)) out.add(p);
        return out;
    }

    /**
     * Sends nothing and gives 0, while Minecraft's ServerLevel sends to nearby players and counts
     * those reached.
     */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }
    /** Keeps the set of forced chunks; true when the set changed. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean add) {
        long chunk = net.minecraft.world.level.ChunkPos.asLong(chunkX, chunkZ);
        return add ? forcedChunks.add(chunk) : forcedChunks.remove(chunk);
    }
    public it.unimi.dsi.fastutil.longs.LongSet getForcedChunks() { return it.unimi.dsi.fastutil.longs.LongSets.unmodifiable(forcedChunks); }

    /** Writes the saved data of this level. */
    public void save(ProgressListener progress, boolean flush, boolean skipSave) { if (!skipSave) dataStorage.save(); }
}
