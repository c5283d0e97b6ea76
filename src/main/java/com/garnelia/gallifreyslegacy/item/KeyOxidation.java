package com.garnelia.gallifreyslegacy.item;

import com.garnelia.gallifreyslegacy.access.KeyMaterial;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Drives key oxidation for dropped items on the server.
 *
 * <p>On every {@link EntityTickEvent.Pre} for an {@link ItemEntity}, the stack is passed to
 * {@link KeyMaterial#tickHolding}; if that reports a change, the stack is written back to
 * the entity.</p>
 */
@EventBusSubscriber(modid = "gallifreys_legacy")
public final class KeyOxidation {

    private KeyOxidation() {
    }

    /**
     * Fires for every entity each tick. Non-item entities and the client side return immediately.
     */
    @SubscribeEvent
    public static void onItemEntity(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof ItemEntity itemEntity)) {
            return;
        }
        if (itemEntity.level().isClientSide()) {
            return;
        }
        ItemStack stack = itemEntity.getItem();
        // tickHolding may change the stack in place. The stack is only written back to the entity
        // when it reports a change.
        if (KeyMaterial.tickHolding(stack, itemEntity.level())) {
            // Re-write so the entity picks up the changed stack.
            ItemStack copy = stack.copy();
            KeyMaterial.copyProgress(stack, copy);
            itemEntity.setItem(copy);
        }
    }
}
