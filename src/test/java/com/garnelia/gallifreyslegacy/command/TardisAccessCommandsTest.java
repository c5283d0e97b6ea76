/*
 * Drives the owner's access commands through the fixture's run helper and checks each reply key
 * together with the TardisData it leaves behind: the access roster, the issued keys, the lock
 * generation and the owner. Every test gets a fresh server and TARDIS from CommandFixture, plus a
 * second non-op player. Replies are matched by prefix, so an expected key such as
 * "command.grant.ok_role[Friend, pilot" checks the first arguments and ignores the rest. The tests
 * only compare assertions between commands; no state carries from one test to the next.
 */
package com.garnelia.gallifreyslegacy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.access.IssuedKey;
import com.garnelia.gallifreyslegacy.api.access.KeyRole;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The owner's access commands: roster grants and revokes, keys, ownership transfer. */
class TardisAccessCommandsTest extends CommandFixture {
    /**
     * Second non-op player, standing one block east of the owner at (1, 64, 1); a new one is made
     * for each test.
     */
    ServerPlayer friend;

    @BeforeEach
    void friendJoins() {
        friend = host.join("Friend", new BlockPos(1, 64, 1), false);
    }

    /**
     * Scans only the main inventory list for any stack whose registry id is the mod's tardis_key
     * item.
     */
    private boolean holdsKey(ServerPlayer player) {
        return player.getInventory().items.stream()
                .anyMatch(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).equals(TardisMod.id("tardis_key")));
    }

    /**
     * Asserts that exactly one key was issued before returning it, so any test that calls this
     * also proves no extra key was minted.
     */
    private IssuedKey onlyKey() {
        assertEquals(1, data().issuedKeys().size());
        return data().issuedKeys().values().iterator().next();
    }

    @Test
    void grantMakesAPilotByDefault() {
        // With no role argument the grant defaults to pilot, and the roster is keyed by the
        // friend's UUID.
        assertSaid(run("/tardis grant Friend"), "command.grant.ok_role[Friend, pilot");
        assertEquals(KeyRole.PILOT, data().accessRoster().get(friend.getUUID()));
    }

    @Test
    void grantTakesAGuestRoleButNeverMaster() {
        assertSaid(run("/tardis grant Friend guest"), "command.grant.ok_role[Friend, guest");
        assertEquals(KeyRole.GUEST, data().accessRoster().get(friend.getUUID()));
        // The master role is refused, and the next assertion shows that the earlier guest grant is
        // left untouched.
        assertSaid(run("/tardis grant Friend master"), "command.grant.no_master");
        assertEquals(KeyRole.GUEST, data().accessRoster().get(friend.getUUID()));
    }

    @Test
    void revokeRemovesFromTheRoster() {
        run("/tardis grant Friend");
        assertSaid(run("/tardis revoke Friend"), "command.revoke.ok");
        // Revoking removes the roster entry completely, so the lookup returns null rather than
        // some lesser role.
        assertNull(data().accessRoster().get(friend.getUUID()));
    }

    @Test
    void keyGiveMintsAMasterKeyForTheOwner() {
        // With no player named, the key goes to the sender, who is the owner, and it carries the
        // master role.
        assertSaid(run("/tardis key give"), "command.key.given_role[Owner, master");
        assertTrue(holdsKey(owner));
        assertEquals(KeyRole.MASTER, onlyKey().role());
    }

    @Test
    void keyGiveToAnotherPlayerMakesThemAPilot() {
        assertSaid(run("/tardis key give Friend"), "command.key.given_role[Friend, pilot");
        assertTrue(holdsKey(friend));
        // Handing out a key also writes the recipient into the roster, and the key records who it
        // was issued to.
        assertEquals(KeyRole.PILOT, data().accessRoster().get(friend.getUUID()));
        assertEquals(friend.getUUID(), onlyKey().issuedTo());
    }

    @Test
    void keyGiveWithARole() {
        assertSaid(run("/tardis key give Friend guest"), "command.key.given_role[Friend, guest");
        assertEquals(KeyRole.GUEST, onlyKey().role());
        assertEquals(KeyRole.GUEST, data().accessRoster().get(friend.getUUID()));
    }

    @Test
    void rekeyBumpsTheLockGeneration() {
        run("/tardis key give Friend");
        assertSaid(run("/tardis key rekey"), "command.rekey.ok");
        // A single rekey on a fresh TARDIS leaves lockGeneration at 1, and the owner is still
        // checked to hold a key afterwards.
        assertEquals(1, data().lockGeneration());
        assertTrue(holdsKey(owner));
    }

    @Test
    void keyListShowsIssuedKeysAndRoster() {
        run("/tardis key give Friend");
        List<String> said = run("/tardis key list");
        // The list line's arguments are the serial "#1", the role's translation key, the holder's
        // name and the status key.
        assertSaid(said, "command.key.list.line[#1, gallifreys_legacy.key.role.pilot, Friend, gallifreys_legacy.command.key.status.active");
        assertSaid(said, "command.key.list.roster_line[Friend");
    }

    @Test
    void keyRevokeAllRevokesEveryIssuedKey() {
        run("/tardis key give");
        run("/tardis key give Friend");
        assertSaid(run("/tardis key revoke all"), "command.key.revoke_all.ok");
        // Both keys are checked here: the owner's master key and the friend's pilot key.
        assertTrue(data().issuedKeys().values().stream().allMatch(IssuedKey::revoked));
    }

    @Test
    void keyRevokeBySerialOrIdPrefix() {
        run("/tardis key give Friend");
        assertSaid(run("/tardis key revoke 1"), "command.key.revoke.ok");
        assertTrue(onlyKey().revoked());
        // The first 8 characters of the key's UUID find the same, already revoked key, so the
        // reply is noop rather than ok.
        assertSaid(run("/tardis key revoke " + onlyKey().keyId().toString().substring(0, 8)), "command.key.revoke.noop");
        // An 11-digit number that matches neither a serial nor an id prefix is reported as
        // missing.
        assertSaid(run("/tardis key revoke 12345678901"), "command.key.revoke.missing");
    }

    @Test
    void ownerTransferHandsTheTardisOver() {
        assertSaid(run("/tardis owner transfer Friend"), "command.owner.transfer.ok");
        assertEquals(friend.getUUID(), data().owner());
        // The new owner is told that a key was received.
        assertSaid(friend.received.stream().map(c -> c.getString()).toList(), "message.key.received");
        // Once ownership has moved, the former owner fails the ownership gate, and the lock state
        // stays false.
        assertSaid(run("/tardis lock"), "command.error.not_owner");
        assertFalse(data().locked());
    }
}
