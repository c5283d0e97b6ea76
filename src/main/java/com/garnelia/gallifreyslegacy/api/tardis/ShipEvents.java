/*
 * Defines the event types for state changes on a ship, plus two flight-cost events and a read-only
 * view of a running control sequence. Most changes come as a Before/After pair built from the same
 * arguments: the affected Tardis, the ActionSource behind it, and any payload such as a from/to
 * pair, a flag or a location. The two calculation events are the exception. They extend the
 * NeoForge Event directly, are keyed by a UUID rather than a Tardis, and hold one mutable value
 * that listeners can overwrite before the final figure is read back.
 */
package com.garnelia.gallifreyslegacy.api.tardis;

import com.garnelia.gallifreyslegacy.api.WorldLocation;
import com.garnelia.gallifreyslegacy.api.flight.ControlMode;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.Nullable;

/**
 * Acts only as a namespace: every event type and the record are static nested members, so each is
 * created without any outer instance.
 */
public final class ShipEvents {

    /**
     * Private and empty so the holder itself can never be instantiated; only its nested types are
     * meant to be constructed.
     */
    private ShipEvents() {}

    /**
     * Takeoff carries no payload of its own; listeners get only the ship and the source from the
     * shared superclass.
     */
    public static final class TakeoffBefore extends Before {
        public TakeoffBefore(Tardis tardis, ActionSource source) {
            super(tardis, source);
        }
    }

    public static final class TakeoffAfter extends After {
        public TakeoffAfter(Tardis tardis, ActionSource source) {
            super(tardis, source);
        }
    }

    /**
     * Unlike FlightLandBefore, this landing event names the exact WorldLocation being landed at,
     * stored once and returned unchanged by spot().
     */
    public static final class LandBefore extends Before {
        private final WorldLocation spot;

        public LandBefore(Tardis tardis, ActionSource source, WorldLocation spot) {
            super(tardis, source);
            this.spot = spot;
        }

        public WorldLocation spot() {
            return spot;
        }
    }

    /**
     * Mirrors LandBefore with the same spot, so a listener can match the two halves by ship and
     * location.
     */
    public static final class LandAfter extends After {
        private final WorldLocation spot;

        public LandAfter(Tardis tardis, ActionSource source, WorldLocation spot) {
            super(tardis, source);
            this.spot = spot;
        }

        public WorldLocation spot() {
            return spot;
        }
    }

    /**
     * Carries no location, which is what distinguishes it from the Land pair: whoever builds it
     * supplies only the ship and the source.
     */
    public static final class FlightLandBefore extends Before {
        public FlightLandBefore(Tardis tardis, ActionSource source) {
            super(tardis, source);
        }
    }

    public static final class FlightLandAfter extends After {
        public FlightLandAfter(Tardis tardis, ActionSource source) {
            super(tardis, source);
        }
    }

    public static final class DestinationBefore extends Before {
        private final @Nullable WorldLocation from;
        private final @Nullable WorldLocation to;

        public DestinationBefore(Tardis tardis, ActionSource source, @Nullable WorldLocation from, @Nullable WorldLocation to) {
            super(tardis, source);
            this.from = from;
            this.to = to;
        }

        public @Nullable WorldLocation from() {
            return from;
        }

        public @Nullable WorldLocation to() {
            return to;
        }
    }

    /**
     * Built from the same four arguments as DestinationBefore, so from and to may again each be
     * null.
     */
    public static final class DestinationAfter extends After {
        private final @Nullable WorldLocation from;
        private final @Nullable WorldLocation to;

        public DestinationAfter(Tardis tardis, ActionSource source, @Nullable WorldLocation from, @Nullable WorldLocation to) {
            super(tardis, source);
            this.from = from;
            this.to = to;
        }

        public @Nullable WorldLocation from() {
            return from;
        }

        public @Nullable WorldLocation to() {
            return to;
        }
    }

    /**
     * Throttle values are plain ints stored as given; no range is enforced here, so any bound
     * comes from the code that builds the event.
     */
    public static final class ThrottleBefore extends Before {
        private final int from;
        private final int to;

        public ThrottleBefore(Tardis tardis, ActionSource source, int from, int to) {
            super(tardis, source);
            this.from = from;
            this.to = to;
        }

        public int from() {
            return from;
        }

        public int to() {
            return to;
        }
    }

    /**
     * Keeps both the old and the new throttle, so a listener can compute the step, for example
     * from 3 to 5 is a rise of 2.
     */
    public static final class ThrottleAfter extends After {
        private final int from;
        private final int to;

