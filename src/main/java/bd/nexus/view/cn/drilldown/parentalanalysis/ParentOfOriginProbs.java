/*
 * Builds five unmodifiable tables once, when the class loads, through createTable. For each mother
 * and father genotype pair, it works out the chance of each B-allele count in the proband with the
 * mother as origin and with the father as origin. Each pair of chances is keyed by both parents
 * and by the proband genotype from ProbeGt.ofShare. The tables differ only in model, in whether
 * the other parent adds an allele, and in the copy total.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The probability of each proband genotype given diploid parent genotypes, for an event whose
 * alleles come from the mother or from the father. Each model says how many B alleles the origin
 * parent and the other parent hand on: one allele of a parent is B with probability of half its
 * B copies; an "iso" origin hands on two copies of one of its alleles, a "het" origin both of its
 * alleles. Trios that are impossible under both origins have no entry.
 */
final class ParentOfOriginProbs {

    /** Deletion or loss of heterozygosity: the proband keeps one allele, from the origin parent. */
    static final Map<TrioGt, ParentOfOriginProb> PROB_PROBAND_GIVEN_PARENTS_HOMOZYGOUS =
            createTable(Model.SINGLE, false, 1);

    /** Three copies: two identical ones from the origin parent and one from the other parent. */
    static final Map<TrioGt, ParentOfOriginProb> PROB_PROBAND_GIVEN_PARENTS_ISO_IMBALANCE =
            createTable(Model.ISO, true, 3);

    /** Three copies: both alleles of the origin parent and one from the other parent. */
    static final Map<TrioGt, ParentOfOriginProb> PROB_PROBAND_GIVEN_PARENTS_HET_IMBALANCE =
            createTable(Model.HET, true, 3);

    /** Isodisomy: two copies of one allele of the origin parent. */
    static final Map<TrioGt, ParentOfOriginProb> PROB_PROBAND_GIVEN_PARENTS_ISO_UPD =
            createTable(Model.ISO, false, 2);

    /** Heterodisomy: both alleles of the origin parent. */
    static final Map<TrioGt, ParentOfOriginProb> PROB_PROBAND_GIVEN_PARENTS_HET_UPD =
            createTable(Model.HET, false, 2);

    /**
     * SINGLE draws one allele, ISO two copies of one drawn allele, and HET both alleles.
     */
    private enum Model { SINGLE, ISO, HET }

    private ParentOfOriginProbs() {
    }

    private static Map<TrioGt, ParentOfOriginProb> createTable(Model model, boolean otherParentAllele, int copies) {
        Map<TrioGt, ParentOfOriginProb> table = new HashMap<>();
        for (ProbeGt mother : ProbeGt.DIPLOID) {
            for (ProbeGt father : ProbeGt.DIPLOID) {
                // With the mother as origin, the father is the other parent; the paternal line
                // swaps the roles.
                double[] maternal = bCopyDistribution(model, mother, otherParentAllele ? father : null, copies);
                double[] paternal = bCopyDistribution(model, father, otherParentAllele ? mother : null, copies);
                for (int bCopies = 0; bCopies <= copies; bCopies++) {
                    // A count that is possible under only one origin still gets an entry, with
                    // zero for the other. Example, SINGLE: mother AA and father BB give 0 B copies
                    // as (1, 0) and 1 B copy as (0, 1).
                    if (maternal[bCopies] > 0 || paternal[bCopies] > 0) {
                        table.put(new TrioGt(ProbeGt.ofShare(bCopies, copies), mother, father),
                                new ParentOfOriginProb(maternal[bCopies], paternal[bCopies]));
                    }
                }
            }
        }
        return Collections.unmodifiableMap(table);
    }

    /**
     * The probability of each count of B alleles in the proband, 0 to copies.
     */
    private static double[] bCopyDistribution(Model model, ProbeGt origin, ProbeGt other, int copies) {
        // AA gives 0, AB one half and BB 1.
        final double originB = origin.diploidBCopies() / 2.0;
        final double[] fromOrigin = new double[copies + 1];
        switch (model) {
            case SINGLE:
                fromOrigin[0] = 1 - originB;
                fromOrigin[1] = originB;
                break;
            case ISO:
                fromOrigin[0] = 1 - originB;
                // Only 0 or 2 B copies can occur, as both copies are the same allele.
                fromOrigin[2] = originB;
                break;
            default:
                // Certain: the proband gets exactly the origin's own B copies, so an AB origin
                // under HET UPD gives 1 of 2.
                fromOrigin[origin.diploidBCopies()] = 1;
                break;
        }
        if (other == null) {
            return fromOrigin;
        }
        final double otherB = other.diploidBCopies() / 2.0;
        final double[] total = new double[copies + 1];
        // Adds one allele of the other parent; the loop stops at copies minus one, since the
        // origin alone never fills the last count. Example, ISO with 3 copies and both parents AB:
        // [0.5, 0, 0.5, 0] becomes [0.25, 0.25, 0.25, 0.25].
        for (int b = 0; b < copies; b++) {
            total[b] += fromOrigin[b] * (1 - otherB);
            total[b + 1] += fromOrigin[b] * otherB;
        }
        return total;
    }
}
