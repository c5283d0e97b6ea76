/*
 * Moves old keys that kept their data as flat fields in CUSTOM_DATA onto the KEY_CREDENTIAL and
 * KEY_LINK components. migrateIfNeeded works on a stack in place. It writes the credential, then
 * the link, and removes CUSTOM_DATA last. fromLegacyTag builds the same pair of values from a bare
 * tag and leaves every stack alone.
 */
package com.garnelia.gallifreyslegacy.access;

import com.garnelia.gallifreyslegacy.api.access.KeyRole;
import com.garnelia.gallifreyslegacy.registry.ModDataComponents;
import com.garnelia.gallifreyslegacy.registry.ModItems;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * One-way migrator from the legacy flat-CompoundTag key, stored in the item's
 * {@code CUSTOM_DATA}, to the credential and link components.
 *
 * <p>Migration is idempotent: the presence of {@code KEY_CREDENTIAL} means
 * "no further work", even before {@code CUSTOM_DATA} has been cleared.
 */
public final class KeyMigration {

	private static final String TAG_TARDIS_ID = "TardisId";
	private static final String TAG_ISSUED_TO = "IssuedTo";
	private static final String TAG_ISSUED_NAME = "IssuedToName";
	private static final String TAG_OWNER_NAME = "OwnerName";
	private static final String TAG_TARDIS_NAME = "TardisName";
	private static final String TAG_COLOR = "Color";
	private static final String TAG_EXT_TYPE = "ExteriorType";
	private static final String TAG_LOCK_GEN = "LockGeneration";
	private static final String TAG_LAST_DIM = "LastDimension";
	private static final String TAG_LAST_POS = "LastPos";
	private static final String TAG_LAST_LOCKED = "LastLocked";
	private static final String TAG_SYNCED_TICK = "SyncedAtTick";
	private static final String TAG_DESTROYED = "Destroyed";
	private static final String TAG_STALE = "Stale";
	private static final String TAG_ROLE = "Role";
	private static final String TAG_KEY_ID = "KeyId";

	private KeyMigration() {
	}

