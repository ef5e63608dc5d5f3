package bd.nexus.view.cn.drilldown.automaticclassification;

import bd.common.util.StringUtil;
import bd.dnacomputation.score.EventSapProducer;
import bd.dnacomputation.score.KbRegionsProducer;
import bd.dnacomputation.score.OverlappingClassificationProducer;
import bd.domainentities.core.CNEventClassificationModel;
import bd.domainentities.core.Sample;
import bd.kb.CachingKbRegionsProducer;
import bd.kb.KbRegionsLoader;
import bd.kb.RemoteKb;
import bd.nexus.RegionManager;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.eventautomaticclassification.AutomaticClassifier;
import bd.nexus.eventautomaticclassification.EventSapCalculator;
import bd.nexus.eventautomaticclassification.api.CnDtEvent;
import bd.nexus.eventautomaticclassification.api.SampleFactorMapProducer;
import bd.nexus.eventautomaticclassification.api.SeqvarDtEvent;
import bd.nexus.eventautomaticclassification.api.SnpDtEvent;
import bd.nexus.eventautomaticclassification.api.SvDtEvent;
import bd.nexus.eventautomaticclassification.dsl.ClassificationResult;
import bd.nexus.eventautomaticclassification.integration.DtClassifications;
import bd.nexus.hpo.EvidenceScore;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.sap.GeneSapProvider;
import bd.nexus.hpo.sap.GroupedPhenotypeEventSigCalculator;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallData;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.uiutil.BdProgresslessWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.SwallowException;
import legacy.bd.nexus.data.AnnotatedRegions;
import legacy.bd.util.CompletionException;

import scala.collection.JavaConversions;
import scala.collection.Seq;

/**
 * Classification of the CN, SNP, SV, and SEQVAR events for a sample using the DSL scoring script.
 */
public class DtWorker extends BdProgresslessWorker<DtClassifications> {
    private final SampleCallData callData;
    private final OrganismInfo organism;
    private final List<CnDtEvent> cnEvents;
    private final List<SnpDtEvent> snpEvents;
    private final IndexedDtEvents<SeqvarDtEvent> seqVarIndexedDtEvents;
    private final List<SvDtEvent> svEvents;
    private final ValuedGenome<AnnotatedRegions.RegionData> repeatableCNVs;
    private final String dtScriptName;
    private final String dtScriptSource;
    /**
     * Both lists are indexed by the event row in the overall call data and are handed to the UI
     * together, so they must stay the same length.
     */
    private final List<String> classifications;
    private final List<String> notes;
    private final EdtNotifyable notifyUIThatNewDataIsReady;
    private final RegionManager regionManager;
    private final Map<String, String> factorMap;
    private final String[] cnEventClassificationNames;
    private final OverlappingClassificationProducer overlappingClassificationProducer;
    private final EvidenceScore evidenceScore;

    private final boolean isPreClassification;
    private final SampleTypeModel sampleTypeModel;
    private final RemoteKb kb;
    private final GeneSapProvider geneSapProvider;
    private final EventSapProducer eventSapProducer;

    /**
     * Volatile because cancel can be called from a thread other than the one running build.
     */
    private volatile boolean canceled;

