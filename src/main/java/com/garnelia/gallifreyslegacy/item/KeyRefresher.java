package com.garnelia.gallifreyslegacy.item;

import com.garnelia.gallifreyslegacy.access.KeyCredential;
import com.garnelia.gallifreyslegacy.access.KeyMigration;
import com.garnelia.gallifreyslegacy.access.KeyringContents;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.registry.ModDataComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Helper for keeping player key snapshots in sync with the canonical TARDIS state.
 *
 * <p>Scans both top-level key stacks and the contents of keyrings in each
 * online player's inventory.
 */
public final class KeyRefresher {

    private KeyRefresher() {
    }

    /**
     * Refresh every {@code TardisKeyItem} and every key inside every
     * {@code TardisKeyringItem} matching {@code data}'s TARDIS id across
     * every online player's inventory.
     */
    public static void refreshFor(MinecraftServer server, TardisData data) {
        UUID id = data.id();
        forEachMatchingCredential(server, id, (player, stack) ->
                TardisKeyItem.refreshSnapshot(stack, data, server));
    }

    /**
     * Mark every key for the given TARDIS as destroyed. Keys are matched
     * by {@link TardisKeyItem#readTardisId}.
     */
    public static void markDestroyedFor(MinecraftServer server, UUID tardisId) {
        forEachMatchingCredential(server, tardisId, (player, stack) ->
                TardisKeyItem.markDestroyed(stack));
    }

    /**
     * Mark every key for the given TARDIS as stale whose stored lock
     * generation differs from the canonical {@link TardisData#lockGeneration()}.
     */
    public static void markStaleFor(MinecraftServer server, TardisData data) {
        int current = data.lockGeneration();
        UUID id = data.id();
        forEachMatchingCredential(server, id, (player, stack) -> {
            int held = TardisKeyItem.readLockGeneration(stack);
            // Any mismatch marks the key stale, whether the held generation is older or newer.
            if (held != current) {
                TardisKeyItem.markStale(stack);
            }
        });
    }

    /**
     * Mark every key whose {@link KeyCredential#keyId} equals {@code keyId}
     * as revoked, limited to keys bound to {@code data}'s TARDIS.
     */
    public static void markRevokedFor(MinecraftServer server, TardisData data, UUID keyId) {
        forEachMatchingCredential(server, data.id(), (player, stack) -> {
            KeyCredential cred = stack.get(ModDataComponents.KEY_CREDENTIAL.get());
            // Keys without a credential are skipped.
            if (cred != null && cred.keyId().equals(keyId)) {
                TardisKeyItem.markRevoked(stack);
            }
        });
    }

    /**
     * Convenience overload that resolves the canonical TARDIS from the
     * registry by id. No-op when missing.
     */
    public static void refreshFor(MinecraftServer server, UUID tardisId) {
        // The registry is read from the overworld's saved data.
        TardisSavedData.get(server.overworld()).get(tardisId).ifPresent(d -> refreshFor(server, d));
    }

    /**
     * Only online players' inventories are visited. Top-level key stacks are changed in place, and
     * keyrings are rebuilt from copies.
     */
    private static void forEachMatchingCredential(MinecraftServer server, UUID tardisId,
                                                  BiConsumer<ServerPlayer, ItemStack> action) {
        for (var player : server.getPlayerList().getPlayers()) {
            Inventory inv = player.getInventory();
            boolean changed = false;
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack stack = inv.getItem(i);
                if (stack.isEmpty()) {
                    continue;
                }
                if (stack.getItem() instanceof TardisKeyItem) {
                    // Migration runs before the id is read so keys in an older format still match.
                    KeyMigration.migrateIfNeeded(stack);
                    UUID tid = TardisKeyItem.readTardisId(stack);
                    if (tid != null && tid.equals(tardisId)) {
                        action.accept(player, stack);
                        // Any match counts as a change, even when the action leaves the stack
                        // untouched, such as markStale with an equal generation.
                        changed = true;
                    }
                } else if (stack.getItem() instanceof TardisKeyringItem) {
                    if (refreshKeyringSlot(stack, tardisId, player, action)) {
                        changed = true;
                    }
                }
            }
            // Marks the inventory changed at most once per player.
            if (changed) {
                inv.setChanged();
            }
        }
    }

    /** Returns {@code true} when the keyring slot was modified. */
    private static boolean refreshKeyringSlot(ItemStack ring, UUID tardisId,
                                              ServerPlayer player,
                                              BiConsumer<ServerPlayer, ItemStack> action) {
        KeyringContents contents = TardisKeyringItem.contentsOf(ring);
        if (contents.keys().isEmpty()) {
            return false;
        }
        List<ItemStack> next = new ArrayList<>(contents.keys().size());
        boolean any = false;
        for (ItemStack key : contents.keys()) {
            // Keys are edited on copies. The ring's stored list is not modified in place; it is
            // replaced below.
            ItemStack copy = key.copy();
            KeyMigration.migrateIfNeeded(copy);
            UUID tid = TardisKeyItem.readTardisId(copy);
            if (tid != null && tid.equals(tardisId)) {
                action.accept(player, copy);
                any = true;
            }
            // Non-matching keys are kept too, so the list size and order, and with them
            // selectedIndex, stay valid. Their migration is only saved if some key matched.
            next.add(copy);
        }
        if (any) {
            // The list keeps its length, so the old selected index still points at the same key.
            ring.set(ModDataComponents.KEYRING.get(), new KeyringContents(next, contents.selectedIndex()));
        }
        return any;
    }
}
