/*
 * Handles submissions to the oncology KB. It answers the base class's overlap query with oncology
 * CNV entries from RemoteKb, and builds the submission dialog whose submit action stores an
 * oncology DTO. Unlike the constitutional handler, its DTO and panes are built without the HPO
 * accessor or sample type.
 */
package bd.nexus.view.cn.drilldown;

import bd.kb.RemoteKb;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.kb.dto.OncologyDto;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.kb.KbEventSubmitter;
import bd.nexus.view.cn.drilldown.kb.KbSubmissionDtoFactory;
import bd.nexus.view.cn.drilldown.kb.OncologyKbSubmissionPane;
import bd.nexus.view.cn.drilldown.kb.OncologySeqVarKbSubmissionPane;
import bd.nexus.view.cn.drilldown.table.TracksController;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.HBox;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.Pair;

import org.jetbrains.annotations.NotNull;

public class SubmitToOncoKbHandler extends SubmitToKbHandler{
    public SubmitToOncoKbHandler(CallDetails callDetails, OrganismInfo organism, SampleInfo sampleInfo,
                                 SampleTypeModel sampleType, HPOAccessor acc, Window window,
                                 SampleEventLink.Handler sampleLinkHandler, RemoteKb remoteKb,
                                 TracksController tracksController) {
        super(callDetails, organism, sampleInfo, sampleType, acc, window, sampleLinkHandler, remoteKb, tracksController);
    }

    @Override
    List<Pair<Integer, Integer>> getOverlapRegions(String build, String chromName, int start, int end) {
        List<Pair<Integer, Integer>> overlapRegions = new ArrayList<>();
        // The search is always for CNV entries; only each result's start and end are kept, for the
        // base class to score.
        for (OncologyDto dto: remoteKb.searchOverlappingOncologyEvents(build, EventKind.CNV, chromName, start, end))
            overlapRegions.add(new Pair<>(dto.getStart(), dto.getEnd()));
        return overlapRegions;
    }

    @Override
    JFXSubmitDialog createSubmitDialog() {
        OncologyKbSubmissionPane pane = getKbSubmissionPane();
        HBox submissionUI = pane.build();
        OncologyDto dto = pane.getDtoProperties().getModel();
        // The lambda captures the DTO from getModel at build time, and putOncologyEvent sends that
        // object when KbEventSubmitter runs the action.
        Runnable submitRequestToKb = () -> remoteKb.putOncologyEvent(dto);
        // New entries are submitted with the TO_BE_REVIEWED status.
        KbEventSubmitter<OncologyDto> kbEventSubmitter = new KbEventSubmitter<>(
                pane.getDtoProperties(), pane.canSubmit(), submitRequestToKb,
                tracksController, dto.getEventKind(), ApprovalStatus.TO_BE_REVIEWED
        );
        return new JFXSubmitDialog(pane.getWindowTitle(), submissionUI, pane.getAuditForm(), kbEventSubmitter);
    }

    @NotNull
    private OncologyKbSubmissionPane getKbSubmissionPane() {
        KbSubmissionDtoFactory dtoFactory = new KbSubmissionDtoFactory();
        OncologyDto dto = dtoFactory.createOncologyDto(organism, sampleInfo, callDetails);
        return callDetails.callType == CallDetails.CallType.SEQVAR
                ? new OncologySeqVarKbSubmissionPane(organism, sampleLinkHandler, dto)
                : new OncologyKbSubmissionPane(organism, sampleLinkHandler, dto);
    }
}
