/*
 * Generic Swing panel that manages an ordered list of report models of type T, each paired with a
 * detail panel of type U. A toolbar adds, removes and renames models, and a combo box chooses
 * which model's detail panel fills the card area. Two structures must stay in step: the combo box
 * model keeps order and selection, and the panels map links each model to its details. Subclasses
 * create, deserialize and render models and react to editability, and changes go through
 * markDirty, which notifies the listeners and re-evaluates the buttons.
 */
package bd.nexus.admin;

import bd.domainentities.core.CNEventClassificationModel;
import bd.nexus.view.cn.preftree.ColumnPreference;
import bd.nexus.view.preferences.track.TrackPreference;
import bd.uiutil.UIResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * T is a key of the panels map, so detail lookups depend on its equals and hashCode.
 */
abstract class ReportPanel<T extends BasicReport, U extends JPanel> extends JPanel {

    // toolbar icons
    public static final ImageIcon editIcon = UIResources.loadIcon("edit.png");
    public static final ImageIcon plusIcon = UIResources.loadIcon("plus.png");
    public static final ImageIcon minusIcon = UIResources.loadIcon("minus.png");

    /**
     * Model for the drop down selector of reports
     */
    private final DefaultComboBoxModel<T> selectionComboBoxModel = new DefaultComboBoxModel<>();
    /**
     * Holds one detail panel per model in the combo box; add, remove, clear and deserialize update
     * both together.
     */
    private final Map<T, U> panels = new HashMap<>();
    private final SampleTypeModel sampleType;
    /**
     * Notified in registration order on every markDirty call.
     */
    private final java.util.List<Listener> listeners = new ArrayList<>();
    /**
     * When false, add, remove and rename are disabled, but the selector still works for browsing.
     */
    private boolean editable = true;
    /**
     * buttons
     */
    private JButton plus;
    private JButton minus;
    private JButton edit;

    ///////////////////////////////
    /// UI components
    private JComboBox<T> reportSelection;
    private JPanel cardPanel;

    ReportPanel(SampleTypeModel sampleType) {
        this.sampleType = sampleType;
        initComponents();
    }

    private void initComponents() {
        Color bg = getBackground();
        cardPanel = new JPanel();
        cardPanel.setBackground(bg);
        cardPanel.setLayout(new BorderLayout());
        // toolbar panel
        JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        topPanel.setBackground(bg);

        // toolbar buttons
        plus = new JButton(plusIcon);
        minus = new JButton(minusIcon);
        edit = new JButton(editIcon);

        // set button tool tips
        plus.setToolTipText("Add a new report");
        minus.setToolTipText("Remove this report");
        edit.setToolTipText("Rename this report");

        // setup reportSelection
        reportSelection = new JComboBox<>(selectionComboBoxModel);

        // Fires on every selection change, including ones made in code by addModelToPanel,
        // deserialize and removals, and is what swaps the detail panel.
        reportSelection.addActionListener(this::comboBoxAction);

        ListCellRenderer<? super T> origRenderer = reportSelection.getRenderer();
        // Wraps the look-and-feel renderer so the list's tooltip follows the highlighted entry.
        reportSelection.setRenderer(new TooltipRenderer<>(origRenderer));


        plus.addActionListener(this::addAction);
        minus.addActionListener(this::minusAction);
        edit.addActionListener(this::editAction);
        topPanel.add(plus);
        topPanel.add(minus);
        topPanel.add(edit);
        topPanel.add(reportSelection); // this is the drop down list of reports

        // layout everything
        setLayout(new MigLayout("fill"));
        add(topPanel, "align left, wrap");
        add(cardPanel, "grow, span, push");
        setBackground(bg);
    }

    private void fireListeners() {
        for (Listener l : listeners) {
            l.reportOptionsChanged();
        }
    }