        public ThrottleAfter(Tardis tardis, ActionSource source, int from, int to) {
            super(tardis, source);
            this.from = from;
            this.to = to;
        }

        public int from() {
            return from;
        }

        public int to() {
            return to;
        }
    }

    /**
     * Unlike the from/to events, this toggle records a single boolean, so the earlier state is not
     * part of the payload.
     */
    public static final class VortexBefore extends Before {
        private final boolean enabled;

        public VortexBefore(Tardis tardis, ActionSource source, boolean enabled) {
            super(tardis, source);
            this.enabled = enabled;
        }

        public boolean enabled() {
            return enabled;
        }
    }

    /**
     * Same single-flag shape as VortexBefore.
     */
    public static final class VortexAfter extends After {
        private final boolean enabled;

        public VortexAfter(Tardis tardis, ActionSource source, boolean enabled) {
            super(tardis, source);
            this.enabled = enabled;
        }

        public boolean enabled() {
            return enabled;
        }
    }

    public static final class ControlModeBefore extends Before {
        private final ControlMode from;
        private final ControlMode to;

        public ControlModeBefore(Tardis tardis, ActionSource source, ControlMode from, ControlMode to) {
            super(tardis, source);
            this.from = from;
            this.to = to;
        }

        public ControlMode from() {
            return from;
        }

        public ControlMode to() {
            return to;
        }
    }

    /**
     * Same two-mode payload as ControlModeBefore, read back through from() and to().
     */
    public static final class ControlModeAfter extends After {
        private final ControlMode from;
        private final ControlMode to;

        public ControlModeAfter(Tardis tardis, ActionSource source, ControlMode from, ControlMode to) {
            super(tardis, source);
            this.from = from;
            this.to = to;
        }

        public ControlMode from() {
            return from;
        }

        public ControlMode to() {
            return to;
        }
    }

    /**
     * Same one-flag toggle shape as the vortex pair, used here for the phys-lock setting.
     */
    public static final class PhysLockBefore extends Before {
        private final boolean enabled;

        public PhysLockBefore(Tardis tardis, ActionSource source, boolean enabled) {
            super(tardis, source);
            this.enabled = enabled;
        }

        public boolean enabled() {
            return enabled;
        }
    }

    public static final class PhysLockAfter extends After {
        private final boolean enabled;

        public PhysLockAfter(Tardis tardis, ActionSource source, boolean enabled) {
            super(tardis, source);
            this.enabled = enabled;
        }

        public boolean enabled() {
            return enabled;
        }
    }

    /**
     * Same one-flag toggle shape again, for anti-grav; enabled() returns exactly the constructor
     * argument.
     */
    public static final class AntiGravBefore extends Before {
        private final boolean enabled;

        public AntiGravBefore(Tardis tardis, ActionSource source, boolean enabled) {
            super(tardis, source);
            this.enabled = enabled;
        }

        public boolean enabled() {
            return enabled;
        }
    }

    public static final class AntiGravAfter extends After {
        private final boolean enabled;

        public AntiGravAfter(Tardis tardis, ActionSource source, boolean enabled) {
            super(tardis, source);
            this.enabled = enabled;
        }

        public boolean enabled() {
            return enabled;
        }
    }

    /**
     * Same one-flag toggle shape, for adventure mode.
     */
    public static final class AdventureBefore extends Before {
        private final boolean enabled;

        public AdventureBefore(Tardis tardis, ActionSource source, boolean enabled) {
            super(tardis, source);
            this.enabled = enabled;
        }

        public boolean enabled() {
            return enabled;
        }
    }

    public static final class AdventureAfter extends After {
        private final boolean enabled;

        public AdventureAfter(Tardis tardis, ActionSource source, boolean enabled) {
            super(tardis, source);
            this.enabled = enabled;
        }

        public boolean enabled() {
            return enabled;
        }
    }

    /**
     * Like takeoff, the handbrake pair has no payload beyond ship and source.
     */
    public static final class HandbrakeBefore extends Before {
        public HandbrakeBefore(Tardis tardis, ActionSource source) {
            super(tardis, source);
        }
    }

    public static final class HandbrakeAfter extends After {
        public HandbrakeAfter(Tardis tardis, ActionSource source) {
            super(tardis, source);
        }
    }

    /**
     * The control is identified by a plain String id plus a Click, the same pair of values
     * Tardis.Console.press and allowed take.
     */
    public static final class ConsolePressBefore extends Before {
        private final String control;
        private final Click click;

