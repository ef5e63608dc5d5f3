/*
 * Edits the usage warning setting: a mode chosen from a combo box plus a percentage or count
 * threshold, shown in whichever text field suits the mode. setUsagePref loads values from the
 * server data, and Save Changes writes the current choice back through the config API in a
 * background worker. Every edit to either field or to the combo enables the save button, and
 * loading or saving disables it again. The text fields filter input so that only digits, within
 * set bounds, reach the stored text.
 */
package bd.nexus.admin;

import bd.domainentities.core.ProcessingUsageConfig;
import bd.uiutil.BdProgresslessWorker;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

/**
 * View which provides the ability to set the options around usage threshold warning settings
 */

class ProcessingUsagePanelPref extends JPanel {


    /**
     * The same config object the parent panel reads from; saves are written through it.
     */
    private final ProcessingUsageConfig usageConfigApi;
    private final JLabel percentLabel = new JLabel("%");
    private final JButton saveChangesButton = new JButton("Save Changes");

    private final JTextField percentageWarningTf;
    private final JTextField countBasedWarningTf;
    private final JComboBox<ProcessingUsagePref.WarningOptionMode> warningOptions;
    /**
     * Null until setUsagePref first runs, so the load helpers that read it must only be called
     * after that.
     */
    private ProcessingUsagePref usagePref;

    /**
     * The fields must exist before initComponents places them, and the save button is disabled
     * last so that nothing during setup leaves it enabled.
     */
    ProcessingUsagePanelPref(ProcessingUsageConfig usageConfigApi) {
        this.usageConfigApi = usageConfigApi;
        setLayout(new MigLayout());
        percentageWarningTf = initPercentageWarningTf();
        countBasedWarningTf = initCountBasedTf();
        warningOptions = initWarningOptions();
        initComponents();
        addListenerForSaveButton();
        saveChangesButton.setEnabled(false);
    }

    /**
     * Loading sets the combo and field text, which fires the dirty listeners, so the flag is
     * cleared only after both loads finish.
     */
    void setUsagePref(ProcessingUsagePanel.UsageApiInfo usagePrefFromServer) {
        usagePref = ProcessingUsagePref.interpretPrefs(usagePrefFromServer.getWarningOption(),
                usagePrefFromServer.getUsageThreshold());
        loadWarningOptionModeFromPref(warningOptions);
        loadInitialUsageThresholdFromPref();
        setIsDirty(false);
    }

    private JTextField initPercentageWarningTf() {
        JTextField percentageWarningTf = new JTextField();
        percentageWarningTf.setDocument(new PlainDocument() {

            // Any deletion, including the clear done by setText, counts as an edit and enables
            // saving.
            public void remove(int offs, int len) throws BadLocationException {
                super.remove(offs, len);
                setIsDirty(true);
            }

            public void insertString(int offset, String str, AttributeSet attr)
                    throws BadLocationException {

                if (str == null) {
                    return;
                }
                // Non-digit input is dropped silently, so pasted text with any non-digit character
                // is rejected whole.
                if (!str.matches("\\d*")) {
                    return;
                }
                // The candidate value is the current text with the new digits appended at the end,
                // whatever the caret position; with "5" present, typing "0" gives 50 and is
                // accepted, while "5" then "00" gives 500 and is rejected.
                int newValue = Integer.parseInt(getText(0, getLength()) + str);
                if (newValue < 0 || newValue > 100) {
                    return;
                }
                super.insertString(offset, str, attr);
                setIsDirty(true);
            }
        });
        percentageWarningTf.setPreferredSize(new Dimension(30, 20));
        percentageWarningTf.setVisible(false);
        return percentageWarningTf;
    }

    private JTextField initCountBasedTf() {
        JTextField countBasedWarningTf = new JTextField();
        countBasedWarningTf.setDocument(new PlainDocument() {

            public void remove(int offs, int len) throws BadLocationException {
                super.remove(offs, len);
                setIsDirty(true);
            }

            public void insertString(int offset, String str, AttributeSet attr)
                    throws BadLocationException {

                if (str == null) {
                    return;
                }
                if (!str.matches("\\d*")) {
                    return;
                }
                String currentText = getText(0, getLength());
                // Capping at nine digits keeps the largest value, 999999999, within int range for
                // parseInt here and at save time.
                if (currentText.length() == 9) {
                    return;
                }
                int newValue = Integer.parseInt(getText(0, getLength()) + str);
                if (newValue < 0) {
                    return;
                }
                super.insertString(offset, str, attr);
                setIsDirty(true);
            }
        });
        countBasedWarningTf.setPreferredSize(new Dimension(70, 20));
        countBasedWarningTf.setVisible(false);
        return countBasedWarningTf;
    }

