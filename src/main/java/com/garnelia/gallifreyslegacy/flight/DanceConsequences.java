/*
 * Turns a failed flight-dance stage into consequences applied to a TARDIS's stored data: artron
 * drain, shaking, console overheating, destination scatter or rotation, arrival delay, dropped
 * shields, anti-grav or cloak, and similar. apply clamps the stage to 0..2, finds the console
 * control for that step and runs the recipe's fail consequence, falling back to scatter. If the
 * TARDIS is still flying afterwards, it then runs a hull mishap. A mishap can add alarms, shake,
 * heat, interior particles, cabin fires and an exterior blast. tick must run every tick to keep
 * console overheating effects and the single tracked console fire in step with the thermo heat,
 * and extinguish removes that fire.
 */
package com.garnelia.gallifreyslegacy.flight;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.flight.DanceConsequence;
import com.garnelia.gallifreyslegacy.api.flight.TardisFlightApi;
import com.garnelia.gallifreyslegacy.api.tardis.Tardis;
import com.garnelia.gallifreyslegacy.api.tardis.internal.TardisSessions;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.chameleon.ChameleonCircuit;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.dimension.TardisDimensionHelper;
import com.garnelia.gallifreyslegacy.entity.TardisPilotedExteriorEntity;
import com.garnelia.gallifreyslegacy.hull.TardisBlast;
import com.garnelia.gallifreyslegacy.hull.TardisHull;
import com.garnelia.gallifreyslegacy.model.TardisRotation;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

public final class DanceConsequences {
    /**
     * Insertion-ordered registry from fail-type id to its handler, shared by every caller; the
     * static block fills the built-ins and register can replace any entry later.
     */
    private static final Map<ResourceLocation, Bound> CONSEQUENCES = new LinkedHashMap<>();

    private DanceConsequences() {
    }

    static {
        // Built-ins take TardisData directly, so unlike handlers given to register they run even
        // without a live session.
        registerBuiltin(TardisMod.id("artron_surcharge"), DanceConsequences::artron);
        registerBuiltin(TardisMod.id("shake"), DanceConsequences::shake);
        registerBuiltin(TardisMod.id("overheat"), DanceConsequences::overheat);
        registerBuiltin(TardisMod.id("scatter"), DanceConsequences::scatter);
        registerBuiltin(TardisMod.id("scatter_x"), DanceConsequences::scatterX);
        registerBuiltin(TardisMod.id("scatter_y"), DanceConsequences::scatterY);
        registerBuiltin(TardisMod.id("scatter_z"), DanceConsequences::scatterZ);
        registerBuiltin(TardisMod.id("spin"), DanceConsequences::spin);
        registerBuiltin(TardisMod.id("delay"), DanceConsequences::delay);
        registerBuiltin(TardisMod.id("limbo"), DanceConsequences::limbo);
        registerBuiltin(TardisMod.id("alarms"), DanceConsequences::alarms);
        registerBuiltin(TardisMod.id("shields_down"), DanceConsequences::shieldsDown);
        registerBuiltin(TardisMod.id("antigrav_drop"), DanceConsequences::antigravDrop);
        registerBuiltin(TardisMod.id("land_type"), DanceConsequences::landType);
        registerBuiltin(TardisMod.id("increment_slip"), DanceConsequences::incrementSlip);
        registerBuiltin(TardisMod.id("cloak_drop"), DanceConsequences::cloakDrop);
        registerBuiltin(TardisMod.id("power_draw"), DanceConsequences::powerDraw);
    }

    /**
     * Register or replace a consequence id. The live {@link Tardis} is
     * resolved from its session; nothing runs when no session is found.
     */
    public static void register(ResourceLocation id, DanceConsequence consequence) {
        // The session is looked up on each call, not at registration, so a consequence registered
        // early still reaches a TARDIS loaded later.
        CONSEQUENCES.put(id, (server, data, control, stage, amount) -> {
            Tardis tardis = TardisSessions.get(server, data.id()).orElse(null);
            if (tardis != null) consequence.apply(server, tardis, control, stage, amount);
        });
    }

