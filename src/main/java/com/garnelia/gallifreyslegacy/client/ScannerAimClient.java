package com.garnelia.gallifreyslegacy.client;

import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.entity.TardisFallingExteriorEntity;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.network.console.ScannerAimPayload;
import com.garnelia.gallifreyslegacy.network.console.ScannerPortalAimPayload;
import com.garnelia.gallifreyslegacy.portal.ScannerViews;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Client state for aiming a scanner. The player's own view stays locked at the angles captured on
 * entry, while pointer and scroll input turn a separate aim that is sent to the server.
 */
public final class ScannerAimClient {
    private static boolean aiming;
    private static float zoom = 1f;
    private static float aimYaw;
    private static float aimPitch;
    private static float lockedYaw;
    private static float lockedPitch;
    /**
     * NaN never equals any float, so the first tick after aiming starts always sends the aim, even
     * if it did not change.
     */
    private static float sentYaw = Float.NaN;
    private static float sentPitch = Float.NaN;

    /**
     * Both maps are keyed by identity. BASE holds each pinned portal's destination from before
     * pinning, and WRITTEN holds what was last stored into it, so outside changes can be told
     * apart from this class's own.
     */
    private static final Map<Portal, Vec3> CROSSHAIR_BASE = new IdentityHashMap<>();
    private static final Map<Portal, Vec3> CROSSHAIR_WRITTEN = new IdentityHashMap<>();
    /** A known shell center for one TARDIS, used before searching the destination world. */
    private static @Nullable UUID offeredShellId;
    private static @Nullable Vec3 offeredShellCenter;

    private static boolean ignoreSneak;
    private static double pendingPointerX;
    private static double pendingPointerY;
    private static long lastScrollNanos;

    private ScannerAimClient() {
    }

    public static boolean isAiming() { return aiming; }
    public static float aimYaw() { return aimYaw; }
    public static float aimPitch() { return aimPitch; }

    public static void clampPitch(float limit) {
        float next = Mth.clamp(aimPitch, -limit, limit);
        if (next != aimPitch) {
            aimPitch = next;
        }
    }

    /** Pitch limit for the aim: a fixed 89 degrees on the ground, zoom-dependent while flying. */
    private static float pitchLimit() {
        if (!RealWorldFlightClient.isFlying()) {
            return 89f;
        }
        return ScannerViews.flightPitchLimit(zoom, RealWorldFlightClient.pictureScale());
    }

    public static float aimZoom() { return zoom; }

