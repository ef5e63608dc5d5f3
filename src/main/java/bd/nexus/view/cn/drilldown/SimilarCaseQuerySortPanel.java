/*
 * Radio-button panel that keeps the sort key held in a SimilarCasesOptions and the selected button
 * in step. Clicking a button stores its key and notifies the options' listeners, unless the shared
 * listener state reports them muted. previousCasesQueryChanged works the other way and selects the
 * button for the key the options currently hold. The constructor builds the buttons, wires their
 * listeners and then syncs the selection once.
 */
package bd.nexus.view.cn.drilldown;

import java.awt.FlowLayout;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

class SimilarCaseQuerySortPanel extends JPanel {

    /**
     * EnumMap iterates in enum declaration order and holds only the keys passed to the
     * constructor.
     */
    private final EnumMap<SimilarCasesOptions.SortKey, AbstractButton> sortKeyButtons =
            new EnumMap<>(SimilarCasesOptions.SortKey.class);
    private final PreviousSimilarQueryListenerState previousSimilarQueryListenerState;

    final SimilarCasesOptions similarCasesOptions;

    SimilarCaseQuerySortPanel(PreviousSimilarQueryListenerState previousSimilarQueryListenerState,
                              SimilarCasesOptions similarCasesOptions,
                              SimilarCasesOptions.SortKey[] sortOptions) {

        this.previousSimilarQueryListenerState = previousSimilarQueryListenerState;
        this.similarCasesOptions = similarCasesOptions;

        initComponents(sortOptions);
    }

    void setSortPref(SimilarCasesOptions.SortKey sort) {
        similarCasesOptions.setSortKey(sort);
    }

    SimilarCasesOptions.SortKey getSortPref() {
        return similarCasesOptions.getSortKey();
    }

    private void initComponents(SimilarCasesOptions.SortKey[] sortOptions) {
        createSortOptions(sortOptions);
        connectButtonListeners();
        // Requires the stored sort key to be one of sortOptions, otherwise get returns null and
        // setSortButton throws.
        previousCasesQueryChanged();
    }

    private void createSortOptions(SimilarCasesOptions.SortKey[] sortOptions) {
        setLayout(new FlowLayout(FlowLayout.TRAILING));

        ButtonGroup sortKeyGroup = new ButtonGroup();

        JLabel sortByLabel = new JLabel("Sort by");
        add(sortByLabel);

        for (SimilarCasesOptions.SortKey sort : sortOptions) {
            JRadioButton sortOptionButton = new JRadioButton(sort.sortLabel);
            sortKeyButtons.put(sort, sortOptionButton);
            sortKeyGroup.add(sortOptionButton);
            add(sortOptionButton);
        }
    }

    private void connectButtonListeners() {
        for (Map.Entry<SimilarCasesOptions.SortKey, AbstractButton> entry : sortKeyButtons.entrySet()) {
            final SimilarCasesOptions.SortKey sortKey = entry.getKey();
            entry.getValue().addActionListener(e -> {
                // While muted, a click still moves the radio selection, but the options keep their
                // old key and no notification fires.
                if (previousSimilarQueryListenerState.modelListenersNotMuted()) {
                    setSortPref(sortKey);
                    similarCasesOptions.notifyChanged();
                }
            });
        }
    }

    void previousCasesQueryChanged() {
        final SimilarCasesOptions.SortKey updatedSortKey = getSortPref();
        // Programmatic setSelected on a radio button fires no ActionEvent, so syncing from the
        // model never loops back into notifyChanged.
        if (!isSortButtonSelected(updatedSortKey)) {
            setSortButton(updatedSortKey);
        }
    }

    private void setSortButton(SimilarCasesOptions.SortKey updatedSortKey) {
        final AbstractButton b = sortKeyButtons.get(updatedSortKey);
        b.setSelected(true);
    }

    private boolean isSortButtonSelected(SimilarCasesOptions.SortKey updatedSortKey) {
        final AbstractButton b = sortKeyButtons.get(updatedSortKey);
        return b.isSelected();
    }
}