	/**
	 * Converts a legacy {@code CUSTOM_DATA}-backed key into components in place.
	 * No-op (returns {@code false}) when the stack already has a credential. A
	 * CUSTOM_DATA key without a TardisId is left untouched.
	 */
	public static boolean migrateIfNeeded(ItemStack stack) {
		// Only the TARDIS key item is migrated; any other item, or an empty stack, reports no
		// change.
		if (stack.isEmpty() || stack.getItem() != ModItems.TARDIS_KEY.get()) {
			return false;
		}
		if (stack.has(ModDataComponents.KEY_CREDENTIAL.get())) {
			return false;
		}
		CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
		if (custom == null) {
			return false;
		}
		// A copy of the tag is read here, so none of the lookups below change the stack's stored
		// custom data.
		CompoundTag tag = custom.copyTag();
		if (!tag.hasUUID(TAG_TARDIS_ID)) {
			return false;
		}

		UUID tardisId = tag.getUUID(TAG_TARDIS_ID);
		// When no KeyId is stored, an id is made from a name-based UUID of the TARDIS id, the lock
		// generation and the issued-to id. This means the same legacy tag always produces the same
		// key id. A missing generation adds 0 to that text.
		UUID keyId = tag.hasUUID(TAG_KEY_ID)
			? tag.getUUID(TAG_KEY_ID)
			: UUID.nameUUIDFromBytes(("legacy:" + tardisId + ":" + tag.getInt(TAG_LOCK_GEN) + ":"
				+ (tag.hasUUID(TAG_ISSUED_TO) ? tag.getUUID(TAG_ISSUED_TO) : new UUID(0L, 0L))).getBytes());
		// The Role string is empty when the tag has none, and MASTER is passed as the fallback
		// role.
		KeyRole role = KeyRole.byNameOr(tag.getString(TAG_ROLE), KeyRole.MASTER);
		int generation = tag.getInt(TAG_LOCK_GEN);

		// Once the credential is set, the check above returns early on any later call. The rest of
		// this method therefore runs at most once for each stack.
		stack.set(ModDataComponents.KEY_CREDENTIAL.get(),
			new KeyCredential(tardisId, keyId, role, generation));

		UUID issuedTo = tag.hasUUID(TAG_ISSUED_TO) ? tag.getUUID(TAG_ISSUED_TO) : new UUID(0L, 0L);
		Optional<ResourceLocation> dim = Optional.empty();
		// A dimension string that does not parse is dropped and left empty instead of failing the
		// migration.
		if (tag.contains(TAG_LAST_DIM)) {
			ResourceLocation parsed = ResourceLocation.tryParse(tag.getString(TAG_LAST_DIM));
			if (parsed != null) {
				dim = Optional.of(parsed);
			}
		}
		// The last position is stored as one packed long and is unpacked with BlockPos.of.
		Optional<BlockPos> pos = tag.contains(TAG_LAST_POS)
			? Optional.of(BlockPos.of(tag.getLong(TAG_LAST_POS)))
			: Optional.empty();

		// The legacy tag has no revoked or deadlocked fields, so both start false. The colour
		// falls back to the same default as the link codec when the tag lacks it.
		stack.set(ModDataComponents.KEY_LINK.get(),
			new KeyLink(
				tag.getString(TAG_TARDIS_NAME),
				tag.getString(TAG_OWNER_NAME),
				tag.getString(TAG_ISSUED_NAME),
				issuedTo,
				tag.contains(TAG_COLOR) ? tag.getInt(TAG_COLOR) : 0x4A6FE3,
				tag.getString(TAG_EXT_TYPE),
				tag.getBoolean(TAG_LAST_LOCKED),
				dim, pos,
				tag.getBoolean(TAG_DESTROYED),
				tag.getBoolean(TAG_STALE),
				false,
				tag.getLong(TAG_SYNCED_TICK),
				false));

		stack.remove(DataComponents.CUSTOM_DATA);
		return true;
	}

	/**
	 * Pure conversion: maps a legacy CompoundTag to its component equivalents
	 * without touching any item stack.
	 */
	public static Migrated fromLegacyTag(CompoundTag tag) {
		UUID tardisId = tag.getUUID(TAG_TARDIS_ID);
		// The fallback key id here is made only from the TARDIS id under a different prefix. It is
		// not the id that migrateIfNeeded would derive from the same tag.
		UUID keyId = tag.hasUUID(TAG_KEY_ID) ? tag.getUUID(TAG_KEY_ID) : UUID.nameUUIDFromBytes(("legacy-test:" + tardisId).getBytes());
		KeyCredential cred = new KeyCredential(tardisId, keyId,
			KeyRole.byNameOr(tag.getString(TAG_ROLE), KeyRole.MASTER),
			tag.getInt(TAG_LOCK_GEN));
		// Dimension, position and synced tick are not carried over here: they are left empty or 0,
		// unlike in migrateIfNeeded.
		KeyLink link = new KeyLink(
			tag.getString(TAG_TARDIS_NAME),
			tag.getString(TAG_OWNER_NAME),
			tag.getString(TAG_ISSUED_NAME),
			tag.hasUUID(TAG_ISSUED_TO) ? tag.getUUID(TAG_ISSUED_TO) : new UUID(0L, 0L),
			tag.contains(TAG_COLOR) ? tag.getInt(TAG_COLOR) : 0x4A6FE3,
			tag.getString(TAG_EXT_TYPE),
			tag.getBoolean(TAG_LAST_LOCKED),
			Optional.empty(), Optional.empty(),
			tag.getBoolean(TAG_DESTROYED),
			tag.getBoolean(TAG_STALE),
			false,
			0L,
			false);
		return new Migrated(cred, link);
	}

	public record Migrated(KeyCredential credential, KeyLink link) {
	}
}
