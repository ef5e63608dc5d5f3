/*
 * Collects valued regions in any order and hands them out as a sorted array-backed list.
 */
package legacy.bd.cgh.model;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;

public class DefaultValuedRegionListBuilder<T> implements ValuedRegionListBuilder<T> {

    private final OrganismInfo organism;
    private final List<ValuedRegion<T>> regions;

    public DefaultValuedRegionListBuilder(OrganismInfo organism) {
        // 10 is only the initial ArrayList capacity; the list grows as needed.
        this(organism, 10);
    }

    DefaultValuedRegionListBuilder(OrganismInfo organism, int capacity) {
        this.organism = organism;
        this.regions = new ArrayList<>(capacity);
    }

    public static <T> ValuedRegionList<T> emptyRegionList(OrganismInfo organism) {
        return ValuedRegionLists.createEmpty(organism);
    }

    @Override
    public void add(ValuedRegion<T> region) {
        regions.add(region);
    }

    @Override
    public void addAll(ValuedRegionList<T> list) {
        // Regions are appended in the list's iteration order.
        for (ValuedRegion<T> region : list) {
            regions.add(region);
        }
    }

    @Override
    public ValuedRegionList<T> extract() {
        // Sorting a copy leaves the builder untouched, so adding and extracting again works.
        // List.sort is stable, so regions with equal spans keep their insertion order.
        List<ValuedRegion<T>> sorted = new ArrayList<>(regions);
        sorted.sort(ValuedRegions.RegionComparator);
        return new ValuedRegionLists.ArrayValuedRegionList<>(organism, sorted);
    }
}
