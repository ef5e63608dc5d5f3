package bd.nexus.admin;

import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.NexusUser;
import bd.nexus.DNAProcessingType;
import bd.nexus.resource.NexusResources;
import bd.nexus.settings.StepAdapterBuilder;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
 * The array processing settings saved for each platform in the resource store
 * (<platform path>/settings/<name>.json), listed, shown as their JSON, edited and saved back.
 */
public class ArrayPlatformsPanel extends JPanel {

    private static final String[] COLUMNS = {"Organism", "Build", "Manufacturer", "Platform", "Setting"};

    private final List<String[]> rows = new ArrayList<>();
    private final SettingsTableModel tableModel = new SettingsTableModel();
    private final JTable table = new JTable(tableModel);
    private final JTextArea jsonArea = new JTextArea();
    private int shownRow = -1;
    private String loadedText = "";

    public ArrayPlatformsPanel() {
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

    /** Lists the saved settings again; kept as they are while the shown setting has unsaved edits. */
    void reload() {
        if (isDirty()) {
            return;
        }
        ResourceStore resources = NexusUser.user().resourceStore();
        rows.clear();
        for (Map.Entry<String, List<String>> organism : NexusResources.getInstance().getOrganismBuildMap().entrySet()) {
            for (String build : organism.getValue()) {
                for (String manufacturer : resources.list(organism.getKey() + "/" + build)) {
                    for (String platform : resources.list(organism.getKey() + "/" + build + "/" + manufacturer)) {
                        String settings = settingsFolder(organism.getKey(), build, manufacturer, platform);
                        for (String file : resources.list(settings)) {
                            if (file.endsWith(".json")) {
                                rows.add(new String[] {organism.getKey(), build, manufacturer, platform,
                                        file.substring(0, file.length() - ".json".length())});
                            }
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
        if (isDirty() && JOptionPane.showConfirmDialog(this, "Discard the changes to " + rows.get(shownRow)[4] + "?",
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
            JsonObject stored = NexusUser.user().resourceStore().read(path(rows.get(row)), JsonObject.class);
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
        String name = rows.get(shownRow)[4];
        JsonObject edited;
        try {
            edited = JsonParser.parseString(jsonArea.getText()).getAsJsonObject();
            new DNAProcessingType(edited.get("name").getAsString(), StepAdapterBuilder.params(edited.getAsJsonArray("params")),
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
        NexusUser.user().resourceStore().write(path(rows.get(shownRow)), edited);
        showSetting(shownRow);
    }

    private static String settingsFolder(String organism, String build, String manufacturer, String platform) {
        return NexusResources.pathToPlatform(organism, build, manufacturer, platform) + "/settings";
    }

    private static String path(String[] row) {
        return settingsFolder(row[0], row[1], row[2], row[3]) + "/" + row[4] + ".json";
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
