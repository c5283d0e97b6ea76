/*
 * Serverbound request to change the selected key on a keyring. The server handler first tries the
 * player's inventory index. If that finds no keyring, a negative menu slot id selects the stack
 * carried on the cursor, and otherwise the handler uses the open menu's slot with that id. Each
 * path checks for a TardisKeyringItem, and applySelection ignores out-of-range key indexes before
 * writing the KEYRING component.
 */
package com.garnelia.gallifreyslegacy.network;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.access.KeyringContents;
import com.garnelia.gallifreyslegacy.item.TardisKeyringItem;
import com.garnelia.gallifreyslegacy.registry.ModDataComponents;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C→S: set which key on a keyring is active. The ring is found by inventory slot, else by menu
 * slot, or as the carried stack when the menu slot id is negative.
 */
public record KeyringSelectPayload(int slotId, int inventorySlot, int selectedIndex) implements CustomPacketPayload {

	public static final Type<KeyringSelectPayload> TYPE = new Type<>(TardisMod.id("keyring_select"));

	/**
	 * Three VarInts in record order; negative values such as -1 for "no inventory slot" still
	 * encode and decode unchanged.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, KeyringSelectPayload> STREAM_CODEC =
			StreamCodec.composite(
					ByteBufCodecs.VAR_INT, KeyringSelectPayload::slotId,
					ByteBufCodecs.VAR_INT, KeyringSelectPayload::inventorySlot,
					ByteBufCodecs.VAR_INT, KeyringSelectPayload::selectedIndex,
					KeyringSelectPayload::new);

	public static void handleServer(KeyringSelectPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Anything other than a ServerPlayer makes the request a no-op.
			if (!(context.player() instanceof ServerPlayer player)) {
				return;
			}
			// The inventory route takes priority; only if it returns false (negative or too-large
			// index, or no keyring there) is the menu slot id consulted.
			if (applyInventory(player, payload.inventorySlot(), payload.selectedIndex())) {
				return;
			}
			var menu = player.containerMenu;
			// Any negative menu slot id means the cursor stack; no slot is marked changed because
			// the carried stack sits in no slot.
			if (payload.slotId() < 0) {
				ItemStack carried = menu.getCarried();
				if (carried.getItem() instanceof TardisKeyringItem) {
					applySelection(carried, payload.selectedIndex());
				}
				return;
			}
			// Guards the list lookup in getSlot against ids past the menu's slot count; negatives
			// were already handled above.
			if (payload.slotId() >= menu.slots.size()) {
				return;
			}
			Slot slot = menu.getSlot(payload.slotId());
			ItemStack ring = slot.getItem();
			if (!(ring.getItem() instanceof TardisKeyringItem)) {
				return;
			}
			applySelection(ring, payload.selectedIndex());
			slot.setChanged();
		});
	}

	/** @return true if {@code inventorySlot} referred to a keyring in the player's inventory. */
	private static boolean applyInventory(ServerPlayer player, int inventorySlot, int selectedIndex) {
		if (inventorySlot < 0) {
			return false;
		}
		Inventory inventory = player.getInventory();
		if (inventorySlot >= inventory.getContainerSize()) {
			return false;
		}
		ItemStack ring = inventory.getItem(inventorySlot);
		if (!(ring.getItem() instanceof TardisKeyringItem)) {
			return false;
		}
		applySelection(ring, selectedIndex);
		// The inventory is marked changed, then the first menu slot that views this same inventory
		// index, so an open menu also sees the new selection.
		inventory.setChanged();
		var menu = player.containerMenu;
		for (Slot slot : menu.slots) {
			if (slot.container == inventory && slot.getContainerSlot() == inventorySlot) {
				slot.setChanged();
				break;
			}
		}
		return true;
	}

	private static void applySelection(ItemStack ring, int selectedIndex) {
		KeyringContents contents = TardisKeyringItem.contentsOf(ring);
		// With three keys, indexes 0, 1 and 2 are applied, while -1 or 3 leave the ring untouched.
		if (selectedIndex < 0 || selectedIndex >= contents.keys().size()) {
			return;
		}
		// The updated contents from withSelected are written back as the KEYRING component on the
		// stack.
		ring.set(ModDataComponents.KEYRING.get(), contents.withSelected(selectedIndex));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
