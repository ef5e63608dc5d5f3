/*
 * Loads, changes and stages one sample whose state is its folder on disk, through a Document
 * object that mirrors sample.json. Every change goes through update(). Under the shared STORE_LOCK
 * it reads the stored document again and refuses the change when another session holds the stage
 * or the versions differ. Otherwise it applies the change, writes the document with the version
 * raised by one, and the instance then holds what was written. The stage holder is kept both in
 * the stored attributes and in stagedByUser and stagedOnHost, and reload() clears the fields
 * whenever the stored holder is not this session.
 */
package bd.domainentities.core;

import bd.dbentities.core.DataStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Stream;

import legacy.bd.cgh.model.Gender;
import legacy.bd.util.CompletionException;

import scala.Function0;
import scala.Option;
import scala.Tuple2;
import scala.collection.JavaConversions;
import scala.runtime.BoxedUnit;

/**
 * A sample of a project as the server keeps it: samples/<project>/<sample>/sample.json holds its
 * type, factors (the attributes its sample type defines), system attributes (who stages or locked
 * it), version and review records; its DNA data and results lie beside it (see DNASampleData).
 * <p>
 * Changes are made while the sample is staged: stage(user, host) takes the sample for one session
 * and keeps a copy of its folder, unStage(false) keeps the changes, unStage(true) puts the copy
 * back. Each change of sample.json raises its version; a change made on an older version than the
 * stored one is refused, and so is any change while another session holds the stage.
 */
public class Sample implements BdJsonEntity {

    /**
     * Attribute keys in sample.json; the key for the stage holder's user comes from
     * StagableEntity$ instead.
     */
    private static final String STAGED_HOST = "Staged Host";
    private static final String DUPLICATE_OF = "Duplicate Of";
    private static final String LOCKED_CLIENT_VERSION = "Locked Client Version";
    private static final String LOCKED_SERVER_VERSION = "Locked Server Version";
    private static final String LOCKED_ONTOLOGY_RELEASE = "Locked Phenotype Ontology Release";
    private static final String DISPLAY_NAME = "Display Name";
    /**
     * Workflow stage value that isUnderReview treats like not reviewed.
     */
    private static final String UNDEFINED_STAGE = "Undefined";
    private static final String DOCUMENT = "sample.json";
    /**
     * Folder inside the sample folder that keeps the copy made at stage(); copyFolder always skips
     * it.
     */
    private static final String STAGE_COPY = "stage-copy";
    private static final String DATA = "data";
    private static final int DEFAULT_EXPRESSIVITY = 1;

    /**
     * File-name prefixes in the data folder that resetSample deletes for each kind of reset.
     * Matching uses startsWith, so snp- also matches snp-probes files, which resetSample keeps out
     * of an events-only reset.
     */
    private static final List<String> PROBE_RESULTS = Arrays.asList("probes", "snp-probes");
    private static final List<String> EVENT_RESULTS = Arrays.asList("segments", "snp-", "cn-", "aneusomy", "hrd",
            "locked-export", "marked-classification-summary", "circos-annotations");
    private static final List<String> SEQVAR_RESULTS = Arrays.asList("seqvar");
    private static final List<String> SV_RESULTS = Arrays.asList("sv");

    /** Guards each read-check-write of a sample document. */
    private static final Object STORE_LOCK = new Object();

    private final DataStore projectData;
    private final String name;
    /**
     * The document this instance last read or wrote; update() and stage() compare its version with
     * the stored one.
     */
    private Document document;
    /**
     * Built on first use by dnaData() and set to null whenever the folder may have changed
     * underneath.
     */
    private DNASampleData dnaData;
    /**
     * Non-null only while this instance holds the stage; stage() sets both fields together and
     * they are cleared together.
     */
    private String stagedByUser;
    private String stagedOnHost;

    private Sample(DataStore projectData, String name, Document document) {
        this.projectData = projectData;
        this.name = name;
        this.document = document;
    }

    public static String GENDER() {
        return "Gender";
    }

    public static String CONTROL_GENDER() {
        return "Control Gender";
    }

    public static String UNSPECIFIED() {
        return "Unspecified";
    }

    public static String PHENOTYPES() {
        return "Phenotypes";
    }

