/*
 * Holds one painted half of a translocation. It keeps the UUID of its structural-variant event,
 * which side it is, and the breakend confidence region, and accept routes visitors to their
 * PaintedTranslocHalf overload.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.UUID;

import legacy.bd.cgh.ChromosomeRegion;

class PaintedTranslocHalf extends PaintedEntity
{
    private final UUID svEventId;
    private final TranslocHalfSide halfSide;
    private final ChromosomeRegion breakEndConfRegion;

    PaintedTranslocHalf 
    (
        Shape doubleTriangle, 
        Point2D.Double pixCenterPt,
        UUID svEventId,
        TranslocHalfSide halfSide,
        ChromosomeRegion breakEndConfRegion
    )
    {
        // The center is split into x and y here, so the point object itself is not kept, and a
        // null point throws at this line.
        super (doubleTriangle, pixCenterPt.x, pixCenterPt.y);
        
        this.svEventId = svEventId;
        this.halfSide = halfSide;
        this.breakEndConfRegion = breakEndConfRegion;
    }
    
    @Override
    void accept (PaintedEntityVisitor visitor)
    { visitor.visit (this); }
    
    public UUID getSvEventId ()
    { return svEventId; }
    
    public TranslocHalfSide getHalfSide ()
    { return halfSide; }
    
    public ChromosomeRegion getBreakEndConfRegion ()
    { return breakEndConfRegion; }
}
