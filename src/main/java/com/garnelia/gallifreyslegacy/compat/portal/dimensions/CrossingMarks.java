package com.garnelia.gallifreyslegacy.compat.portal.dimensions;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Marks for crossings whose travel event was already posted when the portal crossing was approved. */
public final class CrossingMarks {

    /** How long a mark stays valid, in game ticks. */
    private static final long MAX_AGE_TICKS = 4L;

    /** Weak keys, so removed entities are not kept alive by their marks. */
    private static final Map<Entity, Mark> MARKS = Collections.synchronizedMap(new WeakHashMap<>());

    private CrossingMarks() {}

    /**
     * Stamps the mark with the entity's current game time. A later mark for the same entity
     * replaces the earlier one, so only the latest destination is remembered.
     */
    public static void mark(Entity entity, ResourceKey<Level> destination) {
        MARKS.put(entity, new Mark(destination, entity.level().getGameTime()));
    }

    /** Non-destructive: checks for a recent mark to the destination without removing it. */
    public static boolean isPending(Entity entity, ResourceKey<Level> destination) {
        // A mark stamped at tick 100 counts through tick 104 (age 4) and is stale from tick 105.
        Mark mark = MARKS.get(entity);
        return mark != null && mark.destination() == destination
                && entity.level().getGameTime() - mark.gameTime() <= MAX_AGE_TICKS;
    }

    /** Removes the mark unconditionally; true when it was a recent mark to the destination. */
    public static boolean consume(Entity entity, ResourceKey<Level> destination) {
        // Removed even when stale or for another destination, so an old mark cannot match a later
        // crossing.
        Mark mark = MARKS.remove(entity);
        return mark != null && mark.destination() == destination
                && entity.level().getGameTime() - mark.gameTime() <= MAX_AGE_TICKS;
    }

    private record Mark(ResourceKey<Level> destination, long gameTime) {}
}
