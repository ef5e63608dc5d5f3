/*
 * Keeps one mutable, listener-notifying summary per sample name of a sample's DNA processing
 * results, quality metrics, copy-number event counts, factors, phenotype expressivity and
 * attributes, exposed through the SampleInfo interface. The static getSampleInfo entry point must
 * run on the EDT. It looks up a cached instance by name and reuses it unless its sample was
 * released or the sample version or creation start time changed; in those cases a fresh instance
 * replaces it in the cache. Both that path and update(preload) funnel through
 * processCommonDNAData, which parses values from the sample's DNA data and hands them to the
 * private update method. That method stores them, reloads factors, expressivity and attributes
 * from the sample, then notifies listeners. The sample itself is held only weakly, so getSample
 * may fall back to the newest cached instance with the same name.
 */
package bd.nexus;

import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.nexus.datatype.AffyCytoScanXONFileType;
import bd.nexus.datatype.AffyOncoScanFileType;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.IlluminaMethIdatFileType;
import bd.nexus.datatype.ImaGeneFileType;
import bd.nexus.hpo.HPO;
import bd.nexus.operations.hrd.HrdRegionsAndBreakpoints;
import bd.nexus.settings.ncn.NCNProcessingType;
import bd.nexus.view.cn.drilldown.ModalityInfo;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.uiutil.ThreadCheck;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import legacy.bd.util.Pair;

import scala.Option;
import scala.collection.JavaConversions;

/**
 * Holds information about a sample vital to the cn project.
 * All listeners are fired whenever the information is updated.
 */
public class SampleInfoImpl implements SampleInfo {
   
    private String name;
    /**
     * Weak so this summary does not keep the sample alive; getSample recovers a released sample
     * through the cache by name, which is why name is kept in its own field.
     */
    private WeakReference<Sample> sampleRef;
    /**
     * Supplies the DNA, SNV, file and NCN processing types returned by the getters; replaced on
     * every getSampleInfo and update(preload) call.
     */
    private ProcTypeInfo procTypes;
    
    /**
     * Organism and build are read only when an instance is constructed, so on a reused instance
     * they keep the values from when it was created.
     */
    private final String org;
    private final String build;
    
    private String procSetting;
    private String snvProcSetting;
    private String dataTypeVersion;
    private String status;
    private float quality;
    /**
     * -1 is the sentinel for an absent SNP quality; getSnpQuality turns it into null.
     */
    private float snpQuality;
    private String capture;
    private int numOfGains;
    private int numOfHighCopyGains;
    private int numOfOneCopyLoss;
    private int numOfHomozygousLoss;     
    private float percentCNV;
    private int numOfAOH;
    private float percentAOH;
    private float percentDiscarded;
    private HrdRegionsAndBreakpoints hrdRegionsAndBreakpoints;
    private Map<String, String> bamProcessingStats;
    private String diploidRegions;
    /**
     * Compared with the DNA data's creation start time to decide whether a cached instance still
     * describes the same sample.
     */
    private long creationStartTime;
    private String estimatedGender;  
    /**
     * TreeMaps keep factors, expressivity and attributes ordered by key; each is cleared and
     * refilled on every update.
     */
    private final Map<String, String> factorMap = new TreeMap<>();
    private final Map<String, Integer> phenotypeExpressivity = new TreeMap<>();
    private final Map<String, String> attributes = new TreeMap<>();
    /**
     * Listeners are weak keys, so a listener no longer referenced elsewhere drops out without
     * removeListener; the Void values are unused.
     */
    private final Map<Listener, Void> listeners = new WeakHashMap<>();
    private boolean hasCNCalls;
    private boolean hasCNProbes;
    private boolean hasSNPCalls;
    private boolean hasSNPProbes;
    private boolean hasSeqVarData;
    private boolean hasSvData;
    private boolean hasAneusomyCalls;
    private String seqVarProcVersion;
    private String arrayFileName;    
    private String lockedPhenotypeOntologyRelease;
    private String lockedClientVersion;
    private String lockedServerVersion;
    
