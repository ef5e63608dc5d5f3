/*
 * Builds one preference-named entry per removal switch. Each predicate is wrapped by cnEntry, so
 * it is tested only on copy number calls. The LinkedHashMap keeps the switches in the order they
 * are put.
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

import legacy.bd.nexus.data.CallConstants;

/**
 * Removes copy number calls by kind: gains, amplifications, losses, homozygous losses, calls on
 * the sex chromosomes and mosaic calls, each by its own switch.
 */
public class CnEventFilter extends AbstractCallDetailsFilterNode {

    public CnEventFilter() {
        instancePrefs = new LinkedHashMap<>();
        instancePrefs.put("Remove One Copy Gains", cnEntry(det -> det.value == CallConstants.GAIN));
        // Uses at-or-above, so every level from AMPLIFICATION upward is caught, not only the one
        // value.
        instancePrefs.put("Remove High Copy Gains", cnEntry(det -> det.value >= CallConstants.AMPLIFICATION));
        instancePrefs.put("Remove One Copy Loss", cnEntry(det -> det.value == CallConstants.LOSS));
        // Uses at-or-below, so values under HOMOZYGOUS_LOSS count as homozygous too.
        instancePrefs.put("Remove Homozygous", cnEntry(det -> det.value <= CallConstants.HOMOZYGOUS_LOSS));
        instancePrefs.put("Remove copy number events from sex chromosomes", cnEntry(CnEventFilter::isOnSexChromosome));
        instancePrefs.put(EventFilterPref.CN_EVENT_REMOVE_MOSAIC, cnEntry(det -> det.mosaic == MosaicCallValue.YES));
    }

    /**
     * The chromosome name is compared ignoring case, so "CHRX" matches. A bare "X" without the chr
     * prefix does not match.
     */
    static boolean isOnSexChromosome(CallDetails det) {
        String chrom = det.region.chromName();
        return chrom.equalsIgnoreCase("chrX") || chrom.equalsIgnoreCase("chrY");
    }

    /**
     * Wraps a removal predicate in an AbstractCallDetailsFilter whose exclude answers only for CN
     * calls. Because of this, the predicates above never need to check the call type.
     */
    private static FilterEntry<CallDetails, Object> cnEntry(Predicate<CallDetails> removes) {
        return new FilterEntry<>(new AbstractCallDetailsFilter<Object>() {
            @Override
            public boolean exclude(CallDetails det) {
                // The short-circuit means non-CN calls, such as sequence variants, are never
                // passed to the predicate and are never removed.
                return det.callType == CallDetails.CallType.CN && removes.test(det);
            }
        });
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitCnEventFilter(this);
    }
}
