/*
 * Shows one sample type at a time. Selecting a name fetches its shared model through
 * SampleTypeModel.getSampleType and refills the detail tabs. Each type's decision-tree, template,
 * PDF and preference panels are built once and cached by model. A listener added to every shown
 * model records the model in the changed set and enables Save. Save makes each changed type's rule
 * panel push its edits into the model, then saves the model; needsSave reports pending work while
 * that set is not empty.
 */
package bd.nexus.admin;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.SampleType;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.uiutil.components.Tabview;

import java.awt.BorderLayout;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * The Sample Types tab: the server's sample types with their properties, factors and workflow
 * stages, their event classifications and their decision trees. Edits stay in the shared sample
 * type models until Save stores every changed type.
 */
public class SampleTypePanel extends JPanel implements Tabview.NeedsToSaveChecker {

    private static final String[] FACTOR_COLUMNS = {"Factor", "Allowed Values", "Shown on Home"};

    private final DefaultListModel<String> names = new DefaultListModel<>();
    private final JList<String> typeList = new JList<>(names);
    private final JLabel properties = new JLabel();
    private final WorkflowStagePanel workflowStagePanel = new WorkflowStagePanel();
    private final FactorTableModel factorModel = new FactorTableModel();
    private final EventClassificationPanel classificationPanel = new EventClassificationPanel(null);
    private final JPanel rulePanelHolder = new JPanel(new BorderLayout());
    /**
     * Per-model panel caches: switching to another type and back reuses the same panel, so unsaved
     * edits in it survive.
     */
    private final Map<SampleTypeModel, RuleDefinitionPanel> rulePanels = new HashMap<>();
    private final JPanel templatesHolder = new JPanel(new BorderLayout());
    private final Map<SampleTypeModel, TemplateReportPanel> templatePanels = new HashMap<>();
    private final JPanel pdfReportsHolder = new JPanel(new BorderLayout());
    private final Map<SampleTypeModel, PdfReportPanel> pdfReportPanels = new HashMap<>();
    private final JPanel preferencesHolder = new JPanel(new BorderLayout());
    private final Map<SampleTypeModel, AdminTabbedPreferencesUI> preferencePanels = new HashMap<>();
    // The models hold their listeners weakly, so they are kept here.
    private final Map<SampleTypeModel, SampleTypeModel.Listener> listeners = new HashMap<>();
    /**
     * Models edited since the last Save, in the order they first changed; repeats collapse into
     * one entry.
     */
    private final Set<SampleTypeModel> changed = new LinkedHashSet<>();
    private final JButton save = new JButton("Save");
    private final JTabbedPane details = new JTabbedPane();
    private SampleTypeModel shown;
    private TaskQueuesPanel taskQueuesPanel;

    public SampleTypePanel() {
        setLayout(new MigLayout("fill", "[200!][grow]", "[grow][]"));
        typeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        typeList.addListSelectionListener(e -> {
            // Acts only on the final selection event, so one click loads a type once rather than
            // once per intermediate event.
            if (!e.getValueIsAdjusting()) {
                show(typeList.getSelectedValue());
            }
        });

        JPanel general = new JPanel(new MigLayout("fill", "[grow]", "[][grow]"));
        general.add(properties, "wrap");
        general.add(workflowStagePanel, "grow");

        details.add("General", general);
        details.add("Factors", new JScrollPane(new JTable(factorModel)));
        details.add("Event Classifications", classificationPanel);
        details.add("Decision Trees", rulePanelHolder);
        details.add("Report Templates", templatesHolder);
        details.add("PDF Reports", pdfReportsHolder);
        details.add("Display Preferences", preferencesHolder);

        // Stays disabled until a model reports a change.
        save.setEnabled(false);
        save.addActionListener(e -> save());

        add(new JScrollPane(typeList), "grow");
        add(details, "grow, wrap");
        add(save, "skip, right");
    }

    @Override
    public boolean needsSave() {
        return isDirty();
    }

    public boolean isDirty() {
        return !changed.isEmpty();
    }

    public void setTaskQueuesPanel(TaskQueuesPanel taskQueuesPanel) {
        this.taskQueuesPanel = taskQueuesPanel;
    }

    /** Lists the server's sample types again, keeping the shown one selected when it still exists. */
    public void onSelect() {
        String selected = typeList.getSelectedValue();
        names.clear();
        for (String name : SampleType.listNames(NexusUser.user().systemDataStore())) {
            names.addElement(name);
        }
        // If the previously selected name no longer exists, the first type is selected instead; an
        // empty list leaves nothing selected.
        if (selected != null && names.contains(selected)) {
            typeList.setSelectedValue(selected, true);
        } else if (!names.isEmpty()) {
            typeList.setSelectedIndex(0);
        }
        // When set, the task queues panel refreshes its own list of sample types as well.
        if (taskQueuesPanel != null) {
            taskQueuesPanel.populateSampleTypes();
        }
    }

    public void go(SampleTypeModel st) {
        // A type created since the list was filled is not in it yet, so the list is reloaded
        // first.
        if (!names.contains(st.getLabel())) {
            onSelect();
        }
        typeList.setSelectedValue(st.getLabel(), true);
    }

    /** Shows the sample type's decision tree of that name. */
    public void goDecisionTree(SampleTypeModel st, String ruleName) {
        go(st);
        details.setSelectedComponent(rulePanelHolder);
        // Gets the same cached panel that show() placed in the holder; computeIfAbsent builds one
        // only when it is missing.
        rulePanels.computeIfAbsent(st, RuleDefinitionPanel::new).go(ruleName);
    }