    private static void registerBuiltin(ResourceLocation id, Bound consequence) {
        // putIfAbsent keeps whatever entry already holds the id instead of overwriting it.
        CONSEQUENCES.putIfAbsent(id, consequence);
    }

    /**
     * Internal handler form: raw data, the failed control's serialized name (possibly empty), the
     * stage already clamped to 0..2, and the recipe's fail amount.
     */
    @FunctionalInterface
    private interface Bound {
        void apply(MinecraftServer server, TardisData data, String control, int stage, double amount);
    }

    public static void apply(MinecraftServer server, TardisData data, FlightDanceRecipe recipe, int stage) {
        // Clamped so handlers only ever see 0, 1 or 2; a stage of 5 becomes 2 and -1 becomes 0.
        int level = Math.max(0, Math.min(2, stage));
        String control = controlAt(recipe, level);
        FlightDanceRecipe.DanceFail fail = recipe.fail();
        ResourceLocation type = fail == null ? null : fail.type();
        // With no fail entry the amount defaults to 16, so scatter at stage 2 spreads by 16 * 3 =
        // 48 blocks on x and z.
        double amount = fail == null ? 16.0D : fail.amount();
        Bound consequence = type == null ? null : CONSEQUENCES.get(type);
        // An unknown or missing fail type falls back to scatter, but still uses the fail's own
        // amount when one exists.
        if (consequence == null) {
            scatter(server, data, control, level, amount);
        } else {
            consequence.apply(server, data, control, level, amount);
        }
        // Checked after the consequence, because handlers only edit flight data and a landed
        // TARDIS takes no hull damage here; the mishap's result is ignored.
        if (data.isFlying()) {
            mishap(server, data, level, false);
        }
    }

    public static boolean catastrophe(MinecraftServer server, TardisData data) {
        // Always the worst stage plus terrain damage: 320 + 480 = 800 hull damage. Returns true
        // when the hull ends up dead.
        return mishap(server, data, 2, true);
    }

    /**
     * Blasts the landing site around the exterior when the shields are down.
     */
    public static void landingBlast(MinecraftServer server, TardisData data) {
        // Raised shields suppress the landing blast entirely.
        if (data == null || TardisHull.shieldsUp(data)) return;
        ServerLevel level = exteriorLevel(server, data);
        BlockPos at = data.exteriorPos();
        if (level == null || at == null) return;
        // A blast of power 3.4 slightly above the base of the block, plus a burst at scale 1.0,
        // which gives 8 particles of each main kind.
        TardisBlast.blockBlast(level, at.getX() + 0.5, at.getY() + 0.4, at.getZ() + 0.5, 3.4F, true);
        burst(level, at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5, 1.0F);
    }

    private static String controlAt(FlightDanceRecipe recipe, int stage) {
        if (recipe.steps().isEmpty()) {
            return "";
        }
        // Alignment recipes always report the first step's control; otherwise the step at the
        // stage index, capped at the last step. For example, two steps at stage 2 give index 1.
        int index = recipe.alignment() ? 0 : Math.min(recipe.steps().size() - 1, stage);
        ConsoleControlId control = recipe.steps().get(index).control();
        return control == null ? "" : control.getSerializedName();
    }

