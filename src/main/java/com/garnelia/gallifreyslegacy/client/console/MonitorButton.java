/*
 * Draws a console button whose colours come from its Kind and enabled state, and hands each press,
 * together with the button itself, to a PressHandler. Kind can be changed after construction
 * through setKind and takes effect on the next render. The label is centred and shortened with an
 * ellipsis when it is wider than the button.
 */
package com.garnelia.gallifreyslegacy.client.console;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Brass-framed monitor button used by the console screen. Presses are dispatched
 * to the supplied {@link PressHandler}; labels wider than the button are truncated
 * with an ellipsis.
 */
public class MonitorButton extends AbstractButton {

    public enum Kind { NORMAL, ACTIVE, DANGER, TAB, GHOST }

    /** Callback invoked when the button is pressed. */
    @FunctionalInterface
    public interface PressHandler {
        void onPress(MonitorButton source);
    }

    private static final int BRASS      = 0xFFD4A84B;
    private static final int BRASS_DIM  = 0xFF6E5428;
    private static final int AMBER      = 0xFFE8A020;
    private static final int TEAL       = 0xFF2EC4B6;
    private static final int DANGER_COL = 0xFFE05A48;
    private static final int FILL         = 0xFF12161E;
    private static final int FILL_HOVER   = 0xFF1A2230;
    private static final int FILL_ACTIVE  = 0xFF1C2830;
    private static final int FILL_DANGER  = 0xFF2A1414;
    private static final int TEXT       = 0xFFF0E6D2;
    private static final int TEXT_MUTED = 0xFF7A8490;

    /**
     * Not final: setKind replaces it, so the colour scheme can change from one frame to the next.
     */
    private Kind kind;
    private final PressHandler onPress;

    public MonitorButton(int x, int y, int w, int h, Component message, PressHandler onPress, Kind kind) {
        super(x, y, w, h, message);
        this.onPress = onPress;
        this.kind = kind;
    }

    public void setKind(Kind kind) { this.kind = kind; }

    public Kind kind() { return kind; }

    @Override
    public void onPress() {
        // Passes this button so one handler can serve several buttons.
        onPress.onPress(this);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Hover or keyboard focus lights the button, but only while it is active.
        boolean hover = isHoveredOrFocused() && active;

        int fill;
        int border;
        int text;
        // ACTIVE takes the teal scheme even while the button is inactive; otherwise an inactive
        // button or a GHOST gets the muted grey scheme, and the remaining kinds are picked below.
        if (kind == Kind.ACTIVE) {
            fill = FILL_ACTIVE; border = TEAL; text = TEXT;
        } else if (!active || kind == Kind.GHOST) {
            fill = 0xFF0C0E12; border = 0xFF3A3E46; text = TEXT_MUTED;
        } else {
            // NORMAL falls to the default branches: a brass border that brightens on hover.
            fill = switch (kind) {
                case ACTIVE -> FILL_ACTIVE;
                case DANGER -> hover ? 0xFF3A1A1A : FILL_DANGER;
                case TAB -> hover ? FILL_HOVER : 0xFF141820;
                default -> hover ? FILL_HOVER : FILL;
            };
            border = switch (kind) {
                case ACTIVE -> TEAL;
                case DANGER -> DANGER_COL;
                case TAB -> AMBER;
                default -> hover ? BRASS : BRASS_DIM;
            };
            text = switch (kind) {
                case ACTIVE -> TEAL;
                case DANGER -> 0xFFFFB0A8;
                case TAB -> AMBER;
                default -> TEXT;
            };
        }

        // Layered bezel: outer frame, inner panel, highlight sheen.
        g.fill(getX(), getY(), getX() + width, getY() + height, border);
        g.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, fill);
        // One-pixel translucent white line along the top inner edge; omitted on inactive and GHOST
        // buttons.
        if (active && kind != Kind.GHOST) {
            g.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + 2,
                    0x33FFFFFF & 0xFFFFFFFF);
        }

        Font font = Minecraft.getInstance().font;
        Component message = this.getMessage();
        // Text gets 3 pixels of margin on each side, with a floor of 4, so a 40-wide button allows
        // 34 pixels.
        int maxW = Math.max(4, width - 6);
        if (font.width(message) > maxW) {
            String raw = message.getString();
            // Drops one character at a time until the text plus the ellipsis fits, keeping at
            // least one character; the result is a plain literal built from the message's string,
            // so styling on the original is not carried over.
            while (raw.length() > 1 && font.width(raw + "\u2026") > maxW) {
                raw = raw.substring(0, raw.length() - 1);
            }
            message = Component.literal(raw + "\u2026");
        }
        int tw = font.width(message);
        int tx = getX() + (width - tw) / 2;
        // Vertical centring assumes 8-pixel-tall text.
        int ty = getY() + (height - 8) / 2;
        g.drawString(font, message, tx, ty, text, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }
}
