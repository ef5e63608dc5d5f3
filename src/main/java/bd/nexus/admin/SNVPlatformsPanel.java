package bd.nexus.admin;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.NexusUser;
import bd.nexus.SNVProcessingType;
import bd.nexus.resource.NexusResources;
import bd.nexus.settings.StepAdapterBuilder;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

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
 * The sequence-variant processing settings of each organism, build and data type: those the site
 * saved (system data, settings/snv/...) and those that come with the resources (snv/...), a saved
 * one hiding a resource one of the same name. Listed, shown as their JSON, edited and saved as the
 * site's setting.
 */
public class SNVPlatformsPanel extends JPanel {

    private static final String[] COLUMNS = {"Organism", "Build", "Data Type", "Setting"};
    private static final String SAVED = "settings/";

    private final List<String[]> rows = new ArrayList<>();
    private final SettingsTableModel tableModel = new SettingsTableModel();
    private final JTable table = new JTable(tableModel);
    private final JTextArea jsonArea = new JTextArea();
    private int shownRow = -1;
    private String loadedText = "";

    public SNVPlatformsPanel() {
        setLayout(new MigLayout("fill", "[40%][60%]", "[grow][]"));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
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
        revert.addActionListener(e -> jsonArea.setText(loadedText));

        add(new JScrollPane(table), "grow");
        add(new JScrollPane(jsonArea), "grow, wrap");
        add(save, "skip, split 2, right");
        add(revert);
    }

    public boolean isDirty() {
        return !jsonArea.getText().equals(loadedText);
    }

    /** Lists the settings again; kept as they are while the shown setting has unsaved edits. */
    void reload() {
        if (isDirty()) {
            return;
        }
        DataStore systemData = NexusUser.user().systemStore().systemData();
        ResourceStore resources = NexusUser.user().resourceStore();
        rows.clear();
        for (Map.Entry<String, List<String>> organism : NexusResources.getInstance().getOrganismBuildMap().entrySet()) {
            for (String build : organism.getValue()) {
                String buildFolder = "snv/" + organism.getKey() + "/" + build;
                TreeSet<String> dataTypes = new TreeSet<>(systemData.list(SAVED + buildFolder));
                dataTypes.addAll(resources.list(buildFolder));
                for (String dataType : dataTypes) {
                    String folder = buildFolder + "/" + dataType;
                    TreeSet<String> names = new TreeSet<>(systemData.list(SAVED + folder));
                    names.addAll(resources.list(folder));
                    for (String file : names) {
                        if (file.endsWith(".json")) {
                            rows.add(new String[] {organism.getKey(), build, dataType,
                                    file.substring(0, file.length() - ".json".length())});
                        }
                    }
                }
            }
        }
        shownRow = -1;
        tableModel.fireTableDataChanged();
        showSetting(-1);
    }

    private void rowSelected() {
        int row = table.getSelectedRow();
        if (row == shownRow) {
            return;
        }
        if (isDirty() && JOptionPane.showConfirmDialog(this, "Discard the changes to " + rows.get(shownRow)[3] + "?",
                "Platforms", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            table.getSelectionModel().setSelectionInterval(shownRow, shownRow);
            return;
        }
        showSetting(row);
    }

    private void showSetting(int row) {
        shownRow = row;
        if (row < 0) {
            loadedText = "";
        } else {
            String path = path(rows.get(row));
            JsonObject stored = NexusUser.user().systemStore().systemData().read(SAVED + path, JsonObject.class);
            if (stored == null) {
                stored = NexusUser.user().resourceStore().read(path, JsonObject.class);
            }
            loadedText = new GsonBuilder().setPrettyPrinting().create().toJson(stored);
        }
        jsonArea.setText(loadedText);
        jsonArea.setEditable(row >= 0);
        jsonArea.setCaretPosition(0);
    }

    private void save() {
        if (shownRow < 0 || !isDirty()) {
            return;
        }
        String name = rows.get(shownRow)[3];
        JsonObject edited;
        try {
            edited = JsonParser.parseString(jsonArea.getText()).getAsJsonObject();
            new SNVProcessingType(edited.get("name").getAsString(), StepAdapterBuilder.params(edited.getAsJsonArray("params")),
                    StepAdapterBuilder.steps(edited.getAsJsonArray("steps")));
        } catch (RuntimeException e) {
            JOptionPane.showMessageDialog(this, "The setting is not valid: " + e.getMessage(), "Platforms",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (!name.equals(edited.get("name").getAsString())) {
            JOptionPane.showMessageDialog(this, "The name of the setting must stay \"" + name + "\".", "Platforms",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        NexusUser.user().systemStore().systemData().write(SAVED + path(rows.get(shownRow)), edited);
        showSetting(shownRow);
    }

    private static String path(String[] row) {
        return "snv/" + row[0] + "/" + row[1] + "/" + row[2] + "/" + row[3] + ".json";
    }

    private class SettingsTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            return rows.get(row)[column];
        }
    }
}