    /**
     * Caches previously used instances by sample name
     */
    private final static HashMap<String, SampleInfoImpl> cachedInstances = new HashMap<>();

    
    /**
     * Instances come only from getSampleInfo, which also registers them in the cache; the sample
     * must be non-null, since its name is read here.
     */
    private SampleInfoImpl(Sample sample, ProcTypeInfo procTypes, String org, String build) {
        this.name = sample.name();
        this.sampleRef = new WeakReference<>(sample);
        this.org = org;
        this.build = build;
        this.procTypes = procTypes;
    }

    /**
     * Returns the shared summary for the preloaded sample, building and caching a new one when
     * there is none, its sample was released, or the version or DNA creation start time differ.
     * Otherwise the cached instance is refreshed in place and its listeners are notified.
     */
    public static SampleInfo getSampleInfo(final SampleInfoPreload preloadedSampleInfo, final ProcTypeInfo processingType, HrdRegionsAndBreakpoints regionsAndBreakpoints) {
        if (!ThreadCheck.isEDT()) {
            throw new IllegalStateException("Must be called on EDT");
        }

        final Sample sample = preloadedSampleInfo.getSample();
        final DNASampleData dnaSampleData = sample.dnaData();

        // The pair's sample is null when no instance is cached, or when the cached one's weak
        // reference was released with no other cached instance to fall back to.
        final Pair<SampleInfoImpl, Sample> prev = getSampleInfo(sample.name());
        final Sample prevSample = prev.second;
        SampleInfoImpl result = prev.first;
        if (prevSample == null
            || result == null
            || result.getSampleVersion() != sample.getVersion()
            || result.creationStartTime != dnaSampleData.getCreationStartTime()) {
            //we have a new sample
            
            String org = dnaSampleData.getAttributeValue(DNASampleData.ORG());
            String build = dnaSampleData.getAttributeValue(DNASampleData.BUILD());           
            // A replaced instance keeps its own listeners; they are not carried over to the new
            // one, which starts with none.
            result = new SampleInfoImpl(sample, processingType, org, build);
            cachedInstances.put(sample.name(), result);
        } else {
            //we are updating heap representation of sample
            result.sampleRef = new WeakReference<>(sample);
        }

        // An absent SNV setting name becomes an empty string rather than null.
        final String seqvarSettingName;
        Option<String> settingNameOption = sample.dnaData().seqvarData().settingName();
        if (settingNameOption.isDefined()) {
            seqvarSettingName = settingNameOption.get();
        } else {
            seqvarSettingName = "";
        }
        // This fires listeners before the processing types, array file name, locked ontology
        // release and HRD data below are assigned, so listeners still see the earlier values of
        // those fields.
        processCommonDNAData(result, dnaSampleData, preloadedSampleInfo, sample, seqvarSettingName);
        result.setProcTypes(processingType);

        // Without array data, a reused instance keeps its earlier array file name and a new one
        // leaves it null.
        if (dnaSampleData.hasArrayData()) {
            result.arrayFileName = retrieveArraySourceFileName(dnaSampleData);
        }

        result.lockedPhenotypeOntologyRelease = sample.getLockedPhenotypeOntologyRelease();
        result.hrdRegionsAndBreakpoints = regionsAndBreakpoints;

        return result;
    }

