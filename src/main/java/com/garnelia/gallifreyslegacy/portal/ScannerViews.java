/*
 * Keeps portal pictures of a TARDIS exterior on the interior's console glass and display screens,
 * each seen from a camera placed around the shell. The aim entry points (beginAim, applyAim,
 * toggleAim, endAim) store yaw, pitch and zoom in TardisData, relative to the shell's facing, and
 * call refresh. For each picture, refresh builds a Surface and finds its camera through frame,
 * which stands off the measured hull, clips against blocks and keeps clear of the ground. place
 * then creates or retargets a tagged portal plus a hitbox entity for that picture. All state sits
 * in static concurrent maps keyed by TARDIS id or portal tag, and the hold windows set by
 * holdResync only advance when tickResync is called each server tick.
 */
package com.garnelia.gallifreyslegacy.portal;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisConsoleBlock;
import com.garnelia.gallifreyslegacy.block.TardisDisplayScreenBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.entity.TardisFallingExteriorEntity;
import com.garnelia.gallifreyslegacy.entity.TardisPilotedExteriorEntity;
import com.garnelia.gallifreyslegacy.flight.RealWorldFlight;
import com.garnelia.gallifreyslegacy.model.TardisConsoleShapes;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.network.console.ScannerAimStatePayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only holder: every method shares the maps declared here.
 */
public final class ScannerViews {
    /**
     * Half-size of the small cube whose corners clipBeyond casts from. It is also the extra
     * clearance standOff adds past the hull, and the smallest step clipBeyond takes past a shell
     * block.
     */
    private static final double CLIP_BOX = 0.15;
    /**
     * Distance clipBeyond keeps the camera back from the first non-shell block face its rays hit.
     */
    private static final double NEAR_CLEAR = 0.35;
    /**
     * Height in blocks a camera must keep above the ground found by groundTop; pitchAbove,
     * liftAboveGround and extendReach all measure against floor plus this value.
     */
    private static final double GROUND_CLEAR = 1.0;
    /**
     * Factor in verticalForScale's lift, which also grows with the picture scale minus one.
     */
    private static final double GLASS_EYE = 1.75;

    /**
     * Maps a TARDIS id to the UUID of the one player aiming its scanner; a new beginAim overwrites
     * any earlier aimer. While an entry exists, place re-fits the picture on every refresh and
     * turns off portal animation.
     */
    private static final Map<UUID, UUID> AIMING = new ConcurrentHashMap<>();
    /**
     * Maps a portal tag to the stamp of its last durable placement. place compares the current
     * stamp with it (Long.MIN_VALUE when absent) to decide whether the portal changed; holdResync
     * and drop delete entries to force a fresh placement.
     */
    private static final Map<String, Long> PLACED = new ConcurrentHashMap<>();
    /**
     * Maps a TARDIS id to the server tick at which its resync hold ends; tickResync refreshes the
     * pictures on every tick before that and removes the entry afterwards.
     */
    private static final Map<UUID, Long> RESYNC_UNTIL = new ConcurrentHashMap<>();
    /**
     * Maps a TARDIS id to the tick of the single mid-window rebuild; holdResync sets it 25 ticks
     * in, and tickResync removes it when it fires or when the hold ends.
     */
    private static final Map<UUID, Long> REBUILD_AT = new ConcurrentHashMap<>();
    /**
     * TARDIS ids whose flight chunks tickResync releases once no resync hold for them is still
     * running.
     */
    private static final Set<UUID> RELEASE_FLIGHT_CHUNKS = ConcurrentHashMap.newKeySet();
    /** Hitbox entity id per scanner tag. */
    private static final Map<String, UUID> HITBOXES = new ConcurrentHashMap<>();
    /** Smoothed standoff per scanner tag. */
    private static final Map<String, Double> SMOOTH_DIST = new ConcurrentHashMap<>();

    private ScannerViews() {
    }

