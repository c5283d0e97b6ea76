/*
 * Checks that the hooks an add-on registers through Hooks or Gallifrey are consulted by the code
 * paths that read them: door use, artron gains and draws, takeoff, landing, control presses,
 * flight-dance failures, server ticks and monitor modes. It also checks that those paths post
 * their Pre/Post or Before/After events. Each test registers its hook, drives the placed test ship
 * through the public APIs or simulated server ticks, asserts the effect, and then removes the hook
 * in a finally block so the static registries do not carry it into later tests. Where a
 * registration is undone without an unregister call, the test reaches the static collections by
 * reflection and restores them in place.
 */
package com.garnelia.gallifreyslegacy.api;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.api.access.KeyRole;
import com.garnelia.gallifreyslegacy.api.access.TardisAccessApi;
import com.garnelia.gallifreyslegacy.api.event.TardisAccessChangedEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisArtronCapacityEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisArtronChangeEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisDoorToggleEvent;
import com.garnelia.gallifreyslegacy.api.flight.FlightActionOutcome;
import com.garnelia.gallifreyslegacy.api.flight.FlightPhase;
import com.garnelia.gallifreyslegacy.api.flight.TardisFlightApi;
import com.garnelia.gallifreyslegacy.api.landing.LandingValidator;
import com.garnelia.gallifreyslegacy.api.portal.DoorLeaf;
import com.garnelia.gallifreyslegacy.api.power.ArtronPool;
import com.garnelia.gallifreyslegacy.api.power.ArtronSubsystem;
import com.garnelia.gallifreyslegacy.api.power.TardisPowerApi;
import com.garnelia.gallifreyslegacy.api.spi.DoorInteractionInterceptor;
import com.garnelia.gallifreyslegacy.api.tardis.ActionSource;
import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.api.tardis.Gallifrey;
import com.garnelia.gallifreyslegacy.api.tardis.Hooks;
import com.garnelia.gallifreyslegacy.api.tardis.ShipEvents;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.console.ConsoleMonitor;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;
import com.garnelia.gallifreyslegacy.console.physical.ControlUses;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.flight.DanceConsequences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The SPI hooks an add-on registers, each seen by the job that reads it, and the events those jobs post. */
class ApiHooksTest extends PlacedShipTest {
    /**
     * Shared id under which most hooks here are registered; unregistering by this same id in each
     * finally block is what undoes the registration.
     */
    static final ResourceLocation ADDON = ResourceLocation.fromNamespaceAndPath("testaddon", "hook");
    /**
     * Reads the door state from the shell block in the overworld at TestShip.SHELL, not from the
     * ship's saved data, so it shows what a player would see.
     */
    private boolean doorsOpen() {
        return TardisExteriorBlock.anyDoorOpen(t.server.overworld().getBlockState(TestShip.SHELL));
    }

    /**
     * Moves the pilot to a fixed spot near the shell, uses the shell block on its north face, then
     * ticks 20 times so the next use is not swallowed by the door's cooldown.
     */
    private void useDoor() {
        t.pilot.moveTo(0.5, 64, 2.4, 0f, 0f);
        t.host.use(t.pilot, TestShip.SHELL, Direction.NORTH);
        t.host.tick(20); // past the door's use cooldown
    }

    @Test
    void doorInterceptorAndDoorTogglePreStopAPlayersDoorUse() {
        // A one-element list lets the lambda below read a decision that the test swaps between
        // uses; the interceptor always returns whatever sits at index 0.
        List<DoorInteractionInterceptor.Decision> decision = new ArrayList<>(List.of(DoorInteractionInterceptor.Decision.DENY));
        Hooks.get().doorIntercept(ADDON, (ship, source, leaf, opening) -> decision.get(0));
        try {
            useDoor();
            assertFalse(doorsOpen(), "the interceptor denies");
            // With ALLOW the interceptor steps aside, so a listener that cancels
            // TardisDoorToggleEvent.Pre becomes the only thing stopping the door.
            decision.set(0, DoorInteractionInterceptor.Decision.ALLOW);
            List<TardisDoorToggleEvent.Pre> vetoed = t.listen(TardisDoorToggleEvent.Pre.class, true);
            useDoor();
            assertFalse(doorsOpen(), "a cancelled Pre keeps the doors shut");
            // The vetoed Pre still reports an opening, because the doors were shut when the pilot
            // used them.
            assertTrue(vetoed.get(0).isOpening());
            // Removes the cancelling listener added above; the following use depends on this,
            // since it must open the doors and post a Post event.
            t.close();

            List<TardisDoorToggleEvent.Post> post = t.listen(TardisDoorToggleEvent.Post.class);
            useDoor();
            assertTrue(doorsOpen());
            assertTrue(post.get(0).isOpening());
            // FORCE_OPEN is checked through the portal API rather than a player use: a request to
            // set both leaves closed (false) still reports ok and leaves the doors open.
            decision.set(0, DoorInteractionInterceptor.Decision.FORCE_OPEN);
            assertTrue(com.garnelia.gallifreyslegacy.api.portal.TardisPortalApi.setDoorOpen(t.server, t.id, DoorLeaf.BOTH, false).isOk());
            assertTrue(doorsOpen(), "FORCE_OPEN turns a close into an open");
        } finally {
            // Unregistered in finally so that a failed assertion cannot leave a DENY or FORCE_OPEN
            // interceptor active for other tests.
            Hooks.DOOR_INTERCEPTORS.unregister(ADDON);
        }
    }

