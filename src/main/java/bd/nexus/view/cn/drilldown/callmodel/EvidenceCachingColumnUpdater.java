/*
 * Holds the phenotype, SAP score and SAP comment columns in a fixed array together with the call
 * data controller. Each listener callback clears the columns' caches first and only then calls
 * dataColumnChanged, so the redraw that follows reads recomputed values rather than stale cached
 * ones. A sample info change clears whole caches, while a transcript change clears only the given
 * call's entries.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleInfo;

/**
 * Keeps the phenotype, SAP score and SAP comment columns' caches in step: a change of the sample's
 * phenotypes clears them all, a transcript chosen for a call clears that call's values; the table
 * is then told that the columns changed.
 */
class EvidenceCachingColumnUpdater implements SampleInfo.Listener, CallDataController.TranscriptSelectionListener {

    private final CachingGenomeDataColumn<?, ?>[] columns;
    private final CallDataController controller;

    EvidenceCachingColumnUpdater(SampleInfo sampleInfo, CachingGenomeDataColumn<?, ?> phenotypes,
                                 CachingGenomeDataColumn<?, ?> sapScore, CachingGenomeDataColumn<?, ?> sapComment,
                                 CallDataController controller) {
        this.columns = new CachingGenomeDataColumn<?, ?>[]{phenotypes, sapScore, sapComment};
        this.controller = controller;
    }

    @Override
    public void sampleInfoChanged() {
        for (CachingGenomeDataColumn<?, ?> column : columns) {
            column.invalidateCache();
        }
        // Called once after all three columns are cleared, not once per column.
        controller.dataColumnChanged();
    }

    @Override
    public void transcriptSelectionChanged(CallDetails callDetails) {
        for (CachingGenomeDataColumn<?, ?> column : columns) {
            column.invalidateCache(callDetails);
        }
        // Other calls keep their cached values; only the rows of this call are computed again.
        controller.dataColumnChanged();
    }
}