    /**
     * Does nothing unless the scanner view is on. It registers the player as the aimer, sends the
     * client the world yaw (shell facing plus stored relative yaw) with the stored pitch and zoom,
     * and tells the flight code that aiming began.
     */
    public static void beginAim(ServerPlayer player, TardisData data) {
        if (player == null || data == null || !data.scannerView()) return;
        AIMING.put(data.id(), player.getUUID());
        // floorMod keeps the stored facing in 0 to 3 even when it is negative or above 3; for
        // example -1 becomes 3 (east, yaw 270).
        Direction shell = Direction.from2DDataValue(Math.floorMod(data.exteriorFacing(), 4));
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new ScannerAimStatePayload(true,
                shell.toYRot() + data.scannerYaw(), data.scannerPitch(), data.scannerZoom()));
        RealWorldFlight.onAim(player, data, true);
        // Rebuild the pictures now, without scheduling a delayed rebuild.
        holdResync(player.server, data, false);
    }

    /**
     * Only the registered aimer's input counts, and the TARDIS is found from the dimension the
     * player stands in, so a player outside the interior is ignored. A release request is ignored
     * while a flight is live, which keeps the aim open during flight.
     */
    public static void applyAim(ServerPlayer player, float yaw, float pitch, float zoom, boolean release) {
        if (player == null) return;
        var server = player.server;
        var data = TardisSavedData.get(server.overworld())
                .byInteriorDimension(player.serverLevel().dimension())
                .orElse(null);
        if (data == null) return;
        if (!player.getUUID().equals(AIMING.get(data.id()))) return;

        if (release) {
            if (RealWorldFlight.find(server, data.id()) != null) return;
            endAim(player);
            return;
        }

        Direction shell = Direction.from2DDataValue(Math.floorMod(data.exteriorFacing(), 4));
        // Turns the client's world yaw back into a yaw relative to the shell, wrapped to
        // -180..180; for example, world yaw 100 with a shell facing east (270) gives -170.
        float relativeYaw = Mth.wrapDegrees(yaw - shell.toYRot());
        // The lower bound matches the 0.3 that standOff and orbitStand apply before dividing by
        // zoom.
        float relativeZoom = Mth.clamp(zoom, 0.3F, 24.0F);
        ServerLevel exterior = server.getLevel(data.exteriorDimension());
        // Flying here means a flight record exists for this TARDIS; the flight limit is 80 degrees
        // and the ground limit 89.
        boolean flying = RealWorldFlight.find(server, data.id()) != null;
        // In flight the pitch is clamped to the flight limit; on the ground it is held above the terrain.
        float limit = flying ? flightPitchLimit(relativeZoom, magnification(player.serverLevel(), data)) : 89.0F;
        float requested = Mth.clamp(pitch, -limit, limit);
        // Stored and requested pitch count positive as the camera going above the shell centre,
        // as holdAboveGround does.
        float relativePitch = flying ? requested
                : holdAboveGround(exterior, data, relativeYaw, requested, relativeZoom);
        // An unchanged aim skips saving and refreshing. The client is still sent the held pitch
        // when the ground raised it, so it learns the pitch the server keeps.
        if (relativeYaw == data.scannerYaw()
                && relativePitch == data.scannerPitch()
                && relativeZoom == data.scannerZoom()) {
            if (!flying && relativePitch != requested) {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new ScannerAimStatePayload(true,
                        shell.toYRot() + relativeYaw, relativePitch, relativeZoom));
            }
            return;
        }
        // The new aim is stored, the client is corrected if the terrain raised the pitch, the
        // saved data is marked dirty so the change is written, and refresh moves the pictures at
        // once.
        data.setScannerAim(relativeYaw, relativePitch, relativeZoom);
        // On the ground, tell the client when its pitch was held above the terrain.
        if (!flying && relativePitch != requested) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new ScannerAimStatePayload(true,
                    shell.toYRot() + relativeYaw, relativePitch, relativeZoom));
        }
        TardisSavedData.get(player.server.overworld()).setDirty();
        refresh(server, data);
    }

    /** Raise a downward pitch until the camera it places stays clear of the ground below it. */
    private static float holdAboveGround(ServerLevel exterior, TardisData data, float relativeYaw, float pitch,
                                         float zoom) {
        // Only downward pitches are checked; a null level or an upward pitch comes back unchanged.
        // The pitch is negated because directionFromRotation treats positive pitch as looking
        // down, while here positive means above the shell centre, so look points from the centre
        // toward the camera.
        if (exterior == null || pitch >= 0.0F) return pitch;
        Shell shell = shellOf(exterior, data);
        float worldYaw = shell.yaw + relativeYaw;
        Vec3 look = Vec3.directionFromRotation(-pitch, worldYaw);
        if (look.lengthSqr() < 1.0E-8D) return pitch;
        look = look.normalize();
        double stand = standOff(shell, look, zoom);
        // Finds the ground under the camera at this pitch's standoff and the pitch that would put
        // the camera GROUND_CLEAR above it. If that pitch is not above the request, the request
        // already clears the ground.
        float limited = pitchAbove(shell.center, stand, groundTop(exterior, shell.center.add(look.scale(stand))));
        if (limited <= pitch) return pitch;
        // The standoff changes with the direction, so measure once more at the raised pitch.
        Vec3 held = Vec3.directionFromRotation(-limited, worldYaw);
        if (held.lengthSqr() < 1.0E-8D) return limited;
        held = held.normalize();
        double heldStand = standOff(shell, held, zoom);
        // Taking the larger of the two answers means the second measurement, at a different
        // standoff, can only raise the pitch further and never drops it below the first limit.
        return Math.max(limited,
                pitchAbove(shell.center, heldStand, groundTop(exterior, shell.center.add(held.scale(heldStand)))));
    }

    /** Pitch at which a camera {@code stand} blocks from {@code center} sits the ground clearance above
     *  {@code floor}. */
    private static float pitchAbove(Vec3 center, double stand, double floor) {
        // need is the sine of the pitch: the height still to climb divided by the distance, with
        // the distance floored at 0.5. For example, centre y 65, ground 63 and standoff 4 give
        // need (63 + 1 - 65) / 4 = -0.25, about -14.5 degrees, so any pitch above that clears the
        // ground.
        double need = (floor + GROUND_CLEAR - center.y) / Math.max(stand, 0.5D);
        // asin needs need in [-1, 1]: outside it, look fully up (need >= 1) or fully down (need <= -1).
        if (need <= -1.0D) return -89.0F;
        if (need >= 1.0D) return 89.0F;
        return (float) Math.toDegrees(Math.asin(need));
    }

    /**
     * Raise a camera that is below the ground clearance by sliding it toward the centre.
     */
    private static Vec3 liftAboveGround(@Nullable Level level, Vec3 camera, Vec3 center) {
        // A camera already at or above the clearance is returned as it is. Otherwise it moves
        // along its line toward the centre by fraction t: with camera y 60, clearance height 64
        // and centre y 66, t = 4 / 6 and the camera ends at y 64. A centre not above the camera
        // leaves it unchanged, and a null centre just lifts the y.
        if (level == null || camera == null) return camera;
        double floor = groundTop(level, camera);
        double lowest = floor + GROUND_CLEAR;
        if (camera.y >= lowest) return camera;
        if (center == null) return new Vec3(camera.x, lowest, camera.z);
        double rise = center.y - camera.y;
        if (rise <= 1.0E-4D) return camera;
        double t = Mth.clamp((lowest - camera.y) / rise, 0.0D, 1.0D);
        return camera.add(center.subtract(camera).scale(t));
    }

    /** Pitch limit while flying; never fully vertical. */
    public static float flightPitchLimit(float zoom, double magnification) {
        // Returns 80 degrees whatever the zoom and magnification, so callers clamp flight pitch to
        // plus or minus 80.
        return 80.0F;
    }

    /** Largest picture scale among the console glass and the display screens in this interior. */
    private static double magnification(ServerLevel interior, TardisData data) {
        // Starts at 1.0 and is replaced by the console glass scale when a console surface exists,
        // which can lower it since pictureScale reaches down to 0.25. It is then raised by any
        // larger screen scale, and screens whose block is no longer a display screen are skipped.
        double magnification = 1.0D;
        Direction consoleFacing = consoleFacing(interior, data);
        Surface console = consoleSurface(interior, data, consoleFacing);
        if (console != null) magnification = pictureScale(console);
        for (BlockPos anchor : data.displayScreens()) {
            if (!(interior.getBlockState(anchor).getBlock() instanceof TardisDisplayScreenBlock)) continue;
            Direction facing = interior.getBlockState(anchor).getValue(TardisDisplayScreenBlock.FACING);
            Surface screen = screenSurface(anchor, facing, data.displayScreenTune(anchor));
            if (screen != null) magnification = Math.max(magnification, pictureScale(screen));
        }
        return magnification;
    }

    /**
     * Keep re-placing the scanner pictures for a short window, discard the current ones and rebuild
     * them, with one more rebuild partway through the window.
     */
    public static void holdResync(MinecraftServer server, TardisData data) {
        holdResync(server, data, true);
    }

    /**
     * Needs a server and a TARDIS with an id. The hold runs 50 ticks from now, and with
     * rebuildLater a second discard is scheduled 25 ticks in, so a hold started at tick 1000
     * refreshes through tick 1049 and rebuilds at 1025.
     */
    private static void holdResync(MinecraftServer server, TardisData data, boolean rebuildLater) {
        if (server == null || data == null || data.id() == null) return;
        long now = server.getTickCount();
        RESYNC_UNTIL.put(data.id(), now + 50L);
        if (rebuildLater) {
            REBUILD_AT.put(data.id(), now + 25L);
        }
        String prefix = "gallifreys_legacy:" + data.id() + ":scanner:";
        // Dropping every stored stamp with this TARDIS's tag prefix makes the next place see each
        // picture as changed and retarget it.
        PLACED.keySet().removeIf(tag -> tag != null && tag.startsWith(prefix));

        ServerLevel interior = server.getLevel(data.interiorDimension());
        if (data.exteriorDimension() != null && data.exteriorPos() != null) {
            ServerLevel destination = server.getLevel(data.exteriorDimension());
            if (destination != null) {
                // Loads the chunk holding the exterior. Shifting block coordinates right by 4
                // gives chunk coordinates; for example, x = -17 gives chunk -2.
                destination.getChunk(
                        data.exteriorPos().getX() >> 4,
                        data.exteriorPos().getZ() >> 4
                );
            }
        }
        // Doorway chunk loaders are re-asserted before the old pictures are discarded and refresh
        // places new ones.
        TardisPortalManager.ensureDoorwayChunkLoadersForInterior(server, data);
        if (interior != null) discardPictures(interior, data);
        refresh(server, data);
    }

    /** Despawn the live picture actors and forget the pictures, without touching the aim. */
    private static void discardPictures(ServerLevel interior, TardisData data) {
        drop(interior, data, "console", data.consoleAnchor());
        for (BlockPos anchor : new ArrayList<>(data.displayScreens())) {
            drop(interior, data, "screen:" + anchor.asLong(), anchor);
        }
        TardisPortalManager.removeScannerPortals(interior, data);
    }

    /**
     * Release this TARDIS's flight chunks once its resync hold has ended.
     */
    public static void releaseChunksWhenResyncEnds(UUID tardisId) {
        // Only queues the id. tickResync does the release once this id's hold is over, or on its
        // next run if no hold is active.
        if (tardisId == null) return;
        RELEASE_FLIGHT_CHUNKS.add(tardisId);
    }

    public static void tickResync(MinecraftServer server) {
        // By operator precedence, the early exit needs either a null server, or no holds together
        // with no queued releases.
        if (server == null || RESYNC_UNTIL.isEmpty() && RELEASE_FLIGHT_CHUNKS.isEmpty()) return;
        long now = server.getTickCount();
        List<UUID> done = new ArrayList<>();
        // Entries whose end tick is still ahead are held. The rest are collected and removed after
        // the loop, together with any rebuild they never reached.
        for (var entry : RESYNC_UNTIL.entrySet()) {
            if (now < entry.getValue()) {
                // Scheduled rebuild: re-assert the doorway chunk loaders, then discard the pictures.
                Long rebuild = REBUILD_AT.get(entry.getKey());
                // The rebuild entry is removed before it runs, so each scheduled rebuild fires
                // once. It only discards pictures while the scanner is on and the exterior
                // position is known, and the refresh just below places them again in the same
                // tick.
                if (rebuild != null && now >= rebuild) {
                    REBUILD_AT.remove(entry.getKey());
                    TardisSavedData.get(server.overworld()).get(entry.getKey()).ifPresent(data -> {
                        ServerLevel interior = server.getLevel(data.interiorDimension());
                        if (interior != null && data.scannerView() && data.exteriorPos() != null) {
                            TardisPortalManager.ensureDoorwayChunkLoadersForInterior(server, data);
                            discardPictures(interior, data);
                        }
                    });
                }
                // Re-place the pictures every held tick.
                TardisSavedData.get(server.overworld()).get(entry.getKey())
                        .ifPresent(data -> refresh(server, data));
                continue;
            }
            done.add(entry.getKey());
            REBUILD_AT.remove(entry.getKey());
        }
        done.forEach(RESYNC_UNTIL::remove);
        if (RELEASE_FLIGHT_CHUNKS.isEmpty()) return;
        List<UUID> released = new ArrayList<>();
        for (UUID id : RELEASE_FLIGHT_CHUNKS) {
            // Expired holds were removed above, so getOrDefault yields 0 for them and the id is
            // released now; ids still inside a hold wait for a later tick.
            if (now >= RESYNC_UNTIL.getOrDefault(id, 0L)) released.add(id);
        }
        for (UUID id : released) {
            RELEASE_FLIGHT_CHUNKS.remove(id);
            TardisPortalManager.releaseFlightChunks(server, id);
        }
    }

    public static void toggleFromPortal(ServerPlayer player) {
        if (player == null) return;
        // The reach is the longer of the player's entity and block interaction ranges plus one
        // block. The toggle only happens when a look ray of that length hits a scanner portal.
        double reach = Math.max(player.entityInteractionRange(), player.blockInteractionRange()) + 1.0D;
        if (!TardisPortalManager.lookHitsScannerPortal(player.serverLevel(), player, reach)) return;
        toggleAim(player);
    }

    public static void toggleAim(ServerPlayer player) {
        if (player == null) return;
        var server = player.server;
        var data = TardisSavedData.get(server.overworld())
                .byInteriorDimension(player.serverLevel().dimension())
                .orElse(null);
        if (data == null) return;
        // A dark scanner only shows a status message. The current aimer toggles off, except during
        // a live flight, where the request is silently ignored; anyone else starts aiming and
        // replaces any previous aimer.
        if (!data.scannerView()) {
            player.displayClientMessage(Component.translatable("gallifreys_legacy.console.control.monitor.dark"), true);
            return;
        }
        if (player.getUUID().equals(AIMING.get(data.id()))) {
            if (RealWorldFlight.find(server, data.id()) != null) return;
            endAim(player);
            player.displayClientMessage(Component.translatable("gallifreys_legacy.console.control.aim.off"), true);
            return;
        }
        beginAim(player, data);
        player.displayClientMessage(Component.translatable("gallifreys_legacy.console.control.aim.on"), true);
    }

    public static void endAim(ServerPlayer player) {
        if (player == null) return;
        var server = player.server;
        var data = TardisSavedData.get(server.overworld())
                .byInteriorDimension(player.serverLevel().dimension())
                .orElse(null);
        // Only the registered aimer can end the aim. The client gets a closed state with zoom 1
        // and the flight code is told aiming stopped, while the stored aim in TardisData stays as
        // it was.
        if (data == null || !player.getUUID().equals(AIMING.get(data.id()))) return;
        AIMING.remove(data.id());
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new ScannerAimStatePayload(false, 0.0F, 0.0F, 1.0F));
        RealWorldFlight.onAim(player, data, false);
    }

    @Nullable
    public static UUID aimer(UUID tardisId) {
        return tardisId == null ? null : AIMING.get(tardisId);
    }

    /** Scanner camera around a flying shell. */
    @Nullable
    public static Vec3 flightCamera(TardisFallingExteriorEntity shell, float lookYaw, float pitch,
                                    float zoom, Vec3 center) {
        // Uses no spin and a magnification of 1.
        return flightCamera(shell, lookYaw, pitch, zoom, center, 0.0F, 1.0D);
    }

    /**
     * @param magnification  picture scale passed on to the flight pitch limit.
     */
    @Nullable
    public static Vec3 flightCamera(TardisFallingExteriorEntity shell, float lookYaw, float pitch,
                                    float zoom, Vec3 center, float flightSpin, double magnification) {
        // Returns null without a shell or centre. lookYaw and pitch give the direction from the
        // shell out toward the camera, with pitch negated for directionFromRotation, and a
        // degenerate direction falls back to +Z.
        if (shell == null || center == null) return null;
        // Clamp pitch so the camera never goes fully vertical.
        float maxPitch = flightPitchLimit(zoom, magnification);
        pitch = Mth.clamp(pitch, -maxPitch, maxPitch);
        Vec3 side = Vec3.directionFromRotation(-pitch, lookYaw);
        if (side.lengthSqr() < 1.0E-8D) side = new Vec3(0.0D, 0.0D, 1.0D);
        else side = side.normalize();
        // Frame the shell by its collision parts, falling back to the entity's bounding box.
        List<VoxelShape> parts = TardisExteriorShapes.shutEntityShellCollisionParts(shell);
        AABB bounds = TardisExteriorShapes.unionBounds(parts);
        if (bounds == null) bounds = shell.getBoundingBox();
        // span is the largest side of the shell bounds, at least 1, and sets the standoff scale.
        double span = Math.max(1.0D, Math.max(bounds.getYsize(),
                Math.max(bounds.getXsize(), bounds.getZsize())));
        float yaw = Direction.from2DDataValue(Math.floorMod(shell.getFacing(), 4)).toYRot();
        Vec3 tickCenter = bounds.getCenter();
        Shell shellNow = new Shell(tickCenter, span, parts, bounds, yaw);
        // A spinning shell turns the direction used to measure the hull by minus the spin, so the
        // standoff follows the rotated hull while the camera itself still sits along side.
        Vec3 orbitSide = Math.abs(flightSpin) < 0.01F ? side : yawTurn(side, -flightSpin);
        double stand = orbitStand(shellNow, orbitSide, Math.max(zoom, 0.3F));

        Vec3 placed;
        Level level = shell.level();
        if (level == null) {
            // Without a level no block clipping is possible, so the camera sits at the full orbit
            // distance.
            placed = tickCenter.add(side.scale(stand));
        } else {
            // The zoom-24 standoff serves as the nearest hull clearance. Clipping starts there, or
            // at the orbit distance if that is closer, and blocks can only cut the room between
            // them, so the result never exceeds the orbit distance.
            double near = standOff(shellNow, orbitSide, 24.0F);
            Vec3 hardStart = tickCenter.add(side.scale(Math.min(near, stand)));
            double room = Math.max(0.0F, stand - near);
            room = clipBeyond(level, hardStart, side, room);
            stand = Math.min(near + room, stand);
            placed = tickCenter.add(side.scale(stand));
        }
        // The offset found around the entity's bounds centre is re-based onto the given centre
        // before the ground lift.
        Vec3 camera = center.add(placed.subtract(tickCenter));
        // Lifting may pull the camera toward the centre. extendReach then pushes it back out to
        // the reached distance while staying above the ground, and keepCameraOutsideDoor has the
        // last say on the position.
        camera = liftAboveGround(level, camera, center);
        // Push the camera back out to the reached distance after lifting it.
        camera = extendReach(level, camera, center, stand);
        return TardisPortalManager.keepCameraOutsideDoor(level, shell.tardisId(), camera);
    }

    public static void refresh(MinecraftServer server, TardisData data) {
        // Nothing happens without the portal system or a loaded interior. Orphan scanner screens
        // are cleared first. A scanner that is off, or has no exterior position or dimension, then
        // has all its pictures and its aimer cleared.
        if (server == null || data == null || !TardisPortalManager.isAvailable()) return;
        ServerLevel interior = server.getLevel(data.interiorDimension());
        if (interior == null) return;

        TardisPortalManager.removeOrphanScannerScreens(interior, data);

        if (!data.scannerView() || data.exteriorPos() == null || data.exteriorDimension() == null) {
            clear(interior, data);
            return;
        }

        ServerLevel exterior = server.getLevel(data.exteriorDimension());
        // Two flight checks are used. flying means a live shell entity exists in the exterior
        // level and drives the camera and picture lift; piloting below means a flight record
        // exists and drives the pitch clamp.
        boolean flying = exterior != null && RealWorldFlight.liveShell(exterior, data.id()) != null;

        if (!flying) {
            // On the ground, keep the stored pitch above the terrain.
            float held = holdAboveGround(exterior, data,
                    data.scannerYaw(), data.scannerPitch(), Math.max(data.scannerZoom(), 0.3F));
            // The 0.05 degree tolerance stops float drift from rewriting and dirtying the saved
            // data on every refresh. A larger stored value means the camera was raised.
            if (held > data.scannerPitch() + 0.05F) {
                data.setScannerAim(data.scannerYaw(), held, data.scannerZoom());
                TardisSavedData.get(server.overworld()).setDirty();
            }
        }
        // World yaw of the view, passed to lookAtShell as the fallback when camera and centre
        // coincide.
        float lookYaw = Direction.from2DDataValue(Math.floorMod(data.exteriorFacing(), 4)).toYRot() + data.scannerYaw();

        double magnification = magnification(interior, data);

        // While a flight is live, clamp the stored pitch to the flight limit.
        boolean piloting = RealWorldFlight.find(server, data.id()) != null;
        if (piloting) {
            float flightMax = flightPitchLimit(Math.max(data.scannerZoom(), 0.3F), magnification);
            float clamped = Mth.clamp(data.scannerPitch(), -flightMax, flightMax);
            if (clamped != data.scannerPitch()) {
                data.setScannerAim(data.scannerYaw(), clamped, data.scannerZoom());
                TardisSavedData.get(server.overworld()).setDirty();
            }
        }
        // Every picture shares this one pitch. It is read after both adjustments, so ground
        // holding and the flight clamp apply to the console and the screens alike.
        float controlPitch = data.scannerPitch();

        Direction consoleFacing = consoleFacing(interior, data);
        Surface console = consoleSurface(interior, data, consoleFacing);
        // The shell centre is measured once and used for every picture's vertical correction and
        // aim.
        Vec3 center = shellOf(exterior, data).center;
        // frame returns null when the console has no surface, and place then does nothing for it.
        Vec3 consoleCamera = frame(exterior, data, console, tag(data, "console"), controlPitch, magnification);
        // In flight, the camera is raised or lowered to match the console picture's scale before
        // the aim angles are taken from it.
        if (flying && console != null) consoleCamera = verticalForScale(center, consoleCamera, pictureScale(console));
        // The portal is aimed from the camera back along its offset to the shell centre;
        // lookAtShell falls back to lookYaw and the stored pitch if the two points coincide.
        float[] consoleAim = lookAtShell(center, consoleCamera, lookYaw, controlPitch);
        place(interior, data, "console", consoleFacing, console, data.exteriorDimension(), consoleCamera, consoleAim[0], consoleAim[1]);

        List<BlockPos> stale = new ArrayList<>();
        for (BlockPos anchor : data.displayScreens()) {
            String key = "screen:" + anchor.asLong();
            // A screen anchor whose block is gone has its picture dropped and is collected for
            // removal from the data; one setDirty after the loop covers all the removed anchors.
            if (!(interior.getBlockState(anchor).getBlock() instanceof TardisDisplayScreenBlock)) {
                stale.add(anchor);
                drop(interior, data, key, anchor);
                continue;
            }
            Direction facing = interior.getBlockState(anchor).getValue(TardisDisplayScreenBlock.FACING);
            Surface surface = screenSurface(anchor, facing, data.displayScreenTune(anchor));
            Vec3 cameraPos = frame(exterior, data, surface, tag(data, key), controlPitch, magnification);
            if (flying) cameraPos = verticalForScale(center, cameraPos, pictureScale(surface));
            float[] aim = lookAtShell(center, cameraPos, lookYaw, controlPitch);
            place(interior, data, key, facing, surface, data.exteriorDimension(), cameraPos, aim[0], aim[1]);
        }
        if (!stale.isEmpty()) {
            for (BlockPos anchor : stale) data.removeDisplayScreen(anchor);
            TardisSavedData.get(server.overworld()).setDirty();
        }
    }

    /**
     * Besides dropping every picture and remaining scanner portal, this ends any aim: the aimer is
     * removed and, when online, sent a closed aim state with zoom 1.
     */
    private static void clear(ServerLevel interior, TardisData data) {
        drop(interior, data, "console", data.consoleAnchor());
        for (BlockPos anchor : data.displayScreens()) drop(interior, data, "screen:" + anchor.asLong(), anchor);
        TardisPortalManager.removeScannerPortals(interior, data);
        UUID aimer = AIMING.remove(data.id());
        if (aimer != null && interior.getServer() != null) {
            if (interior.getServer().getPlayerList().getPlayer(aimer) instanceof ServerPlayer aimerPlayer) {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(aimerPlayer,
                        new ScannerAimStatePayload(false, 0.0F, 0.0F, 1.0F));
            }
        }
    }

    private static void place(ServerLevel interior, TardisData data, String key, Direction facing, Surface surface,
                              ResourceKey<Level> destinationDimension, Vec3 targetPos,
                              float yaw, float pitch) {
        // Returns quietly when the picture has no facing, surface or camera.
        if (facing == null || surface == null || targetPos == null) return;
        String tag = tag(data, key);
        float relativeYaw = yaw;
        float artificialPitch = pitch;
        long sig = stamp(surface, targetPos, relativeYaw, artificialPitch);
        // yaw is the direction from shell to camera, so adding 180 turns it toward the shell; the
        // rotation is measured from the surface's own facing.
        double horizontalRotation = TardisPortalManager.Bridge.yawRotationBetween(
                facing.toYRot(), relativeYaw + 180.0F
        );
        Object triggerOrientation = TardisPortalManager.Bridge.viewQuaternion(
                horizontalRotation, artificialPitch, surface.axisW
        );
        double magnificationScale = pictureScale(surface);
        // Initial portal box: a cube around the surface origin whose half-size is half the longer
        // side, for example 1.5 for a 3 by 2 screen.
        AABB bounds = new AABB(surface.origin, surface.origin)
                .inflate(Math.max(surface.width, surface.height) * 0.5D);
        try {
            Object portal = TardisPortalManager.Bridge.findTaggedPortal(interior, tag);
            if (portal instanceof Entity) {
                // A missing server counts as tick 0.
                long now = interior.getServer() == null ? 0L : interior.getServer().getTickCount();
                boolean resyncing = now < RESYNC_UNTIL.getOrDefault(data.id(), 0L);
                // No animation while flying or aiming.
                if (RealWorldFlight.liveShell(interior.getServer(), data.id()) != null
                        || AIMING.containsKey(data.id())) {
                    TardisPortalManager.Bridge.disableAnimation(portal);
                }
                // changed is true the first time a tag is seen, because an absent stamp reads as
                // Long.MIN_VALUE.
                boolean changed = sig != PLACED.getOrDefault(tag, Long.MIN_VALUE);
                // Re-fit the surface whenever the portal is re-oriented.
                boolean reorient = resyncing || AIMING.containsKey(data.id()) || changed;
                // During a resync hold, or while someone aims, the portal is re-fitted on every
                // refresh even if the stamp matches; otherwise only a changed stamp re-fits it.
                if (reorient) {
                    TardisPortalManager.Bridge.placeSurface(portal, surface.origin, surface.axisW,
                            surface.axisH, surface.width, surface.height);
                    boolean durable = resyncing || AIMING.containsKey(data.id())
                            || changed || now % 20L == 0L;
                    TardisPortalManager.Bridge.retarget(portal, destinationDimension, targetPos,
                            triggerOrientation, magnificationScale, durable);
                    TardisPortalManager.Bridge.silenceDisplay(portal);
                    // Recording the stamp lets later refreshes outside a hold or aim skip portals
                    // that have not moved.
                    if (durable) PLACED.put(tag, sig);
                }
                // The hitbox and the exterior chunk loaders are kept up on every refresh, whether
                // or not the portal moved.
                ensureHitbox(interior, tag, surface);
                keepExteriorLoaded(interior, data);
                return;
            }

            // No tagged portal exists yet. One is created, fitted, tagged, silenced, spawned,
            // registered and reloaded, and then its stamp and hitbox are recorded.
            Object created = TardisPortalManager.Bridge.createPortal(
                    interior, destinationDimension, facing, bounds, targetPos,
                    triggerOrientation, magnificationScale
            );
            TardisPortalManager.Bridge.placeSurface(created, surface.origin, surface.axisW,
                    surface.axisH, surface.width, surface.height);
            TardisPortalManager.Bridge.configurePortal(created, tag, false);
            TardisPortalManager.Bridge.silenceDisplay(created);
            // No animation while flying or aiming.
            if (RealWorldFlight.liveShell(interior.getServer(), data.id()) != null
                    || AIMING.containsKey(data.id())) {
                TardisPortalManager.Bridge.disableAnimation(created);
            }
            interior.addFreshEntity((Entity) created);
            TardisPortalManager.Bridge.registerPortal(interior.dimension(), tag, created);
            TardisPortalManager.Bridge.reloadPortal(created);
            PLACED.put(tag, sig);
            ensureHitbox(interior, tag, surface);
            // Only the first player in the interior is needed for the chunk loaders.
            for (ServerPlayer player : interior.players()) {
                TardisPortalManager.Bridge.ensureDoorwayChunkLoaders(player, data);
                break;
            }
        } catch (Throwable error) {
            // Any failure is logged at debug level only, and the picture is left to the next
            // refresh.
            TardisMod.LOGGER.debug("Scanner view {} failed: {}", key, error.toString());
        }
    }

    private static void keepExteriorLoaded(ServerLevel interior, TardisData data) {
        // With no player in the interior the loop does nothing, so no loaders are requested.
        if (!data.scannerView() || data.exteriorPos() == null) return;
        // Only the first player in the interior is needed for the chunk loaders.
        for (ServerPlayer player : interior.players()) {
            TardisPortalManager.ensureDoorwayChunkLoaders(player, data);
            break;
        }
    }

    public static void onConsoleRemoved(ServerLevel interior, BlockPos pos) {
        if (interior == null || pos == null || interior.getServer() == null) return;
        TardisSavedData.get(interior.getServer().overworld()).byInteriorDimension(interior.dimension()).ifPresent(data -> {
            // Other positions are ignored. For the console anchor, the picture is dropped, the
            // anchor is cleared and saved, and an online aimer has the aim ended.
            if (!pos.equals(data.consoleAnchor())) return;
            drop(interior, data, "console", pos);
            data.setConsoleAnchor(null);
            TardisSavedData.get(interior.getServer().overworld()).setDirty();
            // The console is gone; end any aim.
            UUID aimer = AIMING.get(data.id());
            if (aimer != null) {
                var player = interior.getServer().getPlayerList().getPlayer(aimer);
                if (player instanceof ServerPlayer serverPlayer) endAim(serverPlayer);
            }
        });
    }

    public static void forgetScreen(ServerLevel interior, TardisData data, BlockPos anchor) {
        if (interior == null || data == null || anchor == null) return;
        // The anchor is removed from the data before its picture is dropped; this method does not
        // mark the saved data dirty.
        data.removeDisplayScreen(anchor);
        drop(interior, data, "screen:" + anchor.asLong(), anchor);
    }

    private static void drop(ServerLevel interior, TardisData data, String key, BlockPos nearTile) {
        // Every per-tag record (smoothing, stamp and hitbox) is cleared before the portals near
        // the tile are reindexed and the tagged ones removed.
        String tag = tag(data, key);
        SMOOTH_DIST.remove(tag); // forget smoothing for the screen being removed
        PLACED.remove(tag);
        discardHitbox(interior, tag);
        TardisPortalManager.reindexPortalsNear(interior, nearTile);
        TardisPortalManager.Bridge.removeTaggedPortals(interior, tag);
    }

    // ---- hitbox per screen ----------------------------------------------

    private static void ensureHitbox(ServerLevel level, String tag, Surface surface) {
        // At most one hitbox per tag is kept: a live one is refitted to the current slab;
        // otherwise a new one is created, fitted and spawned, and its id is recorded. If create
        // returns null nothing is spawned, and the next refresh tries again.
        AABB slab = slab(surface);
        ScannerScreenHitbox box = findHitbox(level, tag);
        if (box == null) {
            box = ScannerScreenHitbox.create(level);
            if (box == null) return;
            box.fit(slab);
            level.addFreshEntity(box);
            HITBOXES.put(tag, box.getUUID());
        } else {
            box.fit(slab);
        }
    }

    @Nullable
    private static ScannerScreenHitbox findHitbox(ServerLevel level, String tag) {
        // A stored id whose entity is missing from this level, is of another type or is no longer
        // alive is removed, so the next ensureHitbox creates a fresh box.
        UUID uuid = HITBOXES.get(tag);
        if (uuid == null) return null;
        Entity entity = level.getEntity(uuid);
        if (entity instanceof ScannerScreenHitbox box && box.isAlive()) return box;
        HITBOXES.remove(tag);
        return null;
    }

    private static void discardHitbox(ServerLevel level, String tag) {
        ScannerScreenHitbox box = findHitbox(level, tag);
        if (box != null) box.discard();
        HITBOXES.remove(tag);
    }

    /** Thin box over the screen surface, used as its hitbox. */
    private static AABB slab(Surface surface) {
        // The normal is the cross product of the surface axes; a degenerate pair falls back to +Z.
        Vec3 normal = surface.axisW.cross(surface.axisH);
        if (normal.lengthSqr() < 1.0E-8D) normal = new Vec3(0.0D, 0.0D, 1.0D);
        normal = normal.normalize();

        // The slab is 0.4 thick, 0.2 on each side of its centre.
        double half = 0.2D;
        Vec3 w = surface.axisW.normalize().scale(surface.width * 0.5D);
        Vec3 h = surface.axisH.normalize().scale(surface.height * 0.5D);
        Vec3 d = normal.scale(half);
        // Nudge the slab outward along the surface normal.
        Vec3 center = surface.origin.add(normal.scale(0.14D));

        // Corners are the centre minus and plus the half-width, half-height and half-depth
        // vectors. For axes along x and y with width 3 and height 2, the box is 3 by 2 by 0.4,
        // centred 0.14 in front of the surface origin.
        Vec3 min = center.subtract(w).subtract(h).subtract(d);
        Vec3 max = center.add(w).add(h).add(d);
        return new AABB(min, max);
    }

    private static long stamp(Surface surface, Vec3 targetPos, float relativeYaw, float artificialPitch) {
        // XORs the raw bits of the listed placement values and angles into one long; place treats
        // an equal value as an unchanged picture.
        return Double.doubleToLongBits(surface.origin.x)
                ^ Double.doubleToLongBits(surface.origin.y)
                ^ Double.doubleToLongBits(surface.origin.z)
                ^ Double.doubleToLongBits(surface.width)
                ^ Double.doubleToLongBits(surface.height)
                ^ Double.doubleToLongBits(surface.axisW.x)
                ^ Double.doubleToLongBits(surface.axisW.y)
                ^ Double.doubleToLongBits(surface.axisH.x)
                ^ Double.doubleToLongBits(targetPos.x)
                ^ Double.doubleToLongBits(targetPos.y)
                ^ Double.doubleToLongBits(targetPos.z)
                ^ Float.floatToIntBits(relativeYaw)
                ^ Float.floatToIntBits(artificialPitch);
    }

    private static String tag(TardisData data, String key) {
        // Example tags are gallifreys_legacy:<id>:scanner:console and
        // gallifreys_legacy:<id>:scanner:screen:<packed anchor>; the prefix match in holdResync
        // depends on this shape.
        return "gallifreys_legacy:" + data.id() + ":scanner:" + key;
    }

    /**
     * Compute the camera position for a screen, standing clear of the shell's measured silhouette
     * around its centre.
     */
    private static Vec3 frame(ServerLevel level, TardisData data, Surface surface, String key,
                              float picturePitch, double magnification) {
        // A null surface gives a null camera, which place skips. look points from the shell centre
        // toward the camera and is built from the world yaw and the negated pitch.
        if (surface == null) return null;

        Shell shell = shellOf(level, data);
        float worldYaw = shell.yaw + data.scannerYaw();
        Vec3 look = Vec3.directionFromRotation(-picturePitch, worldYaw);
        if (look.lengthSqr() < 1.0E-8D) {
            look = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            look = look.normalize();
        }

        // A piloted shell's spin turns the direction used to measure the standoff.
        TardisFallingExteriorEntity live = level == null ? null : RealWorldFlight.liveShell(level, data.id());
        // Only a piloted exterior has a spin; other live shells use none.
        float spin = live instanceof TardisPilotedExteriorEntity piloted ? piloted.flightSpin() : 0.0F;
        Vec3 orbitSide = Math.abs(spin) < 0.01F ? look : yawTurn(look, -spin);
        boolean flying = live != null;
        // In flight the orbit distance caps the standoff, while on the ground the plain standoff
        // is used; both use a zoom of at least 0.3.
        double stand = flying ? orbitStand(shell, orbitSide, Math.max(data.scannerZoom(), 0.3F))
                : standOff(shell, look, Math.max(data.scannerZoom(), 0.3F));
        // Without a level the camera sits at the full standoff, with no block clipping.
        if (level == null) {
            return shell.center.add(look.scale(stand));
        }
        // near is the zoom-24 standoff, the closest hull clearance. On the ground, clipping starts
        // at near and blocks can only shorten the room beyond it, so the camera never ends closer
        // than near.
        double near = standOff(shell, flying ? orbitSide : look, 24.0F);
        Vec3 hardStart = shell.center.add(look.scale(flying ? Math.min(near, stand) : near));
        double room = Math.max(0.0F, stand - near);
        room = clipBeyond(level, hardStart, look, room);
        // In flight, never stand off past the orbit distance.
        double reach = flying ? Math.min(near + room, stand) : near + room;
        Vec3 camera = shell.center.add(look.scale(reach));
        // Only flying cameras are lifted and pushed back out here; on the ground, holdAboveGround
        // already keeps the pitch above the terrain.
        if (flying) {
            camera = liftAboveGround(level, camera, shell.center);
            camera = extendReach(level, camera, shell.center, reach);
        }
        return TardisPortalManager.keepCameraOutsideDoor(level, data.id(), camera);
    }

    private static Shell shellOf(ServerLevel exterior, TardisData data) {
        // A missing level or server falls back to the stored block data. Otherwise a live flying
        // shell entity takes priority; it is measured by its collision parts or, failing those,
        // its bounding box, with span at least 1.
        if (exterior == null || exterior.getServer() == null) {
            return grounded(data, exterior);
        }
        TardisFallingExteriorEntity flying = RealWorldFlight.liveShell(exterior, data.id());
        if (flying != null) {
            float yaw = Direction.from2DDataValue(Math.floorMod(flying.getFacing(), 4)).toYRot();
            List<VoxelShape> parts = TardisExteriorShapes.shutEntityShellCollisionParts(flying);
            AABB bounds = TardisExteriorShapes.unionBounds(parts);
            if (bounds == null) bounds = flying.getBoundingBox();
            double span = Math.max(1.0D, Math.max(bounds.getYsize(),
                    Math.max(bounds.getXsize(), bounds.getZsize())));
            return new Shell(bounds.getCenter(), span, parts, bounds, yaw);
        }
        return grounded(data, exterior);
    }

    private static Shell grounded(TardisData data, ServerLevel exterior) {
        float yaw = Direction.from2DDataValue(Math.floorMod(data.exteriorFacing(), 4)).toYRot();
        List<VoxelShape> parts = List.of();
        // The default bounds are the exterior block extended one block up, 1 by 2 by 1, giving
        // span 2 and a centre one block above the block's base.
        AABB bounds = new AABB(data.exteriorPos()).expandTowards(0.0D, 1.0D, 0.0D);
        if (exterior != null) {
            BlockPos anchor = data.exteriorPos();
            BlockState state = exterior.getBlockState(anchor);
            // When the exterior block is present, its collision parts with panels shut replace the
            // default and their union becomes the bounds. Otherwise the parts stay empty and
            // surfaceDistance falls back to the box.
            if (state.getBlock() instanceof TardisExteriorBlock) {
                parts = TardisExteriorShapes.shellCollisionPartsAt(
                        exterior, anchor, state.getValue(TardisExteriorBlock.FACING),
                        state.getValue(TardisExteriorBlock.DIAGONAL), data.exteriorType(),
                        TardisExteriorBlock.gridOffset(state),
                        TardisExteriorShapes.shutPanelStates(data.exteriorType()));
                AABB union = TardisExteriorShapes.unionBounds(parts);
                if (union != null) bounds = union;
            }
        }
        double span = Math.max(1.0D, Math.max(bounds.getYsize(),
                Math.max(bounds.getXsize(), bounds.getZsize())));
        return new Shell(bounds.getCenter(), span, parts, bounds, yaw);
    }

    private static double clipBeyond(Level level, Vec3 origin, Vec3 dir, double room) {
        // A room of 0.05 or less is returned as it is, never negative.
        if (level == null || room <= 0.05D) return Math.max(0.0F, room);
        double out = room;
        boolean any = false;
        // Cast from the eight corners of a small box around the origin.
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick minus or plus CLIP_BOX on x, y and z, so i = 5 (binary
            // 101) gives (+0.15, -0.15, +0.15).
            double sx = ((i & 1) * 2 - 1) * CLIP_BOX;
            double sy = (((i >> 1) & 1) * 2 - 1) * CLIP_BOX;
            double sz = (((i >> 2) & 1) * 2 - 1) * CLIP_BOX;
            Vec3 start = origin.add(sx, sy, sz);
            // Corners inside a solid non-shell block are skipped; if all eight are, the room comes
            // back unchanged.
            if (stuck(level, start)) continue;
            any = true;
            double length = room;
            // Each ray hops at most six times. A miss sets no limit. A shell block is stepped
            // past, at least CLIP_BOX beyond the hit, and the ray continues with what is left. An
            // upward face stops the ray without a limit. Any other face limits the room to the hit
            // distance minus NEAR_CLEAR, floored at 0, and the smallest limit over all corners
            // wins.
            for (int hop = 0; hop < 6 && length > 0.05D; hop++) {
                Vec3 end = start.add(dir.scale(length));
                BlockHitResult hit = level.clip(new ClipContext(
                        start, end, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, CollisionContext.empty()));
                if (hit.getType() == HitResult.Type.MISS) break;
                if (shellHit(level, hit)) {
                    double step = Math.max(CLIP_BOX, start.distanceTo(hit.getLocation()) + 0.05D);
                    start = start.add(dir.scale(step));
                    length -= step;
                    continue;
                }
                if (hit.getDirection() == Direction.UP) break;
                double distance = start.distanceTo(hit.getLocation()) - NEAR_CLEAR;
                if (distance < out) out = Math.max(0.0F, distance);
                break;
            }
        }
        return any ? out : room;
    }

    /**
     * Camera distance from the shell centre along {@code look}: clear of the measured hull,
     * scaled by zoom and bounded by the shell size.
     */
    private static double standOff(Shell shell, Vec3 look, float zoom) {
        // Example with span 2 and hull 0.6: near is 0.75, far 12 and mid 4.4. Zoom 1 gives 4.4,
        // zoom 4 gives 1.1, and zoom 0.3 gives 14.67, clamped to 12. The result always lies
        // between near and far.
        double hull = surfaceDistance(shell.parts, shell.bounds, shell.center, look);
        double near = hull + CLIP_BOX;
        double far = Math.max(near + 1.0F, shell.span * 6.0F);
        double mid = Mth.clamp(shell.span * 2.2D, near + 0.5F, far);
        return Mth.clamp(mid / Math.max(zoom, 0.3F), near, far);
    }

    /**
     * In flight, cap the standoff at an orbit distance scaled by the shell size and the zoom.
     */
    private static double orbitStand(Shell shell, Vec3 look, float zoom) {
        // Unlike standOff, the cap has no lower bound at the hull clearance. With span 1 and near
        // 2, zoom 2 gives a standOff of 2 but a cap of 1.1, so the orbit uses 1.1.
        double cap = shell.span * 2.2D / Math.max(zoom, 0.3F);
        return Math.min(standOff(shell, look, zoom), cap);
    }

    /**
     * Distance from the shell centre to the outermost collision part along the viewing ray,
     * falling back to the exit distance of the bounding box. Parts are clipped from outside
     * toward the centre.
     */
    private static double surfaceDistance(List<VoxelShape> parts, AABB bounds, Vec3 center, Vec3 dir) {
        // Rays start well outside the shell, at boxExit plus all three bound sizes plus 2 along
        // dir, and are clipped back toward the centre, so each part's first hit is its outer face
        // on that side. Parts are clipped with a zero offset, so they are used at the coordinates
        // they carry. The farthest hit from the centre wins, and with no parts or no hit the
        // inflated box result is used.
        double boxExit = aabbExit(bounds.inflate(0.02D), center, dir);
        if (parts.isEmpty()) return boxExit;
        double reach = boxExit + bounds.getXsize() + bounds.getYsize() + bounds.getZsize() + 2.0D;
        Vec3 start = center.add(dir.scale(reach));
        double best = -1.0D;
        for (VoxelShape part : parts) {
            if (part.isEmpty()) continue;
            BlockHitResult hit = part.clip(start, center, BlockPos.ZERO);
            if (hit == null || hit.getType() == HitResult.Type.MISS) continue;
            double from = hit.getLocation().distanceTo(center);
            if (from > best) best = from;
        }
        return best < 0.0D ? boxExit : best;
    }

    private static double aabbExit(AABB box, Vec3 origin, Vec3 dir) {
        double t = 0.0D;
        // Takes the largest of the three per-axis slab distances, floored at 0.
        t = Math.max(t, exitAxis(origin.x, dir.x, box.minX, box.maxX));
        t = Math.max(t, exitAxis(origin.y, dir.y, box.minY, box.maxY));
        t = Math.max(t, exitAxis(origin.z, dir.z, box.minZ, box.maxZ));
        return Double.isInfinite(t) || t < 0.0D ? 0.0D : t;
    }

    private static double exitAxis(double origin, double dir, double min, double max) {
        // A ray parallel to an axis never leaves that slab, so it contributes 0 when the origin is
        // inside and negative infinity when outside, which max ignores. Otherwise the larger of
        // the two plane parameters is taken: for origin 0.5, slab 0 to 1 and direction -0.5 these
        // are 1 and -1, so 1.
        if (Math.abs(dir) < 1.0E-8D) {
            return origin >= min && origin <= max ? 0.0D : Double.NEGATIVE_INFINITY;
        }
        return Math.max((min - origin) / dir, (max - origin) / dir);
    }

    private static boolean stuck(Level level, Vec3 pos) {
        // Air and shell blocks never count. Otherwise the point, in coordinates local to its
        // block, is tested against each box of that block's collision shape.
        BlockPos cell = BlockPos.containing(pos);
        BlockState state = level.getBlockState(cell);
        if (state.getBlock() instanceof TardisExteriorBlock || state.isAir()) return false;
        VoxelShape shape = state.getCollisionShape(level, cell, CollisionContext.empty());
        if (shape.isEmpty()) return false;
        double x = pos.x - cell.getX();
        double y = pos.y - cell.getY();
        double z = pos.z - cell.getZ();
        for (AABB box : shape.toAabbs()) {
            if (box.contains(x, y, z)) return true;
        }
        return false;
    }

    private static boolean shellHit(Level level, BlockHitResult hit) {
        return level.getBlockState(hit.getBlockPos()).getBlock() instanceof TardisExteriorBlock;
    }

    /** Rotate a vector about the vertical axis by the given degrees. */
    private static Vec3 yawTurn(Vec3 d, float deg) {
        // Rotation about +Y: at 90 degrees, (1, 0, 0) becomes (0, 0, -1), and y is kept.
        double r = Math.toRadians(deg);
        double c = Math.cos(r), s = Math.sin(r);
        return new Vec3(d.x * c + d.z * s, d.y, -d.x * s + d.z * c);
    }

    /** Shell centre, size, collision parts, bounds and facing yaw. */
    private record Shell(Vec3 center, double span, List<VoxelShape> parts, AABB bounds, float yaw) {
    }

    private static Direction consoleFacing(ServerLevel interior, TardisData data) {
        // Null when there is no console anchor or the block there is no longer a console; callers
        // then get no console surface.
        BlockPos anchor = data.consoleAnchor();
        if (anchor == null) return null;
        if (!(interior.getBlockState(anchor).getBlock() instanceof TardisConsoleBlock)) return null;
        return interior.getBlockState(anchor).getValue(TardisConsoleBlock.FACING);
    }

    // ---- picture surfaces ----

    private static Surface consoleSurface(ServerLevel interior, TardisData data, Direction facing) {
        BlockPos anchor = data.consoleAnchor();
        if (facing == null || anchor == null) return null;
        // Without a glass box for this console type, a default 0.9 by 0.55 surface sits 0.35 above
        // the block centre and half a block forward.
        net.minecraft.world.phys.AABB glass = TardisConsoleShapes.scannerGlass(data.consoleType(), facing);
        if (glass == null) {
            Vec3 normal = step(facing);
            Vec3 center = Vec3.atCenterOf(anchor).add(0.0D, 0.35D, 0.0D).add(normal.scale(0.5D));
            return surface(facing, center, 0.9D, 0.55D, data.consoleScreenTune());
        }
        Vec3 normal = step(facing);
        // The glass box is in block-local coordinates. Width is its extent across the facing and
        // ahead its depth along it, so a console facing north uses the x size as width and the z
        // size as depth. The centre is pushed forward by half the depth to sit on the glass front.
        double width = facing.getAxis() == Direction.Axis.X ? glass.getZsize() : glass.getXsize();
        double ahead = facing.getAxis() == Direction.Axis.X ? glass.getXsize() : glass.getZsize();
        Vec3 center = new Vec3(anchor.getX() + glass.getCenter().x,
                anchor.getY() + glass.getCenter().y,
                anchor.getZ() + glass.getCenter().z).add(normal.scale(ahead * 0.5D));
        return surface(facing, center, width, glass.getYsize(), data.consoleScreenTune());
    }

    /**
     * Portal scale for a picture: two blocks over the surface's smaller side, clamped.
     */
    private static double pictureScale(Surface surface) {
        // Example at tune scale 1: a 3 by 2 screen gives 2 / 2 = 1, and the default console
        // surface gives 2 / 0.55, about 3.64; a side under 1.0E-4 gives 1.
        double minimum = Math.min(surface.width, surface.height);
        if (minimum < 1.0E-4D) return 1.0D;
        return Mth.clamp(2.0D / minimum, 0.25D, 24.0D);
    }

    private static Surface screenSurface(BlockPos anchor, Direction facing, ScannerScreenTune tune) {
        Vec3 normal = step(facing);
        // The screen picture is 3 by 2 before tuning, centred half a block in front of the anchor
        // and one block above its base.
        Vec3 center = new Vec3(anchor.getX() + 0.5D, anchor.getY() + 1.0D, anchor.getZ() + 0.5D)
                .add(normal.scale(0.5D));
        return surface(facing, center, 3.0D, 2.0D, tune);
    }

    private static Surface surface(Direction facing, Vec3 center, double naturalWidth,
                                   double naturalHeight, ScannerScreenTune tune) {
        Vec3 normal = step(facing);
        // right is the opposite of the clockwise neighbour's step: facing north, clockwise is east
        // (1, 0, 0), so right is (-1, 0, 0).
        Vec3 right = step(facing.getClockWise()).scale(-1.0D);
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        // tune.spin rotates both axes within the surface plane by that many degrees, keeping them
        // unit length and at right angles.
        double radians = Math.toRadians(tune.spin());
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        Vec3 rotatedRight = right.scale(cos).add(up.scale(-sin));
        Vec3 rotatedUp = up.scale(cos).add(right.scale(sin));
        // The origin is shifted by the tune's right, up and out offsets, plus 0.012 outward from
        // the face.
        Vec3 origin = center.add(right.scale(tune.right())).add(0.0D, tune.up(), 0.0D)
                .add(normal.scale(0.012D + tune.out()));
        float multiplier = tune.scale();
        return new Surface(origin, rotatedRight, rotatedUp, naturalWidth * multiplier,
                naturalHeight * multiplier);
    }

    private static Vec3 step(Direction direction) {
        return new Vec3(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    /** Move the camera vertically in proportion to its vertical offset from the centre and the picture scale. */
    public static Vec3 verticalForScale(Vec3 center, Vec3 camera, double scale) {
        // Scales of 1.05 or less, null inputs and a camera at the centre are left alone. Example:
        // a camera 4 above the centre at distance 5 with scale 3 gives a lift of 0.8 × 1.75 × 2 =
        // 2.8; a camera below the centre moves down instead.
        if (center == null || camera == null || scale <= 1.05D) return camera;
        Vec3 offset = camera.subtract(center);
        double length = offset.length();
        if (length < 1.0E-4D) return camera;
        double lift = (offset.y / length) * GLASS_EYE * (scale - 1.0D);
        return new Vec3(camera.x, camera.y + lift, camera.z);
    }

    /** Yaw and pitch of the camera's offset from the shell centre, with a fallback when they coincide. */
    public static float[] lookAtShell(Vec3 center, Vec3 camera, float fallbackYaw, float fallbackPitch) {
        if (center == null || camera == null) return new float[] { fallbackYaw, fallbackPitch };
        Vec3 direction = camera.subtract(center);
        double length = direction.length();
        if (length < 1.0E-4D) return new float[] { fallbackYaw, fallbackPitch };
        // Yaw follows the game convention where 0 faces +Z, so an offset of (-1, 0, 0) gives 90.
        // Pitch is positive when the camera is above the centre, matching the stored pitch.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        float pitch = (float) Math.toDegrees(Math.asin(Mth.clamp(direction.y / length, -1.0D, 1.0D)));
        return new float[] { yaw, pitch };
    }

    /** Push the camera back out to the required distance from the centre, staying above the ground. */
    private static Vec3 extendReach(@Nullable Level level, Vec3 camera, Vec3 center, double required) {
        // Null inputs or a non-positive distance change nothing, and a camera already within 0.001
        // of the distance stays where it is. A camera at the centre is given a +Z offset.
        if (camera == null || center == null || required <= 0.0D) return camera;
        Vec3 offset = camera.subtract(center);
        double length = offset.length();
        if (length >= required - 1.0E-3D) return camera;
        if (length < 1.0E-4D) {
            offset = new Vec3(0.0D, 0.0D, required);
            length = required;
        }
        Vec3 raw = center.add(offset.scale(required / length));
        if (level == null) return raw;

        // If the scaled point would drop below the ground clearance, it is set at the clearance
        // height instead, keeping the same horizontal direction.
        double lowest = groundTop(level, raw) + GROUND_CLEAR;
        if (raw.y >= lowest) return raw;

        // Keep the requested distance while sitting at the ground clearance height.
        double rise = lowest - center.y;
        // The horizontal part shrinks so the total stays near the required distance: required 5
        // and rise 3 give 4. It never goes below 0.2, so a rise at or above the distance still
        // leaves the camera off the centre's vertical.
        double horizontal = Math.sqrt(Math.max(0.04D, required * required - rise * rise));
        Vec3 side = new Vec3(raw.x - center.x, 0.0D, raw.z - center.z);
        // A vertical offset has no horizontal direction, so the original offset and then +Z are
        // tried in turn.
        if (side.lengthSqr() < 1.0E-4D) side = new Vec3(offset.x, 0.0D, offset.z);
        if (side.lengthSqr() < 1.0E-4D) side = new Vec3(0.0D, 0.0D, 1.0D);
        side = side.normalize().scale(horizontal);
        return new Vec3(center.x + side.x, lowest, center.z + side.z);
    }

    /** Height of the first non-shell surface below a point. */
    private static double groundTop(Level level, Vec3 camera) {
        // Starts 12 blocks above the point, or above the world bottom if the point is lower, and
        // sweeps down in segments of up to 24 blocks, at most 16 of them, stopping at the world
        // bottom.
        double absoluteBottom = level.getMinBuildHeight();
        Vec3 start = new Vec3(camera.x, Math.max(camera.y, absoluteBottom) + 12.0D, camera.z);
        for (int hop = 0; hop < 16 && start.y > absoluteBottom + 0.05D; hop++) {
            double sweepBottom = Math.max(absoluteBottom, start.y - 24.0D);
            BlockHitResult hit = level.clip(new ClipContext(
                    start,
                    new Vec3(camera.x, sweepBottom, camera.z),
                    ClipContext.Block.VISUAL,
                    ClipContext.Fluid.NONE,
                    CollisionContext.empty()
            ));
            // A miss moves the sweep start to the segment bottom, or returns the world bottom once
            // that is reached.
            if (hit.getType() == HitResult.Type.MISS) {
                if (sweepBottom <= absoluteBottom + 0.05D) return absoluteBottom;
                start = new Vec3(camera.x, sweepBottom, camera.z);
                continue;
            }
            if (level.getBlockState(hit.getBlockPos()).getBlock() instanceof TardisExteriorBlock) {
                // Continue below the shell's own blocks.
                start = new Vec3(camera.x, hit.getLocation().y - 0.05D, camera.z);
                continue;
            }
            // The first hit on a non-shell block gives the ground height.
            return hit.getLocation().y;
        }
        return absoluteBottom;
    }

    /**
     * Picture surface: the centre origin, unit width and height axes, and sizes in blocks.
     */
    private record Surface(Vec3 origin, Vec3 axisW, Vec3 axisH, double width, double height) {
    }

}
