/*
 * Gives access to everything the server stores for one sample's DNA data. Attributes are read
 * lazily into a cached map. Every change rereads the document, merges the new values and writes
 * the whole document back, all under the object's lock. Result layers are tab-separated files:
 * regions() parses one into per-chromosome tables through a value parser chosen per layer, and
 * storeRegions writes such tables back, escaping text so values survive the tab-and-line format.
 * Other results are JSON or byte files in the data store, and the static process() submits samples
 * to the server and marks the accepted ones pending.
 */
package bd.domainentities.core;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.dbentities.core.DataStore;
import bd.dbentities.core.Task;
import bd.dbentities.io.ivg.IvgDataStream;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.google.gson.reflect.TypeToken;

import legacy.bd.nexus.data.CallConstants;

import scala.Option;
import scala.Tuple2;
import scala.collection.JavaConversions;

/**
 * The DNA data of one sample as the server keeps it: its attributes (status, processing settings,
 * quality figures, workflow stage, ...) in samples/<project>/<sample>/dna.json and its results in
 * the data/ folder beside it.
 * <p>
 * Results are tab-separated files, one row a line, lines starting with # are comments, positions
 * 1-based with both ends included: probes.tsv and snp-probes.tsv (see IvgDataStream), and the
 * region files segments.tsv, snp-segments.tsv, cn-calls.tsv, snp-calls.tsv and one file per
 * per-call layer (cn-classifications.tsv, cn-notes.tsv, ...; one row per call, in the calls'
 * order), each row being chromosome, start, end and value. Text values escape backslash, tab and
 * newline as \\, \t and \n. As GenomeData, a region file gives per chromosome a table whose rows
 * are start (Integer), end (Integer) and the value.
 */
public class DNASampleData {

    /**
     * Keys of attributes used only inside this class; keys that other code needs are published
     * through the static methods below.
     */
    private static final String WORKFLOW_STAGE = "WORKFLOW_STAGE";
    private static final String ARRAY_DT = "ARRAY_DT";
    private static final String UPD_DONE = "UPD_DONE";
    private static final String UPD_FATHER = "UPD_FATHER";
    private static final String UPD_MOTHER = "UPD_MOTHER";
    private static final String CREATED_BY = "CREATED_BY";
    private static final String CREATION_START = "CREATION_START";
    private static final String CREATION_END = "CREATION_END";
    private static final String PROCESSED_BY = "PROCESSED_BY";
    private static final String PROC_START = "PROC_START";
    private static final String PROC_END = "PROC_END";
    private static final String PERCENT_DISCARDED = "PERCENT_DISCARDED";
    private static final String SOURCE_FILES = "SOURCE_FILES";

    /**
     * Base names of result files under data/; the region readers and writers add .tsv, while the
     * JSON and text files are named in full.
     */
    private static final String CN_CALLS = "cn-calls";
    private static final String SNP_CALLS = "snp-calls";
    private static final String SNP_SEGMENTS = "snp-segments";
    private static final String LOCKED_EXPORT = "locked-export.txt";
    private static final String MARKED_SUMMARY = "marked-classification-summary.json";
    private static final String ANEUSOMY = "aneusomy.json";
    private static final String CIRCOS_ANNOTATIONS = "circos-annotations.json";

    /**
     * Project and sample names form the store path samples/<project>/<sample>; the project also
     * names the folder of review preferences, and the sample names the preferences file.
     */
    private final String project;
    private final String sample;
    private final DataStore sampleStore;
    /**
     * The data/ folder under the sample's store, where every result lives.
     */
    private final DataStore data;
    /**
     * Cache of dna.json's attributes: null until first needed, and read and replaced only in
     * synchronized methods.
     */
    private Map<String, String> attributes;

    /**
     * Only builds the store paths; nothing is read from the server until an attribute or result is
     * asked for.
     */
    public DNASampleData(String project, String sample) {
        this.project = project;
        this.sample = sample;
        sampleStore = new DataStore("samples/" + project + "/" + sample);
        data = sampleStore.sub("data");
    }

    /**
     * Attribute keys and status values shared with other code. The status checks below compare
     * STATUS with these values, and containsError accepts any text that begins with ERROR.
     */
    public static String STATUS() {
        return "STATUS";
    }

    public static String STATUS_MSG() {
        return "STATUS_MSG";
    }

    public static String LOADING() {
        return "LOADING";
    }

    public static String UNPROCESSED() {
        return "UNPROCESSED";
    }

