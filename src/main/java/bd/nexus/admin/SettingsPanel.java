/*
 * Lists processing settings in a table filled from listSettings and shows the selected one as
 * pretty-printed JSON in a text area the user can edit. Selecting, reloading and saving all go
 * through showSetting, which records the shown row and the text it loaded. The panel counts as
 * dirty whenever the area's text differs from that loaded text. Switching rows while dirty asks
 * first, reload does nothing while dirty, and save parses the text, lets the subclass check it,
 * keeps the name fixed, writes through the subclass and shows the setting again.
 */
package bd.nexus.admin;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.miginfocom.swing.MigLayout;

/**
 * Processing settings listed one a row (the last column is the setting's name), shown as their
 * JSON, edited and saved back after the subclass has checked them.
 */
abstract class SettingsPanel extends JPanel {

    /**
     * Table headers; getValueAt reads each row array by column index, so every row needs at least
     * this many cells, and name takes the last cell of the row.
     */
    private final String[] columns;
    private final List<String[]> rows = new ArrayList<>();
    private final SettingsTableModel tableModel = new SettingsTableModel();
    private final JTable table;
    private final JTextArea jsonArea = new JTextArea();
    /**
     * Index into rows of the setting in the text area, or -1 when none is shown; the area is
     * read-only in that case.
     */
    private int shownRow = -1;
    /**
     * The text the area got when the setting was shown; isDirty compares against it and Revert
     * puts it back.
     */
    private String loadedText = "";

    SettingsPanel(String... columns) {
        this.columns = columns;
        table = new JTable(tableModel);
        setLayout(new MigLayout("fill", "[40%][60%]", "[grow][]"));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Only settled selection changes are handled, so each click or programmatic reselect
        // reaches rowSelected once.
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                rowSelected();
            }
        });
        jsonArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        jsonArea.setEditable(false);

        JButton save = new JButton("Save");
        save.addActionListener(e -> save());
        JButton revert = new JButton("Revert");
        // Revert only restores the loaded text; it does not call read again.
        revert.addActionListener(e -> jsonArea.setText(loadedText));

        add(new JScrollPane(table), "grow");
        add(new JScrollPane(jsonArea), "grow, wrap");
        add(save, "skip, split 2, right");
        add(revert);
    }

    abstract List<String[]> listSettings();

    abstract JsonObject read(String[] row);

    /** Throws when the edited JSON is not a setting of this kind. */
    abstract void check(JsonObject edited);

    abstract void write(String[] row, JsonObject edited);

    public boolean isDirty() {
        return !jsonArea.getText().equals(loadedText);
    }

    /** Lists the settings again; kept as they are while the shown setting has unsaved edits. */
    void reload() {
        if (isDirty()) {
            return;
        }
        rows.clear();
        rows.addAll(listSettings());
        // The shown row is reset before showSetting(-1), which empties both the area and the
        // baseline so the panel is clean afterwards.
        shownRow = -1;
        tableModel.fireTableDataChanged();
        showSetting(-1);
    }

    /** Lists the settings again and shows the one of that name, when there is one. */
    public void select(String setting) {
        reload();
        for (int row = 0; row < rows.size(); row++) {
            if (name(row).equals(setting)) {
                // Setting the selection fires the listener, so the setting is shown through
                // rowSelected; if reload kept dirty rows, this goes through the discard prompt.
                table.getSelectionModel().setSelectionInterval(row, row);
                return;
            }
        }
    }

    private String name(int row) {
        String[] cells = rows.get(row);
        return cells[cells.length - 1];
    }

    private void rowSelected() {
        int row = table.getSelectedRow();
        // Also stops the reselect made below when the user keeps the edits, so the prompt is not
        // shown twice.
        if (row == shownRow) {
            return;
        }
        // With no row shown the area is empty and read-only, so isDirty is false here and name(-1)
        // is never reached.
        if (isDirty() && JOptionPane.showConfirmDialog(this, "Discard the changes to " + name(shownRow) + "?",
                "Platforms", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            table.getSelectionModel().setSelectionInterval(shownRow, shownRow);
            return;
        }
        showSetting(row);
    }

    private void showSetting(int row) {
        shownRow = row;
        // The pretty-printed JSON of read becomes both the area text and the dirty baseline; with
        // no row both are empty.
        loadedText = row < 0 ? "" : new GsonBuilder().setPrettyPrinting().create().toJson(read(rows.get(row)));
        jsonArea.setText(loadedText);
        jsonArea.setEditable(row >= 0);
        jsonArea.setCaretPosition(0);
    }

    private void save() {
        // Nothing is written when no setting is shown or the text matches what was loaded.
        if (shownRow < 0 || !isDirty()) {
            return;
        }
        String name = name(shownRow);
        JsonObject edited;
        try {
            edited = JsonParser.parseString(jsonArea.getText()).getAsJsonObject();
            // getAsJsonObject throws for valid JSON that is not an object, so that case is
            // reported with parse errors and check failures; the edits stay in the area.
            check(edited);
        } catch (RuntimeException e) {
            JOptionPane.showMessageDialog(this, "The setting is not valid: " + e.getMessage(), "Platforms",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The edited JSON's name field must equal the row's last cell, which is how the row names
        // the setting.
        if (!name.equals(edited.get("name").getAsString())) {
            JOptionPane.showMessageDialog(this, "The name of the setting must stay \"" + name + "\".", "Platforms",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        write(rows.get(shownRow), edited);
        // Shows the setting again from read, which resets the baseline so the panel is clean after
        // a save.
        showSetting(shownRow);
    }

    private class SettingsTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            return rows.get(row)[column];
        }
    }
}
