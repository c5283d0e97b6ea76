/*
 * Lets the player type X, Y and Z coordinates by clicking: three framed displays show the current
 * text of each axis, and a keypad beneath them edits the one that is selected. Each axis is held
 * as a String rather than a number, so partial entries such as "-" survive between clicks, and
 * callers read them back through valueX, valueY and valueZ. renderWidget, mouseClicked and keyAt
 * each derive the same layout from width and uiScale, so a display or key is hit exactly where it
 * is drawn. Clicking a display changes activeAxis, and clicking a key runs applyKey on that axis.
 */
package com.garnelia.gallifreyslegacy.client.console;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * X / Y / Z coordinate programmer drawn on the 2D GUI layer. Three bezel
 * "displays" with the active axis highlighted, above a 4×3 keypad of digits,
 * a sign toggle (±) and backspace.
 */
public class CoordinateProgrammerWidget extends AbstractWidget {

    public enum Axis { X, Y, Z }

    private final Font font;
    private final float uiScale;

    /**
     * Raw typed text per axis; never null, since the constructor, setValues and setValue all turn
     * null into an empty string.
     */
    private String valueX = "";
    private String valueY = "";
    private String valueZ = "";
    /**
     * Axis that keypad presses edit; starts at X and changes only when a display is clicked.
     */
    private Axis activeAxis = Axis.X;
    /**
     * Game time cast to int, refreshed on every render; only its low four bits are read, to time
     * the cursor blink.
     */
    private int tickPulse;

    public CoordinateProgrammerWidget(Font font, float uiScale,
                                      int x, int y, int w, int h,
                                      String initialX, String initialY, String initialZ) {
        super(x, y, w, h, Component.translatable("gallifreys_legacy.console.gui.programmer.title"));
        this.font = font;
        this.uiScale = uiScale;
        // mouseClicked ignores clicks while active is false.
        this.active = true;
        this.valueX = sanitizeInitial(initialX);
        this.valueY = sanitizeInitial(initialY);
        this.valueZ = sanitizeInitial(initialZ);
    }

    private static String sanitizeInitial(String initial) {
        return initial != null ? initial : "";
    }

    public String valueX() { return valueX; }
    public String valueY() { return valueY; }
    public String valueZ() { return valueZ; }

    /** Programmatic fill-in of all three axes; null becomes empty. */
    public void setValues(String x, String y, String z) {
        this.valueX = x != null ? x : "";
        this.valueY = y != null ? y : "";
        this.valueZ = z != null ? z : "";
    }

    private String valueOf(Axis axis) {
        return switch (axis) {
            case X -> valueX;
            case Y -> valueY;
            case Z -> valueZ;
        };
    }

    private void setValue(Axis axis, String v) {
        String s = v != null ? v : "";
        switch (axis) {
            case X -> valueX = s;
            case Y -> valueY = s;
            case Z -> valueZ = s;
        }
    }

    /**
     * Scales a design-pixel size by uiScale, rounding and never going below 1: with uiScale 1.5,
     * ly(4) is 6, and with uiScale 0.2, ly(2) rounds to 0 and is raised to 1.
     */
    private int ly(int designPx) {
        return Math.max(1, Math.round(designPx * uiScale));
    }

    private Component axisTag(Axis axis) {
        return switch (axis) {
            case X -> Component.translatable("gallifreys_legacy.console.gui.programmer.axis_x");
            case Y -> Component.translatable("gallifreys_legacy.console.gui.programmer.axis_y");
            case Z -> Component.translatable("gallifreys_legacy.console.gui.programmer.axis_z");
        };
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Without a loaded level the pulse stays 0, so the cursor shows steadily.
        tickPulse = Minecraft.getInstance().level != null
                ? (int) Minecraft.getInstance().level.getGameTime()
                : 0;

        // Clip all drawing to the widget bounds.
        g.enableScissor(getX(), getY(), getX() + width, getY() + height);
        g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF0A0E12);

        // Layout shared with mouseClicked and keyAt: with width 120 and uiScale 1, each display is
        // (120 - 12) / 3 = 36 wide, and the three start 2, 40 and 78 pixels in, leaving 2-pixel
        // gaps.
        int tagH = font.lineHeight + ly(2);
        int dispY = getY() + ly(4);
        int dispW = (width - ly(12)) / 3;
        int dispH = tagH + ly(18);

        drawAxisDisplay(g, Axis.X, getX() + ly(2), dispY, dispW, dispH, tagH);
        drawAxisDisplay(g, Axis.Y, getX() + ly(4) + dispW, dispY, dispW, dispH, tagH);
        drawAxisDisplay(g, Axis.Z, getX() + ly(6) + dispW * 2, dispY, dispW, dispH, tagH);

        // Keys sit 4 scaled pixels below the displays; with width 120 and uiScale 1, each is (120
        // - 16) / 3 = 34 wide, starting 4, 40 and 76 pixels in.
        int keyTop = dispY + dispH + ly(4);
        int keyW = (width - ly(16)) / 3;
        int keyH = ly(18);
        int keyGap = ly(2);

