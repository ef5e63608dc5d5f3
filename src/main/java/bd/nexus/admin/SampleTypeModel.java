/*
 * Wraps a loaded SampleType in an editable model. The constructor copies out the event
 * classifications and decision trees; edits change only these copies and set the dirty flag, and
 * save() writes them back into the SampleType before storing it. A static, synchronized cache
 * keyed by name hands out one model per sample type. It is filled on first access from the system
 * data store and emptied by forgetLoaded(). Every model-level mutator ends in
 * markDirtyAndNotifyChanged(), which calls each weakly held Listener. DtScript renames and source
 * edits only set the owner's dirty flag, without notifying.
 */
package bd.nexus.admin;

import bd.dbentities.DomainConstants$;
import bd.dbentities.SampleTestType;
import bd.dbentities.core.DataStore;
import bd.domainentities.core.CNEventClassificationModel;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.ReportTemplate;
import bd.domainentities.core.ReportTemplateFromDB;
import bd.domainentities.core.SampleType;
import bd.domainentities.newregions.RegionList;
import bd.nexus.view.cn.drilldown.ProbesScatterPanel;
import bd.nexus.view.cn.preftree.AdminPrefTree;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import scala.collection.JavaConversions;

/**
 * The editable model of one sample type. Models are loaded once per session and shared, so
 * every view of a sample type sees the same model and hears of its changes. Listeners are held
 * weakly: callers keep them in fields.
 */
public class SampleTypeModel {
    public static final String DISPLAY_NAME_FACTOR = DomainConstants$.MODULE$.SAMPLE_DISPLAY_NAME();
    public static final String CL_TYPE_UNSPECIFIED = "Unspecified";
    public static final String CL_TYPE_BENIGN = "Benign";
    public static final String CL_TYPE_PATHOGENIC = "Pathogenic";

    /**
     * Names compared against the SampleType's strings by the is... tests below: data types must
     * match exactly, while sample classes are compared ignoring case.
     */
    private static final String AGILENT_SNP = "Agilent SNP";
    private static final String OSCHP = "Affymetrix OSCHP";
    private static final String BAM_MSR = "NGS BAM MSR";
    private static final String OGM_BAM_MSR = "OGM BAM MSR";
    private static final String OGM_VCF_CN = "OGM VCF CN";
    private static final String METH_CN = "Illumina Methylation CN";
    private static final String OGM_SV = "OGM SV";
    private static final String NGS_CLASS = "NGS";
    private static final String OGM_CLASS = "OGM";
    private static final String OGM_ONLY_CLASS = "OGM Only";

    /**
     * Cache of models by sample type name. A LinkedHashMap keeps insertion order, so
     * getLoadedSampleTypesByBuild returns models in load order. It is only touched inside the
     * synchronized static methods.
     */
    private static final Map<String, SampleTypeModel> LOADED = new LinkedHashMap<>();
    /**
     * Set once the store's whole list has been loaded; later additions come in one at a time
     * through getSampleType.
     */
    private static boolean allLoaded;

    private final SampleType st;
    private final List<CNEventClassificationModel> eventClassifications;
    private final List<DtScript> dtScripts = new ArrayList<>();
    private DtScript selectedDtScript;
    private boolean shouldClassifyOnEdit;
    /**
     * Holds only the categories the sample type stores itself; getSerializedPreferences fills in
     * defaults for the rest.
     */
    private EnumMap<PrefSerializeCategory, String> serializedPreferences;
    /** The sample type's preferences as the admin edits them; built by getAdminPrefTree(). */
    AdminPrefTree prefs;
    /**
     * Null until the admin edits them. save() stores them only then, so a type whose templates
     * were never touched keeps its stored ones.
     */
    private List<ReportTemplate> reportTemplates;
    private Map<String, String> pdfReports;
    /**
     * Set by every change and by DtScript edits, and cleared by save(). While false, save() writes
     * nothing.
     */
    private boolean dirty;
    /**
     * Listeners are WeakHashMap keys: a listener that nothing else references drops out of here
     * and is no longer called.
     */
    private final Map<Listener, Boolean> listeners = new WeakHashMap<>();

