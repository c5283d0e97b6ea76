package com.garnelia.gallifreyslegacy.content;

import com.garnelia.gallifreyslegacy.TardisMod;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Defines one selectable TARDIS console style: where its Geckolib model, texture and
 * animation live plus a display name for the UI picker.
 *
 * The resource paths are derived from the id (a leading {@code consoles/} is stripped):
 *
 *   assets/<ns>/geo/consoles/<path>/console.geo.json
 *   assets/<ns>/animations/consoles/<path>.animation.json
 *   assets/<ns>/textures/block/consoles/<path>.png
 */
public record TardisConsoleDef(
        ResourceLocation id,
        ResourceLocation model,
        ResourceLocation texture,
        ResourceLocation animation,
        Component displayName
) {
    /** The built-in Hartnell console definition. */
    public static TardisConsoleDef hartnell() {
        // This id matches TardisConsoleRegistry.DEFAULT_ID, so the fallback console and the seeded
        // console are the same entry.
        return of(TardisMod.id("consoles/hartnell"), Component.translatable("gallifreys_legacy.console.hartnell"));
    }

    /** Build a console definition whose resource paths follow the export layout. */
    public static TardisConsoleDef of(ResourceLocation id, Component displayName) {
        String namespace = id.getNamespace();
        String path = id.getPath();
        // Only a leading "consoles/" is stripped, so "consoles/hartnell" and "hartnell" in the
        // same namespace give the same resource paths.
        String bare = path.startsWith("consoles/") ? path.substring("consoles/".length()) : path;
        // The arguments must follow the record's component order (model, texture, animation).
        // Swapping two of them still compiles, because all three are ResourceLocations.
        return new TardisConsoleDef(
                id,
                ResourceLocation.fromNamespaceAndPath(namespace, "geo/consoles/" + bare + "/console.geo.json"),
                ResourceLocation.fromNamespaceAndPath(namespace, "textures/block/consoles/" + bare + ".png"),
                ResourceLocation.fromNamespaceAndPath(namespace, "animations/consoles/" + bare + ".animation.json"),
                displayName
        );
    }
}
