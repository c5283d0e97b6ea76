/*
 * Outcomes of populating an interior; InteriorPopulateResult counts two of them as success.
 */
package com.garnelia.gallifreyslegacy.api;

public enum InteriorPopulateOutcome {
    SCHEMATIC,
    SCHEMATIC_MISSING,
    SCHEMATIC_NO_INSERTER,
    FAILED
}