    /**
     * The listener is added after the model is filled, so adding the first element, which becomes
     * the selection, does not mark the panel dirty.
     */
    private JComboBox<ProcessingUsagePref.WarningOptionMode> initWarningOptions() {
        JComboBox<ProcessingUsagePref.WarningOptionMode> warningOptions = new JComboBox<ProcessingUsagePref.WarningOptionMode>();
        DefaultComboBoxModel<ProcessingUsagePref.WarningOptionMode> warningOptionsModel = new DefaultComboBoxModel<ProcessingUsagePref.WarningOptionMode>();
        warningOptionsModel.addElement(ProcessingUsagePref.WarningOptionMode.PERCENTAGE);
        warningOptionsModel.addElement(ProcessingUsagePref.WarningOptionMode.COUNT_BASED);
        warningOptionsModel.addElement(ProcessingUsagePref.WarningOptionMode.NO_WARNING);
        warningOptions.setModel(warningOptionsModel);
        // Every selection change, including one made by code during loading, marks the panel dirty
        // and swaps which threshold field is shown.
        warningOptions.addActionListener(e -> {
            setIsDirty(true);
            updateContentVisibility((ProcessingUsagePref.WarningOptionMode) warningOptions.getSelectedItem());
        });
        return warningOptions;
    }

    private void loadWarningOptionModeFromPref(JComboBox<ProcessingUsagePref.WarningOptionMode> warningOptions) {
        ProcessingUsagePref.WarningOptionMode warningOptionModeFromPref = usagePref.getWarningOptionMode();
        ProcessingUsagePref.WarningOptionMode selectedOption = (ProcessingUsagePref.WarningOptionMode) warningOptions.getSelectedItem();
        // Selecting a different item fires the listener, which updates visibility; when the item
        // is already selected no event fires, so visibility is updated directly instead.
        if (warningOptionModeFromPref != selectedOption) {
            warningOptions.setSelectedItem(warningOptionModeFromPref);
        } else {
            updateContentVisibility(selectedOption);
        }

    }


    /**
     * NO_WARNING hides both fields, PERCENTAGE shows the percent field with its "%" label, and any
     * other mode shows the count field.
     */
    private void updateContentVisibility(ProcessingUsagePref.WarningOptionMode warningOptionMode) {
        if (warningOptionMode == ProcessingUsagePref.WarningOptionMode.NO_WARNING) {
            percentageWarningTf.setVisible(false);
            percentLabel.setVisible(false);
            countBasedWarningTf.setVisible(false);
        } else if (warningOptionMode == ProcessingUsagePref.WarningOptionMode.PERCENTAGE) {
            percentageWarningTf.setVisible(true);
            percentLabel.setVisible(true);
            countBasedWarningTf.setVisible(false);
        } else {
            percentageWarningTf.setVisible(false);
            percentLabel.setVisible(false);
            countBasedWarningTf.setVisible(true);
        }
        // Revalidation is needed because showing or hiding children changes the layout.
        revalidate();
        repaint();
    }

    private void initComponents() {

        JLabel licenseWarningThresholdLabel = new JLabel(
                "License Usage Warning Threshold (applies on a per-sample class basis)");

        add(Box.createHorizontalStrut(10));
        add(licenseWarningThresholdLabel);
        add(warningOptions);

        JPanel textFieldGroup = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        textFieldGroup.add(percentageWarningTf, "hidemode 1");
        textFieldGroup.add(countBasedWarningTf, "hidemode 1");
        add(textFieldGroup);

        // With hidemode 1 the hidden label takes no space in this panel's MigLayout.
        add(percentLabel, "hidemode 1");
        percentLabel.setVisible(false);
        add(saveChangesButton);
    }