    public static String ISCN() {
        return "ISCN";
    }

    public static String REFERENCES() {
        return "References";
    }

    public static String CANCER_WHO() {
        return "WHO Cancer Type";
    }

    public static String CANCER_ONCOTREE() {
        return "OncoTree Cancer Type";
    }

    public static String WORD_REPORT_FILE_NAME() {
        return "Word Report File Name";
    }

    public static String LOCKED_BY() {
        return "Locked By";
    }

    /** The percentage of the genome in allelic imbalance (AOH) from which it is highlighted. */
    public static double PRCT_AOH_TRHESHOLD() {
        return 3.0;
    }

    /** The sample of that name in the project's data; a CompletionException when there is none. */
    public static Sample loadSample(DataStore projectData, String name) {
        // readDocument throws when sample.json is missing, so a returned Sample always has a
        // document.
        return new Sample(projectData, name, readDocument(projectData.sub(name), name));
    }

    /**
     * Stores a new sample of that type with those factors in the project's data; a
     * CompletionException when the project has a sample of that name already.
     */
    public static Sample createSample(DataStore projectData, String name, String sampleType, Map<String, String> factors) {
        // The existence check and the write share STORE_LOCK, so two creates of the same name in
        // this process cannot both succeed.
        synchronized (STORE_LOCK) {
            DataStore sampleData = projectData.sub(name);
            if (sampleData.exists(DOCUMENT)) {
                throw new CompletionException("Sample " + name + " already exists");
            }
            Document document = new Document();
            document.name = name;
            document.sampleType = sampleType;
            // A new sample starts at version 1 with no attributes, so it is neither staged, locked
            // nor a duplicate.
            document.version = 1;
            document.created = System.currentTimeMillis();
            // Factors are copied in, so later changes to the caller's map do not reach the
            // document.
            document.factors.putAll(factors);
            sampleData.write(DOCUMENT, document);
            return new Sample(projectData, name, document);
        }
    }

    /**
     * Copies the sample with its DNA data and results under the new name, marked as a duplicate
     * of this one: the copy is neither staged nor locked, has no display name of its own and is
     * back at the not-reviewed workflow stage.
     */
    public Sample duplicate(String newName) {
        synchronized (STORE_LOCK) {
            DataStore copyData = projectData.sub(newName);
            if (copyData.exists(DOCUMENT)) {
                throw new CompletionException("Sample " + newName + " already exists");
            }
            // Copies this sample's folder as it is on disk, data and results included; copyFolder
            // leaves out any stage-copy folder.
            copyFolder(folder(), copyData.file(""));
            Document copy = copyData.read(DOCUMENT, Document.class);
            copy.name = newName;
            copy.version = 1;
            copy.created = System.currentTimeMillis();
            copy.factors.remove(DISPLAY_NAME);
            // Clearing the attributes drops the stage holder, the lock and the locking records in
            // one step, leaving DUPLICATE_OF as the only attribute.
            copy.attributes.clear();
            copy.attributes.put(DUPLICATE_OF, name);
            copy.lockedRegions = new ArrayList<>();
            copyData.write(DOCUMENT, copy);
            Sample duplicate = new Sample(projectData, newName, copy);
            // The duplicate's DNA data is made from its own name, so the workflow stage is set on
            // the copy, not on this sample.
            duplicate.dnaData().setWorkflowStage(WorkflowStage.NOT_REVIEWED());
            return duplicate;
        }
    }

    /** Reads the sample again from that project data. */
    public static void updateFromStore(Sample sample, DataStore projectData) {
        // Unlike refresh(), this reads from the given project data; the instance keeps its
        // original projectData for later reads.
        sample.reload(readDocument(projectData.sub(sample.name), sample.name));
        // Dropping dnaData makes the next dnaData() call build it anew for the fresh state.
        sample.dnaData = null;
    }