    private SampleTypeModel(SampleType st) {
        this.st = st;
        eventClassifications = new ArrayList<>(st.eventClassifications());
        // Each stored decision tree becomes a DtScript, and the one whose name equals the stored
        // selected name becomes the selection. If no name matches, nothing is selected; with
        // duplicate names, the last match wins.
        for (SampleType.DecisionTree tree : st.decisionTrees()) {
            DtScript script = new DtScript(this, tree.name(), tree.source());
            dtScripts.add(script);
            if (tree.name().equals(st.selectedDecisionTree())) {
                selectedDtScript = script;
            }
        }
        shouldClassifyOnEdit = st.classifyOnEdit();
        serializedPreferences = PrefSerializeCategory.deserializeKeys(st.preferences());
    }

    private static DataStore systemStore() {
        return NexusUser.user().systemDataStore();
    }

    /**
     * Not synchronized itself; it is called only from the synchronized static methods. Models
     * already cached, e.g. by getSampleType, are kept rather than replaced, and names whose load
     * returns null are skipped.
     */
    private static void loadAllOnce() {
        if (!allLoaded) {
            DataStore store = systemStore();
            for (String name : SampleType.listNames(store)) {
                if (!LOADED.containsKey(name)) {
                    SampleType st = SampleType.load(store, name);
                    if (st != null) {
                        LOADED.put(name, new SampleTypeModel(st));
                    }
                }
            }
            allLoaded = true;
        }
    }

    /** Drops the session's models, so the next session loads the stored sample types again. */
    public static synchronized void forgetLoaded() {
        // Model instances still referenced elsewhere keep working but are no longer handed out;
        // later calls build fresh ones.
        LOADED.clear();
        allLoaded = false;
    }

    /** The model of that sample type among those of the session, or null when there is none. */
    public static synchronized SampleTypeModel getLoadedSampleType(String name) {
        loadAllOnce();
        return LOADED.get(name);
    }

    /**
     * The model of that sample type, loaded from the server when the session does not have it yet
     * (a type created since); null when the server has none.
     */
    public static synchronized SampleTypeModel getSampleType(String name) {
        loadAllOnce();
        SampleTypeModel model = LOADED.get(name);
        // A miss after the full load means a type created since the list was read. The null check
        // keeps a type that does not exist from being cached.
        if (model == null) {
            SampleType st = SampleType.load(systemStore(), name);
            if (st != null) {
                model = new SampleTypeModel(st);
                LOADED.put(name, model);
            }
        }
        return model;
    }

    public static synchronized List<SampleTypeModel> getLoadedSampleTypesByBuild(String build) {
        loadAllOnce();
        List<SampleTypeModel> result = new ArrayList<>();
        for (SampleTypeModel model : LOADED.values()) {
            // Build names must match exactly, including case.
            if (model.getBuild().equals(build)) {
                result.add(model);
            }
        }
        return result;
    }

    public SampleType getSt() {
        return st;
    }

    public String getLabel() {
        return st.name();
    }

    public String getOrganism() {
        return st.organism();
    }

    public String getBuild() {
        return st.build();
    }

    public SampleTestType getTestType() {
        return SampleTestType.fromString(st.testType());
    }

    public String getSampleClass() {
        return st.sampleClass();
    }

    public String getManufacturer() {
        return st.manufacturer();
    }

    public String getPlatform() {
        return st.platform();
    }

    /** The copy-number data type; null for a sample type without copy-number data. */
    public String getDataType() {
        return st.dataType();
    }

    public String getSNVDataType() {
        return st.snvDataType();
    }

    /** Imported sample types: their samples come processed from elsewhere. */
    public boolean isExternal() {
        return st.external();
    }

    public boolean getIncludeChrM() {
        return st.includeChrM();
    }

    public boolean shouldRunHrd() {
        return st.runHrd();
    }

    public boolean getHasCNV() {
        return hasValue(st.dataType());
    }

    public boolean getHasSNV() {
        return hasValue(st.snvDataType());
    }

    public boolean getHasSv() {
        return hasValue(st.svDataType());
    }

    /**
     * Null and empty both count as absent, so a type with an empty data type has no copy-number,
     * SNV or SV data.
     */
    private static boolean hasValue(String s) {
        return s != null && !s.isEmpty();
    }

    public boolean isAgilentSNP() {
        return AGILENT_SNP.equals(st.dataType());
    }

