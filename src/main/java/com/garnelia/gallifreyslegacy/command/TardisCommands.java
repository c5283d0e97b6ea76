/*
 * Builds the /tardis Brigadier command tree and implements every handler behind it: appearance,
 * locks and keys, flight and destinations, waypoints, locate searches, Artron power, doorway modes
 * and operator diagnostics. Most handlers first pick a TARDIS through resolveTarget, which tries
 * the block under the player's gaze, then the interior dimension the player stands in, then the
 * nearest exterior or interior door anchor within 8 blocks. resolveTargetOwnerOrOp and
 * resolveFlightTarget add ownership or pilot checks on top of that lookup. Handlers then call the
 * API facades, or change TardisData directly and mark TardisSavedData dirty so the change is
 * saved. Flight-affecting calls run inside SessionGate.calling so the API can credit the command
 * source, and handlers return a positive count when something changed and 0 otherwise, usually
 * after sending a failure message.
 */
package com.garnelia.gallifreyslegacy.command;

import com.garnelia.gallifreyslegacy.access.IssuedKey;
import com.garnelia.gallifreyslegacy.access.KeySerials;
import com.garnelia.gallifreyslegacy.api.ApiResult;
import com.garnelia.gallifreyslegacy.api.InteriorPopulateResult;
import com.garnelia.gallifreyslegacy.api.TardisApi;
import com.garnelia.gallifreyslegacy.api.WorldLocation;
import com.garnelia.gallifreyslegacy.api.access.KeyRole;
import com.garnelia.gallifreyslegacy.api.access.TardisAccessApi;
import com.garnelia.gallifreyslegacy.api.doorway.DoorwayMode;
import com.garnelia.gallifreyslegacy.api.doorway.TardisDoorwayApi;
import com.garnelia.gallifreyslegacy.api.flight.TardisFlightApi;
import com.garnelia.gallifreyslegacy.api.power.ArtronPool;
import com.garnelia.gallifreyslegacy.api.power.TardisPowerApi;
import com.garnelia.gallifreyslegacy.api.tardis.ActionSource;
import com.garnelia.gallifreyslegacy.api.tardis.Gallifrey;
import com.garnelia.gallifreyslegacy.api.tardis.Outcome;
import com.garnelia.gallifreyslegacy.api.tardis.Tardis;
import com.garnelia.gallifreyslegacy.api.tardis.internal.SessionGate;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.chameleon.ChameleonCircuit;
import com.garnelia.gallifreyslegacy.chronology.ChronologyIndex;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.console.ConsoleLocateSupport;
import com.garnelia.gallifreyslegacy.console.ConsoleMonitor;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;
import com.garnelia.gallifreyslegacy.console.physical.ControlSequenceEngine;
import com.garnelia.gallifreyslegacy.console.physical.ControlSequenceRecipe;
import com.garnelia.gallifreyslegacy.console.physical.ControlSequenceRegistry;
import com.garnelia.gallifreyslegacy.content.TardisConsoleDef;
import com.garnelia.gallifreyslegacy.content.TardisConsoleRegistry;
import com.garnelia.gallifreyslegacy.content.TardisExteriorDef;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;
import com.garnelia.gallifreyslegacy.content.TardisInteriorDef;
import com.garnelia.gallifreyslegacy.content.TardisInteriorRegistry;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.data.TardisWaypoint;
import com.garnelia.gallifreyslegacy.dimension.TardisDimensionHelper;
import com.garnelia.gallifreyslegacy.flight.FastReturnScheduler;
import com.garnelia.gallifreyslegacy.flight.FlightControlMode;
import com.garnelia.gallifreyslegacy.flight.SpaceTimeThrottle;
import com.garnelia.gallifreyslegacy.flight.TardisFlightManager;
import com.garnelia.gallifreyslegacy.flight.TardisLocateScheduler;
import com.garnelia.gallifreyslegacy.flight.TardisTemporalLocator;
import com.garnelia.gallifreyslegacy.hull.TardisHull;
import com.garnelia.gallifreyslegacy.internal.ApiBridges;
import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.model.TardisRotation;
import com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers;
import com.garnelia.gallifreyslegacy.power.ArtronEnergyManager;
import com.garnelia.gallifreyslegacy.power.ArtronSystem;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only holder, so the constructor is private. The helpers declared without private
 * (resolveFlightTarget, resolveTargetOwnerOrOp, tardisLabel and the TargetedTardis record) are
 * package-visible, so other command classes in this package can reuse the same targeting and
 * labelling.
 */
public final class TardisCommands {
    /**
     * Length in blocks of the gaze ray that tardisIdByRaycast casts from the player's eye. A
     * TARDIS block further away than 10 blocks is not found by gaze and can only be matched by the
     * later dimension or proximity steps.
     */
    private static final double LOOK_REACH = 10.0;
    /**
     * Squared distance limit for the proximity fallback, compared against squared distances so no
     * square root is taken. 64 means an 8-block radius: a player 5 blocks off in x and 5 in z is
     * at 50 and matches, while 6 and 6 gives 72 and does not.
     */
    private static final double NEARBY_TARGET_REACH_SQR = 64.0;

    /**
     * Prevents instantiation; every member is static.
     */
    private TardisCommands() {
    }

    /** Clears the fast-return cooldown of the given TARDIS. */
    public static void clearFastReturnCooldown(java.util.UUID tardisId) {
        // Delegates straight to the scheduler with no target resolution and no permission check,
        // so the caller must already have chosen and authorised the TARDIS id.
        FastReturnScheduler.clearCooldown(tardisId);
    }

    /**
     * Thrown by resolveTarget once all three lookups fail. resolveFlightTarget catches it so it
     * can try the player's owned TARDIS before giving up.
     */
    private static final SimpleCommandExceptionType NO_TARDIS = new SimpleCommandExceptionType(
            Component.translatable("gallifreys_legacy.command.error.no_target"));
    /**
     * Thrown by resolveTargetOwnerOrOp when a sender without permission level 2 is not the
     * resolved TARDIS's owner.
     */
    private static final SimpleCommandExceptionType NOT_OWNER = new SimpleCommandExceptionType(
            Component.translatable("gallifreys_legacy.command.error.not_owner"));
    /**
     * Thrown by resolveFlightTarget when a sender without permission level 2 is not authorised on
     * the resolved TARDIS, which is a looser test than ownership.
     */
    private static final SimpleCommandExceptionType NOT_PILOT = new SimpleCommandExceptionType(
            Component.translatable("gallifreys_legacy.command.error.not_pilot"));

    /**
     * The three registry-backed providers read the registry each time suggestions are asked for.
     * Content added by /tardis interior reload therefore shows up in tab completion without
     * re-registering the commands.
     */
    private static final SuggestionProvider<CommandSourceStack> EXTERIOR_IDS =
            (ctx, builder) -> SharedSuggestionProvider.suggestResource(TardisExteriorRegistry.ids(), builder);
    private static final SuggestionProvider<CommandSourceStack> CONSOLE_IDS =
            (ctx, builder) -> SharedSuggestionProvider.suggestResource(TardisConsoleRegistry.ids(), builder);
    private static final SuggestionProvider<CommandSourceStack> INTERIOR_IDS =
            (ctx, builder) -> SharedSuggestionProvider.suggestResource(TardisInteriorRegistry.ids(), builder);
    /** {@code /tardis debug geo} tab list — exterior ids plus interior door and doors-overlay models. */
    private static final SuggestionProvider<CommandSourceStack> GEO_IDS =
            (ctx, builder) -> SharedSuggestionProvider.suggestResource(debugGeoIds(), builder);

    /**
     * Offers full and abbreviated compass words only as hints. Which words are accepted is decided
     * later by TardisRotation.segmentFromName, so a word missing from this list may still parse
     * and vice versa.
     */
    private static final SuggestionProvider<CommandSourceStack> FACING_SUGGEST =
            (ctx, builder) -> SharedSuggestionProvider.suggest(new String[] {
                    "north", "south", "east", "west",
                    "northeast", "northwest", "southeast", "southwest",
                    "n", "s", "e", "w", "ne", "nw", "se", "sw"
            }, builder);

    /**
     * Numeric settings and named labels are both offered because SpaceTimeThrottle.parse takes the
     * raw word; this list does not restrict what is typed.
     */
    private static final SuggestionProvider<CommandSourceStack> THROTTLE_SUGGEST =
            (ctx, builder) -> SharedSuggestionProvider.suggest(new String[] {
                    "1", "2", "3", "4",
                    "normal", "faster", "rapid", "warp"
            }, builder);

    /**
     * Matches the 0 to 4 bounds that IntegerArgumentType enforces on the tier argument of artron
     * capacity set.
     */
    private static final SuggestionProvider<CommandSourceStack> CAPACITY_TIER_SUGGEST =
            (ctx, builder) -> SharedSuggestionProvider.suggest(new String[] {"0", "1", "2", "3", "4"}, builder);

    /**
     * Names passed to ArtronPool.byName in parseArtronPool; any other word gets the bad_pool
     * failure rather than a parse error.
     */
    private static final SuggestionProvider<CommandSourceStack> ARTRON_POOL_SUGGEST =
            (ctx, builder) -> SharedSuggestionProvider.suggest(new String[] {"main", "buffer", "emergency"}, builder);

    /**
     * Both British and American spellings are offered; FlightControlMode.parse turns the word into
     * a mode.
     */
    private static final SuggestionProvider<CommandSourceStack> FLIGHT_MODE_SUGGEST =
            (ctx, builder) -> SharedSuggestionProvider.suggest(new String[] {
                    "stabilised", "stabilized", "unstabilised", "unstabilized", "manual"
            }, builder);

    /**
     * Structure ids depend on the level that would be searched, so suggestions are built from the
     * targeted TARDIS's locate level when one resolves, otherwise from the sender's own level.
     */
    private static final SuggestionProvider<CommandSourceStack> STRUCTURE_SUGGEST =
            (ctx, builder) -> SharedSuggestionProvider.suggestResource(
                    TardisCommands.structureLocateIds(ctx), builder);

    /**
     * Same level rule as the structure suggestions, but listing biome ids.
     */
    private static final SuggestionProvider<CommandSourceStack> BIOME_SUGGEST =
            (ctx, builder) -> SharedSuggestionProvider.suggestResource(
                    TardisCommands.biomeLocateIds(ctx), builder);

    /**
     * Suggests the targeted TARDIS's saved waypoint names. Target resolution includes the owner
     * check, so only the owner or an operator sees the names; any resolution failure is swallowed
     * and yields an empty suggestion list, so typing never shows an error.
     */
    private static final SuggestionProvider<CommandSourceStack> WAYPOINT_SUGGEST = (ctx, builder) -> {
        try {
            TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
            return SharedSuggestionProvider.suggest(tt.data.waypoints().keySet(), builder);
        } catch (CommandSyntaxException e) {
            // Returns the builder's empty future so Brigadier still gets a completed suggestion
            // set.
            return builder.buildFuture();
        }
    };

    /**
     * Lists every registered control sequence recipe id, regardless of which TARDIS is targeted.
     */
    private static final SuggestionProvider<CommandSourceStack> SEQUENCE_SUGGEST =
            (ctx, builder) -> SharedSuggestionProvider.suggestResource(
                    ControlSequenceRegistry.all().stream().map(r -> r.id()).toList(), builder);

    /**
     * Filters and sorts dimension ids through travelDimensionIds, so interior dimensions are never
     * offered as travel targets.
     */
    private static final SuggestionProvider<CommandSourceStack> TRAVEL_DIMENSION_SUGGEST =
            (ctx, builder) -> SharedSuggestionProvider.suggestResource(
                    travelDimensionIds(ctx.getSource()), builder);

    /**
     * Level for {@code /tardis controls locate} suggestions: the targeted TARDIS's locate search level,
     * otherwise the level of the command source.
     */
    @Nullable
    private static ServerLevel resolveLocateLevelForSuggestions(CommandContext<CommandSourceStack> ctx) {
        // Every failure path falls back to the source's level, so suggestions and the locate list
        // commands still work when nothing is targeted or the sender is not the owner.
        try {
            ServerPlayer player = ctx.getSource().getPlayer();
            // A non-player source such as the server console cannot be used for gaze or proximity
            // targeting, so its own level is used directly.
            if (player == null) {
                return ctx.getSource().getLevel();
            }
            // Uses the owner-or-op lookup, so a non-owner's NOT_OWNER exception lands in the catch
            // below and also falls back to the source level.
            TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
            // ConsoleLocateSupport decides which level the TARDIS would search for this player,
            // for example the exterior's dimension rather than the interior's.
            return resolveLocateSearch(tt, player).level();
        } catch (CommandSyntaxException e) {
            return ctx.getSource().getLevel();
        }
    }

    private static Iterable<ResourceLocation> structureLocateIds(CommandContext<CommandSourceStack> ctx) {
        // Filtering is delegated to ConsoleLocateSupport; the level passed in decides which
        // structures count as locatable there.
        return ConsoleLocateSupport.structureLocateIds(ctx.getSource().registryAccess(),
                resolveLocateLevelForSuggestions(ctx));
    }

    private static Iterable<ResourceLocation> biomeLocateIds(CommandContext<CommandSourceStack> ctx) {
        // Mirrors structureLocateIds but for biomes, using the same level resolution.
        return ConsoleLocateSupport.biomeLocateIds(ctx.getSource().registryAccess(),
                resolveLocateLevelForSuggestions(ctx));
    }

    /** Dimension ids for travel tab-complete, excluding TARDIS interior dimensions. */
    private static List<ResourceLocation> travelDimensionIds(CommandSourceStack source) {
        // Reads the dimension registry from the source's registry access, drops every key that
        // TardisDimensionHelper marks as a TARDIS interior, and sorts by the full id string so the
        // tab order is stable. For example minecraft:overworld sorts before minecraft:the_end
        // because "o" comes before "t".
        return source.registryAccess()
                .registryOrThrow(Registries.DIMENSION)
                .keySet()
                .stream()
                .filter(id -> !TardisDimensionHelper.isInteriorDimension(
                        ResourceKey.create(Registries.DIMENSION, id)))
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .toList();
    }

