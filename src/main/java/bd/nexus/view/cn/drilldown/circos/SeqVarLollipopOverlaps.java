/*
 * Takes each SeqVar angle in turn; true means the lollipop was not judged to overlap an earlier
 * one.
 */
package bd.nexus.view.cn.drilldown.circos;

interface SeqVarLollipopOverlaps {
    boolean addAndCheckOverlap(double seqVarPosAngle);
}
