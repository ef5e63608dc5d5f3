/*
 * Keeps one sample's sequence variants, each stored as a region with its variant, and finds those
 * equal to a call's variant. The comparators order variants by region, then by reference allele,
 * then by alternate allele. findAllMatches builds a key from the CallDetails and binary-searches
 * each sample's list in that order. The list must therefore already be sorted by
 * VARIANT_REGION_COMPARATOR, or matches are missed. Every variant that compares equal to the key
 * is added to the entry's foundCalls.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;

/**
 * One sample's sequence variants, by its relationship to the proband, kept in
 * VARIANT_REGION_COMPARATOR order.
 */
public class PerSampleVariantCalls {

    /**
     * Null alleles sort first at both levels, so a variant missing an allele orders before the
     * others instead of throwing.
     */
    private static final Comparator<IAEVariant> ALLELE_ORDER = Comparator
            .comparing(IAEVariant::getRefAllele, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
            .thenComparing(IAEVariant::getAltAllele, Comparator.nullsFirst(Comparator.<String>naturalOrder()));

    /** By region, then by reference and alternate allele. */
    public static final Comparator<ValuedRegion<IAEVariant>> VARIANT_REGION_COMPARATOR =
            Comparator.<ValuedRegion<IAEVariant>, ValuedRegion<?>>comparing(vr -> vr, ValuedRegions.RegionComparator)
                    .thenComparing(ValuedRegion::getValue, Comparator.nullsFirst(ALLELE_ORDER));

    /** Call details in the same order as VARIANT_REGION_COMPARATOR puts their variants. */
    static final Comparator<CallDetails> VARIANT_DETAILS_COMPARATOR =
            Comparator.<CallDetails, ValuedRegion<IAEVariant>>comparing(PerSampleVariantCalls::toVariantRegion, VARIANT_REGION_COMPARATOR);

    final LinkedRelationship relationship;
    private final List<ValuedRegion<IAEVariant>> variants;

    /**
     * A null list counts as no variants.
     */
    PerSampleVariantCalls(LinkedRelationship relationship, ArrayList<ValuedRegion<IAEVariant>> variants) {
        this.relationship = relationship;
        // The given list is kept, not copied, so its sorted order must hold for as long as this
        // object is searched.
        this.variants = variants == null ? Collections.emptyList() : variants;
    }

    /**
     * Adds to each entry its sample's variants with the call's region and alleles.
     */
    static void findAllMatches(CallDetails callDetails, List<PerSampleVariantMatches> perSampleMatchesList) {
        // A call without a sequence variant matches nothing, so every entry's found list is left
        // unchanged.
        if (callDetails.sequenceVariant == null) {
            return;
        }
        final ValuedRegion<IAEVariant> key = toVariantRegion(callDetails);
        for (PerSampleVariantMatches perSampleMatches : perSampleMatchesList) {
            final List<ValuedRegion<IAEVariant>> sampleVariants = perSampleMatches.perSampleCalls.variants;
            // With several equal elements, binarySearch may land on any one of them; a negative
            // result means the sample has no equal variant.
            int index = Collections.binarySearch(sampleVariants, key, VARIANT_REGION_COMPARATOR);
            if (index >= 0) {
                // equal variants may stand side by side; step back to the first of them
                while (index > 0 && VARIANT_REGION_COMPARATOR.compare(sampleVariants.get(index - 1), key) == 0) {
                    index--;
                }
                // Collects the whole run of equal variants; for example, with equal entries at 4,
                // 5 and 6 and the search landing on 5, the loop above steps back to 4 and this
                // loop adds 4, 5 and 6.
                while (index < sampleVariants.size() && VARIANT_REGION_COMPARATOR.compare(sampleVariants.get(index), key) == 0) {
                    perSampleMatches.foundCalls.add(sampleVariants.get(index));
                    index++;
                }
            }
        }
    }

    /**
     * Pairs the call's region with its variant so the key compares exactly like a sample's stored
     * variants.
     */
    private static ValuedRegion<IAEVariant> toVariantRegion(CallDetails details) {
        return ValuedRegions.create(details.region, details.sequenceVariant);
    }
}
