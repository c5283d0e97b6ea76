package com.garnelia.gallifreyslegacy.host;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.suggestion.Suggestion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.javafmlmod.AutomaticEventSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;
import net.neoforged.neoforge.registries.GameData;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The host's part, as NeoForge loading Minecraft would do it, and no more: loads the mod once per
 * process, starts a server with its overworld, joins players, ticks, and turns a player's chat
 * commands and hand into the game's calls. {@link #main} reads them from standard input.
 */
public final class GameHost {
    /** The game folder's config/ (the game folder is run/ below the working directory): each config's TOML file. */
    public static final Path CONFIG_FOLDER = Path.of("run", "config");
    private static ModContainer container;
    private static GameHost running;

    public final MinecraftServer server;

    private GameHost(MinecraftServer server) {
        this.server = server;
    }

    /** Constructs the mod as FML would: its bus, subscribers, registries, configs and setup. */
    public static synchronized ModContainer loadMod() {
        if (container != null) return container;
        FMLEnvironment.dist = Dist.CLIENT;
        container = new ModContainer(TardisMod.MOD_ID);
        new TardisMod(container.getEventBus(), container);
        AutomaticEventSubscriber.inject(container);
        GameData.postRegisterEvents();
        container.getEventBus().post(new DataPackRegistryEvent.NewRegistry()).process();
        container.getEventBus().post(new RegisterPayloadHandlersEvent());
        // Server configs are loaded when a server starts.
        for (ModConfig.Type type : ModConfig.Type.values()) if (type != ModConfig.Type.SERVER) ConfigTracker.INSTANCE.loadConfigs(type, CONFIG_FOLDER);
        container.getEventBus().post(new FMLCommonSetupEvent());
        container.getEventBus().post(new FMLClientSetupEvent());
        // The client's first resource load: the core shaders mods register, then their reload listeners.
        ResourceManager assets = Minecraft.getInstance().getResourceManager();
        container.getEventBus().post(new RegisterShadersEvent(assets)).getShaders().forEach((shader, loaded) -> loaded.accept(shader));
        for (var listener : container.getEventBus().post(new RegisterClientReloadListenersEvent()).getListeners()) {
            if (listener instanceof ResourceManagerReloadListener simple) simple.onResourceManagerReload(assets);
        }
        return container;
    }

    /** Loads the mod (once) and starts a new server whose world lives in {@code worldFolder}. */
    public static GameHost start(Path worldFolder) throws Exception {
        loadMod();
        // One server runs at a time in a game process: one still running is shut down first.
        stopRunning();
        MinecraftServer server = new MinecraftServer(worldFolder);
        Path classes = Path.of(TardisMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The mod's own data, then the world's data packs (each folder under datapacks/), as the game loads them.
        List<Path> packs = new ArrayList<>(List.of(classes));
        Path datapacks = worldFolder.resolve("datapacks");
        if (Files.isDirectory(datapacks)) try (Stream<Path> each = Files.list(datapacks)) { each.sorted().forEach(packs::add); }
        ResourceManager data = ResourceManager.ofFolders(PackType.SERVER_DATA, packs);
        server.setResourceManager(data);
        server.createLevels(null);
        // A flat grass floor at y 63 around the spawn, as a flat world would have.
        for (int x = -32; x < 32; x++) {
            for (int z = -32; z < 32; z++) {
                server.overworld().setBlock(new BlockPos(x, 63, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
            }
        }
        ServerLifecycleHooks.handleServerAboutToStart(server);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, CONFIG_FOLDER);
        AddReloadListenerEvent reload = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent(server.registryAccess()));
        for (var listener : reload.getListeners()) {
            if (listener instanceof ResourceManagerReloadListener simple) simple.onResourceManagerReload(data);
        }
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        running = new GameHost(server);
        return running;
    }

    /** A player logs in at the given spot of the overworld; {@code op} gives permission level 4. */
    public ServerPlayer join(String name, BlockPos at, boolean op) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        player.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
        if (op) server.getPlayerList().op(profile, 4);
        server.getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** One game tick, with the tick events the game posts around it. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
        server.tickServer(() -> true);
        for (ServerLevel level : List.copyOf((java.util.Collection<ServerLevel>) server.getAllLevels())) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /**
     * Ticks until {@code done} holds (at most {@code maxTicks} ticks), letting real time pass between
     * ticks as the game's 20 ticks a second do, for work the mod hands to its own threads.
     */
    public void tickUntil(java.util.function.BooleanSupplier done, int maxTicks) throws InterruptedException {
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) {
            tick();
            Thread.sleep(2);
        }
    }