    /**
     * Runs the body with the sample staged for that user and host, keeps its changes when it
     * returns and drops them when it throws. A sample this instance has staged already stays
     * staged. Checked exceptions come back wrapped in a CompletionException.
     */
    public static <T> T transactSampleWithThrowRuntime(Sample sample, Callable<T> body, String user, String host) {
        // A sample this instance has already staged is left to that stage: the body runs inside
        // it, and neither success nor failure unstages it here.
        boolean stagedHere = !sample.isStaged();
        if (stagedHere) {
            sample.stage(user, host);
        }
        T result;
        try {
            result = body.call();
        } catch (RuntimeException e) {
            if (stagedHere) {
                // Discarding puts the folder back from the stage copy, dropping whatever the body
                // wrote.
                sample.unStage(true);
            }
            throw e;
        } catch (Exception e) {
            if (stagedHere) {
                sample.unStage(true);
            }
            throw new CompletionException(e);
        }
        // Reached only when the body returned; keeps its changes and frees the stage.
        if (stagedHere) {
            sample.unStage(false);
        }
        return result;
    }

    @Override
    public String name() {
        return name;
    }

    public String sampleType() {
        return document.sampleType;
    }

    /** The display-name factor, or the sample's name when that is not set. */
    public String getDisplayName() {
        String displayName = factorValue(DISPLAY_NAME);
        // An empty Display Name factor counts as unset, because factorValue also returns the empty
        // string for a missing one.
        return displayName.isEmpty() ? name : displayName;
    }

    public int getVersion() {
        return document.version;
    }

    public DNASampleData dnaData() {
        if (dnaData == null) {
            // The last path segment of the project folder is taken as the project name:
            // samples/Alpha gives Alpha. For a folder name without a slash, lastIndexOf returns -1
            // and the whole string is used.
            String folder = projectData.folder();
            dnaData = new DNASampleData(folder.substring(folder.lastIndexOf('/') + 1), name);
        }
        return dnaData;
    }

    public boolean hasArrayData() {
        return dnaData().hasArrayData();
    }

    public boolean hasSeqVarData() {
        return dnaData().seqvarData().exists();
    }

    public boolean hasSvData() {
        return dnaData().svData().exists();
    }

    public boolean isSvProcessed() {
        return dnaData().svData().isSvProcessed();
    }

    /** The gene panel of that name stored with the sample, if there is one. */
    public Option<String> loadGenePanel(String panelName) {
        return Option.apply(document.genePanels.get(panelName));
    }

    /** Keeps the gene panel (its genes one per line) with the sample under that name. */
    public void storeGenePanel(String panelName, String genes) {
        update(document -> document.genePanels.put(panelName, genes));
    }

    public String[] factorNames() {
        return document.factors.keySet().toArray(new String[0]);
    }

    /** The factor's value, or "" when the sample has none. */
    public String factorValue(String factorName) {
        String value = document.factors.get(factorName);
        return value == null ? "" : value;
    }

    /** The system attributes: stage holder, locking user, duplicate origin, locking records. */
    public scala.collection.Map<String, String> attributes() {
        // A copy, so changes to the returned map never reach the document.
        return JavaConversions.mapAsScalaMap(new LinkedHashMap<>(document.attributes));
    }

    public Option<Gender> gender() {
        return Option.apply(Gender.gender(factorValue(GENDER())));
    }

    public Option<Gender> controlGender() {
        return Option.apply(Gender.gender(factorValue(CONTROL_GENDER())));
    }

    public boolean isFemale() {
        // gender() is called twice, parsing the factor each time; a gender that yields None is
        // neither female nor male.
        return gender().isDefined() && gender().get() == Gender.Female;
    }

    public boolean isMale() {
        return gender().isDefined() && gender().get() == Gender.Male;
    }

    /** The weight of that phenotype; phenotypes stored without one weigh 1. */
    public int getPhenotypeExpressivity(String phenotypeId) {
        Integer expressivity = document.phenotypeExpressivity.get(phenotypeId);
        return expressivity == null ? DEFAULT_EXPRESSIVITY : expressivity;
    }

    public String getLockedClientVersion() {
        return document.attributes.getOrDefault(LOCKED_CLIENT_VERSION, "");
    }

    public String getLockedServerVersion() {
        return document.attributes.getOrDefault(LOCKED_SERVER_VERSION, "");
    }

    public String getLockedPhenotypeOntologyRelease() {
        return document.attributes.getOrDefault(LOCKED_ONTOLOGY_RELEASE, "");
    }

    public boolean isDuplicate() {
        return document.attributes.containsKey(DUPLICATE_OF);
    }

