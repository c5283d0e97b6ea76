/*
 * Draws console-style UI onto a GuiGraphics using only axis-aligned fills and text, with no state
 * of its own between calls. Curved shapes turn compass angles (0 at north, clockwise) into screen
 * offsets through polarX and polarY. They are then either rasterized pixel by pixel in
 * fillArcBand, which the wedge, gauge and arc-segment helpers route through, or built by stamping
 * small squares along a path in strokeArc, strokeRing and stampLine. Composite widgets such as
 * drawCircuitBay, drawPercentRingGauge and drawRadar layer these primitives in order, so later
 * fills cover earlier ones. Caller-supplied tick values drive the scanline offset, the pip blink
 * and the radar blip pulse.
 */
package com.garnelia.gallifreyslegacy.client.console;

import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Shared hologram console visual language (bezels, readouts, bars, scanlines).
 */
public final class ConsoleTheme {

	// Palette
	public static final int BG = 0xF50A0C10;
	/**
	 * Colours are packed ARGB with alpha in the high byte; BG, BG_PANEL and AMBER_GLOW are
	 * translucent and the rest are opaque.
	 */
	public static final int BG_PANEL = 0xE010141C;
	public static final int BG_READOUT = 0xFF07090E;
	public static final int BRASS = 0xFFD4A84B;
	public static final int BRASS_DIM = 0xFF6E5428;
	public static final int BRASS_DEEP = 0xFF3A2E18;
	public static final int AMBER = 0xFFE8A020;
	public static final int AMBER_DIM = 0xFFA86A10;
	public static final int AMBER_GLOW = 0x44E8A020;
	public static final int TEAL = 0xFF2EC4B6;
	public static final int TEAL_DIM = 0xFF1A7A72;
	public static final int TEXT = 0xFFF0E6D2;
	public static final int MUTED = 0xFF8A92A0;
	public static final int DANGER = 0xFFE05A48;
	public static final int OK = 0xFF5ECF8A;
	public static final int WARN = 0xFFE0B040;

	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private ConsoleTheme() {
	}

	/** Double-rim brass bezel around a rect. */
	public static void drawBezel(GuiGraphics g, int x, int y, int w, int h, int outer, int inner) {
		// The outer fill reaches 2 px past the rect and the inner fill 1 px past it, drawn second,
		// so only a 1 px outer rim stays visible and the rect itself ends up in the inner colour;
		// callers must draw content afterwards.
		g.fill(x - 2, y - 2, x + w + 2, y + h + 2, outer);
		g.fill(x - 1, y - 1, x + w + 1, y + h + 1, inner);
	}

	/** Recessed dark readout window. */
	public static void drawReadout(GuiGraphics g, int x, int y, int w, int h) {
		// background
		g.fill(x, y, x + w, y + h, BG_READOUT);
		// edge lines
		g.fill(x, y, x + w, y + 1, BRASS_DIM);
		// Bottom, left and right edges are each a 1 px strip on the rect's inside, matching the
		// top line above.
		g.fill(x, y + h - 1, x + w, y + h, BRASS_DIM);
		g.fill(x, y, x + 1, y + h, BRASS_DIM);
		g.fill(x + w - 1, y, x + w, y + h, BRASS_DIM);
		// subtle inner glow line
		g.fill(x + 2, y + 2, x + w - 2, y + 3, 0x18FFFFFF);
	}

	/** Horizontal CRT scan lines (one row every 4 px). */
	public static void drawScanlines(GuiGraphics g, int x, int y, int w, int h, int tick) {
		// The mask gives a phase of 0 to 3, so the rows shift down one pixel per tick and repeat
		// every 4 ticks; it stays in range for negative ticks too.
		int phase = tick & 3;
		for (int ly = y + phase; ly < y + h; ly += 4) {
			g.fill(x, ly, x + w, ly + 1, 0x0A000000);
		}
	}

