/*
 * Base flow for submitting a detected call to a knowledge base. handleSubmit is the entry point:
 * for copy-number calls it first counts existing KB entries in the region that score at or above a
 * similarity threshold, asks the user to confirm if there are any, and only then opens the dialog.
 * Subclasses supply the overlap lookup and build the dialog. The open and close handlers must be
 * set before the dialog is shown, because they are attached only when showSubmissionPane creates
 * it.
 */
package bd.nexus.view.cn.drilldown;

import bd.dnacomputation.score.EventSimilarity;
import bd.kb.RemoteKb;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.uiutil.JavaFxWorker;

import java.awt.Window;
import java.util.List;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;

import javax.swing.JOptionPane;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.Pair;

public abstract class SubmitToKbHandler implements KbDialogManipulator {
    /**
     * Minimum regionScore for an existing entry to count as overlapping; the same value is quoted
     * in the confirmation message.
     */
    private static final double SIMILARITY_THRESHOLD = 0.25;
    CallDetails callDetails;
    OrganismInfo organism;
    SampleInfo sampleInfo;
    SampleTypeModel sampleType;
    HPOAccessor acc;
    Window window;
    SampleEventLink.Handler sampleLinkHandler;
    /**
     * Stay null until the setters are called; they are passed to each dialog as they are at that
     * moment.
     */
    EventHandler<DialogEvent> closeHandler;
    EventHandler<DialogEvent> openHandler;
    RemoteKb remoteKb;
    TracksController tracksController;
    /**
     * Null until the first showSubmissionPane; each submission replaces it, and getDialog returns
     * the latest one.
     */
    private JFXSubmitDialog dialog;

    public SubmitToKbHandler(
            CallDetails callDetails, OrganismInfo organism, SampleInfo sampleInfo,
            SampleTypeModel sampleType, HPOAccessor acc, Window window,
            SampleEventLink.Handler sampleLinkHandler, RemoteKb remoteKb,
            TracksController tracksController) {
        this.callDetails = callDetails;
        this.organism = organism;
        this.sampleInfo = sampleInfo;
        this.sampleType = sampleType;
        this.acc = acc;
        this.window = window;
        this.sampleLinkHandler = sampleLinkHandler;
        this.remoteKb = remoteKb;
        this.tracksController = tracksController;
    }

    public void handleSubmit() {
        // Only CN calls go through the overlap check; every other call type opens the dialog
        // directly.
        if (callDetails.callType == CallDetails.CallType.CN)
            showSubmissionPaneWithOverlapCheck();
        else
            showSubmissionPane();
    }

    public void setOnOpenHandler(EventHandler<DialogEvent> handler) {
        this.openHandler = handler;
    }

    public void setOnCloseHandler(EventHandler<DialogEvent> handler) {
        this.closeHandler = handler;
    }

    private void showSubmissionPaneWithOverlapCheck() {
        new JavaFxWorker<Integer>() {
            @Override
            protected Integer build() {
                String build = organism.build();
                String chromName = callDetails.region.chromName();
                int start = (int) callDetails.region.start(), end = (int) callDetails.region.end();

                int numOverlaps = 0;
                for (Pair<Integer, Integer> overlapRegion : getOverlapRegions(build, chromName, start, end)) {
                    // Each overlap pair is rebuilt as a region on the call's chromosome and scored
                    // against the call's region; e.g. scores of 0.1, 0.3 and 0.25 give a count of
                    // 2.
                    if (EventSimilarity.regionScore(new ChromosomeRegion(organism, callDetails.region.chromosome(), overlapRegion.first,
                            overlapRegion.second), callDetails.region) >= SIMILARITY_THRESHOLD) numOverlaps++;
                }
                return numOverlaps;
            }

            @Override
            protected void use(Integer numOverlaps) {
                boolean shouldSubmit = true;
                // With no qualifying overlaps the dialog opens without a prompt.
                if (numOverlaps > 0) shouldSubmit = userApprovedToContinue(numOverlaps);

                // JavaFX requires its windows to be created on the FX application thread, so the
                // dialog is opened through Platform.runLater.
                if (shouldSubmit) Platform.runLater(SubmitToKbHandler.this::showSubmissionPane);
            }

            private boolean userApprovedToContinue(int numOverlaps) {
                // One overlap gives "exists 1 approved entry", three give "exist 3 approved
                // entries".
                String overlapText = numOverlaps == 1 ? "exists 1 approved entry" : "exist " + numOverlaps + " approved entries";
                String message = "There already " + overlapText + " with similarity score of "
                        + SIMILARITY_THRESHOLD + " or higher in this region.\n"
                        + "You can see these in the KB CNV track. Are you sure you want to proceed?";
                String title = "Found overlapping entries";
                Object[] options = {"Proceed", "Cancel"};

                // Cancel is the default button; closing the prompt returns CLOSED_OPTION, which is
                // not YES_OPTION, so only clicking Proceed (index 0) continues.
                int result = JOptionPane.showOptionDialog(
                        window, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                        null, options, options[1]);
                return result == JOptionPane.YES_OPTION;
            }
        }.start();
    }

    abstract List<Pair<Integer, Integer>> getOverlapRegions(String build, String chromName, int start, int end);

    abstract JFXSubmitDialog createSubmitDialog();

    /**
     * Both handlers are attached before show so that the shown event reaches openHandler.
     */
    void showSubmissionPane() {
        this.dialog = createSubmitDialog();
        dialog.setOnShown(openHandler);
        dialog.setOnCloseRequest(closeHandler);
        dialog.show();
    }

    @Override
    public Dialog<?> getDialog() {
        return dialog;
    }
}
