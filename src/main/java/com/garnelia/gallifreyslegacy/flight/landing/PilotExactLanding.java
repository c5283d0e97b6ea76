/*
 * Rematerialises a TARDIS exterior at its stored pilot destination. rematerialize builds the pose
 * from TardisData through PilotFlightPose, records whether a gravity fall is pending, switches the
 * data to LANDING with an end time of now plus the land duration, then places the exterior block
 * and sets its block entity to phase 2 with the same end time. The other public methods delegate
 * to PilotFlightPose, and clearLandingIntent resets the fall flag that rematerialize sets. The
 * nested Pose record is deprecated in favour of PilotFlightPose.Pose.
 */
package com.garnelia.gallifreyslegacy.flight.landing;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.content.TardisFlightSounds;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.flight.TardisFlightManager;
import com.garnelia.gallifreyslegacy.model.TardisExteriorGridOffset;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.portal.TardisDoorSync;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Pilot landing: rematerialises the exterior at the pose from {@link PilotFlightPose}.
 */
public final class PilotExactLanding {
    /** @deprecated Use {@link PilotFlightPose.Pose}. */
    @Deprecated
    public record Pose(BlockPos doorCell, Direction facing, boolean diagonal, TardisExteriorGridOffset.Offset grid) {
    }

    private PilotExactLanding() {
    }

    public static PilotFlightPose.Pose resolvePose(TardisData data, ServerLevel level, BlockPos commandPos) {
        return PilotFlightPose.fromDestination(data, level, commandPos);
    }

    /** Delegates to {@link PilotFlightPose#needsGravityFall}. */
    public static boolean needsGravityFall(ServerLevel level, PilotFlightPose.Pose pose, ResourceLocation exteriorType) {
        return PilotFlightPose.needsGravityFall(level, pose, exteriorType);
    }

    public static void rematerialize(MinecraftServer server, TardisSavedData saved, TardisData data, long now) {
        // When the destination dimension is not loaded or no destination is stored, the method
        // returns before touching any flight state.
        ServerLevel level = server.getLevel(data.destinationDimension());
        BlockPos dest = data.destinationPos();
        if (level == null || dest == null) {
            return;
        }
        // Loading the destination chunk first lets the pose, fall and fluid checks read real
        // blocks.
        level.getChunkAt(dest);

        PilotFlightPose.Pose pose = PilotFlightPose.fromDestination(data, level, dest);
        ResourceLocation type = data.exteriorType();
        // The fall check runs before the exterior is placed, so it sees the terrain without the
        // exterior in it.
        boolean fallPending = PilotFlightPose.needsGravityFall(level, pose, type);
        data.setLandingGravityPending(fallPending);

        int land = TardisFlightSounds.landDurationTicks(data);
        data.setFlightState(TardisData.FlightState.LANDING);
        data.setVortexLimbo(false);
        data.setPendingHandbrake(false);
        // Departure time is kept and the end time becomes now plus the land duration, e.g. now
        // 1000 and land 60 give 1060, the same end passed to setPhase below.
        data.setFlightTiming(data.flightDeparture(), now + land);
        // Marking the saved data dirty makes the new flight state persist.
        saved.setDirty();
        TardisFlightManager.syncInteriorImmersion(server, data);

        // Snow under the footprint is normalised before placement so the exterior is set onto the
        // adjusted ground.
        TardisExteriorShapes.normalizeSnowUnderFootprint(
                level, pose.doorCell(), pose.facing(), pose.diagonal(), type, pose.grid());

        // The fluid is read before setBlock replaces the cell, so the waterlogged and lavalogged
        // flags mirror what was there.
        FluidState fluid = level.getFluidState(pose.doorCell());
        BlockState state = ModBlocks.TARDIS_EXTERIOR.get().defaultBlockState()
                .setValue(TardisExteriorBlock.FACING, pose.facing())
                .setValue(TardisExteriorBlock.DIAGONAL, pose.diagonal())
                .setValue(TardisExteriorBlock.PERP_HALF, pose.grid().perpStep())
                .setValue(TardisExteriorBlock.DEPTH_HALF, pose.grid().depthStep())
                .setValue(TardisExteriorBlock.WATERLOGGED, fluid.is(FluidTags.WATER))
                .setValue(TardisExteriorBlock.LAVALOGGED, fluid.is(FluidTags.LAVA));
        // The exterior's door flags are copied from the interior door so both sides start in the
        // same state.
        state = TardisDoorSync.applyDoorFlags(state, TardisDoorSync.readInteriorDoorFlags(server, data));

        // Flag 1 only notifies neighbours; when no exterior block entity is found below, the
        // client update is sent separately with flag 3.
        level.setBlock(pose.doorCell(), state, 1);
        data.setExteriorLocation(level.dimension(), pose.doorCell(), pose.facing().get2DDataValue(), pose.diagonal());

        // With a block entity, it receives the id, exterior type, the above-rest flag matching
        // fallPending, and phase 2 ending at now plus land over land ticks.
        if (level.getBlockEntity(pose.doorCell()) instanceof TardisExteriorBlockEntity be) {
            be.setTardisId(data.id());
            be.applySyncedExteriorType(type);
            be.setMaterializedAboveRest(fallPending);
            be.setPhase(2, now + land, land);
            TardisFlightManager.keepChunkTicking(level, pose.doorCell());
            be.onRematerialized(level);
        } else {
            // Without an exterior block entity, proxies are placed directly and clients are sent
            // the block change.
            TardisFlightManager.keepChunkTicking(level, pose.doorCell());
            TardisDoorProxyBlock.placeProxies(level, pose.doorCell(), pose.facing(), pose.diagonal(), type);
            level.sendBlockUpdated(pose.doorCell(), state, state, 3);
        }

        TardisFlightSounds.playLand(server, data, level, pose.doorCell());
        TardisMod.LOGGER.info("TARDIS {} pilot rematerialise at {} facing {} fall={}.",
                data.id(), pose.doorCell(), pose.facing(), fallPending);
    }

    /** Delegates to {@link PilotFlightPose#touchdownPlacement}. */
    public static TardisExteriorGridOffset.ResolvedPlacement touchdownPlacement(
            ServerLevel level,
            BlockPos pinnedDoorCell,
            int facing2D,
            boolean diagonal,
            TardisExteriorGridOffset.Offset grid,
            ResourceLocation type,
            double feetX, double feetY, double feetZ) {
        return PilotFlightPose.touchdownPlacement(level, pinnedDoorCell, facing2D, diagonal, grid, type, feetX, feetY, feetZ);
    }

    /**
     * Clears the landing fall flag that rematerialize set.
     */
    public static void clearLandingIntent(TardisData data) {
        data.clearLandingGravityPending();
    }
}
