/*
 * Holds one copy number call's wedge shape, pixel centre, visible and absolute chromosome indices
 * and call index. PaintedEntityManager.addCnEvent files it under the CN sector of its visible
 * chromosome.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * A visitable class for a copy number event.
 * 
 */
class PaintedCnEvent extends PaintedEntity {

    private final Integer visChromIndex;
    
    private final Integer absChromIndex;
    
    private final Integer callIndex;
    
    PaintedCnEvent(Shape shape, 
            Point2D.Double pixCenPt, 
            Integer visChromIndex, 
            Integer absChromIndex, 
            Integer callIndex) {
        
        // With no layer argument it gets MouseLayer.HIGHEST, so it competes with overlapping hits
        // by the distance of pixCenPt to the query point.
        super(shape, pixCenPt);
        this.visChromIndex = visChromIndex;
        this.absChromIndex = absChromIndex;
        this.callIndex = callIndex;
    }

    @Override
    void accept(PaintedEntityVisitor visitor) {
        visitor.visit(this);
    }

    public Integer getVisChromIndex() {
        return visChromIndex;
    }
    
    public Integer getAbsChromIndex() {
        return absChromIndex;
    }
    
    public Integer getCallIndex() {
        return callIndex;
    }

}
