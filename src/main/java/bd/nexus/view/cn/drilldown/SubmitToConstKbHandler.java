/*
 * Handles submissions to the constitutional KB. It answers the base class's overlap query with
 * constitutional CNV entries from RemoteKb, and builds the submission dialog whose submit action
 * stores a constitutional DTO. The base class decides when each of these methods runs.
 */
package bd.nexus.view.cn.drilldown;

import bd.kb.RemoteKb;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.kb.dto.ConstitutionalDto;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.kb.ConstitutionalKbSubmissionPane;
import bd.nexus.view.cn.drilldown.kb.ConstitutionalSeqVarKbSubmissionPane;
import bd.nexus.view.cn.drilldown.kb.KbEventSubmitter;
import bd.nexus.view.cn.drilldown.kb.KbSubmissionDtoFactory;
import bd.nexus.view.cn.drilldown.table.TracksController;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.HBox;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.Pair;

import org.jetbrains.annotations.NotNull;

public class SubmitToConstKbHandler extends SubmitToKbHandler {
    public SubmitToConstKbHandler(CallDetails callDetails, OrganismInfo organism, SampleInfo sampleInfo,
                                  SampleTypeModel sampleType, HPOAccessor acc, Window window,
                                  SampleEventLink.Handler sampleLinkHandler, RemoteKb remoteKb,
                                  TracksController tracksController) {
        super(callDetails, organism, sampleInfo, sampleType, acc, window, sampleLinkHandler, remoteKb, tracksController);
    }

    @Override
    List<Pair<Integer, Integer>> getOverlapRegions(String build, String chromName, int start, int end) {
        List<Pair<Integer, Integer>> overlapRegions = new ArrayList<>();
        // The search is always for CNV entries; each result is reduced to its start and end so the
        // base class can score it against the call's region.
        for (ConstitutionalDto dto : remoteKb.searchOverlappingConstitutionalEvents(build, EventKind.CNV, chromName, start, end))
            overlapRegions.add(new Pair<>(dto.getStart(), dto.getEnd()));
        return overlapRegions;
    }

    @Override
    JFXSubmitDialog createSubmitDialog() {
        ConstitutionalKbSubmissionPane pane = getKbSubmissionPane();
        HBox submissionUI = pane.build();
        // The lambda captures the object that getModel returns at this point, and that object is
        // what putConstitutionalEvent sends once KbEventSubmitter runs the action.
        ConstitutionalDto dto = pane.getDtoProperties().getModel();
        Runnable submitRequestToKb = () -> remoteKb.putConstitutionalEvent(dto);
        // New entries are submitted with the TO_BE_REVIEWED status.
        KbEventSubmitter<ConstitutionalDto> kbEventSubmitter = new KbEventSubmitter<>(
                pane.getDtoProperties(), pane.canSubmit(), submitRequestToKb,
                tracksController, dto.getEventKind(), ApprovalStatus.TO_BE_REVIEWED
        );
        return new JFXSubmitDialog(pane.getWindowTitle(), submissionUI, pane.getAuditForm(), kbEventSubmitter);
    }

    @NotNull
    private ConstitutionalKbSubmissionPane getKbSubmissionPane() {
        KbSubmissionDtoFactory dtoFactory = new KbSubmissionDtoFactory();
        ConstitutionalDto dto = dtoFactory.createConstitutionalDto(acc, organism, sampleInfo, callDetails);
        return callDetails.callType == CallDetails.CallType.SEQVAR
                ? new ConstitutionalSeqVarKbSubmissionPane(sampleType, organism, acc, sampleLinkHandler, dto)
                : new ConstitutionalKbSubmissionPane(sampleType, organism, acc, sampleLinkHandler, dto);
    }
}
