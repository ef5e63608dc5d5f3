/*
 * Applies region-match frequency and count filtering to call details. Each detail is read from the
 * model by index, and its match count, with the call itself included, comes from the region match
 * data.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;

public class RegionMatchFilter
    extends
    AbstractRegionMatchFilter<CallDetails> {

    public RegionMatchFilter(String maxFrequencyId, String maxCountId) {
        super(maxFrequencyId, maxCountId);
    }

    @Override
    public CallDetails getDetailsFromModel(
        FilterSampleCallModel model, int index) {
        return model.getDetail(index);
    }

    @Override
    Integer getMatchCount(CallDetails det) {
        // Requires setRegionMatchData to have been called first.
        return regionMatchData.getCountWithSelfIncluded(det);
    }
}
