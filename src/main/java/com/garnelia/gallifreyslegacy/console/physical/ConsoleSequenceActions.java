package com.garnelia.gallifreyslegacy.console.physical;

import com.garnelia.gallifreyslegacy.api.ApiResult;
import com.garnelia.gallifreyslegacy.api.access.TardisAccessApi;
import com.garnelia.gallifreyslegacy.api.flight.TardisFlightApi;
import com.garnelia.gallifreyslegacy.api.portal.DoorLeaf;
import com.garnelia.gallifreyslegacy.api.portal.TardisPortalApi;
import com.garnelia.gallifreyslegacy.api.power.TardisPowerApi;
import com.garnelia.gallifreyslegacy.access.KeyAuth;
import com.garnelia.gallifreyslegacy.blockentity.TardisConsoleBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.cloak.TardisCloak;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.entity.TardisPilotedExteriorEntity;
import com.garnelia.gallifreyslegacy.flight.RealWorldFlight;
import com.garnelia.gallifreyslegacy.flight.TardisFlightManager;
import com.garnelia.gallifreyslegacy.hull.HullStrike;
import com.garnelia.gallifreyslegacy.hull.TardisHull;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * What the console's ship systems do: the latched controls handed over by
 * {@link ConsoleControlHandler} (doors, lock, alarms, phys-lock, vortex drive,
 * shields, repair, HADS, cloak, adventure mode, spatial drive, life support,
 * translator and master power), the complete action of a finished
 * {@link ControlSequenceEngine} sequence, and the shell's answers to attack:
 * hull strikes, the shield forcefield and the Hostile Action Displacement
 * System.
 */
public final class ConsoleSequenceActions {

    /** Hostile mobs inside this reach of a shielded shell are pushed back every forcefield tick. */
    private static final double FORCEFIELD_PUSH_REACH = 3.0;
    /** Ticks before HADS can displace the ship again. */
    private static final long HADS_COOLDOWN_TICKS = 1200L;
    /** A HADS hop lands 16 to 48 blocks away on each horizontal axis. */
    private static final int HADS_MIN_HOP = 16;
    private static final int HADS_MAX_HOP = 48;

    private ConsoleSequenceActions() {}

    // ── Console controls ────────────────────────────────────────────

    /**
     * Runs one latched ship-system control. A right click switches on (or
     * opens), any other click switches off. Returns whether the press had a
     * real effect. {@code player} is null for an API press.
     */
    public static boolean executeForControl(MinecraftServer server, @Nullable ServerPlayer player,
                                            TardisData data, ConsoleControlId id, ConsoleClick click) {
        boolean on = click.right();
        boolean applied = switch (id) {
            case DOOR -> door(server, player, data, on);
            case LOCK -> lock(server, player, data, on);
            case ALARMS -> {
                data.setConsoleAlarms(on);
                state(player, id, on);
                yield true;
            }
            case PHYSLOCK -> flag(player, id, on,
                    TardisFlightApi.setPhysLock(server, data.id(), on));
            case VORTEX -> flag(player, id, on,
                    TardisFlightApi.setVortexFlightEnabled(server, data.id(), on));
            case SHIELDS -> {
                // Raising the shields needs console power; lowering them never does.
                if (!TardisHull.setShieldsOn(server, data, on)) {
                    say(player, Component.translatable("gallifreys_legacy.console.power.off"));
                    yield false;
                }
                state(player, id, on);
                yield true;
            }
            case REPAIR -> {
                // setRepair reports its refusals to the player, so a press without one is only
                // let through when it cannot be refused.
                if (player == null && on && (data.hull().repairing || !TardisHull.isDead(data))) yield false;
                yield TardisHull.setRepair(server, player, data, on);
            }
            case HADS -> {
                data.setConsoleHads(on);
                state(player, id, on);
                yield true;
            }
            // The stored cloak state is the latch, so the toggle lands on the clicked side.
            case CLOAK -> data.consoleCloak() != on ? TardisCloak.toggle(server, player, data) : true;
            case ADVENTURE -> {
                boolean next = on;
                yield flag(player, id, next, TardisFlightApi.setAdventureMode(server, data.id(), next));
            }
            case SPATIAL_DRIVE -> takeoff(server, player, data);
            case LIFE_SUPPORT -> {
                data.setConsoleLifeSupport(on);
                state(player, id, on);
                yield true;
            }
            case TRANSLATOR -> {
                data.setConsoleTranslator(on);
                state(player, id, on);
                yield true;
            }
            case MASTER_POWER -> {
                if (!on) yield false;
                // With no sequence open and a power_up recipe starting from this lever, the press
                // only begins that sequence; its completion restores power.
                if (!ControlSequenceEngine.isActive(data)
                        && ControlSequenceEngine.findStarter(data, id, click) != null) {
                    yield !data.consolePowerOn();
                }
                yield powerUp(server, player, data);
            }
            default -> false;
        };
        if (applied) TardisSavedData.get(server.overworld()).setDirty();
        return applied;
    }

