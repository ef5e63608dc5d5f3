/*
 * Wraps a plot panel as one track row. update() sizes a shared bounds rectangle from
 * contentHeight(): resizable views take a stored height, set lazily and eased toward a closed
 * strip by openAlpha, while other views take their height from the panel. resizeBy() and
 * setTrackState() change that stored height and mark the view dirty, so the next update picks it
 * up. Mouse tools are attached on demand, either a full ToolManager or a lone PanTool, and
 * applyToolMode() keeps whichever exists in step with the Trax tool mode. On screen the panel
 * paints itself; paint() draws it only when printing.
 */
package bd.nexus.view.track;

import bd.nexus.view.cn.drilldown.AbstractTrack;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.tool.PanTool;
import legacy.bd.ui.continuous.tool.SelectionTool;
import legacy.bd.ui.continuous.tool.ToolManager;
import legacy.bd.ui.continuous.tool.ZoomTool;

/**
 * A track view over a plot panel. Trax places the panel beside the label column at the view's
 * height: the panel's preferred height, or for resizable views the height the user dragged out.
 */
public abstract class ViewerCoreTrackView extends AbstractTrackView {
    /**
     * Starting height of a resizable view whose panel has no height yet when contentHeight() first
     * runs.
     */
    static final double DEFAULT_RESIZABLE_HEIGHT = 130;
    static final double DEFAULT_HEIGHT = 40;
    /**
     * Height a resizable view shrinks to when fully closed; contentHeight() eases from here up to
     * the stored height.
     */
    static final double CLOSED_RESIZABLE_HEIGHT = 40;
    /**
     * Floor for heights dragged out in resizeBy(), so a drag never shrinks a view below 30.
     */
    static final double MIN_RESIZED_HEIGHT = 30;

    final ViewerPanel panel;
    /**
     * Reused by every update() and handed out as is by getTrackBounds(), so holders of it see
     * later updates.
     */
    private final Rectangle2D trackBounds = new Rectangle2D.Double();
    /**
     * Stored open height of a resizable view; -1 until contentHeight() first takes it from the
     * panel.
     */
    private double resizedHeight = -1;
    private ToolManager toolManager;
    private ToolManager.MouseToolAction selectionAction;
    private ToolManager.MouseToolAction zoomAction;
    private ToolManager.MouseToolAction panAction;
    private PanTool panTool;

    ViewerCoreTrackView(Trax trax, String trackLabel, String fullName, ViewerPanel panel) {
        super(trax, trackLabel, fullName);
        this.panel = panel;
    }

    /**
     * A null colour throws NullPointerException from equals(); a colour equal to the current
     * background skips the setter call.
     */
    public void setAlternatingBackground(Color color) {
        if (!color.equals(panel.getBackground())) {
            panel.setBackground(color);
        }
    }

    @Override
    public void update() {
        super.update();
        // The bounds height is the largest of the content height, minimumHeight and one row plus
        // 2: content 20, minimum 0 and row height 24 give 26.
        trackBounds.setRect(0, 0, trax.getContentWidth(), Math.max(Math.max(contentHeight(), minimumHeight),
                trax.getRowHeight() + 2));
    }

    /**
     * Resizable views start at the panel's own height (the height set on it before the first
     * layout) and close down to a short strip; other views follow the panel's preferred height,
     * which the panel itself works out for its open state.
     */
    double contentHeight() {
        if (resizable) {
            // Taken only once, so later changes to the panel's own height don't reset it.
            if (resizedHeight < 0) {
                resizedHeight = panel.getHeight() > 0 ? panel.getHeight() : DEFAULT_RESIZABLE_HEIGHT;
            }
            // Views that can't open have no closed state, so they keep the full stored height.
            if (!canOpen) {
                return resizedHeight;
            }
            // Linear ease by openAlpha: a stored 130 at openAlpha 0.5 gives 40 + 90 × 0.5 = 85,
            // and at 0 the closed 40.
            return CLOSED_RESIZABLE_HEIGHT + (resizedHeight - CLOSED_RESIZABLE_HEIGHT) * openAlpha;
        }
        // A preferred height set on the panel wins over its current height.
        if (panel.isPreferredSizeSet()) {
            return panel.getPreferredSize().getHeight();
        }
        return panel.getHeight() > 0 ? panel.getHeight() : DEFAULT_HEIGHT;
    }

    void resizeBy(double dy) {
        if (resizable) {
            // The drag adds to the height shown now, which for a half-open view is the eased one:
            // 130 shown, dragged by -120, gives 10 and is raised to 30.
            resizedHeight = Math.max(MIN_RESIZED_HEIGHT, contentHeight() + dy);
            // The new height goes into the track state, then the view is marked dirty.
            storeTrackState();
            markDirty();
        }
    }

    @Override
    public Rectangle2D getTrackBounds() {
        return trackBounds;
    }

