/*
 * Wraps an annotation's values in a list that is not changed after construction, so tables can
 * show, sort and compare the cell. Ordering, equality and hash all go by that list alone.
 */
package bd.nexus.view.cn.drilldown.callmodel.customvcf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The values of one custom VCF annotation for a variant: none, one, or several for a list field.
 * Shown joined by commas; empty cells sort first, then cells compare value by value.
 */
public class CustomAnnotationCellValue<T extends Comparable<T>> implements Comparable<CustomAnnotationCellValue<T>> {
    private static final String SEPARATOR = ",";

    private final List<T> values;

    public CustomAnnotationCellValue() {
        this.values = Collections.emptyList();
    }

    /** A null value gives an empty cell. */
    public CustomAnnotationCellValue(T value) {
        this.values = value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    public CustomAnnotationCellValue(List<T> values) {
        // Copied, so later changes to the caller's list don't reach the cell.
        this.values = new ArrayList<>(values);
    }

    @Override
    public int compareTo(CustomAnnotationCellValue<T> o) {
        // Compares value by value up to the shorter length, then puts the shorter list first.
        // Examples: [1, 2] before [1, 3], [1] before [1, 2], and an empty cell before any other.
        int n = Math.min(values.size(), o.values.size());
        for (int i = 0; i < n; i++) {
            int c = values.get(i).compareTo(o.values.get(i));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(values.size(), o.values.size());
    }

    @Override
    public boolean equals(Object o) {
        // The type parameter is ignored, so two cells with equal lists are equal. hashCode follows
        // the same list.
        return o instanceof CustomAnnotationCellValue && values.equals(((CustomAnnotationCellValue<?>) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        // Each value goes through String.valueOf, so [1, 2] shows as 1,2 and an empty cell shows
        // nothing.
        return values.stream().map(String::valueOf).collect(Collectors.joining(SEPARATOR));
    }
}
