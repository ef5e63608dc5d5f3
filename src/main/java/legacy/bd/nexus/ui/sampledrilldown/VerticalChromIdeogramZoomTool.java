/*
 * Shows one chromosome, taken from an array of called-chromosome elements, in a ViewerPanel and
 * lays a translucent window over it whose edges are the interval's low and high positions, mapped
 * through the view's global-to-display transform. The ZoomWindow layer paints the window and
 * reports the grip under the pointer. WindowDragger turns left-button presses and drags into new
 * interval bounds. Both find grips through gripAt, so what is drawn and what can be grabbed always
 * agree. Data flows one way: the mouse writes the ContinuousIntervalModel, and the model's change
 * listener only repaints, so the window always shows the model's current values.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * One chromosome upright with its calls, and over it a window showing the part of the
 * chromosome that the zoom interval selects (positions on that chromosome). Dragging the window
 * moves it, dragging its top or bottom edge resizes it, and pressing outside it centres it there;
 * every change goes to the interval, and the window follows the interval's changes.
 */
public class VerticalChromIdeogramZoomTool extends JPanel {

    private static final Color WINDOW_FILL = new Color(255, 200, 0, 60);
    private static final Color WINDOW_EDGE = new Color(0xD08000);
    /**
     * Half-height in pixels of the band around each window edge that grabs that edge rather than
     * the body.
     */
    private static final int EDGE_GRAB_PIXELS = 4;
    /**
     * Fraction of the chromosome's maxEnd added above and below its span in setChromosome.
     */
    private static final double MARGIN = 0.02;

    private final CalledChromosomeElement[] chromElements;
    private final ContinuousIntervalModel interval;
    private final ViewerPanel viewerPanel;
    private final ZoomWindow zoomWindow = new ZoomWindow();
    private int chromosome;
    /**
     * Raised by each structureChanged call; a queued repaint runs only if no later call has raised
     * it again.
     */
    private int updateCount;

    /**
     * One element per chromosome, by chromosome index; the first is shown.
     */
    public VerticalChromIdeogramZoomTool(CalledChromosomeElement[] chromElements, ContinuousIntervalModel interval) {
        super(new BorderLayout());
        this.chromElements = chromElements;
        this.interval = interval;
        // The first element is only a starting scene; setChromosome below replaces the scene and
        // fits the view.
        viewerPanel = new ViewerPanel(chromElements[0]);
        viewerPanel.setBackground(Color.WHITE);
        viewerPanel.setTopLayer(zoomWindow);
        viewerPanel.addContinuousMouseListener(new WindowDragger());
        add(viewerPanel, BorderLayout.CENTER);
        // Repaints on every interval change, whether it came from this tool's dragging or from
        // elsewhere.
        interval.addChangeListener(e -> viewerPanel.repaint());
        setChromosome(0);
    }

    public int getChromosome() {
        return chromosome;
    }

    /**
     * Switches the scene and the view to another chromosome but leaves the interval alone, so the
     * window keeps whatever positions the model already holds.
     */
    public void setChromosome(int chromosome) {
        this.chromosome = chromosome;
        ChromosomeInfo info = chromElements[chromosome].getChromosomeInfo();
        viewerPanel.setScene(chromElements[chromosome]);
        // Room beside the column for the call stripes, and a little above and below the ends.
        double margin = MARGIN * info.maxEnd;
        // For example, minStart 0 and maxEnd 100,000,000 give a margin of 2,000,000, so the view
        // spans y from -2,000,000 with height 104,000,000, and x from -2 to 3.
        viewerPanel.getView().setGlobalRect(new Rectangle2D.Double(-2, info.minStart - margin, 5,
                info.maxEnd - info.minStart + 2 * margin));
    }

    public ViewerPanel getViewerPanel() {
        return viewerPanel;
    }

    /**
     * Draws the chromosome again after the shown calls or the preferences changed; of several
     * updates asked for at once only the last runs.
     */
    public void structureChanged() {
        // The count is captured now and compared inside the queued task, so three quick calls
        // queue three tasks and only the one holding count 3 repaints.
        int count = ++updateCount;
        SwingUtilities.invokeLater(() -> {
            if (updateCount == count) {
                chromElements[chromosome].repaint();
                viewerPanel.hardRepaint();
            }
        });
    }

    /**
     * Uses only the y scale and translation, which is enough while the transform has no rotation
     * or shear.
     */
    private double windowPixel(AffineTransform global2view, double position) {
        return global2view.getScaleY() * position + global2view.getTranslateY();
    }

