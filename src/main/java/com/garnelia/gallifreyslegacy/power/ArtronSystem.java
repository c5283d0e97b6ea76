/*
 * Holds a TARDIS's three Artron pools (main, buffer, emergency), its capacity level, the
 * capacities of installed capacitors, a per-flight budget, and the limp/brownout distress flags.
 * Each pool has its own ceiling: main comes from the capacity tier, buffer is the sum of installed
 * capacitor capacities, and emergency is a configured fraction of main's ceiling. Setters and take
 * methods go through clamp helpers, so the pools stay between zero and their ceilings. Changing
 * the capacity level or the capacitors moves those ceilings, which is why the methods that do so
 * re-clamp afterwards. save and load round-trip every field through NBT, with clamping applied
 * after loading.
 */
package com.garnelia.gallifreyslegacy.power;

import com.garnelia.gallifreyslegacy.config.TardisConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Tiered Artron energy: main cells, optional capacitors (added buffer), and emergency fraction of main max.
 * Flyable power = main + capacitor buffer; emergency is separate and only for whitelisted uses.
 */
public final class ArtronSystem {

    /**
     * Written under "version" by save.
     */
    public static final int NBT_VERSION = 2;

    /**
     * Kept within 0..mainMax() by clampMain.
     */
    private double main;
    /**
     * Kept within 0..bufferMax(), so it is always zero while no capacitor is installed.
     */
    private double buffer;
    /**
     * Kept within 0..emergencyMax() and not counted in flyable().
     */
    private double emergency;
    /**
     * Passed through ArtronCapacityTiers.clamp in the constructor, setCapacityLevel and load;
     * upgradeCapacityLevel only raises it by one while it is below maxTiers().
     */
    private int capacityLevel;
    /**
     * Stores only each capacitor's capacity, in install order; charge is pooled in buffer rather
     * than kept per slot, and slots are ejected last-in-first-out.
     */
    private final List<Double> capacitorSlots = new ArrayList<>();

    /**
     * The flight budget and the spend counted against it; spent only grows until beginFlightBudget
     * or clearFlightBudget resets it.
     */
    private double flightBudget;
    private double flightSpent;

    private boolean limp;
    private boolean brownout;
    /**
     * Counted down by tickBrownoutGrace and zeroed by clearDistress.
     */
    private int brownoutGraceTicks;

    /**
     * Starts at level 0 with main empty and emergency full; load starts from this and then
     * overwrites the fields.
     */
    public ArtronSystem() {
        this(0.0D, 0, true);
    }

    /**
     * capacityLevel must be set first, because clampMain and emergencyMax both read mainMax(),
     * which depends on it.
     */
    public ArtronSystem(double mainEnergy, int capacityLevel, boolean fillEmergency) {
        this.capacityLevel = ArtronCapacityTiers.clamp(capacityLevel);
        this.main = clampMain(mainEnergy);
        this.buffer = 0.0D;
        this.emergency = fillEmergency ? emergencyMax() : 0.0D;
    }

    public static ArtronSystem createDefault() {
        // Starts with 100 main, or with the level-0 ceiling if that is lower.
        double start = Math.min(100.0D, ArtronCapacityTiers.maxMain(0));
        return new ArtronSystem(start, 0, true);
    }

    /**
     * Maps a single fuel value onto main and a tier count onto the capacity level, with the
     * emergency pool full.
     */
    public static ArtronSystem fromLegacy(double fuel, int tiers) {
        ArtronSystem sys = new ArtronSystem(fuel, tiers, true);
        sys.main = sys.clampMain(fuel);
        sys.emergency = sys.emergencyMax();
        return sys;
    }

    public double main() {
        return main;
    }

    public double buffer() {
        return buffer;
    }

    public double emergency() {
        return emergency;
    }

    public int capacityLevel() {
        return capacityLevel;
    }

    public List<Double> capacitorSlots() {
        return Collections.unmodifiableList(capacitorSlots);
    }

    public double flightBudget() {
        return flightBudget;
    }

    public double flightSpent() {
        return flightSpent;
    }

    /**
     * Floors at zero, e.g. budget 50 with 60 spent gives 0.
     */
    public double flightRemaining() {
        return Math.max(0.0D, flightBudget - flightSpent);
    }

    public boolean limp() {
        return limp;
    }

    public boolean brownout() {
        return brownout;
    }

