/*
 * Holds the ship hull's mutable state as public fields and converts it to and from an NBT
 * compound. save writes a compact tag, and load starts from a fresh instance with field defaults,
 * reads each key back, then clamps health and shields. Some fields never reach the tag and return
 * to their declared defaults after a save and load: the strike sound and flight-wear clocks,
 * booted, powerSeen, skid, yank, explode and fire timers, tumbleSign, scrapeHeld and flashUntil.
 */
package com.garnelia.gallifreyslegacy.hull;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** The hull's persistent state: health, shields, repair clocks and a pending missed landing. */
public final class HullState {

    /**
     * Default and upper bound are both 600; load clamps a stored value into 0 to 600, but nothing
     * here clamps the field while it is held in memory.
     */
    public float health = 600.0F;

    // ---- Shields ----------------------------------------------------------------------------------
    /** Shield energy; clamped to 2400 on load. */
    public float shields = 2400.0F;
    /** Whether shields may recharge; on by default. */
    public boolean shieldsRestore = true;

    // ---- Overcharge -------------------------------------------------------------------------------
    public boolean charging;
    public float chargeAim;
    public long chargeStart;

    // ---- Damage clocks ----------------------------------------------------------------------------
    public long lastHit;
    public long nextStrikeSound;

    // ---- Flight wear ------------------------------------------------------------------------------
    public long nextFlightWear;
    public long lastFlightWear;
    public int flightWearStage;
    public long nextFlightHit;
    public int flightDeathFire;

    // ---- Regeneration & repair --------------------------------------------------------------------
    public long regenAt;
    public boolean repairPrimed;
    public boolean repairing;
    public boolean repairArm;
    public long repairDelay;
    public long repairUntil;
    public long repairStarted;

    // ---- Cloister Bell ----------------------------------------------------------------------------
    public boolean cloisterQuiet;
    /** Cabin light state; persisted. */
    public boolean cabinLit;

    // ---- Power & broken flight --------------------------------------------------------------------
    /** Power state remembered across a repair; defaults on. */
    public boolean powerBeforeRepair = true;
    public boolean booted;
    /**
     * Starts true and is not saved, so every loaded instance begins with it true.
     */
    public boolean powerSeen = true;
    public boolean brokenFlight;
    public long nextLurch;

    public long nextSkid;
    public long lastYank;
    public long lastExplode;
    public long fireUntil;
    /**
     * Starts at 1 and is not saved, so a loaded instance always has 1 here.
     */
    public int tumbleSign = 1;

    // ---- Missed landing queue ---------------------------------------------------------------------
    public boolean scrapeHeld;
    public boolean missPending;
    public ResourceKey<Level> missDim;
    public BlockPos missPos;
    /**
     * -1 when no missed landing is pending; written and read only together with missDim and
     * missPos.
     */
    public int missFacing = -1;
    public boolean missDiagonal;
    public boolean missExact;

    /** Client visual timer. Never serialized. */
    public long flashUntil;

