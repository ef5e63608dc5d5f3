/*
 * Zooms a panel's view. A left press records the start in global units and in pixels. Each drag
 * hands the dragged area to a painter that draws its outline. On release, the tool zooms to that
 * area if the pointer moved far enough on a zoomed axis; otherwise it treats the release as a
 * click and scales the view around the pointer. Every new range is clamped by MouseTool.limit
 * against the interval models and, when updateIntervals is set, written back to them. The painter
 * is the tool's feedback, so ToolManager draws it.
 */
package legacy.bd.ui.continuous.tool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import bd.uiutil.UIResources;

import legacy.bd.ui.continuous.CompositeViewElement;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ShapeElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * Dragging out an area zooms to it on the zoomed axes; a click zooms in twice around the point
 * and a shift-click zooms out twice. An axis set to centre puts the clicked point in the middle,
 * otherwise the point stays where it is. The interval models bound each axis; with
 * updateIntervals the zoomed range is also set on them, for views that follow a shared interval.
 */
public class ZoomTool extends MouseTool {
    /**
     * Public so that SelectionTool draws its border in the same colour and dashes; the dashes are
     * 4 pixels on and 4 off.
     */
    public static final Color defaultPainterColor = Color.DARK_GRAY;
    public static final Stroke dashedStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 10f, new float[]{4f, 4f}, 0f);
    public static final ImageIcon horIcon = UIResources.loadIcon("zoom_horizontal_icon.png");
    public static final ImageIcon bothIcon = UIResources.loadIcon("zoom_both_icon.png");

    /**
     * A click multiplies the span by 0.5; a shift-click multiplies it by 2.
     */
    private static final double CLICK_ZOOM_FACTOR = 2.0;
    /**
     * Movement below this on every zoomed axis counts as a click; the threshold is one pixel more
     * than SelectionTool's.
     */
    private static final int MIN_DRAG_PIXELS = 3;
    /**
     * Created on the first getCursor call and then shared by all instances.
     */
    private static Cursor cursor;

    public final ImageIcon icon;
    private final ViewerPanel viewerPanel;
    private final boolean zoomX;
    private final ContinuousIntervalModel xInterval;
    private final boolean zoomY;
    private final ContinuousIntervalModel yInterval;
    private final boolean updateIntervals;
    /**
     * Both stay false until setCentering is called, so by default a click keeps the clicked point
     * where it is on screen.
     */
    private boolean centerX;
    private boolean centerY;
    /**
     * Not final because setCustomPainter replaces it.
     */
    private CompositeViewElement<Rectangle2D> painter = new RectanglePainter();
    private Point2D start;
    private Point startPixel;

    public ZoomTool(ViewerPanel viewerPanel, boolean zoomX, ContinuousIntervalModel xInterval,
                    boolean zoomY, ContinuousIntervalModel yInterval) {
        this(viewerPanel, zoomX, xInterval, zoomY, yInterval, false);
    }

    public ZoomTool(ViewerPanel viewerPanel, boolean zoomX, ContinuousIntervalModel xInterval,
                    boolean zoomY, ContinuousIntervalModel yInterval, boolean updateIntervals) {
        this.viewerPanel = viewerPanel;
        this.zoomX = zoomX;
        this.xInterval = xInterval;
        this.zoomY = zoomY;
        this.yInterval = yInterval;
        this.updateIntervals = updateIntervals;
        // The icon depends on zoomY alone: a tool that zooms y gets the both-axes icon even when
        // it does not zoom x.
        this.icon = zoomY ? bothIcon : horIcon;
    }

    public void setCentering(boolean centerX, boolean centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    /**
     * The painter is given the dragged area on every drag and disabled when the drag ends.
     */
    public void setCustomPainter(CompositeViewElement<Rectangle2D> painter) {
        // The old painter is emptied first, so any outline it holds is dropped before it is
        // replaced.
        this.painter.disableElement();
        this.painter = painter;
    }

    @Override
    public Cursor getCursor() {
        if (cursor == null) {
            cursor = Toolkit.getDefaultToolkit().createCustomCursor(
                    UIResources.loadIcon("zoom_icon.png").getImage(), new Point(6, 6), "Zoom");
        }
        return cursor;
    }

    @Override
    protected ViewElement feedback() {
        return painter;
    }

    @Override
    public void disable() {
        super.disable();
        // Clearing start makes a later release do nothing, so a drag cut short by choosing another
        // tool never zooms.
        start = null;
        painter.disableElement();
    }

    @Override
    public void mousePressed(ContinuousMouseEvent e) {
        MouseEvent mouseEvent = e.getMouseEvent();
        if (SwingUtilities.isLeftMouseButton(mouseEvent) && !mouseEvent.isPopupTrigger()) {
            // start, in global units, anchors the zoom area; startPixel, in pixels, is used only
            // to tell a click from a drag.
            start = e.getPoint();
            startPixel = new Point(e.screenX(), e.screenY());
        } else {
            start = null;
        }
    }

    @Override
    public void mouseDragged(ContinuousMouseEvent e) {
        if (start != null) {
            // The area is computed again from the press on every drag, so the outline always runs
            // from the press point to the pointer.
            painter.updateElement(zoomArea(e));
            viewerPanel.repaint();
        }
    }

    @Override
    public void mouseReleased(ContinuousMouseEvent e) {
        if (start == null) {
            return;
        }
        // The outline is removed before any zoom, whether the release is a drag or a click.
        painter.disableElement();
        viewerPanel.repaint();
        // Only zoomed axes count. Example: zooming x only, a press at 100,100 and a release at
        // 102,140 give dx 2, below 3, so the release is a click and the large vertical move is
        // ignored.
        boolean dragged = zoomX && Math.abs(e.screenX() - startPixel.x) >= MIN_DRAG_PIXELS
                || zoomY && Math.abs(e.screenY() - startPixel.y) >= MIN_DRAG_PIXELS;
        if (dragged) {
            zoomTo(zoomArea(e));
        } else {
            // With shift the factor is 2, so the span doubles (zoom out); without it the factor is
            // 0.5 (zoom in).
            zoomAround(e, e.getMouseEvent().isShiftDown() ? CLICK_ZOOM_FACTOR : 1.0 / CLICK_ZOOM_FACTOR);
        }
        start = null;
    }

    /**
     * The dragged span on zoomed axes and the whole view on the others.
     */
    private Rectangle2D zoomArea(ContinuousMouseEvent e) {
        Rectangle2D global = viewerPanel.getView().globalRect();
        Rectangle2D.Double area = new Rectangle2D.Double();
        // setFrameFromDiagonal orders the corners, so a drag up or to the left still gives a
        // positive width and height.
        area.setFrameFromDiagonal(
                zoomX ? start.getX() : global.getMinX(), zoomY ? start.getY() : global.getMinY(),
                zoomX ? e.getX() : global.getMaxX(), zoomY ? e.getY() : global.getMaxY());
        return area;
    }

    /**
     * factor is the new span over the old, so 0.5 zooms in.
     */
    private void zoomAround(ContinuousMouseEvent e, double factor) {
        Rectangle2D global = viewerPanel.getView().globalRect();
        // On an axis that is not zoomed, the low end and span are kept, so the area matches the
        // view there.
        Rectangle2D area = new Rectangle2D.Double(
                scaledLow(global.getMinX(), global.getWidth(), e.getX(), factor, zoomX, centerX),
                scaledLow(global.getMinY(), global.getHeight(), e.getY(), factor, zoomY, centerY),
                zoomX ? global.getWidth() * factor : global.getWidth(),
                zoomY ? global.getHeight() * factor : global.getHeight());
        zoomTo(area);
    }

    /**
     * Without centring, the point keeps its fraction of the span: 40 lies 40% along 0..100 and
     * still 40% along 20..70.
     */
    private static double scaledLow(double low, double span, double point, double factor, boolean zoom,
                                    boolean center) {
        if (!zoom) {
            return low;
        }
        // Example: span 100 from 0, point 40, factor 0.5: centred gives 15..65, otherwise 20..70.
        return center ? point - span * factor / 2 : point - (point - low) * factor;
    }

    private void zoomTo(Rectangle2D area) {
        // A zero or negative extent on a zoomed axis ends the zoom with no change. This can happen
        // when both axes are zoomed and a drag moves along only one of them, leaving the other
        // extent at zero.
        if (area.getWidth() <= 0 && zoomX || area.getHeight() <= 0 && zoomY) {
            return;
        }
        SettableView view = viewerPanel.getView();
        if (zoomX) {
            double[] range = apply(xInterval, area.getMinX(), area.getMaxX());
            view.setGlobalXRange(range[0], range[1]);
        }
        if (zoomY) {
            double[] range = apply(yInterval, area.getMinY(), area.getMaxY());
            view.setGlobalYRange(range[0], range[1]);
        }
    }

    private double[] apply(ContinuousIntervalModel interval, double low, double high) {
        // Clamped to the interval's limits first; with a null interval, limit returns the range
        // unchanged and nothing is written back.
        double[] range = limit(interval, low, high);
        if (updateIntervals && interval != null) {
            interval.setInterval(range[0], range[1]);
        }
        return range;
    }

    /**
     * Each update replaces the content with one dashed ShapeElement, so only the latest dragged
     * area is drawn; disableElement empties it, so nothing is drawn at all.
     */
    private static class RectanglePainter extends CompositeViewElement<Rectangle2D> {
        @Override
        public void updateElement(Rectangle2D rect) {
            clearElements();
            ShapeElement<Rectangle2D> shape = new ShapeElement<>();
            shape.setColor(defaultPainterColor);
            shape.setStroke(dashedStroke);
            shape.setShape(rect);
            addViewElement(shape);
        }

        @Override
        public void disableElement() {
            clearElements();
        }
    }
}
