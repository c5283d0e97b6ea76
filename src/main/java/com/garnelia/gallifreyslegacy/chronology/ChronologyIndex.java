/*
 * Persists the chronology timeline as world saved data, fetched through get from the overworld's
 * data storage. The tick counter, the event segment with its part and event counters, a list of
 * checkpoint ticks and the set of baseline dimensions all live in this one object. Every mutator
 * calls setDirty so the next save writes the fields, except advanceTick, which does so only every
 * 20 ticks. save and load turn the same fields into NBT keys and back.
 */
package com.garnelia.gallifreyslegacy.chronology;

import com.garnelia.gallifreyslegacy.config.TardisConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved chronology bookkeeping: the current tick, event segment counters, checkpoints and baseline dimensions.
 */
public final class ChronologyIndex extends SavedData {
    private static final String NAME = "gallifreys_legacy_chronology";

    private long currentTick;
    private long eventSegment;
    private long segmentPart;
    private int segmentEventCount;
    private final List<Long> checkpoints = new ArrayList<>();
    private final Set<ResourceKey<Level>> baselineDimensions = new HashSet<>();

    /**
     * Creates an empty index on first use, otherwise loads the stored one; all callers of this
     * overworld share the same instance.
     */
    public static ChronologyIndex get(ServerLevel overworld) {
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ChronologyIndex::new, ChronologyIndex::load),
                NAME);
    }

    public long currentTick() {
        return currentTick;
    }

    public long eventSegment() {
        return eventSegment;
    }

    /**
     * Returns an unmodifiable snapshot, so later checkpoints do not show up in a list already
     * handed out.
     */
    public List<Long> checkpoints() {
        return List.copyOf(checkpoints);
    }

    public boolean hasBaseline(ResourceKey<Level> dimension) {
        return baselineDimensions.contains(dimension);
    }

    /**
     * Set.add returns false for a dimension already present, so repeat calls do not dirty the
     * data.
     */
    public void markBaseline(ResourceKey<Level> dimension) {
        if (baselineDimensions.add(dimension)) {
            setDirty();
        }
    }

    /**
     * Starts a new segment with part and event count reset to zero.
     */
    public void rotateEventSegment() {
        eventSegment++;
        segmentPart = 0;
        segmentEventCount = 0;
        setDirty();
    }

    /**
     * Returns the part number before incrementing it. With a segment size of 1000, count 900 and
     * batch 150, the count reaches 1050, the segment rotates, and the caller still gets the old
     * part for this batch.
     */
    public long nextSegmentPart(int batchSize) {
        long part = segmentPart++;
        segmentEventCount += batchSize;
        if (segmentEventCount >= TardisConfig.CHRONOLOGY_SEGMENT_SIZE.get()) {
            rotateEventSegment();
        } else {
            setDirty();
        }
        return part;
    }

    public void advanceTick() {
        currentTick++;
        // Marks dirty only on multiples of 20, so increments in between reach disk only when some
        // other change also marks the data dirty.
        if (currentTick % 20L == 0L) {
            setDirty();
        }
    }

    public void addCheckpoint(long tick) {
        // Accepts only ticks greater than the last one, keeping the list strictly increasing;
        // equal or older ticks are ignored.
        if (checkpoints.isEmpty() || checkpoints.get(checkpoints.size() - 1) < tick) {
            checkpoints.add(tick);
            setDirty();
        }
    }

    /**
     * Returns 0 when no checkpoint is at or before tick, so 0 doubles as the default start.
     */
    public long nearestCheckpointAtOrBefore(long tick) {
        long best = 0L;
        for (long cp : checkpoints) {
            if (cp <= tick && cp >= best) {
                best = cp;
            }
        }
        return best;
    }

    /**
     * Returns afterExclusive itself when no checkpoint lies in (afterExclusive, toInclusive];
     * otherwise the latest one in that range.
     */
    public long bestCheckpointAfter(long afterExclusive, long toInclusive) {
        long best = afterExclusive;
        for (long cp : checkpoints) {
            if (cp > afterExclusive && cp <= toInclusive && cp > best) {
                best = cp;
            }
        }
        return best;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("currentTick", currentTick);
        tag.putLong("eventSegment", eventSegment);
        tag.putLong("segmentPart", segmentPart);
        tag.putInt("segmentEventCount", segmentEventCount);

        ListTag cp = new ListTag();
        for (long tick : checkpoints) {
            cp.add(LongTag.valueOf(tick));
        }
        tag.put("checkpoints", cp);

        ListTag dims = new ListTag();
        for (var dim : baselineDimensions) {
            dims.add(StringTag.valueOf(dim.location().toString()));
        }
        tag.put("baselineDimensions", dims);
        return tag;
    }

    /**
     * getLong yields 0 for a missing currentTick; the segment fields are guarded with contains and
     * default to 0 as well.
     */
    public static ChronologyIndex load(CompoundTag tag, HolderLookup.Provider registries) {
        ChronologyIndex index = new ChronologyIndex();
        index.currentTick = tag.getLong("currentTick");
        index.eventSegment = tag.contains("eventSegment") ? tag.getLong("eventSegment") : 0L;
        index.segmentPart = tag.contains("segmentPart") ? tag.getLong("segmentPart") : 0L;
        index.segmentEventCount = tag.contains("segmentEventCount") ? tag.getInt("segmentEventCount") : 0;

        // Checkpoints are read back in stored order without the increasing check of addCheckpoint.
        ListTag cp = tag.getList("checkpoints", Tag.TAG_LONG);
        for (int i = 0; i < cp.size(); i++) {
            index.checkpoints.add(((LongTag) cp.get(i)).getAsLong());
        }

        ListTag dims = tag.getList("baselineDimensions", Tag.TAG_STRING);
        for (int i = 0; i < dims.size(); i++) {
            ResourceLocation id = ResourceLocation.parse(dims.getString(i));
            index.baselineDimensions.add(ResourceKey.create(Registries.DIMENSION, id));
        }
        return index;
    }
}
