/*
 * Gathers the public static entry points into one non-instantiable class that only forwards to
 * internal holders. Tardis lookup and placement go to TardisSessions, and the dance, sequence and
 * control catalogs go to Catalogs. Control uses and dance consequences go to their registries. The
 * content id lists read the exterior, console, interior, door-sound and sound-pack registries, and
 * the builders come from each builder's of factory. It keeps no state of its own, so each result
 * reflects what those holders contain at call time.
 */
package com.garnelia.gallifreyslegacy.api.tardis;

import com.garnelia.gallifreyslegacy.api.audio.TardisAudioApi;
import com.garnelia.gallifreyslegacy.api.console.ControlUse;
import com.garnelia.gallifreyslegacy.api.content.TardisDoorSoundBuilder;
import com.garnelia.gallifreyslegacy.api.content.TardisExteriorBuilder;
import com.garnelia.gallifreyslegacy.api.content.TardisInteriorBuilder;
import com.garnelia.gallifreyslegacy.api.content.TardisSoundPackBuilder;
import com.garnelia.gallifreyslegacy.api.flight.DanceConsequence;
import com.garnelia.gallifreyslegacy.api.tardis.internal.Catalogs;
import com.garnelia.gallifreyslegacy.api.tardis.internal.TardisSessions;
import com.garnelia.gallifreyslegacy.console.physical.ControlUses;
import com.garnelia.gallifreyslegacy.content.TardisConsoleRegistry;
import com.garnelia.gallifreyslegacy.content.TardisDoorSoundRegistry;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;
import com.garnelia.gallifreyslegacy.content.TardisInteriorRegistry;
import com.garnelia.gallifreyslegacy.flight.DanceConsequences;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Stable static entry points.
 */
public final class Gallifrey {
    /**
     * Private constructor prevents instances; every member is static.
     */
    private Gallifrey() {
    }

    // ---- tardis access ----

    public static TardisLookup tardises() {
        // Returns the one shared lookup object held by TardisSessions, so all callers use the same
        // implementation.
        return TardisSessions.LOOKUP;
    }

    public static Hooks hooks() {
        // Same singleton that Hooks.get() returns.
        return Hooks.get();
    }

    // ---- catalogs (read-only) ----

    public static List<ResourceLocation> dances() {
        // Passed straight through from Catalogs with no copy made here, unlike the content id
        // lists below.
        return Catalogs.dances();
    }

    public static List<ResourceLocation> sequences() {
        return Catalogs.sequences();
    }

    public static List<String> controls() {
        return Catalogs.controls();
    }

    public static void registerControl(String id) {
        // Adds the id to the catalog that controls() reads back.
        Catalogs.registerControl(id);
    }

    // ---- control uses & dance consequences ----

    public static void registerControlUse(ResourceLocation id, ControlUse use) {
        // Stored in ControlUses under the given id; nothing is checked here first.
        ControlUses.register(id, use);
    }

    public static void registerDanceConsequence(ResourceLocation id, DanceConsequence consequence) {
        DanceConsequences.register(id, consequence);
    }

    // ---- content catalogs (read-only lookups) ----

    public static List<ResourceLocation> exteriors() {
        // List.copyOf gives an unmodifiable snapshot, so a list already returned does not change
        // with later registrations and cannot be used to alter the registry. It also throws if the
        // ids contain null.
        return List.copyOf(TardisExteriorRegistry.ids());
    }

    public static List<ResourceLocation> consoles() {
        // Same unmodifiable snapshot as exteriors(), taken from the console registry.
        return List.copyOf(TardisConsoleRegistry.ids());
    }

    public static List<ResourceLocation> interiors() {
        return List.copyOf(TardisInteriorRegistry.ids());
    }

    public static List<ResourceLocation> doorSounds() {
        return List.copyOf(TardisDoorSoundRegistry.ids());
    }

    public static List<ResourceLocation> soundPacks() {
        // Sound-pack ids come from TardisAudioApi rather than a content registry, but are copied
        // the same way.
        return List.copyOf(TardisAudioApi.registeredSoundPackIds());
    }

    // ---- addon-authored content builders ----

    /** Exterior builder. */
    public static TardisExteriorBuilder exteriorBuilder(ResourceLocation id) {
        return TardisExteriorBuilder.of(id);
    }

    /** Interior builder. */
    public static TardisInteriorBuilder interiorBuilder(ResourceLocation id) {
        return TardisInteriorBuilder.of(id);
    }

    /** Door-sound builder. */
    public static TardisDoorSoundBuilder doorSoundBuilder(ResourceLocation id) {
        return TardisDoorSoundBuilder.of(id);
    }

    /** Sound-pack builder. */
    public static TardisSoundPackBuilder soundPackBuilder(ResourceLocation id) {
        return TardisSoundPackBuilder.of(id);
    }

    /** Places a tardis exterior. */
    public static Outcome<Tardis> place(ServerLevel level, BlockPos pos, Direction facing,
                                        boolean diagonal, ServerPlayer placer,
                                        @Nullable ResourceLocation exteriorType, boolean force) {
        // Placement is left wholly to TardisSessions, with diagonal and force passed through
        // unchanged. The Outcome separates an Ok carrying the Tardis from a denial with a reason
        // and a veto naming its listener.
        return TardisSessions.place(level, pos, facing, diagonal, placer,
                exteriorType, force);
    }

    /**
     * Read access to tardises, implemented by TardisSessions.LOOKUP. The get and all methods need
     * the server, while owned is resolved from the player alone.
     */
    public interface TardisLookup {
        /**
         * Returns an empty Optional when no tardis has that id on the given server; Hooks.session
         * turns that case into an exception.
         */
        Optional<Tardis> get(MinecraftServer server, UUID tardisId);

        List<Tardis> all(MinecraftServer server);

        /** The tardis owned by {@code player}, if any. */
        Optional<Tardis> owned(Player player);
    }
}
