/*
 * Wraps a list of row arrays and reads the row count, one row's width or a single cell by index;
 * rows may differ in width.
 */
package bd.collections.tbl;

import java.util.List;

/**
 * A table of rows, each a value per column.
 */
public class Tbl {

    private final List<Object[]> rows;

    public Tbl(List<Object[]> rows) {
        this.rows = rows;
    }

    /** The number of rows. */
    public int length() {
        return rows.size();
    }

    /** The number of values in that row. */
    public int width(int row) {
        return rows.get(row).length;
    }

    public Object value(int row, int column) {
        return rows.get(row)[column];
    }
}