    /**
     * Replaces all models with ones built from the key/value map, in the map's iteration order,
     * then tries to keep the previous selection by position. Example: if entry 3 was selected and
     * the new map has two entries, index 3 is out of range and entry 0 is selected instead; an
     * empty map leaves nothing selected.
     */
    void deserialize(Map<String, String> result) {
        int selection = reportSelection.getSelectedIndex();
        selectionComboBoxModel.removeAllElements();
        panels.clear();
        for (String k : result.keySet()) {
            T model = deserializeModel(k, result.get(k));
            // The details must be in the map before addElement, because adding to an empty
            // DefaultComboBoxModel selects that element, and the resulting action event calls
            // selectReport, which looks the details up.
            panels.put(model, createDetails(model));
            selectionComboBoxModel.addElement(model);
        }

        if (selection >= 0 && selection < selectionComboBoxModel.getSize()) {
            setSelectedIndex(selection);
        } else if (selectionComboBoxModel.getSize() > 0) {
            setSelectedIndex(0);
        }
        checkButtons();
    }

    void setEditable(boolean value) {
        editable = value;
        updateContent(editable);
        checkButtons();
    }

    void markDirty() {
        fireListeners();
        checkButtons();
    }

    /**
     * The combo box takes its width from how defaultVal renders instead of measuring every entry.
     */
    void setComboBoxSize(T defaultVal) {
        reportSelection.setPrototypeDisplayValue(defaultVal);
    }

