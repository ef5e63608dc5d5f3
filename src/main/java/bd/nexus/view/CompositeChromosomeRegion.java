/*
 * Wraps one or more chromosome regions so that a table column can show and sort an event's
 * location as a single value. compareTo compares the two arrays pair by pair using
 * ChromosomeRegion's own order and falls back on length. toString joins each region's own text.
 */
package bd.nexus.view;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * The regions of one event as a single table value: a call has one region, a structural variant
 * can have several. Sorting goes by the regions in order, so events sort by their first region.
 */
public class CompositeChromosomeRegion implements Comparable<CompositeChromosomeRegion> {

    private final ChromosomeRegion[] regions;

    public CompositeChromosomeRegion(ChromosomeRegion region) {
        this.regions = new ChromosomeRegion[]{region};
    }

    public CompositeChromosomeRegion(Collection<? extends ChromosomeRegion> regions) {
        // The collection's order is kept and drives sorting. An empty collection gives no regions:
        // it sorts before any other value and prints as empty text.
        this.regions = regions.toArray(new ChromosomeRegion[0]);
    }

    public ChromosomeRegion[] getRegions() {
        // Returns a copy, so callers cannot reorder the array that sorting depends on.
        return regions.clone();
    }

    @Override
    public int compareTo(CompositeChromosomeRegion other) {
        int n = Math.min(regions.length, other.regions.length);
        for (int i = 0; i < n; i++) {
            int c = regions[i].compareTo(other.regions[i]);
            if (c != 0) {
                return c;
            }
        }
        // When one list is a prefix of the other, the shorter sorts first: [A] comes before [A,
        // B].
        return Integer.compare(regions.length, other.regions.length);
    }

    /**
     * The regions as the user sees them, joined with ";": "chr1:1,000-2,000;chr5:300-400".
     */
    @Override
    public String toString() {
        return Stream.of(regions).map(ChromosomeRegion::toString).collect(Collectors.joining(";"));
    }
}