    /**
     * Every value is read and parsed before the target is touched, so a parse failure throws with
     * the target's fields unchanged.
     */
    private static void processCommonDNAData(SampleInfoImpl targetResult, final DNASampleData dnaSampleData, final SampleInfoPreload preload, final Sample sample, String snvProcSetting) {
        final Map<String, String> cnCallCountMap = dnaSampleData.cnEventCountMap();
        final String status = dnaSampleData.getAttributeValue(DNASampleData.STATUS());
        final String procSetting = dnaSampleData.getAttributeValue(DNASampleData.PROCESSING_SETTING());
        final String dataTypeVersion = dnaSampleData.getAttributeValue(DNASampleData.DATA_TYPE_VERSION());
        final String q = dnaSampleData.getAttributeValue(DNASampleData.QUALITY());
        // An empty quality string counts as 0; any other non-numeric text makes parseFloat throw
        // NumberFormatException.
        final float quality = "".equals(q) ? 0f : Float.parseFloat(q);
        // The "-1" fallback parses to -1f, which getSnpQuality later reports as null.
        final float snpQuality = Float.parseFloat(dnaSampleData.getAttributeVal(DNASampleData.SNP_QUALITY(), "-1"));
        final String capture = dnaSampleData.getAttributeValue(DNASampleData.CAPTURE_BIAS());
        final String diploidRegions = dnaSampleData.getDiploidRegions();
        // Each of the four event counts must be in the map as an integer string; Integer.parseInt
        // throws NumberFormatException on a null or non-numeric value.
        final int numOfGains = Integer.parseInt(cnCallCountMap.get("Gain"));
        final int numOfHighCopyGains = Integer.parseInt(cnCallCountMap.get("Amplification"));
        final int numOfOneCopyLoss = Integer.parseInt(cnCallCountMap.get("Loss"));
        final int numOfHomozygousLoss = Integer.parseInt(cnCallCountMap.get("Homozygous Loss"));
        final float percentCNV = Float.parseFloat(dnaSampleData.getAttributeVal(DNASampleData.PERCENT_CNV(), "-1"));
        // AOH count, CNV percent and AOH percent also fall back to "-1", so a getter returning -1
        // reflects that fallback.
        final int numOfAOH = Integer.parseInt(dnaSampleData.getAttributeVal("AOH", "-1"));
        final float percentAOH = Float.parseFloat(dnaSampleData.getAttributeVal(DNASampleData.PERCENT_AOH(), "-1"));
        final float percentDiscarded = dnaSampleData.percentDiscarded();
        // A Java view of the Scala map, stored as is by update and returned by
        // getBamProcessingStats.
        final Map<String, String> bamProcessingStats = JavaConversions.mapAsJavaMap(dnaSampleData.bamData().processingStats());
        final long creationStartTime = dnaSampleData.getCreationStartTime();
        final String estimatedGender = dnaSampleData.getAttributeValue(DNASampleData.ESTIMATED_GENDER());

        //sample changed - we are updating heap representation of sample
        if (targetResult.getSampleVersion() != sample.getVersion() || targetResult.creationStartTime != creationStartTime) {
            // On the update(preload) path this is what moves the summary onto a newer sample, so
            // getSample and the loaders called from update read the new data.
            targetResult.name = sample.name();
            targetResult.sampleRef = new WeakReference<>(sample);
        }

        Option<String> seqvarProcVersion = sample.dnaData().seqvarData().procVersion();
        // The flags come from two sources: CN, SNP and aneusomy flags from the preload, seqvar and
        // SV flags from the sample itself.
        targetResult.update(dataTypeVersion,
            procSetting,
            status,
            quality,
            snpQuality,
            capture,
            numOfGains,
            numOfHighCopyGains,
            numOfOneCopyLoss,
            numOfHomozygousLoss,
            percentCNV, numOfAOH, percentAOH,
            percentDiscarded,
            bamProcessingStats,
            diploidRegions,
            creationStartTime,
            estimatedGender,
            preload.hasCnCalls(),
            preload.hasProbes(),
            preload.hasSnpCalls(),
            preload.hasSnpProbes(),
            sample.hasSeqVarData(),
            dnaSampleData.hasSvData(),
            preload.hasAneusomyCalls(),
            seqvarProcVersion.isDefined() ? seqvarProcVersion.get() : "",
            snvProcSetting,
            sample.getLockedServerVersion(),
            sample.getLockedClientVersion());
    }

    /**
     * Builds the display name of the array source file or files, depending on the sample's data
     * type attribute.
     */
    private static String retrieveArraySourceFileName(DNASampleData dnaSampleData) {
        final String dataTypeName = dnaSampleData.getAttributeVal(DNASampleData.DATATYPE());
        String fileName;
        if (AffyOncoScanFileType.NAME().equals(dataTypeName)
            || AffyCytoScanXONFileType.NAME().equals(dataTypeName)
            || ImaGeneFileType.NAME().equals(dataTypeName)) {
            // AffyOncoScanFileType, AffyCytoScanXONFileType and ImaGeneFileType use the source
            // file names, joined with ", ", or "UNKNOWN" when there are none.
            String[] sourceFileNames = dnaSampleData.getSourceFileNames();
            if (sourceFileNames.length > 0) {
                fileName = String.join(", ", sourceFileNames);
            } else {
                fileName = "UNKNOWN";
            }
        } else {
            // Every other type uses listFilenames and yields null when it is empty.
            String[] fileNames = dnaSampleData.listFilenames();
            if (fileNames.length == 0) {
                return null;
            }
            // IlluminaMethIdatFileType joins all names, others take only the first, e.g. [a.idat,
            // b.idat] gives "a.idat, b.idat" for the former and "a.idat" otherwise.
            if(IlluminaMethIdatFileType.NAME().equals(dataTypeName)) {
                fileName = String.join(", ", fileNames);
            } else {
                fileName = fileNames[0];
            }
        }
        return fileName;
    }

