/*
 * A four-position throttle dial with values 1 to 4. It draws a ring-shaped sector at a fixed
 * compass angle for each value, highlights the selected one and points a needle at it. Mouse
 * press, drag and release each turn the pointer's angle into the nearest sector. The callback is
 * called only when the selection actually changes, and setSelected lets outside code move the dial
 * without calling it.
 */
package com.garnelia.gallifreyslegacy.client.console;

import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class ThrottleDialWidget extends AbstractWidget {
    /**
     * LABELS, VALUES and DIAL_DEG are parallel arrays. VALUES[i] is i + 1, which the needle lookup
     * relies on.
     */
    private static final String[] LABELS = {"N", "F", "R", "W"};
    private static final int[] VALUES = {1, 2, 3, 4};
    // North = 0°, clockwise
    private static final float[] DIAL_DEG = {225F, 270F, 315F, 0F};

    private final IntConsumer onThrottleSelected;
    /**
     * Always kept in 1..4 by clamping or by apply's check; dragging is set by a left press inside
     * the widget.
     */
    private int selected = 1;
    private boolean dragging;

    public ThrottleDialWidget(int x, int y, int size, int current, IntConsumer onThrottleSelected) {
        super(x, y, size, size, Component.translatable("gallifreys_legacy.console.gui.throttle_dial"));
        this.onThrottleSelected = onThrottleSelected;
        this.selected = Mth.clamp(current, 1, 4);
    }

    public void setSelected(int throttle) {
        selected = Mth.clamp(throttle, 1, 4);
    }

    private void dialCenter(float[] out) {
        out[0] = getX() + width * 0.5F;
        out[1] = getY() + height * 0.54F;
    }

    private float dialOuterRadius() {
        return Math.min(width, height) * 0.44F;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        float[] c = new float[2];
        dialCenter(c);
        float cx = c[0];
        float cy = c[1];
        float outer = dialOuterRadius();
        float inner = outer * 0.52F;

        g.enableScissor(getX(), getY(), getX() + width, getY() + height);
        g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF0A0E12);

        // Background arc + outer ring
        ConsoleTheme.fillArcBand(g, cx, cy, inner * 0.45F, outer + 2F, 210F, 330F, 0xFF07090E);
        ConsoleTheme.strokeRing(g, cx, cy, outer, 0xFFD4A84B, 36);

        for (int i = 0; i < VALUES.length; i++) {
            int val = VALUES[i];
            float deg = DIAL_DEG[i];
            // Each sector spans 20 degrees either side of its angle.
            float start = deg - 20F;
            float end = deg + 20F;
            boolean sel = val == selected;
            int fill = sel ? 0xFF1C3A38 : 0xFF121820;
            ConsoleTheme.fillArcBand(g, cx, cy, inner, outer, start, end, fill);
            if (sel) ConsoleTheme.strokeArcBand(g, cx, cy, inner, outer, start, end, 0xFFA86A10);
        }

        Font font = Minecraft.getInstance().font;
        for (int i = 0; i < VALUES.length; i++) {
            float lx = cx + ConsoleTheme.polarX(outer * 0.74F, DIAL_DEG[i]);
            float ly = cy + ConsoleTheme.polarY(outer * 0.74F, DIAL_DEG[i]);
            String text = VALUES[i] + "·" + LABELS[i];
            int col = VALUES[i] == selected ? 0xFFE8A020 : 0xFF8A92A0;
            int tw = font.width(text);
            g.drawString(font, text, (int) lx - tw / 2, (int) ly - 4, col, false);
        }

        // Indexes by selected - 1, which is valid because selected stays in 1..4.
        float needleDeg = DIAL_DEG[selected - 1];
        ConsoleTheme.drawNeedle(g, cx, cy, outer * 0.68F, needleDeg, 0xFF2EC4B6);

        g.disableScissor();
    }

    private int valueAt(double mouseX, double mouseY) {
        float[] c = new float[2];
        dialCenter(c);
        double dx = mouseX - c[0];
        double dy = mouseY - c[1];
        double dist2 = dx * dx + dy * dy;
        float inner = dialOuterRadius() * 0.52F;
        // Presses within half the inner radius of the centre hit a dead zone and select nothing.
        if (dist2 < inner * inner * 0.25D) return -1;

        // atan2(dx, -dy) gives a compass bearing on screen, where y grows downward: straight above
        // the centre is 0 and straight right is 90.
        double deg = Math.toDegrees(Math.atan2(dx, -dy));
        if (deg < 0) deg += 360.0D;

        int best = -1;
        double bestDelta = Double.MAX_VALUE;
        for (int i = 0; i < VALUES.length; i++) {
            // The angular gap is folded into 0..180. For example, at 300 degrees the gaps are 75,
            // 30, 15 and 60, so value 3 wins.
            double delta = Math.abs(Math.floorMod(Math.round(deg - DIAL_DEG[i]), 360));
            if (delta > 180.0D) delta = 360.0D - delta;
            if (delta < bestDelta) {
                bestDelta = delta;
                best = VALUES[i];
            }
        }
        // A pointer more than 35 degrees from every sector gives -1. For example, at 90 degrees
        // the closest sector is 90 away.
        return bestDelta <= 35.0D ? best : -1;
    }

    private void apply(int value) {
        // Ignores -1, out-of-range values and the current value, so the callback fires only on a
        // real change.
        if (value < 1 || value > 4 || value == selected) return;
        selected = value;
        onThrottleSelected.accept(value);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left press on a visible, active widget counts, and only inside its rectangle.
        // Such a press starts a drag and always consumes the event.
        if (!active || !visible || button != 0) return false;
        if (mouseX < getX() || mouseX >= getX() + width || mouseY < getY() || mouseY >= getY() + height) {
            return false;
        }
        dragging = true;
        apply(valueAt(mouseX, mouseY));
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release ends the drag and applies the final pointer position.
        if (button == 0 && dragging) {
            dragging = false;
            apply(valueAt(mouseX, mouseY));
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // While dragging, each move reselects, so sweeping across the dial can call the callback
        // more than once.
        if (dragging && button == 0) {
            apply(valueAt(mouseX, mouseY));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
