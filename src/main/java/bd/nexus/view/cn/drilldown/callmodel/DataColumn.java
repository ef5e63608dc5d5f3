/*
 * Extends SimpleDataColumn with the Swing TableColumn it is shown in; the constructor passes name
 * and data class to the parent, and tableChanged is an empty hook subclasses may override.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

public abstract class DataColumn<T> extends SimpleDataColumn<T> {

    final TableColumn column;

    public DataColumn(TableColumn column, Class<T> dataClass, String name) {
        super(name, dataClass);
        this.column = column;
    }

    public TableColumn getTableColumn() {
        return column;
    }

    public void tableChanged(TableModelEvent e) { }
}
