package com.garnelia.gallifreyslegacy.portal;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.portal.TardisPortalApi;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class TardisPortalManager {
	private static Class<?> portalClass;

	private static Class<?> portalApiClass;

	private static Class<?> chunkLoaderClass;

	/**
	 * Active chunk loaders per TARDIS, keyed by slot: {@code <playerUuid>@...} for player-owned
	 * loaders or {@code global@...} for global ones.
	 */
	private static final Map<UUID, Map<String, Object>> ACTIVE_LOADERS;

	private static final Map<UUID, FlightView> FLIGHT_VIEWS;

	/** Interior chunks held with {@link ServerLevel#setChunkForced}. */
	private static final Map<UUID, Map<String, ForcedChunkRegion>> ACTIVE_FORCED_CHUNKS;

	private static final Set<UUID> INSTANT_DOOR_VIEW;

	private static final Queue<Runnable> DEFERRED_CHUNK_TICKET_TASKS;
	private static final AtomicBoolean LEVELS_TICKING;

	private static final ThreadLocal<Integer> DISTANCE_MANAGER_UPDATE_DEPTH;

	/** {@code dimension -> (tag -> portal entity)}; cleared on shutdown. */
	private static final Map<ResourceKey<Level>, Map<String, Object>> PORTAL_INDEX;
	private static final Map<String, Vec3> LAST_FOLLOW_ORIGIN;

	private static final Map<String, PendingClose> PENDING_CLOSES;

	/**
	 * chunkKeys are packed ChunkPos longs, decoded in releaseForcedInteriorChunks.
	 */
	private record ForcedChunkRegion(ResourceKey<Level> dimension, Set<Long> chunkKeys) {}

	public enum DoorLeaf {
		LEFT,
		RIGHT;

		public boolean isLeftBone() {
			return this == LEFT;
		}

		/**
		 * true gives LEFT, false gives RIGHT.
		 */
		public static DoorLeaf fromOpenLeft(boolean openLeft) {
			return openLeft ? LEFT : RIGHT;
		}
	}

	/** Discards live portal entities carrying {@code tag} within 8 blocks of {@code pos}. */
	static void discardTaggedNear(ServerLevel level, BlockPos pos, String tag) {
		if (!isAvailable() || level == null || pos == null || portalClass == null || tag == null) return;
		try {
			EntityType<Entity> type = getEntityType();
			// AABB(pos) is the unit block; inflating by 8 gives a 17x17x17 box from pos-8 to
			// pos+9.
			AABB area = new AABB(pos).inflate(8.0);
			for (Entity e : level.getEntities(type, area, Entity::isAlive)) {
				if (!tag.equals(getPortalTag(e))) continue;
				// Removal runs inside withPortalRemovalAllowed; teleporting and visibility are
				// switched off before the discard so the portal is inert while it is being
				// removed.
				withPortalRemovalAllowed(() -> {
					tryInvoke(e, "setTeleportable", new Class[]{Boolean.TYPE}, false);
					tryInvoke(e, "setIsVisible", new Class[]{Boolean.TYPE}, false);
					e.discard();
				});
			}
		} catch (Throwable t) {
			TardisMod.LOGGER.debug("Portal discard near {} failed: {}", pos, t.toString());
		}
		// The index entry and follow cache are cleared even when the discard threw or nothing
		// matched, but not when the guard above returned early.
		unregisterPortal(level.dimension(), tag);
		clearFollowCacheForTag(tag);
	}

	private static boolean hasAnyLeafPortal(@Nullable ServerLevel level, UUID tardisId) {
		if (level == null || !isAvailable()) return false;
		if (findTaggedPortal(level, portalVestibuleTag(tardisId)) != null) return true;
		if (findTaggedPortal(level, portalEntryTag(tardisId)) != null) return true;
		for (DoorLeaf leaf : DoorLeaf.values()) {
			if (hasDoorLeafPortal(level, tardisId, leaf)) return true;
		}
		return false;
	}

	public static void removePortalsForTardis(ServerLevel exterior, ServerLevel interior, TardisData data) {
		if (!isAvailable()) return;
		try {
			cancelScheduledClose(data.id());
			for (DoorLeaf leaf : DoorLeaf.values()) {
				for (String tag : leafPortalTags(data.id(), leaf)) {
					// Leaf portals may sit on either side, so each leaf tag is removed from both
					// levels.
					for (ServerLevel level : new ServerLevel[]{exterior, interior}) {
						if (level != null) removeTaggedPortals(level, tag);
					}
				}
			}
			// exterior must be non-null: it is used here and at the release below without a check.
			removeTaggedPortals(exterior, portalEntryTag(data.id()));
			removeTaggedPortals(exterior, portalTag(data));
			if (interior != null) {
				removeTaggedPortals(interior, portalEntryTag(data.id()));
				removeTaggedPortals(interior, portalTag(data));
			}
			String vestibule = portalVestibuleTag(data.id());
			if (interior != null) {
				removeTaggedPortals(interior, vestibule);
				// Vestibule portals are also swept by position around the interior door and the
				// tucked exterior spot.
				if (data.interiorDoorPos() != null) discardTaggedNear(interior, data.interiorDoorPos(), vestibule);
				if (data.tuckedExteriorPos() != null) discardTaggedNear(interior, data.tuckedExteriorPos(), vestibule);
			}
			// The release is queued and runs later; the linked state is synced right away.
			releaseChunkLoaders(exterior.getServer(), data.id());
			syncPortalsLinkedState(exterior.getServer(), data);
		} catch (Throwable t) {
			TardisMod.LOGGER.warn("Failed to remove TARDIS portals: {}", t.getMessage());
		}
	}

	public static void releaseChunkLoadersForPlayer(MinecraftServer server, ServerPlayer player) {
		if (!isAvailable() || ACTIVE_LOADERS.isEmpty()) return;
		String prefix = player.getUUID() + "@";
		for (Map<String, Object> loaders : ACTIVE_LOADERS.values()) {
			// Only slots of this player ({@code <uuid>@...}) are detached and removed; global
			// slots stay.
			loaders.entrySet().removeIf(entry -> {
				if (!entry.getKey().startsWith(prefix)) return false;
				detachChunkLoader(player, entry.getValue());
				return true;
			});
		}
		// Empty per-TARDIS maps are dropped so the isEmpty() shortcut above stays accurate.
		ACTIVE_LOADERS.entrySet().removeIf(entry -> entry.getValue().isEmpty());
	}

	public static void releaseAllChunkLoaders(MinecraftServer server) {
		if (!isAvailable()) return;
		// Keys are copied because releaseChunkLoadersImmediate removes from ACTIVE_LOADERS, which
		// would otherwise break this iteration.
		for (UUID id : new ArrayList<>(ACTIVE_LOADERS.keySet())) {
			// This path releases directly instead of queueing, so shutdown does not depend on the
			// deferred queue running again.
			releaseChunkLoadersImmediate(server, id);
		}
		ACTIVE_LOADERS.clear();
		// A second pass is needed for TARDISes that hold forced chunks but have no loader entry;
		// the copy again guards against removal during iteration.
		for (UUID id : new ArrayList<>(ACTIVE_FORCED_CHUNKS.keySet())) {
			releaseForcedInteriorChunks(server, id);
		}
		ACTIVE_FORCED_CHUNKS.clear();
	}

	public static void prepareForShutdown(MinecraftServer server) {
		// Pending closes and queued ticket work are dropped first; the releases they would have
		// done happen directly in releaseAllChunkLoaders.
		PENDING_CLOSES.clear();
		INSTANT_DOOR_VIEW.clear();
		DEFERRED_CHUNK_TICKET_TASKS.clear();
		releaseAllChunkLoaders(server);
		// Without the portal library there are no entities to remove, but the index and cache are
		// still emptied.
		if (!isAvailable()) {
			PORTAL_INDEX.clear();
			LAST_FOLLOW_ORIGIN.clear();
			return;
		}
		TardisSavedData saved = TardisSavedData.get(server.overworld());
		for (TardisData data : saved.all().values()) {
			// forShutdown skips syncPortalsLinkedState, so block entities are not updated while
			// the server stops.
			removePortalsForTardis(server, data, true);
		}
		// Sweeps any portal carrying this mod's tag prefix that the per-TARDIS tag removal did not
		// reach.
		discardAllTardisPortalEntities(server);
		PORTAL_INDEX.clear();
		LAST_FOLLOW_ORIGIN.clear();
	}

	/** Discards every portal entity in every level whose tag belongs to this mod. */
	private static void discardAllTardisPortalEntities(MinecraftServer server) {
		if (!isAvailable() || portalClass == null) return;
		String prefix = "gallifreys_legacy:";
		for (ServerLevel level : server.getAllLevels()) {
			// Matches are collected first and discarded afterwards, so the level's entity list is
			// not changed while it is being walked.
			List<Entity> stale = new ArrayList<>();
			for (Entity e : level.getEntities().getAll()) {
				if (!portalClass.isInstance(e)) continue;
				String tag = getPortalTag(e);
				if (tag != null && tag.startsWith(prefix)) stale.add(e);
			}
			for (Entity e : stale) {
				withPortalRemovalAllowed(() -> {
					tryInvoke(e, "setTeleportable", new Class[]{Boolean.TYPE}, false);
					e.discard();
				});
			}
		}
	}

	public static void relinkOpenPortalsForPlayer(ServerPlayer player) {
		if (!isAvailable()) return;
		TardisSavedData saved = TardisSavedData.get(player.server.overworld());
		for (TardisData data : saved.all().values()) {
			relinkPortalsForTardis(player.server, data, player);
		}
	}

	public static void relinkPortalsForTardis(MinecraftServer server, TardisData data, @Nullable ServerPlayer trigger) {
		if (!isAvailable()) return;
		ServerLevel interior = server.getLevel(data.interiorDimension());
		if (interior == null) return;
		// A tucked doorway is rebuilt only by TardisVestibuleDoorway; the purge and leaf relinking
		// below are skipped.
		if (data.tuckedDoorway()) {
			TardisVestibuleDoorway.ensure(server, data, trigger);
			return;
		}
		TardisVestibulePurge.purgeTardis(server, data);
		ServerLevel exterior = data.exteriorDimension() == null ? null : server.getLevel(data.exteriorDimension());
		// Only rebuild when neither side still has a portal.
		if (hasAnyLeafPortal(exterior, data.id()) || hasAnyLeafPortal(interior, data.id())) return;
		BlockPos extPos = data.exteriorPos();
		// Stored values 0-3 are horizontal 2D data values; anything else, e.g. -1, falls back to
		// the side opposite the interior door. A TardisExteriorBlock found below overrides both
		// facing and diagonal.
		Direction facing = data.exteriorFacing() >= 0 && data.exteriorFacing() <= 3
				? Direction.from2DDataValue(data.exteriorFacing())
				: data.interiorDoorFacing().getOpposite();
		boolean diagonal = data.exteriorDiagonal();
		boolean exteriorOpen = false;
		if (exterior != null && extPos != null) {
			BlockState extState = exterior.getBlockState(extPos);
			if (extState.getBlock() instanceof TardisExteriorBlock) {
				exteriorOpen = TardisExteriorBlock.anyDoorOpen(extState);
				facing = extState.getValue(TardisExteriorBlock.FACING);
				diagonal = extState.getValue(TardisExteriorBlock.DIAGONAL);
			}
		}
		// Portals are rebuilt only when the exterior block exists and has a door open.
		if (exteriorOpen && exterior != null && extPos != null) {
			linkExteriorAndInterior(exterior, extPos, facing, diagonal, interior, data, trigger);
		}
	}

	public static void removePortalsForTardis(MinecraftServer server, TardisData data) {
		removePortalsForTardis(server, data, false);
	}

	public static void removePortalsForTardis(MinecraftServer server, TardisData data, boolean forShutdown) {
		if (!isAvailable()) return;
		cancelScheduledClose(data.id());
		try {
			for (DoorLeaf leaf : DoorLeaf.values()) {
				for (String tag : leafPortalTags(data.id(), leaf)) {
					for (ServerLevel level : server.getAllLevels()) {
						removeTaggedPortals(level, tag);
					}
				}
			}
			String legacy = portalTag(data);
			String vestibule = portalVestibuleTag(data.id());
			for (ServerLevel level : server.getAllLevels()) {
				removeTaggedPortals(level, legacy);
				removeTaggedPortals(level, vestibule);
			}
			ServerLevel interior = server.getLevel(data.interiorDimension());
			if (interior != null) {
				if (data.interiorDoorPos() != null) discardTaggedNear(interior, data.interiorDoorPos(), vestibule);
				if (data.tuckedExteriorPos() != null) discardTaggedNear(interior, data.tuckedExteriorPos(), vestibule);
			}
			releaseChunkLoaders(server, data.id());
			if (!forShutdown) syncPortalsLinkedState(server, data);
		} catch (Throwable t) {
			TardisMod.LOGGER.warn("Failed to remove all TARDIS portals: {}", t.getMessage());
		}
	}

	public static void releaseChronologyChunkLoaders(MinecraftServer server, UUID tardisId) {
		releaseChunkLoaders(server, tardisId);
	}

	/**
	 * Goes through the same queue as the loader releases.
	 */
	public static void runChunkTicketMutation(@Nullable MinecraftServer server, Runnable work) {
		enqueueChunkTicketWork(server, work);
	}

	public static void setLevelsTicking(boolean ticking) {
		LEVELS_TICKING.set(ticking);
	}

	/** Tracks nested distance-manager updates on the current thread. */
	public static void onDistanceManagerUpdateBegin() {
		DISTANCE_MANAGER_UPDATE_DEPTH.set(DISTANCE_MANAGER_UPDATE_DEPTH.get() + 1);
	}

	public static void onDistanceManagerUpdateEnd() {
		int depth = DISTANCE_MANAGER_UPDATE_DEPTH.get();
		// At depth 1 the value is removed rather than set to 0, and an unmatched End call also
		// clears it instead of going negative.
		if (depth <= 1) {
			DISTANCE_MANAGER_UPDATE_DEPTH.remove();
		} else {
			DISTANCE_MANAGER_UPDATE_DEPTH.set(depth - 1);
		}
	}

	public static void releaseChunkLoadersImmediate(@Nullable MinecraftServer server, UUID tardisId) {
		FLIGHT_VIEWS.remove(tardisId);
		// The slot map is taken out of ACTIVE_LOADERS before detaching, so a repeated call finds
		// nothing to release.
		Map<String, Object> loaders = ACTIVE_LOADERS.remove(tardisId);
		if (loaders != null && !loaders.isEmpty()) {
			for (Map.Entry<String, Object> entry : loaders.entrySet()) {
				if (entry.getKey().startsWith("global@")) {
					detachGlobalChunkLoader(server, entry.getValue());
					continue;
				}
				// A player who is offline yields null here, and detachChunkLoader is then called
				// without a player.
				ServerPlayer player = server == null ? null
						: server.getPlayerList().getPlayer(loaderSlotPlayer(entry.getKey()));
				detachChunkLoader(player, entry.getValue());
			}
		}
		releaseForcedInteriorChunks(server, tardisId);
	}

	private static void releaseChunkLoaders(@Nullable MinecraftServer server, UUID tardisId) {
		if (server == null) return;
		enqueueChunkTicketWork(server, () -> releaseChunkLoadersImmediate(server, tardisId));
	}

	/** Player slots are {@code <playerUuid>@...}; returns the UUID before the {@code '@'}. */
	private static UUID loaderSlotPlayer(String slot) {
		int at = slot.indexOf('@');
		// A slot without '@' is parsed whole; a slot that is not a UUID makes UUID.fromString
		// throw.
		return UUID.fromString(at >= 0 ? slot.substring(0, at) : slot);
	}

	private static void detachChunkLoader(@Nullable ServerPlayer player, Object loader) {
		if (!isAvailable() || loader == null) return;
		if (player != null) {
			try {
				invokeStatic(portalApiClass, "removeChunkLoaderForPlayer",
						new Class[]{ServerPlayer.class, chunkLoaderClass}, player, loader);
				// On success the player path ends here; if the call throws, the global path below
				// is tried.
				return;
			} catch (Throwable t) {
				TardisMod.LOGGER.debug("Could not detach TARDIS chunk loader for {}: {}",
						player.getGameProfile().getName(), t.getMessage());
			}
		}
		detachGlobalChunkLoader(null, loader);
	}

	private static void detachGlobalChunkLoader(@Nullable MinecraftServer server, Object loader) {
		if (!isAvailable() || loader == null || server == null) return;
		try {
			invokeStatic(portalApiClass, "removeGlobalChunkLoader",
					new Class[]{MinecraftServer.class, chunkLoaderClass}, server, loader);
		} catch (Throwable t) {
			TardisMod.LOGGER.debug("Could not detach TARDIS global chunk loader: {}", t.getMessage());
		}
	}

	private static void releaseForcedInteriorChunks(@Nullable MinecraftServer server, UUID tardisId) {
		Map<String, ForcedChunkRegion> regions = ACTIVE_FORCED_CHUNKS.remove(tardisId);
		// The entry is removed before unforcing, so a second call is a no-op; levels that are no
		// longer loaded are skipped.
		if (regions == null || regions.isEmpty() || server == null) return;
		for (ForcedChunkRegion region : regions.values()) {
			ServerLevel level = server.getLevel(region.dimension());
			if (level == null) continue;
			for (long key : region.chunkKeys()) {
				// Keys are packed ChunkPos longs (x in the low 32 bits, z in the high 32 bits).
				ChunkPos cp = new ChunkPos(key);
				level.setChunkForced(cp.x, cp.z, false);
			}
		}
	}

	public static boolean hasMainWorldHopPortal(MinecraftServer server, TardisData data) {
		// The linked state depends only on world-hop portals in the exterior level.
		if (data == null || data.exteriorDimension() == null) return false;
		ServerLevel exterior = server.getLevel(data.exteriorDimension());
		if (exterior == null) return false;
		for (DoorLeaf leaf : DoorLeaf.values()) {
			if (hasWorldHopPortal(exterior, data.id(), leaf)) return true;
		}
		return false;
	}

	public static void ensureInteriorPortalsLinkedFresh(MinecraftServer server, TardisData data) {
		if (data == null || data.interiorDoorPos() == null) return;
		ServerLevel interior = server.getLevel(data.interiorDimension());
		if (interior == null) return;
		if (interior.getBlockEntity(data.interiorDoorPos()) instanceof TardisInteriorDoorBlockEntity intBe) {
			intBe.setSyncedPortalsLinked(hasMainWorldHopPortal(server, data));
		}
	}

	public static void syncPortalsLinkedState(MinecraftServer server, TardisData data) {
		ServerLevel exterior = data.exteriorDimension() == null ? null : server.getLevel(data.exteriorDimension());
		ServerLevel interior = server.getLevel(data.interiorDimension());
		boolean mainLinked = hasMainWorldHopPortal(server, data);
		boolean posted = false;
		if (data.exteriorPos() != null && exterior != null && exterior.getBlockEntity(data.exteriorPos()) instanceof TardisExteriorBlockEntity extBe) {
			boolean was = extBe.syncedPortalsLinked();
			extBe.setSyncedPortalsLinked(mainLinked);
			// Listeners are notified only when the exterior's state changes.
			if (was != mainLinked) {
				TardisPortalApi.notifyPortalsLinked(server, data, mainLinked);
				posted = true;
			}
		}
		// The interior door always mirrors the exterior's value and is set even when unchanged.
		boolean interiorLinked = mainLinked;
		if (data.interiorDoorPos() != null && interior != null
				&& interior.getBlockEntity(data.interiorDoorPos()) instanceof TardisInteriorDoorBlockEntity intBe) {
			intBe.setSyncedPortalsLinked(interiorLinked);
		}
	}

	public static void refreshPortalsIfLinked(MinecraftServer server, TardisData data) {
		if (!isAvailable()) return;
		ServerLevel interior = server.getLevel(data.interiorDimension());
		if (interior == null) return;
		ServerLevel exterior = data.exteriorDimension() == null ? null : server.getLevel(data.exteriorDimension());
		boolean any = hasAnyLeafPortal(exterior, data.id()) || hasAnyLeafPortal(interior, data.id());
		// Every early exit still syncs the linked state so the doors reflect the portals that
		// remain.
		if (!any) {
			syncPortalsLinkedState(server, data);
			return;
		}
		if (exterior == null || data.exteriorPos() == null) {
			syncPortalsLinkedState(server, data);
			return;
		}
		BlockState state = exterior.getBlockState(data.exteriorPos());
		if (!(state.getBlock() instanceof TardisExteriorBlock)) {
			syncPortalsLinkedState(server, data);
			return;
		}
		Direction facing = state.getValue(TardisExteriorBlock.FACING);
		boolean diagonal = state.getValue(TardisExteriorBlock.DIAGONAL);
		for (DoorLeaf leaf : DoorLeaf.values()) {
			// Only leaves that still have a portal are relinked, with no triggering player.
			if (hasDoorLeafPortal(exterior, data.id(), leaf)
					|| hasWorldHopPortal(exterior, data.id(), leaf)) {
				linkDoorLeaf(exterior, data.exteriorPos(), facing, diagonal,
						interior, data, leaf, null);
			}
		}
		syncPortalsLinkedState(server, data);
	}
}
