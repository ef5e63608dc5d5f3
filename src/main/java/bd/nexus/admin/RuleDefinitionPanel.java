/*
 * Swing editor for a sample type's decision-tree scripts. Each DtScript gets one RuleUI, cached in
 * ruleToUI, and the combo box lists these; choosing one places its scroll pane in the editor area
 * and, while the panel is editable, starts a worker that counts samples already processed by that
 * rule. The count decides editability: until it arrives, and whenever it is nonzero, the rule is
 * read-only and cannot be renamed, removed or applied. Changes flow back to the sample type
 * through updateSampleTypeRules and markDirty.
 */
package bd.nexus.admin;

import bd.domainentities.core.NexusUser;
import bd.domainentities.newregions.RegionList;
import bd.nexus.RegionManager;
import bd.nexus.admin.SampleTypeModel.DtScript;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIResources;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.autocomplete.ShorthandCompletion;

@SuppressWarnings("AccessStaticViaInstance")
class RuleDefinitionPanel extends JPanel {
    // toolbar icons
    public static final ImageIcon plusIcon = UIResources.loadIcon("plus.png");
    public static final ImageIcon minusIcon = UIResources.loadIcon("minus.png");
    public static final ImageIcon editIcon = UIResources.loadIcon("edit.png");

    /**
     * Shows the selected rule's processed-sample count, or nothing while the count is unknown.
     */
    private final JLabel sampleCountLabel = new JLabel();
    private final JButton apply = new JButton("Apply");
    /**
     * Model for the drop down selector of rules
     */
    private final DefaultComboBoxModel<RuleUI> ruleSelectionComboBoxModel =
            new RuleSelectionComboBoxModel();
    /**
     * Reusing one RuleUI per script keeps editor state and lets loadRules find the same selected
     * object again; lookups rely on DtScript's equals and hashCode. RuleUIs made by the add button
     * are not stored here.
     */
    final Map<DtScript, RuleUI> ruleToUI = new HashMap<>();
    /**
     * Filled only when the getRegionLists worker delivers, replacing earlier contents; empty
     * before that.
     */
    final List<RegionList> allRegionLists = new ArrayList<>();
    private JPanel ruleEditorPanel;
    private JButton minus;
    private JButton edit;
    private JButton plus;
    private boolean editable = true;
    private JComboBox<RuleUI> ruleSelection;
    private boolean isEditing;
    SampleTypeModel sampleType;

    RuleDefinitionPanel(SampleTypeModel sampleType) {
        this.sampleType = sampleType;
        initComponents();
        loadRules();
    }

    @SuppressWarnings("unused")
    public void setEditable(boolean value) {
        if (editable != value) {
            editable = value;
            updateEditable();
        }
    }

    /**
     * Never turns apply on; it only keeps it off when the panel is not editable.
     */
    private void updateEditable() {
        checkButtons();
        apply.setEnabled(apply.isEnabled() && editable);
    }

    private RuleUI newRuleUI(DtScript dtScript) {
        RuleUI u = ruleToUI.get(dtScript);
        if (u == null) {
            u = new RuleUI(this, dtScript);
            ruleToUI.put(dtScript, u);
        }
        return u;
    }

    /**
     * Rebuilds the combo box from the sample type's scripts, reloading each cached RuleUI, then
     * re-selects the old selection; while the combo box is not editable, JComboBox ignores an item
     * absent from its list, so this only takes effect when that RuleUI is back in the list.
     */
    void loadRules() {
        RuleUI selected = (RuleUI) ruleSelection.getSelectedItem();
        ruleSelectionComboBoxModel.removeAllElements();
        for (DtScript r : sampleType.getDtScripts()) {
            RuleUI u = newRuleUI(r);
            u.load();
            ruleSelectionComboBoxModel.addElement(u);
        }
        if (selected != null) {
            ruleSelection.setSelectedItem(selected);
        }
    }

    void markDirty() {
        sampleType.markDirtyAndNotifyChanged();
    }

    /**
     * Selects the first script whose name equals ruleName exactly; an unknown name changes
     * nothing.
     */
    public void go(String ruleName) {
        for (DtScript dtScript : sampleType.getDtScripts()) {
            if (ruleName.equals(dtScript.getScriptName())) {
                RuleUI ui = newRuleUI(dtScript);
                ruleSelection.setSelectedItem(ui);
                return;
            }
        }
    }

    void checkSamplesForSelectedRule() {
        RuleUI ui = getSelectedRuleUI();
        if (ui != null) {
            checkSamples(ui);
        }
    }

