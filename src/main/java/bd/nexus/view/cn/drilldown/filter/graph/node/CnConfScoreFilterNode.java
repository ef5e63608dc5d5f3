/*
 * Registers one functional entry under the copy number confidence score preference. Its test is
 * true for the calls this node removes, and param is the limit that the preference gives.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.EventFilterPref;

import java.util.LinkedHashMap;

/**
 * Removes copy number calls whose significance (confidence score) is above the limit. Calls
 * without a score are kept.
 */
public class CnConfScoreFilterNode extends AbstractCallDetailsFilterNode {

    public CnConfScoreFilterNode() {
        instancePrefs = new LinkedHashMap<>();
        // Only CN calls with a score strictly above the limit are flagged. With a limit of 0.05, a
        // score of 0.1 is removed while 0.05 and null are kept. Sequence variants are never
        // flagged.
        instancePrefs.put(EventFilterPref.CN_CONFIDENCE_SCORE_ID, FilterEntry.<CallDetails>createFunctional((det, param) ->
            det.callType == CallDetails.CallType.CN && det.confidenceScore != null && det.confidenceScore > param));
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitCnConfScoreFilter(this);
    }
}
