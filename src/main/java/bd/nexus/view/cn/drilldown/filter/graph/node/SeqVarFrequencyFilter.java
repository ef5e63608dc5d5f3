/*
 * Registers two functional entries. Each flags variants strictly below the preference's limit,
 * param. Rows without a sequence variant, or lacking the value, are never flagged.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.dbentities.io.iae.gson.IAEVariantPercentages;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.LinkedHashMap;

/**
 * Removes sequence variants with a variant read fraction (percent of the position's reads) or a
 * variant read count below the limits. Variants lacking the read data are kept.
 */
public class SeqVarFrequencyFilter extends AbstractCallDetailsFilterNode {

    private static final String READ_FRACTION_ID = "Remove events with frequency less than";
    private static final String ALLELE_DEPTH_ID = "SEQVAR_ALLELE_DEPTH_FILTER";

    public SeqVarFrequencyFilter() {
        instancePrefs = new LinkedHashMap<>();
        instancePrefs.put(READ_FRACTION_ID, FilterEntry.<CallDetails>createFunctional((det, param) -> {
            if (det.sequenceVariant == null) return false;
            // The read fraction is derived from the variant by IAEVariantPercentages. With a limit
            // of 5, a fraction of 4.9 is removed while 5 and null are kept.
            Double readFraction = new IAEVariantPercentages(det.sequenceVariant).getReadFraction();
            return readFraction != null && readFraction < param;
        }));
        instancePrefs.put(ALLELE_DEPTH_ID, FilterEntry.<CallDetails>createFunctional((det, param) -> {
            if (det.sequenceVariant == null) return false;
            Integer alleleDepth = det.sequenceVariant.getAlleleDepth();
            // With a limit of 10, a depth of 9 is removed while 10 is kept.
            return alleleDepth != null && alleleDepth < param;
        }));
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitSeqVarFrequencyFilter(this);
    }
}
