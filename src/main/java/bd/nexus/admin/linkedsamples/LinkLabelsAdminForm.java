/*
 * Edits the label-to-relationship map in a two-column table. load copies the accessor's map into
 * the table model, Add and Remove change rows, and Save turns the rows back into a map and hands
 * it to the accessor. The relationship column is edited through a combo of every
 * LinkedRelationship constant, so its cells always hold enum values.
 */
package bd.nexus.admin.linkedsamples;

import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * The Linked Samples tab: which relationship each sample label stands for.
 */
public class LinkLabelsAdminForm {

    private final LinkLabelsAccessor accessor;
    private final JPanel root = new JPanel(new MigLayout("fill", "[grow]", "[grow][]"));
    /**
     * Starts with the two column names and no rows; load fills it.
     */
    private final DefaultTableModel model = new DefaultTableModel(new Object[] {"Label", "Relationship"}, 0);

    public LinkLabelsAdminForm(LinkLabelsAccessor accessor) {
        this.accessor = accessor;
        JTable table = new JTable(model);
        // The combo editor keeps the cells of this column as LinkedRelationship values, which the
        // cast in meanings relies on.
        table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox<>(LinkedRelationship.values())));
        JButton add = new JButton("Add");
        // A new row has a blank label and is dropped on save until it gets one.
        add.addActionListener(e -> model.addRow(new Object[] {"", LinkedRelationship.PROBAND}));
        JButton remove = new JButton("Remove");
        remove.addActionListener(e -> {
            if (table.getSelectedRow() >= 0) {
                // The view index is converted to the model index before the row is removed.
                model.removeRow(table.convertRowIndexToModel(table.getSelectedRow()));
            }
        });
        JButton save = new JButton("Save");
        save.addActionListener(e -> {
            if (table.isEditing()) {
                // Commits a cell still being edited so the saved map includes it.
                table.getCellEditor().stopCellEditing();
            }
            accessor.setMeanings(meanings());
        });
        root.add(new JScrollPane(table), "grow, wrap");
        root.add(add, "split 3, right");
        root.add(remove);
        root.add(save);
        // The table starts filled from the stored or built-in labels.
        load();
    }

    public void load() {
        // Rows are cleared first, so calling load again replaces them instead of adding
        // duplicates.
        model.setRowCount(0);
        for (Map.Entry<String, LinkedRelationship> meaning : accessor.getMeanings().entrySet()) {
            model.addRow(new Object[] {meaning.getKey(), meaning.getValue()});
        }
    }

    private Map<String, LinkedRelationship> meanings() {
        Map<String, LinkedRelationship> meanings = new LinkedHashMap<>();
        // getDataVector holds one Vector per row; each is read as a list of its two cells.
        List<Object> rows = new ArrayList<>(model.getDataVector());
        for (Object row : rows) {
            List<?> cells = (List<?>) row;
            String label = String.valueOf(cells.get(0)).trim();
            if (!label.isEmpty()) {
                // For a repeated label the later row's relationship wins, while the label keeps
                // the place of its first row.
                meanings.put(label, (LinkedRelationship) cells.get(1));
            }
        }
        return meanings;
    }

    public JComponent $$$getRootComponent$$$() {
        return root;
    }
}
