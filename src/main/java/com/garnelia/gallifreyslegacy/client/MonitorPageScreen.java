package com.garnelia.gallifreyslegacy.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * A monitor page registered through the API hooks, opened when the console monitor activates it
 * (see MonitorPagePayload). It shows the page title with a Done button.
 */
public class MonitorPageScreen extends Screen {

    private MonitorPageScreen(Component title) {
        super(title);
    }

    /** Opens the page on the client. */
    public static void open(String title) {
        Minecraft.getInstance().setScreen(new MonitorPageScreen(Component.literal(title)));
    }

    @Override
    protected void init() {
        // 200 wide, centred, a little below the middle.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(this.width / 2 - 100, this.height / 2 + 20, 200, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, this.height / 2 - 20, 0xFFFFFF);
    }

    /**
     * The game keeps running while the page is open, as with the console screen.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
