/*
 * Draws a radar panel that does not take clicks, using a console payload read from a supplier on
 * every render. Each frame advances a sweep angle at a speed set by the payload's state. It then
 * works out at most one blip: first from the exterior's coordinates, then replaced by a blip
 * riding the sweep while a locate is busy, or else by a blip placed from the selected
 * destination's name. Everything is handed to ConsoleTheme.drawRadar. The sweep angle is the only
 * state kept between frames.
 */
package com.garnelia.gallifreyslegacy.client.console;

import com.garnelia.gallifreyslegacy.network.console.ConsoleOpenPayload;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class ScannerRadarWidget extends AbstractWidget {
    /**
     * Read again on every render, so the radar always shows the latest payload; a null result
     * skips drawing entirely.
     */
    private final Supplier<ConsoleOpenPayload> data;
    private float sweepAngle;

    public ScannerRadarWidget(int x, int y, int size, Supplier<ConsoleOpenPayload> data) {
        super(x, y, size, size, Component.translatable("gallifreys_legacy.console.gui.radar.title"));
        this.data = data;
        // Inactive, so the widget ignores clicks and only displays.
        this.active = false;
        setTooltip(Tooltip.create(Component.translatable("gallifreys_legacy.console.gui.radar.hint")));
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ConsoleOpenPayload payload = data.get();
        if (payload == null) return;

        // Uses the client level's game time when a level is loaded, otherwise the tick carried in
        // the payload; both are cast to int.
        int tick = Minecraft.getInstance().level != null
                ? (int) Minecraft.getInstance().level.getGameTime()
                : (int) payload.gameTime();
        float speed = payload.locateBusy() ? 4.2F : payload.flying() ? 2.4F : 1.6F;
        // Grows by speed times (1 + partialTick) on each render call. For example, while flying
        // with partialTick 0.5 the angle grows by 2.4 + 1.2 = 3.6 degrees; the modulo keeps it in
        // [0, 360).
        sweepAngle = (sweepAngle + speed + partialTick * speed) % 360F;

        float cx = getX() + width * 0.5F;
        float cy = getY() + height * 0.48F;
        float radius = Math.min(width, height) * 0.42F;

        // Exterior blip: hashed angle on ring; distance from coords
        float blipAngle = 0F;
        float blipDist = 0F;
        int blipColor = 0xFF8A92A0;
        boolean hasBlip = false;

        // The exterior blip appears only when the payload names a dimension. For example, X=100
        // and Z=50 give angle 71 + 26.5 = 97.5 and distance 0.25 + 0.55 * (3 + 50) / 180 ≈ 0.41 of
        // the radius.
        if (!payload.exteriorDim().isEmpty()) {
            blipAngle = Mth.wrapDegrees(payload.exteriorX() * 0.71F + payload.exteriorZ() * 0.53F);
            blipDist = 0.25F + 0.55F * (Math.abs(payload.exteriorX() % 97) + Math.abs(payload.exteriorZ() % 83)) / 180F;
            blipDist = Mth.clamp(blipDist, 0.2F, 0.88F);
            blipColor = payload.flying() ? 0xFF2EC4B6 : 0xFFE8A020;
            hasBlip = true;
        }

        // A busy locate takes priority over both other blips: it rides the sweep line, and its
        // distance swings between 0.55 and 0.75.
        if (payload.locateBusy()) {
            blipAngle = sweepAngle;
            blipDist = 0.65F + 0.1F * Mth.sin(tick * 0.3F);
            blipColor = 0xFFE0B040;
            hasBlip = true;
        } else if (payload.locateSelected() != null && !payload.locateSelected().isBlank()) {
            // Simulated ping for selected destination name
            String sel = payload.locateSelected();
            blipAngle = Mth.wrapDegrees(sel.hashCode() * 0.37F);
            // hashCode may be negative, so the remainder is made non-negative with abs, giving
            // 0..49 and a distance from 0.45 up to about 0.646.
            blipDist = 0.45F + 0.2F * ((Math.abs(sel.hashCode() % 50)) / 50F);
            blipColor = 0xFF5ECF8A;
            hasBlip = true;
        }

        Font font = Minecraft.getInstance().font;
        // With no blip, angle and distance are passed as 0 and the colour keeps its default.
        ConsoleTheme.drawRadar(g, font, cx, cy, radius, sweepAngle, tick, true,
                hasBlip ? blipAngle : 0F,
                hasBlip ? blipDist : 0F,
                blipColor,
                Component.translatable("gallifreys_legacy.console.gui.radar.label").getString());
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