    /**
     * Assigns every field, then reloads the three maps from the sample and fires listeners last,
     * so listeners observe a fully updated summary; getSample must resolve to a non-null sample by
     * then.
     */
    private void update(String dataTypeVersion,
                        String procSetting,
                        String status,
                        float quality,
                        float snpQuality,
                        String capture,
                        int numOfGains,
                        int numOfHighCopyGains,
                        int numOfOneCopyLoss,
                        int numOfHomozygousLoss,
                        float percentCNV,
                        int numOfAOH,
                        float percentAOH,
                        float percentDiscarded,
                        Map<String, String> bamProcessingStats,
                        String diploidRegions,
                        long creationStartTime,
                        String estimatedGender,
                        boolean hasCNCalls,
                        boolean hasCNProbes,
                        boolean hasSNPCalls,
                        boolean hasSNPProbes,
                        boolean hasSeqVarData,
                        boolean hasSvData,
                        boolean hasAneusomyCalls,
                        String seqVarProcVersion,
                        String snvProcSetting,
                        String lockedServerVersion,
                        String lockedClientVersion) {

        this.dataTypeVersion = dataTypeVersion;
        this.procSetting = procSetting;
        this.snvProcSetting = snvProcSetting;
        this.status = status;
        this.quality = quality;
        this.snpQuality = snpQuality;
        this.capture = capture;
        this.numOfGains = numOfGains;
        this.numOfHighCopyGains = numOfHighCopyGains;
        this.numOfOneCopyLoss = numOfOneCopyLoss;
        this.numOfHomozygousLoss = numOfHomozygousLoss;
        this.percentCNV = percentCNV;
        this.numOfAOH = numOfAOH;
        this.percentAOH = percentAOH;
        this.percentDiscarded = percentDiscarded;
        this.bamProcessingStats = bamProcessingStats;
        this.diploidRegions = diploidRegions;
        this.creationStartTime = creationStartTime;
        this.estimatedGender = estimatedGender;
        this.hasCNCalls = hasCNCalls;
        this.hasCNProbes = hasCNProbes;
        this.hasSNPCalls = hasSNPCalls;
        this.hasSNPProbes = hasSNPProbes;
        this.hasSeqVarData = hasSeqVarData;
        this.hasSvData = hasSvData;
        this.hasAneusomyCalls = hasAneusomyCalls;
        this.seqVarProcVersion = seqVarProcVersion;
        this.lockedServerVersion = lockedServerVersion;
        this.lockedClientVersion = lockedClientVersion;

        // Factors must load before expressivity, which reads the phenotype factor from factorMap.
        loadFactors();
        loadExpressivity();
        loadAttributes();

        // Fire listeners
        fireChange();
    }

    /**
     * Rebuilds factorMap from the sample, discarding any values set earlier through updateFactor.
     */
    private void loadFactors() {
        Sample sample = getSample();

        factorMap.clear();

        for (String factorName : sample.factorNames()) {
            factorMap.put(factorName, sample.factorValue(factorName));
        }
    }

    private void loadExpressivity() {
        Sample sample = getSample();

        // Uses the freshly loaded factor value, from which HPO.deserializePhenotypeIds parses the
        // phenotype IDs.
        String phenoFactor = factorMap.get(Sample.PHENOTYPES());

        phenotypeExpressivity.clear();

        Set<String> phenoIds = HPO.deserializePhenotypeIds(phenoFactor);
        for (String id : phenoIds) {
            phenotypeExpressivity.put(id, sample.getPhenotypeExpressivity(id));
        }
    }