    public static String PENDING() {
        return "PENDING";
    }

    public static String PROCESSED() {
        return "PROCESSED";
    }

    public static String ERROR() {
        return "ERROR";
    }

    public static String YES() {
        return "YES";
    }

    public static String ONCE_PROCESSED() {
        return "ONCE_PROCESSED";
    }

    public static String ORG() {
        return "ORG";
    }

    public static String BUILD() {
        return "BUILD";
    }

    public static String DATATYPE() {
        return "DATATYPE";
    }

    public static String DATA_TYPE_VERSION() {
        return "DATA_TYPE_VERSION";
    }

    public static String PROCESSING_SETTING() {
        return "PROCESSING_SETTING";
    }

    public static String REF_GENOTYPE() {
        return "REF_GENOTYPE";
    }

    public static String DIPLOID_REGIONS() {
        return "DIPLOID_REGIONS";
    }

    public static String QUALITY() {
        return "QUALITY";
    }

    public static String SNP_QUALITY() {
        return "SNP_QUALITY";
    }

    public static String CAPTURE_BIAS() {
        return "CAPTURE_BIAS";
    }

    public static String PERCENT_CNV() {
        return "PERCENT_CNV";
    }

    public static String PERCENT_AOH() {
        return "PERCENT_AOH";
    }

    public static String ESTIMATED_GENDER() {
        return "ESTIMATED_GENDER";
    }

    /**
     * Base names of the probe and segment files, which allProbesStream and hasDataAtPath take
     * without the .tsv suffix.
     */
    public static String PROBES() {
        return "probes";
    }

    public static String SNP_PROBES() {
        return "snp-probes";
    }

    public static String SEGMENTS() {
        return "segments";
    }

    /**
     * Asks the server to process the samples; returns one message per sample it refused. An
     * accepted sample is pending until the server's pipeline has processed it.
     */
    public static List<String> process(Project project, String owner, List<Sample> samples) {
        // Runs with the default Task.PROCESS().
        return process(project, owner, samples, Task.PROCESS());
    }

    /**
     * Submits each sample in turn. A refusal text from Task.submit goes into the returned list and
     * leaves the sample as it is, while an accepted sample is marked pending at once. The
     * processor recorded is the current NexusUser, not the owner passed in. An empty list of
     * samples gives an empty result.
     */
    public static List<String> process(Project project, String owner, List<Sample> samples, Task task) {
        List<String> rejected = new ArrayList<>();
        for (Sample sample : samples) {
            Option<String> refusal = Task.submit(project.name(), owner, sample.name(), task);
            if (refusal.isDefined()) {
                rejected.add(refusal.get());
            } else {
                sample.dnaData().markPending(NexusUser.user().name());
            }
        }
        return rejected;
    }

    /**
     * Sets the status to pending, clears any earlier status message and end time, and records the
     * processor and the start in milliseconds, all in one write.
     */
    private void markPending(String user) {
        Map<String, String> changes = new HashMap<>();
        changes.put(STATUS(), PENDING());
        changes.put(STATUS_MSG(), "");
        changes.put(PROCESSED_BY, user);
        changes.put(PROC_START, Long.toString(System.currentTimeMillis()));
        changes.put(PROC_END, "");
        setAttributes(changes);
    }

    /**
     * Reads dna.json only on first use; later calls return the cache until retrieveAttributes or a
     * write replaces it.
     */
    private synchronized Map<String, String> attributes() {
        if (attributes == null) {
            retrieveAttributes();
        }
        return attributes;
    }

    /** Reads the attributes from the server again. */
    public synchronized void retrieveAttributes() {
        Document doc = sampleStore.read("dna.json", Document.class);
        // A missing document gives an empty map, so a new sample reads as having no attributes.
        attributes = doc == null ? new LinkedHashMap<>() : doc.attributes;
    }

    /** The attribute's value, or "" when the sample has none. */
    public String getAttributeValue(String name) {
        return getAttributeVal(name, "");
    }

    public String getAttributeVal(String name) {
        return getAttributeVal(name, "");
    }

    public String getAttributeVal(String name, String defaultValue) {
        // The default applies only to an absent key; a stored empty string comes back as it is.
        return attributes().getOrDefault(name, defaultValue);
    }

    public scala.collection.Map<String, String> allAttributes() {
        // Handed out as a copy, so changes to the returned map do not reach the cache or the
        // stored document.
        return JavaConversions.mapAsScalaMap(new LinkedHashMap<>(attributes()));
    }

