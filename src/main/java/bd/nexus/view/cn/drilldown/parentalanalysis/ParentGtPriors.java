/*
 * Builds prior probabilities of the mother's and father's diploid genotypes from the platform
 * name. The name sets the lowest minor allele frequency, which sets the mean heterozygous
 * fraction, which in turn splits one parent's AA, AB and BB. The pair priors are products of two
 * such singles and are returned unmodifiable. singleParentPriors(Map) recovers one parent's margin
 * from that map.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Prior probabilities of the parents' diploid genotypes at a probe, the parents taken as
 * unrelated and in Hardy-Weinberg equilibrium. The minor allele frequency of a probe is taken as
 * uniform between the platform's lowest and one half: SNP arrays carry common SNPs only.
 */
final class ParentGtPriors {

    /**
     * Matched as substrings of the lower-cased platform, so any name containing one of these
     * counts.
     */
    private static final String[] SNP_ARRAY_PLATFORMS = {"cytoscan", "oncoscan", "axiom", "infinium", "illumina", "affymetrix"};
    /**
     * Any other platform, and a null one, uses 0.
     */
    private static final double ARRAY_MIN_MINOR_ALLELE_FREQUENCY = 0.05;

    private ParentGtPriors() {
    }

    static Map<ParentsGt, Double> createParentGtPriors(String platform) {
        final Map<ProbeGt, Double> single = singleParentPriors(platform);
        final Map<ParentsGt, Double> priors = new HashMap<>();
        for (ProbeGt mother : ProbeGt.DIPLOID) {
            for (ProbeGt father : ProbeGt.DIPLOID) {
                // Each pair prior is the product of the two singles, so the nine entries sum to 1
                // as each single does.
                priors.put(new ParentsGt(mother, father), single.get(mother) * single.get(father));
            }
        }
        return Collections.unmodifiableMap(priors);
    }

    /**
     * One parent's genotype probabilities, the sums of the pair priors over the other parent.
     */
    static Map<ProbeGt, Double> singleParentPriors(Map<ParentsGt, Double> parentGtPriors) {
        final Map<ProbeGt, Double> single = new EnumMap<>(ProbeGt.class);
        // Sums over the mother only. For a table from createParentGtPriors this equals the
        // father's margin, since that table is symmetric.
        parentGtPriors.forEach((parents, prior) -> single.merge(parents.getMother(), prior, Double::sum));
        return single;
    }

    private static Map<ProbeGt, Double> singleParentPriors(String platform) {
        final double heterozygous = heterozygousFraction(minMinorAlleleFrequency(platform));
        final Map<ProbeGt, Double> single = new EnumMap<>(ProbeGt.class);
        // AA and BB split the rest evenly. Example: qMin 0.05 gives AB about 0.365 and AA and BB
        // about 0.318 each.
        single.put(ProbeGt.AA, (1 - heterozygous) / 2);
        single.put(ProbeGt.AB, heterozygous);
        single.put(ProbeGt.BB, (1 - heterozygous) / 2);
        return single;
    }

    private static double minMinorAlleleFrequency(String platform) {
        if (platform != null) {
            final String name = platform.toLowerCase(Locale.ROOT);
            for (String arrayPlatform : SNP_ARRAY_PLATFORMS) {
                if (name.contains(arrayPlatform)) {
                    return ARRAY_MIN_MINOR_ALLELE_FREQUENCY;
                }
            }
        }
        return 0;
    }

    /**
     * The mean of 2q(1-q) over q uniform in [qMin, 1/2]. Example: qMin 0 gives 1/3.
     */
    private static double heterozygousFraction(double qMin) {
        // Example: qMin 0.05 gives 0.1667 - 0.0024 = 0.1643, which divided by 0.45 is about 0.365.
        final double integral = antiderivative(0.5) - antiderivative(qMin);
        // qMin must be below one half, or the width is zero or negative.
        return integral / (0.5 - qMin);
    }

    private static double antiderivative(double q) {
        // Antiderivative of 2q(1-q) = 2q - 2q^2.
        return q * q - 2 * q * q * q / 3;
    }
}
