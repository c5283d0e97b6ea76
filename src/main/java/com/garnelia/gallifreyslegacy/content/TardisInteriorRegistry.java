package com.garnelia.gallifreyslegacy.content;

import com.garnelia.gallifreyslegacy.TardisMod;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class TardisInteriorRegistry {
    private TardisInteriorRegistry() {
    }

    /**
     * LinkedHashMap keeps registration order for ids() and all(). Those methods return read-only
     * live views of this map.
     */
    private static final Map<ResourceLocation, TardisInteriorDef> ENTRIES = new LinkedHashMap<>();
    /**
     * Holds every distinct unknown id ever looked up, so each one is warned about once. unregister
     * does not reset it.
     */
    private static final Set<ResourceLocation> LOGGED_UNKNOWN = ConcurrentHashMap.newKeySet();

    /** Register (or override) a TARDIS interior. Keyed by {@link TardisInteriorDef#id()}. */
    public static void register(TardisInteriorDef def) {
        ENTRIES.put(def.id(), def);
        TardisMod.LOGGER.debug("Registered TARDIS interior {} (structure={})", def.id(), def.structure());
    }

    /** Remove a TARDIS interior; no-op if absent. */
    public static void unregister(ResourceLocation id) {
        if (ENTRIES.remove(id) != null) {
            TardisMod.LOGGER.debug("Unregistered TARDIS interior {}", id);
        }
    }

    public static Optional<TardisInteriorDef> get(ResourceLocation id) {
        return Optional.ofNullable(ENTRIES.get(id));
    }

    /**
     * Resolve an interior id for generation. Unknown ids fall back to a structure
     * with the same id. Only the first miss for a given id is logged, to avoid spamming.
     */
    public static TardisInteriorDef getOrDefault(ResourceLocation id) {
        TardisInteriorDef def = ENTRIES.get(id);
        if (def != null) {
            return def;
        }
        if (LOGGED_UNKNOWN.add(id)) {
            TardisMod.LOGGER.warn("Unknown TARDIS interior id {}; trying a same-id structure file.", id);
        }
        // The fallback is built fresh on each miss and is not stored in ENTRIES. Its display name
        // is the raw id string.
        return TardisInteriorDef.structure(id, Component.literal(id.toString()));
    }

    public static Collection<ResourceLocation> ids() {
        return Collections.unmodifiableCollection(ENTRIES.keySet());
    }

    public static Collection<TardisInteriorDef> all() {
        return Collections.unmodifiableCollection(ENTRIES.values());
    }

}
