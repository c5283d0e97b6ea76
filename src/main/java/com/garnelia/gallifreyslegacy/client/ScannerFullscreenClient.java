package com.garnelia.gallifreyslegacy.client;

import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.jetbrains.annotations.Nullable;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;
import qouteall.q_misc_util.my_util.DQuaternion;

/**
 * Shows the looked-at scanner portal's view fullscreen by pinning a private,
 * client-only cover portal just in front of the player's eye. The cover's
 * destination is the eye transformed through the scanner portal, so looking
 * through it shows the scanner view.
 */
public final class ScannerFullscreenClient {
  private ScannerFullscreenClient() {
  }

  /** Reserved entity id for the private cover portal. */
  private static final int COVER_ID = -1196181075;

  /** Distance from the eye to the cover plane along the view direction. */
  private static final double EYE_GAP = 0.45;
  /** Side length of the square cover plane. */
  private static final double COVER = 8.0;

  private static boolean open;
  @Nullable
  private static Portal source;
  @Nullable
  private static Portal cover;
  /**
   * Bit mask of movement keys held when opened; a bit drops out once its key is released.
   */
  private static int latched;

  public static boolean isOpen() {
    return open;
  }

  @Nullable
  public static Portal sourcePortal() {
    // Null when closed or when the source entity has been removed, even if a reference is still
    // stored.
    return open && source != null && !source.isRemoved() ? source : null;
  }

  /** Opens on the looked-at scanner portal, or closes if already open. */
  public static void toggle(Minecraft mc) {
    if (open) {
      close();
      return;
    }
    LocalPlayer player = mc.player;
    ClientLevel level = mc.level;
    if (player == null || level == null) {
      return;
    }
    Portal found = findSource(level, player);
    if (found == null) {
      return;
    }
    source = found;
    open = true;
    latched = moveBits(mc);
    // Forced so the cover, pinned in front of the eye, fills the view.
    mc.options.setCameraType(CameraType.FIRST_PERSON);
  }

  public static void close() {
    open = false;
    source = null;
    latched = 0;
    discardCover();
  }

  /**
   * True when a movement key is down that was not already held at the last
   * check (keys held when opening are ignored until released).
   */
  public static boolean freshMove(Minecraft mc) {
    if (!open) {
      return false;
    }
    int now = moveBits(mc);
    // Only keys not latched count. Example: latched 0b0001 (forward held at open), now 0b0101
    // gives fresh 0b0100.
    int fresh = now & ~latched;
    // Released keys leave the latch, so pressing them again later counts as fresh. Example: now
    // 0b0100 makes latched 0.
    latched &= now;
    return fresh != 0;
  }

  /** Pins the cover in front of the eye; closes when level or player is gone. */
  public static void place(ViewportEvent.ComputeCameraAngles event) {
    // Skipped during nested portal render passes so they do not reposition the cover.
    if (!open || PortalRendering.isRendering()) {
      return;
    }
    Minecraft mc = Minecraft.getInstance();
    if (!(mc.level instanceof ClientLevel level) || mc.player == null) {
      close();
      return;
    }
    // Nothing else may switch to third person while this is open.
    if (mc.options.getCameraType() != CameraType.FIRST_PERSON) {
      mc.options.setCameraType(CameraType.FIRST_PERSON);
    }

    // May leave source null; stick then returns without updating the cover.
    if (source == null || source.isRemoved() || source.level() != level) {
      source = findSource(level, mc.player);
    }

    Vec3 eye = event.getCamera().getPosition();
    // Skip when the camera is far from the player's own eye.
    if (!nearPlayer(mc.player, eye)) {
      return;
    }
    Vec3 view = mc.player.getViewVector(1.0F);
    // A zero view vector falls back to the event's pitch and yaw.
    if (view.lengthSqr() < 1.0E-8) {
      view = Vec3.directionFromRotation(event.getPitch(), event.getYaw());
    }
    if (view.lengthSqr() < 1.0E-8) {
      discardCover();
      return;
    }
    view = view.normalize();
    stick(level, eye, view);
  }

  /** Pins the cover in front of the given eye position, if a usable source exists. */
  public static void sync(Vec3 eye) {
    if (!open || eye == null || PortalRendering.isRendering()) {
      return;
    }
    Minecraft mc = Minecraft.getInstance();
    if (!(mc.level instanceof ClientLevel level) || mc.player == null) {
      return;
    }
    if (!nearPlayer(mc.player, eye)) {
      return;
    }
    if (source == null || source.isRemoved() || source.level() != level) {
      source = findSource(level, mc.player);
    }
    if (source == null
            || source.getDestDim() == null
            || source.getDestPos() == null) {
      return;
    }
    Vec3 view = mc.player.getViewVector(1.0F);
    if (view.lengthSqr() < 1.0E-8) {
      return;
    }
    view = view.normalize();
    stick(level, eye, view);
  }

  private static boolean nearPlayer(LocalPlayer player, Vec3 eye) {
    // Squared distance, so the camera must be within 2 blocks of the eye.
    return eye.distanceToSqr(player.getEyePosition()) < 4.0;
  }

