package com.garnelia.gallifreyslegacy.hull;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.TardisApi;
import com.garnelia.gallifreyslegacy.api.doorway.TardisDoorwayApi;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.cloak.TardisCloak;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.dimension.TardisDimensionHelper;
import com.garnelia.gallifreyslegacy.entity.TardisPilotedExteriorEntity;
import com.garnelia.gallifreyslegacy.flight.DanceConsequences;
import com.garnelia.gallifreyslegacy.flight.RealWorldFlight;
import com.garnelia.gallifreyslegacy.impulse.TardisImpactShakeEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Hull health and shields for every TARDIS: damage, shield charging and
 * regen, repair, the low-health smoke and fire, the cabin burn when the hull
 * empties, and crooked flight while the hull is broken.
 */
public final class TardisHull {
    /** The combined pool, shown behind the tracker on the console screen. */
    public static final float POOL = 3000f;
    /**
     * 600 of the 3000 pool, the same share as HEALTH_MAX.
     */
    public static final float RATIO = 0.20f;
    public static final float HEALTH_MAX = 600f;
    public static final float SHIELD_MAX = 2400f;
    /**
     * 40% of 600 is 240 health.
     */
    public static final float DAMAGED_PERCENT = 40f;
    /**
     * 10% of 600 is 60 health.
     */
    public static final float BROKEN_PERCENT = 10f;

    /** Idle ticks before shields start coming back. */
    private static final int REGEN_WAIT = 200;
    /** Ticks between regen nudges once they start. */
    private static final int REGEN_GAP = 15;
    /** Ticks from off to full when the co-computer is switched on. */
    private static final int CHARGE_TICKS = 200;
    /** Longest repair, in ticks. */
    private static final int REPAIR_MAX = 1200;
    /**
     * Shortest repair: one second.
     */
    private static final int REPAIR_MIN = 20;
    /** Ticks the repair gate must stay clear before the repair starts. */
    private static final int REPAIR_ARM = 6;
    /** Scale from blocks per second to the collision source figure. */
    private static final double SOURCE_PER_BLOCK = 39.37;

    /**
     * Where a hit came from decides how much it counts and which sound plays.
     * Weapons, projectiles, blasts and interior hits take half.
     */
    public enum Hit {
        WEAPON,
        PROJECTILE,
        BLAST,
        COLLISION,
        INTERIOR
    }

    private TardisHull() {
    }

    public static float healthPercent(TardisData data) {
        return data.hull().health * 100f / HEALTH_MAX;
    }

    public static float shieldPercent(TardisData data) {
        return data.hull().shields * 100f / SHIELD_MAX;
    }

    public static boolean isDead(TardisData data) {
        return data.hull().health <= 0f;
    }

    /** Broken outranks damaged everywhere it shows and behaves. */
    public static boolean isBroken(TardisData data) {
        // Inclusive: 60 health is broken. A dead hull also counts as broken and as low.
        return healthPercent(data) <= BROKEN_PERCENT;
    }

    public static boolean isLowHealth(TardisData data) {
        return healthPercent(data) <= DAMAGED_PERCENT;
    }

    /** Shields hold only with the button on and something left. */
    public static boolean shieldsUp(TardisData data) {
        return data.consoleShields() && data.hull().shields > 0f;
    }

    /**
     * The co-computer button. Turning it on needs console power; the pool
     * then charges from zero over CHARGE_TICKS toward the level it held.
     */
    public static boolean setShieldsOn(MinecraftServer server, TardisData data, boolean on) {
        long now = server.overworld().getGameTime();
        // Turning off needs no power. Asking for the current state returns true without sync or
        // save.
        if (!data.consolePowerOn() && on) {
            return false;
        }
        if (data.consoleShields() == on) {
            return true;
        }
        data.setConsoleShields(on);
        HullState hull = data.hull();
        if (on) {
            // Charge toward what the pool held, or toward the old aim if it
            // was still charging.
            float held = hull.charging ? hull.chargeAim : hull.shields;
            // Set directly rather than through setShieldLevel, which would count the drop as a
            // hit, stamp lastHit and clear the charging flag set on the next line.
            hull.shields = 0f;
            hull.charging = true;
            // The charge climbs 12 a tick (2400 over 200 ticks), so an aim of 1200 is reached
            // after 100 ticks. An empty pool gives an aim of 0, so charging ends on the next tick
            // and the regen wait begins.
            hull.chargeAim = Mth.clamp(held, 0f, SHIELD_MAX);
            hull.chargeStart = now;
        }
        sync(server, data);
        TardisSavedData.get(server.overworld()).setDirty();
        return true;
    }

    /**
     * Primes a repair on a dead shell, or cancels a primed or running one.
     */
    public static boolean setRepair(MinecraftServer server, ServerPlayer player, TardisData data, boolean on) {
        HullState hull = data.hull();
        long now = server.overworld().getGameTime();
        if (on) {
            if (hull.repairing) {
                // Seconds are rounded up, with a minimum of 1. For example, 21 ticks left shows 2.
                tell(player, Component.translatable("gallifreys_legacy.hull.repair.busy",
                        Math.max(1L, (hull.repairUntil - now + 19L) / 20L)));
                return false;
            }
            if (!isDead(data)) {
                tell(player, Component.translatable("gallifreys_legacy.hull.repair.alive"));
                return false;
            }
            // Remembered so a cancel can put the console back as it was.
            hull.powerBeforeRepair = data.consolePowerOn();
            data.setConsolePowerOn(false);
            hull.repairPrimed = true;
            hull.repairArm = false;
            tellInterior(server, data, Component.translatable("gallifreys_legacy.hull.repair.primed"));
        } else {
            if (!hull.repairPrimed && !hull.repairing) {
                return false;
            }
            hull.repairPrimed = false;
            hull.repairing = false;
            hull.repairArm = false;
            hull.repairStarted = 0;
            data.setConsolePowerOn(hull.powerBeforeRepair);
            // A cancel unlocks even when the repair was only primed.
            TardisApi.setLocked(server, data.id(), false);
            tellInterior(server, data, Component.translatable("gallifreys_legacy.hull.repair.cancelled"));
        }
        sync(server, data);
        TardisSavedData.get(server.overworld()).setDirty();
        return true;
    }

