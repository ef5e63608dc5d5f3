/*
 * Holds an annotation deletion marker with its visible chromosome index and annotation. The
 * two-argument PaintedEntity constructor places it on MouseLayer.HIGHEST.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.awt.Shape;
import java.awt.geom.Point2D;

class PaintedAnnotDelX extends PaintedEntity {

    private final Integer visChromIndex;
    
    private final CircosAnnotation annotation;
    
    PaintedAnnotDelX(Shape shape, 
            Point2D.Double pixCenPt, 
            Integer visChromIndex, 
            CircosAnnotation annotation) {

        super(shape, pixCenPt);
        this.visChromIndex = visChromIndex;
        this.annotation = annotation;
    }
    
    /**
     * Overriding this makes visit resolve to the PaintedAnnotDelX overload rather than the generic
     * PaintedEntity one.
     */
    @Override
    void accept(PaintedEntityVisitor visitor) {
        visitor.visit(this);
    }
    
    public Integer getVisChromIndex() {
        return visChromIndex;
    }

    public CircosAnnotation getAnnotation() {
        return annotation;
    }

}
