/*
 * A square dial for choosing one of eight compass headings by clicking or dragging. It draws
 * rings, spokes, labels, a highlighted 45° band, a needle for the current choice and a bearing
 * readout in a caption strip along the bottom. dialGeometry computes the centre and radii, and
 * both drawing and hit-testing use it, so what is drawn and what is clicked stay aligned. A left
 * press starts a drag, and dragging and releasing snap the heading again. Each new heading that
 * differs from the current one is passed to the callback once, and -1 means no heading is
 * selected.
 */
package com.garnelia.gallifreyslegacy.client.console;

import com.garnelia.gallifreyslegacy.model.TardisRotation;

import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Radial compass rose: eight compass segments, click/drag to snap a heading.
 */
public class CompassRoseWidget extends AbstractWidget {
    /**
     * Headings 45° apart; both the spoke loop and the label loop iterate this array, so its order
     * sets the drawing order.
     */
    private static final int[] SEGMENTS = {0, 45, 90, 135, 180, 225, 270, 315};
    /**
     * Pixels kept at the bottom for the bearing readout; dialGeometry takes them out of the dial
     * height.
     */
    private static final int CAPTION_H = 12;

    private final IntConsumer onHeadingSelected;
    /**
     * -1 means nothing selected; any other value has been snapped to a segment's canonical degrees
     * through TardisRotation.
     */
    private int selectedDegrees = -1;
    private boolean dragging;

    public CompassRoseWidget(int x, int y, int size, int initialDegrees, IntConsumer onHeadingSelected) {
        super(x, y, size, size, Component.translatable("gallifreys_legacy.console.gui.compass.title"));
        this.onHeadingSelected = onHeadingSelected;
        // Setting the initial heading here normalizes it but never calls onHeadingSelected,
        // because only applyHeading notifies.
        setSelectedDegrees(initialDegrees);
        setTooltip(Tooltip.create(Component.translatable("gallifreys_legacy.console.gui.compass.hint")));
    }

    public void setSelectedDegrees(int degrees) {
        if (degrees < 0) {
            this.selectedDegrees = -1;
            return;
        }
        // Round-trips through the segment index so any non-negative angle becomes its segment's
        // canonical degrees; an angle with no segment (negative index) clears the selection.
        int seg = TardisRotation.segmentFromCompassDegrees(degrees);
        this.selectedDegrees = seg >= 0 ? TardisRotation.compassDegreesFromSegment(seg) : -1;
    }

