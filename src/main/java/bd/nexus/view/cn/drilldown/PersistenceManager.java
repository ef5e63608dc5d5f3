/*
 * Public save methods choose a call type and a set of Kind values. writes() turns each selected
 * layer into a Runnable through add(), which snapshots the layer as per-chromosome tables on the
 * caller's thread. persist() then submits them as one job to a single daemon writer thread. Around
 * that job it takes a stage permit and signals start and end of persistence to the review
 * privileges. saved() runs back on the Swing thread, where it reports a failure, or refreshes the
 * sample summary and match counts.
 */
package bd.nexus.view.cn.drilldown;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Note;
import bd.domainentities.core.Sample;
import bd.nexus.HrdProcessingAdapter;
import bd.nexus.SampleInfoPreload;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.view.cn.drilldown.CallDetails.CallType;
import bd.nexus.view.cn.drilldown.dataloading.SampleVGs;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.lockedit.StageSemaphore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

import scala.Tuple2;
import scala.collection.immutable.Map$;

/**
 * Saves the review edits of a sample's CN and SNP events to its stored results. The layers to
 * save are read from the in-memory genomes on the calling thread; the writes then run one after
 * another in the background, each holding a stage permit and the persist lock. Once calls are
 * saved, the sample's summary is read again and the similar-case counts of the changed
 * chromosomes are queried again.
 */
public class PersistenceManager {

    /**
     * Groups of layers chosen by the public methods; CALLS selects every layer, including the
     * deleted calls.
     */
    private enum Kind { CALLS, NOTES, CLASSIFICATIONS, ABERRANT, ACMG, RELEVANT_GENES, MARKED }

    /** What commit saves: the notes, variant interpretations and audit logs of one call type. */
    public abstract static class PersistType {
        /**
         * Picks which genome commit reads notes and interpretations from.
         */
        private final CallType callType;

        /**
         * Package-private, so subclasses can be declared only in this package.
         */
        PersistType(CallType callType) {
            this.callType = callType;
        }
    }

    private final SampleInfo sampleInfo;
    private final Sample sample;
    private final OrganismInfo organism;
    private final SampleVGs sampleVG;
    private final DNASampleData dnaSampleData;
    private final SampleReviewPrivilegesState lockEditPrivs;
    private final MatchingSampleCountDataManager matchManager;
    private final Lock persistLock;
    private final StageSemaphore stageSemaphore;
    /**
     * A single thread, so jobs from successive saves run in submission order and never overlap; as
     * a daemon it does not keep the JVM running.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Sample review persistence");
        thread.setDaemon(true);
        return thread;
    });
    private HrdProcessingAdapter hrdProcessingAdapter;

    public PersistenceManager(SampleInfo sampleInfo, Sample sample, OrganismInfo organism, SampleVGs sampleVG,
                              DNASampleData dnaSampleData, SampleReviewPrivilegesState lockEditPrivs,
                              MatchingSampleCountDataManager matchManager, Lock persistLock, StageSemaphore stageSemaphore) {
        this.sampleInfo = sampleInfo;
        this.sample = sample;
        this.organism = organism;
        this.sampleVG = sampleVG;
        this.dnaSampleData = dnaSampleData;
        this.lockEditPrivs = lockEditPrivs;
        this.matchManager = matchManager;
        this.persistLock = persistLock;
        this.stageSemaphore = stageSemaphore;
    }

    public void setHrdProcessingAdapter(HrdProcessingAdapter hrdProcessingAdapter) {
        this.hrdProcessingAdapter = hrdProcessingAdapter;
    }

    /** The entries as stored notes of that version, newest first. */
    public static Note[] convertNotes(Notes notes, int version) {
        // Every entry is stamped with the version passed in, whatever its own version field holds.
        return notes.stream()
                .map(e -> new Note(e.userId, new Date(e.timestamp), e.note, version))
                .toArray(Note[]::new);
    }

    /** Saves the given layers; the similar-case counts of notifyChangedChrs are queried again. */
    public void commit(Set<? extends PersistType> types, Set<String> notifyChangedChrs) {
        // Only the notes, interpretations and audit logs of each type; false means the sample
        // summary is not reread.
        List<Runnable> writes = new ArrayList<>();
        for (PersistType type : types) {
            writes.addAll(writes(type.callType, EnumSet.of(Kind.NOTES)));
        }
        persist(writes, notifyChangedChrs, false);
    }

    /** Saves the CN calls with all their layers and the removed CN calls. */
    public void commitCalls(Set<String> notifyChangedChrs) {
        // Kind.CALLS selects every CN layer; true makes persist reload the sample summary after
        // the writes.
        persist(writes(CallType.CN, EnumSet.of(Kind.CALLS)), notifyChangedChrs, true);
    }

