/*
 * Converts between the data-layer types and the public api types: flight phase, control mode and
 * waypoints go both ways, while flight and interior populate outcomes and their result records go
 * one way, internal to api. The result converters reuse the outcome converters, so their null
 * handling carries over. Null inputs resolve to a fixed fallback rather than throwing wherever a
 * null check or an equality test is used.
 */
package com.garnelia.gallifreyslegacy.internal;

import com.garnelia.gallifreyslegacy.api.InteriorPopulateOutcome;
import com.garnelia.gallifreyslegacy.api.InteriorPopulateResult;
import com.garnelia.gallifreyslegacy.api.WaypointView;
import com.garnelia.gallifreyslegacy.api.flight.ControlMode;
import com.garnelia.gallifreyslegacy.api.flight.FlightActionOutcome;
import com.garnelia.gallifreyslegacy.api.flight.FlightActionResult;
import com.garnelia.gallifreyslegacy.api.flight.FlightPhase;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisWaypoint;
import com.garnelia.gallifreyslegacy.dimension.TardisDimensionHelper;
import com.garnelia.gallifreyslegacy.flight.FlightControlMode;
import com.garnelia.gallifreyslegacy.flight.TardisFlightManager;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Translates the internal data-layer enums into the public {@code api} view types.
 *
 * <p>These switches are deliberately <em>exhaustive</em> (no {@code default}): a future
 * internal value will fail to compile here rather than silently mapping wrong.</p>
 */
@ApiStatus.Internal
public final class ApiBridges {

    /**
     * Static conversion holder; the private constructor keeps it from being instantiated.
     */
    private ApiBridges() {}

    /**
     * A missing flight state reads as GROUNDED, so a TARDIS with no recorded state looks parked to
     * api callers.
     */
    public static FlightPhase flightPhase(@Nullable TardisData.FlightState s) {
        if (s == null) return FlightPhase.GROUNDED;
        return switch (s) {
            case GROUNDED -> FlightPhase.GROUNDED;
            case TAKING_OFF -> FlightPhase.TAKING_OFF;
            case IN_FLIGHT -> FlightPhase.IN_FLIGHT;
            case LANDING -> FlightPhase.LANDING;
        };
    }

    /**
     * Inverse of flightPhase with no null guard: a null phase makes the enum switch throw
     * NullPointerException.
     */
    public static TardisData.FlightState flightState(FlightPhase p) {
        return switch (p) {
            case GROUNDED -> TardisData.FlightState.GROUNDED;
            case TAKING_OFF -> TardisData.FlightState.TAKING_OFF;
            case IN_FLIGHT -> TardisData.FlightState.IN_FLIGHT;
            case LANDING -> TardisData.FlightState.LANDING;
        };
    }

    /**
     * Only UNSTABILISED is matched explicitly; every other value, including null, since the test
     * is reference equality, becomes STABILISED.
     */
    public static ControlMode controlMode(FlightControlMode m) {
        return m == FlightControlMode.UNSTABILISED ? ControlMode.UNSTABILISED : ControlMode.STABILISED;
    }

    /**
     * Same rule in reverse: anything but UNSTABILISED, null included, maps to STABILISED.
     */
    public static FlightControlMode flightControlMode(ControlMode m) {
        return m == ControlMode.UNSTABILISED ? FlightControlMode.UNSTABILISED : FlightControlMode.STABILISED;
    }

    /**
     * Copies the seven waypoint fields positionally; waypoint() below passes them in the same
     * order, so converting one way and back yields the same field values.
     */
    public static WaypointView waypointView(TardisWaypoint w) {
        return new WaypointView(w.name(), w.dimension(), w.pos(), w.facing(),
                w.diagonal(), w.perpStep(), w.depthStep());
    }

    /**
     * Inverse of waypointView, with the same argument order.
     */
    public static TardisWaypoint waypoint(WaypointView w) {
        return new TardisWaypoint(w.name(), w.dimension(), w.pos(),
                w.facing(), w.diagonal(), w.perpStep(), w.depthStep());
    }

    /**
     * A null outcome becomes FAILED, an api value no internal outcome maps to, so callers can tell
     * a missing result from every real outcome.
     */
    public static FlightActionOutcome flightOutcome(@Nullable TardisFlightManager.Outcome o) {
        if (o == null) return FlightActionOutcome.FAILED;
        return switch (o) {
            case TAKEOFF_STARTED -> FlightActionOutcome.TAKEOFF_STARTED;
            case LANDING_STARTED -> FlightActionOutcome.LANDING_STARTED;
            case NO_DESTINATION -> FlightActionOutcome.NO_DESTINATION;
            case NOT_PLACED -> FlightActionOutcome.NOT_PLACED;
            case UNSTABLE -> FlightActionOutcome.UNSTABLE;
            case DOORS_OPEN -> FlightActionOutcome.DOORS_OPEN;
            case ALREADY_LANDING -> FlightActionOutcome.ALREADY_LANDING;
            case INSUFFICIENT_ARTRON -> FlightActionOutcome.INSUFFICIENT_ARTRON;
            case DIMENSION_NOT_SAMPLED -> FlightActionOutcome.DIMENSION_NOT_SAMPLED;
            case INTERIOR_DIMENSION -> FlightActionOutcome.INTERIOR_DIMENSION;
            case CHRONO_IN_PROGRESS -> FlightActionOutcome.CHRONO_IN_PROGRESS;
            case CHRONO_NOT_ACTIVE -> FlightActionOutcome.CHRONO_NOT_ACTIVE;
            case CHRONO_DISABLED -> FlightActionOutcome.CHRONO_DISABLED;
            case CHRONO_FUTURE -> FlightActionOutcome.CHRONO_FUTURE;
            case CHRONO_ALREADY_THERE -> FlightActionOutcome.CHRONO_ALREADY_THERE;
            case CHRONO_IO_ERROR -> FlightActionOutcome.CHRONO_IO_ERROR;
            case CHRONO_REWINDING -> FlightActionOutcome.CHRONO_REWINDING;
            case CANCELLED -> FlightActionOutcome.CANCELLED;
        };
    }

    /**
     * The outcome goes through flightOutcome, so a null outcome in the result becomes FAILED;
     * totalTicks is copied unchanged.
     */
    public static FlightActionResult flightResult(TardisFlightManager.ToggleResult r) {
        return new FlightActionResult(flightOutcome(r.outcome()), r.totalTicks());
    }

    /**
     * A null populate outcome becomes FAILED, mirroring flightOutcome.
     */
    public static InteriorPopulateOutcome interiorOutcome(@Nullable TardisDimensionHelper.PopulateOutcome o) {
        if (o == null) return InteriorPopulateOutcome.FAILED;
        return switch (o) {
            case SCHEMATIC -> InteriorPopulateOutcome.SCHEMATIC;
            case SCHEMATIC_MISSING -> InteriorPopulateOutcome.SCHEMATIC_MISSING;
            case SCHEMATIC_NO_INSERTER -> InteriorPopulateOutcome.SCHEMATIC_NO_INSERTER;
        };
    }

    /**
     * Door count and structure pass through unchanged; only the outcome is translated.
     */
    public static InteriorPopulateResult interiorResult(TardisDimensionHelper.PopulateResult r) {
        return new InteriorPopulateResult(interiorOutcome(r.outcome()), r.doorCount(), r.structure());
    }
}
