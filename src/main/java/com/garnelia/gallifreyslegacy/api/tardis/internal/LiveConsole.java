/*
 * Exposes one ship's physical console: pressing and dry-running controls, inspecting, starting and
 * aborting control sequences, reading latch state and switching the console type. Clicks are
 * screened by the click rule in Catalogs before any console code runs. Sequence state lives in the
 * ship's TardisData and is changed through ControlSequenceEngine. Of these methods, only setType
 * runs inside SessionGate.calling; starting a sequence posts its own before and after events
 * around the engine call.
 */
package com.garnelia.gallifreyslegacy.api.tardis.internal;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.TardisApi;
import com.garnelia.gallifreyslegacy.api.tardis.ActionSource;
import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.api.tardis.Outcome;
import com.garnelia.gallifreyslegacy.api.tardis.ShipEvents;
import com.garnelia.gallifreyslegacy.api.tardis.Tardis;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlHandler;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleSessionBridge;
import com.garnelia.gallifreyslegacy.console.physical.ControlSequenceEngine;
import com.garnelia.gallifreyslegacy.console.physical.ControlSequenceRecipe;
import com.garnelia.gallifreyslegacy.console.physical.ControlSequenceRegistry;
import com.garnelia.gallifreyslegacy.data.TardisData;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

final class LiveConsole implements Tardis.Console {

    private final LiveTardis ship;

    LiveConsole(LiveTardis ship) {
        this.ship = ship;
    }

    @Override
    public Outcome<java.lang.Void> press(String control, Click click, ActionSource source) {
        // A click the rule forbids is denied here and never reaches the session bridge. Otherwise
        // the bridge gets both the actor resolved from the source and the source itself.
        if (!Catalogs.clickAllowed(control, click)) {
            return Outcome.denied(TardisMod.id("click_rule"), Component.literal("click_rule"));
        }
        return ConsoleSessionBridge.press(ship, ship.actor(source), control, click, source);
    }

    @Override
    public Outcome<Boolean> allowed(String control, Click click) {
        // An unknown control name is a denial, while a known control that the click rule blocks is
        // ok(false), so callers can tell a bad name from a refused click.
        ConsoleControlId id = ConsoleControlId.byName(control);
        if (id == null) return Outcome.denied(TardisMod.id("no_control"), Component.literal("no_control"));
        if (!Catalogs.clickAllowed(control, click)) return Outcome.ok(false);
        // Otherwise the answer comes from the handler's dry run on the ship's data, with the API
        // click converted to the console's own click type.
        return Outcome.ok(ConsoleControlHandler
                .dryRun(ship.server, ship.data, id, ConsoleSessionBridge.toClick(click)));
    }

    @Override
    public Optional<ShipEvents.RunningSequence> current() {
        ControlSequenceRecipe recipe = ControlSequenceEngine.recipe(ship.data);
        // A missing recipe, or one with no steps, counts as no running sequence.
        if (recipe == null || recipe.steps().isEmpty()) return Optional.empty();
        int step = ship.data.consoleSequenceStep();
        ConsoleControlId next = ControlSequenceEngine.nextControl(ship.data);
        // For example, a three-step recipe at stored step 1 yields step 1 of 3. The last field is
        // the next control's serialized name, or null when the engine reports no next control.
        return Optional.of(new ShipEvents.RunningSequence(
                recipe.id(), step, recipe.steps().size(), next == null ? null : next.getSerializedName()));
    }

    @Override
    public Outcome<java.lang.Void> start(ResourceLocation sequence, ActionSource source) {
        ControlSequenceRecipe recipe = ControlSequenceRegistry.get(sequence);
        if (recipe == null) return Outcome.denied(TardisMod.id("no_sequence"), Component.literal("no_sequence"));

        // Event listeners may veto before anything changes. A non-null result from Outcomes.gate
        // is that veto and is returned as is.
        Outcome<java.lang.Void> veto = Outcomes.gate(
                new ShipEvents.SequenceBefore(ship, source, sequence, 0));
        if (veto != null) return veto;

        // Sequences always start from step 0, and the after event is posted only once the engine
        // has started.
        ControlSequenceEngine.start(ship.server, ship.data, recipe, 0);
        NeoForge.EVENT_BUS.post(new ShipEvents.SequenceAfter(ship, source, sequence, 0));
        return Outcome.ok(null);
    }

    @Override
    public Outcome<java.lang.Void> abort(ActionSource source) {
        if (!ControlSequenceEngine.isActive(ship.data)) {
            return Outcome.denied(TardisMod.id("no_sequence"), Component.literal("no_sequence"));
        }
        // Aborting posts no events, unlike start.
        ControlSequenceEngine.clear(ship.server, ship.data);
        return Outcome.ok(null);
    }

    @Override
    public Tardis.Latches latches() {
        // Built fresh from the ship's data on each call, so it holds the four flags as they were
        // at that moment.
        return new Tardis.Latches(ship.data.consoleShields(), ship.data.consoleHads(),
                ship.data.consoleLamps(), ship.data.pendingHandbrake());
    }

    @Override
    public List<String> controls() {
        return Catalogs.controls();
    }

    @Override
    public ResourceLocation type() {
        return ship.data.consoleType();
    }

    @Override
    public Outcome<java.lang.Void> setType(ResourceLocation console, ActionSource source) {
        // Setting the current console is a no-op; a console id the API rejects is denied.
        return SessionGate.calling(source, () -> {
            ResourceLocation from = ship.data.consoleType();
            if (from.equals(console)) return Outcome.ok(null);
            ShipEvents.ConsoleBefore before = new ShipEvents.ConsoleBefore(ship, source, from, console);
            // A cancelled before event ends the change with a veto carrying that event's vetoer,
            // and the console type stays as it was.
            if (SessionGate.cancelled(before)) return Outcome.vetoed(before.vetoer());
            if (!TardisApi.setConsole(ship.server, ship.id(), console)) {
                // When the API refuses the id, the ConsoleBefore entry is dropped through
                // SessionGate.drop instead of finished, and the call is denied.
                SessionGate.drop(ShipEvents.ConsoleBefore.class);
                return Outcome.denied(TardisMod.id("unknown_console"), Component.literal("unknown_console"));
            }
            // The after event reports the type read back from the data after the change, not the
            // requested id.
            SessionGate.finish(
                    new ShipEvents.ConsoleAfter(ship, source, from, ship.data.consoleType()),
                    ShipEvents.ConsoleBefore.class);
            return Outcome.ok(null);
        });
    }

    /** The id of the running sequence, or null when none runs. */
    @Nullable
    static ResourceLocation runningId(TardisData data) {
        ControlSequenceRecipe recipe = ControlSequenceEngine.recipe(data);
        return recipe == null ? null : recipe.id();
    }
}
