/*
 * Connects the global similarity menu to the sample review's preference tree. It reads and writes
 * the selected profile ids there, and because it registers itself as a listener in the
 * constructor, it refreshes the menu whenever those preferences change.
 */
package bd.nexus.view.profileview;

import bd.nexus.view.cn.preftree.PrefTree;

import java.util.List;

/**
 * The global similarity profiles of a sample review, kept in the review's preferences.
 */
@SuppressWarnings("serial")
public class SampleReviewGlobalSimilaritySettingMenu extends AbstractGlobalSimilaritySettingMenu
        implements PrefTree.PreferencesListener {

    private final PrefTree prefs;

    public SampleReviewGlobalSimilaritySettingMenu(PrefTree prefs) {
        this.prefs = prefs;
        prefs.addProfilesPreferencesListener(this);
    }

    @Override
    public void preferencesChanged() {
        selectionChanged();
    }

    @Override
    protected List<String> getSelectedProfileIds() {
        return prefs.getCurrentGlobalSimilaritySelection();
    }

    @Override
    protected void setSelectedProfileIds(List<String> profileIds) {
        prefs.setSelectedGlobalSimilarityProfiles(profileIds);
        // The change is announced only after it is stored, so listeners that read the preferences
        // see the new selection.
        prefs.fireProfilePreferencesChanged();
    }
}
