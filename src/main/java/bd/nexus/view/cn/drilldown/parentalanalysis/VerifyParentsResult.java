/*
 * Holds one ParentCheck per parent as VerifyParents produced them, in the same order. It renders
 * each check as a text line and can filter out the inconsistent ones. Each check applies a rate
 * test to its SNP counts and another to its variant counts, and a test only counts when its
 * denominator reaches a minimum.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The outcome of VerifyParents, one check per linked parent. A parent is inconsistent when either
 * test, with enough data, finds more mismatches than a true parent shows.
 */
public class VerifyParentsResult {

    /**
     * Below 50 homozygous probes or 20 homozygous variants, the matching test can neither flag a
     * parent nor count towards hasEnoughData.
     */
    static final int MIN_HOMOZYGOUS_PROBES = 50;
    /**
     * The comparison is strictly greater, so 3 opposite homozygotes in 100 probes (0.03) pass and
     * 4 in 100 are flagged.
     */
    static final double MAX_OPPOSITE_HOMOZYGOUS_RATE = 0.03;
    static final int MIN_HOMOZYGOUS_VARIANTS = 20;
    /**
     * 4 missing of 20 variants is exactly 0.2 and passes; 5 of 20 is 0.25 and is flagged.
     */
    static final double MAX_MISSING_VARIANT_RATE = 0.2;

    private final List<ParentCheck> checks;

    VerifyParentsResult(List<ParentCheck> checks) {
        this.checks = checks;
    }

    public List<String> getDetailsAsLines() {
        final List<String> lines = new ArrayList<>();
        for (ParentCheck check : checks) {
            lines.add(check.describe());
        }
        return lines;
    }

    /**
     * Keeps the order of the checks; an empty list means no parent failed either test, which may
     * also mean no test had enough data.
     */
    List<ParentCheck> getInconsistentParents() {
        final List<ParentCheck> inconsistent = new ArrayList<>();
        for (ParentCheck check : checks) {
            if (check.isInconsistent()) {
                inconsistent.add(check);
            }
        }
        return inconsistent;
    }

    static class ParentCheck {
        final LinkedRelationship relationship;
        private final int homozygousProbes;
        private final int oppositeHomozygousProbes;
        private final int homozygousVariants;
        private final int variantsMissingInParent;

        ParentCheck(LinkedRelationship relationship, int homozygousProbes, int oppositeHomozygousProbes,
                    int homozygousVariants, int variantsMissingInParent) {
            this.relationship = relationship;
            this.homozygousProbes = homozygousProbes;
            this.oppositeHomozygousProbes = oppositeHomozygousProbes;
            this.homozygousVariants = homozygousVariants;
            this.variantsMissingInParent = variantsMissingInParent;
        }

        /**
         * For example, 60 probes with 2 opposite homozygotes give about 0.033, above 0.03, so the
         * parent is flagged; with only 40 probes the same rate flags nothing.
         */
        boolean isSnpInconsistent() {
            return homozygousProbes >= MIN_HOMOZYGOUS_PROBES
                    && rate(oppositeHomozygousProbes, homozygousProbes) > MAX_OPPOSITE_HOMOZYGOUS_RATE;
        }

        boolean isVariantInconsistent() {
            return homozygousVariants >= MIN_HOMOZYGOUS_VARIANTS
                    && rate(variantsMissingInParent, homozygousVariants) > MAX_MISSING_VARIANT_RATE;
        }

        /**
         * One failing test is enough; a parent that passes the SNP test but fails the variant test
         * is still inconsistent.
         */
        boolean isInconsistent() {
            return isSnpInconsistent() || isVariantInconsistent();
        }

        /**
         * Reaching either minimum is enough for a consistent verdict, even if the other test saw
         * no data.
         */
        boolean hasEnoughData() {
            return homozygousProbes >= MIN_HOMOZYGOUS_PROBES || homozygousVariants >= MIN_HOMOZYGOUS_VARIANTS;
        }

        String describe() {
            // The verdicts are checked in order: inconsistent first, then consistent when there is
            // enough data, else insufficient data. An inconsistent verdict always implies enough
            // data.
            final String verdict = isInconsistent() ? "inconsistent with the proband"
                    : hasEnoughData() ? "consistent with the proband" : "insufficient data";
            // Locale.ROOT keeps the decimal point a '.' whatever the user's locale. A line reads
            // like "...: 2 of 120 SNP probes ... (1.7%); 0 of 0 ... (0.0%): consistent with the
            // proband".
            return String.format(Locale.ROOT,
                    "%s: %d of %d SNP probes homozygous in both are opposite homozygotes (%.1f%%); "
                            + "%d of %d homozygous proband variants are missing in the parent (%.1f%%): %s",
                    relationship, oppositeHomozygousProbes, homozygousProbes, 100 * rate(oppositeHomozygousProbes, homozygousProbes),
                    variantsMissingInParent, homozygousVariants, 100 * rate(variantsMissingInParent, homozygousVariants),
                    verdict);
        }

        /**
         * A zero total gives 0 rather than NaN, so the percentage prints as 0.0 and the rate tests
         * cannot pass on empty data.
         */
        private static double rate(int count, int total) {
            return total == 0 ? 0 : (double) count / total;
        }
    }
}
