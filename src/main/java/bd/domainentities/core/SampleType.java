/*
 * Holds a sample type's settings as a JSON document in a DataStore, along with its report template
 * files. load() reads the document and attaches the store, which save(), streamReportTemplate()
 * and setReportTemplates() then use; no other shown code sets the store, so those three need an
 * instance that came from load(). setReportTemplates() writes each new template file immediately,
 * but the changed template list reaches the document only on a later save(). The nested types
 * carry the factors, decision trees and template bytes that the document contains.
 */
package bd.domainentities.core;

import bd.dbentities.core.DataStore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A sample type as the server stores it: the document sampletypes/<name>.json of the system data
 * store, with its report template files under sampletypes/<name>/templates/<id>.docx.
 */
public class SampleType implements BdJsonEntity {
    private static final String FOLDER = "sampletypes";
    private static final String JSON = ".json";

    private String name;
    private String organism;
    private String build;
    private String testType;
    private String sampleClass;
    private String manufacturer;
    private String platform;
    private String dataType;
    private String snvDataType;
    private String svDataType;
    private boolean external;
    private boolean includeChrM;
    private boolean runHrd;
    private List<Factor> factors = new ArrayList<>();
    private List<CNEventClassificationModel> eventClassifications = new ArrayList<>();
    private List<DecisionTree> decisionTrees = new ArrayList<>();
    private String selectedDecisionTree;
    private boolean classifyOnEdit;
    private List<String> workflowStages = new ArrayList<>();
    private List<String> linkedRelationships = new ArrayList<>();
    private List<String> genePanels = new ArrayList<>();
    /**
     * Threshold name to value; qcThreshold falls back to 0.0 for names missing here.
     */
    private Map<String, Double> qcThresholds = new HashMap<>();
    private Map<String, String> preferences = new LinkedHashMap<>();
    private List<ReportTemplateFromDB> reportTemplates = new ArrayList<>();
    private Map<String, String> pdfReports = new LinkedHashMap<>();
    /**
     * Excluded from JSON and set only by load.
     */
    private transient DataStore store;

    public static String QC_WARN_THRESHOLD() {
        // qcThreshold(QC_WARN_THRESHOLD()) returns the value stored under this name, or 0.0; the
        // same holds for each of the threshold names below.
        return "CN Quality Warn";
    }

    public static String QC_FAIL_THRESHOLD() {
        return "CN Quality Fail";
    }

    public static String SNP_QC_WARN_THRESHOLD() {
        return "BAF Quality Warn";
    }

    public static String SNP_QC_FAIL_THRESHOLD() {
        return "BAF Quality Fail";
    }

    public static String BAM_NONUSABLE_QC_WARN_THRESHOLD() {
        return "Nonusable Reads Warn";
    }

    public static String BAM_NONUSABLE_QC_FAIL_THRESHOLD() {
        return "Nonusable Reads Fail";
    }

    public static String BAM_INVALID_QC_WARN_THRESHOLD() {
        return "Invalid Reads Warn";
    }

    public static String BAM_INVALID_QC_FAIL_THRESHOLD() {
        return "Invalid Reads Fail";
    }

    public static String BAM_MAPQ_QC_WARN_THRESHOLD() {
        return "Low Quality Reads Warn";
    }

    public static String BAM_MAPQ_QC_FAIL_THRESHOLD() {
        return "Low Quality Reads Fail";
    }

    public static String BAM_BASEQ_QC_WARN_THRESHOLD() {
        return "Low Quality Bases Warn";
    }

    public static String BAM_BASEQ_QC_FAIL_THRESHOLD() {
        return "Low Quality Bases Fail";
    }

    /** The names of the sample types kept in that store, sorted. */
    public static String[] listNames(DataStore store) {
        List<String> names = new ArrayList<>();
        for (String file : store.list(FOLDER)) {
            if (file.endsWith(JSON)) {
                // Strips the ".json" suffix, so "Blood.json" yields "Blood"; the per-type folders
                // holding templates have no suffix and are skipped.
                names.add(file.substring(0, file.length() - JSON.length()));
            }
        }
        return names.toArray(new String[0]);
    }

    /** The sample type of that name in the store, or null when there is none. */
    public static SampleType load(DataStore store, String name) {
        SampleType st = store.read(documentName(name), SampleType.class);
        if (st != null) {
            // The store is attached only when a document was found, since a null result has
            // nothing to attach it to.
            st.store = store;
        }
        return st;
    }

    public void save() {
        store.write(documentName(name), this);
    }

    private static String documentName(String name) {
        // For example "Blood" gives "sampletypes/Blood.json", the document that load reads and
        // save writes.
        return FOLDER + "/" + name + JSON;
    }

    /** The stored template file of the report template with that id. */
    public TemplateData streamReportTemplate(String id) throws MissingReportException {
        String file = FOLDER + "/" + name + "/templates/" + id + ".docx";
        // Ids are compared as strings, so the id type of ReportTemplateFromDB only needs a
        // matching toString.
        boolean listed = reportTemplates.stream().anyMatch(t -> t.id().toString().equals(id));
        // The template must both be listed on this sample type and have its file in the store; a
        // stored file that is not listed still throws.
        if (!listed || !store.exists(file)) {
            throw new MissingReportException("Sample type " + name + " has no report template " + id);
        }
        // All of the file's bytes are read here, before any caller streams them.
        return new TemplateData(store.readBytes(file));
    }

