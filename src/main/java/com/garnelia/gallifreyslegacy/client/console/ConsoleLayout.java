/*
 * Fixed pixel dimensions for a 680x440 console canvas, plus static helpers that derive the
 * viewport height, readout panel heights and column widths from those dimensions. Each readout
 * height is a top pad, plus a fixed 17-pixel step per data row, plus a bottom pad.
 */
package com.garnelia.gallifreyslegacy.client.console;

public final class ConsoleLayout {

    public static final int CANVAS_W = 680;
    public static final int CANVAS_H = 440;

    public static final int HEADER_H = 44;
    public static final int FOOTER_H = 32;
    public static final int CONTENT_PAD = 12;
    public static final int RIGHT_COL_W = 156;
    public static final int GAP = 14;
    public static final int ROW = 28;
    public static final int GAUGE_H = 104;

    public static final int READOUT_FONT_H = 9;
    public static final int READOUT_LINE_GAP = 6;
    public static final int READOUT_TOP_PAD = 8;
    public static final int READOUT_BOTTOM_PAD = 10;
    public static final int READOUT_METER_BAND = 34;

    public static final int AUDIO_TAB_H = 22;
    public static final int AUDIO_TAB_GAP = 8;
    public static final int BAY_HEADER_H = 24;
    public static final int BAY_CONTENT_PAD = 6;

    public static final int SECTION_HEADER_H = 22;
    public static final int SECTION_GAP = 8;
    public static final int DIAL_MIN = 120;
    public static final int MEMORY_LIST_RATIO = 58;
    public static final int SYSTEMS_LEFT_RATIO = 36;
    public static final int AUDIO_CUE_RATIO = 32;

    private ConsoleLayout() {
    }

    /**
     * The area between the header and the footer: 440 - 44 - 32 = 364.
     */
    public static int viewportH() {
        return CANVAS_H - HEADER_H - FOOTER_H;
    }

    public static int readoutHeight(int dataRows) {
        // The step is fixed at 17 rather than computed from the font and line-gap constants; for
        // example, readoutHeight(3) = 8 + 3*17 + 10 = 69.
        int rowStep = 17;
        return READOUT_TOP_PAD + dataRows * rowStep + READOUT_BOTTOM_PAD;
    }

    public static int flightReadoutHeight() {
        return readoutHeight(3);
    }

    public static int standardReadoutHeight() {
        return readoutHeight(2);
    }

    public static int scannerReadoutHeight() {
        return readoutHeight(3);
    }

    public static int destinationReadoutHeight() {
        // Two rows plus the meter band: 8 + 34 + 10 + 34 = 86.
        return readoutHeight(2) + READOUT_METER_BAND;
    }

    public static int soundsReadoutHeight() {
        return 0;
    }

    /**
     * What remains after the right column and one gap, e.g. 656 - 156 - 14 = 486; this goes
     * negative when contentWidth is below 170.
     */
    public static int leftColW(int contentWidth) {
        return contentWidth - RIGHT_COL_W - GAP;
    }

    public static int splitLeft(int contentWidth, int ratioPercent) {
        // Integer division truncates, e.g. 656 * 36 / 100 = 236.
        return contentWidth * ratioPercent / 100;
    }

    public static int splitRight(int contentWidth, int ratioPercent) {
        // Takes the left share and one gap from the width, e.g. 656 - 236 - 14 = 406.
        return contentWidth - splitLeft(contentWidth, ratioPercent) - GAP;
    }
}