    /**
     * @param regionManager - manager for genome data regions such as genes and CNVs
     * @param organism - organism for this worker
     * @param callData - call data for the sample events
     * @param cnEvents - CN events of the sample
     * @param snpEvents - SNP events of the sample
     * @param seqVarIndexedDtEvents - IndexedDtEvents for the SEQVAR events of the sample
     * @param svEvents - SV events of the sample
     * @param dtScriptName - name of the DSL scoring script for the sample type
     * @param dtScriptSource - source of the DSL scoring script for the sample type
     * @param sampleTypeModel - model for the test type and configuration used for the sample
     * @param sampleInfo - model for factors of the sample
     * @param isPreClassification - whether this is a pre-classification run
     * @param overlappingClassificationProducer - producer of overlapping classifications
     * @param hpoAccessor - manager for terms and hierarchy in the Human Phenotype Ontology
     * @param kb - Knowledge Base Java client
     * @param geneSapProvider - provider of gene SAP values
     * @param fireTableDataChanged - interface for informing UI components about finished work
     */
    public DtWorker(RegionManager regionManager,
                    OrganismInfo organism,
                    SampleCallData callData,
                    List<CnDtEvent> cnEvents,
                    List<SnpDtEvent> snpEvents,
                    IndexedDtEvents<SeqvarDtEvent> seqVarIndexedDtEvents,
                    List<SvDtEvent> svEvents,
                    String dtScriptName,
                    String dtScriptSource,
                    SampleTypeModel sampleTypeModel,
                    SampleInfo sampleInfo,
                    boolean isPreClassification,
                    OverlappingClassificationProducer overlappingClassificationProducer,
                    HPOAccessor hpoAccessor,
                    RemoteKb kb,
                    GeneSapProvider geneSapProvider,
                    EdtNotifyable fireTableDataChanged) {
        this.organism = organism;
        this.callData = callData;
        this.cnEvents = cnEvents;
        this.snpEvents = snpEvents;
        this.seqVarIndexedDtEvents = seqVarIndexedDtEvents;
        this.svEvents = svEvents;
        this.dtScriptName = dtScriptName;
        this.dtScriptSource = dtScriptSource;
        this.sampleTypeModel = sampleTypeModel;
        this.kb = kb;

        classifications = new ArrayList<>();
        notes = new ArrayList<>();
        notifyUIThatNewDataIsReady = fireTableDataChanged;
        this.isPreClassification = isPreClassification;
        this.geneSapProvider = geneSapProvider;
        this.regionManager = regionManager;
        // The CNV genome is looked up once here and reused by every build.
        this.repeatableCNVs = regionManager.getCNVs(organism).valuedGenome();
        // Every sample-type factor gets an entry, and sample factors not defined by the sample
        // type are dropped. For example, factors [A, B] with sample values {A=x, C=y} give {A=x,
        // B=""}. TreeMap keeps the names sorted.
        this.factorMap = initializeFactors(sampleTypeModel.getFactorNames(), sampleInfo.getFactors());
        CNEventClassificationModel[] cnEventClassificationModels = sampleTypeModel.getEventClassifications();
        // The names keep the order of the sample type's classification models.
        this.cnEventClassificationNames = new String[cnEventClassificationModels.length];
        int i = 0;
        for (CNEventClassificationModel model : cnEventClassificationModels) {
            this.cnEventClassificationNames[i++] = model.name();
        }
        this.overlappingClassificationProducer = overlappingClassificationProducer;
        this.evidenceScore = new EvidenceScore(sampleInfo.getFactor(Sample.PHENOTYPES()), hpoAccessor, organism.genes());
        this.eventSapProducer = newEventSapProducer(organism, hpoAccessor, sampleInfo);
    }

    private static EventSapProducer newEventSapProducer(
            OrganismInfo organism,
            HPOAccessor hpoAccessor,
            SampleInfo sampleInfo) {
        GroupedPhenotypeEventSigCalculator calculator
                = new GroupedPhenotypeEventSigCalculator(hpoAccessor);
        // The expressivity map is applied before the calculator is wrapped, so every SAP it
        // computes reflects it.
        calculator.updateSamplePhenotypeExpressivity(sampleInfo.getExpressivityMap());
        return new EventSapCalculator(organism.genes(), calculator);
    }

    // If the sample does not have a value for a factor, an empty value is used.
    private Map<String, String> initializeFactors(String[] sampleTypeFactorNames, Map<String, String> sampleFactors) {
        Map<String, String> dtFactorMap = new TreeMap<>();
        for (String stFactorName : sampleTypeFactorNames) {
            String sampleFactorValue = sampleFactors.get(stFactorName);
            String dtFactorValue = StringUtil.nullAsEmpty(sampleFactorValue);
            dtFactorMap.put(stFactorName, dtFactorValue);
        }
        return dtFactorMap;
    }

    /**
     * @param dtClassifications - List of classifications calculated using the DSL scored for all events, separated
     *                           by CN, SNP, SV and SEQVAR event type.
     */
    @Override
    protected void use(DtClassifications dtClassifications) {
        // A null result adds nothing to the lists and sends no notification.
        if (dtClassifications != null) {
            ValuedRegionList<ClassificationResult> cnClassifications = dtClassifications.cn();
            ValuedRegionList<ClassificationResult> snpClassifications = dtClassifications.snp();
            // Convert the Scala collections for use in Java
            List<ClassificationResult> seqVarClassifications
                    = JavaConversions.asJavaList((Seq) dtClassifications.seqvar());
            Map<UUID, ClassificationResult> svClassifications
                    = JavaConversions.asJavaMap(dtClassifications.sv());

            addClassificationsAndNotes(cnClassifications, snpClassifications, seqVarClassifications, svClassifications);
            notifyUIThatNewDataIsReady.done(true, classifications, notes);
        }
    }