    public int brownoutGraceTicks() {
        return brownoutGraceTicks;
    }

    public double mainMax() {
        return ArtronCapacityTiers.maxMain(capacityLevel);
    }

    /**
     * Negative entries count as zero; with no slots the result is 0.
     */
    public double bufferMax() {
        double sum = 0.0D;
        for (double cap : capacitorSlots) {
            sum += Math.max(0.0D, cap);
        }
        return sum;
    }

    /**
     * For example, a mainMax of 1000 and a fraction of 0.1 give 100.
     */
    public double emergencyMax() {
        return mainMax() * TardisConfig.ARTRON_EMERGENCY_FRACTION.get();
    }

    public double flyable() {
        return main + buffer;
    }

    public double flyableMax() {
        return mainMax() + bufferMax();
    }

    /**
     * Lowering the level trims main and emergency to the new ceilings, and the trimmed energy is
     * discarded, e.g. main 800 under a new max of 500 becomes 500. Buffer is untouched because its
     * ceiling depends only on the capacitors.
     */
    public void setCapacityLevel(int level) {
        this.capacityLevel = ArtronCapacityTiers.clamp(level);
        this.main = clampMain(main);
        this.emergency = Math.min(emergency, emergencyMax());
    }

    /**
     * Returns false and changes nothing once the level is at or above maxTiers().
     */
    public boolean upgradeCapacityLevel() {
        if (capacityLevel >= ArtronCapacityTiers.maxTiers()) {
            return false;
        }
        capacityLevel++;
        main = clampMain(main);
        emergency = Math.min(emergency, emergencyMax());
        return true;
    }

    public void setMain(double amount) {
        this.main = clampMain(amount);
    }

    public void setBuffer(double amount) {
        this.buffer = clampBuffer(amount);
    }

    public void setEmergency(double amount) {
        this.emergency = Math.max(0.0D, Math.min(amount, emergencyMax()));
    }

    public void addMain(double delta) {
        setMain(main + delta);
    }

    public void addBuffer(double delta) {
        setBuffer(buffer + delta);
    }

    public void addEmergency(double delta) {
        setEmergency(emergency + delta);
    }

    /**
     * The request is clamped to 0..main, and the amount actually removed is returned, e.g. main 30
     * asked for 50 returns 30 and leaves 0; a negative request removes nothing.
     */
    public double takeMain(double amount) {
        double take = Math.min(Math.max(0.0D, amount), main);
        main = clampMain(main - take);
        return take;
    }

    public double takeBuffer(double amount) {
        double take = Math.min(Math.max(0.0D, amount), buffer);
        buffer = clampBuffer(buffer - take);
        return take;
    }

    public double takeEmergency(double amount) {
        double take = Math.min(Math.max(0.0D, amount), emergency);
        // Only a floor is needed here, since removal can't push the pool above its ceiling.
        emergency = Math.max(0.0D, emergency - take);
        return take;
    }

    public boolean canInstallCapacitor() {
        return capacitorSlots.size() < TardisConfig.ARTRON_MAX_CAPACITOR_SLOTS.get();
    }

    /**
     * The slot is added before the charge so that addBuffer clamps against the raised bufferMax.
     * Charge is clamped to 0..capacity, so with an empty buffer, installing capacity 200 with
     * charge 250 leaves buffer at 200.
     */
    public boolean installCapacitor(double cellCapacity, double cellCharge) {
        if (!canInstallCapacitor() || cellCapacity <= 0.0D) {
            return false;
        }
        capacitorSlots.add(cellCapacity);
        addBuffer(Math.max(0.0D, Math.min(cellCharge, cellCapacity)));
        return true;
    }

    /** @return [capacity, charge taken from the buffer], or null if no capacitor is installed */
    public double[] ejectLastCapacitor() {
        if (capacitorSlots.isEmpty()) {
            return null;
        }
        // The slot is removed before clamping so that clampBuffer sees the reduced ceiling. With
        // capacities 100 and 200 and buffer 250, ejecting takes 200 and leaves 50 under the new
        // max of 100.
        double cap = capacitorSlots.remove(capacitorSlots.size() - 1);
        double take = Math.min(cap, buffer);
        buffer = clampBuffer(buffer - take);
        return new double[] { cap, take };
    }

    public void beginFlightBudget(double budget) {
        this.flightBudget = Math.max(0.0D, budget);
        this.flightSpent = 0.0D;
    }

