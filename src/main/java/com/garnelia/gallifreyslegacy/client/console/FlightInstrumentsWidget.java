/*
 * Draws three ring gauges side by side for the console's flight state: transit progress, artron
 * reserve and throttle. On each render it reads the latest ConsoleOpenPayload from the supplier,
 * turns it into three target ratios, and eases stored values toward them so the rings glide rather
 * than jump. Colours switch on flight state and on the eased artron level, and a sine pulse from
 * game time animates the rings through ConsoleTheme.drawPercentRingGauge.
 */
package com.garnelia.gallifreyslegacy.client.console;

import com.garnelia.gallifreyslegacy.api.flight.FlightPhase;
import com.garnelia.gallifreyslegacy.network.console.ConsoleOpenPayload;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Ringed flight gauges — transit progress, artron reserve, throttle.
 */
public class FlightInstrumentsWidget extends AbstractWidget {

    /**
     * Polled on every frame; a null payload draws nothing, not even the background.
     */
    private final Supplier<ConsoleOpenPayload> data;
    /**
     * Eased values start at 0, so the gauges sweep up from empty when the widget first appears.
     */
    private float smoothedTransit;
    private float smoothedArtron;
    private float smoothedThrottle;

    public FlightInstrumentsWidget(int x, int y, int w, int h, Supplier<ConsoleOpenPayload> data) {
        super(x, y, w, h, Component.translatable("gallifreys_legacy.console.gui.flight_instruments"));
        this.data = data;
        // Display only: clicks are not taken while active is false.
        this.active = false;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ConsoleOpenPayload s = data.get();
        if (s == null) return;

        g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF0A0E12);

        // Uses the client level's clock when one is loaded, else the time carried in the payload.
        long now = Minecraft.getInstance().level != null
                ? Minecraft.getInstance().level.getGameTime()
                : s.gameTime();
        // Pulse runs between 0 and 1.
        float pulse = 0.5F + 0.5F * Mth.sin((now + partialTick) * 0.15F);

        // While not flying, transit shows a fixed fill for the current phase instead of live
        // progress.
        float targetTransit = s.flying()
                ? s.flightProgress(now)
                : phaseFill(s.flightPhase());
        // The floor of 1 keeps the division defined when the budget is 0; outside flight the
        // reserve reads full.
        float artronMax = Math.max(1F, (float) s.flightBudget());
        float targetArtron = s.flying()
                ? Mth.clamp((float) s.flightRemaining() / artronMax, 0F, 1F)
                : 1F;
        // Throttle 4 fills the ring, and throttle 2 gives 0.5.
        float targetThrottle = s.throttle() / 4F;

        // Each frame closes 18% of the gap to the target: moving from 0 toward 1, the gauge reads
        // 0.18, then about 0.33.
        float lerp = 0.18F;
        smoothedTransit = Mth.lerp(lerp, smoothedTransit, targetTransit);
        smoothedArtron = Mth.lerp(lerp, smoothedArtron, targetArtron);
        smoothedThrottle = Mth.lerp(lerp, smoothedThrottle, targetThrottle);

        // Red in vortex limbo, teal in flight, amber otherwise.
        int transitColor = s.vortexLimbo() ? 0xFFE05A48 : s.flying()
                ? 0xFF2EC4B6 : 0xFFE8A020;
        // Thresholds use the eased value, so the colour changes as the needle passes 25% and 50%.
        int artronColor = smoothedArtron < 0.25F ? 0xFFE05A48
                : smoothedArtron < 0.5F ? 0xFFE0B040 : 0xFF5ECF8A;

        float labelSpace = Minecraft.getInstance().font.lineHeight + 6;
        // Example: width 180, height 100 and line height 9 give labelSpace 15, arcH 70 and radius
        // min(50, 32.2) = 32.2, with centres at a quarter, half and three quarters of the width;
        // the radius is never below 18.
        float arcH = Math.max(24F, height - labelSpace * 2F);
        float gaugeR = Math.min(width / 3.6F, arcH * 0.46F);
        gaugeR = Math.max(18F, gaugeR);
        float cy = getY() + labelSpace + gaugeR + 2F;
        float cxA = getX() + width * 0.25F;
        float cxB = getX() + width * 0.50F;
        float cxC = getX() + width * 0.75F;

        drawGauge(g, cxA, cy, gaugeR, smoothedTransit, transitColor, pulse,
                Component.translatable("gallifreys_legacy.console.gui.gauge.transit").getString());
        drawGauge(g, cxB, cy, gaugeR, smoothedArtron, artronColor, pulse,
                Component.translatable("gallifreys_legacy.console.gui.gauge.artron").getString());
        drawGauge(g, cxC, cy, gaugeR, smoothedThrottle, 0xFFD4A84B, pulse * 0.5F,
                Component.translatable("gallifreys_legacy.console.gui.gauge.throttle").getString());
    }

    /** Nominal transit fill shown for each flight phase while not flying. */
    private static float phaseFill(int phaseOrd) {
        // Clamping keeps an out-of-range ordinal inside the FlightPhase values; phases other than
        // the three listed read 5%.
        return switch (FlightPhase.values()[Mth.clamp(phaseOrd, 0, FlightPhase.values().length - 1)]) {
            case TAKING_OFF -> 0.25F;
            case IN_FLIGHT -> 0.65F;
            case LANDING -> 0.85F;
            default -> 0.05F;
        };
    }

    /**
     * Prints the rounded percentage centred on the ring, and prints the label below only when it
     * fits above the widget's bottom edge.
     */
    private void drawGauge(GuiGraphics g, float cx, float cy, float radius, float ratio,
                           int color, float pulse, String label) {
        ConsoleTheme.drawPercentRingGauge(g, cx, cy, radius, ratio, color,
                0xFF141820, pulse);

        net.minecraft.client.gui.Font font = Minecraft.getInstance().font;
        String pct = Math.round(ratio * 100f) + "%";
        int tw = font.width(pct);
        g.drawString(font, pct, (int) cx - tw / 2, (int) cy - 4, 0xFFF0E6D2, false);
        tw = font.width(label);
        int labelY = (int) (cy + radius + 4F);
        if (labelY + font.lineHeight <= getY() + height) {
            g.drawString(font, label, (int) cx - tw / 2, labelY,
                    0xFF8A92A0, false);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }
}
