/*
 * Builds, registers and plays the console's sound cues. Each control in the Type 40 layout gets
 * stems made of its serialized name plus a suffix set by its kind: on/off for toggles, inc/dec for
 * analog controls, use otherwise, and fail and cancel for all of them. registerCues puts those
 * stems, the flight dance and landing cues, and the sequence cues into the audio registry with
 * translated labels. At play time the suffix comes from the mode and, for actions, from the
 * toggle's current latch or the click side. playStem and playSequence then fall back to a parent
 * cue's audio choice when the stem's own choice is "default". controlOwningStem and controlFromCue
 * map stems and cue names back to controls, and both treat door_lock as the lock control.
 */
package com.garnelia.gallifreyslegacy.console.physical;

import com.garnelia.gallifreyslegacy.api.TardisApi;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioApi;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;
import com.garnelia.gallifreyslegacy.content.TardisAudioMatrix;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.flight.FlightControlMode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Console control cue names and per-control sound suffixes; stems are
 * {@code <control>_<suffix>}, e.g. {@code handbrake_off}.
 */
public final class ConsoleControlSounds {

    /** Interaction kind of a physical control, which decides its sound suffixes. */
    public enum Kind { TOGGLE, ANALOG, USE }

    private ConsoleControlSounds() {}

    /** Multi-step sequence cues. */
    public static final List<String> SEQUENCE_CUES = List.of("power_up", "power_down", "refuel");

    /**
     * Registers one cue per state stem of every layout slot, then four fixed flight cues, then a
     * use and a fail cue for each sequence. For example, a toggle such as the handbrake adds four
     * cues (on, off, fail, cancel), and each label joins the control's display name with its state
     * word.
     */
    public static void registerCues() {
        for (Type40ConsoleLayout.Slot slot : Type40ConsoleLayout.slots()) {
            ConsoleControlId id = slot.id();
            for (String suffix : stateSuffixes(id)) {
                TardisAudioApi.registerCue(
                        fileStem(id, suffix),
                        TardisAudioSlot.Category.CONSOLE,
                        stateLabel(id, suffix));
            }
        }
        TardisAudioApi.registerCue(
                "flight_dance",
                TardisAudioSlot.Category.CONSOLE,
                Component.translatable("gallifreys_legacy.console.gui.audio.slot.flight_dance"));
        TardisAudioApi.registerCue(
                "flight_dance_done",
                TardisAudioSlot.Category.CONSOLE,
                Component.translatable("gallifreys_legacy.console.gui.audio.slot.flight_dance_done"));
        TardisAudioApi.registerCue(
                "flight_dance_fail",
                TardisAudioSlot.Category.CONSOLE,
                Component.translatable("gallifreys_legacy.console.gui.audio.slot.flight_dance_fail"));
        TardisAudioApi.registerCue(
                "landing_ready",
                TardisAudioSlot.Category.CONSOLE,
                Component.translatable("gallifreys_legacy.console.gui.audio.slot.landing_ready"));
        for (String sequence : SEQUENCE_CUES) {
            Component name = Component.translatable("gallifreys_legacy.console.gui.audio.slot." + sequence);
            for (String suffix : List.of("use", "fail")) {
                TardisAudioApi.registerCue(
                        sequence + "_" + suffix,
                        TardisAudioSlot.Category.CONSOLE,
                        Component.translatable("gallifreys_legacy.console.gui.audio.control_state", name, stateWord(suffix)));
            }
        }
    }

    /**
     * State cues this control can produce — toggles on/off, analog dials inc/dec,
     * other buttons use; every control also has fail and cancel.
     */
    public static List<String> stateSuffixes(ConsoleControlId id) {
        ArrayList<String> out = new ArrayList<>();
        switch (kind(id)) {
            case TOGGLE -> { out.add("on"); out.add("off"); }
            case ANALOG -> { out.add("inc"); out.add("dec"); }
            case USE -> out.add("use");
        }
        // Fail and cancel go after the kind-specific suffixes, so every control gets them.
        // HANDBRAKE, a toggle, yields [on, off, fail, cancel], while a USE control yields [use,
        // fail, cancel].
        out.add("fail");
        out.add("cancel");
        return out;
    }