    public boolean isLocked() {
        return document.attributes.containsKey(LOCKED_BY());
    }

    /** Whether a reviewer has moved the sample on from the not-reviewed workflow stage. */
    public boolean isUnderReview() {
        String stage = dnaData().getWorkflowStage();
        // Null, empty, not-reviewed and Undefined all count as not under review; any other stage
        // value counts as under review.
        return stage != null && !stage.isEmpty() && !stage.equals(WorkflowStage.NOT_REVIEWED())
                && !stage.equals(UNDEFINED_STAGE);
    }

    /** Whether this instance holds the sample's stage. */
    public boolean isStaged() {
        // Reflects only this instance's own fields; another session's stage shows up through
        // isStagedBySomebody instead.
        return stagedByUser != null;
    }

    /** The user and host holding the stage as the server has it now, if anybody does. */
    public Option<Tuple2<String, String>> isStagedBySomebody() {
        // Reads the stored document directly, so it sees stages taken by other instances or
        // sessions; a missing sample gives None, not an exception.
        Document stored = sampleData().read(DOCUMENT, Document.class);
        return stored == null ? Option.empty() : Option.apply(stageHolder(stored));
    }

    public boolean exists() {
        return sampleData().exists(DOCUMENT);
    }

    /**
     * Takes the stage for that user and host. Refused, with a CompletionException whose cause is
     * a WriteDeniedException naming the holder, while another session holds it, and with cause
     * StaleVersionException when the sample was changed since this instance read it. Taking the
     * stage that the same user and host already hold makes this instance its holder.
     */
    public void stage(String user, String host) {
        synchronized (STORE_LOCK) {
            Document stored = readDocument(sampleData(), name);
            Tuple2<String, String> holder = stageHolder(stored);
            // A stage already held by the same user and host is taken over without copying the
            // folder again, so the copy from the first stage() stays the one unStage(true)
            // restores.
            if (holder != null) {
                if (!holder._1().equals(user) || !holder._2().equals(host)) {
                    throw writeDenied(holder);
                }
            } else {
                // The version is checked only when the stage is free; taking over an existing
                // stage writes nothing.
                if (stored.version != document.version) {
                    throw new CompletionException(new StaleVersionException(document.version, stored.version),
                            "Sample " + getDisplayName() + " has been changed since it was loaded");
                }
                // Any leftover copy is removed first, so the new copy holds only the current
                // folder.
                sampleData().delete(STAGE_COPY);
                // The copy is taken before the stage attributes are written, so a discard restores
                // a document without them.
                copyFolder(folder(), folder().resolve(STAGE_COPY));
                stored.attributes.put(StagableEntity$.MODULE$.STAGED_BY(), user);
                stored.attributes.put(STAGED_HOST, host);
                sampleData().write(DOCUMENT, stored);
            }
            // reload() keeps the holder fields only when they match the stored holder; they are
            // set right after, so this instance holds the stage either way.
            reload(stored);
            stagedByUser = user;
            stagedOnHost = host;
        }
    }

    /**
     * Gives the stage back. With discard false the changes made while staged stay; with discard
     * true the sample's folder is put back as it was when the stage was taken.
     */
    public void unStage(boolean discard) {
        // An instance that never took the stage does nothing, even when another session holds it.
        if (!isStaged()) {
            return;
        }
        synchronized (STORE_LOCK) {
            Document stored = sampleData().read(DOCUMENT, Document.class);
            // When the stored holder is no longer this session, only the in-memory fields are
            // cleared and the folder is left as it is.
            if (stored != null && heldHere(stageHolder(stored))) {
                // Without a stage copy on disk, a discard falls back to freeing the stage and
                // keeping the current state.
                if (discard && Files.isDirectory(folder().resolve(STAGE_COPY))) {
                    // stored.version is the version reached through any changes made while staged.
                    restoreFolder(stored.version);
                    dnaData = null;
                } else {
                    stored.attributes.remove(StagableEntity$.MODULE$.STAGED_BY());
                    stored.attributes.remove(STAGED_HOST);
                    sampleData().write(DOCUMENT, stored);
                    sampleData().delete(STAGE_COPY);
                }
                // Reads again what is now on disk, so this instance's version matches the store
                // after either branch.
                document = sampleData().read(DOCUMENT, Document.class);
            }
            stagedByUser = null;
            stagedOnHost = null;
        }
    }

