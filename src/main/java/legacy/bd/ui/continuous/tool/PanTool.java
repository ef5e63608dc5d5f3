/*
 * Pans a view by dragging. A left press records the pointer pixel, the view's global rectangle and
 * its global-to-display transform. Each drag then sets the global ranges of the panned axes from
 * that record, clamped by the interval models. A release or a press with another button clears the
 * record, so later drags do nothing. The tool draws no feedback of its own.
 */
package legacy.bd.ui.continuous.tool;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import bd.uiutil.UIResources;

import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * Dragging moves the view with the pointer on the panned axes, kept inside the interval models'
 * limits.
 */
public class PanTool extends MouseTool {
    public static final ImageIcon icon = UIResources.loadIcon("pan_tool_icon.png");

    /**
     * Empty, since panning shows its effect by moving the view itself.
     */
    private final ViewElement feedback = new EmptyViewElement();
    private final SettableView view;
    private final boolean panX;
    private final ContinuousIntervalModel xInterval;
    private final boolean panY;
    private final ContinuousIntervalModel yInterval;
    /**
     * Non-null only between a left press and the release; mouseDragged tests it as the sign that a
     * pan is under way.
     */
    private Point startPixel;
    /**
     * The rectangle and transform from the press are used for every drag, not the range the
     * previous drag set, so pixel offsets do not add up over drag events.
     */
    private Rectangle2D startRect;
    private AffineTransform startTransform;

    public PanTool(SettableView view, boolean panX, ContinuousIntervalModel xInterval,
                   boolean panY, ContinuousIntervalModel yInterval) {
        this.view = view;
        this.panX = panX;
        this.xInterval = xInterval;
        this.panY = panY;
        this.yInterval = yInterval;
    }

    @Override
    public Cursor getCursor() {
        return UIResources.getPanCursor();
    }

    @Override
    protected ViewElement feedback() {
        return feedback;
    }

    @Override
    public void mousePressed(ContinuousMouseEvent e) {
        MouseEvent mouseEvent = e.getMouseEvent();
        if (SwingUtilities.isLeftMouseButton(mouseEvent) && !mouseEvent.isPopupTrigger()) {
            startPixel = new Point(e.screenX(), e.screenY());
            startRect = view.globalRect();
            startTransform = view.global2display();
        } else {
            startPixel = null;
        }
    }

    /**
     * Measured from the press in pixels, so the global point under the pointer stays under it.
     */
    @Override
    public void mouseDragged(ContinuousMouseEvent e) {
        if (startPixel == null) {
            return;
        }
        if (panX) {
            // The pixel offset divided by the press-time x scale gives a global offset;
            // subtracting it moves the range against the pointer, so the content follows the
            // pointer. Example: with 2 pixels per unit and a drag 10 pixels right, shift is 5 and
            // range 0..100 becomes -5..95.
            double shift = (e.screenX() - startPixel.x) / startTransform.getScaleX();
            double[] range = limit(xInterval, startRect.getMinX() - shift, startRect.getMaxX() - shift);
            view.setGlobalXRange(range[0], range[1]);
        }
        if (panY) {
            // Uses the y scale on its own, so x and y may have different pixel sizes.
            double shift = (e.screenY() - startPixel.y) / startTransform.getScaleY();
            double[] range = limit(yInterval, startRect.getMinY() - shift, startRect.getMaxY() - shift);
            view.setGlobalYRange(range[0], range[1]);
        }
    }

    @Override
    public void mouseReleased(ContinuousMouseEvent e) {
        startPixel = null;
    }
}
