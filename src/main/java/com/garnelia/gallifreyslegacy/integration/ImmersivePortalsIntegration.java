/*
 * Bridges TARDIS interior dimensions with Immersive Portals (IP) entirely through reflection, so
 * no IP type is linked at compile time, and each public server or payload-handling entry point
 * that reaches IP first checks isLoaded(). On the server it announces interior dimensions with
 * TardisDimensionPayload, keeps IP's dimension int ids current, sends exterior time, weather and
 * doorway-fog data with TardisWorldStatePayload to players inside interiors whose exterior door is
 * open, and strips IP chunk tickets and tracking during shutdown. On the client, payload handlers
 * hop onto the main thread, register or unregister IP client worlds and the connection's level
 * set, and cache each exterior's state together with the client tick it arrived on, so mirrored
 * worlds keep advancing time between packets. The static sets, the state map and the tick counter
 * are shared by both the handlers and the per-tick client update.
 */
package com.garnelia.gallifreyslegacy.integration;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.compat.flywheel.ImmersivePortalsClientWorldHelper;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsHeavyRenderCompat;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.network.TardisDimensionPayload;
import com.garnelia.gallifreyslegacy.network.TardisWorldStatePayload;
import com.garnelia.gallifreyslegacy.portal.TardisDoorwayEnvironment;
import com.garnelia.gallifreyslegacy.registry.ModDimensions;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongPredicate;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Reflection-based integration of TARDIS interior dimensions with Immersive Portals.
 */
public final class ImmersivePortalsIntegration {
	/**
	 * Holder for static entry points only; never instantiated.
	 */
	private ImmersivePortalsIntegration() {
	}

	/** Client-only: mirror exterior world state in TARDIS dimensions (IP cross-dimension cull). */
	private record AnchoredState(TardisWorldStatePayload payload, long anchorTick) {
	}

	/**
	 * Interior dimension keys registered by addClientDimension and removed by
	 * removeClientDimension or clearClientCaches; membership decides whether the client counts as
	 * being inside an interior.
	 */
	private static final Set<ResourceKey<Level>> CLIENT_TARDIS_DIMENSIONS = ConcurrentHashMap.newKeySet();
	/**
	 * Keyed by exterior dimension; each AnchoredState pairs the last payload with the
	 * clientTickCounter value at its arrival, so elapsed ticks are counter minus anchor. Its
	 * iteration order is not defined, so with several entries the "primary" exterior is whichever
	 * the iterator yields first.
	 */
	private static final Map<ResourceKey<Level>, AnchoredState> CLIENT_WORLD_STATES = new ConcurrentHashMap<>();
	/**
	 * Incremented once per clientTickWorldStates call, before the IP check, so it advances even
	 * when nothing is mirrored.
	 */
	private static long clientTickCounter;

	/**
	 * Cached IP ClientWorldLoader.getWorld handle; stays null if the lookup failed.
	 */
	private static Method clientGetWorldM;
	/**
	 * Set before the lookup is attempted, so a failed lookup is tried only once and later calls
	 * fall through to the null check.
	 */
	private static boolean clientGetWorldResolved;

	/**
	 * Null until the first isLoaded call, then holds the cached detection result.
	 */
	private static Boolean ipLoaded;
	/** One chunk ticket strip until {@link #resetShutdownState()} is called. */
	private static final AtomicBoolean CHUNK_DRAIN_PREP = new AtomicBoolean(false);
	/**
	 * Server ticks between heartbeat resyncs; at the standard 20 ticks per second this is roughly
	 * once per second.
	 */
	private static final int WORLD_STATE_RESYNC_INTERVAL = 20;
	/**
	 * Counts ticks since the last heartbeat; reset to 0 each time it reaches the interval.
	 */
	private static int worldStateResyncTimer;

	/**
	 * Re-arms forceChunkDrainPrep so the next call strips tickets again.
	 */
	public static void resetShutdownState() {
		CHUNK_DRAIN_PREP.set(false);
	}

	/** Client: true only for TARDIS interior ids we registered this session. */
	public static boolean isClientTardisDimension(ResourceKey<Level> dimension) {
		// Plain membership test with no IP check, so it is false for every dimension once caches
		// are cleared.
		return CLIENT_TARDIS_DIMENSIONS.contains(dimension);
	}

	/** Clear client-side IP compat state and outer shapes. */
	public static void clearClientCaches() {
		// Drops mirrored states and registered interiors first, then the shape caches and both
		// compat helpers' session state; clientTickWorldStates calls this when the client has no
		// level.
		CLIENT_WORLD_STATES.clear();
		CLIENT_TARDIS_DIMENSIONS.clear();
		TardisExteriorShapes.clearRuntimeShapeCaches();
		ImmersivePortalsClientWorldHelper.clearSessionState();
		ImmersivePortalsHeavyRenderCompat.clearSessionState();
	}

	/** Client: exterior dimensions with mirrored world state. */
	public static Set<ResourceKey<Level>> mirroredExteriorDimensions() {
		// Returns the live key view of the map, so later puts and removals show through to the
		// caller.
		return CLIENT_WORLD_STATES.keySet();
	}

	/** True only when Immersive Portals is installed and its portal class can be loaded. */
	public static boolean isLoaded() {
		// Detection runs once; every later call returns the cached Boolean.
		if (ipLoaded != null) {
			return ipLoaded;
		}
		// Accept any of the known Immersive Portals mod ids
		boolean present = ModList.get().isLoaded("immersive_portals_core")
				|| ModList.get().isLoaded("imm_ptl")
				|| ModList.get().isLoaded("imm_ptl_core");
		// None of the mod ids is present, so false is cached without attempting a class load.
		if (!present) {
			ipLoaded = false;
			return false;
		}
		// The mod id alone is not enough; the portal class must also resolve, and any Throwable,
		// including linkage errors, caches false.
		try {
			Class.forName("qouteall.imm_ptl.core.portal.Portal");
			ipLoaded = true;
		} catch (Throwable t) {
			ipLoaded = false;
		}
		return ipLoaded;
	}