	/** Energy / progress bar with optional label and readout. */
	public static void drawBar(GuiGraphics g, Font font, int x, int y, int w, int h, double value, double max, int fill,
			String label, int labelScale) {
		// A null label throws here; an empty label skips both the caption and the numeric readout.
		if (!label.isEmpty()) {
			// labelScale is used directly as the pixel offset of the caption above the bar's top
			// edge.
			g.drawString(font, label, x, y - labelScale, MUTED, false);
			// Both numbers are rounded to whole values, e.g. value 12.6 and max 100 print as
			// "13/100", right-aligned to the bar's end.
			String read = String.format("%.0f/%.0f", value, max);
			g.drawString(font, read, x + w - font.width(read), y - labelScale, TEXT, false);
		}
		g.fill(x, y, x + w, y + h, 0xFF05070A);
		// A non-positive max yields an empty bar instead of dividing, and clamping keeps an
		// overfull value inside the width; value 30, max 120, w 50 gives ratio 0.25 and fw =
		// round(12.5) = 13.
		double ratio = max <= 0 ? 0 : Mth.clamp(value / max, 0, 1);
		int fw = (int) Math.round(w * ratio);
		if (fw > 0) {
			g.fill(x, y, x + fw, y + h, fill);
			// highlight top edge
			g.fill(x, y, x + fw, y + 1, 0x33FFFFFF);
		}
		// bezel
		g.fill(x, y, x + w, y + 1, BRASS_DIM);
		g.fill(x, y + h - 1, x + w, y + h, BRASS_DIM);
	}

	/** Small LED indicator. */
	public static void drawLed(GuiGraphics g, Font font, int x, int y, int size, boolean on, int color, String label) {
		// When off, the LED uses a fixed dark grey regardless of the given colour, and its label
		// falls back to MUTED.
		g.fill(x, y, x + size, y + size, on ? color : 0xFF2A2E36);
		if (on) {
			g.fill(x, y, x + size, y + 1, 0x55FFFFFF);
		}
		g.drawString(font, label, x + size + 3, y - 1, on ? color : MUTED, false);
	}

	/**
	 * Filled ring wedge between {@code innerR} and {@code outerR}.
	 * Angles are compass degrees clockwise from north.
	 */
	public static void fillCompassWedge(GuiGraphics g, float cx, float cy, float innerR, float outerR, float startDeg,
			float endDeg, int color) {
		// Bands 0.5 px thick or thinner draw nothing.
		if (outerR <= innerR + 0.5f) {
			return;
		}
		// Unlike fillArcBand, the wedge keeps its inner radius at least 2 px, so it never fills
		// the centre pixels.
		float safeInner = Math.max(2f, innerR);
		fillArcBand(g, cx, cy, safeInner, outerR, startDeg, endDeg, color);
	}

	/** Filled arc band using compass degrees (0 = north, clockwise). */
	public static void fillArcBand(GuiGraphics g, float cx, float cy, float innerR, float outerR, float startDeg,
			float endDeg, int color) {
		if (outerR <= innerR + 0.5f) {
			return;
		}
		float innerSq = innerR * innerR;
		float outerSq = outerR * outerR;
		// The span is measured on normalized angles, so start 350 and end 10 give 10 - 350 = -340,
		// corrected to 20.
		float span = normalizeCompassDeg(endDeg) - normalizeCompassDeg(startDeg);
		if (span < 0f) {
			span += 360f;
		}
		// The raw difference is checked as well because 0 to 360 normalizes both ends to 0 and
		// gives a span of 0; the raw 360 still marks a full ring.
		boolean fullRing = span >= 359.5f || endDeg - startDeg >= 359.5f;
		// The loop scans the outer circle's bounding box, doing one 1x1 fill per accepted pixel,
		// so cost grows with outerR squared.
		int minX = (int) Math.floor(cx - outerR);
		int maxX = (int) Math.ceil(cx + outerR);
		int minY = (int) Math.floor(cy - outerR);
		int maxY = (int) Math.ceil(cy + outerR);
		for (int py = minY; py <= maxY; py++) {
			for (int px = minX; px <= maxX; px++) {
				// Each pixel is tested at its centre, half a pixel in from its corner.
				float dx = px + 0.5f - cx;
				float dy = py + 0.5f - cy;
				float r2 = dx * dx + dy * dy;
				// Both radii are inclusive, so a pixel exactly on either edge is kept.
				if (r2 < innerSq || r2 > outerSq) {
					continue;
				}
				// The per-pixel angle test is skipped for a full ring.
				if (!fullRing && !angleInCompassArc(compassDegAt(dx, dy), startDeg, endDeg)) {
					continue;
				}
				g.fill(px, py, px + 1, py + 1, color);
			}
		}
	}

