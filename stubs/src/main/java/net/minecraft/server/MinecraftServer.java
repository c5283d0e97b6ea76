// Stand-in for Minecraft's MinecraftServer: keeps its levels (private field `levels`), players, tick count,
// registries and commands, and stores its data under its world folder; tickServer runs queued tasks and ticks every level. Networking is absent.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.server.level.progress.ChunkProgressListenerFactory;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.RandomSequences;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

public class MinecraftServer implements Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    /**
     * Work handed to levels through this executor runs at once on the calling thread, whereas the
     * game gives them its background worker pool.
     */
    private final Executor executor = Runnable::run;
    protected final LevelStorageSource.LevelStorageAccess storageSource;
    private final ChunkProgressListenerFactory progressListenerFactory = new NoProgress();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final RegistryAccess.Frozen registries = new RegistryAccess.ImmutableRegistryAccess(List.of());
    private final WorldData worldData;
    private final Commands commands = new Commands(Commands.CommandSelection.ALL);
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private ResourceManager resourceManager = ResourceManager.Empty.INSTANCE;
    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();
    private final StructureTemplateManager structureManager;
    private Thread serverThread = Thread.currentThread();
    private int tickCount;

    /** A server whose world lives in {@code worldFolder}; call {@link #createLevels} to make the overworld. */
    public MinecraftServer(Path worldFolder) { this(worldFolder, 0L); }
    public MinecraftServer(Path worldFolder, long seed) {
        // The game's built-in biome that a void world is made of.
        Registry.register(registries.registryOrThrow(Registries.BIOME), net.minecraft.world.level.biome.Biomes.THE_VOID, new net.minecraft.world.level.biome.Biome());
        this.structureManager = new StructureTemplateManager(worldFolder.resolve("generated"));
        this.storageSource = new LevelStorageSource().new LevelStorageAccess(worldFolder);
        WorldOptions options = new WorldOptions(seed);
        ServerLevelData overworldData = new ServerLevelData() {};
        this.worldData = new WorldData() {
            @Override public ServerLevelData overworldData() { return overworldData; }
            @Override public WorldOptions worldGenOptions() { return options; }
            @Override public net.minecraft.world.level.WorldDataConfiguration getDataConfiguration() { return net.minecraft.world.level.WorldDataConfiguration.DEFAULT; }
        };
    }

    /** Makes the overworld (from the level-stem registry when it holds one, else a default stem) and a level for every other stem. */
    public void createLevels(ChunkProgressListener listener) {
        Registry<LevelStem> stems = registries.registryOrThrow(Registries.LEVEL_STEM);
        LevelStem stem = stems.get(ResourceKey.create(Registries.LEVEL_STEM, Level.OVERWORLD.location()));
        if (stem == null) stem = new LevelStem(Holder.direct(DimensionType.DEFAULT), null);
        long seed = worldData.worldGenOptions().seed();
        levels.put(Level.OVERWORLD, new ServerLevel(this, executor, storageSource, worldData.overworldData(), Level.OVERWORLD, stem,
                listener, false, seed, List.of(), true, new RandomSequences(seed)));
        for (ResourceKey<LevelStem> key : stems.registryKeySet()) {
            ResourceKey<Level> levelKey = ResourceKey.create(Registries.DIMENSION, key.location());
            if (levels.containsKey(levelKey)) continue;
            // Every extra level shares the overworld's level data, whereas the game wraps it in
            // DerivedLevelData for each other dimension.
            levels.put(levelKey, new ServerLevel(this, executor, storageSource, worldData.overworldData(), levelKey, stems.get(key),
                    listener, false, seed, List.of(), false, new RandomSequences(seed)));
        }
    }

    /** One server tick: queued tasks, then every level and player. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        // The thread that calls tickServer becomes the server thread, so isSameThread and execute
        // follow whichever thread ticked last, whereas the game fixes the server thread when the
        // server is created.
        serverThread = Thread.currentThread();
        // Queued tasks are drained here at the start of each tick, whereas the game drains them in
        // its main loop between ticks.
        runAllTasks();
        ++tickCount;
        tickChildren(hasTimeLeft);
    }
    protected void tickChildren(BooleanSupplier hasTimeLeft) {
        // Only levels are ticked here; the game also ticks connections, the player list and
        // functions at this step.
        for (ServerLevel level : List.copyOf(levels.values())) level.tick(hasTimeLeft);
    }
    public void runAllTasks() { Runnable r; while ((r = pendingTasks.poll()) != null) r.run(); }
    @Override public void execute(Runnable task) { if (isSameThread()) task.run(); else pendingTasks.add(task); }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /**
     * Only levels are saved, each with force off; suppressLogs and force are ignored, and players
     * are not saved, unlike the game's saveEverything.
     */
    public void saveEverything(boolean suppressLogs, boolean flush, boolean force) { for (ServerLevel l : levels.values()) l.save(null, flush, false); }
    /**
     * Always reports success.
     */
    public boolean saveAllChunks(boolean suppressLogs, boolean flush, boolean force) { saveEverything(suppressLogs, flush, force); return true; }
    public void stopServer() {
        saveAllChunks(false, true, false);
        // A failure while closing a level is dropped silently; the game logs it.
        for (ServerLevel l : levels.values()) { try { l.close(); } catch (Exception ignored) {} }
    }

    public int getTickCount() { return tickCount; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }
    public void markWorldsDirty() {}
    public PlayerList getPlayerList() { return playerList; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public RegistryAccess.Frozen registryAccess() { return registries; }
    public WorldData getWorldData() { return worldData; }
    public Path getWorldPath(LevelResource resource) { return storageSource.getLevelPath(resource); }
    public ResourceManager getResourceManager() { return resourceManager; }
    /**
     * Sets the pack resources the server reads (the game loads them from the data packs), and loads the
     * data-driven registries they hold that the mod ships: dimension types and dimensions (level stems), and the
     * datapack registries mods declared.
     */
    public void setResourceManager(ResourceManager manager) {
        this.resourceManager = manager;
        Registry<DimensionType> types = registries.registryOrThrow(Registries.DIMENSION_TYPE);
        manager.listResources("dimension_type", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            JsonObject json = readJson(resource);
            // Only these four fields are read, and a file missing any of them fails with a
            // NullPointerException, whereas the game decodes the full dimension type with its
            // codec.
            Registry.register(types, entryKey(Registries.DIMENSION_TYPE, file, "dimension_type/"), new DimensionType(json.get("min_y").getAsInt(),
                    json.get("height").getAsInt(), json.get("has_skylight").getAsBoolean(), json.get("has_ceiling").getAsBoolean()));
        });
        Registry<LevelStem> stems = registries.registryOrThrow(Registries.LEVEL_STEM);
        manager.listResources("dimension", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            ResourceLocation type = ResourceLocation.parse(readJson(resource).get("type").getAsString());
            // The file's generator is not read: every stem gets a null chunk generator, whereas
            // the game decodes one from the dimension file.
            Registry.register(stems, entryKey(Registries.LEVEL_STEM, file, "dimension/"),
                    new LevelStem(types.getHolderOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE, type)), null));
        });
        loadDataPackRegistries(manager);
        loadTagsAndRecipes(manager);
    }
    /**
     * Fills the registries mods declared through NeoForge's DataPackRegistryEvent.NewRegistry from
     * {@code data/<ns>/<registry namespace>/<registry path>/*.json} (the registry namespace is left out for
     * {@code minecraft}), each file read with the registry's codec.
     */
    private void loadDataPackRegistries(ResourceManager manager) {
        for (net.neoforged.neoforge.registries.DataPackRegistryEvent.DataPackRegistryData<?> data : net.neoforged.neoforge.registries.DataPackRegistriesHooks.getDataPackRegistries()) {
            loadDataPackRegistry(manager, data);
        }
    }
    private <T> void loadDataPackRegistry(ResourceManager manager, net.neoforged.neoforge.registries.DataPackRegistryEvent.DataPackRegistryData<T> data) {
        ResourceLocation id = data.key().location();
        String folder = id.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE) ? id.getPath() : id.getNamespace() + "/" + id.getPath();
        Registry<T> registry = registries.registryOrThrow(data.key());
        manager.listResources(folder, file -> file.getPath().endsWith(".json")).forEach((file, resource) -> {
            T value = data.codec().parse(com.mojang.serialization.JsonOps.INSTANCE, readJson(resource))
                    .getOrThrow(error -> new IllegalStateException("Bad " + id + " entry " + file + ": " + error));
            Registry.register(registry, entryKey(data.key(), file, folder + "/"), value);
        });
    }
    /** The vanilla damage types, then the tags of every registry, then the recipes, as the game loads its data. */
    private void loadTagsAndRecipes(ResourceManager manager) {
        net.minecraft.core.registries.BuiltInRegistries.bootStrap();
        net.minecraft.world.damagesource.DamageTypes.bootstrap(registries.registryOrThrow(Registries.DAMAGE_TYPE));
        net.minecraft.tags.TagLoader.loadAndBind(manager, java.util.stream.Stream.concat(net.minecraft.core.registries.BuiltInRegistries.REGISTRY.stream(), registries.registries()));
        recipeManager.load(manager);
    }
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return recipeManager; }
    private static <T> ResourceKey<T> entryKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation file, String folder) {
        String path = file.getPath();
        return ResourceKey.create(registry, ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path.substring(folder.length(), path.length() - ".json".length())));
    }
    private static JsonObject readJson(Resource resource) {
        try (java.io.Reader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
    public StructureTemplateManager getStructureManager() { return structureManager; }
    public Commands getCommands() { return commands; }
    public boolean isDedicatedServer() { return false; }
    public int getProfilePermissions(GameProfile profile) { return playerList.getOpLevel(profile); }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        // CommandSource.NULL is the source, so command feedback is discarded, whereas the game
        // passes the server itself, which logs it.
        return new CommandSourceStack(CommandSource.NULL, Vec3.ZERO, Vec2.ZERO, level, 4, "Server", Component.literal("Server"), this, null);
    }

    private static final class NoProgress implements ChunkProgressListenerFactory {
        @Override public ChunkProgressListener create(int radius) { return new ChunkProgressListener() {}; }
    }
}
