/*
 * Keeps one selected global x range and draws it as a translucent band with a dashed border.
 * Presses, drags and releases passed on by ToolManager build a selection rectangle. Each change
 * made with the mouse is handed as a copy to every listener and followed by a repaint.
 * SelectionPainter, the tool's feedback, draws the band whenever ToolManager paints, so the band
 * stays on screen while another tool is active.
 */
package legacy.bd.ui.continuous.tool;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import bd.uiutil.UIResources;

import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * Dragging selects an x range; the selection covers the view's whole height. A click without a
 * drag clears it. Listeners hear of every change made with the mouse, with null for a cleared
 * selection; setSelection changes it quietly.
 */
public class SelectionTool extends MouseTool {
    /**
     * Built once when the class loads and shared by all instances.
     */
    public static final Cursor cursor = Toolkit.getDefaultToolkit().createCustomCursor(
            UIResources.loadIcon("cursor_select_cross_icon.png").getImage(), new Point(16, 16), "Select");
    public static final ImageIcon icon = UIResources.loadIcon("selection_tool_icon.png");

    /**
     * Yellow at 30% opacity, so the data under the band stays visible.
     */
    private static final Color FILL_COLOR = new Color(1f, 1f, 0f, 0.3f);
    /**
     * A pointer that moved fewer pixels than this from the press counts as a click, not a drag.
     */
    private static final int MIN_DRAG_PIXELS = 2;

    private final ViewerPanel viewerPanel;
    private final List<SelectionListener> listeners = new ArrayList<>();
    private final ViewElement feedback = new SelectionPainter();
    /**
     * The tool's own object: setSelection stores a clone of its argument and listeners receive
     * clones, so no caller or listener holds this object.
     */
    private Rectangle2D selection;
    /**
     * The press position in global units, used as one end of the range; startPixelX is in pixels
     * and is used only for the drag threshold.
     */
    private double startX;
    private int startPixelX;
    /**
     * True from a plain left press until the release or disable; drags and releases are ignored
     * while it is false.
     */
    private boolean selecting;

    public SelectionTool(ViewerPanel viewerPanel) {
        this.viewerPanel = viewerPanel;
    }

    public void addSelectionListener(SelectionListener listener) {
        listeners.add(listener);
    }

    /**
     * Only the x range of the rectangle is shown; null clears the selection.
     */
    public void setSelection(Rectangle2D rect) {
        // No listener is notified here, so a listener may call this without the change being
        // reported back to it.
        selection = rect == null ? null : (Rectangle2D) rect.clone();
        viewerPanel.repaint();
    }

    @Override
    public Cursor getCursor() {
        return cursor;
    }

    @Override
    protected ViewElement feedback() {
        return feedback;
    }

    @Override
    public void disable() {
        super.disable();
        // Clearing it means a release that arrives after the tool is enabled again cannot finish a
        // drag started earlier.
        selecting = false;
    }

    @Override
    public void mousePressed(ContinuousMouseEvent e) {
        MouseEvent mouseEvent = e.getMouseEvent();
        // The positions are stored even when selecting is false; they are read only while it is
        // true.
        selecting = SwingUtilities.isLeftMouseButton(mouseEvent) && !mouseEvent.isPopupTrigger();
        startX = e.getX();
        startPixelX = e.screenX();
    }

    @Override
    public void mouseDragged(ContinuousMouseEvent e) {
        // Example: after a press at pixel 100, a drag to 101 changes nothing and a drag to 102
        // selects from the press to the pointer.
        if (selecting && Math.abs(e.screenX() - startPixelX) >= MIN_DRAG_PIXELS) {
            select(startX, e.getX());
        }
    }

    @Override
    public void mouseReleased(ContinuousMouseEvent e) {
        if (!selecting) {
            return;
        }
        selecting = false;
        // Selecting again on release covers any movement since the last drag event. A release near
        // the press is a click: it clears an existing selection and tells listeners with null, and
        // does nothing when there is no selection.
        if (Math.abs(e.screenX() - startPixelX) >= MIN_DRAG_PIXELS) {
            select(startX, e.getX());
        } else if (selection != null) {
            selection = null;
            fireSelectionChange();
            viewerPanel.repaint();
        }
    }

    private void select(double x1, double x2) {
        Rectangle2D global = viewerPanel.getView().globalRect();
        // min and abs allow a drag in either direction: x from 30 to 10 gives x 10 and width 20.
        // The y extent is copied from the view's global rectangle at this moment; the painter does
        // not use it.
        selection = new Rectangle2D.Double(Math.min(x1, x2), global.getY(), Math.abs(x2 - x1), global.getHeight());
        fireSelectionChange();
        viewerPanel.repaint();
    }

    private void fireSelectionChange() {
        for (SelectionListener listener : listeners) {
            // Each listener gets its own copy, so a listener that changes it affects neither the
            // other listeners nor the tool.
            listener.onSelectionChange(selection == null ? null : (Rectangle2D) selection.clone());
        }
    }

    public interface SelectionListener {
        void onSelectionChange(Rectangle2D rect);
    }

    private class SelectionPainter extends ViewElementAdapter<Void> {
        @Override
        public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
            if (selection == null) {
                return;
            }
            // The two x values are packed as the points (minX, 0) and (maxX, 0) so one transform
            // call maps both. Only the x results are used; the band's height comes from the view
            // region.
            double[] xs = {selection.getMinX(), 0, selection.getMaxX(), 0};
            global2view.transform(xs, 0, xs, 0, 2);
            // min and abs keep the width positive even if the transform reverses x. Height minus
            // one puts the bottom edge on the last row of the region.
            Rectangle2D band = new Rectangle2D.Double(Math.min(xs[0], xs[2]), viewRegion.y,
                    Math.abs(xs[2] - xs[0]), viewRegion.height - 1);
            g.setColor(FILL_COLOR);
            g.fill(band);
            // Uses ZoomTool's colour and dashes, so both tools draw outlines the same way.
            g.setColor(ZoomTool.defaultPainterColor);
            g.setStroke(ZoomTool.dashedStroke);
            g.draw(band);
        }
    }
}