    /**
     * Locks the sample for that user: while the sample is staged the work runs, then the sample
     * is marked locked. Refused like stage() while another session holds the stage.
     */
    public void lock(String user, Function0<BoxedUnit> duringLocking) {
        // Follows transactSampleWithThrowRuntime, but the host comes from NexusUser.host(), the
        // local machine's name.
        boolean stagedHere = !isStaged();
        if (stagedHere) {
            stage(user, NexusUser.host());
        }
        try {
            duringLocking.apply();
            // Written through update() inside the stage, so locking raises the version like any
            // other change.
            update(document -> document.attributes.put(LOCKED_BY(), user));
        } catch (RuntimeException e) {
            // On failure the stage copy is restored, which undoes whatever duringLocking wrote.
            if (stagedHere) {
                unStage(true);
            }
            throw e;
        }
        if (stagedHere) {
            unStage(false);
        }
    }

    /** Deletes the sample's folder; refused while another session holds the stage. */
    public void delete() {
        synchronized (STORE_LOCK) {
            Document stored = sampleData().read(DOCUMENT, Document.class);
            if (stored == null) {
                return;
            }
            Tuple2<String, String> holder = stageHolder(stored);
            if (holder != null && !heldHere(holder)) {
                throw writeDenied(holder);
            }
            // The whole folder goes, data, results and any stage copy with it; only the holder is
            // checked, not the version.
            sampleData().delete("");
            stagedByUser = null;
            stagedOnHost = null;
        }
    }

    /** Reads the sample and its DNA data again. */
    public void refresh() {
        // Unlike loadAttributes, this also drops the cached DNA data.
        reload(readDocument(sampleData(), name));
        dnaData = null;
    }

    /** Reads the sample's factors, attributes and version again. */
    public void loadAttributes() {
        reload(readDocument(sampleData(), name));
    }

    public void updateFactors(scala.collection.Map<String, String> factors) {
        Map<String, String> changes = JavaConversions.mapAsJavaMap(factors);
        // Events are reset only when array data has been processed and Gender or Control Gender is
        // given with a new value; a gender given again with the same value resets nothing.
        if (hasArrayData() && dnaData().isProcessed() && Stream.of(GENDER(), CONTROL_GENDER())
                .anyMatch(f -> changes.containsKey(f) && !changes.get(f).equals(factorValue(f)))) {
            // The reset runs first through its own update(), raising the version; the factor
            // update then builds on that version.
            resetSample(false, true, false, false);
        }
        // putAll merges: factors not named in the map keep their values.
        update(document -> document.factors.putAll(changes));
    }

    /** Replaces the phenotype weights. */
    public void storePhenotypeExpressivity(scala.collection.Map<String, Integer> expressivity) {
        Map<String, Integer> weights = new LinkedHashMap<>(JavaConversions.mapAsJavaMap(expressivity));
        // The whole weight map is replaced, so phenotypes left out fall back to the default
        // weight.
        update(document -> document.phenotypeExpressivity = weights);
    }

    /** Records the region lists the review used when the sample was locked. */
    public void saveRegionsForLocking(scala.collection.Set<String> regions) {
        List<String> names = new ArrayList<>(JavaConversions.setAsJavaSet(regions));
        update(document -> document.lockedRegions = names);
    }

    public void storeLockedClientVersion(String version) {
        update(document -> document.attributes.put(LOCKED_CLIENT_VERSION, version));
    }

    public void storeLockedServerVersion(String version) {
        update(document -> document.attributes.put(LOCKED_SERVER_VERSION, version));
    }

    public void storeLockedPhenotypeOntologyRelease(String release) {
        update(document -> document.attributes.put(LOCKED_ONTOLOGY_RELEASE, release));
    }

    public void storeGuidelineVariants(String guidelineName, scala.collection.Seq<GuidelineVariantDbRow> rows) {
        // Copied before update, so the stored list is independent of the caller's Seq.
        List<GuidelineVariantDbRow> stored = new ArrayList<>(JavaConversions.seqAsJavaList(rows));
        update(document -> {
            document.guidelineVariantsName = guidelineName;
            document.guidelineVariants = stored;
        });
    }