    /**
     * Never sets the budget below what is already spent, e.g. spent 40 and budget 30 gives 40, so
     * flightRemaining() stays at 0.
     */
    public void growFlightBudget(double budget) {
        this.flightBudget = Math.max(this.flightSpent, budget);
    }

    public void addFlightSpent(double amount) {
        // Negative amounts are ignored.
        this.flightSpent += Math.max(0.0D, amount);
    }

    public void clearFlightBudget() {
        this.flightBudget = 0.0D;
        this.flightSpent = 0.0D;
    }

    public void setLimp(boolean limp) {
        this.limp = limp;
    }

    public void setBrownout(boolean brownout) {
        this.brownout = brownout;
    }

    /**
     * Sets both flags and loads the countdown from config.
     */
    public void startBrownoutGrace() {
        this.brownout = true;
        this.limp = true;
        this.brownoutGraceTicks = TardisConfig.ARTRON_BROWNOUT_GRACE_TICKS.get();
    }

    /**
     * Stops at zero and leaves the flags set; only clearDistress resets them.
     */
    public void tickBrownoutGrace() {
        if (brownoutGraceTicks > 0) {
            brownoutGraceTicks--;
        }
    }

    public void clearDistress() {
        this.brownout = false;
        this.limp = false;
        this.brownoutGraceTicks = 0;
    }

    public void fillAll() {
        setMain(mainMax());
        setBuffer(bufferMax());
        setEmergency(emergencyMax());
    }

    private double clampMain(double v) {
        return Math.max(0.0D, Math.min(v, mainMax()));
    }

    private double clampBuffer(double v) {
        return Math.max(0.0D, Math.min(v, bufferMax()));
    }

    /**
     * Flight, distress and capacitor fields are written only when they are non-zero, true or
     * non-empty; CompoundTag getters return 0 or false for absent keys, so load restores the same
     * defaults.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("version", NBT_VERSION);
        tag.putDouble("main", main);
        tag.putDouble("buffer", buffer);
        tag.putDouble("emergency", emergency);
        tag.putInt("capacityLevel", capacityLevel);
        if (flightBudget > 0.0D) {
            tag.putDouble("flightBudget", flightBudget);
        }
        if (flightSpent > 0.0D) {
            tag.putDouble("flightSpent", flightSpent);
        }
        if (limp) {
            tag.putBoolean("limp", true);
        }
        if (brownout) {
            tag.putBoolean("brownout", true);
        }
        if (brownoutGraceTicks > 0) {
            tag.putInt("brownoutGrace", brownoutGraceTicks);
        }
        if (!capacitorSlots.isEmpty()) {
            ListTag list = new ListTag();
            for (double cap : capacitorSlots) {
                CompoundTag slot = new CompoundTag();
                slot.putDouble("capacity", cap);
                list.add(slot);
            }
            tag.put("capacitors", list);
        }
        return tag;
    }

    /**
     * Raw values are read first and clamped at the end, because clampBuffer needs the capacitor
     * list and clampMain and emergencyMax need the capacity level.
     */
    public static ArtronSystem load(CompoundTag tag) {
        ArtronSystem sys = new ArtronSystem();
        sys.capacityLevel = ArtronCapacityTiers.clamp(tag.getInt("capacityLevel"));
        sys.main = tag.getDouble("main");
        sys.buffer = tag.getDouble("buffer");
        sys.emergency = tag.getDouble("emergency");
        sys.flightBudget = tag.getDouble("flightBudget");
        sys.flightSpent = tag.getDouble("flightSpent");
        sys.limp = tag.getBoolean("limp");
        sys.brownout = tag.getBoolean("brownout");
        sys.brownoutGraceTicks = tag.getInt("brownoutGrace");
        // Entries are read as compounds, and negative capacities are stored as zero.
        if (tag.contains("capacitors", Tag.TAG_LIST)) {
            ListTag list = tag.getList("capacitors", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag slot = list.getCompound(i);
                sys.capacitorSlots.add(Math.max(0.0D, slot.getDouble("capacity")));
            }
        }
        sys.main = sys.clampMain(sys.main);
        sys.buffer = sys.clampBuffer(sys.buffer);
        sys.emergency = Math.max(0.0D, Math.min(sys.emergency, sys.emergencyMax()));
        return sys;
    }
}