    @Test
    void artronSourceAndDrawPoliciesShapePowerBusChangesWithEvents() {
        // Empties the MAIN pool so that the gain and draw amounts below can be checked as absolute
        // values.
        TardisPowerApi.setPool(t.server, t.id, ArtronPool.MAIN, 0);
        List<TardisArtronChangeEvent.Post> changes = t.listen(TardisArtronChangeEvent.Post.class);
        ResourceLocation draw = ResourceLocation.fromNamespaceAndPath("testaddon", "draw");
        Hooks.get().artronSource(ADDON, (ship, source, pool, amount) -> amount * 2);
        // The draw policy returns -1 for AUX, which the assertions below show as a refused draw,
        // and halves the request for any other subsystem.
        Hooks.get().artronDraw(draw, (ship, source, subsystem, amount) -> subsystem == ArtronSubsystem.AUX ? -1 : amount / 2);
        try {
            // Trace: adding 10 passes through the source hook as 20, so the pool goes from 0 to 20
            // and the first Post event has a delta of 20; drawing 8 for FLIGHT is halved to 4,
            // which leaves 16.
            assertTrue(TardisPowerApi.addPool(t.server, t.id, ArtronPool.MAIN, 10).isOk());
            assertEquals(20, TardisPowerApi.getPool(t.server, t.id, ArtronPool.MAIN), 1e-6, "the source doubles the gain");
            assertEquals(20, changes.get(0).getDelta(), 1e-6);
            // orElse(true) makes an empty result fail the assertion, so only an explicit false
            // from the AUX veto passes.
            assertFalse(TardisPowerApi.tryDraw(t.server, t.id, ArtronSubsystem.AUX, 10).orElse(true), "the draw policy vetoes AUX");
            assertTrue(TardisPowerApi.tryDraw(t.server, t.id, ArtronSubsystem.FLIGHT, 8).isOk());
            assertEquals(16, TardisPowerApi.getPool(t.server, t.id, ArtronPool.MAIN), 1e-6, "the draw policy halves FLIGHT");
        } finally {
            Hooks.ARTRON_SOURCES.unregister(ADDON);
            Hooks.ARTRON_DRAWS.unregister(draw);
        }
        // With both hooks gone, a cancelling Pre listener alone must make addPool fail and leave
        // the pool at 16.
        t.listen(TardisArtronChangeEvent.Pre.class, true);
        assertFalse(TardisPowerApi.addPool(t.server, t.id, ArtronPool.MAIN, 5).isOk());
        assertEquals(16, TardisPowerApi.getPool(t.server, t.id, ArtronPool.MAIN), 1e-6);
        t.close();

        // The Post list is attached before the cancelling Pre listener, so the cancelled upgrade
        // can be shown to leave the MAIN maximum unchanged.
        List<TardisArtronCapacityEvent.Post> raised = t.listen(TardisArtronCapacityEvent.Post.class);
        t.listen(TardisArtronCapacityEvent.Pre.class, true);
        double max = TardisPowerApi.getPoolMax(t.server, t.id, ArtronPool.MAIN);
        // isCancelled tells a Pre veto apart from other kinds of failure.
        assertTrue(TardisPowerApi.upgradeCapacity(t.server, t.id).isCancelled());
        assertEquals(max, TardisPowerApi.getPoolMax(t.server, t.id, ArtronPool.MAIN));
        t.close();
        // A fresh Post listener after close; this time the upgrade goes through, and the event
        // must report a move up of exactly one tier.
        raised = t.listen(TardisArtronCapacityEvent.Post.class);
        assertTrue(TardisPowerApi.upgradeCapacity(t.server, t.id).orElse(false));
        assertEquals(raised.get(0).getFromTier() + 1, raised.get(0).getToTier());
    }

