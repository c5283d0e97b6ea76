package com.garnelia.gallifreyslegacy.content;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A TARDIS interior definition, keyed by a namespaced id.
 *
 * @param id          stable namespaced key
 * @param structure   structure-template resource id loaded on generation
 * @param displayName name shown for the interior
 */
public record TardisInteriorDef(ResourceLocation id, ResourceLocation structure, Component displayName) {
    /** Convenience: an interior whose structure shares the interior's id. */
    public static TardisInteriorDef structure(ResourceLocation id, Component displayName) {
        // The structure template id defaults to the interior id, so a same-named structure file is
        // loaded.
        return new TardisInteriorDef(id, id, displayName);
    }
}