    /** The name of the guideline whose variants were stored, or null when none was. */
    public String loadGuidelineVariantsName() {
        return document.guidelineVariantsName;
    }

    public List<GuidelineVariantDbRow> loadGuidelineVariants() {
        // A copy, so callers can change the list without touching the document.
        return new ArrayList<>(document.guidelineVariants);
    }

    public Note[] loadGuidelineAuditLog() {
        return document.guidelineAuditLog.toArray(new Note[0]);
    }

    /** Replaces the audit log of the guideline variants. */
    public void storeGuidelineAuditLog(Note[] audits) {
        List<Note> stored = new ArrayList<>(Arrays.asList(audits));
        update(document -> document.guidelineAuditLog = stored);
    }

    /** Drops all the sample's results and review records, so it has to be processed again. */
    public void resetAll() {
        resetSample(true, true, true, true);
    }

    /**
     * Drops the chosen results: probes (the processed probe values, and with them everything
     * called from them), events (segments, calls and what the review added to them), sequence
     * variants and structural variants. The reset kinds are then unprocessed and the sample back at the
     * not-reviewed workflow stage.
     */
    public void resetSample(boolean probes, boolean events, boolean seqvar, boolean sv) {
        // Asking for nothing is a no-op: the version does not rise and no file is deleted.
        if (!(probes || events || seqvar || sv)) {
            return;
        }
        // A probe reset always clears events too, since events are called from the probes.
        boolean eventsGone = probes || events;
        // The update always runs, even when only sequence or structural variants are reset. The
        // version rises, and a stale instance or another session's stage stops the reset before
        // any file is deleted.
        update(document -> {
            if (eventsGone) {
                document.guidelineVariantsName = null;
                document.guidelineVariants = new ArrayList<>();
                document.guidelineAuditLog = new ArrayList<>();
            }
        });
        List<String> prefixes = new ArrayList<>();
        if (probes) {
            prefixes.addAll(PROBE_RESULTS);
        }
        if (eventsGone) {
            prefixes.addAll(EVENT_RESULTS);
        }
        if (seqvar) {
            prefixes.addAll(SEQVAR_RESULTS);
        }
        if (sv) {
            prefixes.addAll(SV_RESULTS);
        }
        DataStore data = sampleData().sub(DATA);
        for (String file : data.list("")) {
            // snp-probes files start with the event prefix snp-, so without this they would go in
            // an events-only reset; they are deleted only when probes are reset. Example: an
            // events-only reset keeps snp-probes.txt but deletes snp-calls.txt.
            boolean kept = !probes && file.startsWith("snp-probes");
            if (!kept && prefixes.stream().anyMatch(file::startsWith)) {
                data.delete(file);
            }
        }
        if (eventsGone) {
            dnaData().setAttribute(DNASampleData.STATUS(), DNASampleData.UNPROCESSED());
        }
        if (seqvar) {
            dnaData().setAttribute(SeqVarData.STATUS, DNASampleData.UNPROCESSED());
        }
        if (sv) {
            dnaData().setAttribute(SvData.STATUS, DNASampleData.UNPROCESSED());
        }
        // Every non-empty reset sends the workflow back to not reviewed, even one of sequence
        // variants only.
        dnaData().setWorkflowStage(WorkflowStage.NOT_REVIEWED());
    }

    private DataStore sampleData() {
        return projectData.sub(name);
    }

    private Path folder() {
        return sampleData().file("");
    }

    private void reload(Document stored) {
        document = stored;
        Tuple2<String, String> holder = stageHolder(stored);
        // Clears the holder fields when the stored holder is someone else or nobody, so isStaged()
        // never reports a stage the store no longer shows.
        if (!heldHere(holder)) {
            stagedByUser = null;
            stagedOnHost = null;
        }
    }

