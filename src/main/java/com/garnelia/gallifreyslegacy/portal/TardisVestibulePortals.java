/*
 * Builds the two portal pairs of a vestibule TARDIS. linkEntry joins the outside doorway to the
 * porch, and linkVestibule joins the porch's tucked back opening to the console-room door inside
 * the same interior dimension. Both methods return quietly unless the data's tucked exterior
 * position holds a block entity flagged as vestibule. For each side they work out a facing, center
 * and area from portal profiles, then create two one-way portals. Each portal targets the other's
 * center and turns by the yaw difference between the two planes. Every portal goes through spawn
 * under a shared tag, and any Throwable is logged rather than passed to the caller.
 */
package com.garnelia.gallifreyslegacy.portal;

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

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/** Entry portal (exterior ↔ porch) and porch ↔ console portal for vestibule TARDIS. */
final class TardisVestibulePortals {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private TardisVestibulePortals() {
    }

    /**
     * extPos, extFacing and extDiagonal describe the placed exterior. They are overwritten when a
     * piloted shell for this TARDIS is found. trigger may be null and is used only to set up
     * doorway chunk loaders.
     */
    static void linkEntry(ServerLevel exterior, BlockPos extPos, Direction extFacing, boolean extDiagonal,
                          ServerLevel interior, TardisData data, @Nullable ServerPlayer trigger) {
        // A null porch position, or a block entity there that is not a vestibule, means there is
        // no porch, so nothing is spawned.
        BlockPos porchPos = data.tuckedExteriorPos();
        if (porchPos == null
                || !(interior.getBlockEntity(porchPos) instanceof TardisExteriorBlockEntity porch
                && porch.isVestibule())) {
            return;
        }
        try {
            // The porch uses the same opening as the exterior.
            TardisPortalManager.PortalProfile opening = TardisShellPortal.exteriorPortalProfile(data.exteriorType());
            BlockState porchState = interior.getBlockState(porchPos);
            // getValue throws if the state lacks FACING, and the catch below then logs it.
            Direction porchFacing = porchState.getValue(TardisExteriorBlock.FACING);
            TardisPortalManager.PortalProfile porchOpening = opening;

            // Seam/grid source: live piloted shell, otherwise the placed exterior block.
            BlockState extState = exterior.getBlockState(extPos);
            net.minecraft.world.phys.Vec3 exteriorGridShift;
            double extLift;
            // When a piloted shell with this id exists in the exterior level, its door position,
            // facing, diagonal flag, rest lift and grid shift replace the caller's values and the
            // placed block is ignored.
            TardisPilotedExteriorEntity piloted = RealWorldFlight.find(exterior, data.id());
            if (piloted != null) {
                // from2DDataValue turns the shell's horizontal index into a Direction.
                extFacing = Direction.from2DDataValue(piloted.getFacing());
                extDiagonal = piloted.isDiagonal();
                extPos = piloted.fallDoorPos();
                extLift = piloted.fallRestLift();
                exteriorGridShift = piloted.gridShiftWorld();
            } else if (extState.getBlock() instanceof TardisExteriorBlock) {
                // The lift comes from the exterior block entity's render lift, or 0.0 when no such
                // block entity is present.
                extLift = exterior.getBlockEntity(extPos) instanceof TardisExteriorBlockEntity extBe
                        ? extBe.renderLift() : 0.0;
                // Carry the seam with the exterior block's grid shift.
                exteriorGridShift = TardisExteriorBlock.gridOffset(extState).world(extFacing, extDiagonal);
            } else {
                // With neither a piloted shell nor an exterior block at extPos there is nothing to
                // anchor, so neither side of the pair is created.
                return;
            }
            // Rotate the opening's model normal to the exterior's facing.
            Direction exteriorPortalFacing = TardisPortalManager.Bridge.rotateModelDirection(opening.modelNormal(), extFacing);
            // Diagonal shells add 45 degrees to the rotated normal's yaw. For example, a normal
            // yaw of 0 on a diagonal shell gives 45.
            float extPortalYaw = exteriorPortalFacing.toYRot()
                    + (extDiagonal ? 45.0F : 0.0F);
            // Calculate the porch plane's shared inward yaw once; both sides use it.
            Direction porchOutward = TardisPortalManager.Bridge.rotateModelDirection(porchOpening.modelNormal(), porchFacing);
            // The porch portal faces inward, opposite its model normal, so entering it from the
            // interior leads outward.
            Direction porchInward = porchOutward.getOpposite();
            float porchInwardYaw = porchInward.toYRot();
            // Each portal's destination is the other side's center.
            net.minecraft.world.phys.Vec3 worldCenter =
                    TardisPortalManager.Bridge.portalCenter(extPos, extFacing, extDiagonal, opening, exteriorGridShift)
                            .add(0.0, -extLift, 0.0);
            // The exterior center is lowered by extLift to follow the shell's rest lift. The porch
            // center uses neither a grid shift nor a lift.
            net.minecraft.world.phys.Vec3 porchCenter =
                    TardisPortalManager.Bridge.portalCenter(porchPos, porchFacing, porchOpening);
            // Map the exterior's portal yaw to match the porch entrance.
            Object worldToPorch = TardisPortalManager.Bridge.yawQuaternion(
                    TardisPortalManager.Bridge.yawRotationBetween(extPortalYaw, porchInwardYaw));
            // The two rotations run in opposite directions: worldToPorch turns extPortalYaw onto
            // porchInwardYaw, and porchToWorld turns it back. For example, one goes from 45 to 180
            // and the other from 180 to 45.
            Object porchToWorld = TardisPortalManager.Bridge.yawQuaternion(
                    TardisPortalManager.Bridge.yawRotationBetween(porchInwardYaw, extPortalYaw));
            // Both sides share one entry tag derived from the TARDIS id, so they are configured
            // and registered together.
            String tag = TardisPortalManager.Bridge.portalEntryTag(data.id());

            // Create the exterior side of the opening
            Object worldPortal = extDiagonal
                    ? TardisPortalManager.Bridge.createDiagonalPortal(exterior, interior.dimension(),
                            extPortalYaw, opening, worldCenter, porchCenter, worldToPorch)
                    : TardisPortalManager.Bridge.createPortal(exterior, interior.dimension(), exteriorPortalFacing,
                            TardisPortalManager.Bridge.portalArea(extPos, extFacing, exteriorPortalFacing, opening, exteriorGridShift)
                                    .move(0.0, -extLift, 0.0), porchCenter, worldToPorch);
            // A diagonal exterior's plane is not axis-aligned, so it is built from yaw and center.
            // A straight one uses an AABB lowered by the same extLift as the center. The exterior
            // side is spawned non-interactable.
            spawn(exterior, worldPortal, tag, false);

            // Mirror the destination world opening onto the porch's inward plane.
            AABB porchArea = TardisPortalManager.Bridge.portalArea(porchPos, porchFacing, porchInward, porchOpening);
            // The porch portal lives in the interior, targets the exterior dimension at
            // worldCenter, and is the only entry portal spawned interactable.
            Object porchPortal = TardisPortalManager.Bridge.createPortal(interior, exterior.dimension(), porchInward,
                    porchArea, worldCenter, porchToWorld);
            spawn(interior, porchPortal, tag, true);

            // Chunk loaders are set up only when a player triggered the link.
            if (trigger != null) {
                TardisPortalManager.ensureDoorwayChunkLoaders(trigger, data);
            }
            // Chunk pinning, the world-state sync and the chronology notification run only after
            // both portals spawned, because an exception jumps straight to the catch.
            TardisPortalManager.pinDoorwayChunks(exterior.getServer(), data);
            ImmersivePortalsIntegration.syncWorldStateToInteriorPlayers(exterior.getServer(), exterior, interior.dimension());
            ChronologyEngine.onExteriorDoorsOpened(exterior.getServer(), data.id());
        } catch (Throwable t) {
            TardisMod.LOGGER.error("Failed to spawn TARDIS entry portal", t);
        }
    }

