/*
 * For a gene, searches upward from each sample phenotype through its supertypes, level by level,
 * for the nearest term annotated with that gene. Each related phenotype's label is stored under
 * that distance in an SAPPhenotypes result for the gene. Phenotypes that never reach such a term
 * are left out.
 */
package bd.nexus.view.cn.drilldown.phenotype;

import bd.nexus.admin.panels.SAPPhenotypes;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;
import bd.nexus.hpo.sap.GroupedPhenotypeEventSigCalculator;

import java.util.HashSet;
import java.util.Set;

/** The SAP comment of a gene: which of the sample's phenotypes the gene relates to, by level. */
public class PhenotypeSignificanceInfoProvider {

    private final GroupedPhenotypeEventSigCalculator calculator;
    private final HPOAccessor acc;

    public PhenotypeSignificanceInfoProvider(GroupedPhenotypeEventSigCalculator calculator, HPOAccessor acc) {
        this.calculator = calculator;
        this.acc = acc;
    }

    /**
     * The sample phenotypes the gene relates to, each at the level of supertypes needed to reach
     * one of the gene's annotations.
     */
    public SAPPhenotypes buildGeneRelationshipInfo(String gene) {
        SAPPhenotypes result = new SAPPhenotypes(gene);
        // A gene with no phenotype annotations at all cannot match any term, so the result is
        // returned empty, still carrying the gene, without searching.
        if (acc.getGenePhenotypes(gene).isEmpty()) {
            return result;
        }
        for (Phenotype phenotype : calculator.getSamplePhenotypes()) {
            int level = matchLevel(gene, phenotype);
            if (level >= 0) {
                result.add(level, phenotype.getLabel());
            }
        }
        return result;
    }

    /** -1 when no supertype level of the phenotype covers an annotation of the gene. */
    private int matchLevel(String gene, Phenotype phenotype) {
        // This is a breadth-first search: depth 0 is the phenotype itself, depth 1 its direct
        // supertypes, and so on. The visited set makes terms reached by several paths count once
        // and ensures the search ends. For example, a phenotype whose parent term lists the gene
        // returns 1.
        Set<Phenotype> visited = new HashSet<>();
        Set<Phenotype> level = Set.of(phenotype);
        int depth = 0;
        while (!level.isEmpty()) {
            visited.addAll(level);
            for (Phenotype term : level) {
                if (acc.getAnnotatedGenes(term).contains(gene)) {
                    return depth;
                }
            }
            Set<Phenotype> next = new HashSet<>();
            for (Phenotype term : level) {
                for (Phenotype supertype : term.getSupertypes()) {
                    if (!visited.contains(supertype)) {
                        next.add(supertype);
                    }
                }
            }
            level = next;
            depth++;
        }
        return -1;
    }
}
