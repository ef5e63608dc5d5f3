/*
 * Turns a sample's HRD results, given as string rows that start with a chromosome name, into
 * per-chromosome tables for the build's chromosomes, and formats them as text.
 * createHrdRegionsAndBreakpoints runs the LOH, TAI and LST row lists through byChromosome, and the
 * getters and views then read the resulting GenomeData objects unchanged. A null row list stays
 * null, and the has*Info methods and exists report that as no data. The views walk chromosomes in
 * the order of chromosomeNames, so the output follows the build's order rather than the input's.
 */
package bd.nexus.operations.hrd;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.domainentities.core.HRDData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import scala.Tuple2;

/**
 * The HRD results of a sample laid out on the chromosomes of its build: the LOH and TAI regions
 * (start, end and a call value per row) and the LST breakpoints (one position per row), with the
 * genomic LOH percentage. Chromosomes the build lacks are left out.
 */
public final class HrdRegionsAndBreakpoints {

    /** HRD regions carry no call value of their own; this one marks them as called. */
    private static final Integer HRD_CALL = 1;

    private final String[] chromosomeNames;
    private final double percentGLOH;
    private final GenomeData lohCalls;
    private final GenomeData taiCalls;
    private final GenomeData lstBreakpoints;

    private HrdRegionsAndBreakpoints(String[] chromosomeNames, double percentGLOH, GenomeData lohCalls,
                                     GenomeData taiCalls, GenomeData lstBreakpoints) {
        this.chromosomeNames = chromosomeNames;
        this.percentGLOH = percentGLOH;
        this.lohCalls = lohCalls;
        this.taiCalls = taiCalls;
        this.lstBreakpoints = lstBreakpoints;
    }

    public static HrdRegionsAndBreakpoints createHrdRegionsAndBreakpoints(HRDData hrdData, String[] chromosomeNames) {
        // Region rows are read as chromosome, start, end: columns 1 and 2 become Integers and the
        // constant call value is appended, giving table columns start, end, call. A non-numeric
        // position makes Integer.valueOf throw.
        Function<List<String>, Object[]> region = row -> new Object[] {Integer.valueOf(row.get(1)), Integer.valueOf(row.get(2)), HRD_CALL};
        // Breakpoint rows keep only column 1, the position, as a one-column table row.
        Function<List<String>, Object[]> breakpoint = row -> new Object[] {Integer.valueOf(row.get(1))};
        return new HrdRegionsAndBreakpoints(chromosomeNames, hrdData.percentGLOH(),
                byChromosome(hrdData.lohData().calls(), chromosomeNames, region),
                byChromosome(hrdData.taiData().calls(), chromosomeNames, region),
                byChromosome(hrdData.lstData().breakpoints(), chromosomeNames, breakpoint));
    }

    private static GenomeData byChromosome(List<List<String>> rows, String[] chromosomeNames,
                                           Function<List<String>, Object[]> toRow) {
        // Null means the sample has no data of that kind. An empty list instead gives a non-null,
        // empty GenomeData, which the has*Info methods count as present.
        if (rows == null) {
            return null;
        }
        List<String> known = Arrays.asList(chromosomeNames);
        Map<String, List<Object[]>> rowsByChrom = new LinkedHashMap<>();
        for (List<String> row : rows) {
            // Rows on chromosomes the build does not name are skipped, e.g. with names chr1 to
            // chr22, a row on chrX is dropped.
            if (known.contains(row.get(0))) {
                // The first row seen for a chromosome creates its list; later rows for it are
                // appended.
                rowsByChrom.computeIfAbsent(row.get(0), chrom -> new ArrayList<>()).add(toRow.apply(row));
            }
        }
        // Scala's immutable map returns a new map from $plus, so chroms must be reassigned each
        // time; otherwise the result would stay empty.
        scala.collection.immutable.Map<String, Tbl> chroms = scala.collection.immutable.Map$.MODULE$.empty();
        for (Map.Entry<String, List<Object[]>> chrom : rowsByChrom.entrySet()) {
            // Rows are sorted by their first column, start or position, e.g. starts 5000 and 100
            // become 100, 5000, so each table and its view run in genome order.
            chrom.getValue().sort(Comparator.comparing(row -> (Integer) row[0]));
            chroms = chroms.$plus(new Tuple2<>(chrom.getKey(), new Tbl(chrom.getValue())));
        }
        return new GenomeData(chroms);
    }

    /** Whether the sample has any HRD regions or breakpoints. */
    public boolean exists() {
        // A kind with empty tables still counts as present, since only null means absent.
        return hasLohInfo() || hasTaiInfo() || hasLstInfo();
    }

    /** NaN when the sample has none. */
    public double getPercentGLOH() {
        return percentGLOH;
    }

    public boolean hasLohInfo() {
        return lohCalls != null;
    }

    public boolean hasTaiInfo() {
        return taiCalls != null;
    }

    public boolean hasLstInfo() {
        return lstBreakpoints != null;
    }

    /** Null when the sample has no LOH regions. */
    public GenomeData getLohCalls() {
        return lohCalls;
    }

    /** Null when the sample has no TAI regions. */
    public GenomeData getTaiCalls() {
        return taiCalls;
    }

    /** Empty when the sample has no LST breakpoints. */
    public GenomeData getLstBreakpoints() {
        // Unlike the LOH and TAI getters, this never returns null, so callers can iterate the
        // result without a check.
        return lstBreakpoints == null ? GenomeData.empty() : lstBreakpoints;
    }

    /** The LOH regions in genome order, e.g. "chr1:1-60000000, chr15:21000001-60000000". */
    public String getLohRegionsView(String separator) {
        // Columns 0 and 1 of a region row are its start and end, joined by a hyphen; view adds the
        // chromosome prefix.
        return view(lohCalls, separator, (table, row) -> table.value(row, 0) + "-" + table.value(row, 1));
    }

    public String getTaiRegionsView(String separator) {
        return view(taiCalls, separator, (table, row) -> table.value(row, 0) + "-" + table.value(row, 1));
    }

    /** The LST breakpoints in genome order, e.g. "chr1:60000000, chr15:60000000". */
    public String getLstBreakpointsView(String separator) {
        return view(lstBreakpoints, separator, (table, row) -> String.valueOf(table.value(row, 0)));
    }

    /**
     * Missing data gives an empty string. Otherwise every row of every known chromosome becomes
     * chrom:item, e.g. two chr1 rows with separator ", " give "chr1:1-10, chr1:20-30".
     */
    private String view(GenomeData data, String separator, BiFunction<Tbl, Integer, String> format) {
        if (data == null) {
            return "";
        }
        List<String> items = new ArrayList<>();
        for (String chrom : chromosomeNames) {
            if (data.chroms().contains(chrom)) {
                Tbl table = data.chroms().apply(chrom);
                for (int row = 0; row < table.length(); row++) {
                    items.add(chrom + ":" + format.apply(table, row));
                }
            }
        }
        return String.join(separator, items);
    }
}
