/*
 * Turns calls into genomes of cell fractions. makeAllCn and makeAllSnp walk each chromosome's
 * calls and store, for each call region, the result of calculateCNEventFraction or
 * calculateSnpEventFraction. The CN path takes the chromosome's probe midpoints and log ratios,
 * once per chromosome, and uses the median of those inside the call. The allelic path uses the SNP
 * segments, plus the CN calls for spotting overlapping losses. Instances come only from
 * createInstance, which keeps the sample's sex to decide which regions are hemizygous.
 */
package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.Sample;
import bd.nexus.operations.CnFractionUtil;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.SNPSegConstants;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.CallConstants;

/**
 * Estimates the fraction of cells that carry an event (mosaicism) from the sample's probes. A CN
 * call's fraction compares the copy number its probes show (base ploidy * 2^median log ratio)
 * with the copy number of the full event; an allelic call's fraction comes from how far the
 * B-allele frequency segments in it are from 0.5. Fractions lie in 0..1; NaN when no probe or
 * segment supports the event.
 */
public class AberrantCellFractionCalculatorAdapter {

    private final OrganismInfo organism;
    private final boolean male;
    private final SamplePlotData.GenomeValues probeValues;
    private final ValuedGenome<Double> snpSegments;
    private final ValuedGenome<Integer> cnCalls;

    private AberrantCellFractionCalculatorAdapter(OrganismInfo organism, boolean male, SamplePlotData.GenomeValues probeValues,
                                                  ValuedGenome<Double> snpSegments, ValuedGenome<Integer> cnCalls) {
        this.organism = organism;
        this.male = male;
        this.probeValues = probeValues;
        this.snpSegments = snpSegments;
        this.cnCalls = cnCalls;
    }

    public static AberrantCellFractionCalculatorAdapter createInstance(Sample sample, OrganismInfo organism,
                                                                       SamplePlotData.GenomeValues probeValues,
                                                                       SamplePlotData.GenomeValues snpValues,
                                                                       ValuedGenome<Double> snpSegments,
                                                                       ValuedGenome<Integer> cnCalls,
                                                                       String dataType) {
        // From the sample, only its sex is kept; basePloidy needs it.
        return new AberrantCellFractionCalculatorAdapter(organism, sample.isMale(), probeValues, snpSegments, cnCalls);
    }

    /**
     * The chromosome's probe midpoints in stored order, index for index with
     * extractProbeValuesDouble. A null values or an unknown chromosome name gives an empty array.
     */
    public static int[] extractProbeMidpointsInt(SamplePlotData.GenomeValues values, OrganismInfo organism, String chromName) {
        int chr = organism.getChromosomeIndex(chromName);
        if (values == null || chr < 0) {
            return new int[0];
        }
        int[] mids = new int[values.getSize(chr)];
        for (int i = 0; i < mids.length; i++) {
            mids[i] = values.getMid(chr, i);
        }
        return mids;
    }

    public static double[] extractProbeValuesDouble(SamplePlotData.GenomeValues values, OrganismInfo organism, String chromName) {
        int chr = organism.getChromosomeIndex(chromName);
        if (values == null || chr < 0) {
            return new double[0];
        }
        double[] vals = new double[values.getSize(chr)];
        for (int i = 0; i < vals.length; i++) {
            vals[i] = values.getValue(chr, i);
        }
        return vals;
    }

    public int[] extractProbeMidpointsInt(String chromName) {
        return extractProbeMidpointsInt(probeValues, organism, chromName);
    }

    public double[] extractProbeValuesDouble(String chromName) {
        return extractProbeValuesDouble(probeValues, organism, chromName);
    }

    public Double calculateCNEventFraction(ChromosomeRegion region, int callValue, int[] mids, double[] vals) {
        // NaN here means no probe inside the region supported a median.
        double median = CnFractionUtil.medianOfValues(mids, vals, region.start(), region.end());
        if (Double.isNaN(median)) {
            return Double.NaN;
        }
        int base = basePloidy(region);
        int full = fullEventCopyNumber(callValue, base);
        // A call value with no full copy number would divide by zero, so it gives NaN.
        if (full == base) {
            return Double.NaN;
        }
        // For example, with base 2 and GAIN (full 3), a median of 0.263 gives about 2.4 observed
        // and a fraction of 0.4. With LOSS (full 1), a median of -0.415 gives 1.5 observed and a
        // fraction of 0.5.
        double observed = base * Math.pow(2, median);
        return clamp((observed - base) / (full - base));
    }

    public Double calculateSnpEventFraction(ChromosomeRegion region, int callValue) {
        double deviation = bafDeviation(region);
        if (Double.isNaN(deviation)) {
            return Double.NaN;
        }
        // A deviation of 0.1 gives 0.4 / 0.8 = 0.5 for a gain-like call, 0.4 / 1.2 ≈ 0.33 over a
        // CN loss, and 2 × 0.1 = 0.2 otherwise.
        if (SNPSegConstants.treatLikeGain(callValue)) {
            return clamp(4 * deviation / (1 - 2 * deviation));
        }
        if (overlapsLoss(region)) {
            return clamp(4 * deviation / (1 + 2 * deviation));
        }
        return clamp(2 * deviation);
    }

