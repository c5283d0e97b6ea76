// Stand-in for Minecraft's in-game Gui (HUD): only the members this mod calls. Keeps the last overlay message.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.network.chat.Component;

public class Gui {
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    private Component overlayMessage;

    public void setOverlayMessage(Component message, boolean animateColor) { this.overlayMessage = message; }
    /** The last overlay message, as the HUD would show it (for tests). */
    public Component overlayMessage() { return overlayMessage; }
    public BossHealthOverlay getBossOverlay() { return bossOverlay; }
}
