/*
 * Holds a breakend shape and its confidence region. PaintedEntityManager files it under the
 * chromosome sector of its visible chromosome, though that index is not kept here.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.awt.Shape;
import java.awt.geom.Point2D;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * A visitable class for a breakend.
 * 
 */
class PaintedBreakend extends PaintedEntity {
    
    private final BreakendId breakendId;
    
    private final ChromosomeRegion confidenceRegion;

    PaintedBreakend(Shape shape, Point2D.Double pixCenPt, 
            BreakendId breakendId, ChromosomeRegion confidenceRegion) {
        
        // The BREAKEND layer sets its priority against overlapping entities in findForPoint, and
        // its centre breaks ties within that layer.
        super(shape, MouseLayer.BREAKEND, pixCenPt);
        this.breakendId = breakendId;
        this.confidenceRegion = confidenceRegion;
    }
    
    @Override
    void accept(PaintedEntityVisitor visitor) {
        visitor.visit(this);
    }

    public BreakendId getBreakendId() {
        return breakendId;
    }

    public ChromosomeRegion getConfidenceRegion() {
        return confidenceRegion;
    }

}
