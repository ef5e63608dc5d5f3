/*
 * Reruns decision-tree classification on call rows that were just modified or added, but only when
 * the sample type is set to classify on edit. The path is: collect the changed rows, build a plan
 * that pairs each call type with the script it should use, let the auto-classification UI veto the
 * run, build per-type event inputs, then launch one DtWorker per distinct script name. Each worker
 * reports back through fireTableClassificationsChanged. That callback writes results through the
 * controller and always releases the UI handler. sampleCallData and autoClassificationUI are
 * shared, replaceable state set through the setters.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.dbentities.core.DataStore;
import bd.dbentities.query.QueryClient;
import bd.dnacomputation.score.OverlappingClassificationProducer;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SeqVarData;
import bd.domainentities.core.SvData;
import bd.kb.RemoteKb;
import bd.nexus.RegionManager;
import bd.nexus.UiDtEventUtil;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.eventautomaticclassification.DefaultOverlappingClassificationProducer;
import bd.nexus.eventautomaticclassification.SampleTypeNamesCache;
import bd.nexus.eventautomaticclassification.api.CnDtEvent;
import bd.nexus.eventautomaticclassification.api.SeqvarDtEvent;
import bd.nexus.eventautomaticclassification.api.SnpDtEvent;
import bd.nexus.eventautomaticclassification.api.SvDtEvent;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.sap.GeneSapProvider;
import bd.nexus.view.cn.drilldown.AutoClassificationUI;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.CallDetails.CallType;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.automaticclassification.DtWorker;
import bd.nexus.view.cn.drilldown.automaticclassification.IndexedDtEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import lombok.Value;

/**
 * SampleCallDtRunner handles the running of decision tree scripts
 */
class SampleCallDtRunner
{
    private final OrganismInfo organism;
    private final SampleTypeModel sampleTypeModel;
    private final Sample sample;
    private final SampleInfo sampleInfo;
    private final CallDataController callDataController;

    /**
     * Replaceable through setSampleCallData; event building reads the current instance, and so
     * does the completion callback when it later runs.
     */
    private SampleCallData sampleCallData;
    /**
     * Not set by the constructor: setAutoClassificationUI must be called before any change yields
     * rows to rerun, since shouldRunAutoClassification dereferences it without a null check.
     */
    private AutoClassificationUI autoClassificationUI;

    SampleCallDtRunner(
        OrganismInfo organism,
        SampleTypeModel sampleTypeModel,
        Sample sample,
        SampleInfo sampleInfo,
        CallDataController callDataController,
        SampleCallData sampleCallData)
    {
        this.organism = organism;
        this.sampleTypeModel = sampleTypeModel;
        this.sample = sample;
        this.sampleInfo = sampleInfo;
        this.callDataController = callDataController;
        this.sampleCallData = sampleCallData;
    }

    /**
     * Builds one DtEventRow per modified index, then one per added index. Each row captures the
     * CallDetails object present right now, which the completion callback later compares by
     * identity. An index listed in both change lists produces two rows.
     */
    void runDtScriptsForDataChange(
        Change change,
        HPOAccessor hpoAccessor,
        RemoteKb remoteKb,
        GeneSapProvider geneSapProvider
    ) {
        // Consider running decision-tree algorithm
        if (sampleTypeModel.getShouldClassifyOnEdit())
        {
            List<DtEventRow> dtEventRows = new ArrayList<>();

            for (int modIndex : change.modified)
            {
                dtEventRows.add(new DtEventRow(modIndex, sampleCallData.getDetail(modIndex)));
            }
            for (int addIndex : change.added)
            {
                dtEventRows.add(new DtEventRow(addIndex, sampleCallData.getDetail(addIndex)));
            }

            // With no changed rows, no plan is built and the UI is not consulted.
            if (!dtEventRows.isEmpty())
            {
                runDtScripts(dtEventRows, hpoAccessor, remoteKb, geneSapProvider);
            }
        }
    }

