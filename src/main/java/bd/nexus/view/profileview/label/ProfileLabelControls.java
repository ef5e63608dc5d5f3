/*
 * Builds, for each kind of profile, the actions shown as buttons on a track label, and keeps every
 * submit action it made so their enabled state can follow the KB submission dialog. Query and file
 * aggregates get a samples action and a submit action. The aggregate's entry is looked up through
 * the entries function only when a button is pressed, so an aggregate that is still loading gives
 * a message rather than a failure. The owner must call dialogStateChanged whenever the submission
 * dialog opens or closes, because an action reads the dialog state only once, when it is built.
 */
package bd.nexus.view.profileview.label;

import bd.nexus.view.profileview.AggregateProfileEntry;
import bd.nexus.view.profileview.KbProfileDialogManager;
import bd.nexus.view.profileview.ProfileIdentifierVisitor;
import bd.nexus.view.profileview.ProfileKbSubmitter;
import bd.nexus.view.profileview.selection.FileProfileIdentifier;
import bd.nexus.view.profileview.selection.KbProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileIdentifier;
import bd.nexus.view.profileview.selection.QueryAggregateIdentifier;
import bd.uiutil.UIResources;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * The control buttons of a track label. Aggregates of samples get "sample list" and "submit to
 * KB"; KB profiles and single samples get none. Submitting waits while a submission dialog is
 * open.
 */
public class ProfileLabelControls implements ProfileIdentifierVisitor<List<Action>> {

    /**
     * Both icons are loaded and scaled to 14 by 14 pixels once, when the class loads, and every
     * label shares them.
     */
    private static final ImageIcon SAMPLES_ICON = icon("info6.png");
    private static final ImageIcon SUBMIT_ICON = icon("aggregate_profile.png");

    private final KbProfileDialogManager dialogManager;
    private final ProfileKbSubmitter submitter;
    /**
     * Maps an identifier to its loaded aggregate entry, and gives empty while that aggregate is
     * still loading.
     */
    private final Function<ProfileIdentifier, Optional<AggregateProfileEntry>> entries;
    /**
     * Every submit action built so far, so that dialogStateChanged reaches the buttons of all
     * labels; entries are only ever added here.
     */
    private final List<Action> submitActions = new ArrayList<>();

    public ProfileLabelControls(KbProfileDialogManager dialogManager,
                                ProfileKbSubmitter submitter,
                                Function<ProfileIdentifier, Optional<AggregateProfileEntry>> entries) {
        this.dialogManager = dialogManager;
        this.submitter = submitter;
        this.entries = entries;
    }

    @Override
    public List<Action> visitKbProfile(KbProfileIdentifier profId) {
        return List.of();
    }

    @Override
    public List<Action> visitQueryAggregate(QueryAggregateIdentifier profId) {
        return aggregateActions(profId);
    }

    @Override
    public List<Action> visitFileAggregate(FileProfileIdentifier profId) {
        return aggregateActions(profId);
    }

    @Override
    public List<Action> visitDefault(ProfileIdentifier profId) {
        return List.of();
    }

    public void dialogStateChanged() {
        // While the submission dialog is showing, submitting is blocked on all labels at once; it
        // is allowed again once the dialog closes.
        boolean enabled = !dialogManager.isSubmissionDialogShowing();
        submitActions.forEach(action -> action.setEnabled(enabled));
    }

    private List<Action> aggregateActions(ProfileIdentifier profId) {
        Action samples = new AbstractAction("Samples", SAMPLES_ICON) {
            @Override
            public void actionPerformed(ActionEvent e) {
                showSampleList(profId, (Component) e.getSource());
            }
        };
        samples.putValue(Action.SHORT_DESCRIPTION, "List the samples of this aggregate");

        Action submit = new AbstractAction("Submit to KB", SUBMIT_ICON) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The entry is fetched on each press rather than when the action is built, so a
                // press after loading finishes sees the loaded aggregate.
                Optional<AggregateProfileEntry> entry = entries.apply(profId);
                if (entry.isPresent() && submitter.canSubmit(entry.get())) {
                    submitter.submit(entry.get());
                } else {
                    // An absent entry means loading has not finished; a present entry that the
                    // submitter refuses is reported as having no samples.
                    JOptionPane.showMessageDialog((Component) e.getSource(),
                            entry.isPresent() ? "The aggregate has no samples to submit." : "The aggregate is still loading.",
                            "Submit to KB", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        };
        submit.putValue(Action.SHORT_DESCRIPTION, "Submit this aggregate to the KB as a profile");
        // A label built while the dialog is open starts disabled, matching the actions that
        // already exist.
        submit.setEnabled(!dialogManager.isSubmissionDialogShowing());
        submitActions.add(submit);
        return List.of(samples, submit);
    }

    private void showSampleList(ProfileIdentifier profId, Component parent) {
        Optional<AggregateProfileEntry> entry = entries.apply(profId);
        if (entry.isEmpty()) {
            JOptionPane.showMessageDialog(parent, "The aggregate is still loading.", profId.getName(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        List<String> names = entry.get().getSampleNames();
        JList<String> list = new JList<>(names.toArray(new String[0]));
        // Shows between 1 and 15 rows: 0 names still gives 1 row, 7 names give 7 rows, and 40
        // names give 15 rows with the rest scrolled.
        list.setVisibleRowCount(Math.min(Math.max(names.size(), 1), 15));
        JOptionPane.showMessageDialog(parent, new JScrollPane(list),
                profId.getName() + " - " + names.size() + " samples", JOptionPane.PLAIN_MESSAGE);
    }

    private static ImageIcon icon(String name) {
        return new ImageIcon(UIResources.loadIcon(name).getImage().getScaledInstance(14, 14, Image.SCALE_SMOOTH));
    }
}
