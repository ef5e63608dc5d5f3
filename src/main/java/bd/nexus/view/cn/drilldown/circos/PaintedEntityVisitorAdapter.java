/*
 * Supplies default visitor behavior. Each typed overload casts its argument to PaintedEntity and
 * forwards it to visit(PaintedEntity), which does nothing. A subclass can override only that
 * catch-all to see every entity, or override one typed overload to handle just that kind.
 */
package bd.nexus.view.cn.drilldown.circos;

/**
 * Provides default (no-op) implementations of visitor methods.
 * 
 */
class PaintedEntityVisitorAdapter implements PaintedEntityVisitor
{
    public void visit (PaintedEntity paintedEntity)
    { }

    /**
     * The cast makes the call pick the PaintedEntity overload. Without it, the call would resolve
     * back to this method and recurse forever.
     */
    public void visit (PaintedChromosome paintedChromosome)
    { visit ((PaintedEntity) paintedChromosome); }
    
    public void visit (PaintedCnEvent paintedCnEvent)
    { visit ((PaintedEntity) paintedCnEvent); }
    
    public void visit (PaintedSnpEvent paintedSnpEvent)
    { visit ((PaintedEntity) paintedSnpEvent); }
    
    public void visit (PaintedSeqVarEvent paintedSeqVarEvent)
    { visit ((PaintedEntity) paintedSeqVarEvent); }
    
    public void visit (PaintedBreakend paintedBreakend)
    { visit ((PaintedEntity) paintedBreakend); }
 
    public void visit (PaintedTranslocHalf paintedTranslocHalf)
    { visit ((PaintedEntity) paintedTranslocHalf); }
    
    public void visit (PaintedAnnotation paintedAnnotation)
    { visit ((PaintedEntity) paintedAnnotation); }

    public void visit (PaintedAnnotDelX paintedAnnotDelX)
    { visit ((PaintedEntity) paintedAnnotDelX); }

}