    /**
     * Builds the run plan first and skips everything else if no row has a script or the UI
     * declines.
     */
    private void runDtScripts(
        List<DtEventRow> allDtEventRows,
        HPOAccessor hpoAccessor,
        RemoteKb remoteKb,
        GeneSapProvider geneSapProvider)
    {
        DtScriptsRunPlan dtScriptsRunPlan = calcDtScriptsRunPlan(allDtEventRows);

        if (shouldRunDtScripts(dtScriptsRunPlan))
        {
            // Order rows by row index
            List<DtEventRow> orderedRows = new ArrayList<>(allDtEventRows);
            // The sorted copy only feeds the per-script row lists used for write-back; event lists
            // below are built from the unsorted input, so their order is modified rows then added
            // rows.
            orderedRows.sort(Comparator.comparingInt(DtEventRow::getRowIndex));

            // Events are built once for all rows, and each script then receives the complete list
            // for every call type it handles.
            DtEventsByType allEventsByType = createDtEventsByType(allDtEventRows);

            Map<String, SampleTypeModel.DtScript> dtScriptsByName = dtScriptsRunPlan.getDtScriptsByName();

            // Iterates a HashMap, so when several scripts run, their launch order is unspecified.
            for (var entry : dtScriptsRunPlan.getCallTypeSetsByScriptName().entrySet())
            {
                String scriptName = entry.getKey();
                SampleTypeModel.DtScript dtScript = dtScriptsByName.get(scriptName);

                Set<CallType> callTypesForScript = entry.getValue();

                List<DtEventRow> rowsForScript = filterRowsForDtScript(orderedRows, callTypesForScript);
                DtEventsByType eventsForScript = filterDtEventsForDtScript(allEventsByType, callTypesForScript);

                runDtScript(hpoAccessor, remoteKb, geneSapProvider, dtScript, rowsForScript, eventsForScript);
            }
        }
    }

    /**
     * Example: CN and SNP both resolve to array script "A", and SEQVAR resolves to "B". Then
     * dtScriptsByName is {A, B}, changed rows of 2 CN plus 1 SEQVAR give {A→{CN}, B→{SEQVAR}}, and
     * nRowsToRerun is 3. Keying by name makes call types that share a script run in a single
     * worker.
     */
    private DtScriptsRunPlan calcDtScriptsRunPlan(List<DtEventRow> dtEventRows)
    {
        // Need to determine the set of dtScripts to run
        // Need to determine the list of Dt order/orderId to dtScript

        // Map selected decision-tree-scripts by scriptName:
        //   <dtScriptName -> DtScript>
        Map<String, SampleTypeModel.DtScript> dtScriptsByName
            = new HashMap<>(CallDetails.CallType.values().length);

        // Map selected decision-tree-scripts by call type:
        //   <CallType -> DtScript>
        EnumMap<CallType, SampleTypeModel.DtScript> dtScriptsByCallType
            = new EnumMap<>(CallType.class);
        for (CallType callType : CallDetails.CallType.values())
        {
            SampleTypeModel.DtScript dtScript = getDtScript(callType);
            if (dtScript != null)
            {
                String scriptName = dtScript.getScriptName();
                // A null script or one with an empty name leaves its call type out of the plan, so
                // rows of that type are not counted or rerun.
                if (scriptName != null && !scriptName.isEmpty())
                {
                    dtScriptsByName.put(scriptName, dtScript);
                    dtScriptsByCallType.put(callType, dtScript);
                }
            }
        }

        // Map the set of call-types that are processed by each decision tree:
        //   <dtScriptName -> Set(CallType)>
        // Decision tree scriptName as key, because could be multiple decision trees of the same type
        Map<String, Set<CallType>> callTypeSetsByScriptName = new HashMap<>();

        int nRowsToRerun = 0;
        for (DtEventRow row : dtEventRows)
        {
            CallType rowCallType = row.getCallDetails().callType;
            if (dtScriptsByCallType.containsKey(rowCallType))
            {
                String scriptName = dtScriptsByCallType.get(rowCallType).getScriptName();
                Set<CallType> callTypeSet
                    = callTypeSetsByScriptName.computeIfAbsent(scriptName, key -> new HashSet<>());
                callTypeSet.add(rowCallType);
                nRowsToRerun++;
            }
        }

        return new DtScriptsRunPlan(dtScriptsByName, callTypeSetsByScriptName, nRowsToRerun);
    }

