/*
 * Static helpers: a comparator by region, and factories that wrap a value in an
 * ObjectValuedRegion.
 */
package legacy.bd.cgh;

import legacy.bd.cgh.model.OrganismInfo;

import java.util.Comparator;

public final class ValuedRegions {

    /** Orders by chromosome region only; values are ignored. */
    public static final Comparator<ValuedRegion<?>> RegionComparator = Comparator.comparing(ValuedRegion::getRegion);

    private ValuedRegions() {
    }

    public static <T> ValuedRegion<T> create(ChromosomeRegion region, T value) {
        return new ObjectValuedRegion<>(region, value);
    }

    public static <T> ValuedRegion<T> create(OrganismInfo organism, int chromosome, double start, double end, T value) {
        // The ChromosomeRegion is built directly, without create's range check.
        return create(new ChromosomeRegion(organism, chromosome, start, end), value);
    }
}
