/*
 * Tests and counts call model events against the regions of the panel selected in PanelsModel.
 * Both test and countOverlappingEvents use the static overlaps method, which
 * PanelFilteredEvaluator also calls, so the overlap rule lives in one place. Each call reads the
 * panel regions again, so a new selection takes effect on the next call without any reset.
 */
package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import java.util.List;
import java.util.function.IntPredicate;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * Tells, for every event of the review, whether it overlaps the selected gene panel.
 */
public class PanelAllEventsEvaluator implements IntPredicate {

    private final PanelsModel panelsModel;
    private final SampleCallModel sampleCallModel;

    public PanelAllEventsEvaluator(PanelsModel panelsModel, SampleCallModel sampleCallModel) {
        this.panelsModel = panelsModel;
        this.sampleCallModel = sampleCallModel;
    }

    /** Whether the event of that model row overlaps the selected panel; false when none is selected. */
    @Override
    public boolean test(int modelIndex) {
        // The panel regions are fetched again for every row. When nothing is selected the list is
        // empty, so overlaps returns false for each event.
        return overlaps(sampleCallModel.getEventRegions(modelIndex), panelsModel.getSelectedPanelRegions());
    }

    /** The number of events that overlap the selected panel. */
    public int countOverlappingEvents() {
        // The regions are read once before the loop. Because getSelectedPanelRegions returns a
        // copy, the whole count uses one panel even if the selection changes while it runs.
        List<ChromosomeRegion> panelRegions = panelsModel.getSelectedPanelRegions();
        int count = 0;
        for (int i = 0; i < sampleCallModel.getRowCount(); i++) {
            if (overlaps(sampleCallModel.getEventRegions(i), panelRegions)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns true as soon as any event region meets any panel region. An event with no regions,
     * or an empty panel list, gives false. The work grows with event regions times panel regions.
     */
    static boolean overlaps(ChromosomeRegion[] eventRegions, List<ChromosomeRegion> panelRegions) {
        for (ChromosomeRegion eventRegion : eventRegions) {
            for (ChromosomeRegion panelRegion : panelRegions) {
                if (eventRegion.overlaps(panelRegion)) {
                    return true;
                }
            }
        }
        return false;
    }
}