    /**
     * Picks the script the sample's DNA data records for this call type; CN and SNP share the
     * array decision-tree name. An empty or absent name falls back to the sample type's selected
     * script. Any call type outside the four cases raises IllegalArgumentException.
     */
    private SampleTypeModel.DtScript getDtScript(CallType callType)
    {
        DNASampleData dnaData = sample.dnaData();
        String processedWithScriptName;

        switch (callType)
        {
        case CN:
        case SNP:
            processedWithScriptName = dnaData.getArrayDecisionTreeName();
            break;
        case SEQVAR:
            SeqVarData seqVarData = dnaData.seqvarData();
            // Without existing seqvar data, the name is treated as absent, which triggers the
            // fallback below.
            processedWithScriptName =
                (seqVarData.exists()) ? seqVarData.getSeqVarDecisionTreeName() : null;
            break;
        case SV:
            SvData svData = dnaData.svData();
            processedWithScriptName =
                (svData.exists()) ? svData.getSvDecisionTreeName() : null;
            break;
        default:
            String msg = "Decision tree used to process unexpected call-type (" + callType + ")";
            throw new IllegalArgumentException(msg);
        }

        if ((processedWithScriptName == null) || processedWithScriptName.isEmpty())
        {
            // Fall back to the currently selected script
            return sampleTypeModel.getSelectedDtScript();
        }

        // Callers drop a null result, so a recorded name unknown to the model just excludes that
        // call type.
        return sampleTypeModel.getDtScript(processedWithScriptName);
    }

    private boolean shouldRunDtScripts(DtScriptsRunPlan dtScriptsRunPlan)
    {
        // Short-circuits, so the UI is asked only when at least one row would be rerun.
        return (dtScriptsRunPlan.getNRowsToRerun() != 0)
            && shouldRunAutoClassification(dtScriptsRunPlan);
    }

    private boolean shouldRunAutoClassification(DtScriptsRunPlan dtScriptsRunPlan)
    {
        Set<String> distinctScriptNames = dtScriptsRunPlan.getCallTypeSetsByScriptName().keySet();
        int nRowsToRerun = dtScriptsRunPlan.getNRowsToRerun();
        // The UI's answer, given the distinct script names and the row count, decides whether any
        // worker starts.
        return autoClassificationUI.shouldRunAutoClassification(distinctScriptNames, nRowsToRerun);
    }

    /**
     * Builds CN and SNP events from each row's valued region in input order. The SV list is always
     * empty. Seqvar events are indexed back to their table rows.
     */
    private DtEventsByType createDtEventsByType(List<DtEventRow> dtEventRows)
    {
        List<CnDtEvent> cnEvents = new ArrayList<>();
        List<SnpDtEvent> snpEvents = new ArrayList<>();
        int nSeqVarEvents = 0;
        List<SvDtEvent> svEvent = Collections.emptyList();

        for (DtEventRow row : dtEventRows)
        {
            CallDetails rowCallDetails = row.getCallDetails();
            CallType rowCallType = rowCallDetails.callType;
            ValuedRegion<Integer> callVr = sampleCallData.getCallValuedRegion(rowCallDetails);

            // Any call type other than CN, SNP or SEQVAR, SV included, stops the whole run with
            // UnsupportedOperationException before any worker starts.
            switch (row.getCallDetails().callType)
            {
            case CN:
                cnEvents.add(new CnDtEvent(callVr));
                break;
            case SNP:
                snpEvents.add(new SnpDtEvent(callVr));
                break;
            case SEQVAR:
                nSeqVarEvents++;
                break;
            default:
                String msg = "Running decision tree not yet implemented for callType"
                         + " (" + rowCallType + ")";
                throw new UnsupportedOperationException(msg);
            }
        }

        // The first pass only counted seqvar rows, so these containers can be sized exactly before
        // the second pass fills them.
        List<SeqvarDtEvent> seqVarEvents = new ArrayList<>(nSeqVarEvents);
        int[] seqVarDtInputOrderToEventIndex = new int[nSeqVarEvents];
        nSeqVarEvents = 0;
        for (DtEventRow row : dtEventRows)
        {
            CallDetails rowCallDetails = row.getCallDetails();

            if (rowCallDetails.callType == CallType.SEQVAR)
            {
                seqVarEvents.add(UiDtEventUtil.asSeqVarDtEvent(organism, rowCallDetails));
                // Maps seqvar input position to table row. Example: seqvar rows at table indexes 9
                // and 4, in that input order, give [9, 4].
                seqVarDtInputOrderToEventIndex[nSeqVarEvents] = row.getRowIndex();
                nSeqVarEvents++;
            }
        }

        IndexedDtEvents<SeqvarDtEvent> seqVarIndexedEvents =
            new IndexedDtEvents<>(
                seqVarEvents,
                seqVarDtInputOrderToEventIndex);

        return new DtEventsByType(cnEvents, snpEvents, seqVarIndexedEvents, svEvent);
    }

