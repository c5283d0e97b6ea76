/*
 * Client-side handling for keyrings: it registers the keyring tooltip renderer and a slot
 * decoration that draws the active key over the keyring icon, and it lets the mouse wheel cycle a
 * keyring's selected key inside container screens. One static field holds the menu slot index of
 * the hovered keyring. It is refreshed before each container-screen render and on each scroll, and
 * reset to -1 on logout, on screen close and on any non-container screen. A scroll over a keyring
 * slot, or with a keyring on the cursor, changes the selection on the local stack, sends a payload
 * to the server and cancels the event so the screen does not also handle it.
 */
package com.garnelia.gallifreyslegacy.client.keyring;

import com.garnelia.gallifreyslegacy.access.KeyCredential;
import com.garnelia.gallifreyslegacy.access.KeySerials;
import com.garnelia.gallifreyslegacy.access.KeyringContents;
import com.garnelia.gallifreyslegacy.client.renderer.TardisKeyRenderer;
import com.garnelia.gallifreyslegacy.item.TardisKeyringItem;
import com.garnelia.gallifreyslegacy.network.KeyringSelectPayload;
import com.garnelia.gallifreyslegacy.registry.ModDataComponents;
import com.garnelia.gallifreyslegacy.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

public final class KeyringClientEvents {

    /** Menu slot index of the hovered keyring, or -1 when none is hovered. */
    private static int hoveredSlot = -1;

    private KeyringClientEvents() {}