    /** The copy number a CN call's probes show; null for other calls, NaN without probes. */
    public Double getCopyNumber(CallDetails details) {
        if (details.callType != CallDetails.CallType.CN) {
            return null;
        }
        String chromName = details.region.chromName();
        // Extracts the region's chromosome arrays on each call, unlike makeAllCn, which reuses
        // them per chromosome.
        double median = CnFractionUtil.medianOfValues(extractProbeMidpointsInt(chromName), extractProbeValuesDouble(chromName),
                details.region.start(), details.region.end());
        return Double.isNaN(median) ? Double.NaN : basePloidy(details.region) * Math.pow(2, median);
    }

    public ValuedGenome<Double> makeAllCn(ValuedGenome<Integer> calls) {
        ValuedRegionListBuilder<Double> builder = ValuedRegionLists.create(organism);
        for (int chr = 0; chr < organism.chromosomes().length; chr++) {
            ValuedRegionList<Integer> chromCalls = calls.get(chr);
            // Chromosomes without calls are skipped before their probe arrays are extracted.
            if (chromCalls == null || chromCalls.isEmpty()) {
                continue;
            }
            String chromName = organism.getChromosome(chr).name;
            int[] mids = extractProbeMidpointsInt(chromName);
            double[] vals = extractProbeValuesDouble(chromName);
            for (ValuedRegion<Integer> call : chromCalls) {
                // Each output region is the call's own region; a call with no supporting probes
                // keeps its region with a NaN value.
                builder.add(ValuedRegions.create(call.getRegion(), calculateCNEventFraction(call.getRegion(), call.getValue(), mids, vals)));
            }
        }
        // Returned mutable, so callers can change the fractions afterwards.
        return new ValuedGenome<>(organism, builder.extract()).asMutable();
    }

    public ValuedGenome<Double> makeAllSnp(ValuedGenome<Integer> calls) {
        ValuedRegionListBuilder<Double> builder = ValuedRegionLists.create(organism);
        for (int chr = 0; chr < organism.chromosomes().length; chr++) {
            ValuedRegionList<Integer> chromCalls = calls.get(chr);
            if (chromCalls == null) {
                continue;
            }
            for (ValuedRegion<Integer> call : chromCalls) {
                builder.add(ValuedRegions.create(call.getRegion(), calculateSnpEventFraction(call.getRegion(), call.getValue())));
            }
        }
        return new ValuedGenome<>(organism, builder.extract()).asMutable();
    }

    private int basePloidy(ChromosomeRegion region) {
        // 1 where HemizygousUtil counts the region as hemizygous for this sample's sex, otherwise
        // 2.
        return HemizygousUtil.isHemizygousEvent(region, male) ? 1 : 2;
    }

    private static int fullEventCopyNumber(int callValue, int base) {
        // A homozygous loss is 0 whatever the base. With base 1, LOSS gives 0 and GAIN gives 2.
        // Any other value returns base, which the caller turns into NaN.
        switch (callValue) {
            case CallConstants.HOMOZYGOUS_LOSS:
                return 0;
            case CallConstants.LOSS:
                return base - 1;
            case CallConstants.GAIN:
                return base + 1;
            case CallConstants.AMPLIFICATION:
                return base + 2;
            default:
                return base;
        }
    }

    /** The length-weighted mean distance from 0.5 of the B-allele frequency segments in the region. */
    private double bafDeviation(ChromosomeRegion region) {
        if (snpSegments == null) {
            return Double.NaN;
        }
        ValuedRegionList<Double> chromSegments = snpSegments.get(region.chromosome());
        if (chromSegments == null) {
            return Double.NaN;
        }
        double weighted = 0;
        double length = 0;
        for (ValuedRegion<Double> segment : chromSegments.getOverlapping(region.start(), region.end())) {
            Double baf = segment.getValue();
            // Segments without a usable value add no weight.
            if (baf == null || baf.isNaN()) {
                continue;
            }
            // Coordinates are inclusive: segment 100..199 against region 150..300 overlaps by 50.
            // A segment BAF of 0.7 there adds 50 × 0.2.
            double overlap = Math.min(segment.end(), region.end()) - Math.max(segment.start(), region.start()) + 1;
            if (overlap > 0) {
                weighted += overlap * Math.abs(baf - 0.5);
                length += overlap;
            }
        }
        // NaN when no valued segment overlaps, so the caller returns NaN too.
        return length == 0 ? Double.NaN : weighted / length;
    }

    private boolean overlapsLoss(ChromosomeRegion region) {
        if (cnCalls == null) {
            return false;
        }
        for (ValuedRegion<Integer> call : cnCalls.getOverlapping(region)) {
            // Any overlapping CN call with a value below NO_CHANGE counts as a loss.
            if (call.getValue() < CallConstants.NO_CHANGE) {
                return true;
            }
        }
        return false;
    }

    private static double clamp(double fraction) {
        // Fractions are cut to 0..1, so 1.3 becomes 1 and -0.2 becomes 0; NaN passes through.
        return Double.isNaN(fraction) ? Double.NaN : Math.max(0, Math.min(1, fraction));
    }
}