    public boolean isOSCHP() {
        return OSCHP.equals(st.dataType());
    }

    public boolean isBamMsr() {
        return BAM_MSR.equals(st.dataType());
    }

    public boolean isOgmBamMsr() {
        return OGM_BAM_MSR.equals(st.dataType());
    }

    public boolean isOgmVcfCn() {
        return OGM_VCF_CN.equals(st.dataType());
    }

    public boolean isMethCn() {
        return METH_CN.equals(st.dataType());
    }

    public boolean isOgmSv() {
        return OGM_SV.equals(st.svDataType());
    }

    /**
     * How the probes plot starts without a saved state: copy numbers 0 to 5 for OGM copy-number
     * data, which has no log ratios, and log ratios -3 to 3 otherwise.
     */
    public ProbesScatterPanel.ProbesPlotState getDefaultProbesPlotState() {
        // Only OGM_VCF_CN gets the copy-number range. OGM_BAM_MSR, though also an OGM type, gets
        // the log-ratio default.
        return isOgmVcfCn()
                ? new ProbesScatterPanel.ProbesPlotState(false, 0.0, 5.0)
                : new ProbesScatterPanel.ProbesPlotState(true, -3.0, 3.0);
    }

    /** Whether any of the sample type's data comes from optical genome mapping. */
    public boolean isOgmType() {
        return isOgmBamMsr() || isOgmVcfCn() || isOgmSv();
    }

    public boolean isNGSSampleClass() {
        // Case is ignored, so "ngs" or "Ngs" count as well.
        return NGS_CLASS.equalsIgnoreCase(st.sampleClass());
    }

    public boolean isOgmSampleClass() {
        return OGM_CLASS.equalsIgnoreCase(st.sampleClass());
    }

    public boolean isOgmOnlySampleClass() {
        return OGM_ONLY_CLASS.equalsIgnoreCase(st.sampleClass());
    }

    public String[] getFactorNames() {
        return st.factors().stream().map(SampleType.Factor::name).toArray(String[]::new);
    }

    /** The values allowed for that factor; empty when any value is allowed or there is no such factor. */
    public String[] getFactorLabels(String factorName) {
        SampleType.Factor factor = factor(factorName);
        // Returns a new array on each call, so callers may change it without touching the model.
        return factor == null ? new String[0] : factor.labels().toArray(new String[0]);
    }

    /** Whether the home view shows that factor; false for a factor the sample type does not have. */
    public boolean getFactorHomeVisibility(String factorName) {
        SampleType.Factor factor = factor(factorName);
        return factor != null && factor.homeVisible();
    }

    private SampleType.Factor factor(String factorName) {
        for (SampleType.Factor factor : st.factors()) {
            if (factor.name().equals(factorName)) {
                return factor;
            }
        }
        return null;
    }

    public boolean isValidGenePanelIgnoreCase(String panelName) {
        // True when any panel name equals the given one ignoring case; false when the type has no
        // panels.
        return st.genePanels().stream().anyMatch(p -> p.equalsIgnoreCase(panelName));
    }

    public String[] getWorkflowStages() {
        return st.workflowStages().toArray(new String[0]);
    }

    /** The labels of the relationships (e.g. Father, Mother) that samples of this type link by. */
    public String[] getLinkedRelationships() {
        return st.linkedRelationships().toArray(new String[0]);
    }

    public double getQcThreshold(String key) {
        return st.qcThreshold(key);
    }

    /** The region lists that the server keeps for the sample type's organism and build. */
    public RegionList[] getRegions() {
        return RegionList.listRegionLists(st.organism(), st.build());
    }

    public List<TemplateReportModel> getTemplateReportModels() {
        List<TemplateReportModel> models = new ArrayList<>();
        for (ReportTemplateFromDB template : st.reportTemplates()) {
            models.add(new TemplateReportModel(template.id(), template.displayName(),
                    JavaConversions.seqAsJavaList(template.tags())));
        }
        return models;
    }

    /** The Word templates as the admin edited them; stored with the sample type on save. */
    public void setReportTemplates(List<ReportTemplate> templates) {
        // Copied, so later changes to the caller's list do not reach the model.
        reportTemplates = new ArrayList<>(templates);
        markDirtyAndNotifyChanged();
    }

