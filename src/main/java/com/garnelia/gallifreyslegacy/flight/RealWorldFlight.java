/*
 * Turns a parked TARDIS exterior block into a pilot-steered shell entity, relays the scanner
 * aimer's stick and action inputs to it, and sets it back down as a block or as a falling entity.
 * The SHELLS and DESCENDING maps link each TARDIS id to its shell entity's UUID. The find and
 * findDescending methods resolve those UUIDs to live entities, and the server-wide find reuses its
 * scan result within a tick. On landing, dropToGravity either parks the shell straight away
 * through parkHovering or spawns a falling entity tracked in DESCENDING. Door presses on the
 * ground or in flight pass a key check, a cooldown and the portal API gate before both door
 * states, sounds and portal links change.
 */
package com.garnelia.gallifreyslegacy.flight;

import com.garnelia.gallifreyslegacy.access.KeyAuth;
import com.garnelia.gallifreyslegacy.api.flight.TardisFlightApi;
import com.garnelia.gallifreyslegacy.api.portal.DoorLeaf;
import com.garnelia.gallifreyslegacy.api.portal.TardisPortalApi;
import com.garnelia.gallifreyslegacy.block.TardisDoorPicker;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.cloak.TardisCloak;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.entity.TardisFallingExteriorEntity;
import com.garnelia.gallifreyslegacy.entity.TardisPilotedExteriorEntity;
import com.garnelia.gallifreyslegacy.hull.TardisHull;
import com.garnelia.gallifreyslegacy.model.TardisExteriorGridOffset;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.model.TardisRotation;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightStatePayload;
import com.garnelia.gallifreyslegacy.portal.ScannerViews;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Real-world flight: lift the TARDIS exterior free and fly it as a piloted shell.
 */
public final class RealWorldFlight {
    /**
     * Bit flags that combine into the stick mask handed to applyStick, e.g. FORWARD|LEFT|BOOST =
     * 1+4+64 = 69; the shell's setStick decides what each bit does.
     */
    public static final int FORWARD = 1;
    public static final int BACK = 1 << 1;
    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;
    public static final int UP = 1 << 4;
    public static final int DOWN = 1 << 5;
    public static final int BOOST = 1 << 6;

    /**
     * Action codes for applyAction are plain sequential ints, not bits, so one call carries one
     * action; Integer.toString of the code also names the debounce channel, giving each action its
     * own lock.
     */
    public static final int ACTION_SPIN = 1;
    public static final int ACTION_DOORS = 2;
    public static final int ACTION_ANTIGRAV = 3;
    public static final int ACTION_CLOAK = 4;

    /**
     * TARDIS id to piloted shell entity UUID. An entry means flight is in progress even while the
     * entity cannot be resolved, and toggle then reports busy instead of launching; forget,
     * forgetIf, cutDown, dropToGravity and parkHovering remove it.
     */
    private static final Map<UUID, UUID> SHELLS = new ConcurrentHashMap<>();
    /** Per-TARDIS memo of {@link #find}'s per-dimension entity scan, valid for one server tick. */
    private static final Map<UUID, TardisPilotedExteriorEntity> FOUND_THIS_TICK = new HashMap<>();
    /**
     * Overworld game time at which FOUND_THIS_TICK was last reset; starting at Long.MIN_VALUE
     * makes the first find call always clear the memo.
     */
    private static long foundTick = Long.MIN_VALUE;

    /** Pilot key debounce: the tick until which each TARDIS+channel is locked. */
    private static final Map<String, Long> KEY_LOCK = new ConcurrentHashMap<>();

    /** Live descending exteriors by TARDIS id. */
    private static final Map<UUID, UUID> DESCENDING = new ConcurrentHashMap<>();

    /**
     * Only static members; no instances.
     */
    private RealWorldFlight() {
    }

    /**
     * Dropping the memo entry stops find(server) from returning a cached miss or the previous
     * shell for the rest of the current tick.
     */
    public static void remember(TardisPilotedExteriorEntity shell) {
        UUID tardisId = shell.tardisId();
        if (tardisId != null) {
            SHELLS.put(tardisId, shell.getUUID());
            FOUND_THIS_TICK.remove(tardisId);
        }
    }

    /**
     * Clears both the registration and any memoised lookup; a null id is ignored.
     */
    public static void forget(@Nullable UUID tardisId) {
        if (tardisId != null) {
            SHELLS.remove(tardisId);
            FOUND_THIS_TICK.remove(tardisId);
        }
    }

    /**
     * Compare-and-remove: only clears when this shell is still the registered one, so an older
     * shell going away cannot unregister a newer shell of the same TARDIS.
     */
    public static void forgetIf(TardisPilotedExteriorEntity shell) {
        UUID tardisId = shell.tardisId();
        if (tardisId != null && shell.getUUID().equals(SHELLS.get(tardisId))) {
            SHELLS.remove(tardisId);
            FOUND_THIS_TICK.remove(tardisId);
        }
    }

    /**
     * Overwrites any earlier descending shell for the same TARDIS; unlike SHELLS, this map has no
     * per-tick memo.
     */
    public static void rememberDescending(TardisFallingExteriorEntity shell) {
        UUID tardisId = shell.tardisId();
        if (tardisId != null) {
            DESCENDING.put(tardisId, shell.getUUID());
        }
    }

    /** True when the shell was the remembered descending one. */
    public static boolean forgetDescending(TardisFallingExteriorEntity shell) {
        // Same compare-and-remove rule as forgetIf; the return value tells the caller whether this
        // shell was still current.
        UUID tardisId = shell.tardisId();
        if (tardisId != null && shell.getUUID().equals(DESCENDING.get(tardisId))) {
            DESCENDING.remove(tardisId);
            return true;
        }
        return false;
    }

    /**
     * The piloted type is returned through the falling type, so callers get a flying shell first
     * and a descending one only when nothing is flying.
     */
    @Nullable
    public static TardisFallingExteriorEntity liveShell(ServerLevel level, UUID tardisId) {
        TardisPilotedExteriorEntity flying = find(level, tardisId);
        if (flying != null) {
            return flying;
        }
        return findDescending(level, tardisId);
    }

    /**
     * Server-wide variant; the piloted lookup here uses the per-tick memo of find(server).
     */
    @Nullable
    public static TardisFallingExteriorEntity liveShell(MinecraftServer server, UUID tardisId) {
        TardisPilotedExteriorEntity flying = find(server, tardisId);
        if (flying != null) {
            return flying;
        }
        return findDescending(server, tardisId);
    }

