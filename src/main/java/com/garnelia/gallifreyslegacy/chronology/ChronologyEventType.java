/*
 * Lists the kinds of change a ChronologyEvent records, saved by constant name.
 */
package com.garnelia.gallifreyslegacy.chronology;

public enum ChronologyEventType {
    BLOCK_CHANGE,
    ENTITY_SPAWN,
    ENTITY_DISCARD,
    LEVEL_TIME,
    LEVEL_WEATHER,
    PLAYER_TELEPORT
}
