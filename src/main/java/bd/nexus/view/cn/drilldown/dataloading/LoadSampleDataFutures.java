/*
 * Starts every background load the drill-down view needs for a sample and its linked samples on a
 * LoaderThreadPool. It keeps the resulting futures for the view to collect through the generated
 * getters. submitAll fills the fields; before it runs, the lists are empty and the single futures
 * null. Each per-sample list gets exactly one entry per sample, in the same order, so positions
 * line up across all lists. The NGS data provider is built lazily, at most once per submitAll, and
 * only if some sample has BAM read depth to load.
 */
package bd.nexus.view.cn.drilldown.dataloading;

import bd.collections.genome.GenomeData;
import bd.dbentities.S3Credentials;
import bd.dbentities.SampleTestType;
import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.domainentities.core.BAMData;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Note;
import bd.domainentities.core.Sample;
import bd.nexus.ProcTypeInfo;
import bd.nexus.RegionManager;
import bd.nexus.SampleDataConverter;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.platform.NgsDataProvider;
import bd.nexus.platform.S3CapableNgsDataProvider;
import bd.nexus.platform.StaticNgsDataProvider$;
import bd.nexus.view.cn.drilldown.LinkedSampleCreator;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.elements.BAMEntireDepthBins;
import bd.nexus.view.cn.drilldown.elements.OgmBamInfoForTracks;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Supplier;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.data.AnnotatedRegions;

import lombok.AccessLevel;
import lombok.Getter;

import scala.Option;

/**
 * The background loads of a sample's data and of its linked samples' data. In each per-sample
 * list index 0 is the main sample and index i is linked sample i-1; an entry is null when that
 * sample has none of the data. The deleted calls, the known CNVs and the total copy number are
 * loaded for the main sample only.
 */
@Getter
public class LoadSampleDataFutures {

    /** The optical-mapping molecules file of a sample and its index, in the sample's data folder. */
    static final String OGM_BAM = "ogm-molecules.bam";
    /**
     * The index name is the BAM name with .bai appended, giving ogm-molecules.bam.bai.
     */
    static final String OGM_BAI = OGM_BAM + ".bai";

    /**
     * sample and linkedSamples are left out of the Lombok getters, so only the futures are
     * exposed.
     */
    @Getter(AccessLevel.NONE)
    private final Sample sample;
    @Getter(AccessLevel.NONE)
    private final List<LinkedSampleCreator> linkedSamples;

    /**
     * Gets one non-null entry per sample, since the processing type is loaded for every sample.
     */
    private final List<Future<ProcTypeInfo>> procTypeFuts = new ArrayList<>();
    private final List<Future<ValuedRegionList<Integer>>> callsFuts = new ArrayList<>();
    private final List<Future<ValuedRegionList<Integer>>> snpCallsFuts = new ArrayList<>();
    private final List<Future<List<IAEPosition>>> seqVarFuts = new ArrayList<>();
    private final List<Future<List<SvEvent>>> svFuts = new ArrayList<>();
    private final List<Future<BAMEntireDepthBins>> bamDepthFuts = new ArrayList<>();
    private final List<Future<OgmBamInfoForTracks>> ogmBamTracksFuts = new ArrayList<>();

    /**
     * These single futures cover the main sample only and stay null until submitAll runs.
     */
    private Future<ValuedRegionList<Integer>> deletedCallsFut;
    private Future<ValuedRegionList<Integer>> deletedSnpCallsFut;
    private Future<ValuedGenome<Notes>> deletedNotesFut;
    private Future<ValuedGenome<Notes>> deletedSnpNotesFut;
    private Future<ValuedGenome<Notes>> deletedVariantInterpFut;
    private Future<ValuedGenome<Notes>> deletedSnpVariantInterpFut;
    private Future<ValuedGenome<Notes>> deletedAuditLogsFut;
    private Future<ValuedGenome<Notes>> deletedSnpAuditLogsFut;
    private Future<ValuedGenome<AnnotatedRegions.RegionData>> cnvsFuture;
    /** Null unless the sample type is an oncology one. */
    private Future<ValuedRegionList<Double>> copyNumber;

    public LoadSampleDataFutures(Sample sample, List<LinkedSampleCreator> linkedSamples) {
        this.sample = sample;
        this.linkedSamples = linkedSamples;
    }