    /**
     * Builds the pair linking the porch's back opening and the console door, both within the
     * interior dimension. It needs both the porch and the door position.
     */
    static void linkVestibule(ServerLevel interior, TardisData data) {
        BlockPos porchPos = data.tuckedExteriorPos();
        BlockPos doorPos = data.interiorDoorPos();
        if (porchPos == null || doorPos == null) {
            return;
        }
        if (!(interior.getBlockEntity(porchPos) instanceof TardisExteriorBlockEntity porch
                && porch.isVestibule())) {
            return;
        }
        try {
            // Anchor the porch portal on the exterior's tucked opening.
            TardisPortalManager.PortalProfile back = TardisShellPortal.tuckedProfile(data.exteriorType());
            BlockState porchState = interior.getBlockState(porchPos);
            Direction porchFacing = porchState.getValue(TardisExteriorBlock.FACING);
            // The back opening uses the tucked profile rather than the exterior opening. Its model
            // normal, rotated by the porch facing, is the back portal's facing.
            Direction backFacing = TardisPortalManager.Bridge.rotateModelDirection(back.modelNormal(), porchFacing);
            net.minecraft.world.phys.Vec3 backCenter =
                    TardisPortalManager.Bridge.portalCenter(porchPos, porchFacing, back);

            // The console opening comes from the interior door's baked frame aperture.
            Direction interiorFacing = data.interiorDoorFacing();
            // The stored alignment is the default. A live interior door block entity overrides it,
            // and the result picks the composed interior geo variant.
            int doorAlign = data.interiorDoorAlign();
            if (interior.getBlockEntity(doorPos) instanceof TardisInteriorDoorBlockEntity doorBe) {
                doorAlign = doorBe.doorAlign();
            }
            net.minecraft.resources.ResourceLocation interiorGeo =
                    TardisDoorsGeoComposer.interiorVariantId(
                            TardisInteriorDoorBlock.geoType(), data.exteriorType(), doorAlign);
            // The cabin normal comes from the composed geo's profile and is then rotated by the
            // stored interior door facing.
            Direction cabinModelNormal = TardisPortalManager.geoProfilePublic(interiorGeo).modelNormal();
            Direction cabinFacing = TardisPortalManager.Bridge.rotateModelDirection(cabinModelNormal, interiorFacing);
            // Rest lift of the interior door, applied to the cabin portal.
            double intLift = TardisExteriorShapes.interiorDoorRestLift(interior, doorPos, interiorFacing, interiorGeo);
            TardisDoorsGeoComposer.FrameAperture hole = TardisDoorsGeoComposer.interiorFrameAperture(data.exteriorType(), doorAlign);
            // Without a baked aperture there is no frame opening to size the portal from, so the
            // method logs an error and spawns nothing.
            if (hole == null) {
                TardisMod.LOGGER.error("TARDIS {} has no baked interior frame opening; vestibule portal not spawned", data.id());
                return;
            }

            // The console aperture is derived from the frame hole and the back opening's size, and
            // the scale compares the two openings.
            TardisDoorsGeoComposer.FrameAperture console = TardisDoorsGeoComposer.consolePortalAperture(hole, back.width(), back.height());
            double cabinToPorchScale = TardisDoorsGeoComposer.consoleToPorchScale(back.width(), back.height(), console.width(), console.height());
            // A zero scale would make the inverse infinite, so 1.0 is used instead. For example, a
            // scale of 0.5 gives porchToCabinScale 2.0.
            double porchToCabinScale = cabinToPorchScale == 0.0 ? 1.0 : 1.0 / cabinToPorchScale;
            // Size, offsets and normal come from the console aperture and cabin model. The last
            // four values are half-width and offsetX plus or minus a quarter width. For example,
            // width 2 and offsetX 0 give 1.0, 0.5, 1.0 and -0.5.
            TardisPortalManager.PortalProfile onFrame = new TardisPortalManager.PortalProfile(
                    console.width(), console.height(), console.offsetX(), console.offsetY(), console.offsetZ(),
                    cabinModelNormal, console.width() / 2.0,
                    console.offsetX() + console.width() / 4.0,
                    console.width() / 2.0,
                    console.offsetX() - console.width() / 4.0);
            // Center and area are both lowered by the interior door's rest lift so the portal sits
            // on the rendered frame.
            net.minecraft.world.phys.Vec3 cabinCenter =
                    TardisPortalManager.Bridge.portalCenter(doorPos, interiorFacing, onFrame).add(0.0, -intLift, 0.0);
            AABB cabinArea = TardisPortalManager.Bridge.portalArea(doorPos, interiorFacing, cabinFacing, onFrame)
                    .move(0.0, -intLift, 0.0);

            float backYaw = backFacing.toYRot();
            float cabinYaw = cabinFacing.toYRot();
            // These are the inverse pair: cabinYaw to backYaw for the cabin portal, and back again
            // for the back portal.
            Object cabinToBack = TardisPortalManager.Bridge.yawQuaternion(
                    TardisPortalManager.Bridge.yawRotationBetween(cabinYaw, backYaw));
            Object backToCabin = TardisPortalManager.Bridge.yawQuaternion(
                    TardisPortalManager.Bridge.yawRotationBetween(backYaw, cabinYaw));
            String tag = TardisPortalManager.Bridge.portalVestibuleTag(data.id());

            TardisMod.LOGGER.info(
                    "Vestibule portal {}: porch {}x{} at {}, console {}x{} at {} (scale {})",
                    data.id(), back.width(), back.height(), backCenter,
                    console.width(), console.height(), cabinCenter, cabinToPorchScale);

            // The cabin portal scales by cabinToPorchScale and the back portal by its inverse.
            // With a nonzero scale, going through and back multiplies size by 1.
            Object cabinPortal = TardisPortalManager.Bridge.createPortal(interior, interior.dimension(), cabinFacing,
                    cabinArea, backCenter, cabinToBack, cabinToPorchScale);
            spawn(interior, cabinPortal, tag, false);

            AABB backArea = TardisPortalManager.Bridge.portalArea(porchPos, porchFacing, backFacing, back);
            Object backPortal = TardisPortalManager.Bridge.createPortal(interior, interior.dimension(), backFacing,
                    backArea, cabinCenter, backToCabin, porchToCabinScale);
            // Both vestibule portals are non-interactable and share the vestibule tag.
            spawn(interior, backPortal, tag, false);
            TardisPortalManager.pinDoorwayChunks(interior.getServer(), data);
        } catch (Throwable t) {
            TardisMod.LOGGER.error("Failed to spawn TARDIS vestibule portal", t);
        }
    }

    /**
     * The portal is configured before it enters the level, then registered under its tag and
     * reloaded. The cast fails if the bridge object is not an Entity, and checked exceptions
     * propagate to the callers' catch blocks.
     */
    private static void spawn(ServerLevel level, Object portal, String tag, boolean interactable) throws Exception {
        TardisPortalManager.Bridge.configurePortal(portal, tag, interactable);
        level.addFreshEntity((net.minecraft.world.entity.Entity) portal);
        TardisPortalManager.Bridge.registerPortal(level.dimension(), tag, portal);
        TardisPortalManager.Bridge.reloadPortal(portal);
    }
}