        // Same labels in the same order as the table in keyAt; the two tables must match so a
        // click applies the key drawn under it.
        String[][] keys = {
                {"1", "2", "3"},
                {"4", "5", "6"},
                {"7", "8", "9"},
                {"±", "0", "⌫"}
        };
        for (int row = 0; row < keys.length; row++) {
            for (int col = 0; col < 3; col++) {
                int kx = getX() + ly(4) + col * (keyW + keyGap);
                int ky = keyTop + row * (keyH + keyGap);
                // Hover uses the same half-open bounds as hit, so a pointer on a key's right or
                // bottom edge counts as outside it.
                boolean hover = mouseX >= kx && mouseX < kx + keyW
                        && mouseY >= ky && mouseY < ky + keyH;
                drawKey(g, kx, ky, keyW, keyH, keys[row][col], hover);
            }
        }
        g.disableScissor();
    }

    /**
     * Draws one axis: the bezel from ConsoleTheme, then the translated tag in teal when selected
     * or amber otherwise, then the value, with a dash standing in for empty text.
     */
    private void drawAxisDisplay(GuiGraphics g, Axis axis, int x, int y, int w, int h, int tagH) {
        boolean sel = (axis == activeAxis);
        ConsoleTheme.drawCoordBezel(g, x, y, w, h, sel);

        Component tag = axisTag(axis);
        g.drawString(font, tag, x + ly(4), y + ly(2),
                sel ? 0xFF2EC4B6 : 0xFFA86A10, false);

        String display = valueOf(axis);
        if (display.isEmpty()) display = "—";
        int textY = y + tagH + ly(4);
        g.drawString(font, display, x + ly(6), textY, 0xFFF0E6D2, false);

        // Blinking cursor in the corner of the selected display.
        if (sel && (tickPulse & 0xF) < 8) {
            // Lit while the low four bits of the pulse are below 8, which is 8 of every 16 game
            // ticks.
            g.fill(x + w - ly(6), y + h - ly(6), x + w - ly(4), y + h - ly(3),
                    0xFF2EC4B6);
        }
    }

    /**
     * Draws a brass 1-pixel border around a dark face that lightens on hover, with a faint teal
     * line across the top while hovered; the label is centred horizontally by its measured width
     * and vertically for 8-pixel text.
     */
    private void drawKey(GuiGraphics g, int x, int y, int w, int h, String label, boolean hover) {
        int fill = hover ? 0xFF1A2830 : 0xFF121820;
        g.fill(x, y, x + w, y + h, 0xFF6E5428);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        if (hover) {
            g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x332EC4B6);
        }
        int tw = font.width(label);
        g.drawString(font, label, x + (w - tw) / 2,
                y + (h - 8) / 2, 0xFFF0E6D2, false);
    }

    /** Parses a typed coordinate, falling back to 0 for blank or malformed input. */
    private static long parseCoord(String raw) {
        // Blank, null or unparseable text such as "-" or "1-2" yields 0; surrounding spaces are
        // trimmed before parsing.
        if (raw == null || raw.isBlank()) return 0L;
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button (0) is handled; other buttons and clicks outside the bounds return
        // false so the screen can pass them on.
        if (!active || !visible || button != 0) return false;
        if (mouseX < getX() || mouseX >= getX() + width
                || mouseY < getY() || mouseY >= getY() + height) {
            return false;
        }
        // Recomputes the display geometry from renderWidget; a change to one must be copied to the
        // other.
        int tagH = font.lineHeight + ly(2);
        int dispY = getY() + ly(4);
        int dispW = (width - ly(12)) / 3;
        int dispH = tagH + ly(18);

        // Displays are tested before keys; the keypad starts below the displays, so the two never
        // overlap.
        if (hit(mouseX, mouseY, getX() + ly(2), dispY, dispW, dispH)) {
            activeAxis = Axis.X;
            return true;
        }
        if (hit(mouseX, mouseY, getX() + ly(4) + dispW, dispY, dispW, dispH)) {
            activeAxis = Axis.Y;
            return true;
        }
        if (hit(mouseX, mouseY, getX() + ly(6) + dispW * 2, dispY, dispW, dispH)) {
            activeAxis = Axis.Z;
            return true;
        }

        String key = keyAt(mouseX, mouseY);
        if (key != null) {
            applyKey(key);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keyboard input is not handled by this widget.
        return false;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return false;
    }

    /**
     * Half-open rectangle test: the left and top edges count as inside, the right and bottom edges
     * do not.
     */
    private static boolean hit(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Returns the label of the key under the point, or null when the point falls in a gap, a
     * margin or the display row.
     */
    private String keyAt(double mx, double my) {
        int tagH = font.lineHeight + ly(2);
        int dispY = getY() + ly(4);
        int dispH = tagH + ly(18);
        int keyTop = dispY + dispH + ly(4);
        int keyW = (width - ly(16)) / 3;
        int keyH = ly(18);
        int keyGap = ly(2);
        String[][] keys = {
                {"1", "2", "3"},
                {"4", "5", "6"},
                {"7", "8", "9"},
                {"±", "0", "⌫"}
        };
        for (int row = 0; row < keys.length; row++) {
            for (int col = 0; col < 3; col++) {
                int kx = getX() + ly(4) + col * (keyW + keyGap);
                int ky = keyTop + row * (keyH + keyGap);
                if (hit(mx, my, kx, ky, keyW, keyH)) return keys[row][col];
            }
        }
        return null;
    }

    /**
     * Edits the text of the active axis only.
     */
    private void applyKey(String key) {
        Axis axis = activeAxis;
        String current = valueOf(axis);
        switch (key) {
            // Removes the last character, so "-5" becomes "-"; an empty value stays empty.
            case "⌫" -> setValue(axis, current.isEmpty() ? "" : current.substring(0, current.length() - 1));
            case "±" -> {
                // Negates the parsed number and writes it back in plain form: "12" becomes "-12",
                // "-12" becomes "12", and empty or malformed text becomes "0", since -0 prints as
                // "0".
                long n = parseCoord(current);
                setValue(axis, String.valueOf(-n));
            }
            default -> {
                String v = current + key;
                // Presses beyond 12 characters are dropped, so "123456789012" ignores further
                // digits.
                if (v.length() <= 12) setValue(axis, v);
            }
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
