/*
 * Counts panel overlaps over only the rows the given sorter lets through, using
 * PanelAllEventsEvaluator's overlap test. Each view row is mapped back to its model row before the
 * call model is read.
 */
package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import java.util.List;

import javax.swing.RowSorter;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * Tells how many of the events that pass the review's filters overlap the selected gene panel.
 */
public class PanelFilteredEvaluator {

    private final PanelsModel panelsModel;
    private final SampleCallModel sampleCallModel;

    public PanelFilteredEvaluator(PanelsModel panelsModel, SampleCallModel sampleCallModel) {
        this.panelsModel = panelsModel;
        this.sampleCallModel = sampleCallModel;
    }

    /** Counts over the rows the filtered sorter shows. */
    public int countOverlappingEvents(RowSorter<?> filteredRowSorter) {
        List<ChromosomeRegion> panelRegions = panelsModel.getSelectedPanelRegions();
        int count = 0;
        for (int viewRow = 0; viewRow < filteredRowSorter.getViewRowCount(); viewRow++) {
            // The call model is indexed by model row, so in a sorted, filtered table view row 0
            // may be, for example, model row 7.
            int modelIndex = filteredRowSorter.convertRowIndexToModel(viewRow);
            if (PanelAllEventsEvaluator.overlaps(sampleCallModel.getEventRegions(modelIndex), panelRegions)) {
                count++;
            }
        }
        return count;
    }
}
