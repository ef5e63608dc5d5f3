/*
 * Supplies a comparator that sorts table cells by their natural order and accepts nulls.
 */
package legacy.bd.ui.table;

import java.util.Comparator;

public class TableSorter {

    /** Natural order of Comparable cell values; a null sorts before any value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Comparator<Object> COMPARABLE_COMPARATOR = (o1, o2) -> {
        if (o1 == null || o2 == null) {
            // Two nulls are equal, and a null against a value gives -1 or 1, so compare(null, 5)
            // is -1 and compare(5, null) is 1.
            return o1 == null ? (o2 == null ? 0 : -1) : 1;
        }
        // Non-null cells must be mutually Comparable; a String against an Integer throws
        // ClassCastException.
        return ((Comparable) o1).compareTo(o2);
    };
}
