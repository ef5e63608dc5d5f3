/*
 * Shows and edits the ordered event classifications of one SampleTypeModel, together with its
 * automated pre-classification rule choice. The table model reads the allClassifications array,
 * which populate() refreshes from the sample type; add, edit, remove and drag reorder each write
 * to the sample type first and then call populate. Remove and edit first run a worker that counts
 * the samples referencing each label and the staged samples of the type, with editing disabled
 * meanwhile, and pass the counts to a continuation. The rule combo box and checkbox are rebuilt in
 * updateRules, from setSampleType and from the sample type's change listener, so setSampleType
 * must come before any action that reads sampleType.
 */
package bd.nexus.admin;

import bd.domainentities.core.CNEventClassificationModel;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.SampleQuery;
import bd.domainentities.core.StagableEntity$;
import bd.nexus.view.TableRowTransferHandler;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.ColorCellRenderer;
import bd.uiutil.UIResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import scala.Option;

public class EventClassificationPanel extends JPanel {
    public static final ImageIcon plusIcon = UIResources.loadIcon("plus.png");
    public static final ImageIcon minusIcon = UIResources.loadIcon("minus.png");
    public static final ImageIcon editIcon = UIResources.loadIcon("edit.png");

    /**
     * Gates the remove and edit buttons on selection, drag reordering, and the classify-on-edit
     * checkbox; only setEditable changes it.
     */
    boolean editingEnabled;
    private Window parent;
    /**
     * Snapshot read by ClassificationTableModel; it is empty until a sample type is set and is
     * replaced by each populate call.
     */
    private CNEventClassificationModel[] allClassifications;
    private ClassificationTableModel tableModel;
    JTable table;
    private SampleTypeModel sampleType;

    /**
     * Also called by checkClassificationsInUse to lock the buttons while its query runs.
     */
    public void setEditable(boolean value) {
        editingEnabled = value;
        add.setEnabled(value);
        edit.setEnabled(value);
        remove.setEnabled(value);
        table.setDragEnabled(value);
        // The checkbox needs more than editing rights, see shouldEnableClassifyEdits.
        attemptClassifyEdits.setEnabled(shouldEnableClassifyEdits());
    }

    public void setClassificationRuleEditable(boolean value) {
        classificationRule.setEnabled(value);
    }

    public int getCurrentSelection() {
        return table.getSelectedRow();
    }

    EventClassificationPanel(Window parent) {
        this.parent = parent;
        // An empty array lets the table report zero rows before setSampleType is called.
        this.allClassifications = new CNEventClassificationModel[0];
        initComponents();
    }

    final JButton add = new JButton(plusIcon);
    final JButton remove = new JButton(minusIcon);
    final JButton edit = new JButton(editIcon);

    private DefaultComboBoxModel<RuleOption> ruleModel = new DefaultComboBoxModel<>();
    private final JComboBox<RuleOption> classificationRule = new JComboBox<>(ruleModel);
    private final JCheckBox attemptClassifyEdits = new JCheckBox("Enable Automated Pre-classification on manual edits");
    private JLabel classificationRuleLabel;
    /**
     * Last seen copy of the sample type's script list, compared in modelListener to decide whether
     * the combo box must be rebuilt.
     */
    List<SampleTypeModel.DtScript> dtScripts = new ArrayList<>();
    /**
     * A single shared instance, so shouldEnableClassifyEdits can test for None by identity.
     */
    private static final RuleOption NONE_RULE_OPTION = new NoneRuleOption();

    static class ClassificationUsage {
        final LinkedHashMap<String, Integer> refCounts;
        final int staged;

        /**
         * Pairs classes[i] with counts[i] for each index of counts; the LinkedHashMap keeps
         * selection order for the error table, and a repeated label keeps only its last count.
         */
        private ClassificationUsage(String[] classes, int[] counts, int staged) {
            this.staged = staged;
            this.refCounts = new LinkedHashMap<>();
            for (int i = 0; i < counts.length; i++)
                refCounts.put(classes[i], counts[i]);
        }

        /**
         * True if any label has a referencing sample or any sample is staged; for example counts
         * {0, 0} with staged 1 gives true.
         */
        boolean isAnyInUse() {
            boolean anyRefs = refCounts.values().stream().anyMatch(x -> x > 0);
            return anyRefs || staged > 0;
        }
    }