    /**
     * Keys absent from the new DNA data are dropped, because the map is cleared before the copy.
     */
    private void loadAttributes() {
        attributes.clear();

        final DNASampleData dnaData = getSample().dnaData();
        final Map<String, String> attr = JavaConversions.asJavaMap(dnaData.allAttributes());
        attributes.putAll(attr);
    }

    /**
     * Refreshes this instance in place, skipping a preload without a sample. Unlike getSampleInfo
     * it neither checks the thread nor touches the cache, array file name, ontology release or HRD
     * data.
     */
    @Override
    public void update(SampleInfoPreload preload) {

        final Sample s = preload.getSample();

        if (s != null) {
            doUpdate(preload);
        }
    }

    /**
     * Stores the HRD data without firing listeners.
     */
    @Override
    public void updateHrdData(HrdRegionsAndBreakpoints regionsAndBreakpoints) {
        hrdRegionsAndBreakpoints = regionsAndBreakpoints;
    }

    private void doUpdate(final SampleInfoPreload preload) {

        final Sample sample = preload.getSample();

        final DNASampleData dnaSampleData = sample.dnaData();
        // Passes the current SNV setting back in, so that value is kept rather than reread from
        // the sample.
        processCommonDNAData(this, dnaSampleData, preload, sample, this.getSnvProcessingSetting());
        setProcTypes(preload.getProcType());
    }

    @Override
    public int getSampleVersion() {
        return getSample().getVersion();
    }

    /**
     * If the weakly held sample has been released, falls back to the latest
     * cached instance for the same sample name.
     */
    @Override
    public Sample getSample() {

        Sample result = sampleRef.get();
        if (result == null) {

            SampleInfoImpl latest = cachedInstances.get(name);
            // Excluding this stops the lookup recursing into itself; with no other cached
            // instance, the released reference yields null.
            if (latest != null && latest != this) {
                return latest.getSample();
            }
        }
        return result;
    }

    @Override
    public String getSampleType() {
        return getSample().sampleType();
    }

    private void setProcTypes(ProcTypeInfo t) {
        // Only checked when assertions are enabled.
        assert t != null;
        this.procTypes = t;
    }

    @Override
    public DNAProcessingType getProcessingType() {
        return procTypes.dnaProcType;
    }

    @Override
    public SNVProcessingType getSnvProcessingType() {
        return procTypes.snvProcType;
    }

    @Override
    public String getSnvProcessingSetting() {
        return snvProcSetting;
    }

    @Override
    public FileProcessingType getFileProcType() {
        return procTypes.fileProcType;
    }

    @Override
    public NCNProcessingType getNcnProcessingType() {
        return procTypes.ncnProcessingType;
    }

    /**
     * Returns the live map: direct edits bypass listeners, while updateFactor notifies them, and
     * both are overwritten by the next update.
     */
    @Override
    public Map<String, String> getFactors() {
        return factorMap;
    }

    @Override
    public void updateFactor(final String factor, final String value) {
        factorMap.put(factor, value);
        fireChange();
    }

    @Override
    public String getFactor(final String factorName) {
        return factorMap.get(factorName);
    }

    /**
     * Replaces the whole map and notifies listeners; the next update rebuilds it from the sample.
     */
    @Override
    public void setPhenotypeExpressivity(Map<String, Integer> newExpressivityMap) {

        phenotypeExpressivity.clear();
        phenotypeExpressivity.putAll(newExpressivityMap);
        fireChange();
    }

    @Override
    public Map<String, Integer> getExpressivityMap() {
        return phenotypeExpressivity;
    }

    @Override
    public String getOrganism() {
        return org;
    }

    @Override
    public String getBuild() {
        return build;
    }

    @Override
    public String getDataTypeVersion() {
        return dataTypeVersion;
    }

    @Override
    public String getProcessingSetting() {
        return procSetting;
    }

    @Override
    public String getSampleName() {
        return getSample().name();
    }

    @Override
    public String getStatus() {
        return status;
    }

    /**
     * Boxes the primitive, so unlike getSnpQuality this never returns null.
     */
    @Override
    public Float getQuality() {
        return quality;
    }

    @Override
    public Float getSnpQuality() {
        // The -1 sentinel, for example from the "-1" fallback, maps to null; other values are
        // boxed.
        return snpQuality == -1 ? null : snpQuality;
    }

    @Override
    public String getCaptureBias() {
        return capture;
    }

