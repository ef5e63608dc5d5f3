/*
 * Builds the Swing panel that holds the options for finding structural-variant cases similar to
 * the current one, and keeps it in sync in both directions with a shared SimilarCasesOptions.
 * createPanel must run first, because it creates every model and control that createListeners and
 * previousCasesQueryChanged later use. When the user edits a control, a listener converts the
 * displayed unit (KB or percent) to the stored unit (base pairs or ratio), writes it to the
 * options and calls notifyChanged. previousCasesQueryChanged works the other way: it copies the
 * options into the controls while model listeners are muted through the shared
 * PreviousSimilarQueryListenerState, so the refresh does not write values back. Sort choices are
 * handled by an embedded sort panel.
 */
package bd.nexus.view.cn.drilldown;

import java.awt.Font;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Receives option-change callbacks from SimilarCasesOptions and redraws its controls from the
 * stored values.
 */
class SimilarCasesQuerySvMenu implements SimilarCasesOptions.Listener {
    /**
     * Left indent for rows under a bold section header; radio buttons use a gap of 11 and rows
     * nested under a radio button use a gap of 32.
     */
    private static final String INDENT_CONSTRAINT = "gapleft 21";

    private final PreviousSimilarQueryListenerState previousSimilarQueryListenerState;
    private final SimilarCasesOptions similarCasesOptions;
    private final SimilarCaseQuerySortPanel sortOptions;
    /**
     * All models and controls below stay null until createPanel runs, so no listener or refresh
     * may touch them before that.
     */
    private DoubleModel delDupPaddingModel;
    private DoubleModel insIvdPaddingModel;
    private DoubleModel delDupSvlenModel;
    private DoubleModel insIvdSvlenModel;
    private DoubleModel delDupOverlapPercentModel;
    private JRadioButton queryRegionByDistance;
    private JRadioButton queryRegionByOverlap;
    private DoubleModel gdPaddingModel;
    private JCheckBox gdDirectionActivator;

    SimilarCasesQuerySvMenu(PreviousSimilarQueryListenerState previousSimilarQueryListenerState, SimilarCasesOptions similarCasesOptions) {
        this.previousSimilarQueryListenerState = previousSimilarQueryListenerState;
        this.similarCasesOptions = similarCasesOptions;
        this.sortOptions = new SvSimilarCasesQuerySortPanel(previousSimilarQueryListenerState, similarCasesOptions);
    }

