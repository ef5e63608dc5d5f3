/*
 * Holds a painted SNP marker. Its shape and pixel center go to PaintedEntity along with the
 * MouseLayer.SNP_EVENT layer, and its chromosome indices and SNP call index are kept unchanged.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.awt.Shape;
import java.awt.geom.Point2D;

class PaintedSnpEvent extends PaintedEntity
{
    private final Integer visChromIndex;
    private final Integer absChromIndex;
    private final Integer snpCallIndex;
   
    PaintedSnpEvent 
    (
        Shape shape, 
        Point2D.Double pixCenPt,
        Integer visChromIndex,
        Integer absChromIndex,
        Integer snpCallIndex
    )
    {
        // This superclass constructor form also takes a MouseLayer value, unlike
        // PaintedSeqVarEvent, which passes only the shape and center.
        super (shape, MouseLayer.SNP_EVENT, pixCenPt);

        this.visChromIndex = visChromIndex;
        this.absChromIndex = absChromIndex;
        this.snpCallIndex = snpCallIndex;
    }
    
    @Override
    void accept (PaintedEntityVisitor visitor)
    { visitor.visit (this); }
    
    public Integer getVisChromIndex ()
    { return visChromIndex; }

    public Integer getAbsChromIndex ()
    { return absChromIndex; }
    
    public Integer getSnpCallIndex ()
    { return snpCallIndex; }
}
