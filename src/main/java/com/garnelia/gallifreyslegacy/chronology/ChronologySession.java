/*
 * Holds the state of one Tardis replay. The anchor tick, center, dimensions, bubble radius and
 * full-dimension flag are fixed at construction. The view tick, participant set, last applied
 * count and pending flag are updated later through setters and participant calls.
 * ChronologyReplayer reads tardisId, center, centerDimension and bubbleRadius to limit restores
 * and replays, and ChronologySessionManager stores the session under its Tardis id.
 */
package com.garnelia.gallifreyslegacy.chronology;

import com.garnelia.gallifreyslegacy.data.TardisData;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Replay session of a Tardis, bounded to a bubble around a center position.
 */
public final class ChronologySession {
    private final UUID tardisId;
    private final long anchorTick;
    /**
     * Starts equal to anchorTick and can be moved afterwards with setViewTick.
     */
    private long viewTick;
    private final BlockPos center;
    private final ResourceKey<Level> centerDimension;
    private final ResourceKey<Level> interiorDimension;
    private final int bubbleRadius;
    private final boolean fullDimension;
    /**
     * The LinkedHashSet keeps join order and ignores a player who is added twice.
     */
    private final Set<UUID> participants = new LinkedHashSet<>();
    private int lastEventsApplied;
    private boolean replayPending;

    public ChronologySession(TardisData data, long anchorTick, BlockPos center, ResourceKey<Level> centerDimension,
                             int bubbleRadius, boolean fullDimension) {
        this.tardisId = data.id();
        this.anchorTick = anchorTick;
        this.viewTick = anchorTick;
        // immutable() keeps a mutable position passed in from shifting the stored center later.
        this.center = center.immutable();
        this.centerDimension = centerDimension;
        this.interiorDimension = data.interiorDimension();
        this.bubbleRadius = bubbleRadius;
        this.fullDimension = fullDimension;
    }

    public UUID tardisId() {
        return tardisId;
    }

    public long anchorTick() {
        return anchorTick;
    }

    public long viewTick() {
        return viewTick;
    }

    public void setViewTick(long viewTick) {
        this.viewTick = viewTick;
    }

    public BlockPos center() {
        return center;
    }

    public ResourceKey<Level> centerDimension() {
        return centerDimension;
    }

    public ResourceKey<Level> interiorDimension() {
        return interiorDimension;
    }

    public int bubbleRadius() {
        return bubbleRadius;
    }

    public boolean fullDimension() {
        return fullDimension;
    }

    /**
     * Returns an unmodifiable snapshot, so later joins and leaves do not show in it and callers
     * cannot change the session's set.
     */
    public Set<UUID> participants() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(participants));
    }

    public int lastEventsApplied() {
        return lastEventsApplied;
    }

    public void setLastEventsApplied(int lastEventsApplied) {
        this.lastEventsApplied = lastEventsApplied;
    }

    public boolean replayPending() {
        return replayPending;
    }

    public void setReplayPending(boolean replayPending) {
        this.replayPending = replayPending;
    }

    public void addParticipant(UUID player) {
        participants.add(player);
    }

    public void removeParticipant(UUID player) {
        participants.remove(player);
    }

    public boolean isParticipant(UUID player) {
        return participants.contains(player);
    }

    /**
     * Builds a text key from the namespace, path and chunk coordinates; overworld chunk 3, -2
     * gives "minecraft/overworld:3:-2".
     */
    public static String chunkKey(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        ResourceLocation id = dimension.location();
        return id.getNamespace() + "/" + id.getPath() + ":" + chunkX + ":" + chunkZ;
    }
}