    /** The PDF reports' options as the admin chose them, by report name; stored with the sample type on save. */
    public void setPdfReports(Map<String, String> reports) {
        // Copied into a LinkedHashMap, which keeps the caller's order of reports.
        pdfReports = new LinkedHashMap<>(reports);
        markDirtyAndNotifyChanged();
    }

    public CNEventClassificationModel[] getEventClassifications() {
        // Returns a fresh array; replacing its elements does not change the model, so use the
        // setters instead.
        return eventClassifications.toArray(new CNEventClassificationModel[0]);
    }

    public void setEventClassifications(CNEventClassificationModel[] classifications) {
        eventClassifications.clear();
        // The classifications are copied into the model's own list, which the constructor built as
        // a copy of the SampleType's.
        eventClassifications.addAll(Arrays.asList(classifications));
        markDirtyAndNotifyChanged();
    }

    public void addEventClassification(String name, Color color, String type) {
        eventClassifications.add(new CNEventClassificationModel(name, color, type));
        markDirtyAndNotifyChanged();
    }

    public void setEventClassification(int index, String name, Color color, String type) {
        // The index must lie within the list; otherwise set throws IndexOutOfBoundsException
        // before anything is marked dirty.
        eventClassifications.set(index, new CNEventClassificationModel(name, color, type));
        markDirtyAndNotifyChanged();
    }

    public void removeEventClassification(int index) {
        // The same bounds rule applies. Removing shifts later entries down: removing index 1 of
        // three moves the former index 2 to index 1.
        eventClassifications.remove(index);
        markDirtyAndNotifyChanged();
    }

    public List<DtScript> getDtScripts() {
        // Returns a copy of the list, so callers cannot add or remove trees behind the model's
        // back. The DtScript objects themselves are shared and editable.
        return new ArrayList<>(dtScripts);
    }

    /** The decision tree of that name; null when there is none. */
    public DtScript getDtScript(String scriptName) {
        for (DtScript script : dtScripts) {
            // When two trees share a name, the first one wins.
            if (script.getScriptName().equals(scriptName)) {
                return script;
            }
        }
        return null;
    }

    /** A new, empty decision tree of this sample type, added after the others. */
    public DtScript createDtScript(String scriptName) {
        DtScript script = new DtScript(this, scriptName, "");
        dtScripts.add(script);
        markDirtyAndNotifyChanged();
        return script;
    }

    /** Replaces the decision trees; a selected tree that is no longer among them is unselected. */
    public void setRules(List<DtScript> scripts) {
        dtScripts.clear();
        dtScripts.addAll(scripts);
        // DtScript does not override equals, so contains checks identity. Only the very same
        // object keeps the selection.
        if (!dtScripts.contains(selectedDtScript)) {
            selectedDtScript = null;
        }
        markDirtyAndNotifyChanged();
    }

    /** The decision tree used for automated pre-classification; null for none. */
    public DtScript getSelectedDtScript() {
        return selectedDtScript;
    }

    public void setSelectedRule(DtScript script) {
        // Compared by reference; selecting the current tree again neither dirties the model nor
        // notifies.
        if (selectedDtScript != script) {
            selectedDtScript = script;
            markDirtyAndNotifyChanged();
        }
    }

    public boolean getShouldClassifyOnEdit() {
        return shouldClassifyOnEdit;
    }

    public void setShouldClassifyOnEdit(boolean shouldClassifyOnEdit) {
        if (this.shouldClassifyOnEdit != shouldClassifyOnEdit) {
            this.shouldClassifyOnEdit = shouldClassifyOnEdit;
            markDirtyAndNotifyChanged();
        }
    }

    /**
     * The sample type's own review preferences (the "per sample type" scope), serialized; the
     * categories it has not stored hold the defaults of a new review of the type.
     */
    public Map<PrefSerializeCategory, String> getSerializedPreferences() {
        // Starts from a temporary tree built with no stored values and serializes all of its
        // categories as defaults. It then overlays the stored categories, so stored values win.
        Map<PrefSerializeCategory, String> result = PrefTree.deserializeTemp(Collections.emptyMap(), this).serializeAll();
        result.putAll(serializedPreferences);
        return result;
    }