    @Test
    void rosterChangesPostAccessChanged() {
        // Events are recorded in posting order, so the list below pins the grant before the
        // revoke.
        List<TardisAccessChangedEvent> seen = t.listen(TardisAccessChangedEvent.class);
        UUID guest = UUID.randomUUID();
        TardisAccessApi.grantAccess(t.server, t.id, guest, KeyRole.GUEST);
        TardisAccessApi.revokeAccess(t.server, t.id, guest);
        assertEquals(List.of(TardisAccessChangedEvent.Kind.GRANTED, TardisAccessChangedEvent.Kind.REVOKED),
                seen.stream().map(TardisAccessChangedEvent::getKind).toList());
        assertEquals(guest, seen.get(0).getPlayerUuid());
        assertEquals(KeyRole.GUEST, seen.get(0).getRole());
    }

    @Test
    void takeoffBeforeVetoStopsAFlightAndLandingHooksSeeTheRealLanding() {
        // Power is filled so that the veto listener is the only thing that can stop this first
        // takeoff.
        TardisPowerApi.fillAll(t.server, t.id);
        BlockPos dest = new BlockPos(20, 64, 20);
        TardisFlightApi.setDestination(t.server, t.id, WorldLocation.of(Level.OVERWORLD, dest));
        // Registered on the NeoForge bus as a Consumer variable, so the same reference can be
        // passed to unregister in finally.
        java.util.function.Consumer<ShipEvents.TakeoffBefore> veto = e -> e.veto(ADDON);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(ShipEvents.TakeoffBefore.class, veto);
        try {
            // Any outcome other than TAKEOFF_STARTED passes, including an empty value; the phase
            // check below then confirms that the ship stayed GROUNDED.
            assertNotEquals(FlightActionOutcome.TAKEOFF_STARTED, TardisFlightApi.beginFlight(t.server, t.id).value().map(r -> r.outcome()).orElse(null));
        } finally {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.unregister(veto);
        }
        TardisHandle handle = TardisApi.getTardis(t.server, t.id).orElseThrow();
        assertEquals(FlightPhase.GROUNDED, handle.flightPhase());

        List<WorldLocation> asked = new ArrayList<>();
        ResourceLocation score = ResourceLocation.fromNamespaceAndPath("testaddon", "score");
        // The validator allows every candidate but records each one, so the test can later check
        // that the real landing spot was among those it was asked about.
        Hooks.get().landingValidator(ADDON, (ship, source, candidate) -> {
            asked.add(candidate);
            return LandingValidator.Verdict.ALLOW;
        });
        List<Double> scored = new ArrayList<>();
        // Registered straight on the LANDING_SCORES registry, with a cast to select the
        // score-modifier type; it returns the base score unchanged and only records it.
        Hooks.LANDING_SCORES.register(score, (com.garnelia.gallifreyslegacy.api.landing.LandingScoreModifier) (server, ship, candidate, base) -> {
            scored.add(base);
            return base;
        });
        // Takeoff and landing are observed through their After events; exactly one of each is
        // expected.
        List<ShipEvents.TakeoffAfter> took = t.listen(ShipEvents.TakeoffAfter.class);
        List<ShipEvents.LandAfter> landed = t.listen(ShipEvents.LandAfter.class);
        try {
            assertEquals(FlightActionOutcome.TAKEOFF_STARTED, TardisFlightApi.beginFlight(t.server, t.id).value().orElseThrow().outcome());
            assertEquals(1, took.size());
            // Ticks at most 400 times until the ship reaches IN_FLIGHT, then landNow asks for an
            // immediate landing, and at most 1000 more ticks wait for LandAfter; the bounds keep a
            // stuck flight from running forever.
            for (int i = 0; i < 400 && handle.flightPhase() != FlightPhase.IN_FLIGHT; i++) t.host.tick();
            assertTrue(TardisFlightApi.landNow(t.server, t.id).isOk());
            for (int i = 0; i < 1000 && landed.isEmpty(); i++) t.host.tick();
        } finally {
            Hooks.LANDING_VALIDATORS.unregister(ADDON);
            Hooks.LANDING_SCORES.unregister(score);
        }
        assertEquals(1, landed.size());
        assertFalse(asked.isEmpty(), "the validator was asked about the landing spot");
        // Only X and Z are compared, so a candidate at a different height from the destination
        // still counts.
        assertTrue(asked.stream().anyMatch(c -> c.pos().getX() == dest.getX() && c.pos().getZ() == dest.getZ()), asked::toString);
        assertFalse(scored.isEmpty(), "the score modifier ranked the candidates");
        // The spot reported by LandAfter must equal a position that the validator saw, which ties
        // the hook to the landing actually used.
        assertTrue(asked.stream().anyMatch(c -> c.pos().equals(landed.get(0).spot().pos())), "the accepted spot passed the validator");
        assertEquals(FlightPhase.GROUNDED, handle.flightPhase());
    }

