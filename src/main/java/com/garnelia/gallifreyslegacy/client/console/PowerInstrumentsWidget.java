/*
 * Draws three ring gauges for the console's power pools (main, buffer and emergency), each filled
 * by its level as a share of its maximum. Every render reads the latest payload from the supplier,
 * computes the three ratios, and eases stored values toward them before handing them to
 * ConsoleTheme.drawPercentRingGauge. The layout, label rule and pulse follow
 * FlightInstrumentsWidget's gauge code, with slower easing and a slower pulse.
 */
package com.garnelia.gallifreyslegacy.client.console;

import com.garnelia.gallifreyslegacy.network.console.ConsoleOpenPayload;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Ringed percentage gauges — main (teal), buffer (brass), emergency (red).
 */
public class PowerInstrumentsWidget extends AbstractWidget {

    private final Supplier<ConsoleOpenPayload> data;
    /**
     * Eased fractions in 0..1 kept across frames; they start at 0, so the rings fill up from empty
     * when first shown.
     */
    private float smoothMain;
    private float smoothBuffer;
    private float smoothEmergency;

    public PowerInstrumentsWidget(int x, int y, int w, int h, Supplier<ConsoleOpenPayload> data) {
        super(x, y, w, h, Component.translatable("gallifreys_legacy.console.gui.power_instruments"));
        this.data = data;
        // Display only; clicks are ignored while inactive.
        this.active = false;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ConsoleOpenPayload s = data.get();
        // Nothing is drawn until a payload is available.
        if (s == null) return;

        g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF0A0E12);

        long tick = Minecraft.getInstance().level != null
                ? Minecraft.getInstance().level.getGameTime()
                : s.gameTime();
        // Pulse between 0 and 1, cycling a little slower than the flight gauges.
        float pulse = 0.5F + 0.5F * Mth.sin((tick + partialTick) * 0.12F);

        float tMain = ratio(s.main(), s.mainMax());
        float tBuf = ratio(s.buffer(), s.bufferMax());
        float tEmer = ratio(s.emergency(), s.emergencyMax());

        // Each frame closes 16% of the remaining gap: a jump from 0 to 1 reads 0.16, then about
        // 0.29.
        float lerp = 0.16F;
        smoothMain = Mth.lerp(lerp, smoothMain, tMain);
        smoothBuffer = Mth.lerp(lerp, smoothBuffer, tBuf);
        smoothEmergency = Mth.lerp(lerp, smoothEmergency, tEmer);

        float labelSpace = Minecraft.getInstance().font.lineHeight + 6;
        float arcH = Math.max(24F, height - labelSpace * 2F);
        // Radius is the smaller of width / 3.6 and 46% of the height left after a label band above
        // and below, but never under 18; centres sit at a quarter, half and three quarters of the
        // width.
        float gaugeR = Math.min(width / 3.6F, arcH * 0.46F);
        gaugeR = Math.max(18F, gaugeR);
        float cy = getY() + labelSpace + gaugeR + 2F;
        float cxA = getX() + width * 0.25F;
        float cxB = getX() + width * 0.50F;
        float cxC = getX() + width * 0.75F;

        drawGauge(g, cxA, cy, gaugeR, smoothMain, 0xFF2EC4B6, pulse,
                Component.translatable("gallifreys_legacy.console.gui.pool.main").getString());
        drawGauge(g, cxB, cy, gaugeR, smoothBuffer, 0xFFD4A84B, pulse,
                Component.translatable("gallifreys_legacy.console.gui.pool.buffer").getString());
        drawGauge(g, cxC, cy, gaugeR, smoothEmergency, 0xFFE05A48, pulse,
                Component.translatable("gallifreys_legacy.console.gui.pool.emergency").getString());
    }

    /**
     * A non-positive maximum yields 0 instead of dividing; otherwise the share is clamped, so 750
     * of 1000 gives 0.75 and 1200 of 1000 gives 1.
     */
    private static float ratio(double v, double max) {
        return max <= 0 ? 0F : Mth.clamp((float) (v / max), 0F, 1F);
    }

    /**
     * The percentage is rounded and centred on the ring; the label is skipped when it would cross
     * the widget's bottom edge.
     */
    private void drawGauge(GuiGraphics g, float cx, float cy, float radius, float ratio,
                           int color, float pulse, String label) {
        ConsoleTheme.drawPercentRingGauge(g, cx, cy, radius, ratio, color,
                0xFF141820, pulse);

        net.minecraft.client.gui.Font font = Minecraft.getInstance().font;
        String pct = Math.round(ratio * 100f) + "%";
        g.drawString(font, pct, (int) cx - font.width(pct) / 2, (int) cy - 4, 0xFFF0E6D2, false);
        int labelY = (int) (cy + radius + 4F);
        if (labelY + font.lineHeight <= getY() + height) {
            g.drawString(font, label, (int) cx - font.width(label) / 2, labelY,
                    0xFF8A92A0, false);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }
}
