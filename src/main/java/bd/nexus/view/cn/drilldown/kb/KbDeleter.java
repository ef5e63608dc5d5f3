/*
 * Deletes a KB entry through the remote KB and then tells the tracks controller to reload. delete
 * runs the blocking remote call on the caller's thread and queues the reload on the Swing event
 * thread. Subclasses pick the constitutional or the oncology call.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.RemoteKb;
import bd.kb.cache.KbId;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;

import javax.swing.SwingUtilities;

/**
 * Deletes a KB entry with all its revisions.
 */
public abstract class KbDeleter {
    private final KbProgressObserver tracksController;
    private final EventKind eventKind;
    /**
     * Package-visible for the subclasses' deleteInKb.
     */
    final KbId regionId;
    final RemoteKb remoteKb;

    KbDeleter(KbProgressObserver tracksController, EventKind eventKind, KbId regionId, RemoteKb remoteKb) {
        this.tracksController = tracksController;
        this.eventKind = eventKind;
        this.regionId = regionId;
        this.remoteKb = remoteKb;
    }

    /**
     * Blocks until the KB has deleted the entry; a refusal is thrown as is. A pending revision of
     * the entry goes too, so both tracks reload. Not for the UI threads.
     */
    public void delete() {
        deleteInKb();
        // Queued only after deleteInKb returns, so a failed delete leaves the tracks as they are.
        SwingUtilities.invokeLater(() ->
                tracksController.kbEntriesChanged(eventKind, ApprovalStatus.APPROVED, ApprovalStatus.TO_BE_REVIEWED));
    }

    /**
     * Has to block until the KB answers, since delete reloads the tracks as soon as it returns.
     */
    abstract void deleteInKb();

    public static class ConstitutionalDeleter extends KbDeleter {

        public ConstitutionalDeleter(KbProgressObserver tracksController, EventKind eventKind, KbId regionId, RemoteKb remoteKb) {
            super(tracksController, eventKind, regionId, remoteKb);
        }

        @Override
        void deleteInKb() {
            remoteKb.deleteConstitutionalEvent(regionId);
        }
    }

    public static class OncologyDeleter extends KbDeleter {

        public OncologyDeleter(KbProgressObserver tracksController, EventKind eventKind, KbId regionId, RemoteKb remoteKb) {
            super(tracksController, eventKind, regionId, remoteKb);
        }

        @Override
        void deleteInKb() {
            remoteKb.deleteOncologyEvent(regionId);
        }
    }
}
