/*
 * Holds one sample of the multi-sample view and loads its data in steps. The processing types, CN
 * calls and zygosity calls are each read from the sample's DNA data. finalizeCalls then pairs the
 * two call genomes into one SampleData, using whatever the call loads have set, so it must come
 * after them. The probe manager is built at once but loads nothing until asked, and each getter
 * returns null until its step has run.
 */
package bd.nexus.view.cn.aggview;

import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.nexus.DNAProcessingType;
import bd.nexus.ProcTypeInfo;
import bd.nexus.SampleDataConverter;
import bd.nexus.datatype.FileProcessingType;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.data.SampleData;

/**
 * One sample of the multi-sample view: its processing types, its copy-number and zygosity calls,
 * and its probes, which are loaded later on demand.
 */
public class AggViewSample {

    final Sample sample;
    private final OrganismInfo organismInfo;
    private final AggViewProbesDataManager probesData;

    private FileProcessingType fileProcessingType;
    private DNAProcessingType dnaProcessingType;
    private ValuedGenome<Integer> cnCalls;
    private ValuedGenome<Integer> zygosityCalls;
    private SampleData callProfile;

    public AggViewSample(OrganismInfo organismInfo, Sample sample) {
        this.organismInfo = organismInfo;
        this.sample = sample;
        this.probesData = new AggViewProbesDataManager(organismInfo, sample);
    }

    void loadProcessingTypes() {
        ProcTypeInfo procTypes = ProcTypeInfo.create(sample);
        fileProcessingType = procTypes.fileProcType;
        dnaProcessingType = procTypes.dnaProcType;
    }

    void loadCopyNumberCalls() {
        DNASampleData data = sample.dnaData();
        // Converts the stored CN calls into a genome laid out by this organism's chromosomes.
        cnCalls = new ValuedGenome<>(organismInfo, SampleDataConverter.calls(organismInfo, data.cnCalls()));
    }

    void loadZygosityCalls() {
        DNASampleData data = sample.dnaData();
        zygosityCalls = new ValuedGenome<>(organismInfo, SampleDataConverter.calls(organismInfo, data.snpCalls()));
    }

    /**
     * Combines the loaded calls into the call profile the view draws.
     */
    void finalizeCalls() {
        // Takes the call genomes as they are now; a call load run afterwards shows only after this
        // runs again.
        callProfile = new SampleData(cnCalls, zygosityCalls);
    }

    FileProcessingType getFileProcessingTypeOrNull() {
        return fileProcessingType;
    }

    DNAProcessingType getDnaProcessingTypeOrNull() {
        return dnaProcessingType;
    }

    /** The calls; null until finalizeCalls has run. */
    SampleData getCallProfileOrNull() {
        return callProfile;
    }

    AggViewProbesDataManager getProbesData() {
        return probesData;
    }
}