    public void setSerializedPreferences(Map<PrefSerializeCategory, String> preferences) {
        // Merges: categories not in the argument keep their stored values.
        serializedPreferences.putAll(preferences);
        markDirtyAndNotifyChanged();
    }

    /** The sample type's preferences as the admin edits them; changes are written back here. */
    public AdminPrefTree getAdminPrefTree() {
        // Built lazily and kept, so every caller edits the same tree.
        if (prefs == null) {
            prefs = new AdminPrefTree(this);
        }
        return prefs;
    }

    /** Stores the sample type on the server when anything changed since it was loaded or saved. */
    public synchronized void save() {
        if (!dirty) {
            return;
        }
        // All edited state is copied back into the SampleType before st.save() stores it.
        st.setEventClassifications(eventClassifications);
        List<SampleType.DecisionTree> trees = new ArrayList<>();
        for (DtScript script : dtScripts) {
            trees.add(new SampleType.DecisionTree(script.getScriptName(), script.getSourceCode()));
        }
        st.setDecisionTrees(trees);
        // The selection is stored by name; on the next load the constructor matches it back to a
        // tree of that name.
        st.setSelectedDecisionTree(selectedDtScript == null ? null : selectedDtScript.getScriptName());
        st.setClassifyOnEdit(shouldClassifyOnEdit);
        st.setPreferences(PrefSerializeCategory.serializeKeys(serializedPreferences));
        if (reportTemplates != null) {
            // setReportTemplates declares IOException, which is rethrown unchecked. Because this
            // happens before the dirty flag is cleared, a later save tries again.
            try {
                st.setReportTemplates(reportTemplates);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            // Cleared after storing, so later saves skip the templates unless they are edited
            // again. pdfReports is not cleared and is written on every later save.
            reportTemplates = null;
        }
        if (pdfReports != null) {
            st.setPdfReports(pdfReports);
        }
        st.save();
        // Only reached when st.save() returns normally; an exception leaves the model dirty.
        dirty = false;
    }

    public void markDirtyAndNotifyChanged() {
        dirty = true;
        // Iterates over a copy, so a listener may add or remove listeners while being called.
        // Listeners are notified even when the new value equals the old one.
        for (Listener listener : new ArrayList<>(listeners.keySet())) {
            listener.sampleTypeChanged();
        }
    }

    public void addWeakListener(Listener listener) {
        listeners.put(listener, Boolean.TRUE);
    }

    public void removeWeakListener(Listener listener) {
        listeners.remove(listener);
    }

    public interface Listener {
        void sampleTypeChanged();
    }

    /**
     * A decision tree of the sample type: a named classification script. Applying it asks every
     * open sample that runs it to classify again.
     */
    public static class DtScript {
        private final SampleTypeModel owner;
        private String scriptName;
        private String sourceCode;
        /**
         * Held weakly, like the model's listeners; apply() calls each one that is still reachable.
         */
        private final Map<ApplyListener, Boolean> applyListeners = new WeakHashMap<>();

        private DtScript(SampleTypeModel owner, String scriptName, String sourceCode) {
            this.owner = owner;
            this.scriptName = scriptName;
            this.sourceCode = sourceCode;
        }

        public String getScriptName() {
            return scriptName;
        }

        public void setScriptName(String scriptName) {
            if (!Objects.equals(this.scriptName, scriptName)) {
                this.scriptName = scriptName;
                // Sets the flag directly. A rename dirties the model but tells no listener, so a
                // view waiting for sampleTypeChanged does not learn of it.
                owner.dirty = true;
            }
        }

        public String getSourceCode() {
            return sourceCode;
        }

        public void setSourceCode(String sourceCode) {
            if (!Objects.equals(this.sourceCode, sourceCode)) {
                this.sourceCode = sourceCode;
                owner.dirty = true;
            }
        }

        public void apply() {
            // Iterates over a copy of the keys, as markDirtyAndNotifyChanged does; the model's
            // dirty flag is untouched.
            for (ApplyListener listener : new ArrayList<>(applyListeners.keySet())) {
                listener.apply();
            }
        }

        public void addWeakApplyListener(ApplyListener listener) {
            applyListeners.put(listener, Boolean.TRUE);
        }

        /** An open sample that runs the script; getName() names it. */
        public interface ApplyListener {
            void apply();

            String getName();
        }
    }
}
