/*
 * Drives one placed test ship through the chronology facade in a single ordered test, so each step
 * relies on the session state the step before it left. It checks refusals with no session, a
 * vetoed and then a real engage, scrubs refused first by a policy and then by a Pre listener, and
 * a vetoed and then a real return. Posts are read only after replay work in
 * ChronologyReplayScheduler has settled.
 */
package com.garnelia.gallifreyslegacy.api;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.chrono.ChronoSessionView;
import com.garnelia.gallifreyslegacy.api.chrono.TardisChronoApi;
import com.garnelia.gallifreyslegacy.api.event.TardisChronoEngageEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisChronoReturnEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisChronoScrubEvent;
import com.garnelia.gallifreyslegacy.api.spi.ChronologyPolicy;
import com.garnelia.gallifreyslegacy.api.tardis.Hooks;
import com.garnelia.gallifreyslegacy.chronology.ChronologyIndex;
import com.garnelia.gallifreyslegacy.chronology.ChronologyReplayScheduler;
import com.garnelia.gallifreyslegacy.console.TestShip;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chronology facade: a policy and each Pre event can stop engage, scrub and return; the Posts report them. */
class TardisChronoApiTest {
    @TempDir
    Path world;

    @Test
    void engageScrubAndReturnPassPolicyAndEventsAndACancelStopsEach() throws Exception {
        ResourceLocation policy = TardisMod.id("test/no_scrub");
        List<ChronologyPolicy.Action> asked = new ArrayList<>();
        try (TestShip t = TestShip.place(world)) {
            // Forty ticks before and after reading the index make past a tick already behind the
            // present, which engage can then target.
            t.host.tick(40);
            long past = ChronologyIndex.get(t.server.overworld()).currentTick();
            t.host.tick(40);
            assertEquals("no_session", TardisChronoApi.scrub(t.server, t.id, past, null).message());
            assertEquals("no_session", TardisChronoApi.returnToPresent(t.server, t.id, null).message());
            // Setting a destination tick opens no session: status still reads inactive, but it
            // carries that tick.
            assertTrue(TardisChronoApi.setDestinationTick(t.server, t.id, past).isOk());
            assertEquals(ChronoSessionView.inactive(past), TardisChronoApi.status(t.server, t.id));

            // The policy allows every action but SCRUB and logs each action it is asked about, in
            // call order.
            Hooks.get().chronology(policy, (ship, source, action, tick) -> {
                asked.add(action);
                return action != ChronologyPolicy.Action.SCRUB;
            });
            List<TardisChronoEngageEvent.Post> engaged = t.listen(TardisChronoEngageEvent.Post.class);
            // Registered with true, this listener cancels the Pre, so engage comes back cancelled
            // and no Post is heard.
            List<TardisChronoEngageEvent.Pre> vetoEngage = t.listen(TardisChronoEngageEvent.Pre.class, true);
            assertTrue(TardisChronoApi.engage(t.server, t.id, past, null).isCancelled());
            assertEquals(1, vetoEngage.size());
            assertTrue(engaged.isEmpty());
            // Closing here must drop the vetoing listener, since the next engage is expected to go
            // through.
            t.close();

            engaged = t.listen(TardisChronoEngageEvent.Post.class);
            assertEquals(Boolean.TRUE, TardisChronoApi.engage(t.server, t.id, past, null).value().orElseThrow(), "the online owner initiates");
            // Engaging replays work over later ticks; wait until no replay is busy, capped at 2000
            // ticks, then a few more before reading the Post.
            t.host.tickUntil(() -> !ChronologyReplayScheduler.anyBusy(), 2000);
            t.host.tick(5);
            assertTrue(engaged.get(0).isSuccess());
            assertEquals(past, engaged.get(0).getTargetTick());
            ChronoSessionView view = TardisChronoApi.status(t.server, t.id);
            assertTrue(view.active());
            assertEquals(past, view.viewTick());

            List<TardisChronoScrubEvent.Pre> scrubs = t.listen(TardisChronoScrubEvent.Pre.class);
            assertTrue(TardisChronoApi.scrub(t.server, t.id, past + 20, null).isCancelled(), "the policy refuses scrubs");
            assertTrue(scrubs.isEmpty(), "a policy refusal posts no Pre");
            // Two ENGAGEs, the vetoed one and the accepted one, show the policy is asked before
            // the Pre event; the refused scrub comes third.
            assertEquals(List.of(ChronologyPolicy.Action.ENGAGE, ChronologyPolicy.Action.ENGAGE, ChronologyPolicy.Action.SCRUB), asked);
            // With the policy gone, the next scrub reaches the events, where a cancelling listener
            // stops it instead.
            Hooks.CHRONOLOGY.unregister(policy);
            t.listen(TardisChronoScrubEvent.Pre.class, true);
            assertTrue(TardisChronoApi.scrub(t.server, t.id, past + 20, null).isCancelled());
            // The earlier plain listener also heard that Pre, so its list now holds one; the view
            // tick stays at past, not past plus 20.
            assertEquals(1, scrubs.size());
            assertEquals(past, TardisChronoApi.status(t.server, t.id).viewTick());
            t.close();

            // A cancelling Return Pre keeps the session active; after close, the next return goes
            // through and ends the session once replay settles.
            t.listen(TardisChronoReturnEvent.Pre.class, true);
            assertTrue(TardisChronoApi.returnToPresent(t.server, t.id, t.pilot).isCancelled());
            assertTrue(TardisChronoApi.status(t.server, t.id).active());
            t.close();
            List<TardisChronoReturnEvent.Post> returned = t.listen(TardisChronoReturnEvent.Post.class);
            assertTrue(TardisChronoApi.returnToPresent(t.server, t.id, t.pilot).isOk());
            t.host.tickUntil(() -> !ChronologyReplayScheduler.anyBusy(), 2000);
            t.host.tick(5);
            assertTrue(returned.get(0).isSuccess());
            assertFalse(TardisChronoApi.status(t.server, t.id).active());
        } finally {
            // Runs even when an assertion fails before the mid-test unregister, so the global
            // policy never outlives this test.
            Hooks.CHRONOLOGY.unregister(policy);
        }
    }
}
