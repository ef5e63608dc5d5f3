/*
 * Holds the merged outline of one chromosome with its visible and absolute indices, filed under
 * that chromosome's sector.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.awt.Shape;

/**
 * A visitable class for a chromosome event.
 * 
 */
class PaintedChromosome extends PaintedEntity {
    
    private final Integer visChromIndex;
    
    private final Integer absChromIndex;

    PaintedChromosome(Shape shape, 
            Integer visChromIndex, 
            Integer absChromIndex) {
        
        // An infinite centre makes distanceSquared return infinity, so a same-layer hit with a
        // finite centre replaces it in findForPoint.
        super(shape, MouseLayer.CHROMOSOME, CENTER_AT_INFINITE_DISTANCE);
        this.visChromIndex = visChromIndex;
        this.absChromIndex = absChromIndex;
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
}
