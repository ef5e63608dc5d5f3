/*
 * Builds the sequence-variant tab: a hint that matches are restricted to the same event type, two
 * exclusive radio buttons choosing overlap or exact-allele matching, and the shared sort panel. A
 * button click sets the seqvar query mode in SimilarCasesOptions and notifies, unless the parent's
 * listener state is muted. previousCasesQueryChanged selects the button that matches the options'
 * mode, then lets the sort panel sync itself. createPanel must run before any notification
 * arrives, since the buttons are created there.
 */
package bd.nexus.view.cn.drilldown;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

class SimilarCasesQuerySeqvarMenu implements SimilarCasesOptions.Listener {
    private final PreviousSimilarQueryListenerState previousSimilarQueryListenerState;
    private final SimilarCasesOptions similarCasesOptions;
    private final SimilarCaseQuerySortPanel sortOptions;
    private JRadioButton queryOverlapButton;
    private JRadioButton queryAlleleSpecificButton;

    SimilarCasesQuerySeqvarMenu(PreviousSimilarQueryListenerState previousSimilarQueryListenerState,
            SimilarCasesOptions similarCasesOptions) {
        this.previousSimilarQueryListenerState = previousSimilarQueryListenerState;
        this.similarCasesOptions = similarCasesOptions;

        this.sortOptions = new SimilarCaseQuerySortPanel(previousSimilarQueryListenerState, similarCasesOptions,
                SimilarCasesOptions.ALLOWED_SORT_KEYS_FOR_CN_SEQVAR);
    }

    JPanel createPanel() {
        JPanel result = new JPanel(new MigLayout("fillx",
                "0[left, fill]5[100, center, fill]0[left]", ""));

        JLabel matchEventTypeHint = new JLabel("Sequence variant matches are limited to same event type.");
        result.add(matchEventTypeHint, "spanx, wrap, gapleft 11");

        queryOverlapButton = new JRadioButton("Match events based on overlap");
        result.add(queryOverlapButton, "spanx, wrap, gapleft 11");

        queryAlleleSpecificButton = new JRadioButton("Match events based on exact allele position and sequence");
        result.add(queryAlleleSpecificButton, "spanx, wrap, gapleft 11");

        // The group deselects the other button whenever one is selected, so at most one mode shows
        // as active.
        ButtonGroup seqvarQueryModeGroup = new ButtonGroup();
        seqvarQueryModeGroup.add(queryOverlapButton);
        seqvarQueryModeGroup.add(queryAlleleSpecificButton);

        result.add(this.sortOptions, "spanx, growx, pad 0");
        // Listeners are attached after both buttons exist and before the initial sync.
        createListeners();
        previousCasesQueryChanged(true, false);
        return result;
    }

    private void createListeners() {
        // Fires on user clicks; setSelected calls in previousCasesQueryChanged do not fire
        // ActionEvents.
        queryOverlapButton.addActionListener(e -> {
            if (previousSimilarQueryListenerState.modelListenersNotMuted()) {
                similarCasesOptions.setSeqvarQueryMode(SimilarCasesOptions.SeqvarQueryMode.OVERLAP);
                similarCasesOptions.notifyChanged();
            }
        });

        queryAlleleSpecificButton.addActionListener(e -> {
            if (previousSimilarQueryListenerState.modelListenersNotMuted()) {
                similarCasesOptions.setSeqvarQueryMode(SimilarCasesOptions.SeqvarQueryMode.ALLELE_SPECIFIC);
                similarCasesOptions.notifyChanged();
            }
        });
    }

    @Override
    public void previousCasesQueryChanged(boolean similarityChanged, boolean presentationChanged) {
        SimilarCasesOptions.SeqvarQueryMode updatedMode = this.similarCasesOptions.getSeqvarQueryMode();
        // Selects a button only when it is not already selected, and the group clears the other
        // one; if the mode is neither value, both buttons keep their state.
        if (!queryOverlapButton.isSelected() && updatedMode == SimilarCasesOptions.SeqvarQueryMode.OVERLAP)
            queryOverlapButton.setSelected(true);
        if (!queryAlleleSpecificButton.isSelected() && updatedMode == SimilarCasesOptions.SeqvarQueryMode.ALLELE_SPECIFIC)
            queryAlleleSpecificButton.setSelected(true);
        sortOptions.previousCasesQueryChanged();
    }

    @Override
    public void kbQueryModeChanged() {
        // Not relevant.
    }
}
