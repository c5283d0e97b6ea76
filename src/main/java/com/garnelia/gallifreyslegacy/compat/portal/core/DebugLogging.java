package com.garnelia.gallifreyslegacy.compat.portal.core;

import com.garnelia.gallifreyslegacy.compat.portal.MicImmPtlConfig;

import java.util.Locale;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * The gate behind the portal pipeline's diagnostic logging.
 * <p>
 * Resolution: an explicit system property / environment override wins; otherwise logging is
 * enabled when the {@code debug_logging} config value is set or when not running in production.
 * The config value is bridged in via {@link #onConfig}.
 */
public final class DebugLogging {

    private DebugLogging() {}

    /**
     * Parsed once. Non-null = an explicit override that pins the gate regardless of config/dev:
     * {@code true} to force-enable, {@code false} to force-silence.
     */
    private static final Boolean FORCED = forced();

    /** Latched from the loaded config; false until the config is loaded. */
    private static volatile boolean configured = false;

    /** Is diagnostic logging enabled right now? */
    public static boolean enabled() {
        // A parsed override is fixed for the life of the JVM, and config events cannot change it.
        if (FORCED != null) return FORCED;
        // Outside production, logging is on even without the config value.
        return configured || !FMLEnvironment.production;
    }

    /** Bridges {@code debug_logging} from a config event for this mod's config spec. */
    public static void onConfig(ModConfigEvent event) {
        var cfg = event.getConfig();
        // The spec is compared by identity, so events for any other config are ignored.
        if (cfg.getSpec() != MicImmPtlConfig.SPEC) return;
        // If reading the value throws, the gate falls back to off rather than failing the event.
        try {
            configured = MicImmPtlConfig.DEBUG_LOGGING.get();
        } catch (Throwable t) {
            configured = false;
        }
    }

    private static Boolean forced() {
        // The system property wins, and the environment variable is read only when the property is
        // unset.
        String v = System.getProperty("micimmptl.debug_log");
        if (v == null) v = System.getenv("MICIMMPTL_DEBUG_LOG");
        if (v == null) return null;
        // Values are trimmed and case-insensitive, so " Yes " forces logging on. An unrecognised
        // value such as "2" counts as no override.
        return switch (v.trim().toLowerCase(Locale.ROOT)) {
            case "1", "true", "on", "yes" -> Boolean.TRUE;
            case "0", "false", "off", "no" -> Boolean.FALSE;
            default -> null;
        };
    }
}
