/*
 * Shows a label and a row of radio buttons, one per coloring mode, with the mode held by
 * CircosRootPrefs preselected when the panel is built. Picking a button wraps the mode in a new
 * CircosTranslocColoringPref, stores it through setTranslocColoring, then fires the Circos change
 * event. Storing comes before firing so listeners read the new mode. The preselection is read only
 * once, so later changes made to the root prefs elsewhere are not pushed back into the buttons by
 * this class.
 */
package bd.nexus.view.cn.preftree.circos;

import bd.uiutil.HorizontalRadioButtonPanel;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class TranslocColoringPrefPanel extends JPanel {

    private final CircosRootPrefs circosRootPrefs;

    TranslocColoringPrefPanel(CircosRootPrefs circosRootPrefs) {
        this.circosRootPrefs = circosRootPrefs;
        initComponents();
    }

    private void initComponents() {
        setLayout(new MigLayout("insets 0"));
        addTranslocColorButtons();
    }

    private void addTranslocColorButtons() {
        JLabel translocColorLabel = new JLabel("Fusion and Translocation color scheme");
        // The button list follows enum declaration order, RAINBOW then MAGENTA.
        List<CircosTranslocColoringPref.TranslocColoringMode> coloringModes =
                Arrays.asList(CircosTranslocColoringPref.TranslocColoringMode.values());
        CircosTranslocColoringPref translocColoringPref = circosRootPrefs.getTranslocColoringPref();
        CircosTranslocColoringPref.TranslocColoringMode selectedColor = translocColoringPref.getTranslocColoringMode();
        Consumer<CircosTranslocColoringPref.TranslocColoringMode> translocColoringConsumer =
                this::setTranslocColorAndFirePrefChange;
        HorizontalRadioButtonPanel<CircosTranslocColoringPref.TranslocColoringMode> colorRadioButtonPanel =
                new HorizontalRadioButtonPanel<>(coloringModes, selectedColor);
        // The listener receives the chosen enum constant directly, so no mapping from button to
        // mode is needed here.
        colorRadioButtonPanel.addButtonActionListener(translocColoringConsumer);
        add(translocColorLabel);
        add(colorRadioButtonPanel);
    }

    private void setTranslocColorAndFirePrefChange(CircosTranslocColoringPref.TranslocColoringMode coloringMode) {
        CircosTranslocColoringPref translocColoringPref = new CircosTranslocColoringPref(coloringMode);
        circosRootPrefs.setTranslocColoring(translocColoringPref);
        // The event fires on every selection, even when the setter found the mode unchanged and
        // marked nothing.
        circosRootPrefs.fireCircosPreferencesChanged();
    }
}
