// Stand-in for Minecraft's Level: an in-memory world that keeps the block states, block entities and
// entities it is given (posting EntityJoinLevelEvent), its dimension key, time and weather; explosions break
// blocks and hurt entities. Sound, particles and client sync do nothing.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final GameRules gameRules = new GameRules();
    protected long gameTime, dayTime;
    protected float rainLevel, thunderLevel;
    private static final Holder<Biome> PLAINS = Holder.direct(new Biome());
    private net.minecraft.world.damagesource.DamageSources damageSources;
    private final net.minecraft.world.level.chunk.ChunkSource defaultChunkSource = new net.minecraft.world.level.chunk.ChunkSource() {
        @Override public LevelChunk getChunkNow(int x, int z) { return getChunk(x, z); }
    };

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType != null ? dimensionType : DimensionType.DEFAULT;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public DimensionType dimensionType() { return dimensionType; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public MinecraftServer getServer() { return null; }
    @Override public net.minecraft.core.RegistryAccess registryAccess() { MinecraftServer s = getServer(); return s == null ? null : s.registryAccess(); }
    @Override public RandomSource getRandom() { return random; }
    @Override public int getHeight() { return dimensionType.height(); }
    @Override public int getMinBuildHeight() { return dimensionType.minY(); }
    public GameRules getGameRules() { return gameRules; }
    public net.minecraft.world.damagesource.DamageSources damageSources() {
        if (damageSources == null) damageSources = new net.minecraft.world.damagesource.DamageSources(registryAccess());
        return damageSources;
    }
    public net.minecraft.world.level.chunk.ChunkSource getChunkSource() { return defaultChunkSource; }
    /**
     * A fixed origin here; the game reads the spawn point from the level's saved data.
     */
    public BlockPos getSharedSpawnPos() { return BlockPos.ZERO; }
    public <T> net.minecraft.core.HolderLookup<T> holderLookup(ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) { return registryAccess().lookupOrThrow(key); }
    public net.minecraft.world.level.biome.BiomeManager getBiomeManager() { return new net.minecraft.world.level.biome.BiomeManager(this); }

    // time and weather
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setGameTime(long t) { gameTime = t; }
    public void setDayTime(long t) { dayTime = t; }
    public float getTimeOfDay(float partialTick) { return dimensionType.timeOfDay(dayTime); }
    public int getMoonPhase() { return dimensionType.moonPhase(dayTime); }
    /**
     * The partial tick is ignored; the game blends the previous and current rain level by it.
     */
    public float getRainLevel(float partialTick) { return rainLevel; }
    public float getThunderLevel(float partialTick) { return thunderLevel * rainLevel; }
    public void setRainLevel(float v) { rainLevel = Math.max(0, Math.min(1, v)); }
    public void setThunderLevel(float v) { thunderLevel = Math.max(0, Math.min(1, v)); }
    public boolean isRaining() { return rainLevel > 0.2F; }
    /**
     * Checked in every dimension here; the game reports thunder only where the dimension has sky
     * light and no ceiling.
     */
    public boolean isThundering() { return getThunderLevel(1.0F) > 0.9F; }
    /**
     * Only the rain level and the motion-blocking height are tested; the game also needs sky
     * access and a biome that rains at that spot.
     */
    public boolean isRainingAt(BlockPos pos) { return isRaining() && getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY(); }

    // blocks
    @Override public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        BlockState s = blocks.get(pos);
        return s != null ? s : Blocks.AIR.defaultBlockState();
    }
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }
    /**
     * UPDATE_NEIGHBORS sends no neighbour-changed calls here, while in the game that flag notifies
     * the six neighbours; only the shape updates below run.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!isClientSide) old.onRemove(this, pos, state, moved);
        else if (old.getBlock() != state.getBlock() && old.hasBlockEntity()) removeBlockEntity(pos);
        if (!isClientSide) state.onPlace(this, pos, old, moved);
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null || !be.getType().isValid(state)) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            } else be.setBlockState(state);
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int f = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            for (Direction d : Direction.values()) {
                BlockPos np = pos.relative(d);
                BlockState n = getBlockState(np);
                if (n.isAir()) continue;
                BlockState updated = n.updateShape(d.getOpposite(), state, this, np, pos);
                if (updated != n) setBlock(np, updated, f, recursionLeft - 1);
            }
        }
        return true;
    }
    @Override public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }
    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }
    /**
     * Drop and breaker are ignored, so no items fall and no break effects play, unlike the game.
     */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        if (getBlockState(pos).isAir()) return false;
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }
    /**
     * Empty here; the game's server level sends the change to watching clients.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}
    @Override public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            BlockState s = blocks.get(new BlockPos(x, y, z));
            if (s != null && type.isOpaque(s)) return y + 1;
        }
        return getMinBuildHeight();
    }
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }
    /** One biome everywhere: the server's registered void biome when there is one. */
    @Override public Holder<Biome> getBiome(BlockPos pos) {
        net.minecraft.core.RegistryAccess access = registryAccess();
        if (access == null) return PLAINS;
        return access.registryOrThrow(net.minecraft.core.registries.Registries.BIOME)
                .getHolder(net.minecraft.world.level.biome.Biomes.THE_VOID).<Holder<Biome>>map(h -> h).orElse(PLAINS);
    }
    public LevelChunk getChunk(int x, int z) { return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z))); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public LevelChunk getChunk(BlockPos pos) { return getChunkAt(pos); }
    /** The block entities whose position lies in the given chunk column. */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> out = new HashMap<>();
        blockEntities.forEach((p, be) -> { if (p.getX() >> 4 == chunk.x && p.getZ() >> 4 == chunk.z && !be.isRemoved()) out.put(p, be); });
        return out;
    }

    // block entities
    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        return be == null || be.isRemoved() ? null : be;
    }
    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos().immutable();
        if (!getBlockState(pos).hasBlockEntity()) return;
        be.setLevel(this);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.setRemoved();
        if (old != be) be.onLoad();
    }
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }
    /** Runs every block entity's ticker, as the game does once per level tick. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        for (BlockEntity be : List.copyOf(blockEntities.values())) {
            if (be.isRemoved()) continue;
            BlockState state = getBlockState(be.getBlockPos());
            BlockEntityTicker ticker = state.getTicker(this, be.getType());
            if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
        }
    }

    // entities
    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return false;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.add(entity);
        entity.onAddedToLevel();
        return true;
    }
    public Iterable<Entity> getAllEntities() { entities.removeIf(Entity::isRemoved); return List.copyOf(entities); }
    public Entity getEntity(int id) { for (Entity e : getAllEntities()) if (e.getId() == id) return e; return null; }
    public Entity getEntity(UUID uuid) { for (Entity e : getAllEntities()) if (e.getUUID().equals(uuid)) return e; return null; }
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box) { return getEntitiesOfClass(cls, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (cls.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(cls.cast(e))) out.add(cls.cast(e));
        return out;
    }
    public <T extends Entity> List<T> getEntities(net.minecraft.world.level.entity.EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) { T t = test.tryCast(e); if (t != null && e.getBoundingBox().intersects(box) && filter.test(t)) out.add(t); }
        return out;
    }
    public net.minecraft.world.level.entity.LevelEntityGetter<Entity> getEntities() {
        return new net.minecraft.world.level.entity.LevelEntityGetter<>() {
            @Override public Entity get(int id) { return getEntity(id); }
            @Override public Entity get(UUID id) { return getEntity(id); }
            @Override public Iterable<Entity> getAll() { return getAllEntities(); }
        };
    }
    public Iterable<net.minecraft.world.phys.shapes.VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<net.minecraft.world.phys.shapes.VoxelShape> out = new ArrayList<>();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    net.minecraft.world.phys.shapes.VoxelShape s = getBlockState(p).getCollisionShape(this, p);
                    if (!s.isEmpty() && s.move(x, y, z).toAabbs().stream().anyMatch(b -> b.intersects(box))) out.add(s.move(x, y, z));
                }
        return out;
    }
    /**
     * Only block collision shapes are tested, taken without the entity's collision context; the
     * game also tests entity collisions and the world border.
     */
    public boolean noCollision(Entity entity, AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    for (AABB b : getBlockState(p).getCollisionShape(this, p).toAabbs()) if (b.move(p).intersects(box)) return false;
                }
        return true;
    }

    // effects: plain
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    /**
     * An explosion: Start (cancelling stops it); the blocks within the radius whose resistance, as the calculator
     * gives it, is below the power left at them (the radius less their distance, a fifth of the resistance
     * counting as a block of it) and that the calculator lets explode; the entities within twice the radius;
     * Detonate may edit both lists; then the blocks left are removed and the entities hurt by their nearness.
     * Fire and knockback are left out.
     */
    public Explosion explode(Entity source, DamageSource damage, ExplosionDamageCalculator calc, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius);
        if (isClientSide || net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ExplosionEvent.Start(this, explosion)).isCanceled()) return explosion;
        ExplosionDamageCalculator rules = calc != null ? calc : new ExplosionDamageCalculator();
        List<BlockPos> blockList = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        for (int bx = (int) Math.floor(x) - r; bx <= (int) Math.floor(x) + r && interaction != ExplosionInteraction.NONE; bx++)
            for (int by = (int) Math.floor(y) - r; by <= (int) Math.floor(y) + r; by++)
                for (int bz = (int) Math.floor(z) - r; bz <= (int) Math.floor(z) + r; bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    BlockState state = getBlockState(pos);
                    double distance = Math.sqrt(new net.minecraft.world.phys.Vec3(bx + 0.5, by + 0.5, bz + 0.5).distanceToSqr(x, y, z));
                    if (state.isAir() || isOutsideBuildHeight(pos) || distance > radius) continue;
                    float power = (float) (radius - distance);
                    float resistance = rules.getBlockExplosionResistance(explosion, this, pos, state, getFluidState(pos)).orElse(0.0F);
                    if (resistance / 5.0F < power && rules.shouldBlockExplode(explosion, this, pos, state, power)) blockList.add(pos);
                }
        double reach = radius * 2.0;
        List<Entity> entities = getEntities(source, new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1),
                e -> Math.sqrt(e.distanceToSqr(x, y, z)) <= reach);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ExplosionEvent.Detonate(this, explosion, blockList, entities));
        // Blocks become air with no item drops, whereas the game drops their loot.
        for (BlockPos pos : blockList) setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        DamageSource hurt = damage != null ? damage : damageSources().generic();
        for (Entity e : entities) {
            e.hurt(hurt, (float) ((1.0 - Math.sqrt(e.distanceToSqr(x, y, z)) / reach) * 2.0 * reach));
        }
        return explosion;
    }

    @Override public void close() {}
    @Override public String toString() { return "Level[" + dimension.location() + "]"; }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }
}