    public static Component stateLabel(ConsoleControlId id, String suffix) {
        return Component.translatable(
                "gallifreys_legacy.console.gui.audio.control_state",
                id.displayName(),
                stateWord(suffix));
    }

    public static Component stateWord(String suffix) {
        // If the state key has no translation, the raw suffix itself is shown, for example "inc".
        return Component.translatableWithFallback(
                "gallifreys_legacy.console.gui.audio.state." + suffix, suffix);
    }

    @Nullable
    public static ConsoleControlId controlOwningStem(@Nullable String stem) {
        if (stem == null || stem.isBlank()) {
            return null;
        }
        // Matching is done on the trimmed, lowercased stem, so " Handbrake_OFF " is treated as
        // "handbrake_off".
        String raw = stem.trim().toLowerCase();
        for (String suffix : List.of("cancel", "fail", "off", "on", "inc", "dec", "use")) {
            String tail = "_" + suffix;
            // The length check keeps at least one character before the underscore, so a bare "_on"
            // is never split into an empty base. If the base is not a known control, the loop goes
            // on to try the remaining suffixes.
            if (raw.endsWith(tail) && raw.length() > tail.length()) {
                String base = raw.substring(0, raw.length() - tail.length());
                // "door_lock_on" strips to "door_lock" and resolves to LOCK here. A stem built
                // from the serialized name is caught by byName just below.
                if ("door_lock".equals(base)) {
                    return ConsoleControlId.LOCK;
                }
                ConsoleControlId id = ConsoleControlId.byName(base);
                if (id != null) {
                    return id;
                }
            }
        }
        // When no suffix yields a control, the whole string is tried as a cue name, so a plain
        // "door_lock" still resolves to LOCK.
        return controlFromCue(raw);
    }

    public static String cueId(ConsoleControlId id) {
        // The lock control's cue is door_lock rather than its serialized name.
        if (id == ConsoleControlId.LOCK) {
            return "door_lock";
        }
        return id.getSerializedName();
    }

    @Nullable
    public static ConsoleControlId controlFromCue(@Nullable String cueId) {
        if (cueId == null || cueId.isBlank()) {
            return null;
        }
        if ("door_lock".equalsIgnoreCase(cueId)) {
            return ConsoleControlId.LOCK;
        }
        return ConsoleControlId.byName(cueId);
    }

    /** Sound grouping for a physical control. */
    public static Kind kind(ConsoleControlId id) {
        // Any control not named in the two case lists, including ones added later, counts as USE
        // and gets a single use suffix.
        return switch (id) {
            case HANDBRAKE, LOCKING_DOWN, DEMAT_CIRCUIT, DOOR, LOCK, MASTER_POWER, PHYSLOCK,
                    ANTIGRAV, VORTEX, SHIELDS, REPAIR, HADS, CLOAK, LAMPS, ALARMS, LIFE_SUPPORT,
                    TRANSLATOR, STABILISERS, STASIS ->
                    Kind.TOGGLE;
            case COORD_X, COORD_Y, COORD_Z, INCREMENT, DIMENSION, DIRECTION, THROTTLE,
                    TIME_FLOW, TIME_SENSOR, TIME_PATH, LAND_TYPE ->
                    Kind.ANALOG;
            default -> Kind.USE;
        };
    }

    /** The specific stem for a given suffix, e.g. {@code handbrake_on}. */
    public static String fileStem(ConsoleControlId id, String suffix) {
        // This is built from the serialized name, not from cueId, so the lock control's stems do
        // not start with door_lock. controlOwningStem accepts both forms.
        return id.getSerializedName() + "_" + suffix;
    }

    /**
     * Returns the stem of the control's first state, the same one stateSuffixes lists first: on
     * for toggles, inc for analog controls, use for the rest.
     */
    public static String previewStem(ConsoleControlId id) {
        return switch (kind(id)) {
            case TOGGLE -> fileStem(id, "on");
            case ANALOG -> fileStem(id, "inc");
            case USE -> fileStem(id, "use");
        };
    }

