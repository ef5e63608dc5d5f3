/*
 * Collects valued regions one at a time or a list at once, then hands them out as one sorted list.
 */
package legacy.bd.cgh.model;

import legacy.bd.cgh.ValuedRegion;

public interface ValuedRegionListBuilder<T> {

    void add(ValuedRegion<T> region);

    void addAll(ValuedRegionList<T> regions);

    /**
     * The regions added so far, sorted by chromosome, start and end; regions that compare equal
     * keep the order they were added in.
     */
    ValuedRegionList<T> extract();
}
