/*
 * Defines the Artron capacitor item, whose stack carries an ArtronCharge data component holding
 * stored energy and capacity. The static factories build stacks with an explicit capacity or the
 * config default, and chargeOf reads the component back. When the component is absent, chargeOf
 * substitutes an empty charge at the default capacity. Sneak-using the item on a console block
 * entity on the server finds the TARDIS whose interior dimension contains the console and hands
 * the held stack to TardisPowerApi.installCapacitor. The outcome is shown in the action bar, and
 * the tooltip reads through chargeOf, so stacks without the component still show values.
 */
package com.garnelia.gallifreyslegacy.item;

import com.garnelia.gallifreyslegacy.access.ArtronCharge;
import com.garnelia.gallifreyslegacy.api.ApiResult;
import com.garnelia.gallifreyslegacy.api.power.TardisPowerApi;
import com.garnelia.gallifreyslegacy.blockentity.TardisConsoleBlockEntity;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.registry.ModDataComponents;
import com.garnelia.gallifreyslegacy.registry.ModItems;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Artron Capacitor.
 * Shift-right-click the console with this item to install.
 */
public class ArtronCapacitorItem extends Item {

    public ArtronCapacitorItem(Properties properties) {
        super(properties);
    }

    /* --- static helpers --- */

    public static ItemStack createEmpty() {
        // Empty means 0 stored, with the capacity taken from config at the moment of the call.
        return create(TardisConfig.ARTRON_DEFAULT_CELL_CAPACITY.get(), 0D);
    }

    public static ItemStack create(double capacity, double stored) {
        ItemStack stack = new ItemStack(ModItems.ARTRON_CAPACITOR.get());
        // ArtronCharge takes (stored, capacity), the reverse of this method's parameter order.
        stack.set(ModDataComponents.ARTRON_CHARGE.get(),
                new ArtronCharge(stored, capacity));
        return stack;
    }

    public static ArtronCharge chargeOf(ItemStack stack) {
        ArtronCharge c = stack.get(ModDataComponents.ARTRON_CHARGE.get());
        if (c != null) {
            return c;
        }
        // This fallback is never written back to the stack, so a bare stack reports whatever
        // default capacity the config holds at the time it is read.
        double cap = TardisConfig.ARTRON_DEFAULT_CELL_CAPACITY.get();
        return new ArtronCharge(0D, cap);
    }

    /* --- install via shift-right-click console --- */

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        Player player = ctx.getPlayer();
        // With no player there is no sneak state to check and nobody to message, so the item
        // passes.
        if (player == null) {
            return InteractionResult.PASS;
        }
        // Install requires shift.
        if (!player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        // The client reports SUCCESS so the interaction is consumed locally; the install itself
        // only runs on the server side.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        BlockPos pos = ctx.getClickedPos();
        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof TardisConsoleBlockEntity)) {
            return InteractionResult.PASS;
        }
        if (!(level instanceof ServerLevel sl)) {
            return InteractionResult.PASS;
        }
        // TARDIS records live in saved data on the overworld and are keyed here by the console's
        // dimension, so a console outside any registered interior gets the unbound message.
        Optional<TardisData> opt = TardisSavedData.get(sl.getServer().overworld())
                .byInteriorDimension(sl.dimension());
        if (opt.isEmpty()) {
            player.displayClientMessage(
                    Component.translatable("gallifreys_legacy.message.console.unbound")
                            .withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }
        ApiResult<Boolean> result = TardisPowerApi.installCapacitor(
                sl.getServer(), opt.get().id(), ctx.getItemInHand());
        // Both an ok result and a TRUE payload are required; an error result or FALSE falls
        // through to the capacitor_full message, so every kind of failure is reported as full.
        if (result.isOk() && Boolean.TRUE.equals(result.orElse(false))) {
            // Marks the saved data dirty so the installed capacitor is persisted with the world.
            TardisSavedData.get(sl.getServer().overworld()).setDirty();
            player.displayClientMessage(
                    Component.translatable("gallifreys_legacy.message.artron.capacitor_installed")
                            .withStyle(ChatFormatting.GREEN), true);
            return InteractionResult.SUCCESS;
        }
        player.displayClientMessage(
                Component.translatable("gallifreys_legacy.message.artron.capacitor_full")
                        .withStyle(ChatFormatting.RED), true);
        return InteractionResult.FAIL;
    }

    /* --- tooltip --- */

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        ArtronCharge c = chargeOf(stack);
        tooltip.add(Component.translatable(
                "gallifreys_legacy.tooltip.artron_capacitor.charge",
                String.format("%.1f", c.stored()),
                String.format("%.1f", c.capacity()))
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable(
                "gallifreys_legacy.tooltip.artron_capacitor.hint")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