    /**
     * A control cue resolves to its preview stem. A sequence name resolves to its use stem, so
     * "Refuel " becomes "refuel_use". Any other input comes back unchanged, null included.
     */
    public static String scanStem(@Nullable String cueId) {
        ConsoleControlId id = controlFromCue(cueId);
        if (id != null) {
            return previewStem(id);
        }
        if (cueId != null && SEQUENCE_CUES.contains(cueId.trim().toLowerCase())) {
            return cueId.trim().toLowerCase() + "_use";
        }
        return cueId;
    }

    /** Every default control and sequence stem. */
    public static Set<String> allDefaultStems() {
        // The insertion-ordered set holds the same stems that registerCues registers, grouped per
        // control as preview, fail, cancel, then off or dec. USE controls add nothing in the
        // switch because their preview stem is already the use stem.
        Set<String> out = new LinkedHashSet<>();
        for (Type40ConsoleLayout.Slot slot : Type40ConsoleLayout.slots()) {
            ConsoleControlId id = slot.id();
            out.add(previewStem(id));
            out.add(fileStem(id, "fail"));
            out.add(fileStem(id, "cancel"));
            switch (kind(id)) {
                case TOGGLE -> out.add(fileStem(id, "off"));
                case ANALOG -> out.add(fileStem(id, "dec"));
                default -> {
                }
            }
        }
        for (String sequence : SEQUENCE_CUES) {
            out.add(sequence + "_use");
            out.add(sequence + "_fail");
        }
        return out;
    }

    /**
     * Play the per-control cue for an interaction: the action suffix for the
     * control's kind, or its fail / cancel stem.
     */
    public static void play(
            ServerLevel level, BlockPos pos, TardisData data, ConsoleControlId id, Mode mode, @Nullable ConsoleClick click) {
        String suffix = switch (mode) {
            // For ACTION the suffix depends on the control's kind and, for toggles, on its state
            // when play is called.
            case ACTION -> actionSuffix(level, data, id, click);
            case FAIL -> "fail";
            case CANCEL -> "cancel";
        };
        playStem(level, pos, data, id, fileStem(id, suffix));
    }

    private static String actionSuffix(ServerLevel level, TardisData data, ConsoleControlId id, @Nullable ConsoleClick click) {
        return switch (kind(id)) {
            // This reads the latch as it stands at call time, so the result depends on whether the
            // caller plays the sound before or after flipping the state.
            case TOGGLE -> toggleOn(level, data, id) ? "on" : "off";
            // Only a right click increments; any other click, or a null click, plays dec.
            case ANALOG -> click != null && click.right() ? "inc" : "dec";
            case USE -> "use";
        };
    }

    /**
     * Whether this press would leave a toggle in the state it is already in.
     * Only ever true for a {@link Kind#TOGGLE}; cloak, and a full click on master
     * power, never count as already set.
     */
    public static boolean latchAlreadySet(ServerLevel level, TardisData data, ConsoleControlId id, ConsoleClick click) {
        if (kind(id) != Kind.TOGGLE) {
            return false;
        }
        // Cloak always counts as a real change, so it never reports already set.
        if (id == ConsoleControlId.CLOAK) {
            return false;
        }
        if (id == ConsoleControlId.MASTER_POWER && click == ConsoleClick.FULL) {
            return false;
        }
        // Right means switching on. With the handbrake already on, a right click returns true and
        // a left click returns false. The click must be non-null once this line is reached.
        return toggleOn(level, data, id) == click.right();
    }

