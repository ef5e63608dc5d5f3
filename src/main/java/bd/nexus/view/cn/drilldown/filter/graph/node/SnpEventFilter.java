/*
 * Builds one remove switch per kind of allelic call, keyed by its label or EventFilterPref id.
 * Each switch is a FilterEntry whose filter excludes a call only when it is of SNP call type and
 * the switch's test holds, so copy-number calls pass every switch untouched.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;
import bd.nexus.view.cn.drilldown.filter.AbstractCallDetailsFilter;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.EventFilterPref;

import java.util.LinkedHashMap;
import java.util.function.Predicate;

import legacy.bd.cgh.model.SNPSegConstants;

/**
 * Removes allelic calls by kind: allelic imbalance (value 3), AOH (value 1), hUPD, isoUPD, calls
 * on the sex chromosomes and mosaic calls, each by its own switch.
 */
public class SnpEventFilter extends AbstractCallDetailsFilterNode {

    public SnpEventFilter() {
        instancePrefs = new LinkedHashMap<>();
        instancePrefs.put("Remove all allelic imbalance calls", snpEntry(det -> det.value == 3));
        instancePrefs.put("Remove all AOH calls", snpEntry(det -> det.value == 1));
        // Reuses CnEventFilter's sex-chromosome test, so both filters count the same chromosomes
        // as sex chromosomes.
        instancePrefs.put("Remove allelic calls from sex chromosomes", snpEntry(CnEventFilter::isOnSexChromosome));
        instancePrefs.put(EventFilterPref.SNP_EVENT_REMOVE_HUPD_ID, snpEntry(det -> SNPSegConstants.isHUpd(det.value)));
        instancePrefs.put(EventFilterPref.SNP_EVENT_REMOVE_ISOUPD_ID, snpEntry(det -> SNPSegConstants.isIsoUpd(det.value)));
        instancePrefs.put(EventFilterPref.SNP_EVENT_REMOVE_MOSAIC, snpEntry(det -> det.mosaic == MosaicCallValue.YES));
    }

    /**
     * Wraps a test in an entry that checks callType first, so the test runs only for SNP calls;
     * for example, a copy-number call with value 1 is not removed by the AOH switch.
     */
    private static FilterEntry<CallDetails, Object> snpEntry(Predicate<CallDetails> removes) {
        return new FilterEntry<>(new AbstractCallDetailsFilter<Object>() {
            @Override
            public boolean exclude(CallDetails det) {
                return det.callType == CallDetails.CallType.SNP && removes.test(det);
            }
        });
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitSnpEventFilter(this);
    }
}
