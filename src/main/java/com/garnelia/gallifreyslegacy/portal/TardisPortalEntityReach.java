/*
 * Carries a player's look ray through a TARDIS portal into the destination world, follows it
 * through up to three further stacked portals, and finds the entity it reaches there. aim walks
 * the ray: it rejects the first portal if a non-door block stands in front of it, moves the hit
 * point and direction into destination space, then repeatedly resolves the next world with world()
 * and checks portalAhead, solidBefore and entityBefore. entityOnAim casts for an entity and a wall
 * along the resulting Aim. perform repeats the whole cast on the server, checks the client's
 * dimension and entity id against it, and briefly moves and turns the player to the destination
 * eye while attacking or interacting.
 */
package com.garnelia.gallifreyslegacy.portal;

import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Shared logic for letting a player act on entities beyond a TARDIS portal door. The look ray is
 * carried across the portal boundary into the destination dimension, followed through any further
 * portal it hits (stacked doors), and used to find the entity in the destination world.
 */
public final class TardisPortalEntityReach {

    /** A destination-space aim ray through (possibly stacked) TARDIS portals. */
    public record Aim(Portal portal, Vec3 destEye, Vec3 destLook, ResourceKey<Level> destDim, double rest) {}

    private TardisPortalEntityReach() {}

    /** Finds the portal ray for this player, or null when no portal lies on the look ray. */
    @Nullable
    public static Aim aim(Player player, double maxDistance) {
        if (!TardisPortalManager.isAvailable()) {
            return null;
        }
        Level level = player.level();
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 view = player.getViewVector(1.0F);
        Vec3 end = eye.add(view.scale(maxDistance));

        // Anything that is not a Portal, including null, falls through to the final null return.
        Entity portal = TardisPortalManager.findTardisPortalOnLookRay(level, player, maxDistance);
        if (portal instanceof Portal onLook) {
            // The manager found a portal, but the hit point must come from its own bounding box so
            // that distances and the transform start from where the ray actually enters it.
            Optional<Vec3> portalClip = onLook.getBoundingBox().clip(eye, end);
            if (portalClip.isEmpty()) {
                return null;
            }
            double portalDistance = eye.distanceTo(portalClip.get());
            BlockHitResult localBlock = level.clip(new ClipContext(
                    eye,
                    end,
                    ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE,
                    player
            ));
            // A local block closer than the portal by more than 0.05 blocks the view, for example
            // a wall at 2.0 in front of a portal at 2.1. Door, exterior and proxy blocks are let
            // through because they surround the doorway itself.
            if (localBlock.getType() == HitResult.Type.BLOCK
                    && localBlock.getLocation().distanceTo(eye) + 0.05 < portalDistance
                    && !isDoorwayBlock(level, localBlock.getBlockPos())) {
                return null;
            }
            Portal curPortal = onLook;
            // The direction is rotated without scaling and checked for near-zero length before
            // normalizing, which would otherwise divide by almost nothing.
            Vec3 curLook = curPortal.transformLocalVecNonScale(view);
            if (curLook.lengthSqr() < 1.0e-8) {
                return null;
            }
            curLook = curLook.normalize();
            // The exit point is nudged 0.05 along the new look so that the next cast does not
            // start exactly on the exit plane.
            Vec3 curStart = curPortal.transformPoint(portalClip.get()).add(curLook.scale(0.05));
            // Reach left after the first crossing, for example 5.0 total minus 2.0 to the portal
            // leaves 3.0; anything at or below 0.15 is too short to aim with.
            double curRest = maxDistance - portalDistance;
            if (curRest <= 0.15) {
                return null;
            }
            ResourceKey<Level> curDest = curPortal.getDestDim();
            if (curDest == null) {
                return null;
            }

            // The tag of the portal just crossed lets portalAhead ignore its reverse face right at
            // the new start.
            String curPart = curPortal.portalTag;
            // At most three more portals are crossed. Every break keeps the state of the last
            // portal fully crossed, so the returned Aim is still valid in that world.
            for (int hop = 0; hop < 3 && curRest > 0.15; hop++) {
                Level curLevel = world(player, curDest);
                if (curLevel == null) {
                    break;
                }
                Vec3 rayEnd = curStart.add(curLook.scale(curRest));
                Portal next = portalAhead(curLevel, player, curStart, rayEnd, curLook, curPart);
                if (next == null) {
                    break;
                }
                Optional<Vec3> clip = next.getBoundingBox().clip(curStart, rayEnd);
                if (clip.isEmpty()) {
                    break;
                }
                double dist = curStart.distanceTo(clip.get());
                // A block or entity between the current start and the next portal means the target
                // lies in the current world, so the walk stops here.
                if (solidBefore(curLevel, player, curStart, clip.get(), dist)
                        || entityBefore(curLevel, player, curStart, clip.get())) {
                    break;
                }
                Vec3 nextLook = next.transformLocalVecNonScale(curLook);
                if (nextLook.lengthSqr() < 1.0e-8 || next.getDestDim() == null) {
                    break;
                }
                nextLook = nextLook.normalize();
                // Distance spent reaching the next portal comes off the reach, for example 3.0
                // minus 1.2 leaves 1.8.
                curRest -= dist;
                if (curRest <= 0.15) {
                    break;
                }
                curStart = next.transformPoint(clip.get()).add(nextLook.scale(0.05));
                curLook = nextLook;
                curDest = next.getDestDim();
                curPart = next.portalTag;
                curPortal = next;
            }
            return new Aim(curPortal, curStart, curLook, curDest, curRest);
        }
        return null;
    }


