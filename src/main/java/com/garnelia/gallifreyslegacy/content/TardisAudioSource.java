package com.garnelia.gallifreyslegacy.content;

import net.minecraft.network.chat.Component;

/**
 * Which sound source the TARDIS console should use.
 *
 * <ul>
 *   <li>{@link #AUTO}  &mdash; the console chooses;</li>
 *   <li>{@link #PACK}  &mdash; force the pack sound;</li>
 *   <li>{@link #SHELL} &mdash; force the shell sound;</li>
 *   <li>{@link #MUTE}  &mdash; play nothing.</li>
 * </ul>
 */
public enum TardisAudioSource {
    AUTO,
    PACK,
    SHELL,
    MUTE;

    /** Translated label for the customizer cycle button. */
    public Component displayName() {
        // The key comes from the lowercased constant name, e.g. MUTE gives "...audio.source.mute",
        // so renaming a constant changes its key.
        return Component.translatable("gallifreys_legacy.console.gui.audio.source." + name().toLowerCase());
    }

    /** Next mode in the button cycle, wrapping back to AUTO. */
    public TardisAudioSource next() {
        TardisAudioSource[] values = values();
        // Cycle order follows declaration order, so MUTE (ordinal 3) gives (3 + 1) % 4 = 0, which
        // is AUTO.
        return values[(ordinal() + 1) % values.length];
    }

    /** {@link #ordinal()} -> mode, defaulting to {@link #AUTO} for out-of-range ids. */
    public static TardisAudioSource byOrdinal(int id) {
        TardisAudioSource[] values = values();
        // Negative ids and ids of 4 or more map to AUTO instead of throwing, so a stored ordinal
        // that is out of range is still read.
        return id < 0 || id >= values.length ? AUTO : values[id];
    }

    /** Case-insensitive name -> mode, defaulting to {@link #AUTO} for null/blank/unknown. */
    public static TardisAudioSource byId(String id) {
        if (id == null || id.isBlank()) return AUTO;
        for (TardisAudioSource value : values()) {
            if (value.name().equalsIgnoreCase(id)) return value;
        }
        return AUTO;
    }
}
