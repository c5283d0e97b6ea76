/*
 * Client renderer for the keyring tooltip: text lines for the highlighted key at the top, then a
 * row of at most four keys with the selected one framed, then a fill bar. getHeight, getWidth,
 * renderText and renderImage all derive their layout from the same lines() list and the tooltip's
 * key list and highlight index. Each call recomputes it, so the measured size and the drawn
 * content stay in step.
 */
package com.garnelia.gallifreyslegacy.client.keyring;

import com.garnelia.gallifreyslegacy.access.KeyCredential;
import com.garnelia.gallifreyslegacy.access.KeyLink;
import com.garnelia.gallifreyslegacy.access.KeySerials;
import com.garnelia.gallifreyslegacy.item.TardisKeyringItem;
import com.garnelia.gallifreyslegacy.registry.ModDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public final class KeyringClientTooltip implements ClientTooltipComponent {

    private static final int SLOT = 18;
    private static final int COLUMNS = 4;
    private static final int LINE = 10;

    private final TardisKeyringItem.KeyringTooltip tooltip;

    public KeyringClientTooltip(TardisKeyringItem.KeyringTooltip tooltip) {
        this.tooltip = tooltip;
    }

    @Override
    public int getHeight() {
        int textHeight = textHeight();
        // The 24px covers the 18px key row plus the bar drawn below it. One text line adds 12px
        // (36 in total), and three lines add 32px (56 in total).
        return (SLOT + 6) + (textHeight > 0 ? textHeight : 0);
    }

    @Override
    public int getWidth(Font font) {
        // The width is at least the 72px of four key columns, widened to the longest text line.
        int width = COLUMNS * SLOT;
        for (Component line : lines()) width = Math.max(width, font.width(line));
        return width;
    }

    @Override
    public void renderText(Font font, int x, int y, Matrix4f matrix, MultiBufferSource.BufferSource buffers) {
        List<Component> lines = lines();
        for (int i = 0; i < lines.size(); i++) {
            // Lines are stacked LINE pixels apart from y, drawn in white with a shadow at full
            // brightness (0xF000F0).
            font.drawInBatch(lines.get(i).getVisualOrderText(), x,
                    y + i * LINE, 0xFFFFFFFF, true, matrix, buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        }
    }

    @Override
    public void renderImage(Font font, int x, int y, GuiGraphics graphics) {
        // The key row starts below the text block, so it does not overlap the lines drawn by
        // renderText.
        int slotsY = y + textHeight();
        int startX = x;
        int visible = Math.min(tooltip.keys().size(), COLUMNS);
        int offset = tooltip.keys().size() - 1; // index of the last key
        for (int i = 0; i < visible; i++) {
            // Only the last four keys are drawn. With 6 keys, visible is 4 and indices 2 to 5
            // appear left to right.
            int index = tooltip.keys().size() - visible + i;
            int sx = startX + i * SLOT;
            // The highlight is compared with the absolute key index. A highlighted key outside the
            // last four gets no frame, but its text lines still show.
            boolean selected = index == tooltip.highlight();
            if (selected) {
                // Translucent plate behind the selected key.
                graphics.fill(sx - 2, slotsY - 2, sx + SLOT, slotsY + SLOT, 0x55FFFFFF);
                graphics.fill(sx - 1, slotsY - 1, sx + SLOT - 1, slotsY + SLOT - 1, 0x99FFFFFF);
            }
            ItemStack entry = tooltip.keys().get(index);
            graphics.renderItem(entry, sx, slotsY);
            graphics.renderItemDecorations(font, entry, sx, slotsY);
            if (selected) {
                // Two 1px white frames around the selected key.
                stroke(graphics, sx - 1, slotsY - 1, SLOT, 0xFFFFFFFF);
                stroke(graphics, sx, slotsY, SLOT - 2, 0xFFFFFFFF);
            } else if (index == offset) {
                // Small marker in the corner of the last key when it isn't selected.
                graphics.fill(sx + 10, slotsY + 12, sx + 16, slotsY + 16, 0xCCFFFFFF);
            }
        }
        // Fill bar: 72px = 4 columns of 18, filled per key; blue with room left, red when full.
        int barWidth = Math.round(Math.min(tooltip.keys().size(), COLUMNS) * (SLOT * COLUMNS) / (float) COLUMNS);
        int color = tooltip.keys().size() >= COLUMNS ? 0xFFFF5555 : 0xFF5555FF;
        int barY = slotsY + SLOT + 1;
        // A dark full-width track is drawn first, and the coloured fill is drawn over it.
        graphics.fill(x, barY, x + SLOT * COLUMNS, barY + 3, 0xFF202020);
        graphics.fill(x, barY, x + barWidth, barY + 3, color);
    }

    private ItemStack highlighted() {
        int h = tooltip.highlight();
        // An out-of-range highlight yields an empty stack, which makes lines() return no text at
        // all.
        return h >= 0 && h < tooltip.keys().size() ? tooltip.keys().get(h) : ItemStack.EMPTY;
    }

    private int textHeight() {
        int rows = lines().size();
        // Adds a 2px gap under the text, but only when at least one line exists.
        return rows == 0 ? 0 : rows * LINE + 2;
    }

    private List<Component> lines() {
        ItemStack entry = highlighted();
        if (entry.isEmpty()) return List.of();
        Component name = entry.getHoverName();
        KeyCredential credential = entry.get(ModDataComponents.KEY_CREDENTIAL.get());
        if (credential != null && credential.serial() > 0) {
            // Destroyed links show the id in red, otherwise green.
            KeyLink lock = entry.get(ModDataComponents.KEY_LINK.get());
            boolean dead = lock != null && lock.destroyed();
            // Shows the first eight characters of the TARDIS id's string form.
            Component id = Component.literal(credential.tardisId().toString().substring(0, 8))
                    .withStyle(dead ? ChatFormatting.RED : ChatFormatting.GREEN);
            return List.of(name, Component.translatable("gallifreys_legacy.tooltip.key.serial",
                    KeySerials.format(credential.serial())).withStyle(ChatFormatting.AQUA), id);
        }
        return List.of(name);
    }

    /** A 1px square outline of the given size. */
    private static void stroke(GuiGraphics graphics, int x, int y, int size, int color) {
        // The size includes both edges, so size 18 at sx-1 spans sx-1 to sx+16.
        graphics.fill(x, y, x + size, y + 1, color);
        graphics.fill(x, y + size - 1, x + size, y + size, color);
        graphics.fill(x, y, x + 1, y + size, color);
        graphics.fill(x + size - 1, y, x + size, y + size, color);
    }
}