    /**
     * Applies the change to the stored document and writes it with the next version. Refused
     * while another session holds the stage, or when this instance's version is not the stored
     * one.
     */
    private void update(Consumer<Document> change) {
        synchronized (STORE_LOCK) {
            // Changes the stored document rather than the one in memory, so the change applies to
            // exactly what is on disk.
            Document stored = readDocument(sampleData(), name);
            Tuple2<String, String> holder = stageHolder(stored);
            if (holder != null && !heldHere(holder)) {
                throw writeDenied(holder);
            }
            // Example: this instance read version 4 and another session wrote 5; the change is
            // refused with a StaleVersionException carrying 4 and 5, and refresh() is needed
            // before retrying.
            if (stored.version != document.version) {
                throw new CompletionException(new StaleVersionException(document.version, stored.version),
                        "Sample " + getDisplayName() + " has been changed since it was loaded");
            }
            change.accept(stored);
            // Every accepted change raises the version by exactly one, even one that leaves the
            // content as it was.
            stored.version++;
            sampleData().write(DOCUMENT, stored);
            // The instance now holds the written document, so its next update passes the version
            // check.
            document = stored;
        }
    }

    private boolean heldHere(Tuple2<String, String> holder) {
        // A null holder is never held here, and equals on the stored values also rules out a null
        // stagedByUser.
        return holder != null && holder._1().equals(stagedByUser) && holder._2().equals(stagedOnHost);
    }

    private CompletionException writeDenied(Tuple2<String, String> holder) {
        return new CompletionException(new WriteDeniedException(holder._1(), holder._2()),
                "Sample " + getDisplayName() + " is being edited by " + holder._1() + " on " + holder._2());
    }

    /**
     * Puts the copy taken at stage() back. When the sample changed meanwhile, the restored
     * document gets a version after the changed one, so no stale copy passes as current.
     */
    private void restoreFolder(int changedVersion) {
        // Everything but the copy is removed first, so files created while staged do not survive
        // the restore.
        for (String entry : sampleData().list("")) {
            if (!entry.equals(STAGE_COPY)) {
                sampleData().delete(entry);
            }
        }
        copyFolder(folder().resolve(STAGE_COPY), folder());
        sampleData().delete(STAGE_COPY);
        Document restored = sampleData().read(DOCUMENT, Document.class);
        // Example: staged at version 3 and changed to 5 meanwhile; the copy says 3, so it is
        // written back as 6. When nothing changed, the versions match and the copy is kept as it
        // is.
        if (restored.version != changedVersion) {
            restored.version = changedVersion + 1;
            sampleData().write(DOCUMENT, restored);
        }
    }

    /** Copies the folder's files into the target folder, leaving out the stage copy itself. */
    private static void copyFolder(Path from, Path to) {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path source : (Iterable<Path>) files::iterator) {
                Path relative = from.relativize(source);
                // Skips the stage copy and everything under it, so copying the sample folder into
                // its own stage-copy subfolder does not recurse.
                if (relative.startsWith(STAGE_COPY)) {
                    continue;
                }
                Path target = to.resolve(relative.toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            // I/O failures surface unchecked, so callers that stage or duplicate see them as
            // runtime exceptions.
            throw new UncheckedIOException(e);
        }
    }

    private static Tuple2<String, String> stageHolder(Document stored) {
        String user = stored.attributes.get(StagableEntity$.MODULE$.STAGED_BY());
        // A stage recorded without a host still counts, with an empty host.
        return user == null ? null : new Tuple2<>(user, stored.attributes.getOrDefault(STAGED_HOST, ""));
    }

    private static Document readDocument(DataStore sampleData, String name) {
        Document stored = sampleData.read(DOCUMENT, Document.class);
        if (stored == null) {
            throw new CompletionException("Sample " + name + " does not exist");
        }
        return stored;
    }

    /** sample.json as stored. */
    private static final class Document {
        /**
         * version starts at 1 for new and duplicated samples and rises by one with each update().
         */
        String name;
        String sampleType;
        int version;
        long created;
        Map<String, String> factors = new LinkedHashMap<>();
        Map<String, String> attributes = new LinkedHashMap<>();
        Map<String, Integer> phenotypeExpressivity = new LinkedHashMap<>();
        List<String> lockedRegions = new ArrayList<>();
        String guidelineVariantsName;
        List<GuidelineVariantDbRow> guidelineVariants = new ArrayList<>();
        List<Note> guidelineAuditLog = new ArrayList<>();
        Map<String, String> genePanels = new LinkedHashMap<>();
    }
}