    /**
     * One hit. Shields soak first and whatever overruns lands on health,
     * floored at 0. {@code verticalCollision} matters for collisions only: a
     * vertical hit needs a source figure of 1500 instead of 300 to hurt, and
     * counts for a fifth as much.
     *
     * @return true only if shields were up and health took nothing; while
     * repairing, whether shields are up.
     */
    public static boolean damage(MinecraftServer server, TardisData data, float amount, Hit kind,
            boolean verticalCollision) {
        if (data == null || amount <= 0f) {
            return false;
        }
        HullState hull = data.hull();
        // Hits during a repair change nothing and are not saved.
        if (hull.repairing) {
            return shieldsUp(data);
        }
        boolean shielded = shieldsUp(data);
        // The raw amount, before the soak below, sets the strike volume.
        float heard = amount;
        // Everything except collisions is halved. The halving happens after heard is taken, so
        // strike volume follows the raw figure.
        if (kind == Hit.WEAPON || kind == Hit.PROJECTILE || kind == Hit.BLAST || kind == Hit.INTERIOR) {
            amount *= 0.5f;
        }
        // Collisions arrive as blocks per tick; convert to the source figure
        // once and turn that into damage.
        boolean bigImpact = false;
        if (kind == Hit.COLLISION) {
            // Despite the name, this holds the source figure: blocks per tick × 20 × 39.37. For
            // example, 0.5 blocks a tick gives about 393.7.
            double blocksPerSecond = amount * 20d * SOURCE_PER_BLOCK;
            // A horizontal hit needs about 0.381 blocks a tick to reach 300. A vertical one needs
            // about 1.905 to reach 1500.
            double floor = verticalCollision ? 1500d : 300d;
            if (blocksPerSecond < floor) {
                return false;
            }
            // 900 is about 1.143 blocks a tick.
            bigImpact = blocksPerSecond > 900d;
            // Vertical hits count for a fifth.
            double f = verticalCollision ? 0.2d : 1.0d;
            // Example: 0.5 blocks a tick sideways gives 393.7 / 25 ≈ 15.7 damage. 2 blocks a tick
            // vertically gives 0.2 × 1574.8 / 25 ≈ 12.6. Collisions are never halved above.
            amount = (float) (f * blocksPerSecond / 25d);
            if (amount <= 0f) {
                return false;
            }
        }
        long now = server.overworld().getGameTime();
        float before = hull.health;
        if (!shielded) {
            setHealth(data, hull.health - amount);
        } else {
            // A negative remainder is the overrun. For example, 100 shields against a 150 hit
            // leaves -50, and that 50 comes off health.
            float left = hull.shields - amount;
            setShieldLevel(data, Math.max(0f, left), now);
            if (left < 0f) {
                setHealth(data, hull.health + left);
            }
        }
        boolean stillWhole = hull.health > 0f;
        // The 0.01 margin stops float noise from counting as structure damage and triggering the
        // console thud and shake.
        boolean structureTook = hull.health < before - 0.01f;
        boolean realFlight = RealWorldFlight.isActive(server, data.id());
        if (kind == Hit.BLAST && stillWhole) {
            // A blast gets its own sound; a killing hit leaves the sound to
            // the death branch below.
            play(server, data, "tardis/crash_explode", false, structureTook, 1, 1);
        } else if (kind == Hit.COLLISION && stillWhole) {
            // Big impacts get the heavier crash sound.
            play(server, data, bigImpact ? "tardis/crash_big" : "tardis/crash_collision",
                    false, structureTook, 1, 1);
        } else if (stillWhole && !realFlight && (kind == Hit.WEAPON || kind == Hit.PROJECTILE)) {
            strike(server, data, hull, now, heard, kind == Hit.PROJECTILE);
        }
        // Console feedback only when the structure took it; shields absorbing
        // a hit keep the inside calm.
        if (structureTook) {
            impact(server, data);
            // Every 10 health lost adds one step on a 16-step scale, so losing 160 or more gives a
            // full shake. Losing 40 gives 0.25.
            float knocked = (before - hull.health) / 10f;
            shake(server, data, Mth.clamp(knocked, 0f, 16f) / 16f);
        }
        // Death fires on the first crossing to zero only.
        if (before > 0f && hull.health <= 0f) {
            onDepleted(server, data, now);
        }
        sync(server, data);
        TardisSavedData.get(server.overworld()).setDirty();
        // A shot fully absorbed by the shields returns true. A hull already at zero health also
        // returns true when shielded.
        return shielded && hull.health >= before;
    }

    /**
     * A wall or ground hit from the shell. In real-world flight, hits that
     * cost something are throttled to one a second, and scrape the hull when
     * health was lost.
     */
    public static void collision(MinecraftServer server, TardisData data, double blocksPerTick, boolean vertical) {
        if (data == null) {
            return;
        }
        HullState hull = data.hull();
        // The throttle only applies in real-world flight.
        boolean realFlight = RealWorldFlight.isActive(server, data.id());
        // now stays 0 outside real-world flight and is only read behind the realFlight checks.
        long now = realFlight ? server.overworld().getGameTime() : 0L;
        if (realFlight && now < hull.nextFlightHit) {
            return;
        }
        float healthBefore = hull.health;
        float before = healthBefore + hull.shields;
        damage(server, data, (float) Math.abs(blocksPerTick), Hit.COLLISION, vertical);
        // The one-second throttle starts only when the combined pool actually fell. Hits under the
        // collision floor, or hits ignored during a repair, leave nextFlightHit alone.
        if (realFlight && !(hull.health + hull.shields >= before - 0.01f)) {
            hull.nextFlightHit = now + 20L;
            if (hull.health < healthBefore - 0.01f) {
                wearFlight(server, data);
            }
        }
    }

    /**
     * Steps the flight scrape ladder, at most once every 5 seconds; a ladder
     * left alone for more than 10 seconds starts over.
     */
    private static void wearFlight(MinecraftServer server, TardisData data) {
        HullState hull = data.hull();
        long now = server.overworld().getGameTime();
        if (now < hull.nextFlightWear) {
            return;
        }
        int stage = hull.flightWearStage;
        if (now - hull.lastFlightWear > 200L) {
            stage = 0;
        }
        stage = Mth.clamp(stage, 0, 2);
        // The stage shown is the value before the step. The counter stops at 2, so every scrape
        // after the third shows stage 2 until a 10-second gap resets it.
        hull.flightWearStage = Math.min(2, stage + 1);
        hull.lastFlightWear = now;
        // nextFlightWear is also the one-second gate of spreadDeathFire.
        hull.nextFlightWear = now + 100L;
        DanceConsequences.showFlightScrape(server, data, stage);
    }

    /**
     * Called each tick by the real-world shell: a broken shell tumbles and
     * lurches, a damaged one skids now and then and yanks when a new key goes
     * down. Returns the velocity to move with.
     */
    public static Vec3 disturbRealWorld(MinecraftServer server, TardisData data, TardisPilotedExteriorEntity shell,
            Vec3 movement, int raw, long gameTime) {
        HullState hull = data.hull();
        if (isDead(data) || hull.repairing) {
            // Dead or repairing: calm the shell and just track the stick.
            calmRealWorld(server, data, shell);
            shell.rememberStick(raw);
            return movement;
        }
        double speed = movement.length();
        RandomSource random = server.overworld().getRandom();
        // A fresh collision counts once, not every tick the shell stays
        // against the wall.
        boolean held = shell.horizontalCollision || shell.verticalCollision;
        // Edge-triggered: true only on the first tick of contact. scrapeHeld keeps it false while
        // the shell stays against the wall.
        boolean slammed = held && !hull.scrapeHeld;
        hull.scrapeHeld = held;
        // A direction key that went down since the last stick input.
        boolean grabbed = raw != 0 && Integer.bitCount(raw) > Integer.bitCount(shell.lastStick());
        if (raw != 0) {
            shell.rememberStick(raw);
        }
        if (isBroken(data) && speed > tumbleSpeed()) {
            if (!hull.brokenFlight) {
                hull.brokenFlight = true;
                hull.nextLurch = gameTime + lurchGap(random);
                hull.tumbleSign = random.nextBoolean() ? 1 : -1;
                play(server, data, "tardis/flight_broken_start", false);
            }
            // The shell keeps rolling while broken.
            shell.forceSpin(Mth.wrapDegrees(shell.flightSpin() + 12f * hull.tumbleSign));
            // A new key yanks three times in four, at most once every 10 ticks.
            boolean steerYank = grabbed && random.nextInt(4) != 0;
            if ((gameTime >= hull.nextLurch || slammed || steerYank)
                    && gameTime - hull.lastYank >= 10) {
                movement = yank(server, data, shell, movement, gameTime, true);
                hull.lastYank = gameTime;
                hull.nextLurch = gameTime + lurchGap(random);
            }
        } else if (hull.brokenFlight && !isBroken(data)) {
            // calmRealWorld only clears brokenFlight when the flight state is not IN_FLIGHT.
            // Otherwise it just releases the spin.
            calmRealWorld(server, data, shell);
        } else if (!isBroken(data) && isLowHealth(data)) {
            shell.releaseForcedSpin();
            double skidSpeed = tumbleSpeed() * 2d;
            boolean skid = gameTime >= hull.nextSkid && speed > skidSpeed;
            if (skid) {
                // The next skid comes 60 to 99 ticks later. It is scheduled even when the 10-tick
                // yank gap blocks this one.
                hull.nextSkid = gameTime + 60L + random.nextInt(40);
            }
            if ((grabbed || skid) && gameTime - hull.lastYank >= 10) {
                movement = yank(server, data, shell, movement, gameTime, false);
                hull.lastYank = gameTime;
            }
        } else {
            shell.releaseForcedSpin();
        }
        return movement;
    }

