/*
 * Shows a Circos plot of a sample's chromosomes in a Swing panel, or centered messages in place of
 * the plot when no chromosome can be shown. The constructor takes its collaborators from
 * ConstructorParams. It registers repaint listeners for highlight, annotation, zoom, overlay and
 * privilege changes, and one mouse listener for clicks, motion and the wheel, then applies the
 * root preferences without repainting. Preference and filter changes re-run the chromosome
 * visibility interpreter, which sets or clears the message and passes the visible chromosomes to
 * ChromVisManager. Each paint builds a zoom state from either the live panel size or a report
 * size, sets hints and a DPI-scaled font, rebuilds PlotDim, resets painted-entity tracking and
 * then paints.
 */
package bd.nexus.view.cn.drilldown.circos;

import bd.domainentities.core.CircosAnnotationsDbData;
import bd.nexus.ui.config.preferences.DpiScalingPreferences;
import bd.nexus.view.cn.drilldown.SampleReviewTabs;
import bd.nexus.view.cn.drilldown.callmodel.CallDataChangeEvent;
import bd.nexus.view.cn.drilldown.callmodel.GenomeDataColumn;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterChangeListener;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeChangeListener;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeEvent;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.cn.preftree.circos.CircosChromVisPrefInterp;
import bd.nexus.view.cn.preftree.circos.CircosRootPrefs;
import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;
import javax.swing.RowFilter;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;

/**
 * Listens for privilege changes and model filter changes; both end in a repaint.
 */