	private static float compassDegAt(float dx, float dy) {
		// Screen y points down, so -dy points up: a pixel straight above the centre gives 0 and
		// one to its right gives 90, the inverse of polarX and polarY.
		float deg = (float) Math.toDegrees(Math.atan2(dx, -dy));
		return normalizeCompassDeg(deg);
	}

	private static float normalizeCompassDeg(float deg) {
		// Java's remainder keeps the dividend's sign, so -30 stays -30 and is then lifted to 330.
		deg %= 360f;
		if (deg < 0f) {
			deg += 360f;
		}
		return deg;
	}

	private static boolean angleInCompassArc(float deg, float startDeg, float endDeg) {
		deg = normalizeCompassDeg(deg);
		startDeg = normalizeCompassDeg(startDeg);
		endDeg = normalizeCompassDeg(endDeg);
		// When the arc crosses north the test becomes an OR; start 350 and end 10 accept 350 to
		// 360 and 0 to 10.
		if (endDeg < startDeg) {
			return deg >= startDeg || deg <= endDeg;
		}
		return deg >= startDeg && deg <= endDeg;
	}

	/** One outward spoke from center ring to rim. */
	public static void drawRadialSpoke(GuiGraphics g, float cx, float cy, float innerR, float outerR, float compassDeg,
			int color, int thickness) {
		// Thickness 1, 2 and 3 all give half 1, a 3x3 stamp.
		int half = Math.max(1, thickness / 2);
		// About one stamp per pixel of radial length, with at least 2 steps; the inclusive loop
		// below draws both the inner and the outer end.
		int steps = Math.max(2, (int) Math.ceil(outerR - innerR));
		float dr = (outerR - innerR) / steps;
		for (int i = 0; i <= steps; i++) {
			float r = innerR + dr * i;
			int px = Math.round(cx + polarX(r, compassDeg));
			int py = Math.round(cy + polarY(r, compassDeg));
			g.fill(px - half, py - half, px + half + 1, py + half + 1, color);
		}
	}

	/** Arc band border: outer arc, inner arc, and two radial end caps. */
	public static void strokeArcBand(GuiGraphics g, float cx, float cy, float innerR, float outerR, float startDeg,
			float endDeg, int color) {
		// Order is inner arc, outer arc, then the start and end spokes, all 2 px thick.
		strokeArc(g, cx, cy, innerR, startDeg, endDeg, color, 2);
		strokeArc(g, cx, cy, outerR, startDeg, endDeg, color, 2);
		drawRadialSpoke(g, cx, cy, innerR, outerR, startDeg, color, 2);
		drawRadialSpoke(g, cx, cy, innerR, outerR, endDeg, color, 2);
	}

	private static void strokeArc(GuiGraphics g, float cx, float cy, float radius, float startDeg, float endDeg,
			int color, int thickness) {
		// Steps come from the raw angle difference, one about every 1.5 degrees with at least 8; a
		// 90 degree arc gets 60 steps.
		float span = Math.abs(endDeg - startDeg);
		int steps = Math.max(8, (int) Math.ceil(span / 1.5f));
		int half = Math.max(1, thickness / 2);
		for (int i = 0; i <= steps; i++) {
			// Angles are interpolated linearly between the raw values without wrapping, so the
			// path runs in the direction of endDeg minus startDeg.
			float deg = startDeg + (endDeg - startDeg) * i / steps;
			int px = Math.round(cx + polarX(radius, deg));
			int py = Math.round(cy + polarY(radius, deg));
			g.fill(px - half, py - half, px + half + 1, py + half + 1, color);
		}
	}

	/** Ring outline with the default 2px thickness. */
	public static void strokeRing(GuiGraphics g, float cx, float cy, float radius, int color, int segments) {
		// Uses a thickness of 2, giving 3x3 stamps.
		strokeRing(g, cx, cy, radius, color, segments, 2);
	}