    /**
     * Console overheating, run every tick while heat or a thermo fire remains.
     * Any heat shows flames, lava, sparks and smoke at the console; heat 2 or
     * more adds explosions and lights a fire beside the console. Once the heat
     * is gone the fire is put out.
     */
    public static void tick(MinecraftServer server, TardisData data) {
        // Returns at once when there is neither heat nor a recorded fire, so a calm TARDIS costs
        // only this check.
        if (data.thermoHeat() <= 0 && !data.hasThermoFire()) return;
        ServerLevel level = interior(server, data);
        BlockPos console = data.consoleAnchor();
        // Without a loaded interior or console anchor no effects can be drawn, but a recorded fire
        // is still cleared once the heat is gone.
        if (level == null || console == null) {
            if (data.thermoHeat() <= 0) extinguish(server, data);
            return;
        }
        if (data.thermoHeat() <= 0) {
            extinguish(server, data);
            return;
        }
        long t = level.getGameTime();
        double cx = console.getX() + 0.5;
        double cy = console.getY() + 1.05;
        double cz = console.getZ() + 0.5;
        // Particles only every fourth game tick; the flame count grows with heat, so heat 3 gives
        // 5 flames.
        if (t % 4 == 0) {
            level.sendParticles(ParticleTypes.FLAME, cx, cy, cz, 2 + data.thermoHeat(), 0.35D, 0.12D, 0.35D, 0.01D);
            level.sendParticles(ParticleTypes.LAVA, cx, cy, cz, 1, 0.2D, 0.05D, 0.2D, 0.0D);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, cx, cy + 0.4D, cz, 4, 0.45D, 0.30D, 0.45D, 0.08D);
            level.sendParticles(ParticleTypes.SMOKE, cx, cy + 0.2D, cz, 3, 0.30D, 0.20D, 0.30D, 0.01D);
        }
        // An explosion particle every 40 ticks, only from heat 2 upward.
        if (data.thermoHeat() >= 2 && t % 40 == 0) {
            level.sendParticles(ParticleTypes.EXPLOSION, cx, cy, cz, 1, 0.15D, 0.10D, 0.15D, 0.0D);
        }
        // Only one console fire is tracked; its position is stored so extinguish can find it
        // again, and none is placed while one is recorded.
        if (data.thermoHeat() >= 2 && !data.hasThermoFire()) {
            BlockPos spot = airNear(level, console);
            if (spot != null) {
                level.setBlock(spot, Blocks.FIRE.defaultBlockState(), 3);
                data.setThermoFire(spot);
            }
        }
    }

    public static void extinguish(MinecraftServer server, TardisData data) {
        if (!data.hasThermoFire()) return;
        BlockPos flame = data.thermoFirePos();
        // The record is cleared first, so a missing interior still leaves no stale fire position.
        data.clearThermoFire();
        ServerLevel level = interior(server, data);
        // The block is removed only if it is still fire, so a block that replaced the flame is
        // left alone.
        if (level != null && level.getBlockState(flame).is(Blocks.FIRE)) {
            level.setBlock(flame, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /**
     * Visual wear with no hull damage; cabin fires wanted grow as 2 + 4 * stage, so stage 2 asks
     * for 10.
     */
    public static void showWear(MinecraftServer server, TardisData data, int stage) {
        int level = Mth.clamp(stage, 0, 2);
        roomBurst(server, data, level, false);
        kindle(server, data, 2 + 4 * level);
    }

    public static void showFlightScrape(MinecraftServer server, TardisData data, int stage) {
        int level = Mth.clamp(stage, 0, 2);
        roomBurst(server, data, level, false);
        // Stage 0 lights no fires; stage 2 asks for just 2.
        if (level > 0) kindle(server, data, level);
    }

    /** Damages the hull; returns true when the TARDIS is (or already was) dead. */
    private static boolean mishap(MinecraftServer server, TardisData data, int stage, boolean terrain) {
        // A dead hull short-circuits, so no further effects run on a destroyed TARDIS.
        if (TardisHull.isDead(data)) return true;
        int level = Mth.clamp(stage, 0, 2);
        float before = data.hull().health;
        boolean shields = TardisHull.shieldsUp(data);
        // Base hull damage per stage; terrain impacts add 480 on top, so a terrain hit at stage 0
        // deals 570.
        float hit = switch (level) {
            case 0 -> 90.0F;
            case 1 -> 180.0F;
            default -> 320.0F;
        };
        if (terrain) hit += 480.0F;
        TardisHull.damage(server, data, hit, TardisHull.Hit.INTERIOR, false);
        // Death during this hit returns before any effects are shown.
        if (TardisHull.isDead(data)) return true;
        // With shields up and health unchanged (within 0.01), the hit was absorbed and no alarms,
        // shake, heat, particles or fires follow.
        if (shields && data.hull().health >= before - 0.01F) return false;
        data.setConsoleAlarms(true);
        // Shake and heat are raised to at least stage + 1 and never lowered; heat of 2 or more
        // lets tick light the console fire.
        data.setDanceShake(Math.max(data.danceShake(), level + 1));
        data.setThermoHeat(Math.max(data.thermoHeat(), level + 1));
        roomBurst(server, data, level, terrain);
        kindle(server, data, terrain ? 16 : 2 + level * 4);
        // Shields are checked again after the hit. Only terrain impacts or stage 2 blast the
        // exterior, at 2.8 or 1.8 power.
        if ((terrain || level >= 2) && !TardisHull.shieldsUp(data)) {
            shellBlast(server, data, terrain ? 2.8F : 1.8F);
        }
        return false;
    }

    /**
     * Show a damaged hull from the inside: a burst at the console plus smoke,
     * flames and sparks on air blocks next to the interior's surfaces. Mishaps
     * use a larger burst than wear; no blocks are changed.
     */
    private static void roomBurst(MinecraftServer server, TardisData data, int level, boolean terrain) {
        ServerLevel interior = interior(server, data);
        if (interior == null) return;
        BlockPos console = data.consoleAnchor();
        if (console != null) {
            double cx = console.getX() + 0.5;
            double cy = console.getY() + 1.1;
            double cz = console.getZ() + 0.5;
            // Burst scale 0.7 + 0.25 * level: stage 2 gives 1.2, which rounds to 10 particles;
            // terrain uses 1.4.
            burst(interior, cx, cy, cz, terrain ? 1.4F : 0.7F + level * 0.25F);
            interior.playSound(null, console, SoundEvent.createVariableRangeEvent(
                    TardisMod.id("tardis/crash_explode")), SoundSource.BLOCKS, 0.80F, 0.90F + level * 0.05F);
        }
        BoundingBox box = TardisDimensionHelper.interiorSchematicBounds(interior, data);
        if (box == null && console != null) {
            // Without schematic bounds, a 17 by 8 by 17 box around the console is searched
            // instead.
            box = new BoundingBox(console.getX() - 8, console.getY() - 2, console.getZ() - 8,
                    console.getX() + 8, console.getY() + 5, console.getZ() + 8);
        }
        if (box == null) return;
        int spanX = box.maxX() - box.minX() + 1;
        int spanY = box.maxY() - box.minY() + 1;
        int spanZ = box.maxZ() - box.minZ() + 1;
        // Guards nextInt, which rejects a zero or negative bound.
        if (spanX <= 0 || spanY <= 0 || spanZ <= 0) return;
        var random = interior.getRandom();
        // Targets 14 + 8 * level spots (36 for terrain); attempts are capped at six times that so
        // a mostly solid interior cannot loop long.
        int want = terrain ? 36 : 14 + level * 8;
        int placed = 0;
        for (int attempts = 0; attempts < want * 6 && placed < want; attempts++) {
            BlockPos pos = new BlockPos(
                    box.minX() + random.nextInt(spanX),
                    box.minY() + random.nextInt(spanY),
                    box.minZ() + random.nextInt(spanZ));
            // Only air cells touching a real surface get particles, so the smoke hugs walls and
            // floors instead of floating mid-room.
            if (!interior.getBlockState(pos).isAir() || !besideBlock(interior, pos)) continue;
            double x = pos.getX() + 0.5;
            double y = pos.getY() + 0.5;
            double z = pos.getZ() + 0.5;
            var smoke = random.nextInt(3) == 0 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.CAMPFIRE_COSY_SMOKE;
            interior.sendParticles(smoke, x, y, z, 1, 0.12D, 0.16D, 0.12D, 0.01D);
            if (random.nextInt(2) == 0) {
                interior.sendParticles(ParticleTypes.FLAME, x, y, z, 1, 0.08D, 0.10D, 0.08D, 0.02D);
            }
            if (random.nextInt(3) == 0) {
                interior.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, z, 2, 0.15D, 0.15D, 0.15D, 0.12D);
            }
            placed++;
        }
        // Every room burst also shows a smaller puff at the exterior.
        shellPuff(server, data, level, terrain);
    }

    /**
     * Light up to {@code want} cabin fire blocks at random spots in the
     * interior. Fire is placed only on a sturdy floor, away from the doorway
     * and never on ship pieces.
     */
    private static void kindle(MinecraftServer server, TardisData data, int want) {
        ServerLevel interior = interior(server, data);
        if (interior == null || want <= 0) return;
        BoundingBox box = TardisDimensionHelper.interiorSchematicBounds(interior, data);
        BlockPos console = data.consoleAnchor();
        if (box == null && console != null) {
            box = new BoundingBox(console.getX() - 8, console.getY() - 2, console.getZ() - 8,
                    console.getX() + 8, console.getY() + 5, console.getZ() + 8);
        }
        if (box == null) return;
        int spanX = box.maxX() - box.minX() + 1;
        int spanY = box.maxY() - box.minY() + 1;
        int spanZ = box.maxZ() - box.minZ() + 1;
        if (spanX <= 0 || spanY <= 0 || spanZ <= 0) return;
        var random = interior.getRandom();
        int placed = 0;
        // Attempts are capped at twelve times the wanted count; fewer fires than asked are placed
        // when suitable floor is scarce.
        for (int attempts = 0; attempts < want * 12 && placed < want; attempts++) {
            BlockPos pos = new BlockPos(
                    box.minX() + random.nextInt(spanX),
                    box.minY() + random.nextInt(spanY),
                    box.minZ() + random.nextInt(spanZ));
            if (lightCabin(interior, data, pos)) placed++;
        }
    }

    private static boolean lightCabin(ServerLevel interior, TardisData data, BlockPos pos) {
        // The target cell must be air and outside the doorway zone, so fire never blocks the way
        // out.
        if (!interior.getBlockState(pos).isAir() || doorway(data, pos)) return false;
        BlockPos support = pos.below();
        BlockState base = interior.getBlockState(support);
        // A waterlogged or fluid-holding floor is rejected as well as air.
        if (base.isAir() || !base.getFluidState().isEmpty()) return false;
        // Never light fire on top of ship pieces.
        if (TardisBlast.shipPiece(base.getBlock())) return false;
        // The floor's top face must be sturdy for the fire to sit on it.
        if (!base.isFaceSturdy(interior, support, Direction.UP)) return false;
        interior.setBlock(pos, ModBlocks.CABIN_FIRE.get().defaultBlockState(), 3);
        return true;
    }

    private static boolean doorway(TardisData data, BlockPos pos) {
        BlockPos door = data.interiorDoorPos();
        if (door == null) return false;
        // The zone is a 3 by 3 column from the door's own y up to two blocks above it.
        return Math.abs(pos.getX() - door.getX()) <= 1
                && Math.abs(pos.getZ() - door.getZ()) <= 1
                && pos.getY() >= door.getY()
                && pos.getY() <= door.getY() + 2;
    }

    private static boolean besideBlock(ServerLevel level, BlockPos pos) {
        // All six directions count, so ceilings and walls qualify as well as floors.
        for (Direction direction : Direction.values()) {
            BlockState neighbor = level.getBlockState(pos.relative(direction));
            // Only a solid, dry neighbour that is not fire counts as a surface.
            if (!neighbor.isAir()
                    && neighbor.getFluidState().isEmpty()
                    && !(neighbor.getBlock() instanceof BaseFireBlock)) return true;
        }
        return false;
    }

    /**
     * A particle burst at the exterior: at the piloted shell entity when one is
     * flying, otherwise at the stored exterior position.
     */
    private static void shellPuff(MinecraftServer server, TardisData data, int level, boolean terrain) {
        TardisPilotedExteriorEntity flight = RealWorldFlight.find(server, data.id());
        // A flying shell entity takes priority over the stored exterior position, whose block may
        // be absent while in flight.
        if (flight != null && flight.level() instanceof ServerLevel flightLevel) {
            // Scale 0.55 + 0.20 * level, so stage 2 gives 0.95 and about 8 particles; terrain uses
            // 1.2.
            burst(flightLevel, flight.getX(), flight.getY() + 1.0D, flight.getZ(), terrain ? 1.2F : 0.55F + level * 0.20F);
            return;
        }
        ServerLevel outside = exteriorLevel(server, data);
        BlockPos shell = data.exteriorPos();
        if (outside == null || shell == null) return;
        burst(outside, shell.getX() + 0.5, shell.getY() + 1.0, shell.getZ() + 0.5, terrain ? 1.2F : 0.55F + level * 0.20F);
    }

    /**
     * A block-breaking blast at the exterior: at the piloted shell entity when
     * one is flying, otherwise at the stored exterior position, but only if an
     * exterior block is actually there.
     */
    private static void shellBlast(MinecraftServer server, TardisData data, float power) {
        TardisPilotedExteriorEntity flight = RealWorldFlight.find(server, data.id());
        if (flight != null && flight.level() instanceof ServerLevel flightLevel) {
            // The flying path blasts the entity's spot with no block check.
            TardisBlast.blockBlast(flightLevel, flight.getX(), flight.getY() + 0.4D, flight.getZ(), power, true);
            return;
        }
        ServerLevel outside = exteriorLevel(server, data);
        BlockPos shell = data.exteriorPos();
        if (outside == null || shell == null) return;
        if (outside.getBlockState(shell).getBlock() instanceof TardisExteriorBlock) {
            TardisBlast.blockBlast(outside, shell.getX() + 0.5, shell.getY() + 0.4D, shell.getZ() + 0.5, power, true);
        }
    }

    /** @param scale particle amount multiplier; 1.0 gives the base count of 8. */
    private static void burst(ServerLevel level, double x, double y, double z, float scale) {
        // n = round(8 * scale), at least 1; scale 0.7 gives 6, so 1 explosion (6 / 4) and 2 lava
        // particles (6 / 3).
        int n = Math.max(1, Math.round(8 * scale));
        level.sendParticles(ParticleTypes.EXPLOSION, x, y, z, Math.max(1, n / 4), 0.4D, 0.35D, 0.4D, 0.0D);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y, z, n, 0.45D, 0.40D, 0.45D, 0.02D);
        level.sendParticles(ParticleTypes.FLAME, x, y, z, n, 0.40D, 0.45D, 0.40D, 0.04D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, z, n, 0.5D, 0.4D, 0.5D, 0.15D);
        level.sendParticles(ParticleTypes.LAVA, x, y, z, Math.max(1, n / 3), 0.3D, 0.2D, 0.3D, 0.0D);
    }

    private static @Nullable ServerLevel exteriorLevel(MinecraftServer server, TardisData data) {
        ResourceKey<Level> dim = data.exteriorDimension();
        return dim == null ? null : server.getLevel(dim);
    }

    private static void artron(MinecraftServer server, TardisData data, String control, int stage, double amount) {
        // The drain fraction is capped at 0.5, and a non-positive amount uses that cap; amount 16
        // therefore gives 0.5.
        double maxDrain = amount <= 0.0D ? 0.5D : Math.min(0.5D, amount);
        // Stage 0 takes 30%, stage 1 60%, stage 2 the whole cap; with cap 0.5, stage 1 applies
        // 0.3.
        double percent = switch (stage) {
            case 0 -> maxDrain * 0.30D;
            case 1 -> maxDrain * 0.60D;
            default -> maxDrain;
        };
        data.applyWibblyFraction(percent);
    }

    private static void shake(MinecraftServer server, TardisData data, String control, int stage, double amount) {
        // Shake only rises to stage + 1 and never falls.
        data.setDanceShake(Math.max(data.danceShake(), stage + 1));
    }

    private static void overheat(MinecraftServer server, TardisData data, String control, int stage, double amount) {
        data.setThermoHeat(Math.max(data.thermoHeat(), stage + 1));
        // Runs tick straight away so the heat effects start on this tick rather than the next.
        tick(server, data);
    }

    private static void scatter(MinecraftServer server, TardisData data, String control, int stage, double amount) {
        // nudge takes spans in x, z, y order, so this spreads on x and z only.
        nudge(server, data, span(amount, 16, stage), span(amount, 16, stage), 0);
    }

    private static void scatterX(MinecraftServer server, TardisData data, String control, int stage, double amount) {
        nudge(server, data, span(amount, 16, stage), 0, 0);
    }

    private static void scatterY(MinecraftServer server, TardisData data, String control, int stage, double amount) {
        // The third argument is the y span, default 12.
        nudge(server, data, 0, 0, span(amount, 12, stage));
    }

    private static void scatterZ(MinecraftServer server, TardisData data, String control, int stage, double amount) {
        // The second argument is the z span.
        nudge(server, data, 0, span(amount, 16, stage), 0);
    }

    private static void spin(MinecraftServer server, TardisData data, String control, int stage, double amount) {
        // Nothing to turn without a destination.
        if (data.destinationPos() == null) {
            return;
        }
        // The cast applies to the rounded amount before multiplying: amount 2.4 at stage 1 rounds
        // to 2, giving 4 turns.
        int turns = Math.max(1, (int) Math.round(amount <= 0.0D ? 1.0D : amount) * (stage + 1));
        // Facing is one of eight segments including diagonals; an unset (negative) facing counts
        // as north.
        int segment = TardisRotation.segmentOf(data.destinationFacing() >= 0 ? Direction.from2DDataValue(data.destinationFacing()) : Direction.NORTH, data.destinationDiagonal());
        // floorMod wraps the segment into 0..7 however many turns are added.
        segment = Math.floorMod(segment + turns, 8);
        Direction facing = TardisRotation.facingOf(segment);
        data.setPilotDestination(data.destinationDimension(), data.destinationPos(), facing.get2DDataValue(), TardisRotation.diagonalOf(segment), data.destinationPerpStep(), data.destinationDepthStep());
    }

    private static void delay(MinecraftServer server, TardisData data, String control, int stage, double amount) {
        // The extra ticks are round(amount) * (stage + 1), at least 20; amount 0 at stage 0 gives
        // 80. Only the arrival moves, not the departure.
        long extra = Math.max(20L, Math.round(amount <= 0.0D ? 80.0D : amount) * (stage + 1L));
        data.setFlightTiming(data.flightDeparture(), data.flightArrival() + extra);
    }

    private static void limbo(MinecraftServer server, TardisData data, String control, int stage, double amount) {
        // Limbo defaults to a 200-tick delay and sets the limbo flag only while actually in
        // flight.
        delay(server, data, control, stage, amount <= 0.0D ? 200.0D : amount);
        if (data.flightState() == TardisData.FlightState.IN_FLIGHT) {
            data.setVortexLimbo(true);
        }
    }

    private static void alarms(MinecraftServer server, TardisData data, String control, int stage, double amount) {
        data.setConsoleAlarms(true);
        // Alarms come with an 80-tick default delay.
        delay(server, data, control, stage, amount <= 0.0D ? 80.0D : amount);
    }

    private static void shieldsDown(MinecraftServer server, TardisData data, String control, int stage, double amount) {
        TardisHull.setShieldsOn(server, data, false);
        // Shields drop with a 40-tick default delay.
        delay(server, data, control, stage, amount <= 0.0D ? 40.0D : amount);
    }

    private static void antigravDrop(MinecraftServer server, TardisData data, String control, int stage, double amount) {
        TardisFlightApi.setAntiGrav(server, data.id(), false);
        // A vertical scatter, default 8 per stage.
        scatterY(server, data, control, stage, amount <= 0.0D ? 8.0D : amount);
    }

    private static void landType(MinecraftServer server, TardisData data, String control, int stage, double amount) {
        // Toggles between 0 and 1; any other stored value becomes 1 only if it was 0, otherwise 0.
        data.setConsoleLandType(data.consoleLandType() == 0 ? 1 : 0);
        scatterY(server, data, control, stage, amount <= 0.0D ? 16.0D : amount);
    }

    private static void incrementSlip(MinecraftServer server, TardisData data, String control, int stage, double amount) {
        // The console increment ladder; an increment not in it is treated as the first step, 1.
        int[] steps = {1, 10, 100, 1000, 10000};
        int index = 0;
        for (int i = 0; i < steps.length; i++) {
            if (steps[i] == data.consoleIncrement()) {
                index = i;
                break;
            }
        }
        // Climbs stage + 1 rungs, capped at the top; increment 10 at stage 1 moves to 1000.
        int next = Math.min(steps.length - 1, index + stage + 1);
        data.setConsoleIncrement(steps[next]);
        // When no amount is given, the new increment is the scatter base, so 1000 at stage 1
        // spreads 2000 blocks.
        scatter(server, data, control, stage, amount <= 0.0D ? data.consoleIncrement() : amount);
    }

    private static void cloakDrop(MinecraftServer server, TardisData data, String control, int stage, double amount) {
        ChameleonCircuit.disengage(server, data.id());
        // Cloak drop scatters with a default of 12 per stage.
        scatter(server, data, control, stage, amount <= 0.0D ? 12.0D : amount);
    }

    private static void powerDraw(MinecraftServer server, TardisData data, String control, int stage, double amount) {
        double drain = amount <= 0.0D ? 8.0D : amount;
        // Draws drain * (stage + 1) artron, then applies the full 0.5 cap of wibbly drain through
        // artron.
        data.consumeArtronUpTo(drain * (stage + 1));
        artron(server, data, control, stage, 0.5D);
    }

    private static int span(double amount, int fallback, int stage) {
        // A non-positive amount uses the fallback; tiny positive amounts round up to 1. Amount 0
        // with fallback 16 at stage 2 gives 48.
        int base = amount <= 0.0D ? fallback : Math.max(1, (int) Math.round(amount));
        return base * (stage + 1);
    }

    private static void nudge(MinecraftServer server, TardisData data, int xSpan, int zSpan, int ySpan) {
        // Scatter needs both a destination dimension and position; otherwise nothing moves.
        if (data.destinationDimension() == null || data.destinationPos() == null) {
            return;
        }
        var random = server.overworld().getRandom();
        int x = offset(random, xSpan);
        int z = offset(random, zSpan);
        int y = offset(random, ySpan);
        // If every random offset came out zero, the first axis with a span, in x, z, y order, is
        // pushed by its full span, so the destination always moves; with all spans zero, y rises
        // by 1.
        if (x == 0 && z == 0 && y == 0) {
            if (xSpan > 0) {
                x = xSpan;
            } else if (zSpan > 0) {
                z = zSpan;
            } else {
                y = Math.max(1, ySpan);
            }
        }
        BlockPos destination = data.destinationPos().offset(x, y, z);
        ServerLevel target = server.getLevel(data.destinationDimension());
        if (target != null) {
            // Only y is clamped to the target's build range, and only when that level is loaded; x
            // and z are not limited.
            int min = target.getMinBuildHeight();
            int max = target.getMaxBuildHeight() - 1;
            destination = new BlockPos(destination.getX(), Math.max(min, Math.min(max, destination.getY())), destination.getZ());
        }
        data.setPilotDestination(data.destinationDimension(), destination, data.destinationFacing(), data.destinationDiagonal(), data.destinationPerpStep(), data.destinationDepthStep());
    }

    private static int offset(RandomSource random, int span) {
        if (span <= 0) {
            return 0;
        }
        // Uniform over -span..span inclusive: span 3 draws nextInt(7) - 3.
        return random.nextInt(span * 2 + 1) - span;
    }

    private static @Nullable ServerLevel interior(MinecraftServer server, TardisData data) {
        ResourceKey<Level> dim = data.interiorDimension();
        // Null when no interior dimension is stored or that level is not loaded.
        return dim == null ? null : server.getLevel(dim);
    }

    /** A free block above the console anchor, or beside that spot. */
    private static @Nullable BlockPos airNear(ServerLevel level, BlockPos anchor) {
        // The spot above the anchor is tried first, then its north, south, east and west
        // neighbours in that order.
        BlockPos[] candidates = {
                anchor.above(), anchor.above().north(), anchor.above().south(),
                anchor.above().east(), anchor.above().west()
        };
        for (BlockPos candidate : candidates) {
            if (level.getBlockState(candidate).isAir()) {
                return candidate;
            }
        }
        // Null when all five are occupied, in which case tick lights no console fire.
        return null;
    }
}
