/*
 * Keeps the server-side state behind the TARDIS console monitor screen and turns client requests
 * into changes to the ship. For each ship it stores which monitor mode the physical selector
 * points at. Built-in panels come first, then extension console actions, then hook monitor pages.
 * For each player it keeps an open-screen session that holds the shown panel and the
 * locate-scanner state. Opening or re-syncing builds a ConsoleOpenPayload snapshot of the ship and
 * sends it to that player, and serverTick re-sends it to every viewer every tenth tick. Client
 * actions arrive through handleAction, which checks key authority and routes by panel to a handler
 * that edits the ship mostly through the public APIs.
 */
package com.garnelia.gallifreyslegacy.console;

import com.garnelia.gallifreyslegacy.access.KeyAuth;
import com.garnelia.gallifreyslegacy.api.ApiResult;
import com.garnelia.gallifreyslegacy.api.TardisApi;
import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.WaypointView;
import com.garnelia.gallifreyslegacy.api.WorldLocation;
import com.garnelia.gallifreyslegacy.api.access.KeyRole;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioApi;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioCue;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;
import com.garnelia.gallifreyslegacy.api.console.ConsoleAction;
import com.garnelia.gallifreyslegacy.api.console.TardisConsoleApi;
import com.garnelia.gallifreyslegacy.api.flight.TardisFlightApi;
import com.garnelia.gallifreyslegacy.api.power.ArtronPool;
import com.garnelia.gallifreyslegacy.api.power.TardisPowerApi;
import com.garnelia.gallifreyslegacy.api.spi.TardisExtensions;
import com.garnelia.gallifreyslegacy.api.tardis.ActionSource;
import com.garnelia.gallifreyslegacy.api.tardis.Hooks;
import com.garnelia.gallifreyslegacy.api.tardis.internal.SessionGate;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisConsoleBlockEntity;
import com.garnelia.gallifreyslegacy.chronology.ChronologyFlight;
import com.garnelia.gallifreyslegacy.chronology.ChronologySession;
import com.garnelia.gallifreyslegacy.chronology.ChronologySessionManager;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;
import com.garnelia.gallifreyslegacy.console.physical.ControlSequenceEngine;
import com.garnelia.gallifreyslegacy.content.TardisConsoleRegistry;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.data.TardisWaypoint;
import com.garnelia.gallifreyslegacy.flight.TardisFlightManager;
import com.garnelia.gallifreyslegacy.flight.TardisLocateScheduler;
import com.garnelia.gallifreyslegacy.flight.TardisTemporalLocator;
import com.garnelia.gallifreyslegacy.hull.TardisHull;
import com.garnelia.gallifreyslegacy.internal.ApiInternals;
import com.garnelia.gallifreyslegacy.model.TardisRotation;
import com.garnelia.gallifreyslegacy.network.MonitorPagePayload;
import com.garnelia.gallifreyslegacy.network.console.ConsoleOpenPayload;
import com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers;
import com.garnelia.gallifreyslegacy.power.ArtronEnergyManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * A static-only holder: the selection and session maps are shared by every ship and player on the
 * server.
 */
public final class ConsoleMonitor {
    private ConsoleMonitor() {}
    /**
     * Raw monitor-mode index per ship id, written by cycleSelect and selectPanel. It is always
     * wrapped by selectedIndex on read, so a later change in the number of extensions or hook
     * pages never leaves a stored value out of range. A ship with no entry reads as index 0.
     */
    private static final Map<UUID, Integer> SELECTED = new ConcurrentHashMap<>();

    /**
     * Open monitor session per player UUID. A player has at most one, and it is replaced when they
     * open the screen for a different ship. Entries leave only through markClosed or reset. The
     * concurrent map allows reads and writes without outside locking.
     */
    private static final Map<UUID, OpenSession> OPEN_SESSIONS = new ConcurrentHashMap<>();

    /**
     * Mutable per-player screen state that outlives each payload send, so filter, page and
     * selection persist across the periodic re-syncs.
     */
    private static final class OpenSession {
        UUID tardisId;
        ConsolePanel panel;
        /**
         * handleScanner only ever stores "structure" or "biome" here; any mode argument that is
         * not recognised as biome becomes "structure".
         */
        String locateMode = "structure";
        String locateFilter = "";
        String locateSelected = "";
        String locateStatus = "";
        /**
         * Set when a locate is queued and cleared when that task ends or setLocateStatus is
         * called. While it is set, mode, page, select and locate requests are accepted but
         * ignored; filter edits still apply.
         */
        boolean locateBusy = false;
        /**
         * Gate for programLocatedDestination. Only setLocateStatus can set it; a mode change, a
         * new selection or a new locate clears it.
         */
        boolean locateProgramReady = false;
        /**
         * Zero-based page of the locate list. Every scanner payload build and every page step
         * wraps it against the current page count.
         */
        int locatePage = 0;

        /**
         * One-shot section hint for the client. buildOpenPayload sends it with one payload and
         * then clears it.
         */
        String openSection = "";

        OpenSession(UUID tardisId, ConsolePanel panel) {
            this.tardisId = tardisId;
            this.panel = panel;
        }
    }
    /**
     * Counts only ticks on which someone has the monitor open. reset does not clear it, so the
     * ten-tick phase carries on across resets.
     */
    private static int viewerSyncTick = 0;

    /**
     * Forgets every stored mode selection and every open session.
     */
    public static void reset() {
        SELECTED.clear();
        OPEN_SESSIONS.clear();
    }

    /**
     * After removal, serverTick and syncViewers stop sending payloads to this player. A null id is
     * ignored.
     */
    public static void markClosed(UUID playerId) {
        if (playerId != null) OPEN_SESSIONS.remove(playerId);
    }

    /**
     * Writes a locate outcome into the player's session and ends the busy state. programReady
     * decides whether a later locate_program request will act. The call does nothing when the
     * player has no session, and a null status is stored as empty.
     */
    public static void setLocateStatus(UUID playerId, String status, boolean programReady) {
        if (playerId == null) return;
        OpenSession s = OPEN_SESSIONS.get(playerId);
        if (s == null) return;
        s.locateStatus = status == null ? "" : status;
        s.locateBusy = false;
        s.locateProgramReady = programReady;
    }

    /**
     * Called once per server tick. With no sessions it returns before counting. Otherwise only
     * every tenth counted tick goes on: a counter going 9→10 syncs, 11 through 19 skip, and 20
     * syncs again.
     */
    public static void serverTick(MinecraftServer server) {
        if (OPEN_SESSIONS.isEmpty()) return;
        viewerSyncTick++;
        if (viewerSyncTick % 10 != 0) return;
        // The set removes duplicates, so a ship viewed by three players is synced once, and that
        // one syncViewers call then sends one payload to each of the three.
        Set<UUID> tardisIds = new HashSet<>();
        for (OpenSession session : OPEN_SESSIONS.values()) {
            if (session.tardisId != null) tardisIds.add(session.tardisId);
        }
        for (UUID tardisId : tardisIds) {
            syncViewers(server, tardisId);
        }
    }