	/**
	 * Enable IP cross-portal raycast (use/break/place through doorways).
	 */
	public static void ensureCrossPortalInteractionEnabled() {
		// Reads IP's config object, sets enableCrossPortalInteraction to true only if it was
		// false, and calls onConfigChanged so IP picks up the change; any reflective failure is
		// logged at debug level and ignored.
		if (!isLoaded()) {
			return;
		}
		try {
			Class<?> configClass = Class.forName("qouteall.imm_ptl.core.platform_specific.IPConfig");
			Object config = configClass.getMethod("getConfig").invoke(null);
			Field field = config.getClass().getField("enableCrossPortalInteraction");
			boolean enabled = field.getBoolean(config);
			if (!enabled) {
				field.setBoolean(config, true);
				configClass.getMethod("onConfigChanged").invoke(config);
				TardisMod.LOGGER.info("Enabled Immersive Portals enableCrossPortalInteraction for TARDIS doorway interaction");
			} else {
				TardisMod.LOGGER.info("Immersive Portals enableCrossPortalInteraction=true (TARDIS doorway use/break/place through portals)");
			}
		} catch (Throwable t) {
			TardisMod.LOGGER.debug("Could not enable ImmPtl cross-portal interaction: {}", t.getMessage());
		}
	}

	/**
	 * Resync IP dimension ids and tell all players about the new dimension.
	 */
	public static void onServerDimensionReady(MinecraftServer server, ResourceKey<Level> dimension) {
		// IP's dimension int ids are refreshed before the add payload is broadcast, so the id
		// table already includes the new level when clients are told about it.
		if (!isLoaded()) {
			return;
		}
		syncServerDimensionIds(server);
		PacketDistributor.sendToAllPlayers(new TardisDimensionPayload(dimension, true));
	}

	/**
	 * Sends one add payload to a single player, skipping the send when IP is absent.
	 */
	public static void syncDimensionToPlayer(ServerPlayer player, ResourceKey<Level> dimension) {
		if (!isLoaded()) {
			return;
		}
		player.connection.send(new TardisDimensionPayload(dimension, true));
	}