    /**
     * Keeps the row-index order of orderedRows and keeps only the call types this script handles.
     */
    private List<DtEventRow> filterRowsForDtScript(
        List<DtEventRow> orderedRows,
        Set<CallType> callTypesForScript)
    {
        return orderedRows
            .stream()
            .filter(row -> callTypesForScript.contains(row.getCallDetails().callType))
            .collect(Collectors.toList());
    }
    /**
     * Each call type this script handles gets the complete list built for all rows; every other
     * type gets an empty list, or the shared empty seqvar constant.
     */
    private DtEventsByType filterDtEventsForDtScript(
        DtEventsByType allEventsByType,
        Set<CallType> callTypesForScript)
    {
        List<CnDtEvent> cnEvents = callTypesForScript.contains(CallType.CN)
            ? allEventsByType.getCnEvents() : Collections.emptyList();
        List<SnpDtEvent> snpEvents = callTypesForScript.contains(CallType.SNP)
            ? allEventsByType.getSnpEvents() : Collections.emptyList();
        IndexedDtEvents<SeqvarDtEvent> seqVarIndexedEvents
            = callTypesForScript.contains(CallType.SEQVAR)
            ? allEventsByType.getSeqVarIndexedEvents() : IndexedDtEvents.SEQ_VAR_EMPTY;
        List<SvDtEvent> svEvents = callTypesForScript.contains(CallType.SV)
            ? allEventsByType.getSvEvents() : Collections.emptyList();

        return new DtEventsByType(cnEvents, snpEvents, seqVarIndexedEvents, svEvents);
    }

    private void runDtScript(
        HPOAccessor hpoAccessor,
        RemoteKb remoteKb,
        GeneSapProvider geneSapProvider,
        SampleTypeModel.DtScript dtScript,
        List<DtEventRow> rowsForScript,
        DtEventsByType eventsForScript)
    {
        String scriptSource = dtScript.getSourceCode();
        String scriptName = dtScript.getScriptName();

        // Fetch sampleTypeNames from DB
        NexusUser nexusUser = NexusUser.user();
        // The system data store backs the sample-type name lookups, and the query client goes to
        // the overlap producer; both come from the current user.
        DataStore systemSubDataStore = nexusUser.systemDataStore();
        QueryClient queryClient = nexusUser.queryClient();
        SampleTypeNamesCache sampleTypeNamesCache = new SampleTypeNamesCache(systemSubDataStore);

        OverlappingClassificationProducer overlappingClassificationProducer
            = new DefaultOverlappingClassificationProducer(
                sample.name(),
                organism.build(),
                sampleTypeNamesCache,
                queryClient);

        // Create dtWorker
        DtWorker.EdtNotifyable fireTableDataChanged =
            (success, classifications, explanations) ->
            {
                fireTableClassificationsChanged(
                    rowsForScript,
                    success,
                    classifications,
                    explanations);
            };

        // The worker gets only this script's events, but it shares the live sampleCallData. Its
        // completion callback carries this script's rowsForScript, so results are written only to
        // those rows. Each worker started through startDtScriptHandler is paired with one
        // releaseDtScriptHandler call in the callback.
        DtWorker worker
            = new DtWorker(
                RegionManager.getInstance(),
                organism,
                sampleCallData,
                eventsForScript.getCnEvents(),
                eventsForScript.getSnpEvents(),
                eventsForScript.getSeqVarIndexedEvents(),
                eventsForScript.getSvEvents(),
                scriptName,
                scriptSource,
                sampleTypeModel,
                sampleInfo,
                true,
                overlappingClassificationProducer,
                hpoAccessor,
                remoteKb,
                geneSapProvider,
                fireTableDataChanged);

        // Launch on worker thread
        autoClassificationUI.startDtScriptHandler(scriptName, worker);
    }

