/*
 * Maps stored audio-pack choice strings and folder names to canonical forms, and checks whether
 * ids can serve as pack folders or custom cues. Several methods reduce input through bareLeaf,
 * which drops everything up to the first colon and then up to the last slash, and then lowercase
 * the result with the root locale.
 */
package com.garnelia.gallifreyslegacy.api.audio;

import java.util.Locale;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/** Pure FX selection rules — no Minecraft surface types. */
public final class TardisAudioChoiceLogic {

    public static final String DEFAULT_PACK = "default";
    public static final String CHOICE_MUTE = "mute";

    /**
     * Matches one or more lowercase letters, digits, underscores or hyphens, with no spaces or
     * dots.
     */
    private static final Pattern FOLDER_ID = Pattern.compile("^[a-z0-9_\\-]+$");

    private TardisAudioChoiceLogic() {}

    /**
     * The order matters. Null, blank and "shell" fall back to the default pack before the mute
     * check. A value containing a colon is returned trimmed but otherwise untouched, so namespaced
     * ids keep their case. For example, " Packs/My_Pack " becomes "Packs/My_Pack", then the leaf
     * "My_Pack", then "my_pack", while the leaves police_box, factory and test map to default.
     */
    public static String migrateChoice(@Nullable String raw) {
        if (raw == null) return DEFAULT_PACK;
        String v = raw.trim();
        if (v.isEmpty() || "shell".equalsIgnoreCase(v)) return DEFAULT_PACK;
        if (CHOICE_MUTE.equalsIgnoreCase(v)) return CHOICE_MUTE;
        if (v.contains(":")) return v;
        String leaf = bareLeaf(v);
        return switch (leaf.toLowerCase(Locale.ROOT)) {
            case "police_box", "factory", "test" -> DEFAULT_PACK;
            default -> normalizeFolderId(leaf);
        };
    }

    /**
     * The id is lowercased before matching, so "MyPack" passes, but it is not trimmed, so " a"
     * fails. Mute and shell are rejected in any case, while "default" is accepted.
     */
    public static boolean isValidFolderId(@Nullable String id) {
        return id != null
                && FOLDER_ID.matcher(id.toLowerCase(Locale.ROOT)).matches()
                && !CHOICE_MUTE.equalsIgnoreCase(id)
                && !"shell".equalsIgnoreCase(id);
    }

    public static String normalizeFolderId(@Nullable String id) {
        if (id == null) return "";
        return bareLeaf(id).toLowerCase(Locale.ROOT);
    }

    /**
     * When every letter in the leaf is uppercase, the leaf is kept as is, so "TARDIS_2" stays.
     * Otherwise "my_old-pack" becomes "My Old Pack".
     */
    public static String folderDisplayName(@Nullable String folderName) {
        String leaf = bareLeaf(folderName);
        if (leaf.isEmpty()) return "";
        String letters = leaf.replaceAll("[^A-Za-z]", "");
        if (!letters.isEmpty() && letters.equals(letters.toUpperCase(Locale.ROOT))) {
            return leaf;
        }
        return pretty(normalizeFolderId(leaf));
    }

    /**
     * Unlike isValidFolderId, this matches the trimmed id case-sensitively, so "Hum" fails. An id
     * naming a built-in slot by token or constant name, such as "crash", is also rejected.
     */
    public static boolean isValidCustomCueId(@Nullable String id) {
        if (id == null || id.isBlank()) return false;
        String v = id.trim();
        if (!FOLDER_ID.matcher(v).matches()) return false;
        if (CHOICE_MUTE.equals(v) || "shell".equals(v) || DEFAULT_PACK.equals(v)) return false;
        return TardisAudioSlot.byId(v) == null;
    }

    /**
     * "a:b/c:d" cuts at the first colon to "b/c:d", then at the last slash to "c:d".
     */
    public static String bareLeaf(@Nullable String raw) {
        if (raw == null) return "";
        String v = raw;
        int colon = v.indexOf(':');
        if (colon >= 0) v = v.substring(colon + 1);
        int slash = v.lastIndexOf('/');
        if (slash >= 0) v = v.substring(slash + 1);
        return v;
    }

    private static String pretty(String leaf) {
        String[] parts = leaf.toLowerCase(Locale.ROOT).split("[_\\-]+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
        }
        // When every part is empty, as for "__", the leaf is returned unchanged.
        return sb.isEmpty() ? leaf : sb.toString();
    }
}
