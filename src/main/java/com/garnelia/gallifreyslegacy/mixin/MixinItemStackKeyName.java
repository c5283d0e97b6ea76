/*
 * Post-processes ItemStack.getHoverName so TARDIS keys show their name in their key material's
 * colour; other items pass through untouched.
 */
package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.access.KeyMaterial;
import com.garnelia.gallifreyslegacy.item.TardisKeyItem;

import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tints a TARDIS key's hover name with the color of its key material's metal style.
 */
@Mixin(ItemStack.class)
public abstract class MixinItemStackKeyName {

    /**
     * At RETURN the final name, custom or default, is available, and is replaced by a recoloured
     * copy.
     */
    @Inject(method = "getHoverName", at = @At("RETURN"), cancellable = true)
    private void gallifreyslegacy$colorKeyName(CallbackInfoReturnable<Component> cir) {
        ItemStack stack = (ItemStack) (Object) this;
        if (!(stack.getItem() instanceof TardisKeyItem)) return;
        TextColor color = KeyMaterial.of(stack).metalStyle().getColor();
        // A metal style without a colour leaves the name as vanilla returned it.
        if (color == null) return;
        // copy() gives a mutable copy so the returned component itself is not restyled; the cast
        // selects the UnaryOperator overload, which keeps the other style attributes.
        cir.setReturnValue(cir.getReturnValue().copy()
                .withStyle((UnaryOperator<Style>) style -> style.withColor(color)));
    }
}
