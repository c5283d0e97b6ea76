package com.garnelia.gallifreyslegacy.api.doorway;

/**
 * How the outer doorway presents the TARDIS on the surface world.
 *
 * <ul>
 *   <li>{@link #MAIN} — the doorway swings the exterior itself open onto the
 *       interior.</li>
 *   <li>{@link #TUCKED} — the doorway opens into a separate porch ("vestibule")
 *       that carries the door.</li>
 * </ul>
 */
public enum DoorwayMode {
    /**
     * Also the fallback: getMode reports MAIN whenever the TARDIS data cannot be found, even for a
     * null server.
     */
    MAIN,
    TUCKED
}