    /**
     * Moves low..high inside the interval's limits, keeping its length where it fits.
     */
    private void moveWindow(double low, double high) {
        // For example, with limits 0..100, the range -10..20 becomes 0..30. The range -10..150
        // first becomes 0..160, then 0..100, so a range longer than the limits is shrunk to them.
        double length = high - low;
        if (low < interval.getMin()) {
            low = interval.getMin();
            high = low + length;
        }
        if (high > interval.getMax()) {
            high = interval.getMax();
            low = Math.max(interval.getMin(), high - length);
        }
        interval.setInterval(low, high);
    }

    private enum Grip {
        NONE, TOP, BOTTOM, BODY
    }

    /**
     * Edges are tested before the body, so a point within 4 pixels of an edge grabs that edge even
     * inside the window. The top is tested first, so in a window under 8 pixels tall most points
     * grab the top.
     */
    private Grip gripAt(double pixelY) {
        AffineTransform global2view = viewerPanel.getView().global2display();
        double y1 = windowPixel(global2view, interval.getLow());
        double y2 = windowPixel(global2view, interval.getHigh());
        // Min and max are taken because the y scale may be negative, which puts low below high on
        // screen.
        double top = Math.min(y1, y2);
        double bottom = Math.max(y1, y2);
        if (Math.abs(pixelY - top) <= EDGE_GRAB_PIXELS) {
            return Grip.TOP;
        } else if (Math.abs(pixelY - bottom) <= EDGE_GRAB_PIXELS) {
            return Grip.BOTTOM;
        } else if (pixelY > top && pixelY < bottom) {
            return Grip.BODY;
        }
        return Grip.NONE;
    }

    private class ZoomWindow extends ViewElementAdapter<Grip> {
        private Grip hovered = Grip.NONE;

        @Override
        public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
            double y1 = windowPixel(global2view, interval.getLow());
            double y2 = windowPixel(global2view, interval.getHigh());
            // The window fills the whole view width, and its height of at least 1 pixel keeps an
            // empty or tiny interval visible.
            Rectangle2D window = new Rectangle2D.Double(viewRegion.x, Math.min(y1, y2),
                    viewRegion.width - 1, Math.max(1, Math.abs(y2 - y1)));
            g.setColor(WINDOW_FILL);
            g.fill(window);
            g.setColor(WINDOW_EDGE);
            g.setStroke(new BasicStroke(1f));
            g.draw(window);
        }

        @Override
        public Grip pick(double x, double y, AffineTransform global2view, Rectangle viewRegion) {
            // Stores the grip for getCursor; a null return tells the panel that nothing here was
            // hit.
            hovered = gripAt(y);
            return hovered == Grip.NONE ? null : hovered;
        }

        @Override
        public Cursor getCursor() {
            switch (hovered) {
                case TOP:
                    return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
                case BOTTOM:
                    return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
                case BODY:
                    return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
                default:
                    return null;
            }
        }
    }

    private class WindowDragger extends ContinuousMouseAdapter {
        private Grip grip = Grip.NONE;
        private double pressY;
        private double pressLow;
        private double pressHigh;

        @Override
        public void mousePressed(ContinuousMouseEvent e) {
            // Other buttons clear the grip, so a drag that follows them changes nothing.
            if (!SwingUtilities.isLeftMouseButton(e.getMouseEvent())) {
                grip = Grip.NONE;
                return;
            }
            grip = gripAt(e.screenY());
            // A press outside the window centres it on the pressed position and keeps its length;
            // for example, 10..30 pressed at 100 becomes 90..110. The gesture then goes on as a
            // body drag.
            if (grip == Grip.NONE) {
                double half = (interval.getHigh() - interval.getLow()) / 2;
                moveWindow(e.getY() - half, e.getY() + half);
                grip = Grip.BODY;
            }
            // The press values are read after any centring, so drag shifts are measured from the
            // window's new place.
            pressY = e.getY();
            pressLow = interval.getLow();
            pressHigh = interval.getHigh();
        }

        @Override
        public void mouseDragged(ContinuousMouseEvent e) {
            // Measured in chromosome positions, because getY is in global units while gripAt used
            // the pixel screenY.
            double shift = e.getY() - pressY;
            switch (grip) {
                case BODY:
                    moveWindow(pressLow + shift, pressHigh + shift);
                    break;
                case TOP:
                    // The low end stays at least one position below the pressed high; for example,
                    // pressLow 10, pressHigh 30 and shift 40 give 29..30.
                    interval.setInterval(Math.min(pressLow + shift, pressHigh - 1), pressHigh);
                    break;
                case BOTTOM:
                    // The high end stays at least one position above the pressed low, so the
                    // window cannot invert.
                    interval.setInterval(pressLow, Math.max(pressHigh + shift, pressLow + 1));
                    break;
                default:
                    break;
            }
        }

        @Override
        public void mouseReleased(ContinuousMouseEvent e) {
            grip = Grip.NONE;
        }
    }
}
