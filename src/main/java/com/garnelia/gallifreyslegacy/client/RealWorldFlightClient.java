/*
 * Client-side piloting of a TARDIS shell through the world while scanner aim is active. Tick
 * handlers turn fresh key presses into action and toggle packets; while flying they also send a
 * held-key bitmask every tick and suppress vanilla movement, use, attack and a chat key that
 * clashes with the antigrav default. setFlying drives the flying flag and, on landing, opens a
 * 300-tick window in which falling shells still steer the camera. Render hooks call weld, which
 * moves exterior portals and interior doors onto every tracked shell, nudges the scanner cameras
 * and reads shell poses from a per-frame cache that captureShellPose fills.
 */
package com.garnelia.gallifreyslegacy.client;

import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.compat.flywheel.ImmersivePortalsClientWorldHelper;
import com.garnelia.gallifreyslegacy.entity.TardisFallingExteriorEntity;
import com.garnelia.gallifreyslegacy.entity.TardisPilotedExteriorEntity;
import com.garnelia.gallifreyslegacy.entity.TrackedShells;
import com.garnelia.gallifreyslegacy.flight.FlightShellPose;
import com.garnelia.gallifreyslegacy.flight.RealWorldFlight;
import com.garnelia.gallifreyslegacy.model.TardisRotation;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightActionPayload;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightInputPayload;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightTogglePayload;
import com.garnelia.gallifreyslegacy.portal.ScannerViews;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.RenderStates;

/**
 * Holds only static state and handlers; every field is shared by the client tick, input and render
 * events, so all methods assume the client thread.
 */
@EventBusSubscriber(modid = "gallifreys_legacy", value = Dist.CLIENT)
public final class RealWorldFlightClient {

    /**
     * The flight key bindings are read with isDown and edge-detected in onTickPre, so their queued
     * clicks are drained each tick rather than used.
     */
    public static final KeyMapping TOGGLE = new KeyMapping("key.gallifreys_legacy.real_world_flight", 82, "key.categories.gallifreys_legacy");

    public static final KeyMapping DOORS = new KeyMapping("key.gallifreys_legacy.real_world_flight_doors", 70, "key.categories.gallifreys_legacy");
    public static final KeyMapping ANTIGRAV = new KeyMapping("key.gallifreys_legacy.real_world_flight_antigrav", 84, "key.categories.gallifreys_legacy");

    /**
     * SPIN and CLOAK default to mouse buttons, so onTickPre and onUse also swallow the vanilla use
     * and pick-item bindings while aiming.
     */
    public static final KeyMapping SPIN = new KeyMapping("key.gallifreys_legacy.real_world_flight_spin", InputConstants.Type.MOUSE, 1, "key.categories.gallifreys_legacy");
    public static final KeyMapping CLOAK = new KeyMapping("key.gallifreys_legacy.real_world_flight_cloak", InputConstants.Type.MOUSE, 2, "key.categories.gallifreys_legacy");

    /**
     * Gates movement capture, input packets, sound gain, chat suppression and the antigrav action.
     */
    private static boolean flying;
    /**
     * Game time until which non-piloted falling shells keep steering the camera; Long.MIN_VALUE
     * switches this off because getGameTime can never be below it.
     */
    private static long descentUntil = Long.MIN_VALUE;

    /**
     * Key states from the previous tick; comparing against them turns held keys into one-shot
     * presses.
     */
    private static boolean doorsWasDown;
    private static boolean antigravWasDown;
    private static boolean spinWasDown;
    private static boolean cloakWasDown;
    private static boolean toggleWasDown;

    private RealWorldFlightClient() {}

    /**
     * Only a true-to-false transition opens the descent window: at game time 1000 it runs until
     * 1300, and with no level loaded it runs until 300. Turning flight on cancels any open window.
     */
    public static void setFlying(boolean on) {
        if (flying && !on) {
            Minecraft mc = Minecraft.getInstance();
            long now = mc.level == null ? 0L : mc.level.getGameTime();
            descentUntil = now + 300L;
        }
        if (on) {
            descentUntil = Long.MIN_VALUE;
        }
        flying = on;
        // Zeroing speed resets soundPitch to 1.0 once flight ends.
        if (!on) speed = 0.0F;
    }

    /**
     * Ends the descent window at once, so weld stops following the falling shell with the camera.
     */
    public static void onAimReleased() {
        descentUntil = Long.MIN_VALUE;
    }

    /**
     * Shell velocity scaled to 0..1, written by weld only while flying.
     */
    private static float speed;

