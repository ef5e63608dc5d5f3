/*
 * Holds one row's values in the given array; length and size both give the number of values.
 */
package bd.collections.tbl;

/**
 * One row of a table: a fixed number of values, read by column index.
 */
public class Tuple {

    private final Object[] values;

    public Tuple(Object... values) {
        this.values = values;
    }

    public int length() {
        return values.length;
    }

    public int size() {
        return values.length;
    }

    public String s(int column) {
        // The cast makes a column holding any other type throw ClassCastException.
        return (String) values[column];
    }

    public boolean b(int column) {
        // Unboxing a null value throws NullPointerException.
        return (Boolean) values[column];
    }
}