	public static void strokeRing(GuiGraphics g, float cx, float cy, float radius, int color, int segments,
			int thickness) {
		// The point count grows as 2.8 per unit of radius, so radius 20 gives 56 points even if
		// segments is 24; the spacing of about 2.24 px is less than the 3 px stamp, which keeps
		// the ring closed.
		int n = Math.max(segments, (int) (radius * 2.8f));
		int half = Math.max(1, thickness / 2);
		for (int i = 0; i < n; i++) {
			// The loop stops before i reaches n, so the point at 360 is not drawn twice over 0.
			float deg = 360f * i / n;
			int px = Math.round(cx + polarX(radius, deg));
			int py = Math.round(cy + polarY(radius, deg));
			g.fill(px - half, py - half, px + half + 1, py + half + 1, color);
		}
	}

	/**
	 * Draws a 3-thickness shaft from the centre out along the given heading.
	 */
	public static void drawNeedle(GuiGraphics g, float cx, float cy, float length, float compassDeg, int color) {
		stampLine(g, cx, cy, cx + polarX(length, compassDeg), cy + polarY(length, compassDeg), 3, color);
		float perp = compassDeg + 90f;
		// The crossbar runs perpendicular to the shaft through the centre, 14% of the length each
		// side; length 50 gives a 7 px wing each way.
		float wing = length * 0.14f;
		stampLine(g, cx + polarX(wing, perp), cy + polarY(wing, perp), cx + polarX(wing, perp + 180f),
				cy + polarY(wing, perp + 180f), 2, color);
		// A 5x5 brass hub goes down first, then a 3x3 dark centre on top of it.
		g.fill(Math.round(cx) - 2, Math.round(cy) - 2, Math.round(cx) + 3, Math.round(cy) + 3, BRASS);
		g.fill(Math.round(cx) - 1, Math.round(cy) - 1, Math.round(cx) + 2, Math.round(cy) + 2, 0xFF1A1E26);
	}

	private static void stampLine(GuiGraphics g, float x0, float y0, float x1, float y1, int thickness, int color) {
		int half = Math.max(1, thickness / 2);
		float dx = x1 - x0;
		float dy = y1 - y0;
		float len = (float) Math.sqrt(dx * dx + dy * dy);
		// At least one step avoids dividing by zero, so a zero-length line still stamps its single
		// point.
		int steps = Math.max(1, (int) Math.ceil(len));
		for (int i = 0; i <= steps; i++) {
			float t = (float) i / steps;
			int px = Math.round(x0 + dx * t);
			int py = Math.round(y0 + dy * t);
			g.fill(px - half, py - half, px + half + 1, py + half + 1, color);
		}
	}

	/** Snap mouse angle to 45° steps around ring center. Returns -1 if near center. */
	public static int snapCompassDegrees(double mouseX, double mouseY, float cx, float cy) {
		double dx = mouseX - cx;
		double dy = mouseY - cy;
		// Points within 2 px of the centre (squared distance under 4) return -1 instead of an
		// angle.
		if (dx * dx + dy * dy < 4.0) {
			return -1;
		}
		double deg = Math.toDegrees(Math.atan2(dx, -dy));
		if (deg < 0) {
			deg += 360.0;
		}
		// Rounds to the nearest 45-degree step and wraps 360 to 0: 350 degrees gives 7.78, rounded
		// to 8, then 360 % 360 = 0.
		return ((int) Math.round(deg / 45.0)) * 45 % 360;
	}

	public static String compassLabel(int degrees) {
		// floorMod maps negatives into range, so -45 becomes 315; any value not on a 45-degree
		// step falls to "NW".
		return switch (Math.floorMod(degrees, 360)) {
			case 0 -> "N";
			case 45 -> "NE";
			case 90 -> "E";
			case 135 -> "SE";
			case 180 -> "S";
			case 225 -> "SW";
			case 270 -> "W";
			default -> "NW";
		};
	}

	/**
	 * Compass 90 gives +radius on x and compass 180 gives +radius on y, which points down the
	 * screen.
	 */
	public static float polarX(float radius, float compassDeg) {
		double rad = Math.toRadians(compassDeg);
		return (float) (Math.sin(rad) * radius);
	}

	public static float polarY(float radius, float compassDeg) {
		double rad = Math.toRadians(compassDeg);
		return (float) (-Math.cos(rad) * radius);
	}

	/** Section header label with amber underline accent. */
	public static void drawSectionLabel(GuiGraphics g, Font font, Component text, int x, int y) {
		g.drawString(font, text, x, y, AMBER_DIM, false);
		int tw = font.width(text);
		// The underline is 1 px tall, one pixel below the text's line height, and as wide as the
		// text.
		g.fill(x, y + font.lineHeight + 1, x + tw, y + font.lineHeight + 2, AMBER_DIM);
	}