    public void setAttribute(String name, String value) {
        // Map.of rejects a null name or value, so neither may be null here.
        setAttributes(Map.of(name, value));
    }

    private synchronized void setAttributes(Map<String, String> changes) {
        // Rereads before merging, so attributes written elsewhere since the cache was filled are
        // kept instead of overwritten. The merged map then becomes both the cache and the whole
        // stored document.
        retrieveAttributes();
        attributes.putAll(changes);
        Document doc = new Document();
        doc.attributes = attributes;
        sampleStore.write("dna.json", doc);
    }

    public boolean isProcessed() {
        // Each status check reads the cached attributes, so it sees changes on the server only
        // after retrieveAttributes or a write.
        return PROCESSED().equals(getAttributeValue(STATUS()));
    }

    public boolean isPending() {
        return PENDING().equals(getAttributeValue(STATUS()));
    }

    public boolean isLoading() {
        return LOADING().equals(getAttributeValue(STATUS()));
    }

    public boolean containsError() {
        // Uses startsWith rather than equals, so any status text beginning with ERROR counts as an
        // error.
        return getAttributeValue(STATUS()).startsWith(ERROR());
    }

    /** Whether the sample may be sent for processing: it is neither loading nor pending. */
    public boolean shouldProcess() {
        return !isLoading() && !isPending();
    }

    public String getOrganism() {
        return getAttributeValue(ORG());
    }

    public String getBuild() {
        return getAttributeValue(BUILD());
    }

    public String getProcessingSettingName() {
        return getAttributeValue(PROCESSING_SETTING());
    }

    public String getArrayDecisionTreeName() {
        return getAttributeValue(ARRAY_DT);
    }

    public String getDiploidRegions() {
        return getAttributeValue(DIPLOID_REGIONS());
    }

    /** The sample's workflow stage, or null when none was set. */
    public String getWorkflowStage() {
        // Read straight from the map, so an absent stage gives null rather than the empty string
        // the other getters give.
        return attributes().get(WORKFLOW_STAGE);
    }

    public void setWorkflowStage(String stage) {
        setAttribute(WORKFLOW_STAGE, stage);
    }

    public boolean wfNotReviewed() {
        String stage = getWorkflowStage();
        // A sample with no stage set counts as not reviewed.
        return stage == null || WorkflowStage.NOT_REVIEWED().equals(stage);
    }

    public boolean isUpdDone() {
        // Only the exact text YES marks it done; an absent attribute reads as empty and gives
        // false.
        return YES().equals(getAttributeValue(UPD_DONE));
    }

    /** Marks the UPD analysis done with the names of the parents it used; a missing parent is null. */
    public void setUpdDone(String fatherName, String motherName) {
        Map<String, String> changes = new HashMap<>();
        changes.put(UPD_DONE, YES());
        // Null parents are stored as empty strings, which getUpdFather and getUpdMother then
        // return.
        changes.put(UPD_FATHER, fatherName == null ? "" : fatherName);
        changes.put(UPD_MOTHER, motherName == null ? "" : motherName);
        setAttributes(changes);
    }

    /** The father the UPD analysis used, "" when it had none. */
    public String getUpdFather() {
        return getAttributeValue(UPD_FATHER);
    }

    /** The mother the UPD analysis used, "" when it had none. */
    public String getUpdMother() {
        return getAttributeValue(UPD_MOTHER);
    }

    /** Records who loaded the sample's data, when, and from which files. */
    public void storeCreation(String user, long start, long end, List<String> sourceFiles) {
        Map<String, String> changes = new HashMap<>();
        changes.put(CREATED_BY, user);
        changes.put(CREATION_START, Long.toString(start));
        changes.put(CREATION_END, Long.toString(end));
        // Joined with a comma and a space, while getSourceFileNames splits on commas with any
        // spaces around them. So [a.cel, b.cel] is stored as one text and read back as the two
        // names.
        changes.put(SOURCE_FILES, String.join(", ", sourceFiles));
        setAttributes(changes);
    }

    public String createdBy() {
        return getAttributeValue(CREATED_BY);
    }

    /**
     * Times are kept as milliseconds since 1970; older records hold a date text instead, which
     * the *Time() members give as it is while the *Timestamp() members give 0.
     */
    public long creationStartTimestamp() {
        return timestamp(CREATION_START);
    }

    public long getCreationStartTime() {
        return creationStartTimestamp();
    }