        public ConsolePressBefore(Tardis tardis, ActionSource source, String control, Click click) {
            super(tardis, source);
            this.control = control;
            this.click = click;
        }

        public String control() {
            return control;
        }

        public Click click() {
            return click;
        }
    }

    /**
     * Copies the same control id and Click as the Before half, so listeners can correlate the two
     * by value.
     */
    public static final class ConsolePressAfter extends After {
        private final String control;
        private final Click click;

        public ConsolePressAfter(Tardis tardis, ActionSource source, String control, Click click) {
            super(tardis, source);
            this.control = control;
            this.click = click;
        }

        public String control() {
            return control;
        }

        public Click click() {
            return click;
        }
    }

    /**
     * Identifies a sequence by ResourceLocation and gives the current step as an int; nothing here
     * checks the step against the sequence's length.
     */
    public static final class SequenceBefore extends Before {
        private final ResourceLocation sequence;
        private final int step;

        public SequenceBefore(Tardis tardis, ActionSource source, ResourceLocation sequence, int step) {
            super(tardis, source);
            this.sequence = sequence;
            this.step = step;
        }

        public ResourceLocation sequence() {
            return sequence;
        }

        public int step() {
            return step;
        }
    }

    /**
     * Same id and step payload as SequenceBefore.
     */
    public static final class SequenceAfter extends After {
        private final ResourceLocation sequence;
        private final int step;

        public SequenceAfter(Tardis tardis, ActionSource source, ResourceLocation sequence, int step) {
            super(tardis, source);
            this.sequence = sequence;
            this.step = step;
        }

        public ResourceLocation sequence() {
            return sequence;
        }

        public int step() {
            return step;
        }
    }

    /**
     * Not part of the Before/After family: it extends Event directly and is keyed by the ship's
     * UUID, matching Tardis.id(). Its tick count is the one mutable field that listeners adjust.
     */
    public static final class FlightSpeedCalculation extends Event {
        private final UUID tardisId;
        /**
         * Not final, because setTicks rewrites it; tardisId stays fixed for the event's life.
         */
        private int ticks;

        public FlightSpeedCalculation(UUID tardisId, int ticks) {
            this.tardisId = tardisId;
            this.ticks = ticks;
        }

        public UUID tardisId() {
            return tardisId;
        }

        public int ticks() {
            return ticks;
        }

        /**
         * Clamps to a floor of 1, so setTicks(0) and setTicks(-5) both store 1 while setTicks(40)
         * stores 40. The constructor does not clamp, so until a listener calls this, ticks()
         * returns the starting value as given.
         */
        public void setTicks(int ticks) {
            this.ticks = Math.max(1, ticks);
        }
    }

    /**
     * Same shape as FlightSpeedCalculation, but the adjustable value is a double cost rather than
     * an int tick count.
     */
    public static final class FlightFuelCalculation extends Event {
        private final UUID tardisId;
        private double cost;

        public FlightFuelCalculation(UUID tardisId, double cost) {
            this.tardisId = tardisId;
            this.cost = cost;
        }

        public UUID tardisId() {
            return tardisId;
        }

        public double cost() {
            return cost;
        }

        /**
         * Stores the value unchanged; unlike setTicks, no lower bound is applied here, so whatever
         * the last listener sets is what cost() returns.
         */
        public void setCost(double cost) {
            this.cost = cost;
        }
    }

    /**
     * Exterior ids are non-null ResourceLocations for both the old and the new value, the same id
     * type Tardis.setExterior accepts.
     */
    public static final class ExteriorBefore extends Before {
        private final ResourceLocation from;
        private final ResourceLocation to;

        public ExteriorBefore(Tardis tardis, ActionSource source, ResourceLocation from, ResourceLocation to) {
            super(tardis, source);
            this.from = from;
            this.to = to;
        }

        public ResourceLocation from() {
            return from;
        }

        public ResourceLocation to() {
            return to;
        }
    }

    /**
     * Same from/to id payload as ExteriorBefore.
     */
    public static final class ExteriorAfter extends After {
        private final ResourceLocation from;
        private final ResourceLocation to;

        public ExteriorAfter(Tardis tardis, ActionSource source, ResourceLocation from, ResourceLocation to) {
            super(tardis, source);
            this.from = from;
            this.to = to;
        }

        public ResourceLocation from() {
            return from;
        }

        public ResourceLocation to() {
            return to;
        }
    }

    /**
     * Uses the same from/to ResourceLocation shape for the console type, matching the id type
     * Tardis.Console.setType takes.
     */
    public static final class ConsoleBefore extends Before {
        private final ResourceLocation from;
        private final ResourceLocation to;