    @Override
    protected DtClassifications build() {
        // Factor lookup lambda
        SampleFactorMapProducer factorProducer = () -> factorMap;
        // Producer for knowledge base regions
        KbRegionsLoader kbRegionsLoader = new KbRegionsLoader(kb, organism, sampleTypeModel.getTestType());
        // A new caching producer is created per build, so cached KB regions last only for this
        // run.
        KbRegionsProducer kbRegionsProducer = new CachingKbRegionsProducer(organism, kbRegionsLoader);
        AutomaticClassifier cl =
                new AutomaticClassifier(organism, dtScriptSource, cnEvents, snpEvents, seqVarIndexedDtEvents.getDtEvents(), svEvents,
                        repeatableCNVs, regionManager, factorProducer, cnEventClassificationNames, isPreClassification,
                        overlappingClassificationProducer, kbRegionsProducer, evidenceScore, geneSapProvider, eventSapProducer);
        cl.setDtScriptName(dtScriptName);
        try {
            return cl.execute();
        } catch (CompletionException ce) {
            // Cancellation surfaces as a CompletionException, and canceled tells it apart from a
            // real failure. This works because cancel sets the flag before calling super.cancel.
            if (canceled) { // If worker gracefully stopped, UI does not need to show a failure message dialog
                throw new SwallowException(ce.getMessage());
            } else { // Notify the user of this worker's unexpected exception
                throw ce;
            }
        }
    }

    /**
     * Flag this worker as cancelled.
     * @param mayInterruptIfRunning - passed on to the superclass cancel
     */
    @Override
    public void cancel(boolean mayInterruptIfRunning) {
        // Set before super.cancel so that build already sees the flag when the interrupted
        // execution throws.
        this.canceled = true;
        super.cancel(mayInterruptIfRunning);
    }

