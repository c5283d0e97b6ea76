/*
 * Tests the TardisAccessApi rules for names, colors, roster roles, minted keys, rekeying and
 * ownership transfer on the placed test ship. Each mutation posts events that the test records
 * with t.listen. A second listen with the cancel flag makes later Pre events fail the call, and
 * the assertions then check that no data changed and no further Post was posted. Key tests combine
 * activeIssuedKeyCount with validateCredential to show a key's state before and after minting,
 * revocation, a rekey or a KeyUsePolicy veto.
 */
package com.garnelia.gallifreyslegacy.api;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.access.KeyCredential;
import com.garnelia.gallifreyslegacy.api.access.KeyRole;
import com.garnelia.gallifreyslegacy.api.access.KeyValidity;
import com.garnelia.gallifreyslegacy.api.access.TardisAccessApi;
import com.garnelia.gallifreyslegacy.api.event.TardisColorChangeEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisKeyMintEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisKeyRevokeEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisNameChangeEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisOwnerTransferEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisRekeyEvent;
import com.garnelia.gallifreyslegacy.api.spi.KeyUsePolicy;
import com.garnelia.gallifreyslegacy.api.tardis.Hooks;
import com.garnelia.gallifreyslegacy.registry.ModAttachments;
import com.garnelia.gallifreyslegacy.registry.ModDataComponents;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class TardisAccessApiTest extends PlacedShipTest {
    @Test
    void nameAndColorChangesPostPreAndPostAndPreCancelStopsThem() {
        List<TardisNameChangeEvent.Pre> namePre = t.listen(TardisNameChangeEvent.Pre.class);
        List<TardisNameChangeEvent.Post> namePost = t.listen(TardisNameChangeEvent.Post.class);
        List<TardisColorChangeEvent.Post> colorPost = t.listen(TardisColorChangeEvent.Post.class);
        assertTrue(TardisAccessApi.setName(t.server, t.id, "Idris").isOk());
        assertEquals("Idris", namePre.get(0).getTo());
        assertEquals("Idris", namePost.get(0).getTo());
        assertTrue(TardisAccessApi.setColor(t.server, t.id, 0xFF123456).isOk());
        // 0xFF123456 loses its top byte: both the event and the stored color hold 0x123456.
        assertEquals(0x123456, colorPost.get(0).getTo(), "alpha is dropped");
        assertEquals(0x123456, TardisApi.getTardis(t.server, t.id).orElseThrow().color());

        // Cancelling listeners are added after the recording ones; both calls must report
        // isCancelled and leave Idris and 0x123456 in place, with one Post of each kind still
        // recorded.
        t.listen(TardisNameChangeEvent.Pre.class, true);
        t.listen(TardisColorChangeEvent.Pre.class, true);
        assertTrue(TardisAccessApi.setName(t.server, t.id, "Other").isCancelled());
        assertTrue(TardisAccessApi.setColor(t.server, t.id, 0x00FF00).isCancelled());
        TardisHandle handle = TardisApi.getTardis(t.server, t.id).orElseThrow();
        assertEquals("Idris", handle.name());
        assertEquals(0x123456, handle.color());
        assertEquals(1, namePost.size());
        assertEquals(1, colorPost.size());
    }

    @Test
    void rosterGrantsNonMasterRolesAndRevokes() {
        UUID guest = UUID.randomUUID();
        // The pilot who placed the ship holds MASTER.
        assertEquals(KeyRole.MASTER, TardisAccessApi.roleOf(t.server, t.id, t.pilot.getUUID()));
        // Granting MASTER through the roster is refused; the two-argument grant that follows
        // yields a role at least PILOT.
        assertFalse(TardisAccessApi.grantAccess(t.server, t.id, guest, KeyRole.MASTER).isOk());
        assertTrue(TardisAccessApi.grantAccess(t.server, t.id, guest).orElse(false));
        assertTrue(TardisAccessApi.hasRoleAtLeast(t.server, t.id, guest, KeyRole.PILOT));
        assertTrue(TardisAccessApi.revokeAccess(t.server, t.id, guest).orElse(false));
        assertFalse(TardisAccessApi.hasRoleAtLeast(t.server, t.id, guest, KeyRole.PILOT));
        // A second revoke of the same guest reports false; orElse(true) makes an empty result fail
        // as well.
        assertFalse(TardisAccessApi.revokeAccess(t.server, t.id, guest).orElse(true));
    }

    @Test
    void mintedKeysValidateUntilRevokedAndMintPreCancelMintsNothing() {
        List<TardisKeyMintEvent.Pre> pre = t.listen(TardisKeyMintEvent.Pre.class);
        List<TardisKeyMintEvent.Post> post = t.listen(TardisKeyMintEvent.Post.class);
        List<TardisKeyRevokeEvent> revoked = t.listen(TardisKeyRevokeEvent.class);
        UUID pilot = UUID.randomUUID();
        // Keys already issued when the ship is placed are counted first, so the checks compare
        // against before rather than zero.
        int before = TardisAccessApi.activeIssuedKeyCount(t.server, t.id);
        ItemStack key = TardisAccessApi.mintKey(t.server, t.id, KeyRole.PILOT, pilot, "Pilot").orElseThrow();
        assertEquals(KeyRole.PILOT, pre.get(0).getRole());
        assertEquals(pilot, post.get(0).getIssuedTo());
        // assertSame: the Post event holds the very ItemStack instance returned to the caller.
        assertSame(key, post.get(0).getStack());
        assertEquals(before + 1, TardisAccessApi.activeIssuedKeyCount(t.server, t.id));
        assertEquals(KeyValidity.VALID, TardisAccessApi.validateCredential(t.server, t.id, key));

        // The key id is read from the stack's KEY_CREDENTIAL component and is what revokeKey
        // takes.
        UUID keyId = key.get(ModDataComponents.KEY_CREDENTIAL.get()).keyId();
        assertTrue(TardisAccessApi.revokeKey(t.server, t.id, keyId).orElse(false));
        assertEquals(keyId, revoked.get(0).getKeyId());
        assertNotEquals(KeyValidity.VALID, TardisAccessApi.validateCredential(t.server, t.id, key));

        // With a cancelling Pre, mintKey returns empty; the active count is back at before,
        // because the one minted key was revoked, and no second Post appears.
        t.listen(TardisKeyMintEvent.Pre.class, true);
        assertTrue(TardisAccessApi.mintKey(t.server, t.id, KeyRole.GUEST, pilot, "Pilot").isEmpty());
        assertEquals(before, TardisAccessApi.activeIssuedKeyCount(t.server, t.id));
        assertEquals(1, post.size());
    }

    @Test
    void keyUsePolicyVetoRollsTheMintBack() {
        ResourceLocation id = TardisMod.id("test/no_mint");
        // A policy that overrides only allowMint and refuses; createKey must then return empty and
        // leave the active count unchanged, so no key is left issued.
        Hooks.get().keyUse(id, new KeyUsePolicy() {
            @Override
            public boolean allowMint(Player actor, UUID tardisId, ItemStack mintedKey) {
                return false;
            }
        });
        try {
            int before = TardisAccessApi.activeIssuedKeyCount(t.server, t.id);
            assertTrue(TardisAccessApi.createKey(t.server, t.id, UUID.randomUUID(), "X").isEmpty());
            assertEquals(before, TardisAccessApi.activeIssuedKeyCount(t.server, t.id));
        } finally {
            Hooks.KEY_USE.unregister(id);
        }
    }

    @Test
    void rekeyInvalidatesOldKeysAndHandsTheRunnerAFreshMasterKey() {
        List<TardisRekeyEvent> rekeys = t.listen(TardisRekeyEvent.class);
        // An owner key made before the rekey must stop validating once the lock generation moves
        // on.
        ItemStack old = TardisAccessApi.createKey(t.server, t.id, t.pilot.getUUID(), "Owner").orElseThrow();
        // Read before rekey: the event must report this value as the previous generation and gen +
        // 1 as the new one.
        int gen = TardisApi.getTardis(t.server, t.id).orElseThrow().lockGeneration();
        ItemStack fresh = TardisAccessApi.rekey(t.server, t.id, t.pilot).orElse(ItemStack.EMPTY);
        assertEquals(gen, rekeys.get(0).getPreviousGeneration());
        assertEquals(gen + 1, rekeys.get(0).getNewGeneration());
        assertNotEquals(KeyValidity.VALID, TardisAccessApi.validateCredential(t.server, t.id, old));
        assertEquals(KeyValidity.VALID, TardisAccessApi.validateCredential(t.server, t.id, fresh));
        KeyCredential cred = fresh.get(ModDataComponents.KEY_CREDENTIAL.get());
        assertEquals(KeyRole.MASTER, cred.role());
        // After the rekey only the fresh MASTER key is active, so the count is 1 whatever was
        // issued before.
        assertEquals(1, TardisAccessApi.activeIssuedKeyCount(t.server, t.id));
        // The fresh key is matched by item and components in the pilot's inventory, which shows it
        // was handed to the player passed to rekey.
        assertTrue(t.pilot.getInventory().items.stream().anyMatch(s -> ItemStack.isSameItemSameComponents(s, fresh)));
    }

    @Test
    void transferOwnerMovesOwnershipAndTheOwnedTardis() {
        List<TardisOwnerTransferEvent> transfers = t.listen(TardisOwnerTransferEvent.class);
        // A second player joins near the ship to receive ownership.
        ServerPlayer heir = t.host.join("Heir", new BlockPos(2, 64, 0), false);
        // Transferring to the current owner fails.
        assertFalse(TardisAccessApi.transferOwner(t.server, t.id, t.pilot).isOk(), "already owner");
        assertTrue(TardisAccessApi.transferOwner(t.server, t.id, heir).isOk());
        assertEquals(heir.getUUID(), TardisApi.getTardis(t.server, t.id).orElseThrow().owner());
        assertEquals(t.pilot.getUUID(), transfers.get(0).getPreviousOwner());
        assertEquals(heir.getUUID(), transfers.get(0).getNewOwner());
        // The OWNED_TARDIS attachment moves: the heir's points at this ship, and the previous
        // owner's is reset to EMPTY_UUID.
        assertEquals(t.id, heir.getData(ModAttachments.OWNED_TARDIS));
        assertEquals(ModAttachments.EMPTY_UUID, t.pilot.getData(ModAttachments.OWNED_TARDIS));
        assertEquals(KeyRole.MASTER, TardisAccessApi.roleOf(t.server, t.id, heir.getUUID()));
        assertEquals(1, TardisAccessApi.activeIssuedKeyCount(t.server, t.id));
    }
}
