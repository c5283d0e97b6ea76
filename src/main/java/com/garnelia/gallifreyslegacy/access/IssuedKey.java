/*
 * One minted key in a TARDIS's issued-key store: its id, role, holder UUID and name, the lock
 * generation at issue, a revoked flag and a serial. The with-methods return changed copies. save
 * writes revoked and serial only when they are set, and load reads absent ones as false and 0, so
 * the two round-trip.
 */
package com.garnelia.gallifreyslegacy.access;

import com.garnelia.gallifreyslegacy.api.access.KeyRole;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * A store entry for one issued key. Revoked keys stay in the store as a denylist.
 * {@code serial} is the issuer counter value minted for the key.
 */
public record IssuedKey(UUID keyId, KeyRole role, UUID issuedTo, String issuedToName, int issuedAtGen, boolean revoked,
        int serial) {

    /** Constructor without a serial (serial 0). */
    public IssuedKey(UUID keyId, KeyRole role, UUID issuedTo, String issuedToName, int issuedAtGen, boolean revoked) {
        this(keyId, role, issuedTo, issuedToName, issuedAtGen, revoked, 0);
    }

    public IssuedKey withRevoked(boolean value) {
        return new IssuedKey(keyId, role, issuedTo, issuedToName, issuedAtGen, value, serial);
    }

    public IssuedKey withSerial(int value) {
        return new IssuedKey(keyId, role, issuedTo, issuedToName, issuedAtGen, revoked, value);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("keyId", keyId);
        tag.putString("role", role.getSerializedName());
        tag.putUUID("issuedTo", issuedTo);
        // A null name is saved as an empty string, so it loads back as "" and not as null.
        tag.putString("issuedToName", issuedToName == null ? "" : issuedToName);
        tag.putInt("issuedAtGen", issuedAtGen);
        if (revoked) {
            tag.putBoolean("revoked", true);
        }
        // A serial of 0 or below is left out and loads as 0, so a negative serial does not survive
        // a save.
        if (serial > 0) {
            tag.putInt("serial", serial);
        }
        return tag;
    }

    /**
     * An unknown or missing role name falls back to GUEST.
     */
    public static IssuedKey load(CompoundTag tag) {
        return new IssuedKey(
                tag.getUUID("keyId"),
                KeyRole.byNameOr(tag.getString("role"), KeyRole.GUEST),
                tag.hasUUID("issuedTo") ? tag.getUUID("issuedTo") : new UUID(0L, 0L),
                tag.getString("issuedToName"),
                tag.getInt("issuedAtGen"),
                tag.getBoolean("revoked"),
                tag.getInt("serial"));
    }
}
