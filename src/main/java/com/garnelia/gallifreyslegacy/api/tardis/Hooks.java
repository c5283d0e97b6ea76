/*
 * Holds the extension points that addons attach to. There are eight per-action engine registries
 * and one console-page registry, all public static ExtensionRegistry fields, plus server-wide
 * lists of chronology tick callbacks and monitor pages. The singleton's convenience methods wrap a
 * simpler hook in the registry's own interface. When called with a server and TardisHandle, that
 * wrapper looks up the Tardis by the handle's id and reads the current ActionSource from
 * SessionGate before delegating. The accessor methods return the static fields themselves, so
 * registering through either path lands in the same registry.
 */
package com.garnelia.gallifreyslegacy.api.tardis;

import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.WorldLocation;
import com.garnelia.gallifreyslegacy.api.console.ConsoleAction;
import com.garnelia.gallifreyslegacy.api.landing.LandingScoreModifier;
import com.garnelia.gallifreyslegacy.api.landing.LandingValidator;
import com.garnelia.gallifreyslegacy.api.portal.DoorLeaf;
import com.garnelia.gallifreyslegacy.api.power.ArtronPool;
import com.garnelia.gallifreyslegacy.api.power.ArtronSubsystem;
import com.garnelia.gallifreyslegacy.api.spi.ArtronDrawPolicy;
import com.garnelia.gallifreyslegacy.api.spi.ArtronSourcePolicy;
import com.garnelia.gallifreyslegacy.api.spi.ChronologyPolicy;
import com.garnelia.gallifreyslegacy.api.spi.DoorInteractionInterceptor;
import com.garnelia.gallifreyslegacy.api.spi.ExtensionRegistry;
import com.garnelia.gallifreyslegacy.api.spi.FlightCostModifier;
import com.garnelia.gallifreyslegacy.api.spi.KeyUsePolicy;
import com.garnelia.gallifreyslegacy.api.tardis.internal.SessionGate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/**
 * Stable extension hooks, each backed by an {@link ExtensionRegistry}.
 */
public final class Hooks {

    // ---- engine points (per-action) ----
    public static final ExtensionRegistry<FlightCostModifier> FLIGHT_COST = new ExtensionRegistry<>();
    public static final ExtensionRegistry<LandingValidator> LANDING_VALIDATORS = new ExtensionRegistry<>();
    public static final ExtensionRegistry<LandingScoreModifier> LANDING_SCORES = new ExtensionRegistry<>();
    public static final ExtensionRegistry<DoorInteractionInterceptor> DOOR_INTERCEPTORS = new ExtensionRegistry<>();
    public static final ExtensionRegistry<KeyUsePolicy> KEY_USE = new ExtensionRegistry<>();
    public static final ExtensionRegistry<ArtronSourcePolicy> ARTRON_SOURCES = new ExtensionRegistry<>();
    public static final ExtensionRegistry<ArtronDrawPolicy> ARTRON_DRAWS = new ExtensionRegistry<>();
    public static final ExtensionRegistry<ChronologyPolicy> CHRONOLOGY = new ExtensionRegistry<>();
    // ---- console pages ----
    public static final ExtensionRegistry<ConsoleAction> CONSOLE_ACTIONS = new ExtensionRegistry<>();

    // ---- server-wide / keyed (no session) ----
    private static final Hooks INSTANCE = new Hooks();
    /**
     * CopyOnWriteArrayList lets fireChronologyTick iterate while another thread adds callbacks,
     * without ConcurrentModificationException. Each add copies the backing array, which suits a
     * list that is written rarely and read often.
     */
    private static final List<ChronologyTick> CHRONOLOGY_TICKS = new CopyOnWriteArrayList<>();
    /**
     * Also copy-on-write; monitorPage keeps ids unique by removing any match before adding.
     */
    private static final List<MonitorPage> PAGES = new CopyOnWriteArrayList<>();

    /**
     * Private so that get() only ever hands out INSTANCE.
     */
    private Hooks() {
    }

    public static Hooks get() {
        return INSTANCE;
    }

    // ==== the registry form ====

    public ExtensionRegistry<FlightCostModifier> flightCost() {
        return FLIGHT_COST;
    }

    public ExtensionRegistry<LandingValidator> landingValidators() {
        return LANDING_VALIDATORS;
    }

    public ExtensionRegistry<LandingScoreModifier> landingScores() {
        return LANDING_SCORES;
    }

    public ExtensionRegistry<DoorInteractionInterceptor> doorIntercept() {
        return DOOR_INTERCEPTORS;
    }

    public ExtensionRegistry<KeyUsePolicy> keyUse() {
        return KEY_USE;
    }

    public ExtensionRegistry<ArtronSourcePolicy> artronSources() {
        return ARTRON_SOURCES;
    }

    public ExtensionRegistry<ArtronDrawPolicy> artronDraws() {
        return ARTRON_DRAWS;
    }

    public ExtensionRegistry<ChronologyPolicy> chronology() {
        return CHRONOLOGY;
    }

    public ExtensionRegistry<ConsoleAction> consolePages() {
        return CONSOLE_ACTIONS;
    }

    // ==== convenience form (default priority 1000) ====

    public void flightCost(ResourceLocation id, FlightCostHook hook) {
        // Only flightCost fixes 1000 here. The other convenience methods call the two-argument
        // register, so their ordering follows ExtensionRegistry's own default.
        this.flightCost(id, 1000, hook);
    }

