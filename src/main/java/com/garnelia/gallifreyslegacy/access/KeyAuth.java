/*
 * Decides whether a player may enter, pilot or toggle the lock of a TARDIS. It finds a credential
 * stack in the player's hands, validates it against the TardisData, then checks its role and any
 * registered KeyUsePolicy extensions. validate orders its checks so the first failure names the
 * result: unbound, wrong TARDIS, destroyed, stale, then revoked. Every lookup runs KeyMigration on
 * a stack before reading its components.
 */
package com.garnelia.gallifreyslegacy.access;

import com.garnelia.gallifreyslegacy.api.access.KeyRole;
import com.garnelia.gallifreyslegacy.api.access.KeyValidity;
import com.garnelia.gallifreyslegacy.api.spi.KeyUsePolicy;
import com.garnelia.gallifreyslegacy.api.spi.TardisExtensions;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.item.TardisKeyringItem;
import com.garnelia.gallifreyslegacy.registry.ModDataComponents;
import com.garnelia.gallifreyslegacy.registry.ModItems;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Key validation and derived predicates. Nothing about authorization is cached; every check
 * is re-derived from the key and the interior state.
 *
 * <p>A credential is an access key, or a keyring's active key, carrying
 * {@link ModDataComponents#KEY_CREDENTIAL}. The interior's lock generation and its store of
 * issued keys decide whether a credential is stale or revoked.</p>
 */
public final class KeyAuth {
    private KeyAuth() {
    }

    /** The credential-bearing stack the player would use on a door: loose key, else active ring key. */
    @Nullable
    public static ItemStack heldCredentialStack(Player player) {
        // The main hand wins; the off hand is checked only when the main hand yields no
        // credential.
        ItemStack main = credentialStackOf(player.getMainHandItem());
        if (main != null) {
            return main;
        }
        return credentialStackOf(player.getOffhandItem());
    }

    @Nullable
    public static ItemStack credentialStackOf(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        // Migration runs before the item and component tests, so a stack that migration changes is
        // tested in its migrated form.
        KeyMigration.migrateIfNeeded(stack);
        if (stack.getItem() == ModItems.TARDIS_KEY.get()
                && stack.has(ModDataComponents.KEY_CREDENTIAL.get())) {
            return stack;
        }
        if (stack.getItem() == ModItems.TARDIS_KEYRING.get()) {
            // For a keyring, the inner active key stack is returned, not the ring, so later reads
            // of KEY_CREDENTIAL and KEY_LINK look at that key.
            ItemStack key = TardisKeyringItem.activeKey(stack);
            if (!key.isEmpty()) {
                KeyMigration.migrateIfNeeded(key);
                if (key.has(ModDataComponents.KEY_CREDENTIAL.get())) {
                    return key;
                }
            }
        }
        return null;
    }

    public static KeyValidity validate(ItemStack credentialStack, TardisData data) {
        if (credentialStack == null || credentialStack.isEmpty()) {
            return KeyValidity.UNBOUND;
        }
        KeyMigration.migrateIfNeeded(credentialStack);
        KeyCredential cred = credentialStack.get(ModDataComponents.KEY_CREDENTIAL.get());
        if (cred == null) {
            return KeyValidity.UNBOUND;
        }
        if (!cred.tardisId().equals(data.id())) {
            return KeyValidity.WRONG_TARDIS;
        }
        // Destroyed credentials are rejected before the generation check.
        KeyLink link = credentialStack.get(ModDataComponents.KEY_LINK.get());
        if (link != null && link.destroyed()) {
            return KeyValidity.DESTROYED;
        }
        // If the lock generation is 3 and the key was minted at 2, the result is STALE, even when
        // the store also marks the key revoked, because this check comes first.
        if (cred.generation() != data.lockGeneration()) {
            return KeyValidity.STALE;
        }
        // A key with no store entry passes; only an entry flagged revoked fails.
        IssuedKey issued = data.issuedKey(cred.keyId());
        if (issued != null && issued.revoked()) {
            return KeyValidity.REVOKED;
        }
        return KeyValidity.VALID;
    }

    public static boolean canEnter(Player player, TardisData data) {
        // Deadlock overrides the lock. The owner and permission-level-2 players get in; anyone
        // else needs a valid MASTER key, and KeyUsePolicy extensions are not consulted in this
        // branch.
        if (data.deadlocked()) {
            if (player.getUUID().equals(data.owner()) || player.hasPermissions(2)) {
                return true;
            }
            ItemStack credStack = heldCredentialStack(player);
            if (credStack != null && validate(credStack, data) == KeyValidity.VALID) {
                KeyCredential cred = credStack.get(ModDataComponents.KEY_CREDENTIAL.get());
                return cred != null && cred.role() == KeyRole.MASTER;
            }
            return false;
        }
        if (!data.locked()) {
            return true;
        }
        ItemStack credStack = heldCredentialStack(player);
        if (credStack == null || validate(credStack, data) != KeyValidity.VALID) {
            return false;
        }
        KeyCredential cred = credStack.get(ModDataComponents.KEY_CREDENTIAL.get());
        if (cred == null || !cred.role().atLeast(KeyRole.GUEST)) {
            return false;
        }
        // Every registered policy must allow entry; the first refusal denies it.
        for (KeyUsePolicy policy : TardisExtensions.KEY_USE_POLICIES.extensions()) {
            if (!policy.allowEnterWhileLocked(player, data.id(), credStack)) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    public static Component entryDenial(Player player, TardisData data) {
        if (canEnter(player, data)) {
            return null;
        }
        // The message depends only on the deadlocked flag; a denial while not deadlocked always
        // uses the locked message.
        return Component.translatable(data.deadlocked()
                ? "gallifreys_legacy.message.key.deadlocked" : "gallifreys_legacy.message.locked");
    }

    /**
     * Operators and the owner always pass. A non-isomorphic TARDIS uses its authorized-player list
     * and ignores keys. An isomorphic one needs a valid held key whose role reaches at least
     * PILOT.
     */
    public static boolean canOperate(Player player, TardisData data) {
        if (player.hasPermissions(2)) {
            return true;
        }
        if (player.getUUID().equals(data.owner())) {
            return true;
        }
        if (!data.isomorphic()) {
            return data.isAuthorized(player.getUUID());
        }
        ItemStack credStack = heldCredentialStack(player);
        if (credStack == null || validate(credStack, data) != KeyValidity.VALID) {
            return false;
        }
        KeyRole role = credentialRole(credStack);
        return role != null && role.atLeast(KeyRole.PILOT);
    }

    /**
     * Unlike canEnter, the caller supplies the stack; a null or empty one is UNBOUND and so
     * returns false. The key must also reach at least PILOT and pass every policy's
     * allowLockToggle.
     */
    public static boolean canToggleLock(Player player, TardisData data, ItemStack credentialStack) {
        if (validate(credentialStack, data) != KeyValidity.VALID) {
            return false;
        }
        KeyCredential cred = credentialStack.get(ModDataComponents.KEY_CREDENTIAL.get());
        if (cred == null || !cred.role().atLeast(KeyRole.PILOT)) {
            return false;
        }
        for (KeyUsePolicy policy : TardisExtensions.KEY_USE_POLICIES.extensions()) {
            if (!policy.allowLockToggle(player, data.id(), credentialStack)) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    public static KeyRole credentialRole(ItemStack stack) {
        KeyMigration.migrateIfNeeded(stack);
        KeyCredential cred = stack.get(ModDataComponents.KEY_CREDENTIAL.get());
        return cred == null ? null : cred.role();
    }
}
