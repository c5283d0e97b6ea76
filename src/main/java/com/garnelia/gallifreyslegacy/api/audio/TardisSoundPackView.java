package com.garnelia.gallifreyslegacy.api.audio;

import java.util.Objects;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Registered sound pack.
 *
 * @param id              registry id of the pack
 * @param displayName     name shown for the pack
 * @param folder          folder name of the pack's sounds
 * @param folderNamespace namespace of the folder (may differ from {@code id.namespace()})
 * @param choiceKey       key stored as the audio pack choice
 * @param shellAliases    alternate choice values mapped to this pack
 * @param volume          playback volume; non-positive values become 1
 * @param pitch           playback pitch; non-positive values become 1
 */
public record TardisSoundPackView(
        ResourceLocation id,
        Component displayName,
        String folder,
        String folderNamespace,
        String choiceKey,
        Set<String> shellAliases,
        float volume,
        float pitch
) {
    public TardisSoundPackView {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(folder, "folder");
        Objects.requireNonNull(folderNamespace, "folderNamespace");
        Objects.requireNonNull(choiceKey, "choiceKey");
        // Null or empty gives Set.of(). Anything else becomes an unmodifiable set, and Set.copyOf
        // throws on null elements.
        shellAliases = shellAliases == null || shellAliases.isEmpty()
                ? Set.of()
                : Set.copyOf(shellAliases);
        // Zero and negatives become 1, positives such as 0.5 pass through, and NaN fails the
        // comparison so it is kept.
        if (volume <= 0f) volume = 1f;
        if (pitch <= 0f) pitch = 1f;
    }
}
