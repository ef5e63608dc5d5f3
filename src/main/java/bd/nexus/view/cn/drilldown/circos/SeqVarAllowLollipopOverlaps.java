/*
 * Overlap checker that lets every lollipop through: addAndCheckOverlap always returns true.
 */
package bd.nexus.view.cn.drilldown.circos;

class SeqVarAllowLollipopOverlaps implements SeqVarLollipopOverlaps {
    @Override
    public boolean addAndCheckOverlap(double seqVarPosAngle) {
        return true;
    }
}