    /**
     * The worker's build asks RegionManager for the lists of the given org and build, and use
     * copies the returned array into allRegionLists.
     */
    void getRegionLists(String org, String build) {
        new BdProgresslessWorker<RegionList[]>() {
            @Override
            protected void use(RegionList[] value) {
                allRegionLists.clear();
                Collections.addAll(allRegionLists, value);
            }

            @Override
            protected RegionList[] build() {
                return RegionManager.getInstance().getRegionLists(org, build);
            }
        }.start();
    }

    /**
     * Completion whose label prefixes its input text with ATTRIBUTE(.
     */
    static class AttributeCompletion extends ShorthandCompletion {
        AttributeCompletion(CompletionProvider provider, String inputText, String replacementText) {
            super(provider, inputText, replacementText);
        }

        public String getLabelText() {
            return "ATTRIBUTE(" + super.getInputText();
        }
    }

    /**
     * The count is set to -1 first, which checkButtons treats as unknown and nonzero, so the rule
     * stays locked with a blank label until the worker returns. The worker counts the samples the
     * domain query client finds for this rule name and sample type label; use stores that count
     * and re-evaluates the buttons. Example: 0 unlocks editing, while 4 keeps it locked and shows
     * (4 processed samples).
     */
    private void checkSamples(RuleUI ruleUI) {
        if (ruleUI == null) {
            return;
        }
        String sampleTypeName = sampleType.getLabel();
        String ruleName = ruleUI.getRuleName();

        ruleUI.setSampleCount(-1);
        new BdProgresslessWorker<Integer>() {
            @Override
            protected void use(Integer value) {
                ruleUI.setSampleCount(value);
                checkButtons();
            }

            @Override
            protected Integer build() {
                return NexusUser.user()
                        .domainQueryClient()
                        .retrieveSamplesUsingDecisionTree(ruleName, sampleTypeName)
                        .size();
            }
        }.start();
    }

    private void selectRule(RuleUI rule) {
        ruleEditorPanel.removeAll();
        if (rule != null) {
            ruleEditorPanel.add(rule.getScrollPane(), BorderLayout.CENTER);
        }

        ruleEditorPanel.revalidate();
        ruleEditorPanel.repaint();
        // Counts are only fetched while the panel is editable; otherwise the stored count is kept.
        if (editable) {
            checkSamples(rule);
        }
        checkButtons();
    }

    /**
     * Recomputes all controls from the selection and its sample count. The local editable shadows
     * the field and is true only when the panel is editable and the count is exactly 0. Example:
     * field true and count 3 give local false, so the RuleUI turns read-only, rename, remove and
     * apply are disabled, add stays enabled and the label reads (3 processed samples).
     */
    private void checkButtons() {
        RuleUI ui = getSelectedRuleUI();
        // getSelectedRule calls the RuleUI's update to get its script, so update runs on every
        // button check.
        DtScript dtScript = getSelectedRule();
        boolean enable = dtScript != null;

        // ui cannot be null when enable is true, because a script is only returned for a non-null
        // RuleUI; && stops evaluation otherwise.
        boolean samplesMayExist = enable && (ui.getSampleCount() != 0);
        boolean editable = this.editable && !samplesMayExist;

        if (ui != null) {
            int count = ui.getSampleCount();
            if (count < 0) {
                sampleCountLabel.setText("");
            } else {
                sampleCountLabel.setText("(" + count + " processed samples)");
            }
            ui.setEditable(editable);
        }
        plus.setEnabled(this.editable);
        edit.setEnabled(editable && enable);
        minus.setEnabled(editable && enable);
        ruleSelection.setEnabled(enable);
        apply.setEnabled(editable && enable);
        apply.setToolTipText(!enable ? "" : "Apply " + dtScript.getScriptName() + " to open samples");
    }

    /**
     * Leaves editor mode, writes every rule back to the sample type in combo order, then marks it
     * dirty.
     */
    private void finishEdit() {
        ruleSelection.setEditable(false);
        ruleSelection.setSize(ruleSelection.getPreferredSize());
        isEditing = false;
        updateSampleTypeRules();
        markDirty();
    }