    @Override
    public String name() {
        return name;
    }

    public String organism() {
        return organism;
    }

    public String build() {
        return build;
    }

    public String testType() {
        return testType;
    }

    public String sampleClass() {
        return sampleClass;
    }

    public String manufacturer() {
        return manufacturer;
    }

    public String platform() {
        return platform;
    }

    public String dataType() {
        return dataType;
    }

    public String snvDataType() {
        return snvDataType;
    }

    public String svDataType() {
        return svDataType;
    }

    public boolean external() {
        return external;
    }

    public boolean includeChrM() {
        return includeChrM;
    }

    public boolean runHrd() {
        return runHrd;
    }

    public List<Factor> factors() {
        // Lists are returned live, so a caller's edits are stored on the next save.
        return factors;
    }

    public List<String> workflowStages() {
        return workflowStages;
    }

    public List<String> linkedRelationships() {
        return linkedRelationships;
    }

    public List<String> genePanels() {
        return genePanels;
    }

    /** The QC threshold of that name; 0 (no threshold) when the sample type sets none. */
    public double qcThreshold(String key) {
        // Missing names yield 0.0, never null, so callers cannot tell an unset threshold from one
        // set to 0.
        return qcThresholds.getOrDefault(key, 0.0);
    }

    public List<ReportTemplateFromDB> reportTemplates() {
        return reportTemplates;
    }

    public List<CNEventClassificationModel> eventClassifications() {
        return eventClassifications;
    }

    public void setEventClassifications(List<CNEventClassificationModel> eventClassifications) {
        // The setters store a copy of the list or map, so the caller's collection can change later
        // without touching this type.
        this.eventClassifications = new ArrayList<>(eventClassifications);
    }

    public List<DecisionTree> decisionTrees() {
        return decisionTrees;
    }

    public void setDecisionTrees(List<DecisionTree> decisionTrees) {
        this.decisionTrees = new ArrayList<>(decisionTrees);
    }

    /** The name of the decision tree used for automated pre-classification; null for none. */
    public String selectedDecisionTree() {
        return selectedDecisionTree;
    }

    public void setSelectedDecisionTree(String selectedDecisionTree) {
        this.selectedDecisionTree = selectedDecisionTree;
    }

    public boolean classifyOnEdit() {
        return classifyOnEdit;
    }

    public void setClassifyOnEdit(boolean classifyOnEdit) {
        this.classifyOnEdit = classifyOnEdit;
    }

    /** The sample type's own review preferences, serialized, by PrefSerializeCategory save key. */
    public Map<String, String> preferences() {
        return preferences;
    }

    public void setPreferences(Map<String, String> preferences) {
        this.preferences = new LinkedHashMap<>(preferences);
    }

    /** The options chosen for each PDF report, serialized, by report name. */
    public Map<String, String> pdfReports() {
        return pdfReports;
    }

    public void setPdfReports(Map<String, String> pdfReports) {
        this.pdfReports = new LinkedHashMap<>(pdfReports);
    }

    /** Replaces the report templates; the file of each new one is stored beside the document. */
    public void setReportTemplates(List<ReportTemplate> templates) throws java.io.IOException {
        List<ReportTemplateFromDB> stored = new ArrayList<>();
        for (ReportTemplate t : templates) {
            // A template without a file writes nothing, so a file already stored under that id is
            // kept and still served by streamReportTemplate.
            if (t.template() != null) {
                store.writeBytes(FOLDER + "/" + name + "/templates/" + t.id() + ".docx",
                        java.nio.file.Files.readAllBytes(t.template().toPath()));
            }
            stored.add(new ReportTemplateFromDB(t.id(), t.name(),
                    scala.collection.JavaConversions.seqAsJavaList(t.tags())));
        }
        // The list is swapped only after every file was written; if a read or write throws, the
        // old list stays while files written before it remain in the store.
        reportTemplates = stored;
    }

    /** A sample attribute the sample type defines; labels, when given, are its only allowed values. */
    public static final class Factor {
        private String name;
        private List<String> labels = new ArrayList<>();
        /**
         * A factor whose document leaves this out defaults to visible.
         */
        private boolean homeVisible = true;

        public String name() {
            return name;
        }

        public List<String> labels() {
            return labels;
        }

        public boolean homeVisible() {
            return homeVisible;
        }
    }

    /** A decision tree: a named classification script. */
    public static final class DecisionTree {
        private final String name;
        /**
         * The classification script text, kept beside the tree name.
         */
        private final String source;

        public DecisionTree(String name, String source) {
            this.name = name;
            this.source = source;
        }

        public String name() {
            return name;
        }

        public String source() {
            return source;
        }
    }

    /** The bytes of a stored template file. */
    public static final class TemplateData {
        private final byte[] bytes;

        private TemplateData(byte[] bytes) {
            this.bytes = bytes;
        }

        public Streamable toStreamable() {
            // Each call opens a new stream over the same array, so the template can be read more
            // than once.
            return () -> new ByteArrayInputStream(bytes);
        }
    }

    public interface Streamable {
        /**
         * Implemented by toStreamable's lambda; each call returns an input stream over the
         * template bytes.
         */
        InputStream inputStream();
    }
}
