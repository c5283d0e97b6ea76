/*
 * Exercises the operator branch of the /tardis command through the fixture's run helper, which
 * returns the lines sent back as a list of strings. Each test then checks those lines and the
 * TARDIS data the command changed, read back through data(). A fresh operator joins before every
 * test, so no test depends on another's player. Several tests chain commands, so later steps start
 * from the values earlier steps left in the pools or registries.
 */
package com.garnelia.gallifreyslegacy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.content.TardisExteriorDef;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Operator nodes (hull, exterior, console, interior, debug, artron pools) run by an op beside the shell. */
class TardisOperatorCommandsTest extends CommandFixture {
    /**
     * The joined operator; it is reassigned before each test, so one test's teleport does not
     * carry into the next.
     */
    ServerPlayer op;

    @BeforeEach
    void opJoins() {
        // The third argument is true here, and every command in this class is run as this player.
        op = host.join("Admin", new BlockPos(1, 64, 1), true);
    }

    @Test
    void hullWarningDropsTheHullToItsBrokenMark() {
        // The reply carries 60 and 600, and the stored hull health must land at exactly 60.
        assertSaid(run(op, "/tardis hull warning"), "hull.debug[60, 600]");
        assertEquals(60f, data().hull().health);
    }

    @Test
    void exteriorListNamesTheRegisteredShells() {
        // Each listed shell appears as a line with its id followed by its translation key in
        // parentheses.
        assertTrue(run(op, "/tardis exterior list").contains(" - gallifreys_legacy:exteriors/factory (gallifreys_legacy.exterior.factory)"));
    }

    @Test
    void exteriorSetSwapsTheShellAndRefusesUnknownIds() {
        ResourceLocation other = TardisMod.id("exteriors/test_shell");
        // The id is not registered yet, so the same command first has to be refused.
        assertSaid(run(op, "/tardis exterior set " + other), "command.exterior.unknown");
        TardisExteriorRegistry.register(TardisExteriorDef.of(other, Component.literal("Other")));
        // The exterior registry is reached through static calls and outlives this test, so the
        // finally block removes the shell even when an assertion fails.
        try {
            assertSaid(run(op, "/tardis exterior set " + other), "command.exterior.set.ok");
            assertEquals(other, data().exteriorType());
        } finally {
            TardisExteriorRegistry.unregister(other);
        }
    }

    @Test
    void consoleListAndSet() {
        assertTrue(run(op, "/tardis console list").contains(" - gallifreys_legacy:consoles/hartnell (gallifreys_legacy.console.hartnell)"));
        // A console id that is not registered is refused before any valid id is tried.
        assertSaid(run(op, "/tardis console set gallifreys_legacy:consoles/none"), "command.console.unknown");
        assertSaid(run(op, "/tardis console set gallifreys_legacy:consoles/hartnell"), "command.console.set.ok");
        assertEquals(TardisMod.id("consoles/hartnell"), data().consoleType());
    }

    @Test
    void interiorListSetAndRebuild() {
        String classic = "gallifreys_legacy:interiors/defaults/classic";
        // For interiors the text in parentheses is the id itself, so the id appears twice in the
        // line.
        assertTrue(run(op, "/tardis interior list").contains(" - " + classic + " (" + classic + ")"));
        assertSaid(run(op, "/tardis interior set " + classic), "command.interior.set.schematic[" + classic + ", 1");
        assertEquals(ResourceLocation.parse(classic), data().interiorType());
        // Rebuilding reuses the interior that was just set, so it gives the same reply as the set
        // command.
        assertSaid(run(op, "/tardis interior rebuild"), "command.interior.set.schematic[" + classic + ", 1");
    }

    @Test
    void interiorReloadCountsTheContent() {
        List<String> said = run(op, "/tardis interior reload");
        // One reload must produce both the count line and the separate uv line.
        assertSaid(said, "command.reload.ok[1, 1]");
        assertSaid(said, "command.reload.uv_ok");
    }

    @Test
    void debugDoorwayReportsTheInteriorDoor() {
        BlockPos door = data().interiorDoorPos();
        // Moves the op into the interior dimension, centred on the door's column and three blocks
        // along z from it, so the doorway check has a door close by.
        op.teleportTo(host.server.getLevel(data().interiorDimension()), door.getX() + 0.5, door.getY(), door.getZ() + 3.5, 0f, 0f);
        List<String> said = run(op, "/tardis debug doorway");
        assertTrue(said.contains("Interior doorway @ " + door), said::toString);
    }

    @Test
    void debugGeoDumpsTheDoorsMount() {
        List<String> said = run(op, "/tardis debug geo gallifreys_legacy:exteriors/factory");
        assertTrue(said.contains(" doors template=gallifreys_legacy:exteriors/factory/doors"), said::toString);
        assertTrue(said.stream().anyMatch(s -> s.startsWith(" doors anchor=")), said::toString);
    }

    @Test
    void capacitySetChangesTheTiers() {
        // With two tiers the main pool's maximum works out to 300.0, as checked below.
        assertSaid(run(op, "/tardis artron capacity set 2"), "command.artron.capacity.set");
        assertEquals(2, data().artronCapacityTiers());
        assertEquals(300.0, data().artron().mainMax());
    }

    @Test
    void fillTopsUpEveryPool() {
        // Drains main to 10 first, so the fill has something to top up.
        run(op, "/tardis artron set 10");
        assertSaid(run(op, "/tardis artron fill"), "command.artron.fill");
        assertEquals(data().artron().mainMax(), data().artron().main());
        assertEquals(data().artron().emergencyMax(), data().artron().emergency());
    }

    @Test
    void setPutsAPoolToAnAmount() {
        // With no pool named, the amount goes to the main pool.
        assertSaid(run(op, "/tardis artron set 10"), "command.artron.set");
        assertEquals(10.0, data().artron().main());
        // Raises the capacity before the emergency pool is set to 30.
        run(op, "/tardis artron capacity set 2");
        assertSaid(run(op, "/tardis artron set emergency 30"), "command.artron.set");
        assertEquals(30.0, data().artron().emergency());
        assertSaid(run(op, "/tardis artron set emergency 3"), "command.artron.set");
        // Going from 30 down to 3 changes only the emergency pool; main keeps the 10 it was given
        // above.
        assertEquals(3.0, data().artron().emergency(), "lowering takes from the named pool");
        assertEquals(10.0, data().artron().main());
        // An unknown pool name is refused with its own message instead of falling back to main.
        assertSaid(run(op, "/tardis artron set sideways 5"), "command.artron.bad_pool");
    }

    @Test
    void addRaisesAPool() {
        run(op, "/tardis artron set 10");
        // Main goes from 10 to 13.
        assertSaid(run(op, "/tardis artron add 3"), "command.artron.add[3.0");
        assertEquals(13.0, data().artron().main());
        run(op, "/tardis artron capacity set 2");
        assertSaid(run(op, "/tardis artron add emergency 1"), "command.artron.add[1.0");
        // The emergency pool reads 16 after adding 1, so it held 15 after the capacity change,
        // while main stays at 13.
        assertEquals(16.0, data().artron().emergency());
    }
}