    @EventBusSubscriber(modid = "gallifreys_legacy", bus = EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void registerTooltip(RegisterClientTooltipComponentFactoriesEvent event) {
            // Binds the keyring's tooltip data record to KeyringClientTooltip, so that record is
            // drawn by the client renderer.
            event.register(TardisKeyringItem.KeyringTooltip.class, KeyringClientTooltip::new);
        }

        @SubscribeEvent
        public static void registerIcon(RegisterItemDecorationsEvent event) {
            event.register(ModItems.TARDIS_KEYRING.get(), (graphics, font, keyring, x, y) -> {
                KeyringContents contents = TardisKeyringItem.contentsOf(keyring);
                int at = contents.activeIndex();
                // An active index outside the key list, such as -1 or one equal to the key count,
                // draws no overlay and returns false.
                if (at < 0 || at >= contents.keys().size()) return false;
                ItemStack active = contents.keys().get(at);

                // Clip drawing to the 16x16 slot cell (in screen space), then draw the
                // active key scaled down over the keyring icon.
                Matrix4f pose = graphics.pose().last().pose();
                // Transforms two opposite corners of the cell through the current pose (x' = m00*x
                // + m10*y + m30), because the scissor takes screen coordinates. With a pure
                // translation of (100, 50), slot (0, 0) gives the box (100, 50) to (116, 66).
                // Taking min and max keeps the box ordered even if the pose flips an axis.
                float x1 = pose.m00() * x + pose.m10() * y + pose.m30();
                float y1 = pose.m01() * x + pose.m11() * y + pose.m31();
                float x2 = pose.m00() * (x + 16) + pose.m10() * (y + 16) + pose.m30();
                float y2 = pose.m01() * (x + 16) + pose.m11() * (y + 16) + pose.m31();
                graphics.enableScissor(Math.round(Math.min(x1, x2)), Math.round(Math.min(y1, y2)),
                        Math.round(Math.max(x1, x2)), Math.round(Math.max(y1, y2)));
                // The flag is cleared in the finally block, so an exception while drawing cannot
                // leave TardisKeyRenderer in slot-overlay mode for later item draws.
                TardisKeyRenderer.setSlotOverlay(true);
                try {
                    graphics.pose().pushPose();
                    // A z of 200 lifts the key above the keyring icon. With the 0.62 scale and an
                    // x of -8, the 9.92px-wide key is centred on x+8, spanning about x+3 to x+13,
                    // and starts one pixel below the top edge.
                    graphics.pose().translate(x + 8, y + 1, 200f);
                    graphics.pose().scale(0.62f, 0.62f, 1f);
                    graphics.renderItem(active, -8, 0);
                    graphics.pose().popPose();

                    // Thin white frame around the slot.
                    int w = 0xFFFFFFFF;
                    graphics.fill(RenderType.guiOverlay(), x, y, x + 16, y + 1, w);
                    graphics.fill(RenderType.guiOverlay(), x, y + 15, x + 16, y + 16, w);
                    graphics.fill(RenderType.guiOverlay(), x, y, x + 1, y + 16, w);
                    graphics.fill(RenderType.guiOverlay(), x + 15, y, x + 16, y + 16, w);

                    KeyCredential credential =
                            active.get(ModDataComponents.KEY_CREDENTIAL.get());
                    // A serial of zero or less counts as no serial, and no number is printed.
                    if (credential != null && credential.serial() > 0) {
                        // Serial number at half scale in the slot's lower half.
                        graphics.pose().pushPose();
                        // The translation and half scale put 8px-tall text at about 4px high,
                        // starting in the slot's lower half.
                        graphics.pose().translate(x + 1, y + 8, 0f);
                        graphics.pose().scale(0.5f, 0.5f, 1f);
                        font.drawInBatch(KeySerials.format(credential.serial()), 0f, 0f, w, true,
                                graphics.pose().last().pose(), graphics.bufferSource(),
                                Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
                        graphics.pose().popPose();
                    }
                    // Draws the batched fills and serial text now, while the scissor set above is
                    // still active.
                    graphics.flush();
                } finally {
                    TardisKeyRenderer.setSlotOverlay(false);
                    graphics.disableScissor();
                }
                return true;
            });
        }
    }

    /**
     * No bus is named here, unlike Setup's mod-bus registration events, so this class listens to
     * screen and network events on the default game bus.
     */
    @EventBusSubscriber(modid = "gallifreys_legacy", value = Dist.CLIENT)
    public static final class Screen {
        private Screen() {}

        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Clearing the hover here and on screen close stops a later scroll from using a slot
            // index from a menu that no longer exists.
            hoveredSlot = -1;
        }

        @SubscribeEvent
        public static void onClosing(ScreenEvent.Closing event) {
            hoveredSlot = -1;
        }

        @SubscribeEvent
        public static void onRender(ScreenEvent.Render.Pre event) {
            // Refreshing before every frame keeps hoveredSlot matched to the current menu. Screens
            // without container slots reset it, so no scroll acts on a stale index.
            if (event.getScreen() instanceof AbstractContainerScreen<?> screen) {
                syncHover(screen);
            } else {
                hoveredSlot = -1;
            }
        }

        /**
         * Scrolling over a keyring slot, or while carrying a keyring, cycles its selection.
         */
        @SubscribeEvent
        public static void onScroll(ScreenEvent.MouseScrolled.Pre event) {
            if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) return;
            // A scroll with no vertical movement, such as a horizontal-only scroll, is not handled
            // here and passes through to the screen.
            if (event.getScrollDeltaY() == 0) return;
            // The hover is read again at scroll time rather than trusted from the last rendered
            // frame.
            syncHover(screen);
            if (hoveredSlot >= 0) {
                Slot slot = screen.getMenu().getSlot(hoveredSlot);
                if (cycle(slot, slot.getItem(), hoveredSlot, event.getScrollDeltaY()))
                    event.setCanceled(true);
            } else {
                // With no keyring under the mouse, the cursor stack is tried instead. A null slot
                // and slot id -1 mark the carried stack in the payload.
                ItemStack carried = screen.getMenu().getCarried();
                if (cycle(null, carried, -1, event.getScrollDeltaY()))
                    event.setCanceled(true);
            }
        }
    }

    /**
     * Stores the slot's menu index, not its container slot, because menu.getSlot expects that
     * index.
     */
    private static void syncHover(AbstractContainerScreen<?> screen) {
        Slot under = screen.getSlotUnderMouse();
        hoveredSlot = under != null
                && under.getItem().getItem() instanceof TardisKeyringItem ? under.index : -1;
    }

    /**
     * Steps the keyring's selection locally and tells the server.
     *
     * @return whether this scroll belonged to us (the event gets cancelled)
     */
    private static boolean cycle(Slot slot, ItemStack keyring, int slotId, double delta) {
        // A stack that is not a keyring, such as an empty cursor, makes this return false, so the
        // scroll stays with the screen.
        if (!(keyring.getItem() instanceof TardisKeyringItem)) return false;
        KeyringContents contents = TardisKeyringItem.contentsOf(keyring);
        int count = contents.keys().size();
        // An empty keyring has nothing to select, so the scroll is not consumed and nothing is
        // sent.
        if (count == 0) return false;
        int current = contents.selectedIndex();
        int next;
        if (current < 0 || current >= count) {
            // No valid selection yet: start at the last key.
            next = count - 1;
        } else {
            // Scrolling up (positive delta) steps back and scrolling down steps forward, wrapping
            // around. With 3 keys, up from 0 gives floorMod(-1, 3) = 2, and down from 2 gives 0.
            next = Math.floorMod(current + (delta > 0 ? -1 : 1), count);
        }
        // Update the local copy right away; the server is sent the same selection below.
        keyring.set(ModDataComponents.KEYRING.get(), contents.withSelected(next));
        int inventorySlot = -1;
        LocalPlayer player = Minecraft.getInstance().player;
        // Only a slot in the player's own inventory gets a container slot number. Slots of other
        // containers, and the carried stack, send -1 there.
        if (slot != null && player != null && slot.container == player.getInventory())
            inventorySlot = slot.getContainerSlot();
        // The payload carries the menu slot id, the inventory slot and the new selected index.
        PacketDistributor.sendToServer(new KeyringSelectPayload(slotId, inventorySlot, next));
        return true;
    }
}