	/** Panel body drawn as a cut-corner frame. */
	public static void drawSectionBody(GuiGraphics g, int x, int y, int w, int h, int tick) {
		// A non-positive height draws nothing; otherwise it is a dark-filled hex frame.
		if (h <= 0) {
			return;
		}
		drawHexFrame(g, x, y, w, h, BRASS_DIM, 0xFF0A0E14);
	}

	/** Recessed content well. */
	public static void drawContentWell(GuiGraphics g, int x, int y, int w, int h) {
		g.fill(x, y, x + w, y + h, 0xFF0C1018);
		// The top edge is the lighter BRASS_DIM and the other three edges are BRASS_DEEP.
		g.fill(x, y, x + w, y + 1, BRASS_DIM);
		g.fill(x, y + h - 1, x + w, y + h, BRASS_DEEP);
		g.fill(x, y, x + 1, y + h, BRASS_DEEP);
		g.fill(x + w - 1, y, x + w, y + h, BRASS_DEEP);
	}

	/** Small badge showing a name inside a panel. */
	public static void drawPanelBadge(GuiGraphics g, Font font, Component name, int x, int y) {
		int tw = font.width(name);
		int pad = 6;
		// The badge is the text width plus 6 px padding on each side and the line height plus 4 px
		// tall.
		int bw = tw + pad * 2;
		int bh = font.lineHeight + 4;
		g.fill(x, y, x + bw, y + bh, BG_READOUT);
		g.fill(x, y, x + bw, y + 1, TEAL_DIM);
		g.fill(x, y + bh - 1, x + bw, y + bh, BRASS_DIM);
		g.drawString(font, name, x + pad, y + 2, TEAL, false);
	}

	/** Filled rectangle with cut corners and a one-pixel border. */
	public static void drawHexFrame(GuiGraphics g, int x, int y, int w, int h, int border, int fill) {
		// The corner cut is one eighth of the shorter side, capped at 10; 120x40 gives 5, and
		// anything under 8 px gives 0, a plain rectangle.
		int cut = Math.min(10, Math.min(w, h) / 8);
		// fill octagon core
		g.fill(x + cut, y, x + w - cut, y + h, fill);
		g.fill(x, y + cut, x + w, y + h - cut, fill);
		// border rim
		g.fill(x + cut, y, x + w - cut, y + 1, border);
		g.fill(x + cut, y + h - 1, x + w - cut, y + h, border);
		g.fill(x, y + cut, x + 1, y + h - cut, border);
		g.fill(x + w - 1, y + cut, x + w, y + h - cut, border);
		// Each corner is a one-pixel staircase; top-left runs from (x, y+cut) to (x+cut-1, y+1),
		// meeting the top edge that starts at x+cut.
		for (int i = 0; i < cut; i++) {
			// top corners
			g.fill(x + i, y + cut - i, x + i + 1, y + cut - i + 1, border);
			g.fill(x + w - i - 1, y + cut - i, x + w - i, y + cut - i + 1, border);
			// bottom corners
			g.fill(x + i, y + h - cut + i - 1, x + i + 1, y + h - cut + i, border);
			g.fill(x + w - i - 1, y + h - cut + i - 1, x + w - i, y + h - cut + i, border);
		}
	}

