/*
 * Approves a pending KB revision in two steps. A subclass makes the remote approval with the
 * stored region id and RevToken, then the observer is told on the Swing thread that pending and
 * approved entries of the event kind changed.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.RemoteKb;
import bd.kb.cache.KbId;
import bd.kb.cache.RevToken;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;

import javax.swing.SwingUtilities;

/**
 * Approves the pending revision of a KB entry, as it was when its RevToken was read.
 */
public abstract class KbReviewer {
    private final KbProgressObserver tracksController;
    private final EventKind eventKind;
    /**
     * Package-visible so subclasses can pass these to their remote approval call.
     */
    final KbId regionId;
    final RevToken revToken;
    final RemoteKb remoteKb;

    KbReviewer(KbProgressObserver tracksController, EventKind eventKind, KbId regionId, RevToken revToken, RemoteKb remoteKb) {
        this.tracksController = tracksController;
        this.eventKind = eventKind;
        this.regionId = regionId;
        this.revToken = revToken;
        this.remoteKb = remoteKb;
    }

    /**
     * Blocks until the KB has approved the revision; a refusal is thrown as is. The revision then
     * leaves the pending track for the approved one, so both reload. Not for the UI threads.
     */
    public void approve() {
        // Runs first and synchronously. If it throws, the notification below is never queued, so
        // no track reload follows a failed approval.
        approveInKb();
        // Posted with invokeLater because kbEntriesChanged must run on the Swing event thread,
        // while approve itself runs off it.
        SwingUtilities.invokeLater(() ->
                tracksController.kbEntriesChanged(eventKind, ApprovalStatus.TO_BE_REVIEWED, ApprovalStatus.APPROVED));
    }

    abstract void approveInKb();
}