    JPanel createPanel() {
        // 0  [left]  5  [center]  0  [left]
        JPanel result = new JPanel(new MigLayout("fillx", "0[left, fill]5[100, center, fill]0[left]", ""));

        Font font = result.getFont();
        // Same face and size as the panel's default font, only bold, so the section headers match
        // the rest of the panel.
        Font boldFont = new Font(font.getFontName(), Font.BOLD, font.getSize());
        JLabel delDupLabel = new JLabel("Deletions and Duplications");
        delDupLabel.setFont(boldFont);
        result.add(delDupLabel, "spanx, wrap");

        // The starting values given to these models are replaced from similarCasesOptions when
        // createPanel calls previousCasesQueryChanged at its end; here 0.5 shows as 50.0 within a
        // 0 to 100 range.
        delDupSvlenModel = new DoubleModel(ratioToPercent(0.5), 0, 100);
        JLabel delDupSvlenLabel = new JLabel("Event length similarity percentage");
        DoubleTextField delDupSvlenField = new DoubleTextField(delDupSvlenModel);
        result.add(delDupSvlenLabel, "pushx, " + INDENT_CONSTRAINT);
        result.add(delDupSvlenField);
        result.add(new JLabel("%"), "wrap");

        // Overlap and proximity are mutually exclusive modes for matching deletions and
        // duplications; the ButtonGroup formed below enforces this.
        queryRegionByOverlap = new JRadioButton("Match events based on overlap");
        result.add(queryRegionByOverlap, "spanx, wrap, gapleft 11");

        // Overlap is stored as a percentage, not a ratio, so this model passes its value through
        // without conversion.
        delDupOverlapPercentModel = new DoubleModel(50.0, 0, 100);
        JLabel delDupOverlapPercentLabel = new JLabel("Minimum region overlap percentage");
        DoubleTextField delDupOverlapPercentField = new DoubleTextField(delDupOverlapPercentModel);
        result.add(delDupOverlapPercentLabel, "pushx, gapleft 32");
        result.add(delDupOverlapPercentField);
        result.add(new JLabel("%"), "wrap");

        queryRegionByDistance = new JRadioButton("Match events based on proximity");
        result.add(queryRegionByDistance, "spanx, wrap, gapleft 11");

        // Distances are shown in KB but stored in base pairs, e.g. 10000 bp shows as 10.0; the
        // upper bound is positive infinity, so only negative values are out of range.
        delDupPaddingModel = new DoubleModel(bpToKb(10000L), 0, Double.POSITIVE_INFINITY);
        JLabel delDupPaddingLabel = new JLabel("Maximum distance between events");
        DoubleTextField delDupPaddingField = new DoubleTextField(delDupPaddingModel);
        delDupPaddingField.setHorizontalAlignment(SwingConstants.RIGHT);
        result.add(delDupPaddingLabel, "growx, pushx, gapleft 32");
        result.add(delDupPaddingField);
        result.add(new JLabel("KB"), "wrap");

        result.add(Box.createVerticalStrut(8), "wrap, spanx");

        JLabel insIvdLabel = new JLabel("Insertions and Inverted Duplications");
        insIvdLabel.setFont(boldFont);
        result.add(insIvdLabel, "spanx, wrap");
        insIvdSvlenModel = new DoubleModel(ratioToPercent(0.5), 0, 100);
        JLabel insIvdSvlenLabel = new JLabel("Event length similarity percentage");
        DoubleTextField insIvdSvlenField = new DoubleTextField(insIvdSvlenModel);
        result.add(insIvdSvlenLabel, "pushx, " + INDENT_CONSTRAINT);
        result.add(insIvdSvlenField);
        result.add(new JLabel("%"), "wrap");

        insIvdPaddingModel = new DoubleModel(bpToKb(10000L), 0, Double.POSITIVE_INFINITY);
        JLabel insIvdPaddingLabel = new JLabel("Maximum distance between events");
        DoubleTextField insIvdPaddingField = new DoubleTextField(insIvdPaddingModel);
        insIvdPaddingField.setHorizontalAlignment(SwingConstants.RIGHT);
        result.add(insIvdPaddingLabel, "pushx, " + INDENT_CONSTRAINT);
        result.add(insIvdPaddingField);
        result.add(new JLabel("KB"), "wrap");

        result.add(Box.createVerticalStrut(8), "wrap, spanx");
        JLabel gdLabel = new JLabel("Inversions, Interchr Translocations, and Intrachr Fusions");
        gdLabel.setFont(boldFont);
        result.add(gdLabel, "spanx, wrap");
        // This section starts at a wider distance than the other two, 50000 bp, shown as 50.0 KB.
        gdPaddingModel = new DoubleModel(bpToKb(50000L), 0, Double.POSITIVE_INFINITY);
        JLabel gdPaddingLabel = new JLabel("Maximum distance between events");
        DoubleTextField gdPaddingField = new DoubleTextField(gdPaddingModel);
        result.add(gdPaddingLabel, "pushx, " + INDENT_CONSTRAINT);
        result.add(gdPaddingField);
        result.add(new JLabel("KB"), "wrap");
        gdDirectionActivator = new JCheckBox("Match directions");
        result.add(gdDirectionActivator, "wrap, gapleft 11");

        // Grouping happens after both radio buttons exist; once grouped, selecting one clears the
        // other.
        ButtonGroup regionQueryGroup = new ButtonGroup();
        regionQueryGroup.add(queryRegionByOverlap);
        regionQueryGroup.add(queryRegionByDistance);

        result.add(sortOptions, "spanx, growx, pad 0");

        // Listeners are attached only after every model exists, since each lambda reads its own
        // model.
        createListeners();

        // Pushes the current option values into the freshly built controls; the two flags do not
        // affect what the method does.
        previousCasesQueryChanged(true, false); /* calls the same updater as changed */

        return result;
    }

    /**
     * Each listener writes exactly one option and then calls notifyChanged, but only while
     * listeners are not muted, so refreshes coming from previousCasesQueryChanged are not echoed
     * back into the options.
     */
    private void createListeners() {
        delDupPaddingModel.addChangeListener((e) -> {
            if (previousSimilarQueryListenerState.modelListenersNotMuted()) {
                // For example, 12.5 KB typed into the field is stored as 12500 bp.
                similarCasesOptions.setSvDelDupPadding(doubleKbToBp(delDupPaddingModel.getValue()));
                similarCasesOptions.notifyChanged();
            }
        });

        delDupSvlenModel.addChangeListener((e) -> {
            if (previousSimilarQueryListenerState.modelListenersNotMuted()) {
                // For example, 75 in the field is stored as a minimum ratio of 0.75.
                similarCasesOptions.setDelDupSvlenMinRatio(percentToRatio(delDupSvlenModel.getValue()));
                similarCasesOptions.notifyChanged();
            }
        });

        delDupOverlapPercentModel.addChangeListener((e) -> {
            if (previousSimilarQueryListenerState.modelListenersNotMuted()) {
                similarCasesOptions.setSvDelDupOverlapPercent(delDupOverlapPercentModel.getValue());
                similarCasesOptions.notifyChanged();
            }
        });

        // Radio buttons and the checkbox use action listeners, which Swing fires on user clicks
        // but not on setSelected, so the programmatic refresh does not reach these handlers.
        queryRegionByOverlap.addActionListener((e) -> {
            if (previousSimilarQueryListenerState.modelListenersNotMuted()) {
                similarCasesOptions.setSvRegionQueryMode(SimilarCasesOptions.SvRegionQueryMode.OVERLAP);
                similarCasesOptions.notifyChanged();
            }
        });

        queryRegionByDistance.addActionListener((e) -> {
            if (previousSimilarQueryListenerState.modelListenersNotMuted()) {
                similarCasesOptions.setSvRegionQueryMode(SimilarCasesOptions.SvRegionQueryMode.DISTANCE);
                similarCasesOptions.notifyChanged();
            }
        });

        insIvdPaddingModel.addChangeListener((e) -> {
            if (previousSimilarQueryListenerState.modelListenersNotMuted()) {
                similarCasesOptions.setSvInsIvdPadding(doubleKbToBp(insIvdPaddingModel.getValue()));
                similarCasesOptions.notifyChanged();
            }
        });

        insIvdSvlenModel.addChangeListener((e) -> {
            if (previousSimilarQueryListenerState.modelListenersNotMuted()) {
                similarCasesOptions.setInsIvdSvlenMinRatio(percentToRatio(insIvdSvlenModel.getValue()));
                similarCasesOptions.notifyChanged();
            }
        });

        gdPaddingModel.addChangeListener((e) -> {
            if (previousSimilarQueryListenerState.modelListenersNotMuted()) {
                similarCasesOptions.setSvGdPadding(doubleKbToBp(gdPaddingModel.getValue()));
                similarCasesOptions.notifyChanged();
            }
        });

        gdDirectionActivator.addActionListener((e) -> {
            if (previousSimilarQueryListenerState.modelListenersNotMuted()) {
                similarCasesOptions.setSvMatchDirections(gdDirectionActivator.isSelected());
                similarCasesOptions.notifyChanged();
            }
        });
    }