    /** Play the use cue of a multi-step control sequence; unknown sequences stay silent. */
    public static void playSequence(Level level, BlockPos pos, TardisData data, @Nullable String complete) {
        if (complete == null || complete.isBlank()) {
            return;
        }
        // Besides the three SEQUENCE_CUES names, emergency, fast_return and eject_capacitor are
        // accepted here. eject_capacitor maps to the parent cue "capacitor", and any other name
        // stays silent.
        String cue = switch (complete.toLowerCase()) {
            case "power_up", "power_down", "refuel" -> complete.toLowerCase();
            case "emergency" -> "emergency";
            case "fast_return" -> "fast_return";
            case "eject_capacitor" -> "capacitor";
            default -> null;
        };
        if (cue == null) {
            return;
        }
        // Every branch equals cue plus "_use". For example, eject_capacitor gives "capacitor_use".
        String stem = switch (complete.toLowerCase()) {
            case "refuel" -> "refuel_use";
            case "emergency" -> "emergency_use";
            case "fast_return" -> "fast_return_use";
            case "eject_capacitor" -> "capacitor_use";
            default -> cue + "_use";
        };
        // When the specific stem is left on "default" but the parent cue has a
        // real choice, use the parent cue's choice.
        String choiceCue = stem;
        String specific = data.audioChoice(stem);
        String parent = data.audioChoice(cue);
        // If "capacitor_use" is set to default and "capacitor" has a real choice, the parent's
        // choice is used. A null specific choice keeps the stem, because only an explicit
        // "default" triggers the fallback.
        if ("default".equalsIgnoreCase(specific) && parent != null && !"default".equalsIgnoreCase(parent)) {
            choiceCue = cue;
        }
        TardisAudioMatrix.playStem(level, pos, data, choiceCue, stem, TardisAudioSlot.Category.CONSOLE);
    }

    /**
     * FAIL and CANCEL map straight to their suffix in play; ACTION derives it from the control's
     * kind.
     */
    public enum Mode { ACTION, FAIL, CANCEL }

    /** Current latch state for a toggle control; controls without one read as on. */
    public static boolean toggleOn(ServerLevel level, TardisData data, ConsoleControlId id) {
        return switch (id) {
            case HANDBRAKE -> data.consoleHandbrake();
            case LOCKING_DOWN -> data.consoleLockingDown();
            case DEMAT_CIRCUIT -> data.consoleDematPrimed();
            // The door state is not stored in the data and is queried from the server by ship id.
            case DOOR -> TardisApi.areAnyDoorsOpen(level.getServer(), data.id());
            case LOCK -> data.locked();
            case MASTER_POWER -> data.consolePowerOn();
            case PHYSLOCK -> data.physLock();
            case ANTIGRAV -> data.antiGrav();
            case VORTEX -> data.vortexFlightEnabled();
            case SHIELDS -> data.consoleShields();
            // Repair counts as on while it is only primed as well as while it is running.
            case REPAIR -> data.hull().repairPrimed || data.hull().repairing;
            case HADS -> data.consoleHads();
            case CLOAK -> data.consoleCloak();
            case LAMPS -> data.consoleLamps();
            case ALARMS -> data.consoleAlarms();
            case LIFE_SUPPORT -> data.consoleLifeSupport();
            case TRANSLATOR -> data.consoleTranslator();
            // Stabilisers read as on only in the STABILISED flight mode; every other mode reads as
            // off.
            case STABILISERS -> data.flightControlMode() == FlightControlMode.STABILISED;
            case STASIS -> data.stasis();
            default -> true;
        };
    }

    /** Play an already-built stem, falling back to the control cue's choice when the stem is on default. */
    public static void playStem(Level level, BlockPos pos, TardisData data, ConsoleControlId id, String stem) {
        String choiceCue = stem;
        String specific = data.audioChoice(stem);
        // The parent is looked up under cueId, so the lock's stems fall back to the door_lock
        // choice.
        String parent = data.audioChoice(cueId(id));
        if ("default".equalsIgnoreCase(specific) && parent != null && !"default".equalsIgnoreCase(parent)) {
            choiceCue = cueId(id);
        }
        TardisAudioMatrix.playStem(level, pos, data, choiceCue, stem, TardisAudioSlot.Category.CONSOLE);
    }

    /** Plain vanilla lever click. */
    public static void playLeverFallback(Level level, BlockPos pos) {
        // A null player in playSound means every nearby player hears it, including the one who
        // clicked. The volume is 0.35 and the pitch is 1.
        level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.35F, 1F);
    }
}
