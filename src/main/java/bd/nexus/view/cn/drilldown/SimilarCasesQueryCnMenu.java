/*
 * Builds the copy-number tab of the similar-cases query menu and keeps it in two-way sync with a
 * shared SimilarCasesOptions. When the user edits the similarity checkbox, the bounded score field
 * or the same-type checkbox, the value is written into the options and notifyChanged is called.
 * previousCasesQueryChanged copies option values back into the widgets. Writes from the score
 * model are suppressed through the PreviousSimilarQueryListenerState passed in, so pushing a value
 * into the model does not come back as a new change. createPanel must run before any notification
 * reaches this object, because the widgets it syncs are created there.
 */
package bd.nexus.view.cn.drilldown;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;
import legacy.bd.ui.ValidatingTextField;

import net.miginfocom.swing.MigLayout;

class SimilarCasesQueryCnMenu implements SimilarCasesOptions.Listener {
    private final PreviousSimilarQueryListenerState previousSimilarQueryListenerState;
    private final SimilarCasesOptions similarCasesOptions;
    private final SimilarCaseQuerySortPanel sortOptions;
    private final DoubleModel similarityDoubleModel;
    private JCheckBox similarityActivator;
    private ValidatingTextField field;
    private JCheckBox cnQueryModeCB;

    SimilarCasesQueryCnMenu(PreviousSimilarQueryListenerState previousSimilarQueryListenerState,
            SimilarCasesOptions similarCasesOptions) {
        this.previousSimilarQueryListenerState = previousSimilarQueryListenerState;
        this.similarCasesOptions = similarCasesOptions;

        this.sortOptions = new SimilarCaseQuerySortPanel(previousSimilarQueryListenerState, similarCasesOptions,
                SimilarCasesOptions.ALLOWED_SORT_KEYS_FOR_CN_SEQVAR);

        // The model starts at the options' current score and is bounded by the options' lower and
        // upper limits.
        this.similarityDoubleModel = new DoubleModel(this.similarCasesOptions.getMinimumSimilarityScore(),
                this.similarCasesOptions.getMinimumSimilarityScoreLowerBound(),
                this.similarCasesOptions.getMinimumSimilarityScoreUpperBound());
        // Forwards edits to the options unless muted; setSimilarityScore mutes it so that a
        // programmatic sync does not call notifyChanged a second time.
        similarityDoubleModel.addChangeListener(e -> {
            if (previousSimilarQueryListenerState.modelListenersNotMuted()) {
                similarCasesOptions.setMinimumSimilarity(similarityDoubleModel.getValue());
                similarCasesOptions.notifyChanged();
            }
        });
    }

    JPanel createPanel() {
        JPanel result = new JPanel(new MigLayout("fillx",
                "0[left, fill]5[100, center, fill]0[left]", ""));

        this.similarityActivator = new JCheckBox("Minimum region similarity score");
        this.similarityActivator.addActionListener(actionEvent -> {
            this.similarCasesOptions.setMinimumSimilarityScoreEnabled(this.similarityActivator.isSelected());
            this.similarCasesOptions.notifyChanged();
        });
        this.field = new DoubleTextField(this.similarityDoubleModel);
        this.field.setFocusable(true);
        this.field.setEditable(true);
        this.field.setHorizontalAlignment(SwingConstants.RIGHT);

        // Reads similarityActivator and field, so it must come after both are created.
        setSimilarityScoreEnabled(this.similarCasesOptions.isMinimumSimilarityScoreEnabled());

        result.add(this.similarityActivator);
        result.add(this.field, "wrap");


        this.cnQueryModeCB = new JCheckBox("Limit CNV matches to same type (gain/loss)");
        this.cnQueryModeCB.addActionListener( e -> {
            // Checked limits matches to the same event type (gain or loss); unchecked uses
            // COMBINED_CN.
            SimilarCasesOptions.CNQueryMode value = cnQueryModeCB.isSelected() ? SimilarCasesOptions.CNQueryMode.SAME_EVENT : SimilarCasesOptions.CNQueryMode.COMBINED_CN;
            this.similarCasesOptions.setCnQueryModPref(value);
            this.similarCasesOptions.notifyChanged();
        });
        this.cnQueryModeCB.setSelected(this.similarCasesOptions.getCNQueryModePref() ==  SimilarCasesOptions.CNQueryMode.SAME_EVENT);
        result.add(cnQueryModeCB, "wrap");

        result.add(this.sortOptions, "spanx, growx, pad 0");
        // Initial sync from the options; this method ignores its two arguments.
        previousCasesQueryChanged(true, false);
        return result;
    }


    private boolean isSimilarityScoreDifferent(double updatedScore) {
        // Exact double comparison; for example, a model value of 0.8 and an options value of 0.8
        // skip the write, which avoids a redundant change event.
        return similarityDoubleModel.getValue() != updatedScore;
    }

    private void setSimilarityScore(double updatedScore) {
        // The mute flag belongs to the parent menu's shared state and is set around the write so
        // the model's change listener does not copy the value back and notify again.
        this.previousSimilarQueryListenerState.muteModelListeners(true);
        similarityDoubleModel.setValue(updatedScore);
        this.previousSimilarQueryListenerState.muteModelListeners(false);
    }

    private void setSimilarityScoreEnabled (boolean enabled) {
        this.similarityActivator.setSelected(enabled);
        this.field.setEnabled(enabled);
    }


    @Override
    public void previousCasesQueryChanged(boolean similarityChanged, boolean presentationChanged) {
        setSimilarityScoreEnabled(similarCasesOptions.isMinimumSimilarityScoreEnabled());
        double updatedScore = similarCasesOptions.getMinimumSimilarityScore();
        if (isSimilarityScoreDifferent(updatedScore))
            setSimilarityScore(updatedScore);

        SimilarCasesOptions.CNQueryMode updatedMode = this.similarCasesOptions.getCNQueryModePref();
        boolean stateToUpdate = updatedMode == SimilarCasesOptions.CNQueryMode.SAME_EVENT;
        // setSelected on a JCheckBox does not fire its ActionListener, so this sync does not write
        // back to the options.
        cnQueryModeCB.setSelected(stateToUpdate);

        sortOptions.previousCasesQueryChanged();
    }

    @Override
    public void kbQueryModeChanged() {
        // Not relevant.
    }

}
