/*
 * Maps control-use ids to handlers that act on a TARDIS's data when a console control fires. Six
 * built-ins are seeded when the class loads, with putIfAbsent; register adds addon ControlUse
 * handlers under put, so an addon can replace a built-in by id. Addon handlers are wrapped to look
 * up the live Tardis session for the data's id and to translate the click type. run returns false
 * for an unknown id, otherwise the handler's result.
 */
package com.garnelia.gallifreyslegacy.console.physical;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.console.ControlUse;
import com.garnelia.gallifreyslegacy.api.flight.TardisFlightApi;
import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.api.tardis.Tardis;
import com.garnelia.gallifreyslegacy.api.tardis.internal.TardisSessions;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.flight.DanceConsequences;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/** What each control does: addon interfaces or Java defaults. */
public final class ControlUses {
    /**
     * Static and insertion-ordered; reads and writes are not synchronized.
     */
    private static final Map<ResourceLocation, Bound> USES = new LinkedHashMap<>();

    static {
        registerBuiltin(TardisMod.id("randomise_coordinates"), ControlUses::randomiseCoordinates);
        registerBuiltin(TardisMod.id("toggle_stasis"), ControlUses::toggleStasis);
        registerBuiltin(TardisMod.id("toggle_drift"), ControlUses::toggleDrift);
        registerBuiltin(TardisMod.id("calm_shake"), ControlUses::calmShake);
        registerBuiltin(TardisMod.id("vent_heat"), ControlUses::ventHeat);
        registerBuiltin(TardisMod.id("ack"), ControlUses::ack);
    }

    private ControlUses() {}

    public static void register(ResourceLocation id, ControlUse use) {
        // If no session exists for data.id(), the wrapper returns false without calling the addon.
        USES.put(id, (server, player, data, click) -> {
            Tardis tardis = TardisSessions.get(server, data.id()).orElse(null);
            return tardis != null && use.run(server, player, tardis, toClick(click));
        });
    }

    private static void registerBuiltin(ResourceLocation id, Bound use) {
        USES.putIfAbsent(id, use);
    }

    public static boolean run(ResourceLocation id, MinecraftServer server, @Nullable ServerPlayer player,
                              TardisData data, ConsoleClick click) {
        Bound use = USES.get(id);
        return use != null && use.run(server, player, data, click);
    }

    /**
     * One-to-one mapping; the switch covers every ConsoleClick constant, so a new constant must be
     * added here too.
     */
    private static Click toClick(ConsoleClick click) {
        return switch (click) {
            case PRIMARY -> Click.PRIMARY;
            case SECONDARY -> Click.SECONDARY;
            case FULL -> Click.FULL;
            case SNEAK_SECONDARY -> Click.SNEAK_SECONDARY;
        };
    }

    private static boolean randomiseCoordinates(MinecraftServer server, @Nullable ServerPlayer player,
                                                TardisData data, ConsoleClick click) {
        ConsoleControlHandler.ensureDestination(data, player);
        // Still missing a position or dimension after ensureDestination means nothing to
        // randomise.
        if (data.destinationPos() == null || data.destinationDimension() == null) {
            return false;
        }
        // Clamped to at least 1 so the nextInt bound below stays positive.
        int inc = Math.max(1, data.consoleIncrement());
        // With no player, a fresh random source is used.
        RandomSource random = player != null ? player.getRandom() : RandomSource.create();
        ServerLevel level = server.getLevel(data.destinationDimension());
        // When the dimension isn't loaded, Y falls back to the range -64 to 319.
        int minY = level != null ? level.getMinBuildHeight() : -64;
        int maxY = level != null ? level.getMaxBuildHeight() - 1 : 319;
        BlockPos current = data.destinationPos();
        // Each axis moves uniformly within plus or minus inc; with inc 10, nextInt(21) gives 0 to
        // 20, minus 10 gives -10 to 10. Only Y is clamped to the build range.
        int x = current.getX() + random.nextInt(inc * 2 + 1) - inc;
        int y = Math.max(minY, Math.min(maxY, current.getY() + random.nextInt(inc * 2 + 1) - inc));
        int z = current.getZ() + random.nextInt(inc * 2 + 1) - inc;
        BlockPos pos = new BlockPos(x, y, z);
        // Only the position changes; facing, diagonal and step values are passed back unchanged.
        data.setPilotDestination(data.destinationDimension(), pos, data.destinationFacing(),
                data.destinationDiagonal(), data.destinationPerpStep(), data.destinationDepthStep());
        ConsoleControlHandler.say(player, Component.translatable(
                "gallifreys_legacy.console.control.randomiser.set", Component.literal(pos.toShortString())), true);
        return true;
    }