    @Override
    public int getOneCopyGain() {
        return numOfGains;
    }

    @Override
    public int getTwoOrMoreCopyGain() {
        return numOfHighCopyGains;
    }

    @Override
    public int getOneCopyLoss() {
        return numOfOneCopyLoss;
    }

    @Override
    public int getTwoOrMoreCopyLoss() {
        return numOfHomozygousLoss;
    }

    @Override
    public float getCNVPercent() {
        return percentCNV;
    }

    @Override
    public int getAOH() {
        return numOfAOH;
    }

    @Override
    public float getAOHPercent() {
        return percentAOH;
    }

    @Override
    public float getDiscardedPercent() {
        return percentDiscarded;
    }

    @Override
    public HrdRegionsAndBreakpoints getHrdRegionsAndBreakpoints() {
        return hrdRegionsAndBreakpoints;
    }

    @Override
    public Map<String, String> getBamProcessingStats() {
        return bamProcessingStats;
    }

    @Override
    public String getDiploidRegions() {
        return diploidRegions;
    }

    @Override
    public boolean hasAneusomyCalls() {
        return hasAneusomyCalls;
    }

    @Override
    public String getEstimatedGender() {
        return estimatedGender;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public boolean hasCNCalls() {
        return hasCNCalls;
    }

    @Override
    public boolean hasCNProbes() {
        return hasCNProbes;
    }

    @Override
    public boolean hasSNPCalls() {
        return hasSNPCalls;
    }

    @Override
    public boolean hasSNPProbes() {
        return hasSNPProbes;
    }

    @Override
    public boolean hasSeqVarData() {
        return hasSeqVarData;
    }

    @Override
    public boolean hasSvData() {
        return hasSvData;
    }

    @Override
    public String getSeqVarProcServerVersion() {
        return seqVarProcVersion;
    }

    @Override
    public String getArrayFileName() {
        return arrayFileName;
    }

    @Override
    public String getLockedPhenotypeOntologyRelease() {
        return lockedPhenotypeOntologyRelease;
    }

    @Override
    public String getLockedClientVersion() {
        return lockedClientVersion;
    }

    @Override
    public String getLockedServerVersion() {
        return lockedServerVersion;
    }

    @Override
    public void addWeakListener(Listener listener) {
        // Adding the same listener twice keeps one entry, since listeners are map keys.
        listeners.put(listener, null);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Iterates the weak key set directly, so a listener must not add or remove listeners from
     * inside sampleInfoChanged. The null check skips a null registered through addWeakListener.
     */
    private void fireChange() {
        for (final Listener listener : listeners.keySet()) {
            if (listener != null) {
                listener.sampleInfoChanged();
            }
        }
    }
    
    /**
     * After clearing, existing instances still work but getSample can no longer fall back to them
     * by name, and the next getSampleInfo builds new instances.
     */
    static void clearCache() {
        if (!ThreadCheck.isEDT()) {
            throw new IllegalStateException("Must be called on EDT");        
        }
        cachedInstances.clear();
    }

    private static Pair<SampleInfoImpl, Sample> getSampleInfo(String sampleName) {
        SampleInfoImpl result = cachedInstances.get(sampleName);
        // The sample is resolved through getSample, so it may come from the cache fallback or be
        // null.
        return new Pair<>(result, result == null ? null : result.getSample());
    }

    @Override
    public ModalityInfo getModalityInfo() {
        // Each call returns a new view whose methods read the current flags, so it reflects later
        // updates of this instance.
        return new ModalityInfo() {
            @Override
            public boolean hasCnCalls() {
                return SampleInfoImpl.this.hasCNCalls();
            }

            @Override
            public boolean hasCnProbes() {
                return SampleInfoImpl.this.hasCNProbes();
            }

            @Override
            public boolean hasSnpCalls() {
                return SampleInfoImpl.this.hasSNPCalls();
            }

            @Override
            public boolean hasSnpProbes() {
                return SampleInfoImpl.this.hasSNPProbes();
            }

            @Override
            public boolean hasSeqvarData() {
                return SampleInfoImpl.this.hasSeqVarData();
            }

            @Override
            public boolean hasSvData() {
                return SampleInfoImpl.this.hasSvData();
            }
        };
    }
}