public class CircosMainPanel extends JPanel
        implements SampleReviewPrivilegeChangeListener, ModelFilterChangeListener {

    // -----------------------------------------------------------------
    // Exceptional message painting

    private final MessageManager messageManager = new MessageManager();
    /**
     * Whenever the message manager holds any message, both the UI and the report paths draw those
     * messages centered instead of the plot.
     */
    private final MessagePainter messagePainter = new MessagePainter();

    // -----------------------------------------------------------------

    private final Font userPrefFont = UIResources.getPrefTrackAndCircosFont();

    // Strong reference kept here because the preferences only hold the listener weakly
    private final Runnable dpiScalingPrefListenerStrongRef = this::dpiScalingPreferencesChanged;
    /**
     * Holds the Circos DPI factor, which is re-read each time the preferences notify the listener
     * below.
     */
    private final DpiScalingPreferences dpiScalingPreferences;

    /**
     * Combined with the chromosome visibility state and the zoom state to build a new PlotDim on
     * every paint.
     */
    private final OrganismInfo organism;
    private final ChromVisManager chromVisManager;
    private final CircosChromVisPrefInterp chromVisPrefInterp;
    private final ZoomManager zoomManager;
    private final MouseDragHandler mouseDragHandler;
    private final SelectionManager selectionManager;
    private final OverlayPainterManager overlayPainterManager;
    private final PaintedEntityManager paintedEntityManager;
    /**
     * Shared by the UI paint, the report paint and annotation extraction.
     */
    private final PlotPainter painter;
    private final TracksController tracksController;

    // -----------------------------------------------------------------

    CircosMainPanel(ConstructorParams params) {
        // All fields are assigned before initMainPanel, because the listeners and
        // setPreferencesWithoutRepaint read chromVisPrefInterp, painter, tracksController and
        // zoomManager.
        dpiScalingPreferences = params.getDpiScalingPreferences();
        organism = params.getOrganism();
        chromVisManager = params.getChromVisManager();
        chromVisPrefInterp = params.getChromVisPrefInterp();
        zoomManager = params.getZoomManager();
        mouseDragHandler = params.getMouseDragHandler();
        selectionManager = params.getSelectionManager();
        overlayPainterManager = params.getOverlayPainterManager();
        paintedEntityManager = params.getPaintedEntityManager();
        painter = params.getPainter();
        tracksController = params.getTracksController();
        initMainPanel(params);
    }

    /**
     * Values used only during setup, such as the annotation, cursor and highlight managers, are
     * read from params here and not stored in fields.
     */
    private void initMainPanel(ConstructorParams params) {
        CircosAnnotManager annotManager = params.getAnnotManager();
        CursorManager cursorManager = params.getCursorManager();
        HighlightManager highlightManager = params.getHighlightManager();

        // Panel appearance
        setBackground(Color.WHITE);
        // An opaque panel must paint every pixel; super.paintComponent fills the white background
        // for that.
        setOpaque(true);

        // Dependency-driven repaints
        highlightManager.addChangeListener(this::repaint);

        // Mouse controller and related dependencies
        TooltipManager tooltipManager = new TooltipManager(this, tracksController,
                params.getGenesColumn(), params.isHasProbesOnYPar());
        PopupMenuManager popupMenuManager = new PopupMenuManager(highlightManager, selectionManager);
        // One listener object serves all three mouse event kinds registered below, so drag, hover
        // and wheel handling share its state.
        PlotMouseListener mouseListener = PlotMouseListener.builder()
                .mainPanel(this).annotManager(annotManager).zoomManager(zoomManager)
                .mouseDragHandler(mouseDragHandler).highlightManager(highlightManager)
                .tooltipManager(tooltipManager).selectionManager(selectionManager)
                .paintedEntityManager(paintedEntityManager).popupMenuManager(popupMenuManager)
                .build();
        addMouseListener(mouseListener);
        addMouseMotionListener(mouseListener);
        addMouseWheelListener(mouseListener);

        // Cursor update via listener and initialization
        cursorManager.addChangeListener(this::setCursor);
        // Called after the cursor listener is registered, so the initial default cursor reaches
        // setCursor.
        cursorManager.ensureDefaultCursor();

        // DPI scaling Listener
        dpiScalingPreferences.addCircosWeakChangeListener(dpiScalingPrefListenerStrongRef);

        // Listener registration and usage
        annotManager.addChangeListener(this::repaint);
        // The panel registers itself, weakly, as the privilege listener.
        params.getLockEditPrivs().addWeakListener(this);
        zoomManager.addZoomChangeListener(this::repaint);
        overlayPainterManager.addOverlayChangeListener(this::repaint);

        // Initialize plot settings (but don't repaint yet)
        setPreferencesWithoutRepaint(params.getCircosRootPrefs());
    }

    // -----------------------------------------------------------------
    // Implements SampleReviewPrivilegeChangeListener

    @Override
    public void samplePrivilegeChanged(SampleReviewPrivilegeEvent theEvent) {
        // Any privilege change triggers a full repaint; the event itself is not inspected.
        repaint();
    }

    // -----------------------------------------------------------------

    void setSampleReviewTabs(SampleReviewTabs sampleReviewTabs) {
        selectionManager.setSampleReviewTabs(sampleReviewTabs);
    }

    /**
     * Acts only when the requested size differs from the one in the current zoom state, so setting
     * the same value twice causes no extra repaint.
     */
    public void setCalledEventSize(CalledChromosomeElement.CalledEventSize calledEventSize) {
        CalledChromosomeElement.CalledEventSize zoomCalledEventSize
                = zoomManager.getZoomState().getCalledEventSize();
        if (calledEventSize != zoomCalledEventSize) {
            zoomManager.setCalledEventSize(calledEventSize);
            repaint();
        }
    }

    // -----------------------------------------------------------------

    private void dpiScalingPreferencesChanged() {
        // Exact double comparison against the zoom state: if the pref is 1.5 and the zoom state
        // holds 1.0, the zoom manager gets 1.5 and the font in paintPlot is scaled by 1.5.
        double prefDpiScaleFactor = dpiScalingPreferences.getCircosDpiScaling();
        double zoomDpiScaleFactor = zoomManager.getZoomState().getDpiScaleFactor();
        if (prefDpiScaleFactor != zoomDpiScaleFactor) {
            zoomManager.setDpiScaleFactor(prefDpiScaleFactor);
            repaint();
        }
    }

    // -----------------------------------------------------------------

    void setPreferences(CircosRootPrefs rootPrefs) {
        // Public-facing variant; the constructor uses the non-repainting form because the panel is
        // not yet shown.
        setPreferencesWithoutRepaint(rootPrefs);
        repaint();
    }

    private void setPreferencesWithoutRepaint(CircosRootPrefs rootPrefs) {
        // Must run before setVisChromsWithInterpResult, because interpret() is called there after
        // the new visibility pref is set.
        chromVisPrefInterp.setChromVisPref(rootPrefs.getChromVisPref());
        painter.setTranslocColoringMode(
                rootPrefs.getTranslocColoringPref().getTranslocColoringMode());
        setVisChromsWithInterpResult();
    }

    // -----------------------------------------------------------------
    // Implements ModelFilterChangeListener

    @Override
    public void filterChanged(RowFilter<SampleCallModel, Integer> rowFilter) {
        // The rowFilter argument is not used; the interpreter is re-run and its result applied to
        // ChromVisManager and the message manager.
        setVisChromsWithInterpResult();
        repaint();
    }

    /**
     * An empty result sets a message that depends on whether the tracks hold SV data; any
     * non-empty result clears it.
     */
    private void setVisChromsWithInterpResult() {
        CircosChromVisPrefInterp.ChromVisInterpResult interpResult
                = chromVisPrefInterp.interpret();
        if (interpResult.getVisChromShortNames().isEmpty()) {
            String message = tracksController.hasSvData()
                    ? "No chromosomes available for display in the Circos plot. Review SV event filters."
                    : "No chromosomes available for display in the Circos plot. "
                            + "This sample does not contain structural variants.";
            messageManager.setChromVisMessage(message);
        } else {
            messageManager.clearChromVisMessage();
        }
        // The result is passed on even when it is empty, so ChromVisManager always matches the
        // latest interpretation.
        chromVisManager.setVisChromShortNames(interpResult.getVisChromShortNames(),
                interpResult.isRestrictToAvailableChroms());
    }

    /**
     * Call data changes only trigger a repaint, which rebuilds PlotDim and repaints from current
     * state.
     */
    @Override
    public void callDataChanged(CallDataChangeEvent callDataChangeEvent) {
        repaint();
    }

    // -----------------------------------------------------------------
    // Rendering

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        int panelWidth = getWidth();
        int panelHeight = getHeight();
        paintForUi(g2, panelWidth, panelHeight);
        // The overlay is drawn last, on top of whatever paintForUi drew, including the message
        // view.
        overlayPainterManager.paintOverlay(g2, panelWidth, panelHeight);
    }

    // -----------------------------------------------------------------

    public CircosAnnotationsDbData extractAnnotationsDbData() {
        // Delegates to the painter.
        return painter.extractAnnotationsDbData();
    }

    // -----------------------------------------------------------------
    // Zoom actions

    void zoomInAtPanelCenter() {
        zoomManager.zoomInAtPanelCenter();
    }

    void zoomOutAtPanelCenter() {
        zoomManager.zoomOutAtPanelCenter();
    }

    void zoomResetToInitialDefault() {
        // Unlike zooming in or out, a reset needs the current panel size.
        zoomManager.zoomResetToInitialDefault(getWidth(), getHeight());
    }

    // -----------------------------------------------------------------
    // Package private painting entry points

    void paintForUi(Graphics2D g2, int width, int height) {
        // Used by paintComponent with the panel's live size.
        if (messageManager.hasAnyMessages()) {
            messagePainter.paintCenteredMessages(g2, width, height,
                    messageManager.getAllMessages());
        } else {
            paintPlotForUi(g2, width, height);
        }
    }

    /**
     * Same message rule as paintForUi, but for a caller-given size; the zoom state comes from
     * deriveZoomStateForReport, not from updatePanelDim.
     */
    void paintForReport(Graphics2D g2, int width, int height) {
        if (messageManager.hasAnyMessages()) {
            messagePainter.paintCenteredMessages(g2, width, height,
                    messageManager.getAllMessages());
        } else {
            paintPlotForReport(g2, width, height);
        }
    }

    // -----------------------------------------------------------------
    // Private helper methods

    private void paintPlotForUi(Graphics2D g2, int width, int height) {
        // Updated before getZoomState so the zoom state returned for this paint reflects the
        // current panel size.
        zoomManager.updatePanelDim(width, height);
        ZoomState zoomState = zoomManager.getZoomState();
        paintPlot(g2, zoomState);
    }

    private void paintPlotForReport(Graphics2D g2, int width, int height) {
        ZoomState zoomState = zoomManager.deriveZoomStateForReport(width, height);
        paintPlot(g2, zoomState);
    }

    private void paintPlot(Graphics2D g2, ZoomState zoomState) {
        setRenderingHints(g2);

        // Set font size from prefs and latest DPI
        double dpiScaleFactor = zoomState.getDpiScaleFactor();
        // A factor of exactly 1.0 uses the preference font as is. Otherwise the size is scaled,
        // for example 12f * 1.5 = 18f, and deriveFont(float) returns a copy at that size.
        if (dpiScaleFactor == 1.0) {
            g2.setFont(userPrefFont);
        } else {
            float fontSize = userPrefFont.getSize2D();
            fontSize = (float) (dpiScaleFactor * fontSize);
            g2.setFont(userPrefFont.deriveFont(fontSize));
        }

        // Get new plot dimensions for painting and interaction (e.g., tooltips)
        ChromVisState chromVisState = chromVisManager.getChromVisState();
        // PlotDim is rebuilt on each paint from the organism, the visible chromosomes and the zoom
        // state.
        PlotDim plotDim = PlotDim.create(organism, chromVisState, zoomState);
        // Reset before painting with the same chromosomes and PlotDim, so the mouse listener,
        // which shares this manager, works against the layout just drawn.
        paintedEntityManager.reset(chromVisState.getVisibleChromosomes(), plotDim);
        painter.paint(g2, chromVisState, plotDim);
    }

    private void setRenderingHints(Graphics2D g2) {
        // Quality-first hints with antialiasing and fractional metrics, set on every paint because
        // report painting passes in its own Graphics2D.
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    /**
     * Lombok makes this an immutable value with getters and a builder. The panel keeps only some
     * of these as fields; the others are used during initMainPanel.
     */
    @lombok.Value
    @lombok.Builder
    static final class ConstructorParams {
        private final DpiScalingPreferences dpiScalingPreferences;
        private final OrganismInfo organism;
        private final CircosAnnotManager annotManager;
        private final SampleReviewPrivilegesState lockEditPrivs;
        private final ChromVisManager chromVisManager;
        private final CircosChromVisPrefInterp chromVisPrefInterp;
        private final CursorManager cursorManager;
        private final ZoomManager zoomManager;
        private final MouseDragHandler mouseDragHandler;
        private final SelectionManager selectionManager;
        private final OverlayPainterManager overlayPainterManager;
        private final PaintedEntityManager paintedEntityManager;
        private final PlotPainter painter;
        private final TracksController tracksController;
        private final CircosRootPrefs circosRootPrefs;
        private final GenomeDataColumn<String, String> genesColumn;
        private final HighlightManager highlightManager;
        /**
         * Passed to TooltipManager together with genesColumn.
         */
        private final boolean hasProbesOnYPar;
    }
}
