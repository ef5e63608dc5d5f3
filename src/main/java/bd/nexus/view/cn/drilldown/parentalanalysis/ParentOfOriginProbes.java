/*
 * Holds what findProbes returns: two parallel lists of equal length and order, kept as the
 * references given, not copied.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.ArrayList;
import java.util.List;

/**
 * A sample's genotyped probes in a region, in position order. probeIndices holds, for each entry of
 * probes, the probe's index among its chromosome's probes.
 */
class ParentOfOriginProbes {
    final ParentOfOriginRelationship relationship;
    final ArrayList<ParentOfOriginProbe> probes;
    /**
     * Each index counts among all probes of the chromosome, not among the kept ones.
     */
    final List<Integer> probeIndices;

    ParentOfOriginProbes(ParentOfOriginRelationship relationship, ArrayList<ParentOfOriginProbe> probes, List<Integer> probeIndices) {
        this.relationship = relationship;
        this.probes = probes;
        this.probeIndices = probeIndices;
    }
}
