/*
 * Collects each linked sample's calls, SNP values, BAF thresholds and sequence variants through
 * addSample, then compares the proband with every father and mother in calculateResult. For each
 * parent it builds one mask from both samples' CN and SNP calls. It counts homozygous SNP probes
 * outside that mask and the opposite homozygotes among them. It also counts the proband's
 * homozygous variants outside the mask and those whose exact allele the parent lacks. All samples
 * must be added before calculateResult, since the result reflects only what was added by then.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAESample;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.SamplePlotData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Checks that the linked father and mother can be the proband's parents, outside every sample's
 * copy-number and allelic calls: by SNP probes homozygous in both proband and parent, which must
 * not be opposite homozygotes, and by the proband's homozygous sequence variants, whose allele
 * the parent must carry. The mother is checked on chrX too; the father, whose X only a daughter
 * gets, on the autosomes only.
 */
public class VerifyParents {

    private final OrganismInfo organism;
    /**
     * The last sample added as proband; a second proband replaces the first. While null,
     * calculateResult returns no checks at all.
     */
    private SampleData proband;
    /**
     * Every father and mother, in the order added; adding the same relationship twice yields two
     * checks.
     */
    private final List<SampleData> parents = new ArrayList<>();

    public VerifyParents(OrganismInfo organism) {
        this.organism = organism;
    }

    /**
     * Any argument but the relationship may be null. A sample other than the proband, father or
     * mother is ignored.
     */
    public void addSample(LinkedRelationship relationship, ValuedGenome<Integer> cnCalls, ValuedGenome<Integer> snpCalls,
                          SamplePlotData.GenomeValues snpValues, TrioAnalysisBafThresholds bafThresholds,
                          List<IAEPosition> seqVarPositions) {
        // The sample is wrapped before its relationship is tested, so a missing threshold set is
        // already replaced by the default when it is stored.
        final SampleData sample = new SampleData(relationship, cnCalls, snpCalls, snpValues, bafThresholds, seqVarPositions);
        if (relationship == LinkedRelationship.PROBAND) {
            proband = sample;
        } else if (relationship == LinkedRelationship.FATHER || relationship == LinkedRelationship.MOTHER) {
            parents.add(sample);
        }
    }

    public VerifyParentsResult calculateResult() {
        final List<VerifyParentsResult.ParentCheck> checks = new ArrayList<>();
        // Without a proband there is nothing to compare against, so parents added alone give an
        // empty result rather than a failure.
        if (proband != null) {
            for (SampleData parent : parents) {
                checks.add(check(parent));
            }
        }
        return new VerifyParentsResult(checks);
    }