    /**
     * Only health, shields, shieldsRestore and powerBeforeRepair are always written. Other fields are written only
     * when true or non-zero, because load reads an absent key back as false or 0.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putFloat("health", health);
        t.putFloat("shields", shields);
        t.putBoolean("shieldsRestore", shieldsRestore);
        if (charging) t.putBoolean("charging", true);
        if (chargeAim != 0) t.putFloat("chargeAim", chargeAim);
        if (chargeStart != 0) t.putLong("chargeStart", chargeStart);
        if (lastHit != 0) t.putLong("lastHit", lastHit);
        if (regenAt != 0) t.putLong("regenAt", regenAt);
        if (repairPrimed) t.putBoolean("repairPrimed", true);
        if (repairing) t.putBoolean("repairing", true);
        if (repairArm) t.putBoolean("repairArm", true);
        if (repairDelay != 0) t.putLong("repairDelay", repairDelay);
        if (repairUntil != 0) t.putLong("repairUntil", repairUntil);
        if (repairStarted != 0) t.putLong("repairStarted", repairStarted);
        if (cloisterQuiet) t.putBoolean("cloisterQuiet", true);
        if (cabinLit) t.putBoolean("cabinLit", true);
        t.putBoolean("powerBeforeRepair", powerBeforeRepair);
        if (brokenFlight) t.putBoolean("brokenFlight", true);
        if (nextLurch != 0) t.putLong("nextLurch", nextLurch);
        // The missed-landing group is written only when it is pending and both dimension and
        // position exist; otherwise no missPending key is written, and the reload reads it as not
        // pending.
        if (missPending && missDim != null && missPos != null) {
            t.putBoolean("missPending", true);
            // The dimension is stored as its namespaced id string and rebuilt on load as a key in
            // Registries.DIMENSION.
            t.putString("missDim", missDim.location().toString());
            // The position is packed into a single long and unpacked on load by BlockPos.of.
            t.putLong("missPos", missPos.asLong());
            t.putInt("missFacing", missFacing);
            if (missDiagonal) t.putBoolean("missDiagonal", true);
            if (missExact) t.putBoolean("missExact", true);
        }
        return t;
    }

    public static HullState load(CompoundTag t) {
        HullState s = new HullState();
        // A null or empty tag yields the plain defaults: health 600, shields 2400, shieldsRestore
        // and powerBeforeRepair true.
        if (t == null || t.isEmpty()) return s;
        if (t.contains("health")) s.health = t.getFloat("health");
        if (t.contains("shields")) s.shields = t.getFloat("shields");
        // An absent key must read as true to match the field default; getBoolean alone would
        // return false for a missing key.
        s.shieldsRestore = !t.contains("shieldsRestore") || t.getBoolean("shieldsRestore");
        s.charging = t.getBoolean("charging");
        s.chargeAim = t.getFloat("chargeAim");
        s.chargeStart = t.getLong("chargeStart");
        s.lastHit = t.getLong("lastHit");
        s.regenAt = t.getLong("regenAt");
        s.repairPrimed = t.getBoolean("repairPrimed");
        s.repairing = t.getBoolean("repairing");
        s.repairArm = t.getBoolean("repairArm");
        s.repairDelay = t.getLong("repairDelay");
        s.repairUntil = t.getLong("repairUntil");
        s.repairStarted = t.getLong("repairStarted");
        s.cloisterQuiet = t.getBoolean("cloisterQuiet");
        s.cabinLit = t.getBoolean("cabinLit");
        // The contains check keeps the true default when the key is absent, for the same reason as
        // shieldsRestore.
        if (t.contains("powerBeforeRepair")) s.powerBeforeRepair = t.getBoolean("powerBeforeRepair");
        s.brokenFlight = t.getBoolean("brokenFlight");
        s.nextLurch = t.getLong("nextLurch");
        // All three keys must be present. If the dimension string does not parse, the whole group
        // stays unset, so missPending is false and missFacing stays -1.
        if (t.getBoolean("missPending") && t.contains("missDim") && t.contains("missPos")) {
            ResourceLocation id = ResourceLocation.tryParse(t.getString("missDim"));
            if (id != null) {
                s.missPending = true;
                s.missDim = ResourceKey.create(Registries.DIMENSION, id);
                s.missPos = BlockPos.of(t.getLong("missPos"));
                s.missFacing = t.getInt("missFacing");
                s.missDiagonal = t.getBoolean("missDiagonal");
                s.missExact = t.getBoolean("missExact");
            }
        }
        // Clamping happens after every field is read. For example, a stored health of 750 becomes
        // 600 and a stored shields value of -5 becomes 0.
        s.health = clamp(s.health, 0, 600.0F);
        s.shields = clamp(s.shields, 0, 2400.0F);
        return s;
    }

    /**
     * Returns lo when v is below it, otherwise the smaller of v and hi. For example, clamp(3000,
     * 0, 2400) gives 2400.
     */
    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : Math.min(v, hi);
    }
}
