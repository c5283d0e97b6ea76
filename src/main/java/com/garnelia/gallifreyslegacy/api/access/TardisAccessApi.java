package com.garnelia.gallifreyslegacy.api.access;

import com.garnelia.gallifreyslegacy.access.IssuedKey;
import com.garnelia.gallifreyslegacy.access.KeyAuth;
import com.garnelia.gallifreyslegacy.access.KeyCredential;
import com.garnelia.gallifreyslegacy.api.ApiResult;
import com.garnelia.gallifreyslegacy.api.TardisApi;
import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.event.TardisAccessChangedEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisColorChangeEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisKeyMintEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisKeyRevokeEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisLockChangedEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisNameChangeEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisOwnerTransferEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisRekeyEvent;
import com.garnelia.gallifreyslegacy.api.spi.KeyUsePolicy;
import com.garnelia.gallifreyslegacy.api.spi.TardisExtensions;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.content.TardisAudioMatrix;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.internal.ApiInternals;
import com.garnelia.gallifreyslegacy.item.KeyRefresher;
import com.garnelia.gallifreyslegacy.item.TardisKeyItem;
import com.garnelia.gallifreyslegacy.registry.ModAttachments;
import com.garnelia.gallifreyslegacy.registry.ModDataComponents;
import com.garnelia.gallifreyslegacy.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Facade for lock / name / color, access grants and roles, key minting / revocation / rekey,
 * ownership transfer and credential validation on a TARDIS identified by its UUID.
 *
 * <p>Every state-changing op persists via {@link ApiInternals#markDirty}, refreshes key
 * mirrors through {@link KeyRefresher} where applicable, and posts the matching event on
 * {@code NeoForge.EVENT_BUS}.
 */
@Deprecated(forRemoval = true)
public final class TardisAccessApi {

    /**
     * Static entry points only; never instantiated.
     */
    private TardisAccessApi() {}

    // ==================================================================
    // Lock / name / color
    // ==================================================================

    /**
     * Set the lock state. Unlocking is refused while the hull is repairing; locking is
     * refused while any door is open.
     *
     * @return the previous locked flag, or {@code CANCELLED} if refused, {@code NOT_FOUND}
     *         if no such TARDIS.
     */
    public static ApiResult<Boolean> setLocked(MinecraftServer server, UUID tardisId, boolean locked) {
        // Only setLocked checks its arguments eagerly. Elsewhere a null server fails inside the
        // data lookup.
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(tardisId, "tardisId");

        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();

        boolean previous = data.locked();
        // A repairing hull cannot be unlocked.
        if (!locked && data.hull().repairing) return ApiResult.cancelled();
        // The repairing check runs before the no-change check, so unlocking an already unlocked
        // but repairing TARDIS returns CANCELLED, not OK. The door check runs after it, so
        // re-locking an already locked TARDIS with a door open still returns OK.
        if (previous == locked) return ApiResult.ok(previous); // no change, no event
        if (locked && !allDoorsShut(server, data)) return ApiResult.cancelled();

        // State is persisted and key mirrors refreshed before the sound and event, so listeners
        // observe the new lock state.
        data.setLocked(locked);
        ApiInternals.markDirty(server);
        KeyRefresher.refreshFor(server, data);

        playLockToggleSound(server, data, locked);

        // Posted after the change has been applied.
        NeoForge.EVENT_BUS.post(
                new TardisLockChangedEvent(server, ApiInternals.wrap(data), previous, locked));
        return ApiResult.ok(previous);
    }

    public static ApiResult<Void> setName(MinecraftServer server, UUID tardisId, @Nullable String name) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        // A null name and an empty name compare equal, so switching between them is a no-op with
        // no events.
        String from = data.name() == null ? "" : data.name();
        String to = name == null ? "" : name;
        if (from.equals(to)) return ApiResult.ok();

        TardisHandle handle = ApiInternals.wrap(data);
        TardisNameChangeEvent.Pre pre = new TardisNameChangeEvent.Pre(server, handle, from, to);
        NeoForge.EVENT_BUS.post(pre);
        if (pre.isCanceled()) return ApiResult.cancelled();

        // A Pre listener may replace the target name. An empty result is stored as null, so null
        // and "" stay equivalent.
        to = pre.getTo();
        data.setName(to.isEmpty() ? null : to);
        ApiInternals.markDirty(server);
        KeyRefresher.refreshFor(server, data);
        NeoForge.EVENT_BUS.post(new TardisNameChangeEvent.Post(server, handle, from, to));
        return ApiResult.ok();
    }

    public static ApiResult<Void> setColor(MinecraftServer server, UUID tardisId, int color) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        int from = data.color();
        // Drops alpha and any higher bits, e.g. 0xFF123456 becomes 0x123456, so colors differing
        // only there count as unchanged.
        int to = color & 0xFFFFFF; // keep only the RGB bits
        if (from == to) return ApiResult.ok();

        TardisHandle handle = ApiInternals.wrap(data);
        TardisColorChangeEvent.Pre pre = new TardisColorChangeEvent.Pre(server, handle, from, to);
        NeoForge.EVENT_BUS.post(pre);
        if (pre.isCanceled()) return ApiResult.cancelled();

        // The value set by a listener is masked again, so the stored color always fits in 24 bits.
        to = pre.getTo() & 0xFFFFFF;
        data.setColor(to);
        ApiInternals.markDirty(server);
        KeyRefresher.refreshFor(server, data);
        NeoForge.EVENT_BUS.post(new TardisColorChangeEvent.Post(server, handle, from, to));
        return ApiResult.ok();
    }

    // ==================================================================
    // Roster (grant / revoke / set role)
    // ==================================================================

    /**
     * Grant {@code playerUuid} {@link KeyRole#PILOT}.
     *
     * @return {@code true} if the access list changed, {@code false} if it did not,
     *         {@code NOT_FOUND} for a missing TARDIS.
     */
    public static ApiResult<Boolean> grantAccess(MinecraftServer server, UUID tardisId, UUID playerUuid) {
        return grantAccess(server, tardisId, playerUuid, KeyRole.PILOT);
    }

    /**
     * Grant {@code playerUuid} a non-MASTER role. A {@code null} or {@code MASTER} role is
     * rejected as invalid; ownership changes only through {@link #transferOwner}.
     */
    public static ApiResult<Boolean> grantAccess(MinecraftServer server, UUID tardisId,
            UUID playerUuid, KeyRole fromRole) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        if (fromRole == null || fromRole == KeyRole.MASTER) {
            return ApiResult.invalid("Cannot grant Master via ACL; transfer ownership instead.");
        }
        // Returns false when nothing changed, for example when the player already holds that role.
        if (!data.grantAccess(playerUuid, fromRole)) {
            return ApiResult.ok(false); // nothing changed
        }
        ApiInternals.markDirty(server);
        NeoForge.EVENT_BUS.post(new TardisAccessChangedEvent(server, ApiInternals.wrap(data),
                playerUuid, TardisAccessChangedEvent.Kind.GRANTED, fromRole));
        return ApiResult.ok(true);
    }

    /** Alias for {@link #grantAccess(MinecraftServer, UUID, UUID, KeyRole)}. */
    public static ApiResult<Boolean> setRole(MinecraftServer server, UUID tardisId,
            UUID playerUuid, KeyRole role) {
        // Changing an existing player's role goes through grantAccess, so it posts a GRANTED
        // event, not a separate role-change kind.
        return grantAccess(server, tardisId, playerUuid, role);
    }

    /** Remove {@code playerUuid} from the access list. {@code false} when not listed. */
    public static ApiResult<Boolean> revokeAccess(MinecraftServer server, UUID tardisId, UUID playerUuid) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        // The role is read before revoking because it is no longer available afterwards.
        KeyRole previous = data.roleOf(playerUuid);
        if (!data.revokeAccess(playerUuid)) return ApiResult.ok(false);
        ApiInternals.markDirty(server);
        // With no known previous role the event reports Guest.
        NeoForge.EVENT_BUS.post(new TardisAccessChangedEvent(server, ApiInternals.wrap(data),
                playerUuid, TardisAccessChangedEvent.Kind.REVOKED,
                previous != null ? previous : KeyRole.GUEST));
        return ApiResult.ok(true);
    }

    // ==================================================================
    // Keys — mint / revoke / rekey / transfer / credential
    // ==================================================================

    /** Mint a fresh role key, looking up the issued-to name from the live player list. */
    public static Optional<ItemStack> mintKey(MinecraftServer server, UUID tardisId,
            KeyRole role, UUID issuedTo) {
        // An offline recipient is recorded with an empty name.
        String name = "";
        ServerPlayer online = server.getPlayerList().getPlayer(issuedTo);
        if (online != null) name = online.getGameProfile().getName();
        return mintKey(server, tardisId, role, issuedTo, name);
    }

    /**
     * Mint a fresh role key credential. Refused when {@link TardisConfig#MAX_KEYS_PER_TARDIS}
     * active keys already exist, when a {@code TardisKeyMintEvent.Pre} listener cancels, or
     * when a registered {@link KeyUsePolicy} denies the mint. On success, posts
     * {@code TardisKeyMintEvent.Post}.
     */
    public static Optional<ItemStack> mintKey(MinecraftServer server, UUID tardisId,
            KeyRole role, UUID issuedTo, String issuedToName) {
        TardisData data = ApiInternals.data(server, tardisId);
        // A missing TARDIS or a null role mints nothing.
        if (data == null || role == null) return Optional.empty();
        // Cap counted among active ledger entries.
        if (data.activeIssuedKeyCount() >= TardisConfig.MAX_KEYS_PER_TARDIS.get())
            return Optional.empty();
        // Pre lets listeners cancel before the real key is minted.
        ItemStack draft = new ItemStack(ModItems.TARDIS_KEY.get());
        TardisHandle handle = ApiInternals.wrap(data);
        // Listeners see only a blank draft stack. The real credential, and its ledger entry, do
        // not exist until the mint below.
        TardisKeyMintEvent.Pre pre = new TardisKeyMintEvent.Pre(server, handle, role, issuedTo, draft);
        NeoForge.EVENT_BUS.post(pre);
        if (pre.isCanceled()) return Optional.empty();

        ItemStack stack = TardisKeyItem.mint(data, role, issuedTo, issuedToName, server);

        // A denying policy rolls the ledger entry back via the keyId the stack carries,
        // so no Post is ever seen for a key a policy refused.
        for (KeyUsePolicy policy : TardisExtensions.KEY_USE_POLICIES.extensions()) {
            // The first denying policy ends the loop. Policies are asked with a null player, since
            // no player is involved in this call.
            if (!policy.allowMint(null, tardisId, stack)) {
                KeyCredential cred = stack.get(ModDataComponents.KEY_CREDENTIAL.get());
                // A stack without a credential has no keyId to roll back, so in that case no
                // ledger entry is revoked.
                if (cred != null) data.revokeIssuedKey(cred.keyId());
                return Optional.empty();
            }
        }
        // Reached only when every policy allowed the mint.
        ApiInternals.markDirty(server);
        NeoForge.EVENT_BUS.post(new TardisKeyMintEvent.Post(server, handle, role, issuedTo, stack));
        return Optional.of(stack);
    }

    /** Mint a key whose role follows ownership: MASTER for the owner, PILOT otherwise. */
    public static Optional<ItemStack> createKey(MinecraftServer server, UUID tardisId,
            UUID issuedTo, String issuedToName) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return Optional.empty();
        // A null issuedTo is never the owner and gets PILOT.
        KeyRole role = issuedTo != null && issuedTo.equals(data.owner())
                ? KeyRole.MASTER : KeyRole.PILOT;
        return mintKey(server, tardisId, role, issuedTo, issuedToName);
    }

    /**
     * Revoke one issued key by its credential id, refresh its mirrors and post
     * {@code TardisKeyRevokeEvent}. {@code false} if no such key could be revoked. Does not
     * bump the lock generation; use {@link #rekey} to invalidate every key at once.
     */
    public static ApiResult<Boolean> revokeKey(MinecraftServer server, UUID tardisId, UUID keyId) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        if (!data.revokeIssuedKey(keyId)) return ApiResult.ok(false);
        ApiInternals.markDirty(server);
        // Only this key's mirrors are marked revoked. The lock generation is untouched, so other
        // keys stay valid.
        KeyRefresher.markRevokedFor(server, data, keyId);
        NeoForge.EVENT_BUS.post(new TardisKeyRevokeEvent(server, ApiInternals.wrap(data), keyId));
        return ApiResult.ok(true);
    }

    /**
     * Revoke every issued key and bump the lock generation. If {@code runner} is given, a
     * fresh {@code MASTER} key is minted for them and placed in their inventory (or dropped).
     * Posts {@code TardisRekeyEvent}.
     *
     * @param runner the player who receives the fresh key; {@code null} mints nothing.
     * @return the fresh key, or {@link ItemStack#EMPTY} when none was minted.
     */
    public static ApiResult<ItemStack> rekey(MinecraftServer server, UUID tardisId, @Nullable ServerPlayer runner) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();

        // Captured before the bump so the event can report both generations.
        int previousGen = data.lockGeneration();
        // All keys are revoked before the fresh MASTER key is minted. That way the new key is not
        // itself revoked, and the MAX_KEYS_PER_TARDIS cap counts from zero active keys.
        data.revokeAllIssuedKeys();
        int newGen = data.bumpLockGeneration();
        ApiInternals.markDirty(server);
        KeyRefresher.markStaleFor(server, data);

        ItemStack fresh = ItemStack.EMPTY;
        // Minting can still be refused by the cap, a Pre listener or a policy. The rekey then
        // still succeeds and returns an EMPTY stack.
        if (runner != null) {
            fresh = mintKey(server, tardisId, KeyRole.MASTER, runner.getUUID(),
                    runner.getGameProfile().getName()).orElse(ItemStack.EMPTY);
            if (!fresh.isEmpty()) {
                // Copies are handed out because adding to an inventory can empty the stack it is
                // given; the copies keep the fresh stack intact for the return value.
                if (!runner.getInventory().add(fresh.copy())) runner.drop(fresh.copy(), false);
            }
        }
        NeoForge.EVENT_BUS.post(new TardisRekeyEvent(server, ApiInternals.wrap(data), previousGen, newGen));
        return ApiResult.ok(fresh);
    }

    /**
     * Transfer ownership to {@code newOwner}. Revokes every issued key, bumps the lock
     * generation, clears the access list, records the new owner, updates the owned-TARDIS
     * attachments of both players and mints a MASTER key for the new owner.
     */
    public static ApiResult<Void> transferOwner(MinecraftServer server, UUID tardisId, ServerPlayer newOwner) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        UUID oldUuid = data.owner();
        // A null newOwner fails here, after the data lookup but before any state changes.
        UUID newUuid = newOwner.getUUID();
        // The old owner may be null. equals then returns false and the transfer proceeds.
        if (newUuid.equals(oldUuid)) return ApiResult.invalid("Already owner");

        // Keys, lock generation and roster are reset before the new owner's key is minted below.
        // That key therefore survives the revoke and is not blocked by the old keys counting
        // toward the cap.
        data.revokeAllIssuedKeys();
        data.bumpLockGeneration();
        data.clearAccessRoster();
        data.setOwner(newUuid, newOwner.getGameProfile().getName());
        ApiInternals.markDirty(server);

        // The previous owner falls back to their latest other owned TARDIS, or none.
        ServerPlayer oldOwner = server.getPlayerList().getPlayer(oldUuid);
        // The old owner's selected TARDIS is updated only when they are online and it points at
        // this one.
        if (oldOwner != null && oldOwner.getData(ModAttachments.OWNED_TARDIS).equals(tardisId)) {
            UUID fallback = TardisSavedData.get(server.overworld()).latestOwnedBy(oldUuid, tardisId)
                    .map(TardisData::id).orElse(ModAttachments.EMPTY_UUID);
            oldOwner.setData(ModAttachments.OWNED_TARDIS, fallback);
        }
        // The new owner keeps an existing selection and only gets this TARDIS when none is set.
        if (newOwner.getData(ModAttachments.OWNED_TARDIS).equals(ModAttachments.EMPTY_UUID)) {
            newOwner.setData(ModAttachments.OWNED_TARDIS, tardisId);
        }

        // Mint the new owner's key; drop it if the inventory is full.
        mintKey(server, tardisId, KeyRole.MASTER, newUuid, newOwner.getGameProfile().getName())
                .ifPresent(key -> { if (!newOwner.getInventory().add(key)) newOwner.drop(key, false); });
        // Mirrors are marked stale only after every change above, including the new owner's key.
        KeyRefresher.markStaleFor(server, data);
        NeoForge.EVENT_BUS.post(new TardisOwnerTransferEvent(server, ApiInternals.wrap(data), oldUuid, newUuid));
        return ApiResult.ok();
    }

    // ==================================================================
    // Credential validator
    // ==================================================================

    /**
     * Validate {@code stack} as a key for {@code tardisId}. Returns
     * {@link KeyValidity#MISSING_DATA} when no such TARDIS exists.
     */
    public static KeyValidity validateCredential(MinecraftServer server, UUID tardisId, ItemStack stack) {
        TardisData data = ApiInternals.data(server, tardisId);
        // A missing TARDIS yields MISSING_DATA, never a null result.
        if (data == null) return KeyValidity.MISSING_DATA;
        return KeyAuth.validate(stack, data);
    }

    /** Overload against an already-loaded {@link TardisData}. */
    @Deprecated
    @ApiStatus.Internal
    public static KeyValidity validateCredential(ItemStack stack, TardisData data) {
        return KeyAuth.validate(stack, data);
    }

    // ==================================================================
    // Role derivation (read-only)
    // ==================================================================

    /** Role of {@code playerUuid}, or {@code null} if none or the TARDIS is missing. */
    @Nullable
    public static KeyRole roleOf(MinecraftServer server, UUID tardisId, UUID playerUuid) {
        TardisData data = ApiInternals.data(server, tardisId);
        return data == null ? null : data.roleOf(playerUuid);
    }

    /** Overload without a server — for callers that already loaded the data. */
    @Deprecated
    @ApiStatus.Internal
    @Nullable
    public static KeyRole roleOf(UUID playerUuid, TardisData data) {
        return data.roleOf(playerUuid);
    }

    /** @return {@code true} if {@code playerUuid}'s role is at least {@code required}. */
    public static boolean hasRoleAtLeast(MinecraftServer server, UUID tardisId, UUID playerUuid, KeyRole required) {
        TardisData data = ApiInternals.data(server, tardisId);
        // A missing TARDIS counts as not having the role.
        return data != null && data.hasRoleAtLeast(playerUuid, required);
    }

    /** Count of active issued keys; {@code 0} for a missing TARDIS. */
    public static int activeIssuedKeyCount(MinecraftServer server, UUID tardisId) {
        TardisData data = ApiInternals.data(server, tardisId);
        return data == null ? 0 : data.activeIssuedKeyCount();
    }

    // ==================================================================
    // Issued-key ledger read view
    // ==================================================================

    /**
     * Read-only view of every issued-key ledger entry, revoked ones included. Returns an
     * empty list for a missing TARDIS.
     */
    public static List<IssuedKeyView> listIssuedKeys(MinecraftServer server, UUID tardisId) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return List.of();
        List<IssuedKeyView> out = new ArrayList<>(data.issuedKeys().size());
        for (IssuedKey k : data.issuedKeys().values()) {
            out.add(IssuedKeyView.of(k.keyId(), k.role(), k.issuedTo(), k.issuedToName(),
                    k.issuedAtGen(), k.revoked(), k.serial()));
        }
        // The result is unmodifiable. Revoked ledger entries are included; use
        // activeIssuedKeyCount for the live count.
        return List.copyOf(out);
    }

    // ==================================================================
    // small helpers
    // ==================================================================

    /** True iff the data exists and no door of the TARDIS is open. */
    public static boolean allDoorsShut(MinecraftServer server, TardisData data) {
        // Null data counts as not shut, so setLocked would refuse to lock.
        return data != null && !TardisApi.areAnyDoorsOpen(server, data.id());
    }

    /** Play the lock/unlock sound at the exterior; no-op for a missing or non-exterior anchor. */
    private static void playLockToggleSound(MinecraftServer server, TardisData data, boolean locked) {
        if (data.exteriorPos() == null || data.exteriorDimension() == null) return;
        // getLevel is null when the dimension is not loaded, and then no sound plays.
        ServerLevel lvl = server.getLevel(data.exteriorDimension());
        if (lvl == null) return;
        BlockState st = lvl.getBlockState(data.exteriorPos());
        // Skips the sound if the block at the stored position is no longer an exterior.
        if (!(st.getBlock() instanceof TardisExteriorBlock)) return;
        if (locked) {
            TardisAudioMatrix.playLock(lvl, data.exteriorPos(), data);
        } else {
            TardisAudioMatrix.playUnlock(lvl, data.exteriorPos(), data);
        }
    }
}
