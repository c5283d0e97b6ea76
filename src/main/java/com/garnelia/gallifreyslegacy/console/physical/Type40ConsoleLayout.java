package com.garnelia.gallifreyslegacy.console.physical;

import com.garnelia.gallifreyslegacy.registry.DatapackCatalogs;
import com.garnelia.gallifreyslegacy.registry.TardisDatapackRegistries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Type 40 console control map: controls are laid out on six panel faces, 60° apart, in
 * geometry units (1/16 block) relative to the console block, and rotated by the
 * console's facing.
 */
public final class Type40ConsoleLayout {

    /** A control anchored at block position + geometry offset. */
    public record Slot(ConsoleControlId id, double geoX, double geoY, double geoZ) {}

    /**
     * Built once when the class loads. build() returns an immutable list in face order, each
     * face's controls in the order they are listed.
     */
    private static final List<Slot> SLOTS = build();

    private Type40ConsoleLayout() {}

    public static List<Slot> slots() {
        return SLOTS;
    }

    /**
     * World offset from the console block for a control, oriented to {@code facing}. A
     * datapack control placement for the control's id overrides the built-in position.
     */
    public static Vec3 worldOffset(Slot slot, Direction facing) {
        // Datapack placements use the same geometry units and go through the same rotation, so an
        // override only gives the unrotated position.
        TardisDatapackRegistries.ControlPlacement placement =
                DatapackCatalogs.placement(slot.id().getSerializedName());
        if (placement != null) {
            return geoToWorld(placement.x(), placement.y(), placement.z(), facing);
        }
        return geoToWorld(slot.geoX, slot.geoY, slot.geoZ, facing);
    }

    /** Spawn point of the control's interaction entity, slightly below the control centre. */
    public static Vec3 entityPos(Slot slot, Direction facing) {
        Vec3 c = worldOffset(slot, facing);
        // 0.09 of a block, which is about 1.4 geometry units.
        return new Vec3(c.x, c.y - 0.09, c.z);
    }

    /** Converts geometry units to a block-relative offset, rotated by {@code facing}. */
    private static Vec3 geoToWorld(double geoX, double geoY, double geoZ, Direction facing) {
        // Example, facing NORTH: geo (0, 12, 14.2) gives ix 0 and iz 14.2, so the world offset is
        // (0.5, 0.75, 1.3875).
        double ix = -geoX, iz = geoZ; // mirror the X axis
        double rx, rz;
        // SOUTH turns the layout 180° and WEST/EAST turn it 90° either way. NORTH, and also UP and
        // DOWN, keep it unrotated.
        switch (facing) {
            case SOUTH -> { rx = -ix; rz = -iz; }
            case WEST -> { rx = iz; rz = -ix; }
            case EAST -> { rx = -iz; rz = ix; }
            default -> { rx = ix; rz = iz; }
        }
        // The +8 puts geometry (0,0) at the block centre, since 8/16 = 0.5.
        return new Vec3((8.0 + rx) / 16.0, geoY / 16.0, (8.0 + rz) / 16.0);
    }

