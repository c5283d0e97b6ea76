/*
 * Forwards every access call (locking, naming, colour, roster grants and roles, key minting and
 * revocation, rekeying, ownership transfer, credential checks and roster queries) to the
 * same-named static method of TardisAccessApi. Arguments pass through unchanged and results come
 * back as returned. The class holds no state and checks nothing itself, so what happens on unknown
 * TARDIS ids, null names or failed writes is decided by TardisAccessApi. Callers reach it through
 * the shared INSTANCE, and each call names its server and TARDIS id explicitly.
 */
package com.garnelia.gallifreyslegacy.api.access;

import com.garnelia.gallifreyslegacy.api.ApiResult;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Access facade that delegates every call to {@link TardisAccessApi}.
 */
@Deprecated(forRemoval = true)
public final class AccessService {

    /**
     * The one shared instance; the class has no instance fields, so sharing it across callers
     * carries no state between calls.
     */
    public static final AccessService INSTANCE = new AccessService();

    /**
     * Private so INSTANCE stays the only way to obtain this facade.
     */
    private AccessService() {
    }

    // === Authority delegates ===

    public ApiResult<Boolean> setLocked(MinecraftServer server, UUID tardisId, boolean locked) {
        return TardisAccessApi.setLocked(server, tardisId, locked);
    }

    public ApiResult<Void> setName(MinecraftServer server, UUID tardisId, @Nullable String name) {
        return TardisAccessApi.setName(server, tardisId, name);
    }

    public ApiResult<Void> setColor(MinecraftServer server, UUID tardisId, int color) {
        return TardisAccessApi.setColor(server, tardisId, color);
    }

    /**
     * Role-less overload; which role the player receives is decided by TardisAccessApi, not here.
     */
    public ApiResult<Boolean> grantAccess(MinecraftServer server, UUID tardisId, UUID playerUuid) {
        return TardisAccessApi.grantAccess(server, tardisId, playerUuid);
    }

    public ApiResult<Boolean> grantAccess(MinecraftServer server, UUID tardisId, UUID playerUuid, KeyRole role) {
        return TardisAccessApi.grantAccess(server, tardisId, playerUuid, role);
    }

    public ApiResult<Boolean> setRole(MinecraftServer server, UUID tardisId, UUID playerUuid, KeyRole role) {
        return TardisAccessApi.setRole(server, tardisId, playerUuid, role);
    }

    public ApiResult<Boolean> revokeAccess(MinecraftServer server, UUID tardisId, UUID playerUuid) {
        return TardisAccessApi.revokeAccess(server, tardisId, playerUuid);
    }

    /**
     * Unlike mintKey, this takes no role; an empty Optional means no key stack was produced, with
     * no reason given to the caller.
     */
    public Optional<ItemStack> createKey(MinecraftServer server, UUID tardisId, UUID issuedTo, String issuedToName) {
        return TardisAccessApi.createKey(server, tardisId, issuedTo, issuedToName);
    }

    public Optional<ItemStack> mintKey(MinecraftServer server, UUID tardisId, KeyRole role, UUID issuedTo) {
        return TardisAccessApi.mintKey(server, tardisId, role, issuedTo);
    }

    public Optional<ItemStack> mintKey(MinecraftServer server, UUID tardisId, KeyRole role, UUID issuedTo,
                                       String issuedToName) {
        return TardisAccessApi.mintKey(server, tardisId, role, issuedTo, issuedToName);
    }

    public ApiResult<Boolean> revokeKey(MinecraftServer server, UUID tardisId, UUID keyId) {
        return TardisAccessApi.revokeKey(server, tardisId, keyId);
    }

    /**
     * runner may be null and is forwarded as-is; the ApiResult carries the replacement key stack
     * when TardisAccessApi produces one.
     */
    public ApiResult<ItemStack> rekey(MinecraftServer server, UUID tardisId, @Nullable ServerPlayer runner) {
        return TardisAccessApi.rekey(server, tardisId, runner);
    }

    public ApiResult<Void> transferOwner(MinecraftServer server, UUID tardisId, ServerPlayer newOwner) {
        return TardisAccessApi.transferOwner(server, tardisId, newOwner);
    }

    /**
     * Returns a KeyValidity reason rather than a boolean, so callers can tell a STALE key from a
     * REVOKED one or one for the WRONG_TARDIS.
     */
    public KeyValidity validateCredential(MinecraftServer server, UUID tardisId, ItemStack stack) {
        return TardisAccessApi.validateCredential(server, tardisId, stack);
    }

    // === Raw query slice ===

    /** Role a player holds on a TARDIS, or null. */
    @Nullable
    public KeyRole roleOf(MinecraftServer server, UUID tardisId, UUID playerUuid) {
        // Null means the player holds no role on this TARDIS, matching TardisHandle.roleOf for
        // unrostered players.
        return TardisAccessApi.roleOf(server, tardisId, playerUuid);
    }

    /** Whether the player's role is at least {@code required}. */
    public boolean hasRoleAtLeast(MinecraftServer server, UUID tardisId, UUID playerUuid, KeyRole required) {
        return TardisAccessApi.hasRoleAtLeast(server, tardisId, playerUuid, required);
    }

    /** Count of active (non-revoked) issued keys. */
    public int activeIssuedKeyCount(MinecraftServer server, UUID tardisId) {
        return TardisAccessApi.activeIssuedKeyCount(server, tardisId);
    }

    /** The issued keys of a TARDIS. */
    public List<IssuedKeyView> listIssuedKeys(MinecraftServer server, UUID tardisId) {
        return TardisAccessApi.listIssuedKeys(server, tardisId);
    }
}