    /**
     * On success, writes each row's classification through the controller, but only if the row
     * still holds the same CallDetails object, compared with == rather than equals. The check uses
     * whatever sampleCallData holds when the callback runs. On failure nothing is written, and the
     * handler is released in every case.
     */
    private void fireTableClassificationsChanged(
        List<DtEventRow> rowsForDtScript,
        boolean success,
        List<String> classifications,
        List<String> explanations)
    {
        try
        {
            if (success)
            {
                // Update SampleCallData and fire event to UI
                for (DtEventRow dtEventRow : rowsForDtScript)
                {
                    CallDetails callDetails = dtEventRow.getCallDetails();

                    int rowIndex = dtEventRow.getRowIndex();
                    // Ensure the calls haven't changed from when the dtScript processor started
                    // Yes, we require a strict mapping between (rowIndex, callDetails)
                    if (sampleCallData.getDetail(rowIndex) == callDetails)
                    {
                        // Change the classifications
                        String classification = classifications.get(rowIndex);
                        // Both result lists are indexed by table row, not by position in
                        // rowsForDtScript. Example: rows 3 and 7 read classifications.get(3) and
                        // classifications.get(7).
                        String explanation = explanations.get(rowIndex);
                        callDataController.updateDtClassification(rowIndex, classification, explanation);
                    }
                    else
                    {
                        String msg = "Calls modified since starting the DT dtScript processor";
                        // Rows earlier in the loop have already been updated when this is thrown,
                        // and the finally block still releases the handler.
                        throw new IllegalStateException(msg);
                    }
                }
            }
        }
        finally
        {
            // Always signal worker release
            autoClassificationUI.releaseDtScriptHandler();
        }
    }

    /**
     * Later runs read the new instance, and so does the check in any pending callback, not the
     * instance the worker was built with.
     */
    public void setSampleCallData(SampleCallData sampleCallData)
    {
        this.sampleCallData = sampleCallData;
    }

    public void setAutoClassificationUI(AutoClassificationUI autoClassificationUI)
    {
        this.autoClassificationUI = autoClassificationUI;
    }

    /**
     * Pairs a table row index with the CallDetails object it held when the change was collected;
     * Lombok generates getters and value equality.
     */
    @Value
    private static class DtEventRow
    {
        private final int rowIndex;
        private final CallDetails callDetails;
    }

    /**
     * Result of calcDtScriptsRunPlan: the scripts by name, the call types each script name
     * handles, and how many changed rows have a script.
     */
    @Value
    private static class DtScriptsRunPlan
    {
        private final Map<String, SampleTypeModel.DtScript> dtScriptsByName;
        private final Map<String, Set<CallType>> callTypeSetsByScriptName;
        private final int nRowsToRerun;
    }

    /**
     * Event inputs for one worker, one entry per call type; a type the script does not handle
     * holds an empty list or the empty seqvar constant.
     */
    @Value
    private static class DtEventsByType
    {
        private final List<CnDtEvent> cnEvents;
        private final List<SnpDtEvent> snpEvents;
        private final IndexedDtEvents<SeqvarDtEvent> seqVarIndexedEvents;
        private final List<SvDtEvent> svEvents;
    }
}
