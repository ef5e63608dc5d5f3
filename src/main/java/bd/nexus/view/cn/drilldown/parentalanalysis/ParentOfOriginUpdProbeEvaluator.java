/*
 * Applies the UPD model to the shared evaluator. For each event it picks the isodisomy or
 * heterodisomy table from ParentOfOriginProbs. For each probe it looks up both origins'
 * probabilities of the observed trio through TrioGtProbabilityLookup, using the parents' priors.
 * The outcome is wrapped as an UpdParentOfOrigin.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * UPD model: both of the proband's copies come from one parent, two copies of one of its alleles
 * for isodisomy and both of its alleles for heterodisomy.
 */
class ParentOfOriginUpdProbeEvaluator extends ParentOfOriginProbeEvaluator<ParentOfOriginProb> {

    ParentOfOriginUpdProbeEvaluator(ArrayList<ParentOfOriginBafs> bafsList, Map<ParentsGt, Double> parentGtPriors) {
        super(bafsList, parentGtPriors);
    }

    @Override
    UpdParentOfOrigin makeParentOfOrigin(Inference inference, BigDecimal bayesFactorMatVsPat, ProbesSummary probesSummary, Set<LinkedRelationship> parentsPresent) {
        // parentsPresent is not used; the UPD result records nothing about which parents were
        // linked.
        return new UpdParentOfOrigin(inference, bayesFactorMatVsPat, probesSummary);
    }

    @Override
    EventResult computeEventLogProbs(
            final ParentOfOriginEventType eventType,
            final ArrayList<ParentOfOriginProbes> probesList,
            final TreeMap<Integer, Integer> excludedRegions,
            final TreeMap<Integer, Integer> colorMaskedRegions) {
        // Only isIso is read: isoUPD kinds get the isodisomy table and every other kind gets the
        // heterodisomy one.
        return computeEventProbsForModel(
                eventType,
                probesList,
                excludedRegions,
                colorMaskedRegions,
                eventType.isIso()
                        ? ParentOfOriginProbs.PROB_PROBAND_GIVEN_PARENTS_ISO_UPD
                        : ParentOfOriginProbs.PROB_PROBAND_GIVEN_PARENTS_HET_UPD);
    }

    /**
     * eventType is not read here, because the table passed in already fixes iso or het.
     */
    @Override
    ParentProbs computeProbeProbs(
            ParentOfOriginEventType eventType,
            Map<TrioGt, ParentOfOriginProb> probandGivenParents,
            ProbeGt probandGenotype,
            ProbeGt motherGenotype,
            ProbeGt fatherGenotype) {
        // Five genotype states each for proband, mother and father
        final double numberOfPossibleTrios = Math.pow(ProbeGt.values().length, 3.0);
        // Both lookups share the genotypes, priors, table and trio count; only the accessor picks
        // which origin's probability comes back.
        final double maternalP = TrioGtProbabilityLookup.lookupProbability(probandGenotype, motherGenotype, fatherGenotype,
                ParentOfOriginProb::getMaternal, parentGtPriors, probandGivenParents, numberOfPossibleTrios);
        final double paternalP = TrioGtProbabilityLookup.lookupProbability(probandGenotype, motherGenotype, fatherGenotype,
                ParentOfOriginProb::getPaternal, parentGtPriors, probandGivenParents, numberOfPossibleTrios);
        return new ParentProbs(maternalP, paternalP);
    }
}
