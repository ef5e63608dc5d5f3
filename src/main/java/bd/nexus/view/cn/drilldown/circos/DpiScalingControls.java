/*
 * Provides a label and combo box that show and edit the Circos DPI scaling preference as whole
 * percentages. The constructor registers a preference listener and fills the model from the
 * current value, and every preference change rebuilds the model. Picking an item turns its percent
 * back into a factor, stores it in the preferences and starts a worker that saves all preferences
 * as JSON.
 */
package bd.nexus.view.cn.drilldown.circos;

import bd.nexus.ui.config.preferences.NexusPreferences;
import bd.nexus.ui.config.preferences.persist.json.JsonPersist;
import bd.uiutil.BdProgresslessWorker;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import legacy.bd.util.CompletionException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

import org.jetbrains.annotations.NotNull;

class DpiScalingControls {

    /**
     * Each factor becomes a percent option, for example 1.25 becomes 125%.
     */
    private static final double[] AVAILABLE_SCALE_FACTORS =
            { 0.9d, 1.0d, 1.25d, 1.5d , 1.75d, 2.0d, 2.25d, 2.5d, 3d, 3.5d };

    private static final String LABEL_TEXT = "Display";
    private static final String TOOLTIP_TEXT =
        "<html>" +
            "<p>Adjust the thickness of chromosomes, font size for chromosome names" +
            "<br/>" +
            "and annotation labels, and the size of called-event representations.</p>" +
        "</html>";

    // Must be defined before any components or listeners since we will end up notifying this
    // at the end of the component construction process.
    private final Runnable dpiScalingPrefListenerStrongRef = this::updateComboBoxModelFromPref;

    private final JLabel label = new JLabel();

    private final JComboBox<DpiScalingOption> comboBox = new JComboBox<>();

    private final NexusPreferences nexusPreferences;

    DpiScalingControls(NexusPreferences nexusPreferences) {
        this.nexusPreferences = nexusPreferences;
        initComponents();
    }

    private void initComponents() {
        label.setText(LABEL_TEXT);
        label.setToolTipText(TOOLTIP_TEXT);

        comboBox.setToolTipText(TOOLTIP_TEXT);
        // The action listener is registered before the first model is set.
        comboBox.addActionListener(this::performComboBoxAction);

        NexusPreferences prefs = nexusPreferences;
        // The registered listener is the field above, so this object holds the reference passed to
        // addCircosWeakChangeListener for its own lifetime.
        prefs.getDpiScalingPreferences().addCircosWeakChangeListener(dpiScalingPrefListenerStrongRef);

        updateComboBoxModelFromPref();
    }

    /**
     * Called initially and when the circos DPI scaling preference is changed elsewhere.
     */
    private void updateComboBoxModelFromPref() {
        double prefScaleFactor = nexusPreferences.getDpiScalingPreferences().getCircosDpiScaling();
        comboBox.setModel(createComboBoxModel(prefScaleFactor));
    }

    /**
     * Builds the options list from the fixed factors plus the preference value when it is not
     * already there. For example a preference of 1.1 gives 110, which is added and sorted between
     * 100% and 125%, and selected.
     */
    private DefaultComboBoxModel<DpiScalingOption> createComboBoxModel(double prefScaleFactor) {
        // We must be able to handle a preference where the DPI scaling is some arbitrary number
        // that may not match any of our standard scaling factors.

        List<DpiScalingOption> options = new ArrayList<>(AVAILABLE_SCALE_FACTORS.length);
        for (double scaleFactor : AVAILABLE_SCALE_FACTORS) {
            final int scalePercent = scaleFactorToPercent(scaleFactor);
            options.add(new DpiScalingOption(scalePercent));
        }

        int prefScalePercent = scaleFactorToPercent(prefScaleFactor);
        final DpiScalingOption prefOption;
        // A factor that rounds to zero or below, such as 0.004 or a negative value, leaves no
        // specific option selected.
        if (prefScalePercent <= 0) {

            // No valid scaling preference, so no specific scale factor is selected.
            prefOption = null;

        } else {

            // We have a valid DPI scaling value from the preferences. Make sure this is
            // included in the list.
            prefOption = new DpiScalingOption(prefScalePercent);
            // Equality comes from the @Value class and compares scalePercent only, so a preference
            // of 1.0 reuses the existing 100% option instead of adding a second one.
            if (! options.contains(prefOption)) {
                options.add(prefOption);
            }
        }

        // Sorting by percent puts an appended preference value in its numeric place.
        Collections.sort(options);
        final DpiScalingOption[] optionsArray = options.toArray(new DpiScalingOption[0]);
        final DefaultComboBoxModel<DpiScalingOption> comboBoxModel =
                new DefaultComboBoxModel<>(optionsArray);

        // When prefOption is null, the model keeps the first item selected, which
        // DefaultComboBoxModel does for a non-empty array.
        if (prefOption != null) {
            comboBoxModel.setSelectedItem(prefOption);
        }

        return comboBoxModel;
    }

    /**
     * A null selection is ignored; otherwise 125 becomes 1.25, which is stored and then saved.
     */
    private void performComboBoxAction(ActionEvent actionEvent) {
        DpiScalingOption selectedOption = (DpiScalingOption) comboBox.getSelectedItem();
        if (selectedOption != null) {
            int scalePercent = selectedOption.getScalePercent();
            double scaleFactor = scalePercentToFactor(scalePercent);
            nexusPreferences.getDpiScalingPreferences().setCircosDpiScaling(scaleFactor);
            new NexusPreferencesSaveWorker().start();
        }
    }

    private int scaleFactorToPercent(double scaleFactor) {
        // Rounds to a whole percent, so 1.333 becomes 133.
        return (int) Math.round(100d * scaleFactor);
    }

    private double scalePercentToFactor(int scalePercent) {
        return 0.01d * scalePercent;
    }

    public JLabel getLabel() {
        return label;
    }

    public JComboBox<DpiScalingOption> getComboBox() {
        return comboBox;
    }

    /**
     * Saves the whole preferences object, not only the scaling value.
     */
    private class NexusPreferencesSaveWorker extends BdProgresslessWorker<Void> {

        @Override
        protected Void build() {
            new JsonPersist().save(nexusPreferences);
            return null;
        }

        @Override
        protected boolean shouldThrow(RuntimeException rte) {
            return false;
        }

        @Override
        protected void failed(RuntimeException ret) {
            String msg = "Unable to save Circos DPI scaling setting to disk (" +
                    ret.getMessage() +
                    ")";
            // A failed save is reported as a CompletionException that carries the original
            // message.
            throw new CompletionException(msg);
        }
    }

    @Value
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    static class DpiScalingOption implements Comparable<DpiScalingOption> {

        int scalePercent;

        @Override
        public String toString() {
            return String.format("%d%%", scalePercent);
        }

        @Override
        public int compareTo(@NotNull DpiScalingOption other) {
            return Integer.compare(scalePercent, other.scalePercent);
        }
    }
}
