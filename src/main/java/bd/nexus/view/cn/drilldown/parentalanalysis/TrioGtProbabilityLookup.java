/*
 * Computes one origin model's likelihood at a probe through a single static method. It sums, over
 * every parent genotype pair consistent with the observation, the pair's prior times the chance of
 * the proband's genotype. The caller supplies the model as a map from trio to entry, plus a
 * function that reads the origin's probability from an entry. So one lookup serves any origin
 * without knowing the entry type.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.Map;
import java.util.function.ToDoubleFunction;

/**
 * The probability of a trio's observed genotypes under one origin. A parent without a genotype is
 * summed over its possible genotypes by the priors. A small genotyping error spreads evenly over
 * all possible trios, so an observation the model forbids is unlikely but not impossible. Trios
 * without a table entry, or with parents in imbalanced states, give 0.
 */
final class TrioGtProbabilityLookup {

    static final double GENOTYPE_ERROR = 0.01;

    private TrioGtProbabilityLookup() {
    }

    static <T> double lookupProbability(ProbeGt probandGenotype,
                                        ProbeGt motherGenotype,
                                        ProbeGt fatherGenotype,
                                        ToDoubleFunction<T> originProbability,
                                        Map<ParentsGt, Double> parentGtPriors,
                                        Map<TrioGt, T> probandGivenParents,
                                        double numberOfPossibleTrios) {
        // A missing parent widens to the three diploid genotypes; for example, with no mother and
        // a known father, three trios are summed.
        final ProbeGt[] mothers = motherGenotype == null ? ProbeGt.DIPLOID : new ProbeGt[]{motherGenotype};
        final ProbeGt[] fathers = fatherGenotype == null ? ProbeGt.DIPLOID : new ProbeGt[]{fatherGenotype};
        double probability = 0;
        for (ProbeGt mother : mothers) {
            for (ProbeGt father : fathers) {
                final T entry = probandGivenParents.get(new TrioGt(probandGenotype, mother, father));
                final Double prior = parentGtPriors.get(new ParentsGt(mother, father));
                if (entry != null && prior != null) {
                    // Mixes in the error. With an error of 0.01, 4 possible trios and an origin
                    // probability of 0.5, a term is prior × (0.99 × 0.5 + 0.0025) = prior ×
                    // 0.4975.
                    probability += prior * ((1 - GENOTYPE_ERROR) * originProbability.applyAsDouble(entry)
                            + GENOTYPE_ERROR / numberOfPossibleTrios);
                }
            }
        }
        return probability;
    }
}