    /**
     * The active mode's field gets the stored threshold and the other field gets its default, so
     * switching modes afterwards still shows a sensible starting value.
     */
    private void loadInitialUsageThresholdFromPref() {
        int usageThreshold = usagePref.getUsageThreshold();
        String usageThresholdString = String.valueOf(usageThreshold);
        if (usagePref.getWarningOptionMode() == ProcessingUsagePref.WarningOptionMode.PERCENTAGE) {
            percentageWarningTf.setText(usageThresholdString);
            countBasedWarningTf.setText(String.valueOf(ProcessingUsagePref.DEFAULT_USAGE_THRESHOLD_COUNT));
        } else if (usagePref.getWarningOptionMode() == ProcessingUsagePref.WarningOptionMode.COUNT_BASED) {
            countBasedWarningTf.setText(usageThresholdString);
            percentageWarningTf.setText(String.valueOf(ProcessingUsagePref.DEFAULT_USAGE_THRESHOLD_PERCENTAGE));
        } else {
            percentageWarningTf.setText(String.valueOf(ProcessingUsagePref.DEFAULT_USAGE_THRESHOLD_PERCENTAGE));
            countBasedWarningTf.setText(String.valueOf(ProcessingUsagePref.DEFAULT_USAGE_THRESHOLD_COUNT));
        }
    }

    /**
     * Immutable result of the save worker's build step: the mode key to store and the threshold,
     * where -1 means none.
     */
    private final static class WarningAndThreshold {
        private final String warningOption;
        private final int usageThreshold;

        public WarningAndThreshold(String warningOption, int usageThreshold) {
            this.warningOption = warningOption;
            this.usageThreshold = usageThreshold;
        }

        public String getWarningOption() {
            return warningOption;
        }

        public int getUsageThreshold() {
            return usageThreshold;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof WarningAndThreshold)) return false;
            final WarningAndThreshold other = (WarningAndThreshold) o;
            if (getUsageThreshold() != other.getUsageThreshold()) return false;
            final Object this$warningOption = getWarningOption();
            final Object other$warningOption = other.getWarningOption();
            if (this$warningOption == null ? other$warningOption != null : !this$warningOption.equals(other$warningOption))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + getUsageThreshold();
            final Object $warningOption = getWarningOption();
            result = result * PRIME + ($warningOption == null ? 43 : $warningOption.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "ProcessingUsagePanelPref.WarningAndThreshold(warningOption=" + getWarningOption() + ", usageThreshold=" + getUsageThreshold() + ")";
        }
    }

    private void addListenerForSaveButton() {
        // Each click starts a separate worker; build reads the current combo and text values and
        // use writes them through the config API.
        saveChangesButton.addActionListener(e -> {
            new BdProgresslessWorker<WarningAndThreshold>() {

                @Override
                protected WarningAndThreshold build() {
                    ProcessingUsagePref.WarningOptionMode selectedOption = (ProcessingUsagePref.WarningOptionMode) warningOptions.getSelectedItem();
                    assert selectedOption != null;
                    // An empty or unparseable field yields -1 here, so it is saved as having no
                    // threshold while keeping the chosen mode.
                    int thresholdValue = extractThresholdValue(selectedOption);
                    return new WarningAndThreshold(selectedOption.key, thresholdValue);
                }

                @Override
                protected void use(WarningAndThreshold warningAndThreshold) {
                    // -1 chooses the call that stores only the mode; any other value stores mode
                    // and threshold together.
                    if (warningAndThreshold.usageThreshold == -1) {
                        usageConfigApi.setUsageWarningNoThreshold(warningAndThreshold.warningOption);
                    } else {
                        usageConfigApi.setUsageWarningAndThresholdSetting(
                                warningAndThreshold.warningOption, warningAndThreshold.usageThreshold);
                    }
                    // Saving clears the dirty state only after the config call returns without
                    // throwing.
                    setIsDirty(false);
                }
            }.start();
        });
    }

    /**
     * Reads only the field that belongs to the chosen mode; NO_WARNING and any text that fails to
     * parse both give -1.
     */
    private int extractThresholdValue(ProcessingUsagePref.WarningOptionMode selectedOption) {
        int thresholdValue;
        try {
            switch (selectedOption) {
                case PERCENTAGE:
                    thresholdValue = Integer.parseInt(percentageWarningTf.getText());
                    return thresholdValue;
                case COUNT_BASED:
                    thresholdValue = Integer.parseInt(countBasedWarningTf.getText());
                    return thresholdValue;
                default:
                    // no warning
                    return -1;
            }
        } catch (NumberFormatException nfe) {
            // text that cannot be parsed is treated as having no threshold
            return -1;
        }
    }

    /**
     * The save button's enabled state is the only record of unsaved edits.
     */
    private void setIsDirty(boolean isDirty) {
        saveChangesButton.setEnabled(isDirty);
    }

}
