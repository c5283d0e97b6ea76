package com.garnelia.gallifreyslegacy.api.access;

/**
 * Why a credential is or isn't valid for a TARDIS.
 * Returned by {@link AccessService#validateCredential}.
 */
public enum KeyValidity {
    /** The credential is valid. */
    VALID,
    /** The key is not bound to any TARDIS. */
    UNBOUND,
    /** The key belongs to a different TARDIS. */
    WRONG_TARDIS,
    /** The TARDIS is destroyed. */
    DESTROYED,
    /** The key is from a previous lock generation. */
    STALE,
    /** The key was revoked. */
    REVOKED,
    /** The credential's data is missing. */
    MISSING_DATA
}