    public long creationEndTimestamp() {
        return timestamp(CREATION_END);
    }

    public String creationStartTime() {
        return getAttributeValue(CREATION_START);
    }

    public String creationEndTime() {
        return getAttributeValue(CREATION_END);
    }

    public String getProcessedBy() {
        return getAttributeValue(PROCESSED_BY);
    }

    public long getProcStartTimestamp() {
        return timestamp(PROC_START);
    }

    public long getProcEndTimestamp() {
        return timestamp(PROC_END);
    }

    public String getProcStartTime() {
        return getAttributeValue(PROC_START);
    }

    public String getProcEndTime() {
        return getAttributeValue(PROC_END);
    }

    private long timestamp(String name) {
        String value = getAttributeValue(name);
        // Only text made of digits alone is parsed: 12345 gives 12345, while an empty value or a
        // date text gives 0.
        return value.matches("\\d+") ? Long.parseLong(value) : 0L;
    }

    public float percentDiscarded() {
        // "0" is used only when the attribute is absent, giving 0.
        return Float.parseFloat(getAttributeVal(PERCENT_DISCARDED, "0"));
    }

    /** The names of the files the sample's data was read from, as recorded at loading. */
    public String[] getSourceFileNames() {
        String names = getAttributeValue(SOURCE_FILES);
        // Checked first because splitting an empty string would give one empty name instead of
        // none.
        return names.isEmpty() ? new String[0] : names.split("\\s*,\\s*");
    }

    /** The sample's uploaded data files kept by the server. */
    public String[] listFilenames() {
        return sampleStore.list("files").toArray(new String[0]);
    }

    /** The store of the sample's results. */
    public DataStore dataStore() {
        return data;
    }

    public boolean hasDataAtPath(String path) {
        // Paths are base names and .tsv is added here, so hasDataAtPath("probes") looks for
        // probes.tsv.
        return data.exists(path + ".tsv");
    }

    public boolean hasArrayData() {
        // Any non-empty DATATYPE counts as array data being present.
        return !getAttributeValue(DATATYPE()).isEmpty();
    }

    public boolean isArrayProcessed() {
        // Needs both array data and at least one of the CN or SNP call files.
        return hasArrayData() && (hasCNCalls() || hasSNPCalls());
    }

    public boolean hasProbes() {
        return hasDataAtPath(PROBES());
    }

    public boolean hasSNPProbes() {
        return hasDataAtPath(SNP_PROBES());
    }

    public boolean hasCNCalls() {
        return hasDataAtPath(CN_CALLS);
    }

    public boolean hasSNPCalls() {
        return hasDataAtPath(SNP_CALLS);
    }

    public boolean hasAneusomyCalls() {
        return data.exists(ANEUSOMY);
    }

    public boolean hasSvData() {
        return svData().exists();
    }

