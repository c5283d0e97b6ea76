// Stand-in for Minecraft's AbstractContainerScreen: only the members this mod calls. Keeps its menu and the slot
// under the mouse, which the host sets where the game finds it from the mouse position while rendering.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    public Slot hoveredSlot;

    public AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() { return menu; }

    public Slot getSlotUnderMouse() { return hoveredSlot; }
}