    /**
     * Registers the single root literal "tardis" with all subcommands. Some subtrees carry
     * requires(permission 2) and are hidden from and refused to non-operators; the rest are open
     * and leave ownership or pilot checks to the handlers. The chronology controls subtree is
     * built elsewhere and attached under controls.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Permission level 2 gates the hull, exterior, console, interior and debug subtrees and
        // the artron capacity set, fill, set and add nodes. Handlers under those nodes use plain
        // resolveTarget without an owner check, relying on this gate instead.
        dispatcher.register(Commands.literal("tardis")
                                .then(Commands.literal("hull")
                                        .requires(src -> src.hasPermission(2))
                                        .then(Commands.literal("warning")
                                                .executes(TardisCommands::debugHullWarning)))
                                .then(Commands.literal("exterior")
                                        .requires(src -> src.hasPermission(2))
                                        .then(Commands.literal("list")
                                                .executes(TardisCommands::listExteriors))
                                        .then(Commands.literal("set")
                                                .then(Commands.argument("id", ResourceLocationArgument.id())
                                                        .suggests(EXTERIOR_IDS)
                                                        .executes(TardisCommands::setExterior))))
                                .then(Commands.literal("console")
                                        .requires(src -> src.hasPermission(2))
                                        .then(Commands.literal("list")
                                                .executes(TardisCommands::listConsoles))
                                        .then(Commands.literal("set")
                                                .then(Commands.argument("id", ResourceLocationArgument.id())
                                                        .suggests(CONSOLE_IDS)
                                                        .executes(TardisCommands::setConsole))))
                                .then(Commands.literal("doorway")
                                        .executes(TardisCommands::doorwayStatus)
                                        .then(Commands.literal("main")
                                                .executes(ctx -> setDoorwayMode(ctx, DoorwayMode.MAIN)))
                                        .then(Commands.literal("tucked")
                                                .executes(ctx -> setDoorwayMode(ctx, DoorwayMode.TUCKED))))
                                .then(Commands.literal("interior")
                                        .requires(src -> src.hasPermission(2))
                                        .then(Commands.literal("list")
                                                .executes(TardisCommands::listInteriors))
                                        .then(Commands.literal("set")
                                                .then(Commands.argument("id", ResourceLocationArgument.id())
                                                        .suggests(INTERIOR_IDS)
                                                        .executes(TardisCommands::setInterior)))
                                        .then(Commands.literal("rebuild")
                                                .executes(TardisCommands::rebuildInterior))
                                        .then(Commands.literal("reload")
                                                .executes(TardisCommands::reloadContent)))
                                .then(Commands.literal("chameleon")
                                        .then(Commands.literal("status")
                                                .executes(TardisCommands::chameleonStatus))
                                        .then(Commands.literal("engage")
                                                .then(Commands.argument("id", ResourceLocationArgument.id())
                                                        .suggests(EXTERIOR_IDS)
                                                        .executes(TardisCommands::chameleonEngage)))
                                        .then(Commands.literal("disengage")
                                                .executes(TardisCommands::chameleonDisengage)))
                                .then(Commands.literal("lock")
                                        .executes(ctx -> setLock(ctx, true)))
                                .then(Commands.literal("unlock")
                                        .executes(ctx -> setLock(ctx, false)))
                                .then(Commands.literal("deadlock")
                                        .executes(TardisCommands::toggleDeadlock))
                                .then(Commands.literal("isomorphic")
                                        .executes(TardisCommands::toggleIsomorphic))
                                .then(Commands.literal("name")
                                        .then(Commands.literal("clear")
                                                .executes(ctx -> setName(ctx, "")))
                                        .then(Commands.argument("text", StringArgumentType.greedyString())
                                                .executes(ctx -> setName(ctx, StringArgumentType.getString(ctx, "text")))))
                                .then(Commands.literal("color")
                                        .then(Commands.argument("hex", StringArgumentType.word())
                                                .executes(TardisCommands::setColorHex))
                                        .then(Commands.literal("rgb")
                                                .then(Commands.argument("r", IntegerArgumentType.integer(0, 255))
                                                        .then(Commands.argument("g", IntegerArgumentType.integer(0, 255))
                                                                .then(Commands.argument("b", IntegerArgumentType.integer(0, 255))
                                                                        .executes(TardisCommands::setColorRgb))))))
                                .then(Commands.literal("grant")
                                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                                .executes(ctx -> grantAccess(ctx, KeyRole.PILOT))
                                                .then(Commands.argument("role", StringArgumentType.word())
                                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                                java.util.List.of("pilot", "guest"), b))
                                                        .executes(ctx -> grantAccess(ctx, parseKeyRole(
                                                                StringArgumentType.getString(ctx, "role")))))))
                                .then(Commands.literal("revoke")
                                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                                .executes(TardisCommands::revokeAccess)))
                                .then(Commands.literal("key")
                                        .then(Commands.literal("give")
                                                .executes(ctx -> giveKey(ctx, null, null))
                                                .then(Commands.argument("player", EntityArgument.player())
                                                        .executes(ctx -> giveKey(ctx, EntityArgument.getPlayer(ctx, "player"), null))
                                                        .then(Commands.argument("role", StringArgumentType.word())
                                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                                        java.util.List.of("master", "pilot", "guest"), b))
                                                                .executes(ctx -> giveKey(ctx,
                                                                        EntityArgument.getPlayer(ctx, "player"),
                                                                        parseKeyRole(StringArgumentType.getString(ctx, "role")))))))
                                        .then(Commands.literal("rekey")
                                                .executes(TardisCommands::rekey))
                                        .then(Commands.literal("list")
                                                .executes(TardisCommands::listKeys))
                                        .then(Commands.literal("revoke")
                                                .then(Commands.literal("all")
                                                        .executes(ctx -> revokeKey(ctx, null, true)))
                                                .then(Commands.argument("keyId", StringArgumentType.word())
                                                        .executes(ctx -> revokeKey(ctx,
                                                                StringArgumentType.getString(ctx, "keyId"), false)))))
                                .then(Commands.literal("owner")
                                        .then(Commands.literal("transfer")
                                                .then(Commands.argument("player", EntityArgument.player())
                                                        .executes(TardisCommands::transferOwner))))
                                .then(Commands.literal("debug")
                                        .requires(src -> src.hasPermission(2))
                                        .then(Commands.literal("doorway")
                                                .executes(TardisCommands::debugDoorway))
                                        .then(Commands.literal("geo")
                                                .then(Commands.argument("id", ResourceLocationArgument.id())
                                                        .suggests(TardisCommands.GEO_IDS)
                                                        .executes(TardisCommands::debugGeo))))
                                .then(Commands.literal("controls")
                                        .executes(TardisCommands::controlsHelp)
                                        .then(Commands.literal("travel")
                                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                                        .then(Commands.argument("dimension", DimensionArgument.dimension())
                                                                .suggests(TRAVEL_DIMENSION_SUGGEST)
                                                                .then(Commands.argument("rotation", StringArgumentType.word())
                                                                        .suggests(FACING_SUGGEST)
                                                                        .executes(ctx -> setTravel(ctx,
                                                                                DimensionArgument.getDimension(ctx, "dimension"),
                                                                                StringArgumentType.getString(ctx, "rotation"))))
                                                                .executes(TardisCommands::setTravelDimensionOrRotation))
                                                        // A lone word parses as the dimension above first; this branch offers the rotation words.
                                                        .then(Commands.argument("rotation", StringArgumentType.word())
                                                                .suggests(FACING_SUGGEST)
                                                                .executes(ctx -> setTravel(ctx,
                                                                        ctx.getSource().getLevel(),
                                                                        StringArgumentType.getString(ctx, "rotation"))))))
                                        .then(Commands.literal("flight")
                                                .executes(TardisCommands::toggleFlight)
                                                .then(Commands.literal("mode")
                                                        .then(Commands.argument("mode", StringArgumentType.word())
                                                                .suggests(FLIGHT_MODE_SUGGEST)
                                                                .executes(TardisCommands::setFlightMode))))
                                        .then(Commands.literal("return")
                                                .executes(TardisCommands::fastReturn))
                                        .then(Commands.literal("throttle")
                                                .then(Commands.argument("setting", StringArgumentType.word())
                                                        .suggests(THROTTLE_SUGGEST)
                                                        .executes(TardisCommands::setThrottle)))
                                        .then(Commands.literal("waypoint")
                                                .then(Commands.literal("list")
                                                        .executes(TardisCommands::waypointList))
                                                .then(Commands.literal("save")
                                                        .then(Commands.argument("name", StringArgumentType.word())
                                                                .executes(TardisCommands::waypointSave)))
                                                .then(Commands.literal("delete")
                                                        .then(Commands.argument("name", StringArgumentType.word())
                                                                .suggests(WAYPOINT_SUGGEST)
                                                                .executes(TardisCommands::waypointDelete)))
                                                .then(Commands.literal("go")
                                                        .then(Commands.argument("name", StringArgumentType.word())
                                                                .suggests(WAYPOINT_SUGGEST)
                                                                .executes(TardisCommands::waypointGo))))
                                        .then(Commands.literal("adventure")
                                                .then(Commands.literal("on")
                                                        .executes(ctx -> setAdventureMode(ctx, true)))
                                                .then(Commands.literal("off")
                                                        .executes(ctx -> setAdventureMode(ctx, false)))
                                                .then(Commands.literal("status")
                                                        .executes(TardisCommands::adventureStatus))
                                                .then(Commands.literal("sample")
                                                        .executes(TardisCommands::adventureSample))
                                                .then(Commands.literal("clear")
                                                        .executes(TardisCommands::adventureClear)))
                                        .then(Commands.literal("physlock")
                                                .then(Commands.literal("on")
                                                        .executes(ctx -> setPhysLock(ctx, true)))
                                                .then(Commands.literal("off")
                                                        .executes(ctx -> setPhysLock(ctx, false)))
                                                .then(Commands.literal("status")
                                                        .executes(TardisCommands::physLockStatus)))
                                        .then(Commands.literal("antigrav")
                                                .then(Commands.literal("on")
                                                        .executes(ctx -> setAntiGrav(ctx, true)))
                                                .then(Commands.literal("off")
                                                        .executes(ctx -> setAntiGrav(ctx, false)))
                                                .then(Commands.literal("status")
                                                        .executes(TardisCommands::antiGravStatus)))
                                        .then(Commands.literal("vortex")
                                                .then(Commands.literal("on")
                                                        .executes(ctx -> setVortexFlight(ctx, true)))
                                                .then(Commands.literal("off")
                                                        .executes(ctx -> setVortexFlight(ctx, false)))
                                                .then(Commands.literal("status")
                                                        .executes(TardisCommands::vortexFlightStatus)))
                                        .then(Commands.literal("locate")
                                                .then(Commands.literal("structure")
                                                        .then(Commands.literal("list")
                                                                .executes(TardisCommands::listLocateStructures))
                                                        .then(Commands.argument("id", ResourceLocationArgument.id())
                                                                .suggests(STRUCTURE_SUGGEST)
                                                                .executes(TardisCommands::locateStructure)))
                                                .then(Commands.literal("biome")
                                                        .then(Commands.literal("list")
                                                                .executes(TardisCommands::listLocateBiomes))
                                                        .then(Commands.argument("id", ResourceLocationArgument.id())
                                                                .suggests(BIOME_SUGGEST)
                                                                .executes(TardisCommands::locateBiome))))
                                        .then(Commands.literal("sequence")
                                                .then(Commands.literal("list")
                                                        .executes(TardisCommands::sequenceList))
                                                .then(Commands.literal("clear")
                                                        .executes(TardisCommands::sequenceClearActive)
                                                        .then(Commands.argument("id", ResourceLocationArgument.id())
                                                                .suggests(SEQUENCE_SUGGEST)
                                                                .executes(TardisCommands::sequenceClearOverride)))
                                                .then(Commands.literal("set")
                                                        .then(Commands.argument("id", ResourceLocationArgument.id())
                                                                .suggests(SEQUENCE_SUGGEST)
                                                                .then(Commands.argument("steps", StringArgumentType.greedyString())
                                                                        .executes(TardisCommands::sequenceSetOverride)))))
                                        .then(ChronologyCommands.controlsNode()))
                                .then(Commands.literal("artron")
                                        .then(Commands.literal("status")
                                                .executes(TardisCommands::artronStatus))
                                        .then(Commands.literal("upgrade")
                                                .executes(TardisCommands::artronUpgrade))
                                        .then(Commands.literal("eject")
                                                .executes(TardisCommands::artronEject))
                                        .then(Commands.literal("capacity")
                                                .then(Commands.literal("status")
                                                        .executes(TardisCommands::artronCapacityStatus))
                                                .then(Commands.literal("set")
                                                        .requires(src -> src.hasPermission(2))
                                                        .then(Commands.argument("tier", IntegerArgumentType.integer(0, 4))
                                                                .suggests(CAPACITY_TIER_SUGGEST)
                                                                .executes(TardisCommands::artronCapacitySet))))
                                        .then(Commands.literal("fill")
                                                .requires(src -> src.hasPermission(2))
                                                .executes(TardisCommands::artronFill))
                                        .then(Commands.literal("set")
                                                .requires(src -> src.hasPermission(2))
                                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0, 1_000_000.0))
                                                        .executes(TardisCommands::artronSetMain))
                                                .then(Commands.argument("pool", StringArgumentType.word())
                                                        .suggests(ARTRON_POOL_SUGGEST)
                                                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0, 1_000_000.0))
                                                                .executes(TardisCommands::artronSet))))
                                        .then(Commands.literal("add")
                                                .requires(src -> src.hasPermission(2))
                                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0, 1_000_000.0))
                                                        .executes(TardisCommands::artronAddMain))
                                                .then(Commands.argument("pool", StringArgumentType.word())
                                                        .suggests(ARTRON_POOL_SUGGEST)
                                                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0, 1_000_000.0))
                                                                .executes(TardisCommands::artronAdd)))))
                                .then(Commands.literal("status")
                                        .executes(TardisCommands::status))
        );
    }

    /**
     * Sends a header and then one line per registered exterior, showing its id and display name.
     */
    private static int listExteriors(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.exterior.list.header"), false);
        for (TardisExteriorDef def : TardisExteriorRegistry.all()) {
            src.sendSuccess(() -> Component.literal(" - ")
                    .append(Component.literal(def.id().toString()))
                    .append(Component.literal(" ("))
                    .append(def.displayName())
                    .append(Component.literal(")")), false);
        }
        // Returns the registry size, so the command's result value equals the number of exteriors
        // listed.
        return TardisExteriorRegistry.all().size();
    }

