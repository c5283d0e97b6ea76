/*
 * Declares the server-side handle for one ship. The root gives identity,
 * exterior/interior/name/colour changes and removal, and hands out sub-views for flight, console,
 * power, doors, access keys, audio, time travel and landing previews. Each change method takes an
 * ActionSource and returns an Outcome wrapping its result, while plain getters return live values
 * directly. Snapshot gathers many of these values into one immutable record. Many setters take the
 * same values that the matching ShipEvents pairs carry, such as setThrottle and the throttle
 * events.
 */
package com.garnelia.gallifreyslegacy.api.tardis;

import com.garnelia.gallifreyslegacy.api.InteriorPopulateResult;
import com.garnelia.gallifreyslegacy.api.WaypointView;
import com.garnelia.gallifreyslegacy.api.WorldLocation;
import com.garnelia.gallifreyslegacy.api.access.IssuedKeyView;
import com.garnelia.gallifreyslegacy.api.access.KeyRole;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;
import com.garnelia.gallifreyslegacy.api.chrono.ChronoSessionView;
import com.garnelia.gallifreyslegacy.api.flight.ControlMode;
import com.garnelia.gallifreyslegacy.api.flight.FlightActionResult;
import com.garnelia.gallifreyslegacy.api.flight.FlightDanceView;
import com.garnelia.gallifreyslegacy.api.flight.FlightPhase;
import com.garnelia.gallifreyslegacy.api.portal.DoorLeaf;
import com.garnelia.gallifreyslegacy.api.power.ArtronPool;
import com.garnelia.gallifreyslegacy.api.power.ArtronSubsystem;
import com.garnelia.gallifreyslegacy.api.power.PowerState;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface Tardis {
    /**
     * This UUID is the same kind of key that FlightSpeedCalculation and FlightFuelCalculation use
     * instead of a Tardis reference.
     */
    UUID id();

    MinecraftServer server();

    /**
     * Returns a single record instead of many getter calls; its fields mirror values exposed
     * separately by the Flight, Power and Console views.
     */
    Snapshot capture();

    Flight flight();

    Console console();

    Power power();

    Doors doors();

    Access access();

    Audio audio();

    Chronology chronology();

    Landing landing();

    ResourceLocation exterior();

    Outcome<Void> setExterior(ResourceLocation exteriorId, ActionSource source);

    /**
     * Engaging and disengaging are separate calls returning Outcome<Boolean>, while setExterior
     * returns Outcome<Void>.
     */
    Outcome<Boolean> engageChameleon(ResourceLocation disguiseId, ActionSource source);

    Outcome<Boolean> disengageChameleon(ActionSource source);

    ResourceLocation interior();

    /**
     * Both interior operations report an InteriorPopulateResult through the Outcome;
     * rebuildInterior needs no id because it takes only the source.
     */
    Outcome<InteriorPopulateResult> setInterior(ResourceLocation interiorId, ActionSource source);

    Outcome<InteriorPopulateResult> rebuildInterior(ActionSource source);

    Outcome<Void> setName(@Nullable String name, ActionSource source);

    Outcome<Void> setColor(int color, ActionSource source);

    Outcome<Void> remove(ActionSource source);

    interface Flight {
        @Nullable
        WorldLocation destination();

        Outcome<Void> setDestination(WorldLocation destination, ActionSource source);

        Outcome<Void> clearDestination(ActionSource source);

        int throttle();

        Outcome<Void> setThrottle(int throttle, ActionSource source);

        ControlMode controlMode();

        Outcome<Void> setControlMode(ControlMode mode, ActionSource source);

        boolean vortex();

        Outcome<Void> setVortex(boolean on, ActionSource source);

        boolean limbo();

        /**
         * Read-only counterpart of requestHandbrake; no direct setter is exposed, only the
         * request.
         */
        boolean pendingHandbrake();

        Outcome<Void> requestHandbrake(ActionSource source);

        /**
         * Starting and ending a flight both report a FlightActionResult inside the Outcome, unlike
         * the plain Void setters.
         */
        Outcome<FlightActionResult> begin(ActionSource source);

        Outcome<FlightActionResult> land(ActionSource source);

        Outcome<Boolean> fastReturn(ActionSource source);

        double cost();

        int duration();

        Optional<FlightDanceView> dance();

        List<String> damagedControls();

        Outcome<Void> putWaypoint(WaypointView waypoint, ActionSource source);

        Outcome<Void> deleteWaypoint(String name, ActionSource source);

        /**
         * Each of these three toggles has a matching boolean getter below and a one-flag
         * Before/After event pair in ShipEvents.
         */
        Outcome<Void> setPhysLock(boolean on, ActionSource source);

        Outcome<Void> setAntiGrav(boolean on, ActionSource source);

        Outcome<Void> setAdventureMode(boolean on, ActionSource source);

        boolean physLock();

        boolean antiGrav();

        boolean adventureMode();
    }

    /**
     * Opening and closing work per DoorLeaf via setOpen, while close acts without a leaf argument.
     */
    interface Doors {
        boolean anyOpen();

        boolean sealed();

        boolean anyoneInside();

        boolean linked();

        Outcome<Void> setOpen(DoorLeaf leaf, boolean open, ActionSource source);

        Outcome<Void> close(ActionSource source);

        Outcome<Boolean> link(ActionSource source);

        Outcome<Boolean> unlink(ActionSource source);

        Outcome<Boolean> lock(boolean on, ActionSource source);
    }

    interface Access {
        Map<UUID, KeyRole> roster();

        @Nullable
        KeyRole roleOf(UUID player);

        List<IssuedKeyView> keys();

        /**
         * Minting returns the key as an ItemStack bound to the given player UUID; rekey also
         * yields an ItemStack.
         */
        Outcome<ItemStack> mint(KeyRole role, UUID bindTo, String name, ActionSource source);

        Outcome<Boolean> revoke(UUID keyId, ActionSource source);

        Outcome<ItemStack> rekey(ActionSource source);

        Outcome<Void> transfer(UUID toPlayer, ActionSource source);

        Outcome<Boolean> setRole(UUID player, KeyRole role, ActionSource source);
    }

    interface Audio {
        String choice(TardisAudioSlot slot);

        Outcome<Void> setChoice(TardisAudioSlot slot, String id, ActionSource source);

        Outcome<Void> setAll(String id, ActionSource source);

        /**
         * Volume is set per Category while choices are set per slot; setAll applies one id through
         * a single call.
         */
        float volume(TardisAudioSlot.Category category);

        Outcome<Void> setVolume(TardisAudioSlot.Category category, float value, ActionSource source);

        ResourceLocation takeoffRoot();

        ResourceLocation landRoot();
    }

    interface Chronology {
        ChronoSessionView session();

        /**
         * Times are long game ticks, the same unit engage and scrub take.
         */
        long destinationTick();

        Outcome<Boolean> engage(long destinationGameTick, ActionSource source);

        Outcome<Boolean> scrub(long destinationGameTick, ActionSource source);

        Outcome<Boolean> returnToPresent(ActionSource source);
    }

    interface Landing {
        /**
         * Takes a destination and returns candidate spots with dimension, position, facing and
         * diagonal flag.
         */
        List<LandingSpot> preview(WorldLocation destination);
    }

    interface Console {
        Outcome<Void> press(String controlId, Click click, ActionSource source);

        /**
         * A query: it takes no ActionSource, unlike press.
         */
        Outcome<Boolean> allowed(String controlId, Click click);

        Optional<ShipEvents.RunningSequence> current();

        Outcome<Void> start(ResourceLocation sequenceId, ActionSource source);

        Outcome<Void> abort(ActionSource source);

        Latches latches();

        List<String> controls();

        ResourceLocation type();

        Outcome<Void> setType(ResourceLocation roomId, ActionSource source);
    }

    interface Power {
        /**
         * Each pool is read as a double; flyable is reported separately from main, buffer and
         * emergency.
         */
        double main();

        double buffer();

        double emergency();

        double flyable();

        PowerState state();

        boolean brownout();

        int capacitors();

        /**
         * Add names a pool but draw names a subsystem, and only draw reports a Boolean outcome.
         */
        Outcome<Void> add(ArtronPool pool, double amount, ActionSource source);

        Outcome<Boolean> draw(ArtronSubsystem subsystem, double amount, ActionSource source);

        Outcome<Void> fill(ActionSource source);

        Outcome<Boolean> installCapacitor(ItemStack stack, ActionSource source);

        Outcome<ItemStack> ejectCapacitor(ActionSource source);

        Outcome<Boolean> upgradeCapacity(ActionSource source);
    }

    /**
     * Immutable record of the ship's state. It bundles flight, power and toggle values alongside
     * owner, name, colour and lock state so they can be read together.
     */
    record Snapshot(
            UUID id,
            UUID owner,
            String name,
            int color,
            boolean locked,
            FlightPhase phase,
            boolean flying,
            int throttle,
            ControlMode controlMode,
            boolean vortex,
            boolean limbo,
            boolean pendingHandbrake,
            Optional<FlightDanceView> dance,
            List<String> damagedControls,
            @Nullable WorldLocation destination,
            double artronFlyable,
            PowerState powerState,
            boolean brownout,
            boolean physLock,
            boolean antiGrav,
            boolean adventureMode,
            Latches latches
    ) {
    }

    /**
     * Four switch states, exposed both through Console.latches() and as the last Snapshot
     * component.
     */
    record Latches(boolean shields, boolean hads, boolean lamps, boolean handbrake) {
    }

    /**
     * The facing is a plain int and diagonal a separate flag; dimension is a ResourceKey for a
     * Level.
     */
    record LandingSpot(ResourceKey<Level> dimension, BlockPos pos, int facing, boolean diagonal) {
    }
}