    /** Calms the shell when it leaves real-world flight. */
    public static void leaveRealWorld(MinecraftServer server, TardisData data, TardisPilotedExteriorEntity shell) {
        calmRealWorld(server, data, shell);
    }

    /** Debug toggle: flips health between full and the broken band. */
    public static void debugWarning(MinecraftServer server, TardisData data) {
        // 60 health sits exactly on the broken mark, so the next call flips back to full.
        setHealth(data, isBroken(data) ? HEALTH_MAX : HEALTH_MAX * 0.10f);
        sync(server, data);
        TardisSavedData.get(server.overworld()).setDirty();
    }

    private static void calmRealWorld(MinecraftServer server, TardisData data, TardisPilotedExteriorEntity shell) {
        // The stop sound and the flag reset happen only outside IN_FLIGHT. In that state only the
        // spin is released.
        if (data.hull().brokenFlight && data.flightState() != TardisData.FlightState.IN_FLIGHT) {
            data.hull().brokenFlight = false;
            data.hull().scrapeHeld = false;
            shell.releaseForcedSpin();
            play(server, data, "tardis/flight_broken_stop", false);
            return;
        }
        shell.releaseForcedSpin();
    }

    /**
     * One random kick. Broken shells get a hard shove, and sometimes an
     * explosion that throws them back; damaged shells get a light nudge that
     * grows as health falls. Speed stays capped at 0.85 blocks a tick.
     */
    private static Vec3 yank(MinecraftServer server, TardisData data, TardisPilotedExteriorEntity shell,
            Vec3 movement, long gameTime, boolean broken) {
        RandomSource random = server.overworld().getRandom();
        double angle = random.nextDouble() * Math.PI * 2d;
        Vec3 side = new Vec3(Math.cos(angle), (random.nextDouble() - 0.5d) * 0.35d, Math.sin(angle)).normalize();
        // The 0.2 floor means a nearly still shell is still kicked hard enough to notice.
        double speed = Math.max(movement.length(), 0.2d);
        boolean explodes = false;
        if (broken) {
            // One in five, and at most once every 40 ticks.
            explodes = random.nextInt(5) == 0 && gameTime - data.hull().lastExplode >= 40;
            double roll = explodes ? 2d + random.nextDouble() * 3d : 2d + random.nextDouble();
            Vec3 kick = side.scale(speed * roll);
            // A normal yank keeps part of the speed; an explosion reverses it.
            double keep = explodes ? -0.75d : 0.35d;
            // Example: moving at 0.4 with a roll of 2.5 gives a 1.0 kick. Half of it, 0.5, is
            // added to the 0.14 kept, and the sum is then capped at 0.85.
            movement = movement.scale(keep).add(kick.scale(0.5d));
            if (movement.length() > 0.85d) {
                movement = movement.scale(0.85d / movement.length());
            }
            if (explodes) {
                data.hull().lastExplode = gameTime;
                play(server, data, "tardis/flight_turn_explosion", false);
                burstAt(shell, ParticleTypes.EXPLOSION, 6);
                burstAt(shell, ParticleTypes.FLAME, 12);
            } else {
                play(server, data, "tardis/flight_turn", false);
                if (random.nextInt(3) != 0) {
                    sparksAt(shell);
                }
            }
        } else {
            // The nudge grows as health falls.
            float signal = (45f - healthPercent(data)) / 10f;
            movement = movement.add(side.scale(0.08d * Math.max(0.2f, signal)));
            if (movement.length() > 0.85d) {
                movement = movement.scale(0.85d / movement.length());
            }
            if (random.nextInt(5) == 0) {
                play(server, data, "tardis/flight_turn", false);
                sparksAt(shell);
            }
        }
        return movement;
    }

    private static long lurchGap(RandomSource random) {
        // Always 10, 30 or 50 ticks.
        return 10L + random.nextInt(3) * 20L;
    }

    private static double tumbleSpeed() {
        // Speed, in blocks per tick, above which a broken shell tumbles.
        return 0.25400050800101603;
    }

