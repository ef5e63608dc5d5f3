/*
 * Presents a sample's information as a wrapped SampleInfo plus unsaved edits held locally, so a
 * panel can show both without changing the wrapped object. Almost every getter and update call is
 * forwarded straight to the wrapped model. Factor edits and a phenotype expressivity map are kept
 * in two local maps that take precedence over the wrapped values when read. resetDirtiedInfo
 * empties both maps, after which every getter again reports only the wrapped model's values.
 */
package bd.nexus.view.cn.drilldown.sampleinfo;

import bd.domainentities.core.Sample;
import bd.nexus.DNAProcessingType;
import bd.nexus.SNVProcessingType;
import bd.nexus.SampleInfoPreload;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.operations.hrd.HrdRegionsAndBreakpoints;
import bd.nexus.settings.ncn.NCNProcessingType;
import bd.nexus.view.cn.drilldown.ModalityInfo;
import bd.nexus.view.cn.drilldown.SampleInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Copy of information from Sample Specifier.
 * We want to show the Sample Specifier values and any edits in the Sample Info tab
 */
public class SampleInfoPanelModel implements SampleInfo {

    /**
     * This is the sample specifier
     */
    private SampleInfo persistedModel;

    /**
     * Any changes made to the sample
     */
    private final Map<String, String> factors = new HashMap<>();
    /**
     * Local replacement for the wrapped model's expressivity map; it only takes effect while
     * non-empty.
     */
    private final Map<String, Integer> phenotypeExpressivity = new HashMap<>();

    /**
     * Keeps the given object itself rather than a copy, so later changes to it show through every
     * forwarding getter.
     */
    SampleInfoPanelModel(final SampleInfo info) {
        persistedModel = info;
    }


    @Override
    public int getSampleVersion() {
        return persistedModel.getSampleVersion();
    }

    @Override
    public boolean hasAneusomyCalls() {
        return persistedModel.hasAneusomyCalls();
    }

    @Override
    public String getEstimatedGender() {
        return persistedModel.getEstimatedGender();
    }

    @Override
    public Sample getSample() {
        return persistedModel.getSample();
    }

    @Override
    public String getSampleType() {
        return persistedModel.getSampleType();
    }

    @Override
    public DNAProcessingType getProcessingType() {
        return persistedModel.getProcessingType();
    }

    @Override
    public SNVProcessingType getSnvProcessingType() {
        return persistedModel.getSnvProcessingType();
    }

    @Override
    public String getSnvProcessingSetting() {
        return persistedModel.getSnvProcessingSetting();
    }

    @Override
    public FileProcessingType getFileProcType() {
        return persistedModel.getFileProcType();
    }

    @Override
    public NCNProcessingType getNcnProcessingType() {
        return persistedModel.getNcnProcessingType();
    }

    @Override
    public Map<String, String> getFactors() {
        // Starts from the wrapped factors and lets local edits overwrite matching keys, e.g.
        // wrapped {a=1, b=2} with edits {b=3} gives {a=1, b=3}. A new map is built on each call,
        // so changing the result alters neither source.
        final Map<String, String> result = new HashMap<>(persistedModel.getFactors());
        result.putAll(this.factors);
        return result;
    }

    @Override
    public String getOrganism() {
        return persistedModel.getOrganism();
    }

    @Override
    public String getBuild() {
        return persistedModel.getBuild();
    }

    @Override
    public String getProcessingSetting() {
        return persistedModel.getProcessingSetting();
    }

    @Override
    public String getSampleName() {
        return persistedModel.getSampleName();
    }

    @Override
    public String getStatus() {
        return persistedModel.getStatus();
    }

    @Override
    public String getDataTypeVersion() {
        return persistedModel.getDataTypeVersion();
    }

    @Override
    public Float getQuality() {
        return persistedModel.getQuality();
    }

    @Override
    public Float getSnpQuality() {
        return persistedModel.getSnpQuality();
    }

    @Override
    public String getCaptureBias() {
        return persistedModel.getCaptureBias();
    }

    @Override
    public int getOneCopyGain() {
        return persistedModel.getOneCopyGain();
    }

    @Override
    public int getTwoOrMoreCopyGain() {
        return persistedModel.getTwoOrMoreCopyGain();
    }

    @Override
    public int getOneCopyLoss() {
        return persistedModel.getOneCopyLoss();
    }

    @Override
    public int getTwoOrMoreCopyLoss() {
        return persistedModel.getTwoOrMoreCopyLoss();
    }

