/*
 * Offers the choice of stored scope for a preference tree, plus Save, Save As, Cancel, Reset and
 * Delete. Each action calls PrefTree operations and then afterChange, which notifies every
 * listener of the tree and refreshes the buttons. The combo box model keeps no selection of its
 * own: it reads the tree's current identifier, and choosing a row goes through selectScope, which
 * asks before discarding unsaved changes. refresh also runs whenever the tree reports dirty or
 * preference changes, so the buttons follow edits made in any view.
 */
package bd.nexus.view.cn.preftree;

import bd.nexus.view.preferences.PrefChangeCategory;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.PrefStorageIdentifier;
import bd.nexus.view.preferences.PrefStorageScope;
import bd.nexus.view.preferences.UserDefinedIdentifier;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.swing.MigLayout;

/**
 * The stored view of a sample review's preferences: which scope is shown (the sample type's
 * defaults, the user's settings for the sample type, the sample's settings for all users, or a
 * named view), and Save, Save As, Cancel, Reset and Delete of the review settings in that scope.
 */
public class PrefScopeBar extends JPanel {

    /**
     * The settings whose changes count as unsaved: all but the window's own state, which is saved,
     * reset and deleted with them but never asks for a save by itself.
     */
    static final EnumSet<PrefSerializeCategory> CATEGORIES = EnumSet.complementOf(EnumSet.of(PrefSerializeCategory.WINDOW_STATE));
    /**
     * Every category, window state included. Save, Save As and Reset act on all of them, while
     * Cancel reverts only CATEGORIES.
     */
    private static final EnumSet<PrefSerializeCategory> STORED = EnumSet.allOf(PrefSerializeCategory.class);
    /**
     * The built-in scopes in the order they head the combo box; their names are also the names
     * Save As refuses.
     */
    private static final PrefStorageScope[] BUILTIN = {
            PrefStorageScope.PER_SAMPLE_TYPE, PrefStorageScope.PER_SAMPLE_TYPE_PER_USER, PrefStorageScope.PER_SAMPLE};

    private final PrefTree prefTree;
    private final ScopeModel scopes = new ScopeModel();
    private final JComboBox<PrefStorageIdentifier> scopeBox;
    private final JButton save = new JButton("Save");
    private final JButton saveAs = new JButton("Save As...");
    private final JButton cancel = new JButton("Cancel");
    private final JButton reset = new JButton("Reset");
    private final JButton delete = new JButton("Delete");
    private final PrefTree.DirtyListener dirtyListener = this::refresh;
    private final PrefTree.PreferencesListener prefsListener = this::refresh;

    /** A bar for the tree of a sample review; null for trees without stored scopes. */
    public static PrefScopeBar forTree(Object prefs) {
        // Null unless the object is a PrefTree that already has a current storage identifier;
        // callers then show their editor without the bar.
        return prefs instanceof PrefTree && ((PrefTree) prefs).getCurrentStorageIdentifier() != null
                ? new PrefScopeBar((PrefTree) prefs) : null;
    }

    private PrefScopeBar(PrefTree prefTree) {
        // Five columns: the label and the box spanning four cells fill the first row, and the five
        // buttons fill the second.
        super(new MigLayout("insets 2, wrap 5", "[][][][][]"));
        this.prefTree = prefTree;
        // Filled before the combo box is built, so the box starts with all its rows.
        scopes.changed();
        scopeBox = new JComboBox<>(scopes);
        scopeBox.setToolTipText("The stored view of the review settings");
        scopeBox.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // The list of named views is rebuilt each time the popup opens, which picks up
                // views saved or deleted since.
                scopes.changed();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        save.addActionListener(e -> save());
        saveAs.addActionListener(e -> saveAs());
        cancel.addActionListener(e -> cancel());
        reset.addActionListener(e -> reset());
        delete.addActionListener(e -> delete());
        save.setToolTipText("Save the changed settings in the selected view");
        cancel.setToolTipText("Discard the changes since the last save");
        reset.setToolTipText("Drop the settings of the selected view, going back to the sample type's");

        add(new JLabel("View:"));
        add(scopeBox, "span 4, growx");
        add(save);
        add(saveAs);
        add(cancel);
        add(reset);
        add(delete);

        // Both listeners only call refresh; the dirty listener hears only the categories that
        // count as unsaved.
        prefTree.addDirtyListener(dirtyListener, CATEGORIES);
        prefTree.addAllCategoryPreferenceListener(prefsListener);
        refresh();
    }

    /**
     * Admins may always write the sample's settings; other users only while the sample is staged.
     */
    private boolean sampleInEdit() {
        return prefTree.isAdmin || prefTree.getSampleInfo().getSample().isStaged();
    }

    /**
     * The sample type's settings need an admin and the sample's settings need sampleInEdit; the
     * user's own scopes and named views are always writable.
     */
    private boolean isWritable(PrefStorageIdentifier id) {
        switch (id.getScope()) {
            case PER_SAMPLE_TYPE:
                return prefTree.isAdmin;
            case PER_SAMPLE:
                return sampleInEdit();
            default:
                return true;
        }
    }

