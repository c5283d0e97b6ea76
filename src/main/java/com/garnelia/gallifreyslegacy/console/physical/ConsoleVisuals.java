package com.garnelia.gallifreyslegacy.console.physical;

import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.flight.FlightDanceEngine;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/**
 * The visual effect state of the console. The server captures it from
 * {@link TardisData} ({@link #capture}) and it is written to and read from NBT.
 *
 * <p>It is effect-only: it holds what the renderer shows (rotor state, toggle
 * positions, detents, Dance markers) plus the current pulse/flicker of a
 * single control.
 */
public final class ConsoleVisuals {

    private boolean flying;
    private boolean powered = true;
    private int highlight = -1;            // reset to -1 on capture; highlighted() reads danceMarked
    private long danceHi;                  // the current Dance controls, as a bitmask
    private long toggles = DEFAULT_TOGGLES; // resting toggle on/off, as a bitmask (bit = ordinal)
    private int throttle = 1;              // clamped to 1..4 for the detent clip
    private int increment = 10;            // server increment, mapped to a detent notch
    private int landType;                  // server land type, mapped to a detent (mod 4)
    private int pulse = -1;                // control currently flicking (ordinal), else -1
    private boolean pulseRight;            // flicked right (analog +) vs left (-)
    private boolean pulseLatch;            // latched pulse: holds the flicked state
    private long pulseUntil;

    /** Length of a flicker in ticks. */
    public static final long FLICK_TICKS = 8;

    /** Pull the current visual-effect state from server data. */
    public void capture(ServerLevel level, TardisData data, long now) {
        boolean f = data.isFlying(), p = data.consolePowerOn();
        int thr = data.spaceTimeThrottle(), inc = data.consoleIncrement(), land = data.consoleLandType();
        long hi = 0L;
        for (ConsoleControlId c : FlightDanceEngine.currentControls(data)) {
            // Shifts by 64 or more would wrap in Java, so only controls with ordinals 0..63 can be
            // Dance-marked; danceMarked applies the same bound.
            if (c.ordinal() < Long.SIZE) hi |= 1L << c.ordinal();
        }
        int newHi = -1;
        long newToggles = 0L;
        for (ConsoleControlId c : ConsoleControlId.values()) {
            // Toggle bits use ordinals 0..62 only, the same bound as at 195 and 237. Change all
            // three together or stored and rendered toggles will disagree.
            if (ConsoleControlSounds.kind(c) == ConsoleControlSounds.Kind.TOGGLE
                    && c.ordinal() < Long.SIZE - 1
                    && ConsoleControlSounds.toggleOn(level, data, c)) {
                newToggles |= 1L << c.ordinal();
            }
        }

        flying = f;
        powered = p;
        highlight = newHi;
        danceHi = hi;
        toggles = newToggles;
        throttle = thr;
        increment = inc;
        landType = land;

        // Close the pulse only once it has played out.
        if (now >= pulseUntil) {
            pulse = -1;
            pulseLatch = false;
        }
    }

    /** A bounced-back flicker that snaps back to the rest state. */
    public void pulse(ConsoleControlId control, boolean right, long until) {
        pulse = control.ordinal();
        pulseRight = right;
        pulseLatch = false;
        pulseUntil = until;
    }

    /** A latched flicker that holds the flicked state until it ends. */
    public void acknowledge(ConsoleControlId control, boolean right, long until) {
        pulse = control.ordinal();
        pulseRight = right;
        pulseLatch = true;
        pulseUntil = until;
    }

    // --- Content hash ---------------------------------------------------------------

    public int hash() {
        int h = flying ? 1 : 0;
        h = h * 31 + (powered ? 1 : 0);
        h = h * 31 + highlight;
        h = h * 31 + Long.hashCode(danceHi);
        h = h * 31 + Long.hashCode(toggles);
        h = h * 31 + throttle;
        h = h * 31 + increment;
        h = h * 31 + landType;
        h = h * 31 + pulse;
        h = h * 31 + (pulseRight ? 1 : 0);
        h = h * 31 + (pulseLatch ? 1 : 0);
        // pulseUntil is included so that re-pulsing the same control with a new end tick still
        // changes the hash.
        h = h * 31 + Long.hashCode(pulseUntil);
        return h;
    }

    // --- NBT ---------------------------------------------------------------------

    public void write(CompoundTag tag) {
        tag.putBoolean("VisFly", flying);
        tag.putBoolean("VisPower", powered);
        tag.putInt("VisHi", highlight);
        tag.putLong("VisDance", danceHi);
        tag.putLong("VisBits", toggles);
        tag.putInt("VisThr", throttle);
        tag.putInt("VisInc", increment);
        tag.putInt("VisLand", landType);
        tag.putInt("VisPulse", pulse);
        tag.putBoolean("VisPulseRight", pulseRight);
        tag.putBoolean("VisPulseLatch", pulseLatch);
        tag.putLong("VisPulseUntil", pulseUntil);
    }

    public void read(CompoundTag tag) {
        // With no VisBits the fields keep their current values, which are the constructor defaults
        // on a fresh instance.
        if (!tag.contains("VisBits")) return; // no visual snapshot stored yet
        flying = tag.getBoolean("VisFly");
        powered = tag.getBoolean("VisPower");
        highlight = tag.getInt("VisHi");
        // VisDance is optional. When it is absent, no control is Dance-marked.
        danceHi = tag.contains("VisDance") ? tag.getLong("VisDance") : 0L;
        toggles = tag.getLong("VisBits");
        throttle = tag.getInt("VisThr");
        increment = tag.getInt("VisInc");
        landType = tag.getInt("VisLand");
        pulse = tag.getInt("VisPulse");
        pulseRight = tag.getBoolean("VisPulseRight");
        pulseLatch = tag.getBoolean("VisPulseLatch");
        pulseUntil = tag.getLong("VisPulseUntil");
    }