    /**
     * Rises from 0.4 at rest to 1.0 at full speed, e.g. speed 0.5 gives 0.7; silent whenever not
     * flying.
     */
    public static float soundGain() {
        return flying ? 0.4F + 0.6F * speed : 0.0F;
    }

    /**
     * Ranges from 1.0 to 1.1 as speed goes from 0 to 1.
     */
    public static float soundPitch() {
        return 1.0F + 0.1F * speed;
    }

    public static boolean isFlying() {
        return flying;
    }

    /**
     * Resets flight state and, if weld last claimed doorway state for piloted shells, hands both
     * the flight guard and door spin an empty set so nothing stays spun.
     */
    public static void clear() {
        flying = false;
        speed = 0.0F;
        descentUntil = Long.MIN_VALUE;

        if (!doorSpinReleased) {
            DoorwayFlightGuard.setPiloted(Set.of());
            TardisPortalManager.releaseDoorSpin(Set.of());
            doorSpinReleased = true;
        }
    }

    @SubscribeEvent
    public static void onTickPre(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Flight keys are only acted on while aiming with no screen open and a player present.
        boolean flightActive = ScannerAimClient.isAiming() && mc.screen == null && mc.player != null;
        boolean doorsDown = DOORS.isDown();
        boolean antigravDown = ANTIGRAV.isDown();
        boolean spinDown = SPIN.isDown();
        boolean cloakDown = CLOAK.isDown();
        boolean toggleDown = TOGGLE.isDown();

        if (flightActive) {

            // Drains the matching vanilla clicks so the same presses do not also swap offhand, use
            // an item or pick a block; holding shift lets use through.
            if (doorsDown) mc.options.keySwapOffhand.consumeClick();
            if (spinDown && !mc.options.keyShift.isDown()) mc.options.keyUse.consumeClick();
            if (cloakDown) mc.options.keyPickItem.consumeClick();
            if (doorsDown && !doorsWasDown)
                PacketDistributor.sendToServer(new RealWorldFlightActionPayload(2));
            // Antigrav presses count only while flying; the other three actions are sent whether
            // or not flight is on.
            if (flying && antigravDown && !antigravWasDown)
                PacketDistributor.sendToServer(new RealWorldFlightActionPayload(3));
            if (spinDown && !spinWasDown)
                PacketDistributor.sendToServer(new RealWorldFlightActionPayload(1));
            if (cloakDown && !cloakWasDown)
                PacketDistributor.sendToServer(new RealWorldFlightActionPayload(4));
        }

        // A toggle press in the same tick as any action press is dropped, so a toggle key bound
        // like an action key does not fire both packets.
        boolean actionEdge = flightActive && (
            (doorsDown && !doorsWasDown)
            || (spinDown && !spinWasDown)
            || (cloakDown && !cloakWasDown)
            || (flying && antigravDown && !antigravWasDown));
        if (flightActive && toggleDown && !toggleWasDown && !actionEdge)
            PacketDistributor.sendToServer(RealWorldFlightTogglePayload.INSTANCE);

        // Updated even when flight is inactive, so a key already held when aiming starts does not
        // fire on the first active tick.
        doorsWasDown = doorsDown;
        antigravWasDown = antigravDown;
        spinWasDown = spinDown;
        cloakWasDown = cloakDown;
        toggleWasDown = toggleDown;

        // These bindings are read only through isDown, so their click queues are emptied to stop
        // stale presses piling up.
        DOORS.consumeClick();
        ANTIGRAV.consumeClick();
        SPIN.consumeClick();
        CLOAK.consumeClick();
        TOGGLE.consumeClick();

        // While flying, a chat key that matches the antigrav default would open chat on every
        // antigrav press, so its click is discarded.
        if (flying && chatBoundToT(mc)) {
            mc.options.keyChat.consumeClick();
        }
    }

    /**
     * True only when chat is bound to the keyboard key with code 84, the same code ANTIGRAV uses
     * by default; mouse bindings never match.
     */
    private static boolean chatBoundToT(Minecraft mc) {
        var key = mc.options.keyChat.getKey();
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == 84;
    }

