/*
 * Draws the TARDIS console monitor as a scaled panel centred in the window, and turns button
 * presses into console actions. Each server payload arrives through apply, which rebuilds the
 * widgets only when the panel or widget state changed or a section was requested, and carries
 * typed text across the rebuild. rebuildConsole works out the scale and panel rectangle. The
 * active panel's init method then places widgets along a stack of collapsible sections, recording
 * each widget's unscrolled Y so content scrolling can move widgets without another rebuild. render
 * draws in a fixed order inside a scissor: backgrounds, scrolled widgets, the pinned readout, then
 * the footer. send either handles navigation locally and rebuilds, or forwards the action to the
 * server as a ConsoleActionPayload.
 */
package com.garnelia.gallifreyslegacy.client.console;

import com.garnelia.gallifreyslegacy.api.audio.TardisAudioApi;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioCue;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;
import com.garnelia.gallifreyslegacy.api.flight.FlightPhase;
import com.garnelia.gallifreyslegacy.api.power.PowerState;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.client.TardisClientScan;
import com.garnelia.gallifreyslegacy.client.console.ConsoleSectionLayout.Block;
import com.garnelia.gallifreyslegacy.client.console.ConsoleSectionLayout.StackResult;
import com.garnelia.gallifreyslegacy.client.sound.TardisAudioPreview;
import com.garnelia.gallifreyslegacy.console.ConsoleLocateSupport;
import com.garnelia.gallifreyslegacy.console.ConsolePanel;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlSounds;
import com.garnelia.gallifreyslegacy.console.physical.Type40ConsoleLayout;
import com.garnelia.gallifreyslegacy.content.FlightAudio;
import com.garnelia.gallifreyslegacy.content.TardisAudioMatrix;
import com.garnelia.gallifreyslegacy.model.TardisRotation;
import com.garnelia.gallifreyslegacy.network.console.ConsoleActionPayload;
import com.garnelia.gallifreyslegacy.network.console.ConsoleOpenPayload;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * TARDIS console monitor screen built from vanilla widgets.
 */
public class TardisConsoleScreen extends Screen {
    /**
     * Design-space size of the panel. Sizes passed to s() are in these units and grow or shrink
     * with uiScale.
     */
    private static final int DESIGN_W = 680;
    private static final int DESIGN_H = 440;
    private static final int DESIGN_CONTENT_TOP = 44;
    /**
     * recomputeLayout fits the design panel into 88% of the window width and 85% of its height. It
     * takes the smaller of the two scale factors so that neither dimension overflows its target.
     */
    private static final float TARGET_WIDTH_RATIO = 0.88f;
    private static final float TARGET_HEIGHT_RATIO = 0.85f;
    /**
     * Bounds for uiScale. On a very small window the clamp can leave the panel larger than the
     * 88%/85% target; panelLeft and panelTop then clamp to 0 rather than going negative.
     */
    private static final float MIN_SCALE = 0.45f;
    private static final float MAX_SCALE = 2.25f;

    /**
     * Latest server payload. apply replaces it; render and the `() -> data` suppliers given to the
     * instrument widgets read it.
     */
    private ConsoleOpenPayload data;
    private EditBox waypointNameBox;
    @Nullable
    private CoordinateProgrammerWidget coordinateProgrammer;
    private EditBox locateFilterBox;
    /**
     * Index into data.waypoints() chosen in the list, or -1 for none. It lives only on the client;
     * the readout checks it against the list size before using it.
     */
    private int selectedWaypoint = -1;
    /**
     * Zero-based page of the chameleon exterior grid. The chameleon_page action moves it with
     * wraparound.
     */
    private int chameleonPage;
    /**
     * Unscrolled Y of the locate page-navigation row. Each rebuild resets it to 0 and initScanner
     * sets it; renderScanner draws the page label only while it is positive.
     */
    private int locateNavBaseY;
    /**
     * Selected sound tab, in initSounds tab order: 0 doors, 1 flight, 2 ambient, 3 controls, 4
     * volumes. Page 4 swaps the cue library for volume meters.
     */
    private int audioPage;
    /**
     * Id of the cue whose variants fill the library list. When empty, resolveFocusCue falls back
     * to the first cue of the category; initAudioLibrary then stores the resolved id back here.
     */
    private String audioFocusSlot = "";
    /** Open folder in the cue list (flight group, console control or sequences). */
    private String audioOpenControl = "";
    /**
     * Row offsets into the variant list and the cue list. Scroll actions change them freely;
     * initAudioLibrary clamps them to the current list lengths on the next rebuild.
     */
    private int audioFolderScroll;
    private int audioCueScroll;
    /**
     * First waypoint row shown. It is clamped against the waypoint count in initWaypoints.
     */
    private int waypointScroll;
    /**
     * Screen rectangles of the two audio lists, kept for hit tests in mouseScrolled. The Base pair
     * holds what initAudioLibrary computed, and finalizeWidgetLayout copies it into
     * folderListTop/Bottom.
     */
    private int folderListTop;
    private int folderListBottom;
    private int folderListBaseTop;
    private int folderListBaseBottom;
    private int folderListLeft;
    private int folderListRight;
    private int cueListTop;
    private int cueListBottom;
    private int cueListLeft;
    private int cueListRight;
    /**
     * Waypoint list bounds in unscrolled coordinates. mouseScrolled maps the top and bottom
     * through scrollY before testing the mouse.
     */
    private int waypointListLeft;
    private int waypointListTop;
    private int waypointListRight;
    private int waypointListBottom;
    /**
     * Locate list bounds in unscrolled coordinates. The bottom covers at least one row even when
     * the list is empty, so the wheel can still flip pages there.
     */
    private int locateListLeft;
    private int locateListTop;
    private int locateListRight;
    private int locateListBottom;
    /**
     * Locate row offset and its upper bound. initScanner clamps the offset against the bound, and
     * mouseScrolled keeps it inside while stepping.
     */
    private int locateRowScroll;
    private int locateListMaxScroll;
    /**
     * Chameleon grid area in unscrolled coordinates. mouseScrolled uses it to turn wheel movement
     * into page flips, and its width to recompute the cards per page.
     */
    private int chameleonBayLeft;
    private int chameleonBayTop;
    private int chameleonBayRight;
    private int chameleonBayBottom;
    /**
     * Rows shown in the audio variant list. Defaults to 12 until initAudioLibrary derives it from
     * the bay height, with a floor of 4.
     */
    private int folderVisibleRows = 12;
    @Nullable
    private MonitorButton audioPreviewButton;
    @Nullable
    private MonitorButton doneButton;

    /**
     * Panel-specific widgets created by the init methods. rebuildConsole nulls them first, so only
     * the active panel's fields are non-null.
     */
    @Nullable
    private CompassRoseWidget compassRose;
    @Nullable
    private ThrottleDialWidget throttleDial;
    @Nullable
    private FlightInstrumentsWidget flightInstruments;
    @Nullable
    private PowerInstrumentsWidget powerInstruments;
    @Nullable
    private ScannerRadarWidget scannerRadar;
    /**
     * Exterior preview cards of the current chameleon page. renderSystems draws them in 3D, since
     * they are not widgets.
     */
    private final ArrayList<ChameleonPreviewSlot> chameleonPreviews = new ArrayList<>();
    /**
     * Unscrolled Y of every widget registered through trackContent, keyed by instance identity.
     * applyContentScrollPositions derives each live Y from it, and recomputeContentScrollBounds
     * takes the content bottom from it.
     */
    private final IdentityHashMap<AbstractWidget, Integer> contentBaseY = new IdentityHashMap<>();
    /**
     * Section owning each tracked widget. A widget whose section is collapsed is made invisible
     * even when it lies inside the viewport.
     */
    private final IdentityHashMap<AbstractWidget, ConsoleSection> widgetSections = new IdentityHashMap<>();
    /**
     * Expanded/collapsed override per section key. rebuildConsole never clears it, so a choice
     * lasts for the life of the screen, across panel switches; missing keys fall back to the
     * section default.
     */
    private final HashMap<String, Boolean> sectionOpen = new HashMap<>();
    /**
     * Content scroll offset in pixels, kept between 0 and contentScrollMax.
     */
    private int contentScrollY;
    private int contentScrollMax;
    /**
     * Unscrolled Y where the scrolled area begins, which is the circuit bay top. Anything above it
     * is pinned: it neither moves nor gets clipped by the scrolled-content rules.
     */
    private int scrollOriginY;

    /**
     * Section order per panel, top to bottom. layoutStack stacks the sections in this order, and
     * initWaypoints relies on WAYPOINT_SECTIONS putting the list before the editor.
     */
    private static final ConsoleSection[] FLIGHT_SECTIONS = {
        ConsoleSection.FLIGHT_INSTRUMENTS, ConsoleSection.FLIGHT_THROTTLE, ConsoleSection.FLIGHT_CONTROLS
    };
    private static final ConsoleSection[] DEST_SECTIONS = {ConsoleSection.DEST_PROGRAMMER, ConsoleSection.DEST_HEADING};
    private static final ConsoleSection[] POWER_SECTIONS = {ConsoleSection.POWER_GAUGES, ConsoleSection.POWER_ACTIONS};
    private static final ConsoleSection[] SCANNER_SECTIONS = {ConsoleSection.SCANNER_LOCATE, ConsoleSection.SCANNER_RADAR};
    private static final ConsoleSection[] WAYPOINT_SECTIONS = {ConsoleSection.WAYPOINT_LIST, ConsoleSection.WAYPOINT_EDITOR};
    private static final ConsoleSection[] SYSTEMS_SECTIONS = {ConsoleSection.SYSTEMS_CONTROLS, ConsoleSection.SYSTEMS_CONSOLE, ConsoleSection.SYSTEMS_CHAMELEON};
    private static final ConsoleSection[] AUDIO_SECTIONS = {ConsoleSection.AUDIO_CUES, ConsoleSection.AUDIO_LIBRARY};

    /**
     * Placement of one 3D exterior preview card. baseY is the unscrolled top; y is the current
     * top, rewritten by applyContentScrollPositions. renderSystems draws at x and y with size w by
     * h.
     */
    private static final class ChameleonPreviewSlot {
        final int x;
        final int baseY;
        int y;
        final int w;
        final int h;
        final String exteriorId;

        ChameleonPreviewSlot(int x, int baseY, int w, int h, String exteriorId) {
            this.x = x;
            this.baseY = baseY;
            this.y = baseY;
            this.w = w;
            this.h = h;
            this.exteriorId = exteriorId;
        }
    }

    /**
     * Design-to-screen factor set by recomputeLayout and applied by s().
     */
    private float uiScale = 1f;
    /**
     * Panel rectangle on screen, centred in the window by recomputeLayout.
     */
    private int panelLeft;
    private int panelTop;
    private int panelW;
    private int panelH;
    /**
     * Scaled height of the title strip above the content. viewportTop and viewportBottom bound the
     * scissored content area, with the footer lying below viewportBottom.
     */
    private int contentTop;
    private int viewportTop;
    private int viewportBottom;
    /**
     * Integer.MIN_VALUE sentinels. They make the first rebuild count as a panel change and as a
     * locate page change, which resets the matching scroll offsets.
     */
    private int lastPanelOrdinal = Integer.MIN_VALUE;
    private int lastLocatePage = Integer.MIN_VALUE;
    /**
     * Window size the widgets were last laid out for. A value of -1 forces ensureLayoutFresh to
     * rebuild.
     */
    private int layoutWidth = -1;
    private int layoutHeight = -1;

    /**
     * Only stores the payload; widgets are built later, when the screen framework calls init.
     */
    public TardisConsoleScreen(ConsoleOpenPayload data) {
        super(Component.translatable("gallifreys_legacy.console.gui.title"));
        this.data = data;
    }

    public java.util.UUID tardisId() {
        return data.tardisId();
    }

    /**
     * Decides whether a new payload needs a rebuild. It rebuilds on a panel change, on a change
     * reported by sameWidgetState, or when the payload asks for a section to open. Typed values
     * are captured before the rebuild and restored after it.
     */
    public void apply(ConsoleOpenPayload payload) {
        ConsoleOpenPayload previous = this.data;
        boolean panelChanged = previous == null || payload.panel() != previous.panel();
        boolean destinationChanged = previous != null && destinationChanged(previous, payload);
        // A null previous payload is treated as a change, so the first apply always rebuilds.
        boolean widgetChange = panelChanged || previous == null || !payload.sameWidgetState(previous);
        // A non-empty openSection forces a rebuild even when nothing else changed, so
        // rebuildConsole can open the requested section.
        boolean focus = payload.openSection() != null && !payload.openSection().isEmpty();
        this.data = payload;
        // Returning here still installs the new payload. Text drawn by render and the `() -> data`
        // suppliers held by the instruments see it without the widgets being rebuilt.
        if (!widgetChange && !focus) {
            return;
        }
        // Capture must happen before rebuildConsole, which replaces the edit boxes and the
        // coordinate programmer with fresh ones filled from the payload.
        UiPreserve preserve = captureUiState();
        rebuildConsole();
        restoreUiState(preserve, panelChanged, destinationChanged);
    }

    /**
     * Compares the dimension string and the three block coordinates only; facing and diagonal
     * changes do not count as a destination change.
     */
    private static boolean destinationChanged(ConsoleOpenPayload before, ConsoleOpenPayload after) {
        return !before.destDim().equals(after.destDim())
            || before.destX() != after.destX()
            || before.destY() != after.destY()
            || before.destZ() != after.destZ();
    }

    /**
     * Text to carry across a rebuild. A null field means there is nothing to restore for that box.
     */
    private static final class UiPreserve {
        @Nullable
        String waypointName;
        @Nullable
        String locateFilter;
        @Nullable
        String coordX;
        @Nullable
        String coordY;
        @Nullable
        String coordZ;
    }

    /**
     * Box text is kept only while the box has focus, so an unfocused filter box simply takes the
     * server's value. Coordinate fields are kept whenever the programmer exists, which is only on
     * the destination panel.
     */
    private UiPreserve captureUiState() {
        UiPreserve p = new UiPreserve();
        if (waypointNameBox != null && waypointNameBox.isFocused()) {
            p.waypointName = waypointNameBox.getValue();
        }
        if (locateFilterBox != null && locateFilterBox.isFocused()) {
            p.locateFilter = locateFilterBox.getValue();
        }
        if (coordinateProgrammer != null) {
            p.coordX = coordinateProgrammer.valueX();
            p.coordY = coordinateProgrammer.valueY();
            p.coordZ = coordinateProgrammer.valueZ();
        }
        return p;
    }

    /**
     * A panel change discards everything, since the restored boxes may not exist. A destination
     * change keeps the new coordinates from the payload. Example: the user types X=100, then a
     * payload with the same destination but another throttle arrives; the rebuild shows the
     * payload X, and this puts 100 back.
     */
    private void restoreUiState(UiPreserve preserve, boolean panelChanged, boolean destinationChanged) {
        if (panelChanged) {
            return;
        }
        if (preserve.waypointName != null && waypointNameBox != null) {
            waypointNameBox.setValue(preserve.waypointName);
        }
        // Setting the filter text fires the box's responder. That sends locate_filter when the
        // text differs from the payload's filter.
        if (preserve.locateFilter != null && locateFilterBox != null) {
            locateFilterBox.setValue(preserve.locateFilter);
        }
        if (!destinationChanged && coordinateProgrammer != null) {
            if (preserve.coordX != null || preserve.coordY != null || preserve.coordZ != null) {
                coordinateProgrammer.setValues(
                    preserve.coordX != null ? preserve.coordX : coordinateProgrammer.valueX(),
                    preserve.coordY != null ? preserve.coordY : coordinateProgrammer.valueY(),
                    preserve.coordZ != null ? preserve.coordZ : coordinateProgrammer.valueZ());
            }
        }
    }

