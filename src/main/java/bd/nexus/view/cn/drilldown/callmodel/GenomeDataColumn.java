/*
 * A table column whose cell values are derived from genome-wide valued regions. For a call row, it
 * finds the values overlapping the call's region and reduces them with regionCombiner. For a
 * structural variant, it does this separately for each SV region and then merges the per-region
 * results with svCombiner. An optional DataColumnEvaluator replaces this default overlap
 * evaluation for both cases. The sampleCallData supplies row details and can be replaced through
 * setData.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * V is the value type stored in the genome, and K is the cell value type, which must be comparable
 * for sorting.
 */
public class GenomeDataColumn<V, K extends Comparable<K>> extends SimpleDataColumn<K> {

    private static final String GENOME_DATA_COLUMN_SEPARATOR = ";";
    private final ValuedGenome<V> genomeData;
    private final Function<ValuedRegionList<V>, K> regionCombiner;
    private final String name;
    private final Comparator<SampleCallModel.DataValue<K>> cmp;
    /**
     * Reduces the per-region values of a structural variant to the single cell value.
     */
    private final Function<List<K>, K> svCombiner;
    /**
     * When null, both getValueFor methods fall back to evaluateOverlaps.
     */
    private DataColumnEvaluator<K> evaluator;
    private SampleCallData sampleCallData;

    public GenomeDataColumn(String name,
                            SampleCallData sampleCallData,
                            Class<K> clazz,
                            ValuedGenome<V> genomeData,
                            Function<ValuedRegionList<V>, K> regionCombiner,
                            Comparator<SampleCallModel.DataValue<K>> cmp,
                            Function<List<K>, K> svCombiner) {
        super(name, clazz);
        this.name = name;
        this.sampleCallData = sampleCallData;
        this.regionCombiner = regionCombiner;
        this.genomeData = genomeData;
        this.cmp = cmp;
        this.svCombiner = svCombiner;
    }

    /**
     * Later getValueAt(int) calls resolve row indices against the new data.
     */
    public void setData(SampleCallData updated) {
        this.sampleCallData = updated;
    }

    @Override
    public K getValueAt(int row) {
        // Without genome data, every row gets the combiner's value for an empty region list built
        // for the data's organism.
        if (this.genomeData == null)
            return regionCombiner.apply(DefaultValuedRegionListBuilder.emptyRegionList(this.sampleCallData.organism));

        CallDetails detail = sampleCallData.getDetail(row);
        return getValueForCallDetails(detail);
    }

    @Override
    public K getValueAt(SvEventDetails svDetail) {
        if (this.genomeData == null)
            return regionCombiner.apply(DefaultValuedRegionListBuilder.emptyRegionList(this.sampleCallData.organism));

        // For example, an SV with two regions yields two per-region values, which joinSvStrings
        // would turn into 'a;b'.
        List<K> overlapsBySvRegion = getValueForSvEventDetails(svDetail);
        return svCombiner.apply(overlapsBySvRegion);
    }

    public K getValueForCallDetails(CallDetails callDetails) {
        if (evaluator != null) {
            return evaluator.computeForCallDetails(callDetails);
        } else {
            return evaluateOverlaps(callDetails);
        }
    }

    public List<K> getValueForSvEventDetails(SvEventDetails svDetail) {
        return evaluator == null ? evaluateOverlaps(svDetail) : evaluator.computeForSvEventDetails(svDetail);
    }

    public K evaluateOverlaps(CallDetails detail) {
        return this.regionCombiner.apply(findRegionOverlaps(detail.region));
    }

    List<K> evaluateOverlaps(SvEventDetails svDetail) {
        return findSvEventOverlaps(svDetail).stream()
                .map(regionCombiner)
                .collect(Collectors.toList());
    }

    /**
     * Returns one overlap list per SV region, in the order getRegions supplies them.
     */
    public List<ValuedRegionList<V>> findSvEventOverlaps(SvEventDetails svDetail) {
        return svDetail.getRegions().stream()
                .map(this::findRegionOverlaps)
                .collect(Collectors.toList());
    }

    /**
     * Looks up the region's chromosome and returns the values overlapping its start-to-end span.
     */
    private ValuedRegionList<V> findRegionOverlaps(ChromosomeRegion region) {
        return this.genomeData.get(region.chromosome()).getOverlapping(region.start(), region.end());
    }

    public void setEvaluator(DataColumnEvaluator<K> evaluator) {
        this.evaluator = evaluator;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Comparator<SampleCallModel.DataValue> getComparator() {
        // cmp is typed on DataValue<K>; cast through the raw Comparator to match the raw return type.
        return this.cmp == null ? super.getComparator() : (Comparator<SampleCallModel.DataValue>) (Comparator) this.cmp;
    }

    /**
     * Returns '' when every value is null or empty, so an SV with no overlaps shows a blank cell
     * instead of ';;'. Otherwise all values are joined, for example ['', 'A'] becomes ';A'.
     */
    public static String joinSvStrings(List<String> vals) {
        boolean isAllEmpty = vals.stream().allMatch(s -> s == null || s.isEmpty());
        if (isAllEmpty) {
            return "";
        }
        return String.join(GENOME_DATA_COLUMN_SEPARATOR, vals);
    }

    /**
     * Sums from 0, so an empty list gives 0.
     */
    static Integer sumSvCounts(List<Integer> counts) {
        return counts.stream().reduce(0, Integer::sum);
    }

    /**
     * Returns null for null or empty input.
     */
    static <T> T getFirstVal(List<T> vals) {
        return vals == null || vals.isEmpty() ? null : vals.get(0);
    }

    /**
     * Supplies custom evaluation; the SV method returns one value per entry, and svCombiner then
     * reduces that list.
     */
    public interface DataColumnEvaluator<K> {
        K computeForCallDetails(CallDetails callDetails);
        List<K> computeForSvEventDetails(SvEventDetails svDetails);
    }
}
