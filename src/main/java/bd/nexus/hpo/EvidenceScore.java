/*
 * Scores an event region by how many of one sample's phenotypes it touches through the genes that
 * overlap it. The phenotype ids are read once from the factor string and resolved against the HPO
 * release. Each score call then asks the accessor about one phenotype at a time and counts the yes
 * answers.
 */
package bd.nexus.hpo;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;

/** Phenotype evidence for the events of one sample: how many of its phenotypes an event touches. */
public class EvidenceScore {

    /**
     * This is a set, so an id that resolves to an already added phenotype counts only once.
     */
    private final Set<Phenotype> phenotypes = new LinkedHashSet<>();
    private final HPOAccessor acc;
    private final ValuedGenome<String> genes;

    /** Ids of the factor that the release does not have are left out. */
    public EvidenceScore(String phenotypesFactor, HPOAccessor acc, ValuedGenome<String> genes) {
        this.acc = acc;
        this.genes = genes;
        for (String id : HPO.deserializePhenotypeIds(phenotypesFactor)) {
            Phenotype phenotype = acc.get(id);
            if (phenotype != null) {
                phenotypes.add(phenotype);
            }
        }
    }

    /**
     * The number of the sample's phenotypes that a gene overlapping the region is annotated with
     * (or with a subtype of).
     */
    public int score(ChromosomeRegion region) {
        int score = 0;
        for (Phenotype phenotype : phenotypes) {
            // Each phenotype adds at most 1. With three phenotypes and overlapping genes touching
            // two of them, the score is 2.
            if (acc.isRelatedToPhenotype(region, Collections.singleton(phenotype), genes)) {
                score++;
            }
        }
        return score;
    }
}
