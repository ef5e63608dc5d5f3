/*
 * Holds an ordered, duplicate-free list of tracks and a list of listeners. Adding and removing
 * tracks notifies no one; the caller calls fireSelectionChange after its last change.
 */
package bd.nexus.view.profileview;

import bd.nexus.view.profileview.selection.ProfileTrackIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tracks the profile view shows, in order. Changes are made first and announced with
 * fireSelectionChange, so several changes reach the listeners as one.
 */
public class AggregateProfileViewSetting {

    public interface SelectionListener {
        void selectionChanged();
    }

    /**
     * The order of this list is the order of the tracks on screen. Duplicates are judged by the
     * track's equals.
     */
    private final List<ProfileTrackIdentifier> selections = new ArrayList<>();
    /**
     * Copy-on-write, so a listener may add or remove listeners while a fire is running.
     */
    private final List<SelectionListener> listeners = new CopyOnWriteArrayList<>();

    /** A track already shown is not added again. */
    public void addSelection(ProfileTrackIdentifier selection) {
        if (!selections.contains(selection)) {
            selections.add(selection);
        }
    }

    public void removeSelection(ProfileTrackIdentifier selection) {
        selections.remove(selection);
    }

    public List<ProfileTrackIdentifier> getSelections() {
        // A copy, so a caller may loop over it while calling removeSelection, as the panel's
        // failure handler does.
        return new ArrayList<>(selections);
    }

    public void addSelectionListener(SelectionListener listener) {
        listeners.add(listener);
    }

    public void fireSelectionChange() {
        listeners.forEach(SelectionListener::selectionChanged);
    }
}
