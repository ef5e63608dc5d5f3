/*
 * Double dispatch target: the shown subclasses' accept methods call the overload for their own
 * type, while a plain PaintedEntity reaches visit(PaintedEntity).
 */
package bd.nexus.view.cn.drilldown.circos;

interface PaintedEntityVisitor {
    void visit(PaintedEntity painted);
    void visit(PaintedChromosome painted);
    void visit(PaintedCnEvent painted);
    void visit(PaintedSnpEvent painted);
    void visit(PaintedSeqVarEvent painted);
    void visit(PaintedBreakend painted);
    void visit(PaintedTranslocHalf painted);
    void visit(PaintedAnnotation painted);
    void visit(PaintedAnnotDelX painted);
}
