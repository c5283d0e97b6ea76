/*
 * Describes one immutable sound cue, either bound to a built-in slot or identified by a custom id.
 * The compact constructor normalises the id and requires that builtin and builtinSlot agree.
 */
package com.garnelia.gallifreyslegacy.api.audio;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Console / exterior cue — built-in slot or custom folder id.
 *
 * @param id           persistence key (lowercase path token, e.g. {@code timeenv})
 * @param builtinSlot  non-null for built-in cues, null for custom ones
 */
public record TardisAudioCue(
        String id,
        TardisAudioSlot.Category category,
        Component displayName,
        boolean builtin,
        @Nullable TardisAudioSlot builtinSlot
) {
    public TardisAudioCue {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(displayName, "displayName");
        // This runs after the null checks, so " TimeEnv " is stored as "timeenv". The id is not
        // checked against any pattern here.
        id = id.trim().toLowerCase(Locale.ROOT);
        // A built-in cue without a slot throws NullPointerException. A custom cue with a slot
        // throws IllegalArgumentException.
        if (builtin) {
            Objects.requireNonNull(builtinSlot, "builtinSlot");
        } else if (builtinSlot != null) {
            throw new IllegalArgumentException("custom cue must not set builtinSlot");
        }
    }

    /**
     * The id and category come from the slot, so HUM yields id "hum" with category AMBIENT.
     */
    public static TardisAudioCue ofBuiltin(TardisAudioSlot slot) {
        Objects.requireNonNull(slot, "slot");
        return new TardisAudioCue(
                slot.fileSlot(),
                slot.category(),
                slot.displayName(),
                true,
                slot
        );
    }

    /**
     * A null id, category or name fails in the constructor. The id is not run through
     * isValidCustomCueId here.
     */
    public static TardisAudioCue ofCustom(String id, TardisAudioSlot.Category category, Component displayName) {
        return new TardisAudioCue(id, category, displayName, false, null);
    }

    /**
     * Overrides the generated accessor only to mark the result nullable.
     */
    @Nullable
    public TardisAudioSlot builtinSlot() {
        return builtinSlot;
    }
}