	/** Hologram control bay — hex frame + title rail + blinking pip + render zone divider. */
	public static void drawCircuitBay(GuiGraphics g, Font font, Component title, int x, int y, int w, int h, int tick) {
		// The frame goes first, then scanlines inside the rim, then the opaque title bar over the
		// scanlines.
		drawHexFrame(g, x, y, w, h, BRASS_DIM, 0xFF0A0E14);
		drawScanlines(g, x + 2, y + 2, w - 4, h - 4, tick);
		int titleH = 12;
		// title bar
		g.fill(x + 2, y + 2, x + w - 2, y + 2 + titleH, 0xFF121820);
		g.fill(x + 2, y + 2 + titleH - 1, x + w - 2, y + 2 + titleH, TEAL_DIM);
		String titleText = title.getString();
		// The title may use w minus 36 px, at least 24, which keeps it clear of the pip at x+w-18.
		int maxTitleW = Math.max(24, w - 36);
		// Each pass drops the old ellipsis and one more character, then adds a new ellipsis, so
		// the text shrinks by one real character per pass and never gets shorter than 3
		// characters.
		while (titleText.length() > 3 && font.width(titleText) > maxTitleW) {
			titleText = titleText.substring(0, titleText.length() - 2) + "…";
		}
		drawSectionLabel(g, font, Component.literal(titleText), x + 8, y + 4);
		// blinking teal pip
		int pipX = x + w - 18;
		g.fill(pipX, y + 5, pipX + 8, y + 13, 0xFF0C1018);
		// The pip is bright for 4 ticks, then dim for 4.
		int glow = ((tick & 7) < 4) ? TEAL : TEAL_DIM;
		g.fill(pipX + 2, y + 7, pipX + 6, y + 11, glow);
		// render zone divider
		g.fill(x + 6, y + 24 - 2, x + w - 6, y + 24 - 1, BRASS_DEEP);
	}

	/** First content row Y below the circuit title rail (scaled pixels already applied to {@code y}). */
	public static int bayContentY(int bayTop, float uiScale) {
		// Scale 1 gives bayTop+28 and scale 0.5 gives bayTop+14; each term is at least 1 px.
		return bayTop + Math.max(1, Math.round(24f * uiScale)) + Math.max(1, Math.round(4f * uiScale));
	}

	/** Segmented energy meter. */
	public static void drawEnergyMeter(GuiGraphics g, Font font, int x, int y, int w, int h, float ratio, int fillColor,
			Component label, String readout) {
		drawEnergyMeter(g, font, x, y, w, h, ratio, fillColor, label, readout, true);
	}

	public static void drawEnergyMeter(GuiGraphics g, Font font, int x, int y, int w, int h, float ratio, int fillColor,
			Component label, String readout, boolean labelsAbove) {
		ratio = Mth.clamp(ratio, 0f, 1f);
		// Above mode puts the caption over y and the bar fills the given rect; below mode puts the
		// caption at y and moves the bar under it, e.g. lineHeight 9 and h 20 give a bar height of
		// 9, never under 4.
		int captionY = labelsAbove ? y - (font.lineHeight + 1) : y;
		int barY = labelsAbove ? y : y + font.lineHeight + 2;
		int barH = labelsAbove ? h : Math.max(4, h - font.lineHeight - 2);
		// A null label or readout is just skipped.
		if (label != null) {
			g.drawString(font, label, x, captionY, MUTED, false);
		}
		if (readout != null) {
			g.drawString(font, readout, x + w - font.width(readout), captionY, TEXT, false);
		}
		g.fill(x, barY, x + w, barY + barH, 0xFF05080C);
		int fw = Math.round(w * ratio);
		if (fw > 0) {
			g.fill(x, barY, x + fw, barY + barH, fillColor);
			g.fill(x, barY, x + fw, barY + 1, 0x44FFFFFF);
		}
		// segment ticks every 10%
		for (int seg = 1; seg < 10; seg++) {
			// Tick positions use integer division, so w 95 places the first tick at x+9; the ticks
			// are drawn over the fill.
			int sx = x + w * seg / 10;
			g.fill(sx, barY, sx + 1, barY + barH, 0x33000000);
		}
		g.fill(x, barY, x + w, barY + 1, BRASS_DIM);
		g.fill(x, barY + barH - 1, x + w, barY + barH, BRASS_DEEP);
	}

	/** Hexagon outline rotated by {@code spinDeg}. */
	public static void drawHexRing(GuiGraphics g, float cx, float cy, float radius, float spinDeg, int color) {
		for (int i = 0; i < 6; i++) {
			// Six 60-degree edges; spinDeg 0 puts a vertex at north.
			float a0 = spinDeg + i * 60f;
			float a1 = spinDeg + (i + 1) * 60f;
			float x0 = cx + polarX(radius, a0);
			float y0 = cy + polarY(radius, a0);
			float x1 = cx + polarX(radius, a1);
			float y1 = cy + polarY(radius, a1);
			drawThickLine(g, x0, y0, x1, y1, 2, color);
		}
	}