    // ── Sequence completions ────────────────────────────────────────

    /**
     * The complete action of a finished control sequence. Unknown names do
     * nothing and return false, which leaves the sequence on its last step.
     */
    public static boolean execute(MinecraftServer server, @Nullable ServerPlayer player,
                                  TardisData data, String complete) {
        if (complete == null) return false;
        boolean ok = switch (complete.toLowerCase(Locale.ROOT)) {
            case "takeoff" -> takeoff(server, player, data);
            case "land", "emergency" -> land(server, player, data);
            case "fast_return" -> fastReturn(server, player, data);
            case "refuel" -> refuel(server, player, data);
            case "power_up" -> powerUp(server, player, data);
            case "power_down" -> powerDown(server, player, data);
            case "eject_capacitor" -> ejectCapacitor(server, player, data);
            default -> false;
        };
        if (ok) TardisSavedData.get(server.overworld()).setDirty();
        return ok;
    }

    private static boolean takeoff(MinecraftServer server, @Nullable ServerPlayer player, TardisData data) {
        if (data.isFlying()) return false;
        // A pilot takes off through the take-off button path; an API press takes off directly.
        TardisFlightManager.ToggleResult result = player == null
                ? TardisFlightManager.beginFlight(server, data)
                : TardisFlightManager.toggle(server, data, player);
        return report(player, data, result, TardisFlightManager.Outcome.TAKEOFF_STARTED);
    }

    private static boolean land(MinecraftServer server, @Nullable ServerPlayer player, TardisData data) {
        if (!data.isFlying()) return false;
        return report(player, data, TardisFlightManager.landNow(server, data), TardisFlightManager.Outcome.LANDING_STARTED);
    }

    private static boolean fastReturn(MinecraftServer server, @Nullable ServerPlayer player, TardisData data) {
        if (!data.hasPreviousLocation()) {
            say(player, Component.translatable("gallifreys_legacy.command.return.none"));
            return false;
        }
        boolean ok = Boolean.TRUE.equals(TardisFlightApi.fastReturn(server, data.id(), player).orElse(false));
        if (!ok) say(player, Component.translatable("gallifreys_legacy.message.fast_return.failed"));
        return ok;
    }

    private static boolean refuel(MinecraftServer server, @Nullable ServerPlayer player, TardisData data) {
        // Refuelling draws from the place the shell stands, so it needs a grounded, placed shell.
        if (data.isFlying() || data.exteriorDimension() == null || data.exteriorPos() == null) return false;
        if (!TardisPowerApi.fillAll(server, data.id()).isOk()) return false;
        say(player, Component.translatable("gallifreys_legacy.console.sequence.refuel.done"));
        return true;
    }

    private static boolean powerUp(MinecraftServer server, @Nullable ServerPlayer player, TardisData data) {
        if (data.consolePowerOn()) return true;
        // The hull keeps power off while it is dead or being repaired.
        if (TardisHull.isDead(data) || data.hull().repairPrimed || data.hull().repairing) {
            say(player, Component.translatable("gallifreys_legacy.console.power.off"));
            return false;
        }
        data.setConsolePowerOn(true);
        TardisExteriorBlockEntity.syncPoweredState(server, data);
        say(player, Component.translatable("gallifreys_legacy.console.power.on"));
        return true;
    }

    private static boolean powerDown(MinecraftServer server, @Nullable ServerPlayer player, TardisData data) {
        if (data.consolePowerOn()) {
            data.setConsolePowerOn(false);
            TardisExteriorBlockEntity.syncPoweredState(server, data);
        }
        say(player, Component.translatable("gallifreys_legacy.console.power.off"));
        return true;
    }

    private static boolean ejectCapacitor(MinecraftServer server, @Nullable ServerPlayer player, TardisData data) {
        ApiResult<ItemStack> ejected = TardisPowerApi.ejectCapacitor(server, data.id());
        if (!ejected.isOk()) return false;
        ItemStack cell = ejected.orElse(null);
        if (player != null && cell != null && !cell.isEmpty() && !player.getInventory().add(cell)) {
            player.drop(cell, false);
        }
        return true;
    }

