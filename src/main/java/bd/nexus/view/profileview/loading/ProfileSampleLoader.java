/*
 * Static helpers that convert a sample's stored copy-number or SNP calls into a ValuedGenome for
 * one organism, and that make an empty genome for callers that need no calls of a kind.
 */
package bd.nexus.view.profileview.loading;

import bd.domainentities.core.Sample;
import bd.nexus.SampleDataConverter;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionLists;

/**
 * Reads a sample's stored calls into the genome model; a sample without calls of a kind gives an
 * empty genome.
 */
public final class ProfileSampleLoader {

    private ProfileSampleLoader() {
    }

    public static ValuedGenome<Integer> loadCopyNumberCalls(Sample sample, OrganismInfo organism) {
        return new ValuedGenome<>(organism, SampleDataConverter.calls(organism, sample.dnaData().cnCalls()));
    }

    public static ValuedGenome<Integer> loadZygosityCalls(Sample sample, OrganismInfo organism) {
        return new ValuedGenome<>(organism, SampleDataConverter.calls(organism, sample.dnaData().snpCalls()));
    }

    /**
     * Used in place of SNP calls when only copy number is aggregated, so every SampleData still
     * holds both genomes.
     */
    public static ValuedGenome<Integer> emptyVG(OrganismInfo organism) {
        return new ValuedGenome<>(organism, ValuedRegionLists.<Integer>createEmpty(organism));
    }
}
