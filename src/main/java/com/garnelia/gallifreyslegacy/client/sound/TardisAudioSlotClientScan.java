/*
 * Finds client-side sound packs and their labels for `TardisAudioMatrix`. `install` registers
 * `scan` as the matrix's client scanner. `onResourcesReloaded` reads `labels.json` into the
 * matrix's pack labels, clears the matrix cache, and lists variants again for every
 * `TardisAudioSlot`. `scan` keeps each `.ogg` file that sits directly in one pack folder under
 * `sounds/sound_packs` and is named after the slot. Each such file becomes a pack choice id with a
 * display name.
 */
package com.garnelia.gallifreyslegacy.client.sound;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;
import com.garnelia.gallifreyslegacy.content.TardisAudioMatrix;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Client-side sound pack discovery for {@link TardisAudioMatrix}. */
public final class TardisAudioSlotClientScan {
    private TardisAudioSlotClientScan() {}

    public static void install() {
        // Only the registration happens here; `TardisAudioMatrix` decides when `scan` is called.
        TardisAudioMatrix.setClientScanner(TardisAudioSlotClientScan::scan);
    }

    public static void onResourcesReloaded(ResourceManager manager) {
        // Labels are loaded before the cache is cleared, and the variant lists are rebuilt
        // afterwards, so the rebuilt lists are built against the reloaded resources and labels.
        loadLabels(manager);
        TardisAudioMatrix.clearCache();
        for (TardisAudioSlot slot : TardisAudioSlot.values()) {
            TardisAudioMatrix.listVariants(slot);
        }
    }

    private static void loadLabels(ResourceManager manager) {
        // This map always reaches `loadPackLabels`, even when the file is missing or fails part
        // way, so it may be empty or only partly filled.
        Map<String, String> labels = new HashMap<>();
        try {
            ResourceLocation id = TardisMod.id("sounds/sound_packs/labels.json");
            Optional<Resource> opt = manager.getResource(id);
            if (opt.isPresent()) {
                try (BufferedReader reader = opt.get().openAsReader()) {
                    JsonElement root = JsonParser.parseReader(reader);
                    if (root != null && root.isJsonObject()) {
                        JsonObject obj = root.getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                            // Only primitive values are kept: numbers and booleans are stored as
                            // their string form, and objects, arrays and nulls are skipped.
                            if (e.getValue() != null && e.getValue().isJsonPrimitive()) {
                                labels.put(e.getKey(), e.getValue().getAsString());
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("sound_packs labels.json load failed: {}", t.toString());
        }
        TardisAudioMatrix.loadPackLabels(labels);
    }

    private static void scan(TardisAudioSlot slot, Map<String, String> out) {
        try {
            ResourceManager manager = Minecraft.getInstance().getResourceManager();
            final String packsRoot = "sounds/sound_packs";
            final String prefix = packsRoot + "/";
            final String slotName = slot.fileSlot();
            // For a slot named door, this accepts door.ogg and door12.ogg but not door_a.ogg; the
            // filter's `endsWith` check stays case-sensitive for the extension.
            final Pattern cueFile = Pattern.compile(
                    "^" + Pattern.quote(slotName) + "\\d*\\.ogg$",
                    Pattern.CASE_INSENSITIVE);
            Map<ResourceLocation, Resource> resources = manager.listResources(packsRoot, candidate -> {
                String path = candidate.getPath();
                if (!path.startsWith(prefix) || !path.endsWith(".ogg")) return false;
                String relative = path.substring(prefix.length());
                int slashIndex = relative.indexOf('/');
                // The path must hold exactly one slash after the root, with a non-empty folder.
                // For example, `mypack/door1.ogg` passes, while `door.ogg` or `a/b/door.ogg` fail.
                if (slashIndex <= 0 || slashIndex != relative.lastIndexOf('/')) return false;
                return cueFile.matcher(relative.substring(slashIndex + 1)).matches();
            });
            for (ResourceLocation id : resources.keySet()) {
                String rest = id.getPath().substring(prefix.length());
                int slash = rest.indexOf('/');
                if (slash <= 0) continue;
                String pack = rest.substring(0, slash);
                // The folder name is normalized and then validated, and folders that fail
                // validation are skipped.
                pack = TardisAudioMatrix.normalizeFolderId(pack);
                if (!TardisAudioMatrix.isValidFolderId(pack)) continue;
                // Files in the mod's own namespace give a bare folder id, while any other
                // namespace gives `namespace:folder`.
                String choice = "gallifreys_legacy".equals(id.getNamespace()) ? pack : id.getNamespace() + ":" + pack;
                // `putIfAbsent` collapses several cue files in one pack into a single entry, and
                // it keeps any entry the caller already put in `out`.
                out.putIfAbsent(choice, TardisAudioMatrix.folderDisplayName(pack));
            }
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("sound_packs client scan failed for {}: {}", slot.fileSlot(), t.toString());
        }
    }
}