    /**
     * Backs up the click drain in onTickPre by cancelling any chat screen that still opens while
     * flying with that binding.
     */
    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (flying && event.getScreen() instanceof ChatScreen) {
            Minecraft mc = Minecraft.getInstance();
            if (chatBoundToT(mc)) {

                event.setCanceled(true);
            }

        }
    }

    @SubscribeEvent
    public static void onUse(InputEvent.InteractionKeyMappingTriggered event) {
        if (!ScannerAimClient.isAiming()) return;
        if (flying && (event.isAttack() || event.isUseItem())) {
            event.setSwingHand(false);
            event.setCanceled(true);
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (event.isUseItem() && SPIN.isDown() && mc.player != null && !mc.options.keyShift.isDown()) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;

        if (ScannerAimClient.isAiming() && flying && mc.screen == null) {
            PacketDistributor.sendToServer(new RealWorldFlightInputPayload(mask(mc)));
        }
    }

    @SubscribeEvent
    public static void onMove(MovementInputUpdateEvent event) {
        if (!flying || !ScannerAimClient.isAiming()) return;
        event.getInput().forwardImpulse = 0.0F;
        event.getInput().leftImpulse = 0.0F;
        event.getInput().jumping = false;
        event.getInput().shiftKeyDown = false;
    }

    /**
     * Render frame in which leanBeforeDoorway last ran weld, so several doorway portals trigger it
     * only once per frame.
     */
    private static int leanedFrame = Integer.MIN_VALUE;
    /**
     * True while weld has no piloted doorway state to release; weld sets it false whenever any
     * shell is tracked.
     */
    private static boolean doorSpinReleased = true;
    private static int posedFrame = Integer.MIN_VALUE;
    /**
     * Poses keyed by entity id, valid only while RenderStates.frameIndex equals posedFrame.
     */
    private static final Map<Integer, FlightShellPose> shellPoses = new HashMap<>();

    /**
     * The first capture in a new frame empties the cache; later shellPose calls that frame return
     * this same object, so renderer and portals use one pose.
     */
    public static FlightShellPose captureShellPose(TardisPilotedExteriorEntity shell, float pt) {
        int frame = RenderStates.frameIndex;
        if (frame != posedFrame) {
            shellPoses.clear();
            posedFrame = frame;
        }
        FlightShellPose pose = FlightShellPose.of(shell, pt);
        shellPoses.put(shell.getId(), pose);
        return pose;
    }

    /**
     * Falls back to a fresh, uncached pose when the frame has moved on or the shell was not
     * captured.
     */
    public static FlightShellPose shellPose(TardisPilotedExteriorEntity shell, float pt) {
        int frame = RenderStates.frameIndex;
        if (frame == posedFrame) {
            FlightShellPose pose = shellPoses.get(shell.getId());
            if (pose != null) return pose;
        }
        return FlightShellPose.of(shell, pt);
    }

    public static void poseAfterAnimation() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return;
        weld(RenderStates.getPartialTick());
    }

    /**
     * Only portals whose tag resolves to a TARDIS id trigger the weld, and at most once per render
     * frame.
     */
    public static void leanBeforeDoorway(Portal portal) {
        String tag = portal.portalTag;
        if (tag == null || TardisPortalManager.tardisIdFromPortalTag(tag) == null) return;
        int frame = RenderStates.frameIndex;
        if (frame == leanedFrame) return;
        leanedFrame = frame;
        weld(RenderStates.getPartialTick());
    }

    /**
     * Expects a loaded level and player; with no tracked shells it only releases any door spin and
     * syncs the fullscreen scanner to the camera.
     */
    public static void weld(float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        if (!TrackedShells.any()) {
            if (!doorSpinReleased) {
                DoorwayFlightGuard.setPiloted(Set.of());
                TardisPortalManager.releaseDoorSpin(Set.of());
                doorSpinReleased = true;
            }
            if (!ScannerAimClient.isAiming()) descentUntil = Long.MIN_VALUE;
            if (ScannerFullscreenClient.isOpen() && mc.gameRenderer != null)
                ScannerFullscreenClient.sync(mc.gameRenderer.getMainCamera().getPosition());
            return;
        }
        doorSpinReleased = false;
        // Covers the main level plus any secondary portal levels, since a shell and its doors can
        // sit in different levels.
        ArrayList<ClientLevel> levels = new ArrayList<>();
        levels.add(mc.level);
        levels.addAll(ImmersivePortalsClientWorldHelper.secondaryClientLevels());

        // Collects the ids of every piloted shell seen this call; it is later handed to
        // DoorwayFlightGuard and releaseDoorSpin.
        java.util.Set<java.util.UUID> piloted = new java.util.HashSet<>();
        for (ClientLevel world : levels) {
            TrackedShells.forEach(world, shell -> {
                if (!(shell instanceof TardisPilotedExteriorEntity pilotedShell) || pilotedShell.tardisId() == null) return;
                piloted.add(pilotedShell.tardisId());
                // While flying, a client-side exterior block left at the shell's fall door
                // position is cleared.
                if (flying) clearGhostExterior(world, pilotedShell.fallDoorPos());

                pilotedShell.clientAdvanceSpin(world.getGameTime());
                pilotedShell.followFlightLight(pt);
                if (flying)
                    speed = (float) Mth.clamp(pilotedShell.getDeltaMovement().length() / 0.850, 0.0, 1.0);
                // Interpolated position for this frame, used only for the camera; portals use the
                // cached pose pivot.
                double bodyX = Mth.lerp(pt, pilotedShell.xo, pilotedShell.getX());
                double bodyY = Mth.lerp(pt, pilotedShell.yo, pilotedShell.getY());
                double bodyZ = Mth.lerp(pt, pilotedShell.zo, pilotedShell.getZ());
                Direction dir = Direction.from2DDataValue(pilotedShell.getFacing());
                boolean diag = pilotedShell.isDiagonal();
                FlightShellPose pose = shellPose(pilotedShell, pt);
                TardisPortalManager.renderFollowFallingExterior(world, pilotedShell.tardisId(),
                    pilotedShell.exteriorTypeId(), dir, diag, pose.pivot.x, pose.pivot.y, pose.pivot.z, pose.spin, pose);
                spinInteriorDoors(levels, world, pilotedShell.tardisId(), dir, diag, pose.spin);

                nudgeFlightCamera(mc, pilotedShell, bodyX, bodyY, bodyZ, pose.spin);
            });

            // Non-piloted shells are placed at their interpolated body plus the horizontal grid
            // shift, with no spin.
            TrackedShells.forEach(world, shell -> {
                if (shell instanceof TardisPilotedExteriorEntity) return;
                if (shell.tardisId() == null) return;
                Vec3 shift = shell.gridShiftWorld();
                double bodyX = Mth.lerp(pt, shell.xo, shell.getX());
                double bodyY = Mth.lerp(pt, shell.yo, shell.getY());
                double bodyZ = Mth.lerp(pt, shell.zo, shell.getZ());
                Direction dir = Direction.from2DDataValue(shell.getFacing());
                boolean diag = shell.isDiagonal();
                shell.followFlightLight(pt);
                TardisPortalManager.renderFollowFallingExterior(world, shell.tardisId(),
                    shell.exteriorTypeId(), dir, diag, bodyX + shift.x, bodyY, bodyZ + shift.z, 0.0F);
                spinInteriorDoors(levels, world, shell.tardisId(), dir, diag, 0.0F);

                // The camera follows a falling shell only inside the descent window and only while
                // it is airborne.
                if (mc.level != null && mc.level.getGameTime() < descentUntil && !shell.onGround()) {
                    nudgeFlightCamera(mc, shell, bodyX, bodyY, bodyZ, 0.0F);
                }
            });
        }

        if (!ScannerAimClient.isAiming()) descentUntil = Long.MIN_VALUE;

        DoorwayFlightGuard.setPiloted(piloted);

        TardisPortalManager.releaseDoorSpin(piloted);
        if (ScannerFullscreenClient.isOpen() && mc.gameRenderer != null)
            ScannerFullscreenClient.sync(mc.gameRenderer.getMainCamera().getPosition());
    }

    /**
     * Last scanner magnification used by nudgeFlightCamera; it stays 1.0 until a shell is
     * followed.
     */
    private static double glassScale = 1.0;

    public static double pictureScale() {
        return glassScale;
    }

    private static void nudgeFlightCamera(Minecraft mc, TardisFallingExteriorEntity shell,
                                          double bodyX, double bodyY, double bodyZ, float spin) {
        // Piloted shells steer the camera only while flying; falling shells are gated by the
        // caller's descent check.
        if (!ScannerAimClient.isAiming()) return;
        if (shell.tardisId() == null || mc.level == null || mc.player == null) return;

        if (!flying && shell instanceof TardisPilotedExteriorEntity) return;
        AABB box = shell.getBoundingBox();
        // The bounding box follows the entity's current position, so it is shifted by the
        // interpolation offset to match this frame's body position.
        Vec3 shellCenter = box.getCenter().add(bodyX - shell.getX(), bodyY - shell.getY(), bodyZ - shell.getZ());
        double magnification = TardisPortalManager.scannerMagnification(mc.level, mc.player.position(), shell.tardisId());
        glassScale = magnification;

        // Pitch is clamped only for piloted shells, using a limit that depends on zoom and
        // magnification.
        if (shell instanceof TardisPilotedExteriorEntity)
            ScannerAimClient.clampPitch(ScannerViews.flightPitchLimit(ScannerAimClient.aimZoom(), magnification));
        Vec3 cameraPos = ScannerViews.flightCamera(shell, ScannerAimClient.aimYaw(), ScannerAimClient.aimPitch(), ScannerAimClient.aimZoom(), shellCenter, spin, magnification);
        // flightCamera may return null, in which case no scanner camera is moved but the crosshair
        // is still pinned.
        if (cameraPos != null) {
            float[] look = ScannerViews.lookAtShell(shellCenter, cameraPos, ScannerAimClient.aimYaw(), ScannerAimClient.aimPitch());
            TardisPortalManager.nudgeScannerCameras(mc.level, mc.player.position(), shell.tardisId(),
                cameraPos, shellCenter, look[0], look[1], true);
            ScannerAimClient.offerShellCenter(shell.tardisId(), shellCenter);
        }
        if (mc.gameRenderer != null && mc.player != null)
            ScannerAimClient.pinCrosshair(mc, mc.gameRenderer.getMainCamera().getPosition(), mc.player.getViewVector(1.0F));
        ScannerAimClient.offerShellCenter(null, null);
    }

    private static void spinInteriorDoors(List<ClientLevel> levels, ClientLevel world, java.util.UUID tardisId,
                                          Direction dir, boolean diag, float spin) {
        // Door portal tags start with the mod id, the TARDIS id and a colon; builtYaw is the
        // rotation the shell was placed with.
        String prefix = "gallifreys_legacy:" + tardisId + ":";
        float builtYaw = TardisRotation.yawDegrees(dir, diag);

        // Door portal positions in the shell's own level, keyed by tag; a portal with the same tag
        // in another level is welded to that position before it is spun.
        Map<String, Vec3> ground = new HashMap<>();
        forEachDoorPortal(world, prefix, portal -> ground.put(portal.portalTag, portal.position()));
        for (ClientLevel lvl : levels) {
            if (lvl == world) continue;
            forEachDoorPortal(lvl, prefix, portal -> {
                Vec3 at = ground.get(portal.portalTag);
                if (at != null) TardisPortalManager.weldRenderedDestination(portal, at);
                TardisPortalManager.spinRenderedDoor(portal, spin, false, builtYaw);
            });
        }
    }

    private static void forEachDoorPortal(ClientLevel level, String prefix, java.util.function.Consumer<Portal> visit) {
        // A one-element array lets the lambda record whether any door was found; the cached portal
        // set is searched only when ClientTardisPortals yields none.
        boolean[] found = {false};
        ClientTardisPortals.forEach(level, (Portal portal) -> {
            if (!isShellDoorPortal(portal, prefix)) return;
            found[0] = true;
            visit.accept(portal);
        });
        if (found[0]) return;
        TardisPortalManager.forEachCachedTardisPortal(level, e -> {
            if (e instanceof Portal portal && isShellDoorPortal(portal, prefix)) visit.accept(portal);
        });
    }

    private static boolean isShellDoorPortal(Portal portal, String prefix) {
        String tag = portal.portalTag;

        // Scanner and vestibule portals share the TARDIS prefix but are not shell doors, so they
        // are excluded.
        return tag != null && tag.startsWith(prefix)
            && !tag.contains(":scanner:") && !tag.contains(":vestibule");
    }

    private static void clearGhostExterior(ClientLevel world, BlockPos pos) {
        // With no fall door position there is nothing to clear; otherwise only a TARDIS exterior
        // block there is replaced with air, in the client level only.
        if (pos == null) return;
        if (world.getBlockState(pos).getBlock() instanceof TardisExteriorBlock) {
            world.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    // Bitmask of held W, S, A, D, space, left control and left shift keys.
    private static int mask(Minecraft mc) {
        // Keys are polled on the raw window handle, so the mask reflects physical keys whatever
        // they are bound to in the options.
        long window = mc.getWindow().getWindow();
        int mask = 0;
        if (down(window, 87)) mask |= RealWorldFlight.FORWARD;
        if (down(window, 83)) mask |= RealWorldFlight.BACK;
        if (down(window, 65)) mask |= RealWorldFlight.LEFT;
        if (down(window, 68)) mask |= RealWorldFlight.RIGHT;
        if (down(window, 32)) mask |= RealWorldFlight.UP;
        if (down(window, 341)) mask |= RealWorldFlight.DOWN;
        if (down(window, 340)) mask |= RealWorldFlight.BOOST;
        return mask;
    }

    private static boolean down(long window, int key) {
        return InputConstants.isKeyDown(window, key);
    }
}
