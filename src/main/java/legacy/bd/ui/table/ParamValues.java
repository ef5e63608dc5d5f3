/*
 * Exposes an ordered list of ParamValue rows as a read-only Swing table model, with lookups by
 * name and by row. Column 0 shows each row's label and column 1 its value, and rows keep the order
 * of the list given to the constructor.
 */
package legacy.bd.ui.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/** The parameters of a processing step or operation in order, as a table of name and value columns. */
public class ParamValues extends AbstractTableModel {

    private final List<ParamValue> params;

    public ParamValues(List<ParamValue> params) {
        // Copies the list so later changes to the caller's list neither add rows nor shift row
        // indexes under the table.
        this.params = new ArrayList<>(params);
    }

    public String[] getParamNames() {
        return params.stream().map(ParamValue::getName).toArray(String[]::new);
    }

    /** The parameter of that name, or null if there is none. */
    public ParamValue getByName(String name) {
        // A linear scan that returns the first match, so with duplicate names the earlier row
        // wins; a null name never matches.
        for (ParamValue pv : params) {
            if (pv.getName().equals(name)) {
                return pv;
            }
        }
        return null;
    }

    /** The value of the parameter of that name, or null if there is none. */
    public Object getValue(String name) {
        ParamValue pv = getByName(name);
        return pv == null ? null : pv.getValue();
    }

    public ParamValue getAt(int row) {
        return params.get(row);
    }

    @Override
    public int getRowCount() {
        return params.size();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Object getValueAt(int row, int column) {
        ParamValue pv = params.get(row);
        if (column == 0) {
            // Falls back to the internal name when there is no display name, e.g. a row ("gain",
            // null, 0.3) shows "gain" in column 0 and 0.3 in column 1.
            return pv.getDisplayName() == null ? pv.getName() : pv.getDisplayName();
        }
        // Any column other than 0 yields the value, since getColumnCount fixes the model at two
        // columns.
        return pv.getValue();
    }
}
