// Stand-in for Minecraft's in-game Gui (HUD): only the members this mod calls. Keeps the last overlay message.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.network.chat.Component;

public class Gui {
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    private Component overlayMessage;

    public void setOverlayMessage(Component message, boolean animateColor) { this.overlayMessage = message; }
    public BossHealthOverlay getBossOverlay() { return bossOverlay; }
}