    /**
     * Rebuilds and resends the payload to each online player whose session points at this ship,
     * keeping the panel stored in that session. The send goes through openGui, so the existing
     * session is reused and any pending section is consumed. Sessions of players who are not
     * online are left untouched, and nothing is sent if the ship's data cannot be found.
     */
    public static void syncViewers(MinecraftServer server, UUID tardisId) {
        if (server == null || tardisId == null || OPEN_SESSIONS.isEmpty()) return;
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            OpenSession session = OPEN_SESSIONS.get(player.getUUID());
            if (session == null || !tardisId.equals(session.tardisId)) continue;
            openGui(server, player, data, session.panel);
        }
    }

    /**
     * Number of selectable modes, in the fixed order panels, extension actions, hook pages.
     * selectedLabel and activate slice the index in this same order. For example, 7 panels, 2
     * actions and 1 page make 10 modes.
     */
    public static int modeCount() {
        return ConsolePanel.values().length + TardisExtensions.CONSOLE_ACTIONS.extensions().size() + Hooks.get().monitorPages().size();
    }

    public static int selectedIndex(UUID tardisId) {
        // Math.max keeps the divisor at least 1, because floorMod throws ArithmeticException on
        // zero.
        int count = Math.max(1, modeCount());
        // floorMod maps any stored value into [0, count), negatives included. A stored 12 with 10
        // modes gives 2, and a stored -1 gives 9.
        return Math.floorMod(SELECTED.getOrDefault(tardisId, 0), count);
    }

    /**
     * Steps the selector forward one mode with wrap-around and stores the wrapped result. With 10
     * modes, index 9 becomes 0.
     */
    public static int cycleSelect(UUID tardisId) {
        int count = Math.max(1, modeCount());
        int next = Math.floorMod(selectedIndex(tardisId) + 1, count);
        SELECTED.put(tardisId, next);
        return next;
    }

    /**
     * Slices the index into the three ranges. With 7 panels, 2 actions and 1 page, index 3 is
     * panel 3, index 8 is action 1 (8 - 7), and index 9 is page 0 (9 - 7 - 2). The FLIGHT label is
     * the fallback when the index lands in none of the ranges.
     */
    public static Component selectedLabel(UUID tardisId) {
        int index = selectedIndex(tardisId);
        int panels = ConsolePanel.values().length;
        if (index < panels) return ConsolePanel.byOrdinal(index).displayName();

        List<ConsoleAction> actions = TardisExtensions.CONSOLE_ACTIONS.extensions();
        int ai = index - panels;
        if (ai >= 0 && ai < actions.size()) return actions.get(ai).displayName();

        List<Hooks.MonitorPage> pages = Hooks.get().monitorPages();
        int pi = ai - actions.size();
        if (pi >= 0 && pi < pages.size()) return pages.get(pi).title();
        return ConsolePanel.FLIGHT.displayName();
    }

    /**
     * Indices that belong to extension actions or hook pages report FLIGHT, so callers always get
     * a real panel.
     */
    public static ConsolePanel selectedPanel(UUID tardisId) {
        int index = selectedIndex(tardisId);
        return index < ConsolePanel.values().length ? ConsolePanel.byOrdinal(index) : ConsolePanel.FLIGHT;
    }

    /**
     * Points the selector straight at a panel by storing its ordinal; a null panel leaves the
     * selection unchanged.
     */
    public static void selectPanel(UUID tardisId, ConsolePanel panel) {
        if (panel != null) SELECTED.put(tardisId, panel.ordinal());
    }

    /**
     * Carries out the selected mode. A panel index opens that panel's screen. An action index runs
     * the extension action through the console API for this player. A page index sends the page's
     * title to the client. If the index matches no range, nothing happens.
     */
    public static void activate(MinecraftServer server, ServerPlayer player, TardisData data) {
        int index = selectedIndex(data.id());
        int panels = ConsolePanel.values().length;
        if (index < panels) {
            openGui(server, player, data, ConsolePanel.byOrdinal(index));
            return;
        }

        List<ConsoleAction> actions = TardisExtensions.CONSOLE_ACTIONS.extensions();
        int ai = index - panels;
        if (ai >= 0 && ai < actions.size()) {
            TardisConsoleApi.execute(server, data.id(), actions.get(ai).id(), player);
            return;
        }

        List<Hooks.MonitorPage> pages = Hooks.get().monitorPages();
        int pi = ai - actions.size();
        if (pi >= 0 && pi < pages.size()) {
            // The client learns which page to show only from the title's plain string.
            PacketDistributor.sendToPlayer(player, new MonitorPagePayload(pages.get(pi).title().getString()));
        }
    }

    /**
     * Opens or refreshes the screen without requesting a section.
     */
    public static void openGui(MinecraftServer server, ServerPlayer player, TardisData data, ConsolePanel panel) {
        openGui(server, player, data, panel, "");
    }

    /**
     * Moves the selector to SYSTEMS and opens that panel with the chameleon section requested.
     * That payload consumes the section. The section is then stored in the session again, so the
     * next payload built for this player carries it once more.
     */
    public static void openChameleon(MinecraftServer server, ServerPlayer player, TardisData data) {
        selectPanel(data.id(), ConsolePanel.SYSTEMS);
        openGui(server, player, data, ConsolePanel.SYSTEMS, "systems.chameleon");
        if (player == null) return;
        OpenSession s = OPEN_SESSIONS.get(player.getUUID());
        if (s != null) s.openSection = "systems.chameleon";
    }

    /**
     * Sends a fresh payload and returns nothing. A null player returns before any session work.
     */
    public static void openGui(MinecraftServer server, ServerPlayer player, TardisData data, ConsolePanel panel, String openSection) {
        if (player == null) return;
        OpenSession session = OPEN_SESSIONS.get(player.getUUID());
        // A session for another ship, or none at all, is replaced with a fresh one, so the
        // previous ship's locate state is dropped. For the same ship only the panel changes, and
        // filter, page and selection are kept.
        if (session == null || !data.id().equals(session.tardisId)) {
            session = new OpenSession(data.id(), panel);
            OPEN_SESSIONS.put(player.getUUID(), session);
        } else {
            session.panel = panel;
        }
        // A null or empty section leaves any section already pending in the session in place.
        if (openSection != null && !openSection.isEmpty()) session.openSection = openSection;
        PacketDistributor.sendToPlayer(player, buildOpenPayload(server, player, data, panel, session));
    }

    /**
     * Same effect as the four-argument openGui; the session is created or reused in the same way.
     */
    public static void syncOpen(MinecraftServer server, ServerPlayer player, TardisData data, ConsolePanel panel) {
        openGui(server, player, data, panel);
    }

    /**
     * Snapshot with no player and no session. The locate fields take their defaults, the section
     * is empty, and the scanner list stays empty because it needs a player.
     */
    public static ConsoleOpenPayload buildOpenPayload(MinecraftServer server, TardisData data, ConsolePanel panel) {
        return buildOpenPayload(server, null, data, panel, null);
    }

    /**
     * Assembles one immutable snapshot from the ship data, its API handle, the power API, the
     * registries and the session. The handle supplies derived values such as destination, previous
     * location, flight phase and the artron budget.
     */
    private static ConsoleOpenPayload buildOpenPayload(MinecraftServer server, @Nullable ServerPlayer player, TardisData data, ConsolePanel panel,
                                                        @Nullable OpenSession session) {
        TardisHandle handle = ApiInternals.wrap(data);
        WorldLocation dest = handle.destination();
        WorldLocation prev = handle.previousLocation();
        BlockPos exterior = data.exteriorPos();
        ResourceKey<Level> exteriorDim = data.exteriorDimension();

        // Every stored waypoint is sent, in the map's iteration order.
        List<ConsoleOpenPayload.WaypointEntry> waypoints = new ArrayList<>();
        for (TardisWaypoint wp : data.waypoints().values()) {
            waypoints.add(new ConsoleOpenPayload.WaypointEntry(wp.name(),
                    wp.dimension().location().toString(), wp.pos().getX(), wp.pos().getY(), wp.pos().getZ()));
        }
        // At most 24 exterior ids. The size check comes after the add, so the list stops at
        // exactly 24 when the registry is larger.
        List<String> exteriors = new ArrayList<>();
        for (ResourceLocation id : TardisExteriorRegistry.ids()) {
            exteriors.add(id.toString());
            if (exteriors.size() >= 24) break;
        }

        // Console ids are capped at 24 in the same way.
        List<String> consoles = new ArrayList<>();
        for (ResourceLocation id : TardisConsoleRegistry.ids()) {
            consoles.add(id.toString());
            if (consoles.size() >= 24) break;
        }
        Optional<ChronologySession> chrono = ChronologySessionManager.get(data.id());
        ResourceLocation chameleonTrue = data.chameleonTrueExterior();
        // The canonical UUID string always begins with an 8-character hex group, so this cut never
        // fails.
        String shortId = data.id().toString().substring(0, 8);

        // Without a session, these defaults match the initial values of a new OpenSession.
        String locateMode = session != null ? session.locateMode : "structure";
        String locateFilter = session != null ? session.locateFilter : "";
        String locateSelected = session != null ? session.locateSelected : "";
        String locateStatus = session != null ? session.locateStatus : "";
        // The payload carries at most 256 characters of selection and of status; a long selection
        // (a locate's own target is stored uncut) and a status naming it are cut there.
        if (locateSelected.length() > 256) locateSelected = locateSelected.substring(0, 256);
        if (locateStatus.length() > 256) locateStatus = locateStatus.substring(0, 256);
        // And at most 64 of the ship's name, which a command may set longer.
        String tardisName = data.name() != null ? data.name() : "";
        if (tardisName.length() > 64) tardisName = tardisName.substring(0, 64);
        boolean locateBusy = session != null && session.locateBusy;
        boolean locateProgramReady = session != null && session.locateProgramReady;
        // The section is read once and then cleared in the session, so only this payload carries
        // it.
        String openSection = "";
        if (session != null && session.openSection != null && !session.openSection.isEmpty()) {
            openSection = session.openSection;
            session.openSection = "";
        }
        int locatePage = 0;
        int locateTotal = 0;
        List<String> locateIds = List.of();
        // The locate list is built only for the scanner panel and only with a player, because the
        // search level is resolved from the player. The total counts the ids that pass the filter,
        // the stored page is wrapped and written back, and ten ids are fetched from locatePage *
        // 10. For example, if the count gives 3 pages, a stored page 5 wraps to 2 and the fetch
        // starts at offset 20.
        if (panel == ConsolePanel.SCANNER && player != null) {
            ConsoleLocateSupport.LocateSearch search = ConsoleLocateSupport.resolveLocateSearch(server, data, player);
            ServerLevel locateLevel = search.level();
            boolean biome = ConsoleLocateSupport.isBiomeMode(locateMode);
            locateTotal = ConsoleLocateSupport.countFiltered(server.registryAccess(), locateLevel, biome, locateFilter);
            int pages = ConsoleLocateSupport.locatePageCount(locateTotal);
            // floorMod needs a positive page count from locatePageCount, because it throws on
            // zero.
            locatePage = session != null ? Math.floorMod(session.locatePage, pages) : 0;
            if (session != null) session.locatePage = locatePage;
            locateIds = ConsoleLocateSupport.filteredLocateIds(server.registryAccess(), locateLevel, biome, locateFilter,
                    locatePage * 10, 10);
        }
        // The arguments must follow the ConsoleOpenPayload constructor order exactly. Enum
        // ordinals go as bytes, so the client must share the same enum order. A missing
        // destination or exterior position becomes 0 coordinates, an empty dimension and a facing
        // of -1. Diagonal is reported only when facing is non-negative. Volumes go as whole
        // percents, so 0.75 becomes 75.
        return new ConsoleOpenPayload(
                data.id(), (byte) panel.ordinal(),
                tardisName,
                data.ownerName() != null ? data.ownerName() : "",
                shortId, (byte) handle.flightPhase().ordinal(), data.isFlying(),
                data.vortexLimbo(), data.pendingHandbrake(), data.spaceTimeThrottle(),
                (byte) handle.controlMode().ordinal(), data.vortexFlightEnabled(),
                server.overworld().getGameTime(),
                data.flightDeparture(), data.flightArrival(),
                handle.flightArtronBudget(), handle.flightArtronRemaining(),
                dest != null && dest.dimension() != null ? dest.dimension().location().toString() : "",
                dest != null && dest.pos() != null ? dest.pos().getX() : 0,
                dest != null && dest.pos() != null ? dest.pos().getY() : 0,
                dest != null && dest.pos() != null ? dest.pos().getZ() : 0,
                dest != null ? dest.facing() : -1,
                dest != null && dest.facing() >= 0 && dest.diagonal(),
                ArtronEnergyManager.modifiedFlightBudget(server, data),
                exteriorDim != null ? exteriorDim.location().toString() : "",
                exterior != null ? exterior.getX() : 0,
                exterior != null ? exterior.getY() : 0,
                exterior != null ? exterior.getZ() : 0,
                prev != null && prev.isComplete(),
                prev != null && prev.dimension() != null ? prev.dimension().location().toString() : "",
                prev != null && prev.pos() != null ? prev.pos().getX() : 0,
                prev != null && prev.pos() != null ? prev.pos().getY() : 0,
                prev != null && prev.pos() != null ? prev.pos().getZ() : 0,
                TardisPowerApi.getPool(server, data.id(), ArtronPool.MAIN),
                TardisPowerApi.getPoolMax(server, data.id(), ArtronPool.MAIN),
                TardisPowerApi.getPool(server, data.id(), ArtronPool.BUFFER),
                TardisPowerApi.getPoolMax(server, data.id(), ArtronPool.BUFFER),
                TardisPowerApi.getPool(server, data.id(), ArtronPool.EMERGENCY),
                TardisPowerApi.getPoolMax(server, data.id(), ArtronPool.EMERGENCY),
                (byte) TardisPowerApi.getState(server, data.id()).ordinal(),
                handle.limp(), handle.brownout(), handle.brownoutGraceTicks(),
                TardisPowerApi.capacitorCount(server, data.id()), TardisConfig.ARTRON_MAX_CAPACITOR_SLOTS.get(),
                data.artron().capacityLevel(), ArtronCapacityTiers.maxTiers(),
                data.locked(), data.physLock(), data.antiGrav(),
                data.adventureMode(), TardisApi.areAnyDoorsOpen(server, data.id()),
                handle.doorsSealed(server), data.chameleonEngaged(),
                data.exteriorType().toString(),
                chameleonTrue != null ? chameleonTrue.toString() : "",
                data.interiorType().toString(),
                exteriors,
                chrono.isPresent(),
                chrono.map(s -> s.viewTick()).orElse(0L),
                chrono.map(s -> s.anchorTick()).orElse(0L),
                data.pendingChronoEngage(), data.pendingChronoReturn(),
                waypoints,
                encodeAudioChoices(data), data.encodeExtraAudioChoices(),
                data.flightSoundRoot().toString(),
                Math.round(data.audioDoorVolume() * 100f),
                Math.round(data.audioFlightVolume() * 100f),
                Math.round(data.audioHumVolume() * 100f),
                Math.round(data.audioControlVolume() * 100f),
                locateMode, locateFilter, locateSelected, locateStatus, locateBusy, locateProgramReady,
                locatePage, locateTotal, locateIds,
                data.consoleSequenceId(),
                data.consoleSequenceStep(),
                ControlSequenceEngine.steps(data).size(),
                Optional.ofNullable(ControlSequenceEngine.nextControl(data))
                        .map(ConsoleControlId::getSerializedName).orElse(""),
                data.consoleHandbrake(),
                data.consoleLockingDown(),
                data.consoleIncrement(),
                data.consoleAlarms(),
                data.consolePowerOn(),
                openSection,
                data.consoleType().toString(),
                consoles);
    }

    /**
     * Joins each audio slot's choice in slot enum order, separated by '|'. Any '|' inside a choice
     * becomes '_' so that splitting on '|' gives one entry per slot. Choices "default", "a|b" and
     * "x" encode as "default|a_b|x".
     */
    private static String encodeAudioChoices(TardisData data) {
        StringBuilder sb = new StringBuilder();
        TardisAudioSlot[] slots = TardisAudioSlot.values();
        for (int i = 0; i < slots.length; i++) {
            if (i > 0) sb.append('|');
            sb.append(data.audioSlotChoice(slots[i]).replace("|", "_"));
        }
        return sb.toString();
    }

    /**
     * Entry point for client monitor actions. It returns false if the ship's data is missing or
     * the player fails the key check; otherwise it returns the chosen handler's result. The switch
     * expression covers every ConsolePanel constant, and a null panel throws NullPointerException.
     */
    public static boolean handleAction(MinecraftServer server, ServerPlayer player, UUID tardisId, ConsolePanel panel, String action, String arg) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return false;
        if (!KeyAuth.canOperate(player, data)) return false;
        return switch (panel) {
            case FLIGHT -> handleFlight(server, player, data, action, arg);
            case DESTINATION -> handleDestination(server, player, data, action, arg);
            case POWER -> handlePower(server, player, data, action);
            case WAYPOINTS -> handleWaypoints(server, player, data, action, arg);
            case SYSTEMS -> handleSystems(server, player, data, action, arg);
            case SCANNER -> handleScanner(server, player, data, action, arg);
            case SOUNDS -> handleSounds(server, player, data, action, arg);
        };
    }

    /**
     * Answers true for the listed flight action names and false for any other; the ship data is
     * not read or changed here.
     */
    private static boolean handleFlight(MinecraftServer server, ServerPlayer player, TardisData data, String action, String arg) {
        return switch (action) {
            case "takeoff", "land", "fast_return" -> true;
            case "throttle" -> true;
            case "mode" -> true;
            case "vortex" -> true;
            default -> false;
        };
    }

    /**
     * Starts a takeoff through the flight manager's toggle. A refusal from the console API gate,
     * or a ship that is already flying, ends with true and no change. Every path returns true.
     */
    private static boolean consoleTakeoff(MinecraftServer server, ServerPlayer player, TardisData data) {
        TardisHandle handle = ApiInternals.wrap(data);
        if (!TardisConsoleApi.gateBuiltin(server, handle, TardisConsoleApi.ACTION_TAKEOFF, player)) {
            return true;
        }
        if (data.isFlying()) return true;
        // Binds this player as the action source before the toggle, unless a source is already
        // bound.
        SessionGate.bindIfUnset(ActionSource.player(player));
        TardisFlightManager.ToggleResult result = TardisFlightManager.toggle(server, data, player);
        notifyFlightResult(player, data, result);
        // The gate and the notify use the same action id. The notify reports success only when the
        // outcome is TAKEOFF_STARTED.
        TardisConsoleApi.notifyBuiltin(server, handle, TardisConsoleApi.ACTION_TAKEOFF, player,
                result.outcome() == TardisFlightManager.Outcome.TAKEOFF_STARTED);
        return true;
    }

    /**
     * Mirror of consoleTakeoff for landing, using landNow. A ship that is not flying is left
     * alone. Success is reported only for LANDING_STARTED, and every path returns true.
     */
    private static boolean consoleLand(MinecraftServer server, ServerPlayer player, TardisData data) {
        TardisHandle handle = ApiInternals.wrap(data);
        if (!TardisConsoleApi.gateBuiltin(server, handle, TardisConsoleApi.ACTION_LAND, player)) {
            return true;
        }
        if (!data.isFlying()) return true;
        SessionGate.bindIfUnset(ActionSource.player(player));
        TardisFlightManager.ToggleResult result = TardisFlightManager.landNow(server, data);
        notifyFlightResult(player, data, result);
        TardisConsoleApi.notifyBuiltin(server, handle, TardisConsoleApi.ACTION_LAND, player,
                result.outcome() == TardisFlightManager.Outcome.LANDING_STARTED);
        return true;
    }

    /**
     * Turns a flight outcome into an overlay message for the player. The boolean true in
     * displayClientMessage selects the action bar instead of chat. Outcomes not listed show
     * nothing.
     */
    private static void notifyFlightResult(ServerPlayer player, TardisData data, TardisFlightManager.ToggleResult result) {
        // A blank ship name falls back to the first 8 characters of its id.
        Component label = Component.literal(data.name().isBlank()
                ? data.id().toString().substring(0, 8) : data.name());
        switch (result.outcome()) {
            case NO_DESTINATION -> player.displayClientMessage(
                    Component.translatable("gallifreys_legacy.command.flight.no_destination"), true);
            case NOT_PLACED -> player.displayClientMessage(
                    Component.translatable("gallifreys_legacy.command.flight.not_placed"), true);
            case UNSTABLE -> player.displayClientMessage(
                    Component.translatable("gallifreys_legacy.command.flight.unstable"), true);
            case DOORS_OPEN -> player.displayClientMessage(Component.translatable(
                    "gallifreys_legacy.command.flight.doors_open", label), true);
            case ALREADY_LANDING -> player.displayClientMessage(
                    Component.translatable("gallifreys_legacy.command.flight.already_landing"), true);
            case CANCELLED -> player.displayClientMessage(
                    Component.translatable("gallifreys_legacy.command.flight.vetoed"), true);
            // Separates a flight that can never be afforded from one that only lacks charge now.
            // For example, a cost of 120.0 against a maximum of 100.0 shows the beyond-capacity
            // text with the farthest affordable distance. A cost of 80.0 shows the current energy
            // status. The 1.0E-6 margin keeps floating-point noise from pushing a cost equal to
            // the maximum into the first branch.
            case INSUFFICIENT_ARTRON -> {
                double cost = ChronologyFlight.quotedTakeoffCost(player.server, data);
                double max = ArtronEnergyManager.maxEnergy(data);
                if (cost > max + 1.0E-6D) {
                    player.displayClientMessage(Component.translatable(
                            "gallifreys_legacy.command.flight.beyond_capacity",
                            Component.literal(String.format("%.1f", cost)),
                            Component.literal(String.format("%.1f", max)),
                            Component.literal(String.format("%.0f", ArtronCapacityTiers.maxAffordableDistanceBlocks(data)))), true);
                } else {
                    player.displayClientMessage(Component.translatable(
                            "gallifreys_legacy.command.flight.insufficient_artron",
                            Component.literal(String.format("%.1f", cost)),
                            Component.literal(ArtronEnergyManager.formatStatus(data))), true);
                }
            }
            // Both outcomes name the destination dimension, shown as "?" when none is set. One key
            // serves the interior-dimension case and the other the unsampled case.
            case DIMENSION_NOT_SAMPLED, INTERIOR_DIMENSION -> {
                ResourceKey<Level> dim = data.destinationDimension();
                String dimLabel = dim == null ? "?" : dim.location().toString();
                if (result.outcome() == TardisFlightManager.Outcome.INTERIOR_DIMENSION) {
                    player.displayClientMessage(Component.translatable(
                            "gallifreys_legacy.command.travel.interior_blacklisted", Component.literal(dimLabel)), true);
                } else {
                    player.displayClientMessage(Component.translatable(
                            "gallifreys_legacy.command.adventure.not_sampled", Component.literal(dimLabel)), true);
                }
            }
            case CHRONO_IN_PROGRESS -> player.displayClientMessage(
                    Component.translatable("gallifreys_legacy.chrono.in_progress", label), true);
            case CHRONO_REWINDING -> player.displayClientMessage(
                    Component.translatable("gallifreys_legacy.chrono.rewinding"), true);
            case CHRONO_ALREADY_THERE -> player.displayClientMessage(
                    Component.translatable("gallifreys_legacy.chrono.already_there"), true);
            case CHRONO_IO_ERROR -> player.displayClientMessage(
                    Component.translatable("gallifreys_legacy.chrono.io_error"), true);
            // These three chrono outcomes share a single busy message.
            case CHRONO_NOT_ACTIVE, CHRONO_DISABLED, CHRONO_FUTURE ->
                player.displayClientMessage(
                    Component.translatable("gallifreys_legacy.chrono.busy"), true);
            default -> {}
        }
    }

    /**
     * Edits the stored destination and reports whether the change was made.
     */
    private static boolean handleDestination(MinecraftServer server, ServerPlayer player, TardisData data, String action, String arg) {
        return switch (action) {
            // Copies the exterior's current spot into the destination, including its facing and
            // diagonal. It returns false when the exterior dimension or position is unknown.
            case "set_here" -> {
                ResourceKey<Level> dim = data.exteriorDimension();
                BlockPos pos = data.exteriorPos();
                if (dim == null || pos == null) yield false;
                // The step values stay 1 unless the exterior's level is loaded and the block at
                // the position is a TardisExteriorBlock; in that case its half-size properties are
                // used.
                int perpStep = 1, depthStep = 1;
                ServerLevel exLevel = server.getLevel(dim);
                if (exLevel != null) {
                    BlockState extState = exLevel.getBlockState(pos);
                    if (extState.getBlock() instanceof TardisExteriorBlock) {
                        perpStep = extState.getValue(TardisExteriorBlock.PERP_HALF);
                        depthStep = extState.getValue(TardisExteriorBlock.DEPTH_HALF);
                    }
                }
                yield TardisFlightApi.setDestination(server, data.id(),
                        new WorldLocation(dim, pos, data.exteriorFacing(), data.exteriorDiagonal(), perpStep, depthStep)).isOk();
            }
            // Takes "x,y,z" and keeps the destination's facing, diagonal and steps. The dimension
            // comes from the destination, then the exterior, then the player's current level. The
            // result is written straight into the data.
            case "set_coords" -> {
                int[] xyz = parseCoords(arg);
                if (xyz == null) yield false;
                ResourceKey<Level> dim = data.destinationDimension() != null
                        ? data.destinationDimension()
                        : (data.exteriorDimension() != null ? data.exteriorDimension() : player.level().dimension());
                int facing = data.destinationFacing();
                data.setPilotDestination(dim, new BlockPos(xyz[0], xyz[1], xyz[2]), facing,
                        data.destinationDiagonal(), data.destinationPerpStep(), data.destinationDepthStep());
                yield true;
            }
            // Turns compass degrees into a rotation segment, the facing and the diagonal flag.
            // Text that does not parse becomes -1, and a negative segment rejects the request.
            case "facing" -> {
                int degrees = parseInt(arg, -1);
                int seg = TardisRotation.segmentFromCompassDegrees(degrees);
                if (seg < 0) yield false;
                Direction dir = TardisRotation.facingOf(seg);
                boolean diagonal = TardisRotation.diagonalOf(seg);
                // Dimension and position each fall back separately: first the destination, then
                // the exterior, then the player's own dimension or block.
                ResourceKey<Level> dim = data.destinationDimension();
                if (dim == null) dim = data.exteriorDimension();
                if (dim == null) dim = player.level().dimension();
                BlockPos pos = data.destinationPos();
                if (pos == null) pos = data.exteriorPos();
                if (pos == null) pos = player.blockPosition();
                data.setPilotDestination(dim, pos, dir.get2DDataValue(), diagonal,
                        data.destinationPerpStep(), data.destinationDepthStep());
                yield true;
            }
            case "clear" -> TardisFlightApi.clearDestination(server, data.id()).isOk();
            // Succeeds only when the handle holds a complete previous location and the flight API
            // accepts it as the destination.
            case "recall_prev" -> {
                WorldLocation prev = ApiInternals.wrap(data).previousLocation();
                yield prev != null && prev.isComplete()
                        ? TardisFlightApi.setDestination(server, data.id(), prev).isOk()
                        : false;
            }
            default -> false;
        };
    }

    /**
     * Power panel actions. "repair" flips the hull's primed flag through TardisHull, and "upgrade"
     * asks the power API for the next capacity tier.
     */
    private static boolean handlePower(MinecraftServer server, ServerPlayer player, TardisData data, String action) {
        return switch (action) {
            case "repair" -> TardisHull.setRepair(server, player, data, !data.hull().repairPrimed);
            // A failed ejection returns false. A non-empty ejected cell goes into the player's
            // inventory.
            case "eject" -> {
                ApiResult<ItemStack> ejected = TardisPowerApi.ejectCapacitor(server, data.id());
                if (!ejected.isOk()) yield false;
                ItemStack cell = ejected.orElse(null);
                // Inventory.add returns false when the whole stack did not fit; whatever is left
                // is dropped at the player.
                if (cell != null && !cell.isEmpty() && !player.getInventory().add(cell)) {
                    player.drop(cell, false);
                }
                // Marks the saved data dirty so the removed capacitor is written out on the next
                // save.
                TardisSavedData.get(server.overworld()).setDirty();
                yield true;
            }
            case "upgrade" -> TardisPowerApi.upgradeCapacity(server, data.id()).isOk();
            default -> false;
        };
    }

    /**
     * Waypoint panel actions. Each change goes through the flight API, and its isOk result is the
     * return value.
     */
    private static boolean handleWaypoints(MinecraftServer server, ServerPlayer player, TardisData data, String action, String arg) {
        return switch (action) {
            // Saves the current destination under the given name, or "mark" when the name is
            // blank. The dimension and position fall back separately to the player's.
            case "save" -> {
                String name = arg == null || arg.isBlank() ? "mark" : arg.trim();

                ResourceKey<Level> dim = data.destinationDimension() != null ? data.destinationDimension() : player.level().dimension();
                BlockPos pos = data.destinationPos() != null ? data.destinationPos() : player.blockPosition();
                yield TardisFlightApi.putWaypoint(server, data.id(),
                        new WaypointView(name, dim, pos, data.destinationFacing(),
                                data.destinationDiagonal(), data.destinationPerpStep(), data.destinationDepthStep())).isOk();
            }
            // Saves the player's own spot under the given name, or "here" when it is blank, as a
            // non-diagonal waypoint with both steps set to 0.
            case "save_here" -> {
                String name = arg == null || arg.isBlank() ? "here" : arg.trim();
                // The horizontal direction the player faces, as its 2D data value (0 south, 1 west,
                // 2 north, 3 east): yaw -100 gives east, yaw 44 south, and yaw 135 north.
                int facing = Direction.fromYRot(player.getYRot()).get2DDataValue();
                yield TardisFlightApi.putWaypoint(server, data.id(),
                        new WaypointView(name, player.level().dimension(), player.blockPosition(),
                                facing, false, 0, 0)).isOk();
            }
            // Looks up the waypoint by name and makes it the destination; an unknown name returns
            // false.
            case "go" -> {
                TardisWaypoint wp = data.waypoint(arg);
                yield wp == null ? false : TardisFlightApi.setDestination(server, data.id(),
                        new WorldLocation(wp.dimension(), wp.pos(), wp.facing(),
                                wp.diagonal(), wp.perpStep(), wp.depthStep())).isOk();
            }
            case "delete" -> TardisFlightApi.deleteWaypoint(server, data.id(), arg).isOk();
            default -> false;
        };
    }

    /**
     * The saved data is fetched first so that each toggle below can mark it dirty.
     */
    private static boolean handleSystems(MinecraftServer server, ServerPlayer player, TardisData data, String action, String arg) {
        TardisSavedData saved = TardisSavedData.get(server.overworld());
        return switch (action) {
            // Any argument other than "off" (case-insensitive) means lock, and that includes null.
            // Locking is refused with a message while any door is open. A failed unlock while the
            // hull is under repair explains the cause.
            case "lock" -> {
                boolean next = !"off".equalsIgnoreCase(arg);

                if (next && !com.garnelia.gallifreyslegacy.api.access.TardisAccessApi.allDoorsShut(server, data)) {
                    player.displayClientMessage(Component.translatable("gallifreys_legacy.console.control.lock.doors"),
                            true);
                    yield false;
                }
                boolean ok = com.garnelia.gallifreyslegacy.api.access.TardisAccessApi.setLocked(server, data.id(), next).isOk();

                if (!ok && !next && data.hull().repairing) {
                    player.displayClientMessage(Component.translatable("gallifreys_legacy.hull.repair.doors"), true);
                }
                yield ok;
            }
            // Needs the MASTER key role or permission level 2. "toggle" flips the current state;
            // any other argument works as for lock. Engaging is refused while a door is open, but
            // releasing is allowed. Keys are refreshed after the change.
            case "deadlock" -> {

                if (data.roleOf(player.getUUID()) != KeyRole.MASTER && !player.hasPermissions(2)) yield false;
                boolean next = "toggle".equalsIgnoreCase(arg) ? !data.deadlocked()
                        : !"off".equalsIgnoreCase(arg);
                if (next && com.garnelia.gallifreyslegacy.api.TardisApi.areAnyDoorsOpen(server, data.id())) {
                    yield false;
                }
                data.setDeadlocked(next);
                saved.setDirty();
                com.garnelia.gallifreyslegacy.item.KeyRefresher.refreshFor(server, data);
                yield true;
            }
            // Needs nothing beyond the canOperate check in handleAction. The argument rules are
            // the same as for deadlock.
            case "isomorphic" -> {

                boolean next = "toggle".equalsIgnoreCase(arg) ? !data.isomorphic()
                        : !"off".equalsIgnoreCase(arg);
                data.setIsomorphic(next);
                saved.setDirty();
                yield true;
            }
            // These three flags have no toggle form: "off" clears them and any other argument sets
            // them.
            case "physlock" -> { data.setPhysLock(!"off".equalsIgnoreCase(arg)); saved.setDirty(); yield true; }
            case "antigrav" -> { data.setAntiGrav(!"off".equalsIgnoreCase(arg)); saved.setDirty(); yield true; }
            case "adventure" -> { data.setAdventureMode(!"off".equalsIgnoreCase(arg)); saved.setDirty(); yield true; }
            // The argument must parse as a resource id, and engaging is refused while a door is
            // open.
            case "chameleon_engage" -> {
                ResourceLocation id = ResourceLocation.tryParse(arg);
                if (id == null) yield false;
                if (com.garnelia.gallifreyslegacy.api.TardisApi.areAnyDoorsOpen(server, data.id())) {
                    yield false;
                }
                yield com.garnelia.gallifreyslegacy.chameleon.ChameleonCircuit.engage(server, data.id(), id).isOk();
            }
            case "chameleon_disengage" -> com.garnelia.gallifreyslegacy.chameleon.ChameleonCircuit.disengage(server, data.id()).isOk();
            // Changes the console type through the tardis session API with this player as the
            // source. It returns false if the id does not parse or no session exists for the ship.
            case "console_type" -> {

                ResourceLocation id = ResourceLocation.tryParse(arg);
                if (id == null) yield false;
                java.util.Optional<com.garnelia.gallifreyslegacy.api.tardis.Tardis> session
                        = com.garnelia.gallifreyslegacy.api.tardis.Gallifrey.tardises().get(server, data.id());
                if (session.isEmpty()) yield false;
                yield session.get().console().setType(id, com.garnelia.gallifreyslegacy.api.tardis.ActionSource.player(player)).succeeded();
            }
            default -> false;
        };
    }

    /**
     * Locate-scanner actions. They work on the player's session and create one for this ship when
     * it is missing, so scanner state can be edited without a prior openGui.
     */
    private static boolean handleScanner(MinecraftServer server, ServerPlayer player, TardisData data, String action, String arg) {
        OpenSession session = OPEN_SESSIONS.get(player.getUUID());
        if (session == null || !data.id().equals(session.tardisId)) {
            session = new OpenSession(data.id(), ConsolePanel.SCANNER);
            OPEN_SESSIONS.put(player.getUUID(), session);
        }
        OpenSession s = session;
        return switch (action) {
            case "refresh" -> true;
            // A mode change clears the selection, status, page and ready flag. Sending the current
            // mode again changes nothing.
            case "locate_mode" -> {
                if (s.locateBusy) yield true;
                String next = ConsoleLocateSupport.isBiomeMode(arg) ? "biome" : "structure";
                if (!next.equals(s.locateMode)) {
                    s.locateMode = next;
                    s.locateSelected = "";
                    s.locateStatus = "";
                    s.locatePage = 0;
                    s.locateProgramReady = false;
                }
                yield true;
            }
            // A null filter becomes empty and the filter is cut to 128 characters. A change
            // returns to the first page. This is the one locate edit allowed while busy.
            case "locate_filter" -> {
                String nextFilter = arg == null ? "" : arg;
                if (nextFilter.length() > 128) nextFilter = nextFilter.substring(0, 128);
                if (!nextFilter.equals(s.locateFilter)) {
                    s.locateFilter = nextFilter;
                    s.locatePage = 0;
                }
                yield true;
            }
            // The page count is computed again from the current filter. "next" steps forward and
            // any other argument steps back, and both wrap. With 3 pages, next from 2 gives 0 and
            // back from 0 gives 2.
            case "locate_page" -> {
                if (s.locateBusy) yield true;
                ConsoleLocateSupport.LocateSearch search = ConsoleLocateSupport.resolveLocateSearch(server, data, player);
                boolean biome = ConsoleLocateSupport.isBiomeMode(s.locateMode);
                int total = ConsoleLocateSupport.countFiltered(server.registryAccess(), search.level(), biome, s.locateFilter);
                int pages = ConsoleLocateSupport.locatePageCount(total);
                if ("next".equalsIgnoreCase(arg)) {
                    s.locatePage = (s.locatePage + 1) % pages;
                } else {
                    s.locatePage = Math.floorMod(s.locatePage - 1, pages);
                }
                yield true;
            }
            // Stores the trimmed choice, cut to 256 characters. Only a non-empty choice replaces
            // the status with the ready text; an empty choice keeps the old status. Either way the
            // ready flag is cleared.
            case "locate_select" -> {
                if (s.locateBusy) yield true;
                s.locateSelected = arg == null ? "" : arg.trim();
                if (s.locateSelected.length() > 256) s.locateSelected = s.locateSelected.substring(0, 256);
                if (!s.locateSelected.isEmpty()) {
                    s.locateStatus = Component.translatable("gallifreys_legacy.console.gui.locate.status_ready",
                            Component.literal(s.locateSelected)).getString();
                }
                s.locateProgramReady = false;
                yield true;
            }
            // The target is the argument, or the stored selection when the argument is blank. With
            // neither, the status shows idle and no search runs. Otherwise the session is marked
            // busy with a scanning status, and the search is handed to the server's executor.
            case "locate" -> {
                if (s.locateBusy) yield true;
                String target = arg == null || arg.isBlank() ? s.locateSelected : arg.trim();
                if (target == null || target.isBlank()) {
                    s.locateStatus = Component.translatable("gallifreys_legacy.console.gui.locate.status_idle").getString();
                    yield true;
                }
                s.locateSelected = target;
                s.locateBusy = true;
                s.locateProgramReady = false;
                s.locateStatus = Component.translatable("gallifreys_legacy.command.locate.scanning",
                        Component.literal(target)).getString();
                OpenSession sessionRef = s;
                String locateArg = target;
                // The finally block clears busy and re-syncs every viewer of the ship, even if the
                // search throws.
                server.execute(() -> {
                    try {
                        runConsoleLocate(server, player, data, sessionRef, locateArg);
                    } finally {
                        sessionRef.locateBusy = false;
                        syncViewers(server, data.id());
                    }
                });
                yield true;
            }
            case "locate_program" -> programLocatedDestination(server, player, data, s);
            // Boolean.TRUE.equals treats a null or failed result as false.
            case "fast_return" -> Boolean.TRUE.equals(TardisFlightApi.fastReturn(server, data.id(), player).orElse(false));
            default -> false;
        };
    }

    /**
     * Presses the telepathic control for the player once a located destination is programmed. It
     * acts only when the ready flag is set, a destination position exists, and an active control
     * sequence expects TELEPATHIC next. After the press it highlights the next expected control on
     * the console block entity and marks data dirty. Every path returns true.
     */
    private static boolean programLocatedDestination(MinecraftServer server, ServerPlayer player,
                                                    TardisData data, OpenSession session) {
        if (!session.locateProgramReady || data.destinationPos() == null) {
            return true;
        }
        ConsoleControlId expected = ControlSequenceEngine.nextControl(data);
        if (expected != ConsoleControlId.TELEPATHIC || !ControlSequenceEngine.isActive(data)) {
            return true;
        }
        ControlSequenceEngine.onControl(server, player, data, expected, true);
        BlockPos anchor = data.consoleAnchor();
        // The console anchor is looked up in the player's current level, and the highlight happens
        // only if a console block entity is there.
        if (anchor != null && player.serverLevel().getBlockEntity(anchor) instanceof TardisConsoleBlockEntity be) {
            be.highlight(ControlSequenceEngine.nextControl(data));
        }

        TardisSavedData.get(server.overworld()).setDirty();
        return true;
    }

    /**
     * Runs one locate search. An unparseable id sets the failed status. Otherwise the nearest
     * biome or structure is searched from the resolved level and origin, depending on the session
     * mode. Not found is reported in the status and in chat. A hit is announced and a landing is
     * scheduled; if scheduling fails, that is reported.
     */
    private static boolean runConsoleLocate(MinecraftServer server, ServerPlayer player, TardisData data,
                                            OpenSession session, String arg) {
        ResourceLocation id = ResourceLocation.tryParse(arg == null ? "" : arg.trim());
        if (id == null) {
            session.locateStatus = Component.translatable("gallifreys_legacy.command.locate.failed").getString();
            return false;
        }
        session.locateStatus = Component.translatable("gallifreys_legacy.command.locate.scanning",
                Component.literal(id.toString())).getString();
        ConsoleLocateSupport.LocateSearch search = ConsoleLocateSupport.resolveLocateSearch(server, data, player);
        boolean biome = ConsoleLocateSupport.isBiomeMode(session.locateMode);
        TardisTemporalLocator.LocateResult found =
                biome ? TardisTemporalLocator.findNearestBiomeOnly(search.level(), id, search.origin())
                        : TardisTemporalLocator.findNearestStructureOnly(search.level(), id, search.origin());
        if (found.status() == TardisTemporalLocator.LocateResult.Status.NOT_FOUND) {
            session.locateStatus = Component.translatable("gallifreys_legacy.command.locate.not_found",
                    Component.literal(found.label()),
                    Component.literal(found.dimension().location().toString())).getString();
            player.sendSystemMessage(Component.translatable("gallifreys_legacy.command.locate.not_found",
                    Component.literal(found.label()),
                    Component.literal(found.dimension().location().toString())));
            return true;
        }
        player.sendSystemMessage(Component.translatable("gallifreys_legacy.command.locate.step1",
                Component.literal(found.label()),
                Component.literal(found.pos().toShortString()),
                Component.literal(found.dimension().location().toString())));
        // Biome landings also get a predicate for the target biome; structure landings pass only
        // the found spot and the exterior's shape data.
        boolean scheduled = biome
                ? TardisLocateScheduler.scheduleBiomeLanding(server, data.id(), player, found,
                data.exteriorType(), data.exteriorFacing(), data.exteriorDiagonal(),
                TardisTemporalLocator.biomePredicateFor(search.level(), id))
                : TardisLocateScheduler.scheduleStructureLanding(server, data.id(), player, found,
                data.exteriorType(), data.exteriorFacing(), data.exteriorDiagonal());
        if (!scheduled) {
            session.locateStatus = Component.translatable("gallifreys_legacy.command.locate.failed").getString();
            player.sendSystemMessage(Component.translatable("gallifreys_legacy.command.locate.failed"));
            return false;
        }
        // The found status is written only while the status is blank or still contains "scanning";
        // any other status set in the meantime is left as it is.
        if (session.locateStatus.isBlank() || session.locateStatus.contains("scanning")) {
            session.locateStatus = Component.translatable("gallifreys_legacy.command.locate.found",
                    Component.literal(found.label()),
                    Component.literal(found.pos().toShortString()),
                    Component.literal(found.dimension().location().toString())).getString();
        }
        return true;
    }

    /**
     * Sound panel actions. Changes go through TardisAudioApi, and its isOk result is the return
     * value.
     */
    private static boolean handleSounds(MinecraftServer server, ServerPlayer player, TardisData data, String action, String arg) {
        return switch (action) {
            // A blank argument, "shell" or "auto" becomes "default". Otherwise only the last path
            // segment of a parsed id is kept, so "mymod:packs/cloister" gives "cloister". An
            // argument that does not parse is used as it is. The choice applies to all slots.
            case "sound_pack" -> {
                String choice;
                if (arg == null || arg.isBlank() || "shell".equalsIgnoreCase(arg) || "auto".equalsIgnoreCase(arg)) {
                    choice = "default";
                } else {
                    ResourceLocation id = ResourceLocation.tryParse(arg);
                    String leaf = arg;
                    if (id != null) {
                        leaf = id.getPath();
                        int slash = leaf.lastIndexOf('/');
                        if (slash >= 0) leaf = leaf.substring(slash + 1);
                    }
                    choice = leaf;
                }
                yield TardisAudioApi.setAllChoices(server, data.id(), choice).isOk();
            }
            // The argument is "id:choice", split at the first colon only, so "flight:mod:takeoff"
            // gives id "flight" and choice "mod:takeoff". The id must name either a known cue or a
            // slot.
            case "audio_pick" -> {

                if (arg == null || !arg.contains(":")) yield false;
                String[] parts = arg.split(":", 2);

                java.util.Optional<TardisAudioCue> cue = TardisAudioApi.getCue(parts[0]);
                if (cue.isEmpty() && com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot.byId(parts[0]) == null) {
                    yield false;
                }
                yield TardisAudioApi.setChoice(server, data.id(), parts[0], parts[1]).isOk();
            }
            case "audio_focus" -> true;
            case "audio_apply_all" -> TardisAudioApi.setAllChoices(server, data.id(), arg).isOk();
            // The argument is "category:value". The value is "+" or "-" to step by 0.1, or a whole
            // percent: 0.5 with "+" gives 0.6, and "75" gives 0.75. A value that is not an
            // integer, or an unknown category, returns false.
            case "audio_volume" -> {
                if (arg == null || !arg.contains(":")) yield false;
                String[] parts = arg.split(":", 2);
                TardisAudioSlot.Category category = switch (parts[0]) {
                    case "doors" -> TardisAudioSlot.Category.DOORS;
                    case "flight" -> TardisAudioSlot.Category.FLIGHT;
                    case "hum" -> TardisAudioSlot.Category.AMBIENT;
                    case "controls" -> TardisAudioSlot.Category.CONSOLE;
                    default -> null;
                };
                if (category == null) yield false;
                // This switch covers all four Category constants, so every category has a current
                // volume.
                float cur = switch (category) {
                    case DOORS -> data.audioDoorVolume();
                    case FLIGHT -> data.audioFlightVolume();
                    case AMBIENT -> data.audioHumVolume();
                    case CONSOLE -> data.audioControlVolume();
                };
                float next;
                String val = parts[1];
                if ("+".equals(val)) next = cur + 0.1F;
                else if ("-".equals(val)) next = cur - 0.1F;
                else {
                    try {
                        next = Integer.parseInt(val) / 100.0F;
                    } catch (Exception e) {
                        yield false;
                    }
                }
                yield TardisAudioApi.setVolume(server, data.id(), category, next).isOk();
            }
            case "audio_preview" -> {

                yield true;
            }
            case "audio_page" -> {

                yield true;
            }
            case "refresh" -> true;
            default -> false;
        };
    }

    /**
     * Any exception, including a null argument, yields the fallback.
     */
    private static int parseInt(String raw, int fallback) {
        try { return Integer.parseInt(raw.trim()); } catch (Exception e) { return fallback; }
    }

    /**
     * Needs exactly three comma-separated integers, with spaces trimmed, so "10, 64 ,-5" gives
     * [10, 64, -5], while "1,2" or "1,2,x" give null. String.split drops trailing empty strings,
     * so "1,2,3," is accepted as three parts.
     */
    private static int[] parseCoords(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String[] parts = raw.split(",");
        if (parts.length != 3) return null;
        try {
            return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim())};
        } catch (Exception e) {
            return null;
        }
    }
}