    /** The nearest live, visible portal crossing the given destination-space segment. */
    @Nullable
    private static Portal portalAhead(
            Level level,
            Player observer,
            Vec3 start,
            Vec3 end,
            Vec3 direction,
            @Nullable String cameThrough
    ) {
        // Starting the best distance at the segment length means only portals hit within the
        // segment can win.
        Portal best = null;
        double bestDistance = start.distanceTo(end);
        AABB search = new AABB(start, end).inflate(1.0);
        for (Entity entity : level.getEntities(observer, search, TardisPortalManager::isTardisPortalEntity)) {
            if (!(entity instanceof Portal candidate) || !candidate.isAlive() || !candidate.isVisible()) {
                continue;
            }
            String part = candidate.portalTag;
            if (part != null && part.contains(":scanner:")) {
                continue; // scanner portals are not doors
            }
            Optional<Vec3> clip = candidate.getBoundingBox().clip(start, end);
            if (clip.isEmpty()) {
                continue;
            }
            Vec3 hit = clip.get();
            // The hit is projected onto the look direction; 0.05 or less means it lies behind or
            // right at the start point.
            if (hit.subtract(start).dot(direction) <= 0.05) {
                continue;
            }
            double distance = start.distanceTo(hit);
            // The portal we arrived through pokes back into our eyes — not a wall.
            if (cameThrough != null && cameThrough.equals(part) && distance < 0.75) {
                continue;
            }
            // Strict comparison keeps the first of equally distant portals.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /** Is there solid geometry closer than the portal along this ray? */
    private static boolean solidBefore(Level level, Player observer, Vec3 start, Vec3 portalHit, double portalDist) {
        // OUTLINE uses block outline shapes, the same mode as the first local check in aim, while
        // entityOnAim uses COLLIDER shapes for its wall.
        BlockHitResult block = level.clip(new ClipContext(
                start,
                portalHit,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                observer
        ));
        if (block.getType() == HitResult.Type.BLOCK
                && block.getLocation().distanceTo(start) + 0.05 < portalDist
                && !isDoorwayBlock(level, block.getBlockPos())) {
            return true;
        }
        return false;
    }

    /** Is an entity standing between the start and the door frame? */
    private static boolean entityBefore(Level level, Player observer, Vec3 start, Vec3 portalHit) {
        AABB search = new AABB(start, portalHit).inflate(1.0);
        for (Entity entity : level.getEntities(
                observer,
                search,
                e -> e.isPickable() && e.isAlive() && !e.isSpectator() && !TardisPortalManager.isTardisPortalEntity(e)
        )) {
            // The 0.3 inflation matches the pick margin that entityOnAim passes to
            // getEntityHitResult.
            if (entity.getBoundingBox().inflate(0.3).clip(start, portalHit).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the destination world: the player's own level if it matches, the server's level on
     * a server player, or the client world from the integration on the client side. Null stops the
     * hop loop in aim.
     */
    @Nullable
    private static Level world(Player player, ResourceKey<Level> dimension) {
        if (player.level().dimension().equals(dimension)) {
            return player.level();
        }
        if (player instanceof ServerPlayer sp && sp.getServer() != null) {
            return sp.server.getLevel(dimension);
        }
        if (player.level().isClientSide()) {
            return ImmersivePortalsIntegration.clientWorldForDimension(dimension);
        }
        return null;
    }

    /** The entity seen along the destination-space aim, if the ray reaches it before a wall. */
    @Nullable
    public static Entity entityOnAim(Player player, Level dest, Aim aim) {
        // The far end of the cast uses only the reach left after every portal crossing.
        Vec3 end = aim.destEye().add(aim.destLook().scale(aim.rest()));
        BlockHitResult destWall = dest.clip(new ClipContext(
                aim.destEye(),
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        // With no wall hit, the wall distance is unbounded, so any entity hit passes the
        // comparison below.
        double wallDistance = destWall.getType() == HitResult.Type.BLOCK
                ? aim.destEye().distanceTo(destWall.getLocation())
                : Double.MAX_VALUE;
        AABB search = new AABB(aim.destEye(), end).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                dest,
                player,
                aim.destEye(),
                end,
                search,
                e -> e.isPickable() && e.isAlive() && !e.isSpectator() && !TardisPortalManager.isTardisPortalEntity(e),
                0.3F
        );
        if (hit == null) {
            return null;
        }
        // An entity found farther away than the first wall is hidden behind it.
        if (aim.destEye().distanceTo(hit.getLocation()) > wallDistance) {
            return null;
        }
        return hit.getEntity();
    }

    // ---------------------------------------------------------------- server authority

    /**
     * Re-validates and executes a client's "interact through the door" click: the same ray cast as
     * the client used, then the attack or interaction performed from the destination-space eye and
     * look, with the player's position and rotation restored afterwards.
     */
    public static void perform(ServerPlayer player, ResourceKey<Level> dimension, int entityId, boolean attack) {
        if (player.getServer() == null) {
            return;
        }
        // Reach is the larger interaction range plus one block of slack, for example max(3.0, 4.5)
        // + 1.0 = 5.5.
        double reach = Math.max(player.entityInteractionRange(), player.blockInteractionRange()) + 1.0;
        Aim aim = aim(player, reach);
        // The server repeats the client's cast and refuses if the ray ends in a different
        // dimension from the one the client named.
        if (aim == null || !aim.destDim().equals(dimension)) {
            return;
        }
        ServerLevel dest = player.server.getLevel(dimension);
        if (dest == null) {
            return;
        }
        Entity onAim = entityOnAim(player, dest, aim);
        // The entity id must match what the server's own cast sees, not just any entity in that
        // world.
        if (onAim == null || onAim.getId() != entityId) {
            return;
        }
        Entity target = dest.getEntity(entityId);
        if (target == null || !target.isAlive()) {
            return;
        }
        float savedYaw = player.getYRot();
        float savedPitch = player.getXRot();
        Vec3 savedPos = player.position();
        float yaw = yawOf(aim.destLook());
        float pitch = pitchOf(aim.destLook());
        try {
            // The player's rotation and position are temporarily swapped for the destination
            // look and eye around the action, then restored in the finally block.
            player.setYRot(yaw);
            player.setXRot(pitch);
            player.setYHeadRot(yaw);
            // Feet are placed at the destination eye minus the eye height, so the player's eye
            // lands exactly on destEye.
            player.setPos(aim.destEye().x, aim.destEye().y - player.getEyeHeight(), aim.destEye().z);
            if (attack) {
                strike(player, target);
            } else {
                player.interactOn(target, InteractionHand.MAIN_HAND);
            }
        } finally {
            // Restoring in finally puts the player back even if the attack or interaction throws.
            player.setPos(savedPos.x, savedPos.y, savedPos.z);
            player.setYRot(savedYaw);
            player.setXRot(savedPitch);
            player.setYHeadRot(savedYaw);
        }
    }

    private static void strike(ServerPlayer player, Entity target) {
        // Charge is read with a 0.5 partial tick; swings below 0.2 charge do nothing.
        float scale = player.getAttackStrengthScale(0.5F);
        if (scale < 0.2F) {
            return;
        }
        double base = player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Damage scales from 20% to 100% of the attribute, for example base 4.0 at full charge
        // gives 4.0 and at half charge gives 4.0 × (0.2 + 0.25 × 0.8) = 1.6.
        float amount = (float) base * (0.2F + scale * scale * 0.8F);
        if (target.hurt(target.level().damageSources().playerAttack(player), amount)) {
            if (target instanceof LivingEntity living) {
                // Knockback follows the player's current yaw, which here is still the destination
                // yaw set inside perform's try block.
                living.knockback(0.4F * scale, Mth.sin(player.getYRot() * (float) (Math.PI / 180)), -Mth.cos(player.getYRot() * (float) (Math.PI / 180)));
            }
            player.causeFoodExhaustion(0.1F);
            // Exhaustion and the charge reset apply only when the hurt call succeeded.
            player.resetAttackStrengthTicker();
        }
    }

    /**
     * Blocks that frame a TARDIS doorway, so ray checks treat them as open rather than as walls.
     */
    private static boolean isDoorwayBlock(Level level, BlockPos pos) {
        Block block = level.getBlockState(pos).getBlock();
        return block instanceof TardisExteriorBlock
                || block instanceof TardisInteriorDoorBlock
                || block instanceof TardisDoorProxyBlock;
    }

    /**
     * Degrees of yaw from a look vector, for example (0, 0, 1) gives 0 and (-1, 0, 0) gives 90.
     */
    public static float yawOf(Vec3 look) {
        return (float) (Mth.atan2(-look.x, look.z) * (180.0 / Math.PI));
    }

    /**
     * Degrees of pitch with up negative, for example straight up (0, 1, 0) gives atan2(-1, 0) =
     * -90.
     */
    public static float pitchOf(Vec3 look) {
        double horizontal = Math.sqrt(look.x * look.x + look.z * look.z);
        return (float) (Mth.atan2(-look.y, horizontal) * (180.0 / Math.PI));
    }
}