    public void commitSnpCalls(Set<String> notifyChangedChrs) {
        persist(writes(CallType.SNP, EnumSet.of(Kind.CALLS)), notifyChangedChrs, true);
    }

    /** Saves the SNP calls the UPD detection added and records the parents it used. */
    public void commitUpdCalls(Set<String> changedChrs, String fatherName, String motherName) {
        List<Runnable> writes = writes(CallType.SNP, EnumSet.of(Kind.CALLS));
        // Queued after the SNP writes in the same job, so it runs only if none of them threw
        // first.
        writes.add(() -> dnaSampleData.setUpdDone(fatherName, motherName));
        persist(writes, changedChrs, true);
    }

    public void saveAuditsAndClassifications(CallType callType) {
        // An empty set means no similar-case counts are queried again.
        persist(writes(callType, EnumSet.of(Kind.CLASSIFICATIONS)), Collections.emptySet(), false);
    }

    public void saveAberrantAndAudits(CallType callType) {
        persist(writes(callType, EnumSet.of(Kind.ABERRANT)), Collections.emptySet(), false);
    }

    /** ACMG interpretations are kept for CN events only. */
    public void saveAcmgInterpretationsAndAudit() {
        persist(writes(CallType.CN, EnumSet.of(Kind.ACMG)), Collections.emptySet(), false);
    }

    public void saveRelevantGenesAndAudit(CallType callType) {
        persist(writes(callType, EnumSet.of(Kind.RELEVANT_GENES)), Collections.emptySet(), false);
    }

    public void saveMarkedEventsAndAudit(CallType callType) {
        saveMarkedEventsAndAudit(EnumSet.of(callType));
    }

    public void saveMarkedEventsAndAudit(Set<CallType> callTypes) {
        List<Runnable> writes = new ArrayList<>();
        for (CallType callType : callTypes) {
            writes.addAll(writes(callType, EnumSet.of(Kind.MARKED)));
        }
        persist(writes, Collections.emptySet(), false);
    }

