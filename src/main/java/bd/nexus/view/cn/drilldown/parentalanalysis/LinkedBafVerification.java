/*
 * Compares each linked sample's B-allele genotypes with the proband's and reports whether they
 * fit. The proband's data is fixed at construction, while samples are queued by
 * requestVerificationFor and judged only when calculate runs. calculate may be called again, and
 * each time it rechecks every queued sample. For each sample it builds a mask from both sides'
 * calls and hands the chosen chromosomes, both value sets and both genotype rules to
 * HomozygoteComparison. It then turns the two counts that come back into a verdict and a detail
 * line.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.SamplePlotData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;

import org.jetbrains.annotations.Nullable;

/**
 * Checks each requested linked sample's B-allele frequencies against the proband's: a sample
 * fails when, with enough probes where both are homozygous, too many of them are opposite
 * homozygotes. chrX counts when the parent or the proband is female, the two cases where the
 * parent hands on an X.
 */
class LinkedBafVerification {

    /**
     * A sample with fewer probes homozygous in both is reported but never judged.
     */
    static final int MIN_INFORMATIVE_PROBES = 20;
    /**
     * The rate must exceed this to fail, so exactly 5% fits. Example: 3 opposite among 50 is 6%
     * and fails, while 2 among 50 is 4% and fits.
     */
    static final double MAX_OPPOSITE_RATE = 0.05;

    private final OrganismInfo organism;
    private final boolean isProbandFemale;
    private final LinkedBafThresholds probandThresholds;
    private final SamplePlotData.GenomeValues probandBafs;
    private final ValuedGenome<Integer> probandCnCalls;
    /**
     * Passed to CallMask.add as it is, null included.
     */
    @Nullable
    private final ValuedGenome<Integer> probandSnpCalls;
    /**
     * Never cleared, so each calculate covers every sample requested so far.
     */
    private final List<Request> requests = new ArrayList<>();

    LinkedBafVerification(OrganismInfo organism, boolean isProbandFemale, LinkedBafThresholds probandThresholds,
                          SamplePlotData.GenomeValues probandBafs, ValuedGenome<Integer> probandCnCalls,
                          @Nullable ValuedGenome<Integer> probandSnpCalls) {
        this.organism = organism;
        this.isProbandFemale = isProbandFemale;
        this.probandThresholds = probandThresholds;
        this.probandBafs = probandBafs;
        this.probandCnCalls = probandCnCalls;
        this.probandSnpCalls = probandSnpCalls;
    }

    /**
     * Only queues the sample; a repeated name is queued and checked again.
     */
    void requestVerificationFor(String name, LinkedRelationship relationship, boolean isFemale, LinkedBafThresholds thresholds,
                                SamplePlotData.GenomeValues bafs, ValuedGenome<Integer> cnCalls, ValuedGenome<Integer> zgCalls) {
        requests.add(new Request(name, relationship, isFemale, thresholds, bafs, cnCalls, zgCalls));
    }

    /**
     * Verified when at least one sample was requested and none failed. A sample with too few
     * informative probes does not fail.
     */
    LinkedBafResult calculate() {
        final List<String> details = new ArrayList<>();
        boolean anyFailed = false;
        for (Request request : requests) {
            // A fresh mask per sample joins the proband's CN and SNP calls with that sample's CN
            // and zg calls, so one sample's calls never affect another's check.
            final CallMask mask = new CallMask(organism).add(probandCnCalls).add(probandSnpCalls)
                    .add(request.cnCalls).add(request.zgCalls);
            // Each side's values go through its own thresholds, so a sample is genotyped by its
            // own cut-offs.
            final HomozygoteComparison comparison = HomozygoteComparison.compare(chromosomes(request.isFemale), mask,
                    probandBafs, probandThresholds::genotype, request.bafs, request.thresholds::genotype);
            final String counts = request.name + " (" + request.relationship + "): " + comparison.oppositeHomozygousCount
                    + " opposite homozygotes among " + comparison.bothHomozygousCount + " probes homozygous in both";
            // Tested first, so a sample with 19 probes, all of them opposite, is still only too
            // few to check and does not fail.
            if (comparison.bothHomozygousCount < MIN_INFORMATIVE_PROBES) {
                details.add(counts + ", too few to check");
            } else if (comparison.oppositeRate() > MAX_OPPOSITE_RATE) {
                anyFailed = true;
                // Locale.ROOT keeps a point as the decimal mark, so a rate of 0.06 prints as 6.0%.
                details.add(counts + String.format(Locale.ROOT, " (%.1f%%), does not fit the proband", 100 * comparison.oppositeRate()));
            } else {
                details.add(counts + String.format(Locale.ROOT, " (%.1f%%), fits the proband", 100 * comparison.oppositeRate()));
            }
        }
        // No requests gives false although nothing failed. Samples that were all too few to check
        // give true.
        return new LinkedBafResult(!requests.isEmpty() && !anyFailed, details);
    }

    /**
     * Autosome indexes come first, in the organism's naming order, then each chromosome flagged X
     * when the parent or the proband is female. A male parent with a male proband leaves chrX out.
     */
    private List<Integer> chromosomes(boolean isParentFemale) {
        final List<Integer> chromosomes = new ArrayList<>();
        for (String name : organism.autosomeChromosomeNames()) {
            chromosomes.add(organism.getChromosomeIndex(name));
        }
        if (isParentFemale || isProbandFemale) {
            for (int chrom = 0; chrom < organism.chromosomes().length; chrom++) {
                if (organism.getChromosome(chrom).isX()) {
                    chromosomes.add(chrom);
                }
            }
        }
        return chromosomes;
    }

    /**
     * Keeps one sample's inputs as given until calculate reads them.
     */
    private static class Request {
        private final String name;
        private final LinkedRelationship relationship;
        private final boolean isFemale;
        private final LinkedBafThresholds thresholds;
        private final SamplePlotData.GenomeValues bafs;
        private final ValuedGenome<Integer> cnCalls;
        private final ValuedGenome<Integer> zgCalls;

        private Request(String name, LinkedRelationship relationship, boolean isFemale, LinkedBafThresholds thresholds,
                        SamplePlotData.GenomeValues bafs, ValuedGenome<Integer> cnCalls, ValuedGenome<Integer> zgCalls) {
            this.name = name;
            this.relationship = relationship;
            this.isFemale = isFemale;
            this.thresholds = thresholds;
            this.bafs = bafs;
            this.cnCalls = cnCalls;
            this.zgCalls = zgCalls;
        }
    }
}