    // --- Getters -------------------------------------------------------------------

    public boolean flying() { return flying; }
    public boolean powered() { return powered; }

    /** True when this control is in the current Dance set. */
    public boolean danceMarked(ConsoleControlId control) {
        return control.ordinal() < Long.SIZE && (danceHi & (1L << control.ordinal())) != 0L;
    }
    /** Same as {@link #danceMarked}. */
    public boolean highlighted(ConsoleControlId control) {
        return danceMarked(control);
    }

    /** True while {@code control} is mid-flicker. */
    public boolean flicking(ConsoleControlId control, long now) {
        return pulse == control.ordinal() && now < pulseUntil;
    }

    /** The rotor animation for the current flight and power state. */
    public String rotorClip() {
        if (flying) return "animation.console.rotor_flight";
        return powered ? "animation.console.rotor_idle" : "animation.console.rotor_off";
    }

    /**
     * The state of {@code control} to render right now — mid-flicker when it
     * is being pulsed, settled otherwise.
     */
    public String controlClip(ConsoleControlId control, long now) {
        boolean pulsed = pulse == control.ordinal() && now < pulseUntil;
        // A latched pulse is checked before the detent branches, so a latched THROTTLE shows
        // on/off instead of its detent.
        if (pulsed && pulseLatch) {
            // A latched pulse shows the flicked state for its control kind.
            if (control == ConsoleControlId.THROTTLE) {
                return ConsoleModelContract.clip(control, pulseRight ? "on" : "off");
            }
            ConsoleControlSounds.Kind latched = ConsoleControlSounds.kind(control);
            if (latched == ConsoleControlSounds.Kind.TOGGLE) {
                return ConsoleModelContract.clip(control, pulseRight ? "on" : "off");
            }
            if (latched == ConsoleControlSounds.Kind.ANALOG) {
                return ConsoleModelContract.clip(control, pulseRight ? "inc" : "dec");
            }
            return ConsoleModelContract.clip(control, "use");
        }
        if (control == ConsoleControlId.THROTTLE) {
            // Out-of-range throttle is clamped, e.g. 0 gives detent_1 and 7 gives detent_4.
            int detent = Math.max(1, Math.min(4, throttle));
            return ConsoleModelContract.clip(control, "detent_" + detent);
        }
        if (control == ConsoleControlId.INCREMENT) {
            return ConsoleModelContract.clip(control, "detent_" + incrementNotch(increment));
        }
        if (control == ConsoleControlId.LAND_TYPE) {
            // floorMod keeps the detent in 0..3 for negative values, e.g. -1 gives detent_3 and 5
            // gives detent_1.
            int detent = Math.floorMod(landType, 4);
            return ConsoleModelContract.clip(control, "detent_" + detent);
        }
        ConsoleControlSounds.Kind kind = ConsoleControlSounds.kind(control);
        // An unlatched pulse never reaches this point for THROTTLE, INCREMENT or LAND_TYPE, and
        // toggles return here, so for these the pulse has no visible effect.
        if (kind == ConsoleControlSounds.Kind.TOGGLE) {
            boolean on = control.ordinal() < Long.SIZE - 1
                    && (toggles & (1L << control.ordinal())) != 0L;
            return ConsoleModelContract.clip(control, on ? "on" : "off");
        }
        if (pulsed && kind == ConsoleControlSounds.Kind.ANALOG) {
            return ConsoleModelContract.clip(control, pulseRight ? "inc" : "dec");
        }
        return pulsed ? ConsoleModelContract.clip(control, "use")
                      : ConsoleModelContract.clip(control, "rest");
    }

    /** The clip the control rests on once the current pulse has ended. */
    public String settledClip(ConsoleControlId control) {
        // Passing pulseUntil as the time makes the pulse check (now < pulseUntil) false, so only
        // the settled state is returned.
        return controlClip(control, pulseUntil);
    }

    /** 0..1 swing phase for {@code control}: {@code 0} at the start of the flicker,
     *  rising to {@code 1} over the flicker, or {@code 1} when not being pulsed. */
    public float swing(ConsoleControlId control, long now) {
        if (pulse != control.ordinal() || now >= pulseUntil) return 1.0f;
        // The flicker is taken to end at pulseUntil and to last FLICK_TICKS. With pulseUntil 108,
        // start is 100 and now 104 gives 0.5.
        long start = pulseUntil - FLICK_TICKS;
        // If a pulse was set less than FLICK_TICKS ahead, the early ticks fall at or before start
        // and stay at 0.
        if (now <= start) return 0.0f;
        return (now - start) / (float) FLICK_TICKS;
    }

    private static int incrementNotch(int increment) {
        // Bands are upper-inclusive: 10 gives notch 1 and 11 gives notch 2. Zero and negative
        // values give 0, and anything above 1000 gives 4.
        if (increment <= 1) return 0;
        if (increment <= 10) return 1;
        if (increment <= 100) return 2;
        if (increment <= 1000) return 3;
        return 4;
    }

    // Toggles that rest in the ON position before the first capture.
    private static final long DEFAULT_TOGGLES = defaultToggles();

    private static long defaultToggles() {
        long bits = 0L;
        for (ConsoleControlId c : new ConsoleControlId[]{
                ConsoleControlId.HANDBRAKE, ConsoleControlId.LOCKING_DOWN,
                ConsoleControlId.DEMAT_CIRCUIT, ConsoleControlId.MASTER_POWER,
                ConsoleControlId.LAMPS, ConsoleControlId.LIFE_SUPPORT}) {
            if (c.ordinal() < Long.SIZE - 1) bits |= 1L << c.ordinal();
        }
        return bits;
    }
}