	/**
	 * Send the interior dimension to the opener, to players inside the interior and to
	 * players near the exterior.
	 */
	public static void syncDoorwayCrossPortalDimensions(MinecraftServer server, TardisData data,
			@Nullable ServerPlayer opener) {
		// Null server or data, or IP missing, sends nothing, not even to the opener.
		if (!isLoaded() || server == null || data == null) {
			return;
		}
		ResourceKey<Level> interiorKey = data.interiorDimension();
		// If the interior level is not loaded on the server, nothing is sent at all.
		if (server.getLevel(interiorKey) == null) {
			return;
		}
		if (opener != null) {
			syncDimensionToPlayer(opener, interiorKey);
		}
		ResourceKey<Level> extKey = data.exteriorDimension();
		BlockPos extPos = data.exteriorPos();
		// Squared reach of 20 blocks, measured in 3D from the exterior block's center; e.g. a
		// player 12 blocks east and 16 north at the same height gives 144 + 256 = 400 and is
		// included.
		final double exteriorReachSqr = 400.0;
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			// Players already inside the interior are sent the payload here and skip the distance
			// test, so none of them gets a second copy from the exterior branch.
			if (player.level().dimension().equals(interiorKey)) {
				syncDimensionToPlayer(player, interiorKey);
				continue;
			}
			// Players near the exterior qualify only when the TARDIS has both an exterior
			// dimension and position and the player is in that dimension.
			if (extKey != null && extPos != null
					&& player.level().dimension().equals(extKey)
					&& player.position().distanceToSqr(Vec3.atCenterOf(extPos)) <= exteriorReachSqr) {
				syncDimensionToPlayer(player, interiorKey);
			}
		}
	}

	/**
	 * Drop IP chunk tracking for the removed level and tell all players the dimension is gone.
	 */
	public static void onServerDimensionRemoved(MinecraftServer server, ResourceKey<Level> dimension,
			@Nullable ServerLevel level) {
		// With a null level, tracking cleanup is skipped but clients are still told the dimension
		// is gone.
		if (!isLoaded()) {
			return;
		}
		if (level != null) {
			cleanupServerChunkTracking(level);
		}
		PacketDistributor.sendToAllPlayers(new TardisDimensionPayload(dimension, false));
	}

	/**
	 * After levels are removed, rebuilds the shared dimension int table.
	 */
	public static void onServerDimensionRemovalComplete(MinecraftServer server) {
		// Rebuilds IP's int id table once, after every removal in the batch has finished.
		if (!isLoaded()) {
			return;
		}
		syncServerDimensionIds(server);
	}

	/**
	 * Drop IP chunk and entity tracking for a player.
	 */
	public static void releasePlayerChunkTracking(ServerPlayer player) {
		if (!isLoaded()) {
			return;
		}
		// Both IP calls share one try, so if removePlayerFromChunkTrackersAndEntityTrackers
		// throws, forceRemovePlayer is not attempted.
		try {
			Class<?> tracking = Class.forName("qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTracking");
			Method removePlayer = tracking.getMethod(
					"removePlayerFromChunkTrackersAndEntityTrackers", ServerPlayer.class);
			removePlayer.invoke(null, player);
			Method forceRemovePlayer = tracking.getMethod("forceRemovePlayer", ServerPlayer.class);
			forceRemovePlayer.invoke(null, player);
		} catch (Throwable t) {
			TardisMod.LOGGER.debug("Could not release IP chunk tracking for {}: {}",
					player.getGameProfile().getName(), t.getMessage());
		}
	}

	/**
	 * IP shutdown cleanup: chunk tickets and tracking per level, abnormal global portals,
	 * then the IP server cleanup event.
	 */
	public static void releaseChunkTrackingForShutdown(MinecraftServer server) {
		if (!isLoaded()) {
			return;
		}
		// Tracks dimension keys so each dimension's tickets and tracking are released once even if
		// the level list repeats a key.
		Set<ResourceKey<Level>> released = new HashSet<>();
		for (ServerLevel level : server.getAllLevels()) {
			if (released.add(level.dimension())) {
				stripPortalChunkTicketsForLevel(level);
				releaseChunkTrackingForLevel(level);
			}
		}
		// Global portals and the cleanup event run once, after every level has been stripped.
		clearAbnormalGlobalPortals(server);
		postServerCleanupEvent(server);
	}

	/**
	 * Strips IP tickets and chunk tracking before the chunk drain, at most once until reset.
	 */
	public static void forceChunkDrainPrep(MinecraftServer server) {
		// compareAndSet lets only the first caller after a reset run the strip; when IP is absent
		// the flag stays unset.
		if (!isLoaded() || !CHUNK_DRAIN_PREP.compareAndSet(false, true)) {
			return;
		}
		TardisMod.LOGGER.info("Stripping Immersive Portals chunk tickets before chunk drain");
		for (ServerLevel level : server.getAllLevels()) {
			stripPortalChunkTicketsForLevel(level);
			releaseChunkTrackingForLevel(level);
			// Vanilla's ticket removal runs after IP's own tickets and tracking for that level are
			// gone.
			level.getChunkSource().removeTicketsOnClosing();
		}
		// IP's server-wide tracking cleanup runs last, after all levels.
		invokeImmPtlChunkTrackingCleanup(server);
		TardisMod.LOGGER.info("Immersive Portals chunk ticket strip complete");
	}

	/**
	 * Invokes the private {@code ImmPtlChunkTracking.cleanup} for the server.
	 */
	private static void invokeImmPtlChunkTrackingCleanup(MinecraftServer server) {
		// getDeclaredMethod plus setAccessible is needed because cleanup is not public.
		try {
			Class<?> tracking = Class.forName("qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTracking");
			Method cleanup = tracking.getDeclaredMethod("cleanup", MinecraftServer.class);
			cleanup.setAccessible(true);
			cleanup.invoke(null, server);
		} catch (Throwable t) {
			TardisMod.LOGGER.debug("Could not invoke IP chunk tracking cleanup: {}", t.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	private static void stripPortalChunkTicketsForLevel(ServerLevel level) {
		// Purge, remove-all and field invalidation share one try, so a failure stops the remaining
		// ticket steps; the ChunkMap step below runs regardless.
		try {
			Class<?> ticketsClass = Class.forName("qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTickets");
			Method get = ticketsClass.getMethod("get", ServerLevel.class);
			Object tickets = get.invoke(null, level);
			if (tickets == null) {
				return;
			}
			// Purge with nothing relevant, then remove all portal chunk tickets in the level.
			Method purge = ticketsClass.getMethod("purge", ServerLevel.class, LongPredicate.class);
			purge.invoke(tickets, level, (LongPredicate) pos -> false);
			// removeAllTicketsInWorld is looked up as a declared method with setAccessible, and
			// takes the level plus the tickets instance returned by get.
			Method removeAll = ticketsClass.getDeclaredMethod(
					"removeAllTicketsInWorld", ServerLevel.class, ticketsClass);
			removeAll.setAccessible(true);
			removeAll.invoke(null, level, tickets);
			// After IP has removed the tickets, its internal state is also marked invalid and
			// emptied.
			invalidateImmPtlChunkTicketState(tickets);
		} catch (Throwable t) {
			TardisMod.LOGGER.warn("Could not strip IP chunk tickets for {} on shutdown: {}",
					level.dimension().location(), t.getMessage());
		}
		// Separate try: ip_onDimensionRemove is invoked through IP's interface on the level's
		// ChunkMap, and a failure here is logged at debug level only.
		try {
			Class<?> chunkMapDuck = Class.forName("qouteall.imm_ptl.core.ducks.IEChunkMap");
			Method onDimRemove = chunkMapDuck.getMethod("ip_onDimensionRemove");
			onDimRemove.invoke(level.getChunkSource().chunkMap);
		} catch (Throwable t) {
			TardisMod.LOGGER.debug("Could not invoke IP ChunkMap dimension remove for {}: {}",
					level.dimension().location(), t.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	private static void invalidateImmPtlChunkTicketState(Object tickets) throws Exception {
		Field valid = tickets.getClass().getDeclaredField("isValid");
		valid.setAccessible(true);
		valid.setBoolean(tickets, false);
		Field waiting = tickets.getClass().getDeclaredField("waitingForLoading");
		waiting.setAccessible(true);
		Object waitingSet = waiting.get(tickets);
		if (waitingSet instanceof LongCollection collection) {
			collection.clear();
		}
		Field ticketInfo = tickets.getClass().getDeclaredField("chunkPosToTicketInfo");
		ticketInfo.setAccessible(true);
		Object map = ticketInfo.get(tickets);
		if (map instanceof Long2ObjectMap<?> longMap) {
			longMap.clear();
		}
	}

	/**
	 * The get and clearAbnormalPortals handles are resolved once and applied to each level,
	 * skipping null storage; any failure ends the loop for the remaining levels.
	 */
	private static void clearAbnormalGlobalPortals(MinecraftServer server) {
		try {
			Class<?> storageClass = Class.forName("qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage");
			Method get = storageClass.getMethod("get", ServerLevel.class);
			Method clear = storageClass.getMethod("clearAbnormalPortals", MinecraftServer.class);
			for (ServerLevel level : server.getAllLevels()) {
				Object storage = get.invoke(null, level);
				if (storage != null) {
					clear.invoke(storage, server);
				}
			}
		} catch (Throwable t) {
			TardisMod.LOGGER.debug("Could not clear abnormal IP global portals on shutdown: {}", t.getMessage());
		}
	}

	/**
	 * Constructs IP's ServerCleanupEvent reflectively and posts it on the NeoForge bus; if the
	 * class is missing or is not an Event, the failure is logged as a warning.
	 */
	private static void postServerCleanupEvent(MinecraftServer server) {
		try {
			Class<?> eventClass = Class.forName("de.nick1st.imm_ptl.events.ServerCleanupEvent");
			Object event = eventClass.getConstructor(MinecraftServer.class).newInstance(server);
			NeoForge.EVENT_BUS.post((Event) event);
		} catch (Throwable t) {
			TardisMod.LOGGER.warn("Could not post IP ServerCleanupEvent on shutdown: {}", t.getMessage());
		}
	}

	/**
	 * Two independent tries: tracking (onDimensionRemove, then forceRemoveDimension) and then
	 * tickets, so a tracking failure does not block ticket release.
	 */
	private static void releaseChunkTrackingForLevel(ServerLevel level) {
		try {
			Class<?> tracking = Class.forName("qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTracking");
			Method onRemove = tracking.getMethod("onDimensionRemove", ServerLevel.class);
			onRemove.invoke(null, level);
			Method forceRemove = tracking.getMethod("forceRemoveDimension", ServerLevel.class);
			forceRemove.invoke(null, level);
		} catch (Throwable t) {
			TardisMod.LOGGER.warn("Could not release IP chunk tracking for {} on shutdown: {}",
					level.dimension().location(), t.getMessage());
		}

		try {
			Class<?> tickets = Class.forName("qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTickets");
			Method onRemove = tickets.getMethod("onDimensionRemove", ServerLevel.class);
			onRemove.invoke(null, level);
		} catch (Throwable t) {
			TardisMod.LOGGER.warn("Could not release IP chunk tickets for {} on shutdown: {}",
					level.dimension().location(), t.getMessage());
		}
	}

	/**
	 * Sends an add payload for every saved TARDIS whose interior level is loaded on the server,
	 * then resends world state for open exteriors.
	 */
	public static void syncPlayerDimensions(ServerPlayer player) {
		if (!isLoaded()) {
			return;
		}
		TardisSavedData saved = TardisSavedData.get(player.server.overworld());
		for (TardisData data : saved.all().values()) {
			ResourceKey<Level> dim = data.interiorDimension();
			if (player.server.getLevel(dim) != null) {
				syncDimensionToPlayer(player, dim);
			}
		}
		// Also resend world state for any exterior that is already open.
		syncOpenPortalWorldStates(player);
	}

	/**
	 * Sync world state for every TARDIS whose exterior currently has any door open.
	 */
	public static void syncOpenPortalWorldStates(ServerPlayer player) {
		if (!isLoaded()) {
			return;
		}
		// TARDIS records are read from the overworld's saved data, covering every dimension.
		TardisSavedData saved = TardisSavedData.get(player.server.overworld());
		for (TardisData data : saved.all().values()) {
			// TARDISes with no exterior location have nothing to mirror.
			if (data.exteriorDimension() == null || data.exteriorPos() == null) {
				continue;
			}
			net.minecraft.server.level.ServerLevel exterior = player.server.getLevel(data.exteriorDimension());
			if (exterior == null) {
				continue;
			}
			var state = exterior.getBlockState(data.exteriorPos());
			// The exterior block must still be a TardisExteriorBlock with a door open; a TARDIS
			// whose block was replaced or closed is skipped.
			if (state.getBlock() instanceof TardisExteriorBlock && TardisExteriorBlock.anyDoorOpen(state)) {
				syncWorldStateToPlayer(player, exterior);
			}
		}
	}

	/**
	 * Push the exterior world state of the TARDIS owning this interior to a single player.
	 * No-op when no TARDIS with an exterior dimension owns the interior.
	 */
	public static void syncWorldStateForInterior(ServerPlayer player, ResourceKey<Level> interiorDim) {
		if (!isLoaded()) {
			return;
		}
		TardisSavedData saved = TardisSavedData.get(player.server.overworld());
		for (TardisData data : saved.all().values()) {
			// The first record owning this interior decides; it returns even when its exterior
			// level is not loaded, so later records are never checked.
			if (interiorDim.equals(data.interiorDimension()) && data.exteriorDimension() != null) {
				net.minecraft.server.level.ServerLevel exterior =
						player.server.getLevel(data.exteriorDimension());
				if (exterior != null) {
					syncWorldStateToPlayer(player, exterior);
				}
				return;
			}
		}
	}

	/**
	 * Samples the doorway environment for this level, then sends one payload describing it.
	 */
	public static void syncWorldStateToPlayer(ServerPlayer player, ServerLevel level) {
		if (!isLoaded()) {
			return;
		}
		DoorwayEnvironment doorway = sampleDoorwayEnvironment(level);
		player.connection.send(buildWorldStatePayload(level, doorway));
	}

	/**
	 * Rain and thunder are read at partial tick 1.0; the doorway sample position and flags come
	 * from sampleDoorwayEnvironment.
	 */
	private static TardisWorldStatePayload buildWorldStatePayload(ServerLevel level, DoorwayEnvironment doorway) {
		return new TardisWorldStatePayload(
				level.dimension(),
				level.getGameTime(),
				level.getDayTime(),
				level.getRainLevel(1.0f),
				level.getThunderLevel(1.0f),
				doorway.samplePos(),
				doorway.flags());
	}

	/**
	 * samplePos is a BlockPos packed with asLong; flags is 1 when the doorway is underwater and 0
	 * otherwise; EMPTY carries zeros for both.
	 */
	private record DoorwayEnvironment(long samplePos, byte flags) {
		static final DoorwayEnvironment EMPTY = new DoorwayEnvironment(0L, (byte) 0);
	}

	/**
	 * For the first TARDIS exterior in this level, reports whether its doorway is underwater
	 * and which block to sample fog from.
	 */
	private static DoorwayEnvironment sampleDoorwayEnvironment(ServerLevel level) {
		// Only the first saved TARDIS whose exterior is in this level and still holds the exterior
		// block is examined; any later TARDIS in the same level never influences the result.
		TardisSavedData saved = TardisSavedData.get(level.getServer().overworld());
		for (TardisData data : saved.all().values()) {
			if (!level.dimension().equals(data.exteriorDimension()) || data.exteriorPos() == null) {
				continue;
			}
			BlockPos doorPos = data.exteriorPos();
			var state = level.getBlockState(doorPos);
			if (!(state.getBlock() instanceof TardisExteriorBlock)) {
				continue;
			}
			// The block's facing tells fogSamplePos which side of the doorway to sample.
			Direction facing = state.getValue(TardisExteriorBlock.FACING);
			if (TardisDoorwayEnvironment.isDoorwayUnderwater(level, doorPos)) {
				BlockPos sample = TardisDoorwayEnvironment.fogSamplePos(level, doorPos, facing);
				// A submerged doorway sends the packed fog sample position with flag 1.
				return new DoorwayEnvironment(sample.asLong(), (byte) 1);
			}
			// Exterior found but not underwater: no sample position and no flag.
			return DoorwayEnvironment.EMPTY;
		}
		return DoorwayEnvironment.EMPTY;
	}

	/**
	 * Push the level's current world state to every online player.
	 */
	public static void syncWorldStateToAll(MinecraftServer server, ServerLevel level) {
		// Sends this level's state to every online player, whether or not they are inside an
		// interior.
		if (!isLoaded()) {
			return;
		}
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			syncWorldStateToPlayer(player, level);
		}
	}

	/**
	 * Send IP outer-world time/weather to players inside one interior only — not a global
	 * broadcast (other TARDIS interiors use their own exterior state).
	 */
	public static void syncWorldStateToInteriorPlayers(MinecraftServer server, ServerLevel exterior,
			ResourceKey<Level> interiorDim) {
		// Only players currently standing in interiorDim receive this exterior's state.
		if (!isLoaded()) {
			return;
		}
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (player.level().dimension().equals(interiorDim)) {
				syncWorldStateToPlayer(player, exterior);
			}
		}
	}

	/** Tell clients inside the interior to stop mirroring this exterior. */
	public static void clearWorldStateForInteriorPlayers(MinecraftServer server, TardisData data) {
		// Does nothing unless the TARDIS has both an exterior and an interior dimension.
		if (!isLoaded() || data.exteriorDimension() == null || data.interiorDimension() == null) {
			return;
		}
		ResourceKey<Level> interiorDim = data.interiorDimension();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (player.level().dimension().equals(interiorDim)) {
				clearWorldStateForPlayer(player, data.exteriorDimension());
			}
		}
	}

	/** A negative rain level tells the client to drop its mirrored state. */
	public static void clearWorldStateForPlayer(ServerPlayer player, ResourceKey<Level> exteriorDim) {
		if (!isLoaded()) {
			return;
		}
		// Removal marker: rainLevel -1 makes handleClientWorldState drop the entry instead of
		// applying it; the other fields are zeros.
		player.connection.send(new TardisWorldStatePayload(exteriorDim, 0L, 0L, -1.0f, 0.0f, 0L, (byte) 0));
	}

	/** Client: true when the mirrored exterior doorway is submerged. */
	public static boolean isDoorwaySubmergedExterior(ResourceKey<Level> dimension) {
		// False when no state is cached for this dimension.
		AnchoredState state = CLIENT_WORLD_STATES.get(dimension);
		return state != null && state.payload().doorwaySubmerged();
	}

	/**
	 * Fog sample block for the mirrored exterior.
	 * {@code null} when we haven't received that exterior's state yet.
	 */
	@Nullable
	public static BlockPos exteriorFogSamplePos(ResourceKey<Level> dimension) {
		// Reads the payload's fog sample position for the cached exterior.
		AnchoredState state = CLIENT_WORLD_STATES.get(dimension);
		return state == null ? null : state.payload().fogSampleBlockPos();
	}

	/** Client: last known exterior world state per outer dimension (for other interiors). */
	public static Map<ResourceKey<Level>, TardisWorldStatePayload> exteriorWorldStates() {
		// Builds a new map of raw payloads without their anchor ticks, so the times in it are not
		// advanced by elapsed ticks.
		Map<ResourceKey<Level>, TardisWorldStatePayload> out = new HashMap<>();
		for (Map.Entry<ResourceKey<Level>, AnchoredState> entry : CLIENT_WORLD_STATES.entrySet()) {
			out.put(entry.getKey(), entry.getValue().payload());
		}
		return out;
	}

	/** Client: world state packet of the first mirrored exterior. */
	@Nullable
	public static TardisWorldStatePayload primaryMirroredExteriorPayload() {
		// Payload of primaryAnchoredExteriorState, or null when nothing is mirrored.
		AnchoredState state = primaryAnchoredExteriorState();
		return state == null ? null : state.payload();
	}

	/** Day time with client-side advance since last server sync. */
	public static long mirroredExteriorDayTimeTicks() {
		// Returns -1 when nothing is mirrored. Example: dayTime 6000 anchored at counter 100, read
		// at counter 160, gives 6060; the value is not wrapped to a day length.
		AnchoredState state = primaryAnchoredExteriorState();
		if (state == null) {
			return -1L;
		}
		return state.payload().dayTime() + (clientTickCounter - state.anchorTick());
	}

	/**
	 * Returns 0 when nothing is mirrored; the value is the last received level with no
	 * interpolation.
	 */
	public static float mirroredExteriorRainLevel() {
		TardisWorldStatePayload payload = primaryMirroredExteriorPayload();
		return payload == null ? 0.0f : payload.rainLevel();
	}

	/**
	 * Same as rain: the last received thunder level, or 0.
	 */
	public static float mirroredExteriorThunderLevel() {
		TardisWorldStatePayload payload = primaryMirroredExteriorPayload();
		return payload == null ? 0.0f : payload.thunderLevel();
	}

	/** IP client dimension type for the mirrored outer world (biome/sky colors). */
	@Nullable
	public static DimensionType mirroredExteriorDimensionType() {
		// Resolution order: the IP client world for the dimension, then the current level when it
		// matches, then the overworld type from the registry when the dimension is the overworld;
		// otherwise null.
		TardisWorldStatePayload payload = primaryMirroredExteriorPayload();
		if (payload == null) {
			return null;
		}
		ResourceKey<Level> dimension = payload.dimension();
		ClientLevel level = resolveClientWorld(dimension);
		if (level != null) {
			return level.dimensionType();
		}
		// Fall back to the current level and its registry.
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		if (mc.level != null && mc.level.dimension().equals(dimension)) {
			return mc.level.dimensionType();
		}
		if (mc.level != null && dimension == Level.OVERWORLD) {
			var overworld = mc.level.registryAccess()
					.registryOrThrow(Registries.DIMENSION_TYPE)
					.getHolderOrThrow(BuiltinDimensionTypes.OVERWORLD);
			return overworld.value();
		}
		return null;
	}

	@Nullable
	private static AnchoredState primaryAnchoredExteriorState() {
		// Empty map means no primary exterior; otherwise the iterator's first value is used.
		if (CLIENT_WORLD_STATES.isEmpty()) {
			return null;
		}
		return CLIENT_WORLD_STATES.values().iterator().next();
	}

	/** Client: replicated exterior level for outer sky (IP cross-dimension cull), if present. */
	@Nullable
	public static ClientLevel getPrimaryExteriorClientWorld() {
		// Returns the first mirrored exterior whose client world resolves, skipping keys IP cannot
		// supply.
		for (ResourceKey<Level> dimension : CLIENT_WORLD_STATES.keySet()) {
			ClientLevel level = resolveClientWorld(dimension);
			if (level != null) {
				return level;
			}
		}
		return null;
	}

	/** Infrequent server heartbeat instead of per-tick payload spam. */
	public static void tickWorldStateResync(MinecraftServer server) {
		if (!isLoaded()) {
			return;
		}
		// Pre-increment: calls 1 through 19 return early, and the 20th resets the timer and runs
		// the resync.
		if (++worldStateResyncTimer < WORLD_STATE_RESYNC_INTERVAL) {
			return;
		}
		worldStateResyncTimer = 0;
		// With nobody online, the interval still resets and no TARDIS data is read.
		if (server.getPlayerList().getPlayers().isEmpty()) {
			return;
		}
		// Only interiors with players and only open exteriors.
		Set<ResourceKey<Level>> occupiedInteriors = new HashSet<>();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			ResourceKey<Level> dim = player.level().dimension();
			// An interior is recognised only by the gallifreys_legacy namespace and a tardis_ path
			// prefix; players in other dimensions get no heartbeat.
			if ("gallifreys_legacy".equals(dim.location().getNamespace())
					&& dim.location().getPath().startsWith("tardis_")) {
				occupiedInteriors.add(dim);
			}
		}
		if (occupiedInteriors.isEmpty()) {
			return;
		}
		TardisSavedData saved = TardisSavedData.get(server.overworld());
		// Indexes records by interior dimension; if two records share an interior, the later one
		// in iteration order wins.
		Map<ResourceKey<Level>, TardisData> byInterior = new HashMap<>();
		for (TardisData data : saved.all().values()) {
			ResourceKey<Level> interiorDim = data.interiorDimension();
			if (interiorDim != null) {
				byInterior.put(interiorDim, data);
			}
		}
		for (ResourceKey<Level> interiorDim : occupiedInteriors) {
			TardisData data = byInterior.get(interiorDim);
			if (data == null || data.exteriorDimension() == null || data.exteriorPos() == null) {
				continue;
			}
			ServerLevel exterior = server.getLevel(data.exteriorDimension());
			if (exterior == null) {
				continue;
			}
			var state = exterior.getBlockState(data.exteriorPos());
			// Exteriors that were removed or have every door closed get no heartbeat.
			if (!(state.getBlock() instanceof TardisExteriorBlock)
					|| !TardisExteriorBlock.anyDoorOpen(state)) {
				continue;
			}
			// Each occupied interior re-scans the player list and sends only to players in that
			// interior.
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				if (player.level().dimension().equals(interiorDim)) {
					syncWorldStateToPlayer(player, exterior);
				}
			}
		}
	}

	/**
	 * Payload handlers defer their work through Minecraft.execute, so client state changes run on
	 * the client main thread.
	 */
	public static void handleClientPayload(TardisDimensionPayload payload) {
		if (!isLoaded()) {
			return;
		}
		net.minecraft.client.Minecraft.getInstance().execute(() -> {
			if (payload.add()) {
				addClientDimension(payload.dimension());
			} else {
				removeClientDimension(payload.dimension());
			}
		});
	}

	public static void handleClientWorldState(TardisWorldStatePayload payload) {
		if (!isLoaded()) {
			return;
		}
		net.minecraft.client.Minecraft.getInstance().execute(() -> {
			// A negative rain level marks removal, which drops the cached exterior.
			if (payload.rainLevel() < 0.0f) {
				CLIENT_WORLD_STATES.remove(payload.dimension());
				return;
			}
			applyClientWorldState(payload);
		});
	}

	/** Replicated IP client world for a mirrored dimension, if registered. */
	@Nullable
	public static ClientLevel clientWorldForDimension(ResourceKey<Level> dimension) {
		// Public access to resolveClientWorld, which returns the current level when it matches.
		return resolveClientWorld(dimension);
	}

	/**
	 * Order: record the interior, seed IP's dimension-type map, merge the key into the
	 * connection's level set, post the full-list update event, then ask ClientWorldLoader.getWorld
	 * to create the world; with no connection, only the first two steps happen.
	 */
	private static void addClientDimension(ResourceKey<Level> dimension) {
		CLIENT_TARDIS_DIMENSIONS.add(dimension);
		// Seed IP's client dimension type map with the TARDIS interior type.
		putClientDimensionType(dimension, ModDimensions.TARDIS_INTERIOR_TYPE);
		var connection = net.minecraft.client.Minecraft.getInstance().getConnection();
		if (connection == null) {
			return;
		}
		Set<ResourceKey<Level>> mergedLevels = new HashSet<>(connection.levels());
		mergedLevels.add(dimension);
		setConnectionLevels(connection, mergedLevels);
		postDimensionUpdateEvent(buildDimensionList(connection));
		try {
			Class<?> loader = Class.forName("qouteall.imm_ptl.core.ClientWorldLoader");
			java.lang.reflect.Method getWorld = loader.getMethod("getWorld", ResourceKey.class);
			getWorld.invoke(null, dimension);
			TardisMod.LOGGER.debug("Client registered Immersive Portals world {}", dimension.location());
		} catch (Throwable t) {
			TardisMod.LOGGER.error("Failed to create client world for {}", dimension.location(), t);
		}
	}

	private static void applyClientWorldState(TardisWorldStatePayload payload) {
		// Stores the payload anchored at the current counter and applies it at once with zero
		// elapsed ticks.
		CLIENT_WORLD_STATES.put(payload.dimension(), new AnchoredState(payload, clientTickCounter));
		applyStateToWorld(payload, 0L);
	}

	/** Advance mirrored exterior time between server sync packets. */
	public static void clientTickWorldStates() {
		// Incremented before the IP check, so anchors and elapsed ticks stay consistent regardless
		// of later early returns.
		clientTickCounter++;
		if (!isLoaded()) {
			return;
		}
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		if (mc.level == null) {
			// World leave: drop all client caches.
			clearClientCaches();
			return;
		}
		// Whether the current level is a registered interior decides if mirrored states are kept.
		boolean insideInterior = CLIENT_TARDIS_DIMENSIONS.contains(mc.level.dimension());
		// Outside any interior: never keep mirrored outer states alive.
		if (!insideInterior && !CLIENT_WORLD_STATES.isEmpty()) {
			ImmersivePortalsClientWorldHelper.scheduleMirroredExteriorCleanup(CLIENT_WORLD_STATES.keySet());
			CLIENT_WORLD_STATES.clear();
		}
		if (!insideInterior || CLIENT_WORLD_STATES.isEmpty()) {
			return;
		}
		// Advances each mirrored exterior by ticks since its anchor; the level the client is
		// standing in is skipped.
		for (AnchoredState state : CLIENT_WORLD_STATES.values()) {
			if (mc.level.dimension().equals(state.payload().dimension())) {
				continue; // current level; the client drives it
			}
			applyStateToWorld(state.payload(), clientTickCounter - state.anchorTick());
		}
	}

	/**
	 * Re-apply cached outer time/weather to every mirrored client world.
	 */
	public static void reapplyCachedExteriorWorldStates() {
		// Re-pushes every cached state at its current elapsed offset; the current level is still
		// skipped inside applyStateToWorld.
		if (!isLoaded() || CLIENT_WORLD_STATES.isEmpty()) {
			return;
		}
		for (AnchoredState state : CLIENT_WORLD_STATES.values()) {
			applyStateToWorld(state.payload(), clientTickCounter - state.anchorTick());
		}
	}

	/**
	 * Never touches the level the client is in; only other mirrored worlds are written.
	 */
	private static void applyStateToWorld(TardisWorldStatePayload payload, long elapsedTicks) {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		if (mc.level != null && mc.level.dimension().equals(payload.dimension())) {
			return;
		}
		ClientLevel level = resolveClientWorld(payload.dimension());
		if (level == null) {
			return;
		}
		// Game and day time both advance by elapsedTicks, while rain and thunder are copied
		// unchanged from the payload.
		level.setGameTime(payload.gameTime() + elapsedTicks);
		level.setDayTime(payload.dayTime() + elapsedTicks);
		level.setRainLevel(payload.rainLevel());
		level.setThunderLevel(payload.thunderLevel());
	}

	@Nullable
	private static ClientLevel resolveClientWorld(ResourceKey<Level> dimension) {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		// The current level matches without any reflection.
		if (mc.level != null && mc.level.dimension().equals(dimension)) {
			return mc.level;
		}
		// One-time resolution of ClientWorldLoader.getWorld; the flag stays set even when the
		// lookup fails.
		if (!clientGetWorldResolved) {
			clientGetWorldResolved = true;
			try {
				Class<?> loader = Class.forName("qouteall.imm_ptl.core.ClientWorldLoader");
				clientGetWorldM = loader.getMethod("getWorld", ResourceKey.class);
			} catch (Throwable t) {
				TardisMod.LOGGER.debug("Could not resolve IP ClientWorldLoader.getWorld: {}", t.getMessage());
			}
		}
		if (clientGetWorldM == null) {
			return null;
		}
		try {
			// A result that is not a ClientLevel, or any invocation failure, yields null.
			return clientGetWorldM.invoke(null, dimension) instanceof ClientLevel cl ? cl : null;
		} catch (Throwable t) {
			return null;
		}
	}

	private static void removeClientDimension(ResourceKey<Level> dimension) {
		// Local sets and IP's type map are cleaned first; if the player is still in this dimension
		// the method returns before touching the connection's levels or posting events.
		CLIENT_TARDIS_DIMENSIONS.remove(dimension);
		CLIENT_WORLD_STATES.remove(dimension);
		removeClientDimensionType(dimension);
		var mc = net.minecraft.client.Minecraft.getInstance();
		if (mc.player != null && mc.player.level().dimension().equals(dimension)) {
			return;
		}
		var connection = mc.getConnection();
		if (connection == null) {
			return;
		}
		// Copies the connection's levels, removes the key and writes the set back through IP's
		// accessor.
		Set<ResourceKey<Level>> mergedLevels = new HashSet<>(connection.levels());
		mergedLevels.remove(dimension);
		setConnectionLevels(connection, mergedLevels);
		// The dynamic-remove event for this key is posted before the full-list update event.
		postDynamicRemoveEvent(dimension);
		postDimensionUpdateEvent(buildDimensionList(connection));
	}

	/**
	 * {@code CLIENT_DIMENSION_UPDATE_EVENT} receives the full dimension set, not only the delta.
	 */
	private static List<ResourceKey<Level>> buildDimensionList(
			net.minecraft.client.multiplayer.ClientPacketListener connection) {
		// Union of the connection's levels and every registered interior, deduplicated through a
		// set before becoming a list.
		Set<ResourceKey<Level>> keys = new HashSet<>(connection.levels());
		keys.addAll(CLIENT_TARDIS_DIMENSIONS);
		return new ArrayList<>(keys);
	}

	/**
	 * Replace the connection's level set through IP's {@code ip_setLevels} mixin accessor.
	 */
	@SuppressWarnings("unchecked")
	private static void setConnectionLevels(
			net.minecraft.client.multiplayer.ClientPacketListener connection,
			Set<ResourceKey<Level>> levels) {
		// ip_setLevels is looked up on IP's interface and invoked on the connection, which must
		// implement it; failures are logged as warnings.
		try {
			Class<?> misc = Class.forName("qouteall.q_misc_util.mixin.client.IEClientPacketListener_Misc");
			Method setLevels = misc.getMethod("ip_setLevels", Set.class);
			setLevels.invoke(connection, levels);
		} catch (Throwable t) {
			TardisMod.LOGGER.warn("Could not update client dimension levels: {}", t.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	private static void putClientDimensionType(
			ResourceKey<Level> dimension,
			ResourceKey<net.minecraft.world.level.dimension.DimensionType> dimensionType) {
		// Builds a merged copy instead of editing the current map, then replaces the static field
		// with an unmodifiable Map.copyOf; a null key or value makes copyOf throw, which is caught
		// and logged.
		try {
			Class<?> loader = Class.forName("qouteall.imm_ptl.core.ClientWorldLoader");
			Field field = loader.getField("dimIdToDimTypeId");
			Map<ResourceKey<Level>, ResourceKey<net.minecraft.world.level.dimension.DimensionType>> current =
					(Map<ResourceKey<Level>, ResourceKey<net.minecraft.world.level.dimension.DimensionType>>) field.get(null);
			Map<ResourceKey<Level>, ResourceKey<net.minecraft.world.level.dimension.DimensionType>> updated = new HashMap<>();
			if (current != null) {
				updated.putAll(current);
			}
			updated.put(dimension, dimensionType);
			field.set(null, Map.copyOf(updated));
		} catch (Throwable t) {
			TardisMod.LOGGER.warn("Could not seed IP client dimension type for {}: {}", dimension.location(), t.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	private static void removeClientDimensionType(ResourceKey<Level> dimension) {
		try {
			Class<?> loader = Class.forName("qouteall.imm_ptl.core.ClientWorldLoader");
			Field field = loader.getField("dimIdToDimTypeId");
			Map<ResourceKey<Level>, ResourceKey<net.minecraft.world.level.dimension.DimensionType>> current =
					(Map<ResourceKey<Level>, ResourceKey<net.minecraft.world.level.dimension.DimensionType>>) field.get(null);
			// Nothing to do when the map is absent or lacks this dimension; otherwise the field is
			// replaced with a copy minus that key.
			if (current == null || !current.containsKey(dimension)) {
				return;
			}
			Map<ResourceKey<Level>, ResourceKey<net.minecraft.world.level.dimension.DimensionType>> updated = new HashMap<>(current);
			updated.remove(dimension);
			field.set(null, Map.copyOf(updated));
		} catch (Throwable t) {
			TardisMod.LOGGER.debug("Could not remove IP client dimension type for {}: {}", dimension.location(), t.getMessage());
		}
	}

	/**
	 * Loads the outer DimensionEvents class before its nested event class; the event is built on
	 * either side but posted only on the client distribution.
	 */
	private static void postDimensionUpdateEvent(List<ResourceKey<Level>> dimensions) {
		try {
			Class.forName("de.nick1st.imm_ptl.events.DimensionEvents");
			Class<?> updateClass = Class.forName(
					"de.nick1st.imm_ptl.events.DimensionEvents$CLIENT_DIMENSION_UPDATE_EVENT");
			java.lang.reflect.Constructor<?> ctor = updateClass.getConstructor(List.class);
			Object event = ctor.newInstance(dimensions);
			if (net.neoforged.fml.loading.FMLEnvironment.dist == net.neoforged.api.distmarker.Dist.CLIENT) {
				net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post((net.neoforged.bus.api.Event) event);
			}
		} catch (Throwable t) {
			TardisMod.LOGGER.warn("Could not post IP dimension update event: {}", t.getMessage());
		}
	}

	/**
	 * Builds the dynamic-remove event and posts it on the client distribution only; any failure is
	 * ignored without logging.
	 */
	private static void postDynamicRemoveEvent(ResourceKey<Level> dimension) {
		try {
			Class<?> removeClass = Class.forName(
					"de.nick1st.imm_ptl.events.DimensionEvents$CLIENT_DIMENSION_DYNAMIC_REMOVE_EVENT");
			Object event = removeClass.getConstructor(ResourceKey.class).newInstance(dimension);
			if (net.neoforged.fml.loading.FMLEnvironment.dist == net.neoforged.api.distmarker.Dist.CLIENT) {
				net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post((net.neoforged.bus.api.Event) event);
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Asks IP to rebuild its dimension int id table from the server's current levels; failures are
	 * logged at debug level.
	 */
	private static void syncServerDimensionIds(MinecraftServer server) {
		try {
			Class<?> dimIds = Class.forName("qouteall.q_misc_util.dimension.DimensionIntId");
			Method changed = dimIds.getMethod("onServerDimensionChanged", MinecraftServer.class);
			changed.invoke(null, server);
		} catch (Throwable t) {
			TardisMod.LOGGER.debug("Could not sync Immersive Portals dimension IDs: {}", t.getMessage());
		}
	}

	/**
	 * Dimension removal uses the same per-level tracking and ticket release as shutdown.
	 */
	private static void cleanupServerChunkTracking(ServerLevel level) {
		releaseChunkTrackingForLevel(level);
	}

}
