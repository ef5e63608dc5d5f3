/*
 * Builds the settings panel for the in-silico predictor filter. The panel holds a grid with one
 * row per predictor name, each row having a radio button per PredictorFilter option and a
 * minimum-interest-level combo box, plus a field for the minimum predictor count. makeContent
 * reads the three preference values from the preference tree by name and must run first, because
 * every listener edits those objects in place and then calls applySettingsChange. Changing a
 * predictor's option recomputes the valid count range and clamps the stored count into it, so the
 * count always stays between the required and the total predictor numbers.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.NamedProperty;
import bd.nexus.transcripts.SeqVarInterestLevels;
import bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarPredictorFilter;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.InSilicoInterestLevelPrefValue;
import bd.nexus.view.preferences.InSilicoPredictorPrefValue;
import bd.nexus.view.preferences.LongFilterValue;
import bd.nexus.view.preferences.PropertyListPreferenceValue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import legacy.bd.ui.IntModel;
import legacy.bd.ui.IntTextField;
import legacy.bd.util.Pair;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.combobox.ListComboBoxModel;

public class SeqVarPredictorFilterContentCreator extends FilterSettingsContentCreator<SeqVarPredictorFilter> {

    private InSilicoPredictorPrefValue filterCriteriaPrefValue;
    private InSilicoInterestLevelPrefValue interestLevelPrefValue;
    private LongFilterValue minimumCountPrefValue;
    private IntTextField minimumCountField;

    SeqVarPredictorFilterContentCreator(PrefTree prefTree, SeqVarPredictorFilter node, NodeBypassController bypassController) {
        super(prefTree, node.getName(), node, bypassController);
    }

    @Override
    public Container makeContent() {

        filterCriteriaPrefValue = (InSilicoPredictorPrefValue) getListPref("SEQVAR_TRANSCRIPT_PREDICTOR_FILTERS");
        interestLevelPrefValue = (InSilicoInterestLevelPrefValue) getListPref("SEQVAR_TRANCRIPT_PREDICTOR_INTEREST_LEVELS");
        minimumCountPrefValue = getCountPref();

        final JPanel content = new JPanel();
        content.setLayout(new BorderLayout());
        final JPanel selectionPanel = new JPanel();
        // "wrap 5" keeps header and rows aligned only while a row holds five cells: the name
        // label, one radio per PredictorFilter value and the combo box.
        selectionPanel.setLayout(new MigLayout("wrap 5", "[]10[center]20[center]20[center]40[]"));
        selectionPanel.add(headerLabel("Predictor", SwingConstants.CENTER));
        for(SeqVarPredictorFilter.PredictorFilter filterPref : SeqVarPredictorFilter.PredictorFilter.values()) {
            selectionPanel.add(headerLabel(filterPref.getName(), filterPref.getDescription(), SwingConstants.LEFT));
        }
        selectionPanel.add(headerLabel("Minimum Interest Level", SwingConstants.LEFT));
        addSelectionContent(selectionPanel);

        final JPanel countPanel = new JPanel();
        countPanel.setLayout(new FlowLayout());
        addCountContent(countPanel);

        content.add(selectionPanel, BorderLayout.NORTH);
        // The count panel is placed at the line-start edge of the content, under the grid.
        content.add(countPanel, BorderLayout.BEFORE_LINE_BEGINS);

        return content;
    }

    private JLabel headerLabel(final String name, final int alignment) {
        return headerLabel(name, null, alignment);
    }

    private JLabel headerLabel(final String name, final String desc, final int alignment) {
        final JLabel label  = new JLabel();
        label.setText(name);
        if (desc != null) {
            label.setToolTipText(desc);
        }
        label.setHorizontalTextPosition(alignment);
        label.setFont(label.getFont().deriveFont(Font.BOLD));

        return label;
    }

    /**
     * One row per entry in the stored predictor map, with the stored option as that row's initial
     * selection.
     */
    private void addSelectionContent(Container content) {
        for(Map.Entry<String, SeqVarPredictorFilter.PredictorFilter> entry : filterCriteriaPrefValue.getFilterPrefs().entrySet()) {
            String name = entry.getKey();
            SeqVarPredictorFilter.PredictorFilter action = entry.getValue();
            addRow(content, name, action);
        }
    }

    private void addRow(Container content, final String name, final SeqVarPredictorFilter.PredictorFilter selection) {
        // A new group per row makes the radios of one predictor mutually exclusive without
        // affecting other rows.
        final ButtonGroup group = new ButtonGroup();

        content.add(new JLabel(SeqVarInterestLevels.getDisplayName(name)));
        for(final SeqVarPredictorFilter.PredictorFilter filterPref : SeqVarPredictorFilter.PredictorFilter.values()) {
            JRadioButton radioButton = new JRadioButton();
            radioButton.setEnabled(editable);
            group.add(radioButton);
            radioButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // setFilterPref may also clamp the minimum count, so the settings are applied
                    // only after both changes are made.
                    setFilterPref(name, filterPref);
                    applySettingsChange();
                }
            });
            // Preselects the radio whose option equals the stored one; the listener is already
            // attached, but setSelected does not fire action events.
            radioButton.setSelected(filterPref == selection);
            content.add(radioButton);
        }

        final JComboBox<String> interestLevelComboBox = new JComboBox<>();
        // The choices offered depend on the predictor, taken from the levels table under the row's
        // raw name.
        interestLevelComboBox.setModel(new ListComboBoxModel<>(SeqVarInterestLevels.IN_SILICO_INTEREST_LEVELS.get(name)));
        // The saved level is selected and coloured before the action listener is added below, so
        // this initial selection does not write the preference or apply settings; without a
        // matching name the combo keeps its default selection and colour.
        for(NamedProperty<String> property : interestLevelPrefValue.getValue()) {
            if(property.getName().equals(name)) {
                interestLevelComboBox.setSelectedItem(property.get());
                interestLevelComboBox.setForeground(SeqVarPopupCellRenderer.colorOf(SeqVarInterestLevels.calcInterestLevelOfInSilico(property.get())));
            }
        }
        interestLevelComboBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                String interestLevel = interestLevelComboBox.getSelectedItem().toString();
                // Recolours the closed combo to the level of the new choice, then stores it under
                // the row's predictor name.
                interestLevelComboBox.setForeground(SeqVarPopupCellRenderer.colorOf(SeqVarInterestLevels.calcInterestLevelOfInSilico(interestLevel)));

                interestLevelPrefValue.setInterestPref(name, interestLevel);
                applySettingsChange();
            }
        });
        interestLevelComboBox.setRenderer(new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

                // The colour must be computed from the raw value before it is replaced by its
                // display name, since the level lookup expects the raw value.
                Color textColor = SeqVarPopupCellRenderer.colorOf(SeqVarInterestLevels.calcInterestLevelOfInSilico((String) value));
                value = SeqVarInterestLevels.predictionOrConsequenceName((String) value,false);

                Component renderer = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                renderer.setForeground(textColor);

                return renderer;
            }
        });
        interestLevelComboBox.setMinimumSize(new Dimension(160, 20));
        content.add( interestLevelComboBox );
    }

    private void addCountContent(Container content) {
        minimumCountField = new IntTextField();
        // The count preference is kept in a long, but the field parses its text as an int.
        minimumCountField.setModel(new IntModel(0));
        minimumCountField.setPreferredSize(new Dimension(30,20));
        minimumCountField.setText(minimumCountPrefValue.getValue().toString());
        minimumCountField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Text that is not an int restores the stored count. Otherwise, with a valid
                    // range of (2, 4): 1 or 5 shows a dialog and restores the stored value, a
                    // value equal to the stored count does nothing, and 3 when 4 is stored saves 3
                    // and applies.
                    int newCount = Integer.parseInt(minimumCountField.getText());
                    Pair<Integer, Integer> validRange = filterCriteriaPrefValue.getValidRange();
                    if(newCount < validRange.first) {
                        showInvalidCountDialog("The minimum count cannot be less than the number of required predictors.");
                        minimumCountField.setText(Long.toString(minimumCountPrefValue.getValue()));
                    } else if (newCount > validRange.second) {
                        showInvalidCountDialog("The minimum count cannot be greater than the number of required and optional predictors.");
                        minimumCountField.setText(Long.toString(minimumCountPrefValue.getValue()));
                    } else if(newCount != minimumCountPrefValue.getValue()) {
                        setCountPref(newCount);
                        applySettingsChange();
                    }
                } catch (NumberFormatException exception) {
                    minimumCountField.setText(Long.toString(minimumCountPrefValue.getValue()));
                }
            }
        });
        content.add(new JLabel(" Filter variant if at least "));
        content.add(minimumCountField);
        content.add(new JLabel(" predictor(s) are at or below minimum interest level."));
    }

    private LongFilterValue getCountPref() {
        // Looks up the count preference by its fixed name; a missing name returns null, which
        // makeContent then uses without a check.
        Map<String, EventFilterPreference> allPrefMap = prefTree.getEventFilterPreferencesByName();
        return (LongFilterValue) allPrefMap.get("SEQVAR_TRANCRIPT_PREDICTOR_MINIMUM_COUNT");
    }

    private PropertyListPreferenceValue<String> getListPref(String prefId) {
        Map<String, EventFilterPreference> allPrefMap = prefTree.getEventFilterPreferencesByName();
        // Unchecked cast; the caller casts again to the concrete predictor or interest-level type.
        return (PropertyListPreferenceValue<String>) allPrefMap.get(prefId);
    }

    /**
     * Stores the new option, then pulls the count back into the range that option produces. For
     * example, if the range becomes (3, 5) while 2 is stored, both the field and the preference
     * become 3. Applying the settings is left to the caller.
     */
    private void setFilterPref(String name, SeqVarPredictorFilter.PredictorFilter filterPref) {
        filterCriteriaPrefValue.setFilterPref(name, filterPref);

        Pair<Integer, Integer> validRange = filterCriteriaPrefValue.getValidRange();
        if(minimumCountPrefValue.getValue() < validRange.first) {
            minimumCountField.setText(Integer.toString(validRange.first));
            setCountPref(validRange.first);
        } else if (minimumCountPrefValue.getValue() > validRange.second) {
            minimumCountField.setText(Integer.toString(validRange.second));
            setCountPref(validRange.second);
        }
    }

    private void setCountPref(long newCount) {
        minimumCountPrefValue.setValue(newCount);
    }

    private void showInvalidCountDialog(String message) {
        // Parents the dialog to the window that holds the count field, so the message appears over
        // the settings panel.
        JOptionPane.showMessageDialog(minimumCountField.getTopLevelAncestor(), message);
    }

}
