package com.garnelia.gallifreyslegacy.portal;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.entity.TardisPilotedExteriorEntity;
import com.garnelia.gallifreyslegacy.entity.TrackedShells;
import com.garnelia.gallifreyslegacy.flight.RealWorldFlight;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class TardisPortalManager {
    private static Class<?> portalApiClass;
    private static final Set<UUID> INSTANT_DOOR_VIEW;

    public enum DoorLeaf {
        LEFT,
        RIGHT;

        public boolean isLeftBone() {
            return this == LEFT;
        }

        public static DoorLeaf fromOpenLeft(boolean openLeft) {
            return openLeft ? LEFT : RIGHT;
        }
    }

    private static final Map<String, PendingClose> PENDING_CLOSES;
    private static final Map<String, PendingOpen> PENDING_OPENS;

    private record PendingOpen(
            UUID tardisId,
            DoorLeaf leaf,
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> exteriorDim,
            net.minecraft.core.BlockPos extPos,
            net.minecraft.core.Direction extFacing,
            boolean extDiagonal,
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> interiorDim,
            @org.jetbrains.annotations.Nullable UUID triggerPlayerId,
            long fireAtTick
    ) {
        @org.jetbrains.annotations.Nullable
        public UUID triggerPlayerId() {
            return triggerPlayerId;
        }
    }

    private record PendingClose(
            UUID tardisId,
            DoorLeaf leaf,
            ResourceKey<Level> exteriorDim,
            @Nullable ResourceKey<Level> interiorDim,
            long fireAtTick
    ) {
    }

    private static void holdFirstDoorway(
            @Nullable MinecraftServer server,
            @Nullable ServerLevel interior,
            TardisData data,
            @Nullable ServerPlayer trigger,
            Runnable spawnPortals
    ) {
        // Without a server or id, or once the first view has been done, the portals spawn at once
        // with no warm-up.
        if (server == null || data.id() == null || INSTANT_DOOR_VIEW.contains(data.id())) {
            spawnPortals.run();
            return;
        }
        ServerPlayer player = trigger;
        if (player == null && data.owner() != null) {
            player = server.getPlayerList().getPlayer(data.owner());
        }
        // The warm-up needs a player to push the view to, falling back to the online owner, and a
        // known interior door. Without them the portals spawn immediately.
        if (player == null || interior == null || data.interiorDoorPos() == null) {
            spawnPortals.run();
            return;
        }
        // The set marks a TARDIS whose first doorway view has already been handled, so the chunk
        // warm-up runs at most once per TARDIS id. A failed add means it was already claimed, and
        // the portals spawn straight away.
        if (!INSTANT_DOOR_VIEW.add(data.id())) {
            spawnPortals.run();
            return;
        }
        ServerPlayer who = player;
        BlockPos door = data.interiorDoorPos();
        // The portals spawn only after the queued warm-up, and they spawn even when the warm-up
        // throws, so a failed view push never leaves a door without its portal.
        enqueueChunkTicketWork(server, () -> {
            try {
                warmAndPushFirstDoorway(server, interior, data, door, who);
            } catch (Throwable t) {
                TardisMod.LOGGER.debug("First doorway view push failed", t);
            }
            spawnPortals.run();
        });
    }

    private static void warmAndPushFirstDoorway(
            MinecraftServer server,
            ServerLevel interior,
            TardisData data,
            BlockPos door,
            ServerPlayer player
    ) {
        // The 5x5 chunks around the door are loaded synchronously before pinning and pushing.
        // Example: a door in chunk (3,-1) loads x 1..5 and z -3..1.
        ChunkPos center = new ChunkPos(door);
        for (int dz = -2; dz <= 2; dz++) {
            for (int dx = -2; dx <= 2; dx++) {
                interior.getChunk(center.x + dx, center.z + dz);
            }
        }
        pinDoorwayChunksImmediate(server, data);
        addChunkLoaderForPlayer(player, interior.dimension(), data.id(), door, "door:");
        pushFirstDoorwayView(interior, door, player);
    }

    private static void pushFirstDoorwayView(ServerLevel interior, BlockPos door, ServerPlayer player) {
        // This call goes through reflection, so a missing class or method is only logged at debug
        // level and the block sync below still runs.
        try {
            Class.forName("qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTracking")
                    .getMethod("immediatelyUpdateForPlayer", ServerPlayer.class)
                    .invoke(null, player);
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("Immediate portal chunk sync unavailable", t);
        }
        try {
            Class<?> boxClass = Class.forName("qouteall.q_misc_util.my_util.IntBox");
            Object box = boxClass
                    .getConstructor(BlockPos.class, BlockPos.class)
                    .newInstance(door.offset(-16, -8, -16), door.offset(16, 8, 16));
            invokeStatic(portalApiClass, "syncBlockUpdateToClientImmediately",
                    new Class<?>[]{ServerLevel.class, boxClass}, interior, box);
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("Immediate doorway block sync unavailable", t);
        }
    }

    private static boolean isExteriorPhasing(ServerLevel exterior, BlockPos extPos) {
        return exterior.getBlockEntity(extPos) instanceof TardisExteriorBlockEntity be && be.isPhasing();
    }

    public static boolean cancelScheduledOpen(UUID tardisId, @Nullable DoorLeaf leaf) {
        if (leaf != null) {
            // With a null leaf, pending opens for both leaves are cancelled. The result is true if
            // any entry was removed.
            return PENDING_OPENS.remove(pendingCloseKey(tardisId, leaf)) != null;
        }
        boolean removed = false;
        for (DoorLeaf side : DoorLeaf.values()) {
            if (PENDING_OPENS.remove(pendingCloseKey(tardisId, side)) != null) {
                removed = true;
            }
        }
        return removed;
    }

    public static void tickScheduledOpens(MinecraftServer server) {
        if (PENDING_OPENS.isEmpty()) {
            return;
        }
        long now = server.getTickCount();
        // Returning true from this predicate removes the entry, and returning false keeps it for a
        // later tick.
        PENDING_OPENS.entrySet().removeIf(entry -> {
            PendingOpen po = entry.getValue();
            if (po.fireAtTick > now) {
                return false;
            }
            ServerLevel ext = server.getLevel(po.exteriorDim);
            ServerLevel intr = server.getLevel(po.interiorDim);
            // If either dimension is no longer loaded, the open is discarded rather than retried.
            if (ext == null || intr == null) {
                return true;
            }
            // Retry next tick while the exterior is still phasing in
            if (isExteriorPhasing(ext, po.extPos)) {
                // While the exterior is phasing, the entry is kept and retried every tick
                // (fireAtTick = now + 1) until phasing ends. There is no limit on the number of
                // retries.
                entry.setValue(new PendingOpen(
                        po.tardisId,
                        po.leaf,
                        po.exteriorDim,
                        po.extPos,
                        po.extFacing,
                        po.extDiagonal,
                        po.interiorDim,
                        po.triggerPlayerId,
                        now + 1L
                ));
                return false;
            }
            TardisSavedData saved = TardisSavedData.get(server.overworld());
            saved.get(po.tardisId).ifPresent(data -> {
                TardisPilotedExteriorEntity piloted = RealWorldFlight.find(ext, data.id());
                // A piloted exterior entity takes precedence over the placed block. Its own
                // fall-door position and facing are used instead of the values stored when the
                // open was scheduled.
                if (piloted != null) {
                    boolean open = po.leaf.isLeftBone() ? piloted.isOpenLeft() : piloted.isOpenRight();
                    // If the leaf was shut again in the meantime, the open is dropped silently
                    // rather than rescheduled.
                    if (!open) {
                        return;
                    }
                    ServerPlayer trigger = po.triggerPlayerId == null
                            ? null
                            : server.getPlayerList().getPlayer(po.triggerPlayerId);
                    holdFirstDoorway(server, intr, data, trigger, () -> {
                        linkDoorLeaf(
                                ext,
                                piloted.fallDoorPos(),
                                Direction.from2DDataValue(piloted.getFacing()),
                                piloted.isDiagonal(),
                                intr,
                                data,
                                po.leaf,
                                trigger
                        );
                        piloted.weldPortals(data);
                    });
                    return;
                }

                BlockState state = ext.getBlockState(po.extPos);
                if (!(state.getBlock() instanceof TardisExteriorBlock)) {
                    return;
                }
                boolean open = po.leaf.isLeftBone()
                        ? state.getValue(TardisExteriorBlock.OPEN_LEFT)
                        : state.getValue(TardisExteriorBlock.OPEN_RIGHT);
                if (!open) {
                    return;
                }
                ServerPlayer trigger = po.triggerPlayerId == null
                        ? null
                        : server.getPlayerList().getPlayer(po.triggerPlayerId);
                holdFirstDoorway(server, intr, data, trigger, () -> linkDoorLeaf(
                        ext,
                        po.extPos,
                        po.extFacing,
                        po.extDiagonal,
                        intr,
                        data,
                        po.leaf,
                        trigger
                ));
            });
            // A due entry is removed whatever happened above: it is gone even if the saved data is
            // missing or the leaf was closed again before it fired.
            return true;
        });
    }

    public static void scheduleOpenLeaf(
            ServerLevel exterior,
            BlockPos extPos,
            Direction extFacing,
            boolean extDiagonal,
            ServerLevel interior,
            TardisData data,
            DoorLeaf leaf,
            @Nullable ServerPlayer trigger,
            int delayTicks
    ) {
        if (!isAvailable()) {
            return;
        }
        MinecraftServer server = exterior.getServer();
        if (server == null) {
            return;
        }
        cancelScheduledClose(data.id(), leaf);
        TardisSavedData.get(server.overworld()).get(data.id())
                .ifPresent(live -> TardisVestibuleDoorway.syncPorchDoors(exterior, live));
        // The delay is at least one tick, so an open never fires in the tick that schedules it.
        // Example: a tick count of 100 with delay 0 gives fireAt 101.
        long fireAt = server.getTickCount() + Math.max(1, delayTicks);
        // Cancel before the put: cancelScheduledClose also drops a pending open for this leaf, so
        // calling it afterwards would erase the entry just queued. A second open for the same leaf
        // replaces the first, since the key is per TARDIS and leaf.
        PENDING_OPENS.put(pendingCloseKey(data.id(), leaf), new PendingOpen(
                data.id(),
                leaf,
                exterior.dimension(),
                extPos.immutable(),
                extFacing,
                extDiagonal,
                interior.dimension(),
                trigger == null ? null : trigger.getUUID(),
                fireAt
        ));
    }

    public static void scheduleCloseLeaf(
            ServerLevel exterior,
            @Nullable ServerLevel interior,
            TardisData data,
            DoorLeaf leaf,
            int delayTicks
    ) {
        if (!isAvailable()) {
            return;
        }
        MinecraftServer server = exterior.getServer();
        if (server == null) {
            return;
        }
        cancelScheduledOpen(data.id(), leaf);
        TardisSavedData.get(server.overworld()).get(data.id())
                .ifPresent(live -> TardisVestibuleDoorway.syncPorchDoors(exterior, live));
        // Unlike opens, a close may fire in the same tick it is scheduled, because a delay of 0
        // stays 0.
        long fireAt = server.getTickCount() + Math.max(0, delayTicks);
        PENDING_CLOSES.put(pendingCloseKey(data.id(), leaf), new PendingClose(
                data.id(),
                leaf,
                exterior.dimension(),
                interior == null ? null : interior.dimension(),
                fireAt
        ));
    }

    /**
     * Cancels both leaves, and through the overload also cancels their pending opens.
     */
    public static boolean cancelScheduledClose(UUID tardisId) {
        return cancelScheduledClose(tardisId, null);
    }

    public static boolean cancelScheduledClose(UUID tardisId, @Nullable DoorLeaf leaf) {
        if (leaf != null) {
            // A pending close and a pending open for the same leaf never survive together:
            // cancelling the close also cancels the open.
            cancelScheduledOpen(tardisId, leaf);
            return PENDING_CLOSES.remove(pendingCloseKey(tardisId, leaf)) != null;
        }
        cancelScheduledOpen(tardisId, null);
        boolean removed = false;
        for (DoorLeaf side : DoorLeaf.values()) {
            if (PENDING_CLOSES.remove(pendingCloseKey(tardisId, side)) != null) {
                removed = true;
            }
        }
        return removed;
    }

    public static boolean hasDoorLeafPortal(ServerLevel level, UUID tardisId, DoorLeaf leaf) {
        if (!isAvailable()) {
            return false;
        }
        // A leaf counts as having a portal if any of its leaf, entry or vestibule-leaf tags is
        // present in this level.
        if (findTaggedPortal(level, portalLeafTag(tardisId, leaf)) != null) {
            return true;
        }
        if (findTaggedPortal(level, portalEntryTag(tardisId, leaf)) != null) {
            return true;
        }
        return findTaggedPortal(level, portalVestibuleLeafTag(tardisId, leaf)) != null;
    }

    /**
     * The same "uuid:LEAF" key format is used for both the pending-open and pending-close maps.
     */
    private static String pendingCloseKey(UUID tardisId, DoorLeaf leaf) {
        return tardisId + ":" + leaf.name();
    }

    public static void tickScheduledCloses(MinecraftServer server) {
        if (PENDING_CLOSES.isEmpty()) {
            return;
        }
        long now = server.getTickCount();
        PENDING_CLOSES.entrySet().removeIf(entry -> {
            PendingClose pc = entry.getValue();
            if (pc.fireAtTick > now) {
                return false;
            }
            ServerLevel ext = server.getLevel(pc.exteriorDim);
            // A close may have no interior dimension. In that case only exterior-side work
            // receives a level, and the close still fires.
            ServerLevel intr = pc.interiorDim == null ? null : server.getLevel(pc.interiorDim);
            if (ext == null) {
                return true;
            }
            TardisSavedData saved = TardisSavedData.get(server.overworld());
            saved.get(pc.tardisId).ifPresent(data ->
                    removeDoorLeafForDoorClose(ext, intr, data, pc.leaf));
            // Once due, the close is always consumed, even when the TARDIS no longer has saved
            // data.
            return true;
        });
    }

    public static void removeDoorLeaf(ServerLevel exterior, ServerLevel interior, TardisData data, DoorLeaf leaf) {
        if (!isAvailable()) {
            return;
        }
        // Failures here are logged as warnings and never propagated to the caller.
        try {
            cancelScheduledClose(data.id(), leaf);
            cancelScheduledOpen(data.id(), leaf);
            // The portals near each door position are re-indexed first, so the tagged removal
            // below can find them.
            if (data.exteriorPos() != null) {
                reindexPortalsNear(exterior, data.exteriorPos());
            }
            if (interior != null && data.interiorDoorPos() != null) {
                reindexPortalsNear(interior, data.interiorDoorPos());
            }
            removePortalTagsForLeaf(exterior, interior, data, leaf, leafPortalTags(data.id(), leaf));
            releaseChunkLoadersIfNoPortalsRemain(exterior, interior, data);
        } catch (Throwable t) {
            TardisMod.LOGGER.warn("Failed to remove TARDIS {} leaf portal: {}", leaf, t.getMessage());
        }
    }

    public static void removeDoorLeafForDoorClose(
            ServerLevel exterior,
            @Nullable ServerLevel interior,
            TardisData data,
            DoorLeaf leaf
    ) {
        if (!isAvailable()) {
            return;
        }
        try {
            cancelScheduledClose(data.id(), leaf);
            cancelScheduledOpen(data.id(), leaf);
            // A tucked doorway shares its entry portals between both leaves. They are kept while
            // any exterior door is still open, and otherwise all of them go at once, whichever
            // leaf closed.
            if (data.tuckedDoorway()) {
                if (exteriorDoorOpen(exterior, data)) {
                    return;
                }
                removeTaggedPortals(exterior, portalEntryTag(data.id()));
                if (interior != null) {
                    removeTaggedPortals(interior, portalEntryTag(data.id()));
                }
                dropLeafEntryPortals(exterior, interior, data);
                releaseChunkLoadersIfNoPortalsRemain(exterior, interior, data);
                return;
            }
            if (data.exteriorPos() != null) {
                reindexPortalsNear(exterior, data.exteriorPos());
            }
            if (interior != null && data.interiorDoorPos() != null) {
                reindexPortalsNear(interior, data.interiorDoorPos());
            }
            removePortalTagsForLeaf(exterior, interior, data, leaf, exteriorBoundPortalTags(data.id(), leaf, data));
            releaseChunkLoadersIfNoPortalsRemain(exterior, interior, data);
        } catch (Throwable t) {
            TardisMod.LOGGER.warn("Failed to remove TARDIS {} exterior-bound leaf portal: {}", leaf, t.getMessage());
        }
    }

    public static void removeExteriorBoundPortals(ServerLevel exterior, ServerLevel interior, TardisData data) {
        if (!isAvailable()) {
            return;
        }
        try {
            // This cancels every pending close and pending open of this TARDIS before anything is
            // removed.
            cancelScheduledClose(data.id());
            for (DoorLeaf leaf : DoorLeaf.values()) {
                removePortalTagsForLeaf(exterior, interior, data, leaf, exteriorBoundPortalTags(data.id(), leaf, data));
            }
            removeTaggedPortals(exterior, portalEntryTag(data.id()));
            if (interior != null) {
                removeTaggedPortals(interior, portalEntryTag(data.id()));
            }
            removeTaggedPortals(exterior, portalTag(data));
            if (interior != null) {
                removeTaggedPortals(interior, portalTag(data));
            }
            releaseChunkLoadersIfNoPortalsRemain(exterior, interior, data);
        } catch (Throwable t) {
            TardisMod.LOGGER.warn("Failed to remove TARDIS exterior-bound portals: {}", t.getMessage());
        }
    }

    private static void removePortalTagsForLeaf(
            ServerLevel exterior,
            ServerLevel interior,
            TardisData data,
            DoorLeaf leaf,
            List<String> tags
    ) {
        for (String tag : tags) {
            // The interior may be null; tags are then removed only from the exterior.
            for (ServerLevel level : new ServerLevel[]{exterior, interior}) {
                if (level != null) {
                    removeTaggedPortals(level, tag);
                }
            }
        }
    }

    private static void releaseChunkLoadersIfNoPortalsRemain(
            ServerLevel exterior,
            @Nullable ServerLevel interior,
            TardisData data
    ) {
        MinecraftServer server = exterior.getServer();
        if (server != null) {
            syncPortalsLinkedState(server, data);
        }
        // Chunk loaders are only released once neither dimension has any leaf portal left for this
        // TARDIS.
        if (!hasAnyLeafPortal(exterior, data.id()) && !hasAnyLeafPortal(interior, data.id())) {
            releaseChunkLoaders(server, data.id());
            // A scanner view still needs the doorway chunks loaded, so its loaders are queued
            // again after the release.
            if (server != null && data.scannerView()) {
                enqueueChunkTicketWork(server, () -> ensureDoorwayChunkLoadersForInterior(server, data));
            }
            ImmersivePortalsIntegration.clearWorldStateForInteriorPlayers(server, data);
        }
    }

    private static boolean hasWorldHopPortal(@Nullable ServerLevel exterior, UUID tardisId, DoorLeaf leaf) {
        // With no exterior level, no portal can be found.
        if (exterior == null) {
            return false;
        }
        return findTaggedPortal(exterior, portalEntryTag(tardisId)) != null
                || findTaggedPortal(exterior, portalLeafTag(tardisId, leaf)) != null
                || findTaggedPortal(exterior, portalEntryTag(tardisId, leaf)) != null;
    }

    private static boolean exteriorDoorOpen(ServerLevel exterior, TardisData data) {
        TardisPilotedExteriorEntity piloted = RealWorldFlight.find(exterior, data.id());
        if (piloted != null) {
            return piloted.isOpenLeft() || piloted.isOpenRight();
        }
        // A falling shell of this TARDIS decides the door state before the placed block does
        boolean[] falling = {false};
        boolean[] open = {false};
        TrackedShells.forEach(exterior, shell -> {
            if (!data.id().equals(shell.tardisId())) {
                return;
            }
            falling[0] = true;
            if (shell.isOpenLeft() || shell.isOpenRight()) {
                open[0] = true;
            }
        });
        if (falling[0]) {
            return open[0];
        }
        if (data.exteriorPos() == null) {
            return false;
        }
        BlockState state = exterior.getBlockState(data.exteriorPos());
        return state.getBlock() instanceof TardisExteriorBlock
                && TardisExteriorBlock.anyDoorOpen(state, data.exteriorType());
    }

    public static void removeLegacyTuckedHopPortals(MinecraftServer server, TardisData data) {
        if (!isAvailable() || server == null || data == null) {
            return;
        }
        ServerLevel interior = server.getLevel(data.interiorDimension());
        for (DoorLeaf leaf : DoorLeaf.values()) {
            String entry = portalEntryTag(data.id(), leaf);
            String vestibule = portalVestibuleLeafTag(data.id(), leaf);
            // Legacy tags are cleared from every loaded level, not only the interior and exterior.
            for (ServerLevel level : server.getAllLevels()) {
                removeTaggedPortals(level, entry);
                removeTaggedPortals(level, vestibule);
            }
            if (interior != null) {
                // Portals are also discarded by tag near the interior door and the tucked exterior
                // position, the two places they may have been spawned.
                if (data.interiorDoorPos() != null) {
                    discardTaggedNear(interior, data.interiorDoorPos(), vestibule);
                }
                if (data.tuckedExteriorPos() != null) {
                    discardTaggedNear(interior, data.tuckedExteriorPos(), vestibule);
                }
            }
        }
        String single = portalVestibuleTag(data.id());
        String entry = portalEntryTag(data.id());
        for (ServerLevel level : server.getAllLevels()) {
            removeTaggedPortals(level, single);
            removeTaggedPortals(level, entry);
        }
        if (interior != null) {
            if (data.interiorDoorPos() != null) {
                discardTaggedNear(interior, data.interiorDoorPos(), single);
            }
            if (data.tuckedExteriorPos() != null) {
                discardTaggedNear(interior, data.tuckedExteriorPos(), single);
            }
        }
    }
}