    /**
     * The writes of those layers of a call type, their values taken now. Sequence variant and SV
     * review data is saved with the sample's stage, so those types have none here.
     */
    private List<Runnable> writes(CallType callType, Set<Kind> kinds) {
        List<Runnable> writes = new ArrayList<>();
        // CALLS implies every other kind, so each later test reads all first.
        boolean all = kinds.contains(Kind.CALLS);
        if (callType == CallType.CN) {
            // Every layer is aligned to these calls: add writes one row per call, so each layer
            // needs a value at each call's index.
            ValuedGenome<Integer> calls = sampleVG.getCalls();
            if (all) {
                // The calls store themselves, so the index genome and the layer are the same
                // object.
                add(writes, dnaSampleData::storeCnCalls, calls, calls, v -> v);
                add(writes, dnaSampleData::storeCnPreclassifications, calls, sampleVG.getPreclassifications(), PersistenceManager::text);
                add(writes, dnaSampleData::storeMosaicCalls, calls, sampleVG.getMosaics(), v -> v);
                add(writes, dnaSampleData::storeConfidenceScores, calls, sampleVG.getConfidenceScores(), PersistenceManager::decimal);
                add(writes, dnaSampleData::storeCnVcfFilterTags, calls, sampleVG.getCnVcfFilterTags(), PersistenceManager::text);
                // Removed calls form their own genome; their notes, interpretations and audits are
                // aligned to it, not to the live calls.
                ValuedGenome<Integer> deleted = sampleVG.getDeletedCalls();
                add(writes, dnaSampleData::storeDeletedCnCalls, deleted, deleted, v -> v);
                add(writes, dnaSampleData::storeDeletedCnNotes, deleted, sampleVG.getDeletedNotes(), PersistenceManager::htmlNotes);
                add(writes, dnaSampleData::storeDeletedCnVariantInterpretation, deleted, sampleVG.getDeletedVariantInterp(), PersistenceManager::htmlNotes);
                add(writes, dnaSampleData::storeDeletedCnAuditLogs, deleted, sampleVG.getDeletedAuditLogs(), PersistenceManager::audits);
            }
            if (all || kinds.contains(Kind.NOTES)) {
                add(writes, dnaSampleData::storeCnNotes, calls, sampleVG.getNotes(), PersistenceManager::htmlNotes);
                add(writes, dnaSampleData::storeCnVariantInterpretation, calls, sampleVG.getVariantInterpretation(), PersistenceManager::htmlNotes);
            }
            if (all || kinds.contains(Kind.CLASSIFICATIONS)) {
                add(writes, dnaSampleData::storeCnClassifications, calls, sampleVG.getClassifications(), PersistenceManager::label);
                add(writes, dnaSampleData::storeCnPreclassifications, calls, sampleVG.getPreclassifications(), PersistenceManager::text);
            }
            if (all || kinds.contains(Kind.ABERRANT)) {
                add(writes, dnaSampleData::storeAberrantCnFractions, calls, sampleVG.getAberrantCellFractions(), PersistenceManager::decimal);
            }
            if (all || kinds.contains(Kind.ACMG)) {
                add(writes, dnaSampleData::storeCnAcmgInterpretation, calls, sampleVG.getAcmgScoringValues(), AcmgInterpretation::serialize);
            }
            if (all || kinds.contains(Kind.RELEVANT_GENES)) {
                add(writes, dnaSampleData::storeCnRelevantGenes, calls, sampleVG.getRelevantGenes(), PersistenceManager::text);
            }
            if (all || kinds.contains(Kind.MARKED)) {
                add(writes, dnaSampleData::storeCnMarkedEvents, calls, sampleVG.getMarkedEvents(), PersistenceManager::mark);
            }
            // every edit leaves an audit entry
            add(writes, dnaSampleData::storeCnAuditLogs, calls, sampleVG.getAuditLogs(), PersistenceManager::audits);
        } else if (callType == CallType.SNP && sampleVG.getSnpCalls() != null) {
            ValuedGenome<Integer> calls = sampleVG.getSnpCalls();
            if (all) {
                add(writes, dnaSampleData::storeSnpCalls, calls, calls, v -> v);
                add(writes, dnaSampleData::storeSnpPreclassifications, calls, sampleVG.getSnpPreclassifications(), PersistenceManager::text);
                add(writes, dnaSampleData::storeSnpMosaicCalls, calls, sampleVG.getSnpMosaics(), v -> v);
                ValuedGenome<Integer> deleted = sampleVG.getDeletedSnpCalls();
                add(writes, dnaSampleData::storeDeletedSnpCalls, deleted, deleted, v -> v);
                add(writes, dnaSampleData::storeDeletedSnpNotes, deleted, sampleVG.getDeletedSnpNotes(), PersistenceManager::htmlNotes);
                add(writes, dnaSampleData::storeDeletedSnpVariantInterpretation, deleted, sampleVG.getDeletedSnpVariantInterp(), PersistenceManager::htmlNotes);
                add(writes, dnaSampleData::storeDeletedSnpAuditLogs, deleted, sampleVG.getDeletedSnpAuditLogs(), PersistenceManager::audits);
            }
            if (all || kinds.contains(Kind.NOTES)) {
                add(writes, dnaSampleData::storeSnpNotes, calls, sampleVG.getSnpNotes(), PersistenceManager::htmlNotes);
                add(writes, dnaSampleData::storeSnpVariantInterpretation, calls, sampleVG.getSnpVariantInterpretation(), PersistenceManager::htmlNotes);
            }
            if (all || kinds.contains(Kind.CLASSIFICATIONS)) {
                add(writes, dnaSampleData::storeSnpClassifications, calls, sampleVG.getSnpClassifications(), PersistenceManager::label);
                add(writes, dnaSampleData::storeSnpPreclassifications, calls, sampleVG.getSnpPreclassifications(), PersistenceManager::text);
            }
            if (all || kinds.contains(Kind.ABERRANT)) {
                add(writes, dnaSampleData::storeAberrantSnpFractions, calls, sampleVG.getSnpAberrantCellFractions(), PersistenceManager::decimal);
            }
            if (all || kinds.contains(Kind.RELEVANT_GENES)) {
                add(writes, dnaSampleData::storeSnpRelevantGenes, calls, sampleVG.getSnpRelevantGenes(), PersistenceManager::text);
            }
            if (all || kinds.contains(Kind.MARKED)) {
                add(writes, dnaSampleData::storeSnpMarkedEvents, calls, sampleVG.getSnpMarkedEvents(), PersistenceManager::mark);
            }
            add(writes, dnaSampleData::storeSnpAuditLogs, calls, sampleVG.getSnpAuditLogs(), PersistenceManager::audits);
        }
        return writes;
    }