    public static void setAiming(boolean on, float yaw, float pitch, float initialZoom) {
        // A repeat start while aiming only updates the zoom; the locked view and the current aim
        // are kept.
        if (on && aiming) {
            zoom = initialZoom <= 0f ? 1f : initialZoom;
            return;
        }
        aiming = on;
        sentYaw = Float.NaN;
        sentPitch = Float.NaN;
        // Aiming is entered while sneaking, so the held shift key must not count as movement until
        // it has been let go once. Without this latch the aim would end on the next tick.
        ignoreSneak = on;
        pendingPointerX = 0;
        pendingPointerY = 0;
        if (!on) {
            releaseCrosshair();
            ScannerFullscreenClient.close();
            RealWorldFlightClient.onAimReleased();
            LocalPlayer viewer = Minecraft.getInstance().player;
            if (viewer != null && Minecraft.getInstance().level != null) {
                TardisPortalManager.releaseScannerAim(Minecraft.getInstance().level, viewer.position());
            }
            return;
        }
        zoom = initialZoom <= 0f ? 1f : initialZoom;
        aimYaw = yaw;
        // The start uses the ground limit; the flight limit is applied from the next turn on.
        aimPitch = Mth.clamp(pitch, -89f, 89f);
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            lockedYaw = player.getYRot();
            lockedPitch = player.getXRot();
            freeze(player);
        }
    }

    /** Immediate local clear without notifying the server. */
    public static void clear() {
        releaseCrosshair();
        aiming = false;
        pendingPointerX = 0;
        pendingPointerY = 0;
        RealWorldFlightClient.onAimReleased();
        ScannerFullscreenClient.close();
    }

    // ── scroll ─────────────────────────────────────────────────────────────

    /**
     * A wheel notch zooms (up zooms in, down zooms out) and is sent at once.
     * Any other scroll, such as a trackpad's, turns the aim instead.
     */
    public static boolean scroll(double deltaX, double deltaY) {
        if (!aiming) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return false;
        }
        if (Math.abs(deltaX) < 1e-4 && Math.abs(deltaY) < 1e-4) {
            return false;
        }
        if (wheelNotch(deltaX, deltaY)) {
            // One fixed step per notch.
            float factor = deltaY > 0 ? 1.35f : 1f / 1.35f;
            // From 1, ten notches in reach about 20.1 and the eleventh clamps to 24; four notches
            // out reach about 0.301 and the fifth clamps to 0.3.
            zoom = Mth.clamp(zoom * factor, 0.3f, 24f);
            // Sending also records the sent angles, so the next tick does not resend an unchanged
            // aim.
            send();
        } else {
            float gain = lookGain(minecraft);
            int invert = Boolean.TRUE.equals(minecraft.options.invertYMouse().get()) ? -1 : 1;
            aimYaw = Mth.wrapDegrees(aimYaw + (float) deltaX * gain);
            // Example: at sensitivity 0.5 the gain is 6.4 degrees per scroll unit.
            aimPitch = Mth.clamp(aimPitch - (float) deltaY * gain * invert, -pitchLimit(), pitchLimit());
            freeze(minecraft.player);
        }
        return true;
    }

    /**
     * Whether a scroll looks like a wheel's detent rather than a trackpad's
     * analog motion: no real horizontal part, at least 50 ms since the previous
     * scroll, and a vertical step close to a whole number of at least one.
     */
    private static boolean wheelNotch(double deltaX, double deltaY) {
        long now = System.nanoTime();
        long gap = now - lastScrollNanos;
        // The time is updated on every call, rejected ones included. A continuous trackpad stream
        // keeps each gap under 50 ms, so none of its events counts as a notch.
        lastScrollNanos = now;
        if (Math.abs(deltaX) > 0.05 || gap < 50_000_000L) {
            return false;
        }
        double magnitude = Math.abs(deltaY);
        if (magnitude < 0.85) {
            return false;
        }
        double nearest = Math.rint(magnitude);
        // Example: 1.0 and 2.04 count as notches; 0.9 does not, being 0.1 from 1.
        return nearest >= 1 && Math.abs(magnitude - nearest) < 0.08;
    }

    // ── tick ───────────────────────────────────────────────────────────────

    public static void tick(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        if (!aiming || player == null) {
            return;
        }
        noteShift(minecraft);
        // While aiming, the perspective key toggles the full-screen scanner view
        // instead of the camera perspective.
        if (minecraft.screen == null && minecraft.options.keyTogglePerspective.consumeClick()) {
            ScannerFullscreenClient.toggle(minecraft);
        }
        if (ScannerFullscreenClient.isOpen()) {
            // The full-screen view is shown in first person.
            minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            // On the ground, a fresh movement input closes the view and ends
            // the aim; in flight it does not.
            if (!RealWorldFlightClient.isFlying() && ScannerFullscreenClient.freshMove(minecraft)) {
                ScannerFullscreenClient.close();
                release();
                return;
            }
        }
        // In flight, movement keys never end the aim.
        if (!RealWorldFlightClient.isFlying() && wantsToMove(minecraft)) {
            release();
            return;
        }
        // Re-applied every tick so any other turn of the player is undone while aiming.
        freeze(player);
        if (!RealWorldFlightClient.isFlying() && minecraft.level != null) {
            TardisPortalManager.settleScannerPictures(minecraft.level, player.position());
        }
        // Nothing is sent while the aim is unchanged since the last send.
        if (aimYaw == sentYaw && aimPitch == sentPitch) {
            return;
        }
        send();
    }

    /**
     * Accumulates raw pointer motion for the next {@link #absorbTurn} call.
     * Negligible or implausibly large deltas are ignored.
     */
    public static void notePointer(double dx, double dy) {
        if (!aiming) {
            return;
        }
        double mag = Math.hypot(dx, dy);
        // Deltas under 1e-4 or over 2500 in combined length are dropped.
        if (mag < 1e-4 || mag > 2500.0) {
            return;
        }
        pendingPointerX += dx;
        pendingPointerY += dy;
    }

    /** Keeps the camera at the locked angles while aiming. */
    public static void holdView(ViewportEvent.ComputeCameraAngles event) {
        if (!aiming) {
            return;
        }
        event.setYaw(lockedYaw);
        event.setPitch(lockedPitch);
        if (ScannerFullscreenClient.isOpen()) {
            event.setRoll(0f);
        }
        ScannerFullscreenClient.place(event);
    }

    /**
     * Redirects the local player's turn into the scanner aim. Returns true when
     * the turn was consumed.
     */
    public static boolean absorbTurn(Entity entity, double yRot, double xRot) {
        if (!aiming) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != entity) {
            return false;
        }
        double rawX = pendingPointerX;
        double rawY = pendingPointerY;
        pendingPointerX = 0;
        pendingPointerY = 0;
        double rawMag = Math.hypot(rawX, rawY);
        // Vanilla's turn scales its deltas by 0.15 into degrees; this is used when no raw pointer
        // motion was recorded.
        float yaw = (float) yRot * 0.15f;
        float pitch = (float) xRot * 0.15f;
        if (rawMag > 0.05) {
            // Use the raw pointer delta, scaled by vanilla's per-pixel rate but
            // never less than the sensitivity-based floor.
            float vanillaPerPixel = (float) (Math.hypot(yaw, pitch) / rawMag);
            float perPixel = Math.max(vanillaPerPixel, pixelFloor(minecraft));
            int invert = Boolean.TRUE.equals(minecraft.options.invertYMouse().get()) ? -1 : 1;
            yaw = (float) rawX * perPixel;
            // Raw pointer deltas carry no inversion, so the invert setting is applied here.
            pitch = (float) rawY * perPixel * invert;
        }
        aimYaw = Mth.wrapDegrees(aimYaw + yaw);
        aimPitch = Mth.clamp(aimPitch + pitch, -pitchLimit(), pitchLimit());
        freeze(minecraft.player);
        return true;
    }

    /** Degrees of aim per unit of scroll, scaled with the sensitivity setting. */
    private static float lookGain(Minecraft minecraft) {
        double sens = minecraft.options.sensitivity().get();
        return (float) (3.2 + sens * 6.4);
    }

    /** Minimum degrees of aim per pointer pixel, scaled with the sensitivity setting. */
    private static float pixelFloor(Minecraft minecraft) {
        double sens = minecraft.options.sensitivity().get();
        return (float) (0.28 + sens * 0.5);
    }

    /**
     * While sneaking and looking at a scanner portal within reach, asks the
     * server to start aiming through it.
     */
    public static boolean tryToggleFromPortal() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return false;
        }
        // Sneak is accepted from the key binding or from the player's own sneak or crouch state.
        boolean sneak = minecraft.options.keyShift.isDown()
                || player.isShiftKeyDown() || player.isCrouching();
        if (!sneak) {
            return false;
        }
        // The larger interaction range plus one block.
        double reach = Math.max(player.entityInteractionRange(),
                player.blockInteractionRange()) + 1.0;
        if (!TardisPortalManager.lookHitsScannerPortal(minecraft.level, player, reach)) {
            return false;
        }
        PacketDistributor.sendToServer(ScannerPortalAimPayload.INSTANCE);
        // The server decides whether aiming starts; the swing is local feedback only.
        player.swing(InteractionHand.MAIN_HAND);
        return true;
    }

    /** Clears the sneak latch once the shift key is up. */
    private static void noteShift(Minecraft minecraft) {
        if (!minecraft.options.keyShift.isDown()) {
            ignoreSneak = false;
        }
    }

    /** Whether any movement key is held; shift counts only once the latch is cleared. */
    private static boolean wantsToMove(Minecraft minecraft) {
        noteShift(minecraft);
        Options options = minecraft.options;
        return options.keyUp.isDown()
                || options.keyDown.isDown()
                || options.keyLeft.isDown()
                || options.keyRight.isDown()
                || options.keyJump.isDown()
                || options.keySprint.isDown()
                || options.keyShift.isDown() && !ignoreSneak;
    }

    private static void release() {
        // In flight this does nothing, so the aim cannot be dropped here while flying.
        if (!aiming || RealWorldFlightClient.isFlying()) {
            return;
        }
        releaseCrosshair();
        aiming = false;
        ScannerFullscreenClient.close();
        RealWorldFlightClient.onAimReleased();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null && minecraft.player != null) {
            TardisPortalManager.releaseScannerAim(minecraft.level, minecraft.player.position());
        }
        // The final flag marks this packet as the end of the aim.
        PacketDistributor.sendToServer(new ScannerAimPayload(aimYaw, aimPitch, zoom, true));
    }

    private static void send() {
        sentYaw = aimYaw;
        sentPitch = aimPitch;
        PacketDistributor.sendToServer(new ScannerAimPayload(aimYaw, aimPitch, zoom, false));
    }

    public static void offerShellCenter(@Nullable UUID tardisId, @Nullable Vec3 center) {
        offeredShellId = tardisId;
        offeredShellCenter = center;
    }

    /**
     * Shifts the destination of nearby scanner portals so that the shell's
     * center lies on the locked crosshair ray.
     */
    public static void pinCrosshair(Minecraft minecraft, Vec3 eye, Vec3 look) {
        if (!aiming || minecraft.level == null || eye == null) {
            return;
        }
        try {
            // Pinning runs only outside portal rendering. If that check itself throws, nothing is
            // pinned.
            if (PortalRendering.isRendering()) {
                return;
            }
        } catch (Throwable ignored) {
            return;
        }
        Vec3 aim = Vec3.directionFromRotation(lockedPitch, lockedYaw);
        if (look != null && look.lengthSqr() > 1.0e-8 && aim.lengthSqr() < 1.0e-8) {
            aim = look.normalize();
        }
        if (aim.lengthSqr() < 1.0e-8) {
            return;
        }
        final Vec3 crosshair = aim.normalize();
        // Portals are searched around the camera position.
        TardisPortalManager.forEachNearbyTardisPortal(minecraft.level, eye, 48.0, entity -> {
            if (entity instanceof Portal portal) {
                pinOne(portal, eye, crosshair);
            }
        });
    }

    public static void releaseCrosshair() {
        // With nothing pinned there is nothing to restore; only the written map is emptied.
        if (CROSSHAIR_BASE.isEmpty()) {
            CROSSHAIR_WRITTEN.clear();
            return;
        }
        for (Map.Entry<Portal, Vec3> entry : CROSSHAIR_BASE.entrySet()) {
            Portal portal = entry.getKey();
            Vec3 base = entry.getValue();
            // Dead portals are skipped but still dropped from both maps below.
            if (!portal.isAlive() || base == null) {
                continue;
            }
            portal.setDestination(base);
            portal.updateCache();
        }
        CROSSHAIR_BASE.clear();
        CROSSHAIR_WRITTEN.clear();
    }

    private static void pinOne(Portal portal, Vec3 eye, Vec3 look) {
        if (!portal.isAlive()) {
            CROSSHAIR_BASE.remove(portal);
            CROSSHAIR_WRITTEN.remove(portal);
            return;
        }
        String tag = portal.portalTag;
        if (tag == null || !tag.contains(":scanner:")) {
            return;
        }

        Vec3 origin = portal.getOriginPos();
        Vec3 normal = portal.getNormal();
        Vec3 dest = portal.getDestPos();
        if (origin == null || normal == null || dest == null || normal.lengthSqr() < 1.0e-8) {
            return;
        }
        // Only when the camera is clearly on the portal's front side.
        if (eye.subtract(origin).dot(normal) < 0.2) {
            return;
        }

        Vec3 shell = shellCenter(portal);
        if (shell == null) {
            return;
        }

        // If the portal still holds what was written last, the stored base is
        // the original destination; otherwise the current destination is.
        Vec3 written = CROSSHAIR_WRITTEN.get(portal);
        // If the portal still holds the destination this class wrote last, the stored base is the
        // original; otherwise something else has moved the portal, and its current destination
        // becomes the new base.
        Vec3 base = written != null && dest.distanceToSqr(written) < 1e-8
                ? CROSSHAIR_BASE.getOrDefault(portal, dest) : dest;

        // Directions transform without scale; the eye offset is then scaled by the portal's scale.
        final double localScale = portal.getScale();
        Vec3 rotatedEye = portal.transformLocalVecNonScale(eye.subtract(origin)).scale(localScale);
        Vec3 ray = portal.transformLocalVecNonScale(look);
        if (ray.lengthSqr() < 1.0e-8) {
            return;
        }
        ray = ray.normalize();

        // Camera position on the destination side, and the shell's offset
        // perpendicular to the crosshair ray.
        Vec3 camera = base.add(rotatedEye);
        Vec3 miss = shell.subtract(camera);
        double along = miss.dot(ray);
        // Shift is the shell's offset perpendicular to the ray. Moving the destination by it
        // leaves the shell exactly along the ray. Example: ray (0,0,1) and miss (3,0,10) give
        // along 10 and shift (3,0,0).
        Vec3 shift = miss.subtract(ray.scale(along));

        double keep = shell.distanceTo(base);
        Vec3 placed = base.add(shift);
        // Pinning is abandoned and the base restored when the shell is behind or under one block
        // ahead, when the shift exceeds 48 blocks, or when a shell over 4 blocks from the base
        // would end up within 2 blocks of the destination.
        if (along < 1.0 || shift.lengthSqr() > 48.0 * 48.0
                || (keep > 4.0 && shell.distanceTo(placed) < 2.0)) {
            restoreBase(portal, dest, written, base);
            return;
        }

        CROSSHAIR_BASE.put(portal, base);
        if (dest.distanceToSqr(placed) < 1.0e-8) {
            // Already centred: nothing is moved.
            CROSSHAIR_WRITTEN.put(portal, dest);
            return;
        }
        portal.setDestination(placed);
        portal.updateCache();
        // Remember what was actually stored rather than what was requested.
        Vec3 stored = portal.getDestPos();
        // The portal may adjust the value it stores, so the read-back value is compared on later
        // calls.
        CROSSHAIR_WRITTEN.put(portal, stored != null ? stored : placed);
    }

    private static void restoreBase(Portal portal, Vec3 dest, @Nullable Vec3 written, Vec3 base) {
        // The original is put back only if this class's write is still in place and differs from
        // it.
        if (written != null && base != null
                && dest.distanceToSqr(written) < 1e-8 && dest.distanceToSqr(base) > 1e-8) {
            // Put back the original destination if ours is still in place.
            portal.setDestination(base);
            portal.updateCache();
        }
        CROSSHAIR_BASE.remove(portal);
        CROSSHAIR_WRITTEN.remove(portal);
    }

    private static @Nullable Vec3 shellCenter(Portal portal) {
        UUID id = TardisPortalManager.tardisIdFromPortalTag(portal.portalTag);
        if (id == null) {
            return null;
        }
        // A shell center offered for this TARDIS takes priority over any search.
        if (id.equals(offeredShellId) && offeredShellCenter != null) {
            return offeredShellCenter;
        }
        // Otherwise search the portal's destination world, if it is loaded on this client.
        if (!(portal.getDestWorld() instanceof ClientLevel level)) {
            return null;
        }
        Vec3 dest = portal.getDestPos();
        if (dest == null) {
            return null;
        }
        // A falling exterior entity near the destination first, then a parked
        // exterior block entity in the surrounding chunks.
        AABB search = new AABB(dest, dest).inflate(48.0);
        for (TardisFallingExteriorEntity shell : level.getEntitiesOfClass(TardisFallingExteriorEntity.class, search)) {
            if (id.equals(shell.tardisId())) {
                return shell.getBoundingBox().getCenter();
            }
        }
        BlockPos at = BlockPos.containing(dest);
        // Shifting right by 4 gives the chunk coordinate, flooring negatives; with the offsets a 7
        // by 7 chunk square centred on the destination is scanned.
        int cx0 = (at.getX() >> 4) - 3;
        int cz0 = (at.getZ() >> 4) - 3;
        if (!(level.getChunkSource() instanceof ClientChunkCache chunks)) {
            return null;
        }
        for (int cx = cx0; cx <= cx0 + 6; cx++) {
            for (int cz = cz0; cz <= cz0 + 6; cz++) {
                // Chunks not loaded on this client are skipped.
                LevelChunk chunk = chunks.getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    if (blockEntity instanceof TardisExteriorBlockEntity exterior
                            && !exterior.isVestibule()
                            && id.equals(exterior.tardisId())) {
                        AABB box = parkedBounds(exterior);
                        if (box != null) {
                            return box.getCenter();
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Bounds of a parked exterior, built from its shell collision parts with closed panels. */
    private static @Nullable AABB parkedBounds(TardisExteriorBlockEntity exterior) {
        if (exterior.getLevel() == null) {
            return null;
        }
        BlockState state = exterior.getBlockState();
        if (!state.hasProperty(TardisExteriorBlock.FACING)
                || !state.hasProperty(TardisExteriorBlock.DIAGONAL)) {
            return null;
        }
        return TardisExteriorShapes.unionBounds(TardisExteriorShapes.shellCollisionPartsAt(exterior.getLevel(),
                exterior.getBlockPos(), state.getValue(TardisExteriorBlock.FACING),
                state.getValue(TardisExteriorBlock.DIAGONAL), exterior.exteriorType(),
                TardisExteriorBlock.gridOffset(state),
                TardisExteriorShapes.shutPanelStates(exterior.exteriorType())));
    }

    /**
     * Applies the locked angles to body, head and view alike.
     */
    private static void freeze(LocalPlayer player) {
        player.setYRot(lockedYaw);
        player.setXRot(lockedPitch);
        player.yRotO = lockedYaw;
        // The previous-tick angles are set too, so frame interpolation shows no motion between the
        // locked angles.
        player.xRotO = lockedPitch;
        player.setYHeadRot(lockedYaw);
        player.yHeadRotO = lockedYaw;
        player.setYBodyRot(lockedYaw);
        player.yBodyRotO = lockedYaw;
    }
}