    /**
     * Checks run in a fixed order: the id must exist, a TARDIS must be targeted, and no door may
     * be open. Only then is the exterior swapped.
     */
    private static int setExterior(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "id");
        // The registry check runs before target resolution, so an unknown id is reported even when
        // no TARDIS is in view.
        if (TardisExteriorRegistry.get(id).isEmpty()) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.exterior.unknown", id.toString()));
            return 0;
        }

        // Plain resolveTarget with no owner check; this node is reachable only by senders with
        // permission level 2.
        TargetedTardis target = resolveTarget(ctx);
        // Refuses while any door of the TARDIS is open, so the exterior is never replaced while
        // someone could pass through it.
        if (TardisApi.areAnyDoorsOpen(target.server, target.data.id())) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.exterior.doors_open", tardisLabel(target.data)));
            return 0;
        }
        // A false result from the API is reported with the same unknown-id message as the registry
        // miss above.
        if (!TardisApi.setExterior(target.server, target.data.id(), id)) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.exterior.unknown", id.toString()));
            return 0;
        }
        // Setting an exterior while Chameleon is engaged clears the stored true exterior.
        if (target.data.chameleonEngaged()) {
            // This changes TardisData directly rather than through the API, so the saved data must
            // be marked dirty or the cleared value would not persist.
            target.data.setChameleonTrueExterior(null);
            target.saved.setDirty();
        }
        ctx.getSource().sendSuccess(
                () -> Component.translatable("gallifreys_legacy.command.exterior.set.ok", id.toString(), target.data.id().toString()),
                false);
        return 1;
    }

    /**
     * Same listing shape as listExteriors, over the console registry, and returns the console
     * count.
     */
    private static int listConsoles(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.console.list.header"), false);
        for (TardisConsoleDef def : TardisConsoleRegistry.all()) {
            src.sendSuccess(() -> Component.literal(" - ")
                    .append(Component.literal(def.id().toString()))
                    .append(Component.literal(" ("))
                    .append(def.displayName())
                    .append(Component.literal(")")), false);
        }
        return TardisConsoleRegistry.all().size();
    }

    /**
     * Console swaps go through the live Tardis session rather than the TardisApi facade, so a
     * TARDIS with saved data but no session cannot be changed here.
     */
    private static int setConsole(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "id");
        // The registry check comes first, so an unknown id fails before any targeting is
        // attempted.
        if (TardisConsoleRegistry.get(id).isEmpty()) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.console.unknown", id.toString()));
            return 0;
        }

        TargetedTardis target = resolveTarget(ctx);
        // Looks up the runtime session by id; an empty result is reported with the unknown-id
        // message even though the id itself was valid.
        Optional<Tardis> session = Gallifrey.tardises().get(target.server, target.data.id());
        if (session.isEmpty()) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.console.unknown", id.toString()));
            return 0;
        }
        // The action is credited to the player's UUID when the sender entity is a player and to a
        // null actor otherwise, for example a command block.
        Outcome<Void> result = session.get().console().setType(id,
                ActionSource.command(ctx.getSource().getEntity() instanceof ServerPlayer pilot ? pilot.getUUID()
                        : null));
        // Any unsuccessful Outcome reuses the unknown-id message; the result carries no further
        // detail here.
        if (!result.succeeded()) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.console.unknown", id.toString()));
            return 0;
        }
        ctx.getSource().sendSuccess(
                () -> Component.translatable("gallifreys_legacy.command.console.set.ok", id.toString(), target.data.id().toString()),
                false);
        return 1;
    }

    /**
     * Uses resolveFlightTarget, so any authorised pilot can query, and the owned-TARDIS fallback
     * applies when nothing is targeted.
     */
    private static int chameleonStatus(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveFlightTarget(ctx);
        if (!tt.data.chameleonEngaged()) {
            ctx.getSource().sendSuccess(
                    () -> Component.translatable("gallifreys_legacy.command.chameleon.status.off", tardisLabel(tt.data)),
                    false);
            return 1;
        }
        // While engaged, the current exteriorType is the disguise and chameleonTrueExterior is the
        // stored original. String.valueOf prints "null" when no original is stored, for instance
        // after setExterior cleared it.
        ctx.getSource().sendSuccess(
                () -> Component.translatable("gallifreys_legacy.command.chameleon.status.on",
                        tardisLabel(tt.data),
                        Component.literal(tt.data.exteriorType().toString()),
                        Component.literal(String.valueOf(tt.data.chameleonTrueExterior()))),
                false);
        return 1;
    }

    /**
     * Chameleon changes need only pilot authorisation, unlike setExterior, which requires operator
     * permission.
     */
    private static int chameleonEngage(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveFlightTarget(ctx);
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "id");
        // Same open-door refusal as setExterior, because engaging also swaps the visible exterior.
        if (TardisApi.areAnyDoorsOpen(tt.server, tt.data.id())) {
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.exterior.doors_open", tardisLabel(tt.data)));
            return 0;
        }
        // The Boolean payload tells whether the exterior actually changed; failures carry an
        // optional message.
        ApiResult<Boolean> result = ChameleonCircuit.engage(tt.server, tt.data.id(), id);
        if (!result.isOk()) {
            // A failure without a message still gets a readable reason, the word "failed".
            String reason = result.message() != null ? result.message() : "failed";
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.chameleon.engage.fail", Component.literal(reason)));
            return 0;
        }
        // Console monitor viewers are synced after every successful engage, whether or not
        // anything changed, so open monitor screens show the current chameleon state.
        ConsoleMonitor.syncViewers(tt.server, tt.data.id());
        // orElse(false) treats a missing payload like false. Either case is reported with the
        // "same exterior" message and still counts as success.
        if (Boolean.FALSE.equals(result.orElse(false))) {
            ctx.getSource().sendSuccess(
                    () -> Component.translatable("gallifreys_legacy.command.chameleon.engage.same", id.toString()),
                    false);
            return 1;
        }
        ctx.getSource().sendSuccess(
                () -> Component.translatable("gallifreys_legacy.command.chameleon.engage.ok",
                        id.toString(), tardisLabel(tt.data)),
                false);
        return 1;
    }

    /**
     * Disengaging has no open-door check, unlike engaging.
     */
    private static int chameleonDisengage(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveFlightTarget(ctx);
        ApiResult<Boolean> result = ChameleonCircuit.disengage(tt.server, tt.data.id());
        if (!result.isOk()) {
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.chameleon.disengage.fail"));
            return 0;
        }
        // Monitor viewers are synced on every successful call, as in chameleonEngage.
        ConsoleMonitor.syncViewers(tt.server, tt.data.id());
        // A false payload means nothing was engaged, so the plain "status off" message is sent
        // instead of a disengage confirmation.
        if (Boolean.FALSE.equals(result.orElse(false))) {
            ctx.getSource().sendSuccess(
                    () -> Component.translatable("gallifreys_legacy.command.chameleon.status.off",
                            tardisLabel(tt.data)),
                    false);
            return 1;
        }
        ctx.getSource().sendSuccess(
                () -> Component.translatable("gallifreys_legacy.command.chameleon.disengage.ok",
                        tardisLabel(tt.data)),
                false);
        return 1;
    }

    /**
     * Lists each interior with its structure id, or "(built-in)" when the definition has no
     * structure.
     */
    private static int listInteriors(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.interior.list.header"), false);
        for (TardisInteriorDef def : TardisInteriorRegistry.all()) {
            String suffix = def.structure() == null ? " (built-in)" : " (" + def.structure().toString() + ")";
            src.sendSuccess(() -> Component.literal(" - ")
                    .append(Component.literal(def.id().toString()))
                    .append(Component.literal(suffix)), false);
        }
        return TardisInteriorRegistry.all().size();
    }

    /**
     * Interior swaps need a known id, a targeted TARDIS and all doors shut, in that order;
     * operator permission is enforced on the node.
     */
    private static int setInterior(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "id");
        if (TardisInteriorRegistry.get(id).isEmpty()) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.interior.unknown", id.toString()));
            return 0;
        }

        TargetedTardis target = resolveTarget(ctx);
        // Refused while any door is open, since the interior is rebuilt behind the doorway.
        if (TardisApi.areAnyDoorsOpen(target.server, target.data.id())) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.interior.doors_open", tardisLabel(target.data)));
            return 0;
        }
        // An empty Optional means the populate step did not run at all; a present result can still
        // describe a partial or failed build, which sendInteriorPopulateFeedback reports.
        Optional<InteriorPopulateResult> result = TardisApi.setInterior(target.server, target.data.id(), id);
        if (result.isEmpty()) {
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.interior.rebuild.failed", target.data.id().toString()));
            return 0;
        }
        sendInteriorPopulateFeedback(ctx.getSource(), id, target.data.id(), result.get());
        return 1;
    }

    /**
     * Rebuilds the current interior in place with the same open-door guard as setInterior.
     */
    private static int rebuildInterior(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis target = resolveTarget(ctx);
        if (TardisApi.areAnyDoorsOpen(target.server, target.data.id())) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.interior.doors_open", tardisLabel(target.data)));
            return 0;
        }

        Optional<InteriorPopulateResult> result = TardisApi.rebuildInterior(target.server, target.data.id());
        if (result.isEmpty()) {
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.interior.rebuild.failed", target.data.id().toString()));
            return 0;
        }
        // Feedback names the TARDIS's current interior type, because no id was given on the
        // command line.
        sendInteriorPopulateFeedback(ctx.getSource(), target.data.interiorType(), target.data.id(), result.get());
        return 1;
    }

    /**
     * Turns an InteriorPopulateResult into chat lines. Each known outcome sends a success or
     * failure line, sometimes followed by a hint line.
     */
    private static void sendInteriorPopulateFeedback(CommandSourceStack src,
                                                     ResourceLocation interiorId,
                                                     java.util.UUID tardisId,
                                                     InteriorPopulateResult result) {
        switch (result.outcome()) {
            // A full schematic build reports how many doors were placed.
            case SCHEMATIC -> src.sendSuccess(
                    () -> Component.translatable(
                            "gallifreys_legacy.command.interior.set.schematic",
                            interiorId.toString(),
                            result.doorCount(),
                            tardisId.toString()),
                    false);
            // The schematic loaded but had no inserter marker, so a second line explains how to
            // add one.
            case SCHEMATIC_NO_INSERTER -> {
                src.sendSuccess(
                        () -> Component.translatable(
                                "gallifreys_legacy.command.interior.set.schematic_no_inserter",
                                interiorId.toString(),
                                tardisId.toString()),
                        false);
                src.sendSuccess(
                        () -> Component.translatable("gallifreys_legacy.command.interior.hint.add_inserter"),
                        false);
            }
            // The schematic file could not be found. The failure shows the structure id ("?" when
            // it is null), the TARDIS id and the namespace, and a hint follows with the namespace
            // and leaf file name where the NBT is expected.
            case SCHEMATIC_MISSING -> {
                src.sendFailure(
                        Component.translatable(
                                "gallifreys_legacy.command.interior.set.missing",
                                result.structure() == null ? "?" : result.structure().toString(),
                                tardisId.toString(),
                                interiorId.getNamespace()));
                src.sendSuccess(
                        () -> Component.translatable(
                                "gallifreys_legacy.command.interior.hint.nbt_path",
                                interiorId.getNamespace(),
                                leafPath(interiorId)),
                        false);
            }
            // A build error is reported with the same message as an empty result from TardisApi.
            case FAILED -> src.sendFailure(
                    Component.translatable(
                            "gallifreys_legacy.command.interior.rebuild.failed",
                            tardisId.toString()));
            // Any other outcome sends nothing, so the caller's success return stands with no chat
            // line.
            default -> {
            }
        }
    }

    /**
     * Returns the last path segment of a resource id, used in the missing-schematic hint. For
     * example "rooms/deluxe/main" gives "main", while "main" with no slash is returned as is.
     */
    private static String leafPath(ResourceLocation id) {
        String path = id.getPath();
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /**
     * Reloads content definitions, reports the exterior and interior counts, and then runs the
     * geometry validator and summarises what it found.
     */
    private static int reloadContent(CommandContext<CommandSourceStack> ctx) {
        net.minecraft.server.MinecraftServer server = ctx.getSource().getServer();
        // The reload must finish before the registries are counted, or the counts would describe
        // the old content.
        com.garnelia.gallifreyslegacy.content.TardisContentLoader.reloadAll(server);
        int exteriors = TardisExteriorRegistry.all().size();
        int interiors = TardisInteriorRegistry.all().size();
        ctx.getSource().sendSuccess(
                () -> Component.translatable("gallifreys_legacy.command.reload.ok", exteriors, interiors),
                false);
        // validateAndLog writes every finding to the log; chat shows only a short excerpt below.
        java.util.List<com.garnelia.gallifreyslegacy.model.TardisGeoValidator.Finding> findings =
                com.garnelia.gallifreyslegacy.model.TardisGeoValidator.validateAndLog();
        if (!findings.isEmpty()) {
            // Counts only WARN-level findings so the summary line can show warnings apart from the
            // total.
            long warns = findings.stream()
                    .filter(f -> f.level() == com.garnelia.gallifreyslegacy.model.TardisGeoValidator.Level.WARN)
                    .count();
            ctx.getSource().sendSuccess(
                    () -> Component.translatable("gallifreys_legacy.command.reload.uv_issues",
                            findings.size(), warns).withStyle(ChatFormatting.YELLOW),
                    false);
            // At most six findings are printed. The post-increment test is false for the first six
            // passes (shown 0 to 5); on a seventh finding shown is 6, so a "more" line is sent and
            // the loop stops. Exactly six findings print all six with no "more" line.
            int shown = 0;
            for (var f : findings) {
                if (shown++ >= 6) {
                    ctx.getSource().sendSuccess(
                            () -> Component.translatable("gallifreys_legacy.command.reload.uv_more")
                                    .withStyle(ChatFormatting.GRAY),
                            false);
                    break;
                }
                // Warnings are shown in red and every other level in grey.
                ChatFormatting color = f.level() == com.garnelia.gallifreyslegacy.model.TardisGeoValidator.Level.WARN
                        ? ChatFormatting.RED : ChatFormatting.GRAY;
                ctx.getSource().sendSuccess(
                        () -> Component.literal(" - " + f.message()).withStyle(color),
                        false);
            }
        } else {
            // With no findings, one green line confirms the geometry validated cleanly.
            ctx.getSource().sendSuccess(
                    () -> Component.translatable("gallifreys_legacy.command.reload.uv_ok")
                            .withStyle(ChatFormatting.GREEN),
                    false);
        }
        // Returns 1 whatever the validator found; findings do not make the command fail.
        return 1;
    }

    /**
     * Shared by lock and unlock. The owner or an operator may use it, and each direction has its
     * own precondition before the API call.
     */
    private static int setLock(CommandContext<CommandSourceStack> ctx, boolean locked) throws CommandSyntaxException {
        TargetedTardis target = resolveTargetOwnerOrOp(ctx);
        // Locking is refused while any door is open; unlocking has no such check.
        if (locked && TardisApi.areAnyDoorsOpen(target.server, target.data.id())) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.lock.doors_open", tardisLabel(target.data)));
            return 0;
        }
        // Unlocking is refused while the hull is repairing, because the repair keeps the doors
        // shut.
        if (!locked && target.data.hull().repairing) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.hull.repair.doors"));
            return 0;
        }
        // An empty result from setLocked is reported with the message matching the attempted
        // direction, the same keys as the two checks above.
        if (TardisApi.setLocked(target.server, target.data.id(), locked).isEmpty()) {
            ctx.getSource().sendFailure(Component.translatable(locked
                    ? "gallifreys_legacy.command.lock.doors_open"
                    : "gallifreys_legacy.hull.repair.doors",
                    tardisLabel(target.data)));
            return 0;
        }
        ctx.getSource().sendSuccess(
                () -> Component.translatable(locked
                        ? "gallifreys_legacy.command.lock.ok"
                        : "gallifreys_legacy.command.unlock.ok",
                        tardisLabel(target.data)),
                false);
        return 1;
    }

    /**
     * Flips the deadlock flag. Only turning it on is refused when doors are open; turning it off
     * is always allowed.
     */
    private static int toggleDeadlock(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis target = resolveTargetOwnerOrOp(ctx);
        // The new value is computed from the current flag, so running the command twice restores
        // the original state.
        boolean next = !target.data.deadlocked();
        if (next && TardisApi.areAnyDoorsOpen(target.server, target.data.id())) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.lock.doors_open",
                    tardisLabel(target.data)));
            return 0;
        }
        // Changes TardisData directly, marks the saved data dirty so it persists, and then asks
        // KeyRefresher to update issued keys for the new deadlock state.
        target.data.setDeadlocked(next);
        TardisSavedData.get(target.server.overworld()).setDirty();
        com.garnelia.gallifreyslegacy.item.KeyRefresher.refreshFor(target.server, target.data);
        ctx.getSource().sendSuccess(
                () -> Component.translatable(next
                        ? "gallifreys_legacy.command.deadlock.on"
                        : "gallifreys_legacy.command.deadlock.off",
                        tardisLabel(target.data)),
                false);
        return 1;
    }

    /**
     * Flips the isomorphic flag with no door or flight preconditions and marks the saved data
     * dirty.
     */
    private static int toggleIsomorphic(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis target = resolveTargetOwnerOrOp(ctx);
        boolean next = !target.data.isomorphic();
        target.data.setIsomorphic(next);
        TardisSavedData.get(target.server.overworld()).setDirty();
        ctx.getSource().sendSuccess(
                () -> Component.translatable(next
                        ? "gallifreys_legacy.command.isomorphic.on"
                        : "gallifreys_legacy.command.isomorphic.off",
                        tardisLabel(target.data)),
                false);
        return 1;
    }

    /**
     * Reached from both the clear literal, which passes an empty string, and the greedy text
     * argument. Either way the value goes to TardisApi.setName, and the message depends on whether
     * it is empty.
     */
    private static int setName(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        TargetedTardis target = resolveTargetOwnerOrOp(ctx);
        TardisApi.setName(target.server, target.data.id(), name);
        if (name == null || name.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    "gallifreys_legacy.command.name.cleared",
                    target.data.id().toString()), false);
        } else {
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    "gallifreys_legacy.command.name.set",
                    Component.literal(name),
                    target.data.id().toString()), false);
        }
        return 1;
    }

    /**
     * Accepts the colour as hex with or without a leading "#", for example "#FF8800" or "ff8800".
     */
    private static int setColorHex(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String raw = StringArgumentType.getString(ctx, "hex");
        String clean = raw.startsWith("#") ? raw.substring(1) : raw;
        int color;
        try {
            // Parsed as base 16 and masked to the low 24 bits, so an input such as "1FF8800" gives
            // 0xFF8800. A value too large for an int, such as "FFFFFFFF", throws
            // NumberFormatException and is reported as invalid.
            color = Integer.parseInt(clean, 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            ctx.getSource().sendFailure(Component.translatable(
                    "gallifreys_legacy.command.color.invalid_hex", raw));
            return 0;
        }
        // Parsing happens before target resolution, so bad hex fails without needing a TARDIS.
        return applyColor(ctx, color);
    }

    /**
     * Packs the three 0 to 255 components into 0xRRGGBB. For example r=255, g=136, b=0 gives
     * (255<<16)|(136<<8)|0 = 0xFF8800 = 16746496. The argument types already bound each value, and
     * the & 0xFF masks keep the packing within 24 bits.
     */
    private static int setColorRgb(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        int r = IntegerArgumentType.getInteger(ctx, "r");
        int g = IntegerArgumentType.getInteger(ctx, "g");
        int b = IntegerArgumentType.getInteger(ctx, "b");
        return applyColor(ctx, ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF));
    }

    /**
     * Common tail for both colour forms: owner-or-op check, API update, then a confirmation
     * showing the hex text painted in the new colour.
     */
    private static int applyColor(CommandContext<CommandSourceStack> ctx, int color) throws CommandSyntaxException {
        TargetedTardis target = resolveTargetOwnerOrOp(ctx);
        TardisApi.setColor(target.server, target.data.id(), color);
        // %06X zero-pads to six upper-case digits, so pure blue 0x0000FF prints as "#0000FF"
        // rather than "#FF".
        String hex = String.format("#%06X", color);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "gallifreys_legacy.command.color.set",
                Component.literal(hex).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(color))),
                target.data.id().toString()), false);
        return 1;
    }

    /**
     * Maps a role word through KeyRole.byName and raises a command syntax exception for unknown
     * words. It is called inside executes lambdas, so the error shows as a normal command failure.
     */
    private static KeyRole parseKeyRole(String raw) throws CommandSyntaxException {
        KeyRole role = KeyRole.byName(raw);
        if (role == null) {
            throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(
                    Component.translatable("gallifreys_legacy.command.key.bad_role", raw)).create();
        }
        return role;
    }

    /**
     * Adds each named player to the access roster with the given role. Without a role argument the
     * role is PILOT.
     */
    private static int grantAccess(CommandContext<CommandSourceStack> ctx, KeyRole role) throws CommandSyntaxException {
        // MASTER is refused before the target is even resolved, so master access cannot be given
        // through the roster.
        if (role == KeyRole.MASTER) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.grant.no_master"));
            return 0;
        }
        TargetedTardis target = resolveTargetOwnerOrOp(ctx);
        // A game-profile argument can name several players, for example through a selector, and
        // each is handled separately.
        Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(ctx, "player");
        int changed = 0;
        for (GameProfile profile : profiles) {
            ApiResult<Boolean> result = TardisAccessApi.grantAccess(target.server, target.data.id(), profile.getId(), role);
            // Only a successful result whose payload is TRUE counts as a change. A FALSE payload,
            // a missing payload or a failed result all produce the "no change" line.
            if (result.isOk() && Boolean.TRUE.equals(result.orElse(false))) {
                changed++;
                ctx.getSource().sendSuccess(() -> Component.translatable(
                        "gallifreys_legacy.command.grant.ok_role",
                        Component.literal(profile.getName()),
                        Component.literal(role.getSerializedName()),
                        tardisLabel(target.data)), false);
            } else {
                ctx.getSource().sendSuccess(() -> Component.translatable(
                        "gallifreys_legacy.command.grant.noop",
                        Component.literal(profile.getName())), false);
            }
        }
        // Returns how many players were actually changed, which is 0 when every grant was a no-op.
        return changed;
    }

    /**
     * Removes each named player from the roster, counting only those for whom
     * TardisApi.revokeAccess returned true.
     */
    private static int revokeAccess(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis target = resolveTargetOwnerOrOp(ctx);
        Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(ctx, "player");
        int changed = 0;
        for (GameProfile profile : profiles) {
            if (TardisApi.revokeAccess(target.server, target.data.id(), profile.getId())) {
                changed++;
                ctx.getSource().sendSuccess(() -> Component.translatable(
                        "gallifreys_legacy.command.revoke.ok",
                        Component.literal(profile.getName()),
                        tardisLabel(target.data)), false);
            } else {
                ctx.getSource().sendSuccess(() -> Component.translatable(
                        "gallifreys_legacy.command.revoke.noop",
                        Component.literal(profile.getName())), false);
            }
        }
        return changed;
    }

    /**
     * Mints a physical key and hands it to the chosen player, or to the sender when no player
     * argument was given.
     */
    private static int giveKey(CommandContext<CommandSourceStack> ctx, @Nullable ServerPlayer target,
                                @Nullable KeyRole requestedRole) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        // Without an explicit target the sender must be a player, or getPlayerOrException throws.
        ServerPlayer recipient = target != null ? target : ctx.getSource().getPlayerOrException();
        // Role defaults to MASTER for the owner, PILOT for everyone else.
        net.minecraft.server.level.ServerPlayer runner = ctx.getSource().getPlayer();
        // Operator permission or ownership, judged for the sender, not the recipient, decides
        // whether a MASTER key may be given.
        boolean runnerIsOwnerOrOp = ctx.getSource().hasPermission(2)
                || (runner != null && runner.getUUID().equals(tt.data.owner()));
        KeyRole role = requestedRole;
        if (role == null) {
            // Without an explicit role, the owner receives a MASTER key and anyone else a PILOT
            // key. For example, the owner running key give with no arguments gets MASTER.
            role = recipient.getUUID().equals(tt.data.owner()) ? KeyRole.MASTER : KeyRole.PILOT;
        }
        // Blocks non-owners without operator permission from minting MASTER keys, whether MASTER
        // was requested or came from the default.
        if (role == KeyRole.MASTER && !runnerIsOwnerOrOp) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.key.master_restricted"));
            return 0;
        }
        // Add non-owner recipients to the access roster.
        if (role.atLeast(KeyRole.PILOT) && !recipient.getUUID().equals(tt.data.owner())) {
            // A non-owner recipient is added to the roster as PILOT for any key of PILOT rank or
            // higher, so a MASTER key given to a non-owner still records only PILOT access, and as
            // GUEST for a guest key. The owner is never added, and these grant results are not
            // checked.
            TardisAccessApi.grantAccess(tt.server, tt.data.id(), recipient.getUUID(), KeyRole.PILOT);
        } else if (role == KeyRole.GUEST && !recipient.getUUID().equals(tt.data.owner())) {
            TardisAccessApi.grantAccess(tt.server, tt.data.id(), recipient.getUUID(), KeyRole.GUEST);
        }
        // Minting records the key against the recipient's UUID and name; an empty result is
        // reported as a failure.
        Optional<ItemStack> key = TardisAccessApi.mintKey(tt.server, tt.data.id(), role,
                recipient.getUUID(), recipient.getGameProfile().getName());
        if (key.isEmpty()) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.key.failed"));
            return 0;
        }
        // If the recipient's inventory is full, the key is dropped at their position instead of
        // being lost.
        if (!recipient.getInventory().add(key.get())) {
            recipient.drop(key.get(), false);
        }
        // Copied into an effectively final local because role was reassigned above and the message
        // lambda cannot capture it.
        KeyRole givenRole = role;
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "gallifreys_legacy.command.key.given_role",
                Component.literal(recipient.getGameProfile().getName()),
                Component.literal(givenRole.getSerializedName()),
                tardisLabel(tt.data)), false);
        return 1;
    }

    /**
     * Lists issued keys with serial, role, holder and status, then the access roster. It returns
     * the number of issued keys, so a TARDIS with only roster entries still returns 0.
     */
    private static int listKeys(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        Map<UUID, IssuedKey> issued = tt.data.issuedKeys();
        // The empty message is sent only when there are no issued keys and no roster entries at
        // all.
        if (issued.isEmpty() && tt.data.accessRoster().isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.translatable("gallifreys_legacy.command.key.list.empty"), false);
            return 0;
        }
        ctx.getSource().sendSuccess(
                () -> Component.translatable("gallifreys_legacy.command.key.list.header",
                        tardisLabel(tt.data), tt.data.lockGeneration()), false);
        for (IssuedKey entry : issued.values()) {
            // The holder is shown by stored name, falling back to the first 8 characters of the
            // holder's UUID when no name was recorded.
            String holder = entry.issuedToName() != null && !entry.issuedToName().isEmpty()
                    ? entry.issuedToName() : entry.issuedTo().toString().substring(0, 8);
            // Revoked keys show "revoked". Others are "active" only when minted at the current
            // lock generation, otherwise "stale". For example, with lockGeneration 3 a key minted
            // at generation 3 is active and one minted at generation 2 is stale.
            String status = entry.revoked() ? "revoked"
                    : (entry.issuedAtGen() == tt.data.lockGeneration() ? "active" : "stale");
            int serial = entry.serial();
            ctx.getSource().sendSuccess(
                    () -> Component.translatable("gallifreys_legacy.command.key.list.line",
                            Component.literal("#" + KeySerials.format(serial)),
                            Component.translatable("gallifreys_legacy.key.role." + entry.role().getSerializedName()),
                            Component.literal(holder),
                            Component.translatable("gallifreys_legacy.command.key.status." + status),
                            entry.issuedAtGen()), false);
        }
        if (!tt.data.accessRoster().isEmpty()) {
            ctx.getSource().sendSuccess(
                    () -> Component.translatable("gallifreys_legacy.command.key.list.roster"), false);
            // Roster entries are named through the server's profile cache when available;
            // otherwise, or when the cache has no entry, the 8-character UUID prefix stays.
            for (Map.Entry<UUID, KeyRole> roster : tt.data.accessRoster().entrySet()) {
                String name = roster.getKey().toString().substring(0, 8);
                if (tt.server.getProfileCache() != null) {
                    name = tt.server.getProfileCache().get(roster.getKey())
                            .map(p -> p.getName())
                            .orElse(name);
                }
                String holderName = name;
                ctx.getSource().sendSuccess(
                        () -> Component.translatable("gallifreys_legacy.command.key.list.roster_line",
                                Component.literal(holderName),
                                Component.translatable("gallifreys_legacy.key.role." + roster.getValue().getSerializedName())),
                        false);
            }
        }
        return issued.size();
    }

    /**
     * Revokes either every issued key or the single key matched by a numeric serial or a UUID
     * prefix.
     */
    private static int revokeKey(CommandContext<CommandSourceStack> ctx, @Nullable String keyIdPrefix,
                                  boolean all) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        // Revoke all changes TardisData directly, marks the saved data dirty and asks KeyRefresher
        // to mark keys stale, bypassing TardisAccessApi.
        if (all) {
            tt.data.revokeAllIssuedKeys();
            TardisSavedData.get(tt.server.overworld()).setDirty();
            com.garnelia.gallifreyslegacy.item.KeyRefresher.markStaleFor(tt.server, tt.data);
            ctx.getSource().sendSuccess(
                    () -> Component.translatable("gallifreys_legacy.command.key.revoke_all.ok",
                            tardisLabel(tt.data)), false);
            return 1;
        }
        UUID match = null;
        // Accept either a numeric key serial or a key UUID prefix. Digit runs too long for an int
        // serial can only be a UUID prefix.
        boolean numeric = keyIdPrefix.length() < 10 && keyIdPrefix.chars().allMatch(Character::isDigit);
        // A word of fewer than 10 digits is tried as a serial first. Nine digits reach at most
        // 999,999,999, which fits in an int, so parseInt cannot overflow. For example "42" matches
        // the key whose serial is 42.
        if (numeric) {
            int serial = Integer.parseInt(keyIdPrefix);
            for (IssuedKey k : tt.data.issuedKeys().values()) {
                if (k.serial() == serial) {
                    match = k.keyId();
                    break;
                }
            }
        }
        // If the serial search found nothing, or the word was not numeric, each key UUID is tried
        // as a prefix in both dashed and undashed form. The first match in map iteration order
        // wins, so a short prefix can be ambiguous.
        if (match == null) {
            for (UUID id : tt.data.issuedKeys().keySet()) {
                if (id.toString().startsWith(keyIdPrefix) || id.toString().replace("-", "").startsWith(keyIdPrefix)) {
                    match = id;
                    break;
                }
            }
        }
        if (match == null) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.key.revoke.missing", keyIdPrefix));
            return 0;
        }
        // The revoke goes through the access API, and only a successful TRUE payload is reported
        // as revoked; anything else means the key was already revoked or nothing changed.
        ApiResult<Boolean> result = TardisAccessApi.revokeKey(tt.server, tt.data.id(), match);
        if (result.isOk() && Boolean.TRUE.equals(result.orElse(false))) {
            UUID revoked = match;
            ctx.getSource().sendSuccess(
                    () -> Component.translatable("gallifreys_legacy.command.key.revoke.ok",
                            revoked.toString().substring(0, 8)), false);
            return 1;
        }
        ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.key.revoke.noop", keyIdPrefix));
        return 0;
    }

    /**
     * Rekeying goes through the access API with the sender as the runner; the result's item
     * payload is not used here.
     */
    private static int rekey(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        net.minecraft.server.level.ServerPlayer runner = ctx.getSource().getPlayer();
        ApiResult<ItemStack> result = TardisAccessApi.rekey(tt.server, tt.data.id(), runner);
        if (!result.isOk()) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.key.failed"));
            return 0;
        }
        // The generation is read after the rekey call, so the message shows the new lock
        // generation.
        int newGen = tt.data.lockGeneration();
        ctx.getSource().sendSuccess(
                () -> Component.translatable("gallifreys_legacy.command.rekey.ok",
                        tardisLabel(tt.data), newGen), false);
        return 1;
    }

    /**
     * Transfers ownership to an online player, refusing a transfer to the current owner before
     * calling the API.
     */
    private static int transferOwner(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        ServerPlayer newOwner = EntityArgument.getPlayer(ctx, "player");
        if (newOwner.getUUID().equals(tt.data.owner())) {
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.owner.transfer.same",
                            Component.literal(newOwner.getGameProfile().getName())));
            return 0;
        }
        // The API receives the ServerPlayer itself, not just a UUID.
        ApiResult<Void> result = TardisAccessApi.transferOwner(tt.server, tt.data.id(), newOwner);
        if (!result.isOk()) {
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.owner.transfer.failed"));
            return 0;
        }
        // The new owner is told directly that they received a key, in addition to the confirmation
        // sent to the sender.
        newOwner.displayClientMessage(
                Component.translatable("gallifreys_legacy.message.key.received")
                        .withStyle(ChatFormatting.GREEN), false);
        ctx.getSource().sendSuccess(
                () -> Component.translatable("gallifreys_legacy.command.owner.transfer.ok",
                        tardisLabel(tt.data),
                        Component.literal(newOwner.getGameProfile().getName())), false);
        return 1;
    }

    /** {@code travel <pos> <word>}: a rotation word also parses as a dimension id, so an unknown dimension named like a rotation is the rotation. */
    private static int setTravelDimensionOrRotation(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Reads the raw ResourceLocation instead of calling DimensionArgument.getDimension, which
        // throws for an unknown dimension, so an unmatched word can still be read as a rotation.
        ResourceLocation word = ctx.getArgument("dimension", ResourceLocation.class);
        // The word counts as a rotation only when no level with that id exists and its path is a
        // rotation name. For example "north" parses as minecraft:north, no such level exists,
        // segmentFromName accepts "north", and the TARDIS travels in the current level facing
        // north. Only the path is checked, so the namespace is ignored.
        if (ctx.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, word)) == null
                && TardisRotation.segmentFromName(word.getPath()) >= 0) {
            return setTravel(ctx, ctx.getSource().getLevel(), word.getPath());
        }
        // Otherwise the word is a real dimension, resolved strictly, with the current facing kept.
        return setTravel(ctx, DimensionArgument.getDimension(ctx, "dimension"), null);
    }

    /**
     * Sets an exact pilot destination from the command arguments after capacity and dimension
     * checks, then reports planned flight time, cost, reserve and capacity.
     */
    private static int setTravel(CommandContext<CommandSourceStack> ctx,
                                 @Nullable net.minecraft.server.level.ServerLevel dimLevel,
                                 @Nullable String rotation) throws CommandSyntaxException {
        TargetedTardis tt = resolveFlightTarget(ctx);
        BlockPos pos = BlockPosArgument.getBlockPos(ctx, "pos");
        // A null level means the sender's current level.
        net.minecraft.server.level.ServerLevel dest = dimLevel != null
                ? dimLevel
                : ctx.getSource().getLevel();
        // -1 means keep the current facing; it stays -1 when no rotation word was given.
        int facing = -1;
        boolean diagonal = false;
        if (rotation != null) {
            // The rotation name maps to a segment that gives both a cardinal direction and a
            // diagonal flag; a negative segment means the word is not a rotation.
            int seg = TardisRotation.segmentFromName(rotation);
            if (seg < 0) {
                ctx.getSource().sendFailure(
                        Component.translatable("gallifreys_legacy.command.travel.bad_rotation", rotation));
                return 0;
            }
            // Stored as Minecraft's horizontal data value for the direction.
            facing = TardisRotation.facingOf(seg).get2DDataValue();
            diagonal = TardisRotation.diagonalOf(seg);
        }

        // Reject destinations beyond what the current capacity tiers allow.
        if (!com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers.destinationWithinCapacity(
                tt.data, dest.dimension(), pos)) {
            // The cost and maximum are worked out only to explain the refusal;
            // destinationWithinCapacity has already decided the outcome.
            double cost = ArtronEnergyManager.modifiedFlightBudget(tt.server, tt.data, dest.dimension(), pos);
            double max = ArtronEnergyManager.maxEnergy(tt.data);
            ctx.getSource().sendFailure(Component.translatable(
                    "gallifreys_legacy.command.travel.beyond_capacity",
                    Component.literal(String.format("%.1f", cost)),
                    Component.literal(String.format("%.1f", max)),
                    Component.literal(String.format("%.0f",
                            com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers
                                    .maxAffordableDistanceBlocks(tt.data)))));
            return 0;
        }

        // Capacity is checked before dimension rules here, the reverse of applyLocatedDestination,
        // so a blocked dimension far away is reported as beyond capacity first.
        if (!validateTravelDimension(ctx.getSource(), tt.data, dest.dimension())) {
            return 0;
        }
        // exact=true selects setPilotDestination, and stepping offsets of 0 are passed for both
        // axes.
        if (!commandDestination(ctx.getSource(), tt, dest.dimension(), pos, facing, diagonal, 0, 0, true)) {
            return 0;
        }
        // Planned flight time is read after the destination is stored, so it reflects this trip.
        long ticks = TardisFlightManager.plannedFlightTicks(tt.data);
        Component facingLabel = rotation == null
                ? Component.translatable("gallifreys_legacy.command.travel.rotation.keep")
                : Component.literal(rotation.toLowerCase(java.util.Locale.ROOT));
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "gallifreys_legacy.command.travel.set",
                Component.literal(pos.toShortString()),
                Component.literal(dest.dimension().location().toString()),
                Component.literal(TardisFlightManager.formatDuration(ticks)),
                facingLabel), false);
        // This cost takes no destination arguments, so it uses the destination stored just above
        // rather than the dimension and position passed to the capacity check.
        double cost = ArtronEnergyManager.modifiedFlightBudget(tt.server, tt.data);
        double reserve = tt.data.artronEnergy();
        double max = ArtronEnergyManager.maxEnergy(tt.data);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "gallifreys_legacy.command.travel.cost",
                Component.literal(String.format("%.1f", cost)),
                Component.literal(String.format("%.1f", reserve)),
                Component.literal(String.format("%.1f", max))), false);
        // The 1e-6 margin keeps float rounding from raising a warning when the reserve equals the
        // cost. For example, a reserve of 40 against a cost of 55 warns of a 15.0 shortfall, while
        // equal values give no warning.
        if (reserve + 1e-6 < cost) {
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    "gallifreys_legacy.command.travel.low_artron",
                    Component.literal(String.format("%.1f", cost - reserve))), false);
        }
        // Returns success even when energy is short; the low-artron line is advice, and the
        // takeoff itself is refused later by toggleFlight.
        return 1;
    }

    /**
     * Starts takeoff when grounded or landing when in flight, according to
     * TardisFlightManager.toggle. Only those two outcomes return 1; every refusal sends a specific
     * failure and returns 0.
     */
    private static int toggleFlight(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveFlightTarget(ctx);
        // Requires a player sender, because the flight manager receives the player.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Runs the toggle with the player recorded as the command actor for the session gate.
        TardisFlightManager.ToggleResult result = SessionGate.calling(ActionSource.command(player.getUUID()),
                () -> TardisFlightManager.toggle(tt.server, tt.data, player));
        CommandSourceStack src = ctx.getSource();
        switch (result.outcome()) {
            case TAKEOFF_STARTED -> {
                src.sendSuccess(() -> Component.translatable(
                        "gallifreys_legacy.command.flight.takeoff",
                        tardisLabel(tt.data),
                        Component.literal(TardisFlightManager.formatDuration(result.totalTicks()))), false);
                return 1;
            }
            case LANDING_STARTED -> {
                src.sendSuccess(() -> Component.translatable(
                        "gallifreys_legacy.command.flight.landing",
                        tardisLabel(tt.data),
                        Component.literal(TardisFlightManager.formatDuration(result.totalTicks()))), false);
                return 1;
            }
            case NO_DESTINATION -> src.sendFailure(
                    Component.translatable("gallifreys_legacy.command.flight.no_destination"));
            case NOT_PLACED -> src.sendFailure(
                    Component.translatable("gallifreys_legacy.command.flight.not_placed"));
            case UNSTABLE -> src.sendFailure(
                    Component.translatable("gallifreys_legacy.command.flight.unstable"));
            case DOORS_OPEN -> src.sendFailure(Component.translatable(
                    "gallifreys_legacy.command.flight.doors_open",
                    tardisLabel(tt.data)));
            case ALREADY_LANDING -> src.sendFailure(
                    Component.translatable("gallifreys_legacy.command.flight.already_landing"));
            case CANCELLED -> src.sendFailure(
                    Component.translatable("gallifreys_legacy.command.flight.vetoed"));
            // Distinguishes a trip that costs more than the TARDIS can ever hold from one that
            // only needs more stored energy. The quoted cost comes from the chronology flight
            // quote.
            case INSUFFICIENT_ARTRON -> {
                double cost = com.garnelia.gallifreyslegacy.chronology.ChronologyFlight.quotedTakeoffCost(
                        tt.server, tt.data);
                double max = ArtronEnergyManager.maxEnergy(tt.data);
                // With the same 1e-6 margin as setTravel, a cost above maximum capacity gets the
                // beyond-capacity message with the farthest affordable distance; otherwise the
                // shortfall message shows cost against current energy.
                if (cost > max + 1e-6) {
                    src.sendFailure(Component.translatable(
                            "gallifreys_legacy.command.flight.beyond_capacity",
                            Component.literal(String.format("%.1f", cost)),
                            Component.literal(String.format("%.1f", max)),
                            Component.literal(String.format("%.0f",
                                    com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers
                                            .maxAffordableDistanceBlocks(tt.data)))));
                } else {
                    src.sendFailure(Component.translatable(
                            "gallifreys_legacy.command.flight.insufficient_artron",
                            Component.literal(String.format("%.1f", cost)),
                            Component.literal(String.format("%.1f", tt.data.artronEnergy()))));
                }
            }
            // The adventure-mode refusal names the destination dimension, or "?" when none is
            // stored.
            case DIMENSION_NOT_SAMPLED -> src.sendFailure(Component.translatable(
                    "gallifreys_legacy.command.adventure.not_sampled",
                    Component.literal(tt.data.destinationDimension() == null
                            ? "?" : tt.data.destinationDimension().location().toString())));
            case INTERIOR_DIMENSION -> src.sendFailure(Component.translatable(
                    "gallifreys_legacy.command.travel.interior_blacklisted",
                    Component.literal(tt.data.destinationDimension() == null
                            ? "?" : tt.data.destinationDimension().location().toString())));
            case CHRONO_IN_PROGRESS -> src.sendFailure(Component.translatable(
                    "gallifreys_legacy.chrono.in_progress",
                    tardisLabel(tt.data)));
            case CHRONO_NOT_ACTIVE -> src.sendFailure(
                    Component.translatable("gallifreys_legacy.chrono.not_active"));
            case CHRONO_DISABLED -> src.sendFailure(
                    Component.translatable("gallifreys_legacy.chrono.disabled"));
            // Shows the requested chronology tick next to the present tick from the chronology
            // index, so the user can see how far ahead the request was.
            case CHRONO_FUTURE -> {
                long present = ChronologyIndex.get(tt.server.overworld()).currentTick();
                src.sendFailure(Component.translatable(
                        "gallifreys_legacy.chrono.future",
                        tt.data.chronoDestinationTick(),
                        present));
            }
            case CHRONO_ALREADY_THERE -> src.sendFailure(
                    Component.translatable("gallifreys_legacy.chrono.already_there"));
            case CHRONO_IO_ERROR -> src.sendFailure(
                    Component.translatable("gallifreys_legacy.chrono.io_error"));
            // Outcomes not listed above send no message and fall through to return 0.
            default -> {
            }
        }
        return 0;
    }

    /**
     * Changes the flight control mode. This is refused during flight, and unstabilised mode is
     * also refused when the server config disables it.
     */
    private static int setFlightMode(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        if (tt.data().isFlying()) {
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.flight.mode.in_flight"));
            return 0;
        }
        // The parse result is used without a null check, so FlightControlMode.parse decides what
        // an unrecognised word becomes.
        FlightControlMode mode = FlightControlMode.parse(StringArgumentType.getString(ctx, "mode"));
        // The config gate is checked here before the API, so the disabled message is specific; an
        // API failure below reuses the same message.
        if (mode == FlightControlMode.UNSTABILISED && !TardisConfig.ALLOW_UNSTABILISED_FLIGHT.get()) {
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.flight.mode.disabled"));
            return 0;
        }
        // ApiBridges converts the internal mode into the API's control-mode type, and the call
        // runs under the command actor.
        ApiResult<Void> modeResult = SessionGate.calling(commandSource(ctx.getSource()),
                () -> TardisFlightApi.setControlMode(tt.server(), tt.data().id(), ApiBridges.controlMode(mode)));
        if (!modeResult.isOk()) {
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.flight.mode.disabled"));
            return 0;
        }
        // Interior immersion is resynced after a successful change so the interior reflects the
        // new mode.
        TardisFlightManager.syncInteriorImmersion(ctx.getSource().getServer(), tt.data());
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "gallifreys_legacy.command.flight.mode.set",
                tardisLabel(tt.data()),
                Component.translatable("gallifreys_legacy.command.flight.mode.label." + mode.label())), false);
        return 1;
    }

    /**
     * Schedules a return to the previous location. Chronology sessions go through their own return
     * path, and ordinary returns are subject to a cooldown and a single pending slot.
     */
    private static int fastReturn(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveFlightTarget(ctx);
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.getPlayerOrException();
        if (tt.data().isFlying()) {
            src.sendFailure(Component.translatable(
                    "gallifreys_legacy.command.return.in_flight", tardisLabel(tt.data())));
            return 0;
        }
        // When a chronology session exists for this TARDIS it takes precedence, and the
        // previous-location, cooldown and pending checks below do not apply.
        if (com.garnelia.gallifreyslegacy.chronology.ChronologySessionManager.get(tt.data().id()).isPresent()) {
            com.garnelia.gallifreyslegacy.flight.TardisFlightManager.ToggleResult result =
                    com.garnelia.gallifreyslegacy.chronology.ChronologyFlight.beginReturn(tt.server(), tt.data(), player);
            return com.garnelia.gallifreyslegacy.command.ChronologyCommands.reportChronoFlight(src, tt.data(), result, false);
        }
        if (!tt.data().hasPreviousLocation()) {
            src.sendFailure(Component.translatable("gallifreys_legacy.command.return.none"));
            return 0;
        }
        // The cooldown message shows the remaining ticks formatted as a duration.
        if (FastReturnScheduler.isOnCooldown(tt.server(), tt.data().id())) {
            src.sendFailure(Component.translatable(
                    "gallifreys_legacy.command.return.cooldown",
                    TardisFlightManager.formatDuration(
                            FastReturnScheduler.cooldownTicksRemaining(tt.server(), tt.data().id()))));
            return 0;
        }
        // A pending return silently yields 0, so repeating the command never queues a second
        // return.
        if (FastReturnScheduler.isPending(tt.data().id())) {
            // A fast return is already pending; don't schedule another.
            return 0;
        }
        ApiResult<Boolean> scheduled = SessionGate.calling(ActionSource.command(player.getUUID()),
                () -> TardisFlightApi.fastReturn(tt.server(), tt.data().id(), player));
        // Returns 1 only when the API reports that a return was actually scheduled; a failed or
        // FALSE result gives 0 with no message.
        return Boolean.TRUE.equals(scheduled.orElse(false)) ? 1 : 0;
    }

    /**
     * Resolves the TARDIS a flight command refers to, falling back to the TARDIS the player owns.
     * Non-OP senders must be authorized on the resolved TARDIS.
     */
    static TardisCommands.TargetedTardis resolveFlightTarget(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Requires a player sender; the overworld's saved data is loaded before targeting so the
        // fallback can look up the owned TARDIS.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.getPlayerOrException();
        MinecraftServer server = player.serverLevel().getServer();
        TardisSavedData saved = TardisSavedData.get(server.overworld());

        TargetedTardis tt;
        try {
            // The normal gaze, dimension and proximity lookup comes first.
            tt = resolveTarget(ctx);
        } catch (CommandSyntaxException noTarget) {
            // Nothing targeted — fall back to the TARDIS the player owns; the authorization check below
            // still applies.
            java.util.UUID owned = player.getData(com.garnelia.gallifreyslegacy.registry.ModAttachments.OWNED_TARDIS);
            // The player's OWNED_TARDIS attachment holds EMPTY_UUID when they own nothing, and a
            // stale id with no saved entry is treated the same way.
            TardisData data = owned.equals(com.garnelia.gallifreyslegacy.registry.ModAttachments.EMPTY_UUID)
                    ? null : saved.get(owned).orElse(null);
            if (data == null) {
                // Rethrows the original NO_TARDIS exception so the user sees the usual "no target"
                // message.
                throw noTarget;
            }
            tt = new TargetedTardis(data, saved, server);
        }
        // Operators skip the check; everyone else must be authorised on the TARDIS whether it was
        // targeted or came from the fallback.
        if (!src.hasPermission(2) && !tt.data().isAuthorized(player.getUUID())) {
            throw NOT_PILOT.create();
        }
        return tt;
    }

    /**
     * Maps each flight state to its status translation key; the switch covers all four states.
     */
    private static Component flightStateLabel(TardisData.FlightState state) {
        String key = switch (state) {
            case TAKING_OFF -> "gallifreys_legacy.command.status.flight.taking_off";
            case IN_FLIGHT -> "gallifreys_legacy.command.status.flight.in_flight";
            case LANDING -> "gallifreys_legacy.command.status.flight.landing";
            case GROUNDED -> "gallifreys_legacy.command.status.flight.grounded";
        };
        return Component.translatable(key);
    }

    /**
     * Prints the full status report: identity, appearance, lock, energy, capacity, throttle, mode,
     * location, flight progress, toggles, waypoints, destination and roster. Only the owner or an
     * operator can read it.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        TardisData d = tt.data();
        CommandSourceStack src = ctx.getSource();
        // The header shows the label plus the first 8 characters of the id, so named TARDISes can
        // still be told apart by id.
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.header",
                tardisLabel(d), Component.literal(d.id().toString().substring(0, 8))), false);
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.owner",
                Component.literal(d.ownerName())), false);
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.exterior",
                Component.literal(d.exteriorType().toString())), false);
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.interior",
                Component.literal(d.interiorType().toString())), false);
        // Lock state is shown in red when locked and green when unlocked, reusing the key tooltip
        // text.
        Component lockedLine = d.locked()
                ? Component.translatable("gallifreys_legacy.tooltip.key.locked").withStyle(ChatFormatting.RED)
                : Component.translatable("gallifreys_legacy.tooltip.key.unlocked").withStyle(ChatFormatting.GREEN);
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.lock", lockedLine), false);
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.artron",
                Component.literal(ArtronEnergyManager.formatStatus(d)),
                Component.translatable("gallifreys_legacy.command.status.artron.state." + ArtronEnergyManager.powerStateLabel(d))), false);
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.capacity",
                Component.literal(String.valueOf(d.artronCapacityTiers())),
                Component.literal(com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers.formatTiers(
                        d.artronCapacityTiers())),
                Component.literal(String.format("%.0f",
                        com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers
                                .maxAffordableDistanceBlocks(d)))), false);
        // The throttle line shows speed as a percentage and Artron use as a multiplier. For
        // example a speed multiplier of 1.5 prints "150%", and an Artron multiplier of 2 prints
        // "2.0×".
        SpaceTimeThrottle throttle = SpaceTimeThrottle.bySetting(d.spaceTimeThrottle());
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.throttle",
                Component.translatable("gallifreys_legacy.command.throttle.label." + throttle.label()),
                Component.literal(String.format("%.0f%%", throttle.speedMultiplier() * 100.0)),
                Component.literal(String.format("%.1f\u00d7", throttle.artronMultiplier()))), false);
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.flight_mode",
                Component.translatable("gallifreys_legacy.command.flight.mode.label." + d.flightControlMode().label())), false);
        // A placed exterior shows its dimension, position and facing name; with no stored exterior
        // location the in-flight line is shown instead.
        if (d.exteriorDimension() != null && d.exteriorPos() != null) {
            Component currentFacing = Component.literal(
                    TardisRotation.nameOf(Direction.from2DDataValue(d.exteriorFacing()), d.exteriorDiagonal()));
            src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.location",
                    Component.literal(d.exteriorDimension().location().toString()),
                    Component.literal(d.exteriorPos().toShortString()),
                    currentFacing), false);
        } else {
            src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.in_flight"), false);
        }
        // Both durations are clamped at 0. Remaining is arrival minus the overworld game time, so
        // an arrival at tick 1200 seen at tick 1500 shows 0 rather than a negative time.
        if (d.isFlying()) {
            long now = src.getServer().overworld().getGameTime();
            long remaining = Math.max(0L, d.flightArrival() - now);
            long total = Math.max(0L, d.flightArrival() - d.flightDeparture());
            src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.flight",
                    flightStateLabel(d.flightState()),
                    Component.literal(TardisFlightManager.formatDuration(remaining)),
                    Component.literal(TardisFlightManager.formatDuration(total))), false);
            // Vortex limbo is reported only for a TARDIS that is flying.
            if (d.vortexLimbo()) {
                src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.vortex_limbo"), false);
            }
        }
        // Adventure mode is shown with the number of sampled dimensions, which in adventure mode
        // limit where the TARDIS may travel.
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.adventure",
                d.adventureMode() ? Component.translatable("gallifreys_legacy.command.toggle.on")
                        : Component.translatable("gallifreys_legacy.command.toggle.off"),
                Component.literal(String.valueOf(d.sampledDimensions().size()))), false);
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.physlock",
                d.physLock() ? Component.translatable("gallifreys_legacy.command.toggle.on")
                        : Component.translatable("gallifreys_legacy.command.toggle.off")), false);
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.deadlock",
                d.deadlocked() ? Component.translatable("gallifreys_legacy.command.toggle.on")
                        : Component.translatable("gallifreys_legacy.command.toggle.off")), false);
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.isomorphic",
                d.isomorphic() ? Component.translatable("gallifreys_legacy.command.toggle.on")
                        : Component.translatable("gallifreys_legacy.command.toggle.off")), false);
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.antigrav",
                d.antiGrav() ? Component.translatable("gallifreys_legacy.command.toggle.on")
                        : Component.translatable("gallifreys_legacy.command.toggle.off")), false);
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.vortex",
                d.vortexFlightEnabled() ? Component.translatable("gallifreys_legacy.command.toggle.on")
                        : Component.translatable("gallifreys_legacy.command.toggle.off")), false);
        // Waypoints are listed inline only when at least one exists, using the same line format as
        // waypoint list.
        if (!d.waypoints().isEmpty()) {
            src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.waypoints_header",
                    Component.literal(String.valueOf(d.waypoints().size()))), false);
            for (TardisWaypoint wp : d.waypoints().values()) {
                src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.waypoint.list.line",
                        Component.literal(wp.name()),
                        Component.literal(wp.dimension().location().toString()),
                        Component.literal(wp.pos().toShortString())), false);
            }
        }
        // The destination line appears only when both a dimension and a position are stored. A
        // negative destination facing means "keep current rotation".
        if (d.destinationDimension() != null && d.destinationPos() != null) {
            Component destFacing = d.destinationFacing() >= 0
                    ? Component.literal(TardisRotation.nameOf(
                            Direction.from2DDataValue(d.destinationFacing()), d.destinationDiagonal()))
                    : Component.translatable("gallifreys_legacy.command.travel.rotation.keep");
            src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.destination",
                    Component.literal(d.destinationDimension().location().toString()),
                    Component.literal(d.destinationPos().toShortString()),
                    destFacing), false);
        }
        if (!d.accessRoster().isEmpty()) {
            src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.status.authorized_header"), false);
            for (Map.Entry<UUID, KeyRole> e : d.accessRoster().entrySet()) {
                UUID u = e.getKey();
                // Roster entries use profile-cache names and fall back to the full UUID here,
                // unlike the 8-character prefix in key list.
                String label = src.getServer().getProfileCache() != null
                        ? src.getServer().getProfileCache().get(u).map(p -> p.getName()).orElse(u.toString())
                        : u.toString();
                var line = net.minecraft.network.chat.Component.literal(" - " + label
                        + " [" + e.getValue().getSerializedName() + "]");
                src.sendSuccess(() -> line, false);
            }
        }
        return 1;
    }

    /**
     * Shows the three Artron pools, power state, distress, flight ledger, vortex recharge, flight
     * cost, capacity tiers, capacitor slots and throttle.
     */
    private static int artronStatus(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        CommandSourceStack src = ctx.getSource();
        TardisData d = tt.data();
        ArtronSystem a = d.artron();
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.artron.header", tardisLabel(d)), false);
        // Each pool is shown as current/maximum with one decimal, in the order main, buffer,
        // emergency.
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.artron.pools",
                Component.literal(String.format("%.1f/%.1f", a.main(), a.mainMax())),
                Component.literal(String.format("%.1f/%.1f", a.buffer(), a.bufferMax())),
                Component.literal(String.format("%.1f/%.1f", a.emergency(), a.emergencyMax()))), false);
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.artron.level",
                Component.literal(ArtronEnergyManager.formatStatus(d))), false);
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.artron.state",
                Component.translatable("gallifreys_legacy.command.status.artron.state."
                        + ArtronEnergyManager.powerStateLabel(d))), false);
        // The distress line appears when limp or brownout is set; if both are set it reads
        // "brownout". The grace ticks are shown either way.
        if (a.limp() || a.brownout()) {
            src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.artron.distress",
                    Component.literal(a.brownout() ? "brownout" : "limp"),
                    Component.literal(String.valueOf(a.brownoutGraceTicks()))), false);
        }
        // The flight ledger is shown only while a positive flight budget is held.
        if (a.flightBudget() > 0.0) {
            src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.artron.ledger",
                    Component.literal(String.format("%.1f", a.flightRemaining())),
                    Component.literal(String.format("%.1f", a.flightBudget()))), false);
        }
        // The vortex recharge rate from config is shown only for a grounded TARDIS with a placed
        // exterior.
        if (d.flightState() == TardisData.FlightState.GROUNDED && d.exteriorPos() != null) {
            src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.artron.vortex",
                    Component.literal(String.format("%.2f",
                            com.garnelia.gallifreyslegacy.config.TardisConfig.ARTRON_VORTEX_RECHARGE_PER_SECOND.get()))), false);
        }
        // Cost of a flight to the currently stored destination.
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.artron.flight_cost",
                Component.literal(String.format("%.1f",
                        ArtronEnergyManager.modifiedFlightBudget(tt.server(), d)))), false);
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.artron.capacity",
                Component.literal(String.valueOf(d.artronCapacityTiers())),
                Component.literal(com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers.formatTiers(
                        d.artronCapacityTiers())),
                Component.literal(String.format("%.0f",
                        com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers
                                .maxAffordableDistanceBlocks(d)))), false);
        // Installed capacitor slots against the configured maximum.
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.artron.capacitors",
                Component.literal(String.valueOf(a.capacitorSlots().size())),
                Component.literal(String.valueOf(TardisConfig.ARTRON_MAX_CAPACITOR_SLOTS.get()))), false);
        // A "maximum capacity reached" line is added when no further tier upgrade is possible.
        if (!com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers.canUpgrade(d)) {
            src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.artron.capacity.max"), false);
        }
        SpaceTimeThrottle throttle = SpaceTimeThrottle.bySetting(d.spaceTimeThrottle());
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.artron.throttle",
                Component.translatable("gallifreys_legacy.command.throttle.label." + throttle.label())), false);
        return 1;
    }

    /**
     * Changes the space-time throttle. It is refused while the throttle is locked, and an API
     * failure is reported with the same locked message.
     */
    private static int setThrottle(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        if (tt.data().throttleChangeLocked()) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.message.throttle_locked"));
            return 0;
        }
        // SpaceTimeThrottle.parse accepts the numeric or named word; its setting value is what the
        // API stores.
        SpaceTimeThrottle throttle = SpaceTimeThrottle.parse(StringArgumentType.getString(ctx, "setting"));
        ApiResult<Void> throttleResult = SessionGate.calling(commandSource(ctx.getSource()),
                () -> TardisFlightApi.setThrottle(tt.server(), tt.data().id(), throttle.setting()));
        if (!throttleResult.isOk()) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.message.throttle_locked"));
            return 0;
        }
        // Interior immersion is resynced after a successful change, as in setFlightMode.
        TardisFlightManager.syncInteriorImmersion(ctx.getSource().getServer(), tt.data());
        ctx.getSource().sendSuccess(() -> Component.translatable("gallifreys_legacy.command.throttle.set",
                tardisLabel(tt.data()),
                Component.translatable("gallifreys_legacy.command.throttle.label." + throttle.label()),
                Component.literal(String.format("%.0f%%", throttle.speedMultiplier() * 100.0)),
                Component.literal(String.format("%.1f\u00d7", throttle.artronMultiplier()))), false);
        return 1;
    }

    /**
     * Prints a fixed set of help lines with no targeting, so anyone can run it.
     */
    private static int controlsHelp(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.controls.help.header"), false);
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.controls.help.travel"), false);
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.controls.help.systems"), false);
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.controls.help.locate"), false);
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.controls.help.chrono"), false);
        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.controls.help.sequence"), false);
        return 1;
    }

    /**
     * Lists every registered control sequence, marking with "*" those the targeted TARDIS
     * overrides and showing the recipe's completion value in brackets.
     */
    private static int sequenceList(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        ctx.getSource().sendSuccess(
                () -> Component.translatable("gallifreys_legacy.command.sequence.list.header", tardisLabel(tt.data())),
                false);
        for (ControlSequenceRecipe recipe : ControlSequenceRegistry.all()) {
            String id = recipe.id().toString();
            java.util.List<ConsoleControlId> override = tt.data().consoleSequenceOverride(id);
            // An override's steps are joined with commas, and an empty override gives "". Without
            // an override the recipe's default steps are used, and when the recipe has none the
            // completion value stands in, since reduce on an empty stream yields an empty
            // Optional.
            String steps = override != null
                    ? override.stream().map(c -> c.getSerializedName()).reduce((a, b) -> a + "," + b).orElse("")
                    : recipe.controlSteps().stream().map(c -> c.getSerializedName()).reduce((a, b) -> a + "," + b)
                            .orElse(recipe.complete());
            // Each line reads "* id → a,b [complete]" for an override or "  id → ..." for a
            // default, so the columns line up.
            String line = (override != null ? "* " : "  ") + id + " \u2192 " + steps + " [" + recipe.complete() + "]";
            ctx.getSource().sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    /**
     * Clears any sequence in progress on the targeted TARDIS through ControlSequenceEngine; saved
     * overrides are untouched.
     */
    private static int sequenceClearActive(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        ControlSequenceEngine.clear(tt.server(), tt.data());
        ctx.getSource().sendSuccess(
                () -> Component.translatable("gallifreys_legacy.command.sequence.cleared"), false);
        return 1;
    }

    /**
     * Removes the stored override for one recipe id, so it falls back to the recipe's defaults,
     * and marks the saved data dirty.
     */
    private static int sequenceClearOverride(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "id");
        tt.data().clearConsoleSequenceOverride(id.toString());
        tt.saved().setDirty();
        ctx.getSource().sendSuccess(
                () -> Component.translatable("gallifreys_legacy.command.sequence.override_cleared", id.toString()),
                false);
        return 1;
    }

    /**
     * Replaces a recipe's steps for this TARDIS with a list of control names separated by commas
     * or whitespace. The whole list is rejected if any name is unknown.
     */
    private static int sequenceSetOverride(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "id");
        String raw = StringArgumentType.getString(ctx, "steps");
        java.util.List<String> parts = new java.util.ArrayList<>();
        // Commas and runs of whitespace both separate names. A leading separator gives an empty
        // first element, for example " a, b  c" splits into "", "a", "b", "c", which is why blank
        // parts are skipped.
        for (String part : raw.split("[,\\s]+")) {
            if (part.isBlank()) {
                continue;
            }
            // Validation stops at the first unknown control, and nothing is stored in that case.
            if (ConsoleControlId.byName(part) == null) {
                ctx.getSource().sendFailure(
                        Component.translatable("gallifreys_legacy.command.sequence.unknown_control", part));
                return 0;
            }
            // Stored lower-case using the default locale, since toLowerCase is called without a
            // Locale.
            parts.add(part.toLowerCase());
        }
        // Input made only of separators leaves no parts and is refused rather than storing an
        // empty override.
        if (parts.isEmpty()) {
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.sequence.empty"));
            return 0;
        }
        tt.data().setConsoleSequenceOverride(id.toString(), parts);
        tt.saved().setDirty();
        ctx.getSource().sendSuccess(
                () -> Component.translatable("gallifreys_legacy.command.sequence.override_set",
                        id.toString(), String.join(",", parts)),
                false);
        // Returns the number of steps stored.
        return parts.size();
    }

    /**
     * Lists saved waypoints and returns their count, or 0 with an "empty" message when there are
     * none.
     */
    private static int waypointList(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        if (tt.data().waypoints().isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    "gallifreys_legacy.command.waypoint.list.empty", tardisLabel(tt.data())), false);
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "gallifreys_legacy.command.waypoint.list.header", tardisLabel(tt.data())), false);
        for (TardisWaypoint wp : tt.data().waypoints().values()) {
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    "gallifreys_legacy.command.waypoint.list.line",
                    Component.literal(wp.name()),
                    Component.literal(wp.dimension().location().toString()),
                    Component.literal(wp.pos().toShortString())), false);
        }
        return tt.data().waypoints().size();
    }

    /**
     * Saves the exterior's current location, including facing, diagonal and half-block offsets,
     * under a name. It is refused during flight or when the exterior has no stored location.
     */
    private static int waypointSave(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        if (tt.data().isFlying()) {
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.waypoint.in_flight"));
            return 0;
        }
        if (tt.data().exteriorDimension() == null || tt.data().exteriorPos() == null) {
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.waypoint.not_placed"));
            return 0;
        }
        String name = StringArgumentType.getString(ctx, "name");
        // Both offsets default to 1 and are replaced with PERP_HALF and DEPTH_HALF only when the
        // exterior's level is loaded and the block there is still a TardisExteriorBlock.
        int perpStep = 1;
        int depthStep = 1;
        ServerLevel exLevel = tt.server().getLevel(tt.data().exteriorDimension());
        if (exLevel != null) {
            BlockState extState = exLevel.getBlockState(tt.data().exteriorPos());
            if (extState.getBlock() instanceof TardisExteriorBlock) {
                perpStep = extState.getValue(TardisExteriorBlock.PERP_HALF);
                depthStep = extState.getValue(TardisExteriorBlock.DEPTH_HALF);
            }
        }
        TardisWaypoint wp = new TardisWaypoint(
                name,
                tt.data().exteriorDimension(),
                tt.data().exteriorPos(),
                tt.data().exteriorFacing(),
                tt.data().exteriorDiagonal(),
                perpStep,
                depthStep);
        // putWaypoint returns null on success or an error suffix that selects the translation key
        // under command.waypoint.
        String err = tt.data().putWaypoint(wp);
        if (err != null) {
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.waypoint." + err));
            return 0;
        }
        tt.saved().setDirty();
        // The confirmation shows the name lower-cased with Locale.ROOT and trimmed.
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "gallifreys_legacy.command.waypoint.saved",
                Component.literal(name.toLowerCase(java.util.Locale.ROOT).trim()),
                Component.literal(tt.data().exteriorPos().toShortString()),
                Component.literal(tt.data().exteriorDimension().location().toString())), false);
        return 1;
    }

    /**
     * Deletes a named waypoint; a false result from deleteWaypoint is reported as missing.
     */
    private static int waypointDelete(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        String name = StringArgumentType.getString(ctx, "name");
        if (!tt.data().deleteWaypoint(name)) {
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.waypoint.missing", Component.literal(name)));
            return 0;
        }
        tt.saved().setDirty();
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "gallifreys_legacy.command.waypoint.deleted",
                Component.literal(name.toLowerCase(java.util.Locale.ROOT).trim())), false);
        return 1;
    }

    /**
     * Sends the TARDIS to a saved waypoint as an exact pilot destination, carrying over the
     * waypoint's facing and half-block offsets.
     */
    private static int waypointGo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        String name = StringArgumentType.getString(ctx, "name");
        TardisWaypoint wp = tt.data().waypoint(name);
        if (wp == null) {
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.waypoint.missing", Component.literal(name)));
            return 0;
        }
        return applyLocatedDestination(ctx.getSource(), tt, wp.dimension(), wp.pos(),
                wp.facing(), wp.diagonal(), wp.perpStep(), wp.depthStep(),
                Component.translatable("gallifreys_legacy.command.waypoint.go", Component.literal(wp.name())),
                true);
    }

    /**
     * Switches adventure mode through the flight API; any failure is reported by commandFlag as
     * vetoed.
     */
    private static int setAdventureMode(CommandContext<CommandSourceStack> ctx, boolean enabled)
            throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        if (!commandFlag(ctx, () -> TardisFlightApi.setAdventureMode(tt.server(), tt.data().id(), enabled))) return 0;
        ctx.getSource().sendSuccess(() -> Component.translatable(
                enabled ? "gallifreys_legacy.command.adventure.on" : "gallifreys_legacy.command.adventure.off",
                tardisLabel(tt.data())), false);
        return 1;
    }

    /**
     * Shows the adventure flag and lists each sampled dimension, or an "empty" line when none have
     * been sampled.
     */
    private static int adventureStatus(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        CommandSourceStack src = ctx.getSource();
        src.sendSuccess(() -> Component.translatable(
                        "gallifreys_legacy.command.adventure.status.header",
                        tardisLabel(tt.data()),
                        tt.data().adventureMode()
                                ? Component.translatable("gallifreys_legacy.command.toggle.on")
                                : Component.translatable("gallifreys_legacy.command.toggle.off")),
                false);
        if (tt.data().sampledDimensions().isEmpty()) {
            src.sendSuccess(() -> Component.translatable("gallifreys_legacy.command.adventure.samples.empty"), false);
        } else {
            for (net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim : tt.data().sampledDimensions()) {
                src.sendSuccess(() -> Component.literal(" - " + dim.location()), false);
            }
        }
        return 1;
    }

    /**
     * Records the exterior's current dimension as sampled. It is refused in flight or when the
     * exterior has no stored dimension.
     */
    private static int adventureSample(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        if (tt.data().isFlying()) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.adventure.in_flight"));
            return 0;
        }
        if (tt.data().exteriorDimension() == null) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.adventure.not_placed"));
            return 0;
        }
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim = tt.data().exteriorDimension();
        // The boolean tells whether the dimension was newly added. The saved data is marked dirty
        // either way, and the message differs for an already-sampled dimension.
        boolean added = tt.data().sampleDimension(dim);
        tt.saved().setDirty();
        ctx.getSource().sendSuccess(() -> Component.translatable(
                added ? "gallifreys_legacy.command.adventure.sampled"
                        : "gallifreys_legacy.command.adventure.already_sampled",
                Component.literal(dim.location().toString())), false);
        return 1;
    }

    /**
     * Clears every sampled dimension on the targeted TARDIS and marks the saved data dirty.
     */
    private static int adventureClear(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        tt.data().clearSampledDimensions();
        tt.saved().setDirty();
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "gallifreys_legacy.command.adventure.cleared", tardisLabel(tt.data())), false);
        return 1;
    }

    /**
     * The physlock, antigrav and vortex setters share one pattern: an owner-or-op target, the flag
     * change inside commandFlag, and an on or off confirmation.
     */
    private static int setPhysLock(CommandContext<CommandSourceStack> ctx, boolean enabled)
            throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        if (!commandFlag(ctx, () -> TardisFlightApi.setPhysLock(tt.server(), tt.data().id(), enabled))) return 0;
        ctx.getSource().sendSuccess(() -> Component.translatable(
                enabled ? "gallifreys_legacy.command.physlock.on" : "gallifreys_legacy.command.physlock.off",
                tardisLabel(tt.data())), false);
        return 1;
    }

    /**
     * Reports the current physlock flag straight from TardisData.
     */
    private static int physLockStatus(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                        "gallifreys_legacy.command.physlock.status", tardisLabel(tt.data()),
                        tt.data().physLock()
                                ? Component.translatable("gallifreys_legacy.command.toggle.on")
                                : Component.translatable("gallifreys_legacy.command.toggle.off")),
                false);
        return 1;
    }

    private static int setAntiGrav(CommandContext<CommandSourceStack> ctx, boolean enabled)
            throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        if (!commandFlag(ctx, () -> TardisFlightApi.setAntiGrav(tt.server(), tt.data().id(), enabled))) return 0;
        ctx.getSource().sendSuccess(() -> Component.translatable(
                enabled ? "gallifreys_legacy.command.antigrav.on" : "gallifreys_legacy.command.antigrav.off",
                tardisLabel(tt.data())), false);
        return 1;
    }

    /**
     * Reports the current anti-gravity flag straight from TardisData.
     */
    private static int antiGravStatus(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                        "gallifreys_legacy.command.antigrav.status", tardisLabel(tt.data()),
                        tt.data().antiGrav()
                                ? Component.translatable("gallifreys_legacy.command.toggle.on")
                                : Component.translatable("gallifreys_legacy.command.toggle.off")),
                false);
        return 1;
    }

    private static int setVortexFlight(CommandContext<CommandSourceStack> ctx, boolean enabled)
            throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        if (!commandFlag(ctx, () -> TardisFlightApi.setVortexFlightEnabled(tt.server(), tt.data().id(), enabled))) return 0;
        ctx.getSource().sendSuccess(() -> Component.translatable(
                enabled ? "gallifreys_legacy.command.vortex.on" : "gallifreys_legacy.command.vortex.off",
                tardisLabel(tt.data())), false);
        return 1;
    }

    /**
     * Reports whether vortex flight is enabled, straight from TardisData.
     */
    private static int vortexFlightStatus(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                        "gallifreys_legacy.command.vortex.status", tardisLabel(tt.data()),
                        tt.data().vortexFlightEnabled()
                                ? Component.translatable("gallifreys_legacy.command.toggle.on")
                                : Component.translatable("gallifreys_legacy.command.toggle.off")),
                false);
        return 1;
    }

    /**
     * Lists the structure ids that can be located and returns their count, naming the dimension
     * the list applies to.
     */
    private static int listLocateStructures(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        // Falls back to the source level when the level lookup returns null.
        ServerLevel level = resolveLocateLevelForSuggestions(ctx);
        if (level == null) {
            level = src.getLevel();
        }
        java.util.List<ResourceLocation> ids = new java.util.ArrayList<>();
        // The ids come from the same helper as tab completion, so the list matches what is
        // suggested.
        structureLocateIds(ctx).forEach(ids::add);
        int count = ids.size();
        String dimName = level.dimension().location().toString();
        src.sendSuccess(() -> Component.translatable(
                "gallifreys_legacy.command.locate.structure.list.header",
                Component.literal(String.valueOf(count)),
                Component.literal(dimName)), false);
        for (ResourceLocation id : ids) {
            src.sendSuccess(() -> Component.literal(" - " + id), false);
        }
        return count;
    }

    /**
     * Biome counterpart of listLocateStructures, with the same level fallback.
     */
    private static int listLocateBiomes(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = resolveLocateLevelForSuggestions(ctx);
        if (level == null) {
            level = src.getLevel();
        }
        java.util.List<ResourceLocation> ids = new java.util.ArrayList<>();
        biomeLocateIds(ctx).forEach(ids::add);
        int count = ids.size();
        String dimName = level.dimension().location().toString();
        src.sendSuccess(() -> Component.translatable(
                "gallifreys_legacy.command.locate.biome.list.header",
                Component.literal(String.valueOf(count)),
                Component.literal(dimName)), false);
        for (ResourceLocation id : ids) {
            src.sendSuccess(() -> Component.literal(" - " + id), false);
        }
        return count;
    }

    /**
     * Finds the nearest structure of the given id, reports the hit position, and then schedules a
     * landing search near it. The final landing result is delivered separately.
     */
    private static int locateStructure(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "id");
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // The search level and origin come from ConsoleLocateSupport for this TARDIS and player.
        ConsoleLocateSupport.LocateSearch search = resolveLocateSearch(tt, player);
        TardisTemporalLocator.LocateResult found = TardisTemporalLocator.findNearestStructureOnly(
                search.level(), id, search.origin());
        // NOT_FOUND is reported straight away and never scheduled; any other status proceeds to
        // scheduling.
        if (found.status() == TardisTemporalLocator.LocateResult.Status.NOT_FOUND) {
            return reportLocateResult(ctx.getSource(), tt, found);
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "gallifreys_legacy.command.locate.step1",
                Component.literal(found.label()),
                Component.literal(found.pos().toShortString()),
                Component.literal(found.dimension().location().toString())), false);
        // The landing keeps the TARDIS's current exterior type, facing and diagonal. A false
        // return from the scheduler is reported as a locate failure.
        if (!TardisLocateScheduler.scheduleStructureLanding(tt.server(), tt.data().id(), player, found,
                tt.data().exteriorType(), tt.data().exteriorFacing(), tt.data().exteriorDiagonal())) {
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.locate.failed"));
            return 0;
        }
        return 1;
    }

    /**
     * Biome counterpart of locateStructure. The scheduler also receives a biome predicate so the
     * landing search can test candidate positions against the requested biome.
     */
    private static int locateBiome(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "id");
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ConsoleLocateSupport.LocateSearch search = resolveLocateSearch(tt, player);
        TardisTemporalLocator.LocateResult found = TardisTemporalLocator.findNearestBiomeOnly(
                search.level(), id, search.origin());
        if (found.status() == TardisTemporalLocator.LocateResult.Status.NOT_FOUND) {
            return reportLocateResult(ctx.getSource(), tt, found);
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "gallifreys_legacy.command.locate.step1",
                Component.literal(found.label()),
                Component.literal(found.pos().toShortString()),
                Component.literal(found.dimension().location().toString())), false);
        if (!TardisLocateScheduler.scheduleBiomeLanding(tt.server(), tt.data().id(), player, found,
                tt.data().exteriorType(), tt.data().exteriorFacing(), tt.data().exteriorDiagonal(),
                TardisTemporalLocator.biomePredicateFor(search.level(), id))) {
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.locate.failed"));
            return 0;
        }
        return 1;
    }

    /** Reports a deferred locate result for the given TARDIS to the command source. */
    public static int deliverLocateResult(CommandSourceStack source, UUID tardisId,
                                          TardisTemporalLocator.LocateResult result) {
        // Public entry point for results that arrive after the command has returned. The TARDIS is
        // looked up again by id, since it may have been removed in the meantime.
        TardisSavedData saved = TardisSavedData.get(source.getServer().overworld());
        TardisData data = saved.get(tardisId).orElse(null);
        if (data == null) {
            source.sendFailure(Component.translatable("gallifreys_legacy.command.locate.failed"));
            return 0;
        }
        TargetedTardis tt = new TargetedTardis(data, saved, source.getServer());
        return reportLocateResult(source, tt, result);
    }

    /**
     * Turns a locate result into chat and console-monitor feedback. Only FOUND applies a
     * destination, and the monitor is told whether a program is ready.
     */
    private static int reportLocateResult(CommandSourceStack source, TargetedTardis tt,
                                          TardisTemporalLocator.LocateResult result) {
        return switch (result.status()) {
            // Not-found and no-safe-landing both send the failure to chat and mirror the same text
            // onto the console monitor.
            case NOT_FOUND -> {
                Component msg = Component.translatable(
                        "gallifreys_legacy.command.locate.not_found",
                        Component.literal(result.label()),
                        Component.literal(result.dimension().location().toString()));
                source.sendFailure(msg);
                syncLocateStatus(source, tt.data().id(), msg);
                yield 0;
            }
            case NO_SAFE_LANDING -> {
                Component msg = Component.translatable(
                        "gallifreys_legacy.command.locate.no_safe",
                        Component.literal(result.label()));
                source.sendFailure(msg);
                syncLocateStatus(source, tt.data().id(), msg);
                yield 0;
            }
            case FOUND -> {
                // The adjusted variant tells the user the landing spot was moved from the raw
                // search hit.
                Component header = result.adjusted()
                        ? Component.translatable(
                                "gallifreys_legacy.command.locate.found_adjusted",
                                Component.literal(result.label()),
                                Component.literal(result.pos().toShortString()),
                                Component.literal(result.dimension().location().toString()))
                        : Component.translatable(
                                "gallifreys_legacy.command.locate.found",
                                Component.literal(result.label()),
                                Component.literal(result.pos().toShortString()),
                                Component.literal(result.dimension().location().toString()));
                // Located destinations use exact=false, so they go through setDestination rather
                // than setPilotDestination, unlike travel and waypoint go.
                int applied = applyLocatedDestination(source, tt, result.dimension(), result.pos(),
                        result.landingFacing(), result.landingDiagonal(),
                        result.landingPerpStep(), result.landingDepthStep(),
                        header, false);
                // The monitor is told a program is ready only when the destination was actually
                // applied.
                if (applied > 0) {
                    syncLocateStatus(source, tt.data().id(), header, true);
                } else {
                    syncLocateStatus(source, tt.data().id(), header, false);
                }
                yield applied;
            }
        };
    }

    /**
     * Sends a status with programReady false.
     */
    private static void syncLocateStatus(CommandSourceStack source, UUID tardisId, Component status) {
        syncLocateStatus(source, tardisId, status, false);
    }

    /**
     * Writes the status text to the console monitor for the sender's player and then syncs every
     * viewer of that TARDIS's monitor.
     */
    private static void syncLocateStatus(CommandSourceStack source, UUID tardisId, Component status,
                                         boolean programReady) {
        ServerPlayer player = source.getPlayer();
        // A non-player source has no UUID to key the status by, so nothing is synced.
        if (player == null || status == null || tardisId == null) {
            return;
        }
        com.garnelia.gallifreyslegacy.console.ConsoleMonitor.setLocateStatus(
                player.getUUID(), status.getString(), programReady);
        com.garnelia.gallifreyslegacy.console.ConsoleMonitor.syncViewers(source.getServer(), tardisId);
    }

    private static int reportLocateResult(CommandContext<CommandSourceStack> ctx, TargetedTardis tt,
                                          TardisTemporalLocator.LocateResult result, String idLabel) {
        return reportLocateResult(ctx.getSource(), tt, result);
    }

    /**
     * Two rules apply in order: TARDIS interior dimensions are refused, then
     * TardisData.canTravelTo must allow the dimension, which is where adventure-mode sampling is
     * enforced.
     */
    private static boolean validateTravelDimension(CommandSourceStack source, TardisData data,
                                                   ResourceKey<Level> dim) {
        if (TardisDimensionHelper.isInteriorDimension(dim)) {
            source.sendFailure(Component.translatable(
                    "gallifreys_legacy.command.travel.interior_blacklisted",
                    Component.literal(dim.location().toString())));
            return false;
        }
        if (!data.canTravelTo(dim)) {
            source.sendFailure(Component.translatable(
                    "gallifreys_legacy.command.adventure.not_sampled",
                    Component.literal(dim.location().toString())));
            return false;
        }
        return true;
    }

    private static int applyLocatedDestination(CommandSourceStack source, TargetedTardis tt,
                                               ResourceKey<Level> dim, BlockPos pos,
                                               int facing, boolean diagonal, Component header) {
        // Fills in 1 for both half-block offsets and exact=false.
        return applyLocatedDestination(source, tt, dim, pos, facing, diagonal, 1, 1, header, false);
    }

    private static int applyLocatedDestination(CommandSourceStack source, TargetedTardis tt,
                                               ResourceKey<Level> dim, BlockPos pos,
                                               int facing, boolean diagonal,
                                               int perpStep, int depthStep, Component header) {
        // Same as the full form with exact=false.
        return applyLocatedDestination(source, tt, dim, pos, facing, diagonal, perpStep, depthStep, header, false);
    }

    /**
     * Shared by waypoints and locate results. Dimension rules are checked before capacity, the
     * destination is applied through commandDestination, and then the given header and a summary
     * line are sent.
     */
    private static int applyLocatedDestination(CommandSourceStack source, TargetedTardis tt,
                                               ResourceKey<Level> dim, BlockPos pos,
                                               int facing, boolean diagonal,
                                               int perpStep, int depthStep, Component header, boolean exact) {
        // Unlike setTravel, dimension rules come before the capacity check here.
        if (!validateTravelDimension(source, tt.data(), dim)) {
            return 0;
        }
        // Reject destinations beyond what the current capacity tiers allow.
        if (!com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers.destinationWithinCapacity(
                tt.data(), dim, pos)) {
            double cost = ArtronEnergyManager.modifiedFlightBudget(tt.server(), tt.data(), dim, pos);
            double max = ArtronEnergyManager.maxEnergy(tt.data());
            source.sendFailure(Component.translatable(
                    "gallifreys_legacy.command.travel.beyond_capacity",
                    Component.literal(String.format("%.1f", cost)),
                    Component.literal(String.format("%.1f", max)),
                    Component.literal(String.format("%.0f",
                            com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers
                                    .maxAffordableDistanceBlocks(tt.data())))));
            return 0;
        }
        if (!commandDestination(source, tt, dim, pos, facing, diagonal, perpStep, depthStep, exact)) {
            return 0;
        }
        // Planned flight time is read after the destination is stored so it reflects this trip.
        long ticks = TardisFlightManager.plannedFlightTicks(tt.data());
        source.sendSuccess(() -> header, false);
        // A negative facing means "keep". Otherwise & 3 keeps the value in Minecraft's 0 to 3
        // horizontal range before converting it to a direction name.
        Component facingLabel = facing < 0
                ? Component.translatable("gallifreys_legacy.command.travel.rotation.keep")
                : Component.literal(TardisRotation.nameOf(Direction.from2DDataValue(facing & 3), diagonal));
        source.sendSuccess(() -> Component.translatable(
                "gallifreys_legacy.command.travel.set",
                Component.literal(pos.toShortString()),
                Component.literal(dim.location().toString()),
                Component.literal(TardisFlightManager.formatDuration(ticks)),
                facingLabel), false);
        return 1;
    }

    /**
     * Thin wrapper so both locate commands and the suggestion helper pick the search level and
     * origin the same way.
     */
    private static ConsoleLocateSupport.LocateSearch resolveLocateSearch(TargetedTardis tt, ServerPlayer player) {
        return ConsoleLocateSupport.resolveLocateSearch(tt.server(), tt.data(), player);
    }

    /**
     * The short forms "artron set <amount>" and "artron add <amount>" act on the main pool.
     */
    private static int artronSetMain(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return artronSetPool(ctx, ArtronPool.MAIN);
    }

    private static int artronAddMain(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return artronAddPool(ctx, ArtronPool.MAIN);
    }

    /**
     * Returns the bad-pool failure when the word is not a pool name; the node has already enforced
     * operator permission.
     */
    private static int artronSet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ArtronPool pool = parseArtronPool(ctx);
        if (pool == null) {
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.artron.bad_pool"));
            return 0;
        }
        return artronSetPool(ctx, pool);
    }

    private static int artronAdd(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ArtronPool pool = parseArtronPool(ctx);
        if (pool == null) {
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.artron.bad_pool"));
            return 0;
        }
        return artronAddPool(ctx, pool);
    }

    /**
     * Returns null for unknown names, which the callers turn into the bad-pool message.
     */
    @Nullable
    private static ArtronPool parseArtronPool(CommandContext<CommandSourceStack> ctx) {
        return ArtronPool.byName(StringArgumentType.getString(ctx, "pool"));
    }

    /**
     * Sets one pool to an absolute amount in the 0 to 1,000,000 range that the argument type
     * enforces. Targeting has no owner check because the node requires permission level 2.
     */
    private static int artronSetPool(CommandContext<CommandSourceStack> ctx, ArtronPool pool)
            throws CommandSyntaxException {
        TargetedTardis tt = resolveTarget(ctx);
        double amount = DoubleArgumentType.getDouble(ctx, "amount");
        // Any API failure is reported with the generic no-target message.
        if (!TardisPowerApi.setPool(tt.server(), tt.data().id(), pool, amount).isOk()) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.error.no_target"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                        "gallifreys_legacy.command.artron.set",
                        tardisLabel(tt.data()),
                        Component.literal(ArtronEnergyManager.formatStatus(tt.data()))),
                false);
        return 1;
    }

    /**
     * Adds to one pool. The confirmation shows the amount requested, not the change actually
     * applied, which the API may limit.
     */
    private static int artronAddPool(CommandContext<CommandSourceStack> ctx, ArtronPool pool)
            throws CommandSyntaxException {
        TargetedTardis tt = resolveTarget(ctx);
        double amount = DoubleArgumentType.getDouble(ctx, "amount");
        if (!TardisPowerApi.addPool(tt.server(), tt.data().id(), pool, amount).isOk()) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.error.no_target"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                        "gallifreys_legacy.command.artron.add",
                        Component.literal(String.format("%.1f", amount)),
                        tardisLabel(tt.data()),
                        Component.literal(ArtronEnergyManager.formatStatus(tt.data()))),
                false);
        return 1;
    }

    /**
     * Removes one capacitor through the power API. A failed result or an empty stack is reported
     * as "nothing to eject".
     */
    private static int artronEject(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        ApiResult<ItemStack> result = TardisPowerApi.ejectCapacitor(tt.server(), tt.data().id());
        if (!result.isOk()) {
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.artron.eject.empty"));
            return 0;
        }
        // orElse(null) together with the isEmpty check covers both a missing payload and an empty
        // ItemStack.
        ItemStack stack = result.orElse(null);
        if (stack == null || stack.isEmpty()) {
            ctx.getSource().sendFailure(
                    Component.translatable("gallifreys_legacy.command.artron.eject.empty"));
            return 0;
        }
        ServerPlayer player = ctx.getSource().getPlayer();
        // When the sender is a player, the stack goes to their inventory, or is dropped at their
        // position if it does not fit.
        if (player != null && !player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                        "gallifreys_legacy.command.artron.eject.ok",
                        tardisLabel(tt.data()),
                        Component.literal(ArtronEnergyManager.formatStatus(tt.data()))),
                false);
        return 1;
    }

    /**
     * Fills all pools through the power API; the node requires operator permission, so there is no
     * owner check.
     */
    private static int artronFill(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTarget(ctx);
        if (!TardisPowerApi.fillAll(tt.server(), tt.data().id()).isOk()) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.error.no_target"));
            return 0;
        }
        ctx.getSource().sendSuccess(
                () -> Component.translatable("gallifreys_legacy.command.artron.fill", tardisLabel(tt.data())),
                false);
        return 1;
    }

    /**
     * Buys the next capacity tier with stored Artron energy; the owner or an operator may do this.
     */
    private static int artronUpgrade(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        if (!com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers.canUpgrade(tt.data())) {
            ctx.getSource().sendFailure(Component.translatable(
                    "gallifreys_legacy.command.artron.upgrade.max",
                    tardisLabel(tt.data()),
                    Component.literal(String.valueOf(
                            com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers.maxTiers()))));
            return 0;
        }
        // The cost is read before the purchase so the insufficient-energy message can show what
        // the upgrade would have cost.
        double cost = ArtronCapacityTiers.upgradeCost(tt.data());
        ApiResult<Boolean> upgrade = TardisPowerApi.purchaseCapacityUpgrade(tt.server(), tt.data().id());
        // Only a TRUE payload counts as bought. A FALSE payload or a failed result is reported as
        // insufficient energy, with the cost against current energy.
        if (!Boolean.TRUE.equals(upgrade.orElse(false))) {
            ctx.getSource().sendFailure(Component.translatable(
                    "gallifreys_legacy.command.artron.upgrade.insufficient",
                    tardisLabel(tt.data()),
                    Component.literal(String.format("%.1f", cost)),
                    Component.literal(String.format("%.1f", tt.data().artronEnergy()))));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                        "gallifreys_legacy.command.artron.upgrade.ok",
                        tardisLabel(tt.data()),
                        Component.literal(String.valueOf(tt.data().artronCapacityTiers())),
                        Component.literal(com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers
                                .formatTiers(tt.data().artronCapacityTiers())),
                        Component.literal(String.format("%.1f", ArtronEnergyManager.maxEnergy(tt.data()))),
                        Component.literal(String.format("%.0f",
                                com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers
                                        .maxAffordableDistanceBlocks(tt.data())))),
                false);
        return 1;
    }

    /**
     * Shows the current tier against the maximum, with capacity and reach, and previews the next
     * tier when an upgrade is possible.
     */
    private static int artronCapacityStatus(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        TardisData d = tt.data();
        CommandSourceStack src = ctx.getSource();
        src.sendSuccess(() -> Component.translatable(
                "gallifreys_legacy.command.artron.capacity.header", tardisLabel(d)), false);
        src.sendSuccess(() -> Component.translatable(
                "gallifreys_legacy.command.artron.capacity.line",
                Component.literal(String.valueOf(d.artronCapacityTiers())),
                Component.literal(String.valueOf(
                        com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers.maxTiers())),
                Component.literal(com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers
                        .formatTiers(d.artronCapacityTiers())),
                Component.literal(String.format("%.1f", ArtronEnergyManager.maxEnergy(d))),
                Component.literal(String.format("%.0f",
                        com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers
                                .maxAffordableDistanceBlocks(d)))),
                false);
        if (com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers.canUpgrade(d)) {
            // The preview is for one tier above the current one, showing its tier text and
            // main-pool maximum.
            int next = d.artronCapacityTiers() + 1;
            src.sendSuccess(() -> Component.translatable(
                    "gallifreys_legacy.command.artron.capacity.next",
                    Component.literal(String.valueOf(next)),
                    Component.literal(com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers.formatTiers(next)),
                    Component.literal(String.format("%.1f",
                            com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers.maxMain(next)))),
                    false);
        }
        return 1;
    }

    /**
     * Sets the tier directly, without cost, within the 0 to 4 bounds of the argument type.
     */
    private static int artronCapacitySet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTarget(ctx);
        int tier = IntegerArgumentType.getInteger(ctx, "tier");
        if (!TardisPowerApi.setCapacityTiers(tt.server(), tt.data().id(), tier).isOk()) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.error.no_target"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                        "gallifreys_legacy.command.artron.capacity.set",
                        tardisLabel(tt.data()),
                        Component.literal(String.valueOf(tier)),
                        Component.literal(com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers.formatTiers(tier)),
                        Component.literal(String.format("%.1f", ArtronEnergyManager.maxEnergy(tt.data())))),
                false);
        return 1;
    }

    /**
     * Reports whether the doorway is tucked or main. It uses plain resolveTarget with no owner
     * check, so any player can read it.
     */
    private static int doorwayStatus(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis tt = resolveTarget(ctx);
        boolean tucked = tt.data().tuckedDoorway();
        ctx.getSource().sendSuccess(() -> Component.translatable(
                tucked ? "gallifreys_legacy.command.doorway.tucked" : "gallifreys_legacy.command.doorway.main",
                tardisLabel(tt.data())), false);
        return 1;
    }

    /**
     * Changing the doorway mode requires the owner or an operator. An API failure shows the API's
     * message, or "failed" when there is none.
     */
    private static int setDoorwayMode(CommandContext<CommandSourceStack> ctx, DoorwayMode mode)
            throws CommandSyntaxException {
        TargetedTardis tt = resolveTargetOwnerOrOp(ctx);
        ApiResult<Void> result = TardisDoorwayApi.setMode(tt.server(), tt.data().id(), mode);
        if (!result.isOk()) {
            String reason = result.message() == null ? "failed" : result.message();
            ctx.getSource().sendFailure(Component.translatable(
                    "gallifreys_legacy.command.doorway.failed", tardisLabel(tt.data()), Component.literal(reason)));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                mode == DoorwayMode.TUCKED
                        ? "gallifreys_legacy.command.doorway.set_tucked"
                        : "gallifreys_legacy.command.doorway.set_main",
                tardisLabel(tt.data())), false);
        return 1;
    }

    /** OP diagnostic: interior door hitbox / collision vs open state. */
    private static int debugDoorway(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Finds an interior door and reports its state, collision shapes and proxy cells, to
        // compare what the block state claims with what players actually collide with.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        BlockPos origin = player.blockPosition();

        // Prefer the door the player is actually looking at over a nearest-by-scan-order hit.
        TardisInteriorDoorBlockEntity doorBe = null;
        BlockPos doorPos = null;
        // An 8-block pick is tried first. The door's own block entity is used if hit directly; for
        // a proxy block, the owning door is used through ownerDoorPos.
        if (player.pick(8.0, 0, false) instanceof BlockHitResult look) {
            BlockPos hitPos = look.getBlockPos();
            if (level.getBlockEntity(hitPos) instanceof TardisInteriorDoorBlockEntity beHit) {
                doorBe = beHit;
                doorPos = hitPos;
            } else if (level.getBlockState(hitPos).getBlock() instanceof TardisDoorProxyBlock) {
                BlockState proxyState = level.getBlockState(hitPos);
                BlockPos owner = TardisDoorProxyBlock.ownerDoorPos(hitPos, proxyState);
                if (level.getBlockEntity(owner) instanceof TardisInteriorDoorBlockEntity beOwn) {
                    doorBe = beOwn;
                    doorPos = owner;
                }
            }
        }
        // Falls back to scanning a 17×17×17 cube (4913 positions) around the player, dy outermost,
        // then dx, then dz. The first door found in that order wins, which is not necessarily the
        // nearest.
        for (int dy = -8; doorBe == null && dy <= 8; dy++) {
            for (int dx = -8; dx <= 8; dx++) {
                for (int dz = -8; dz <= 8; dz++) {
                    BlockPos p = origin.offset(dx, dy, dz);
                    if (level.getBlockEntity(p) instanceof TardisInteriorDoorBlockEntity be) {
                        doorBe = be;
                        doorPos = p;
                        // This break leaves only the dz loop; the check below leaves the dx loop,
                        // and the doorBe == null test in the dy loop's condition ends the outer
                        // loop.
                        break;
                    }
                }
                if (doorBe != null) {
                    break;
                }
            }
        }

        if (doorBe == null || doorPos == null) {
            ctx.getSource().sendFailure(Component.literal("No interior door block within range."));
            return 0;
        }

        var state = level.getBlockState(doorPos);
        net.minecraft.core.Direction facing = state.getValue(TardisInteriorDoorBlock.FACING);
        ResourceLocation geo = doorBe.geoVariant();
        boolean openLeft = state.getValue(TardisInteriorDoorBlock.OPEN_LEFT);
        boolean openRight = state.getValue(TardisInteriorDoorBlock.OPEN_RIGHT);
        // The door counts as shut only when both leaves are closed.
        boolean shut = !openLeft && !openRight;

        // The live collision is taken for this player's collision context, so it is exactly what
        // this player would bump into.
        VoxelShape liveCollision = state.getCollisionShape(level, doorPos, CollisionContext.of(player));
        // The shape the door would have with both leaves closed, to compare against the live
        // shape.
        VoxelShape shutShape = TardisExteriorShapes.interiorDoorShutCollision(geo, facing, 0.0);
        VoxelShape panel = TardisExteriorShapes.fullDoorPanelClickTarget(geo, facing);

        // Counts the proxy cells and how many of them currently have a non-empty collision shape.
        int proxies = doorBe.collisionProxyCells().size();
        int proxySolid = 0;
        for (BlockPos cell : doorBe.collisionProxyCells()) {
            VoxelShape pc = level.getBlockState(cell).getCollisionShape(level, cell, CollisionContext.of(player));
            if (!pc.isEmpty()) {
                proxySolid++;
            }
        }

        CommandSourceStack src = ctx.getSource();
        // The message suppliers are lambdas and need effectively final captures, and doorBe and
        // doorPos were reassigned above, so every reported value is copied into a fresh local.
        BlockPos reportPos = doorPos;
        TardisInteriorDoorBlockEntity reportBe = doorBe;
        ResourceLocation reportGeo = geo;
        net.minecraft.core.Direction reportFacing = facing;
        boolean reportShut = shut;
        boolean reportOpenLeft = openLeft;
        boolean reportOpenRight = openRight;
        VoxelShape reportLiveCollision = liveCollision;
        VoxelShape reportShutShape = shutShape;
        VoxelShape reportPanel = panel;
        int reportProxies = proxies;
        int reportProxySolid = proxySolid;
        // Includes the mod's version from the mod list, or "unknown" when the container cannot be
        // found, so pasted output identifies the build.
        String reportVersion = net.neoforged.fml.ModList.get()
                .getModContainerById("gallifreys_legacy")
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse("unknown");
        src.sendSuccess(() -> Component.literal("Mod version: " + reportVersion), false);
        src.sendSuccess(() -> Component.literal("Interior doorway @ " + reportPos), false);
        src.sendSuccess(() -> Component.literal(" geo=" + reportGeo + " facing=" + reportFacing), false);
        src.sendSuccess(() -> Component.literal(
                " OPEN_LEFT=" + reportOpenLeft + " OPEN_RIGHT=" + reportOpenRight + " shut=" + reportShut), false);
        src.sendSuccess(() -> Component.literal(
                " proxies=" + reportProxies + " proxyCellsWithCollision=" + reportProxySolid), false);
        src.sendSuccess(() -> Component.literal(
                " liveAnchorCollision.empty=" + reportLiveCollision.isEmpty()
                        + " ifBothClosed.empty=" + reportShutShape.isEmpty()
                        + " panelGeo.empty=" + reportPanel.isEmpty()), false);

        // Open doors are expected to have an empty anchor collision. A shut block state with empty
        // live collision while the shut shape is not empty is flagged as a failure line.
        if (!reportShut) {
            src.sendSuccess(() -> Component.literal(
                    " Doors are OPEN: empty live anchor collision is normal for the portal opening. "
                            + "Close both leaves, then re-run — ifBothClosed should be false and liveAnchorCollision false too."), false);
        } else if (reportLiveCollision.isEmpty() && !reportShutShape.isEmpty()) {
            src.sendFailure(Component.literal(" BUG: block state shut but live anchor collision empty — report this output."));
        }
        return 1;
    }

    /** OP diagnostic: show which doors overlay geo a TARDIS uses and the raw locator metrics. */
    private static int debugGeo(CommandContext<CommandSourceStack> ctx) {
        // Reports the doors overlay template chosen for a geo id, its origin and size, and the
        // doors mount taken from the geo's locator.
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "id");
        CommandSourceStack src = ctx.getSource();
        ResourceLocation doorsGeo = TardisDoorsGeoComposer.doorsGeoFor(id);
        TardisDoorsGeoComposer.TemplateMetrics metrics = TardisDoorsGeoComposer.metricsOf(doorsGeo);
        TardisDoorsGeoComposer.DoorsMount mount = TardisDoorsGeoComposer.doorsMountOf(id);

        src.sendSuccess(() -> Component.literal("TARDIS geo debug: " + id), false);
        src.sendSuccess(() -> Component.literal(" doors template=" + doorsGeo), false);
        src.sendSuccess(() -> Component.literal(" template origin=("
                + fmt(metrics.originX()) + ", " + fmt(metrics.originY()) + ", " + fmt(metrics.originZ())
                + "), size=(" + fmt(metrics.width()) + ", " + fmt(metrics.height()) + ", " + fmt(metrics.depth()) + ")"), false);
        // The template metrics are printed before this check, so they appear even when no mount is
        // found.
        if (mount == null) {
            src.sendFailure(Component.literal(" No doors locator found, or geo could not be loaded."));
            return 0;
        }
        src.sendSuccess(() -> Component.literal(" doors anchor=("
                + fmt(mount.anchorX()) + ", " + fmt(mount.anchorY()) + ", " + fmt(mount.anchorZ())
                + "), scale=(" + fmt(mount.scaleX()) + ", " + fmt(mount.scaleY()) + ", " + fmt(mount.scaleZ())
                + "), rotation=(" + fmt(mount.rotX()) + ", " + fmt(mount.rotY()) + ", " + fmt(mount.rotZ()) + ")"), false);
        src.sendSuccess(() -> Component.literal(" Note: the anchor is cube centre-X, bottom-Y, mid-depth-Z."), false);
        return 1;
    }

    /**
     * Suggestion list order: the shared doors overlay geo, the interior door geo, then every
     * registered exterior id.
     */
    private static Iterable<ResourceLocation> debugGeoIds() {
        java.util.ArrayList<ResourceLocation> ids = new java.util.ArrayList<>();
        ids.add(TardisDoorsGeoComposer.DOORS_GEO);
        ids.add(TardisInteriorDoorBlock.geoType());
        ids.addAll(TardisExteriorRegistry.ids());
        return ids;
    }

    /**
     * Always uses Locale.ROOT with three decimals, so 0.5 prints "0.500" with a dot even on
     * locales that use a decimal comma.
     */
    private static String fmt(double value) {
        return String.format(java.util.Locale.ROOT, "%.3f", value);
    }

    /**
     * Bundles the resolved data with the saved-data container and server; handlers call
     * saved.setDirty() after changing data directly.
     */
    record TargetedTardis(TardisData data, TardisSavedData saved, MinecraftServer server) {
    }

    /** Non-OP players must own the TARDIS; the resolved target is returned. */
    static TargetedTardis resolveTargetOwnerOrOp(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Uses the normal lookup order; an operator gets the result unchecked.
        TargetedTardis tt = resolveTarget(ctx);
        CommandSourceStack src = ctx.getSource();
        if (src.hasPermission(2)) {
            return tt;
        }
        // A non-operator must be a player whose UUID equals the stored owner. Roster pilots are
        // refused here even though resolveFlightTarget would accept them.
        ServerPlayer player = src.getPlayerOrException();
        if (!player.getUUID().equals(tt.data().owner())) {
            throw NOT_OWNER.create();
        }
        return tt;
    }

    /**
     * Uses the custom name when set, otherwise the first 8 characters of the id, coloured with the
     * TARDIS's stored RGB colour.
     */
    static net.minecraft.network.chat.MutableComponent tardisLabel(TardisData data) {
        String text = data.name() != null && !data.name().isEmpty()
                ? data.name()
                : data.id().toString().substring(0, 8);
        return Component.literal(text).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(data.color())));
    }

    private static int debugHullWarning(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TargetedTardis target = resolveTarget(ctx);
        // Triggers the hull warning for the targeted TARDIS, then reports current hull health
        // rounded to a whole number.
        TardisHull.debugWarning(target.server(), target.data());
        int health = Math.round(target.data().hull().health);
        // The final true broadcasts the feedback to other operators as well as the sender.
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "gallifreys_legacy.hull.debug",
                health,
                600), true);
        return 1;
    }

    /**
     * Requires a player sender and tries gaze, then current dimension, then proximity. A step
     * whose id has no saved data falls through to the next, and NO_TARDIS is thrown when all three
     * fail.
     */
    private static TargetedTardis resolveTarget(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        // getPlayerOrException throws for console and command-block senders, so every command
        // built on this lookup needs a player.
        ServerPlayer player = src.getPlayerOrException();
        MinecraftServer server = player.serverLevel().getServer();
        TardisSavedData saved = TardisSavedData.get(server.overworld());

        // 1) Look at a TARDIS block / door.
        UUID byLook = tardisIdByRaycast(player);
        if (byLook != null) {
            // Gaze wins over standing inside an interior, so a player inside one TARDIS who looks
            // at another's door targets the one being looked at.
            TardisData data = saved.get(byLook).orElse(null);
            if (data != null) {
                return new TargetedTardis(data, saved, server);
            }
        }

        // 2) Standing inside a TARDIS interior room.
        UUID byDim = tardisIdByCurrentDim(saved, player.serverLevel());
        if (byDim != null) {
            TardisData data = saved.get(byDim).orElse(null);
            if (data != null) {
                return new TargetedTardis(data, saved, server);
            }
        }

        // 3) Near a known exterior or interior anchor.
        UUID byNearby = tardisIdNearby(saved, player);
        if (byNearby != null) {
            TardisData data = saved.get(byNearby).orElse(null);
            if (data != null) {
                return new TargetedTardis(data, saved, server);
            }
        }

        throw NO_TARDIS.create();
    }

    @Nullable
    private static UUID tardisIdByRaycast(ServerPlayer player) {
        // The ray runs LOOK_REACH blocks along the view vector using outline shapes and ignoring
        // fluids.
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 view = player.getViewVector(1.0F).scale(LOOK_REACH);
        Vec3 to = eye.add(view);
        BlockHitResult hit = player.level().clip(new ClipContext(
                eye, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // A miss returns null so resolveTarget moves on to the dimension lookup.
        if (hit.getType() == HitResult.Type.MISS) {
            return null;
        }
        return tardisIdAt(player.serverLevel(), hit.getBlockPos());
    }

    @Nullable
    private static UUID tardisIdAt(ServerLevel level, BlockPos pos) {
        // Checks the exterior block entity, then the interior door block entity, each only when it
        // carries a non-null TARDIS id.
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof TardisExteriorBlockEntity ext && ext.tardisId() != null) {
            return ext.tardisId();
        }
        if (be instanceof TardisInteriorDoorBlockEntity intr && intr.tardisId() != null) {
            return intr.tardisId();
        }
        BlockState state = level.getBlockState(pos);
        // Proxy blocks have no id of their own; ownerDoorPos leads to the door block, whose entity
        // is checked the same two ways.
        if (state.getBlock() instanceof TardisDoorProxyBlock) {
            BlockPos doorPos = TardisDoorProxyBlock.ownerDoorPos(pos, state);
            BlockEntity doorBe = level.getBlockEntity(doorPos);
            if (doorBe instanceof TardisExteriorBlockEntity ext && ext.tardisId() != null) {
                return ext.tardisId();
            }
            if (doorBe instanceof TardisInteriorDoorBlockEntity intr && intr.tardisId() != null) {
                return intr.tardisId();
            }
        }
        return null;
    }

    @Nullable
    private static UUID tardisIdByCurrentDim(TardisSavedData saved, ServerLevel currentLevel) {
        // Maps the player's current dimension to the TARDIS whose interior it is, or null outside
        // every interior.
        return saved.byInteriorDimension(currentLevel.dimension())
                .map(TardisData::id)
                .orElse(null);
    }

    @Nullable
    private static UUID tardisIdNearby(TardisSavedData saved, ServerPlayer player) {
        // Scans every saved TARDIS and keeps the closest anchor within the 8-block radius, so cost
        // grows with the number of TARDISes.
        UUID best = null;
        double bestDist = Double.POSITIVE_INFINITY;
        for (TardisData data : saved.all().values()) {
            double dist = distanceSqrToKnownAnchor(data, player);
            // A strict less-than keeps the first TARDIS found when two are at exactly the same
            // distance.
            if (dist < bestDist && dist <= NEARBY_TARGET_REACH_SQR) {
                bestDist = dist;
                best = data.id();
            }
        }
        return best;
    }

    /**
     * Returns the squared distance from the player to this TARDIS's nearest anchor in the player's
     * dimension, or positive infinity when neither anchor is there.
     */
    private static double distanceSqrToKnownAnchor(TardisData data, ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 playerPos = player.position();
        double best = Double.POSITIVE_INFINITY;
        // The exterior counts only when its dimension and position are stored and it is in the
        // player's dimension; distance is measured to the block centre.
        if (data.exteriorDimension() != null && data.exteriorPos() != null
                && data.exteriorDimension().equals(level.dimension())) {
            best = Math.min(best, playerPos.distanceToSqr(Vec3.atCenterOf(data.exteriorPos())));
        }
        // The interior door counts only when the player is in this TARDIS's interior dimension and
        // the door position is known.
        if (data.interiorDimension().equals(level.dimension()) && data.interiorDoorPos() != null) {
            best = Math.min(best, playerPos.distanceToSqr(Vec3.atCenterOf(data.interiorDoorPos())));
        }
        return best;
    }

    /**
     * Non-player sources such as console or command blocks act with a null actor.
     */
    private static ActionSource commandSource(CommandSourceStack source) {
        // A player sender is credited by UUID; any other source entity, or none, gives a null
        // actor.
        java.util.UUID actor = source.getEntity() instanceof ServerPlayer player ? player.getUUID() : null;
        return com.garnelia.gallifreyslegacy.api.tardis.ActionSource.command(actor);
    }

    /** Run an API call that returns an {@link ApiResult}, mapping a failed result to a failure message. */
    private static boolean commandFlag(CommandContext<CommandSourceStack> ctx, java.util.function.Supplier<ApiResult<Void>> call) {
        // Runs the call inside the session gate under the command's actor. Any failed result,
        // whatever its reason, produces the generic vetoed message and returns false.
        if (!SessionGate.calling(commandSource(ctx.getSource()), call).isOk()) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.command.flight.vetoed"));
            return false;
        }
        return true;
    }

    /**
     * Binds the command source to the session gate for the call, so the flight API can
     * attribute the change. Any non-ok result is reported as vetoed without detail.
     */
    private static boolean commandDestination(CommandSourceStack source, TargetedTardis tt,
                                              ResourceKey<Level> dim, BlockPos pos,
                                              int facing, boolean diagonal,
                                              int perpStep, int depthStep,
                                              boolean exact) {
        // Packs the destination with its facing, diagonal and half-block offsets into one
        // WorldLocation for the flight API.
        WorldLocation location = new WorldLocation(dim, pos, facing, diagonal, perpStep, depthStep);
        // exact=true calls setPilotDestination (travel and waypoint go); exact=false calls
        // setDestination (located results).
        ApiResult<Void> result = SessionGate.calling(commandSource(source), () -> exact
                ? TardisFlightApi.setPilotDestination(tt.server(), tt.data().id(), location)
                : TardisFlightApi.setDestination(tt.server(), tt.data().id(), location));
        if (!result.isOk()) {
            source.sendFailure(Component.translatable("gallifreys_legacy.command.flight.vetoed"));
            return false;
        }
        return true;
    }
}
