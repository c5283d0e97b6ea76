package com.garnelia.gallifreyslegacy.api.access;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Read-only view of one issued key.
 *
 * @param keyId        the issued key's id
 * @param role         the rank baked into the key
 * @param issuedTo     the player the key was minted for
 * @param issuedToName a display name for the recipient (empty when not known)
 * @param issuedAtGen  the TARDIS lock generation at mint time
 * @param revoked      {@code true} once the key was revoked
 * @param serial       the key's serial; negative values are stored as {@code 0}
 */
public record IssuedKeyView(UUID keyId, KeyRole role, UUID issuedTo, String issuedToName,
                            int issuedAtGen, boolean revoked, int serial) {

    /**
     * Null keyId, role or issuedTo is rejected with IllegalArgumentException, whose message is the
     * field name. A null name and a negative serial are normalized instead of rejected.
     */
    public IssuedKeyView {
        if (keyId == null) throw new IllegalArgumentException("keyId");
        if (role == null) throw new IllegalArgumentException("role");
        if (issuedTo == null) throw new IllegalArgumentException("issuedTo");
        // Every instance therefore has a non-null name, which is "" when unknown.
        if (issuedToName == null) issuedToName = "";
        // For example, -5 is stored as 0. issuedAtGen is kept exactly as given.
        if (serial < 0) serial = 0;
    }

    /** Convenience predicate — {@code true} when the key is not revoked. */
    public boolean active() {
        return !revoked;
    }

    /**
     * Convenience factory carrying every field. {@code issuedToName} is normalized to
     * {@code ""} when {@code null} by the canonical constructor.
     */
    public static IssuedKeyView of(UUID keyId, KeyRole role, UUID issuedTo,
                                   @org.jetbrains.annotations.Nullable String issuedToName,
                                   int issuedAtGen, boolean revoked, int serial) {
        return new IssuedKeyView(keyId, role, issuedTo, issuedToName, issuedAtGen, revoked, serial);
    }
}
