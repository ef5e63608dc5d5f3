/*
 * Padding preferences are stored per id, in kb. setOrganismInfo must be called before filtering,
 * because genesOf reads the organism's genes. correlationFilter keeps the events that
 * compoundEvents returns and excludes the rest. compoundEvents indexes the candidate events of
 * both lists by their padded genes, then marks each input event that shares a gene with a valid
 * partner.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.dbentities.io.iae.gson.IAESample;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.data.CallConstants;

/**
 * Shows only the sequence variants that may be compound heterozygous: a heterozygous variant
 * whose gene also holds another heterozygous variant, or a shown copy number call (the CORRELATED
 * input). Genes are widened by the padding preferences (kb before the gene's start and after its
 * end) before they are matched against variants and copy number calls.
 */
public class SeqVarCompoundFilter extends AbstractCorrelationFilter implements PreferenceControlledNode {

    private final String cnUpstreamId;
    private final String seqVarUpstreamId;
    private final String cnDownstreamId;
    private final String seqVarDownstreamId;
    /**
     * Maps a padding preference id to kb. An id with no entry, or a disabled preference, counts as
     * 0.
     */
    private final Map<String, Double> paddingKb = new HashMap<>();
    private OrganismInfo organism;

    public SeqVarCompoundFilter() {
        this(EventFilterPref.COMPOUND_ONLY_GENE_PADDING_UPSTREAM_FOR_CNV,
            EventFilterPref.COMPOUND_ONLY_GENE_PADDING_UPSTREAM_FOR_SEQVAR,
            EventFilterPref.COMPOUND_ONLY_GENE_PADDING_DOWNSTREAM_FOR_CNV,
            EventFilterPref.COMPOUND_ONLY_GENE_PADDING_DOWNSTREAM_FOR_SEQVAR);
    }

    /**
     * Takes the four preference ids as parameters, so the names the node answers to can be chosen.
     * The public constructor passes the standard ones.
     */
    SeqVarCompoundFilter(String cnUpstreamId, String seqVarUpstreamId, String cnDownstreamId, String seqVarDownstreamId) {
        this.cnUpstreamId = cnUpstreamId;
        this.seqVarUpstreamId = seqVarUpstreamId;
        this.cnDownstreamId = cnDownstreamId;
        this.seqVarDownstreamId = seqVarDownstreamId;
    }

    public void setOrganismInfo(OrganismInfo organism) {
        this.organism = organism;
    }

    @Override
    public List<String> getPreferenceNames() {
        return new ArrayList<>(Arrays.asList(cnUpstreamId, seqVarUpstreamId, cnDownstreamId, seqVarDownstreamId));
    }

    @Override
    public <T> void setPreference(String name, EventFilterPreference<T> pref) {
        if (name.equals(cnUpstreamId) || name.equals(seqVarUpstreamId)
            || name.equals(cnDownstreamId) || name.equals(seqVarDownstreamId)) {
            // The value must be a Number. For example, an enabled value of 2 is stored as 2.0 kb.
            paddingKb.put(name, pref.isEnabled() ? ((Number) pref.getValue()).doubleValue() : 0.0);
        }
    }

    @Override
    Map<String, List<Integer>> correlationFilter(List<Integer> indexes, List<Integer> correlatedIndexes) {
        Set<Integer> compound = compoundEvents(indexes, correlatedIndexes);
        // The predicate is true for the events to exclude, so only events in the compound set are
        // kept.
        return BasicPipelineNode.split(indexes, index -> !compound.contains(index));
    }