    // ── Exterior controls ───────────────────────────────────────────

    private static boolean door(MinecraftServer server, @Nullable ServerPlayer player, TardisData data, boolean open) {
        if (data.doorsSealed(server)) {
            say(player, Component.translatable(data.hull().repairing
                    ? "gallifreys_legacy.hull.repair.doors" : "gallifreys_legacy.console.control.door.fail"));
            return false;
        }
        // A locked ship keeps its doors shut to anyone the lock keeps out.
        Component denial = open && player != null ? KeyAuth.entryDenial(player, data) : null;
        if (denial != null) {
            say(player, denial);
            return false;
        }
        // A shell flown in the real world carries its doors with it.
        TardisPilotedExteriorEntity shell = player != null ? RealWorldFlight.find(server, data.id()) : null;
        if (shell != null) {
            RealWorldFlight.toggleDoors(player, data, shell);
            return true;
        }
        if (!TardisPortalApi.setDoorOpen(server, data.id(), DoorLeaf.BOTH, open).isOk()) {
            say(player, Component.translatable("gallifreys_legacy.console.control.door.fail"));
            return false;
        }
        say(player, Component.translatable(open
                ? "gallifreys_legacy.console.control.door.open" : "gallifreys_legacy.console.control.door.close"));
        return true;
    }

    private static boolean lock(MinecraftServer server, @Nullable ServerPlayer player, TardisData data, boolean locked) {
        if (locked && !TardisAccessApi.allDoorsShut(server, data)) {
            say(player, Component.translatable("gallifreys_legacy.console.control.lock.doors"));
            return false;
        }
        if (!TardisAccessApi.setLocked(server, data.id(), locked).isOk()) {
            if (!locked && data.hull().repairing) {
                say(player, Component.translatable("gallifreys_legacy.hull.repair.doors"));
            }
            return false;
        }
        say(player, Component.translatable(locked ? "gallifreys_legacy.command.lock.ok"
                : "gallifreys_legacy.command.unlock.ok", label(data)));
        return true;
    }

    // ── Hostility, shields and HADS ─────────────────────────────────

    /**
     * A player punching or breaking the shell. Crew are never hostile.
     * Returns true when the ship answered and the action should be stopped.
     */
    public static boolean respondToHostility(MinecraftServer server, TardisData data, @Nullable Player player) {
        if (player == null) return false;
        float raw = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        return respondToHostility(server, data, player, raw, HullStrike.ofSwing(player));
    }

    /**
     * One hostile hit on the shell: the hull takes it (shields first), and
     * HADS displaces the ship when armed. Returns true when the shields held
     * the hit or HADS moved the ship, so the hit is stopped.
     */
    public static boolean respondToHostility(MinecraftServer server, TardisData data, @Nullable Player attacker,
                                             float raw, TardisHull.Hit hit) {
        if (attacker != null && (attacker.getUUID().equals(data.owner()) || data.isAuthorized(attacker.getUUID()))) {
            return false;
        }
        // A grounded ship only; in flight the shell is not where the hit landed.
        if (data.isFlying() || data.exteriorPos() == null) return false;
        boolean held = TardisHull.damage(server, data, raw, hit, false);
        boolean fled = data.consoleHads() && tryHadsEscape(server, data);
        return held || fled;
    }

    /** Whether raised shields keep a blast off the shell's surroundings: they keep off every blast. */
    public static boolean shieldsBlockExplosion(TardisData data, BlockPos explosion, BlockPos shell) {
        return true;
    }

    /**
     * Shield forcefield around a grounded shell, run every 10 ticks: hostile
     * mobs that come close are pushed back out.
     */
    public static void tickForcefield(ServerLevel level, BlockPos pos, TardisData data) {
        if (!TardisHull.shieldsUp(data)) return;
        Vec3 centre = Vec3.atBottomCenterOf(pos);
        AABB reach = new AABB(pos).inflate(FORCEFIELD_PUSH_REACH, 2.0, FORCEFIELD_PUSH_REACH);
        for (Entity e : level.getEntitiesOfClass(Entity.class, reach, e -> e instanceof Enemy && e.isAlive())) {
            Vec3 away = new Vec3(e.getX() - centre.x, 0.0, e.getZ() - centre.z);
            // A mob standing on the centre line is sent out along x.
            away = away.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : away.normalize();
            e.setDeltaMovement(away.x * 0.6, 0.2, away.z * 0.6);
            e.hasImpulse = true;
        }
    }