    public void flightCost(ResourceLocation id, int priority, FlightCostHook hook) {
        // The cast selects FlightCostModifier as the lambda's target. Each call resolves the
        // Tardis and the ActionSource at that moment, not at registration, so a hook always sees
        // the session of the current action.
        FLIGHT_COST.register(id, priority,
                (FlightCostModifier) (server, handle, dest, base) -> hook.modify(session(server, handle), source(),
                        dest, base));
    }

    public void landingValidator(ResourceLocation id, LandingHook hook) {
        // Registered without a priority, unlike flightCost.
        LANDING_VALIDATORS.register(id,
                (LandingValidator) (server, handle, candidate) -> hook.validate(session(server, handle), source(),
                        candidate));
    }

    public void doorIntercept(ResourceLocation id, DoorHook hook) {
        DOOR_INTERCEPTORS.register(id,
                (DoorInteractionInterceptor) (server, handle, leaf, opening) -> hook.intercept(session(server, handle),
                        source(), leaf, opening));
    }

    public void keyUse(ResourceLocation id, KeyUsePolicy policy) {
        // The policy is stored as given, with no Tardis lookup or ActionSource wrapping.
        KEY_USE.register(id, policy);
    }

    public void artronSource(ResourceLocation id, ArtronSourceHook hook) {
        ARTRON_SOURCES.register(id,
                (ArtronSourcePolicy) (server, handle, pool, amount) -> hook.modify(session(server, handle), source(),
                        pool, amount));
    }

    public void artronDraw(ResourceLocation id, ArtronDrawHook hook) {
        ARTRON_DRAWS.register(id,
                (ArtronDrawPolicy) (server, handle, subsystem, amount) -> hook.modify(session(server, handle),
                        source(), subsystem, amount));
    }

    public void chronology(ResourceLocation id, ChronologyHook hook) {
        CHRONOLOGY.register(id,
                (ChronologyPolicy) (server, handle, action, tick) -> hook.allow(session(server, handle), source(),
                        action, tick));
    }

    /**
     * The registry key is taken from action.id(), so no separate id argument exists.
     */
    public void consolePage(ConsoleAction action) {
        // Console pages register at priority 0.
        CONSOLE_ACTIONS.register(action.id(), 0, action);
    }

    // ---- server-wide / keyed ----

    public void chronologyTick(ChronologyTick tick) {
        // A plain add with no id, so registering the same callback twice makes it run twice on
        // each fireChronologyTick.
        CHRONOLOGY_TICKS.add(tick);
    }

    /** Registers a monitor page, replacing any page with the same id. */
    public void monitorPage(MonitorPage page) {
        // Removing before adding keeps at most one page per id. A replaced page moves to the end,
        // so the list order follows the latest registration.
        PAGES.removeIf(p -> p.id().equals(page.id()));
        PAGES.add(page);
    }

    /** Registered monitor pages, for hosts rendering a pager. */
    public List<MonitorPage> monitorPages() {
        // Unmodifiable snapshot; pages registered later do not appear in a list already returned.
        return List.copyOf(PAGES);
    }

    /** Runs every registered chronology tick for {@code server}. */
    public static void fireChronologyTick(MinecraftServer server) {
        // Returns early so no iterator is built when nothing is registered.
        if (CHRONOLOGY_TICKS.isEmpty()) return;
        // Callbacks run in registration order on the calling thread. An exception from one stops
        // the rest, since nothing here catches it.
        for (ChronologyTick tick : CHRONOLOGY_TICKS) tick.tick(server);
    }

    private static ActionSource source() {
        // Read at call time, so every wrapped hook gets the source active in SessionGate when the
        // engine invokes it.
        return SessionGate.source();
    }

    /**
     * orElseThrow makes a wrapped hook throw NoSuchElementException when the handle's id names no
     * tardis on that server, rather than pass a null Tardis on.
     */
    private static Tardis session(MinecraftServer server, TardisHandle handle) {
        // Registry hooks resolve through the handle's id on the given server.
        return Gallifrey.tardises()
                .get(server, handle.id()).orElseThrow();
    }

    // ==== convenience hook functional interfaces ====

    @FunctionalInterface
    public interface FlightCostHook {
        /**
         * Receives the cost so far and returns the value to use in its place.
         */
        double modify(Tardis session, ActionSource source, WorldLocation destination, double cost);
    }

    @FunctionalInterface
    public interface LandingHook {
        LandingValidator.Verdict validate(Tardis session, ActionSource source, WorldLocation candidate);
    }

    @FunctionalInterface
    public interface DoorHook {
        DoorInteractionInterceptor.Decision intercept(Tardis session, ActionSource source,
                                                      DoorLeaf leaf, boolean opening);
    }

    @FunctionalInterface
    public interface ArtronSourceHook {
        double modify(Tardis session, ActionSource source, ArtronPool pool, double amount);
    }

    @FunctionalInterface
    public interface ArtronDrawHook {
        double modify(Tardis session, ActionSource source, ArtronSubsystem subsystem, double amount);
    }

    @FunctionalInterface
    public interface ChronologyHook {
        boolean allow(Tardis session, ActionSource source, ChronologyPolicy.Action action, long tick);
    }

    /** Server-wide per-tick chronology callback. */
    @FunctionalInterface
    public interface ChronologyTick {
        /**
         * Called once per fireChronologyTick call, with the server passed there.
         */
        void tick(MinecraftServer server);
    }

    /** A monitor page. */
    public interface MonitorPage {
        /**
         * monitorPage compares this id with equals to decide which earlier page to replace.
         */
        ResourceLocation id();

        Component title();
    }
}