    /**
     * Rounds to the nearest base pair, e.g. 1.2345 KB becomes 1234.5 and then 1235; positive
     * infinity, which the padding models allow, rounds to Long.MAX_VALUE.
     */
    private long doubleKbToBp(double valueKb) {
        return Math.round(valueKb * 1000.0);
    }

    /**
     * Floating division keeps fractions, e.g. 1500 bp becomes 1.5 KB.
     */
    private double bpToKb(long valueBp) {
        return valueBp / 1000.0;
    }

    private double ratioToPercent(double ratio) {
        return 100.0 * ratio;
    }

    private double percentToRatio(double percent) {
        return 0.01 * percent;
    }

    /**
     * Copies every SV option into its control in display units, then refreshes the sort panel.
     * Muting first matters because each setValue fires change events; without it the listeners
     * would write the converted value back into the options and call notifyChanged during the
     * refresh.
     */
    @Override
    public void previousCasesQueryChanged(boolean similarityChanged, boolean presentationChanged) {
        previousSimilarQueryListenerState.muteModelListeners(true);

        delDupPaddingModel.setValue(bpToKb(similarCasesOptions.getSvDelDupPadding()));
        delDupSvlenModel.setValue(ratioToPercent(similarCasesOptions.getDelDupSvlenMinRatio()));
        delDupOverlapPercentModel.setValue(similarCasesOptions.getSvDelDupOverlapPercent());
        SimilarCasesOptions.SvRegionQueryMode regionQueryMode = similarCasesOptions.getSvRegionQueryMode();
        // Any mode other than OVERLAP, including null, selects proximity matching.
        if (regionQueryMode == SimilarCasesOptions.SvRegionQueryMode.OVERLAP) {
            queryRegionByOverlap.setSelected(true);
        } else {
            queryRegionByDistance.setSelected(true);
        }
        insIvdPaddingModel.setValue(bpToKb(similarCasesOptions.getSvInsIvdPadding()));
        insIvdSvlenModel.setValue(ratioToPercent(similarCasesOptions.getInsIvdSvlenMinRatio()));
        gdPaddingModel.setValue(bpToKb(similarCasesOptions.getSvGdPadding()));
        gdDirectionActivator.setSelected(similarCasesOptions.getSvMatchDirections());

        // Listeners are unmuted before the sort panel refreshes, so the sort panel's own refresh
        // runs with listeners active.
        previousSimilarQueryListenerState.muteModelListeners(false);

        sortOptions.previousCasesQueryChanged();
    }

    /**
     * No control in this panel is updated when the KB query mode changes.
     */
    @Override
    public void kbQueryModeChanged() {

    }

    /**
     * Sort panel limited to ALLOWED_SORT_KEYS_FOR_SV, which reads and writes the SV-specific sort
     * key inherited from the shared options.
     */
    private static class SvSimilarCasesQuerySortPanel extends SimilarCaseQuerySortPanel {
        SvSimilarCasesQuerySortPanel(PreviousSimilarQueryListenerState previousSimilarQueryListenerState, SimilarCasesOptions similarCasesOptions) {
            super(previousSimilarQueryListenerState, similarCasesOptions, SimilarCasesOptions.ALLOWED_SORT_KEYS_FOR_SV);
        }

        @Override
        void setSortPref(SimilarCasesOptions.SortKey sort) {
            similarCasesOptions.setSvSortKey(sort);
        }

        @Override
        SimilarCasesOptions.SortKey getSortPref() {
            return similarCasesOptions.getSvSortKey();
        }
    }
}