    /**
     * Runs a blocking query for samples of this type whose staged-by attribute is given as "*", so
     * it is only called from the worker's build step.
     */
    private int countStagedSamplesOfType(SampleTypeModel st) {
        SampleQuery query = new SampleQuery();
        query.setSampleType(st.getLabel());
        query.addSampleAttributes(query.singleEntryMap(StagableEntity$.MODULE$.STAGED_BY(), "*"));
        return query.invoke().size();
    }

    /**
     * The sample type label is read up front, and editing stays disabled until use or failed runs;
     * on failure the continuation is never called, so the requested action is dropped.
     */
    private void checkClassificationsInUse(String[] classifications, Consumer<ClassificationUsage> continuation) {
        String sampleTypeName = sampleType.getLabel();
        setEditable(false);

        new BdProgresslessWorker<ClassificationUsage>() {
            @Override
            protected ClassificationUsage build() {
                int[] counts = new int[classifications.length];
                for (int i = 0; i < classifications.length; i++) {
                    // One query per label, restricted to the current sample type's name.
                    int count = NexusUser.user().domainQueryClient()
                            .retrieveSampleHavingClassification(classifications[i], Option.apply(sampleTypeName)).size();
                    counts[i] = count;
                }
                int staged = countStagedSamplesOfType(sampleType);
                return new ClassificationUsage(classifications, counts, staged);
            }

            @Override
            protected void use(ClassificationUsage arg) {
                // The continuation runs before editing is re-enabled, so the buttons stay disabled
                // while it acts.
                continuation.accept(arg);
                setEditable(true);
            }

            @Override
            protected void failed(RuntimeException runtimeException) {
                setEditable(true);
            }
        }.start();
    }


    /**
     * Callers pass usage.refCounts, which holds every checked label including those with zero
     * uses, so whenever it is non-empty the table lists each selected classification with its
     * count.
     */
    private String classificationCheckMessage(Map<String, Integer> inUseCounts, int stagedCount) {
        StringBuilder message = new StringBuilder();
        // The fixed div width makes the dialog wrap long text instead of growing wide.
        message.append("<html><div width='350'>");
        message.append("<p>Unable to delete classifications.</p>");

        if (!inUseCounts.isEmpty()) {
            message.append("Event classifications are referenced by samples and cannot be edited or removed:");
            message.append("<table>");
            message.append("<tr><th>Classification</th><th>Samples</th></tr>");
            for (Map.Entry<String, Integer> entry : inUseCounts.entrySet()) {
                String classLabel = entry.getKey();
                int useCount = entry.getValue();
                message.append("<tr><td>");
                message.append(classLabel);
                message.append("</td><td>");
                message.append(useCount);
                message.append("</td></tr>");
            }
            message.append("</table>");
        }

        // The staged count is only shown when positive; it alone can block a delete even if no
        // label is referenced.
        if (stagedCount > 0) {
            message.append("<p>Samples of this type are currently being processed or edited. (");
            message.append(stagedCount);
            message.append(")</p>");
        }

        message.append("</div></html>");
        return message.toString();
    }

