package com.garnelia.gallifreyslegacy.registry;

import com.garnelia.gallifreyslegacy.console.physical.ControlSequenceRecipe;
import com.garnelia.gallifreyslegacy.flight.FlightDanceRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Bridge from the datapack registries ({@link TardisDatapackRegistries}) to the
 * rest of the mod. Dances, sequences and control click rules are read
 * <i>through here</i>.
 *
 * <h3>Reading rules</h3>
 * <ul>
 *   <li><b>Server context.</b> {@link #bind} stores the current
 *       {@link MinecraftServer}; every lookup goes through its registry access.</li>
 *   <li><b>No server</b>: the accessors return {@code null} / empty, so callers
 *       must handle "no data".</li>
 * </ul>
 */
public final class DatapackCatalogs {
    /**
     * Null until bind runs. Every lookup reads from whichever server was bound last, so there is
     * one catalog for the whole process.
     */
    private static MinecraftServer server;

    private DatapackCatalogs() {}

    /** Stores the server whose registries later reads use. */
    public static void bind(MinecraftServer current) {
        // Passing null unbinds, and every accessor then returns null or an empty list.
        server = current;
    }

    /** The currently bound server, or {@code null} when there is none. */
    @Nullable
    public static MinecraftServer server() {
        return server;
    }

    /** Whether the dance registry is currently readable at all. */
    public static boolean dancesReady() {
        // True as soon as the registry exists in the server's registry access, even when it holds
        // no dances.
        Registry<TardisDatapackRegistries.DanceDef> r = registry(TardisDatapackRegistries.DANCES);
        return r != null;
    }

    /** Whether the sequence registry is currently readable at all. */
    public static boolean sequencesReady() {
        return registry(TardisDatapackRegistries.SEQUENCES) != null;
    }

    /** The dance recipe behind {@code userKey}, or {@code null} when absent. */
    @Nullable
    public static FlightDanceRecipe dance(ResourceLocation userKey) {
        TardisDatapackRegistries.DanceDef def = get(TardisDatapackRegistries.DANCES, userKey);
        // The requested key is handed to toRecipe, so the returned recipe is built against the id
        // the caller asked for.
        return def == null ? null : def.toRecipe(userKey);
    }

    /** The sequence behind {@code userKey}, or {@code null} when absent. */
    @Nullable
    public static ControlSequenceRecipe sequence(ResourceLocation userKey) {
        TardisDatapackRegistries.SequenceDef def = get(TardisDatapackRegistries.SEQUENCES, userKey);
        return def == null ? null : def.toRecipe(userKey);
    }

    /**
     * The click rule of the placement bound to {@code controlNameUcase}, or
     * {@code null} when nothing is bound (or no registries are loaded).
     */
    @Nullable
    public static String clickRule(String controlNameUcase) {
        if (controlNameUcase == null) {
            return null;
        }
        // A bare name is lowercased into the gallifreys_legacy namespace: "SHIFT_LEVER" becomes
        // "gallifreys_legacy:shift_lever". A name with a colon is used as given and not
        // lowercased. Uppercase characters are not allowed in a ResourceLocation, so tryParse
        // returns null and the method returns null.
        ResourceLocation id = ResourceLocation.tryParse(
                controlNameUcase.contains(":") ? controlNameUcase : "gallifreys_legacy:" + controlNameUcase.toLowerCase(Locale.ROOT));
        if (id == null) {
            return null;
        }
        TardisDatapackRegistries.ControlPlacement placement =
                get(TardisDatapackRegistries.CONTROLS, id);
        return placement == null ? null : placement.click();
    }

    /** The full raw placement for {@code controlNameUcase}, or {@code null}. */
    @Nullable
    public static TardisDatapackRegistries.ControlPlacement placement(String controlNameUcase) {
        if (controlNameUcase == null) {
            return null;
        }
        // Same name-to-id rule as clickRule. Keep both in step, or the two lookups will resolve
        // the same name to different ids.
        ResourceLocation id = ResourceLocation.tryParse(
                controlNameUcase.contains(":") ? controlNameUcase : "gallifreys_legacy:" + controlNameUcase.toLowerCase(Locale.ROOT));
        return id == null ? null : get(TardisDatapackRegistries.CONTROLS, id);
    }

    /** All loaded dance keys (empty without a server). */
    public static List<ResourceLocation> danceIds() {
        return ids(TardisDatapackRegistries.DANCES);
    }

    /** All loaded sequence keys (empty without a server). */
    public static List<ResourceLocation> sequenceIds() {
        return ids(TardisDatapackRegistries.SEQUENCES);
    }

    private static <T> List<ResourceLocation> ids(ResourceKey<Registry<T>> key) {
        Registry<T> r = registry(key);
        // Returns a snapshot of the current keys, so registry changes after the call do not show
        // up in it.
        return (r == null || r.size() == 0) ? List.of() : new ArrayList<>(r.keySet());
    }

    @Nullable
    private static <T> T get(ResourceKey<Registry<T>> registryKey, ResourceLocation id) {
        Registry<T> r = registry(registryKey);
        if (r == null) {
            return null;
        }
        // Registry.get gives null for a key the datapacks did not define.
        return r.get(ResourceKey.create(registryKey, id));
    }

    @Nullable
    private static <T> Registry<T> registry(ResourceKey<Registry<T>> key) {
        // Before bind, or after binding null, there is no registry to read, so every accessor
        // falls back to null or empty.
        if (server == null) {
            return null;
        }
        // Direct registry lookup from the server's access.
        return server.registryAccess().registry(key).orElse(null);
    }
}