    /** Looks up the descending shell in the given level only. */
    @Nullable
    public static TardisFallingExteriorEntity findDescending(ServerLevel level, UUID tardisId) {
        // No id recorded or no level means no lookup at all.
        UUID entityId = DESCENDING.get(tardisId);
        if (entityId == null || level == null) {
            return null;
        }
        // A piloted shell is excluded even if its UUID was recorded, so only a plain falling shell
        // counts as descending; dead entities also yield null.
        if (level.getEntity(entityId) instanceof TardisFallingExteriorEntity shell
                && !(shell instanceof TardisPilotedExteriorEntity)
                && shell.isAlive()) {
            return shell;
        }
        return null;
    }

    /** Looks up the descending shell across every level. */
    @Nullable
    public static TardisFallingExteriorEntity findDescending(MinecraftServer server, UUID tardisId) {
        UUID entityId = DESCENDING.get(tardisId);
        if (entityId == null || server == null) {
            return null;
        }
        // Plain scan over every loaded level on each call, stopping at the first live match.
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(entityId) instanceof TardisFallingExteriorEntity shell
                    && !(shell instanceof TardisPilotedExteriorEntity)
                    && shell.isAlive()) {
                return shell;
            }
        }
        return null;
    }

    /**
     * Returns true exactly when SHELLS holds the id, including when the entity cannot currently be
     * found in any level, so an unresolved flight still counts as active.
     */
    public static boolean isActive(MinecraftServer server, UUID tardisId) {
        if (server == null || tardisId == null) {
            return false;
        }
        if (!SHELLS.containsKey(tardisId)) {
            return false;
        }
        TardisPilotedExteriorEntity shell = find(server, tardisId);
        return shell != null || SHELLS.containsKey(tardisId);
    }

    @Nullable
    public static TardisPilotedExteriorEntity find(ServerLevel level, UUID tardisId) {
        // Single-level lookup without the memo; a dead or non-piloted entity under that UUID
        // yields null.
        UUID entityId = SHELLS.get(tardisId);
        if (entityId == null || level == null) {
            return null;
        }
        if (level.getEntity(entityId) instanceof TardisPilotedExteriorEntity shell && shell.isAlive()) {
            return shell;
        }
        return null;
    }

    /**
     * Finds the live piloted shell in any level. The scan result (hit or miss) is memoised
     * for the current game tick unless the cached entity has since died.
     */
    @Nullable
    public static TardisPilotedExteriorEntity find(MinecraftServer server, UUID tardisId) {
        UUID entityId = SHELLS.get(tardisId);
        if (entityId == null || server == null) {
            return null;
        }
        // The memo is keyed on overworld game time: the first call in a new tick clears it; a
        // later call in the same tick for an id already looked up is answered from the map.
        long now = server.overworld().getGameTime();
        if (now != foundTick) {
            foundTick = now;
            FOUND_THIS_TICK.clear();
        } else if (FOUND_THIS_TICK.containsKey(tardisId)) {
            TardisPilotedExteriorEntity cached = FOUND_THIS_TICK.get(tardisId);
            // A cached null is returned without a scan and so is a live cached shell; a shell that
            // died since being cached falls through to a fresh scan.
            if (cached == null || cached.isAlive()) {
                return cached;
            }
            // Stale corpse from this tick: fall through and re-scan.
        }
        TardisPilotedExteriorEntity found = null;
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(entityId) instanceof TardisPilotedExteriorEntity shell && shell.isAlive()) {
                found = shell;
                break;
            }
        }
        // Misses are stored as null too, so repeated failed lookups in one tick cost one scan.
        FOUND_THIS_TICK.put(tardisId, found);
        return found;
    }

    /**
     * Disengages the live piloted shell so gravity resumes, or forgets a stale entry when
     * no shell is found.
     */
    public static void cutDown(MinecraftServer server, TardisData data) {
        if (server == null || data == null) {
            return;
        }
        // With no live shell the stale registration is dropped, so isActive and toggle stop
        // treating the TARDIS as flying.
        TardisPilotedExteriorEntity shell = find(server, data.id());
        if (shell == null) {
            forget(data.id());
            return;
        }
        // Only the flying state changes here; the landing itself happens in the shell, which is
        // expected to end in dropToGravity.
        shell.disengage();
        // Only the online aimer gets the packet, and sendState is used instead of tell, so no
        // on/off text is shown.
        ServerPlayer pilot = server.getPlayerList().getPlayer(ScannerViews.aimer(data.id()));
        if (pilot != null) {
            sendState(pilot, false);
        }
    }

    public static void toggle(ServerPlayer player) {
        MinecraftServer server = player.server;
        // The TARDIS is found by the interior dimension the player stands in; only the player
        // recorded as scanner aimer for it may toggle flight.
        TardisData data = TardisSavedData.get(server.overworld()).byInteriorDimension(player.serverLevel().dimension()).orElse(null);
        if (data == null || !player.getUUID().equals(ScannerViews.aimer(data.id()))) {
            return;
        }
        // The lock runs before the dead-hull check, so even the dead-hull message appears at most
        // once per 8 ticks.
        if (!lockKey(server, data.id(), "toggle")) {
            return;
        }
        if (TardisHull.isDead(data)) {
            // A dead hull cannot fly: cut any live shell down and say so.
            cutDown(server, data);
            player.displayClientMessage(Component.translatable("gallifreys_legacy.flight.real.dead"), true);
            return;
        }
        // A registered flight is never relaunched: a found shell is disengaged, and an unresolved
        // one yields the busy message; no off message is sent from here.
        if (SHELLS.containsKey(data.id())) {
            TardisPilotedExteriorEntity shell = find(server, data.id());
            if (shell != null) {
                shell.disengage();
            } else {
                player.displayClientMessage(Component.translatable("gallifreys_legacy.flight.real.busy"), true);
            }
            return;
        }
        // launch returns true only after the exterior block is gone and the new shell is spawned
        // and registered.
        if (launch(player, data)) {
            tell(player, true);
        }
    }

    public static void applyStick(ServerPlayer player, int mask) {
        MinecraftServer server = player.server;
        TardisData data = TardisSavedData.get(server.overworld()).byInteriorDimension(player.serverLevel().dimension()).orElse(null);
        // Same aimer check as toggle, but stick input is not debounced, since it arrives as a
        // stream of held-key masks.
        if (data == null || !player.getUUID().equals(ScannerViews.aimer(data.id()))) {
            return;
        }
        TardisPilotedExteriorEntity shell = find(server, data.id());
        if (shell == null) {
            return;
        }
        // The server tick count is passed along with the mask as its timestamp.
        shell.setStick(mask, server.getTickCount());
    }

    public static void applyAction(ServerPlayer player, int action) {
        MinecraftServer server = player.server;
        TardisData data = aimed(player);
        if (data == null) {
            return;
        }
        // The shell is looked up before the lock so a refused ANTIGRAV press (no shell) does not
        // use up that action's 8-tick window.
        TardisPilotedExteriorEntity shell = find(server, data.id());
        // ANTIGRAV needs a live piloted shell; DOORS and SPIN also work without one.
        if (action == ACTION_ANTIGRAV && shell == null) {
            return;
        }
        // Each action has its own channel, so e.g. SPIN and DOORS pressed in the same tick both
        // pass while two SPIN presses within 8 ticks do not.
        if (!lockKey(server, data.id(), Integer.toString(action))) {
            return;
        }
        switch (action) {
            case ACTION_SPIN -> {
                // With a shell the shell cycles its own mode; otherwise cycle the stored mode.
                int mode = shell != null ? shell.cycleSpin() : cycleSpinMode(data.flightSpinMode());
                // The mode is stored on the TARDIS data so the next launch hands it to the new
                // shell through setSpinMode.
                data.setFlightSpinMode(mode);
                TardisSavedData.get(server.overworld()).setDirty();
                player.displayClientMessage(Component.translatable(spinKey(mode)), true);
            }
            case ACTION_DOORS -> {
                if (shell != null) {
                    toggleDoors(player, data, shell);
                } else {
                    // Grounded: drive the parked exterior's own doors.
                    toggleParkedDoors(player, data);
                }
            }
            case ACTION_ANTIGRAV -> {
                // Anti-grav flips the stored value; a non-ok result from the flight API ends the
                // action without any message.
                boolean next = !data.antiGrav();
                if (!TardisFlightApi.setAntiGrav(server, data.id(), next).isOk()) {
                    return;
                }
                player.displayClientMessage(Component.translatable("gallifreys_legacy.console.control.antigrav.state",
                        Component.translatable(next ? "gallifreys_legacy.console.gui.on"
                                : "gallifreys_legacy.console.gui.off")), true);
            }
            // Cloaking needs neither a shell nor a parked exterior check here; TardisCloak handles
            // both cases.
            case ACTION_CLOAK -> TardisCloak.toggle(server, player, data);
            default -> {
            }
        }
    }

    /**
     * Spin cycle: anticlockwise (-1) → clockwise (1) → none (0) → anticlockwise.
     */
    private static int cycleSpinMode(int mode) {
        // Only the sign matters: any negative gives 1, any positive gives 0, zero gives -1, so an
        // out-of-range value like -5 also moves to clockwise.
        return mode < 0 ? 1 : (mode > 0 ? 0 : -1);
    }

    /** Translation key naming a spin mode. */
    private static String spinKey(int mode) {
        // Sign-based like cycleSpinMode, so every int maps to one of three keys.
        if (mode > 0) return "gallifreys_legacy.flight.real.spin.clockwise";
        if (mode < 0) return "gallifreys_legacy.flight.real.spin.anticlockwise";
        return "gallifreys_legacy.flight.real.spin.none";
    }

    /**
     * Debounce: allows one action every 8 ticks per TARDIS and channel.
     */
    private static boolean lockKey(MinecraftServer server, UUID tardisId, String channel) {
        if (server == null || tardisId == null) {
            return false;
        }
        // Uses the server tick count, not game time. Example: a press at tick 100 stores 108 under
        // "<id>:toggle"; presses at 101 to 107 are refused; 108 passes and stores 116. Entries are
        // never removed, only outdated by the comparison.
        long now = server.getTickCount();
        String key = tardisId + ":" + channel;
        Long until = KEY_LOCK.get(key);
        if (until != null && now < until) {
            return false;
        }
        KEY_LOCK.put(key, now + 8);
        return true;
    }

    @Nullable
    private static TardisData aimed(ServerPlayer player) {
        TardisData data = TardisSavedData.get(player.server.overworld())
                .byInteriorDimension(player.serverLevel().dimension()).orElse(null);
        return data != null && player.getUUID().equals(ScannerViews.aimer(data.id())) ? data : null;
    }

    /** Keeps the scanner view and its chunks following a descending shell. */
    public static void holdDescendingView(ServerLevel level, TardisFallingExteriorEntity shell) {
        UUID tardisId = shell.tardisId();
        MinecraftServer server = level.getServer();
        // Only the shell registered as descending in this level is followed; an identity check
        // rejects any other falling shell of the same TARDIS.
        if (tardisId == null || server == null || findDescending(level, tardisId) != shell) {
            return;
        }
        // BlockPos.containing floors each coordinate, so a shell at y 63.7 counts as block 63.
        BlockPos at = BlockPos.containing(shell.getX(), shell.getY(), shell.getZ());
        keepViewChunks(server, level, tardisId, at);
        // The scanner view is refreshed on every call, following the shell as it falls.
        TardisSavedData.get(server.overworld()).get(tardisId)
                .ifPresent(data -> ScannerViews.refresh(server, data));
    }

    /**
     * Keeps the chunks around a moving exterior loaded for the viewing player.
     */
    public static void keepViewChunks(MinecraftServer server, ServerLevel level, UUID tardisId, BlockPos at) {
        // Null arguments, or no player to anchor on, leave chunk loading unchanged.
        if (server == null || level == null || tardisId == null || at == null) {
            return;
        }
        ServerPlayer viewer = viewPilot(server, tardisId);
        if (viewer != null) {
            TardisPortalManager.followFlightChunks(level, viewer, tardisId, at);
        }
    }

    /**
     * The player to anchor flight chunk streaming on: the online aimer, else the first player
     * in the interior, else null.
     */
    @Nullable
    private static ServerPlayer viewPilot(MinecraftServer server, UUID tardisId) {
        // The aimer wins only when online; an offline aimer falls through to the interior players.
        UUID aimer = ScannerViews.aimer(tardisId);
        if (aimer != null) {
            ServerPlayer aimerPlayer = server.getPlayerList().getPlayer(aimer);
            if (aimerPlayer != null) {
                return aimerPlayer;
            }
        }
        return TardisSavedData.get(server.overworld()).get(tardisId)
                .map(data -> {
                    ServerLevel interior = server.getLevel(data.interiorDimension());
                    // The first entry in the interior's player list is used; an empty or unloaded
                    // interior gives null.
                    return interior != null && !interior.players().isEmpty() ? interior.players().get(0) : null;
                })
                .orElse(null);
    }

    public static void onAim(ServerPlayer player, TardisData data, boolean aiming) {
        // Releasing the scanner drops any held stick input.
        if (!aiming) {
            TardisPilotedExteriorEntity shell = find(player.server, data.id());
            if (shell != null) shell.clearStick();
        }
        // The state packet is sent on both aim and release, telling the client whether a shell is
        // registered.
        sendState(player, SHELLS.containsKey(data.id()));
    }

    public static void dropToGravity(ServerLevel level, TardisPilotedExteriorEntity shell) {
        UUID tardisId = shell.tardisId();
        if (tardisId == null) {
            return;
        }
        // The landing spot uses the shell's centre, not the entity position, while the door height
        // comes from its fall door cell.
        double centerX = shell.shellCenterX();
        double centerZ = shell.shellCenterZ();
        int doorY = shell.fallDoorPos().getY();
        Direction facing = Direction.from2DDataValue(shell.getFacing());
        // Facing, diagonal flag and current spin are folded into the nearest rotation segment and
        // split back out, so a shell spun mid-flight parks at the closest allowed orientation.
        int seg = TardisRotation.nearestSegmentForFlightSpin(facing, shell.isDiagonal(), shell.flightSpin());
        facing = TardisRotation.facingOf(seg);
        boolean diagonal = TardisRotation.diagonalOf(seg);
        // Resolve the grid cell the shell claims at its (non-snapped) landing XZ.
        TardisExteriorGridOffset.ResolvedPlacement parked =
                TardisExteriorGridOffset.nearestPlacement(centerX, centerZ, facing, diagonal);
        // TardisExteriorShapes derives the door cell from the parked anchor's XZ at the shell's
        // door height.
        BlockPos door = TardisExteriorShapes.doorCellAboveSupport(level,
                new BlockPos(parked.anchor().getX(), doorY, parked.anchor().getZ()));
        MinecraftServer dropServer = level.getServer();
        // The TARDIS data may be absent; then neither the dead-hull rule nor either park path
        // applies and a falling entity is always spawned.
        TardisData dropData = dropServer == null ? null
                : TardisSavedData.get(dropServer.overworld()).get(tardisId).orElse(null);
        boolean dead = dropData != null && TardisHull.isDead(dropData);
        if (dead) {
            // A dead hull loses anti-grav and crater-drops instead.
            dropData.setAntiGrav(false);
        }
        // Anti-grav holds the ship where it is as a parked exterior.
        if (!dead && dropData != null && dropData.antiGrav()
                && parkHovering(level, shell, door, facing, diagonal, parked.offset(), dropData, true)) {
            return;
        }
        // Already resting on supported ground: park directly without a falling entity.
        if (!dead && dropData != null && alreadySeated(level, shell, door, facing, diagonal, parked.offset())
                && parkHovering(level, shell, door, facing, diagonal, parked.offset(), dropData, false)) {
            return;
        }
        // The falling entity inherits door openness, exterior type, rest lift and the grid
        // half-steps from the shell and the resolved placement.
        TardisFallingExteriorEntity falling = TardisFallingExteriorEntity.create(level, door, facing,
                diagonal, shell.isOpenLeft(), shell.isOpenRight(), shell.exteriorTypeId(), tardisId,
                shell.fallRestLift(), parked.offset().perpStep(), parked.offset().depthStep(),
                0, 0, 1, 0L);
        if (dead) {
            // A dead hull's vertical speed is clamped to at most 0: an upward 0.3 becomes 0, a
            // downward -0.8 is kept.
            falling.beginCraterDrop(door.getX() + 0.5, shell.getY(), door.getZ() + 0.5);
            falling.setDeltaMovement(0, Math.min(0, shell.getDeltaMovement().y), 0);
        } else {
            // X and Z are centred on the door cell (+0.5); Y is the shell's current height and its
            // vertical speed is kept, including upward motion.
            falling.setPos(door.getX() + 0.5, shell.getY(), door.getZ() + 0.5);
            falling.setDeltaMovement(0, shell.getDeltaMovement().y, 0);
        }
        level.addFreshEntity(falling);
        // Registering as descending before the piloted entry is forgotten lets holdDescendingView
        // and liveShell pick up the falling shell at once.
        rememberDescending(falling);
        TardisFlightManager.keepChunkTicking(level, door);
        forget(tardisId);
        MinecraftServer server = level.getServer();
        if (server == null) {
            return;
        }
        TardisSavedData saved = TardisSavedData.get(server.overworld());
        final int parkedFacing = facing.get2DDataValue();
        final boolean parkedDiagonal = diagonal;
        final float parkedYaw = facing.toYRot();
        saved.get(tardisId).ifPresent(data -> {
            // The world yaw the scanner looked at is the old facing's yaw plus the relative
            // scanner yaw, then made relative to the new facing. Example: old facing 0 (south, 0°)
            // with scanner yaw 30 gives 30; parking east (270°) gives 30 - 270 = -240, wrapped to
            // 120. floorMod keeps a stored facing of -1 at 3.
            float lookYaw = Direction.from2DDataValue(Math.floorMod(data.exteriorFacing(), 4)).toYRot() + data.scannerYaw();
            // The stored exterior location moves to the landing door cell as soon as the fall
            // starts.
            data.setExteriorLocation(level.dimension(), door, parkedFacing, parkedDiagonal);
            data.setScannerAim(Mth.wrapDegrees(lookYaw - parkedYaw), data.scannerPitch(), data.scannerZoom());
            saved.setDirty();
            ScannerViews.refresh(server, data);
        });
        keepViewChunks(server, level, tardisId, door);
        UUID aimer = ScannerViews.aimer(tardisId);
        if (aimer != null && server.getPlayerList().getPlayer(aimer) instanceof ServerPlayer pilot) {
            // tell sends the off message and a not-flying state packet.
            tell(pilot, false);
        }
    }

    /**
     * Whether the shell already rests on supported ground at this door cell: barely moving
     * vertically, at the computed rest lift, with its footprint directly supported.
     */
    private static boolean alreadySeated(ServerLevel level, TardisPilotedExteriorEntity shell,
            BlockPos door, Direction facing, boolean diagonal, TardisExteriorGridOffset.Offset grid) {
        // More than 0.05 blocks per tick of vertical movement counts as still moving.
        if (Math.abs(shell.getDeltaMovement().y) > 0.05) {
            return false;
        }
        double rest = TardisExteriorShapes.shellRestLift(level, door, facing, diagonal, shell.exteriorTypeId(), grid);
        // The expected height is the door Y minus the rest lift: door Y 64 with rest lift 0.5
        // expects 63.5; a shell at 63.6 passes (0.1), one at 63.8 fails (0.3).
        if (Math.abs(shell.getY() - (door.getY() - rest)) > 0.2) {
            return false;
        }
        // Footprint support is checked last, after the cheaper speed and height tests.
        return TardisExteriorShapes.footprintDirectlySupported(level, door, facing, diagonal, shell.exteriorTypeId(), grid);
    }

    /**
     * Parks the shell as a static exterior block at the door cell without spawning a falling
     * entity. Returns false, leaving the shell in play, if the cell cannot be written.
     */
    private static boolean parkHovering(ServerLevel level, TardisPilotedExteriorEntity shell,
            BlockPos door, Direction facing, boolean diagonal,
            TardisExteriorGridOffset.Offset grid, TardisData data, boolean announceHover) {
        BlockState existing = level.getBlockState(door);
        // Only an existing exterior block or a replaceable block may be overwritten; anything else
        // leaves the shell flying.
        if (!(existing.getBlock() instanceof TardisExteriorBlock) && !existing.canBeReplaced()) {
            return false;
        }
        FluidState fluid = level.getFluidState(door);
        // The new block copies door openness from the shell, logging from the fluid at the cell,
        // the grid half-steps and whether lamps should be lit.
        BlockState state = ModBlocks.TARDIS_EXTERIOR.get().defaultBlockState()
                .setValue(TardisExteriorBlock.FACING, facing)
                .setValue(TardisExteriorBlock.DIAGONAL, diagonal)
                .setValue(TardisExteriorBlock.OPEN_LEFT, shell.isOpenLeft())
                .setValue(TardisExteriorBlock.OPEN_RIGHT, shell.isOpenRight())
                .setValue(TardisExteriorBlock.WATERLOGGED, fluid.is(FluidTags.WATER))
                .setValue(TardisExteriorBlock.LAVALOGGED, fluid.is(FluidTags.LAVA))
                .setValue(TardisExteriorBlock.PERP_HALF, grid.perpStep())
                .setValue(TardisExteriorBlock.DEPTH_HALF, grid.depthStep())
                .setValue(TardisExteriorBlock.POWERED, TardisExteriorBlockEntity.lampsShouldLight(data));
        // Flag 1 is only the neighbour-update flag; clients are updated by the explicit
        // sendBlockUpdated near the end.
        level.setBlock(door, state, 1);
        if (level.getBlockEntity(door) instanceof TardisExteriorBlockEntity be) {
            // The look yaw is captured before onLanded runs, using the same re-expression as in
            // dropToGravity.
            float lookYaw = Direction.from2DDataValue(Math.floorMod(data.exteriorFacing(), 4)).toYRot() + data.scannerYaw();
            float parkedYaw = facing.toYRot();
            boolean keepAntiGrav = data.antiGrav();
            // The new block entity is bound to this TARDIS and given the shell's exterior type
            // before landing logic runs.
            be.setTardisId(shell.tardisId());
            be.applySyncedExteriorType(shell.exteriorTypeId());
            be.onLanded(level, shell.getY());
            // Restore anti-grav in case onLanded cleared it.
            if (keepAntiGrav) {
                data.setAntiGrav(true);
            }
            data.setScannerAim(Mth.wrapDegrees(lookYaw - parkedYaw), data.scannerPitch(), data.scannerZoom());
            TardisSavedData.get(level.getServer().overworld()).setDirty();
            // The shell's parked chunk is released and the registration dropped only after the
            // block is fully set up.
            shell.releaseParkedChunk();
            forget(shell.tardisId());
            MinecraftServer server = level.getServer();
            ScannerViews.refresh(server, data);
            keepViewChunks(server, level, shell.tardisId(), door);
            // Doorway chunk loaders and a held scanner resync are set up against the parked block.
            TardisPortalManager.ensureDoorwayChunkLoadersForInterior(server, data);
            ScannerViews.holdResync(server, data);
            level.sendBlockUpdated(door, state, state, 3);
            UUID aimer = ScannerViews.aimer(data.id());
            if (aimer != null && server.getPlayerList().getPlayer(aimer) instanceof ServerPlayer pilot) {
                // The anti-grav path announces a hover and marks flight off; the seated path shows
                // the normal off message.
                if (announceHover) {
                    pilot.displayClientMessage(Component.translatable("gallifreys_legacy.flight.real.hover"), true);
                    sendState(pilot, false);
                } else {
                    tell(pilot, false);
                }
            }
            return true;
        }
        // Reached when no exterior block entity exists at the cell after the write.
        return false;
    }

    /**
     * Opens or closes the parked exterior's doors when there is no piloted shell.
     */
    private static void toggleParkedDoors(ServerPlayer player, TardisData data) {
        MinecraftServer server = player.server;
        // Sealed doors get the hull-repair message while repairing, else the generic failure.
        if (data.doorsSealed(server)) {
            player.displayClientMessage(Component.translatable(data.hull().repairing
                    ? "gallifreys_legacy.hull.repair.doors" : "gallifreys_legacy.console.control.door.fail"), true);
            return;
        }
        // Without a recorded exterior location there is no parked block to drive.
        if (data.exteriorDimension() == null || data.exteriorPos() == null) {
            player.displayClientMessage(Component.translatable("gallifreys_legacy.console.control.door.fail"), true);
            return;
        }
        ServerLevel exterior = server.getLevel(data.exteriorDimension());
        ServerLevel interior = player.serverLevel();
        BlockPos interiorPos = data.interiorDoorPos();
        // The interior door block entity is required for its model variant and its swing
        // animation.
        if (exterior == null || interiorPos == null
                || !(interior.getBlockEntity(interiorPos) instanceof TardisInteriorDoorBlockEntity door)) {
            player.displayClientMessage(Component.translatable("gallifreys_legacy.console.control.door.fail"), true);
            return;
        }
        BlockPos exteriorPos = data.exteriorPos();
        BlockState extState = exterior.getBlockState(exteriorPos);
        if (!(extState.getBlock() instanceof TardisExteriorBlock)) {
            player.displayClientMessage(Component.translatable("gallifreys_legacy.console.control.door.fail"), true);
            return;
        }
        // Key / lock gate.
        Component denial = KeyAuth.entryDenial(player, data);
        if (denial != null) {
            player.displayClientMessage(denial, true);
            // The locked sound plays at the interior door, where the pressing player stands.
            TardisExteriorBlockEntity.playLockedSound(interior, interiorPos, data);
            return;
        }
        // Which leaves exist comes from the interior door's model variant; missing leaves are
        // never swung or checked.
        TardisExteriorShapes.DoorLeafPresence leaves = TardisExteriorShapes.doorLeafPresence(door.geoVariant());
        // Reject a press while a present leaf is still mid-swing.
        TardisExteriorBlockEntity extBe = exterior.getBlockEntity(exteriorPos) instanceof TardisExteriorBlockEntity be ? be : null;
        if (extBe != null && ((leaves.left() && extBe.isPanelSwinging(TardisDoorPicker.DoorSide.LEFT))
                || (leaves.right() && extBe.isPanelSwinging(TardisDoorPicker.DoorSide.RIGHT)))) {
            TardisExteriorBlockEntity.playRejectClick(interior, interiorPos, data);
            return;
        }
        // The cooldown is consumed for each present leaf; its return value is not checked here.
        if (extBe != null) {
            if (leaves.left()) extBe.tryConsumeDoorCooldown(TardisDoorPicker.DoorSide.LEFT);
            if (leaves.right()) extBe.tryConsumeDoorCooldown(TardisDoorPicker.DoorSide.RIGHT);
        }
        BlockState intState = interior.getBlockState(interiorPos);
        // Any open leaf means the press closes both; all closed means it opens both.
        boolean wasAnyOpen = TardisExteriorBlock.anyDoorOpen(extState, data.exteriorType());
        boolean opening = !wasAnyOpen;
        // The portal API may veto or override the toggle.
        Optional<Boolean> gated = TardisPortalApi.gateDoorToggle(server, data.id(), DoorLeaf.BOTH, opening);
        if (gated.isEmpty()) {
            TardisExteriorBlockEntity.playRejectClick(interior, interiorPos, data);
            return;
        }
        // The gate can flip the direction as well as veto it.
        opening = gated.get();
        BlockState newExt = TardisExteriorShapes.applyDoorOpenBoth(extState, opening, leaves);
        // Set both sides first, then arm and play.
        exterior.setBlock(exteriorPos, newExt, 3);
        interior.setBlock(interiorPos, TardisExteriorShapes.applyDoorOpenBoth(intState, opening, leaves), 3);
        if (leaves.left()) door.armSwing(TardisDoorPicker.DoorSide.LEFT);
        if (leaves.right()) door.armSwing(TardisDoorPicker.DoorSide.RIGHT);
        TardisExteriorBlockEntity.playDoorSound(interior, interiorPos, opening, data);
        TardisExteriorBlockEntity.playDoorSound(exterior, exteriorPos, opening, data);
        // Listeners are told about the final direction after both blocks have changed.
        TardisPortalApi.notifyDoorToggled(server, data.id(), DoorLeaf.BOTH, opening);
        // Portal lifecycle only on a genuine any-open <-> all-closed transition.
        boolean nowAnyOpen = TardisExteriorBlock.anyDoorOpen(newExt, data.exteriorType());
        // Portals change only on whole open/closed transitions: opening cancels a pending close if
        // there is one, else links the doorway; closing schedules a close after 12 ticks.
        if (wasAnyOpen != nowAnyOpen) {
            Direction facing = newExt.getValue(TardisExteriorBlock.FACING);
            boolean diagonal = newExt.getValue(TardisExteriorBlock.DIAGONAL);
            if (nowAnyOpen) {
                if (!TardisPortalManager.cancelScheduledClose(data.id())) {
                    TardisPortalManager.linkExteriorAndInterior(exterior, exteriorPos, facing, diagonal, interior, data, player);
                }
            } else {
                TardisPortalManager.scheduleClose(exterior, interior, data, 12);
            }
        }
        // The message reflects the gated direction, not the original press.
        player.displayClientMessage(Component.translatable(opening
                ? "gallifreys_legacy.console.control.door.open" : "gallifreys_legacy.console.control.door.close"), true);
    }

    public static void toggleDoors(ServerPlayer player, TardisData data, TardisPilotedExteriorEntity shell) {
        // The shell must be in a server level, since portal and sound work run on the server.
        if (!(shell.level() instanceof ServerLevel exterior)) {
            return;
        }
        ServerLevel interior = player.serverLevel();
        BlockPos pos = data.interiorDoorPos();
        if (pos == null || !(interior.getBlockEntity(pos) instanceof TardisInteriorDoorBlockEntity door)) {
            player.displayClientMessage(Component.translatable("gallifreys_legacy.console.control.door.fail"), true);
            return;
        }
        // Key / lock gate.
        Component denial = KeyAuth.entryDenial(player, data);
        if (denial != null) {
            player.displayClientMessage(denial, true);
            TardisExteriorBlockEntity.playLockedSound(interior, pos, data);
            return;
        }
        // Shared door click cooldown on the shell.
        if (!shell.tryDoorClick()) {
            TardisExteriorBlockEntity.playRejectClick(interior, pos, data);
            return;
        }
        // The interior door's current state is read here and mirrored by toggleBoth.
        toggleBoth(door, interior.getBlockState(pos), pos, player, exterior, data, shell);
    }

    /**
     * Toggles both leaves together. Callers have already consumed the shell's door click
     * cooldown, so this does not consume it again.
     */
    private static InteractionResult toggleBoth(TardisInteriorDoorBlockEntity door, BlockState state, BlockPos pos,
            Player player, ServerLevel exterior, TardisData data, TardisPilotedExteriorEntity shell) {
        // Player must be in a server-side interior level; otherwise the press is consumed with no
        // change.
        if (!(player.level() instanceof ServerLevel interior)) {
            return InteractionResult.CONSUME;
        }
        MinecraftServer server = interior.getServer();
        // In flight there is no exterior block, so the shell's virtual state stands in for it and
        // the fall door cell serves as the exterior position.
        BlockState virtual = shell.virtualState();
        TardisExteriorShapes.DoorLeafPresence leaves = TardisExteriorShapes.doorLeafPresence(door.geoVariant());
        Direction facing = Direction.from2DDataValue(shell.getFacing());
        boolean diagonal = shell.isDiagonal();
        BlockPos at = shell.fallDoorPos();
        ServerPlayer trigger = player instanceof ServerPlayer sp ? sp : null;
        boolean wasAnyOpen = TardisExteriorBlock.anyDoorOpen(virtual, data.exteriorType());
        boolean opening = !wasAnyOpen;
        Optional<Boolean> gated = TardisPortalApi.gateDoorToggle(server, data.id(), DoorLeaf.BOTH, opening);
        if (gated.isEmpty()) {
            TardisExteriorBlockEntity.playRejectClick(interior, pos, data);
            return InteractionResult.CONSUME;
        }
        opening = gated.get();
        // The shell's door flags change first, then the interior block mirrors the same leaves.
        BlockState next = TardisExteriorShapes.applyDoorOpenBoth(virtual, opening, leaves);
        apply(shell, next);
        interior.setBlock(pos, TardisExteriorShapes.applyDoorOpenBoth(state, opening, leaves), 3);
        if (leaves.left()) door.armSwing(TardisDoorPicker.DoorSide.LEFT);
        if (leaves.right()) door.armSwing(TardisDoorPicker.DoorSide.RIGHT);
        sound(interior, exterior, pos, at, opening, data);
        TardisPortalApi.notifyDoorToggled(server, data.id(), DoorLeaf.BOTH, opening);
        // No leaf is passed, so linkChanged handles only whole open/closed transitions for this
        // path.
        linkChanged(exterior, interior, data, shell, facing, diagonal, at, wasAnyOpen,
                TardisExteriorBlock.anyDoorOpen(next, data.exteriorType()), null, opening, trigger);
        // Only a server player gets the result message.
        if (trigger != null) {
            trigger.displayClientMessage(Component.translatable(opening
                    ? "gallifreys_legacy.console.control.door.open"
                    : "gallifreys_legacy.console.control.door.close"), true);
        }
        return InteractionResult.SUCCESS;
    }

    public static InteractionResult useDoor(TardisInteriorDoorBlockEntity door, BlockState state, BlockPos pos,
            Player player, BlockHitResult hit, ServerLevel exterior, TardisData data, TardisPilotedExteriorEntity shell) {
        // Same server-level guard as toggleBoth.
        if (!(player.level() instanceof ServerLevel interior)) {
            return InteractionResult.CONSUME;
        }
        MinecraftServer server = interior.getServer();
        // Key / lock gate.
        Component denial = KeyAuth.entryDenial(player, data);
        if (denial != null) {
            player.displayClientMessage(denial, true);
            TardisExteriorBlockEntity.playLockedSound(interior, pos, data);
            return InteractionResult.CONSUME;
        }
        // Shared door click cooldown on the shell.
        if (!shell.tryDoorClick()) {
            TardisExteriorBlockEntity.playRejectClick(interior, pos, data);
            return InteractionResult.CONSUME;
        }
        // Re-resolve the panel hit, falling back to the cross-portal hit test.
        BlockHitResult panelHit = TardisInteriorDoorBlock.resolveInteriorDoorPanelHit(state, interior, pos, player);
        if (panelHit == null) {
            panelHit = TardisInteriorDoorBlock.acceptCrossPortalDoorHit(state, interior, pos, player, hit);
        }
        // Without a door panel hit the press is passed on to other handling.
        if (panelHit == null) {
            return InteractionResult.PASS;
        }
        hit = panelHit;
        BlockState virtual = shell.virtualState();
        Direction interiorFacing = state.getValue(TardisInteriorDoorBlock.FACING);
        TardisExteriorShapes.DoorSeam seam =
                TardisExteriorShapes.doorSeam(door.geoVariant(), interiorFacing);
        TardisExteriorShapes.DoorLeafPresence leaves = TardisExteriorShapes.doorLeafPresence(door.geoVariant());
        // The pick comes from the hit point against the door seam; a pick of BOTH hands off to
        // toggleBoth.
        TardisDoorPicker.Pick pick = TardisDoorPicker.resolvePick(
                TardisDoorPicker.pick(pos, hit, interiorFacing, seam.offset(), seam.narrowerLeafWidth()), leaves);
        Direction facing = Direction.from2DDataValue(shell.getFacing());
        boolean diagonal = shell.isDiagonal();
        BlockPos at = shell.fallDoorPos();
        ServerPlayer trigger = player instanceof ServerPlayer sp ? sp : null;
        if (pick == TardisDoorPicker.Pick.BOTH) {
            return toggleBoth(door, state, pos, player, exterior, data, shell);
        }
        // Prefer the model's nearest door bone; otherwise use the picked visual side.
        Boolean geoLeft = TardisExteriorShapes.nearestDoorBoneIsLeft(
                door.geoVariant(), interiorFacing, pos, player);
        boolean isLeftBone = geoLeft != null
                ? geoLeft
                : TardisDoorPicker.toProperty(
                        TardisDoorPicker.visualSideOf(pos, hit, interiorFacing),
                        TardisInteriorDoorBlock.DOOR_LAYOUT) == TardisInteriorDoorBlock.OPEN_LEFT;
        // A press at a leaf the model doesn't have is rejected.
        if (isLeftBone ? !leaves.left() : !leaves.right()) {
            TardisExteriorBlockEntity.playRejectClick(interior, pos, data);
            return InteractionResult.CONSUME;
        }
        BooleanProperty doorProp = isLeftBone
                ? TardisInteriorDoorBlock.OPEN_LEFT
                : TardisInteriorDoorBlock.OPEN_RIGHT;
        boolean wasAnyOpen = TardisExteriorBlock.anyDoorOpen(virtual, data.exteriorType());
        // Direction comes from the chosen leaf alone, while wasAnyOpen covers all leaves. Example:
        // left open, right closed, press right: opening true, and since the door was already open
        // overall, linkChanged takes its single-leaf branch.
        boolean opening = !virtual.getValue(doorProp);
        DoorLeaf leaf = isLeftBone ? DoorLeaf.LEFT : DoorLeaf.RIGHT;
        Optional<Boolean> gated = TardisPortalApi.gateDoorToggle(server, data.id(), leaf, opening);
        if (gated.isEmpty()) {
            TardisExteriorBlockEntity.playRejectClick(interior, pos, data);
            return InteractionResult.CONSUME;
        }
        opening = gated.get();
        BlockState next = TardisExteriorShapes.applyDoorOpenLeaf(virtual, isLeftBone, opening, leaves);
        apply(shell, next);
        interior.setBlock(pos, TardisExteriorShapes.applyDoorOpenLeaf(state, isLeftBone, opening, leaves), 3);
        // Only the chosen leaf swings, mapped from bone to visual side.
        door.armSwing(TardisDoorPicker.visualSideOfBone(isLeftBone, TardisInteriorDoorBlock.DOOR_LAYOUT));
        sound(interior, exterior, pos, at, opening, data);
        TardisPortalApi.notifyDoorToggled(server, data.id(), leaf, opening);
        // The leaf is passed so a change that keeps the door open overall still updates that
        // leaf's portal.
        linkChanged(exterior, interior, data, shell, facing, diagonal, at, wasAnyOpen,
                TardisExteriorBlock.anyDoorOpen(next, data.exteriorType()),
                isLeftBone ? com.garnelia.gallifreyslegacy.portal.TardisPortalManager.DoorLeaf.LEFT
                        : com.garnelia.gallifreyslegacy.portal.TardisPortalManager.DoorLeaf.RIGHT,
                opening, trigger);
        return InteractionResult.SUCCESS;
    }

    private static boolean launch(ServerPlayer player, TardisData data) {
        // Only a grounded TARDIS can lift off; vortex states get their own message.
        if (data.flightState() != TardisData.FlightState.GROUNDED) {
            player.displayClientMessage(Component.translatable("gallifreys_legacy.flight.real.vortex"), true);
            return false;
        }
        // Missing location, unloaded level or a cell without the exterior block and its block
        // entity all give the busy message.
        if (data.exteriorDimension() == null || data.exteriorPos() == null) {
            player.displayClientMessage(Component.translatable("gallifreys_legacy.flight.real.busy"), true);
            return false;
        }
        MinecraftServer server = player.server;
        ServerLevel exterior = server.getLevel(data.exteriorDimension());
        if (exterior == null) {
            player.displayClientMessage(Component.translatable("gallifreys_legacy.flight.real.busy"), true);
            return false;
        }
        BlockPos pos = data.exteriorPos();
        BlockState state = exterior.getBlockState(pos);
        if (!(state.getBlock() instanceof TardisExteriorBlock) ||
                !(exterior.getBlockEntity(pos) instanceof TardisExteriorBlockEntity be)) {
            player.displayClientMessage(Component.translatable("gallifreys_legacy.flight.real.busy"), true);
            return false;
        }
        Direction facing = state.getValue(TardisExteriorBlock.FACING);
        boolean diagonal = state.getValue(TardisExteriorBlock.DIAGONAL);
        boolean openLeft = state.getValue(TardisExteriorBlock.OPEN_LEFT);
        boolean openRight = state.getValue(TardisExteriorBlock.OPEN_RIGHT);
        // With a door open, portal smoothing is turned off before the block disappears.
        if (openLeft || openRight) {
            ServerLevel interior = server.getLevel(data.interiorDimension());
            TardisPortalManager.disablePortalSmoothing(exterior, interior, data);
        }
        // Grid offset, exterior type and render lift are read before the block and its block
        // entity are removed.
        TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(state);
        ResourceLocation type = be.exteriorType();
        double lift = be.renderLift();
        // Clear leftover shells of this TARDIS around the parked spot.
        discardParkedShells(exterior, data.id(), pos);
        // The block entity is flagged while it still exists, immediately before the removal.
        be.markRelocating();
        exterior.removeBlock(pos, false);
        // Make sure no exterior block is left behind in the cell.
        if (exterior.getBlockState(pos).getBlock() instanceof TardisExteriorBlock) {
            exterior.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
        // The shell spawns at the old block cell with the block's orientation, doors, type, lift
        // and grid half-steps.
        TardisPilotedExteriorEntity shell = TardisPilotedExteriorEntity.create(exterior, pos, facing, diagonal,
                openLeft, openRight, type, data.id(), lift, grid.perpStep(), grid.depthStep());
        // Carry the lamp state and flight spin mode over to the shell.
        shell.setLampsLit(TardisExteriorBlockEntity.lampsShouldLight(data));
        shell.setSpinMode(data.flightSpinMode());
        exterior.addFreshEntity(shell);
        // Registering right away clears the memo, so find resolves the new shell within the same
        // tick.
        remember(shell);
        TardisFlightManager.keepChunkTicking(exterior, pos);
        // Re-weld the doorway links as soon as the ship leaves the ground.
        shell.weldPortals(data);
        // The scanner view is refreshed to follow the new shell.
        ScannerViews.refresh(server, data);
        return true;
    }

    private static void discardParkedShells(ServerLevel level, UUID tardisId, BlockPos pos) {
        if (tardisId == null || pos == null) {
            return;
        }
        // The box reaches 8 blocks past the cell on every side, a 17-block cube.
        AABB near = new AABB(pos).inflate(8.0D);
        for (TardisFallingExteriorEntity shell : level.getEntitiesOfClass(TardisFallingExteriorEntity.class, near,
                entity -> tardisId.equals(entity.tardisId()))) {
            // Piloted leftovers are abandoned through their own method; plain falling ones are
            // discarded.
            if (shell instanceof TardisPilotedExteriorEntity piloted) {
                piloted.abandon();
            } else {
                shell.discard();
            }
        }
    }

    /**
     * Only the two door flags move from the computed state to the shell.
     */
    private static void apply(TardisPilotedExteriorEntity shell, BlockState next) {
        shell.setOpenLeft(next.getValue(TardisExteriorBlock.OPEN_LEFT));
        shell.setOpenRight(next.getValue(TardisExteriorBlock.OPEN_RIGHT));
        // Door state changes the shell's collision shape.
        shell.invalidateShellCollisionCache();
    }

    /**
     * Plays the door sound at both ends, interior door first.
     */
    private static void sound(ServerLevel interior, ServerLevel exterior, BlockPos interiorPos, BlockPos exteriorPos,
            boolean opening, TardisData data) {
        TardisExteriorBlockEntity.playDoorSound(interior, interiorPos, opening, data);
        TardisExteriorBlockEntity.playDoorSound(exterior, exteriorPos, opening, data);
    }

    private static void linkChanged(ServerLevel exterior, ServerLevel interior, TardisData data,
                                    TardisPilotedExteriorEntity shell, Direction facing, boolean diagonal, BlockPos at,
                                    boolean wasAnyOpen, boolean nowAnyOpen, @Nullable TardisPortalManager.DoorLeaf leaf,
                                    boolean opening, @Nullable ServerPlayer trigger) {
        // Portals open or close only when overall openness changes; a change of one leaf while
        // still open goes to onDoorLeafChanged, and only when a leaf was given.
        if (wasAnyOpen != nowAnyOpen) {
            if (nowAnyOpen) {
                // A pending close is cancelled instead of opening a second portal.
                if (!TardisPortalManager.cancelScheduledClose(data.id())) {
                    // Open each open leaf in turn, LEFT before RIGHT.
                    if (shell.isOpenLeft()) {
                        // Delays stagger the leaves: both open gives LEFT at 1 and RIGHT at 2;
                        // only right open gives RIGHT at 1.
                        TardisPortalManager.scheduleOpenLeaf(exterior, at, facing, diagonal, interior, data,
                                TardisPortalManager.DoorLeaf.LEFT, trigger, 1);
                    }
                    if (shell.isOpenRight()) {
                        TardisPortalManager.scheduleOpenLeaf(exterior, at, facing, diagonal, interior, data,
                                TardisPortalManager.DoorLeaf.RIGHT, trigger, shell.isOpenLeft() ? 2 : 1);
                    }
                }
            } else {
                // Same 12-tick close delay as the parked door path.
                TardisPortalManager.scheduleClose(exterior, interior, data, 12);
            }
        } else if (leaf != null) {
            // Still open overall: only the one leaf changed.
            TardisPortalManager.onDoorLeafChanged(exterior, at, facing, diagonal, interior, data, leaf, opening, trigger);
        }
        // Smoothing stays off while any leaf is open.
        if (shell.isOpenLeft() || shell.isOpenRight()) {
            TardisPortalManager.disablePortalSmoothing(exterior, interior, data);
        }
        // Portals are re-welded after every door change, whatever branch ran.
        shell.weldPortals(data);
    }

    /**
     * Shows the on/off message and sends the matching state packet.
     */
    private static void tell(ServerPlayer player, boolean on) {
        player.displayClientMessage(Component.translatable(on
                ? "gallifreys_legacy.flight.real.on"
                : "gallifreys_legacy.flight.real.off"), true);
        sendState(player, on);
    }

    private static void sendState(ServerPlayer player, boolean flying) {
        // Tells the client whether real-world flight is on for this player.
        PacketDistributor.sendToPlayer(player, new RealWorldFlightStatePayload(flying));
    }
}
