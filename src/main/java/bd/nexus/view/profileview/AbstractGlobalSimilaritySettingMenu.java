/*
 * Turns a list of KB profiles into one check box per profile and keeps those boxes in step with a
 * list of profile ids that the subclass stores. The map from box to profile keeps the boxes in the
 * order they were given. Toggling a box writes the whole checked list back through
 * setSelectedProfileIds. selectionChanged goes the other way and copies the stored list onto the
 * boxes, with the box listener muted. Until updateProperties has run, the map is empty, so
 * getProfiles returns nothing and selectionChanged has no boxes to set.
 */
package bd.nexus.view.profileview;

import bd.kb.RemoteKb;
import bd.kb.domain.ApprovalStatus;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.NamedProperty;
import bd.nexus.Property;
import bd.nexus.view.MultiselectionBox;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Menu of the approved KB profiles, one check box each, choosing the profiles the global similarity
 * plot compares a sample with. Where the chosen profile ids are kept is up to the subclass.
 */
@SuppressWarnings("serial")
public abstract class AbstractGlobalSimilaritySettingMenu extends MultiselectionBox.Menu {

    /**
     * Insertion order is the order of the list passed to updateProperties, so getProfiles and
     * checkedProfileIds both follow the menu order.
     */
    private final Map<NamedProperty<Boolean>, OncologyProfileEntry> profilesByProperty = new LinkedHashMap<>();
    /**
     * Set only while selectionChanged copies the stored ids onto the boxes. Without it, each set
     * would push a half-updated checked list back into the stored selection partway through the
     * loop.
     */
    private boolean muteListeners;

    /** Any toggle pushes the whole checked selection. A field, so the weakly held listener lives as long as the menu. */
    private final Property.Listener<Boolean> propListener = (oldValue, newValue) -> {
        if (!muteListeners) {
            setSelectedProfileIds(checkedProfileIds());
        }
    };

    protected AbstractGlobalSimilaritySettingMenu() {
        super("Similarity Profiles");
    }

    /** The approved KB profiles of the organism's build, by label. */
    public static List<OncologyProfileEntry> queryAllProfiles(OrganismInfo organism, RemoteKb remoteKb) {
        List<OncologyProfileEntry> profiles = new ArrayList<>(remoteKb.getOncologyProfiles(organism.build(), ApprovalStatus.APPROVED));
        // Sorted by label, ignoring case, so "breast" comes before "Colon".
        profiles.sort(Comparator.comparing(AbstractGlobalSimilaritySettingMenu::profileLabel, String.CASE_INSENSITIVE_ORDER));
        return profiles;
    }

    /** One check box per profile, checked when the profile is in the current selection. */
    public void updateProperties(List<OncologyProfileEntry> profiles) {
        // Read before the map is cleared. Ids that match none of the new profiles are not checked
        // here, and the next toggle drops them, because checkedProfileIds only sees shown boxes.
        List<String> selected = getSelectedProfileIds();
        profilesByProperty.clear();
        @SuppressWarnings("unchecked")
        NamedProperty<Boolean>[] properties = (NamedProperty<Boolean>[]) new NamedProperty[profiles.size()];
        for (int i = 0; i < profiles.size(); i++) {
            OncologyProfileEntry profile = profiles.get(i);
            // The initial value comes from the stored selection; the listener is only added on the
            // next line, so building the box pushes nothing.
            properties[i] = new NamedProperty<>(profileLabel(profile), selected.contains(profileId(profile)));
            properties[i].addWeakListener(propListener);
            profilesByProperty.put(properties[i], profile);
        }
        setProperties(properties);
    }

    protected abstract List<String> getSelectedProfileIds();

    protected abstract void setSelectedProfileIds(List<String> profileIds);

    /** Checks the boxes as the selection now is, after it changed elsewhere. */
    protected void selectionChanged() {
        List<String> selected = getSelectedProfileIds();
        muteListeners = true;
        for (Map.Entry<NamedProperty<Boolean>, OncologyProfileEntry> entry : profilesByProperty.entrySet()) {
            // Each set may fire propListener, which the mute flag above turns into a no-op.
            entry.getKey().set(selected.contains(profileId(entry.getValue())));
        }
        muteListeners = false;
    }

    List<OncologyProfileEntry> getProfiles() {
        // A copy in menu order, so callers cannot change the map.
        return new ArrayList<>(profilesByProperty.values());
    }

    void applySelection(List<String> profileIds) {
        // The selection is stored before selectionChanged runs, because selectionChanged reads the
        // boxes' state back from getSelectedProfileIds.
        setSelectedProfileIds(profileIds);
        selectionChanged();
    }

    private List<String> checkedProfileIds() {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<NamedProperty<Boolean>, OncologyProfileEntry> entry : profilesByProperty.entrySet()) {
            if (entry.getKey().get()) {
                ids.add(profileId(entry.getValue()));
            }
        }
        return ids;
    }

    static String profileId(OncologyProfileEntry profile) {
        // The KB id string is the key that every selection list in this package uses to match a
        // profile.
        return profile.getKbId().toIdString();
    }

    static String profileLabel(OncologyProfileEntry profile) {
        return profile.getProfile().getData().getLabel();
    }
}