	/** Teal data-rail list row background. */
	public static void drawListRow(GuiGraphics g, int x, int y, int w, int h, boolean selected, boolean hover) {
		// Selected wins over hover.
		int fill = selected ? 0xFF1A2838 : (hover ? 0xFF141C28 : 0xFF0C1018);
		int edge = selected ? TEAL : (hover ? BRASS_DIM : 0xFF2A3040);
		g.fill(x, y, x + w, y + h, edge);
		// The edge colour fills the whole row and the inset fill leaves a 1 px border; selected
		// rows also get a 2 px teal strip on the left.
		g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
		if (selected) {
			g.fill(x, y + 1, x + 2, y + h - 1, TEAL);
		}
	}

	/** Full-circle percent gauge (starts at north, clockwise). */
	public static void drawPercentRingGauge(GuiGraphics g, float cx, float cy, float radius, float ratio, int fillColor,
			int trackColor, float pulse) {
		ratio = Mth.clamp(ratio, 0f, 1f);
		// The band is 32% of the radius, at least 6 px; radius 30 gives an inner radius of 20.4.
		float thickness = Math.max(6f, radius * 0.32f);
		float inner = Math.max(2f, radius - thickness);
		float outer = radius;
		// Full track ring
		fillArcBand(g, cx, cy, inner, outer, 0f, 360f, trackColor);
		if (ratio > 0.001f) {
			float sweep = 360f * ratio;
			// Alpha runs from 40 at pulse 0 to 88 at pulse 1, over the fill colour's RGB.
			int glow = ((int) (40 + pulse * 48)) << 24 | (fillColor & 0x00FFFFFF);
			fillArcBand(g, cx, cy, inner, outer, 0f, sweep, glow);
			// The core band, 0.6 px inset on both edges, goes over the glow, so only the glow's
			// rims stay visible.
			fillArcBand(g, cx, cy, inner + 0.6f, outer - 0.6f, 0f, sweep, fillColor);
		}
		// The outlines are full rings drawn last, over the track and fill.
		strokeRing(g, cx, cy, outer, BRASS, 52, 2);
		strokeRing(g, cx, cy, inner, BRASS_DIM, 44, 1);
	}

	/** Gauge arc from a start angle over a sweep (compass degrees, 0° = north, clockwise). */
	public static void drawArcGauge(GuiGraphics g, float cx, float cy, float radius, float startDeg, float sweepDeg,
			float ratio, int fillColor, int trackColor, float pulse) {
		ratio = Mth.clamp(ratio, 0f, 1f);
		float thickness = Math.max(6f, radius * 0.32f);
		float inner = Math.max(2f, radius - thickness);
		float outer = radius;
		// endDeg is passed unwrapped, so a sweep of 359.5 or more counts as a full ring in
		// fillArcBand.
		float endDeg = startDeg + sweepDeg;
		drawArcSegment(g, cx, cy, inner, outer, startDeg, endDeg, trackColor);
		if (ratio > 0.001f) {
			float filled = sweepDeg * ratio;
			// Glow alpha runs from 40 to 80 here.
			int glow = ((int) (40 + pulse * 40)) << 24 | (fillColor & 0x00FFFFFF);
			drawArcSegment(g, cx, cy, inner, outer, startDeg, startDeg + filled, glow);
			drawArcSegment(g, cx, cy, inner + 0.6f, outer - 0.6f, startDeg, startDeg + filled, fillColor);
		}
		// These outlines are full circles even when the gauge covers only part of the ring.
		strokeRing(g, cx, cy, outer, BRASS, 48, 2);
		strokeRing(g, cx, cy, inner, BRASS_DIM, 40, 1);
	}

