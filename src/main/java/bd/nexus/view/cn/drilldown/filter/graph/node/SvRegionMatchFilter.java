/*
 * Specializes the region-match filter for SV events by naming its two preference keys and
 * supplying how to fetch an event and count its matches.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;
import bd.nexus.view.sv.callmodel.SvEventDetails;

public class SvRegionMatchFilter extends AbstractRegionMatchFilter<SvEventDetails> {

    public SvRegionMatchFilter() {
        super("SV_REGION_MATCH_MAX_FREQUENCY", "SV_REGION_MATCH_MAX_COUNT");
    }

    @Override
    public SvEventDetails getDetailsFromModel(FilterSampleCallModel model, int index) {
        // The index goes straight to the model's SV event lookup.
        return model.getSvEvent(index);
    }

    @Override
    Integer getMatchCount(SvEventDetails det) {
        // Supplies the per-event count for the base class, read from the inherited
        // regionMatchData.
        return regionMatchData.getCountWithSelfIncluded(det);
    }
}
