/*
 * Coordinates edits to a sample's call list. Each mutator applies the edit to SampleCallData,
 * which returns a Change of removed, modified and added row indexes. Most mutators then persist
 * the affected call types through PersistenceManager, refresh the live SampleCallModel and notify
 * CallDataListeners, and several also rerun decision-tree scripts. Calls that an edit reports as
 * removed are appended to DeletedCallData with a reason, and that second Change reaches listeners
 * alongside the first. restoreEvents runs the reverse path, moving details from the deleted data
 * back into the live data.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.domainentities.core.Sample;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.CallDetails.CallType;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.PersistenceManager;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOrigin;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.nexus.view.sv.callmodel.SvSampleCallData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.Pair;

public class CallDataController {
    
    /**
     * Passed to addNewCall as the probe-count argument for every call created by addUpdCalls.
     */
    private static final int UPD_AOH_MIN_PROBE_COUNT = 10;
    
    /**
     * Table model over the live call data; it is the only table model refreshed by this class's
     * fire methods and the one handed to the decision-tree dispatcher.
     */
    private final SampleCallModel callTableModel;
    /**
     * Table model over the deleted calls; no method here fires table events on it, so changes to
     * the deleted list reach listeners only as the second Change inside a CallDataChangeEvent.
     */
    private final SampleCallModel deletedCallTableModel;
    private final PersistenceManager persistenceManager;
    private final OrganismInfo organism;
    private final DecisionTreeDispatcher decisionTreeDispatcher;
    /**
     * Not final because setData swaps it; every method reads it at call time, so a Change's
     * indexes refer to whatever data is current then.
     */
    private SampleCallData data;
    private final DeletedCallData deletedData;
    private final SvSampleCallData svData;
    private final List<TranscriptSelectionListener> transcriptSelectionListeners;
    private final List<CallDataListener> callDataListeners;

    public CallDataController(
            SampleCallData data,
            DeletedCallData deletedData,
            SvSampleCallData svData,
            PersistenceManager persistenceManager,
            Sample sample,
            SampleTypeModel stm,
            OrganismInfo organism,
            SampleInfo sampleInfo,
            DecisionTreeDispatcher decisionTreeDispatcher,
            boolean includeInheritanceColumns) {

        this.organism = organism;
        // Both table models get the same sample, organism, sample-info and column settings and
        // differ only in the data they show.
        this.callTableModel = new SampleCallModel(this, organism, sample, stm, sampleInfo, includeInheritanceColumns, data);
        this.deletedCallTableModel = new SampleCallModel(this, organism, sample, stm, sampleInfo, includeInheritanceColumns, deletedData);
        this.persistenceManager = persistenceManager;
        this.data = data;
        this.deletedData = deletedData;
        this.svData = svData;
        this.decisionTreeDispatcher = decisionTreeDispatcher;
        
        // The dispatcher is given the live-call model, never the deleted-call one.
        this.decisionTreeDispatcher.setSampleCallModel(this.callTableModel);

        this.transcriptSelectionListeners = new ArrayList<>();
        this.callDataListeners = new ArrayList<>();
    }
    
    /**
     * Replaces the live data and rebinds the live table model to it; a full-refresh event is fired
     * rather than an indexed one, so listeners reread everything.
     */
    public void setData(SampleCallData data) {
        this.data = data;
        callTableModel.setData(data);
        fireCallDataAllChanged();
    }

    public SampleCallModel getCallTableModel() {
        return callTableModel;
    }
    
    public SampleCallModel getDeletedCallTableModel() {
        return deletedCallTableModel;
    }

    public OrganismInfo getOrganism() {
        return organism;
    }

    /**
     * Commits each call type the change touches, passing the chromosomes gathered by
     * changedChrsByCallType.
     */
    private void persistCalls(Change change) {
        changedChrsByCallType(change).forEach(this::persistCalls);
    }

    /**
     * Only CN and SNP are committed; any other type, such as SEQVAR, does nothing. Some callers
     * pass an empty chromosome set, for example modifyMosaic and deleteIndexes.
     */
    private void persistCalls(CallType callType, Set<String> notifyChangedChrs) {
        if (callType == CallType.CN) {
            persistenceManager.commitCalls(notifyChangedChrs);
        } else if (callType == CallType.SNP) {
            persistenceManager.commitSnpCalls(notifyChangedChrs);
        }
    }

    /**
     * Modified and added indexes are looked up in data after the edit, so they must be valid rows
     * of the updated data, while removed entries carry their own detail. Example: removing a CN
     * call on chromosome 1 and adding a SNP call on chromosome 2 yields CN mapped to an empty set
     * and SNP mapped to chromosome 2's name, so CN is still committed but with no chromosome
     * named.
     */
    private EnumMap<CallType, Set<String>> changedChrsByCallType(Change change) {
        var changedTypesChrs = new EnumMap<CallType, Set<String>>(CallType.class);
        // removed calls only register their call type, not their chromosome
        change.removed.values().forEach(det ->
                changedTypesChrs.computeIfAbsent(det.callType, t -> new HashSet<>()));
        Stream.concat(change.modified.stream(), change.added.stream())
                .map(data::getDetail)
                .forEach(det -> changedTypesChrs.computeIfAbsent(det.callType, t -> new HashSet<>())
                        .add(det.region.chromName()));
        return changedTypesChrs;
    }

    /**
     * CN and SNP save audits and classifications, SEQVAR saves nothing, and any other call type
     * throws IllegalStateException.
     */
    private void persistAuditsAndClassifications(CallType callType) {
        switch (callType) {
            case CN:
                persistenceManager.saveAuditsAndClassifications(CallType.CN);
                break;
            case SNP:
                persistenceManager.saveAuditsAndClassifications(CallType.SNP);
                break;
            case SEQVAR:
                break;
            default:
                throw new IllegalStateException();
        }
    }
    
    /**
     * Archives every removed detail of the change, whatever edit produced it: each goes into
     * deletedData with the given reason, and the indexes it lands on are returned as an added-only
     * Change for listeners. A change with nothing removed yields an empty added set.
     */
    private Change auditLogForDeleteRegion(Change change, String reason) {
        Set<Integer> allAddIndexes = new HashSet<>();
        for(CallDetails removedDetails : change.removed.values()) {
            // Passing the current count as the index places each archived detail after the
            // existing ones.
            Change added = deletedData.addDetail(deletedData.getDetailCount(), removedDetails, reason);
            allAddIndexes.addAll(added.added);
        }
        return Change.addedIndexes(allAddIndexes);
    }

    public void modifyCallValue(int row, int newValue) {
        // Read before the modification so the probe-color reset below uses the old type, value and
        // region.
        CallDetails modifiedDetails = data.getDetail(row);
        var change = data.modifyCallValue(row, newValue);
        // Persistence, probe-color reset and notification all happen before decision-tree scripts
        // run, so the scripts see data that is already saved and announced.
        persistCalls(change);
        callTableModel.resetParentOfOriginProbeColors(
                modifiedDetails.callType, modifiedDetails.value, modifiedDetails.region);
        fireCallDataChanged(change, Change.EMPTY_CHANGE);
        decisionTreeDispatcher.runDtScriptsForDataChange(change);
    }

    /**
     * Mosaic edits commit the row's call type with no chromosome list, reset no probe colors and
     * run no decision-tree scripts.
     */
    public void modifyMosaic(int row, MosaicCallValue newMosaic) {
        CallDetails modifiedDetails = data.getDetail(row);
        var change = data.modifyMosaic(row, newMosaic);
        persistCalls(modifiedDetails.callType, Collections.emptySet());
        fireCallDataChanged(change, Change.EMPTY_CHANGE);
    }
    
    public void modifyCallValueAndMosaic(int row, int newValue, MosaicCallValue newMosaic) {
        CallDetails modifiedDetails = data.getDetail(row);
        var change = data.modifyCallValueAndMosaic(row, newValue, newMosaic);
        persistCalls(change);
        callTableModel.resetParentOfOriginProbeColors(
                modifiedDetails.callType, modifiedDetails.value, modifiedDetails.region);
        fireCallDataChanged(change, Change.EMPTY_CHANGE);
        decisionTreeDispatcher.runDtScriptsForDataChange(change);
    }

    /**
     * Saves through the aberrant-fraction path for the row's call type instead of committing
     * calls, and runs no decision-tree scripts.
     */
    public void modifyAberrantCellFraction(int rowIndex, Double newFraction) {
        CallDetails modifiedDetails = data.getDetail(rowIndex);
        var change = data.modifyAberrantCellFraction(rowIndex, newFraction);
        persistenceManager.saveAberrantAndAudits(modifiedDetails.callType);
        fireCallDataChanged(change, Change.EMPTY_CHANGE);
    }

    /**
     * Any calls the data reports as removed by the resize are archived to the deleted list with
     * the reason "while resizing region" before persistence.
     */
    public void modifyCallRegion(int rowIndex, double newStart, double newEnd) {
        CallDetails modifiedDetails = data.getDetail(rowIndex);
        var change = data.modifyCallRegion(rowIndex, newStart, newEnd);
        var delChange = auditLogForDeleteRegion(change, "while resizing region");
        persistCalls(change);
        callTableModel.resetParentOfOriginProbeColors(
                modifiedDetails.callType, modifiedDetails.value, modifiedDetails.region);
        fireCallDataChanged(change, delChange);
        decisionTreeDispatcher.runDtScriptsForDataChange(change);
    }

    /**
     * Call types are gathered from removed details and from any rows the data reports as modified
     * or added, then CN and SNP are each committed at most once with no chromosome list. Example:
     * deleting one CN row and two SNP rows commits CN once and SNP once. Probe colors are reset
     * from each removed detail's own type, value and region.
     */
    public void deleteIndexes(int... rowIndexes) {
        var change = data.removeDetails(rowIndexes);
        Set<CallType> changedTypes = change.removed.values()
                .stream()
                .map(det -> det.callType)
                .collect(Collectors.toSet());
        Stream.concat(change.modified.stream(), change.added.stream())
                .forEach(i -> changedTypes.add(data.getDetail(i).callType));
        var delChange = auditLogForDeleteRegion(change, "manually");
        if(changedTypes.contains(CallType.CN)) {
            persistCalls(CallType.CN, Collections.emptySet());
        }
        if(changedTypes.contains(CallType.SNP)) {
            persistCalls(CallType.SNP, Collections.emptySet());
        }
        for (final CallDetails details : change.removed.values()) {
            callTableModel.resetParentOfOriginProbeColors(
                    details.callType, details.value, details.region);
        }
        fireCallDataChanged(change, delChange);
    }

    /**
     * ACMG interpretations are saved without regard to the row's call type.
     */
    public void modifyAcmgInterpretations(int rowIndex, AcmgInterpretation newInterpretation) {
        Change change = data.modifyAcmg(rowIndex, newInterpretation);
        persistenceManager.saveAcmgInterpretationsAndAudit();
        fireCallDataChanged(change, Change.EMPTY_CHANGE);
    }    
    
    public void modifyRelevantGenes(int rowIndex, String relevantGenes) {
        CallDetails detail = data.getDetail(rowIndex);
        Change change = data.modifyRelevantGenes(rowIndex, relevantGenes);
        persistenceManager.saveRelevantGenesAndAudit(detail.callType);
        fireCallDataChanged(change, Change.EMPTY_CHANGE);
    }
    
    /**
     * The row is marked in data first; SV rows skip persistence but listeners are still notified.
     */
    public void modifyEventMarked(int rowIndex, boolean mark) {
        Change change = data.modifyMarkedEvent(rowIndex, mark);
        if (!isSvEvent(rowIndex)) {
            CallDetails detail = data.getDetail(rowIndex);
            persistenceManager.saveMarkedEventsAndAudit(detail.callType);
        }
        fireCallDataChanged(change, Change.EMPTY_CHANGE);
    }
    
    /**
     * Indexes at or past the call-detail count are skipped before getDetail, so only call details
     * decide which types are saved. Example: indexes 0 and 5 with three call details and a CN row
     * 0 save CN only. The type set may be empty and is still passed on.
     */
    public void bulkModifyEventMarked(List<Integer> modelIndexes, boolean mark) {
        Change change = data.modifyMarkedEvents(modelIndexes, mark);
        EnumSet<CallType> changedTypes = EnumSet.noneOf(CallType.class);
        if (modelIndexes.stream()
                .filter(i -> i < getCallDetailsCount())
                .map(data::getDetail)
                .anyMatch(det -> det.callType == CallType.CN)) {
            changedTypes.add(CallType.CN);
        }
        if (modelIndexes.stream()
                .filter(i -> i < getCallDetailsCount())
                .map(data::getDetail)
                .anyMatch(det -> det.callType == CallType.SNP)) {
            changedTypes.add(CallType.SNP);
        }
        persistenceManager.saveMarkedEventsAndAudit(changedTypes);
        fireCallDataChanged(change, Change.EMPTY_CHANGE);
    }

    /**
     * SV rows skip the save and never reach getDetail; other rows go through
     * persistAuditsAndClassifications, which throws for call types it does not list.
     */
    public void updateClassification(int rowIndex, String value) {
        Change change = data.modifyClassification(rowIndex, value);
        if (!isSvEvent(rowIndex)) {
            CallDetails detail = data.getDetail(rowIndex);
            persistAuditsAndClassifications(detail.callType);
        }
        fireCallDataChanged(change, Change.EMPTY_CHANGE);
    }
    
    /**
     * Unlike updateClassification, this reads the detail for every row without an SV check and
     * records an explanation with the value.
     */
    void updateDtClassification(int rowIndex, String value, String explanation) {
        CallDetails detail = data.getDetail(rowIndex);
        Change change = data.modifyDtClassification(rowIndex, value, explanation);
        persistAuditsAndClassifications(detail.callType);
        fireCallDataChanged(change, Change.EMPTY_CHANGE);
    }

	/**
	 * Lets the data update its state for the row and announces a single modified index; nothing is
	 * persisted here.
	 */
	public void notesChanged(int rowIndex) {
        data.notesChanged(rowIndex);
        fireCallDataChanged(Change.modifiedIndex(rowIndex), Change.EMPTY_CHANGE);
	}
	
    /**
     * Same single-row notification as notesChanged, with nothing persisted.
     */
    public void variantInterpretationChanged(int rowIndex) {
        data.variantInterpretationChanged(rowIndex);
        fireCallDataChanged(Change.modifiedIndex(rowIndex), Change.EMPTY_CHANGE);        
    }

    /**
     * Notes are flagged changed as part of the transcript change. Transcript listeners receive the
     * caller's callDetails rather than a fresh read of the row, and hear of it only after the
     * table and call-data listeners.
     */
    public void modifyTranscript(int rowIndex, CallDetails callDetails, String selectedTranscriptName) {
        var change = data.modifyTranscript(rowIndex, selectedTranscriptName);
        data.notesChanged(rowIndex);
        fireCallDataChanged(change, Change.EMPTY_CHANGE);
        transcriptSelectionChanged(callDetails);
        decisionTreeDispatcher.runDtScriptsForDataChange(change);
    }
    
    private final void transcriptSelectionChanged(CallDetails callDetails) {
        for (final var listener : transcriptSelectionListeners) {
            listener.transcriptSelectionChanged(callDetails);
        }
    }

    public void dataColumnChanged() {
        fireCallDataAllChanged();
    }

    /**
     * Existing calls the data reports as removed by the addition are archived with "while adding
     * new call" and sent as the delete change.
     */
    public void addCall(CallType callType, ValuedRegion<Integer> call) {
        var change = data.addNewCall(callType, call);
        var delChange = auditLogForDeleteRegion(change, "while adding new call");
        persistCalls(change);
        fireCallDataChanged(change, delChange);
        decisionTreeDispatcher.runDtScriptsForDataChange(change);
    }

	/**
	 * Adds each UPD call as a SNP call; parentOfOrigins must line up with calls by index and be at
	 * least as long. Per-call Changes are not fired: all touched chromosomes are committed once
	 * with the parent names, one full refresh follows, and no decision-tree scripts run.
	 */
	public void addUpdCalls(ValuedRegionList<Integer> calls, List<ParentOfOrigin> parentOfOrigins, String fatherName, String motherName) {
		var changedChrs = new HashSet<String>();
		
        for (int i = 0; i < calls.size(); i++) {
			var call = calls.get(i);
            final var change = data.addNewCall(CallType.SNP, call, UPD_AOH_MIN_PROBE_COUNT, "generated by UPD detection algorithm");
            // Among the rows this addition created, only those matching the input call's region
            // and value get the parent of origin.
            for (var detIndex : change.added) {
                var det = data.getDetail(detIndex);
                if (det.region.equals(call.getRegion()) && det.value == call.getValue()) {
                    det.setParentOfOrigin(parentOfOrigins.get(i));
                }
            }
            // The returned archive change is not fired; listeners get only the full refresh at the
            // end.
            auditLogForDeleteRegion(change, "while adding new call");
			changedChrs.add(call.getRegion().chromName());
        }
		persistenceManager.commitUpdCalls(changedChrs, fatherName, motherName);
        fireCallDataAllChanged();
	}

    /**
     * Removed details are archived, committed by chromosome and have their probe colors reset, but
     * no decision-tree scripts run.
     */
    public void deleteRegion(CallType callType, ChromosomeRegion reg) {
        var change = data.deleteRegion(callType, reg);
        var delChange = auditLogForDeleteRegion(change, "while removing region");
        persistCalls(change);
        for(var details : change.removed.values()) {
            callTableModel.resetParentOfOriginProbeColors(details.callType, details.value, details.region);
        }
        fireCallDataChanged(change, delChange);
    }

    /**
     * Sequence-variant events are not persisted here; only the table, listeners and decision-tree
     * scripts are triggered.
     */
    public void addSeqVarEvent(IAEVariant markerVariant, Sample sample, ChromosomeRegion callRegion, int callValue, IAEVariant variant) {
        Change change = data.addSeqVarEvent(markerVariant, sample, callRegion, callValue, variant);
        fireCallDataChanged(change, Change.EMPTY_CHANGE);
        decisionTreeDispatcher.runDtScriptsForDataChange(change);
    }
    
    /**
     * Runs in three stages: remove the rows from deletedData and announce that as a delete-only
     * change, restore each removed detail into data and announce each restoration separately, then
     * commit CN and SNP with the chromosomes of the restored details. Live calls a restoration
     * reports as removed are archived back to the deleted list with reason "restoring".
     */
    public void restoreEvents(int[] rowIndexes) {
        var deletedChange = deletedData.removeDetails(rowIndexes);
        var changedTypesChrs = new EnumMap<CallType, Set<String>>(CallType.class);
        fireCallDataChanged(Change.EMPTY_CHANGE, deletedChange);
        
        for(CallDetails det : deletedChange.removed.values()) {
            var restoreChange = data.restoreCallFromDetail(det);
            var restoreClearDeleteChange = auditLogForDeleteRegion(restoreChange, "restoring");
            fireCallDataChanged(restoreChange, restoreClearDeleteChange);
            changedTypesChrs.computeIfAbsent(det.callType, t -> new HashSet<>())
                    .add(det.region.chromName());
        }
        // Restored details of other types, such as SEQVAR, are not committed.
        if (changedTypesChrs.containsKey(CallType.CN)) {
            persistCalls(CallType.CN, changedTypesChrs.get(CallType.CN));
        }
        if (changedTypesChrs.containsKey(CallType.SNP)) {
            persistCalls(CallType.SNP, changedTypesChrs.get(CallType.SNP));
        }
    }

    public int getRow(CallType callType, ValuedRegion<Integer> call) {
        return data.getRow(callType, call);
    }

    public CallDetails getDetail(int row) {
        return data.getDetail(row);
    }

    /**
     * Counts call details only; bulkModifyEventMarked uses it as the bound below which indexes are
     * looked up as call details.
     */
    public int getCallDetailsCount() {
        return data.getDetailCount();
    }

    public boolean isSvEvent(int rowIndex) {
        return data.isSvEvent(rowIndex);
    }

    public SvEventDetails getSvEvent(int index) {
        return data.getSvEvent(index);
    }

    public EventDetails getEventDetail(int index) {
        return data.getEventDetail(index);
    }

    public int getCount() {
        return data.getCount();
    }

    public Optional<Map.Entry<Integer, CallDetails>> findCallByRegion(CallType callType, ChromosomeRegion reg) {
        return data.findCallByRegion(callType, reg);
    }

    public Optional<Pair<Integer, SvEventDetails>> findSvCallById(UUID svEventId) {
        return data.findSvCallById(svEventId);
    }

    interface TranscriptSelectionListener {
        void transcriptSelectionChanged(CallDetails callDetails);
    }
    
    void addTranscriptSelectionChangedListener(TranscriptSelectionListener listener) {
        transcriptSelectionListeners.add(listener);
    }

    /**
     * Listeners are called in registration order, and this class offers no way to remove one.
     */
    public void addCallDataListener(CallDataListener listener) {
        callDataListeners.add(listener);
    }

    public boolean hasSvData() {
        return svData.hasData();
    }

    public SvSampleCallData getSvData() {
        return svData;
    }

    /**
     * Fires table events on the live table for the main change only; the delete change reaches
     * listeners only inside the event.
     */
    private void fireCallDataChanged(Change change, Change delChange) {
        callTableModel.fireTableEventsForChange(change);
        fireCallDataChanged(CallDataChangeEvent.some(change, delChange));
    }

    /**
     * Full refresh with no row indexes, used by setData, dataColumnChanged and addUpdCalls.
     */
    private void fireCallDataAllChanged() {
        callTableModel.fireTableDataChanged();
        fireCallDataChanged(CallDataChangeEvent.all());
    }

    private void fireCallDataChanged(CallDataChangeEvent event) {
        callDataListeners.forEach(l -> l.callDataChanged(event));
    }
}
