/*
 * Both public entry points forward to schedule, differing only in the target kind and the optional
 * biome filter, which only the biome path supplies. schedule resolves the target's dimension, runs
 * the safe-arrival search within the call, and reports its outcome to the player through
 * TardisCommands. The boolean says only whether a search ran: it is false when the locate result
 * has no position or its dimension is not loaded, and true otherwise, whatever the landing
 * outcome.
 */
package com.garnelia.gallifreyslegacy.flight;

import com.garnelia.gallifreyslegacy.command.TardisCommands;
import com.garnelia.gallifreyslegacy.flight.landing.SafeArrivalService;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.Nullable;

/**
 * Completes structure/biome landings for the TARDIS, then delivers the final result to a player.
 */
public final class TardisLocateScheduler {
    private TardisLocateScheduler() {
    }

    public static boolean scheduleStructureLanding(
        MinecraftServer server,
        UUID tardisId,
        ServerPlayer player,
        TardisTemporalLocator.LocateResult found,
        ResourceLocation exteriorType,
        int facing,
        boolean diagonal
    ) {
        return schedule(
            server,
            tardisId,
            player,
            found,
            TardisLandingSafety.LocateTargetKind.STRUCTURE,
            exteriorType,
            facing,
            diagonal,
            null
        );
    }

    /**
     * A null biomeFilter is passed through unchanged to the landing search.
     */
    public static boolean scheduleBiomeLanding(
        MinecraftServer server,
        UUID tardisId,
        ServerPlayer player,
        TardisTemporalLocator.LocateResult found,
        ResourceLocation exteriorType,
        int facing,
        boolean diagonal,
        @Nullable Predicate<Holder<Biome>> biomeFilter
    ) {
        return schedule(
            server,
            tardisId,
            player,
            found,
            TardisLandingSafety.LocateTargetKind.BIOME,
            exteriorType,
            facing,
            diagonal,
            biomeFilter
        );
    }

    private static boolean schedule(
        MinecraftServer server,
        UUID tardisId,
        ServerPlayer player,
        TardisTemporalLocator.LocateResult found,
        TardisLandingSafety.LocateTargetKind kind,
        ResourceLocation exteriorType,
        int facing,
        boolean diagonal,
        @Nullable Predicate<Holder<Biome>> biomeFilter
    ) {
        // Locate results built by notFound carry a null position, so they stop here without any
        // feedback to the player.
        if (found.pos() == null) {
            return false;
        }
        ServerLevel level = server.getLevel(found.dimension());
        if (level == null) {
            return false;
        }
        // Masking keeps the index in 0–3: 6 & 3 = 2 gives NORTH, and the unused value -1 & 3 = 3
        // gives EAST.
        Direction preferredFacing = Direction.from2DDataValue(facing & 3);
        var result = SafeArrivalService.completeLanding(
            level,
            found,
            exteriorType,
            preferredFacing,
            diagonal,
            kind,
            biomeFilter
        );
        // Feedback goes through the player's own command source, raised to permission level 2.
        CommandSourceStack feedback = player.createCommandSourceStack().withPermission(2);
        TardisCommands.deliverLocateResult(feedback, tardisId, result);
        return true;
    }
}
