/*
 * Declares the read-only view of valued regions that the model passes around: size and indexed
 * access, overlap filtering, value extraction, mapping to another value type, and binary search.
 * ValuedRegionLists supplies the array-backed implementation.
 */
package legacy.bd.cgh.model;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import legacy.bd.cgh.ValuedRegion;

/**
 * Regions with a value each, in list order. A list of one chromosome is what ValuedGenome hands
 * out per chromosome; a whole-genome list runs in genome order.
 */
public interface ValuedRegionList<T> extends Iterable<ValuedRegion<T>> {

    OrganismInfo getOrganism();

    int size();

    boolean isEmpty();

    /**
     * The region at index, or null past the end of the list.
     */
    ValuedRegion<T> get(int index);

    /**
     * The regions that overlap start..end (both inclusive), in list order. Chromosomes are not
     * compared, so this is meant for the list of one chromosome.
     */
    ValuedRegionList<T> getOverlapping(double start, double end);

    <R> ValuedRegionList<R> transform(Function<? super T, ? extends R> f);

    /**
     * One value per region in list order, duplicates kept; extractValues gives the de-duplicated
     * form.
     */
    List<T> extractValuesAsList();

    /**
     * The distinct values, in list order.
     */
    Set<T> extractValues();

    /**
     * As Collections.binarySearch: the list must be sorted by c.
     */
    int binarySearch(ValuedRegion<T> key, Comparator<? super ValuedRegion<T>> c);
}
