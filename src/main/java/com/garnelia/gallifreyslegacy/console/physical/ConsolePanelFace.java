package com.garnelia.gallifreyslegacy.console.physical;

/** Physical panels of the console model. */
public enum ConsolePanelFace {
    /**
     * Constant names become bone names through panelBone, so renaming one breaks the model lookup.
     */
    DESTINATION,
    FLIGHT,
    TEMPORAL,
    EXTERIOR,
    POWER,
    SHIP
}