	/** Sweeping radar with grid and optional blip. */
	public static void drawRadar(GuiGraphics g, Font font, float cx, float cy, float radius, float sweepDeg, int tick,
			boolean activeSweep, float blipAngleDeg, float blipDist01, int blipColor, String label) {
		// The backdrop pads the radius by 2 px on each side, since the far edge of a fill is
		// exclusive.
		g.fill((int) (cx - radius - 2), (int) (cy - radius - 2), (int) (cx + radius + 3), (int) (cy + radius + 3),
				0xFF0A0E12);
		// Grid rings
		for (int ring = 1; ring <= 3; ring++) {
			// Grid rings sit at one third, two thirds and the full radius.
			float r = radius * ring / 3f;
			strokeRing(g, cx, cy, r, 0xFF1A2430, 24);
		}
		// Crosshair
		drawThickLine(g, cx - radius, cy, cx + radius, cy, 2, 0xFF1E2838);
		drawThickLine(g, cx, cy - radius, cx, cy + radius, 2, 0xFF1E2838);
		// Sweep trail line (semi-transparent teal) and needle
		if (activeSweep) {
			// The trail trails the sweep by 24 degrees at 88% of the radius; the needle is drawn
			// after it, so it lies on top.
			float trailDeg = sweepDeg - 24f;
			float tx = cx + polarX(radius * 0.88f, trailDeg);
			float ty = cy + polarY(radius * 0.88f, trailDeg);
			drawThickLine(g, cx, cy, tx, ty, 2, 0x442EC4B6);
			drawNeedle(g, cx, cy, radius * 0.92f, sweepDeg, TEAL);
		}
		// Blip
		if (blipDist01 > 0.01f) {
			float bx = cx + polarX(radius * blipDist01, blipAngleDeg);
			float by = cy + polarY(radius * blipDist01, blipAngleDeg);
			// The pulse runs from 0.2 to 1.0, so size is 2 to 4 and the square is 5 to 9 px wide,
			// with a 3x3 white core.
			float pulse = 0.6f + 0.4f * Mth.sin(tick * 0.25f);
			int size = (int) (2 + pulse * 2);
			g.fill((int) bx - size, (int) by - size, (int) bx + size + 1, (int) by + size + 1, blipColor);
			g.fill((int) bx - 1, (int) by - 1, (int) bx + 2, (int) by + 2, 0x88FFFFFF);
		}
		// Center dot
		g.fill((int) cx - 2, (int) cy - 2, (int) cx + 3, (int) cy + 3, AMBER);
		// The outline sits 1 px outside the radius, and the label is centred below it.
		strokeRing(g, cx, cy, radius + 1, BRASS_DIM, 40, 2);
		if (label != null && !label.isEmpty()) {
			int tw = font.width(label);
			g.drawString(font, label, (int) cx - tw / 2, (int) (cy + radius + 3), AMBER_DIM, false);
		}
	}

	private static void drawThickLine(GuiGraphics g, float x0, float y0, float x1, float y1, int thickness, int color) {
		// The same stamping as stampLine, so the thickness rounding is identical.
		stampLine(g, x0, y0, x1, y1, thickness, color);
	}

	/** Arc segment between compass angles (0° = north, clockwise). */
	public static void drawArcSegment(GuiGraphics g, float cx, float cy, float innerR, float outerR, float startDeg,
			float endDeg, int color) {
		// Same as fillArcBand, including the full-ring and thin-band rules.
		fillArcBand(g, cx, cy, innerR, outerR, startDeg, endDeg, color);
	}

	/** Recessed well for coordinate fields. */
	public static void drawCoordBezel(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
		int border = focused ? TEAL : BRASS_DIM;
		// The border is 1 px outside the rect, teal when focused; the top highlight is also
		// teal-tinted when focused.
		g.fill(x - 1, y - 1, x + w + 1, y + h + 1, border);
		g.fill(x, y, x + w, y + h, BG_READOUT);
		g.fill(x, y, x + w, y + 1, focused ? 0x332EC4B6 : 0x18FFFFFF);
	}

	/** Bresenham line. */
	static void drawLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
		// Integer Bresenham: err tracks how far the ideal line is from the last pixel, and each
		// step moves x, y or both until the endpoint is hit exactly.
		int dx = Math.abs(x1 - x0);
		int dy = Math.abs(y1 - y0);
		int sx = x0 < x1 ? 1 : -1;
		int sy = y0 < y1 ? 1 : -1;
		int err = dx - dy;
		int x = x0;
		int y = y0;
		while (true) {
			g.fill(x, y, x + 1, y + 1, color);
			if (x == x1 && y == y1) {
				break;
			}
			// For (0,0) to (3,1) this plots (0,0), (1,0), (2,1), (3,1).
			int e2 = err * 2;
			if (e2 > -dy) {
				err -= dy;
				x += sx;
			}
			if (e2 < dx) {
				err += dx;
				y += sy;
			}
		}
	}
}
