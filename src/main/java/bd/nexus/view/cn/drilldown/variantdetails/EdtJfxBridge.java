/*
 * Connects the JavaFX variant details with the Swing review. Edits chosen in JavaFX are posted to
 * the Swing event thread, where they run while a stage permit is held. Every change notice,
 * whether from an edit, SAP scores, similar-case match data, privileges or the phenotype panel,
 * posts the same refresh runnable to the Swing thread. The current notes pane is kept so that the
 * selected tab can be read back after a rebuild.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeChangeListener;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeEvent;
import bd.nexus.view.cn.drilldown.lockedit.StageSemaphore;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelController;

import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;


/**
 * Carries work between the JavaFX variant details and the Swing review: edits made in the details
 * run on the Swing thread while holding a stage permit, and changes of the review (SAP scores,
 * similar cases, privileges, edits) rebuild the shown details.
 */
public class EdtJfxBridge implements VariantDetailsEditListener, EvidenceScoreModel.SapUpdateListener,
        SampleReviewPrivilegeChangeListener, GenePanelController.PhenotypePanelUpdateListener {

    /**
     * Runs on the Swing event thread, which is expected to rebuild the shown details.
     */
    private final Runnable refreshOnEdt;
    private final StageSemaphore inMemoryLock;
    private final BooleanSupplier eventsEditable;
    /**
     * Volatile because it is set and read from different threads, so the latest pane is the one
     * seen.
     */
    private volatile VariantTabsPane notesPane;
    /**
     * Any match-data change, whatever the chromosome, triggers a full refresh.
     */
    private final MatchingSampleCountDataManager.MatchDataUpdateListener matchDataUpdateListener =
            new MatchingSampleCountDataManager.MatchDataUpdateAdapter() {
                @Override
                public void dataUpdated(String chrName) {
                    refresh();
                }
            };

    EdtJfxBridge(Runnable refreshOnEdt, StageSemaphore inMemoryLock, BooleanSupplier eventsEditable) {
        this.refreshOnEdt = refreshOnEdt;
        this.inMemoryLock = inMemoryLock;
        this.eventsEditable = eventsEditable;
    }

    public MatchingSampleCountDataManager.MatchDataUpdateListener getMatchDataUpdateListener() {
        return matchDataUpdateListener;
    }

    void setNotesPane(VariantTabsPane notesPane) {
        this.notesPane = notesPane;
    }

    /** The tab shown in the current notes pane; 0 when there is none. Call on the JavaFX thread. */
    int getSelectedNotesTab() {
        VariantTabsPane pane = notesPane;
        // A selection index of -1, meaning nothing is selected, is clamped to 0, so callers always
        // get a valid first tab.
        return pane == null ? 0 : Math.max(0, pane.getSelectionModel().getSelectedIndex());
    }

    boolean areEventsEditable() {
        return eventsEditable.getAsBoolean();
    }

    /** Runs the edit on the Swing thread while holding a stage permit, then tells this bridge. */
    void applyEdit(int modelIndex, Runnable edit) {
        // The edit runs later on the Swing thread, never on the JavaFX thread that called this
        // method.
        SwingUtilities.invokeLater(() -> {
            // Blocks the Swing thread until a permit is free, so the edit never runs while the
            // stage is held elsewhere.
            inMemoryLock.acquire();
            try {
                edit.run();
            } finally {
                // Releasing in finally stops a failing edit from keeping the permit held. A
                // failing edit still skips the refresh, because the exception leaves the lambda
                // first.
                inMemoryLock.release();
            }
            // The refresh is posted after the permit is released, so the rebuild never runs while
            // the permit is held.
            eventEdited(modelIndex);
        });
    }

    @Override
    public void eventEdited(int modelIndex) {
        refresh();
    }

    @Override
    public void sapScoreUpdated() {
        refresh();
    }

    @Override
    public void samplePrivilegeChanged(SampleReviewPrivilegeEvent event) {
        refresh();
    }

    @Override
    public void phenotypePanelUpdated() {
        refresh();
    }

    private void refresh() {
        // Posted with invokeLater even when already on the Swing thread, so a refresh runs after
        // the current event. Each notice posts its own refresh.
        SwingUtilities.invokeLater(refreshOnEdt);
    }
}
