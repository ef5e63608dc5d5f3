/*
 * Lets a node filter details by how many samples share a matching region, registering two
 * functional entries under caller-supplied ids. The first compares the match count as a percentage
 * of all samples against the parameter; the second compares the raw count. Subclasses supply
 * getMatchCount, and setRegionMatchData must be called before the frequency entry runs because it
 * reads the total sample count from that data. Either entry returns false when a detail has no
 * match count.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.LinkedHashMap;

public abstract class AbstractRegionMatchFilter<D> extends AbstractDetailsFilterNode<D> {
    /**
     * Supplies the total sample count for the frequency entry; it stays unset until
     * setRegionMatchData is called.
     */
    MatchingSampleCountDataManager regionMatchData;

    AbstractRegionMatchFilter(String maxFrequencyId, String maxCountId) {
        instancePrefs = new LinkedHashMap<>();
        instancePrefs.put(
            maxFrequencyId,
            FilterEntry.createFunctional((det, param) -> {
                Integer matchCount = getMatchCount(det);
                int totalSamples = regionMatchData.getSampleCount();
                if (matchCount == null) return false;
                // For example, 3 matching samples out of 40 gives 7.5, so a parameter of 5 yields
                // true and a parameter of 10 yields false.
                double percent = ((double) matchCount / (double) totalSamples) * 100.0;
                return percent > param;
            })
        );
        instancePrefs.put(
            maxCountId,
            FilterEntry.createFunctional((det, param) -> {
                Integer matchCount = getMatchCount(det);
                if (matchCount == null) return false;
                // The comparison is strict, so a count equal to the parameter yields false.
                return matchCount > param;
            })
        );
    }

    /**
     * Gets the number of matching samples of this details entity.
     * 
     * @param det the details
     * @return the number of matching samples.
     */
    abstract Integer getMatchCount(D det);

    public void setRegionMatchData(MatchingSampleCountDataManager regionMatchData) {
        this.regionMatchData = regionMatchData;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitAbstractRegionMatchFilter(this);
    }

}
