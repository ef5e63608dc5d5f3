/*
 * Factories and helpers for valued region lists: builders come from create, empty lists from
 * createEmpty, and ArrayValuedRegionList backs the lists made here, keeping the java.util.List it
 * is given rather than a copy. getOverlapping and transform scan the whole list and return new
 * lists with the same organism. MutableValuedRegionList copies its source into its own ArrayList,
 * so insert and delete change only that copy. percentOfOverlap measures coverage of an interval,
 * counting positions inclusively.
 */
package legacy.bd.cgh.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;

public final class ValuedRegionLists {

    private ValuedRegionLists() {
    }

    public static <T> ValuedRegionListBuilder<T> create(OrganismInfo organism) {
        return new DefaultValuedRegionListBuilder<>(organism);
    }

    public static <T> ValuedRegionListBuilder<T> create(OrganismInfo organism, int capacity) {
        return new DefaultValuedRegionListBuilder<>(organism, capacity);
    }

    public static <T> ValuedRegionList<T> createEmpty(OrganismInfo organism) {
        // Backed by the immutable empty list, so size is 0 and get returns null for every
        // non-negative index.
        return new ArrayValuedRegionList<>(organism, Collections.emptyList());
    }

    public static ValuedRegionList<Double> dropChannels(ValuedRegionList<ChannelVal> probes) {
        // Each region keeps its place and its ChromosomeRegion; only the ChannelVal is replaced by
        // its getValue.
        return probes.transform(ChannelVal::getValue);
    }

    /**
     * Percentage of start..end (inclusive) covered by the regions of the list; regions that
     * overlap each other are counted once. The list must be of one chromosome.
     */
    public static double percentOfOverlap(ValuedRegionList<?> regions, double start, double end) {
        // Each region is clipped to start..end, and only the clipped pieces that are not empty are
        // kept.
        List<double[]> parts = new ArrayList<>();
        for (ValuedRegion<?> r : regions) {
            double s = Math.max(start, r.start());
            double e = Math.min(end, r.end());
            if (s <= e) {
                parts.add(new double[] {s, e});
            }
        }
        // Sorting by clipped start lets one pass merge overlaps, with coveredTo holding the last
        // position already counted.
        parts.sort(Comparator.comparingDouble(p -> p[0]));
        double covered = 0;
        double coveredTo = Double.NEGATIVE_INFINITY;
        for (double[] p : parts) {
            // Skips what an earlier piece has counted. Example: start 1, end 100, pieces 10..30
            // and 20..40. The first adds 21; the second starts at 31 and adds 10, so 31 of 100
            // positions are covered, 31 percent.
            double s = Math.max(p[0], coveredTo + 1);
            // A piece wholly inside earlier coverage adds nothing and leaves coveredTo unchanged,
            // so coveredTo only grows.
            if (s <= p[1]) {
                covered += p[1] - s + 1;
                coveredTo = p[1];
            }
        }
        return 100.0 * covered / (end - start + 1);
    }

    /**
     * A list backed directly by the given java.util.List. regions is package-visible so that
     * MutableValuedRegionList can change it, while iteration goes through an unmodifiable wrapper.
     */
    static class ArrayValuedRegionList<T> implements ValuedRegionList<T> {

        private final OrganismInfo organism;
        final List<ValuedRegion<T>> regions;

        ArrayValuedRegionList(OrganismInfo organism, List<ValuedRegion<T>> regions) {
            this.organism = organism;
            this.regions = regions;
        }

        @Override
        public OrganismInfo getOrganism() {
            return organism;
        }

        @Override
        public int size() {
            return regions.size();
        }

        @Override
        public boolean isEmpty() {
            return regions.isEmpty();
        }

        @Override
        public ValuedRegion<T> get(int index) {
            // An index past the end gives null instead of throwing.
            return index < regions.size() ? regions.get(index) : null;
        }

        @Override
        public ValuedRegionList<T> getOverlapping(double start, double end) {
            List<ValuedRegion<T>> result = new ArrayList<>();
            for (ValuedRegion<T> r : regions) {
                // Inclusive on both sides: a region that ends exactly at start, or begins exactly
                // at end, is kept.
                if (r.start() <= end && r.end() >= start) {
                    result.add(r);
                }
            }
            return new ArrayValuedRegionList<>(organism, result);
        }

        @Override
        public <R> ValuedRegionList<R> transform(Function<? super T, ? extends R> f) {
            List<ValuedRegion<R>> result = new ArrayList<>(regions.size());
            for (ValuedRegion<T> r : regions) {
                // Only the value is mapped; each new region keeps the old region's
                // ChromosomeRegion, so the order and positions stay as they were.
                result.add(ValuedRegions.create(r.getRegion(), f.apply(r.getValue())));
            }
            return new ArrayValuedRegionList<>(organism, result);
        }

        @Override
        public List<T> extractValuesAsList() {
            List<T> result = new ArrayList<>(regions.size());
            for (ValuedRegion<T> r : regions) {
                result.add(r.getValue());
            }
            return result;
        }

        @Override
        public Set<T> extractValues() {
            // LinkedHashSet keeps the order in which values are first seen and drops later equal
            // ones.
            return new LinkedHashSet<>(extractValuesAsList());
        }

        @Override
        public int binarySearch(ValuedRegion<T> key, Comparator<? super ValuedRegion<T>> c) {
            // As with Collections.binarySearch, the result is the index when found, and otherwise
            // minus the insertion point minus one.
            return Collections.binarySearch(regions, key, c);
        }

        @Override
        public Iterator<ValuedRegion<T>> iterator() {
            return Collections.unmodifiableList(regions).iterator();
        }
    }

    /**
     * A list whose regions can be inserted and deleted in place; ValuedGenome.asMutable makes
     * its chromosome lists of this kind.
     */
    public static class MutableValuedRegionList<T> extends ArrayValuedRegionList<T> {

        public MutableValuedRegionList(ValuedRegionList<T> source) {
            // Starts from an empty ArrayList sized to the source, which can grow whatever the
            // source is backed by.
            super(source.getOrganism(), new ArrayList<>(source.size()));
            for (ValuedRegion<T> r : source) {
                regions.add(r);
            }
        }

        public void insert(int index, ValuedRegion<T> region) {
            // Inserting or deleting shifts the later indexes by one, and nothing re-sorts the
            // list, so the caller keeps the order.
            regions.add(index, region);
        }

        public void delete(int index) {
            regions.remove(index);
        }
    }
}