    /** Starts every load on the pool. */
    public void submitAll(LoaderThreadPool pool, SampleTypeModel sampleTypeModel, OrganismInfo organism) {
        NgsDataProvider ngsDataProvider = null;
        // Runs linkedSamples.size() + 1 times, with s == 0 for the main sample. With two linked
        // samples, each list gets three entries: the main sample, linked sample 0 and linked
        // sample 1.
        for (int s = 0; s <= linkedSamples.size(); s++) {
            Sample current = s == 0 ? sample : linkedSamples.get(s - 1).getSample();
            DNASampleData dnaData = current.dnaData();
            String name = current.name();
            // current, dnaData and name are effectively final within each pass, which lets the
            // lambdas capture the sample of that pass.
            procTypeFuts.add(pool.submit(() -> ProcTypeInfo.create(current)));
            // Adding null instead of skipping keeps every list's index aligned with the sample
            // index.
            callsFuts.add(dnaData.hasCNCalls() ? pool.submit(() -> SampleDataConverter.calls(organism, dnaData.cnCalls())) : null);
            snpCallsFuts.add(dnaData.hasSNPCalls() ? pool.submit(() -> SampleDataConverter.calls(organism, dnaData.snpCalls())) : null);
            seqVarFuts.add(dnaData.seqvarData().hasEvents() ? pool.submit(() -> dnaData.seqvarData().events()) : null);

            LoadSampleSvEventsCallable svCallable = new LoadSampleSvEventsCallable(name, dnaData, organism);
            // The callable is built even when it will not run, because its isDataMissing is what
            // decides whether the sample has these events.
            svFuts.add(svCallable.isDataMissing() ? null : pool.submit(svCallable));

            BAMData bamData = dnaData.bamData();
            // Depth is loaded only when the sample has read depth and a file URI; otherwise the
            // entry is null.
            if (bamData.hasBAMReadDepth() && bamData.fileDbURI().isDefined()) {
                if (ngsDataProvider == null) {
                    ngsDataProvider = ngsDataProvider();
                }
                // ngsDataProvider is reassigned above, so a lambda cannot capture it; this final
                // copy is captured instead.
                NgsDataProvider provider = ngsDataProvider;
                bamDepthFuts.add(pool.submit(() -> BAMEntireDepthBins.load(bamData, provider, organism.chromosomes())));
            } else {
                bamDepthFuts.add(null);
            }

            DataStore dataStore = dnaData.dataStore();
            // The molecule tracks need both the BAM and its index in the sample's data store; if
            // either is missing, the entry is null.
            ogmBamTracksFuts.add(dataStore.exists(OGM_BAM) && dataStore.exists(OGM_BAI)
                    ? pool.submit(() -> OgmBamInfoForTracks.load(dataStore, new Path(OGM_BAM), new Path(OGM_BAI), organism.chromosomes()))
                    : null);
        }

        // From here on, only the main sample's data is loaded.
        DNASampleData dnaData = sample.dnaData();
        // The deleted copy-number calls are always loaded, while the deleted SNP calls depend on
        // hasSNPCalls.
        deletedCallsFut = pool.submit(() -> SampleDataConverter.calls(organism, dnaData.deletedCnCalls()));
        deletedSnpCallsFut = dnaData.hasSNPCalls() ? pool.submit(() -> SampleDataConverter.calls(organism, dnaData.deletedSnpCalls())) : null;
        deletedNotesFut = pool.submit(notes(organism, dnaData::deletedCnNotes, Notes::transformFromEntityArrayNotes));
        deletedSnpNotesFut = pool.submit(notes(organism, dnaData::deletedSnpNotes, Notes::transformFromEntityArrayNotes));
        deletedVariantInterpFut = pool.submit(notes(organism, dnaData::deletedCnVariantInterpretation, Notes::transformFromEntityArrayVariantInterp));
        deletedSnpVariantInterpFut = pool.submit(notes(organism, dnaData::deletedSnpVariantInterpretation, Notes::transformFromEntityArrayVariantInterp));
        deletedAuditLogsFut = pool.submit(notes(organism, dnaData::deletedCnAuditLogs, Notes::transformFromEntityArrayAudit));
        deletedSnpAuditLogsFut = pool.submit(notes(organism, dnaData::deletedSnpAuditLogs, Notes::transformFromEntityArrayAudit));
        cnvsFuture = pool.submit(() -> RegionManager.getInstance().getCNVs(organism).valuedGenome());
        // Inside the task, a sample without total copy number yields null rather than failing, so
        // this future can be present yet hold a null result.
        copyNumber = sampleTypeModel.getTestType() == SampleTestType.ONCOLOGY
                ? pool.submit(() -> {
                    Option<GenomeData> totalCn = dnaData.totalCopyNumber();
                    return totalCn.isDefined() ? SampleDataConverter.convertToDouble(organism, totalCn) : null;
                })
                : null;
    }

    /**
     * Builds a task that reads the stored notes only when it runs and converts them with toNotes.
     * It then wraps them as a mutable genome-wide value for this organism. Passing method
     * references keeps each of the six note loads in submitAll to one line.
     */
    private static Callable<ValuedGenome<Notes>> notes(OrganismInfo organism, Supplier<Option<GenomeData>> stored,
                                                       Function<Note[], Notes> toNotes) {
        return () -> new ValuedGenome<>(organism, SampleDataConverter.notes(organism, stored.get()).transform(toNotes)).asMutable();
    }

    private static NgsDataProvider ngsDataProvider() {
        // Uses the current user's S3 credentials when the query returns some, giving a provider
        // that can read from S3; otherwise the static provider is returned.
        Option<S3Credentials> credentials = NexusUser.user().queryClient().queryS3Credentials();
        if (credentials.isDefined()) {
            return new S3CapableNgsDataProvider(new AWSStaticCredentialsProvider(
                    new BasicAWSCredentials(credentials.get().id(), credentials.get().key())));
        }
        return StaticNgsDataProvider$.MODULE$;
    }
}