    /**
     * Writes into caller-supplied arrays. Example for size 80: dialH = 80-12-4 = 64, centre y =
     * top+2+32, outer = min(80,64)*0.46 = 29.44, inner = 29.44*0.32 ≈ 9.42.
     */
    private void dialGeometry(float[] centerOut, float[] outerOut, float[] innerOut) {
        int dialH = Math.max(8, this.height - CAPTION_H - 4);
        int dialW = this.width;
        int dialTop = this.getY() + 2;
        centerOut[0] = this.getX() + dialW * 0.5F;
        centerOut[1] = dialTop + dialH * 0.5F;
        float outer = Math.min(dialW, dialH) * 0.46F;
        outerOut[0] = outer;
        innerOut[0] = outer * 0.32F;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        float[] c = new float[2];
        float[] outerR = new float[1];
        float[] innerR = new float[1];
        dialGeometry(c, outerR, innerR);
        float cx = c[0];
        float cy = c[1];
        float outer = outerR[0];
        float inner = innerR[0];

        // Clips everything drawn below to one pixel inside the widget edge, so labels and rings
        // cannot spill past the border.
        g.enableScissor(this.getX() + 1, this.getY() + 1,
                this.getX() + this.width - 1, this.getY() + this.height - 1);
        g.fill(this.getX() + 1, this.getY() + 1, this.getX() + this.width - 1, this.getY() + this.height - 1,
                0xFF0A0E12);

        ConsoleTheme.strokeRing(g, cx, cy, outer, 0xFF6E5428, 40);
        ConsoleTheme.strokeRing(g, cx, cy, inner, 0xFF3A2E18, 28);

        for (int deg : SEGMENTS) {
            ConsoleTheme.drawRadialSpoke(g, cx, cy, inner, outer, deg, 0xFF2A3040, 2);
        }

        if (selectedDegrees >= 0) {
            // The band reaches ±22.5°, half a segment, so it covers the selected sector up to the
            // midpoints with its neighbours; for 90 it spans 67.5° to 112.5°.
            float start = selectedDegrees - 22.5F;
            float end = selectedDegrees + 22.5F;
            ConsoleTheme.fillArcBand(g, cx, cy, inner + 1F, outer - 1F, start, end, 0xFF142824);
            ConsoleTheme.drawRadialSpoke(g, cx, cy, inner, outer, start, 0xFF2EC4B6, 2);
            ConsoleTheme.drawRadialSpoke(g, cx, cy, inner, outer, end, 0xFF2EC4B6, 2);
        }

        Font font = Minecraft.getInstance().font;
        for (int deg : SEGMENTS) {
            // Labels sit at 68% of the outer radius, outside the inner ring at 32%.
            float lx = cx + ConsoleTheme.polarX(outer * 0.68F, deg);
            float ly = cy + ConsoleTheme.polarY(outer * 0.68F, deg);
            String label = ConsoleTheme.compassLabel(deg);
            int col = deg == selectedDegrees ? 0xFF2EC4B6 : 0xFF8A92A0;
            int tw = font.width(label);
            // Centred horizontally by half the text width and raised 4 px to roughly centre the
            // glyph line on the point.
            g.drawString(font, label, (int) lx - tw / 2, (int) ly - 4, col, false);
        }

        if (selectedDegrees >= 0) {
            // While not dragging, the needle length is nudged by a sine of the partial tick;
            // during a drag it is held steady.
            float wobble = dragging ? 0F : (float) Math.sin(partialTick * 0.12F) * 1.0F;
            ConsoleTheme.drawNeedle(g, cx, cy, outer * 0.75F + wobble, selectedDegrees, 0xFFE8A020);
        } else {
            g.drawString(font, "—", (int) cx - 3, (int) cy - 4, 0xFF8A92A0, false);
        }

        // The outer ring is drawn again in gold after the needle and labels, so it sits on top of
        // them.
        ConsoleTheme.strokeRing(g, cx, cy, outer, 0xFFD4A84B, 36);
        if (selectedDegrees >= 0) {
            String readout = Component.translatable("gallifreys_legacy.console.gui.compass.bearing",
                    selectedDegrees, ConsoleTheme.compassLabel(selectedDegrees)).getString();
            int rw = font.width(readout);
            g.drawString(font, readout, (int) cx - rw / 2, this.getY() + this.height - CAPTION_H + 1,
                    0xFFE8A020, false);
        }

        g.disableScissor();
    }

    private int segmentAt(double mouseX, double mouseY) {
        float[] c = new float[2];
        float[] outerR = new float[1];
        float[] innerR = new float[1];
        dialGeometry(c, outerR, innerR);
        // Only the centre is passed on; ConsoleTheme snaps the pointer angle around it to a
        // compass degree or returns a negative value.
        return ConsoleTheme.snapCompassDegrees(mouseX, mouseY, c[0], c[1]);
    }

    private void applyHeading(int degrees) {
        // Skipping repeats means a drag that stays inside one segment fires the callback only
        // once.
        if (degrees < 0 || degrees == selectedDegrees) {
            return;
        }
        // Rejects any angle that TardisRotation cannot map to a segment, keeping selectedDegrees
        // on canonical values.
        if (TardisRotation.segmentFromCompassDegrees(degrees) < 0) {
            return;
        }
        this.selectedDegrees = degrees;
        onHeadingSelected.accept(degrees);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!this.active || !this.visible || button != 0) {
            return false;
        }
        // Half-open bounds: a click on the right or bottom edge pixel counts as outside.
        if (mouseX < this.getX() || mouseX >= this.getX() + this.width
                || mouseY < this.getY() || mouseY >= this.getY() + this.height) {
            return false;
        }
        // The drag flag is set before applying, so later drag and release events on this widget
        // are handled here.
        dragging = true;
        applyHeading(segmentAt(mouseX, mouseY));
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // A release is consumed only if this widget started the drag, and the final pointer
        // position is snapped once more.
        if (button == 0 && dragging) {
            dragging = false;
            applyHeading(segmentAt(mouseX, mouseY));
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging && button == 0) {
            applyHeading(segmentAt(mouseX, mouseY));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Uses the default button narration, built from the widget's title message.
        this.defaultButtonNarrationText(output);
    }
}
