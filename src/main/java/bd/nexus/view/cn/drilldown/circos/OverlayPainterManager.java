package bd.nexus.view.cn.drilldown.circos;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * This controls the painting of an overlay intended to show an in-progress
 * user interaction: for example, the rectangle showing the region that will
 * be selected for zoom. Any other listeners added here will receive
 * notification when the overlay needs to be repainted.
 * 
 */
class OverlayPainterManager {

    /**
     * Shared stateless painter used whenever no overlay is shown, so currentPainter is never null.
     */
    private static final NoOverlayPainter NO_OVERLAY_PAINTER = new NoOverlayPainter();
    
    private final List<Runnable> overlayChangeListeners = new ArrayList<>();
    
    private OverlayPainter currentPainter = NO_OVERLAY_PAINTER;

    void clearOverlayPainting() {
        currentPainter = NO_OVERLAY_PAINTER;
        
        // Listeners run synchronously in the order they were added, after the painter is swapped,
        // so a repaint they trigger sees the new overlay.
        notifyOverlayChangeListeners();
    }

    void setZoomRectPainting(double x1, double y1, double x2, double y2) {
        // Each update replaces the previous painter; the corners may be given in any order.
        currentPainter = new ZoomRectPainter(x1, y1, x2, y2);
        
        notifyOverlayChangeListeners();
    }
    
    void paintOverlay(Graphics2D g2, int panelWidth, int panelHeight) {
        currentPainter.paintOverlay(g2, panelWidth, panelHeight);
    }
    
    void addOverlayChangeListener(Runnable onOverlayChange) {
        overlayChangeListeners.add(onOverlayChange);
    }
    
    private void notifyOverlayChangeListeners() {
        for (Runnable onOverlayChange : overlayChangeListeners) {
            onOverlayChange.run();
        }
    }
    
    /**
     * An entity that can be painted to the overlay.
     */
    private static interface OverlayPainter {
        
        public void paintOverlay(Graphics2D g2, int panelWidth, int panelHeight);
        
    }
    
    /**
     * The existence of this painter is equivalent to the absence of another
     * overlay painter. It makes the logic around whether we need to paint the
     * overlay simpler.
     */
    private static class NoOverlayPainter implements OverlayPainter  {
        @Override
        public void paintOverlay(Graphics2D g2, int panelWidth, int panelHeight) {
            // no action needed
        }
    }

    /**
     * An overlay painter for a rectangular selection on the plot.
     */
    private static abstract class AbstractRectanglePainter implements OverlayPainter {

        final Rectangle2D.Double rectangle;

        private AbstractRectanglePainter(double x1, double y1, double x2, double y2) {
            this.rectangle = createRectangle(x1, y1, x2, y2);
        }
        
        /**
         * Construct the selected Rectangle2D.Double instance.
         */
        private Rectangle2D.Double createRectangle(double x1, double y1, double x2, double y2) {
            Rectangle2D.Double rect = new Rectangle2D.Double();
            rect.x  = Math.min(x1, x2);
            rect.y  = Math.min(y1, y2);
            // The +1 makes the rectangle include both end pixels, so equal corners give a 1 by 1
            // rectangle. Example: x1 = 10, x2 = 4 gives x = 4, width = 7.
            rect.width  = Math.abs(x1 - x2) + 1;
            rect.height = Math.abs(y1 - y2) + 1;
            return rect;
        }

    }
    
    /**
     * The overlay painter that defines a rectangular user selection region.
     */
    private static class ZoomRectPainter extends AbstractRectanglePainter {

        // Black at low opacity
        private static final Color SHADING_GRAY = new Color(0, 0, 0, 32);
        private static final Color OUTLINE_GRAY = Color.DARK_GRAY;
        private static final Stroke OUTLINE_STROKE = new BasicStroke(0.5f);
        
        private ZoomRectPainter(double x1, double y1, double x2, double y2) {
            super(x1, y1, x2, y2);
        }

        @Override
        public void paintOverlay(Graphics2D g2, int panelWidth, int panelHeight) {
            // create a shape representing the portion *outside* the zoom rectangle
            Rectangle2D.Double panelRect = new Rectangle2D.Double(0, 0, panelWidth, panelHeight);
            Area unselectedArea = new java.awt.geom.Area(panelRect);
            // Only the area outside the selection is shaded, leaving the selected region at full
            // contrast.
            unselectedArea.subtract(new java.awt.geom.Area(rectangle));
            g2.setColor(SHADING_GRAY);
            g2.fill(unselectedArea);
            
            // Draw an outline around the rectangular user selection
            Stroke prevStroke = g2.getStroke();
            g2.setStroke(OUTLINE_STROKE);
            g2.setColor(OUTLINE_GRAY);
            g2.draw(rectangle);
            // Restores the caller's stroke so later painting on g2 keeps it; the colour stays
            // OUTLINE_GRAY.
            g2.setStroke(prevStroke);
            
        }
        
    }
    
}
