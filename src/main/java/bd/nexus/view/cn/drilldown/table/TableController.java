/*
 * Sits between the call model and the events table. The table reads a proxy whose columns and
 * cells all come from the call model, and whose events are copies of the model's events with the
 * proxy as their source. As a ModelFilterChangeListener it passes filters to the sorter given
 * through setRowSorter. For data changes it fires on the proxy or on the deleted calls model.
 */
package bd.nexus.view.cn.drilldown.table;

import bd.nexus.view.cn.drilldown.callmodel.CallDataChangeEvent;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterChangeListener;

import javax.swing.RowFilter;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Feeds the events table. The table reads the calls through a proxy of the call model, which
 * passes the model's events on as its own; the table's sorter gets the event filter whenever it
 * changes, and the deleted calls model is told about the calls each change deleted or restored.
 */
public class TableController implements ModelFilterChangeListener {

    /**
     * The live call model. Every proxy method delegates straight to it, so proxy row and column
     * indices are model indices.
     */
    private final SampleCallModel model;
    private final SampleCallModel deletedModel;
    private final ProxySampleCallModel proxy = new ProxySampleCallModel();
    private TableRowSorter<SampleCallModel> rowSorter;

    public TableController(SampleCallModel model, SampleCallModel deletedModel) {
        this.model = model;
        this.deletedModel = deletedModel;
        // Registered once in the constructor and never removed, so every later change of the call
        // model reaches the proxy's listeners.
        model.addTableModelListener(proxy::forward);
    }

    public TableModel getProxySampleCallModel() {
        return proxy;
    }

    public void setRowSorter(TableRowSorter<SampleCallModel> rowSorter) {
        this.rowSorter = rowSorter;
    }

    @Override
    public void filterChanged(RowFilter<SampleCallModel, Integer> rowFilter) {
        // A filter that arrives before setRowSorter is dropped, not stored, so the sorter must be
        // set first.
        if (rowSorter != null) {
            rowSorter.setRowFilter(rowFilter);
        }
    }

    /**
     * A change of everything (new call data, decision-tree results) refreshes every row of both
     * tables; otherwise only the deleted calls table needs the change, since the call model has
     * already reported its own rows.
     */
    @Override
    public void callDataChanged(CallDataChangeEvent event) {
        if (event.isAll()) {
            proxy.fireTableDataChanged();
            deletedModel.fireTableDataChanged();
        } else {
            // A partial change reaches the deleted calls model as single-row events built from the
            // change's deleted part, in DataChangeTableModel's order.
            deletedModel.fireTableEventsForChange(event.getDelChange());
        }
    }

    private class ProxySampleCallModel extends AbstractTableModel {

        void forward(TableModelEvent e) {
            // Re-firing with the proxy as source lets the table's listeners treat it as their own
            // model. The row range, column and event type are kept unchanged.
            fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
        }

        @Override
        public int getRowCount() {
            return model.getRowCount();
        }

        @Override
        public int getColumnCount() {
            return model.getColumnCount();
        }

        @Override
        public String getColumnName(int columnIndex) {
            return model.getColumnName(columnIndex);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return model.getColumnClass(columnIndex);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return model.isCellEditable(rowIndex, columnIndex);
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return model.getValueAt(rowIndex, columnIndex);
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            model.setValueAt(value, rowIndex, columnIndex);
        }
    }
}
