/*
 * Turns drilldown call details into data-transfer events for automatic classification. The
 * sequence-variant path makes two passes over the input list. The first pass counts the SEQVAR
 * calls to size the outputs exactly. The second pass converts each SEQVAR call with
 * asSeqVarDtEvent and records that call's position in the input, so classified events can be
 * mapped back. The SV path converts each event in input order.
 */
package bd.nexus;

import bd.dbentities.io.iae.gson.IAETranscript;
import bd.nexus.eventautomaticclassification.api.SeqvarDtEvent;
import bd.nexus.eventautomaticclassification.api.SvDtEvent;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.automaticclassification.IndexedDtEvents;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.IntRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * Utilities for "UI" wrapper classes for data transfer (DT) SeqVar and SV
 * events.
 */
public class UiDtEventUtil {

    public static IndexedDtEvents<SeqvarDtEvent> asSeqVarIndexedDtEvents(OrganismInfo organism, List<CallDetails> allDetails) {
        // First pass only counts. For call types [SEQVAR, other, SEQVAR] the count is 2.
        int nSeqVarEvents = 0;
        for (CallDetails callDetails : allDetails) {
            if (callDetails.callType == CallDetails.CallType.SEQVAR) {
                ++nSeqVarEvents;
            }
        }

        List<SeqvarDtEvent> seqVarDtEvents = new ArrayList<>(nSeqVarEvents);
        int[] seqVarDtInputOrderToEventIndex = new int[nSeqVarEvents];
        int seqVarDtEventIndex = 0;
        for (int allDetailsEventIndex = 0; allDetailsEventIndex < allDetails.size(); ++allDetailsEventIndex) {
            CallDetails callDetails = allDetails.get(allDetailsEventIndex);

            if (callDetails.callType == CallDetails.CallType.SEQVAR) {
                seqVarDtEvents.add(asSeqVarDtEvent(organism, callDetails));
                // Maps event index to input index; for the example above the array becomes [0, 2].
                seqVarDtInputOrderToEventIndex[seqVarDtEventIndex] = allDetailsEventIndex;
                ++seqVarDtEventIndex;
            }
        }

        return new IndexedDtEvents<>(seqVarDtEvents, seqVarDtInputOrderToEventIndex);
    }


    public static SeqvarDtEvent asSeqVarDtEvent(OrganismInfo organism, CallDetails callDetails) {
        ChromosomeRegion callRegion = callDetails.region;
        // Pairs the call's chromosome region with the call's value; the result is passed on as a
        // ValuedRegion.
        IntRegion callVr = new IntRegion(callRegion, callDetails.value);

        ValuedRegionList<String> affectedGenes =
                EvidenceScoreModel.getSeqVarAffectedGenes(organism, callDetails);

        IAETranscript primaryTranscript = callDetails.primaryTranscript;
        // Compared by identity with the EMPTY sentinel, which maps to an empty transcript id.
        String transcriptId = (primaryTranscript == IAETranscript.EMPTY)
                ?
                ""
                :
                primaryTranscript.getTranscript();

        return new SeqvarDtEvent(
                (ValuedRegion) callVr,
                affectedGenes,
                transcriptId);
    }


    public static List<SvDtEvent> asSvDtEventList(OrganismInfo organism, List<SvEventDetails> eventDetailsList) {
        // The output has the same size and order as the input, one event per entry.
        List<SvDtEvent> dtEvents = new ArrayList<>(eventDetailsList.size());
        for (SvEventDetails eventDetails : eventDetailsList) {
            dtEvents.add(SvDtUtil.asDtSvEventDetails(organism, eventDetails.getEvent()));
        }
        return dtEvents;
    }
}
