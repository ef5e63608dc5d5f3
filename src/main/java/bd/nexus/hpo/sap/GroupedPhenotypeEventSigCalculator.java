/*
 * Scores genes and gene groups against a sample's weighted phenotypes.
 * updateSamplePhenotypeExpressivity resolves ids to Phenotype terms and swaps in a new weight map.
 * getGeneSap and getEventSignificance then multiply, over those terms, a per-gene match chance
 * raised to the term's weight. Match chances come from computeMatchChance, which climbs the
 * supertype graph level by level, and are cached per gene and term in matchChances, which each
 * weight update empties.
 */
package bd.nexus.hpo.sap;

import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import legacy.bd.cgh.model.ValuedRegionList;

/**
 * Significance of the association between an event's group of genes and the sample's phenotypes
 * (SAP), as a probability: small values mean the genes match the phenotypes better than chance.
 * <p>
 * A gene matches a sample phenotype at level 0 when it is annotated with that phenotype or a
 * subtype, at level 1 when only a supertype (or its subtypes) covers an annotation, and so on.
 * The chance of a match at that level is the share of annotated genes the same terms cover. For a
 * group of n genes the best chance p of its genes counts as 1 - (1 - p)^n, and the phenotypes'
 * chances multiply, each raised to its weight (expressivity).
 */
public class GroupedPhenotypeEventSigCalculator implements GeneSapProvider {

    private final HPOAccessor acc;
    /**
     * Replaced whole, never changed in place, and volatile so readers see a complete map; the
     * scoring methods copy it into a local once, so one call uses a single set of weights.
     */
    private volatile Map<Phenotype, Integer> weights = Map.of();
    private final Map<String, Map<Phenotype, Double>> matchChances = new ConcurrentHashMap<>();

    public GroupedPhenotypeEventSigCalculator(HPOAccessor acc) {
        this.acc = acc;
    }

    /** The sample's phenotype ids with their weights; ids the release does not have are ignored. */
    public void updateSamplePhenotypeExpressivity(Map<String, Integer> expressivity) {
        Map<Phenotype, Integer> newWeights = new LinkedHashMap<>();
        expressivity.forEach((id, weight) -> {
            Phenotype phenotype = acc.get(id);
            if (phenotype != null) {
                newWeights.put(phenotype, weight);
            }
        });
        weights = newWeights;
        matchChances.clear();
    }

    /** The sample's phenotypes that the release has. */
    public Set<Phenotype> getSamplePhenotypes() {
        return weights.keySet();
    }

    /** Null when the sample has no phenotypes or the regions hold no gene. */
    public Double getEventSignificance(ValuedRegionList<String> geneRegions) {
        Set<String> genes = geneRegions.extractValues();
        Map<Phenotype, Integer> current = weights;
        if (current.isEmpty() || genes.isEmpty()) {
            return null;
        }
        double significance = 1;
        for (Map.Entry<Phenotype, Integer> weight : current.entrySet()) {
            double best = 1;
            for (String gene : genes) {
                best = Math.min(best, matchChance(gene, weight.getKey()));
            }
            // Example: two genes whose best chance is 0.1 give anyOfGroup 1 - 0.9^2 = 0.19, and
            // weight 2 makes the factor 0.0361. A term that no gene matches keeps best at 1, so
            // its factor is 1.
            double anyOfGroup = 1 - Math.pow(1 - best, genes.size());
            significance *= Math.pow(anyOfGroup, weight.getValue());
        }
        return significance;
    }

    @Override
    public Double getGeneSap(String gene) {
        Map<Phenotype, Integer> current = weights;
        if (current.isEmpty()) {
            return null;
        }
        double sap = 1;
        for (Map.Entry<Phenotype, Integer> weight : current.entrySet()) {
            sap *= Math.pow(matchChance(gene, weight.getKey()), weight.getValue());
        }
        return sap;
    }

    /** 1 when no level of the phenotype's supertypes reaches an annotation of the gene. */
    private double matchChance(String gene, Phenotype phenotype) {
        return matchChances.computeIfAbsent(gene, g -> new ConcurrentHashMap<>())
                .computeIfAbsent(phenotype, p -> computeMatchChance(gene, p));
    }

    private double computeMatchChance(String gene, Phenotype phenotype) {
        // A gene with no phenotype annotations counts as no match at all, so it never lowers a
        // score.
        if (acc.getGenePhenotypes(gene).isEmpty()) {
            return 1;
        }
        Set<Phenotype> covering = new HashSet<>();
        Set<String> coveredGenes = new HashSet<>();
        Set<Phenotype> level = Set.of(phenotype);
        // Each round adds the next level of unseen supertypes, and coveredGenes accumulates the
        // genes annotated to every term covered so far. Example: the term's own 40 genes miss the
        // gene, but with its supertypes 200 genes are covered, including it; with 4000 annotated
        // genes the chance is 200 / 4000 = 0.05. The loop ends when no new supertype is left.
        while (!level.isEmpty()) {
            covering.addAll(level);
            for (Phenotype term : level) {
                coveredGenes.addAll(acc.getAnnotatedGenes(term));
            }
            if (coveredGenes.contains(gene)) {
                return coveredGenes.size() / (double) acc.getAnnotatedGeneCount();
            }
            Set<Phenotype> next = new HashSet<>();
            for (Phenotype term : level) {
                for (Phenotype supertype : term.getSupertypes()) {
                    if (!covering.contains(supertype)) {
                        next.add(supertype);
                    }
                }
            }
            level = next;
        }
        return 1;
    }
}
