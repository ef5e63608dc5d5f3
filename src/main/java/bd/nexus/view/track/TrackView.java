/*
 * Defines what a track row or group offers the Trax column. It covers tree links through the
 * parent and accumulate, layout through update, y and bounds, hit testing with pick, painting, and
 * open and close state with its animation fraction. It also covers resizing, a label toggle
 * button, wiring for the legacy tools, and a state kept in preferences. Callers run update before
 * they read the bounds. Coordinates given to pick and paint are relative to the view, and getY is
 * relative to the parent.
 */
package bd.nexus.view.track;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;

import javax.swing.JPopupMenu;

import legacy.bd.ui.continuous.tool.SelectionTool;
import legacy.bd.ui.continuous.tool.ZoomTool;

/**
 * One row of the track view (or a group of rows): its label, open state, height and content.
 * Positions are relative to the parent group; x 0 is the left edge of the content, and the label
 * column lies to its left.
 */
public interface TrackView {

    /**
     * Visits this view and then, for a group, its children in order.
     */
    <T> T accumulate(T acc, TrackViewAccumulator<T> f);

    TrackView getParent();

    void setParent(TrackView parent);

    /**
     * Offset from the top of the parent; Trax.isShown hides a child whose y reaches the parent's
     * bounds height, which is how a closed group hides the rows after its first one.
     */
    double getY();

    void setY(double y);

    /**
     * Lays the view out again; the bounds are valid afterwards.
     */
    void update();

    boolean isVisible();

    void setVisible(boolean visible);

    /**
     * False while the view has nothing to show, such as a track whose data is missing.
     */
    boolean isTrackAvailableToShow();

    Rectangle2D getTrackBounds();

    /**
     * The view under (x, y), relative to this view, or null.
     */
    TrackView pick(double x, double y);

    /**
     * Paints the content with the graphics at the view's top left corner.
     */
    void paint(Graphics2D g);

    String getTrackLabel();

    /**
     * The preference path that names the track, such as "Probes" or "Knowledge Base/CNV/Gain[CNV]".
     */
    String getFullName();

    /**
     * The height the painted label needs.
     */
    void setMinimumHeight(int height);

    boolean canOpen();

    void setCanOpen(boolean canOpen);

    boolean isOpen();

    void setOpen(boolean open);

    /**
     * 0 when closed, 1 when open, in between while opening or closing.
     */
    double getOpenAlpha();

    /**
     * Trax lets the gap just below a resizable, shown track be dragged to change its height.
     */
    void setResizable(boolean resizable);

    boolean isResizable();

    void setScaleToFit(boolean scaleToFit);

    void setAllowsPan(boolean allowsPan);

    void setHasTopPivot(boolean hasTopPivot);

    void setTrackLabelButton(ToggleButton button);

    /**
     * Where the label button would end if it started at leftX; leftX itself without a button.
     */
    double estimateTrackLabelButtonRightX(double leftX);

    /**
     * (x, y) is the lower left corner of the button, in label coordinates.
     */
    void drawTrackLabelButton(Graphics2D g, double x, double y);

    void setLegacyToolEnabled(boolean enabled);

    SelectionTool getLegacySelectionTool();

    ZoomTool getLegacyZoomTool();

    void addTrackViewListener(TrackViewListener listener);

    /**
     * Trax.trackStateChanged copies this state into the track's layout preference, and
     * Trax.setLayout passes a stored state back through setTrackState.
     */
    TrackState getTrackState();

    void setTrackState(TrackState trackState);

    /**
     * Shows the menu at the last mouse position over the track, moved by (x, y).
     */
    void showPopupMenu(JPopupMenu menu, int x, int y);

    /**
     * Turns a point in the track's content coordinates into screen coordinates.
     */
    void convertPointToScreen(Point point);
}
