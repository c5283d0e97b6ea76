package com.garnelia.gallifreyslegacy.client.model;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisDoorPicker;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * GeckoLib model for the interior door block entity. Geometry and texture follow the block
 * entity's variant, while animations come from the shared exterior-door file.
 */
public class TardisInteriorDoorModel
    extends AbstractTardisHostGeoModel<TardisInteriorDoorBlockEntity> {

  private static final ResourceLocation ANIMATION =
      TardisMod.id("animations/shared/doors_exterior.animation.json");

  @Override
  public ResourceLocation getModelResource(TardisInteriorDoorBlockEntity be) {
    return be.geoVariant();
  }

  @Override
  public ResourceLocation getTextureResource(TardisInteriorDoorBlockEntity be) {
    return be.textureVariant();
  }

  @Override
  public ResourceLocation getAnimationResource(TardisInteriorDoorBlockEntity be) {
    return ANIMATION;
  }

  @Override
  public void setCustomAnimations(TardisInteriorDoorBlockEntity animatable, long instanceId,
      AnimationState<TardisInteriorDoorBlockEntity> animationState) {
    // The portal bone is hidden on every frame in this model.
    getBone("portal").ifPresent(bone -> bone.setHidden(true));

    // A tucked doorway hides both leaves and the "doors" group. The recess below still runs on the
    // hidden leaves.
    boolean tucked = animatable.isTuckedDoorway();
    getBone("door_left").ifPresent(bone -> bone.setHidden(tucked));
    getBone("door_right").ifPresent(bone -> bone.setHidden(tucked));
    getBone("doors").ifPresent(bone -> bone.setHidden(tucked));

    // Shift each leaf toward its host wall (-facing) in proportion to its recess factor; a
    // factor of 0 leaves the leaf at its rest pose. The panel half-depth comes from the geometry
    // composer in blocks and is converted to geo units (16 per block).
    double halfDepthGeo =
        TardisDoorsGeoComposer.interiorPanelHalfDepthBlocks(animatable.geoVariant())
            * 16.0;
    // A half-depth of zero or below means there is no recess to apply, so the leaves are not
    // touched.
    if (halfDepthGeo <= 1e-06) {
      return;
    }
    float partial = animationState.getPartialTick();
    applyLeafWallRecess(this, animatable, partial, true, "door_left",
        halfDepthGeo);
    applyLeafWallRecess(this, animatable, partial, false,
        "door_right", halfDepthGeo);
  }

  /**
   * Shifts one leaf toward its host wall (-facing) by {@code halfDepthGeo} times the block
   * entity's recess factor for the leaf's visual side, on top of the bone's initial snapshot.
   */
  private static void applyLeafWallRecess(TardisInteriorDoorModel model,
      TardisInteriorDoorBlockEntity be, float partialTick, boolean isLeftBone, String boneName,
      double halfDepthGeo) {
    // The leaf's visual side depends on DOOR_LAYOUT, so a left bone need not be the visual left
    // side.
    TardisDoorPicker.DoorSide visualSide =
        TardisDoorPicker.visualSideOfBone(isLeftBone, TardisInteriorDoorBlock.DOOR_LAYOUT);
    model.getBone(boneName).ifPresent(bone -> {
      float factor = be.interiorWallRecessForVisualSide(partialTick, visualSide);
      // A near-zero factor, or a state without FACING, puts the leaf back at its snapshot instead
      // of leaving the last offset in place.
      if (factor <= 0.0001f || !be.getBlockState().hasProperty(TardisInteriorDoorBlock.FACING)) {
        applyWallRecessOnBone(bone, 0.0f, 0.0f, 0.0f);
        return;
      }
      float[] off = wallRecessOffset(be, halfDepthGeo * factor);
      applyWallRecessOnBone(bone, off[0], off[1], off[2]);
    });
  }

  /** Sets {@code bone}'s translation to its initial snapshot plus the given offset. */
  private static void applyWallRecessOnBone(GeoBone bone, float dx, float dy, float dz) {
    BoneSnapshot snap = bone.getInitialSnapshot();
    // If a bone has no initial snapshot, its base is treated as the origin.
    float baseX = snap != null ? snap.getOffsetX() : 0.0f;
    float baseY = snap != null ? snap.getOffsetY() : 0.0f;
    float baseZ = snap != null ? snap.getOffsetZ() : 0.0f;
    bone.setPosX(baseX + dx);
    bone.setPosY(baseY + dy);
    bone.setPosZ(baseZ + dz);
  }

  /**
   * Converts a {@code shiftGeo}-geo-unit push toward this door's host wall (-facing) into the
   * bone's local translation by rotating it back by the facing's yaw.
   */
  private static float[] wallRecessOffset(TardisInteriorDoorBlockEntity be, double shiftGeo) {
    var state = be.getBlockState();
    Direction facing = state.getValue(TardisInteriorDoorBlock.FACING);
    Direction wall = facing.getOpposite();
    // Example: facing SOUTH (yaw 0) puts the wall to the NORTH with step z = -1, giving (0, 0,
    // -shift). Facing NORTH (yaw 180) gives step z = +1, which rotated by -180° is also (0, 0,
    // -shift). The push always lands on local -Z.
    double yawRad = Math.toRadians(-facing.toYRot());
    double wx = wall.getStepX() * shiftGeo;
    double wz = wall.getStepZ() * shiftGeo;
    float dx = (float) (wx * Math.cos(yawRad) - wz * Math.sin(yawRad));
    float dz = (float) (wx * Math.sin(yawRad) + wz * Math.cos(yawRad));
    // The recess is horizontal only, so y is always 0.
    return new float[] {dx, 0.0f, dz};
  }
}