    private VerifyParentsResult.ParentCheck check(SampleData parent) {
        // A fresh mask is built per parent, so the father's calls never exclude positions from the
        // mother's check, or the other way round.
        final CallMask mask = new CallMask(organism).add(proband.cnCalls).add(proband.snpCalls)
                .add(parent.cnCalls).add(parent.snpCalls);
        // The mother's set includes the X chromosomes and the father's holds only autosomes, so
        // both the probe test and the variant test skip chrX for a father.
        final Set<Integer> chromosomes = chromosomes(parent.relationship);
        // Each sample's genotypes come from its own BAF thresholds through a method reference. The
        // chromosome set is copied into a list because compare takes a list.
        final HomozygoteComparison snps = HomozygoteComparison.compare(new ArrayList<>(chromosomes), mask,
                proband.snpValues, proband.bafThresholds::genotype, parent.snpValues, parent.bafThresholds::genotype);

        int homozygousVariants = 0;
        int variantsMissingInParent = 0;
        // An empty or absent parent list would make every proband variant count as missing.
        // Skipping the test leaves both counts at zero, and the result then reports too few
        // variants instead of a mismatch.
        if (proband.seqVarPositions != null && parent.seqVarPositions != null && !parent.seqVarPositions.isEmpty()) {
            // Holds the keys of all alleles the parent carries at any zygosity, so a heterozygous
            // parent still counts as carrying the proband's homozygous allele.
            final Set<String> parentVariants = new HashSet<>();
            for (IAEPosition position : parent.seqVarPositions) {
                for (IAEVariant variant : position.getVariants()) {
                    parentVariants.add(variantKey(position, variant));
                }
            }
            for (IAEPosition position : proband.seqVarPositions) {
                // Skips a position whose chromosome name the organism does not know (negative
                // index), one outside this parent's chromosome set, and one without a homozygous
                // proband sample.
                final int chrom = organism.getChromosomeIndex(position.getChromosome());
                if (chrom < 0 || !chromosomes.contains(chrom) || position.getSample() == null
                        || position.getSample().getZygosity() != IAESample.Zygosity.HOMOZYGOUS) {
                    continue;
                }
                for (IAEVariant variant : position.getVariants()) {
                    // A variant is counted only when its whole span lies outside every call in the
                    // mask; one touching a called region is ignored on both counts.
                    if (!mask.overlaps(chrom, variant.getBegin(), variant.getEnd())) {
                        homozygousVariants++;
                        // Matching needs the same chromosome name, begin, reference and alternate
                        // allele. The same site with another alternate allele in the parent still
                        // counts as missing.
                        if (!parentVariants.contains(variantKey(position, variant))) {
                            variantsMissingInParent++;
                        }
                    }
                }
            }
        }
        return new VerifyParentsResult.ParentCheck(parent.relationship, snps.bothHomozygousCount, snps.oppositeHomozygousCount,
                homozygousVariants, variantsMissingInParent);
    }

    /**
     * Autosomes are looked up by name; the X chromosomes are found by scanning every chromosome
     * index for the X flag, so any number of them is included.
     */
    private Set<Integer> chromosomes(LinkedRelationship parent) {
        final Set<Integer> chromosomes = new HashSet<>();
        for (String name : organism.autosomeChromosomeNames()) {
            chromosomes.add(organism.getChromosomeIndex(name));
        }
        if (parent == LinkedRelationship.MOTHER) {
            for (int chrom = 0; chrom < organism.chromosomes().length; chrom++) {
                if (organism.getChromosome(chrom).isX()) {
                    chromosomes.add(chrom);
                }
            }
        }
        return chromosomes;
    }

    /**
     * Builds keys such as "chr1:1000:A>G" from the position's chromosome string rather than its
     * index, so both samples must name chromosomes alike to match. The variant end is not part of
     * the key.
     */
    private static String variantKey(IAEPosition position, IAEVariant variant) {
        return position.getChromosome() + ":" + variant.getBegin() + ":" + variant.getRefAllele() + ">" + variant.getAltAllele();
    }

    /**
     * A per-sample snapshot of the inputs given to addSample; every field except the thresholds
     * may be null.
     */
    private static class SampleData {
        private final LinkedRelationship relationship;
        private final ValuedGenome<Integer> cnCalls;
        private final ValuedGenome<Integer> snpCalls;
        private final SamplePlotData.GenomeValues snpValues;
        private final TrioAnalysisBafThresholds bafThresholds;
        private final List<IAEPosition> seqVarPositions;

        private SampleData(LinkedRelationship relationship, ValuedGenome<Integer> cnCalls, ValuedGenome<Integer> snpCalls,
                           SamplePlotData.GenomeValues snpValues, TrioAnalysisBafThresholds bafThresholds,
                           List<IAEPosition> seqVarPositions) {
            this.relationship = relationship;
            this.cnCalls = cnCalls;
            this.snpCalls = snpCalls;
            this.snpValues = snpValues;
            // The default keeps the genotype method reference in check from pointing at a null
            // threshold set.
            this.bafThresholds = bafThresholds == null ? TrioAnalysisBafThresholds.ALL_DEFAULT : bafThresholds;
            this.seqVarPositions = seqVarPositions;
        }
    }
}
