/*
 * Exercises the console, audio and content facades against the ship PlacedShipTest provides, as an
 * add-on would call them. Each facade call is checked for its Outcome, for the value it leaves on
 * the TardisHandle, and for the Pre and Post events it posts, where a listener registered with
 * true vetoes the Pre. Anything a test adds to a global registry, such as a console action, audio
 * cue, content entry or sound pack, is removed in a finally block.
 */
package com.garnelia.gallifreyslegacy.api;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioApi;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;
import com.garnelia.gallifreyslegacy.api.console.ConsoleAction;
import com.garnelia.gallifreyslegacy.api.console.TardisConsoleApi;
import com.garnelia.gallifreyslegacy.api.content.TardisDoorSoundBuilder;
import com.garnelia.gallifreyslegacy.api.content.TardisExteriorBuilder;
import com.garnelia.gallifreyslegacy.api.content.TardisInteriorBuilder;
import com.garnelia.gallifreyslegacy.api.event.TardisAudioChangedEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisConsoleActionEvent;
import com.garnelia.gallifreyslegacy.api.flight.TardisFlightApi;
import com.garnelia.gallifreyslegacy.api.spi.TardisExtensions;
import com.garnelia.gallifreyslegacy.api.tardis.Tardis;
import com.garnelia.gallifreyslegacy.content.TardisDoorSoundRegistry;
import com.garnelia.gallifreyslegacy.content.TardisExteriorDef;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;
import com.garnelia.gallifreyslegacy.content.TardisInteriorRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Console actions an add-on registers and runs, the built-in fast return's gate, audio choices and volumes, content builders. */
class TardisConsoleAudioApiTest extends PlacedShipTest {
    @Test
    void aRegisteredActionRunsOnTheSessionBetweenPreAndPostAndAPreCancelSkipsIt() {
        ResourceLocation id = TardisMod.id("test/rename");
        List<Tardis> ran = new ArrayList<>();
        // The action records the Tardis it was run on and reports success, which the facade passes
        // back as the Outcome's value.
        TardisConsoleApi.register(new ConsoleAction() {
            public ResourceLocation id() { return id; }
            public Component displayName() { return Component.literal("Rename"); }
            public boolean execute(MinecraftServer server, Tardis tardis, ServerPlayer player) { ran.add(tardis); return true; }
        });
        // The action sits in a global registry, so finally removes it even when an assertion
        // fails.
        try {
            List<TardisConsoleActionEvent.Post> post = t.listen(TardisConsoleActionEvent.Post.class);
            assertTrue(TardisConsoleApi.find(id).isPresent());
            assertEquals(Boolean.TRUE, TardisConsoleApi.execute(t.server, t.id, id, t.pilot).value().orElseThrow());
            assertEquals(t.id, ran.get(0).id());
            assertEquals(id, post.get(0).getActionId());
            assertTrue(post.get(0).isSuccess());
            assertEquals("action", TardisConsoleApi.execute(t.server, t.id, TardisMod.id("test/none"), t.pilot).message());

            t.listen(TardisConsoleActionEvent.Pre.class, true);
            // Once the Pre is cancelled the action body does not run and no Post follows, so both
            // counts stay at one.
            assertTrue(TardisConsoleApi.execute(t.server, t.id, id, t.pilot).isCancelled());
            assertEquals(1, ran.size());
            assertEquals(1, post.size());
        } finally {
            TardisExtensions.CONSOLE_ACTIONS.unregister(id);
        }
        assertTrue(TardisConsoleApi.find(id).isEmpty());
    }

    @Test
    void fastReturnIsGatedAndReportedAsTheBuiltInConsoleAction() {
        // Fast return goes through the same Pre and Post pair as registered actions, under
        // ACTION_FAST_RETURN.
        List<TardisConsoleActionEvent.Pre> pre = t.listen(TardisConsoleActionEvent.Pre.class);
        List<TardisConsoleActionEvent.Post> post = t.listen(TardisConsoleActionEvent.Post.class);
        // With no earlier location the call still posts a Pre carrying the pilot and a failed
        // Post; its value is FALSE, not a cancel.
        assertEquals(Boolean.FALSE, TardisFlightApi.fastReturn(t.server, t.id, t.pilot).value().orElseThrow(), "no previous location yet");
        assertEquals(TardisConsoleApi.ACTION_FAST_RETURN, pre.get(0).getActionId());
        assertSame(t.pilot, pre.get(0).getPlayer());
        assertFalse(post.get(0).isSuccess());

        t.listen(TardisConsoleActionEvent.Pre.class, true);
        assertTrue(TardisFlightApi.fastReturn(t.server, t.id, t.pilot).isCancelled());
        // A cancelled Pre skips the attempt, so no second Post appears.
        assertEquals(1, post.size());
    }