    /**
     * Initializes the content of this component
     */
    private void initComponents(){
        JPanel content = new JPanel();
        content.setLayout(new MigLayout("fill", "", ""));
        content.add((classificationRuleLabel = new JLabel("Automated Pre-classification:")), "align left");
        attemptClassifyEdits.addActionListener(enableAutoClassListener);
        classificationRule.setRenderer(new RuleOptionRenderer());
        content.add(classificationRule, "align left, width 200::");
        content.add(attemptClassifyEdits, "align left, wrap");
        // Both rule controls stay disabled until updateRules decides from the sample type's
        // scripts.
        classificationRule.setEnabled(false);
        attemptClassifyEdits.setEnabled(false);

        this.setLayout(new BorderLayout());
        add(content, BorderLayout.CENTER);
        tableModel = new ClassificationTableModel();
        table = new JTable(tableModel);
        // An oversized preferred size makes the scroll pane take all the space the "grow"
        // constraint gives it.
        table.setPreferredScrollableViewportSize(new Dimension(10000, 10000));
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                int row = table.getSelectedRow();
                // Remove and edit need editing rights and a selected row.
                boolean enable = editingEnabled && row >= 0;
                remove.setEnabled(enable);
                edit.setEnabled(enable);
            }
        });
        content.add(new JScrollPane(table), "grow, wrap, span");

        int width = 160;

        table.getTableHeader().setReorderingAllowed(false);
        // Looked up by header text, so this string must match the column name in
        // ClassificationTableModel.
        TableColumn tc = table.getColumn("Color");
        tc.setMinWidth(width);
        tc.setPreferredWidth(width);
        tc.setMaxWidth(width);
        tc.setResizable(false);
        // Column 1 reports Color.class, which selects this renderer.
        table.setDefaultRenderer(Color.class, new ColorCellRenderer(0));
        content.add(add, "split");
        content.add(remove, "split");
        content.add(edit);
        add.setToolTipText("Add an event classification");
        remove.setToolTipText("Remove the selected classifications");
        edit.setToolTipText("Edit the selected classification");

        remove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                final int[] rows = table.getSelectedRows();
                if (rows.length == 0) return;


                // Sorted ascending so the lowest row can be remembered and rows can be deleted
                // from the highest down.
                Arrays.sort(rows);
                String[] classifications = new String[rows.length];
                for (int i = 0; i < classifications.length; i++)
                    classifications[i] = (String) table.getValueAt(rows[i], 0);


                // now check the db for usage of the labels
                checkClassificationsInUse(classifications, usage -> {
                    if (usage.isAnyInUse()) {
                        String message = classificationCheckMessage(usage.refCounts, usage.staged);
                        JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(EventClassificationPanel.this), message, "Modify Classifications", JOptionPane.ERROR_MESSAGE);
                    } else {
                        // The lowest removed row is kept to place the new selection near the old
                        // one.
                        int row = rows[0];
                        // Deleting from the highest index keeps lower indexes valid; for rows {1,
                        // 3}, row 3 goes first, then row 1.
                        for (int rowIdx = rows.length - 1; rowIdx >= 0; rowIdx--) {
                            tableModel.removeRow(rows[rowIdx]);
                        }

                        // make sure the selection is near the old one.
                        row = Math.min(row, table.getRowCount() - 1);
                        if (row >= 0)
                            table.setRowSelectionInterval(row, row);
                    }
                });
            }


        });

        edit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // The row is captured now because the continuation runs after the usage query
                // finishes.
                final int row = table.getSelectedRow();
                if (row < 0) return;

                String classificationName = (String) table.getValueAt(row, 0);
                checkClassificationsInUse(new String[]{classificationName}, usage -> {
                    // The map holds exactly this one label, so the unboxed count is its reference
                    // count.
                    tableModel.editClassification(row, usage.refCounts.get(classificationName), usage.staged);
                });
            }
        });

        add.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // New classifications are appended, so the last row is the one just added.
                if (tableModel.addClassification()) {
                    int row = tableModel.getRowCount() - 1;
                    table.setRowSelectionInterval(row, row);
                }
            }
        });

        // Drag and drop reordering is routed to the panel's reorder method, which checks
        // editingEnabled.
        reorder = new TableRowTransferHandler(table) {
            @Override
            public void reorder(TableModel model, int from, int to) {
                EventClassificationPanel.this.reorder(model, from, to);
            }
        };
    }

    /**
     * Each combo entry can write itself into a sample type and tell whether the sample type's
     * current selection is itself.
     */
    private static abstract class RuleOption {
        abstract String getName();

        abstract void setToSampleType(SampleTypeModel sampleType);

        abstract boolean sampleTypeSelectionMatchesRule(SampleTypeModel sampleType);
    }

    private static class DtRuleOption extends RuleOption {
        private final SampleTypeModel.DtScript dtScript;

        @Override
        String getName() {
            return dtScript.getScriptName();
        }

        @Override
        void setToSampleType(SampleTypeModel stm) {
            stm.setSelectedRule(dtScript);
        }

        @Override
        boolean sampleTypeSelectionMatchesRule(SampleTypeModel stm) {
            // Uses equals against the sample type's selected script.
            return getDtScript().equals(stm.getSelectedDtScript());
        }

        public DtRuleOption(SampleTypeModel.DtScript dtScript) {
            this.dtScript = dtScript;
        }

        public SampleTypeModel.DtScript getDtScript() {
            return dtScript;
        }
    }

    private static class NoneRuleOption extends RuleOption {
        private NoneRuleOption() {
        }

        @Override
        String getName() {
            return "None";
        }

        @Override
        void setToSampleType(SampleTypeModel stm) {
            // None is stored as a null selected rule, which is also what
            // sampleTypeSelectionMatchesRule checks.
            stm.setSelectedRule(null);
        }

        @Override
        boolean sampleTypeSelectionMatchesRule(SampleTypeModel stm) {
            return stm.getSelectedDtScript() == null;
        }
    }


    private static class RuleOptionRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

            // The superclass sets colours and borders for the selection state; the text is then
            // replaced by the rule name.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            RuleOption ruleOption = (RuleOption) value;
            this.setText(ruleOption.getName());
            return this;
        }


    }

    /**
     * Pushes the combo choice into the sample type; updateRules detaches it while rebuilding so
     * that filling the model does not write back.
     */
    final ActionListener ruleActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            RuleOption selected = (RuleOption) classificationRule.getSelectedItem();
            if (selected != null) {
                selected.setToSampleType(sampleType);
            }
        }
    };

    final ActionListener enableAutoClassListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            boolean should = attemptClassifyEdits.isSelected();
            sampleType.setShouldClassifyOnEdit(should);
        }
    };

    /**
     * On each change the table is repopulated, but the rule combo is rebuilt only when the script
     * list or the selected rule no longer matches what the combo shows, so a plain classification
     * edit keeps the combo as it is.
     */
    private final SampleTypeModel.Listener modelListener = new SampleTypeModel.Listener() {
        @Override
        public void sampleTypeChanged() {
            List<SampleTypeModel.DtScript> latestDtScripts = sampleType.getDtScripts();
            if (!dtScripts.equals(latestDtScripts) || isSelectedRuleDifferent()) {
                // scripts or selected rule changed, need to rebuild the rule model
                dtScripts.clear();
                dtScripts.addAll(latestDtScripts);
                updateRules();
            }
            populate();

        }
    };

    /**
     * Removing the listener first stops removeAllElements, addElement and setSelectedItem from
     * writing a selection back into the sample type.
     */
    void updateRules() {
        classificationRule.removeActionListener(ruleActionListener);
        ruleModel.removeAllElements();
        // None is always first; DefaultComboBoxModel selects the first element added to an empty
        // model, so None stays selected when no script is identical to the sample type's
        // selection.
        ruleModel.addElement(NONE_RULE_OPTION);
        if (sampleType != null) {
            SampleTypeModel.DtScript selected = sampleType.getSelectedDtScript();
            List<SampleTypeModel.DtScript> dtScripts = sampleType.getDtScripts();
            for (SampleTypeModel.DtScript dtScript : dtScripts) {
                DtRuleOption dt = new DtRuleOption(dtScript);
                ruleModel.addElement(dt);
                // Matches by identity with the sample type's selected script object.
                if (dtScript == selected) {
                    ruleModel.setSelectedItem(dt);
                }
            }
        }
        // Enabled only when at least one script exists besides None.
        classificationRule.setEnabled(ruleModel.getSize() > 1);
        classificationRule.addActionListener(ruleActionListener);
        attemptClassifyEdits.setSelected(sampleType.getShouldClassifyOnEdit());
        attemptClassifyEdits.setEnabled(shouldEnableClassifyEdits());
    }

    private boolean shouldEnableClassifyEdits() {
        RuleOption selecteRuleOption = (RuleOption) ruleModel.getSelectedItem();
        // For example, with two scripts but None selected this is false whatever editingEnabled
        // is.
        return editingEnabled &&ruleModel.getSize() > 1 && (selecteRuleOption != NONE_RULE_OPTION);
    }

    /**
     * The previous sample type's listener is detached so only the current one drives this panel;
     * rules are rebuilt before the table is refilled.
     */
    public void setSampleType(SampleTypeModel sampleType) {
        if (this.sampleType != null) {
            this.sampleType.removeWeakListener(modelListener);
        }
        this.sampleType = sampleType;
        this.sampleType.addWeakListener(modelListener);
        // External sample types hide all three rule controls.
        classificationRuleLabel.setVisible(!sampleType.isExternal());
        classificationRule.setVisible(!sampleType.isExternal());
        attemptClassifyEdits.setVisible(!sampleType.isExternal());
        updateRules();
        populate();
    }


    private boolean isSelectedRuleDifferent() {
        RuleOption selectedRule = (RuleOption) ruleModel.getSelectedItem();
        // Assumes the combo has a selection, which updateRules always sets by adding None first.
        return !selectedRule.sampleTypeSelectionMatchesRule(sampleType);
    }


    TableRowTransferHandler reorder;

    /**
     * Indexes refer to the sample type's classification array; the element is removed and then
     * inserted, and a destination beyond the shortened list appends it. With 4 items, moving 0 to
     * 4 leaves 3 after removal, so 4 > 3 appends it; moving 2 to 0 inserts it at the front.
     */
    void reorder(TableModel model, int sourceIndex, int destIndex) {
        if (!editingEnabled)
            return;
        List<CNEventClassificationModel> list = new ArrayList<>();
        list.addAll(Arrays.asList(sampleType.getEventClassifications()));
        CNEventClassificationModel val = list.get(sourceIndex);
        list.remove(sourceIndex);
        if (destIndex > list.size())
            list.add(val);
        else
            list.add(destIndex, val);
        sampleType.setEventClassifications(list.toArray(new CNEventClassificationModel[0]));
        populate();
    }


    /**
     * Repopulates the data in this view, based on the state of the sample type model
     */
    public void populate() {
        // Without a sample type the table shows no rows.
        if (sampleType == null) {
            allClassifications = new CNEventClassificationModel[0];
        } else {
            allClassifications = sampleType.getEventClassifications();
        }
        // A full data change makes the JTable reload every row and clear its selection, which is
        // why callers reselect afterwards.
        tableModel.fireTableDataChanged();
    }

    /**
     * Implements our customized table model for class definitions
     */
    private class ClassificationTableModel extends AbstractTableModel {

        private final String[] columns = new String[]{
                "Event Classification",
                "Color"
        };

        public int getRowCount() {
            return allClassifications.length;
        }

        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public Class getColumnClass(int columnIndex) {
            // Column 1 reports Color so the table uses the ColorCellRenderer registered for that
            // class.
            return (columnIndex == 1)? Color.class : String.class;
        }

        @Override
        public String getColumnName(int columnIndex) {
            return columns[columnIndex];
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            CNEventClassificationModel classification = allClassifications[rowIndex];
            switch (columnIndex){
                case 0:
                    return classification.name();
                case 1:
                    return classification.color();
                case 2:
                    // An empty type string is shown as SampleTypeModel.CL_TYPE_UNSPECIFIED.
                    return "".equals(classification.classificationType()) ? SampleTypeModel.CL_TYPE_UNSPECIFIED : classification.classificationType();
            }
            return null;
        }

        /**
         * The index is passed straight to the sample type, so table rows and the sample type's
         * array must share one order, which populate keeps.
         */
        public void removeRow(int row) {
            sampleType.removeEventClassification(row);
            populate();
        }

        public boolean addClassification() {
            // A new classification starts with null name, colour and type and zero usage counts.
            EventClassificationCreateEditPanel panel = new EventClassificationCreateEditPanel(parent, null, null, null, sampleType, 0, 0);
            boolean canceled = panel.showDialog(false);
            if (!canceled) {
                sampleType.addEventClassification(panel.getName(), panel.getColor(), panel.getType());
                populate();
            }
            return !canceled;
        }

        /**
         * @param referencedSampleCount number of samples of this type with this classification label
         * @param stagedSampleCount     number of samples of this type which are staged
         */
        public void editClassification(int row, int referencedSampleCount, int stagedSampleCount) {
            // The usage counts are passed so the dialog knows how many samples depend on this
            // label.
            CNEventClassificationModel classification = allClassifications[row];
            EventClassificationCreateEditPanel panel = new EventClassificationCreateEditPanel(parent, classification.name(),
                    classification.color(), classification.classificationType(), sampleType, referencedSampleCount, stagedSampleCount);
            boolean canceled = panel.showDialog(true);
            if (!canceled) {
                sampleType.setEventClassification(row, panel.getName(), panel.getColor(), panel.getType());
                populate();
                // Reselects the edited row because populate clears the selection.
                table.setRowSelectionInterval(row, row);
            }
        }
    }
}
