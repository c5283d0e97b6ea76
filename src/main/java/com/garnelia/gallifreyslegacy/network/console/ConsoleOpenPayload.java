/*
 * Holds a full snapshot of one TARDIS's console state, sent from server to client, plus helpers
 * the console screen uses to read it. read and write encode every component in one shared fixed
 * order: each list is prefixed by a VarInt count and each string has its own length cap, so adding
 * or moving a field means changing both methods at the same position. On the client, handleClient
 * either feeds the snapshot to a console screen already open for the same TARDIS or opens a new
 * one. The accessors derive flight progress and ETA from tick timestamps, resolve audio overrides
 * from two encoded strings, and compare the widget-relevant fields of two snapshots.
 */
package com.garnelia.gallifreyslegacy.network.console;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;
import com.garnelia.gallifreyslegacy.console.ConsolePanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: full console snapshot.
 */
public record ConsoleOpenPayload(
        UUID tardisId,
        byte panel,
        String tardisName,
        String ownerName,
        String shortId,

        byte flightPhase,
        boolean flying,
        boolean vortexLimbo,
        boolean pendingHandbrake,
        int throttle,
        byte controlMode,
        boolean vortexFlight,
        long gameTime,
        long flightDeparture,
        long flightArrival,
        double flightBudget,
        double flightRemaining,
        String destDim,
        int destX,
        int destY,
        int destZ,
        int destFacing,
        boolean destDiagonal,
        double flightCost,

        String exteriorDim,
        int exteriorX,
        int exteriorY,
        int exteriorZ,
        boolean hasPrevious,
        String prevDim,
        int prevX,
        int prevY,
        int prevZ,

        double main,
        double mainMax,
        double buffer,
        double bufferMax,
        double emergency,
        double emergencyMax,
        byte powerState,
        boolean limp,
        boolean brownout,
        int brownoutGrace,
        int capacitors,
        int capacitorSlots,
        int capacityLevel,
        int capacityMax,

        boolean locked,
        boolean physLock,
        boolean antiGrav,
        boolean adventureMode,
        boolean doorsOpen,
        boolean doorsSealed,
        boolean chameleonEngaged,

        String exteriorId,
        String chameleonTrueId,
        String interiorId,
        List<String> exteriorChoices,

        boolean chronoActive,
        long chronoView,
        long chronoAnchor,
        boolean pendingChronoEngage,
        boolean pendingChronoReturn,
        List<WaypointEntry> waypoints,
        String audioSlotChoices,
        String extraAudioChoices,
        String flightSoundRoot,
        int audioDoorVolume,
        int audioFlightVolume,
        int audioHumVolume,
        int audioControlVolume,
        String locateMode,
        String locateFilter,
        String locateSelected,
        String locateStatus,
        boolean locateBusy,
        boolean locateProgramReady,
        int locatePage,
        int locateTotal,
        List<String> locateIds,
        String sequenceId,
        int sequenceStep,
        int sequenceTotal,
        String nextControl,
        boolean handbrakeEngaged,
        boolean lockingDown,
        int coordIncrement,
        boolean alarms,
        boolean consolePower,
        String openSection,
        String consoleId,
        List<String> consoleChoices
) implements CustomPacketPayload {

    // One saved location shown on the console. It is encoded as the name (max 64 characters), the
    // dimension (max 256) and three VarInt coordinates, and record equality lets sameWidgetState
    // compare waypoint lists element by element.
    public record WaypointEntry(String name, String dim, int x, int y, int z) {}

    // Identifier for this payload, built with TardisMod.id and distinct from the console action
    // payload's.
    public static final CustomPacketPayload.Type<ConsoleOpenPayload> TYPE =
            new CustomPacketPayload.Type<>(TardisMod.id("console_open"));

    // Binds the static write and read methods so the network layer can encode and decode this
    // record.
    public static final StreamCodec<RegistryFriendlyByteBuf, ConsoleOpenPayload> STREAM_CODEC =
            StreamCodec.of(ConsoleOpenPayload::write, ConsoleOpenPayload::read);

    // Decodes in exactly the order write encodes. Reading one field too many or too few shifts
    // every later value, and each max length mirrors write, so a string longer than its cap fails
    // the decode.
    public static ConsoleOpenPayload read(RegistryFriendlyByteBuf buf) {
        UUID id = buf.readUUID();
        byte panel = buf.readByte();
        String name = buf.readUtf(64);
        String owner = buf.readUtf(64);
        String shortId = buf.readUtf(16);

        byte phase = buf.readByte();
        boolean flying = buf.readBoolean();
        boolean limbo = buf.readBoolean();
        boolean handbrake = buf.readBoolean();
        // Int fields use VarInt, which is compact for small non-negative numbers; negative values
        // still round-trip but take five bytes.
        int throttle = buf.readVarInt();
        byte mode = buf.readByte();
        boolean vortex = buf.readBoolean();
        // Game time, departure and arrival are absolute tick counts, which flightProgress and
        // etaSeconds compare against each other.
        long gameTime = buf.readLong();
        long dep = buf.readLong();
        long arr = buf.readLong();
        double budget = buf.readDouble();
        double remaining = buf.readDouble();
        String destDim = buf.readUtf(256);
        int dx = buf.readVarInt(), dy = buf.readVarInt(), dz = buf.readVarInt();
        int facing = buf.readVarInt();
        boolean destDiagonal = buf.readBoolean();
        double cost = buf.readDouble();

        String extDim = buf.readUtf(256);
        int ex = buf.readVarInt(), ey = buf.readVarInt(), ez = buf.readVarInt();
        boolean hasPrev = buf.readBoolean();
        // The previous location is on the wire even when hasPrev is false, so the layout never
        // depends on a flag.
        String prevDim = buf.readUtf(256);
        int px = buf.readVarInt(), py = buf.readVarInt(), pz = buf.readVarInt();

        // The main, buffer and emergency energy stores each arrive as a current/max pair of
        // doubles.
        double main = buf.readDouble();
        double mainMax = buf.readDouble();
        double buffer = buf.readDouble();
        double bufferMax = buf.readDouble();
        double emergency = buf.readDouble();
        double emergencyMax = buf.readDouble();
        byte power = buf.readByte();
        boolean limp = buf.readBoolean();
        boolean brownout = buf.readBoolean();
        int grace = buf.readVarInt();
        int caps = buf.readVarInt();
        int slots = buf.readVarInt();
        int capLvl = buf.readVarInt();
        int capMax = buf.readVarInt();

        boolean locked = buf.readBoolean();
        boolean phys = buf.readBoolean();
        boolean antigrav = buf.readBoolean();
        boolean adventure = buf.readBoolean();
        boolean doorsOpen = buf.readBoolean();
        boolean sealed = buf.readBoolean();
        boolean chameleon = buf.readBoolean();

        String exterior = buf.readUtf(256);
        String trueShell = buf.readUtf(256);
        String interior = buf.readUtf(256);
        // The entry count comes first and pre-sizes the list, then exactly that many strings are
        // read.
        int choiceCount = buf.readVarInt();
        List<String> choices = new ArrayList<>(choiceCount);
        for (int i = 0; i < choiceCount; i++) choices.add(buf.readUtf(256));

        boolean chrono = buf.readBoolean();
        long view = buf.readLong();
        long anchor = buf.readLong();
        boolean pEngage = buf.readBoolean();
        boolean pReturn = buf.readBoolean();
        int wpCount = buf.readVarInt();
        List<WaypointEntry> waypoints = new ArrayList<>(wpCount);
        for (int i = 0; i < wpCount; i++) {
            waypoints.add(new WaypointEntry(buf.readUtf(64), buf.readUtf(256), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
        }
        // Slot choices are a '|'-separated string capped at 1024 characters and indexed by slot
        // ordinal in audioChoice(TardisAudioSlot).
        String slotChoices = buf.readUtf(1024);
        // Extra audio choices may run up to Short.MAX_VALUE characters, the largest cap here; they
        // hold the ';'-separated id=value list parsed by audioChoice(String).
        String extraChoices = buf.readUtf(Short.MAX_VALUE);
        String soundRoot = buf.readUtf(256);
        int doorVol = buf.readVarInt();
        int flightVol = buf.readVarInt();
        int humVol = buf.readVarInt();
        int controlVol = buf.readVarInt();
        // Locate mode is capped at 16 characters; write sends "structure" when the server value is
        // null.
        String locateMode = buf.readUtf(16);
        String locateFilter = buf.readUtf(128);
        String locateSelected = buf.readUtf(256);
        String locateStatus = buf.readUtf(256);
        boolean locateBusy = buf.readBoolean();
        boolean locateProgramReady = buf.readBoolean();
        int locatePage = buf.readVarInt();
        int locateTotal = buf.readVarInt();
        // Locate results follow the same count-then-entries layout as the other lists.
        int locateCount = buf.readVarInt();
        List<String> locateIds = new ArrayList<>(locateCount);
        for (int i = 0; i < locateCount; i++) locateIds.add(buf.readUtf(256));
        String sequenceId = buf.readUtf(256);
        int sequenceStep = buf.readVarInt();
        int sequenceTotal = buf.readVarInt();
        String nextControl = buf.readUtf(256);
        boolean handbrakeEngaged = buf.readBoolean();
        boolean lockingDown = buf.readBoolean();
        int coordIncrement = buf.readVarInt();
        boolean alarms = buf.readBoolean();
        boolean consolePower = buf.readBoolean();
        String openSection = buf.readUtf(64);
        String consoleId = buf.readUtf(256);
        // Console choices are the last list, and reading ends here, so nothing may follow them on
        // the wire unless write adds it at the same point.
        int consoleCount = buf.readVarInt();
        List<String> consoleChoices = new ArrayList<>(consoleCount);
        for (int i = 0; i < consoleCount; i++) consoleChoices.add(buf.readUtf(256));

        // The canonical constructor is positional, so these arguments must follow the record's
        // component order exactly.
        return new ConsoleOpenPayload(
                id, panel, name, owner, shortId,
                phase, flying, limbo, handbrake, throttle, mode, vortex, gameTime,
                dep, arr, budget, remaining, destDim, dx, dy, dz, facing, destDiagonal, cost,
                extDim, ex, ey, ez, hasPrev, prevDim, px, py, pz,
                main, mainMax, buffer, bufferMax, emergency, emergencyMax, power, limp, brownout,
                grace, caps, slots, capLvl, capMax,
                locked, phys, antigrav, adventure, doorsOpen, sealed, chameleon,
                exterior, trueShell, interior, choices,
                chrono, view, anchor, pEngage, pReturn, waypoints, slotChoices, extraChoices, soundRoot,
                doorVol, flightVol, humVol, controlVol,
                locateMode, locateFilter, locateSelected, locateStatus, locateBusy, locateProgramReady,
                locatePage, locateTotal, locateIds, sequenceId, sequenceStep, sequenceTotal,
                nextControl, handbrakeEngaged, lockingDown, coordIncrement, alarms, consolePower,
                openSection, consoleId, consoleChoices
        );
    }

    // Encodes every component in declaration order. Fields from extraAudioChoices onward fall back
    // to defaults when null (an empty string, "structure" for locate mode, "NONE" for sequence id,
    // an empty list), so a decoded snapshot never holds null in those fields even if the
    // server-side one did.
    public static void write(RegistryFriendlyByteBuf buf, ConsoleOpenPayload p) {
        buf.writeUUID(p.tardisId());
        buf.writeByte(p.panel());
        buf.writeUtf(p.tardisName(), 64);
        buf.writeUtf(p.ownerName(), 64);
        buf.writeUtf(p.shortId(), 16);

        buf.writeByte(p.flightPhase());
        buf.writeBoolean(p.flying());
        buf.writeBoolean(p.vortexLimbo());
        buf.writeBoolean(p.pendingHandbrake());
        buf.writeVarInt(p.throttle());
        buf.writeByte(p.controlMode());
        buf.writeBoolean(p.vortexFlight());
        buf.writeLong(p.gameTime());
        buf.writeLong(p.flightDeparture());
        buf.writeLong(p.flightArrival());
        buf.writeDouble(p.flightBudget());
        buf.writeDouble(p.flightRemaining());
        buf.writeUtf(p.destDim(), 256);
        buf.writeVarInt(p.destX());
        buf.writeVarInt(p.destY());
        buf.writeVarInt(p.destZ());
        buf.writeVarInt(p.destFacing());
        buf.writeBoolean(p.destDiagonal());
        buf.writeDouble(p.flightCost());

        buf.writeUtf(p.exteriorDim(), 256);
        buf.writeVarInt(p.exteriorX());
        buf.writeVarInt(p.exteriorY());
        buf.writeVarInt(p.exteriorZ());
        buf.writeBoolean(p.hasPrevious());
        buf.writeUtf(p.prevDim(), 256);
        buf.writeVarInt(p.prevX());
        buf.writeVarInt(p.prevY());
        buf.writeVarInt(p.prevZ());

        buf.writeDouble(p.main());
        buf.writeDouble(p.mainMax());
        buf.writeDouble(p.buffer());
        buf.writeDouble(p.bufferMax());
        buf.writeDouble(p.emergency());
        buf.writeDouble(p.emergencyMax());
        buf.writeByte(p.powerState());
        buf.writeBoolean(p.limp());
        buf.writeBoolean(p.brownout());
        buf.writeVarInt(p.brownoutGrace());
        buf.writeVarInt(p.capacitors());
        buf.writeVarInt(p.capacitorSlots());
        buf.writeVarInt(p.capacityLevel());
        buf.writeVarInt(p.capacityMax());

        buf.writeBoolean(p.locked());
        buf.writeBoolean(p.physLock());
        buf.writeBoolean(p.antiGrav());
        buf.writeBoolean(p.adventureMode());
        buf.writeBoolean(p.doorsOpen());
        buf.writeBoolean(p.doorsSealed());
        buf.writeBoolean(p.chameleonEngaged());

        buf.writeUtf(p.exteriorId(), 256);
        buf.writeUtf(p.chameleonTrueId(), 256);
        buf.writeUtf(p.interiorId(), 256);
        // The size is written before the entries so read knows how many to consume.
        buf.writeVarInt(p.exteriorChoices().size());
        for (String c : p.exteriorChoices()) buf.writeUtf(c, 256);

        buf.writeBoolean(p.chronoActive());
        buf.writeLong(p.chronoView());
        buf.writeLong(p.chronoAnchor());
        buf.writeBoolean(p.pendingChronoEngage());
        buf.writeBoolean(p.pendingChronoReturn());
        // Each waypoint is written field by field, matching the WaypointEntry constructor call in
        // read.
        buf.writeVarInt(p.waypoints().size());
        for (WaypointEntry wp : p.waypoints()) {
            buf.writeUtf(wp.name(), 64);
            buf.writeUtf(wp.dim(), 256);
            buf.writeVarInt(wp.x());
            buf.writeVarInt(wp.y());
            buf.writeVarInt(wp.z());
        }
        // Audio slot choices: '|'-separated, parallel to TardisAudioSlot ordinals ("" = no override).
        buf.writeUtf(p.audioSlotChoices, 1024);
        // A null extras string becomes empty, which audioChoice(String) treats as having no extra
        // overrides.
        buf.writeUtf(p.extraAudioChoices == null ? "" : p.extraAudioChoices, Short.MAX_VALUE);
        buf.writeUtf(p.flightSoundRoot, 256);
        buf.writeVarInt(p.audioDoorVolume);
        buf.writeVarInt(p.audioFlightVolume);
        buf.writeVarInt(p.audioHumVolume);
        buf.writeVarInt(p.audioControlVolume);
        buf.writeUtf(p.locateMode == null ? "structure" : p.locateMode, 16);
        buf.writeUtf(p.locateFilter == null ? "" : p.locateFilter, 128);
        buf.writeUtf(p.locateSelected == null ? "" : p.locateSelected, 256);
        buf.writeUtf(p.locateStatus == null ? "" : p.locateStatus, 256);
        buf.writeBoolean(p.locateBusy);
        buf.writeBoolean(p.locateProgramReady);
        buf.writeVarInt(p.locatePage);
        buf.writeVarInt(p.locateTotal);
        // A null list is sent as zero entries, and the client decodes it as an empty list.
        java.util.List<String> locateIds = p.locateIds == null ? java.util.List.of() : p.locateIds;
        buf.writeVarInt(locateIds.size());
        for (String locId : locateIds) buf.writeUtf(locId, 256);
        // A null sequence id is sent as "NONE", so the client always sees a non-null id.
        buf.writeUtf(p.sequenceId == null ? "NONE" : p.sequenceId, 256);
        buf.writeVarInt(p.sequenceStep);
        buf.writeVarInt(p.sequenceTotal);
        buf.writeUtf(p.nextControl == null ? "" : p.nextControl, 256);
        buf.writeBoolean(p.handbrakeEngaged);
        buf.writeBoolean(p.lockingDown);
        buf.writeVarInt(p.coordIncrement);
        buf.writeBoolean(p.alarms);
        buf.writeBoolean(p.consolePower);
        buf.writeUtf(p.openSection == null ? "" : p.openSection, 64);
        buf.writeUtf(p.consoleId == null ? "" : p.consoleId, 256);
        // The same null-to-empty rule applies to console choices.
        java.util.List<String> consoleChoices = p.consoleChoices == null ? java.util.List.of() : p.consoleChoices;
        buf.writeVarInt(consoleChoices.size());
        for (String choice : consoleChoices) buf.writeUtf(choice, 256);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Client-side handler: updates the open console screen of the same TARDIS, otherwise opens a new one. */
    public static void handleClient(ConsoleOpenPayload payload, IPayloadContext context) {
        // Runs on the client main thread, where the current screen may be read and replaced.
        context.enqueueWork(() -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            net.minecraft.client.gui.screens.Screen screen = mc.screen;
            // A console screen already open for the same TARDIS is updated in place through apply.
            // Any other screen, including a console screen for a different TARDIS, is replaced by
            // a new console screen built from this snapshot.
            if (screen instanceof com.garnelia.gallifreyslegacy.client.console.TardisConsoleScreen existing
                    && existing.tardisId().equals(payload.tardisId())) {
                existing.apply(payload);
                return;
            }
            mc.setScreen(new com.garnelia.gallifreyslegacy.client.console.TardisConsoleScreen(payload));
        });
    }

    // ---- convenience accessors ----

    public ConsolePanel panelEnum() { return ConsolePanel.byOrdinal(panel); }

    // Uses the snapshot's own game time, so the value stays fixed at send time. The screen can
    // pass a later tick to the overload to animate between packets.
    public float flightProgress() {
        return flightProgress(gameTime);
    }

    public float flightProgress(long gameTimeNow) {
        // Returns zero when not flying or when arrival does not come after departure. That case
        // also keeps span positive, so the division below never divides by zero.
        if (!flying || flightArrival <= flightDeparture) return 0f;
        long span = flightArrival - flightDeparture;
        // Example: with departure 1000, arrival 1200 and now 1100, done is 100 and span is 200,
        // giving 0.5. A time before departure gives done 0, and a time past arrival is clamped to
        // 1.
        long done = Math.max(0L, gameTimeNow - flightDeparture);
        return Mth.clamp((float) done / (float) span, 0f, 1f);
    }

    // Seconds to arrival, measured against the snapshot's own game time.
    public int etaSeconds() {
        return etaSeconds(gameTime);
    }

    public int etaSeconds(long gameTimeNow) {
        if (!flying) return 0;
        // Remaining ticks are divided by 20 with truncation: arrival 1200 at now 1100 is 100
        // ticks, so 5 seconds, and 119 ticks still reads 5. Once past arrival the result is
        // clamped to 0.
        return (int) Math.max(0L, (flightArrival - gameTimeNow) / 20L);
    }

    // Returns the override for a fixed slot, found by the enum ordinal in the '|'-separated
    // string; an empty string means no override.
    public String audioChoice(TardisAudioSlot slot) {
        if (slot == null || audioSlotChoices == null || audioSlotChoices.isEmpty()) return "";
        // Limit -1 keeps trailing empty entries, so "a||" yields three parts and slot 2 maps to an
        // empty override. An ordinal past the last part also returns empty; for example, "a|b"
        // with ordinal 3.
        String[] parts = audioSlotChoices.split("\\|", -1);
        if (slot.ordinal() >= parts.length) return "";
        return parts[slot.ordinal()] == null ? "" : parts[slot.ordinal()];
    }

    // Resolves a cue id first as a fixed slot. Otherwise it searches extraAudioChoices, a
    // ';'-separated list of id=value pairs in which the id "*" supplies a fallback.
    public String audioChoice(String cueId) {
        if (cueId == null || cueId.isBlank()) return "";
        TardisAudioSlot slot = TardisAudioSlot.byId(cueId);
        if (slot != null) return audioChoice(slot);
        if (extraAudioChoices == null || extraAudioChoices.isEmpty()) return "";
        // The cue id is trimmed and lowercased, while each stored id is only lowercased before
        // comparing.
        String key = cueId.trim().toLowerCase(java.util.Locale.ROOT);
        String shared = "";
        for (String pair : extraAudioChoices.split(";", -1)) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' (eq -1) or with an empty id (eq 0) are skipped. Only the first '='
            // splits the pair, so a value may contain further '='.
            if (eq <= 0) continue;
            String id = pair.substring(0, eq);
            // Example: for cue ids that name no fixed slot, "alpha=one;*=two" gives "one" for
            // "ALPHA" and "two" for "beta". An exact match returns at once wherever "*" appears,
            // and a later "*" pair replaces an earlier one.
            if ("*".equals(id)) shared = pair.substring(eq + 1);
            else if (key.equals(id.toLowerCase(java.util.Locale.ROOT))) return pair.substring(eq + 1);
        }
        // Empty when no id matched and no "*" pair was present.
        return shared;
    }

    // Compares the fields that drive the console widgets, and returns false for null. The ids,
    // names, clock, flight timing, budget and cost, energy amounts and maxima, brownout grace,
    // exterior position, chrono view and anchor, locate status and open section are not compared,
    // so snapshots differing only in those count as equal. Fields compared with plain equals are
    // read from this snapshot and must be non-null there, while the Objects.equals comparisons
    // accept null on either side.
    public boolean sameWidgetState(ConsoleOpenPayload o) {
        if (o == null) return false;
        return panel == o.panel && flightPhase == o.flightPhase && flying == o.flying
                && vortexLimbo == o.vortexLimbo && pendingHandbrake == o.pendingHandbrake
                && throttle == o.throttle && controlMode == o.controlMode && vortexFlight == o.vortexFlight
                && destDim.equals(o.destDim) && destX == o.destX && destY == o.destY
                && destZ == o.destZ && destFacing == o.destFacing && destDiagonal == o.destDiagonal
                && hasPrevious == o.hasPrevious && prevDim.equals(o.prevDim)
                && prevX == o.prevX && prevY == o.prevY && prevZ == o.prevZ
                && powerState == o.powerState && limp == o.limp && brownout == o.brownout
                && capacitors == o.capacitors && capacitorSlots == o.capacitorSlots
                && capacityLevel == o.capacityLevel && capacityMax == o.capacityMax
                && locked == o.locked && physLock == o.physLock && antiGrav == o.antiGrav
                && adventureMode == o.adventureMode && doorsOpen == o.doorsOpen
                && doorsSealed == o.doorsSealed && chameleonEngaged == o.chameleonEngaged
                && exteriorId.equals(o.exteriorId) && chameleonTrueId.equals(o.chameleonTrueId)
                && interiorId.equals(o.interiorId) && exteriorChoices.equals(o.exteriorChoices)
                && chronoActive == o.chronoActive && pendingChronoEngage == o.pendingChronoEngage
                && pendingChronoReturn == o.pendingChronoReturn
                && waypoints.equals(o.waypoints)
                && audioSlotChoices.equals(o.audioSlotChoices)
                && Objects.equals(consoleId, o.consoleId)
                && Objects.equals(consoleChoices, o.consoleChoices)
                && Objects.equals(extraAudioChoices, o.extraAudioChoices)
                && flightSoundRoot.equals(o.flightSoundRoot)
                && audioDoorVolume == o.audioDoorVolume
                && audioFlightVolume == o.audioFlightVolume
                && audioHumVolume == o.audioHumVolume
                && audioControlVolume == o.audioControlVolume
                && Objects.equals(locateMode, o.locateMode)
                && Objects.equals(locateFilter, o.locateFilter)
                && Objects.equals(locateSelected, o.locateSelected)
                && locateBusy == o.locateBusy
                && locateProgramReady == o.locateProgramReady
                && locatePage == o.locatePage
                && locateTotal == o.locateTotal
                && Objects.equals(locateIds, o.locateIds)
                && Objects.equals(sequenceId, o.sequenceId)
                && sequenceStep == o.sequenceStep
                && sequenceTotal == o.sequenceTotal
                && Objects.equals(nextControl, o.nextControl)
                && handbrakeEngaged == o.handbrakeEngaged
                && lockingDown == o.lockingDown
                && coordIncrement == o.coordIncrement
                && alarms == o.alarms && consolePower == o.consolePower;
    }
}