    private void show(String name) {
        // Every holder is emptied before the new type's panels are added. A null name leaves them
        // all blank, but the classification panel keeps the previous type.
        shown = name == null ? null : SampleTypeModel.getSampleType(name);
        factorModel.fireTableDataChanged();
        workflowStagePanel.setSampleType(shown);
        rulePanelHolder.removeAll();
        templatesHolder.removeAll();
        pdfReportsHolder.removeAll();
        preferencesHolder.removeAll();
        if (shown == null) {
            properties.setText("");
        } else {
            // Attaches the change listener once per model; a model seen before gets no second
            // listener.
            listen(shown);
            properties.setText("<html><table>"
                    + row("Organism", shown.getOrganism()) + row("Build", shown.getBuild())
                    + row("Sample Class", shown.getSampleClass()) + row("Manufacturer", shown.getManufacturer())
                    + row("Platform", shown.getPlatform()) + row("Data Type", shown.getDataType())
                    + row("SNV Data Type", shown.getSNVDataType())
                    + row("External", shown.isExternal() ? "Yes" : "No") + "</table></html>");
            classificationPanel.setSampleType(shown);
            classificationPanel.setEditable(true);
            rulePanelHolder.add(rulePanels.computeIfAbsent(shown, RuleDefinitionPanel::new), BorderLayout.CENTER);
            templatesHolder.add(templatePanels.computeIfAbsent(shown, this::templatePanel), BorderLayout.CENTER);
            pdfReportsHolder.add(pdfReportPanels.computeIfAbsent(shown, this::pdfReportPanel), BorderLayout.CENTER);
            // The preference UI is cached by model, and its root component is what goes into the
            // tab.
            preferencesHolder.add(preferencePanels.computeIfAbsent(shown,
                    st -> new AdminTabbedPreferencesUI(st, NexusUser.user().resourceStore())).getRootComponent(), BorderLayout.CENTER);
        }
        // Swing does not lay out or repaint a container after removeAll and add on its own, so
        // each holder is revalidated and repainted.
        rulePanelHolder.revalidate();
        rulePanelHolder.repaint();
        templatesHolder.revalidate();
        templatesHolder.repaint();
        pdfReportsHolder.revalidate();
        pdfReportsHolder.repaint();
        preferencesHolder.revalidate();
        preferencesHolder.repaint();
    }

    private TemplateReportPanel templatePanel(SampleTypeModel st) {
        TemplateReportPanel panel = new TemplateReportPanel(st);
        // The panel starts from the stored templates. Each change it reports is copied into the
        // model, which marks itself dirty and notifies.
        panel.loadReportsFromDB(st.getSt().reportTemplates());
        panel.addListener(() -> st.setReportTemplates(panel.getReportTemplates()));
        return panel;
    }

    private PdfReportPanel pdfReportPanel(SampleTypeModel st) {
        PdfReportPanel panel = new PdfReportPanel(st);
        panel.deserialize(st.getSt().pdfReports());
        // As with templates, every change replaces the model's PDF report options with the panel's
        // serialized state.
        panel.addListener(() -> st.setPdfReports(panel.serialize()));
        return panel;
    }

    private static String row(String label, String value) {
        // A null value shows as an empty cell.
        return "<tr><td><b>" + label + "</b></td><td>" + (value == null ? "" : value) + "</td></tr>";
    }

    private void listen(SampleTypeModel model) {
        // One listener per model, created the first time the model is shown. It closes over that
        // model, so each listener records its own type in changed.
        listeners.computeIfAbsent(model, m -> {
            SampleTypeModel.Listener listener = () -> {
                changed.add(m);
                save.setEnabled(true);
                // The display preferences show the model's, e.g. after a review saved to the type's
                // Sample Type Default. The admin's own edits reach the model while its tree is
                // still dirty, and need no reload.
                if (preferencePanels.containsKey(m) && !m.getAdminPrefTree().isAnyDirty(EnumSet.allOf(PrefSerializeCategory.class))) {
                    preferencePanels.get(m).reload();
                }
            };
            m.addWeakListener(listener);
            return listener;
        });
    }

    private void save() {
        for (SampleTypeModel model : changed) {
            // Pushes the rule panel's pending edits into the model before save() copies the
            // model's decision trees into the sample type.
            if (rulePanels.containsKey(model)) {
                rulePanels.get(model).updateSampleTypeRules();
            }
            // Returns without writing when the model is not dirty.
            model.save();
        }
        // Only reached when every save returned normally. An exception leaves the set and the
        // button as they were, including types already saved.
        changed.clear();
        save.setEnabled(false);
    }

    private class FactorTableModel extends AbstractTableModel {

        private String[] factors() {
            // Reads the shown model on every call, so fireTableDataChanged after a change of shown
            // is enough to refresh the table.
            return shown == null ? new String[0] : shown.getFactorNames();
        }

        @Override
        public int getRowCount() {
            return factors().length;
        }

        @Override
        public int getColumnCount() {
            return FACTOR_COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return FACTOR_COLUMNS[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // The Boolean class gives the "Shown on Home" column a check-box renderer. Cells stay
            // read-only because isCellEditable is not overridden.
            return column == 2 ? Boolean.class : String.class;
        }

        @Override
        public Object getValueAt(int row, int column) {
            String factor = factors()[row];
            switch (column) {
                case 0: return factor;
                case 1:
                    String[] labels = shown.getFactorLabels(factor);
                    // A factor with no allowed values shows "(any)", since getFactorLabels returns
                    // an empty array when any value is allowed.
                    return labels.length == 0 ? "(any)" : String.join(", ", labels);
                default: return shown.getFactorHomeVisibility(factor);
            }
        }
    }
}