    @Override
    void openChanged() {
        // The panel learns the new open state before the base class reacts to the change.
        if (panel instanceof AbstractTrack) {
            ((AbstractTrack) panel).setIsOpen(open);
        }
        super.openChanged();
    }

    /**
     * Takes the stored height of a resizable view, and a plot state's y range.
     */
    @Override
    public void setTrackState(TrackState trackState) {
        super.setTrackState(trackState);
        if (trackState == null) {
            return;
        }
        // A stored height of zero or less is ignored, keeping the current height.
        if (resizable && trackState.height > 0) {
            resizedHeight = trackState.height;
        }
        if (trackState instanceof PlotTrackState) {
            PlotTrackState plotState = (PlotTrackState) trackState;
            // Each DoubleModel gets the stored value first, then two values that reach at least
            // -10 below and 10 above: plotMin 2 and plotMax 5 give (2, -10, 5) and (5, 2, 10).
            panel.setPreferredYMin(new DoubleModel(plotState.plotMin, Math.min(plotState.plotMin, -10.0), plotState.plotMax));
            panel.setPreferredYMax(new DoubleModel(plotState.plotMax, plotState.plotMin, Math.max(plotState.plotMax, 10.0)));
            panel.getView().setGlobalYRange(plotState.plotMin, plotState.plotMax);
        }
        // Runs whether or not the state carried a height or a y range.
        markDirty();
    }

    @Override
    double currentHeight() {
        // Resizable views report the stored open height, not the eased height currently shown.
        return resizable ? resizedHeight : getTrackBounds().getHeight();
    }

    @Override
    public void setLegacyToolEnabled(boolean enabled) {
        super.setLegacyToolEnabled(enabled);
        // The tools are built only on the first enabling; disabling later leaves them attached.
        if (enabled && toolManager == null) {
            toolManager = new ToolManager(panel);
            // Kept in the inherited legacySelectionTool and legacyZoomTool fields; the pan tool is
            // reached only through panAction.
            legacySelectionTool = new SelectionTool(panel);
            legacyZoomTool = new ZoomTool(panel, true, null, false, null);
            selectionAction = toolManager.addTool(legacySelectionTool, "Select", SelectionTool.icon, SelectionTool.icon);
            zoomAction = toolManager.addTool(legacyZoomTool, "Zoom", ZoomTool.horIcon, ZoomTool.horIcon);
            panAction = toolManager.addTool(new PanTool(panel.getView(), true, null, false, null), "Pan", null, null);
            // The manager receives the panel's mouse events, and its painter sits in the panel's
            // top layer.
            panel.addContinuousMouseListener(toolManager);
            panel.setTopLayer(new SceneElement(new ViewElement[]{toolManager.painter()}));
            // Brings the new tools into the mode Trax already has.
            applyToolMode(trax.getToolMode());
        }
    }

    /**
     * Views without the legacy tools still follow the pan tool when they allow panning.
     */
    @Override
    public void setAllowsPan(boolean allowsPan) {
        super.setAllowsPan(allowsPan);
        // Built once, as a mouse listener separate from any ToolManager.
        if (allowsPan && panTool == null) {
            panTool = new PanTool(panel.getView(), true, null, false, null);
            panel.addContinuousMouseListener(panTool);
            applyToolMode(trax.getToolMode());
        }
    }

    void applyToolMode(Trax.ToolMode mode) {
        if (toolManager != null) {
            // Any mode other than SELECTION or PAN picks the zoom tool.
            ToolManager.MouseToolAction action = mode == Trax.ToolMode.SELECTION ? selectionAction
                    : mode == Trax.ToolMode.PAN ? panAction : zoomAction;
            // The mode is applied by firing the chosen tool's action with a null event.
            action.actionPerformed(null);
        } else if (panTool != null) {
            if (mode == Trax.ToolMode.PAN) {
                panTool.enable();
                panel.setCursor(panTool.getCursor());
            } else {
                panTool.disable();
                // A null cursor makes the panel show its parent's cursor again.
                panel.setCursor(null);
            }
        }
    }

    /**
     * The panel paints itself on screen; printing draws it here, and on screen a resizable view
     * gets a grip line along its bottom edge.
     */
    @Override
    public void paint(Graphics2D g) {
        Rectangle2D b = getTrackBounds();
        if (trax.inPrint) {
            // The clip goes on a copy, so the caller's graphics stay unclipped after dispose().
            Graphics2D g2 = (Graphics2D) g.create();
            g2.clipRect(0, 0, (int) b.getWidth(), (int) b.getHeight());
            panel.printAll(g2);
            g2.dispose();
        } else if (resizable) {
            g.setColor(Trax.ARROW_COLOR);
            g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[]{2f, 2f}, 0f));
            // One pixel below the track bounds, drawn dashed two pixels on and two off.
            int yb = (int) b.getHeight() + 1;
            g.drawLine(0, yb, (int) b.getWidth(), yb);
        }
    }
}
