/*
 * Holds a painted sequence-variant marker. Its shape and pixel center go to the PaintedEntity
 * constructor, and its visible and absolute chromosome indices and call index are kept unchanged
 * for visitors to read.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.awt.Shape;
import java.awt.geom.Point2D;

class PaintedSeqVarEvent extends PaintedEntity
{
    private final Integer visChromIndex;
    private final Integer absChromIndex;
    private final Integer callIndex;
    
    PaintedSeqVarEvent 
    (
        Shape shape, 
        Point2D.Double pixCenPt,
        Integer visChromIndex,
        Integer absChromIndex,
        Integer callIndex
    )
    {
        super (shape, pixCenPt);
        
        this.visChromIndex = visChromIndex;
        this.absChromIndex = absChromIndex;
        this.callIndex = callIndex;
    }
    
    /**
     * Here this has static type PaintedSeqVarEvent, so the visitor's PaintedSeqVarEvent overload
     * is chosen.
     */
    @Override
    void accept (PaintedEntityVisitor visitor)
    { visitor.visit (this); }
    
    public Integer getVisChromIndex ()
    { return visChromIndex; }

    public Integer getAbsChromIndex ()
    { return absChromIndex; }
    
    public Integer getCallIndex ()
    { return callIndex; }
}
