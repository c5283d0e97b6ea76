/*
 * Spawns the pair of linked portals for one door leaf of a TARDIS: one on the exterior shell and
 * one on the interior door, each sending viewers to the other's center. TardisPortalManager.Bridge
 * supplies the geometry. It combines leaf profiles, model normals rotated to world facings, lift
 * offsets and grid shifts into portal centers, areas and yaw rotations. A piloted exterior entity,
 * when found, replaces the placed block as the exterior source. After both portals are spawned and
 * registered under one tag, doorway chunks are pinned and the linked dimensions are synced. Any
 * Throwable is logged and not rethrown.
 */
package com.garnelia.gallifreyslegacy.portal;

import static com.garnelia.gallifreyslegacy.portal.TardisPortalManager.ensureDoorwayChunkLoaders;
import static com.garnelia.gallifreyslegacy.portal.TardisPortalManager.pinDoorwayChunks;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.chronology.ChronologyEngine;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.entity.TardisPilotedExteriorEntity;
import com.garnelia.gallifreyslegacy.flight.RealWorldFlight;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;
import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager.Bridge;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager.DoorLeaf;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager.PortalProfile;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager.ProfilePair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class TardisMainPortal {

    private TardisMainPortal() {}

    /**
     * The passed extPos, extFacing and extDiagonal are only used when no piloted exterior entity
     * is found. With a null trigger, no player-bound chunk loaders are set up.
     */
    static void linkDoorLeaf(
            ServerLevel exterior,
            BlockPos extPos,
            Direction extFacing,
            boolean extDiagonal,
            ServerLevel interior,
            TardisData data,
            DoorLeaf leaf,
            @Nullable ServerPlayer trigger) {
        try {
            ProfilePair profiles = Bridge.resolveProfiles(data, interior);
            // Exterior and interior both take the profile for the same leaf side, so the pair
            // describes one leaf.
            PortalProfile extLeafProfile = profiles.exterior().leafProfile(leaf.isLeftBone());
            PortalProfile intLeafProfile = profiles.interior().leafProfile(leaf.isLeftBone());
            BlockState extState = exterior.getBlockState(extPos);
            double extLift;
            Vec3 exteriorGridShift;
            TardisPilotedExteriorEntity piloted = RealWorldFlight.find(exterior, data.id());
            // A piloted exterior entity's facing, door position, lift and grid shift replace the
            // block-based values, so the portal follows the entity rather than extState.
            if (piloted != null) {
                extFacing = Direction.from2DDataValue(piloted.getFacing());
                extDiagonal = piloted.isDiagonal();
                extPos = piloted.fallDoorPos();
                extLift = piloted.fallRestLift();
                exteriorGridShift = piloted.gridShiftWorld();
            } else {
                // Without a piloted entity the exterior block must be present; otherwise the
                // method returns with no portal and no log.
                if (!(extState.getBlock() instanceof TardisExteriorBlock)) {
                    return;
                }
                // Prefers the block entity's render lift; the computed rest lift is only the
                // fallback when no exterior block entity is at extPos.
                extLift = exterior.getBlockEntity(extPos) instanceof TardisExteriorBlockEntity extBe
                        ? extBe.renderLift()
                        : TardisExteriorShapes.restLift(
                                exterior,
                                extPos,
                                extState.getValue(TardisExteriorBlock.FACING),
                                extState.getValue(TardisExteriorBlock.DIAGONAL),
                                data.exteriorType(),
                                TardisExteriorBlock.gridOffset(extState));
                // The block's grid offset becomes a world-space shift using the facing and
                // diagonal flag.
                exteriorGridShift = TardisExteriorBlock.gridOffset(extState).world(extFacing, extDiagonal);
            }
            Direction exteriorPortalFacing = Bridge.rotateModelDirection(profiles.exterior().modelNormal(), extFacing);
            // Diagonal exteriors add 45 degrees; for example, a portal facing SOUTH (yaw 0) on a
            // diagonal exterior gets yaw 45.
            float extPortalYaw = exteriorPortalFacing.toYRot() + (extDiagonal ? 45.0F : 0.0F);
            Direction interiorFacing = data.interiorDoorFacing();
            int doorAlign = data.interiorDoorAlign();
            // The door block entity's alignment overrides the stored one; it selects the interior
            // geometry variant and thus the interior portal's placement.
            if (interior.getBlockEntity(data.interiorDoorPos()) instanceof TardisInteriorDoorBlockEntity intDoorBe) {
                doorAlign = intDoorBe.doorAlign();
            }
            ResourceLocation interiorGeo = TardisDoorsGeoComposer.interiorVariantId(
                    TardisInteriorDoorBlock.geoType(), data.exteriorType(), doorAlign);
            Direction interiorPortalFacing = Bridge.rotateModelDirection(profiles.interior().modelNormal(), interiorFacing);
            double intLift = TardisExteriorShapes.interiorDoorRestLift(
                    interior,
                    data.interiorDoorPos(),
                    interiorFacing,
                    interiorGeo);
            // Where viewers entering through the exterior portal arrive.
            Vec3 interiorDest = Bridge.interiorPortalCenter(
                    data.interiorDoorPos(),
                    interiorFacing,
                    interiorPortalFacing,
                    interiorGeo,
                    intLeafProfile,
                    intLift);
            // Target of the interior portal, lowered by extLift exactly like the exterior portal's
            // own center computed next.
            Vec3 exteriorDest =
                    Bridge.portalCenter(extPos, extFacing, extDiagonal, extLeafProfile, exteriorGridShift)
                            .add(0.0, -extLift, 0.0);
            Vec3 exteriorPortalCenter =
                    Bridge.portalCenter(extPos, extFacing, extDiagonal, extLeafProfile, exteriorGridShift)
                            .add(0.0, -extLift, 0.0);
            float intYaw = interiorPortalFacing.toYRot();
            // Each rotation turns one portal's yaw onto the other's, with the arguments swapped
            // for the return side. For example, exterior yaw 45 and interior yaw 180 (NORTH) give
            // the turns from 45 to 180 and from 180 to 45.
            Object exteriorRotation = Bridge.yawQuaternion(Bridge.yawRotationBetween(extPortalYaw, intYaw));
            Object interiorRotation = Bridge.yawQuaternion(Bridge.yawRotationBetween(intYaw, extPortalYaw));

            // Both portals share this tag, built from the TARDIS id and leaf, so they are
            // registered and found as one pair.
            String tag = Bridge.portalLeafTag(data.id(), leaf);
            // Diagonal exteriors get a yawed portal built from center and yaw. Axis-aligned ones
            // use a box area moved down by extLift to match the center.
            Object exteriorPortal = extDiagonal
                    ? Bridge.createDiagonalPortal(
                            exterior,
                            interior.dimension(),
                            extPortalYaw,
                            extLeafProfile,
                            exteriorPortalCenter,
                            interiorDest,
                            exteriorRotation)
                    : Bridge.createPortal(
                            exterior,
                            interior.dimension(),
                            exteriorPortalFacing,
                            Bridge.portalArea(extPos, extFacing, exteriorPortalFacing, extLeafProfile, exteriorGridShift)
                                    .move(0.0, -extLift, 0.0),
                            interiorDest,
                            exteriorRotation);
            // The portal is configured with the tag, spawned into the exterior level, registered
            // under its dimension and then reloaded; the interior side repeats the same steps.
            Bridge.configurePortal(exteriorPortal, tag);
            exterior.addFreshEntity((Entity) exteriorPortal);
            Bridge.registerPortal(exterior.dimension(), tag, exteriorPortal);
            Bridge.reloadPortal(exteriorPortal);

            AABB interiorPortalArea = Bridge.interiorPortalArea(
                    data.interiorDoorPos(),
                    interiorFacing,
                    interiorPortalFacing,
                    interiorGeo,
                    intLeafProfile,
                    intLift);
            // The interior portal faces its rotated model normal and sends viewers to exteriorDest
            // in the exterior dimension.
            Object interiorPortal = Bridge.createPortal(
                    interior,
                    exterior.dimension(),
                    interiorPortalFacing,
                    interiorPortalArea,
                    exteriorDest,
                    interiorRotation);
            Bridge.configurePortal(interiorPortal, tag);
            interior.addFreshEntity((Entity) interiorPortal);
            Bridge.registerPortal(interior.dimension(), tag, interiorPortal);
            Bridge.reloadPortal(interiorPortal);

            // Player-bound chunk loaders are only set up when a player triggered the link, while
            // chunk pinning runs either way.
            if (trigger != null) {
                ensureDoorwayChunkLoaders(trigger, data);
            }
            pinDoorwayChunks(exterior.getServer(), data);
            ImmersivePortalsIntegration.syncWorldStateToInteriorPlayers(
                    exterior.getServer(), exterior, interior.dimension());
            ImmersivePortalsIntegration.syncDoorwayCrossPortalDimensions(
                    exterior.getServer(), data, trigger);
            // Chronology is notified only after both portals exist.
            ChronologyEngine.onExteriorDoorsOpened(
                    exterior.getServer(), data.id());
            TardisMod.LOGGER.debug(
                    "Linked TARDIS {} {} main leaf portals between {} and {}",
                    data.id(),
                    leaf,
                    exterior.dimension().location(),
                    interior.dimension().location());
        } catch (Throwable t) {
            // Catching Throwable stops any failure in portal creation from reaching the caller;
            // the log names the leaf but not the TARDIS id.
            TardisMod.LOGGER.error("Failed to spawn TARDIS {} main leaf portal", leaf, t);
        }
    }

}