    @Override
    public float getCNVPercent() {
        return persistedModel.getCNVPercent();
    }

    @Override
    public int getAOH() {
        return persistedModel.getAOH();
    }

    @Override
    public float getAOHPercent() {
        return persistedModel.getAOHPercent();
    }

    @Override
    public float getDiscardedPercent() {
        return persistedModel.getDiscardedPercent();
    }


    @Override
    public HrdRegionsAndBreakpoints getHrdRegionsAndBreakpoints() {
        return persistedModel.getHrdRegionsAndBreakpoints();
    }

    @Override
    public Map<String, String> getBamProcessingStats() {
        return persistedModel.getBamProcessingStats();
    }

    @Override
    public String getDiploidRegions() {
        return persistedModel.getDiploidRegions();
    }

    @Override
    public void update(final SampleInfoPreload preload) {
        // Local edits are not cleared here, so they still override any factor values that the
        // refresh brings into the wrapped model.
        persistedModel.update(preload);
    }

    @Override
    public void updateHrdData(final HrdRegionsAndBreakpoints regionsAndBreakpoints) {
        persistedModel.updateHrdData(regionsAndBreakpoints);
    }

    @Override
    public void updateFactor(final String factorName, final String value) {
        // The edit is stored only in the local map; the wrapped model never receives it, and no
        // listener is notified from here.
        this.factors.put(factorName, value);
    }

    @Override
    public String getFactor(final String factorName) {
        // The wrapped model's value is always fetched, even when an edit exists. Because
        // HashMap.getOrDefault falls back only when the key is absent, an edit stored with a null
        // value returns null and hides the wrapped value.
        return this.factors.getOrDefault(factorName, persistedModel.getFactor(factorName));
    }

    @Override
    public void setPhenotypeExpressivity(final Map<String, Integer> newExpressivityMap) {
        // Clearing first replaces the whole map instead of merging into it. Passing an empty map
        // therefore makes getExpressivityMap fall back to the wrapped model.
        phenotypeExpressivity.clear();
        phenotypeExpressivity.putAll(newExpressivityMap);
    }

    @Override
    public Map<String, Integer> getExpressivityMap() {
        // An empty local map cannot stand for an edit, so it means "no edit"; a non-empty map is
        // returned as the live internal instance rather than a copy.
        if (!phenotypeExpressivity.isEmpty()) {
            return phenotypeExpressivity;
        } else {
            return persistedModel.getExpressivityMap();
        }
    }

    @Override
    public void addWeakListener(final Listener listener) {
        // Listeners are registered on the wrapped model, so they hear only its changes; edits kept
        // in this class do not reach them.
        persistedModel.addWeakListener(listener);
    }

    @Override
    public void removeListener(final Listener listener) {
        persistedModel.removeListener(listener);
    }

    @Override
    public boolean hasCNCalls() {
        return persistedModel.hasCNCalls();
    }

    @Override
    public boolean hasCNProbes() {
        return persistedModel.hasCNProbes();
    }

    @Override
    public boolean hasSNPCalls() {
        return persistedModel.hasSNPCalls();
    }

    @Override
    public boolean hasSNPProbes() {
        return persistedModel.hasSNPProbes();
    }

    @Override
    public boolean hasSeqVarData() {
        return persistedModel.hasSeqVarData();
    }

    @Override
    public boolean hasSvData() {
        return persistedModel.hasSvData();
    }

    @Override
    public Map<String, String> getAttributes() {
        return persistedModel.getAttributes();
    }

    @Override
    public String getSeqVarProcServerVersion() {
        return persistedModel.getSeqVarProcServerVersion();
    }

    @Override
    public String getArrayFileName() {
        return persistedModel.getArrayFileName();
    }

    /**
     * Drops all unsaved edits. Because the wrapped model was never changed by them, it needs no
     * restore step.
     */
    public void resetDirtiedInfo() {
        phenotypeExpressivity.clear();
        factors.clear();
    }

    @Override
    public String getLockedPhenotypeOntologyRelease() {
        return persistedModel.getLockedPhenotypeOntologyRelease();
    }

    @Override
    public String getLockedClientVersion() {
        return persistedModel.getLockedClientVersion();
    }

    @Override
    public String getLockedServerVersion() {
        return persistedModel.getLockedServerVersion();
    }

    @Override
    public ModalityInfo getModalityInfo() {
        return persistedModel.getModalityInfo();
    }
}
