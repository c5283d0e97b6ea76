/*
 * Rings the cloister sound for every TARDIS in distress, at most once per toll interval. Each call
 * to tick walks all saved TARDISes, asks ringing whether each is in distress, and tolls those
 * whose due time has come. A static map shared across calls holds each TARDIS's next due game
 * time. Each toll plays inside the interior and from the shell, using a piloted exterior entity's
 * position and level when one is found.
 */
package com.garnelia.gallifreyslegacy.content;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.power.PowerState;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.entity.TardisPilotedExteriorEntity;
import com.garnelia.gallifreyslegacy.flight.RealWorldFlight;
import com.garnelia.gallifreyslegacy.hull.HullState;
import com.garnelia.gallifreyslegacy.hull.TardisHull;
import com.garnelia.gallifreyslegacy.network.LocalSoundPayload;
import com.garnelia.gallifreyslegacy.power.PowerStateMachine;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Cloister Bell: a toll that rings aboard a distressed or dying TARDIS and is also
 * heard around its shell.
 */
public final class CloisterBell {
    /**
     * Gap between tolls in game ticks, which is 4.8 seconds at 20 ticks per second.
     */
    private static final int TOLL_TICKS = 96;
    /**
     * A TARDIS with no entry here is due at once, because tick reads a missing entry as time 0.
     */
    private static final Map<UUID, Long> nextToll = new HashMap<>();

    private CloisterBell() {}

    public static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        TardisSavedData saved = TardisSavedData.get(server.overworld());
        for (TardisData data : saved.all().values()) {
            if (!ringing(server, data)) {
                // Dropping the schedule once the distress ends makes the next distress toll on its
                // first tick instead of waiting out an old interval.
                nextToll.remove(data.id());
                continue;
            }
            long due = nextToll.getOrDefault(data.id(), 0L);
            // For example, a toll at time 1000 stores 1096, so ticks 1001 to 1095 stay silent.
            if (now < due) continue;
            toll(server, data);
            nextToll.put(data.id(), now + TOLL_TICKS);
        }
        // Drop schedules of TARDISes that no longer exist.
        if (nextToll.size() > saved.all().size()) {
            // Removes scheduled ids that are no longer keys in the saved data.
            Iterator<UUID> ids = nextToll.keySet().iterator();
            while (ids.hasNext()) {
                if (!saved.all().containsKey(ids.next())) {
                    ids.remove();
                }
            }
        }
    }

    private static boolean ringing(MinecraftServer server, TardisData data) {
        if (data.consoleAlarms()) return true;
        if (TardisHull.isDead(data)) return true;
        HullState hull = data.hull();
        // Checking has a side effect: the quiet flag clears once flyable Artron reaches the
        // takeoff minimum with no brownout or limp, and the saved data is marked dirty so the
        // change is stored.
        if (hull.cloisterQuiet
                && data.artron().flyable() >= TardisConfig.ARTRON_TAKEOFF_MINIMUM.get()
                && !data.artron().brownout() && !data.artron().limp()) {
            hull.cloisterQuiet = false; // Artron source re-established.
            TardisSavedData.get(server.overworld()).setDirty();
        }
        // While quiet is held, the critical, brownout and limp power states do not ring, but
        // alarms, a dead hull and low health still do.
        boolean holdEmptyTanks = hull.cloisterQuiet && !data.artron().brownout() && !data.artron().limp();
        PowerState state = PowerStateMachine.compute(data);
        if (!holdEmptyTanks
                && (state == PowerState.CRITICAL || state == PowerState.BROWNOUT || state == PowerState.LIMP)) return true;
        return TardisHull.isLowHealth(data);
    }

    private static void toll(MinecraftServer server, TardisData data) {
        ResourceLocation id = TardisMod.id("tardis/cloister");
        // The crew hears the bell inside the walls…
        if (data.interiorDimension() != null) {
            ServerLevel interior = server.getLevel(data.interiorDimension());
            if (interior != null) {
                for (ServerPlayer player : interior.players()) {
                    // Interior players all hear the same full volume, wherever they stand.
                    PacketDistributor.sendToPlayer(player, new LocalSoundPayload(id, 1.0F, 1.0F));
                }
            }
        }
        // …and anyone outside hears the toll from the shell.
        BlockPos shell = shellPos(server, data);
        ServerLevel outside = shellLevel(server, data);
        // The outside toll is skipped unless both a position and a level are known; DoorwaySound
        // fades it over 16 blocks.
        if (shell != null && outside != null) {
            DoorwaySound.play(outside, shell, id, 0.9F, 1.0F);
        }
    }

    private static BlockPos shellPos(MinecraftServer server, TardisData data) {
        TardisPilotedExteriorEntity flying = RealWorldFlight.find(server, data.id());
        if (flying != null) return flying.blockPosition();
        return data.exteriorPos();
    }

    private static ServerLevel shellLevel(MinecraftServer server, TardisData data) {
        TardisPilotedExteriorEntity flying = RealWorldFlight.find(server, data.id());
        if (flying != null && flying.level() instanceof ServerLevel level) return level;
        // A parked shell with no exterior dimension gives no level, so only the interior hears the
        // bell.
        if (data.exteriorDimension() == null) return null;
        return server.getLevel(data.exteriorDimension());
    }
}