    /** The probes stored under that path (PROBES() or SNP_PROBES()); the caller closes the stream. */
    public Option<IvgDataStream> allProbesStream(String path) {
        if (!hasDataAtPath(path)) {
            // A missing file gives None rather than an empty stream.
            return Option.empty();
        }
        try {
            return Option.apply(new IvgDataStream(Files.newInputStream(data.file(path + ".tsv"))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The size in bytes of the probes stored under that path, 0 when there are none. */
    public long probesStreamSize(String path) {
        // The size of the whole .tsv file, comment and header lines included.
        return hasDataAtPath(path) ? data.length(path + ".tsv") : 0L;
    }

    public Option<GenomeData> segments() {
        // Each layer reader names its file and the parser for column four: decimals for segments
        // and fractions, whole numbers for calls and marks, and unescaped text for
        // classifications, notes and logs.
        return regions(SEGMENTS(), Double::valueOf);
    }

    public Option<GenomeData> snpSegments() {
        return regions(SNP_SEGMENTS, Double::valueOf);
    }

    public Option<GenomeData> cnClassifications() {
        return regions("cn-classifications", DNASampleData::unescape);
    }

    public Option<GenomeData> cnNotes() {
        return regions("cn-notes", DNASampleData::unescape);
    }

    public Option<GenomeData> cnVariantInterpretation() {
        return regions("cn-variant-interpretation", DNASampleData::unescape);
    }

    public Option<GenomeData> cnRelevantGenes() {
        return regions("cn-relevant-genes", DNASampleData::unescape);
    }

    public Option<GenomeData> cnPreclassifications() {
        return regions("cn-preclassifications", DNASampleData::unescape);
    }

    public Option<GenomeData> aberrantCnFractions() {
        return regions("cn-aberrant-fractions", Double::valueOf);
    }

    public Option<GenomeData> mosaicCalls() {
        return regions("cn-mosaic-calls", Integer::valueOf);
    }

    public Option<GenomeData> confidenceScores() {
        return regions("cn-confidence-scores", Double::valueOf);
    }

    public Option<GenomeData> cnAuditLogs() {
        return regions("cn-audit-logs", DNASampleData::unescape);
    }

    public Option<GenomeData> cnAcmgInterpretation() {
        return regions("cn-acmg-interpretation", DNASampleData::unescape);
    }

    public Option<GenomeData> cnMarkedEvents() {
        return regions("cn-marked-events", Integer::valueOf);
    }

    public Option<GenomeData> cnVcfFilterTags() {
        return regions("cn-vcf-filter-tags", DNASampleData::unescape);
    }

    public Option<GenomeData> snpClassifications() {
        return regions("snp-classifications", DNASampleData::unescape);
    }

    public Option<GenomeData> snpNotes() {
        return regions("snp-notes", DNASampleData::unescape);
    }

    public Option<GenomeData> snpVariantInterpretation() {
        return regions("snp-variant-interpretation", DNASampleData::unescape);
    }

    public Option<GenomeData> snpRelevantGenes() {
        return regions("snp-relevant-genes", DNASampleData::unescape);
    }

    public Option<GenomeData> snpPreclassifications() {
        return regions("snp-preclassifications", DNASampleData::unescape);
    }

    public Option<GenomeData> aberrantSnpFractions() {
        return regions("snp-aberrant-fractions", Double::valueOf);
    }

    public Option<GenomeData> snpMosaicCalls() {
        return regions("snp-mosaic-calls", Integer::valueOf);
    }

    public Option<GenomeData> snpAuditLogs() {
        return regions("snp-audit-logs", DNASampleData::unescape);
    }

    public Option<GenomeData> snpMarkedEvents() {
        return regions("snp-marked-events", Integer::valueOf);
    }

    public Option<GenomeData> cnCalls() {
        return regions(CN_CALLS, Integer::valueOf);
    }

    public Option<GenomeData> snpCalls() {
        return regions(SNP_CALLS, Integer::valueOf);
    }

    /** The total copy number of each segment, as oncology processing gives it. */
    public Option<GenomeData> totalCopyNumber() {
        return regions("total-cn", Double::valueOf);
    }

    /**
     * The calls removed in review, kept with their notes, variant interpretations and audit logs
     * (one row per removed call, in the removed calls' order).
     */
    public Option<GenomeData> deletedCnCalls() {
        return regions("cn-deleted-calls", Integer::valueOf);
    }

    public Option<GenomeData> deletedCnNotes() {
        return regions("cn-deleted-notes", DNASampleData::unescape);
    }

    public Option<GenomeData> deletedCnVariantInterpretation() {
        return regions("cn-deleted-variant-interpretation", DNASampleData::unescape);
    }

    public Option<GenomeData> deletedCnAuditLogs() {
        return regions("cn-deleted-audit-logs", DNASampleData::unescape);
    }

    public Option<GenomeData> deletedSnpCalls() {
        return regions("snp-deleted-calls", Integer::valueOf);
    }

    public Option<GenomeData> deletedSnpNotes() {
        return regions("snp-deleted-notes", DNASampleData::unescape);
    }

    public Option<GenomeData> deletedSnpVariantInterpretation() {
        return regions("snp-deleted-variant-interpretation", DNASampleData::unescape);
    }

    public Option<GenomeData> deletedSnpAuditLogs() {
        return regions("snp-deleted-audit-logs", DNASampleData::unescape);
    }

    /*
     * Writers of the region files above: each replaces its file with the given rows, whose values
     * are read back as the matching reader gives them (text, whole numbers or decimals).
     */
    public void storeCnCalls(GenomeData calls) {
        // Each writer passes its layer's file to storeRegions; the matching reader above must use
        // the same name for the data to round-trip.
        storeRegions(CN_CALLS, calls);
    }

    public void storeCnClassifications(GenomeData classifications) {
        storeRegions("cn-classifications", classifications);
    }

    public void storeCnNotes(GenomeData notes) {
        storeRegions("cn-notes", notes);
    }

    public void storeCnVariantInterpretation(GenomeData interpretations) {
        storeRegions("cn-variant-interpretation", interpretations);
    }

    public void storeCnRelevantGenes(GenomeData genes) {
        storeRegions("cn-relevant-genes", genes);
    }

    public void storeCnPreclassifications(GenomeData preclassifications) {
        storeRegions("cn-preclassifications", preclassifications);
    }

    public void storeAberrantCnFractions(GenomeData fractions) {
        storeRegions("cn-aberrant-fractions", fractions);
    }

    public void storeMosaicCalls(GenomeData mosaics) {
        storeRegions("cn-mosaic-calls", mosaics);
    }

    public void storeConfidenceScores(GenomeData scores) {
        storeRegions("cn-confidence-scores", scores);
    }

    public void storeCnAuditLogs(GenomeData audits) {
        storeRegions("cn-audit-logs", audits);
    }

    public void storeCnAcmgInterpretation(GenomeData interpretations) {
        storeRegions("cn-acmg-interpretation", interpretations);
    }

    public void storeCnMarkedEvents(GenomeData marks) {
        storeRegions("cn-marked-events", marks);
    }

    public void storeCnVcfFilterTags(GenomeData tags) {
        storeRegions("cn-vcf-filter-tags", tags);
    }

    public void storeSnpCalls(GenomeData calls) {
        storeRegions(SNP_CALLS, calls);
    }

    public void storeSnpClassifications(GenomeData classifications) {
        storeRegions("snp-classifications", classifications);
    }

    public void storeSnpNotes(GenomeData notes) {
        storeRegions("snp-notes", notes);
    }

    public void storeSnpVariantInterpretation(GenomeData interpretations) {
        storeRegions("snp-variant-interpretation", interpretations);
    }

    public void storeSnpRelevantGenes(GenomeData genes) {
        storeRegions("snp-relevant-genes", genes);
    }

    public void storeSnpPreclassifications(GenomeData preclassifications) {
        storeRegions("snp-preclassifications", preclassifications);
    }

    public void storeAberrantSnpFractions(GenomeData fractions) {
        storeRegions("snp-aberrant-fractions", fractions);
    }

    public void storeSnpMosaicCalls(GenomeData mosaics) {
        storeRegions("snp-mosaic-calls", mosaics);
    }

    public void storeSnpAuditLogs(GenomeData audits) {
        storeRegions("snp-audit-logs", audits);
    }

    public void storeSnpMarkedEvents(GenomeData marks) {
        storeRegions("snp-marked-events", marks);
    }

    public void storeDeletedCnCalls(GenomeData calls) {
        storeRegions("cn-deleted-calls", calls);
    }

    public void storeDeletedCnNotes(GenomeData notes) {
        storeRegions("cn-deleted-notes", notes);
    }

    public void storeDeletedCnVariantInterpretation(GenomeData interpretations) {
        storeRegions("cn-deleted-variant-interpretation", interpretations);
    }

    public void storeDeletedCnAuditLogs(GenomeData audits) {
        storeRegions("cn-deleted-audit-logs", audits);
    }

    public void storeDeletedSnpCalls(GenomeData calls) {
        storeRegions("snp-deleted-calls", calls);
    }

    public void storeDeletedSnpNotes(GenomeData notes) {
        storeRegions("snp-deleted-notes", notes);
    }

    public void storeDeletedSnpVariantInterpretation(GenomeData interpretations) {
        storeRegions("snp-deleted-variant-interpretation", interpretations);
    }

    public void storeDeletedSnpAuditLogs(GenomeData audits) {
        storeRegions("snp-deleted-audit-logs", audits);
    }

    /** The number of CN calls of each kind: "Gain", "Amplification", "Loss" and "Homozygous Loss". */
    public Map<String, String> cnEventCountMap() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Every kind is put in first with 0, in this order, so kinds without calls still appear
        // and the result keeps a fixed order.
        for (int call : new int[] {CallConstants.GAIN, CallConstants.AMPLIFICATION, CallConstants.LOSS, CallConstants.HOMOZYGOUS_LOSS}) {
            counts.put(CallConstants.getCallValueName(call), 0);
        }
        for (String[] row : rows(CN_CALLS)) {
            // computeIfPresent skips calls whose name is not one of the four kinds. The fourth
            // column must hold an integer call value, or parseInt throws.
            counts.computeIfPresent(CallConstants.getCallValueName(Integer.parseInt(row[3])), (name, n) -> n + 1);
        }
        Map<String, String> result = new LinkedHashMap<>();
        // Counts are returned as text; two gains give "2" under the name CallConstants gives for
        // GAIN.
        counts.forEach((name, n) -> result.put(name, Integer.toString(n)));
        return result;
    }

    /** The number of CN calls with each classification; unclassified calls are not counted. */
    public Map<String, Object> cnClassificationSummary() {
        return classificationSummary("cn-classifications");
    }

    public Map<String, Object> snpClassificationSummary() {
        return classificationSummary("snp-classifications");
    }

    private Map<String, Object> classificationSummary(String layer) {
        Map<String, Object> summary = new HashMap<>();
        for (String[] row : rows(layer)) {
            // Values are unescaped first, so a classification counts under the text it was stored
            // with.
            String classification = unescape(row[3]);
            if (!classification.isEmpty()) {
                // Values are Integers held as Object, and merge adds 1 per row, so three rows with
                // the same classification give 3.
                summary.merge(classification, 1, (a, b) -> (Integer) a + (Integer) b);
            }
        }
        return summary;
    }

    /** The count of marked events per classification, as stored when the sample was locked. */
    public Map<String, Object> getMarkedClassificationSummary() {
        Map<String, Integer> stored = data.read(MARKED_SUMMARY, new TypeToken<Map<String, Integer>>() { }.getType());
        // Copied into a new HashMap so the caller gets a mutable map, which is empty when nothing
        // is stored.
        return stored == null ? new HashMap<>() : new HashMap<>(stored);
    }

    public boolean hasMarkedClassificationSummary() {
        return data.exists(MARKED_SUMMARY);
    }

    public void storeMarkedClassificationSummary(Map<String, Integer> summary) {
        // Written as JSON, replacing any summary stored before.
        data.write(MARKED_SUMMARY, summary);
    }

    /** Keeps the text export of the sample's calls made when it was locked. */
    public void storeLockedExport(File export) {
        try {
            // The whole file is read into memory and stored as bytes; a read failure is rethrown
            // unchecked.
            data.writeBytes(LOCKED_EXPORT, Files.readAllBytes(export.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean hasLockedExport() {
        return data.exists(LOCKED_EXPORT);
    }

    /** The text export of the sample's calls kept when it was locked. */
    public byte[] retrieveLockedExport() {
        return data.readBytes(LOCKED_EXPORT);
    }

    /** The review preferences stored for this sample, for all users. */
    public scala.collection.Map<String, String> retrieveReviewPreferences() {
        // Preferences live outside the sample's store, in
        // reviewprefs/samples/<project>/<sample>.json; a missing file gives an empty map.
        Map<String, String> stored = reviewPreferencesStore().read(sample + ".json", new TypeToken<Map<String, String>>() { }.getType());
        return JavaConversions.mapAsScalaMap(stored == null ? new HashMap<>() : stored);
    }

    /** Replaces the review preferences stored for this sample. */
    public void storeReviewPreferences(scala.collection.Map<String, String> preferences) {
        // Copied into a HashMap before writing, replacing the whole stored file.
        reviewPreferencesStore().write(sample + ".json", new HashMap<>(JavaConversions.mapAsJavaMap(preferences)));
    }

    private DataStore reviewPreferencesStore() {
        // Built anew on each call; the store path depends only on the project.
        return new DataStore("reviewprefs/samples/" + project);
    }

    public Option<AneusomyCalls> aneusomyCalls() {
        // A null from data.read becomes None.
        return Option.apply(data.read(ANEUSOMY, AneusomyCalls.class));
    }

    public Option<CircosAnnotationsDbData> circosAnnotationsData() {
        List<CircosAnnotEntry> entries = data.read(CIRCOS_ANNOTATIONS, new TypeToken<List<CircosAnnotEntry>>() { }.getType());
        // A missing file gives None; entries are wrapped as a Scala sequence for
        // CircosAnnotationsDbData.
        return entries == null ? Option.empty() : Option.apply(new CircosAnnotationsDbData(JavaConversions.asScalaBuffer(entries)));
    }

    public void storeCircosAnnotations(CircosAnnotationsDbData annotations) {
        // Stored as a plain Java list, the same shape that circosAnnotationsData reads back.
        data.write(CIRCOS_ANNOTATIONS, new ArrayList<>(JavaConversions.seqAsJavaList(annotations.annotations())));
    }

    public HRDData hrdData() {
        HRDData hrd = data.read("hrd.json", HRDData.class);
        // A missing hrd.json gives a default HRDData rather than null; bamData below does the
        // same.
        return hrd == null ? new HRDData() : hrd;
    }

    public BAMData bamData() {
        BAMData bam = data.read("bam.json", BAMData.class);
        return bam == null ? new BAMData() : bam;
    }

    public SeqVarData seqvarData() {
        // SeqVarData and SvData are built fresh around this object on each call.
        return new SeqVarData(this);
    }

    public SvData svData() {
        return new SvData(this);
    }

    /**
     * Groups the file's rows by chromosome, in the order the chromosomes first appear, each row
     * becoming start, end and the parsed value. A missing file gives None rather than empty data.
     */
    private Option<GenomeData> regions(String path, Function<String, Object> value) {
        if (!hasDataAtPath(path)) {
            return Option.empty();
        }
        Map<String, List<Object[]>> rowsByChrom = new LinkedHashMap<>();
        for (String[] row : rows(path)) {
            // For example, the row 1, 100, 200, 0.5 of segments becomes the row [100, 200, 0.5] in
            // chromosome 1's table.
            rowsByChrom.computeIfAbsent(row[0], chrom -> new ArrayList<>())
                    .add(new Object[] {Integer.valueOf(row[1]), Integer.valueOf(row[2]), value.apply(row[3])});
        }
        // The immutable Scala map grows by one entry per chromosome through $plus, each entry
        // holding a Tbl of that chromosome's rows.
        scala.collection.immutable.Map<String, Tbl> chroms = scala.collection.immutable.Map$.MODULE$.empty();
        for (Map.Entry<String, List<Object[]>> chrom : rowsByChrom.entrySet()) {
            chroms = chroms.$plus(new Tuple2<>(chrom.getKey(), new Tbl(chrom.getValue())));
        }
        return Option.apply(new GenomeData(chroms));
    }

    private void storeRegions(String path, GenomeData regions) {
        // The header line starts with #, so rows() skips it when reading back.
        StringBuilder text = new StringBuilder("# chrom\tstart\tend\tvalue\n");
        for (Map.Entry<String, Tbl> chrom : JavaConversions.mapAsJavaMap(regions.chroms()).entrySet()) {
            Tbl rows = chrom.getValue();
            for (int row = 0; row < rows.length(); row++) {
                // Column 2 is the value. Text is escaped and anything else is written through
                // String.valueOf, so an Integer 2 gives 2 and a Double 0.5 gives 0.5.
                Object value = rows.value(row, 2);
                text.append(chrom.getKey()).append('\t').append(rows.value(row, 0)).append('\t').append(rows.value(row, 1))
                        .append('\t').append(value instanceof String ? escape((String) value) : String.valueOf(value)).append('\n');
            }
        }
        // The whole file is replaced; rows of a chromosome keep their table order, and chromosomes
        // follow the map's iteration order.
        data.writeBytes(path + ".tsv", text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The rows of that tab-separated result file, none when it is missing. */
    private List<String[]> rows(String path) {
        List<String[]> rows = new ArrayList<>();
        // A missing file yields no rows, so summaries and counts over it are empty.
        if (!hasDataAtPath(path)) {
            return rows;
        }
        try {
            for (String line : Files.readAllLines(data.file(path + ".tsv"), StandardCharsets.UTF_8)) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    // The -1 limit keeps trailing empty fields, so an empty note stays an empty
                    // fourth column. copyOf to 4 drops extra columns and pads short lines with
                    // null, which unescape reads as empty text.
                    rows.add(Arrays.copyOf(line.split("\t", -1), 4));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    private static String escape(String text) {
        // Carriage returns, alone or before a line feed, first become line feeds. Backslashes are
        // doubled before tabs and line feeds turn into backslash-t and backslash-n, so the
        // backslashes those steps add are not doubled again. A note of two lines thus becomes one
        // line of text.
        return text.replace("\r\n", "\n").replace('\r', '\n')
                .replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }

    private static String unescape(String text) {
        // A null comes from a line with fewer than four columns, padded by rows(); it reads as
        // empty text.
        if (text == null) {
            return "";
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash takes the next character: t gives a tab, n a line feed, and any other
            // character, a second backslash included, stands for itself. A backslash that ends the
            // text is kept as it is.
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                result.append(next == 't' ? '\t' : next == 'n' ? '\n' : next);
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Shape of dna.json: the attribute map under attributes, held in a LinkedHashMap so a new
     * document keeps insertion order.
     */
    private static final class Document {
        private Map<String, String> attributes = new LinkedHashMap<>();
    }
}