    private void initComponents() {
        apply.addActionListener(
                e -> {
                    DtScript dtScript = getSelectedRule();
                    if (dtScript != null) {
                        RuleUI ui = getSelectedRuleUI();
                        ui.update();
                        dtScript.apply();
                    }
                });
        apply.setEnabled(false);

        ruleEditorPanel = new JPanel();
        ruleEditorPanel.setLayout(new BorderLayout());

        // toolbar buttons
        plus = new JButton(plusIcon);
        minus = new JButton(minusIcon);
        plus.setToolTipText("Add a new decision tree");
        minus.setToolTipText("Remove this decision tree");

        edit = new JButton(editIcon);
        edit.setToolTipText("Rename this decision tree");

        ruleSelection = new JComboBox<>(ruleSelectionComboBoxModel);

        ruleSelection.addItemListener(
                itemEvent -> {
                });

        // comboBoxEdited arrives after the editor commits text, which the model turned into a
        // rename, so the rules are written back before the selection is redisplayed.
        ruleSelection.addActionListener(
                actionEvent -> {
                    if (actionEvent.getActionCommand().equals("comboBoxEdited")) {
                        finishEdit();
                    }
                    selectRule((RuleUI) ruleSelection.getSelectedItem());
                });

        ruleSelection.setToolTipText("Decision Tree");

        plus.addActionListener(
                actionEvent -> {
                    String result = JOptionPane.showInputDialog(this, "Name:", "New Decision Tree", JOptionPane.PLAIN_MESSAGE);
                    if (result == null || result.trim().length() == 0) return;

                    // A new RuleUI made from the name alone; selecting it fires the action
                    // listener, which shows it and, if editable, starts its sample check.
                    RuleUI t = new RuleUI(this, result);
                    ruleSelectionComboBoxModel.addElement(t);
                    ruleSelection.setSelectedItem(t);

                    t.update();
                    markDirty();
                    checkButtons();
                });

        edit.addActionListener(
                actionEvent -> {
                    RuleUI t = getSelectedRuleUI();
                    String name = t.getRuleName();
                    String result =
                            (String)
                                    JOptionPane.showInputDialog(
                                            this,
                                            "New Name:",
                                            "Rename " + name,
                                            JOptionPane.PLAIN_MESSAGE,
                                            null,
                                            null,
                                            name);
                    if (result == null || result.trim().length() == 0) return;

                    t.setRuleName(result);
                    ruleSelection.repaint();
                });

        ruleSelection
                .getEditor()
                .getEditorComponent()
                .addKeyListener(
                        new KeyAdapter() {
                            @Override
                            public void keyPressed(KeyEvent keyEvent) {
                                // Escape outside an edit triggers the remove button, which still
                                // asks for confirmation and does nothing while that button is
                                // disabled; during an edit it just leaves editor mode.
                                if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
                                    if (!isEditing) {
                                        minus.doClick();
                                    } else {
                                        ruleSelection.setEditable(false);
                                    }
                                }
                            }
                        });

        minus.addActionListener(
                actionEvent -> {
                    DtScript t = getSelectedRule();
                    int retval =
                            JOptionPane.showConfirmDialog(
                                    SwingUtilities.getWindowAncestor(this),
                                    t.getScriptName() + " will be removed. Continue?",
                                    "Remove Decision Tree",
                                    JOptionPane.OK_CANCEL_OPTION);
                    if (retval != JOptionPane.OK_OPTION) return;

                    // DefaultComboBoxModel then selects a neighbour, so the action listener shows
                    // that rule instead.
                    ruleSelectionComboBoxModel.removeElement(ruleSelectionComboBoxModel.getSelectedItem());
                    ruleSelection.setEditable(false);
                    markDirty();
                    checkButtons();
                });

        // The first row uses no grid, so the toolbar controls and the label simply flow; the
        // second row grows to hold the editor.
        setLayout(new MigLayout("fill", "", "[nogrid][grow]"));
        add(plus);
        add(minus);
        add(edit);
        add(ruleSelection, "width 200::");
        add(apply);
        add(sampleCountLabel, "wrap");
        add(ruleEditorPanel, "grow");

        // Sets the initial enabled states; with no rule selected yet, only add stays enabled, and
        // only if editable.
        checkButtons();
        updateEditable();
    }

    /**
     * Calls update on every RuleUI in combo order to collect the scripts, and replaces the sample
     * type's rules with that list.
     */
    void updateSampleTypeRules() {
        List<DtScript> dtScripts = new ArrayList<>();

        for (int i = 0; i < ruleSelection.getItemCount(); i++) {
            RuleUI r = ruleSelection.getItemAt(i);
            dtScripts.add(r.update());
        }
        sampleType.setRules(dtScripts);
    }

    private RuleUI getSelectedRuleUI() {
        return (RuleUI) ruleSelection.getSelectedItem();
    }

    /**
     * Null when nothing is selected; otherwise the script returned by update.
     */
    private DtScript getSelectedRule() {
        RuleUI ui = getSelectedRuleUI();
        return ui == null ? null : ui.update();
    }

    /**
     * The editor's committed text reaches setSelectedItem as a String; because super is not called
     * in that case, the selection stays on the same RuleUI object.
     */
    private static class RuleSelectionComboBoxModel extends DefaultComboBoxModel<RuleUI> {
        @Override
        public void setSelectedItem(Object o) {
            // text typed into the editable combo box renames the selected rule
            if (o instanceof String) {
                ((RuleUI) getSelectedItem()).setRuleName(o.toString());
            } else {
                super.setSelectedItem(o);
            }
        }
    }
}
