/*
 * Builds live Tardis facades (LiveTardis) over saved TARDIS data for a server and exposes them
 * through the Gallifrey.TardisLookup in LOOKUP. Lookups by id, by owner or over all records each
 * wrap the server and a TardisData in a new facade on every call. place runs the exterior spawn
 * API, turns its ApiResult into an Outcome, and on success reads the spawned TARDIS back by id.
 */
package com.garnelia.gallifreyslegacy.api.tardis.internal;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.ApiResult;
import com.garnelia.gallifreyslegacy.api.TardisApi;
import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.spawn.TardisSpawnApi;
import com.garnelia.gallifreyslegacy.api.tardis.Gallifrey;
import com.garnelia.gallifreyslegacy.api.tardis.Outcome;
import com.garnelia.gallifreyslegacy.api.tardis.Tardis;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.internal.ApiInternals;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** Live {@link Tardis} facade factory. */
public final class TardisSessions {

    private TardisSessions() {}

    /**
     * Each lookup method forwards to the static method of the same name, so callers of the
     * interface and of this class get the same results.
     */
    public static final Gallifrey.TardisLookup LOOKUP = new Gallifrey.TardisLookup() {
        public Optional<Tardis> get(MinecraftServer s, UUID id) {
            return TardisSessions.get(s, id);
        }

        public List<Tardis> all(MinecraftServer s) {
            return TardisSessions.all(s);
        }

        public Optional<Tardis> owned(Player p) {
            return TardisSessions.owned(p);
        }
    };

    public static Optional<Tardis> get(MinecraftServer s, UUID id) {
        TardisData d = ApiInternals.data(s, id);
        // ApiInternals.data gives null for an unknown id, which becomes an empty Optional rather
        // than a facade over nothing.
        return d == null ? Optional.empty() : Optional.<Tardis>of(new LiveTardis(s, d));
    }

    /** Live facade over already-loaded data (avoids an extra saved-data lookup). */
    public static LiveTardis open(MinecraftServer s, TardisData d) {
        return new LiveTardis(s, d);
    }

    public static List<Tardis> all(MinecraftServer s) {
        List<Tardis> out = new ArrayList<>();
        // Every record lives in the saved data held on the overworld, whichever dimension the
        // TARDIS is in.
        for (TardisData d : TardisSavedData.get(s.overworld()).all().values()) {
            out.add(new LiveTardis(s, d));
        }
        // List.copyOf hands back an unmodifiable list.
        return List.copyOf(out);
    }

    public static Optional<Tardis> owned(Player p) {
        // A player with no server, such as one on the client side, has nothing to look up.
        if (p.getServer() == null) {
            return Optional.empty();
        }
        // The owned handle only carries an id, so the data is read again and the result is empty
        // if that record no longer exists.
        return TardisApi.getOwnedTardis(p).flatMap(h -> get(p.getServer(), h.id()));
    }

    public static Outcome<Tardis> place(ServerLevel lvl, BlockPos pos, Direction facing, boolean flipped, ServerPlayer placer, @Nullable ResourceLocation exteriorType, boolean interiorClearance) {
        ApiResult<TardisHandle> r = TardisSpawnApi.placeExterior(lvl, pos, facing, flipped, placer, exteriorType, interiorClearance);
        // A cancelled placement is reported as a veto with the listener id, not as a failure with
        // a message.
        if (r.isCancelled()) {
            return Outcome.vetoed(TardisMod.id("listener"));
        }
        // An ok result with no handle falls through to the place_failed denial below.
        if (r.isOk() && !r.value().isEmpty()) {
            return get(lvl.getServer(), r.value().get().id()).map(Outcome::ok)
                    .orElseGet(() -> Outcome.denied(TardisMod.id("not_found"), Component.literal("not_found")));
        }
        // A result with no message still gets a readable text, "place_failed".
        String msg = r.message() == null ? "place_failed" : r.message();
        return Outcome.denied(TardisMod.id("place_failed"), Component.literal(msg));
    }
}