    @Test
    void aControlUseAndADanceConsequenceReplaceTheBuiltInsTheyName() throws Exception {
        // These ids are in the mod's own namespace, so registering them replaces the built-in
        // entries that carry the same names.
        ResourceLocation ack = com.garnelia.gallifreyslegacy.TardisMod.id("ack");
        ResourceLocation spin = com.garnelia.gallifreyslegacy.TardisMod.id("spin");
        ResourceLocation alarms = com.garnelia.gallifreyslegacy.TardisMod.id("alarms");
        // The control-use and dance-consequence maps are reached by reflection and copied, so that
        // finally can put back exactly what was there before.
        Map<ResourceLocation, Object> uses = staticMap(ControlUses.class, "USES");
        Map<ResourceLocation, Object> consequences = staticMap(DanceConsequences.class, "CONSEQUENCES");
        Map<ResourceLocation, Object> usesBefore = new HashMap<>(uses);
        Map<ResourceLocation, Object> consequencesBefore = new HashMap<>(consequences);
        List<Click> clicks = new ArrayList<>();
        List<String> missed = new ArrayList<>();
        try {
            // The replacement ack use records the click; pressing the console control named wibbly
            // must run it once with PRIMARY.
            Gallifrey.registerControlUse(ack, (server, user, ship, click) -> clicks.add(click));
            // Both replacement consequences record the name of the control whose dance step was
            // missed.
            Gallifrey.registerDanceConsequence(spin, (server, ship, control, stage, amount) -> missed.add(control));
            Gallifrey.registerDanceConsequence(alarms, (server, ship, control, stage, amount) -> missed.add(control));
            assertTrue(Gallifrey.tardises().get(t.server, t.id).orElseThrow().console()
                    .press("wibbly", Click.PRIMARY, ActionSource.player(t.pilot)).succeeded());
            assertEquals(List.of(Click.PRIMARY), clicks);

            // Only the direction control is left whole, so the dance that comes up is the directional error (fail: spin)
            // or debris (fail: alarms).
            TardisData data = TardisSavedData.get(t.server.overworld()).get(t.id).orElseThrow();
            // Every control except DIRECTION is damaged by its serialized name.
            for (ConsoleControlId id : ConsoleControlId.values()) {
                if (id != ConsoleControlId.DIRECTION) data.damageFlightDanceControl(id.getSerializedName());
            }
            TardisPowerApi.fillAll(t.server, t.id);
            TardisFlightApi.setDestination(t.server, t.id, WorldLocation.of(Level.OVERWORLD, new BlockPos(20, 64, 20)));
            assertTrue(TardisFlightApi.beginFlight(t.server, t.id).isOk());
            // Ticks at most 3000 times until a consequence fires; the first recorded miss must
            // name the direction control.
            for (int i = 0; i < 3000 && missed.isEmpty(); i++) t.host.tick();
            assertEquals("direction", missed.get(0));
        } finally {
            // Restores both maps in place with clear then putAll, so the fields keep the same map
            // objects rather than being replaced.
            uses.clear();
            uses.putAll(usesBefore);
            consequences.clear();
            consequences.putAll(consequencesBefore);
        }
    }

    @Test
    void chronologyTicksRunEachServerTickAndAMonitorPageJoinsTheMonitorModes() throws Exception {
        // The chronology-tick and page lists are read by reflection so that finally can remove
        // what this test adds.
        List<Object> ticks = staticList(Hooks.class, "CHRONOLOGY_TICKS");
        List<Object> pages = staticList(Hooks.class, "PAGES");
        // An array so that the lambda can increment the count.
        int[] ran = {0};
        Hooks.MonitorPage page = new Hooks.MonitorPage() {
            public ResourceLocation id() { return ADDON; }
            public Component title() { return Component.literal("Addon page"); }
        };
        try {
            // Three server ticks must run the hook three times, once per tick.
            Hooks.get().chronologyTick(server -> ran[0]++);
            t.host.tick(3);
            assertEquals(3, ran[0]);

            // Registering the same page twice must grow the mode count by only one, because a page
            // whose id is already present is replaced.
            int modes = ConsoleMonitor.modeCount();
            Hooks.get().monitorPage(page);
            Hooks.get().monitorPage(page);
            assertEquals(modes + 1, ConsoleMonitor.modeCount(), "a page with the same id is replaced");
            // The new page sits at index modes, right after the existing modes; cycling until
            // cycleSelect returns that index leaves it selected.
            while (ConsoleMonitor.cycleSelect(t.id) != modes) { }
            assertEquals("Addon page", ConsoleMonitor.selectedLabel(t.id).getString());
        } finally {
            // The tick hook registered above is taken to be the last entry in the list, so
            // removing the tail undoes it; the page is removed by identity.
            ticks.remove(ticks.size() - 1);
            pages.remove(page);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<ResourceLocation, Object> staticMap(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return (Map<ResourceLocation, Object>) field.get(null);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> staticList(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return (List<Object>) field.get(null);
    }
}