    private static List<Slot> build() {
        List<Slot> out = new ArrayList<>();
        // The order of these calls only sets the slot order. Each panel's angle comes from
        // ConsolePanelFace.ordinal(), not from this order.
        place(out, ConsolePanelFace.DESTINATION, List.of(
                ConsoleControlId.NAVCOM, ConsoleControlId.INCREMENT,
                ConsoleControlId.COORD_X, ConsoleControlId.COORD_Y, ConsoleControlId.COORD_Z,
                ConsoleControlId.DIMENSION, ConsoleControlId.DIRECTION, ConsoleControlId.ZIGZAG,
                ConsoleControlId.TELEPATHIC, ConsoleControlId.SCANNER, ConsoleControlId.WAYPOINT,
                ConsoleControlId.RECALL));
        place(out, ConsolePanelFace.FLIGHT, List.of(
                ConsoleControlId.HELMIC, ConsoleControlId.THROTTLE, ConsoleControlId.LOCKING_DOWN,
                ConsoleControlId.HANDBRAKE, ConsoleControlId.STABILISERS, ConsoleControlId.WIBBLY,
                ConsoleControlId.TREMULATOR, ConsoleControlId.DEMAT_CIRCUIT,
                ConsoleControlId.MATERIALISE, ConsoleControlId.EMERGENCY));
        place(out, ConsolePanelFace.TEMPORAL, List.of(
                ConsoleControlId.FAST_RETURN, ConsoleControlId.TIME_FLOW,
                ConsoleControlId.TIME_SENSOR, ConsoleControlId.TIME_PATH, ConsoleControlId.STASIS));
        place(out, ConsolePanelFace.EXTERIOR, List.of(
                ConsoleControlId.DOOR, ConsoleControlId.LOCK, ConsoleControlId.CHAMELEON,
                ConsoleControlId.LAND_TYPE, ConsoleControlId.SHIELDS, ConsoleControlId.REPAIR,
                ConsoleControlId.HADS, ConsoleControlId.CLOAK));
        place(out, ConsolePanelFace.POWER, List.of(
                ConsoleControlId.MASTER_POWER, ConsoleControlId.REFUELER, ConsoleControlId.ALARMS,
                ConsoleControlId.AUDIO, ConsoleControlId.THERMO_BUFFER));
        place(out, ConsolePanelFace.SHIP, List.of(
                ConsoleControlId.PHYSLOCK, ConsoleControlId.ANTIGRAV,
                ConsoleControlId.VORTEX, ConsoleControlId.TRANSLATOR));
        return List.copyOf(out);
    }

    /** Lays controls out in a grid on one panel, in panel-local polar coordinates → geometry. */
    private static void place(List<Slot> out, ConsolePanelFace face, List<ConsoleControlId> ids) {
        // Reordering the ConsolePanelFace constants moves the panels round the console. Ordinal 0
        // faces -Z, then each next one is 60° further round.
        int panel = face.ordinal();
        double theta = Math.toRadians(panel * 60.0);
        // outward unit vector on the XZ plane; tan is the same vector turned 90°, running along
        // the panel.
        double outX = Math.sin(theta), outZ = -Math.cos(theta);
        double tanX = Math.cos(theta), tanZ = Math.sin(theta);
        // For example, DESTINATION's 12 ids give 4 columns and 3 rows, EXTERIOR's 8 give 3
        // columns, and SHIP's 4 give 2 columns.
        int cols = ids.size() <= 4 ? 2 : (ids.size() <= 9 ? 3 : 4);
        for (int i = 0; i < ids.size(); i++) {
            // Rows fill in list order, so the first ids sit outermost.
            int row = i / cols, col = i % cols;
            // Columns are centred on the panel axis; with 4 columns u is -6.9, -2.3, 2.3 or 6.9.
            double u = (col - (cols - 1) * 0.5) * 4.6; // tangential spread along the panel
            // Row 0 is at 14.2, row 1 at 10.8 and row 2 at 7.4. A fifth row would reach 0.6,
            // almost the centre.
            double r = 14.2 - row * 3.4;               // radial spread, toward the console centre
            double gx = outX * r + tanX * u;
            double gz = outZ * r + tanZ * u;
            // Base height is 12 geometry units (0.75 block) plus the control's lift.
            double gy = 12.0 + lift(ids.get(i));
            out.add(new Slot(ids.get(i), gx, gy, gz));
        }
    }

    /**
     * Extra height in geometry units for each control type. Any id not listed, such as ZIGZAG or
     * RECALL, gets 0.55.
     */
    private static double lift(ConsoleControlId id) {
        return switch (id) {
            case HANDBRAKE, THROTTLE, HELMIC -> 1.8;
            case LOCKING_DOWN, STABILISERS -> 1.5;
            case DEMAT_CIRCUIT, DOOR, LOCK, MASTER_POWER, PHYSLOCK, ANTIGRAV, VORTEX, SHIELDS,
                 REPAIR, HADS, CLOAK, ALARMS, TRANSLATOR, STASIS, WIBBLY, TREMULATOR,
                 THERMO_BUFFER -> 1.1;
            case INCREMENT, COORD_X, COORD_Y, COORD_Z, DIMENSION, DIRECTION,
                 TIME_FLOW, TIME_SENSOR, TIME_PATH, LAND_TYPE -> 0.35;
            case NAVCOM, SCANNER, TELEPATHIC -> 1.3;
            default -> 0.55;
        };
    }
}