    void refresh() {
        PrefStorageIdentifier current = prefTree.getCurrentStorageIdentifier();
        boolean dirty = prefTree.isAnyDirty(CATEGORIES);
        // Cancel needs only unsaved changes; Save also needs the current scope to be writable.
        save.setEnabled(dirty && isWritable(current));
        cancel.setEnabled(dirty);
        // Reset never applies to the sample type's own settings, since those are what it falls
        // back to. A named view may be reset whenever it is writable; other scopes only when they
        // hold stored settings.
        reset.setEnabled(current.getScope() != PrefStorageScope.PER_SAMPLE_TYPE && isWritable(current)
                && (current.getScope() == PrefStorageScope.USER_DEFINED || prefTree.hasPrefsForScope(current.getScope())));
        delete.setEnabled(current.getScope() == PrefStorageScope.USER_DEFINED);
        // Fired so that the box redraws the current identifier, which the model reads from the
        // tree.
        scopes.changed();
    }

    /** Stores the settings and tells every view of the tree what changed. */
    private void afterChange() {
        // All categories are announced, not only those the action touched, so every view rereads
        // its settings.
        prefTree.notifyPreferencesChanged(EnumSet.allOf(PrefChangeCategory.class));
        prefTree.notifyDirtyChanged(EnumSet.allOf(PrefSerializeCategory.class));
        refresh();
    }

    private void save() {
        prefTree.doSave(STORED, sampleInEdit());
        afterChange();
    }

    private void saveAs() {
        String name = JOptionPane.showInputDialog(this, "Name of the new view:", "Save View As", JOptionPane.PLAIN_MESSAGE);
        // Null means the dialog was cancelled; a blank name is ignored in the same way.
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        name = name.trim();
        // Built-in names are compared ignoring case, so a name that matches a built-in name in
        // different case is refused; named views are checked through hasCustomIdentifier.
        if (prefTree.hasCustomIdentifier(name) || isBuiltinName(name)) {
            JOptionPane.showMessageDialog(this, "A view named " + name + " already exists.", "Save View As", JOptionPane.WARNING_MESSAGE);
            return;
        }
        UserDefinedIdentifier identifier = new UserDefinedIdentifier(name);
        // The settings are saved under the new name first and that view is then made current, so
        // the new view holds the settings on screen at that moment.
        prefTree.doSave(identifier, STORED, sampleInEdit());
        prefTree.setScope(identifier);
        afterChange();
    }

    private static boolean isBuiltinName(String name) {
        for (PrefStorageScope scope : BUILTIN) {
            if (PrefStorageScope.getBuiltinIdentifierForScope(scope).getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private void cancel() {
        prefTree.doCancel(CATEGORIES);
        afterChange();
    }

    private void reset() {
        if (JOptionPane.showConfirmDialog(this, "Drop the saved settings of " + prefTree.getCurrentStorageIdentifier().getDisplayLabel()
                + " and use those of the sample type?", "Reset View", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        prefTree.doReset(STORED);
        afterChange();
    }

    private void delete() {
        PrefStorageIdentifier current = prefTree.getCurrentStorageIdentifier();
        if (JOptionPane.showConfirmDialog(this, "Delete the view " + current.getDisplayLabel() + "?", "Delete View",
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        prefTree.doDelete(current);
        // After a named view is deleted, the user's settings for the sample type become current.
        prefTree.setScope(PrefStorageScope.getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE_TYPE_PER_USER));
        afterChange();
    }

    private void selectScope(PrefStorageIdentifier identifier) {
        // Compared by identity, so choosing the row that is already current does nothing.
        if (identifier != prefTree.getCurrentStorageIdentifier()) {
            if (prefTree.isAnyDirty(CATEGORIES) && JOptionPane.showConfirmDialog(this,
                    "The changed settings are not saved. Switch the view and discard them?", "Change View",
                    JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                // On cancel the tree keeps its scope, and firing a change makes the box show that
                // scope again instead of the row just picked.
                scopes.changed();
                return;
            }
            prefTree.setScope(identifier);
            afterChange();
        }
    }

    private final class ScopeModel extends AbstractListModel<PrefStorageIdentifier> implements ComboBoxModel<PrefStorageIdentifier> {
        /**
         * Replaced as a whole on every change: the three built-in identifiers first, then the
         * named views.
         */
        private List<PrefStorageIdentifier> items = new ArrayList<>();

        void changed() {
            List<PrefStorageIdentifier> now = new ArrayList<>();
            for (PrefStorageScope scope : BUILTIN) {
                now.add(PrefStorageScope.getBuiltinIdentifierForScope(scope));
            }
            now.addAll(prefTree.getCustomIdentifiers());
            items = now;
            // The range spans all rows, so listeners treat the whole list as changed.
            fireContentsChanged(this, -1, Integer.MAX_VALUE);
        }

        @Override
        public void setSelectedItem(Object item) {
            // The selection is never stored here. It becomes a scope switch, and getSelectedItem
            // reads the result back from the tree.
            if (item instanceof PrefStorageIdentifier) {
                selectScope((PrefStorageIdentifier) item);
            }
        }

        @Override
        public Object getSelectedItem() {
            return prefTree.getCurrentStorageIdentifier();
        }

        @Override
        public int getSize() {
            return items.size();
        }

        @Override
        public PrefStorageIdentifier getElementAt(int index) {
            return items.get(index);
        }
    }
}