    /** Sparks around the flying shell. */
    private static void sparksAt(TardisPilotedExteriorEntity shell) {
        if (shell.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, shell.getX(), shell.getY() + 0.2d, shell.getZ(),
                    14, 0.55d, 1.1d, 0.55d, 0.06d);
        }
    }

    private static void burstAt(TardisPilotedExteriorEntity shell, SimpleParticleType particle, int count) {
        if (shell.level() instanceof ServerLevel level) {
            level.sendParticles(particle, shell.getX(), shell.getY() + 1.2d, shell.getZ(),
                    count, 0.4d, 0.6d, 0.4d, 0.02d);
        }
    }

    /**
     * Runs the hull for every TARDIS: power follow-up, repair, shields,
     * broken flight, smoke and fire.
     */
    public static void tick(MinecraftServer server) {
        TardisSavedData saved = TardisSavedData.get(server.overworld());
        long now = server.overworld().getGameTime();
        boolean dirty = false;
        for (TardisData data : saved.all().values()) {
            dirty |= tickOne(server, data, now);
        }
        if (dirty) {
            saved.setDirty();
        }
    }

    /** Tells the interior why takeoff is blocked. @return true = blocked. */
    public static boolean blockTakeoff(MinecraftServer server, TardisData data) {
        Component block = takeoffBlock(data);
        if (block == null) {
            return false;
        }
        tellInterior(server, data, block);
        return true;
    }

    /** Why a take-off right now is blocked, null when the shell can try. */
    public static Component takeoffBlock(TardisData data) {
        // Health stays at zero until a repair finishes, so during priming or repair this check is
        // hit first.
        if (isDead(data)) {
            return Component.translatable("gallifreys_legacy.hull.dead");
        }
        if (data.hull().repairing || data.hull().repairPrimed) {
            return Component.translatable("gallifreys_legacy.hull.repair.busy_short");
        }
        return null;
    }

    /** A broken shell that takes off has a four-in-five chance of landing somewhere else. */
    public static void maybeScramble(MinecraftServer server, TardisData data) {
        if (!isBroken(data) || isDead(data)) {
            return;
        }
        if (data.destinationDimension() == null || data.destinationPos() == null) {
            return;
        }
        // The roll comes before the pending check, so a pending miss still uses one.
        if (server.overworld().getRandom().nextInt(5) == 0) {
            return;
        }
        HullState hull = data.hull();
        if (hull.missPending) {
            return;
        }
        // Remember the real target so restoreMiss can put it back.
        hull.missPending = true;
        hull.missDim = data.destinationDimension();
        hull.missPos = data.destinationPos();
        hull.missFacing = data.destinationFacing();
        hull.missDiagonal = data.destinationDiagonal();
        hull.missExact = data.destinationExact();
        RandomSource random = server.overworld().getRandom();
        // Each axis lands 48 to 167 blocks off, with a random sign. Height is unchanged.
        int dx = 48 + random.nextInt(120);
        int dz = 48 + random.nextInt(120);
        if (random.nextBoolean()) dx = -dx;
        if (random.nextBoolean()) dz = -dz;
        BlockPos missed = data.destinationPos().offset(dx, 0, dz);
        // Stored as not exact, with a random facing. restoreMiss uses missExact to choose the
        // setter that puts the target back.
        data.setDestination(data.destinationDimension(), missed, random.nextInt(4), false);
        tellInterior(server, data, Component.translatable("gallifreys_legacy.hull.miss"));
    }

    /** Puts the pilot's original target back after a scrambled flight. */
    public static void restoreMiss(TardisData data) {
        HullState hull = data.hull();
        // A pending miss with no saved target is dropped without touching the destination.
        if (!hull.missPending || hull.missDim == null || hull.missPos == null) {
            hull.missPending = false;
            return;
        }
        if (hull.missExact) {
            data.setPilotDestination(hull.missDim, hull.missPos, hull.missFacing, hull.missDiagonal);
        } else {
            data.setDestination(hull.missDim, hull.missPos, hull.missFacing, hull.missDiagonal);
        }
        hull.missPending = false;
        hull.missDim = null;
        hull.missPos = null;
    }

    /**
     * Stretches flight phases by about 28% while the hull is damaged but not
     * dead.
     */
    public static int scalePhase(TardisData data, int ticks) {
        if (!isLowHealth(data) || isDead(data)) {
            return ticks;
        }
        // Example: 100 ticks become 129.
        return Math.max(ticks, (int) Math.ceil(ticks * 1.2833333333333334));
    }

    /** Artron factor: none while dead or under repair, reduced while damaged or broken. */
    public static double artronFactor(TardisData data) {
        if (isDead(data) || data.hull().repairing || data.hull().repairPrimed) {
            return 0d;
        }
        if (isBroken(data)) {
            return 0.4;
        }
        if (isLowHealth(data)) {
            // Damaged but not broken is two thirds.
            return 0.6666666666666666;
        }
        return 1d;
    }

    // ---- internals ----

    private static boolean tickOne(MinecraftServer server, TardisData data, long gameTime) {
        HullState hull = data.hull();
        boolean changed = false;
        // The first tick after load seeds powerSeen, so the stored power state is not read as a
        // switch.
        if (!hull.booted) {
            hull.booted = true;
            hull.powerSeen = data.consolePowerOn();
        }
        if (hull.repairPrimed || hull.repairing) {
            // Power stays off while a repair is primed or running.
            if (data.consolePowerOn()) {
                data.setConsolePowerOn(false);
                changed = true;
            }
        } else if (isDead(data)) {
            if (data.consolePowerOn()) {
                data.setConsolePowerOn(false);
                changed = true;
            }
            // A dead shell in real-world flight starts the blowout ladder and
            // is cut down.
            if (RealWorldFlight.isActive(server, data.id())) {
                // Also starts the ladder for a dead hull found in real-world flight when
                // onDepleted did not start it.
                if (hull.flightDeathFire == 0) {
                    hull.flightDeathFire = 1;
                }
                RealWorldFlight.cutDown(server, data);
                changed = true;
            }
        }
        // Power changes: shields and cloak come back the way they were left.
        if (data.consolePowerOn() != hull.powerSeen) {
            boolean poweredNow = data.consolePowerOn();
            if (poweredNow && hull.shieldsRestore) {
                data.setConsoleShields(false);
                setShieldsOn(server, data, true);
            } else if (!poweredNow) {
                hull.shieldsRestore = data.consoleShields();
                data.setConsoleShields(false);
            }
            // Clearing the button first keeps setShieldsOn from returning early on an unchanged
            // state, so the pool charges again from zero toward the level it held when power went.
            if (!poweredNow) {
                data.setCloakRestore(data.consoleCloak());
                if (data.consoleCloak()) {
                    TardisCloak.set(server, data, false, true);
                }
            } else if (data.cloakRestore()) {
                TardisCloak.set(server, data, true, true);
            }
            hull.powerSeen = data.consolePowerOn();
            changed = true;
        }
        // A dead hull cannot stay cloaked.
        if (isDead(data) && data.consoleCloak()) {
            TardisCloak.set(server, data, false, true);
            changed = true;
        }

        TardisCloak.maintainPortals(server, data, gameTime);
        changed |= tickRepair(server, data, gameTime);
        changed |= tickShields(data, gameTime);
        changed |= tickBrokenFlight(server, data, gameTime);

        // Low-health smoke, every 8 ticks or slower.
        if (isLowHealth(data)) {
            float strength = 1f;
            long interval = 8;
            if (hull.repairing) {
                // Falls back to REPAIR_MAX when no start time was recorded, so the division never
                // uses zero.
                long span = hull.repairStarted > 0 ? Math.max(1, hull.repairUntil - hull.repairStarted) : REPAIR_MAX;
                // Smoke fades as the repair runs its course.
                strength = Mth.clamp((float) (hull.repairUntil - gameTime) / span, 0f, 1f);
                // At half strength the smoke comes every 16 ticks. Near the end, the 0.05 floor
                // slows it to every 160.
                interval = Math.max(8, (long) (8f / Math.max(strength, 0.05f)));
            } else if (hull.flightDeathFire > 0) {
                // Mid-blowout: heavier smoke at each stage.
                strength = Mth.clamp(0.2f * hull.flightDeathFire, 0.2f, 0.8f);
            } else if (RealWorldFlight.isActive(server, data.id())) {
                // In real-world flight the smoke thickens as health falls
                // below the damaged mark.
                float h = Math.min(healthPercent(data), DAMAGED_PERCENT);
                // 40% or more gives 0.2, 20% gives 0.6 and 0% gives 1.
                strength = Mth.clamp(0.2f + 0.8f * (DAMAGED_PERCENT - h) / DAMAGED_PERCENT, 0.2f, 1f);
            }
            if (strength > 0.02f && gameTime % interval == 0) {
                smoke(server, data, strength);
                // Smoke inside too once the shields stop soaking hits.
                if (!shieldsUp(data)) {
                    cabinSmoke(server, data, strength);
                }
            }
        }

        // cabinLit limits this to one fire per death, until finishRepair clears it.
        if (isDead(data) && !hull.repairing && !hull.cabinLit) {
            // A death in real-world flight climbs the blowout ladder; otherwise
            // the cabin catches fire at once.
            if (hull.flightDeathFire > 0) {
                if (spreadDeathFire(server, data)) {
                    changed = true;
                }
            } else if (igniteInterior(server, data)) {
                changed = true;
            }
        }

        boolean realFlight = RealWorldFlight.isActive(server, data.id());
        boolean inFlight = data.flightState() == TardisData.FlightState.IN_FLIGHT || realFlight;
        if (isBroken(data) && !isDead(data) && !hull.repairing && inFlight) {
            // Flames come every 10 ticks and keep burning up to 40 ticks after the shell stops
            // being broken or airborne.
            hull.fireUntil = gameTime + 40; // 2s window, refreshed while broken and airborne
        }
        if (gameTime < hull.fireUntil && gameTime % 10 == 0) {
            fire(server, data);
        }

        return changed;
    }

    private static boolean tickRepair(MinecraftServer server, TardisData data, long gameTime) {
        HullState hull = data.hull();
        // Each branch below returns, so the gate moves at most one step a tick.
        if (hull.repairPrimed) {
            // Arm only while nobody is inside and every door is shut; anyone
            // coming in or a door opening disarms again.
            boolean clear = !TardisDoorwayApi.anyPlayerInsideInterior(server, data.id())
                    && !TardisApi.areAnyDoorsOpen(server, data.id());
            if (clear && !hull.repairArm) {
                hull.repairArm = true;
                // The gate must stay clear for REPAIR_ARM ticks. Any break drops repairArm, and
                // the wait starts over on the next clear tick.
                hull.repairDelay = gameTime + REPAIR_ARM;
                return true;
            }
            if (!clear && hull.repairArm) {
                hull.repairArm = false;
                return true;
            }
            if (hull.repairArm && gameTime >= hull.repairDelay) {
                // A hull that is no longer dead drops the primed repair.
                if (!isDead(data)) {
                    hull.repairPrimed = false;
                    hull.repairArm = false;
                    return true;
                }
                startRepair(server, data, gameTime);
                return true;
            }
        }
        if (hull.repairing && gameTime >= hull.repairUntil) {
            finishRepair(server, data);
            return true;
        }
        // Doors that open during a repair are shut again every tick.
        if (hull.repairing && TardisApi.areAnyDoorsOpen(server, data.id())) {
            TardisApi.closeAllDoorsInternal(server, data);
        }
        return false;
    }

    private static void startRepair(MinecraftServer server, TardisData data, long gameTime) {
        HullState hull = data.hull();
        TardisApi.closeAllDoorsInternal(server, data);
        TardisApi.setLocked(server, data.id(), true);
        // Repair time scales with missing health, between REPAIR_MIN and
        // REPAIR_MAX ticks.
        float deficit = (HEALTH_MAX - hull.health) / HEALTH_MAX;
        int length = Mth.clamp((int) (REPAIR_MAX * deficit), REPAIR_MIN, REPAIR_MAX);
        hull.repairUntil = gameTime + length;
        hull.repairStarted = gameTime;
        hull.repairing = true;
        hull.repairPrimed = false;
        hull.repairArm = false;
        tellInterior(server, data, Component.translatable("gallifreys_legacy.hull.repair.started", length / 20));
    }

    private static void finishRepair(MinecraftServer server, TardisData data) {
        HullState hull = data.hull();
        hull.repairing = false;
        hull.repairStarted = 0;
        hull.health = HEALTH_MAX;
        // The cabin fire goes out with the repair.
        hull.cabinLit = false;
        clearCabinFire(server, data);
        hull.cloisterQuiet = true;
        data.artron().clearDistress();
        // Leave at least enough artron to keep the lamps on, up to just under
        // the takeoff minimum; a repair never lowers it.
        double lampFloor = TardisConfig.ARTRON_POWERED_THRESHOLD.get();
        double takeoffFloor = TardisConfig.ARTRON_TAKEOFF_MINIMUM.get();
        // Example: lamp 10, takeoff 20 gives min(14, 19) = 14. Lamp 10, takeoff 12 gives 11. When
        // takeoff is at or below the lamp level, the result is the lamp level.
        double ceiling = Math.max(lampFloor,
                Math.min(lampFloor + 4d, Math.max(lampFloor, takeoffFloor - 1d)));
        // The test reads flyable() but raises main, and main is never lowered.
        if (data.artron().flyable() < ceiling) {
            data.artron().setMain(Math.max(data.artron().main(), ceiling));
        }
        // Power comes back on whatever powerBeforeRepair held. Only the cancel path reads that
        // field.
        data.setConsolePowerOn(true);
        TardisApi.setLocked(server, data.id(), false);
        play(server, data, "tardis/repair_finish", false);
        calmCabin(server, data);
        ServerPlayer owner = server.getPlayerList().getPlayer(data.owner());
        // An offline owner gets no message.
        if (owner != null) {
            owner.displayClientMessage(Component.translatable("gallifreys_legacy.hull.repair.done"), true);
        }
        sync(server, data);
        com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity.syncPoweredState(server, data);
    }

    /** Puts out every cabin fire block. */
    private static void clearCabinFire(MinecraftServer server, TardisData data) {
        ServerLevel interior = interiorLevel(server, data);
        BoundingBox bounds = interior == null ? null : cabinBox(interior, data);
        if (interior == null || bounds == null) {
            return;
        }
        net.minecraft.world.level.block.Block fire = com.garnelia.gallifreyslegacy.registry.ModBlocks.CABIN_FIRE.get();
        for (BlockPos pos : BlockPos.betweenClosed(bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX(), bounds.maxY(), bounds.maxZ())) {
            if (interior.getBlockState(pos).is(fire)) {
                // Flag 3 notifies neighbours and sends the change to clients.
                interior.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    /** Tells clients in the interior or exterior dimension to calm the cabin. */
    private static void calmCabin(MinecraftServer server, TardisData data) {
        net.minecraft.resources.ResourceKey<Level> cabin = data.interiorDimension();
        net.minecraft.resources.ResourceKey<Level> shell = data.exteriorDimension();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            net.minecraft.resources.ResourceKey<Level> where = player.level().dimension();
            // Reaches every player anywhere in either dimension, not only those near the shell.
            if ((cabin != null && where.equals(cabin)) || (shell != null && where.equals(shell))) {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                        new com.garnelia.gallifreyslegacy.network.CabinCalmPayload());
            }
        }
    }

    /**
     * Shield charging after switch-on, then regen once the shields have gone
     * REGEN_WAIT ticks without a hit.
     */
    private static boolean tickShields(TardisData data, long gameTime) {
        HullState hull = data.hull();
        // With the button off or the hull dead, the pool keeps its level but neither charges nor
        // regens.
        if (isDead(data) || !data.consoleShields()) {
            return false;
        }
        if (hull.charging) {
            float t = Mth.clamp((gameTime - hull.chargeStart) / (float) CHARGE_TICKS, 0f, 1f);
            // Climb until the recorded target is reached.
            float now = SHIELD_MAX * t;
            if (now < hull.chargeAim) {
                hull.shields = now;
                return true;
            }
            hull.shields = Math.min(SHIELD_MAX, hull.chargeAim);
            hull.charging = false;
            // Regen waits a full REGEN_WAIT after a charge ends.
            hull.lastHit = gameTime;
            return true;
        }
        if (gameTime < hull.lastHit + REGEN_WAIT) {
            return false;
        }
        if (hull.shields >= SHIELD_MAX) {
            return false;
        }
        if (gameTime < hull.regenAt) {
            return false;
        }
        hull.regenAt = gameTime + REGEN_GAP;
        // 24 every 15 ticks: from empty to full is 100 steps, 1500 ticks after the 200-tick wait.
        setShieldLevel(data, hull.shields + 24f, gameTime);
        return true;
    }

    private static boolean tickBrokenFlight(MinecraftServer server, TardisData data, long gameTime) {
        HullState hull = data.hull();
        // The real-world shell handles its own lurching in disturbRealWorld.
        if (RealWorldFlight.isActive(server, data.id())) {
            return false;
        }
        boolean shouldLurch = isBroken(data) && !isDead(data) && data.flightState() == TardisData.FlightState.IN_FLIGHT;
        if (shouldLurch && !hull.brokenFlight) {
            hull.brokenFlight = true;
            // A short grace before the first lurch.
            hull.nextLurch = gameTime + 40;
            play(server, data, "tardis/flight_broken_start", false);
            return true;
        }
        if (!shouldLurch && hull.brokenFlight) {
            hull.brokenFlight = false;
            play(server, data, "tardis/flight_broken_stop", false);
            return true;
        }
        if (shouldLurch && gameTime >= hull.nextLurch) {
            RandomSource random = server.overworld().getRandom();
            hull.nextLurch = gameTime + lurchGap(random);
            // Explosions at most once every 40 ticks.
            if (random.nextInt(5) == 0 && gameTime - hull.lastExplode >= 40) {
                hull.lastExplode = gameTime;
                play(server, data, "tardis/flight_turn_explosion", false);
                burst(server, data, ParticleTypes.EXPLOSION, 6);
            } else {
                play(server, data, "tardis/flight_turn", false);
                if (random.nextInt(3) != 0) {
                    sparks(server, data);
                }
            }
            return true;
        }
        return false;
    }

    private static void onDepleted(MinecraftServer server, TardisData data, long gameTime) {
        HullState hull = data.hull();
        setShieldLevel(data, 0f, gameTime);
        data.setConsoleShields(false);
        data.setConsolePowerOn(false);
        // All three artron stores are emptied on death.
        data.artron().setMain(0d);
        data.artron().setBuffer(0d);
        data.artron().setEmergency(0d);
        play(server, data, "tardis/crash_death", false);
        data.setAntiGrav(false);
        if (RealWorldFlight.isActive(server, data.id())) {
            // In real-world flight the shell burns out over the blowout ladder
            // instead of exploding at once.
            if (hull.flightDeathFire == 0) {
                hull.flightDeathFire = 1;
            }
        } else {
            explode(server, data);
            igniteInterior(server, data);
        }
        shake(server, data, 1f);
        // Real-world flight is cut down on both branches. In flight, the explosion waits for the
        // ladder.
        RealWorldFlight.cutDown(server, data);
        if (data.isFlying()) {
            data.setPendingHandbrake(true);
            data.setFlightTiming(gameTime - 400L, gameTime + 80L);
        }
        tellInterior(server, data, Component.translatable("gallifreys_legacy.hull.dead"));
    }

    private static void setHealth(TardisData data, float value) {
        data.hull().health = Mth.clamp(value, 0f, HEALTH_MAX);
    }

    private static void setShieldLevel(TardisData data, float value, long gameTime) {
        HullState hull = data.hull();
        value = Mth.clamp(value, 0f, SHIELD_MAX);
        // A drop of more than 0.01 counts as a hit. It restarts the REGEN_WAIT countdown and ends
        // any charge in progress, leaving the pool at the lower level. Raises never touch lastHit.
        if (hull.shields > value + 0.01f) {
            hull.lastHit = gameTime;
            hull.charging = false;
        }
        hull.shields = value;
    }

    /** A thud at the interior door. */
    private static void impact(MinecraftServer server, TardisData data) {
        ServerLevel interior = interiorLevel(server, data);
        BlockPos console = data.interiorDoorPos();
        if (interior == null || console == null) {
            return;
        }
        interior.playSound(null, console, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.6f, 0.8f);
    }

    private static void smoke(MinecraftServer server, TardisData data, float strength) {
        Anchor anchor = shellAnchor(server, data);
        if (anchor == null) {
            return;
        }
        // Smoke rising off the shell.
        puff(anchor.level(), anchor.x(), anchor.y() + 2.05d, anchor.z(),
                ParticleTypes.CAMPFIRE_COSY_SMOKE, Math.round(5f * strength), 0.45d, 0.80d, 0.45d, 0.015d);
        puff(anchor.level(), anchor.x(), anchor.y() + 1.60d, anchor.z(),
                ParticleTypes.LARGE_SMOKE, Math.round(2f * strength), 0.35d, 0.50d, 0.35d, 0.01d);
        if (isDead(data)) {
            // A dead hull vents flame too.
            puff(anchor.level(), anchor.x(), anchor.y() + 0.90d, anchor.z(),
                    ParticleTypes.FLAME, Math.round(16f * strength), 0.55d, 1.05d, 0.55d, 0.02d);
        }
    }

    /**
     * Smoke over the console, plus smoke and some flame in air cells next to
     * solid blocks around the cabin.
     */
    private static void cabinSmoke(MinecraftServer server, TardisData data, float strength) {
        ServerLevel interior = interiorLevel(server, data);
        if (interior == null) {
            return;
        }
        BlockPos console = data.consoleAnchor();
        if (console != null) {
            double cx = console.getX() + 0.5d;
            double cy = console.getY() + 1.05d;
            double cz = console.getZ() + 0.5d;
            puff(interior, cx, cy, cz, ParticleTypes.CAMPFIRE_COSY_SMOKE, Math.round(4f * strength), 0.55d, 0.45d, 0.55d, 0.012d);
            puff(interior, cx, cy, cz, ParticleTypes.LARGE_SMOKE, Math.round(2f * strength), 0.40d, 0.35d, 0.40d, 0.008d);
        }
        BoundingBox bounds = cabinBox(interior, data);
        if (bounds == null) {
            return;
        }
        int sx = bounds.maxX() - bounds.minX() + 1;
        int sy = bounds.maxY() - bounds.minY() + 1;
        int sz = bounds.maxZ() - bounds.minZ() + 1;
        if (sx <= 0 || sy <= 0 || sz <= 0) {
            return;
        }
        // A dead hull shows more flame.
        boolean dead = isDead(data);
        // At strength 1: 40 smoke, 240 attempts, and 8 flames, or 22 on a dead hull.
        int wantSmoke = Mth.clamp(Math.round(40f * strength), 10, 56);
        int wantFlame = dead ? Mth.clamp(Math.round(22f * strength), 8, 28)
                : Mth.clamp(Math.round(8f * strength), 2, 12);
        RandomSource random = interior.getRandom();
        int smoke = 0;
        int flame = 0;
        int attempts = Math.min(320, Math.max(wantSmoke * 6, 80));
        for (int i = 0; i < attempts && (smoke < wantSmoke || flame < wantFlame); i++) {
            BlockPos cell = new BlockPos(
                    bounds.minX() + random.nextInt(sx),
                    bounds.minY() + random.nextInt(sy),
                    bounds.minZ() + random.nextInt(sz));
            if (interior.getBlockState(cell).isAir() && besideSolid(interior, cell)) {
                double px = cell.getX() + 0.5d;
                double py = cell.getY() + 0.5d;
                double pz = cell.getZ() + 0.5d;
                if (smoke < wantSmoke) {
                    // Mostly campfire smoke, with some large and white smoke.
                    net.minecraft.core.particles.SimpleParticleType theSmoke =
                            random.nextInt(4) == 0 ? ParticleTypes.LARGE_SMOKE
                                    : (random.nextInt(3) == 0 ? ParticleTypes.WHITE_SMOKE
                                            : ParticleTypes.CAMPFIRE_COSY_SMOKE);
                    puff(interior, px, py, pz, theSmoke,
                            1, 0.12d, 0.18d, 0.12d, 0.01d);
                    smoke++;
                }
                // Flame in every cell on a dead hull, one in three otherwise.
                if (flame < wantFlame && (dead || random.nextInt(3) == 0)) {
                    puff(interior, px, py, pz, ParticleTypes.FLAME,
                            1, 0.08d, 0.12d, 0.08d, 0.012d);
                    flame++;
                }
            }
        }
    }

    /**
     * The blowout ladder for a death in real-world flight, counted by
     * flightDeathFire: three wear stages a second apart, then on the fourth
     * an explosion that leaves the cabin lit.
     */
    private static boolean spreadDeathFire(MinecraftServer server, TardisData data) {
        HullState hull = data.hull();
        long gameTime = server.overworld().getGameTime();
        // Stage 1 runs at once whatever the wear gate holds. Later stages wait 20 ticks each.
        if (hull.flightDeathFire > 1 && gameTime < hull.nextFlightWear) {
            return false;
        }
        int stage = hull.flightDeathFire;
        // Stages 1 to 3 show wear 0, 1 and 2. Stage 4 shows 2 again and explodes, 60 ticks after
        // the first.
        int wear = Mth.clamp(stage - 1, 0, 2);
        boolean climax = stage >= 4;
        DanceConsequences.showWear(server, data, wear);
        hull.nextFlightWear = gameTime + 20L;
        if (climax) {
            // Light some more fires before the blast.
            kindleRemaining(server, data, 16);
            explode(server, data);
            hull.cabinLit = true;
            // Resetting to 0 with cabinLit set keeps both the ladder and igniteInterior from
            // running again.
            hull.flightDeathFire = 0;
            return true;
        }
        hull.flightDeathFire = stage + 1;
        return true;
    }

    /**
     * Sets the cabin on fire once: cabin fire blocks on sturdy floors, up to
     * 90 of them.
     */
    private static boolean igniteInterior(MinecraftServer server, TardisData data) {
        if (data.hull().cabinLit) {
            return false; // already lit
        }
        ServerLevel interior = interiorLevel(server, data);
        BoundingBox bounds = interior == null ? null : cabinBox(interior, data);
        if (interior == null || bounds == null) {
            return false;
        }
        // Marked lit before any placement, so a cabin with no usable cells is not retried every
        // tick.
        data.hull().cabinLit = true;
        int sx = bounds.maxX() - bounds.minX() + 1;
        int sy = bounds.maxY() - bounds.minY() + 1;
        int sz = bounds.maxZ() - bounds.minZ() + 1;
        if (sx <= 0 || sy <= 0 || sz <= 0) {
            return true;
        }
        RandomSource random = interior.getRandom();
        int lit = 0;
        int cap = 90;
        long volume = (long) sx * sy * sz;
        if (volume > 120_000L) {
            // Large cabins are sampled at random instead of scanned.
            for (int i = 0; i < 8000 && lit < cap; i++) {
                BlockPos cell = new BlockPos(bounds.minX() + random.nextInt(sx),
                        bounds.minY() + random.nextInt(sy), bounds.minZ() + random.nextInt(sz));
                if (tryLight(interior, data, cell)) lit++;
            }
            return true;
        }
        // Otherwise scan every cell, trying about one in three.
        for (int y = bounds.minY(); y <= bounds.maxY() && lit < cap; y++) {
            for (int x = bounds.minX(); x <= bounds.maxX() && lit < cap; x++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ() && lit < cap; z++) {
                    if (random.nextInt(3) != 0) continue;
                    if (tryLight(interior, data, new BlockPos(x, y, z))) lit++;
                }
            }
        }
        return true;
    }

    /** Lights up to {@code want} more fires at random cells in the cabin. */
    private static void kindleRemaining(MinecraftServer server, TardisData data, int want) {
        ServerLevel interior = interiorLevel(server, data);
        BoundingBox bounds = interior == null ? null : cabinBox(interior, data);
        if (interior == null || bounds == null || want <= 0) {
            return;
        }
        int sx = bounds.maxX() - bounds.minX() + 1;
        int sy = bounds.maxY() - bounds.minY() + 1;
        int sz = bounds.maxZ() - bounds.minZ() + 1;
        if (sx <= 0 || sy <= 0 || sz <= 0) {
            return;
        }
        RandomSource random = interior.getRandom();
        int lit = 0;
        // Up to 12 tries per fire wanted, so fewer than want may be lit.
        for (int i = 0; i < want * 12 && lit < want; i++) {
            BlockPos cell = new BlockPos(bounds.minX() + random.nextInt(sx),
                    bounds.minY() + random.nextInt(sy), bounds.minZ() + random.nextInt(sz));
            if (tryLight(interior, data, cell)) lit++;
        }
    }

    /** Places cabin fire in an air cell over a sturdy floor, away from the doorway. */
    private static boolean tryLight(ServerLevel interior, TardisData data, BlockPos cell) {
        if (!interior.getBlockState(cell).isAir() || doorwayCell(data, cell)) {
            return false;
        }
        BlockPos below = cell.below();
        BlockState floor = interior.getBlockState(below);
        // Fire never sits on air or on any block holding fluid.
        if (floor.isAir() || !floor.getFluidState().isEmpty()) {
            return false;
        }
        // Never on ship pieces, and only on a full top face.
        if (TardisBlast.shipPiece(floor.getBlock())) {
            return false;
        }
        if (!floor.isFaceSturdy(interior, below, net.minecraft.core.Direction.UP)) {
            return false;
        }
        interior.setBlock(cell, com.garnelia.gallifreyslegacy.registry.ModBlocks.CABIN_FIRE.get()
                .defaultBlockState(), 3);
        return true;
    }

    /** The cells around the interior door stay clear of fire. */
    private static boolean doorwayCell(TardisData data, BlockPos cell) {
        BlockPos door = data.interiorDoorPos();
        if (door == null) {
            return false;
        }
        // A 3×3 column, three blocks tall from the door's own level.
        return Math.abs(cell.getX() - door.getX()) <= 1
                && Math.abs(cell.getZ() - door.getZ()) <= 1
                && cell.getY() >= door.getY() && cell.getY() <= door.getY() + 2;
    }

    private static boolean besideSolid(ServerLevel level, BlockPos cell) {
        for (Direction direction : Direction.values()) {
            BlockPos near = cell.relative(direction);
            BlockState state = level.getBlockState(near);
            // Fire blocks do not count as solid, so smoke and flame cluster on real surfaces.
            if (!state.isAir() && state.getFluidState().isEmpty() && !(state.getBlock() instanceof BaseFireBlock)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static BoundingBox cabinBox(ServerLevel interior, TardisData data) {
        // The schematic's own footprint is authoritative.
        BoundingBox schematic = TardisDimensionHelper.interiorSchematicBounds(interior, data);
        if (schematic != null) {
            return schematic;
        }
        // Otherwise a box of the configured interior radius around the console,
        // or the door when there is no console.
        BlockPos console = data.consoleAnchor();
        BlockPos door = data.interiorDoorPos();
        BlockPos anchor = console != null ? console : door;
        if (anchor == null) {
            return null;
        }
        // Example: with a radius of 10 and a console at (0, 64, 0), the box spans x and z from -10
        // to 10 and y from 60 to 72.
        int r = TardisConfig.INTERIOR_RADIUS.get();
        int minX = anchor.getX() - r;
        int minY = anchor.getY() - 4;
        int minZ = anchor.getZ() - r;
        int maxX = anchor.getX() + r;
        int maxY = anchor.getY() + 8;
        int maxZ = anchor.getZ() + r;
        // Widen to cover both the console and the door.
        if (console != null && door != null) {
            minX = Math.min(minX, Math.min(console.getX(), door.getX()) - 2);
            minY = Math.min(minY, Math.min(console.getY(), door.getY()) - 2);
            minZ = Math.min(minZ, Math.min(console.getZ(), door.getZ()) - 2);
            maxX = Math.max(maxX, Math.max(console.getX(), door.getX()) + 2);
            maxY = Math.max(maxY, Math.max(console.getY(), door.getY()) + 4);
            maxZ = Math.max(maxZ, Math.max(console.getZ(), door.getZ()) + 2);
        }
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    private static void puff(ServerLevel level, double x, double y, double z, net.minecraft.core.particles.SimpleParticleType type,
            int count, double dx, double dy, double dz, double speed) {
        // Small strengths round counts to zero. For example, 2 × 0.2 rounds to 0.
        if (count <= 0) {
            return;
        }
        level.sendParticles(type, x, y, z, count, dx, dy, dz, speed);
    }

    private static void fire(MinecraftServer server, TardisData data) {
        Anchor anchor = shellAnchor(server, data);
        if (anchor == null) {
            return;
        }
        int amount = 18;
        if (RealWorldFlight.isActive(server, data.id())) {
            // In real-world flight the flames grow as health falls below the
            // broken mark.
            float h = Math.min(healthPercent(data), BROKEN_PERCENT);
            // In real-world flight: 10% or more gives 6 flames, 5% gives 12 and 0% gives 18.
            // Otherwise it is always 18.
            float strength = Mth.clamp((BROKEN_PERCENT - h) / BROKEN_PERCENT, 0f, 1f);
            amount = Math.max(4, Math.round(Mth.lerp(strength, 6f, 18f)));
        }
        anchor.level().sendParticles(ParticleTypes.FLAME, anchor.x(), anchor.y() + 0.8d, anchor.z(),
                amount, 0.45d, 0.9d, 0.45d, 0.02d);
    }

    private static void sparks(MinecraftServer server, TardisData data) {
        Anchor anchor = shellAnchor(server, data);
        if (anchor == null) {
            return;
        }
        anchor.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, anchor.x(), anchor.y() + 0.2d, anchor.z(),
                14, 0.55d, 1.1d, 0.55d, 0.06d);
    }

    /** Where the shell is: the flying entity, or the placed exterior. */
    private record Anchor(ServerLevel level, double x, double y, double z) {
    }

    @Nullable
    private static Anchor shellAnchor(MinecraftServer server, TardisData data) {
        TardisPilotedExteriorEntity flying = RealWorldFlight.find(server, data.id());
        // A flying shell takes precedence over the stored exterior position.
        if (flying != null && flying.level() instanceof ServerLevel level) {
            return new Anchor(level, flying.getX(), flying.getY(), flying.getZ());
        }
        ServerLevel exterior = exteriorLevel(server, data);
        BlockPos pos = data.exteriorPos();
        if (exterior == null || pos == null) {
            return null;
        }
        // Centered on the block in x and z, at its bottom face in y.
        return new Anchor(exterior, pos.getX() + 0.5d, pos.getY(), pos.getZ() + 0.5d);
    }

    private static void burst(MinecraftServer server, TardisData data, net.minecraft.core.particles.SimpleParticleType particle, int count) {
        Anchor anchor = shellAnchor(server, data);
        if (anchor == null) {
            return;
        }
        anchor.level().sendParticles(particle, anchor.x(), anchor.y() + 1.2d, anchor.z(), count, 0.4d, 0.6d, 0.4d, 0.02d);
    }

    /** The spectacle, centered over the hull wherever it is. */
    private static void deathBurst(ServerLevel level, double x, double y, double z, boolean grounded) {
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, x, y, z, 1, 0d, 0d, 0d, 0d);
        level.sendParticles(ParticleTypes.EXPLOSION, x, y, z, grounded ? 12 : 6, 1.1d, 1.2d, 1.1d, 0d);
        level.sendParticles(ParticleTypes.FLAME, x, y, z, grounded ? 36 : 14, 0.7d, 1.1d, 0.7d, 0.06d);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y, z, grounded ? 28 : 12, 0.55d, 0.9d, 0.55d, 0.02d);
    }

    private static void explode(MinecraftServer server, TardisData data) {
        Anchor anchor = shellAnchor(server, data);
        if (anchor == null) {
            return;
        }
        deathBurst(anchor.level(), anchor.x(), anchor.y() + 1.3d, anchor.z(), true);
        // Real block damage around the shell.
        TardisBlast.blockBlast(anchor.level(), anchor.x(), anchor.y() + 1.0d, anchor.z(), 5.0f, true);
    }

    private static void shake(MinecraftServer server, TardisData data, float power) {
        BlockPos pos = data.exteriorPos();
        ResourceKey<Level> dim = data.exteriorDimension();
        if (pos == null || dim == null) {
            // Falls back to the interior door when the exterior position or dimension is unknown.
            pos = data.interiorDoorPos();
            dim = data.interiorDimension();
        }
        if (pos == null || dim == null) {
            return;
        }
        TardisImpactShakeEffects.onFlightCrash(server, data.id(), Vec3.atCenterOf(pos), dim, power);
    }

    /** The hull strike sound at the shell, at most once every 2 ticks. */
    private static void strike(MinecraftServer server, TardisData data, HullState hull, long gameTime,
            float delivered, boolean impact) {
        if (gameTime < hull.nextStrikeSound) {
            return;
        }
        hull.nextStrikeSound = gameTime + 2L;
        Anchor anchor = shellAnchor(server, data);
        if (anchor == null) {
            return;
        }
        // Louder for heavier hits.
        float volume = Mth.clamp(0.5f + delivered / 28f, 0.5f, 1f);
        float pitch = 0.94f + server.overworld().getRandom().nextFloat() * 0.10f;
        net.minecraft.sounds.SoundEvent event = net.minecraft.sounds.SoundEvent.createVariableRangeEvent(
                TardisMod.id(impact ? "tardis/hull_shot" : "tardis/hull_punch"));
        anchor.level().playSound(null, BlockPos.containing(anchor.x(), anchor.y(), anchor.z()),
                event, SoundSource.BLOCKS, volume, pitch);
    }

    private static void play(MinecraftServer server, TardisData data, String path, boolean interiorOnly) {
        play(server, data, path, interiorOnly, 1f, 1f);
    }

    private static void play(MinecraftServer server, TardisData data, String path, boolean interiorOnly,
            float volume, float pitch) {
        // The shorter forms always play in the cabin as well.
        play(server, data, path, interiorOnly, true, volume, pitch);
    }

    /**
     * Plays at the shell unless {@code interiorOnly}, and at the interior door
     * when {@code interiorOnly} or {@code cabin}.
     */
    private static void play(MinecraftServer server, TardisData data, String path, boolean interiorOnly,
            boolean cabin, float volume, float pitch) {
        net.minecraft.resources.ResourceLocation id = TardisMod.id(path);
        net.minecraft.sounds.SoundEvent event = net.minecraft.sounds.SoundEvent.createVariableRangeEvent(id);
        if (!interiorOnly) {
            Anchor anchor = shellAnchor(server, data);
            if (anchor != null) {
                anchor.level().playSound(null, BlockPos.containing(anchor.x(), anchor.y(), anchor.z()),
                        event, SoundSource.BLOCKS, volume, pitch);
            }
        }
        if (interiorOnly || cabin) {
            ServerLevel interior = interiorLevel(server, data);
            BlockPos door = data.interiorDoorPos();
            if (interior != null && door != null) {
                interior.playSound(null, door, event, SoundSource.BLOCKS, volume, pitch);
            }
        }
    }

    public static void sync(MinecraftServer server, TardisData data) {
        // The exterior sync is skipped too whenever the interior door is unknown.
        if (data.interiorDimension() == null || data.interiorDoorPos() == null) {
            return;
        }
        ServerLevel interior = server.getLevel(data.interiorDimension());
        if (interior == null) {
            return;
        }
        if (interior.getBlockEntity(data.interiorDoorPos()) instanceof TardisInteriorDoorBlockEntity door) {
            door.syncArtronNow(data);
        }
        ServerLevel exterior = exteriorLevel(server, data);
        BlockPos pos = data.exteriorPos();
        if (exterior != null && pos != null
                && exterior.getBlockEntity(pos) instanceof TardisExteriorBlockEntity shell) {
            shell.syncHull(data);
        }
    }

    private static void tellInterior(MinecraftServer server, TardisData data, Component message) {
        ServerLevel interior = interiorLevel(server, data);
        if (interior == null) {
            return;
        }
        for (ServerPlayer player : interior.players()) {
            player.displayClientMessage(message, true);
        }
    }

    private static void tell(ServerPlayer player, Component message) {
        player.displayClientMessage(message, true);
    }

    @Nullable
    private static ServerLevel exteriorLevel(MinecraftServer server, TardisData data) {
        if (data.exteriorDimension() == null) {
            return null;
        }
        return server.getLevel(data.exteriorDimension());
    }

    @Nullable
    private static ServerLevel interiorLevel(MinecraftServer server, TardisData data) {
        if (data.interiorDimension() == null) {
            return null;
        }
        return server.getLevel(data.interiorDimension());
    }
}