    /**
     * Records the size before building, so the ensureLayoutFresh call at the top of render does
     * not rebuild a second time.
     */
    @Override
    protected void init() {
        layoutWidth = width;
        layoutHeight = height;
        rebuildConsole();
    }

    /**
     * Clearing layoutWidth forces ensureLayoutFresh to rebuild against the new size, whatever
     * super.resize did.
     */
    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        super.resize(minecraft, width, height);
        layoutWidth = -1;
        ensureLayoutFresh();
    }

    /** Keep panel centered when window size changes (fullscreen, GUI scale). */
    private void ensureLayoutFresh() {
        if (width != layoutWidth || height != layoutHeight) {
            layoutWidth = width;
            layoutHeight = height;
            rebuildConsole();
        }
    }

    /**
     * Example: a 1000x600 window gives targets of 880 and 510. The factors are 880/680≈1.294 and
     * 510/440≈1.159, so uiScale≈1.159. That yields a 788x510 panel at left 106 and top 45,
     * viewportTop 45+51=96, and viewportBottom 45+510-37=518, which keeps a 32-design-pixel footer
     * below the viewport.
     */
    private void recomputeLayout() {
        float targetW = Math.max(1f, width * TARGET_WIDTH_RATIO);
        float targetH = Math.max(1f, height * TARGET_HEIGHT_RATIO);
        float scale = Math.min(targetW / DESIGN_W, targetH / DESIGN_H);
        this.uiScale = Mth.clamp(scale, MIN_SCALE, MAX_SCALE);
        this.panelW = Math.max(1, Math.round(DESIGN_W * this.uiScale));
        this.panelH = Math.max(1, Math.round(DESIGN_H * this.uiScale));
        this.contentTop = Math.max(1, Math.round(DESIGN_CONTENT_TOP * this.uiScale));
        this.panelLeft = Math.max(0, (this.width - this.panelW) / 2);
        this.panelTop = Math.max(0, (this.height - this.panelH) / 2);
        this.viewportTop = this.panelTop + this.contentTop;
        this.viewportBottom = this.panelTop + this.panelH - Math.max(1, Math.round(32f * this.uiScale));
    }

    /**
     * The right column is 156 design px wide and flush with the content's right edge. leftColW
     * gives what remains after that column and a 14 px gutter; the flight readout uses it to place
     * the handbrake notice.
     */
    private int rightColX(int cx, int cw) {
        return cx + cw - s(156);
    }

    private int leftColW(int cx, int cw) {
        return cw - s(156) - s(14);
    }

    /**
     * The content area is inset 12 design px from each side of the panel, matching the pad used in
     * render.
     */
    private int contentLeft(int panelLeft) {
        return panelLeft + s(12);
    }

    private int contentWidth() {
        return panelW - s(24);
    }

    private int availableViewportHeight(int contentStartY) {
        return Math.max(s(40), viewportBottom - contentStartY - s(6));
    }

    /**
     * Left part of the 656-design-px content width for the given percentage, as computed by
     * ConsoleLayout.splitLeft. Callers pass the result through s().
     */
    private int designSplitLeft(int ratioPercent) {
        return ConsoleLayout.splitLeft(656, ratioPercent);
    }

    /**
     * Leaves 30 design px below a circuit bay's top before its content starts. initSounds and
     * renderSounds both use it, so the volume buttons line up with the meters drawn there.
     */
    private int bayContentY(int bayTop) {
        return bayTop + s(30);
    }

    /** Design-space readout height for the active panel ({@link ConsoleLayout}). */
    private int readoutDesignHeight() {
        return switch (data.panelEnum()) {
            case FLIGHT -> ConsoleLayout.flightReadoutHeight();
            case DESTINATION -> ConsoleLayout.destinationReadoutHeight();
            case SCANNER -> ConsoleLayout.scannerReadoutHeight();
            case SOUNDS -> ConsoleLayout.soundsReadoutHeight();
            case POWER -> data.brownout() || data.limp()
                ? ConsoleLayout.readoutHeight(3)
                : ConsoleLayout.standardReadoutHeight();
            default -> ConsoleLayout.standardReadoutHeight();
        };
    }

    /**
     * Number of text rows renderPanelReadout draws for each panel. Power adds a third row for the
     * brownout/limp notice, and systems adds a second for the true shell when the chameleon is
     * engaged.
     */
    private int readoutDataRows() {
        return switch (data.panelEnum()) {
            case FLIGHT -> 3;
            case DESTINATION -> 2;
            case SCANNER -> 3;
            case POWER -> data.brownout() || data.limp() ? 3 : 2;
            case SYSTEMS -> data.chameleonEngaged() ? 2 : 1;
            default -> 2;
        };
    }

    private int readoutRowStepPx() {
        return font.lineHeight + s(6);
    }

    /**
     * Readout height in pixels: top padding, bottom padding and one step per row, plus a 34 px
     * meter band on the destination panel. Example at uiScale 1 with a 9-pixel font line:
     * destination gives 8+10+2×15+34=82, then the larger of that and
     * s(destinationReadoutHeight()). Sounds has no readout, so it returns 0.
     */
    private int readoutHeightPx() {
        if (data.panelEnum() == ConsolePanel.SOUNDS) {
            return 0;
        }
        int rows = readoutDataRows();
        int h = s(8) + s(10) + rows * readoutRowStepPx();
        if (data.panelEnum() == ConsolePanel.DESTINATION) {
            h += s(34);
        }
        int designFallback = readoutDesignHeight();
        return Math.max(h, designFallback <= 0 ? 0 : s(designFallback));
    }

    /**
     * Unscrolled Y where the section stack starts. Sounds and scanner reserve an extra 8+22+8
     * design px below the readout for a pinned 22-px row (the sound tabs, or the locate program
     * button); other panels leave a 16 px gap. Example at scale 1: top 20, contentTop 44, readout
     * 82 gives 162 for destination.
     */
    private int circuitBayTop(int top) {
        int readoutBottom = top + contentTop + readoutHeightPx();
        if (data.panelEnum() == ConsolePanel.SOUNDS) {
            return readoutBottom + s(8) + s(22) + s(8);
        }
        if (data.panelEnum() == ConsolePanel.SCANNER) {
            return readoutBottom + s(8) + s(22) + s(8);
        }
        return readoutBottom + s(16);
    }

    /** Viewport-space Y (absolute) for labels/text inside scrolled sections. */
    private int scrollY(int absoluteY) {
        if (absoluteY < scrollOriginY) {
            return absoluteY;
        }
        return absoluteY - contentScrollY;
    }

    /**
     * The content bottom is the lowest of the widget bottoms, the preview card bottoms and the
     * stack bottom. The stack counts because collapsed sections still have headers. Example:
     * bottom 700 and viewportBottom 518 at uiScale≈1.159 (s(16)=19) give a maximum of
     * 700-518+19=201; the current offset is then clamped into it.
     */
    private void recomputeContentScrollBounds() {
        scrollOriginY = circuitBayTop(panelTop);
        int bottom = scrollOriginY;
        for (var e : contentBaseY.entrySet()) {
            AbstractWidget w = e.getKey();
            bottom = Math.max(bottom, e.getValue() + w.getHeight());
        }
        for (ChameleonPreviewSlot slot : chameleonPreviews) {
            bottom = Math.max(bottom, slot.baseY + slot.h);
        }
        StackResult stack = layoutStack(circuitBayTop(panelTop));
        bottom = Math.max(bottom, stack.contentBottom());
        contentScrollMax = Math.max(0, bottom - viewportBottom + s(16));
        contentScrollY = Mth.clamp(contentScrollY, 0, contentScrollMax);
    }

    /**
     * Moves each tracked widget to its base minus the scroll offset, leaving pinned ones in place.
     * A widget is shown only when its section is open and it overlaps the viewport, which also
     * keeps hidden widgets from receiving clicks.
     */
    private void applyContentScrollPositions() {
        for (var e : contentBaseY.entrySet()) {
            AbstractWidget w = e.getKey();
            int base = e.getValue();
            w.setY(base < scrollOriginY ? base : base - contentScrollY);
            ConsoleSection sec = widgetSections.get(w);
            boolean sectionOk = sec == null || isSectionOpen(sec);
            w.visible = sectionOk && intersectsViewport(w);
        }
        for (ChameleonPreviewSlot slot : chameleonPreviews) {
            slot.y = slot.baseY < scrollOriginY ? slot.baseY : slot.baseY - contentScrollY;
        }
    }

    /**
     * Same row step as readoutRowStepPx, measured from 8 px below the readout top; row 0 is the
     * first text line.
     */
    private int readoutLineY(int ry, int row) {
        return ry + s(8) + row * (font.lineHeight + s(6));
    }

    /**
     * Puts the destination cost meter 34 px above the readout bottom, but never over the text
     * rows. Example at scale 1 with ry 100, height 82 and 2 rows: the text ends at 100+8+30+4=142
     * and the band top is 148, so the meter starts at 148.
     */
    private int readoutMeterBandY(int ry, int readoutH) {
        int textBottom = ry + s(8) + readoutDataRows() * readoutRowStepPx() + s(4);
        int bandTop = ry + readoutH - s(34);
        return Math.max(bandTop, textBottom);
    }

    /**
     * Clips readout text to the readout box. GuiGraphics keeps a scissor stack, so endReadoutText
     * pops back to the outer viewport scissor rather than turning clipping off.
     */
    private void beginReadoutText(GuiGraphics g, int cx, int cw, int ry, int readoutH) {
        g.enableScissor(cx + s(2), ry, cx + cw - s(2), ry + readoutH);
    }

    private void endReadoutText(GuiGraphics g) {
        g.disableScissor();
    }

    /**
     * Scales a design length to pixels, never returning less than 1. Example at uiScale 0.45:
     * s(10)=round(4.5)=5, and s(1)=round(0.45)=0, which is raised to 1.
     */
    private int s(int designPx) {
        return Math.max(1, Math.round(designPx * uiScale));
    }

    private int contentY(int baseY) {
        return baseY;
    }

    /**
     * Scrolled widgets are clipped at scrollOriginY so they vanish under the readout. Pinned
     * widgets, and widgets with no recorded base, are tested against viewportTop instead.
     */
    private boolean intersectsViewport(AbstractWidget w) {
        int y = w.getY();
        Integer base = contentBaseY.get(w);
        int top = base != null && base >= scrollOriginY ? scrollOriginY : viewportTop;
        return (y + w.getHeight()) > top && y < viewportBottom;
    }

    /**
     * Edges are inclusive on all four sides.
     */
    private static boolean inRect(double mx, double my, int left, int top, int right, int bottom) {
        return mx >= left && mx <= right && my >= top && my <= bottom;
    }

    /**
     * Builds the whole widget tree from scratch for the current payload and window. It clears
     * widgets and bookkeeping, recomputes the layout, applies panel-change and openSection resets,
     * adds the footer, lets the panel's init method place its sections, then finalizes scroll
     * placement. Every local navigation action ends by calling it.
     */
    private void rebuildConsole() {
        this.clearWidgets();
        this.chameleonPreviews.clear();
        this.contentBaseY.clear();
        this.widgetSections.clear();
        this.doneButton = null;
        this.compassRose = null;
        this.throttleDial = null;
        this.flightInstruments = null;
        this.powerInstruments = null;
        this.scannerRadar = null;
        this.coordinateProgrammer = null;
        this.locateFilterBox = null;
        this.locateNavBaseY = 0;
        this.recomputeLayout();
        int left = this.panelLeft;
        int top = this.panelTop;
        int panelOrd = data.panel();
        // Scroll offsets belong to one panel, so switching panels returns every list and the
        // content to the top.
        if (panelOrd != lastPanelOrdinal) {
            waypointScroll = 0;
            locateRowScroll = 0;
            audioCueScroll = 0;
            audioFolderScroll = 0;
            contentScrollY = 0;
            lastPanelOrdinal = panelOrd;
            // On entering the scanner, the locate section is forced open and the radar closed,
            // overriding any earlier toggle.
            if (data.panelEnum() == ConsolePanel.SCANNER) {
                sectionOpen.put(ConsoleSection.SCANNER_RADAR.key(), false);
                sectionOpen.put(ConsoleSection.SCANNER_LOCATE.key(), true);
            }
        }
        // This check runs on every rebuild while the payload still carries this openSection. Until
        // the server sends a payload without it, each rebuild reopens both systems sections and
        // jumps back to the top.
        if ("systems.chameleon".equals(data.openSection())) {
            sectionOpen.put(ConsoleSection.SYSTEMS_CONTROLS.key(), true);
            sectionOpen.put(ConsoleSection.SYSTEMS_CHAMELEON.key(), true);
            contentScrollY = 0;
        }
        // A new locate page from the server shows its first rows.
        if (data.locatePage() != lastLocatePage) {
            locateRowScroll = 0;
            lastLocatePage = data.locatePage();
        }
        // Done stays in the fixed footer (outside scissor + scroll offset).
        doneButton = addFooterBtn(left + panelW - s(58), top + panelH - s(32) + s(4), s(48), s(18),
            CommonComponents.GUI_DONE, "close", "", MonitorButton.Kind.NORMAL);

        // Each panel method adds tracked widgets and fills the fields that render and
        // mouseScrolled read later; the switch must follow the panel switches in sectionsForPanel
        // and render.
        switch (data.panelEnum()) {
            case FLIGHT -> initFlight(left, top);
            case DESTINATION -> initDestination(left, top);
            case SCANNER -> initScanner(left, top);
            case SOUNDS -> initSounds(left, top);
            case POWER -> initPower(left, top);
            case SYSTEMS -> initSystems(left, top);
            case WAYPOINTS -> initWaypoints(left, top);
        }
        finalizeWidgetLayout();
    }

    /** After init: recompute scroll extents and place widgets in the scroll viewport. */
    private void finalizeWidgetLayout() {
        recomputeContentScrollBounds();
        applyContentScrollPositions();
        // The folder list rectangle returns to the base values from initAudioLibrary, so later hit
        // tests use the unscrolled rectangle.
        folderListTop = folderListBaseTop;
        folderListBottom = folderListBaseBottom;
        if (doneButton != null) {
            doneButton.visible = true;
        }
    }

    /**
     * Lays out the flight panel's instruments, throttle dial and sequence/handbrake/locking
     * indicators in the order of FLIGHT_SECTIONS.
     */
    private void initFlight(int left, int top) {
        int cx = contentLeft(left);
        int cw = contentWidth();
        int areaTop = circuitBayTop(top);
        StackResult stack = layoutStack(areaTop);
        for (Block block : stack.blocks()) {
            addSectionHeader(cx + s(2), block.headerY(), cw - s(4), sectionTitle(block.section()), block.section());
            // A block whose body height is zero or less gets only its header button, with nothing
            // added under it.
            if (block.bodyHeight() <= 0) {
                continue;
            }
            int pad = s(6);
            switch (block.section()) {
                case FLIGHT_INSTRUMENTS -> {
                    int bodyY = block.bodyY() + pad;
                    int bodyH = block.bodyHeight() - pad * 2;
                    flightInstruments = new FlightInstrumentsWidget(
                        cx + pad, bodyY, cw - pad * 2 - s(4), bodyH, () -> data);
                    trackContent(flightInstruments, bodyY, ConsoleSection.FLIGHT_INSTRUMENTS);
                    addRenderableWidget(flightInstruments);
                }
                case FLIGHT_THROTTLE -> {
                    // The dial is square and capped at 120 design px, and it shrinks to fit the
                    // content width and the body height. Example at scale 1 with cw 656 and a
                    // 150-px body: min(120, min(632, 140)) gives 120, centred in the body.
                    int dial = Math.min(s(120), Math.min(cw - s(24), block.bodyHeight() - s(10)));
                    int dx = cx + (cw - dial) / 2;
                    int dy = block.bodyY() + (block.bodyHeight() - dial) / 2;
                    // The callback does nothing and the dial is inactive, so it only shows
                    // data.throttle() as of this rebuild.
                    throttleDial = new ThrottleDialWidget(dx, dy, dial, data.throttle(), val -> {
                    });
                    throttleDial.active = false;
                    trackContent(throttleDial, dy, ConsoleSection.FLIGHT_THROTTLE);
                    addRenderableWidget(throttleDial);
                }
                case FLIGHT_CONTROLS -> {
                    int y = block.bodyY() + s(4);
                    int lcw = cw - s(12);
                    String seq = data.sequenceId();
                    // A null, blank or "NONE" sequence id counts as idle.
                    String label = seq == null || seq.isBlank() || "NONE".equals(seq)
                        ? ""
                        : seq;
                    // All three flight controls are inactive ghost buttons that report state. The
                    // sequence line shows the step as 1-based, with a total of at least 1, and
                    // names the next control through sequenceControlName.
                    addBtn(cx + s(4), y, lcw - s(8), s(24),
                        label.isEmpty()
                            ? Component.translatable("gallifreys_legacy.console.gui.sequence.idle")
                            : Component.translatable(
                            "gallifreys_legacy.console.gui.sequence.progress",
                            data.sequenceStep() + 1,
                            Math.max(1, data.sequenceTotal()),
                            sequenceControlName(data.nextControl())),
                        "takeoff", "", MonitorButton.Kind.GHOST, ConsoleSection.FLIGHT_CONTROLS).active = false;
                    y += s(30);
                    addBtn(cx + s(4), y, lcw - s(8), s(22),
                        Component.translatable(data.handbrakeEngaged()
                            ? "gallifreys_legacy.console.control.handbrake.on"
                            : "gallifreys_legacy.console.control.handbrake.off"),
                        "land", "", MonitorButton.Kind.GHOST, ConsoleSection.FLIGHT_CONTROLS).active = false;
                    y += s(26);
                    addBtn(cx + s(4), y, lcw - s(8), s(22),
                        Component.translatable(data.lockingDown()
                            ? "gallifreys_legacy.console.control.locking.on"
                            : "gallifreys_legacy.console.control.locking.off"),
                        "mode", "", MonitorButton.Kind.GHOST, ConsoleSection.FLIGHT_CONTROLS).active = false;
                }
            }
        }
    }

    /**
     * Lays out the coordinate programmer with its set-here, clear and commit buttons, and the
     * compass rose for heading, in DEST_SECTIONS order.
     */
    private void initDestination(int left, int top) {
        int cx = contentLeft(left);
        int cw = contentWidth();
        int areaTop = circuitBayTop(top);
        StackResult stack = layoutStack(areaTop);
        // With no destination dimension the three coordinate fields start empty instead of showing
        // zeros.
        String ix = data.destDim().isEmpty() ? "" : String.valueOf(data.destX());
        String iy = data.destDim().isEmpty() ? "" : String.valueOf(data.destY());
        String iz = data.destDim().isEmpty() ? "" : String.valueOf(data.destZ());
        // Heading in compass degrees from the stored facing and diagonal. The readout treats a
        // negative value as a free heading.
        int storedCompass = TardisRotation.compassDegreesFromDestination(data.destFacing(), data.destDiagonal());
        for (Block block : stack.blocks()) {
            addSectionHeader(cx + s(2), block.headerY(), cw - s(4), sectionTitle(block.section()), block.section());
            if (block.bodyHeight() <= 0) {
                continue;
            }
            int pad = s(6);
            switch (block.section()) {
                case DEST_PROGRAMMER -> {
                    int bayW = cw - pad * 2 - s(4);
                    int actionBtnH = s(22);
                    int secondaryBtnH = s(20);
                    // Built bottom-up: the commit row sits at the body bottom, the secondary row
                    // above it, and the programmer fills the rest. Example at scale 1 with bodyY
                    // 300 and height 200: commit at 472, secondary at 448, programmer from 306
                    // with a height of 138.
                    int commitY = block.bodyY() + block.bodyHeight() - pad - actionBtnH;
                    int secondaryY = commitY - s(4) - secondaryBtnH;
                    int progY = block.bodyY() + pad;
                    int progH = secondaryY - progY - s(4);
                    coordinateProgrammer = new CoordinateProgrammerWidget(
                        font, uiScale, cx + pad, progY, bayW, progH, ix, iy, iz);
                    trackContent(coordinateProgrammer, progY, ConsoleSection.DEST_PROGRAMMER);
                    addRenderableWidget(coordinateProgrammer);
                    int halfW = (bayW - s(4)) / 2;
                    addBtn(cx + pad, secondaryY, halfW, secondaryBtnH,
                        Component.translatable("gallifreys_legacy.console.gui.set_here"), "set_here", "",
                        MonitorButton.Kind.TAB, ConsoleSection.DEST_PROGRAMMER);
                    addBtn(cx + pad + halfW + s(4), secondaryY, halfW, secondaryBtnH,
                        Component.translatable("gallifreys_legacy.console.gui.clear_dest"), "clear", "",
                        MonitorButton.Kind.DANGER, ConsoleSection.DEST_PROGRAMMER);
                    // The supplier reads the programmer fields at click time, so the commit sends
                    // what is typed now, not what was shown at rebuild.
                    addBtn(cx + pad, commitY, bayW, actionBtnH,
                        Component.translatable("gallifreys_legacy.console.gui.programmer.commit"), "set_coords",
                        this::programmedCoordsArg, MonitorButton.Kind.ACTIVE, ConsoleSection.DEST_PROGRAMMER);
                }
                case DEST_HEADING -> {
                    // The largest square that fits inside 8 px padding, centred both ways and at
                    // least 1 px.
                    int innerPad = s(8);
                    int avail = block.bodyHeight() - innerPad * 2;
                    int dial = Math.max(1, Math.min(cw - innerPad * 2, avail));
                    int dx = cx + (cw - dial) / 2;
                    int dy = block.bodyY() + innerPad + (avail - dial) / 2;
                    compassRose = new CompassRoseWidget(
                        dx, dy, dial, storedCompass,
                        deg -> send("facing", String.valueOf(deg)));
                    trackContent(compassRose, dy, ConsoleSection.DEST_HEADING);
                    addRenderableWidget(compassRose);
                }
            }
        }
    }

    /**
     * Lays out the power gauges widget and the eject, repair and refresh buttons.
     */
    private void initPower(int left, int top) {
        int cx = contentLeft(left);
        int cw = contentWidth();
        int areaTop = circuitBayTop(top);
        StackResult stack = layoutStack(areaTop);
        for (Block block : stack.blocks()) {
            addSectionHeader(cx + s(2), block.headerY(), cw - s(4), sectionTitle(block.section()), block.section());
            if (block.bodyHeight() <= 0) {
                continue;
            }
            int pad = s(6);
            switch (block.section()) {
                case POWER_GAUGES -> {
                    int bodyY = block.bodyY() + pad;
                    int bodyH = block.bodyHeight() - pad * 2;
                    powerInstruments = new PowerInstrumentsWidget(
                        cx + pad, bodyY, cw - pad * 2 - s(4), bodyH, () -> data);
                    trackContent(powerInstruments, bodyY, ConsoleSection.POWER_GAUGES);
                    addRenderableWidget(powerInstruments);
                }
                case POWER_ACTIONS -> {
                    int y = block.bodyY() + s(6);
                    MonitorButton eject = addBtn(cx + s(6), y, cw - s(12), s(24),
                        Component.translatable("gallifreys_legacy.console.gui.eject_cap"), "eject", "",
                        MonitorButton.Kind.NORMAL, ConsoleSection.POWER_ACTIONS);
                    // Eject is enabled only while at least one capacitor is fitted; otherwise the
                    // button is also drawn in the ghost style.
                    eject.active = data.capacitors() > 0;
                    if (!eject.active) {
                        eject.setKind(MonitorButton.Kind.GHOST);
                    }
                    addBtn(cx + s(6), y + s(28), cw - s(12), s(22),
                        Component.translatable("gallifreys_legacy.console.control.repair"), "repair", "",
                        MonitorButton.Kind.NORMAL, ConsoleSection.POWER_ACTIONS);
                    addBtn(cx + s(6), y + s(54), cw - s(12), s(22),
                        Component.translatable("gallifreys_legacy.console.gui.refresh"), "refresh", "",
                        MonitorButton.Kind.TAB, ConsoleSection.POWER_ACTIONS);
                }
            }
        }
    }

    /**
     * Lays out one scrolled page of waypoint rows, each with pick, go and delete buttons, plus the
     * name editor. Headers are added for both blocks before either body, and the bodies are filled
     * only for open blocks.
     */
    private void initWaypoints(int left, int top) {
        int cx = contentLeft(left);
        int cw = contentWidth();
        int areaTop = circuitBayTop(top);
        StackResult stack = layoutStack(areaTop);
        Block[] blocks = stack.blocks();
        for (Block block : blocks) {
            addSectionHeader(cx + s(2), block.headerY(), cw - s(4), sectionTitle(block.section()), block.section());
        }
        // Index 0 is the list and index 1 the editor, following WAYPOINT_SECTIONS.
        Block listBlock = blocks[0];
        Block editBlock = blocks[1];
        int listW = cw - s(12);
        int rowH = s(28);
        int rowGap = s(4);
        if (listBlock.bodyHeight() > 0) {
            int listContentY = listBlock.bodyY() + s(6);
            int footerReserve = s(28);
            // Rows that fit above a 28 px footer kept for the scroll buttons, at least 1. Example
            // at scale 1 with a 200 px body: (200-28-6)/(28+4)=5 rows, so with 8 waypoints the
            // scroll can reach 3.
            int maxVisible = Math.max(1, (listBlock.bodyY() + listBlock.bodyHeight() - footerReserve - listContentY) / (rowH + rowGap));
            List<ConsoleOpenPayload.WaypointEntry> list = data.waypoints();
            int listMaxScroll = Math.max(0, list.size() - maxVisible);
            waypointScroll = Mth.clamp(waypointScroll, 0, listMaxScroll);
            waypointListLeft = cx + s(6);
            waypointListRight = cx + listW;
            waypointListTop = listContentY;
            waypointListBottom = listContentY + maxVisible * (rowH + rowGap) - rowGap;
            int y = listContentY;
            for (int vi = 0; vi < maxVisible; vi++) {
                // The absolute list index; the loop stops early when the list runs out before the
                // visible rows do.
                int idx = waypointScroll + vi;
                if (idx >= list.size()) {
                    break;
                }
                ConsoleOpenPayload.WaypointEntry wp = list.get(idx);
                boolean sel = selectedWaypoint == idx;
                String name = wp.name();
                int rowX = cx + s(6);
                int goX = cx + cw - s(130);
                int pickW = Math.max(s(80), goX - rowX - s(4));
                // Picking is local. It records the index, copies the name into the editor box and
                // rebuilds, so the readout can show the waypoint's coordinates; the server is not
                // told.
                MonitorButton pick = new MonitorButton(rowX, y, pickW, rowH,
                    Component.literal(trim(name, 22)),
                    b -> {
                        selectedWaypoint = idx;
                        waypointNameBox.setValue(name);
                        rebuildConsole();
                    }, sel ? MonitorButton.Kind.ACTIVE : MonitorButton.Kind.NORMAL);
                // The selected row is disabled so it cannot be picked again, and it is drawn in
                // the active style.
                pick.active = !sel;
                trackContent(pick, y, ConsoleSection.WAYPOINT_LIST);
                addRenderableWidget(pick);
                // Go and delete send the waypoint name as their argument, so the server matches
                // waypoints by name.
                addBtn(goX, y, s(56), rowH,
                    Component.translatable("gallifreys_legacy.console.gui.waypoint_go"), "go", name,
                    MonitorButton.Kind.ACTIVE, ConsoleSection.WAYPOINT_LIST);
                addBtn(goX + s(60), y, s(56), rowH,
                    Component.translatable("gallifreys_legacy.console.gui.waypoint_delete"), "delete", name,
                    MonitorButton.Kind.DANGER, ConsoleSection.WAYPOINT_LIST);
                y += rowH + rowGap;
            }
            // The up/down buttons appear only when rows are hidden, placed just below the last
            // visible row.
            if (listMaxScroll > 0) {
                int navY = listContentY + maxVisible * (rowH + rowGap) + s(4);
                addBtn(cx + s(8), navY, s(90), s(20),
                    net.minecraft.network.chat.Component.literal("\u25b2"),
                    "waypoint_scroll", "up", MonitorButton.Kind.TAB, ConsoleSection.WAYPOINT_LIST);
                addBtn(cx + cw - s(98), navY, s(90), s(20),
                    net.minecraft.network.chat.Component.literal("\u25bc"),
                    "waypoint_scroll", "down", MonitorButton.Kind.TAB, ConsoleSection.WAYPOINT_LIST);
            }
        }
        if (editBlock.bodyHeight() > 0) {
            int editX = cx + s(6);
            int editW = cw - s(12);
            int editorContentY = editBlock.bodyY() + s(6);
            waypointNameBox = box(editX + s(4), editorContentY + s(6), editW - s(8), s(24),
                Component.translatable("gallifreys_legacy.console.gui.waypoint_name").getString());
            // Raises the 32-character limit over the default of 16 set in box().
            waypointNameBox.setMaxLength(32);
            // The tracked base, not the constructor y, decides where the box ends up once
            // finalizeWidgetLayout has positioned it.
            trackContent(waypointNameBox, editorContentY + s(4), ConsoleSection.WAYPOINT_EDITOR);
            addRenderableWidget(waypointNameBox);
            // Both save buttons read the box at click time, so the typed name is sent even without
            // a rebuild.
            addBtn(editX + s(4), editorContentY + s(38), editW - s(8), s(26),
                Component.translatable("gallifreys_legacy.console.gui.waypoint_save"), "save",
                () -> waypointNameBox.getValue(), MonitorButton.Kind.ACTIVE, ConsoleSection.WAYPOINT_EDITOR);
            addBtn(editX + s(4), editorContentY + s(72), editW - s(8), s(26),
                Component.translatable("gallifreys_legacy.console.gui.waypoint_here"), "save_here",
                () -> waypointNameBox.getValue(), MonitorButton.Kind.NORMAL, ConsoleSection.WAYPOINT_EDITOR);
        }
    }

    /**
     * Fills the true-shell restore button, the console type list and a paged grid of chameleon
     * exteriors with 3D preview cards. Headers are added for all three blocks first, then each
     * open block's body.
     */
    private void initSystems(int left, int top) {
        int cx = contentLeft(left);
        int cw = contentWidth();
        this.chameleonPreviews.clear();
        int areaTop = circuitBayTop(top);
        StackResult stack = layoutStack(areaTop);
        Block[] blocks = stack.blocks();
        for (Block block : blocks) {
            addSectionHeader(cx + s(2), block.headerY(), cw - s(4), sectionTitle(block.section()), block.section());
        }
        for (Block block : blocks) {
            if (block.bodyHeight() <= 0) {
                continue;
            }
            if (block.section() == ConsoleSection.SYSTEMS_CONTROLS) {
                // Centres the 26 px button vertically in the body, keeping at least 6 px from the
                // top.
                int y = block.bodyY() + Math.max(s(6), (block.bodyHeight() - s(26)) / 2);
                int btnW = cw - s(20);
                MonitorButton restore = addBtn(cx + s(6), y, btnW, s(26),
                    Component.translatable("gallifreys_legacy.console.gui.chameleon_off"), "chameleon_disengage", "",
                    MonitorButton.Kind.NORMAL, ConsoleSection.SYSTEMS_CONTROLS);
                // Restore makes sense only while the chameleon is engaged; otherwise the button is
                // disabled and ghosted.
                restore.active = data.chameleonEngaged();
                if (!restore.active) {
                    restore.setKind(MonitorButton.Kind.GHOST);
                }
            } else if (block.section() == ConsoleSection.SYSTEMS_CONSOLE) {
                // A null console list is treated as empty.
                List<String> consoles = data.consoleChoices() == null ? List.of() : data.consoleChoices();
                int y = block.bodyY() + s(6);
                int btnW = cw - s(20);
                int shown = 0;
                for (String id : consoles) {
                    // Console entries stop once the next 22 px button would cross the body bottom,
                    // so some may go unshown without any scrolling.
                    if (y + s(22) > block.bodyY() + block.bodyHeight()) {
                        break;
                    }
                    boolean current = id.equals(data.consoleId());
                    var pick = addBtn(cx + s(6), y, btnW, s(20), Component.literal(shortExterior(id)),
                        "console_type", id, current ? MonitorButton.Kind.ACTIVE : MonitorButton.Kind.NORMAL,
                        ConsoleSection.SYSTEMS_CONSOLE);
                    pick.setTooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal(id)));
                    y += s(24);
                    shown++;
                }
                // When no entry fit or the list was empty, a single active button offers the fixed
                // hartnell console id.
                if (shown == 0) {
                    addBtn(cx + s(6), y, btnW, s(20),
                        Component.translatable("gallifreys_legacy.console.hartnell"),
                        "console_type", "gallifreys_legacy:consoles/hartnell", MonitorButton.Kind.ACTIVE,
                        ConsoleSection.SYSTEMS_CONSOLE);
                }
            } else {
                // Grid geometry. Two columns when the bay is at least 300 design px wide,
                // otherwise one, with two rows per page, so 4 or 2 cards per page.
                int rightX = cx + s(4);
                int rightW = cw - s(8);
                this.chameleonBayLeft = rightX;
                this.chameleonBayTop = block.bodyY();
                this.chameleonBayRight = rightX + rightW;
                this.chameleonBayBottom = block.bodyY() + block.bodyHeight();
                List<String> choices = data.exteriorChoices();
                int cols = chameleonGridCols(rightW);
                int perPage = chameleonPerPage(rightW);
                int start = chameleonPage * perPage;
                int cardGap = s(8);
                int btnH = s(22);
                int gridY = block.bodyY() + s(6);
                // Room for the page buttons is set aside only when the choices exceed one page.
                int navReserve = choices.size() > perPage ? s(24) : 0;
                int previewCap = s(92);
                int previewMin = s(68);
                // Preview height is whatever the body leaves after the button, padding and nav
                // row, kept between 68 and 92 design px.
                int rowBlock = Math.max(previewMin, block.bodyHeight() - btnH - s(12) - navReserve - s(8));
                int previewH = Math.min(previewCap, rowBlock);
                // Example at scale 1 with rightW 648: two columns, and cardW=(648-8-8)/2=316. On
                // page 1 with 4 per page the cards show choices 4 to 7.
                int cardW = (rightW - s(8) - (cols - 1) * cardGap) / cols;
                int gridRows = (perPage + cols - 1) / cols;
                int gridBlockH = previewH + btnH + s(8);
                int gridTotalH = gridRows * gridBlockH - s(8);
                // Centres the row of cards when integer division leaves spare width.
                int gridX0 = rightX + s(4) + Math.max(0, (rightW - s(8) - cols * cardW - (cols - 1) * cardGap) / 2);
                for (int i = 0; i < perPage; i++) {
                    int idx = start + i;
                    if (idx >= choices.size()) {
                        break;
                    }
                    String id = choices.get(idx);
                    int col = i % cols;
                    int row = i / cols;
                    int cardX = gridX0 + col * (cardW + cardGap);
                    int cardY = gridY + row * gridBlockH;
                    this.chameleonPreviews.add(new ChameleonPreviewSlot(cardX, cardY, cardW, previewH, id));
                    // The engage button is highlighted only for the shown exterior while the
                    // chameleon is engaged. It stays active even then, so it can be pressed again.
                    boolean engaged = id.equals(data.exteriorId()) && data.chameleonEngaged();
                    var b = addBtn(cardX, cardY + previewH + s(4), cardW, btnH,
                        Component.literal(shortExterior(id)), "chameleon_engage", id,
                        engaged ? MonitorButton.Kind.ACTIVE : MonitorButton.Kind.NORMAL,
                        ConsoleSection.SYSTEMS_CHAMELEON);
                    b.active = true;
                    b.setTooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal(id)));
                }
                // Passes the same ids shown on this page to TardisShellGuiPreview.prefetch ahead
                // of drawing.
                java.util.ArrayList<String> warm = new java.util.ArrayList<>(perPage);
                for (int i = 0; i < perPage; i++) {
                    int idx = start + i;
                    if (idx >= choices.size()) {
                        break;
                    }
                    warm.add(choices.get(idx));
                }
                TardisShellGuiPreview.prefetch(warm);
                if (choices.size() > perPage) {
                    int navY = gridY + gridTotalH + s(4);
                    addBtn(rightX + s(4), navY, s(90), s(18),
                        net.minecraft.network.chat.Component.literal("\u25c0"),
                        "chameleon_page", "prev", MonitorButton.Kind.TAB, ConsoleSection.SYSTEMS_CHAMELEON);
                    addBtn(rightX + rightW - s(94), navY, s(90), s(18),
                        net.minecraft.network.chat.Component.literal("\u25b6"),
                        "chameleon_page", "next", MonitorButton.Kind.TAB, ConsoleSection.SYSTEMS_CHAMELEON);
                }
            }
        }
    }

    /**
     * Lays out the locate program button above the sections (pinned, since it sits above
     * scrollOriginY), the radar, and the locate bay with mode tabs, filter, result rows, page
     * navigation and the refresh/locate buttons.
     */
    private void initScanner(int left, int top) {
        int cx = contentLeft(left);
        int cw = contentWidth();
        int readoutBottom = top + contentTop + readoutHeightPx();
        // Programming needs a ready result and no search in progress.
        boolean programReady = data.locateProgramReady() && !data.locateBusy();
        MonitorButton programBtn = addBtn(cx + s(6), readoutBottom + s(4), cw - s(12), s(22),
            Component.translatable("gallifreys_legacy.console.gui.programmer.commit"), "locate_program", "",
            programReady ? MonitorButton.Kind.ACTIVE : MonitorButton.Kind.GHOST);
        programBtn.active = programReady;
        int areaTop = circuitBayTop(top);
        StackResult stack = layoutStack(areaTop);
        Block[] blocks = stack.blocks();
        for (Block block : blocks) {
            addSectionHeader(cx + s(2), block.headerY(), cw - s(4), sectionTitle(block.section()), block.section());
        }
        for (Block block : blocks) {
            if (block.bodyHeight() <= 0) {
                continue;
            }
            if (block.section() == ConsoleSection.SCANNER_RADAR) {
                // Square radar capped at 140 design px, centred in its body.
                int radarSize = Math.min(s(140), Math.min(cw - s(24), block.bodyHeight() - s(12)));
                int dx = cx + (cw - radarSize) / 2;
                int dy = block.bodyY() + (block.bodyHeight() - radarSize) / 2;
                scannerRadar = new ScannerRadarWidget(dx, dy, radarSize, () -> data);
                trackContent(scannerRadar, dy, ConsoleSection.SCANNER_RADAR);
                addRenderableWidget(scannerRadar);
            } else {
                int listW = cw - s(12);
                int bodyBottom = block.bodyY() + block.bodyHeight() - s(4);
                // Any mode other than "biome", in any case, is treated as structure mode.
                boolean biome = "biome".equalsIgnoreCase(data.locateMode());
                boolean busy = data.locateBusy();
                String selected = data.locateSelected() == null ? "" : data.locateSelected();
                int y = block.bodyY() + s(4);
                MonitorButton structTab = addBtn(cx + s(6), y, s(118), s(20),
                    Component.translatable("gallifreys_legacy.console.gui.locate.structure"), "locate_mode",
                    "structure", !biome ? MonitorButton.Kind.ACTIVE : MonitorButton.Kind.TAB, ConsoleSection.SCANNER_LOCATE);
                // Only the tab for the mode not in use can be pressed, and neither can be while a
                // search is busy.
                structTab.active = biome && !busy;
                MonitorButton biomeTab = addBtn(cx + s(130), y, s(118), s(20),
                    Component.translatable("gallifreys_legacy.console.gui.locate.biome"), "locate_mode",
                    "biome", biome ? MonitorButton.Kind.ACTIVE : MonitorButton.Kind.TAB, ConsoleSection.SCANNER_LOCATE);
                biomeTab.active = !biome && !busy;
                y += s(22);
                locateFilterBox = box(cx + s(6), y, listW, s(20),
                    Component.translatable("gallifreys_legacy.console.gui.locate.filter").getString());
                locateFilterBox.setMaxLength(128);
                String filter = data.locateFilter() == null ? "" : data.locateFilter();
                // The value is set before the responder is attached, so filling in the server's
                // filter does not echo a locate_filter action back.
                locateFilterBox.setValue(filter);
                locateFilterBox.setEditable(!busy);
                // busy is captured at build time. A typed change is sent only when it differs from
                // the payload's filter, and a null text counts as empty.
                locateFilterBox.setResponder(text -> {
                    if (busy) {
                        return;
                    }
                    if (text == null) {
                        text = "";
                    }
                    if (!text.equals(data.locateFilter())) {
                        send("locate_filter", text);
                    }
                });
                trackContent(locateFilterBox, y, ConsoleSection.SCANNER_LOCATE);
                addRenderableWidget(locateFilterBox);
                int locateBtnH = s(22);
                int pageNavH = s(20);
                int pages = ConsoleLocateSupport.locatePageCount(data.locateTotal());
                // The footer holds the refresh/locate row, plus a page row when results span more
                // than one page.
                int footerH = locateBtnH + s(8);
                if (pages > 1) {
                    footerH += pageNavH + s(4);
                }
                int listStartY = y + s(24);
                int listEndY = bodyBottom - footerH - s(4);
                List<String> ids = data.locateIds() == null ? java.util.List.of() : data.locateIds();
                int rowH = s(20);
                int rowGap = s(3);
                int listSpan = listEndY - listStartY;
                // Rows fit between the filter and the footer, at least 1.
                int maxVisible = listSpan <= 0 ? 1 : Math.max(1, listSpan / (rowH + rowGap));
                locateListMaxScroll = Math.max(0, ids.size() - maxVisible);
                locateRowScroll = Mth.clamp(locateRowScroll, 0, locateListMaxScroll);
                // Example: 10 ids, 6 rows fit and an offset of 4 (the maximum, 10-6) give 6 rows,
                // indices 4 to 9. With no ids it is 0.
                int showCount = Math.min(Math.max(0, ids.size() - locateRowScroll), maxVisible);
                locateListLeft = cx + s(6);
                locateListRight = locateListLeft + listW;
                locateListTop = listStartY;
                locateListBottom = listStartY + Math.max(1, showCount) * (rowH + rowGap) - rowGap;
                y = listStartY;
                for (int vi = 0; vi < showCount; vi++) {
                    int idx = locateRowScroll + vi;
                    String id = ids.get(idx);
                    boolean sel = id.equals(selected);
                    MonitorButton b = addBtn(locateListLeft, y, listW, rowH,
                        Component.literal(trim(id, 52)),
                        "locate_select", id, sel ? MonitorButton.Kind.ACTIVE : MonitorButton.Kind.NORMAL,
                        ConsoleSection.SCANNER_LOCATE);
                    b.active = !busy;
                    b.setTooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal(id)));
                    y += rowH + rowGap;
                }
                // The page row sits just below the last shown row, so it moves up when fewer rows
                // are shown.
                locateNavBaseY = listStartY + showCount * (rowH + rowGap) + s(2);
                if (pages > 1) {
                    MonitorButton prev = addBtn(cx + s(6), locateNavBaseY, s(72), s(18),
                        Component.translatable("gallifreys_legacy.console.gui.locate.page_prev"),
                        "locate_page", "prev", MonitorButton.Kind.TAB, ConsoleSection.SCANNER_LOCATE);
                    prev.active = !busy;
                    MonitorButton next = addBtn(cx + s(6) + listW - s(72), locateNavBaseY, s(72), s(18),
                        Component.translatable("gallifreys_legacy.console.gui.locate.page_next"),
                        "locate_page", "next", MonitorButton.Kind.TAB, ConsoleSection.SCANNER_LOCATE);
                    next.active = !busy;
                }
                // The refresh and locate buttons split the bottom row of the body.
                int actionY = bodyBottom - locateBtnH - s(4);
                int halfW = (listW - s(4)) / 2;
                addBtn(cx + s(6), actionY, halfW, locateBtnH,
                    Component.translatable("gallifreys_legacy.console.gui.refresh"), "refresh", "",
                    MonitorButton.Kind.TAB, ConsoleSection.SCANNER_LOCATE);
                // While busy the locate button reads as searching and is disabled; it also needs a
                // selected result.
                Component locateLabel = busy
                    ? Component.translatable("gallifreys_legacy.console.gui.locate.searching")
                    : Component.translatable("gallifreys_legacy.console.gui.locate.begin");
                MonitorButton locateBtn = addBtn(cx + s(6) + halfW + s(4), actionY, halfW, locateBtnH,
                    locateLabel, "locate", "",
                    !busy && !selected.isBlank() ? MonitorButton.Kind.ACTIVE : MonitorButton.Kind.GHOST,
                    ConsoleSection.SCANNER_LOCATE);
                locateBtn.active = !busy && !selected.isBlank();
            }
        }
    }

    /**
     * Sound tabs sit pinned between the readout and the bay. Below them, page 4 shows volume rows
     * and the other pages show the cue library for their category.
     */
    private void initSounds(int left, int top) {
        int cx = contentLeft(left);
        int cw = contentWidth();
        int bayTop = circuitBayTop(top);
        int tabY = top + contentTop + readoutHeightPx() + s(8);
        String[] pages = {"Doors", "Flight", "Ambient", "Controls", "Volumes"};
        // Five equal tabs across the content width less 24 px. Example at scale 1 with cw 656: 126
        // px each, 3 px apart.
        int pageW = (cw - s(12) - s(12)) / 5;
        for (int i = 0; i < pages.length; i++) {
            boolean sel = audioPage == i;
            MonitorButton tab = addBtn(cx + s(6) + i * (pageW + s(3)), tabY, pageW, s(22),
                Component.literal(pages[i]), "audio_page", String.valueOf(i),
                sel ? MonitorButton.Kind.ACTIVE : MonitorButton.Kind.TAB);
            tab.active = !sel;
        }
        int contentY = bayTop;
        // Bay height reaches from the bay top to 4 px above viewportBottom, with at least 120
        // design px.
        int bayH = Math.max(s(120), viewportBottom - contentY - s(4));
        int libraryY = bayContentY(contentY);
        if (audioPage == 4) {
            initAudioVolumes(cx, libraryY, cw);
        } else {
            TardisAudioSlot.Category cat = switch (audioPage) {
                case 1 -> TardisAudioSlot.Category.FLIGHT;
                case 2 -> TardisAudioSlot.Category.AMBIENT;
                case 3 -> TardisAudioSlot.Category.CONSOLE;
                default -> TardisAudioSlot.Category.DOORS;
            };
            initAudioLibrary(cx, libraryY, cw, bayH, cat);
        }
    }

    /**
     * Four volume rows 48 design px apart, each with adjust buttons to the right of the meter
     * renderSounds draws at the same meterX and meterW. A row of apply-to-all buttons follows 56
     * px below.
     */
    private void initAudioVolumes(int cx, int y, int cw) {
        int meterW = cw - s(180);
        int meterX = cx + s(120);
        volumeRow(cx, meterX, y, meterW, "doors", data.audioDoorVolume(),
            Component.translatable("gallifreys_legacy.console.gui.audio.vol.doors"));
        y += s(48);
        volumeRow(cx, meterX, y, meterW, "flight", data.audioFlightVolume(),
            Component.translatable("gallifreys_legacy.console.gui.audio.vol.flight"));
        y += s(48);
        volumeRow(cx, meterX, y, meterW, "hum", data.audioHumVolume(),
            Component.translatable("gallifreys_legacy.console.gui.audio.vol.hum"));
        y += s(48);
        volumeRow(cx, meterX, y, meterW, "controls", data.audioControlVolume(),
            Component.translatable("gallifreys_legacy.console.gui.audio.vol.controls"));
        y += s(56);
        addBtn(cx + s(8), y, s(140), s(24),
            Component.translatable("gallifreys_legacy.console.gui.audio.apply_default"),
            "audio_apply_all", "default", MonitorButton.Kind.TAB);
        addBtn(cx + s(156), y, s(140), s(24),
            Component.translatable("gallifreys_legacy.console.gui.audio.apply_mute"),
            "audio_apply_all", "mute", MonitorButton.Kind.DANGER);
        addBtn(cx + cw - s(148), y, s(140), s(24),
            Component.translatable("gallifreys_legacy.console.gui.audio.apply_pack"),
            "audio_apply_all", "PACK", MonitorButton.Kind.NORMAL);
    }

    /**
     * Four buttons to the right of the meter. Each sends audio_volume as "category:step": "-" and
     * "+" adjust, and "100" and "0" set the volume outright.
     */
    private void volumeRow(int cx, int meterX, int y, int meterW, String cat, int percent,
        Component label) {
        addBtn(meterX + meterW + s(8), y + s(4), s(32), s(22),
            net.minecraft.network.chat.Component.literal("\u2212"), "audio_volume", cat + ":-", MonitorButton.Kind.TAB);
        addBtn(meterX + meterW + s(44), y + s(4), s(32), s(22),
            net.minecraft.network.chat.Component.literal("+"), "audio_volume", cat + ":+", MonitorButton.Kind.TAB);
        addBtn(meterX + meterW + s(80), y + s(4), s(44), s(22),
            net.minecraft.network.chat.Component.literal("100"), "audio_volume", cat + ":100", MonitorButton.Kind.TAB);
        addBtn(meterX + meterW + s(128), y + s(4), s(44), s(22),
            net.minecraft.network.chat.Component.literal("0"), "audio_volume", cat + ":0", MonitorButton.Kind.DANGER);
    }

    /**
     * Fills the cue list on the left and the variant list for the focused cue on the right, each
     * with its own scroll buttons. A category with no cues adds nothing.
     */
    private void initAudioLibrary(int cx, int y, int cw, int bayH, TardisAudioSlot.Category category) {
        List<TardisAudioCue> cues = TardisAudioApi.cuesIn(category);
        if (cues.isEmpty()) {
            return;
        }
        // On the flight page with no group open, the group holding the focused cue opens, or the
        // takeoff slot's group when there is no focus.
        if (category == TardisAudioSlot.Category.FLIGHT
            && (audioOpenControl == null || audioOpenControl.isEmpty())) {
            String focusId = audioFocusSlot != null && !audioFocusSlot.isEmpty()
                ? audioFocusSlot
                : TardisAudioSlot.TAKEOFF.fileSlot();
            audioOpenControl = FlightAudio.groupOf(focusId);
        }
        int cueW = s(designSplitLeft(32));
        int libX = cx + cueW + s(14);
        int libW = cw - cueW - s(14);
        int rowH = s(24);
        int rowGap = s(3);
        // Rows for both lists come from the bay height less 60 design px reserved for the bay
        // title and the button row. Example at scale 1 with bayH 300: 240/27 gives 8 rows, with a
        // floor of 4.
        int listAvail = Math.max(s(60), bayH - s(32) - s(28));
        folderVisibleRows = Math.max(4, listAvail / (rowH + rowGap));
        int cueVisible = Math.max(4, listAvail / (rowH + rowGap));
        List<AudioCueRow> rows = audioRows(category, cues);
        TardisAudioCue focus = resolveFocusCue(cues);
        // On the controls page with no group open, the folder of the control owning the focused
        // stem opens. An empty result means no folder is expanded.
        if (category == TardisAudioSlot.Category.CONSOLE
            && (audioOpenControl == null || audioOpenControl.isEmpty())) {
            ConsoleControlId owner = ConsoleControlSounds.controlOwningStem(focus.id());
            audioOpenControl = owner == null ? "" : owner.getSerializedName();
        }
        // Storing the resolved id keeps the same cue focused across later rebuilds.
        audioFocusSlot = focus.id();
        cueListLeft = cx + s(4);
        cueListRight = cx + cueW - s(4);
        cueListTop = y;
        int cueMaxScroll = Math.max(0, rows.size() - cueVisible);
        audioCueScroll = Mth.clamp(audioCueScroll, 0, cueMaxScroll);
        cueListBottom = y + cueVisible * (rowH + rowGap);
        for (int i = 0; i < cueVisible; i++) {
            int idx = audioCueScroll + i;
            if (idx >= rows.size()) {
                break;
            }
            AudioCueRow row = rows.get(idx);
            // Header rows are never selected. Each leaf row compares its id with the focused cue's
            // id.
            boolean sel = !row.header && row.id.equals(focus.id());
            int indent = row.header ? 0 : s(12);
            MonitorButton b = addBtn(cueListLeft + indent, y + i * (rowH + rowGap), cueW - s(8) - indent, rowH,
                row.label,
                row.header ? "audio_group" : "audio_focus",
                row.id,
                sel ? MonitorButton.Kind.ACTIVE : MonitorButton.Kind.TAB);
            // Header buttons stay active so a second click collapses the folder. The focused leaf
            // is disabled.
            b.active = row.header || !sel;
            if (!row.header) {
                b.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                    Component.translatable(
                        "gallifreys_legacy.console.gui.audio.folder_hint",
                        TardisAudioMatrix.variantDisplayName(
                            row.id, displayedAudioChoice(row.id)))));
            }
        }
        // The preview button sits 4 px under the cue list and plays the focused cue. tick keeps
        // its enabled state in step with the cooldown.
        audioPreviewButton = addBtn(cueListLeft, cueListBottom + s(4), cueW - s(8), s(22),
            Component.translatable("gallifreys_legacy.console.gui.audio.preview"),
            "audio_preview", focus.id(), MonitorButton.Kind.NORMAL);
        audioPreviewButton.active = !TardisAudioPreview.onCooldown();

        folderListLeft = libX + s(4);
        folderListBaseTop = y;
        folderListTop = y;
        folderListRight = libX + libW - s(4);
        int menuW = folderListRight - folderListLeft;
        folderListBaseBottom = folderListBaseTop + folderVisibleRows * (rowH + rowGap);
        folderListBottom = folderListBaseBottom;
        // Variants of the focused cue, with "mute" always offered as the last entry.
        java.util.ArrayList<String> choices = new java.util.ArrayList<>();
        for (String v : TardisAudioMatrix.listVariants(focus.id())) {
            choices.add(v);
        }
        choices.add("mute");
        int folderMaxScroll = Math.max(0, choices.size() - folderVisibleRows);
        audioFolderScroll = Mth.clamp(audioFolderScroll, 0, folderMaxScroll);
        String current = displayedAudioChoice(focus.id());
        for (int i = 0; i < folderVisibleRows; i++) {
            int idx = audioFolderScroll + i;
            if (idx >= choices.size()) {
                break;
            }
            String choice = choices.get(idx);
            // Selection uses choiceEquals, so a blank stored choice highlights "default".
            boolean sel = choiceEquals(current, choice);
            Component label = TardisAudioMatrix.variantDisplayName(
                focus.id(), choice);
            // The pick argument is "cueId:choice", so the server learns both the slot and the
            // variant.
            String arg = focus.id() + ":" + choice;
            MonitorButton b = addBtn(folderListLeft, folderListTop + i * (rowH + rowGap), menuW, rowH, label,
                "audio_pick", arg,
                sel ? MonitorButton.Kind.ACTIVE
                    : "mute".equalsIgnoreCase(choice) ? MonitorButton.Kind.DANGER : MonitorButton.Kind.NORMAL);
            b.active = !sel;
            if (!"mute".equalsIgnoreCase(choice)) {
                b.setTooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal(choice)));
            }
        }
        int applyY = folderListBottom + s(4);
        int applyX = folderListLeft;
        int applyW = menuW;
        // With more variants than rows, the up/down buttons take the left 104 px of the button row
        // and the apply button shrinks to fit beside them.
        if (choices.size() > folderVisibleRows) {
            addBtn(folderListLeft, applyY, s(48), s(18),
                net.minecraft.network.chat.Component.literal("\u25b2"), "audio_scroll", "up", MonitorButton.Kind.TAB);
            addBtn(folderListLeft + s(52), applyY, s(48), s(18),
                net.minecraft.network.chat.Component.literal("\u25bc"), "audio_scroll", "down", MonitorButton.Kind.TAB);
            applyX = folderListLeft + s(104);
            applyW = Math.max(s(72), menuW - s(104));
        }
        // Applies the focused cue's current choice, or "default" when none is set, to all cues.
        String stamp = current != null && !current.isBlank() ? current : "default";
        MonitorButton useAll = addBtn(applyX, applyY, applyW, s(18),
            Component.translatable("gallifreys_legacy.console.gui.audio.use_pack_all"),
            "audio_apply_all", stamp, MonitorButton.Kind.NORMAL);
        useAll.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
            Component.translatable("gallifreys_legacy.console.gui.audio.use_pack_all_hint",
                TardisAudioMatrix.variantDisplayName(focus.id(), stamp))));
        // Cue scroll buttons go below the preview button, which occupies the 4 to 26 px under the
        // list.
        if (rows.size() > cueVisible) {
            int scrollY = cueListBottom + s(30);
            addBtn(cueListLeft, scrollY, s(48), s(18),
                net.minecraft.network.chat.Component.literal("\u25b2"), "audio_cue_scroll", "up", MonitorButton.Kind.TAB);
            addBtn(cueListLeft + s(52), scrollY, s(48), s(18),
                net.minecraft.network.chat.Component.literal("\u25bc"), "audio_cue_scroll", "down", MonitorButton.Kind.TAB);
        }
    }

    /**
     * One row in the cue list. Header rows toggle a folder and carry a group or control name as
     * id; leaf rows focus the cue id.
     */
    private record AudioCueRow(String id, Component label, boolean header) {
    }

    /**
     * Builds the cue list rows for a category. Flight rows come from FlightAudio groups; controls
     * rows are grouped by console control plus a sequences folder; other categories get a flat
     * list. Folders show their children only while open.
     */
    private java.util.List<AudioCueRow> audioRows(
        TardisAudioSlot.Category category,
        java.util.List<TardisAudioCue> cues
    ) {
        if (category == TardisAudioSlot.Category.FLIGHT) {
            java.util.ArrayList<AudioCueRow> flight = new java.util.ArrayList<>();
            // Every flight group gets a header; only the one equal to audioOpenControl lists its
            // cues.
            for (String group : FlightAudio.groups()) {
                boolean open = group.equals(audioOpenControl);
                Component title = Component.literal(open ? "\u25bc " : "\u25b6 ").copy()
                    .append(FlightAudio.groupLabel(group));
                flight.add(new AudioCueRow(group, title, true));
                if (!open) {
                    continue;
                }
                for (FlightAudio.Cue cue : FlightAudio.cues(group)) {
                    flight.add(new AudioCueRow(cue.choiceId(), cue.label(), false));
                }
            }
            return flight;
        }
        if (category != TardisAudioSlot.Category.CONSOLE) {
            java.util.ArrayList<AudioCueRow> flat = new java.util.ArrayList<>();
            for (TardisAudioCue cue : cues) {
                flat.add(new AudioCueRow(cue.id(), cue.displayName(), false));
            }
            return flat;
        }
        // Each slot of the console layout becomes a folder of its state stems. Every stem is
        // recorded in used, even in closed folders, so those stems are kept out of the sequences
        // folder.
        java.util.ArrayList<AudioCueRow> rows = new java.util.ArrayList<>();
        java.util.HashSet<String> used = new java.util.HashSet<>();
        for (Type40ConsoleLayout.Slot slot : Type40ConsoleLayout.slots()) {
            ConsoleControlId id = slot.id();
            boolean open = id.getSerializedName().equals(audioOpenControl);
            Component title = Component.literal(open ? "\u25bc " : "\u25b6 ").copy().append(id.displayName());
            rows.add(new AudioCueRow(id.getSerializedName(), title, true));
            for (String suffix : ConsoleControlSounds.stateSuffixes(id)) {
                String stem = ConsoleControlSounds.fileStem(id, suffix);
                used.add(stem);
                if (open) {
                    rows.add(new AudioCueRow(stem, ConsoleControlSounds.stateWord(suffix), false));
                }
            }
        }
        // Cues that no control claims go into a sequences folder, which appears only when at least
        // one such cue exists.
        java.util.ArrayList<TardisAudioCue> extra = new java.util.ArrayList<>();
        for (TardisAudioCue cue : cues) {
            if (!used.contains(cue.id())) {
                extra.add(cue);
            }
        }
        if (!extra.isEmpty()) {
            boolean open = "sequences".equals(audioOpenControl);
            rows.add(new AudioCueRow("sequences", Component.literal(open ? "\u25bc " : "\u25b6 ").copy()
                .append(Component.translatableWithFallback(
                    "gallifreys_legacy.console.gui.audio.sequences", "Sequences")), true));
            if (open) {
                for (TardisAudioCue cue : extra) {
                    rows.add(new AudioCueRow(cue.id(), cue.displayName(), false));
                }
            }
        }
        return rows;
    }

    /**
     * Returns the cue matching audioFocusSlot, else the first cue. The list must not be empty,
     * which initAudioLibrary ensures before calling.
     */
    private TardisAudioCue resolveFocusCue(java.util.List<TardisAudioCue> cues) {
        if (audioFocusSlot != null && !audioFocusSlot.isEmpty()) {
            for (TardisAudioCue cue : cues) {
                if (cue.id().equals(audioFocusSlot)) {
                    return cue;
                }
            }
        }
        return cues.get(0);
    }

    /**
     * The flight page asks FlightAudio for the choice to display; other pages read the stored
     * choice straight from the payload.
     */
    private String displayedAudioChoice(String cueId) {
        if (audioPage == 1) {
            return FlightAudio.displayedChoice(data, cueId);
        }
        return data.audioChoice(cueId);
    }

    /**
     * Treats blank and "default" as the same choice; otherwise compares case-insensitively.
     * Example: a current "" matches "default", a current "DEFAULT" matches a blank choice, and
     * "Pack" matches "pack".
     */
    private static boolean choiceEquals(String current, String choice) {
        if (current == null || current.isBlank()) {
            return choice == null || choice.isBlank() || "default".equalsIgnoreCase(choice);
        }
        if (choice == null || choice.isBlank()) {
            return "default".equalsIgnoreCase(current);
        }
        return current.equalsIgnoreCase(choice);
    }

    /**
     * Toggle buttons send the opposite state as their argument: "off" while on, "on" while off.
     * They are drawn active while on and use the matching translation key.
     */
    private void toggleBtn(int left, int y, int width, String action, boolean on,
        String onKey, String offKey) {
        toggleBtn(left, y, width, action, on ? "off" : "on", on, onKey, offKey, null);
    }

    private void toggleBtn(int left, int y, int width, String action, boolean on,
        String onKey, String offKey, ConsoleSection section) {
        toggleBtn(left, y, width, action, on ? "off" : "on", on, onKey, offKey, section);
    }

    private void toggleBtn(int left, int y, int width, String action, String nextArg, boolean on,
        String onKey, String offKey, ConsoleSection section) {
        addBtn(left + s(8), y, width - s(16), s(26),
            Component.translatable(on ? onKey : offKey), action, nextArg,
            on ? MonitorButton.Kind.ACTIVE : MonitorButton.Kind.NORMAL, section);
    }

    private void toggleBtn(int left, int y, String action, boolean on, String onKey, String offKey) {
        toggleBtn(left, y, contentWidth(), action, on, onKey, offKey);
    }

    private void toggleBtn(int left, int y, String action, String nextArg, boolean on,
        String onKey, String offKey) {
        toggleBtn(left, y, contentWidth(), action, nextArg, on, onKey, offKey, null);
    }

    /**
     * Edit box in the console palette with the hint as placeholder. Its 16-character limit is
     * raised by callers that need more.
     */
    private EditBox box(int x, int y, int w, int h, String hint) {
        EditBox box = new EditBox(this.font, x, y, w, h, net.minecraft.network.chat.Component.literal(hint));
        box.setMaxLength(16);
        box.setHint(net.minecraft.network.chat.Component.literal(hint));
        box.setTextColor(0xFFF0E6D2);
        box.setTextColorUneditable(0xFF8A92A0);
        return box;
    }

    /**
     * Without a section, a widget hides only when it leaves the viewport, never on collapse.
     */
    private void trackContent(AbstractWidget widget, int baseY) {
        contentBaseY.put(widget, baseY);
    }

    private void trackContent(AbstractWidget widget, int baseY, ConsoleSection section) {
        contentBaseY.put(widget, baseY);
        widgetSections.put(widget, section);
    }

    /**
     * Two card columns need at least 300 design px of bay; the grid always has two rows per page.
     */
    private int chameleonGridCols(int bayWidth) {
        return bayWidth >= s(300) ? 2 : 1;
    }

    private int chameleonPerPage(int bayWidth) {
        return chameleonGridCols(bayWidth) * 2;
    }

    /**
     * Chameleon bay width from the 36% split of the content width, less gutters. The
     * chameleon_page action uses it to work out the page count.
     */
    private int chameleonBayWidth() {
        int cw = contentWidth();
        int leftW = s(designSplitLeft(36));
        return cw - leftW - s(14) - s(8);
    }


    /**
     * An explicit toggle stored in sectionOpen wins; otherwise the section's own default applies.
     */
    private boolean isSectionOpen(ConsoleSection section) {
        return sectionOpen.getOrDefault(section.key(), section.defaultOpen());
    }

    /**
     * The sounds panel has no collapsible sections, so its stack is empty and circuitBayTop is its
     * content bottom. There is no default branch, so a new ConsolePanel constant needs a case here
     * before this compiles.
     */
    private ConsoleSection[] sectionsForPanel() {
        return switch (data.panelEnum()) {
            case FLIGHT -> FLIGHT_SECTIONS;
            case DESTINATION -> DEST_SECTIONS;
            case SCANNER -> SCANNER_SECTIONS;
            case SOUNDS -> new ConsoleSection[0];
            case POWER -> POWER_SECTIONS;
            case SYSTEMS -> SYSTEMS_SECTIONS;
            case WAYPOINTS -> WAYPOINT_SECTIONS;
        };
    }

    /** Design-space body height for a section in the natural section stack. */
    private int sectionBodyDesign(ConsoleSection section) {
        int base = section.minDesignHeight();
        return switch (section) {
            case FLIGHT_INSTRUMENTS, POWER_GAUGES -> Math.max(base, 116);
            case DEST_HEADING -> Math.max(base, 192);
            case SCANNER_LOCATE -> Math.max(base, 460);
            case SYSTEMS_CHAMELEON -> Math.max(base, 248);
            default -> base;
        };
    }

    /**
     * Section stack shared by the init methods and by renderSectionBodies and
     * recomputeContentScrollBounds. Given the same state it must give the same blocks, so drawn
     * bodies line up with the widgets. 22 matches the height of the header buttons added by
     * addSectionHeader.
     */
    private StackResult layoutStack(int areaTop) {
        ConsoleSection[] order = sectionsForPanel();
        if (order.length == 0) {
            return new StackResult(new Block[0], areaTop);
        }
        return ConsoleSectionLayout.stackNatural(
            areaTop,
            uiScale,
            22,
            8,
            order,
            this::isSectionOpen,
            this::sectionBodyDesign);
    }

    /**
     * Draws the background of each open section body at its scrolled position, sharing layoutStack
     * with the init methods.
     */
    private void renderSectionBodies(GuiGraphics g, int left, int top, ConsoleSection[] order) {
        int cx = contentLeft(left);
        int cw = contentWidth();
        int areaTop = circuitBayTop(top);
        // The game time drives the animation in the section bodies; it is 0 when no level is
        // loaded.
        int tick = minecraft.level != null ? (int) minecraft.level.getGameTime() : 0;
        for (Block block : layoutStack(areaTop).blocks()) {
            if (block.bodyHeight() > 0) {
                ConsoleTheme.drawSectionBody(g, cx + s(2), scrollY(block.bodyY()), cw - s(4), block.bodyHeight(), tick);
            }
        }
    }

    /**
     * No default branch: a new ConsoleSection constant needs a title here before this compiles.
     */
    private Component sectionTitle(ConsoleSection section) {
        return switch (section) {
            case FLIGHT_INSTRUMENTS -> Component.translatable("gallifreys_legacy.console.gui.flight_instruments");
            case FLIGHT_THROTTLE -> Component.translatable("gallifreys_legacy.console.gui.throttle_dial");
            case FLIGHT_CONTROLS -> Component.translatable("gallifreys_legacy.console.gui.flight_controls");
            case DEST_PROGRAMMER -> Component.translatable("gallifreys_legacy.console.gui.programmer.bay");
            case DEST_HEADING -> Component.translatable("gallifreys_legacy.console.gui.directional_unit");
            case POWER_GAUGES -> Component.translatable("gallifreys_legacy.console.gui.power_instruments");
            case POWER_ACTIONS -> Component.translatable("gallifreys_legacy.console.gui.power_actions");
            case SCANNER_LOCATE -> Component.translatable("gallifreys_legacy.console.gui.locate.header");
            case SYSTEMS_CHAMELEON -> Component.translatable("gallifreys_legacy.console.gui.chameleon_pick");
            case SCANNER_RADAR -> Component.translatable("gallifreys_legacy.console.gui.radar.title");
            case WAYPOINT_LIST -> Component.translatable("gallifreys_legacy.console.gui.waypoint_cells");
            case WAYPOINT_EDITOR -> Component.translatable("gallifreys_legacy.console.gui.waypoint_editor");
            case SYSTEMS_CONTROLS -> Component.translatable("gallifreys_legacy.console.gui.true_shell_bay");
            case SYSTEMS_CONSOLE -> Component.translatable("gallifreys_legacy.console.gui.console_pick");
            case AUDIO_CUES -> Component.translatable("gallifreys_legacy.console.gui.audio.cues_bay");
            case AUDIO_LIBRARY -> Component.translatable("gallifreys_legacy.console.gui.audio.library_bay");
        };
    }

    /**
     * Header buttons carry the section key as their argument; send toggles that section and
     * rebuilds. The title is cut to fit, and the tooltip offers collapse or expand depending on
     * the current state.
     */
    private void addSectionHeader(int x, int y, int w, Component title, ConsoleSection section) {
        boolean open = isSectionOpen(section);
        String text = fitWidth((open ? "\u25bc " : "\u25b6 ") + title.getString(), w - s(8));
        Component label = Component.literal(text);
        MonitorButton header = addBtn(x, y, w, s(22), label,
            "section_toggle", section.key(), MonitorButton.Kind.TAB);
        header.setTooltip(Tooltip.create(Component.translatable(open
            ? "gallifreys_legacy.console.gui.section_collapse"
            : "gallifreys_legacy.console.gui.section_expand")));
    }

    /**
     * Footer buttons are not tracked in contentBaseY, so they keep their position and visibility
     * whatever the scroll.
     */
    private MonitorButton addFooterBtn(int x, int y, int w, int h, Component label,
        String action, String arg, MonitorButton.Kind kind) {
        MonitorButton b = new MonitorButton(x, y, w, h, label, btn -> send(action, arg), kind);
        addRenderableWidget(b);
        return b;
    }

    private MonitorButton addBtn(int x, int y, int w, int h, Component label,
        String action, String arg, MonitorButton.Kind kind) {
        return addBtn(x, y, w, h, label, action, arg, kind, null);
    }

    /**
     * A String argument is fixed when the button is built. Every button made here is registered
     * for scrolling, and also for collapse-hiding when a section is given.
     */
    private MonitorButton addBtn(int x, int y, int w, int h, Component label,
        String action, String arg, MonitorButton.Kind kind, ConsoleSection section) {
        MonitorButton b = new MonitorButton(x, y, w, h, label, btn -> send(action, arg), kind);
        if (section != null) {
            trackContent(b, y, section);
        } else {
            trackContent(b, y);
        }
        addRenderableWidget(b);
        return b;
    }

    private MonitorButton addBtn(int x, int y, int w, int h, Component label,
        String action, java.util.function.Supplier<String> arg, MonitorButton.Kind kind) {
        return addBtn(x, y, w, h, label, action, arg, kind, null);
    }

    /**
     * The Supplier variant reads its argument when the button is clicked, which is how typed text
     * reaches the server.
     */
    private MonitorButton addBtn(int x, int y, int w, int h, Component label,
        String action, java.util.function.Supplier<String> arg, MonitorButton.Kind kind,
        ConsoleSection section) {
        MonitorButton b = new MonitorButton(x, y, w, h, label, btn -> send(action, arg.get()), kind);
        if (section != null) {
            trackContent(b, y, section);
        } else {
            trackContent(b, y);
        }
        addRenderableWidget(b);
        return b;
    }

    /**
     * Joins the three fields with commas, for example "100,64,-200". With no programmer it returns
     * an empty string.
     */
    private String programmedCoordsArg() {
        if (coordinateProgrammer == null) {
            return "";
        }
        return coordinateProgrammer.valueX() + ","
            + coordinateProgrammer.valueY() + ","
            + coordinateProgrammer.valueZ();
    }

    /**
     * Navigation actions (close, section_toggle, audio paging, focus and scrolling, waypoint
     * scrolling, chameleon paging and preview) change local state and rebuild or play locally.
     * locate_page, refresh and every other action go to the server with the TARDIS id and panel
     * ordinal.
     */
    private void send(String action, String arg) {
        if ("close".equals(action)) {
            onClose();
            return;
        }
        if ("noop".equals(action)) {
            return;
        }
        // Unknown keys are ignored. A known key flips the section's effective state, default
        // included, and rebuilds.
        if ("section_toggle".equals(action)) {
            ConsoleSection section = ConsoleSection.byKey(arg);
            if (section != null) {
                sectionOpen.put(section.key(), !isSectionOpen(section));
                rebuildConsole();
            }
            return;
        }
        // A bad number falls back to page 0, and the value is clamped to 0 to 4. Focus, open
        // folder and variant scroll are cleared so the new page picks its own defaults.
        if ("audio_page".equals(action)) {
            try {
                audioPage = Integer.parseInt(arg);
            } catch (Exception ignored) {
                audioPage = 0;
            }
            audioPage = Math.max(0, Math.min(4, audioPage));
            audioFolderScroll = 0;
            audioFocusSlot = "";
            audioOpenControl = "";
            rebuildConsole();
            return;
        }
        // Clicking the open folder closes it; clicking another opens it instead. Opening a folder
        // focuses its first cue.
        if ("audio_group".equals(action)) {
            String id = arg == null ? "" : arg;
            audioOpenControl = id.equals(audioOpenControl) ? "" : id;
            if (!audioOpenControl.isEmpty() && FlightAudio.isGroup(audioOpenControl)) {
                java.util.List<FlightAudio.Cue> flightCues = FlightAudio.cues(audioOpenControl);
                if (!flightCues.isEmpty()) {
                    audioFocusSlot = flightCues.get(0).choiceId();
                    audioFolderScroll = 0;
                }
                rebuildConsole();
                return;
            }
            if (!audioOpenControl.isEmpty()) {
                ConsoleControlId owner = ConsoleControlId.byName(audioOpenControl);
                if (owner != null) {
                    java.util.List<String> suffixes = ConsoleControlSounds.stateSuffixes(owner);
                    if (!suffixes.isEmpty()) {
                        audioFocusSlot = ConsoleControlSounds.fileStem(owner, suffixes.get(0));
                        audioFolderScroll = 0;
                    }
                } else if ("sequences".equals(audioOpenControl)) {
                    // The loop takes only the first sequence cue and focuses its "_use" stem.
                    for (String sequence : ConsoleControlSounds.SEQUENCE_CUES) {
                        audioFocusSlot = sequence + "_use";
                        audioFolderScroll = 0;
                        break;
                    }
                }
            }
            rebuildConsole();
            return;
        }
        if ("audio_focus".equals(action)) {
            audioFocusSlot = arg == null ? "" : arg;
            audioFolderScroll = 0;
            rebuildConsole();
            return;
        }
        // Downward steps are unbounded here; initAudioLibrary clamps the offset during the
        // rebuild.
        if ("audio_scroll".equals(action)) {
            if ("up".equals(arg)) {
                audioFolderScroll = Math.max(0, audioFolderScroll - 1);
            } else {
                audioFolderScroll++;
            }
            rebuildConsole();
            return;
        }
        if ("audio_cue_scroll".equals(action)) {
            if ("up".equals(arg)) {
                audioCueScroll = Math.max(0, audioCueScroll - 1);
            } else {
                audioCueScroll++;
            }
            rebuildConsole();
            return;
        }
        if ("waypoint_scroll".equals(action)) {
            if ("up".equals(arg)) {
                waypointScroll = Math.max(0, waypointScroll - 1);
            } else {
                waypointScroll++;
            }
            rebuildConsole();
            return;
        }
        if ("locate_scroll".equals(action)) {
            return;
        }
        // Page changes happen on the server. The new page comes back in data.locatePage, and
        // rebuildConsole resets locateRowScroll when it differs from lastLocatePage.
        if ("locate_page".equals(action)) {
            PacketDistributor.sendToServer(
                new ConsoleActionPayload(
                    data.tardisId(), data.panel(), action, arg == null ? "" : arg));
            return;
        }
        // Preview is client-side playback only; nothing is sent.
        if ("audio_preview".equals(action)) {
            if (arg != null && !arg.isBlank()) {
                TardisAudioPreview.play(data, arg);
            }
            return;
        }
        // Pages wrap both ways. Example: 9 exteriors at 4 per page make 3 pages; next from page 2
        // goes to 0, and prev from 0 gives floorMod(-1, 3)=2.
        if ("chameleon_page".equals(action)) {
            int perPage = chameleonPerPage(chameleonBayWidth());
            int pages = Math.max(1, (data.exteriorChoices().size() + perPage - 1) / perPage);
            if ("next".equals(arg)) {
                chameleonPage = (chameleonPage + 1) % pages;
            } else {
                chameleonPage = Math.floorMod(chameleonPage - 1, pages);
            }
            rebuildConsole();
            return;
        }
        // Refresh asks the server to reopen the current panel by its id, which should bring back a
        // fresh payload.
        if ("refresh".equals(action)) {
            PacketDistributor.sendToServer(
                new ConsoleActionPayload(
                    data.tardisId(), data.panel(), "open_panel", data.panelEnum().id()));
            return;
        }
        // Everything else, such as set_coords, facing, go, save, audio_pick and audio_volume, is
        // forwarded as is, with null sent as an empty string. Nothing changes locally here.
        PacketDistributor.sendToServer(
            new ConsoleActionPayload(
                data.tardisId(), data.panel(), action, arg == null ? "" : arg));
    }

    /**
     * Widgets are drawn here rather than through the default widget pass. Order matters: section
     * backgrounds, then scrolled widgets, then the readout, whose opaque fill hides rows scrolled
     * under it, then pinned widgets over the readout, and finally the scroll bar, footer and Done
     * button outside the scissor.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ensureLayoutFresh();
        // Full-window dimming replaces renderBackground, which is overridden to draw nothing.
        g.fill(0, 0, this.width, this.height, 0xC0000000);
        // Centered floating console panel
        int left = this.panelLeft;
        int top = this.panelTop;
        g.fill(left - s(4), top - s(4), left + panelW + s(4), top + panelH + s(4), 0xFF6E5428);
        ConsoleTheme.drawBezel(g, left, top, panelW, panelH, 0xFF6E5428, 0xFFD4A84B);
        g.fill(left, top, left + panelW, top + panelH, 0xF50A0C10);
        int headerH = s(40);
        g.fill(left + s(4), top + s(4), left + panelW - s(4), top + headerH, 0xE010141C);
        int tick = minecraft.level != null ? (int) minecraft.level.getGameTime() : 0;
        ConsoleTheme.drawScanlines(g, left + s(4), top + s(4), panelW - s(8), headerH - s(4), tick);
        int pad = s(12);
        // An empty TARDIS name shows a fixed default title instead.
        String ship = data.tardisName().isEmpty() ? "TYPE 40 TT CAPSULE" : data.tardisName().toUpperCase();
        g.drawString(this.font, ship, left + pad, top + s(10), 0xFFE8A020, false);
        Component panelName = data.panelEnum().displayName();
        // The panel name starts after the ship name and must stop before the LED column. It is
        // skipped when less than 20 design px remain.
        int panelX = left + pad + this.font.width(ship) + s(10);
        int maxPanelW = left + panelW - pad - s(52) - panelX;
        if (maxPanelW > s(20)) {
            g.drawString(this.font, fitWidth(panelName.getString(), maxPanelW),
                panelX, top + s(10), 0xFF2EC4B6, false);
        }
        int ledX = left + panelW - pad - s(48);
        int ledRow = this.font.lineHeight + s(2);
        // Status lights. Power is green unless the state is OFFLINE, and the flight light turns
        // red in vortex limbo.
        drawLed(g, ledX, top + s(8), poweredLed(), poweredLed() ? 0xFF5ECF8A : 0xFFE05A48, "PWR");
        drawLed(g, ledX, top + s(8) + ledRow, data.locked(), 0xFFE0B040, "LCK");
        drawLed(g, ledX, top + s(8) + ledRow * 2, data.flying(), data.vortexLimbo() ? 0xFFE05A48 : 0xFF2EC4B6, "FLT");
        drawLed(g, ledX, top + s(8) + ledRow * 3, data.chronoActive(), 0xFFE8A020, "CHR");
        g.fill(left + pad, top + contentTop - s(3), left + panelW - pad, top + contentTop - s(2), 0xFFD4A84B);
        g.fill(left + pad, top + contentTop - s(1), left + panelW - pad, top + contentTop, 0xFF6E5428);
        int cx = contentLeft(left);
        int cw = contentWidth();
        ConsoleTheme.drawContentWell(g, cx - s(2), viewportTop - s(2), cw + s(4), viewportBottom - viewportTop + s(4));
        int scissorLeft = cx;
        int scissorRight = left + panelW - pad;
        // Content drawing and widgets are clipped to the viewport between the title strip and the
        // footer.
        g.enableScissor(scissorLeft, viewportTop, scissorRight, viewportBottom);
        switch (data.panelEnum()) {
            case FLIGHT -> renderFlight(g, left, top);
            case DESTINATION -> renderDestination(g, left, top);
            case SCANNER -> renderScanner(g, left, top);
            case SOUNDS -> renderSounds(g, left, top);
            case POWER -> renderPower(g, left, top);
            case SYSTEMS -> renderSystems(g, left, top, mouseX, mouseY, partialTick);
            case WAYPOINTS -> renderWaypoints(g, left, top);
        }
        // Render widgets inside the scroll scissor; Done is drawn after scissor in the fixed footer.
        for (Renderable r : renderables) {
            // Pinned widgets sit above scrollOriginY and are drawn after the readout, so the
            // readout's fill does not cover them.
            if (r == doneButton || isPinnedWidget(r)) {
                continue;
            }
            r.render(g, mouseX, mouseY, partialTick);
        }
        renderPanelReadout(g, left, top);
        for (Renderable r : renderables) {
            if (r != doneButton && isPinnedWidget(r)) {
                r.render(g, mouseX, mouseY, partialTick);
            }
        }
        g.disableScissor();
        renderScrollChrome(g, left);
        renderFixedFooter(g, left, top);
        if (doneButton != null) {
            doneButton.render(g, mouseX, mouseY, partialTick);
        }
    }

    /**
     * A widget is pinned when its recorded base lies above scrollOriginY. Untracked renderables,
     * including the footer button, are never pinned.
     */
    private boolean isPinnedWidget(Renderable r) {
        Integer base = r instanceof AbstractWidget w ? contentBaseY.get(w) : null;
        return base != null && base < scrollOriginY;
    }

    /**
     * The scroll bar appears only when content can scroll. The thumb is a fifth of the track, at
     * least 22 design px, and placed by scroll fraction. Example: a 200 px track gives a 40 px
     * thumb, and half scroll puts it 80 px below the track top.
     */
    private void renderScrollChrome(GuiGraphics g, int left) {
        if (contentScrollMax <= 0) {
            return;
        }
        int pad = s(12);
        int barX = left + panelW - pad - s(5);
        int trackTop = viewportTop + s(4);
        int trackH = Math.max(s(20), viewportBottom - viewportTop - s(8));
        g.fill(barX, trackTop, barX + s(3), trackTop + trackH, 0xFF1E2430);
        int thumbH = Math.max(s(22), trackH / 5);
        float ratio = contentScrollMax <= 0 ? 0f : contentScrollY / (float) contentScrollMax;
        int thumbY = trackTop + Math.round((trackH - thumbH) * ratio);
        g.fill(barX, thumbY, barX + s(3), thumbY + thumbH, 0xFF1A7A72);
    }

    /**
     * Footer strip under the viewport. Only the sounds panel shows a hint: the four volumes on
     * page 4, otherwise the focused cue with its chosen variant, or a help line when the focus id
     * resolves to no cue.
     */
    private void renderFixedFooter(GuiGraphics g, int left, int top) {
        int pad = s(12);
        int footerTop = top + panelH - s(32);
        g.fill(left + pad, footerTop, left + panelW - pad, footerTop + s(31), 0xFF0C1018);
        g.fill(left + pad, footerTop, left + panelW - pad, footerTop + 1, 0xFF6E5428);
        int hintY = footerTop + s(7);
        Component hint = switch (data.panelEnum()) {
            case SOUNDS -> {
                if (audioPage == 4) {
                    yield Component.translatable(
                        "gallifreys_legacy.console.gui.audio.volumes",
                        data.audioDoorVolume(), data.audioFlightVolume(),
                        data.audioHumVolume(), data.audioControlVolume());
                }
                TardisAudioCue focus = TardisAudioApi.getCue(audioFocusSlot).orElse(null);
                yield focus != null
                    ? Component.translatable("gallifreys_legacy.console.gui.audio.focused",
                        focus.displayName(),
                        TardisAudioMatrix.variantDisplayName(
                            focus.id(), data.audioChoice(focus.id())))
                    : Component.translatable("gallifreys_legacy.console.gui.audio.library_help");
            }
            default -> null;
        };
        if (hint != null) {
            int maxW = panelW - pad * 2;
            // The hint is cut to half the inner width and right-aligned, leaving the left side
            // free.
            String text = fitWidth(hint.getString(), maxW / 2);
            int tw = font.width(text);
            g.drawString(font, text, left + panelW - pad - tw, hintY, 0xFF8A92A0, false);
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dimming is drawn in render().
    }

    /**
     * Flight, destination, power and waypoints need only their section backgrounds; their widgets
     * are drawn by the loops in render.
     */
    private void renderFlight(GuiGraphics g, int left, int top) {
        renderSectionBodies(g, left, top, FLIGHT_SECTIONS);
    }

    private void renderDestination(GuiGraphics g, int left, int top) {
        renderSectionBodies(g, left, top, DEST_SECTIONS);
    }

    private void renderPower(GuiGraphics g, int left, int top) {
        renderSectionBodies(g, left, top, POWER_SECTIONS);
    }

    private void renderWaypoints(GuiGraphics g, int left, int top) {
        renderSectionBodies(g, left, top, WAYPOINT_SECTIONS);
    }

    /**
     * Draws the section backgrounds, then the 3D exterior previews of the chameleon page in
     * frames, with extra bars on the engaged exterior.
     */
    private void renderSystems(GuiGraphics g, int left, int top, int mouseX, int mouseY, float partialTick) {
        renderSectionBodies(g, left, top, SYSTEMS_SECTIONS);
        // Flushing before the previews sends the queued GUI draws first, so the 3D previews are
        // layered correctly over the section backgrounds.
        g.flush();
        for (ChameleonPreviewSlot slot : chameleonPreviews) {
            // Cards wholly above or below the viewport are skipped.
            if ((slot.y + slot.h) <= viewportTop || slot.y >= viewportBottom) {
                continue;
            }
            boolean engaged = slot.exteriorId.equals(data.exteriorId()) && data.chameleonEngaged();
            ConsoleTheme.drawHexFrame(g, slot.x - s(2), slot.y - s(2), slot.w + s(4), slot.h + s(4),
                engaged ? 0xFF2EC4B6 : 0xFF6E5428, 0xFF080C12);
            TardisShellGuiPreview.render(
                g, slot.exteriorId,
                slot.x, slot.y, slot.w, slot.h,
                partialTick, mouseX, mouseY);
            if (engaged) {
                g.fill(slot.x, slot.y, slot.x + slot.w, slot.y + 2, 0xFF2EC4B6);
                g.fill(slot.x, slot.y + slot.h - 2, slot.x + slot.w, slot.y + slot.h, 0xFF2EC4B6);
            }
        }
        // After any preview was drawn, depth testing is turned off and depth writes back on before
        // the widgets draw.
        if (!chameleonPreviews.isEmpty()) {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(true);
        }
        g.flush();
    }

    /**
     * Draws the section backgrounds, then a 1-based page label centred on the locate nav row, or
     * an empty-results line when nothing was found and no nav row exists.
     */
    private void renderScanner(GuiGraphics g, int left, int top) {
        int cx = contentLeft(left);
        int cw = contentWidth();
        renderSectionBodies(g, left, top, SCANNER_SECTIONS);
        int total = data.locateTotal();
        int pages = ConsoleLocateSupport.locatePageCount(total);
        // floorMod keeps the displayed page in range even for an out-of-range value. Example: page
        // -1 with 3 pages shows as page 3.
        int page = Math.floorMod(data.locatePage(), pages) + 1;
        if (pages > 1 && locateNavBaseY > 0) {
            String pageLabel = Component.translatable(
                "gallifreys_legacy.console.gui.locate.page_label",
                page, pages, total).getString();
            int tw = font.width(pageLabel);
            int navCenter = cx + (cw - s(12)) / 2 + s(6);
            g.drawString(font, pageLabel, navCenter - tw / 2, scrollY(locateNavBaseY + s(5)), 0xFFE8A020, false);
        } else if (total == 0) {
            g.drawString(font,
                Component.translatable("gallifreys_legacy.console.gui.locate.empty"),
                cx + s(10), scrollY(locateListTop), 0xFF8A92A0, false);
        }
    }

    /**
     * Draws the readout box at the top of the content, clips its text to the box, and writes the
     * panel's status rows. It then draws a thin rule at scrollOriginY marking where scrolling
     * starts.
     */
    private void renderPanelReadout(GuiGraphics g, int left, int top) {
        if (data.panelEnum() == ConsolePanel.SOUNDS || readoutHeightPx() <= 0) {
            return;
        }
        int cx = contentLeft(left);
        int cw = contentWidth();
        int ry = top + contentTop;
        int readoutH = readoutHeightPx();
        // Opaque fill from the readout top down to the scroll origin, covering any scrolled widget
        // that has moved up under this band.
        if (scrollOriginY > ry) {
            g.fill(cx - s(2), ry, cx + cw + s(2), scrollOriginY, 0xFF07090E);
        }
        drawReadout(g, cx + s(2), ry, cw - s(4), readoutH);
        beginReadoutText(g, cx, cw, ry, readoutH);
        switch (data.panelEnum()) {
            case FLIGHT -> {
                // The phase ordinal is clamped into the enum's range, so an unexpected value shows
                // the nearest phase instead of failing. Vortex limbo overrides the phase text.
                FlightPhase phase = FlightPhase.values()[Mth.clamp(data.flightPhase(), 0, FlightPhase.values().length - 1)];
                String status = data.vortexLimbo()
                    ? Component.translatable("gallifreys_legacy.console.gui.limbo").getString()
                    : Component.translatable("gallifreys_legacy.console.gui.phase." + phase.name().toLowerCase(Locale.ROOT)).getString();
                int lcw = leftColW(cx, cw);
                g.drawString(font, status, cx + s(10), readoutLineY(ry, 0), data.vortexLimbo() ? 0xFFE05A48 : data.flying() ? 0xFF2EC4B6 : 0xFFF0E6D2, false);
                // Throttle levels 2, 3 and 4 have names; 1 and any other value read as NORMAL.
                String throttleName = switch (data.throttle()) {
                    case 2 -> "FASTER";
                    case 3 -> "RAPID";
                    case 4 -> "WARP";
                    default -> "NORMAL";
                };
                g.drawString(font, Component.translatable("gallifreys_legacy.console.gui.helmic",
                    data.throttle(), throttleName), cx + s(10), readoutLineY(ry, 1), 0xFFF0E6D2, false);
                String seqLine = data.sequenceId() == null || "NONE".equals(data.sequenceId()) || data.sequenceId().isEmpty()
                    ? Component.translatable("gallifreys_legacy.console.gui.sequence.idle").getString()
                    : Component.translatable("gallifreys_legacy.console.gui.sequence.progress",
                    data.sequenceStep() + 1, Math.max(1, data.sequenceTotal()),
                    sequenceControlName(data.nextControl())).getString();
                g.drawString(font, seqLine, cx + s(10), readoutLineY(ry, 2), 0xFFE8A020, false);
                // Drawn at the right of the first row, 100 px left of the right column's edge.
                if (data.pendingHandbrake()) {
                    g.drawString(font, Component.translatable("gallifreys_legacy.console.gui.handbrake_armed"),
                        cx + lcw - s(100), readoutLineY(ry, 0), 0xFFE0B040, false);
                }
            }
            case DESTINATION -> {
                    if (data.destDim().isEmpty()) {
                        g.drawString(font,
                            Component.translatable("gallifreys_legacy.message.console.no_destination"),
                            cx + s(10), readoutLineY(ry, 0), 0xFF8A92A0, false);
                    }
                    else {
                        g.drawString(font, trim(data.destDim(), 40), cx + s(10), readoutLineY(ry, 0), 0xFFF0E6D2, false);
                        int compass = TardisRotation.compassDegreesFromDestination(data.destFacing(), data.destDiagonal());
                        Component status = compass >= 0
                            ? Component.translatable("gallifreys_legacy.console.gui.dest_heading", compass, ConsoleTheme.compassLabel(compass))
                            : Component.translatable("gallifreys_legacy.console.gui.dest_heading_free");
                        g.drawString(font, status, cx + s(10), readoutLineY(ry, 1), 0xFFE8A020, false);
                    }
                    // Cost as a fraction of the main maximum, with the divisor at least 1 and the
                    // result clamped to 0..1. Example: cost 250 against max 1000 fills a quarter
                    // of the meter.
                    float costRatio = (float) Mth.clamp(
                        data.flightCost() / Math.max(1.0, data.mainMax()), 0.0, 1.0);
                    int meterW = cw - s(28);
                    int meterY = readoutMeterBandY(ry, readoutH);
                    ConsoleTheme.drawEnergyMeter(g, font, cx + s(10), meterY, meterW, s(28),
                        costRatio, 0xFF2EC4B6,
                        Component.translatable("gallifreys_legacy.console.gui.flight_cost_label"),
                        String.format("%.1f Ω", data.flightCost()), false);
            }
            case SCANNER -> {
                line(g, cx + s(10), readoutLineY(ry, 0),
                    Component.translatable("gallifreys_legacy.console.gui.scan.owner",
                        data.ownerName().isEmpty() ? "\u2014" : data.ownerName()), 0xFFF0E6D2);
                if (!data.exteriorDim().isEmpty()) {
                    line(g, cx + s(10), readoutLineY(ry, 1),
                        Component.translatable("gallifreys_legacy.console.gui.scan.materialised",
                            trim(data.exteriorDim(), 16), data.exteriorX(), data.exteriorY(), data.exteriorZ()),
                        0xFFE8A020);
                } else {
                    line(g, cx + s(10), readoutLineY(ry, 1),
                        Component.translatable("gallifreys_legacy.console.gui.scan.dematerialised"), 0xFF2EC4B6);
                }
                line(g, cx + s(10), readoutLineY(ry, 2),
                    Component.translatable("gallifreys_legacy.console.gui.scan.doors",
                        data.doorsOpen() ? Component.translatable("gallifreys_legacy.console.gui.open")
                            : Component.translatable("gallifreys_legacy.console.gui.closed"),
                        data.doorsSealed() ? Component.translatable("gallifreys_legacy.console.gui.sealed")
                            : Component.translatable("gallifreys_legacy.console.gui.unsealed")), 0xFFF0E6D2);
            }
            case POWER -> {
                // The ordinal is clamped like the flight phase. Critical, brownout and limp share
                // the alarm colour.
                PowerState state = PowerState.values()[Mth.clamp(data.powerState(), 0, PowerState.values().length - 1)];
                int stateColor = switch (state) {
                    case NOMINAL -> 0xFF5ECF8A;
                    case LOW -> 0xFFE0B040;
                    case CRITICAL, BROWNOUT, LIMP -> 0xFFE05A48;
                    case OFFLINE -> 0xFF8A92A0;
                };
                g.drawString(font, Component.translatable("gallifreys_legacy.console.gui.power_state",
                    Component.translatable("gallifreys_legacy.console.gui.power." + state.getSerializedName())),
                    cx + s(10), readoutLineY(ry, 0), stateColor, false);
                g.drawString(font, Component.translatable("gallifreys_legacy.console.gui.caps_full",
                    data.capacitors(), data.capacitorSlots(),
                    data.capacityLevel(), data.capacityMax()), cx + s(10), readoutLineY(ry, 1), 0xFF8A92A0, false);
                // The hull line appears only when TardisClientScan finds a flight door, and uses
                // the door's synced health and shield values.
                TardisInteriorDoorBlockEntity hullDoor = TardisClientScan.primaryFlightDoor();
                if (hullDoor != null) {
                    g.drawString(font, Component.translatable("gallifreys_legacy.hull.readout",
                            hullDoor.syncedHullHealth(), hullDoor.syncedHullHealthMax(),
                            hullDoor.syncedHullShields(), hullDoor.syncedHullShieldsMax()),
                        cx + s(10), readoutLineY(ry, 3), 0xFFF0E6D2, false);
                }
                if (data.brownout()) {
                    // The grace value is divided by 20 to turn game ticks into seconds.
                    g.drawString(font, Component.translatable("gallifreys_legacy.console.gui.brownout_grace",
                        data.brownoutGrace() / 20), cx + s(10), readoutLineY(ry, 2), 0xFFE05A48, false);
                } else if (data.limp()) {
                    g.drawString(font, Component.translatable("gallifreys_legacy.console.gui.limp_active"),
                        cx + s(10), readoutLineY(ry, 2), 0xFFE0B040, false);
                }
            }
            case SYSTEMS -> {
                g.drawString(font, Component.translatable("gallifreys_legacy.console.gui.shell",
                    shortExterior(data.exteriorId())), cx + s(10), readoutLineY(ry, 0), 0xFFF0E6D2, false);
                if (data.chameleonEngaged()) {
                    g.drawString(font, Component.translatable("gallifreys_legacy.console.gui.true_shell",
                        shortExterior(data.chameleonTrueId())), cx + s(10), readoutLineY(ry, 1), 0xFF2EC4B6, false);
                }
            }
            case WAYPOINTS -> {
                g.drawString(font, Component.translatable("gallifreys_legacy.console.gui.waypoint_count",
                    data.waypoints().size()), cx + s(10), readoutLineY(ry, 0), 0xFF8A92A0, false);
                // Coordinates appear only while the picked index is still inside the current list.
                if (selectedWaypoint >= 0 && selectedWaypoint < data.waypoints().size()) {
                    ConsoleOpenPayload.WaypointEntry wp = data.waypoints().get(selectedWaypoint);
                    g.drawString(font, Component.translatable("gallifreys_legacy.console.gui.waypoint_selected",
                        wp.name(), trim(wp.dim(), 24), wp.x(), wp.y(), wp.z()),
                        cx + s(10), readoutLineY(ry, 1), 0xFFE8A020, false);
                }
            }
        }
        endReadoutText(g);
        g.fill(cx + s(2), scrollOriginY - s(2), cx + cw - s(2), scrollOriginY, 0xFF6E5428);
    }

    /**
     * Draws the bay frames for the sounds panel: one wide bay with four volume meters on page 4,
     * otherwise a cue bay and a library bay split at 32% of the content width. Positions match
     * those used by initSounds and initAudioLibrary.
     */
    private void renderSounds(GuiGraphics g, int left, int top) {
        int cx = contentLeft(left);
        int cw = contentWidth();
        int tick = minecraft.level != null ? (int) minecraft.level.getGameTime() : 0;
        int contentY = scrollY(circuitBayTop(top));
        // Adding the scroll offset stretches the bay as content scrolls, so its bottom stays near
        // the viewport bottom.
        int bayH = Math.max(s(120), viewportBottom - circuitBayTop(top) + contentScrollY - s(4));
        if (audioPage == 4) {
            ConsoleTheme.drawCircuitBay(g, font,
                Component.translatable("gallifreys_legacy.console.gui.audio.volumes_bay"),
                cx + s(2), contentY, cw - s(4), bayH, tick);
            int meterW = cw - s(180);
            int meterX = cx + s(120);
            int my = bayContentY(contentY);
            ConsoleTheme.drawEnergyMeter(g, font, meterX, my, meterW, s(14),
                data.audioDoorVolume() / 100f, 0xFF2EC4B6, Component.translatable("gallifreys_legacy.console.gui.audio.vol.doors"),
                data.audioDoorVolume() + "%");
            my += s(48);
            ConsoleTheme.drawEnergyMeter(g, font, meterX, my, meterW, s(14),
                data.audioFlightVolume() / 100f, 0xFFE8A020, Component.translatable("gallifreys_legacy.console.gui.audio.vol.flight"),
                data.audioFlightVolume() + "%");
            my += s(48);
            ConsoleTheme.drawEnergyMeter(g, font, meterX, my, meterW, s(14),
                data.audioHumVolume() / 100f, 0xFFD4A84B, Component.translatable("gallifreys_legacy.console.gui.audio.vol.hum"),
                data.audioHumVolume() + "%");
            my += s(48);
            ConsoleTheme.drawEnergyMeter(g, font, meterX, my, meterW, s(14),
                data.audioControlVolume() / 100f, 0xFF2EC4B6, Component.translatable("gallifreys_legacy.console.gui.audio.vol.controls"),
                data.audioControlVolume() + "%");
        } else {
            int cueW = s(designSplitLeft(32));
            int libX = cx + cueW + s(14);
            int libW = cw - cueW - s(14);
            ConsoleTheme.drawCircuitBay(g, font,
                Component.translatable("gallifreys_legacy.console.gui.audio.cues_bay"),
                cx + s(2), contentY, cueW - s(4), bayH, tick);
            ConsoleTheme.drawCircuitBay(g, font,
                Component.translatable("gallifreys_legacy.console.gui.audio.library_bay"),
                libX, contentY, libW, bayH, tick);
        }
    }

    /**
     * Wheel targets in priority order: the audio variant and cue lists, the waypoint list, the
     * locate list (rows first, then pages), the chameleon grid (page flips), and finally the whole
     * content. A positive scrollY moves up or back.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Horizontal-only scrolling is left to the default handling.
        if (scrollY == 0.0) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // These rectangles are compared without scrollY mapping.
        if (data.panelEnum() == ConsolePanel.SOUNDS && audioPage != 4) {
            if (inRect(mouseX, mouseY, folderListLeft, folderListTop, folderListRight, folderListBottom)) {
                if (scrollY > 0.0) {
                    audioFolderScroll = Math.max(0, audioFolderScroll - 1);
                } else {
                    audioFolderScroll++;
                }
                rebuildConsole();
                return true;
            }
            if (inRect(mouseX, mouseY, cueListLeft, cueListTop, cueListRight, cueListBottom)) {
                if (scrollY > 0.0) {
                    audioCueScroll = Math.max(0, audioCueScroll - 1);
                } else {
                    audioCueScroll++;
                }
                rebuildConsole();
                return true;
            }
        }
        if (data.panelEnum() == ConsolePanel.WAYPOINTS
            && inRect(mouseX, mouseY, waypointListLeft, scrollY(waypointListTop),
            waypointListRight, scrollY(waypointListBottom))) {
            if (scrollY > 0.0) {
                waypointScroll = Math.max(0, waypointScroll - 1);
            } else {
                waypointScroll++;
            }
            rebuildConsole();
            return true;
        }
        // Inside the locate list the wheel steps rows while any are hidden. Otherwise it flips
        // server pages when there are several, and it consumes the event either way.
        if (data.panelEnum() == ConsolePanel.SCANNER
            && inRect(mouseX, mouseY, locateListLeft, scrollY(locateListTop), locateListRight, scrollY(locateListBottom))) {
            if (locateListMaxScroll > 0) {
                if (scrollY > 0.0) {
                    locateRowScroll = Math.max(0, locateRowScroll - 1);
                } else {
                    locateRowScroll = Math.min(locateListMaxScroll, locateRowScroll + 1);
                }
                rebuildConsole();
                return true;
            }
            int pages = ConsoleLocateSupport.locatePageCount(data.locateTotal());
            if (pages > 1) {
                send("locate_page", scrollY > 0.0 ? "prev" : "next");
            }
            return true;
        }
        // The chameleon grid takes the wheel only when there is more than one page; otherwise the
        // event falls through to content scrolling.
        if (data.panelEnum() == ConsolePanel.SYSTEMS
            && inRect(mouseX, mouseY, chameleonBayLeft, scrollY(chameleonBayTop), chameleonBayRight, scrollY(chameleonBayBottom))) {
            List<String> choices = data.exteriorChoices();
            int perPage = chameleonPerPage(chameleonBayRight - chameleonBayLeft);
            if (choices.size() > perPage) {
                if (scrollY > 0.0) {
                    send("chameleon_page", "prev");
                } else {
                    send("chameleon_page", "next");
                }
                return true;
            }
        }
        int pad = s(12);
        int cx = contentLeft(panelLeft);
        // Content scrolling only moves the tracked widgets, with no rebuild, so typed text and
        // focus survive.
        if (contentScrollMax > 0
            && inRect(mouseX, mouseY, cx, viewportTop, panelLeft + panelW - pad, viewportBottom)) {
            // The step is 32 design px, but never less than s(20). Example at uiScale 1: 32 px per
            // notch, clamped at both ends of the range.
            int step = Math.max(s(20), Math.round(32f * uiScale));
            contentScrollY = Mth.clamp(contentScrollY - (int) Math.signum(scrollY) * step, 0, contentScrollMax);
            applyContentScrollPositions();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void line(GuiGraphics g, int x, int y, Component text, int color) {
        g.drawString(this.font, text, x, y, color, false);
    }

    private static String flag(boolean on, String label) {
        return on ? "[" + label + "]" : label.toLowerCase();
    }

    private void drawLed(GuiGraphics g, int x, int y, boolean on, int color, String label) {
        ConsoleTheme.drawLed(g, font, x, y, Math.max(4, s(6)), on, color, label);
    }

    private void drawReadout(GuiGraphics g, int x, int y, int w, int h) {
        ConsoleTheme.drawReadout(g, x, y, w, h);
    }

    private void drawBar(GuiGraphics g, int x, int y, int w, int h, double value, double max, int fill, String label) {
        ConsoleTheme.drawBar(g, font, x, y, w, h, value, max, fill, label, s(9));
    }

    /**
     * Drops any namespace before the colon and looks up the control's translation, falling back to
     * the bare name. A null or empty id gives a fixed placeholder glyph.
     */
    private static Component sequenceControlName(String id) {
        if (id == null || id.isEmpty()) {
            return Component.literal("\u2014");
        }
        String leaf = id;
        int colon = leaf.indexOf(':');
        if (colon >= 0) {
            leaf = leaf.substring(colon + 1);
        }
        return Component.translatableWithFallback(
            "gallifreys_legacy.console.control." + leaf, leaf);
    }

    /**
     * Keeps the part after the last slash, then after the first colon, and cuts it to 16
     * characters. Example: "gallifreys_legacy:consoles/hartnell" becomes "hartnell". A null or
     * empty id gives a placeholder glyph.
     */
    private static String shortExterior(String id) {
        if (id == null || id.isEmpty()) {
            return "\u2014";
        }
        int slash = id.lastIndexOf('/');
        String leaf = slash >= 0 ? id.substring(slash + 1) : id;
        int colon = leaf.indexOf(':');
        if (colon >= 0) {
            leaf = leaf.substring(colon + 1);
        }
        return trim(leaf, 16);
    }

    /**
     * Strings longer than max are cut so that the result, ellipsis included, is exactly max
     * characters long. Example: trim("abcdef", 4) gives "abc" plus the ellipsis; null gives "".
     */
    private static String trim(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() <= max ? s : s.substring(0, max - 1) + "\u2026";
    }

    /**
     * Cuts by measured pixel width rather than character count, removing one trailing character at
     * a time until the text plus an ellipsis fits. At least one character is kept, so the result
     * can still be wider than maxWidth.
     */
    private String fitWidth(String text, int maxWidth) {
        if (text == null || text.isEmpty() || maxWidth <= 0) {
            return text == null ? "" : text;
        }
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "\u2026";
        String raw = text;
        while (raw.length() > 1 && font.width(raw + ellipsis) > maxWidth) {
            raw = raw.substring(0, raw.length() - 1);
        }
        return raw + ellipsis;
    }

    /**
     * The power light is on for every state except OFFLINE, comparing the payload's ordinal with
     * the enum's.
     */
    private boolean poweredLed() {
        return data.powerState() != PowerState.OFFLINE.ordinal();
    }

    /**
     * Polls the preview cooldown each tick so the preview button re-enables without waiting for a
     * rebuild.
     */
    @Override
    public void tick() {
        super.tick();
        if (audioPreviewButton != null) {
            audioPreviewButton.active = !TardisAudioPreview.onCooldown();
        }
    }

    /**
     * Stops any preview sound and tells the server the console closed, before the default close
     * handling runs.
     */
    @Override
    public void onClose() {
        TardisAudioPreview.stop();
        if (data != null) {
            PacketDistributor.sendToServer(
                new ConsoleActionPayload(
                    data.tardisId(), data.panel(), "console_close", ""));
        }
        super.onClose();
    }

    /**
     * Returning false means opening the console does not pause a singleplayer game.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

}