    /** HADS: the ship hops a short way off when attacked, if armed and ready. */
    public static void hadsEscape(MinecraftServer server, TardisData data) {
        tryHadsEscape(server, data);
    }

    private static boolean tryHadsEscape(MinecraftServer server, TardisData data) {
        if (!data.consoleHads() || data.isFlying()) return false;
        long now = server.overworld().getGameTime();
        if (!data.hadsReady(now)) return false;
        ResourceKey<Level> dim = data.exteriorDimension();
        BlockPos origin = data.exteriorPos();
        if (dim == null || origin == null || server.getLevel(dim) == null) return false;
        RandomSource rng = server.getLevel(dim).getRandom();
        int dx = hop(rng), dz = hop(rng);
        data.setDestination(dim, origin.offset(dx, 0, dz), data.exteriorFacing(), data.exteriorDiagonal(),
                data.destinationPerpStep(), data.destinationDepthStep());
        TardisFlightManager.ToggleResult result = TardisFlightManager.beginFlight(server, data);
        if (result.outcome() != TardisFlightManager.Outcome.TAKEOFF_STARTED) return false;
        // The flight manager lands a displaced ship as soon as take-off is over.
        data.setHadsDisplacement(true);
        data.setHadsReadyAt(now + HADS_COOLDOWN_TICKS);
        TardisSavedData.get(server.overworld()).setDirty();
        tellInterior(server, data, Component.translatable("gallifreys_legacy.console.hads.escape"));
        return true;
    }

    private static int hop(RandomSource rng) {
        int d = HADS_MIN_HOP + rng.nextInt(HADS_MAX_HOP - HADS_MIN_HOP + 1);
        return rng.nextBoolean() ? d : -d;
    }

    /** After every landing: a HADS hop that just ended leaves a report for the owner. */
    public static void reportHadsLanding(MinecraftServer server, TardisData data) {
        if (!data.hadsDisplacement()) return;
        data.setHadsDisplacement(false);
        if (data.exteriorDimension() != null && data.exteriorPos() != null) {
            data.setHadsReport(data.exteriorDimension(), data.exteriorPos());
        }
        TardisSavedData.get(server.overworld()).setDirty();
        deliverHadsReport(server, data);
    }

    /** Tells the owner, when online, where HADS put the ship; kept until then. */
    public static void deliverHadsReport(MinecraftServer server, TardisData data) {
        if (data.owner() == null) return;
        if (data.hadsReportDimension() == null || data.hadsReportPos() == null) return;
        ServerPlayer owner = server.getPlayerList().getPlayer(data.owner());
        if (owner == null) return;
        owner.displayClientMessage(Component.translatable("gallifreys_legacy.console.hads.report",
                label(data),
                Component.literal(data.hadsReportDimension().location().toString()),
                Component.literal(data.hadsReportPos().toShortString())), false);
        data.clearHadsReport();
        TardisSavedData.get(server.overworld()).setDirty();
    }

    // ── Helpers ─────────────────────────────────────────────────────

    /** Reports an API flag change; a refused change counts as no effect. */
    private static boolean flag(@Nullable ServerPlayer player, ConsoleControlId id, boolean on, ApiResult<?> result) {
        if (!result.isOk()) return false;
        state(player, id, on);
        return true;
    }

    /** The console's own flight report; true when the flight did what was asked. */
    private static boolean report(@Nullable ServerPlayer player, TardisData data,
                                  TardisFlightManager.ToggleResult result, TardisFlightManager.Outcome wanted) {
        if (player != null) TardisConsoleBlockEntity.reportFlightOutcome(player, data, result);
        return result.outcome() == wanted;
    }

    private static void state(@Nullable ServerPlayer player, ConsoleControlId id, boolean on) {
        say(player, Component.translatable("gallifreys_legacy.console.control." + id.getSerializedName() + ".state",
                Component.translatable(on ? "gallifreys_legacy.console.gui.on" : "gallifreys_legacy.console.gui.off")));
    }

    private static Component label(TardisData data) {
        return Component.literal(data.name().isBlank() ? data.id().toString().substring(0, 8) : data.name());
    }

    private static void say(@Nullable ServerPlayer player, Component message) {
        if (player != null) player.displayClientMessage(message, true);
    }

    private static void tellInterior(MinecraftServer server, TardisData data, Component message) {
        ResourceKey<Level> interior = data.interiorDimension();
        if (interior == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (interior.equals(p.level().dimension())) p.displayClientMessage(message, true);
        }
    }
}