        public ConsoleBefore(Tardis tardis, ActionSource source, ResourceLocation from, ResourceLocation to) {
            super(tardis, source);
            this.from = from;
            this.to = to;
        }

        public ResourceLocation from() {
            return from;
        }

        public ResourceLocation to() {
            return to;
        }
    }

    /**
     * Same payload as ConsoleBefore.
     */
    public static final class ConsoleAfter extends After {
        private final ResourceLocation from;
        private final ResourceLocation to;

        public ConsoleAfter(Tardis tardis, ActionSource source, ResourceLocation from, ResourceLocation to) {
            super(tardis, source);
            this.from = from;
            this.to = to;
        }

        public ResourceLocation from() {
            return from;
        }

        public ResourceLocation to() {
            return to;
        }
    }

    public static final class ChameleonBefore extends Before {
        private final boolean engaging;
        private final @Nullable ResourceLocation disguise;

        public ChameleonBefore(Tardis tardis, ActionSource source, boolean engaging, @Nullable ResourceLocation disguise) {
            super(tardis, source);
            this.engaging = engaging;
            this.disguise = disguise;
        }

        public boolean engaging() {
            return engaging;
        }

        public @Nullable ResourceLocation disguise() {
            return disguise;
        }
    }

    /**
     * Same flag-plus-optional-id payload as ChameleonBefore.
     */
    public static final class ChameleonAfter extends After {
        private final boolean engaging;
        private final @Nullable ResourceLocation disguise;

        public ChameleonAfter(Tardis tardis, ActionSource source, boolean engaging, @Nullable ResourceLocation disguise) {
            super(tardis, source);
            this.engaging = engaging;
            this.disguise = disguise;
        }

        public boolean engaging() {
            return engaging;
        }

        public @Nullable ResourceLocation disguise() {
            return disguise;
        }
    }

    /**
     * Interior ids follow the same non-null from/to pattern as the exterior and console pairs.
     */
    public static final class InteriorBefore extends Before {
        private final ResourceLocation from;
        private final ResourceLocation to;

        public InteriorBefore(Tardis tardis, ActionSource source, ResourceLocation from, ResourceLocation to) {
            super(tardis, source);
            this.from = from;
            this.to = to;
        }

        public ResourceLocation from() {
            return from;
        }

        public ResourceLocation to() {
            return to;
        }
    }

    /**
     * Same payload as InteriorBefore.
     */
    public static final class InteriorAfter extends After {
        private final ResourceLocation from;
        private final ResourceLocation to;

        public InteriorAfter(Tardis tardis, ActionSource source, ResourceLocation from, ResourceLocation to) {
            super(tardis, source);
            this.from = from;
            this.to = to;
        }

        public ResourceLocation from() {
            return from;
        }

        public ResourceLocation to() {
            return to;
        }
    }

    /**
     * Old and new names are stored as plain Strings exactly as passed in.
     */
    public static final class NameBefore extends Before {
        private final String from;
        private final String to;

        public NameBefore(Tardis tardis, ActionSource source, String from, String to) {
            super(tardis, source);
            this.from = from;
            this.to = to;
        }

        public String from() {
            return from;
        }

        public String to() {
            return to;
        }
    }

    /**
     * Same two-String payload as NameBefore.
     */
    public static final class NameAfter extends After {
        private final String from;
        private final String to;

        public NameAfter(Tardis tardis, ActionSource source, String from, String to) {
            super(tardis, source);
            this.from = from;
            this.to = to;
        }

        public String from() {
            return from;
        }

        public String to() {
            return to;
        }
    }

    /**
     * Colours travel as raw ints; no packing or unpacking is done by this class.
     */
    public static final class ColorBefore extends Before {
        private final int from;
        private final int to;

        public ColorBefore(Tardis tardis, ActionSource source, int from, int to) {
            super(tardis, source);
            this.from = from;
            this.to = to;
        }

        public int from() {
            return from;
        }

        public int to() {
            return to;
        }
    }

    /**
     * Same two-int payload as ColorBefore.
     */
    public static final class ColorAfter extends After {
        private final int from;
        private final int to;

        public ColorAfter(Tardis tardis, ActionSource source, int from, int to) {
            super(tardis, source);
            this.from = from;
            this.to = to;
        }

        public int from() {
            return from;
        }

        public int to() {
            return to;
        }
    }

    public record RunningSequence(ResourceLocation id, int step, int stepCount, @Nullable String nextControl) {
    }
}