    void checkButtons() {
        // The selector is enabled whenever reports exist, even when not editable; remove and
        // rename also need a report, while add only needs editability.
        boolean enable = reportSelection.getModel().getSize() > 0;
        edit.setEnabled(editable && enable);
        minus.setEnabled(editable && enable);
        plus.setEnabled(editable);
        reportSelection.setEnabled(enable);
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    ///////////////////////////////////////////////////////////////////////////
    //                  Nexus interface
    ///////////////////////////////////////////////////////////////////////////

    String[] getSampleTypeFactors() {
        return sampleType.getFactorNames();
    }

    CNEventClassificationModel[] getSampleTypeClassifications() {
        return sampleType.getEventClassifications();
    }

    List<ColumnPreference> getSampleTypeColumnLayoutPrefs() {
        return sampleType.prefs.getColumnLayout();
    }

    List<ColumnPreference> getSampleTypeColumnPrefs() {
        return sampleType.prefs.getColumnPreferences();
    }

    List<TrackPreference> getSampleTypeTrackPrefs() {
        return sampleType.prefs.getAllTrackPreferences();
    }

    ///////////////////////////////////////////////////////////////////////////
    //                          Data Management
    ///////////////////////////////////////////////////////////////////////////

    Collection<U> getAllDetails() {
        // A live view of the map in hash order, not combo box order; getAllReports gives the
        // ordered list.
        return panels.values();
    }

    U getDetails(T k) {
        return panels.get(k);
    }

    /**
     * A fresh copy in combo box order, so callers can iterate while the panel changes.
     */
    Collection<T> getAllReports() {
        List<T> result = new ArrayList<>(selectionComboBoxModel.getSize());

        for (int i = 0; i < selectionComboBoxModel.getSize(); i++) {
            result.add(selectionComboBoxModel.getElementAt(i));
        }
        return result;
    }

    Set<Map.Entry<T, U>> getPanelEntrySet() {
        return panels.entrySet();
    }

    private T getSelectedItem() {
        return (T) reportSelection.getSelectedItem();
    }


    private void addAction(ActionEvent actionEvent) {
        Optional<T> model = createNewModel();
        // An empty Optional adds nothing and fires no listeners.
        model.ifPresent(this::addModelToPanel);
    }


    void addModelToPanel(T model) {
        // Same ordering need as in deserialize: setSelectedItem triggers selectReport, which needs
        // the details already stored.
        panels.put(model, createDetails(model));
        selectionComboBoxModel.addElement(model);
        selectionComboBoxModel.setSelectedItem(model);
        markDirty();
        reportSelection.requestFocus();
    }

    void clear() {
        panels.clear();
        selectionComboBoxModel.removeAllElements();
        markDirty();
    }

    /**
     * Only reachable with a selection, since checkButtons disables this button when the list is
     * empty.
     */
    private void minusAction(ActionEvent actionEvent) {
        T reportModel = getSelectedItem();
        int retval = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this),
                reportModel.getName() + " will be removed. Continue?",
                "Remove Template",
                JOptionPane.OK_CANCEL_OPTION);
        if (retval != JOptionPane.OK_OPTION) {
            return;
        }
        // Removing the selected element makes DefaultComboBoxModel select a neighbour, whose
        // details are shown before this model's panel leaves the map.
        selectionComboBoxModel.removeElement(getSelectedItem());
        panels.remove(reportModel);
        markDirty();
    }

    private void editAction(ActionEvent actionEvent) {
        T reportModel = getSelectedItem();
        String result = (String) JOptionPane.showInputDialog(this,
                "New Name:", "Rename " + reportModel.getName(), JOptionPane.PLAIN_MESSAGE, null, null,
                reportModel.getName());
        // Cancel returns null, and an unchanged name is ignored so no dirty event fires; a name
        // another report already uses shows an error and keeps the old name.
        if (result == null || result.equals(reportModel.getName())) {
            return;
        } else if (reportNameAlreadyExists(result)) {
            displayInvalidNameDialog(result);
        } else {
            reportModel.setName(result);
            markDirty();
            reportSelection.repaint();
        }
    }

    /**
     * Exact, case-sensitive comparison against every report in the list, the selected one
     * included.
     */
    boolean reportNameAlreadyExists(String name) {
        boolean reportNameExists = false;
        for (T report : getAllReports()) {
            if (report.getName().equals(name)) {
                reportNameExists = true;
                break;
            }
        }
        return reportNameExists;
    }


    void displayInvalidNameDialog(String name) {
        JOptionPane.showMessageDialog(this, "A report with the name '" + name + "' already exists.");
    }

    /**
     * A null report, as after removing the last entry, leaves the card area empty; revalidate and
     * repaint make Swing lay out and draw the swapped content.
     */
    private void selectReport(T report) {
        cardPanel.removeAll();
        if (report != null) {
            cardPanel.add(getDetails(report), BorderLayout.CENTER);
            reportSelection.setToolTipText(report.getName());
        }
        cardPanel.revalidate();
        cardPanel.repaint();
    }

    private void finishEditing() {
        reportSelection.setEditable(false);
        reportSelection.setSize(reportSelection.getPreferredSize());
    }

    private void comboBoxAction(ActionEvent actionEvent) {
        // comboBoxEdited is the command JComboBox sends when its editor commits text; only then is
        // editing closed and the panel marked dirty.
        if (actionEvent.getActionCommand().equals("comboBoxEdited")) {
            finishSelectionChange();
        }

        selectReport(getSelectedItem());
    }

    private void finishSelectionChange() {
        finishEditing();
        markDirty();
    }

    private void setSelectedIndex(int index) {
        reportSelection.setSelectedIndex(index);
    }

    boolean isOgmSampleType() {
        return sampleType.isOgmType();
    }

    boolean isNgsSampleType() {
        return sampleType.isNGSSampleClass();
    }

    /////////////////////////////////////////////////////////////////
    //                  Abstract methods
    /////////////////////////////////////////////////////////////////
    abstract Optional<T> createNewModel();
    abstract U createDetails(T model);
    abstract T deserializeModel(String key, String serializedModel);
    /**
     * createNewModel may return empty to add nothing, deserializeModel builds a model from one map
     * entry, and updateContent receives the new editable flag before the buttons are rechecked.
     */
    abstract void updateContent(boolean editable);

    public interface Listener {
        void reportOptionsChanged();
    }

    /**
     * Decorates another renderer: whenever it draws the selected row it sets the whole list's
     * tooltip to that value's text, then delegates the drawing unchanged.
     */
    private static class TooltipRenderer<E> implements ListCellRenderer<E> {
        private final ListCellRenderer<E> origRenderer;

        @Override
        public Component getListCellRendererComponent(JList<? extends E> list, E value, int index, boolean isSelected, boolean cellHasFocus) {
            if (isSelected) {
                list.setToolTipText(value.toString());
            }
            return origRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }

        public TooltipRenderer(ListCellRenderer<E> origRenderer) {
            this.origRenderer = origRenderer;
        }
    }
}
