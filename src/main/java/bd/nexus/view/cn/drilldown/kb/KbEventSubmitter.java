/*
 * Holds what a KB pane needs to submit an entry: the flag saying whether the forms are complete,
 * the request to run, and which tracks to reload. submit runs the request on the caller's thread.
 * Once the request returns, it queues the reload of those tracks on the Swing event thread.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;

import javafx.beans.value.ObservableBooleanValue;

import javax.swing.SwingUtilities;

/**
 * Sends an entry shown in a KB pane to the KB and has the KB tracks it changes reloaded.
 *
 * @param <T> the dto type of the entry
 */
public class KbEventSubmitter<T> {
    private final ObservableBooleanValue canSubmit;
    private final Runnable submitRequestToKb;
    private final KbProgressObserver tracksController;
    private final EventKind eventKind;
    /**
     * Passed on unchanged to kbEntriesChanged after each submit.
     */
    private final ApprovalStatus[] tracksToUpdate;

    /**
     * @param properties the pane's properties; they write straight through to the dto that the
     *                   request sends, so nothing else is kept from them
     */
    public KbEventSubmitter(AbstractKbModelProperties<T> properties,
                            ObservableBooleanValue canSubmit,
                            Runnable submitRequestToKb,
                            KbProgressObserver tracksController,
                            EventKind eventKind,
                            ApprovalStatus... tracksToUpdate) {
        this.canSubmit = canSubmit;
        this.submitRequestToKb = submitRequestToKb;
        this.tracksController = tracksController;
        this.eventKind = eventKind;
        this.tracksToUpdate = tracksToUpdate;
    }

    /**
     * Whether the forms hold everything the KB needs.
     */
    public ObservableBooleanValue canSubmit() {
        return canSubmit;
    }

    /**
     * Blocks until the KB has taken the entry; a refusal is thrown as is. Not for the UI threads.
     */
    public void submit() {
        submitRequestToKb.run();
        // Not reached when the request throws, so a refused entry triggers no reload.
        SwingUtilities.invokeLater(() -> tracksController.kbEntriesChanged(eventKind, tracksToUpdate));
    }
}
