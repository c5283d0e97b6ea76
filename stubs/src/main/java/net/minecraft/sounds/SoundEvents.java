// Stand-in for Minecraft's SoundEvents: the vanilla sounds this mod names.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}
    private static SoundEvent of(String id) { return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(id)); }
    /**
     * The game's NOTE_BLOCK_BASS and UI_BUTTON_CLICK holders are references from the sound event
     * registry, but here each is a direct holder of an unregistered event.
     */
    private static Holder<SoundEvent> holder(String id) { return Holder.direct(of(id)); }

    public static final SoundEvent AXE_WAX_OFF = of("item.axe.wax_off");
    public static final SoundEvent BUNDLE_DROP_CONTENTS = of("item.bundle.drop_contents");
    public static final SoundEvent BUNDLE_INSERT = of("item.bundle.insert");
    public static final SoundEvent BUNDLE_REMOVE_ONE = of("item.bundle.remove_one");
    public static final SoundEvent HONEYCOMB_WAX_ON = of("item.honeycomb.wax_on");
    public static final SoundEvent LEVER_CLICK = of("block.lever.click");
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = holder("block.note_block.bass");
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = holder("ui.button.click");
    public static final SoundEvent VAULT_INSERT_ITEM_FAIL = of("block.vault.insert_item_fail");
    public static final SoundEvent WOOD_HIT = of("block.wood.hit");
}
