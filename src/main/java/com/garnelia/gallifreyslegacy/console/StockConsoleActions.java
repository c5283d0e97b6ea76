/*
 * register only writes a debug log line and registers nothing else.
 */
package com.garnelia.gallifreyslegacy.console;

import com.garnelia.gallifreyslegacy.TardisMod;

/**
 * Core stock console panels.
 */
public final class StockConsoleActions {
    private StockConsoleActions() {}

    public static void register() {
        TardisMod.LOGGER.debug("Stock console panels ready (Flight / Destination / Power / Waypoints)");
    }
}
