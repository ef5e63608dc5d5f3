/*
 * Chooses, for each kind of profile, the mouse listener a track label gets. Every kind except a KB
 * profile gets a listener whose click reports the label to the coordinator; a KB profile gets an
 * empty Optional, so the caller adds nothing. The coordinator and label are fixed at construction,
 * so one chooser serves one label, and every listener it makes reports that same label.
 */
package bd.nexus.view.profileview.label;

import bd.nexus.view.profileview.ProfileIdentifierVisitor;
import bd.nexus.view.profileview.selection.FileProfileIdentifier;
import bd.nexus.view.profileview.selection.KbProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileIdentifier;
import bd.nexus.view.profileview.selection.QueryAggregateIdentifier;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Optional;

/**
 * Gives a label the mouse listener that makes its profile the reference. KB profiles get none:
 * a click on their name opens the KB dialog instead, and they are compared with the reference.
 */
public class ProfileIdentifierMouseChooser implements ProfileIdentifierVisitor<Optional<MouseListener>> {

    private final AggregateProfileLabelCoordinator coordinator;
    private final AggregateProfileTrackLabelWithMutators label;

    public ProfileIdentifierMouseChooser(AggregateProfileLabelCoordinator coordinator,
                                         AggregateProfileTrackLabelWithMutators label) {
        this.coordinator = coordinator;
        this.label = label;
    }

    @Override
    public Optional<MouseListener> visitKbProfile(KbProfileIdentifier profId) {
        return Optional.empty();
    }

    @Override
    public Optional<MouseListener> visitQueryAggregate(QueryAggregateIdentifier profId) {
        return Optional.of(chooser());
    }

    @Override
    public Optional<MouseListener> visitFileAggregate(FileProfileIdentifier profId) {
        return Optional.of(chooser());
    }

    @Override
    public Optional<MouseListener> visitDefault(ProfileIdentifier profId) {
        return Optional.of(chooser());
    }

    /**
     * Each call makes a new adapter that overrides only mouseClicked, so presses, drags and
     * releases do nothing.
     */
    private MouseListener chooser() {
        return new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                coordinator.labelClicked(label);
            }
        };
    }
}