    /**
     * The events of indexes that share a gene with another event of indexes or correlatedIndexes,
     * two copy number calls not counting as a pair.
     */
    Set<Integer> compoundEvents(List<Integer> indexes, List<Integer> correlatedIndexes) {
        // The LinkedHashSet collapses an index that appears in both lists, so it is added to each
        // gene's list only once.
        Set<Integer> all = new LinkedHashSet<>(indexes);
        all.addAll(correlatedIndexes);
        Map<Integer, Set<String>> genesByEvent = new HashMap<>();
        Map<String, List<Integer>> eventsByGene = new HashMap<>();
        for (int index : all) {
            CallDetails det = model.getDetail(index);
            // Non-candidates get no genes, so they are neither marked nor counted as anyone's
            // partner.
            if (!isCompoundCandidate(det)) {
                continue;
            }
            Set<String> genes = genesOf(det);
            genesByEvent.put(index, genes);
            for (String gene : genes) {
                eventsByGene.computeIfAbsent(gene, g -> new ArrayList<>()).add(index);
            }
        }
        Set<Integer> compound = new HashSet<>();
        for (int index : indexes) {
            Set<String> genes = genesByEvent.get(index);
            // A null here means the event was not a candidate.
            if (genes == null) {
                continue;
            }
            boolean isCn = model.getDetail(index).callType == CallDetails.CallType.CN;
            for (String gene : genes) {
                // The gene came from this event's own set, which was indexed above, so the list is
                // never null.
                for (int other : eventsByGene.get(gene)) {
                    // Two sequence variants in gene G mark each other. A variant and a CN call in
                    // G mark the variant, and mark the CN call only if the CN call is in indexes.
                    // Two CN calls alone in G mark neither.
                    if (other != index && !(isCn && model.getDetail(other).callType == CallDetails.CallType.CN)) {
                        compound.add(index);
                    }
                }
            }
        }
        return compound;
    }

    private static boolean isCompoundCandidate(CallDetails det) {
        if (det.callType == CallDetails.CallType.CN) {
            // A copy number call is a candidate unless its value is NO_CHANGE.
            return det.value != CallConstants.NO_CHANGE;
        }
        if (det.callType == CallDetails.CallType.SEQVAR && det.sequenceVariant != null) {
            IAESample sample = det.sequenceVariant.getParent() == null ? null : det.sequenceVariant.getParent().getSample();
            IAESample.Zygosity zygosity = sample == null ? null : sample.getZygosity();
            // An unknown zygosity, from a missing position, sample or value, counts as a
            // candidate. Only homozygous and hemizygous variants are dropped.
            return zygosity != IAESample.Zygosity.HOMOZYGOUS && zygosity != IAESample.Zygosity.HEMIZYGOUS;
        }
        return false;
    }

    private Set<String> genesOf(CallDetails det) {
        boolean isCn = det.callType == CallDetails.CallType.CN;
        // Upstream padding is applied to the gene start and downstream padding to the gene end,
        // with no regard to strand.
        double upstream = paddingKb.getOrDefault(isCn ? cnUpstreamId : seqVarUpstreamId, 0.0) * EventFilterPref.BP_PER_KB;
        double downstream = paddingKb.getOrDefault(isCn ? cnDownstreamId : seqVarDownstreamId, 0.0) * EventFilterPref.BP_PER_KB;
        Set<String> genes = new HashSet<>();
        double start = det.region.start();
        double end = det.region.end();
        // The query window is widened by the larger padding on both sides so no match is missed.
        // The test below then applies each side's own padding.
        for (ValuedRegion<String> gene : organism.genes().get(det.region.chromosome())
            .getOverlapping(start - Math.max(upstream, downstream), end + Math.max(upstream, downstream))) {
            // Take an event at 10,000 to 10,500 with 2,000 bp upstream padding and none
            // downstream. A gene at 12,000 to 15,000 matches, because 10,000 ≤ 10,500. A gene at
            // 5,000 to 9,000 is fetched but fails, because 9,000 < 10,000.
            if (gene.start() - upstream <= end && gene.end() + downstream >= start) {
                genes.add(gene.getValue());
            }
        }
        return genes;
    }

    @Override
    public boolean mightFilterEvents() {
        // Always reports true, because an event with no partner is removed under any settings.
        return true;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitSeqVarCompoundFilter(this);
    }
}