    /**
     * Adds the write of one layer, each value stored with the region of the call at its index so
     * that the layer reads back in step with the calls. A layer the sample does not have is left
     * as it is.
     */
    private <T> void add(List<Runnable> writes, Consumer<GenomeData> store, ValuedGenome<Integer> calls,
                         ValuedGenome<T> layer, Function<T, Object> value) {
        // A missing layer produces no write, so what is stored for it stays as it was.
        if (layer == null) {
            return;
        }
        // An immutable Scala map; $plus returns a new map, hence the reassignment inside the loop.
        scala.collection.immutable.Map<String, Tbl> chroms = Map$.MODULE$.empty();
        // The same index addresses the calls, the layer and organism.getChromosome, so all three
        // must share the chromosome order.
        int chromCount = calls.orderedChromosomes().size();
        for (int chrom = 0; chrom < chromCount; chrom++) {
            ValuedRegionList<Integer> chromCalls = calls.get(chrom);
            // A chromosome without calls gets no table at all.
            if (chromCalls == null || chromCalls.isEmpty()) {
                continue;
            }
            // Row i pairs call i's region with layer value i, so this list must have at least as
            // many entries as chromCalls.
            ValuedRegionList<T> chromLayer = layer.get(chrom);
            List<Object[]> rows = new ArrayList<>(chromCalls.size());
            for (int i = 0; i < chromCalls.size(); i++) {
                ChromosomeRegion region = chromCalls.get(i).getRegion();
                // Bounds are rounded to int: for example, start 1000.4 and end 2000.6 are stored
                // as 1000 and 2001.
                rows.add(new Object[] {(int) Math.round(region.start()), (int) Math.round(region.end()),
                        value.apply(chromLayer.get(i).getValue())});
            }
            chroms = chroms.$plus(new Tuple2<>(organism.getChromosome(chrom).name, new Tbl(rows)));
        }
        // The tables are built now, on the calling thread; only store runs later, so edits made
        // after this call are not part of this save.
        GenomeData regions = new GenomeData(chroms);
        writes.add(() -> store.accept(regions));
    }

    private void persist(List<Runnable> writes, Set<String> notifyChangedChrs, boolean callsChanged) {
        // With nothing to save, no permit is taken and neither start nor done is signalled.
        if (writes.isEmpty()) {
            return;
        }
        // Taken here so that a stage change asked for after this edit waits for its writes.
        stageSemaphore.acquire();
        // Paired with signalDonePersistence in saved, which runs whether or not the writes fail.
        lockEditPrivs.signalStartPersistence();
        writer.execute(() -> {
            SampleInfoPreload preload = null;
            RuntimeException failure = null;
            // Taken on the writer thread, so the caller never blocks on other holders of the lock.
            persistLock.lock();
            try {
                // Writes run in list order; the first RuntimeException stops the rest and is kept
                // for the dialog, so a job can be left partly saved.
                writes.forEach(Runnable::run);
                if (callsChanged) {
                    // Reread inside the lock and after the writes, so the summary reflects them.
                    preload = SampleInfoPreload.load(sample);
                }
            } catch (RuntimeException e) {
                failure = e;
            } finally {
                // Lock and permit are released before the Swing callback, whether or not a write
                // failed.
                persistLock.unlock();
                stageSemaphore.release();
            }
            // Copied into effectively final locals so the lambda can capture them.
            SampleInfoPreload savedPreload = preload;
            RuntimeException savedFailure = failure;
            // The dialog, the sampleInfo update and the match queries all run on the Swing thread.
            SwingUtilities.invokeLater(() -> saved(savedPreload, savedFailure, notifyChangedChrs));
        });
    }

    private void saved(SampleInfoPreload preload, RuntimeException failure, Set<String> notifyChangedChrs) {
        // The in-progress state is cleared first, for success and failure alike.
        lockEditPrivs.signalDonePersistence();
        if (failure != null) {
            JOptionPane.showMessageDialog(null, "Could not save the changes to " + sample.getDisplayName() + ":\n"
                    + failure.getMessage(), "Save Changes", JOptionPane.ERROR_MESSAGE);
            // After a failure, neither the summary nor the counts are refreshed.
            return;
        }
        if (preload != null) {
            sampleInfo.update(preload);
        }
        // One query per changed chromosome name.
        notifyChangedChrs.forEach(matchManager::updateMap);
    }

    /**
     * Null values become empty strings, so every row has a value.
     */
    private static Object text(String value) {
        return value == null ? "" : value;
    }

    private static Object label(ClassificationRef ref) {
        return ref == null || ref.getLabel() == null ? "" : ref.getLabel();
    }

    /**
     * Missing fractions are stored as NaN.
     */
    private static Object decimal(Double value) {
        return value == null ? Double.NaN : value;
    }

    private static Object mark(Boolean marked) {
        // Stored as 1 or 0, with null counting as unmarked.
        return Boolean.TRUE.equals(marked) ? 1 : 0;
    }

    private static Object htmlNotes(Notes notes) {
        // Notes and interpretations are stored as HTML-version entries; audits below use the
        // plain-text version.
        return Note.serializeNotes(convertNotes(notes, NoteElement.HTML_VERSION));
    }

    private static Object audits(Notes notes) {
        return Note.serializeNotes(convertNotes(notes, Note.PLAINTEXT_VERSION()));
    }
}
