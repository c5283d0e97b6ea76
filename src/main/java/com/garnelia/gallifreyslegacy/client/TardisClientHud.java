/*
 * Each client tick, picks the primary flight door, or else the first interior door. While flying
 * or under critical power, it plays a low warning note once per low-Artron episode, with a
 * cooldown between notes. renderHull uses the same door choice to draw a panel of hull, optional
 * shield and Artron meters, placed below the preview watermark when one takes space. Meter colours
 * turn amber and then pulsing red at per-meter thresholds, and percent labels avoid showing 0% or
 * 100% when that would be misleading.
 */
package com.garnelia.gallifreyslegacy.client;

import com.garnelia.gallifreyslegacy.api.power.PowerState;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.config.TardisConfig;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * Client-side HUD state: low-Artron warning tone and the hull status panel (health / shields / Artron).
 */
public final class TardisClientHud {
    /**
     * The cooldown counts ticks between notes, and wasLowArtron latches so each low episode sounds
     * once.
     */
    private static int lowArtronCooldown;
    private static boolean wasLowArtron;

    private TardisClientHud() {
    }

    public static void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            reset();
            return;
        }
        TardisInteriorDoorBlockEntity door = TardisClientScan.primaryFlightDoor();
        // Falls back to any interior door so the warning still works without a primary flight
        // door.
        if (door == null && !TardisClientScan.interiorDoors().isEmpty()) {
            door = TardisClientScan.interiorDoors().getFirst();
        }
        if (door == null) {
            reset();
            return;
        }

        double energy = door.syncedArtronEnergy();
        double max = door.syncedArtronMax();
        int state = door.syncedPowerState();
        // Depends on the PowerState declaration order: CRITICAL and any state declared after it
        // count as distress.
        boolean distress = state >= PowerState.CRITICAL.ordinal();
        boolean flying = TardisClientFlight.flying();

        // Outside flight and distress the latch clears, so a later low episode can sound again.
        if (!flying && !distress) {
            wasLowArtron = false;
        } else {
            tickLowArtronWarning(mc, energy, max, distress);
        }

        // The cooldown counts down every tick in every branch, including when no warning is
        // checked.
        if (lowArtronCooldown > 0) {
            lowArtronCooldown--;
        }
    }

    private static void tickLowArtronWarning(Minecraft mc, double energy, double max, boolean distress) {
        // With no capacity the check is skipped and the latch is left as it is.
        if (max <= 0.0) {
            return;
        }
        double ratio = energy / max;
        boolean low = distress
                || ratio < TardisConfig.ARTRON_CRITICAL_THRESHOLD.get()
                || energy < TardisConfig.ARTRON_TAKEOFF_MINIMUM.get();
        // If the energy is low while the cooldown is running, the latch stays unset, so the note
        // plays as soon as the cooldown ends if the energy is still low.
        if (low && !wasLowArtron && lowArtronCooldown <= 0) {
            // Plays a lower pitch and uses a shorter cooldown in distress.
            mc.player.playSound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, distress ? 0.35f : 0.5f);
            lowArtronCooldown = distress ? 50 : 80;
            wasLowArtron = true;
        } else if (!low) {
            wasLowArtron = false;
        }
    }

    private static void reset() {
        lowArtronCooldown = 0;
        wasLowArtron = false;
    }

    /** Left-hand status panel for hull, shields and Artron. */
    public static void renderHull(GuiGraphics graphics, Minecraft mc) {
        if (mc.player == null || mc.level == null || mc.options.hideGui) {
            return;
        }

        // Only shown while the player is inside a TARDIS interior.
        if (!TardisClientScan.isPlayerInTardisInterior()) {
            return;
        }
        TardisInteriorDoorBlockEntity door = TardisClientScan.primaryFlightDoor();
        if (door == null && !TardisClientScan.interiorDoors().isEmpty()) {
            door = TardisClientScan.interiorDoors().getFirst();
        }
        if (door == null) {
            return;
        }

        Font font = mc.font;
        int health = door.syncedHullHealth();
        // Maxima are floored above zero, so the percent divisions below can never divide by zero.
        int healthMax = Math.max(1, door.syncedHullHealthMax());
        int shields = door.syncedHullShields();
        int shieldMax = Math.max(1, door.syncedHullShieldsMax());
        boolean shieldsOn = door.syncedHullShieldsOn();
        double artron = door.syncedArtronEnergy();
        double artronMax = Math.max(1.0E-6, door.syncedArtronMax());
        float healthPct = health * 100f / healthMax;
        float shieldPct = shields * 100f / shieldMax;
        float artronPct = (float) (artron * 100.0 / artronMax);

        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();
        int watermarkBottom = TardisPreviewWatermark.occupiedHeight(screenWidth, screenHeight);
        boolean watermark = watermarkBottom > 0;
        // Sits 5 pixels below the watermark when there is one, and otherwise in the top-left
        // corner at 8, 8.
        int x = watermark ? TardisPreviewWatermark.leftMargin() : 8;
        int y = watermark ? watermarkBottom + 5 : 8;

        String hullLabel = Component.translatable("gallifreys_legacy.hud.hull").getString();
        String shieldLabel = Component.translatable("gallifreys_legacy.hud.shields").getString();
        String artronLabel = Component.translatable("gallifreys_legacy.hud.artron").getString();
        String hullPercent = percentLabel(healthPct, health, healthMax);
        String shieldPercent = percentLabel(shieldPct, shields, shieldMax);
        String artronPercent = percentLabel(artronPct, artron, artronMax);
        String hullValue = health + " / " + healthMax;
        String shieldValue = shields + " / " + shieldMax;
        String artronValue = omegas(artron) + " / " + omegas(artronMax);

        // The inner width is at least 104, and it grows to fit the widest value, or a label plus a
        // 12-pixel gap plus its percent.
        int inner = Math.max(104, font.width(hullValue));
        inner = Math.max(inner, font.width(hullLabel) + 12 + font.width(hullPercent));
        if (shieldsOn) {
            inner = Math.max(inner, font.width(shieldValue));
            inner = Math.max(inner, font.width(shieldLabel) + 12 + font.width(shieldPercent));
        }
        inner = Math.max(inner, font.width(artronValue));
        inner = Math.max(inner, font.width(artronLabel) + 12 + font.width(artronPercent));
        int pad = 7;
        int width = inner + pad * 2;
        int meter = 26;
        int rows = 2 + (shieldsOn ? 1 : 0);
        // Two rows give 7 + 52 + 6 + 7 − 2 = 70 pixels, and three rows give 102.
        int height = pad + rows * meter + (rows - 1) * 6 + pad - 2;

        graphics.fill(x, y, x + width, y + height, 0xC810141C);
        graphics.fill(x, y, x + width, y + 1, 0x55D7E4F0);
        // The left accent strip turns red once hull health reaches zero.
        graphics.fill(x, y, x + 2, y + height, health <= 0 ? 0xFF6E2A2A : 0xFF7EB6D6);

        int contentX = x + pad;
        int row = y + pad - 1;
        drawMeter(graphics, font, contentX, row, inner, hullLabel, hullPercent, hullValue, healthPct, health <= 0, MeterKind.HULL);
        row += meter + 6;

        if (shieldsOn) {
            drawMeter(graphics, font, contentX, row, inner, shieldLabel, shieldPercent, shieldValue, shieldPct, false, MeterKind.SHIELD);
            row += meter + 6;
        }
        drawMeter(graphics, font, contentX, row, inner, artronLabel, artronPercent, artronValue, artronPct, artron <= 0.0, MeterKind.ARTRON);
    }

    private enum MeterKind {
        HULL,
        SHIELD,
        ARTRON
    }

    private static void drawMeter(GuiGraphics graphics, Font font, int x, int y, int width,
            String label, String percent, String value, float ratioPercent, boolean dead, MeterKind kind) {
        int color = meterColor(ratioPercent, dead, kind);
        int muted = 0xFF8E9AAB;
        graphics.drawString(font, label, x, y, muted, false);
        graphics.drawString(font, percent, x + width - font.width(percent), y, color, false);

        // The bar sits 11 pixels below the label line, and the value text sits 5 pixels below the
        // bar's top.
        int barY = y + 11;
        graphics.fill(x, barY, x + width, barY + 3, 0xFF1A242E);
        // Example: width 104 at 50% fills 52 pixels.
        int fill = Math.round(width * Mth.clamp(ratioPercent / 100f, 0f, 1f));
        if (fill > 0) {
            graphics.fill(x, barY, x + fill, barY + 3, color);
        }
        graphics.drawString(font, value, x, barY + 5, 0xFFE7EEF4, false);
    }

    private static String percentLabel(float percent, int current, int max) {
        // In the int overload, any amount above 0 counts as some left, and anything under max
        // counts as below full.
        return percentLabel(percent, current > 0, current < max);
    }

    private static String percentLabel(float percent, double current, double max) {
        // The double overload uses a 0.05 tolerance, so tiny remainders and near-full values round
        // as if empty or full.
        return percentLabel(percent, current > 0.05, current + 0.05 < max);
    }

    private static String percentLabel(float percent, boolean any, boolean belowFull) {
        // Example: 0.3% with some left shows 1%, and 99.7% below full shows 99%.
        int shown = Math.round(Mth.clamp(percent, 0f, 100f));
        if (any && shown <= 0) {
            shown = 1;
        }
        if (belowFull && shown >= 100) {
            shown = 99;
        }
        return shown + "%";
    }

    private static String omegas(double value) {
        // Locale.ROOT keeps the decimal separator a dot whatever the user's locale is.
        return String.format(Locale.ROOT, "%.1f", Math.max(0.0, value));
    }

    private static int meterColor(float percent, boolean dead, MeterKind kind) {
        if (dead) {
            return 0xFF8A939E;
        }

        // Shields turn red only at 0% and amber at 10% or less; the other meters turn red at 10%
        // and amber at 40%.
        boolean veryBad = kind == MeterKind.SHIELD ? percent <= 0f : percent <= 10f;
        boolean bad = kind == MeterKind.SHIELD ? percent <= 10f : percent <= 40f;

        if (bad) {
            if (veryBad) {
                // The pulse swings between 0.44 and 1.0 at 6 rad per second, so the red channel
                // ranges from about 86 to 196, while green and blue stay at 0x4A.
                float pulse = 0.72f + 0.28f * Mth.sin((float) (System.currentTimeMillis() / 1000.0 * 6.0));
                int channel = Math.round(196f * pulse);
                return 0xFF000000 | (channel << 16) | (0x4A << 8) | 0x4A;
            }
            return 0xFFE4C36A;
        }

        return switch (kind) {
            case HULL -> 0xFFE7F2F8;
            case SHIELD -> 0xFF9FD4F2;
            case ARTRON -> 0xFFF0D48A;
        };
    }
}
