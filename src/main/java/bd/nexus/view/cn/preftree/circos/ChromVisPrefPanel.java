/*
 * Lets the user choose how chromosomes are shown in the circos plot. A combo box picks the display
 * mode, and in custom-range mode a text field and status label take and validate a chromosome
 * range. Edits go from the widgets into CircosRootPrefs as a new CircosChromVisPref, followed by a
 * preferences-changed event. That event comes back through the registered listener to
 * syncUiToPrefTreeValues, which copies the stored value into the widgets. Each write path first
 * compares with the stored value, so the round trip ends instead of firing again.
 */
package bd.nexus.view.cn.preftree.circos;

import bd.nexus.view.cn.preftree.circos.CircosChromVisPref.VisMode;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import legacy.bd.cgh.model.ChromosomeInfo;

import net.miginfocom.swing.MigLayout;

/**
 * Shown in the Preferences / Display Preferences / "Circos Plot" tab. Handles how the chromosomes are visualized
 * in the plot (overall region).
 */
class ChromVisPrefPanel extends JPanel {

    private static final String CUSTOM_RANGE_EXAMPLE = "e.g. 1-5, 8, 12-21, x, y";

    private final JComboBox<CircosChromVisPref.VisMode> visModeComboBox = new JComboBox<>();
    private final DefaultComboBoxModel<CircosChromVisPref.VisMode> visModeComboBoxModel = new DefaultComboBoxModel<>();
    private final JTextField customRangeTextField = new JTextField();
    private final JLabel statusMessage = new JLabel();

    private final CircosRootPrefs circosRootPrefs;
    private final ChromVisPrefCheck chromVisPrefCheck;
    /**
     * Decides whether the symbolic all-chromosomes range is shown as 1-x or 1-y.
     */
    private final boolean isFemaleSample;

    ChromVisPrefPanel(CircosRootPrefs circosRootPrefs, ChromosomeInfo[] chromosomes,
                      boolean isSvSampleType, boolean isFemaleSample)
    {
        this.circosRootPrefs = circosRootPrefs;
        this.chromVisPrefCheck = new ChromVisPrefCheck(chromosomes);
        this.isFemaleSample = isFemaleSample;
        initComponents(isSvSampleType);
    }

    private void initComponents(boolean isSvSampleType) {
        // hidemode 2 gives hidden components zero size and no gaps, so the range field and status
        // label take no space outside custom-range mode; the second column is 180 pixels wide and
        // filled.
        setLayout(new MigLayout("hidemode 2, insets 0", "[][180, fill]", "[]"));

        JLabel visModeLabel = new JLabel("Chromosome display");

        setupVisModeComboBox(isSvSampleType);
        setupCustomRangeTextField();
        addComponentsToLayout(visModeLabel);

        // Registering the listener means preference changes made elsewhere also refresh these
        // widgets; the direct call fills them with the current value right away.
        circosRootPrefs.addCircosPreferencesListener(this::syncUiToPrefTreeValues);
        syncUiToPrefTreeValues();
    }

    private void setupVisModeComboBox(boolean isSvSampleType) {
        List<CircosChromVisPref.VisMode> visModes = CircosChromVisPref.VisMode.visModesForSampleType(isSvSampleType);
        visModes.forEach(visModeComboBoxModel::addElement);
        visModeComboBox.setModel(visModeComboBoxModel);
        // This listener also fires when syncUiToPrefTreeValues selects an item in code;
        // setPrefVisModeFromUi then finds the mode unchanged and does nothing.
        visModeComboBox.addActionListener(e -> setPrefVisModeFromUi());
    }

    private void setupCustomRangeTextField() {
        FocusListener setPrefOrRevertOnFocusLost = new FocusLostListener(this::setPrefCustomRangeFromUiOrRevertIfInvalid);
        DocContentListener updateValidityOnChange = new DocContentListener(this::updateCustomRangeValidityIndicators);
        customRangeTextField.setToolTipText("Valid input: " + CUSTOM_RANGE_EXAMPLE);
        // Enter commits only a valid range and leaves invalid text in place for correction, while
        // losing focus commits or reverts. The document listener refreshes the colour and message
        // after every edit.
        customRangeTextField.addActionListener(e -> setPrefCustomRangeFromUiIfValid());
        customRangeTextField.addFocusListener(setPrefOrRevertOnFocusLost);
        customRangeTextField.getDocument().addDocumentListener(updateValidityOnChange);
    }

    private void addComponentsToLayout(JLabel visModeLabel) {
        add(visModeLabel);
        add(visModeComboBox, "wrap");
        // "cell 1 1" and "cell 1 2" place the text field and the status message in the second
        // column, below the combo box.
        add(customRangeTextField, "cell 1 1, wrap");
        add(statusMessage, "cell 1 2");
    }

    private void setPrefVisModeFromUi() {
        VisMode comboBoxVisMode = (VisMode) visModeComboBox.getSelectedItem();
        CircosChromVisPref currentPref = getCurrentChromVisPref();
        // The selected item is null when nothing is selected. The equality check stops a selection
        // made during a sync from writing the same mode back.
        if (comboBoxVisMode != null && comboBoxVisMode != currentPref.getVisMode()) {
            setChromVisPrefAndFirePrefChange(comboBoxVisMode, currentPref.getCustomRangeText());
        }
    }