    /**
     * Signal to the table UI components that calculations for this worker have failed.
     * @param rte - runtime exception
     */
    @Override
    protected void failed(RuntimeException rte) {
        // Failure is reported with success false and empty lists, never with partial results.
        notifyUIThatNewDataIsReady.done(false, Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Obtain classifications for all of the sample CN, SNP, SEQVAR and SV events. If more than one classification
     * matches an event location, then add a single one.
     * @param cnClassificationsMadeByScript - list of classifications made by the DSL scoring script for all CN events.
     * @param snpClassificationsMadeByScript - list of classifications made by the DSL scoring script for all SNP events.
     * @param seqVarClassificationsMadeByScript - list of classifications made by the DSL scoring script for all SEQVAR events.
     * @param svClassifications - list of classifications made by the DSL scoring script for all SV events.
     */
    private void addClassificationsAndNotes(
            ValuedRegionList<ClassificationResult> cnClassificationsMadeByScript,
            ValuedRegionList<ClassificationResult> snpClassificationsMadeByScript,
            List<ClassificationResult> seqVarClassificationsMadeByScript,
            Map<UUID, ClassificationResult> svClassifications ) {
        // Rows are visited in ascending order, so set can append each new row at the end of both
        // lists.
        for (int allEventsIndex = 0; allEventsIndex < callData.getCount(); allEventsIndex++) {
            EventDetails det = callData.getEventDetail(allEventsIndex);
            CallDetails.CallType callType = det.getCallType();

            if (callType == CallDetails.CallType.CN) {
                tryToAddClassificationAndNotes(
                        allEventsIndex, cnClassificationsMadeByScript, det.getRegion());
            } else if (callType == CallDetails.CallType.SNP) {
                tryToAddClassificationAndNotes(
                        allEventsIndex, snpClassificationsMadeByScript, det.getRegion());
            } else if (callType == CallDetails.CallType.SEQVAR) { // SEQVAR classifications are filled in below
                set(allEventsIndex, classifications, "");
                set(allEventsIndex, notes, "");
             } else if (callType == CallDetails.CallType.SV) {
                SvEventDetails svDet = callData.getSvEvent(allEventsIndex);
                UUID uuid = svDet.getUid();
                ClassificationResult res = svClassifications.get(uuid);
                if(res != null) {
                    set(allEventsIndex, classifications, res.classification());
                    set(allEventsIndex, notes, res.description());
                } else {
                    set(allEventsIndex, classifications, "");
                    set(allEventsIndex, notes, "");
                }
            }
        }

        // Maps the position in the script input to the overall event row. For example, with map
        // [4, 7] and two results, result 0 goes to row 4 and result 1 to row 7.
        int[] dtInputOrderToEventIndex = seqVarIndexedDtEvents.getDtInputOrderToEventIndex();
        int nDtInputEvents = seqVarClassificationsMadeByScript.size();
        for (int dtInputIndex = 0; dtInputIndex < nDtInputEvents; dtInputIndex++) {
            int allEventsIndex = dtInputOrderToEventIndex[dtInputIndex];
            ClassificationResult eventDtResult = seqVarClassificationsMadeByScript.get(dtInputIndex);

            // Only set rows that were filled in above.
            if (allEventsIndex < classifications.size() && allEventsIndex < notes.size()) {
                set(allEventsIndex, classifications, eventDtResult.classification());
                set(allEventsIndex, notes, eventDtResult.description());
            }
        }
    }

    /**
     * Appends when row equals the current size, otherwise replaces. For example, with size 3, row
     * 3 appends and row 1 replaces; row 5 makes List.set throw IndexOutOfBoundsException.
     */
    private static <T> void set(int row, List<T> list, T value) {
        if (row == list.size()) {
            list.add(value);
        } else {
            list.set(row, value);
        }
    }

    /**
     * Search for, and add the classification result, if found.
     * @param row - index of the event in the overall call data model.
     * @param classificationsMadeByScript - classifications made by the DSL scoring script for the event type.
     * @param region - region of the event.
     */
    private void tryToAddClassificationAndNotes(
            int row,
            ValuedRegionList<ClassificationResult> classificationsMadeByScript,
            ChromosomeRegion region) {
        ClassificationResult classificationResult = searchForClassificationResult(classificationsMadeByScript, region);

        // Unmatched events still get empty strings so every row has an entry in both lists.
        if (classificationResult != null) {
            set(row, classifications, classificationResult.classification());
            set(row, notes, classificationResult.description());
        } else {
            set(row, classifications, "");
            set(row, notes, "");
        }
    }

    /**
     * Search for, and retrieve, the classification result object, if found.
     * @param classificationsMadeByScript - classifications made by the DSL scoring script for the event type.
     * @param region - region of the event.
     * @return classification result from DSL scoring script or null if no classification was made for the event.
     */
    private ClassificationResult searchForClassificationResult(
            ValuedRegionList<ClassificationResult> classificationsMadeByScript,
            ChromosomeRegion region) {
        int index = searchForRegionIndex(classificationsMadeByScript, region);
        if (index != -1) {
            return classificationsMadeByScript.get(index).getValue();
        }
        return null;
    }

    /** Finds the index of a given region in a list of regions and values using binary search.
     * @param classificationsMadeByScript - classifications made by the DSL scoring script for the event type.
     * @param region -- region to search for
     * @return Index of the given region, -1 if not present
     */
    private int searchForRegionIndex(
            ValuedRegionList<ClassificationResult> classificationsMadeByScript,
            ChromosomeRegion region) {
        // This search needs a ValuedRegion, but only the region is compared so we pass null for the value.
        ValuedRegion<ClassificationResult> vr = ValuedRegions.create(region, null);
        // The binary search assumes the list is sorted by RegionComparator, which compares regions
        // only. A negative index means no exact region match.
        int index = classificationsMadeByScript.binarySearch(vr, ValuedRegions.RegionComparator);
        if (index >= 0 && index < classificationsMadeByScript.size()) {
            return index;
        }
        return -1;
    }

    /**
     * Signals the main thread that the worker has completed analysis.
     */
    public interface EdtNotifyable {
        /**
         * @param success - true if the worker completed all calculations; false if the worker failed.
         * @param classifications - list of classifications calculated using the DSL scored for all events.
         * @param notes - list of notes for the classifications.
         */
        void done(boolean success, List<String> classifications, List<String> notes);
    }
}
