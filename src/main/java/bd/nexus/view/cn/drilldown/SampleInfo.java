/*
 * Declares the read and update contract for one sample's drill-down details: identity and
 * processing types, quality values, copy-number and allelic-imbalance totals, HRD regions,
 * factors, phenotype expressivity and flags for which kinds of data exist. Callers read through
 * getters, change state through the update and set methods, and can register a Listener for change
 * callbacks. The string constants name labels for genomic-scar, server-version and file-name
 * entries.
 */
package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.Sample;
import bd.nexus.DNAProcessingType;
import bd.nexus.SNVProcessingType;
import bd.nexus.SampleInfoPreload;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.operations.hrd.HrdRegionsAndBreakpoints;
import bd.nexus.settings.ncn.NCNProcessingType;

import java.util.Map;

public interface SampleInfo {

    String GENOMIC_SCARS_TITLE = "Genomic Scars";
    String HRD_TAI_DESCRIPTION = "Hrd Tai";
    String HRD_LOH_DESCRIPTION = "Hrd Loh";
    String HRD_LST_DESCRIPTION = "Hrd Lst";

    String CNV_PROC_SERVER_VERSION= "CNV processing server version";
    String SEQVAR_PROC_SERVER_VERSION= "SeqVar processing server version";

    String FILE_NAME = "Filename";
    String GUIDELINES_FILE_NAME = "Guidelines File Name";

    int getSampleVersion();

    boolean hasAneusomyCalls();

    String getEstimatedGender();

    Sample getSample();

    String getSampleType();

    DNAProcessingType getProcessingType();

    String getSnvProcessingSetting();

    SNVProcessingType getSnvProcessingType();

    FileProcessingType getFileProcType();

    NCNProcessingType getNcnProcessingType();

    Map<String, String> getFactors();

    String getOrganism();

    String getBuild();

    String getProcessingSetting();

    String getSampleName();

    String getStatus();

    String getDataTypeVersion();

    Float getQuality();

    Float getSnpQuality();

    String getCaptureBias();

    /**
     * Copy-number events come as four counts, with gains and losses each split into one copy and
     * two or more copies.
     */
    int getOneCopyGain();

    int getTwoOrMoreCopyGain();

    int getOneCopyLoss();

    int getTwoOrMoreCopyLoss();

    float getCNVPercent();

    /**
     * AOH has a count here and a percentage in getAOHPercent, just as copy-number changes have
     * getCNVPercent.
     */
    int getAOH();

    float getAOHPercent();

    float getDiscardedPercent();

    HrdRegionsAndBreakpoints getHrdRegionsAndBreakpoints();

    Map<String, String> getBamProcessingStats();

    String getDiploidRegions();

    void update(SampleInfoPreload preload);

    void updateHrdData(HrdRegionsAndBreakpoints hrdData);

    /**
     * Factors are keyed by name: getFactor reads a single entry and getFactors returns the whole
     * map.
     */
    void updateFactor(String name, String value);

    String getFactor(String name);

    void setPhenotypeExpressivity(Map<String, Integer> expressivityMap);

    Map<String, Integer> getExpressivityMap();

    void addWeakListener(Listener listener);

    void removeListener(Listener listener);

    boolean hasCNCalls();

    boolean hasCNProbes();

    boolean hasSNPCalls();

    boolean hasSNPProbes();

    boolean hasSeqVarData();

    boolean hasSvData();

    Map<String, String> getAttributes();

    String getSeqVarProcServerVersion();

    String getArrayFileName();

    String getLockedPhenotypeOntologyRelease();

    String getLockedClientVersion();

    String getLockedServerVersion();

    ModalityInfo getModalityInfo();

    /**
     * The callback takes no arguments and so says nothing about what changed, which means a
     * listener has to query the getters again.
     */
    interface Listener {
        void sampleInfoChanged();
    }
}