    /**
     * Returns true only when the trimmed text differs from the stored range and fails validation.
     * Unchanged text returns false without being checked, and valid new text is stored together
     * with the current mode.
     */
    private boolean setPrefCustomRangeFromUiIfValid() {
        boolean isTextFieldChangedToInvalid = false;
        String customRangeInputText = getCleanCustomRangeInputText();
        CircosChromVisPref currentPref = getCurrentChromVisPref();
        if (! customRangeInputText.equals(currentPref.getCustomRangeText())) {
            String errorMessage = chromVisPrefCheck.checkCustomRange(customRangeInputText);
            if (errorMessage.isEmpty()) {
                setChromVisPrefAndFirePrefChange(currentPref.getVisMode(), customRangeInputText);
            } else {
                isTextFieldChangedToInvalid = true;
            }
        }
        return isTextFieldChangedToInvalid;
    }

    private void setPrefCustomRangeFromUiOrRevertIfInvalid() {
        boolean isTextFieldChangedToInvalid = setPrefCustomRangeFromUiIfValid();
        if (isTextFieldChangedToInvalid) {
            // Resyncing rewrites the field from the stored range, which discards the invalid edit.
            syncUiToPrefTreeValues();
        }
    }

    private void setChromVisPrefAndFirePrefChange(VisMode visMode, String customRangeText) {
        // A new immutable value is stored each time, and the fire call notifies listeners,
        // including this panel's own sync.
        CircosChromVisPref chromVisPref = new CircosChromVisPref(visMode, customRangeText);
        circosRootPrefs.setChromVisPref(chromVisPref);
        circosRootPrefs.fireCircosPreferencesChanged();
    }

    private void updateCustomRangeValidityIndicators() {
        String customRangeInputText = getCleanCustomRangeInputText();
        String errorMessage = chromVisPrefCheck.checkCustomRange(customRangeInputText);
        if (errorMessage.isEmpty()) {
            customRangeTextField.setBackground(Color.WHITE);
            statusMessage.setText(CUSTOM_RANGE_EXAMPLE);
        } else {
            customRangeTextField.setBackground(Color.YELLOW);
            statusMessage.setText("Invalid text. " + errorMessage);
        }
    }

    private void syncUiToPrefTreeValues() {
        CircosChromVisPref currentPref = getCurrentChromVisPref();

        VisMode prefVisMode = currentPref.getVisMode();
        if (visModeComboBox.getSelectedItem() != prefVisMode) {
            ensureComboBoxHasVisMode(prefVisMode);
            visModeComboBox.setSelectedItem(prefVisMode);
        }

        // Range text is refreshed only in custom-range mode; in other modes the field keeps its
        // old text and stays hidden.
        boolean isCustomRangeMode = prefVisMode == VisMode.CUSTOM_RANGE;
        if (isCustomRangeMode) {
            applyCustomRangePrefToTextField();
            updateCustomRangeValidityIndicators();
        }

        setCustomRangeComponentsVisible(isCustomRangeMode);
    }

    private void ensureComboBoxHasVisMode(VisMode prefVisMode) {
        // since we don't want to change the canonical preference value,
        // add vis mode to combo box if it's not already there
        int prefVisModeIndex = visModeComboBoxModel.getIndexOf(prefVisMode);
        // For example, a stored CHROMS_WITH_SV on a non-SV sample is absent from the model;
        // without this step setSelectedItem on the non-editable combo box would not select it.
        if (prefVisModeIndex == -1) {
            visModeComboBoxModel.addElement(prefVisMode);
        }
    }

    private void applyCustomRangePrefToTextField() {
        CircosChromVisPref currentPref = getCurrentChromVisPref();
        // The symbolic default is shown as a concrete range: 1-x for a female sample and 1-y
        // otherwise.
        String prefRangeText = currentPref.getCustomRangeWithSymInterp(isFemaleSample);
        String fieldText = customRangeTextField.getText();
        // Setting the text only when it differs avoids replacing the text and firing document
        // events when the field already shows the stored range.
        if (! prefRangeText.equals(fieldText)) {
            customRangeTextField.setText(prefRangeText);
            updateCustomRangeValidityIndicators();
        }
    }

    private void setCustomRangeComponentsVisible(boolean visible) {
        customRangeTextField.setVisible(visible);
        statusMessage.setVisible(visible);
    }

    private CircosChromVisPref getCurrentChromVisPref() {
        return circosRootPrefs.getChromVisPref();
    }

    private String getCleanCustomRangeInputText() {
        return customRangeTextField.getText().trim();
    }


    private static class FocusLostListener implements FocusListener {
        private final Runnable onFocusLost;

        public void focusGained(FocusEvent e) {
            // no action needed
        }

        public void focusLost(FocusEvent e) {
            onFocusLost.run();
        }

        public FocusLostListener(Runnable onFocusLost) {
            this.onFocusLost = onFocusLost;
        }
    }

    private static class DocContentListener implements DocumentListener {
        private final Runnable onContentChange;

        public void changedUpdate(DocumentEvent e)
        {
            // attribute changes don't affect the text content
        }

        public void insertUpdate(DocumentEvent e) {
            onContentChange.run();
        }
        public void removeUpdate(DocumentEvent e) {
            onContentChange.run();
        }

        public DocContentListener(Runnable onContentChange) {
            this.onContentChange = onContentChange;
        }
    }

}