  /**
   * Places the cover facing the eye and points its destination at the eye as
   * seen through the source portal, mirroring the source's scale and rotation.
   */
  private static void stick(ClientLevel level, Vec3 eye, Vec3 view) {
    Vec3 normal = view.scale(-1).normalize();
    // When looking straight up or down this cross product is zero, so the x axis is used instead.
    Vec3 right = normal.cross(new Vec3(0, 1, 0));
    if (right.lengthSqr() < 1.0E-8) {
      right = new Vec3(1, 0, 0);
    }
    right = right.normalize();
    Vec3 up = normal.cross(right).normalize();
    Vec3 pos = eye.add(view.scale(EYE_GAP));

    Portal plane = source == null ? null : ensureCover(level, pos, right, up);
    if (plane == null || source == null) {
      return;
    }
    plane.setPos(pos.x, pos.y, pos.z);
    // Previous position equals current so interpolation does not drag the cover across frames.
    plane.xo = pos.x;
    plane.yo = pos.y;
    plane.zo = pos.z;
    plane.setOriginPos(pos);
    plane.setOrientationAndSize(right, up, COVER, COVER);
    Vec3 eyeOnSource = source.transformPoint(eye);
    Vec3 destOffset = source.transformLocalVec(normal.scale(EYE_GAP));
    plane.setDestinationDimension(source.getDestDim());
    // The cover sits EYE_GAP ahead of the eye, so its destination is the eye's mapped point moved
    // back by that gap as transformed by the source. The cover's view then starts where the eye
    // would be behind the source.
    plane.setDestination(eyeOnSource.subtract(destOffset));
    plane.setScaleTransformation(source.getScale());
    DQuaternion rotation = source.getRotation();
    // A null rotation resets the cover to no rotation.
    plane.setRotationTransformation(rotation != null ? rotation : DQuaternion.identity);
    stopDefaultAnimation(plane);
    plane.renderingMergable = false;
    plane.updateCache();
  }

  /** Bit mask of the movement keys currently held. */
  private static int moveBits(Minecraft mc) {
    Options kb = mc.options;
    int bits = 0;
    if (kb.keyUp.isDown()) bits |= 1;
    if (kb.keyDown.isDown()) bits |= 1 << 1;
    if (kb.keyLeft.isDown()) bits |= 1 << 2;
    if (kb.keyRight.isDown()) bits |= 1 << 3;
    if (kb.keyJump.isDown()) bits |= 1 << 4;
    if (kb.keySprint.isDown()) bits |= 1 << 5;
    if (kb.keyShift.isDown()) bits |= 1 << 6;
    return bits;
  }

  @Nullable
  private static Portal findSource(ClientLevel level, LocalPlayer player) {
    // Two blocks beyond the larger interaction range.
    double reach = Math.max(player.entityInteractionRange(), player.blockInteractionRange()) + 2.0;
    Entity hit = TardisPortalManager.findTardisPortalOnLookRay(level, player, reach);
    if (hit instanceof Portal portal && isScanner(portal)) {
      return portal;
    }
    Vec3 eye = player.getEyePosition();
    Vec3 view = player.getViewVector(1.0F);
    Portal best = null;
    double bestAlong = reach;
    // Fallback when the look ray hits no scanner: a scanner within 8 blocks of the player
    // qualifies if its centre is at least 0.2 ahead, no farther than reach, and within 1.5 blocks
    // of the view ray. The nearest along the ray wins.
    for (Portal portal : level.getEntitiesOfClass(Portal.class, player.getBoundingBox().inflate(8))) {
      if (!isScanner(portal)) {
        continue;
      }
      Vec3 rel = portal.position().subtract(eye);
      double along = rel.dot(view);
      if (along < 0.2 || along > bestAlong) {
        continue;
      }
      if (rel.subtract(view.scale(along)).lengthSqr() > 1.5 * 1.5) {
        continue;
      }
      bestAlong = along;
      best = portal;
    }
    return best;
  }

  private static boolean isScanner(Portal portal) {
    String tag = TardisPortalManager.portalTagOf(portal);
    // Null tags never match.
    return tag != null && tag.contains(":scanner:");
  }

  @Nullable
  private static Portal ensureCover(ClientLevel level, Vec3 pos, Vec3 right, Vec3 up) {
    if (cover != null && !cover.isRemoved() && cover.level() == level) {
      return cover;
    }
    discardCover();
    // Any other entity still holding COVER_ID is discarded so the new cover does not clash with
    // it.
    Entity stale = level.getEntity(COVER_ID);
    if (stale != null) {
      stale.discard();
    }
    Portal plane = new Portal(Portal.ENTITY_TYPE, level);
    plane.setId(COVER_ID);
    plane.portalTag = "fullscreen-scanner";
    plane.setTeleportable(false);
    plane.noPhysics = true;
    plane.renderingMergable = false;
    plane.setPos(pos.x, pos.y, pos.z);
    plane.setOriginPos(pos);
    plane.setOrientationAndSize(right, up, COVER, COVER);
    // The box spans COVER in every direction so the cover is not culled while its 8-block plane
    // faces the eye.
    plane.setBoundingBox(new AABB(pos, pos).inflate(COVER));
    if (source != null && source.getDestDim() != null && source.getDestPos() != null) {
      plane.setDestinationDimension(source.getDestDim());
      plane.setDestination(source.getDestPos());
    }
    stopDefaultAnimation(plane);
    level.addEntity(plane);
    cover = plane;
    return plane;
  }

  private static void stopDefaultAnimation(Portal portal) {
    if (portal.animation == null || portal.animation.defaultAnimation == null) {
      return;
    }
    portal.animation.defaultAnimation.durationTicks = 0;
    // Long.MAX_VALUE keeps the default animation disabled for good.
    portal.animation.defaultAnimation.setDisableUntil(Long.MAX_VALUE);
  }

  private static void discardCover() {
    if (cover != null) {
      cover.discard();
      cover = null;
    }
  }
}