    @Test
    void choicesAndVolumesChangeWithEventsAndAPreCancelKeepsThem() {
        TardisHandle handle = TardisApi.getTardis(t.server, t.id).orElseThrow();
        List<TardisAudioChangedEvent.Post> post = t.listen(TardisAudioChangedEvent.Post.class);
        assertEquals(TardisAudioApi.CHOICE_MUTE, TardisAudioApi.listChoices(TardisAudioSlot.TAKEOFF).get(0));
        assertTrue(TardisAudioApi.setChoice(t.server, t.id, TardisAudioSlot.TAKEOFF, "mute").isOk());
        assertEquals("mute", handle.audioChoice(TardisAudioSlot.TAKEOFF));
        assertTrue(TardisAudioApi.resolveEvents(handle, TardisAudioSlot.TAKEOFF).isEmpty(), "a muted slot plays nothing");
        assertEquals(TardisAudioSlot.TAKEOFF, post.get(0).getSlot());
        assertTrue(TardisAudioApi.setChoice(t.server, t.id, TardisAudioSlot.TAKEOFF, "mute").isOk());
        assertEquals(1, post.size(), "an unchanged choice posts nothing");
        assertEquals("unknown_audio_cue", TardisAudioApi.setChoice(t.server, t.id, "test_missing_cue", "mute").message());

        assertTrue(TardisAudioApi.registerCue("test_chime", TardisAudioSlot.Category.CONSOLE, Component.literal("Chime")));
        try {
            assertTrue(TardisAudioApi.cuesIn(TardisAudioSlot.Category.CONSOLE).stream().anyMatch(c -> c.id().equals("test_chime")));
            // Case and the trailing space are ignored: "Test_Chime " is stored under test_chime,
            // as the next line reads back.
            assertTrue(TardisAudioApi.setChoice(t.server, t.id, "Test_Chime ", "mute").isOk());
            assertEquals("mute", handle.audioChoice("test_chime"));
            // The Post for this registered cue carries no slot.
            assertNull(post.get(1).getSlot());
        } finally {
            // unregisterCue reports true for a cue it removed; it runs in finally so the cue does
            // not linger.
            assertTrue(TardisAudioApi.unregisterCue("test_chime"));
        }

        assertTrue(TardisAudioApi.setVolume(t.server, t.id, TardisAudioSlot.Category.DOORS, 5f).isOk());
        assertEquals(2f, handle.audioDoorVolume(), "clamped to 2");
        // Index 2 is the volume change; index 0 was the takeoff mute and index 1 the chime cue.
        assertEquals(TardisAudioChangedEvent.Kind.VOLUME, post.get(2).getKind());
        // Resetting all choices returns TAKEOFF from mute to default and posts a single Post.
        assertTrue(TardisAudioApi.setAllChoices(t.server, t.id, "default").isOk());
        assertEquals("default", handle.audioChoice(TardisAudioSlot.TAKEOFF));

        t.listen(TardisAudioChangedEvent.Pre.class, true);
        assertTrue(TardisAudioApi.setVolume(t.server, t.id, TardisAudioSlot.Category.DOORS, 0.5f).isCancelled());
        assertTrue(TardisAudioApi.setChoice(t.server, t.id, TardisAudioSlot.LAND, "mute").isCancelled());
        assertEquals(2f, handle.audioDoorVolume());
        assertEquals("default", handle.audioChoice(TardisAudioSlot.LAND));
        // Four Posts: takeoff mute, chime, door volume and the set-all reset; the two cancelled
        // calls added none and changed nothing.
        assertEquals(4, post.size());
    }

    @Test
    void buildersRegisterContentWithTheirDefaultsAndASoundPackBecomesAChoice() {
        ResourceLocation shell = ResourceLocation.fromNamespaceAndPath("testaddon", "shells/pillar");
        ResourceLocation room = ResourceLocation.fromNamespaceAndPath("testaddon", "interiors/den");
        ResourceLocation creak = ResourceLocation.fromNamespaceAndPath("testaddon", "creak");
        ResourceLocation pack = ResourceLocation.fromNamespaceAndPath("testaddon", "packs/retro");
        ResourceLocation whoosh = ResourceLocation.fromNamespaceAndPath("testaddon", "retro.takeoff");
        // Built with nothing but an id, the exterior takes defaults derived from it, checked
        // below.
        TardisExteriorBuilder.of(shell).register();
        TardisInteriorBuilder.of(room).register();
        TardisDoorSoundBuilder.of(creak).open(whoosh).register();
        TardisAudioApi.soundPackBuilder(pack).takeoff(whoosh).register();
        try {
            TardisExteriorDef def = TardisExteriorRegistry.get(shell).orElseThrow();
            assertEquals(shell, def.geoId());
            // The animation path is built from the id's path: shells/pillar becomes
            // animations/shells/pillar.animation.json in the same namespace.
            assertEquals(ResourceLocation.fromNamespaceAndPath("testaddon", "animations/shells/pillar.animation.json"), def.animationLocation());
            assertEquals(TardisDoorSoundRegistry.DEFAULT_ID, def.doorSound());
            // The display name key uses only the last path segment, pillar, not shells/pillar.
            assertEquals(Component.translatable("gallifreys_legacy.exterior.pillar"), def.displayName());
            // An interior's structure defaults to its own id.
            assertEquals(room, TardisInteriorRegistry.get(room).orElseThrow().structure());
            assertEquals(List.of(whoosh), TardisDoorSoundRegistry.get(creak).orElseThrow().openSounds());

            // The folder is the pack id's last segment: packs/retro gives retro.
            assertEquals("retro", TardisAudioApi.getSoundPack(pack).orElseThrow().folder());
            String choice = TardisAudioApi.getSoundPack(pack).orElseThrow().choiceKey();
            assertTrue(TardisAudioApi.isValidChoice(choice));
            // The pack's choice key is a valid audio choice; chosen for TAKEOFF, it resolves to
            // the pack's takeoff sound.
            assertTrue(TardisAudioApi.setChoice(t.server, t.id, TardisAudioSlot.TAKEOFF, choice).isOk());
            assertEquals(List.of(whoosh), TardisAudioApi.resolveEvents(TardisApi.getTardis(t.server, t.id).orElseThrow(), TardisAudioSlot.TAKEOFF));
        } finally {
            // Every registry touched above is global, so each entry is removed even if an
            // assertion fails.
            TardisExteriorRegistry.unregister(shell);
            TardisInteriorRegistry.unregister(room);
            TardisDoorSoundRegistry.unregister(creak);
            assertTrue(TardisAudioApi.unregisterSoundPack(pack));
        }
        assertFalse(TardisAudioApi.registeredSoundPackIds().contains(pack));
    }
}