    private static boolean toggleStasis(MinecraftServer server, @Nullable ServerPlayer player,
                                        TardisData data, ConsoleClick click) {
        // The click type decides the state: click.right() turns stasis on, otherwise off.
        boolean on = click.right();
        data.setStasis(on);
        // Stasis is still switched on here; a negative chrono destination tick only changes the
        // message.
        if (on && data.chronoDestinationTick() < 0L) {
            ConsoleControlHandler.say(player,
                    Component.translatable("gallifreys_legacy.console.control.stasis.need_time"), true);
        } else {
            ConsoleControlHandler.say(player, Component.translatable(
                    on ? "gallifreys_legacy.console.control.stasis.on"
                            : "gallifreys_legacy.console.control.stasis.off"), true);
        }
        return true;
    }

    private static boolean toggleDrift(MinecraftServer server, @Nullable ServerPlayer player,
                                       TardisData data, ConsoleClick click) {
        boolean on = click.right();
        // Applied through TardisFlightApi rather than on the data object directly.
        TardisFlightApi.setAntiGrav(server, data.id(), on);
        ConsoleControlHandler.say(player, Component.translatable(
                "gallifreys_legacy.console.control.antigrav.state",
                Component.translatable(on ? "gallifreys_legacy.console.gui.on" : "gallifreys_legacy.console.gui.off")), true);
        return true;
    }

    private static boolean calmShake(MinecraftServer server, @Nullable ServerPlayer player,
                                     TardisData data, ConsoleClick click) {
        // At zero or below, only a message is sent; otherwise each use lowers the shake by one.
        if (data.danceShake() <= 0) {
            ConsoleControlHandler.say(player,
                    Component.translatable("gallifreys_legacy.console.control.tremulator.calm"), true);
            return true;
        }
        data.setDanceShake(data.danceShake() - 1);
        ConsoleControlHandler.say(player,
                Component.translatable("gallifreys_legacy.console.control.tremulator.calmed"), true);
        return true;
    }

    private static boolean ventHeat(MinecraftServer server, @Nullable ServerPlayer player,
                                    TardisData data, ConsoleClick click) {
        if (data.thermoHeat() <= 0) {
            ConsoleControlHandler.say(player,
                    Component.translatable("gallifreys_legacy.console.control.thermo.cool"), true);
            return true;
        }
        // Heat drops by one per use; extinguish runs on the use that brings it to zero, e.g. heat
        // 1 goes to 0 and extinguishes, while heat already at 0 takes the earlier branch.
        data.setThermoHeat(data.thermoHeat() - 1);
        if (data.thermoHeat() <= 0) {
            DanceConsequences.extinguish(server, data);
        }
        ConsoleControlHandler.say(player,
                Component.translatable("gallifreys_legacy.console.control.thermo.vent"), true);
        return true;
    }

    private static boolean ack(MinecraftServer server, @Nullable ServerPlayer player,
                               TardisData data, ConsoleClick click) {
        ConsoleControlHandler.say(player,
                Component.translatable("gallifreys_legacy.console.control.wibbly"), true);
        return true;
    }

    @FunctionalInterface
    private interface Bound {
        boolean run(MinecraftServer server, @Nullable ServerPlayer player, TardisData data, ConsoleClick click);
    }
}
