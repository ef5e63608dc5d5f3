/*
 * Keeps the reference profile in step with the labels on screen. setLabels and setReference both
 * end by selecting every label whose profile equals the reference. setReference also tells each
 * listener the new reference, and labels report clicks through labelClicked.
 */
package bd.nexus.view.profileview.label;

import bd.nexus.view.profileview.selection.ProfileIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Chooses the reference profile among the track labels: clicking a label makes its profile the
 * reference, clicking the reference again clears it. Every track of the reference is drawn
 * selected.
 */
public class AggregateProfileLabelCoordinator {

    private final List<AggregateProfileTrackLabelWithMutators> labels = new ArrayList<>();
    /**
     * Copy-on-write, so a listener can add listeners while being notified without a concurrent
     * modification error.
     */
    private final List<Consumer<Optional<ProfileIdentifier>>> referenceListeners = new CopyOnWriteArrayList<>();
    private ProfileIdentifier reference;

    /** The labels now shown; a reference no longer among them is dropped. */
    public void setLabels(List<AggregateProfileTrackLabelWithMutators> shown) {
        labels.clear();
        labels.addAll(shown);
        // When the reference is gone, setReference(null) clears the selection and notifies
        // listeners; otherwise only the selection is refreshed and listeners hear nothing.
        if (reference != null && labels.stream().noneMatch(this::isReference)) {
            setReference(null);
        } else {
            updateSelection();
        }
    }

    void labelClicked(AggregateProfileTrackLabelWithMutators label) {
        ProfileIdentifier clicked = label.getTrackIdentifier().getProfileIdentifier();
        // clicked is the receiver of equals, so a null reference needs no check; a first click on
        // any label makes it the reference.
        setReference(clicked.equals(reference) ? null : clicked);
    }

    public void setReference(ProfileIdentifier newReference) {
        reference = newReference;
        updateSelection();
        referenceListeners.forEach(l -> l.accept(getReference()));
    }

    public Optional<ProfileIdentifier> getReference() {
        return Optional.ofNullable(reference);
    }

    public void addReferenceListener(Consumer<Optional<ProfileIdentifier>> listener) {
        referenceListeners.add(listener);
    }

    private void updateSelection() {
        for (AggregateProfileTrackLabelWithMutators label : labels) {
            label.setSelected(isReference(label));
        }
    }

    private boolean isReference(AggregateProfileTrackLabelWithMutators label) {
        return label.getTrackIdentifier().getProfileIdentifier().equals(reference);
    }
}