    /** A chat command typed by the player, with or without its leading slash. */
    public int command(ServerPlayer player, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        return server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    /** The completions the game offers when the player presses tab after typing this partial chat command. */
    public List<String> suggest(ServerPlayer player, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        ParseResults<CommandSourceStack> parse = dispatcher.parse(command, player.createCommandSourceStack());
        return dispatcher.getCompletionSuggestions(parse, command.length()).join().getList().stream().map(Suggestion::getText).toList();
    }

    /** Puts one of the item with this id in the player's main hand (empty for "air"). */
    public void hold(ServerPlayer player, String itemId) {
        ResourceLocation id = ResourceLocation.parse(itemId);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(id)));
    }

    /** A right-click of the held item on a face of a block, as the game routes it. */
    public InteractionResult use(ServerPlayer player, BlockPos pos, Direction face) {
        ServerLevel level = player.serverLevel();
        InteractionHand hand = InteractionHand.MAIN_HAND;
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).relative(face, 0.5), face, pos, false);
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = level.getBlockState(pos);
        if (!player.isSecondaryUseActive() || stack.isEmpty()) {
            ItemInteractionResult onBlock = state.useItemOn(stack, level, player, hand, hit);
            if (onBlock.consumesAction()) return onBlock.result();
            if (onBlock == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                InteractionResult result = state.useWithoutItem(level, player, hit);
                if (result.consumesAction()) return result;
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(level, player, hand, stack, hit));
    }

    /** A left-click on a face of a block. */
    public boolean attack(ServerPlayer player, BlockPos pos, Direction face) {
        return !NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face)).isCanceled();
    }

    /** The player breaks a block, as the game's break handling does. */
    public boolean breakBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        return state.getBlock().onDestroyedByPlayer(state, level, pos, player, true, level.getFluidState(pos));
    }

    /**
     * Reads the player's input from standard input: "/..." is a chat command; "suggest /..." prints the completions
     * of a partly typed one (the tab key); "hold ID",
     * "use X Y Z FACE", "attack X Y Z FACE" and "break X Y Z" are the hand; "wait N" lets N ticks
     * pass. The server ticks 20 times a second meanwhile.
     */
    public static void main(String[] args) throws Exception {
        GameHost host = start(Files.createTempDirectory("gallifreys_legacy-world"));
        ServerPlayer player = host.join("Player", new BlockPos(0, 64, 0), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // A partly typed command keeps its trailing space: the completions are of the next word.
            String typed = line.stripLeading();
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] w = line.split("\\s+");
            try {
                if (line.startsWith("/")) host.command(player, line);
                else if (w[0].equals("suggest")) System.out.println("-> " + host.suggest(player, typed.substring(w[0].length()).stripLeading()));
                else if (w[0].equals("hold")) host.hold(player, w[1]);
                else if (w[0].equals("use")) System.out.println("-> " + host.use(player, pos(w), Direction.byName(w[4])));
                else if (w[0].equals("attack")) host.attack(player, pos(w), Direction.byName(w[4]));
                else if (w[0].equals("break")) System.out.println("-> " + host.breakBlock(player, pos(w)));
                else if (!w[0].equals("wait")) System.out.println("Unknown input: " + line);
                int ticks = w[0].equals("wait") ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < ticks; i++) {
                    host.tick();
                    if (System.in.available() == 0) Thread.sleep(50);
                }
            } catch (RuntimeException e) {
                System.out.println("Failed: " + e);
            }
        }
        host.stop();
    }

    /** Stops the server that is running, if any. */
    public static void stopRunning() {
        if (running != null) running.stop();
    }

    /** Stops the server with the events the game posts around it. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.stopServer();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.handleServerStopped(server);
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
        if (running == this) running = null;
    }

    private static BlockPos pos(String[] w) {
        return new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
    }
}
