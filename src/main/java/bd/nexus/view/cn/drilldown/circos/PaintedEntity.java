package bd.nexus.view.cn.drilldown.circos;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * The details of each entity painted on the canvas are retained here to allow
 * mouse clicks on them to pop up a menu of possible actions or a dialog with
 * details of the event.
 * 
 */
class PaintedEntity {

    /**
     * Marks an entity with no meaningful centre; distanceSquared treats it as infinitely far away.
     */
    final static Point2D.Double CENTER_AT_INFINITE_DISTANCE = new Point2D.Double(
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    
    private final Shape shape;
    
    private final MouseLayer layer;
    
    private final double pixCenX;
    
    private final double pixCenY;
    
    PaintedEntity(Shape shape, double pixCenX, double pixCenY) {
        // Entities built without an explicit layer get HIGHEST.
        this(shape, MouseLayer.HIGHEST, pixCenX, pixCenY);
    }

    PaintedEntity(Shape shape, Point2D.Double pixCenPt) {
        this(shape, pixCenPt.x, pixCenPt.y);
    }
    
    PaintedEntity(Shape shape, MouseLayer layer, Point2D.Double pixCenPt) {
        this(shape, layer, pixCenPt.x, pixCenPt.y);
    }
    
    /**
     * Subclasses override this so the visitor receives the overload for their own type.
     */
    void accept(PaintedEntityVisitor visitor) {
        visitor.visit(this);
    }
    
    /**
     * Squared distance is enough because it is only compared, and it orders entities the same way
     * the real distance does.
     */
    double distanceSquared(double pixX, double pixY) {
        double distSq;
        // Any non-finite centre gives positive infinity rather than a possible NaN, so it never
        // wins a strict less-than comparison.
        if (Double.isFinite(pixCenX) && Double.isFinite(pixCenY)) {
            double difX = pixX - pixCenX;
            double difY = pixY - pixCenY;
            distSq = difX * difX + difY * difY;
        }
        else {
            distSq = Double.POSITIVE_INFINITY;
        }
        return distSq;
    }
        
    public PaintedEntity(Shape shape, MouseLayer layer, double pixCenX, double pixCenY) {

        this.shape = shape;
        this.layer = layer;
        this.pixCenX = pixCenX;
        this.pixCenY = pixCenY;
    }
    
    public Shape getShape() {
        return shape;
    }
    
    public MouseLayer getLayer() {
        return layer;
    }

}
