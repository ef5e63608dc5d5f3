/*
 * Builds a modal dialog that shows every dirty preference category from the PrefTree as a checked
 * box, plus a choice between the current storage identifier and a new user-defined one. The
 * constructor reads the tree once to build the controls. save() collects the checked categories,
 * checks any new name, and calls doSave with the edit-lock state from the controller. The caller
 * shows the dialog, which blocks until it is disposed, and then reads shouldCloseSample to decide
 * whether to close the sample.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.PrefStorageIdentifier;
import bd.nexus.view.preferences.PrefStorageScope;
import bd.nexus.view.preferences.UserDefinedIdentifier;

import java.awt.Dialog;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Asked when a sample with changed review settings is closed: which of the changed categories to
 * save, and whether into the view in use or into a new named view. Save stores them and lets the
 * sample close; Cancel keeps the sample open.
 */
public class SavePrefsOnCloseDialog extends JDialog {
    private final PrefTree prefs;
    private final SampleReviewController controller;
    /**
     * The EnumMap iterates in the enum's declaration order, so save() walks the categories in that
     * fixed order whatever order getIsDirty returned them in.
     */
    private final Map<PrefSerializeCategory, JCheckBox> categoryBoxes = new EnumMap<>(PrefSerializeCategory.class);
    private final JRadioButton currentViewButton;
    private final JRadioButton newViewButton = new JRadioButton("New view:");
    private final JTextField newViewName = new JTextField(20);
    /**
     * Stays false unless save() runs to its end, so Cancel or any other way of closing leaves the
     * sample open.
     */
    private boolean closeSample = false;

    public SavePrefsOnCloseDialog(PrefTree prefs, SampleReviewController controller) {
        // A null owner with APPLICATION_MODAL blocks the whole application while the dialog is
        // shown, so setVisible(true) returns only once the dialog has been disposed.
        super(null, "Save Settings", Dialog.ModalityType.APPLICATION_MODAL);
        this.prefs = prefs;
        this.controller = controller;
        final PrefStorageIdentifier current = prefs.getCurrentStorageIdentifier();
        currentViewButton = new JRadioButton("Current view: " + current.getDisplayLabel());

        final JPanel panel = new JPanel(new MigLayout("wrap 2, insets 10", "[][grow,fill]"));
        panel.add(new JLabel("Settings to save:"), "span 2");
        for (PrefSerializeCategory category : prefs.getIsDirty()) {
            final JCheckBox box = new JCheckBox(category.getDisplayString(), true);
            categoryBoxes.put(category, box);
            panel.add(box, "span 2, gapleft 10");
        }

        panel.add(new JLabel("Save to:"), "span 2, gaptop 8");
        final ButtonGroup group = new ButtonGroup();
        group.add(currentViewButton);
        group.add(newViewButton);
        // Only an admin can write a view scoped per sample type; for anyone else the current-view
        // option is disabled and New view is preselected, so save() can never target that view.
        final boolean currentWritable = current.getScope() != PrefStorageScope.PER_SAMPLE_TYPE || prefs.isAdmin;
        currentViewButton.setEnabled(currentWritable);
        (currentWritable ? currentViewButton : newViewButton).setSelected(true);
        panel.add(currentViewButton, "span 2, gapleft 10");
        panel.add(newViewButton, "gapleft 10");
        panel.add(newViewName);
        // The name field follows the radio choice: it starts disabled when the current view is
        // selected, and the listener toggles it whenever New view changes state.
        newViewName.setEnabled(newViewButton.isSelected());
        newViewButton.addItemListener(e -> newViewName.setEnabled(newViewButton.isSelected()));

        final JButton save = new JButton("Save");
        save.addActionListener(e -> save());
        final JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        final JPanel buttons = new JPanel(new MigLayout("insets 0", "[grow][][]"));
        buttons.add(save, "skip 1");
        buttons.add(cancel);
        panel.add(buttons, "span 2, growx, gaptop 10");

        setContentPane(panel);
        // Pressing Enter anywhere in the dialog runs save().
        getRootPane().setDefaultButton(save);
        pack();
    }

    private void save() {
        // Only boxes that are still checked are saved; a dirty category the user unchecks is left
        // unsaved but does not stop the sample from closing.
        final EnumSet<PrefSerializeCategory> categories = EnumSet.noneOf(PrefSerializeCategory.class);
        for (Map.Entry<PrefSerializeCategory, JCheckBox> entry : categoryBoxes.entrySet()) {
            if (entry.getValue().isSelected()) {
                categories.add(entry.getKey());
            }
        }
        final PrefStorageIdentifier target;
        if (newViewButton.isSelected()) {
            final String name = newViewName.getText().trim();
            // A blank name, or one that already names a custom view, shows a warning and returns
            // without disposing, so the user can correct it and try again.
            if (name.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Please enter a name for the new view.", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (prefs.hasCustomIdentifier(name)) {
                JOptionPane.showMessageDialog(this, "A view named " + name + " already exists.", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            target = new UserDefinedIdentifier(name);
        } else {
            target = prefs.getCurrentStorageIdentifier();
        }
        // With every box unchecked nothing is written, yet the sample still closes; the last
        // argument tells doSave whether this user holds the edit lock.
        if (!categories.isEmpty()) {
            prefs.doSave(target, categories, controller.getLockEditPrivs().isLockedForEditByMe());
        }
        closeSample = true;
        dispose();
    }

    /**
     * Read after the modal dialog has returned: true only when Save ran to completion.
     */
    public boolean shouldCloseSample() {
        return closeSample;
    }
}
