package bd.nexus.view.cn.preftree;

import bd.dbentities.DomainConstants$;
import bd.dbentities.SampleTestType;
import bd.dbentities.SeqVarConstants;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.domainentities.newregions.RegionList;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.nexus.NamedProperty;
import bd.nexus.NexusMainFrame;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.customdata.CustomVcfTypeField;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.ProbeTrackVisualization;
import bd.nexus.view.cn.drilldown.ProbesScatterPanel;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.SimilarCasesOptions;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.preftree.circos.CircosRootPrefs;
import bd.nexus.view.preferences.ClassificationPrefValue;
import bd.nexus.view.preferences.DoubleFilterValue;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.GenePanelPrefValue;
import bd.nexus.view.preferences.LongFilterValue;
import bd.nexus.view.preferences.PrefChangeCategory;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.PrefStorageIdentifier;
import bd.nexus.view.preferences.PrefStorageScope;
import bd.nexus.view.preferences.PropertyListPreferenceValue;
import bd.nexus.view.preferences.SimilarCasesQueryPref;
import bd.nexus.view.preferences.migration.PreferenceMigrator;
import bd.nexus.view.preferences.track.KbRegionTrackPreference;
import bd.nexus.view.preferences.track.LinkedSampleTrackPreference;
import bd.nexus.view.preferences.track.RegionTrackPreference;
import bd.nexus.view.preferences.track.TrackPreference;
import bd.nexus.view.preferences.track.TrackPreferenceDefaults;
import bd.nexus.view.preferences.track.TrackPreferenceValue;
import bd.nexus.view.track.PlotTrackState;
import bd.nexus.view.track.TrackState;
import bd.uiutil.BdProgresslessWorker;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SortOrder;

import legacy.bd.nexus.CNBehaviors;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;
import legacy.bd.util.CompletionException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import scala.collection.JavaConversions;
import scala.collection.Seq;

/**
 * All of the preference values that are editable within the review screen.
 * <p>
 * Persistence is grouped by PrefSerializeCategory, and the dirty state is tracked per category.
 * <p>
 * Changes are also grouped into PrefChangeCategory, which is used to notify UI listeners of specific
 * preference changes. As an example, the Circos view watches the Circos preference category for changes.
 * <p>
 * A temporary pref tree, backed by a sample type rather than a sample, can be created with deserializeTemp.
 */
public class PrefTree implements TablePreferencesTarget {

    /**
     * Whether the current user is an admin.
     */
    public final boolean isAdmin = NexusMainFrame.isAdmin();

    /**
     * Change categories pending notification.
     */
    private final EnumSet<PrefChangeCategory> prefChanged = EnumSet.noneOf(PrefChangeCategory.class);
    /**
     * Registered preference listeners with their category masks.
     */
    private final Map<PreferencesListener, EnumSet<PrefChangeCategory>> prefChangeListeners;

    /**
     * Current save state for preferences list.
     */
    private final EnumSet<PrefSerializeCategory> isDirty = EnumSet.noneOf(PrefSerializeCategory.class);
    /**
     * Categories whose dirty state has changed.  Cleared on firing.
     */
    private final EnumSet<PrefSerializeCategory> dirtyChanged = EnumSet.noneOf(PrefSerializeCategory.class);
    /**
     * Registered dirty listeners with their category masks.
     */
    private final Map<DirtyListener, EnumSet<PrefSerializeCategory>> dirtyChangeListeners;

    /**
     * The structure of preferences has changed (allows notifications of this specific type).
     */
    private boolean structureChanged;
    /**
     * The structure listeners (i.e. add/remove updates)
     */
    private final List<StructureListener> structureChangeListeners;

    /**
     * Storage and retrieval identifier used to compute getEffectiveMap.
     */
    private PrefStorageIdentifier currentIdentifier;
    /**
     * Maps each change category to the serialize category it makes dirty.
     */
    private static final EnumMap<PrefChangeCategory, PrefSerializeCategory> changeImpliesDirty =
            new EnumMap<PrefChangeCategory, PrefSerializeCategory>(PrefChangeCategory.class) {{
                // Each change category maps to exactly one serialize category. markPrefChanged
                // reads this map forward to find what to mark dirty, and impliedChangeCategories
                // reads it backward. The previous-cases change category is paired with
                // SIMILAR_PREVIOUS_CASES_QUERY, so the names need not match when a new category is
                // added.
                put(PrefChangeCategory.CIRCOS, PrefSerializeCategory.CIRCOS);
                put(PrefChangeCategory.COLUMNS, PrefSerializeCategory.COLUMNS);
                put(PrefChangeCategory.WINDOW_STATE, PrefSerializeCategory.WINDOW_STATE);
                put(PrefChangeCategory.FILTERS, PrefSerializeCategory.FILTERS);
                put(PrefChangeCategory.PREVIOUS_CASES_QUERY, PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY);
                put(PrefChangeCategory.TRACKS, PrefSerializeCategory.TRACKS);
                put(PrefChangeCategory.PROFILES, PrefSerializeCategory.PROFILES);
            }};

    /**
     * The table/tabs window of the application.
     */
    private WindowState windowState;

    /**
     * Global bottom track preferences
     */
    private boolean genomeViewRainbowColoring;

    /**
     * Part of the TRACKS category: it is written by name into the tracks JSON and read back in
     * deserializeTracksTree. Its setter only marks TRACKS changed when the value really differs.
     */
    private ProbeTrackVisualization probeTrackVisualization;

    /**
     * Also a TRACKS value, written by name in serializeTracksTree and restored through
     * CalledChromosomeElement.valueOfSavedPreference.
     */
    private CalledChromosomeElement.CalledEventSize calledEventSize;

    /**
     * Linked sample display attribute.
     */
    private String displayAttribute;

    /**
     * Circos view preference definitions.
     */
    private final CircosRootPrefs circosRootPrefs;
    /**
     * The preference definitions per column.  Used for populating the column preference dialog.
     */
    private final List<ColumnPreferenceValue> columnPreferences;
    /**
     * Columns for the sample type predefined regions
     */
    private List<RegionColumnPreference> columnRegionPrefs;
    /**
     * One column per custom VCF field
     */
    private final List<ColumnPreferenceValue> columnCustomVcfPrefs;
    /**
     * All the rule/keys of the current DT.  Columns for the rule and for the explanation.
     */
    private final List<ColumnPreferenceValue> columnRulePrefs;
    /**
     * All the columns that are dependent on the data type.  Membership is dependent on the SampleTypeModel.
     */
    private final List<ColumnPreferenceValue> columnDataTypeSpecificPrefs;
    /**
     * Columns dependent on the test type
     */
    private final List<ColumnPreferenceValue> columnTestTypeSpecificPrefs;
    /**
     * The storage for the column order.
     */
    private final List<ColumnPreference> columnLayout;
    /**
     * The builtin column definitions.
     */
    private BuiltinColumnPrefs builtinColumns;

    /**
     * All builtin tracks that are not region driven.
     */
    private final List<TrackPreferenceValue> trackPreferences;
    /**
     * All the track preferences that are dependent on the data type.
     * See {@link #trackPreferences}
     */
    private final List<TrackPreferenceValue> trackDataTypeSpecificPrefs;
    /**
     * The displayed tracks, in order.  This is the track layout.
     */
    private final List<TrackPreference> trackLayout;
    /**
     * Predefined region tracks.
     */
    private List<TrackPreferenceValue> trackRegionPrefs;
    /**
     * Replaced as a whole by updateKbTrackPrefs with one preference for each approval status and
     * event kind pair. With the two statuses and three kinds defined below, that gives six tracks.
     */
    private List<TrackPreferenceValue> kbRegionTrackPrefs;
    /**
     * The PROFILES category. The list object is final and is changed in place by
     * setSelectedGlobalSimilarityProfiles, so any reader that keeps a reference sees later
     * changes; the getter hands out a copy instead.
     */
    private final List<String> selectedGlobalSimilarityProfiles;
    /**
     * Keyed by relationship label in the order of linkedRelationships. Each value holds one track
     * preference per entry of LINKED_SAMPLE_TRACK_TYPES. The map is swapped for a new one whenever
     * the relationships change, so a reference held from getLinkedSampleTrackPreferences can go
     * stale.
     */
    private LinkedHashMap<String, List<LinkedSampleTrackPreference>> trackLinkedSamplePrefs;
    /**
     * The order of regions that correspond to rows in trackRegionPrefs
     */
    private RegionList[] regions;
    /**
     * Starts as an empty list rather than null so that updateRules can call equals on it the first
     * time it runs.
     */
    private List<SampleTypeModel.DtScript> dtScripts;
    /**
     * The field list last applied to the custom VCF columns. It is compared with Objects.equals,
     * so its initial null value is handled, and any first non-null list causes a rebuild.
     */
    private List<CustomVcfTypeField> customVcfCols;
    /**
     * Starts as null. Arrays.equals of null and a non-null array is false, so the first call to
     * updateLinkedRelationships always builds the linked track map.
     */
    private String[] linkedRelationships;

    /**
     * The no-argument constructor runs first so that the builtin tracks and columns exist before
     * initForSample loads the sample metadata and saved values. The final markAllClean means that
     * loading never shows as an unsaved edit. If the sample's type is not loaded, initForSample
     * does nothing, and the tree keeps only its builtins, with no storage matrix and no current
     * identifier.
     */
    public PrefTree(SampleInfo sampleInfo, PrefTreeStorageMatrix samplePrefs, RegionList[] stRegions, List<CustomVcfTypeField> customVcfCols) {
        this();
        initForSample(sampleInfo, samplePrefs, stRegions, customVcfCols);
        markAllClean();
    }

    /**
     * Creates every container before init() runs, because init fills trackPreferences,
     * trackLayout, columnPreferences and columnLayout and sets sort priorities on the columns.
     * targetSampleType, sampleInfo, samplePrefMatrix and the filter list remain null until
     * updateMetadataFromSampleType or initForSample assigns them. Code that reads them
     * (getDataType, the filter getters, doSave) must wait until then.
     */
    protected PrefTree() {
        prefChangeListeners = new HashMap<>();
        dirtyChangeListeners = new HashMap<>();
        structureChangeListeners = new ArrayList<>();

        structureChanged = false;
        windowState = WindowState.DEFAULT_EMPTY_STATE;

        genomeViewRainbowColoring = true;
        probeTrackVisualization = ProbeTrackVisualization.getDefaultValue();
        calledEventSize = CalledChromosomeElement.DEFAULT_EVENT_SIZE;

        /* default field name for dataset attribute */
        displayAttribute = DomainConstants$.MODULE$.SAMPLE_DISPLAY_NAME();

        // The Circos preferences get this tree so they can report changes back through it. They
        // are built before init, so they exist even for temporary trees.
        circosRootPrefs = new CircosRootPrefs(this);

        columnPreferences = new ArrayList<>();
        columnRegionPrefs = new ArrayList<>();
        columnCustomVcfPrefs = new ArrayList<>();
        columnRulePrefs = new ArrayList<>();
        columnDataTypeSpecificPrefs = new ArrayList<>();
        columnTestTypeSpecificPrefs = new ArrayList<>();
        columnLayout = new ArrayList<>();

        trackPreferences = new ArrayList<>();
        trackLayout = new ArrayList<>();
        trackRegionPrefs = new ArrayList<>();
        kbRegionTrackPrefs = new ArrayList<>();
        trackLinkedSamplePrefs = new LinkedHashMap<>();
        trackDataTypeSpecificPrefs = new ArrayList<>();
        // A null start means that the first updateRegionsNow call, which compares by reference,
        // always builds the region tracks and columns.
        regions = null;

        dtScripts = Collections.emptyList();

        selectedGlobalSimilarityProfiles = new ArrayList<>();
        // Must stay last: init() fills the lists created above and needs them to be non-null.
        init();
    }

    /**
     * Serializes only the requested categories. For the per-sample-type scope it writes the JSON
     * into the target sample type and saves it there. For every other scope it first merges the
     * JSON into the storage matrix, then stores the merged map remotely on a background worker.
     * Dirty flags are cleared only when the target is the identifier being shown, compared by
     * reference. For example, saving FILTERS to the current identifier clears the FILTERS flag,
     * but saving to another custom set leaves the displayed edits dirty. Listeners learn of the
     * clean state only at the next notifyDirtyChanged.
     */
    public void doSave(PrefStorageIdentifier identifier, Set<PrefSerializeCategory> categories, boolean sampleInEdit) {
        Map<PrefSerializeCategory, String> serialized = serialize(categories);

        if (identifier.getScope() != PrefStorageScope.PER_SAMPLE_TYPE) {
            // The merged map replaces the freshly serialized one, so both the remote store and the
            // key set later passed to markClean come from the matrix's merge result.
            serialized = samplePrefMatrix.mergeNewSettings(serialized, identifier);
            storeMapToIdentifier(identifier, serialized, sampleInEdit);
        } else {
            targetSampleType.setSerializedPreferences(serialized);
            targetSampleType.save();
        }

        // if we are saving to the same storage we are currently displaying, then clean the settings.
        if (identifier == currentIdentifier) {
            markClean(serialized.keySet());
        }
    }

    /**
     * Convenience overload that saves to whatever scope is being displayed.
     */
    void doSave(Set<PrefSerializeCategory> categories, boolean sampleInEdit) {
        doSave(currentIdentifier, categories, sampleInEdit);
    }

    /**
     * Throws away in-memory edits for the given categories by reading back the effective stored
     * JSON of the current identifier and applying it. deserialize marks each applied category
     * clean. A category missing from the effective map keeps its edited value and its dirty flag.
     */
    void doCancel(Set<PrefSerializeCategory> categories) {
        Map<PrefSerializeCategory, String> serialized = samplePrefMatrix.getEffectiveMap(currentIdentifier, categories);
        deserialize(serialized, categories);
    }

    /**
     * Removes the special the settings from samplePrefMatrix for the passed categories.
     * Finally, resets the settings to that of the parent.
     *
     * @param categories - categories to change in selected currentIdentifier
     */
    void doReset(Set<PrefSerializeCategory> categories) {

        // reset special settings from effective map
        if (currentIdentifier != PrefStorageScope.getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE_TYPE)) {
            // The builtin sample-type scope is compared by reference and skipped, so a reset there
            // does nothing at all.
            samplePrefMatrix.resetSpecialSettings(currentIdentifier, categories);

            // After the special settings are removed, the whole map held for this identifier is
            // stored, not just the reset categories. This keeps the remote copy equal to the
            // matrix snapshot.
            Map<PrefSerializeCategory, String> serialized = samplePrefMatrix.getSerializeMapFor(currentIdentifier);

            // store this matrix settings (snapshot of current matrix) to server
            storeMapToIdentifier(currentIdentifier, serialized, isAdmin);

            // deserialize the resulting effective settings.
            Map<PrefSerializeCategory, String> effective = samplePrefMatrix.getEffectiveMap(currentIdentifier);
            // Applies what the identifier now inherits, limited to the reset categories, so the
            // other categories keep their current, possibly unsaved, values.
            deserialize(effective, categories);
        }
    }

    /**
     * Identifier must be a custom review field, the default cannot be duplicated.
     *
     * @param identifier - user defined settings scope.
     */
    public void doDelete(PrefStorageIdentifier identifier) {
        // Removes the set from the local matrix at once; the remote deletion by name runs later on
        // a background worker.
        samplePrefMatrix.remove(identifier);

        deleteCustomUserPrefs(identifier.getName());
    }


    /**
     * Sends a serialized map to the remote store for the identifier's scope. The sample-type scope
     * is not handled here and would reach the throwing default; doSave sends that scope to the
     * sample type instead, and doReset skips it.
     */
    private void storeMapToIdentifier(PrefStorageIdentifier storageIdentifier, Map<PrefSerializeCategory, String>
            map, boolean allowPerSample) {

        switch (storageIdentifier.getScope()) {
            case PER_SAMPLE_TYPE_PER_USER: {
                // Per-user, per-sample-type settings are keyed by the label of the sample type
                // currently targeted, not by the identifier's name.
                storeUserPrefs(targetSampleType.getLabel(), map);
                break;
            }
            case USER_DEFINED: {
                storeCustomUserPrefs(storageIdentifier.getName(), map);
                break;
            }
            case PER_SAMPLE: { // or all users
                // doReset passes isAdmin here, so for non-admins a per-sample store is reported on
                // standard error and not written.
                if (allowPerSample) {
                    storeSamplePrefs(sampleInfo.getSample(), map);
                } else {
                    System.err.println("Reset button of UI should be disabled in this case");
                }
                break;
            }
            default:
                throw new IllegalStateException("Unsupported storage for " + storageIdentifier.getScope());
        }
    }

    /**
     * Rebuilds one column per custom VCF field only when the field list differs from the last one
     * applied. New column objects are created each time, so width, visibility and sort of the
     * earlier custom columns are not carried over. Only the structure flag is set; listeners are
     * told later by notifyStructureChanged.
     */
    public void updateCustomColsNow(List<CustomVcfTypeField> value) {
        if (!Objects.equals(this.customVcfCols, value)) {
            this.customVcfCols = value;
            columnCustomVcfPrefs.clear();
            for (CustomVcfTypeField f : value) {
                columnCustomVcfPrefs.add(new CustomVcfAnnoColumnPreference(f.getFieldName(), f.getFieldID(), this));
            }
            markStructureChanged();
        }
    }

    /**
     * Each decision-tree script gives two columns, the rule and its explanation, added in that
     * order. For example, three scripts give six columns. Column objects come from the
     * ruleColumnPrefs cache, so a script that stays in the list keeps its existing column and its
     * display settings across rebuilds.
     */
    protected void updateRules(SampleTypeModel st) {
        List<SampleTypeModel.DtScript> newDtScripts = st.getDtScripts();
        if (!dtScripts.equals(newDtScripts)) {
            dtScripts = newDtScripts;
            columnRulePrefs.clear();
            for (SampleTypeModel.DtScript dtScript : newDtScripts) {
                RuleColumnPreference x = getRuleColumnPreference(dtScript);
                columnRulePrefs.add(x);
                columnRulePrefs.add(x.getExplanation());
            }
            markStructureChanged();
        }
    }

    /**
     * Kept so that the listener can be removed from the previous sample type when another one is
     * targeted.
     */
    private SampleTypeModel.Listener sampleTypeModelListener = null;
    /**
     * The similar-cases query values below are all recreated by updateMetadataFromSampleType and
     * serialized together under SIMILAR_PREVIOUS_CASES_QUERY. Saved values must be applied after
     * that call, as initForSample and deserializeTemp do.
     */
    private DoubleFilterValue similarityScorePrefFilterValue;
    private LongFilterValue resultLimitCountPrefValue;
    private EventFilterPreferenceValue<SimilarCasesOptions.SortKey> sortKeyPrefValue;
    private EventFilterPreferenceValue<SimilarCasesOptions.DupSampleQueryMode> dupSampleQueryModePrefValue;
    private EventFilterPreferenceValue<SimilarCasesOptions.CNQueryMode> cnQueryModePrefValue;
    private EventFilterPreferenceValue<SimilarCasesOptions.SeqvarQueryMode> seqvarQueryModePrefValue;
    private EventFilterPreferenceValue<SimilarCasesOptions.KbQueryMode> kbQueryModePrefValue;
    private LongFilterValue svDelDupPaddingPrefValue;
    private LongFilterValue svInsIvdPaddingPrefValue;
    private LongFilterValue svGdPaddingPrefValue;
    private DoubleFilterValue delDupSvlenMinRatioPrefValue;
    private DoubleFilterValue insIvdSvlenMinRatioPrefValue;
    private DoubleFilterValue svDelDupOverlapPercentPrefValue;
    private EventFilterPreferenceValue<SimilarCasesOptions.SvRegionQueryMode> svRegionQueryModePrefValue;
    private EventFilterPreferenceValue<Void> svMatchDirectionPrefValue;
    private EventFilterPreferenceValue<SimilarCasesOptions.SortKey> svSortKeyPrefValue;
    /**
     * Null for temporary trees made by deserializeTemp. The hasLoaded checks then fall back to the
     * sample type's flags.
     */
    private SampleInfo sampleInfo;
    /**
     * Set only by initForSample, so the save, cancel, reset, delete, scope and warning methods
     * need a tree built for a sample.
     */
    private PrefTreeStorageMatrix samplePrefMatrix;

    /**
     * Update via saved metadata.
     *
     * @param st
     */
    public void updateMetadataFromSampleType(SampleTypeModel st) {
        //remove the listener of the previous sample type
        if (targetSampleType != null && sampleTypeModelListener != null) {
            // Without this removal the previous sample type would keep calling into this tree and
            // rebuild its columns and tracks from the old model.
            targetSampleType.removeWeakListener(sampleTypeModelListener);
        }

        // Must be assigned before the filters are rebuilt, because the hasLoaded checks that
        // updateFilterPreferences uses read targetSampleType whenever sampleInfo is null.
        this.targetSampleType = st;

        // Every call makes new query preference objects from the factories, so values loaded
        // earlier are replaced by what the factories produce.
        similarityScorePrefFilterValue = SimilarCasesQueryPref.similarityScoreFilter(this);
        resultLimitCountPrefValue = SimilarCasesQueryPref.resultLimitCountPref(this);
        sortKeyPrefValue = SimilarCasesQueryPref.sortKeyPref(this);
        dupSampleQueryModePrefValue = SimilarCasesQueryPref.dupSampleQueryModePref(this);
        cnQueryModePrefValue = SimilarCasesQueryPref.cnQueryModePref(this);
        seqvarQueryModePrefValue = SimilarCasesQueryPref.seqvarQueryModePref(this);
        kbQueryModePrefValue = SimilarCasesQueryPref.kbQueryModePref(this);
        svDelDupPaddingPrefValue = SimilarCasesQueryPref.svDelDupPaddingPref(this);
        svInsIvdPaddingPrefValue = SimilarCasesQueryPref.svInsIvdPaddingPref(this);
        svGdPaddingPrefValue = SimilarCasesQueryPref.svGdPaddingPref(this);
        delDupSvlenMinRatioPrefValue = SimilarCasesQueryPref.delDupSvlenMinRatioPref(this);
        insIvdSvlenMinRatioPrefValue = SimilarCasesQueryPref.insIvdSvlenMinRatioPref(this);
        svDelDupOverlapPercentPrefValue = SimilarCasesQueryPref.svDelDupOverlapPercentPref(this);
        svRegionQueryModePrefValue = SimilarCasesQueryPref.svRegionQueryModePref(this);
        svMatchDirectionPrefValue = SimilarCasesQueryPref.svMatchDirectionsPref(this);
        svSortKeyPrefValue = SimilarCasesQueryPref.svSortKeyPref(this);
        // The filter list is rebuilt from scratch. Only classificationPref and panelFilter are
        // shared field objects that carry over; they are pointed at the new sample type right
        // after.
        updateFilterPreferences(st);
        classificationPref.setSampleType(st);
        panelFilter.setSampleType(st);
        // Uses builtinColumns, so it depends on init() having run in the constructor.
        updateColumnPreferences(st);

        updateTrackPreferences(st);

        // Rule columns are built only for admins; for other users columnRulePrefs stays empty and
        // no rule columns are offered.
        if (isAdmin) {
            updateRules(st);
        }

        updateLinkedRelationships(st.getLinkedRelationships());


        // Later edits to the sample type rebuild rules, linked relationships, columns and tracks
        // and then notify structure listeners right away. The first pass above only sets the
        // structure flag. The filter list and the query values are not rebuilt on these edits.
        sampleTypeModelListener = new SampleTypeModel.Listener() {
            @Override
            public void sampleTypeChanged() {
                if (isAdmin) {
                    updateRules(st);
                }

                updateLinkedRelationships(st.getLinkedRelationships());
                updateColumnPreferences(st);
                updateTrackPreferences(st);
                notifyStructureChanged();
            }
        };

        // The field keeps a strong reference to this listener for as long as the tree holds it,
        // and the next updateMetadataFromSampleType call removes it again.
        st.addWeakListener(sampleTypeModelListener);
    }

    /**
     * Turns the category keys into their string keys, then stores the map on a background worker.
     * The call returns at once and gives the caller no result or failure.
     */
    private void storeUserPrefs(final String sampleOrSampleType,
                                final Map<PrefSerializeCategory, String> serializedByCategory) {
        final Map<String, String> serializedMap = PrefSerializeCategory.serializeKeys(serializedByCategory);

        new BdProgresslessWorker<Void>() {
            @Override
            protected Void build() {
                NexusUser.user().storeReviewPreferences(sampleOrSampleType, JavaConversions.asScalaMap(serializedMap));
                return null;
            }
        }.start();
    }

    /**
     * Same pattern as storeUserPrefs, but keyed by the custom set's name through the user-defined
     * review preference store.
     */
    private void storeCustomUserPrefs(final String name,
                                      final Map<PrefSerializeCategory, String> serializedByCategory) {
        final Map<String, String> serializedMap = PrefSerializeCategory.serializeKeys(serializedByCategory);

        new BdProgresslessWorker<Void>() {
            @Override
            protected Void build() {
                NexusUser.user().storeUserReviewPreferences(name, JavaConversions.asScalaMap(serializedMap));
                return null;
            }
        }.start();
    }

    /**
     * Asynchronous delete by name; doDelete has already dropped the entry from the local matrix.
     */
    private void deleteCustomUserPrefs(final String name) {
        new BdProgresslessWorker<Void>() {
            @Override
            protected Void build() {
                NexusUser.user().deleteUserReviewPreferences(name);
                return null;
            }
        }.start();
    }

    /**
     * If the sample is already staged, the map is stored directly and the sample is left staged.
     * Otherwise the sample is staged under the current user and host, stored to, and unstaged in
     * the finally block even when the store fails. A CompletionException is rethrown with a
     * message that names the per-sample (all users) preferences.
     */
    private void storeSamplePrefs(final Sample sample,
                                  final Map<PrefSerializeCategory, String> serializedByCategory) {
        final Map<String, String> serializedMap = PrefSerializeCategory.serializeKeys(serializedByCategory);

        new BdProgresslessWorker<Void>() {
            @Override
            protected Void build() {
                if (sample.isStaged()) {
                    sample.dnaData().storeReviewPreferences(JavaConversions.asScalaMap(serializedMap));
                } else {
                    try {
                        sample.stage(NexusUser.user().name(), NexusUser.host());
                        sample.dnaData().storeReviewPreferences(JavaConversions.asScalaMap(serializedMap));
                    } catch (CompletionException ce) {
                        throw new CompletionException("Failed to modify (All users) preferences of sample:\n" +
                                ce.getMessage());
                    } finally {
                        if (sample.isStaged()) {
                            sample.unStage(false);
                        }
                    }
                }

                return null;
            }
        }.start();
    }

    /**
     * Stores the user's prefs state for whether they want to be warned on close or not.
     *
     * @param value - warn on close value to save.
     */
    void setPrefsWarningPreference(final boolean value) {

        // The matrix is updated synchronously so that shouldWarnOnClose sees the new value at
        // once, while the remote store finishes later.
        samplePrefMatrix.setWarnSetting(value);

        new BdProgresslessWorker<Void>() {
            @Override
            protected Void build() {
                NexusUser.user().storePrefsChangedWarnPreference(value);
                return null;
            }
        }.start();
    }

    /**
     * Gets whether or not to warn the user on close.
     *
     * @return - false for the sample type scope unless the user is admin, otherwise the
     * loaded preference for warning on close.
     */
    public boolean shouldWarnOnClose() {
        // Non-admins never get the warning while viewing the sample-type scope, because doReset
        // skips that scope and doSave writes that scope through the sample type itself.
        if (currentIdentifier.getScope() == PrefStorageScope.PER_SAMPLE_TYPE && !isAdmin) {
            return false;
        }

        return samplePrefMatrix.getWarnSetting();
    }

    /**
     * Update with predefined regions and custom vcf columns.
     *
     * @param sampleInfo
     */
    private void initForSample(SampleInfo sampleInfo, PrefTreeStorageMatrix samplePrefs0, RegionList[] stRegions, List<CustomVcfTypeField> customVcfCols) {
        // The order matters: linked relationships, custom VCF columns, KB tracks, sample-type
        // metadata and regions must all exist before the saved JSON is applied.
        // deserializeTracksTree and deserializeColumns look preferences up by full name and skip
        // any name that has no object yet.
        this.sampleInfo = sampleInfo;
        Sample sample = sampleInfo.getSample();

        SampleTypeModel st = SampleTypeModel.getLoadedSampleType(sample.sampleType());
        // If the sample type is not loaded, none of this runs, so samplePrefMatrix and
        // currentIdentifier stay null.
        if (st != null) {

            updateLinkedRelationships(st.getLinkedRelationships());
            updateCustomColsNow(customVcfCols);
            this.samplePrefMatrix = samplePrefs0;
            updateKbTrackPrefs();
            updateMetadataFromSampleType(st);
            updateRegionsNow(st.getOrganism(), st.getBuild(), stRegions);

            //requires track display metadata
            PrefStorageIdentifier identifier = samplePrefMatrix.getInitialPrevPrefScopeKey();

            // Identity comparison with the builtin sample-type identifier. That scope reads the
            // sample type's own serialized preferences; every other scope reads the matrix's
            // effective map, which includes inherited values.
            if (identifier != PrefStorageScope.getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE_TYPE)) {
                deserializeAll(samplePrefMatrix.getEffectiveMap(identifier));
            } else {
                deserializeAll(st.getSerializedPreferences());
            }

            this.currentIdentifier = identifier;
            markAllClean();
        }
    }

    /**
     * Switching scope replaces every category with the new scope's values and marks all clean, so
     * unsaved edits in the old scope are dropped without saving. The remote "last view" store must
     * be scheduled before currentIdentifier changes, because it compares against the old value.
     */
    public void setScope(PrefStorageIdentifier identifier) {
        // since selectedView changed, store it for the next time they open the app
        scheduleSavePrevStorageScope(identifier);

        if (identifier == PrefStorageScope.getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE_TYPE)) {
            SampleTypeModel sampleTypeModel = SampleTypeModel.getLoadedSampleType(sampleInfo.getSample().sampleType());
            deserializeAll(sampleTypeModel.getSerializedPreferences());
        } else {
            deserializeAll(samplePrefMatrix.getEffectiveMap(identifier));
        }

        this.currentIdentifier = identifier;
        markAllClean();
    }

    /**
     * Stores the chosen view name for this sample on a background worker. Choosing the identifier
     * already shown, compared by reference, sends nothing.
     */
    private void scheduleSavePrevStorageScope(final PrefStorageIdentifier identifier) {
        // only store the selected view when it differs from the current one.
        if (currentIdentifier != identifier) {
            new BdProgresslessWorker<Void>() {
                @Override
                protected Void build() {
                    NexusUser.user().storeSelectedView(sampleInfo.getSampleName(), identifier.getName());
                    return null;
                }
            }.start();
        }
    }

    public PrefStorageIdentifier getCurrentStorageIdentifier() {
        return this.currentIdentifier;
    }

    public boolean hasPrefsForScope(PrefStorageScope scope) {
        return samplePrefMatrix.hasPrefsForScope(scope);
    }

    /**
     * Gets the custom user defined storage identifiers.
     *
     * @return - the identifiers which exist as custom preference sets.
     */
    public List<PrefStorageIdentifier> getCustomIdentifiers() {
        return samplePrefMatrix.getCustomIdentifiers();
    }

    /**
     * Loops over all custom identifiers of the preferences, compares each to s, ignoring case.
     *
     * @param s - String name to search for.
     * @return - whether a custom identifier with that name exists
     */
    public boolean hasCustomIdentifier(String s) {
        // Scans every custom identifier and does not stop at the first match. The result is the
        // same either way; for example, "Mine" matches an existing "mine".
        boolean prefNameExists = false;

        // loops over ALL identifiers, compares each to s
        for (PrefStorageIdentifier identifier : samplePrefMatrix.getCustomIdentifiers()) {
            if (identifier.getName().equalsIgnoreCase(s)) {
                prefNameExists = true;
            }
        }

        return prefNameExists;
    }

    /**
     * Only the data-type tracks are rebuilt, and only the structure flag is set; structure
     * listeners are called when someone runs notifyStructureChanged.
     */
    private void updateTrackPreferences(SampleTypeModel st) {
        updateDataTypeSpecificTracks(st);
        markStructureChanged();

    }

    private void updateDataTypeSpecificTracks(SampleTypeModel st) {
        // Existing OGM tracks are kept by full name, so a reload of the same sample type keeps
        // their open state and height. Collectors.toMap throws IllegalStateException if two of
        // these preferences share a full name.
        Map<String, TrackPreferenceValue> existing = trackDataTypeSpecificPrefs.stream().collect(Collectors.toMap(TrackPreferenceValue::getFullName, p -> p));
        trackDataTypeSpecificPrefs.clear();

        // Sample types that are not OGM end with an empty data-type track list, which drops any
        // OGM tracks kept earlier.
        if (st.isOgmType()) {
            List<TrackPreferenceValue> toAdd = TrackPreferenceDefaults.getOgmBuiltins(this);
            for (TrackPreferenceValue v : toAdd) {
                trackDataTypeSpecificPrefs.add(existing.getOrDefault(v.getFullName(), v));
            }
        }
        //otherwise do nothing
    }

    private void updateColumnPreferences(SampleTypeModel st) {
        updateDataTypeSpecificColumns(st);
        updateTestTypeSpecificColumns(st);
        markStructureChanged();
    }

    /**
     * The total copy number column is added for OSCHP data only when the processing type has no
     * analysis step. The confidence score column is added for OGM BAM MSR data. A sample type
     * matching both conditions gets both columns in that order.
     */
    private void updateDataTypeSpecificColumns(SampleTypeModel st) {
        columnDataTypeSpecificPrefs.clear();
        ColumnPreferenceValue totalCnPref = builtinColumns.getColumnPref(ColumnIdentifier.TUSCAN_TOTAL_CN);
        if (st.isOSCHP() && !procTypeHasAnalysis()) {
            columnDataTypeSpecificPrefs.add(totalCnPref);
        }
        if (st.isOgmBamMsr()) {
            ColumnPreferenceValue cnConfidenceScorePref = builtinColumns.getColumnPref(ColumnIdentifier.CONFIDENCE_SCORE);
            columnDataTypeSpecificPrefs.add(cnConfidenceScorePref);
        }

        //otherwise do nothing
    }

    /**
     * Get whether the current PrefTree samples reported proc type includes analysis
     *
     * @return if the sample's reported proc type includes analysis
     */
    private boolean procTypeHasAnalysis() {
        // Null-safe at each step. Temporary trees and samples without a processing type count as
        // having no analysis step.
        return sampleInfo != null
                && sampleInfo.getProcessingType() != null
                && sampleInfo.getProcessingType().includesAnalysisStep();
    }

    /**
     * Creates columns for the builtin test type specific columns column.
     *
     * @param st passed in sample type model
     */
    private void updateTestTypeSpecificColumns(SampleTypeModel st) {
        // The ACMG interpretation column is offered only for constitutional tests that have CNV
        // data; in every other case the list is left empty.
        SampleTestType testType = st.getTestType();
        boolean hasCnv = st.getHasCNV();

        columnTestTypeSpecificPrefs.clear();
        ColumnPreferenceValue acmgInterpretationCol = builtinColumns.getColumnPref(ColumnIdentifier.ACMG_INTERPRETATION);
        if (testType == SampleTestType.CONSTITUTIONAL && hasCnv) {
            columnTestTypeSpecificPrefs.add(acmgInterpretationCol);
        }
    }

    /**
     * The track preferences representing linked samples are denormalized for ease of view.
     * When the list of linked relationship tags changes (or a new sample is selected), the track pref list must be updated.
     *
     * @param updatedRelations - new list of relationships
     */
    private void updateLinkedRelationships(String[] updatedRelations) {
        // Labels still present keep their existing track objects and states. New labels get fresh
        // preferences, and labels no longer listed are dropped. The new map follows the order of
        // updatedRelations: old [A, B] and new [B, C] give B (reused) then C (created), and A is
        // discarded.
        if (!Arrays.equals(linkedRelationships, updatedRelations)) {
            linkedRelationships = updatedRelations;

            //merge current list of track prefs with new list. When merging, remove relationships no longer in updatedRelations.
            LinkedHashMap<String, List<LinkedSampleTrackPreference>> updatedLinkedPrefs = new LinkedHashMap<>();

            for (String relationshipLabel : updatedRelations) {

                List<LinkedSampleTrackPreference> existingPrefs = trackLinkedSamplePrefs.get(relationshipLabel);
                if (existingPrefs != null) {
                    updatedLinkedPrefs.put(relationshipLabel, existingPrefs);
                } else {
                    List<LinkedSampleTrackPreference> addPrefs = createLinkedSampleTrackPreferences(relationshipLabel);
                    updatedLinkedPrefs.put(relationshipLabel, addPrefs);
                }
            }
            trackLinkedSamplePrefs = updatedLinkedPrefs;
            markStructureChanged();
        }
    }

    /**
     * Always makes new KB track preferences with default states, so any earlier state of these
     * tracks is lost. The nested loops give the status and kind pairs grouped by status, in array
     * order.
     */
    void updateKbTrackPrefs() {
        kbRegionTrackPrefs = new ArrayList<>();
        for (ApprovalStatus status : KB_REGION_APPROVAL_STATUSES) {
            for (EventKind eventType : KB_REGION_EVENT_TYPES) {
                KbRegionTrackPreference pref = new KbRegionTrackPreference(this, status, eventType);
                TrackPreferenceDefaults.setDefaultTrackState(pref);

                kbRegionTrackPrefs.add(pref);
            }
        }

        markStructureChanged();
    }

    /**
     * One track preference per linked track type, nine in all, each given its default track state
     * before it is added.
     */
    private List<LinkedSampleTrackPreference> createLinkedSampleTrackPreferences(String relationshipLabel) {
        List<LinkedSampleTrackPreference> linkedTrackPrefs = new ArrayList<>();

        for (String trackType : LINKED_SAMPLE_TRACK_TYPES) {
            LinkedSampleTrackPreference pref = new LinkedSampleTrackPreference(this, relationshipLabel, trackType);
            TrackPreferenceDefaults.setDefaultTrackState(pref);
            linkedTrackPrefs.add(pref);
        }

        return linkedTrackPrefs;
    }

    public SampleInfo getSampleInfo() {
        return sampleInfo;
    }

    /**
     * Only stored and reported here; this class does not check it before changing a value.
     */
    protected boolean editable = true;

    /**
     * Sets whether the preferences are editable.
     *
     * @param value
     */
    public void setEditable(boolean value) {
        editable = value;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    /**
     * The mask is copied. Registering the same listener again replaces its mask, unlike the
     * preference listeners, whose masks are merged.
     */
    public void addDirtyListener(DirtyListener l, Set<PrefSerializeCategory> mask) {
        dirtyChangeListeners.put(l, EnumSet.copyOf(mask));
    }

    public void removeDirtyListener(DirtyListener l) {
        dirtyChangeListeners.remove(l);
    }

    /**
     * Returns true if any given category is dirty; an empty set gives false.
     */
    public boolean isAnyDirty(Set<PrefSerializeCategory> categories) {
        boolean isit = false;
        for (PrefSerializeCategory category : categories) {
            isit |= isDirty.contains(category);
        }
        return isit;
    }

    public EnumSet<PrefSerializeCategory> getIsDirty() {
        return EnumSet.copyOf(isDirty);
    }


    /**
     * Marks all categories clean.
     */
    protected void markAllClean() {
        // Only records the transitions in dirtyChanged. Dirty listeners are not called until
        // notifyDirtyChanged runs for those categories.
        markClean(EnumSet.allOf(PrefSerializeCategory.class));
    }

    /**
     * Only categories that were really dirty are queued, so listeners hear about real changes
     * only.
     */
    private void markClean(Set<PrefSerializeCategory> categories) {
        for (PrefSerializeCategory category : categories) {
            boolean changed = isDirty.remove(category);
            if (changed) {
                dirtyChanged.add(category);
            }
        }
    }

    /**
     * A category already dirty is not queued again, so repeated edits before a notify give one
     * transition.
     */
    private void markDirty(PrefSerializeCategory category) {
        boolean changed = isDirty.add(category);
        if (changed) {
            dirtyChanged.add(category);
        }
    }

    /**
     * Fires only for queued dirty transitions within the given categories, and removes them from
     * the queue before calling listeners so that they cannot fire twice. Each listener is called
     * at most once, even if several of its categories changed. It then forwards to
     * notifyPreferencesChanged for the paired change categories. The two methods stop calling each
     * other because each clears its own queue first. For example, after markPrefChanged(FILTERS),
     * firing FILTERS calls the preference listeners, then this method calls the dirty listeners,
     * and the return call finds nothing pending.
     */
    public void notifyDirtyChanged(Set<PrefSerializeCategory> categories) {

        EnumSet<PrefSerializeCategory> relevantChanged = EnumSet.copyOf(this.dirtyChanged);
        relevantChanged.retainAll(categories);

        if (!relevantChanged.isEmpty()) {
            dirtyChanged.removeAll(relevantChanged);

            for (Map.Entry<DirtyListener, EnumSet<PrefSerializeCategory>> entry : dirtyChangeListeners.entrySet()) {
                EnumSet<PrefSerializeCategory> mask = entry.getValue();

                EnumSet<PrefSerializeCategory> intersection = EnumSet.copyOf(relevantChanged);
                intersection.retainAll(mask);

                if (!intersection.isEmpty()) {
                    DirtyListener l = entry.getKey();
                    l.dirtyChanged();
                }
            }

            //fire on affected categories.
            EnumSet<PrefChangeCategory> implied = impliedChangeCategories(categories);
            notifyPreferencesChanged(implied);
        }
    }

    /**
     * Reverse lookup through changeImpliesDirty: a change category is returned when its paired
     * serialize category is among those given.
     */
    private static EnumSet<PrefChangeCategory> impliedChangeCategories(Set<PrefSerializeCategory> dirtyCategories) {
        EnumSet<PrefChangeCategory> implied = EnumSet.noneOf(PrefChangeCategory.class);
        for (Map.Entry<PrefChangeCategory, PrefSerializeCategory> entry : changeImpliesDirty.entrySet()) {
            PrefSerializeCategory serializeCategory = entry.getValue();
            if (dirtyCategories.contains(serializeCategory)) {
                implied.add(entry.getKey());
            }
        }
        return implied;
    }

    private void addPreferencesListenerMask(PreferencesListener listener, PrefChangeCategory category) {
        addPreferencesListenerMask(listener, EnumSet.of(category));
    }

    /**
     * The first registration stores the passed set itself, and later registrations add to it in
     * place. For example, registering for COLUMNS and then TRACKS leaves a mask of {COLUMNS,
     * TRACKS}. Callers pass new sets, so no mask is shared between listeners.
     */
    private void addPreferencesListenerMask(PreferencesListener listener, EnumSet<PrefChangeCategory> categories) {
        EnumSet<PrefChangeCategory> mask = prefChangeListeners.get(listener);
        if (mask == null) {
            prefChangeListeners.put(listener, categories);
        } else {
            mask.addAll(categories);
        }
    }

    public void addCircosPreferencesListener(PreferencesListener listener) {
        addPreferencesListenerMask(listener, PrefChangeCategory.CIRCOS);
    }

    @Override
    public void addTablePreferencesListener(PreferencesListener listener) {
        addPreferencesListenerMask(listener, PrefChangeCategory.COLUMNS);
    }

    public void addWindowPreferencesListener(PreferencesListener listener) {
        addPreferencesListenerMask(listener, PrefChangeCategory.WINDOW_STATE);
    }

    public void addTracksPreferencesListener(PreferencesListener listener) {
        addPreferencesListenerMask(listener, PrefChangeCategory.TRACKS);
    }

    public void addFilterPreferencesListener(PreferencesListener listener) {
        addPreferencesListenerMask(listener, PrefChangeCategory.FILTERS);
    }

    public void addPreviousCasesQueryPreferencesListener(PreferencesListener listener) {
        addPreferencesListenerMask(listener, PrefChangeCategory.PREVIOUS_CASES_QUERY);
    }

    public void addProfilesPreferencesListener(PreferencesListener listener) {
        addPreferencesListenerMask(listener, PrefChangeCategory.PROFILES);
    }

    public void addAllCategoryPreferenceListener(PreferencesListener listener) {
        addPreferencesListenerMask(listener, EnumSet.allOf(PrefChangeCategory.class));
    }

    /**
     * Records the change and the paired dirty category but calls no listener. A later fire method
     * or notifyPreferencesChanged call delivers it.
     */
    public void markPrefChanged(PrefChangeCategory g) {
        prefChanged.add(g);

        PrefSerializeCategory impliedDirty = changeImpliesDirty.get(g);
        markDirty(impliedDirty);
    }

    /**
     * Each fire method below only asks for delivery of its own category. If that category was not
     * marked by markPrefChanged since the last delivery, nothing happens.
     */
    public void firePreviousCasesQueryPreferencesChanged() {
        notifyPreferencesChanged(EnumSet.of(PrefChangeCategory.PREVIOUS_CASES_QUERY));
    }

    public void fireProfilePreferencesChanged() {
        notifyPreferencesChanged(EnumSet.of(PrefChangeCategory.PROFILES));
    }

    public void fireCircosPreferencesChanged() {
        notifyPreferencesChanged(EnumSet.of(PrefChangeCategory.CIRCOS));
    }

    /**
     * Table column changes are delivered to listeners registered for COLUMNS through
     * addTablePreferencesListener or addAllCategoryPreferenceListener.
     */
    @Override
    public void fireTablePreferencesChanged() {
        notifyPreferencesChanged(EnumSet.of(PrefChangeCategory.COLUMNS));
    }

    public void fireTableWindowPreferencesChanged() {
        notifyPreferencesChanged(EnumSet.of(PrefChangeCategory.WINDOW_STATE));
    }

    public void fireTrackPreferencesChanged() {
        notifyPreferencesChanged(EnumSet.of(PrefChangeCategory.TRACKS));
    }

    public void fireFilterPreferencesChanged() {
        notifyPreferencesChanged(EnumSet.of(PrefChangeCategory.FILTERS));
    }

    /**
     * Works like notifyDirtyChanged: pending categories within the request are cleared before any
     * listener runs, and each listener is called once if its mask overlaps them. Afterwards the
     * dirty side is notified for the paired serialize categories of the whole request, not just
     * those that fired.
     */
    public void notifyPreferencesChanged(Set<PrefChangeCategory> categories) {

        EnumSet<PrefChangeCategory> relevantChanged = EnumSet.copyOf(this.prefChanged);
        relevantChanged.retainAll(categories);

        if (!relevantChanged.isEmpty()) {
            prefChanged.removeAll(relevantChanged);

            // A copy: a listener may build views that register listeners of their own.
            for (Map.Entry<PreferencesListener, EnumSet<PrefChangeCategory>> entry : new ArrayList<>(prefChangeListeners.entrySet())) {
                EnumSet<PrefChangeCategory> mask = entry.getValue();

                EnumSet<PrefChangeCategory> intersection = EnumSet.copyOf(relevantChanged);
                intersection.retainAll(mask);

                if (!intersection.isEmpty()) {
                    PreferencesListener l = entry.getKey();
                    l.preferencesChanged();
                }
            }

            //fire on affected categories.
            EnumSet<PrefSerializeCategory> implied = impliedDirtyCategories(categories);

            notifyDirtyChanged(implied);
        }
    }

    /**
     * Maps each change category to its serialize category; every change category has an entry in
     * changeImpliesDirty.
     */
    private static EnumSet<PrefSerializeCategory> impliedDirtyCategories(Set<PrefChangeCategory> changeCategories) {
        EnumSet<PrefSerializeCategory> implied = EnumSet.noneOf(PrefSerializeCategory.class);
        for (PrefChangeCategory changed : changeCategories) {
            implied.add(changeImpliesDirty.get(changed));
        }
        return implied;
    }

    @Override
    public void addStructureListener(StructureListener l) {
        structureChangeListeners.add(l);
    }

    public void removeStructureListener(StructureListener l) {
        structureChangeListeners.remove(l);
    }

    /**
     * The flag is cleared before listeners run, so a listener that calls this method again finds
     * nothing to deliver unless something was marked meanwhile.
     */
    public void notifyStructureChanged() {
        //only fires when the structure was marked changed
        if (isStructureChanged()) {
            clearStructureChanged();
            for (StructureListener l : structureChangeListeners) {
                l.preferencesStructureChanged();
            }
        }
    }

    /**
     * Set by the update methods that add or remove preference objects. Nothing is delivered until
     * notifyStructureChanged runs.
     */
    private void markStructureChanged() {
        structureChanged = true;
    }

    private void clearStructureChanged() {
        structureChanged = false;
    }

    private boolean isStructureChanged() {
        return structureChanged;
    }

    /**
     * Immutable layout of the table and tabs window. Each with method returns this same object
     * when the value is unchanged, so the equals check in setTableWindowState can skip a change
     * that makes no difference.
     */
    public static final class WindowState {
        public final boolean detached;
        public final int lastDividerLocation;
        public final int device;
        public final int x;
        public final int y;
        public final int w;
        public final int h;
        public final TabSelection tabSelection;
        public final BotTabSelection botTabSelection;
        public final boolean hrdHideCnSnpCalls;

        /**
         * A width and height of -1 and the CIRCOS and WHOLE_GENOME tabs are the same defaults that
         * updateTableWindowState uses for null inputs. Loading an empty window object therefore
         * yields a state equal to this one and marks nothing changed.
         */
        static final WindowState DEFAULT_EMPTY_STATE = new WindowState(false, 0, 0, 0, 0, -1, -1, TabSelection.CIRCOS, BotTabSelection.WHOLE_GENOME, false);

        public WindowState(boolean detached, int lastDividerLocation, int device, int x, int y, int w, int h, TabSelection tabSelection, BotTabSelection botTabSelection, boolean hrdHideCnSnpCalls) {
            this.detached = detached;
            this.lastDividerLocation = lastDividerLocation;
            this.device = device;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.tabSelection = tabSelection;
            this.botTabSelection = botTabSelection;
            this.hrdHideCnSnpCalls = hrdHideCnSnpCalls;
        }

        public boolean isDetached() {
            return this.detached;
        }

        public int getLastDividerLocation() {
            return this.lastDividerLocation;
        }

        public int getDevice() {
            return this.device;
        }

        public int getX() {
            return this.x;
        }

        public int getY() {
            return this.y;
        }

        public int getW() {
            return this.w;
        }

        public int getH() {
            return this.h;
        }

        public TabSelection getTabSelection() {
            return this.tabSelection;
        }

        public BotTabSelection getBotTabSelection() {
            return this.botTabSelection;
        }

        public boolean isHrdHideCnSnpCalls() {
            return this.hrdHideCnSnpCalls;
        }

        /**
         * Compares all ten fields; the tab selections are compared null-safely with equals.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof WindowState)) return false;
            final WindowState other = (WindowState) o;
            if (this.isDetached() != other.isDetached()) return false;
            if (this.getLastDividerLocation() != other.getLastDividerLocation()) return false;
            if (this.getDevice() != other.getDevice()) return false;
            if (this.getX() != other.getX()) return false;
            if (this.getY() != other.getY()) return false;
            if (this.getW() != other.getW()) return false;
            if (this.getH() != other.getH()) return false;
            if (this.isHrdHideCnSnpCalls() != other.isHrdHideCnSnpCalls()) return false;
            final Object this$tabSelection = this.getTabSelection();
            final Object other$tabSelection = other.getTabSelection();
            if (this$tabSelection == null ? other$tabSelection != null : !this$tabSelection.equals(other$tabSelection))
                return false;
            final Object this$botTabSelection = this.getBotTabSelection();
            final Object other$botTabSelection = other.getBotTabSelection();
            if (this$botTabSelection == null ? other$botTabSelection != null : !this$botTabSelection.equals(other$botTabSelection))
                return false;
            return true;
        }

        /**
         * Uses the same fields as equals, so equal states hash the same. Booleans count as 79 or
         * 97 and null tab selections as 43, each step multiplying the running value by 59.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isDetached() ? 79 : 97);
            result = result * PRIME + this.getLastDividerLocation();
            result = result * PRIME + this.getDevice();
            result = result * PRIME + this.getX();
            result = result * PRIME + this.getY();
            result = result * PRIME + this.getW();
            result = result * PRIME + this.getH();
            result = result * PRIME + (this.isHrdHideCnSnpCalls() ? 79 : 97);
            final Object $tabSelection = this.getTabSelection();
            result = result * PRIME + ($tabSelection == null ? 43 : $tabSelection.hashCode());
            final Object $botTabSelection = this.getBotTabSelection();
            result = result * PRIME + ($botTabSelection == null ? 43 : $botTabSelection.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "PrefTree.WindowState(detached=" + this.isDetached() + ", lastDividerLocation=" + this.getLastDividerLocation() + ", device=" + this.getDevice() + ", x=" + this.getX() + ", y=" + this.getY() + ", w=" + this.getW() + ", h=" + this.getH() + ", tabSelection=" + this.getTabSelection() + ", botTabSelection=" + this.getBotTabSelection() + ", hrdHideCnSnpCalls=" + this.isHrdHideCnSnpCalls() + ")";
        }

        /**
         * Each with method copies every other field unchanged and returns this when the new value
         * is already there, which avoids needless objects and change events.
         */
        public WindowState withDetached(boolean detached) {
            return this.detached == detached ? this : new WindowState(detached, this.lastDividerLocation, this.device, this.x, this.y, this.w, this.h, this.tabSelection, this.botTabSelection, this.hrdHideCnSnpCalls);
        }

        public WindowState withLastDividerLocation(int lastDividerLocation) {
            return this.lastDividerLocation == lastDividerLocation ? this : new WindowState(this.detached, lastDividerLocation, this.device, this.x, this.y, this.w, this.h, this.tabSelection, this.botTabSelection, this.hrdHideCnSnpCalls);
        }

        public WindowState withDevice(int device) {
            return this.device == device ? this : new WindowState(this.detached, this.lastDividerLocation, device, this.x, this.y, this.w, this.h, this.tabSelection, this.botTabSelection, this.hrdHideCnSnpCalls);
        }

        public WindowState withX(int x) {
            return this.x == x ? this : new WindowState(this.detached, this.lastDividerLocation, this.device, x, this.y, this.w, this.h, this.tabSelection, this.botTabSelection, this.hrdHideCnSnpCalls);
        }

        public WindowState withY(int y) {
            return this.y == y ? this : new WindowState(this.detached, this.lastDividerLocation, this.device, this.x, y, this.w, this.h, this.tabSelection, this.botTabSelection, this.hrdHideCnSnpCalls);
        }

        public WindowState withW(int w) {
            return this.w == w ? this : new WindowState(this.detached, this.lastDividerLocation, this.device, this.x, this.y, w, this.h, this.tabSelection, this.botTabSelection, this.hrdHideCnSnpCalls);
        }

        public WindowState withH(int h) {
            return this.h == h ? this : new WindowState(this.detached, this.lastDividerLocation, this.device, this.x, this.y, this.w, h, this.tabSelection, this.botTabSelection, this.hrdHideCnSnpCalls);
        }

        public WindowState withTabSelection(TabSelection tabSelection) {
            return this.tabSelection == tabSelection ? this : new WindowState(this.detached, this.lastDividerLocation, this.device, this.x, this.y, this.w, this.h, tabSelection, this.botTabSelection, this.hrdHideCnSnpCalls);
        }

        public WindowState withBotTabSelection(BotTabSelection botTabSelection) {
            return this.botTabSelection == botTabSelection ? this : new WindowState(this.detached, this.lastDividerLocation, this.device, this.x, this.y, this.w, this.h, this.tabSelection, botTabSelection, this.hrdHideCnSnpCalls);
        }

        public WindowState withHrdHideCnSnpCalls(boolean hrdHideCnSnpCalls) {
            return this.hrdHideCnSnpCalls == hrdHideCnSnpCalls ? this : new WindowState(this.detached, this.lastDividerLocation, this.device, this.x, this.y, this.w, this.h, this.tabSelection, this.botTabSelection, hrdHideCnSnpCalls);
        }
    }

    /**
     * Tabs are stored by their serialized strings, not by constant names, and CIRCOS is stored as
     * a different string. Changing a string stops saved preferences from being read back, while
     * renaming a constant does not.
     */
    public enum TabSelection {
        CIRCOS("SV_CIRCLE_PLOT"),
        TRACKS("TRACKS"),
        VARIANT_DETAILS("VARIANT_DETAILS"),
        SV_KARYOTYPE("SV_KARYOTYPE"),
        HRD_KARYOTYPE("HRD_KARYOTYPE");

        /**
         * Matches the literal key that jsonWindowState and deserializeWindowState use for this
         * value.
         */
        public static final String serializeKey = "tabSelection";
        final String serializedValue;

        /**
         * Returns null for an unknown or null input, because equals with null is false.
         * updateTableWindowState then uses CIRCOS.
         */
        public static PrefTree.TabSelection deserializeValue(String persistedValue) {
            PrefTree.TabSelection foundTab = null;
            for (PrefTree.TabSelection selection : values()) {
                if (selection.getSerializedValue().equals(persistedValue)) {
                    foundTab = selection;
                    break;
                }
            }
            return foundTab;
        }

        TabSelection(String serializedValue) {
            this.serializedValue = serializedValue;
        }

        public String getSerializedValue() {
            return serializedValue;
        }
    }

    /**
     * As with TabSelection, the stored string can differ from the constant name: EVENTS_TABLE is
     * written and read as "EVENT_TABLE".
     */
    public enum BotTabSelection {
        EVENTS_TABLE("EVENT_TABLE"),
        DELETED_EVENTS_TABLE("DELETED_EVENTS_TABLE"),
        WHOLE_GENOME("WHOLE_GENOME"),
        ANEUSOMY("ANEUSOMY"),
        REPORT("REPORT");

        /**
         * Matches the key used in jsonWindowState and deserializeWindowState.
         */
        public static final String serializeKey = "bottomTabSelection";
        final String serializedValue;

        public static PrefTree.BotTabSelection deserializeValue(String persistedValue) {
            PrefTree.BotTabSelection foundTab = null;
            for (PrefTree.BotTabSelection selection : values()) {
                if (selection.getSerializedValue().equals(persistedValue)) {
                    foundTab = selection;
                    break;
                }
            }
            return foundTab;
        }

        BotTabSelection(String serializedValue) {
            this.serializedValue = serializedValue;
        }

        public String getSerializedValue() {
            return serializedValue;
        }

    }


    //--Table window state
    public WindowState getTableWindowState() {
        return windowState;
    }

    /**
     * Takes boxed values so that missing JSON fields can arrive as null. Nulls become false, 0 or
     * -1, and the default tabs. With every argument null, the result equals DEFAULT_EMPTY_STATE.
     */
    public void updateTableWindowState(Boolean windowDetached,
                                       Number lastDividerLocation,
                                       Number device,
                                       Number x,
                                       Number y,
                                       Number w,
                                       Number h,
                                       TabSelection tabSelection,
                                       BotTabSelection botTabSelection,
                                       Boolean hrdHideCnSnpCalls
    ) {

        tabSelection = tabSelection == null ? TabSelection.CIRCOS : tabSelection;
        botTabSelection = botTabSelection == null ? BotTabSelection.WHOLE_GENOME : botTabSelection;

        PrefTree.WindowState newWindowState = new PrefTree.WindowState(
                windowDetached != null && windowDetached,
                lastDividerLocation == null ? 0 : lastDividerLocation.intValue(),
                device == null ? 0 : device.intValue(),
                x == null ? 0 : x.intValue(),
                y == null ? 0 : y.intValue(),
                w == null ? -1 : w.intValue(),
                h == null ? -1 : h.intValue(),
                tabSelection,
                botTabSelection,
                hrdHideCnSnpCalls != null && hrdHideCnSnpCalls);

        setTableWindowState(newWindowState);

    }

    public void setTableWindowState(WindowState windowState) {
        //changed
        if (!this.windowState.equals(windowState)) {
            this.windowState = windowState;
            markPrefChanged(PrefChangeCategory.WINDOW_STATE);
        }
    }

    //--CIRCOS preferences.
    public CircosRootPrefs getCircosPreferences() {
        return circosRootPrefs;
    }

    //--Column Preferences set
    @Override
    public List<ColumnPreference> getColumnPreferences() {
        // Makes a new list on each call, widened to ColumnPreference, so callers may change the
        // list without changing this tree.
        return new ArrayList<>(getColumnPreferenceValues());
    }

    /**
     * The order of concatenation fixes where hidden columns appear in the saved JSON. It also
     * decides which column wins in the by-name map if two share a full name: the later one does.
     */
    private List<ColumnPreferenceValue> getColumnPreferenceValues() {
        List<ColumnPreferenceValue> concat = new ArrayList<>();
        concat.addAll(columnPreferences);
        concat.addAll(columnRegionPrefs);
        concat.addAll(columnCustomVcfPrefs);
        concat.addAll(columnRulePrefs);
        concat.addAll(columnDataTypeSpecificPrefs);
        concat.addAll(columnTestTypeSpecificPrefs);
        return concat;
    }

    private Map<String, ColumnPreferenceValue> getColumnPreferencesByFullName() {
        Map<String, ColumnPreferenceValue> prefsByName = new HashMap<>();
        for (ColumnPreferenceValue pref : getColumnPreferenceValues()) {
            prefsByName.put(pref.getFullName(), pref);
        }
        return prefsByName;
    }

    /**
     * Takes the column preferences, returns them in a saveable/deterministic order, accounting for column layout.
     *
     * @return the laid out columns followed by the hidden ones
     */
    private List<ColumnPreference> getOrderedColumnPreferences() {
        // Shown columns come first in layout order, followed by the remaining columns in
        // concatenation order. For example, with layout [B, A] and all columns [A, B, C, D], the
        // result is [B, A, C, D].
        List<ColumnPreference> layout = getColumnLayout();
        List<ColumnPreference> hidden = new ArrayList<>();
        for (ColumnPreference p : getColumnPreferences()) {
            if (!layout.contains(p)) {
                hidden.add(p);
            }
        }
        List<ColumnPreference> ordered = new ArrayList<>();
        ordered.addAll(layout);
        ordered.addAll(hidden);
        return ordered;
    }


    /**
     * Returns the live list; changing it directly bypasses setColumnLayout and marks nothing
     * changed.
     */
    @Override
    public List<ColumnPreference> getColumnLayout() {
        return columnLayout;
    }

    @Override
    public void setColumnLayout(List<ColumnPreference> prefs) {
        // Passing the live list from getColumnLayout compares equal and does nothing. The copy is
        // made into the final list so that existing references stay valid.
        if (!prefs.equals(columnLayout)) {
            columnLayout.clear();
            columnLayout.addAll(prefs);
            markPrefChanged(PrefChangeCategory.COLUMNS);
        }
    }

    @Override
    public List<ColumnPreferenceValue> getRuleColumnPreferences() {
        return new ArrayList<>(columnRulePrefs);
    }

    @Override
    public List<RegionColumnPreference> getRegionColumnPreferences() {
        // Returns the live list, which updateRegionsNow replaces with a new one when the regions
        // change.
        return columnRegionPrefs;
    }

    /**
     * @return the region column names selected for the given scope
     */
    public Set<String> getSelectedRegionColumnPreferenceNames(PrefStorageIdentifier scopeId) {
        // Fast path: for the shown scope with no unsaved column edits, the in-memory showing flags
        // already match storage.
        if (currentIdentifier == scopeId && !isDirty.contains(PrefSerializeCategory.COLUMNS)) {
            return getRegionColumnPreferences().stream().filter(ColumnPreferenceValue::isShowing).map(ColumnPreferenceValue::getFullName).collect(Collectors.toSet());
        }

        //slow path
        final Set<String> allRegsNames = getRegionColumnPreferences().stream().map(ColumnPreferenceValue::getFullName).collect(Collectors.toSet());

        // Slow path: reads the stored column JSON of another scope, or of the current one when it
        // is dirty. Shown names are mapped to current names first, then only names of current
        // region columns are kept. A region column saved as shown but no longer offered by the
        // sample type is dropped.
        Map<PrefSerializeCategory, String> jsonMap = samplePrefMatrix.getEffectiveMap(scopeId, EnumSet.of(PrefSerializeCategory.COLUMNS));
        JSONObject parsedTracks = (JSONObject) JSONValue.parse(jsonMap.get(PrefSerializeCategory.COLUMNS));
        JSONArray arr = (JSONArray) parsedTracks.get("columns");

        Set<String> selectedCols = new HashSet<>();
        for (Object jsonItem : arr) {
            JSONObject o = (JSONObject) jsonItem;
            boolean isShowing = (boolean) o.get("isShowing");
            if (isShowing) {
                String name = ColumnIdentifier.mapToNewName((String) o.get("name"));
                selectedCols.add(name);
            }
        }

        //slow path: remove columns from the selectedCols that are not in regions currently (can't do the opposite, as selectedCols includes builtins)
        selectedCols.retainAll(allRegsNames);
        return selectedCols;
    }

    @Override
    public List<ColumnPreferenceValue> getCustomVcfColumnPreferences() {
        return columnCustomVcfPrefs;
    }

    @Override
    public Map<ColumnIdentifier, ColumnPreferenceValue> getColumnPreferencesById() {
        List<ColumnPreferenceValue> concat = getColumnPreferenceValues();
        EnumMap<ColumnIdentifier, ColumnPreferenceValue> result = new EnumMap<>(ColumnIdentifier.class);
        for (ColumnIdentifier id : ColumnIdentifier.values()) {
            ColumnPreferenceValue prefForId = builtinColumns.getColumnPref(id);
            if (concat.contains(prefForId)) {
                result.put(id, prefForId);
            }
        }
        return result;
    }

    /**
     * Retrieves a list of data type specific columns
     */
    @Override
    public List<ColumnPreferenceValue> getDataTypeSpecificColumnPreferences() {
        return new ArrayList<>(columnDataTypeSpecificPrefs);
    }

    /**
     * Retrieves all test type specific columns
     */
    @Override
    public List<ColumnPreferenceValue> getTestTypeSpecificColumnPreferences() {
        return new ArrayList<>(columnTestTypeSpecificPrefs);
    }
    //--Track preferences set

    public List<TrackPreference> getAllTrackPreferences() {
        return new ArrayList<>(getAllTrackPreferenceValues());
    }

    /**
     * Returns the builtin tracks followed by the data-type tracks in a new list, which
     * getAllTrackPreferenceValues then extends.
     */
    protected List<TrackPreferenceValue> getTrackPreferenceValues() {
        List<TrackPreferenceValue> concat = new ArrayList<>();
        concat.addAll(trackPreferences);
        concat.addAll(trackDataTypeSpecificPrefs);
        return concat;
    }

    /**
     * Adds region, KB and linked sample tracks after the builtins, with the linked tracks in
     * relationship order. This order becomes the order of "allTracks" in the saved JSON.
     */
    private List<TrackPreferenceValue> getAllTrackPreferenceValues() {
        List<TrackPreferenceValue> concat = getTrackPreferenceValues();
        concat.addAll(trackRegionPrefs);
        concat.addAll(kbRegionTrackPrefs);
        for (List<LinkedSampleTrackPreference> relationPrefs : trackLinkedSamplePrefs.values()) {
            concat.addAll(relationPrefs);
        }
        return concat;
    }

    /**
     * Keyed by full name; if two tracks share one, the later in the list above wins.
     */
    public Map<String, TrackPreferenceValue> getTrackPreferencesByFullName() {
        Map<String, TrackPreferenceValue> prefsByName = new HashMap<>();
        for (TrackPreferenceValue pref : getAllTrackPreferenceValues()) {
            prefsByName.put(pref.getFullName(), pref);
        }
        return prefsByName;
    }

    /**
     * @return the entire layout
     */
    public List<TrackPreference> getTrackLayout() {
        // Returns the live list; changing it directly marks nothing changed.
        return trackLayout;
    }

    /**
     * @param prefs update layout to the specified prefs.  Not responsible for checking that all tracks are represented, just that representation is self consistent.
     */
    public void setTrackLayout(List<TrackPreference> prefs) {
        // Like setColumnLayout: unchanged content does nothing, and the copy goes into the final
        // list.
        if (!prefs.equals(trackLayout)) {
            trackLayout.clear();
            trackLayout.addAll(prefs);
            markPrefChanged(PrefChangeCategory.TRACKS);
        }

    }

    List<TrackPreferenceValue> getRegionTrackPreferencesOnly() {
        return new ArrayList<>(trackRegionPrefs);
    }

    List<TrackPreferenceValue> getKbTrackPreferencesOnly() {
        return new ArrayList<>(kbRegionTrackPrefs);
    }

    /**
     * @return the region track names selected for the given scope
     */
    public Set<String> getSelectedRegionTrackPreferenceNames(PrefStorageIdentifier scopeId) {
        // Same fast and slow paths as for region columns. Here the stored "tracks" array holds
        // only the names of shown tracks, so a missing array gives an empty set, and no name
        // mapping is applied.
        if (currentIdentifier == scopeId && !isDirty.contains(PrefSerializeCategory.TRACKS)) {
            return getRegionTrackPreferencesOnly().stream().filter(TrackPreferenceValue::isShowing).map(TrackPreferenceValue::getFullName).collect(Collectors.toSet());
        }

        //slow path
        final Set<String> allRegsNames = getRegionTrackPreferencesOnly().stream().map(TrackPreferenceValue::getFullName).collect(Collectors.toSet());

        Map<PrefSerializeCategory, String> jsonMap = samplePrefMatrix.getEffectiveMap(scopeId, EnumSet.of(PrefSerializeCategory.TRACKS));
        JSONObject parsedTracks = (JSONObject) JSONValue.parse(jsonMap.get(PrefSerializeCategory.TRACKS));
        JSONArray tracksList = (JSONArray) parsedTracks.get("tracks");

        Set<String> selectedTracks = new HashSet<>();

        if (tracksList != null) {
            for (Object x : tracksList) {
                String l = (String) x;
                selectedTracks.add(l);
            }
        }

        //slow path: remove tracks from the selectedTracks that are not in regions currently (can't do the opposite, as selectedTracks includes builtins)
        selectedTracks.retainAll(allRegsNames);
        return selectedTracks;
    }

    public LinkedHashMap<String, List<LinkedSampleTrackPreference>> getLinkedSampleTrackPreferences() {
        return trackLinkedSamplePrefs;
    }

    public boolean isGenomeViewRainbowColoring() {
        return genomeViewRainbowColoring;
    }

    /**
     * The rainbow flag, probe view and event size setters all mark TRACKS only when the value
     * changes.
     */
    public void setGenomeViewRainbowColoring(boolean value) {
        if (genomeViewRainbowColoring != value) {
            genomeViewRainbowColoring = value;
            markPrefChanged(PrefChangeCategory.TRACKS);
        }
    }

    public ProbeTrackVisualization getProbeTrackVisualization() {
        return probeTrackVisualization;
    }

    void setProbeTrackVisualization(ProbeTrackVisualization probeTrackVisualization) {
        if (this.probeTrackVisualization != probeTrackVisualization) {
            this.probeTrackVisualization = probeTrackVisualization;
            markPrefChanged(PrefChangeCategory.TRACKS);
        }
    }

    public CalledChromosomeElement.CalledEventSize getCalledEventSize() {
        return calledEventSize;
    }

    void setCalledEventSize(CalledChromosomeElement.CalledEventSize calledEventSize) {
        if (this.calledEventSize != calledEventSize) {
            this.calledEventSize = calledEventSize;
            markPrefChanged(PrefChangeCategory.TRACKS);
        }
    }

    //==LINKED SAMPLE PREFERENCE
    public String getDisplayAttribute() {
        return displayAttribute;
    }

    /**
     * Marks TRACKS even though this value is not one of the fields written by serializeTracksTree.
     */
    public void setDisplayAttribute(String attr) {
        if (!attr.equals(displayAttribute)) {
            displayAttribute = attr;
            markPrefChanged(PrefChangeCategory.TRACKS);
        }
    }

    /**
     * Unique canonical naming for a dt saved rule
     *
     * @param dtScript
     * @return
     */
    public static String getRulePreferenceId(SampleTypeModel.DtScript dtScript) {
        // For example, a script named X gets the id "Decision Trees/X", and its explanation column
        // gets "Decision Trees/X Explanation".
        return "Decision Trees/" + dtScript.getScriptName();
    }

    public static String getRuleExplanationPreferenceId(SampleTypeModel.DtScript dtScript) {
        return getRulePreferenceId(dtScript) + " Explanation";
    }

    /**
     * Everything before the first slash of the build-qualified name is replaced by the display
     * name of the region source. For a plain region source, "a/Foo" becomes "Regions/Foo". The
     * name must contain a slash, or substring(-1) throws StringIndexOutOfBoundsException.
     */
    public static String getRegionPrefId(RegionList region) {
        String fullName = region.fullNameFromBuild();
        int slash = fullName.indexOf("/");
        return getRegionSourceDisplayName(region.regionSource()) + fullName.substring(slash);
    }

    /**
     * Only the three known region sources are accepted; any other source name, null included,
     * throws IllegalArgumentException.
     */
    public static String getRegionSourceDisplayName(String regionSourceName) {
        if (RegionList.REGION().equals(regionSourceName)) {
            return "Regions";
        } else if (RegionList.BDI_REGION().equals(regionSourceName)) {
            return "BioDiscovery Provided Regions";
        } else if (RegionList.CUSTOM_REGION().equals(regionSourceName)) {
            return "Custom Regions";
        } else throw new IllegalArgumentException("Unsupported region source name: " + regionSourceName);
    }

    public static String getCustomVcfPrefId(String fieldId) {
        return "CustomVcf/" + fieldId;
    }

    /**
     * Each linked relationship gets one track for each of these nine types, in this order.
     */
    private static final String[] LINKED_SAMPLE_TRACK_TYPES = {"CNEvent", "Probes", "Zygosity", "BAF", "SeqVar", "BAM Depth", "BAM Reads", "OGM Coverage", "OGM Molecules"};

    public static final EventKind[] KB_REGION_EVENT_TYPES = new EventKind[]{EventKind.CNV, EventKind.ZYGOSITY, EventKind.SEQVAR};


    public static final ApprovalStatus[] KB_REGION_APPROVAL_STATUSES = new ApprovalStatus[]{ApprovalStatus.APPROVED, ApprovalStatus.TO_BE_REVIEWED};

    /**
     * The region and rule caches keep one preference object per region full name or script.
     * Reloading the same region or script then returns the same object, with its visibility and
     * size. The rule cache depends on DtScript's equals and hashCode.
     */
    private final Map<String, RegionTrackPreference> regionTrackPrefs = new HashMap<>();
    private final Map<String, RegionColumnPreference> regionColumnPrefs = new HashMap<>();
    private final Map<SampleTypeModel.DtScript, RuleColumnPreference> ruleColumnPrefs = new HashMap<>();
    private SampleTypeModel targetSampleType;

    private RuleColumnPreference getRuleColumnPreference(SampleTypeModel.DtScript dtScript) {
        RuleColumnPreference p = ruleColumnPrefs.get(dtScript);
        if (p == null) {
            p = new RuleColumnPreference(dtScript, this);
            ruleColumnPrefs.put(dtScript, p);
        }
        return p;
    }

    private RegionColumnPreference getRegionColumnPreference(String org, String build, RegionList reg) {
        RegionColumnPreference p = regionColumnPrefs.get(reg.fullName());
        if (p == null) {
            p = new RegionColumnPreference(reg, org, build, this);
            regionColumnPrefs.put(reg.fullName(), p);
        }
        return p;
    }

    private RegionTrackPreference getRegionTrackPreference(String org, String build, RegionList reg) {
        RegionTrackPreference p = regionTrackPrefs.get(reg.fullName());
        if (p == null) {
            p = new RegionTrackPreference(this, reg, org, build);
            regionTrackPrefs.put(reg.fullName(), p);
        }
        return p;
    }

    /**
     * Sets the in memory representation of the column sort to the passed set.
     *
     * @param sortKeys the new sort keys to control the table.
     */
    @Override
    public void setColumnSort(List<ColumnSortKey> sortKeys) {
        // All columns are first reset to priority -1 and UNSORTED, so a column not named in
        // sortKeys ends up unsorted. The keys then get priorities in list order: [A ascending, B
        // descending] gives A priority 0 and B priority 1. Unknown identifiers are logged and
        // skipped. No change is marked here, so a sort change alone does not make COLUMNS dirty.
        List<ColumnPreference> allColPrefs = getColumnPreferences();
        Map<Object, ColumnPreference> colIdToPref = new HashMap<>();
        for (ColumnPreference colPref : allColPrefs) {
            colPref.setSortPriority(-1);
            colPref.setSortOrder(SortOrder.UNSORTED);
            colIdToPref.put(colPref.getFullName(), colPref);
        }

        for (int i = 0; i < sortKeys.size(); i++) {
            ColumnSortKey sortKey = sortKeys.get(i);

            ColumnPreference found = colIdToPref.get(sortKey.getIdentifier());
            if (found != null) {
                found.setSortPriority(i);
                found.setSortOrder(sortKey.getSortOrder());
            } else {
                System.err.println("could not find sort key column " + sortKey.getIdentifier());
            }
        }
    }

    /**
     * Returns the sort keys in the mental model of the user.
     * This can then be re-applied elsewhere.
     *
     * @return list of sort keys where the first element has the highest priority.
     */
    @Override
    public List<ColumnSortKey> getColumnSort() {
        // The reverse of setColumnSort: columns with priority -1 are left out, and the rest are
        // ordered by priority. Applying the result to setColumnSort gives the same priorities
        // back.
        List<ColumnPreference> allColPrefs = getColumnPreferences();

        return allColPrefs.stream()
                .filter(c -> c.getSortPriority() > -1)
                .sorted(Comparator.comparingInt(ColumnPreference::getSortPriority))
                .map(ColumnSortKey::fromColumnPreference)
                .collect(Collectors.toList());
    }

    /**
     * Rebuilds only when a different array object is passed; the same array with changed contents
     * is ignored. Each region gives one track and two columns, the region column and its count
     * column. Four regions give four tracks and eight columns, with objects reused from the
     * caches.
     */
    public void updateRegionsNow(String org, String build, RegionList[] updatedRegions) {
        if (regions != updatedRegions) {
            this.regions = updatedRegions;
            List<TrackPreferenceValue> trkRegionPrefs = new ArrayList<>();
            List<RegionColumnPreference> tblRegionPrefs = new ArrayList<>();
            for (RegionList reg : regions) {
                RegionColumnPreference p1 = getRegionColumnPreference(org, build, reg);
                RegionTrackPreference p2 = getRegionTrackPreference(org, build, reg);

                trkRegionPrefs.add(p2);

                tblRegionPrefs.add(p1);
                tblRegionPrefs.add(p1.getCountColumnPreference());
            }
            trackRegionPrefs = trkRegionPrefs;
            columnRegionPrefs = tblRegionPrefs;
            markStructureChanged();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // FILTERING --- event and rule filters

    private final List<SampleTypeModel> sampleTypesInQuery = new ArrayList<>();

    /**
     * The classification and panel filter objects live as long as the tree and are placed again
     * into each rebuilt filter list, so their state survives sample type changes.
     */
    private final ClassificationPrefValue classificationPref = new ClassificationPrefValue(this, "Classified Events");

    private final GenePanelPrefValue panelFilter = new GenePanelPrefValue(this, "Panel Selection", "Show only events overlapping panel");

    /**
     * Null until the first updateMetadataFromSampleType call, so the filter getters and
     * deserializeFilters need that call first.
     */
    private ArrayList<EventFilterPreferenceValue> filterPreferences;

    /**
     * The static block installs the CN behaviors before DisplayOptions is built; Java runs the
     * statements of a static block in order. The colors and moving average defaults used in
     * plotTrackStateOrDefault come from this object.
     */
    private static final DisplayOptions displayOptions;

    static {
        ProgramSpecificBehaviors.setBehavior(new CNBehaviors());
        displayOptions = new DisplayOptions();
    }

    /**
     * An event type is visible when its data is loaded, or expected by default, and its matching
     * named filter is not enabled. An enabled filter therefore hides its type. For example, with
     * CN data loaded and the CN_EVENTS filter disabled, CN is in the result.
     */
    public EnumSet<CallDetails.CallType> getVisibleEventTypes() {
        EnumSet<CallDetails.CallType> eventTypes = EnumSet.noneOf(CallDetails.CallType.class);
        if (hasLoadedCNOrDefault() && !this.getNamedFilterPreference("CN_EVENTS").isEnabled()) {
            eventTypes.add(CallDetails.CallType.CN);
        }
        if (hasLoadedSNPOrDefault() && !this.getNamedFilterPreference("SNP_EVENTS").isEnabled()) {
            eventTypes.add(CallDetails.CallType.SNP);
        }
        if (hasLoadedSNVOrDefault() && !this.getNamedFilterPreference("SEQVAR_EVENTS").isEnabled()) {
            eventTypes.add(CallDetails.CallType.SEQVAR);
        }
        if (hasLoadedSvOrDefault() && !this.getNamedFilterPreference("SV_EVENTS").isEnabled()) {
            eventTypes.add(CallDetails.CallType.SV);
        }
        return eventTypes;
    }

    /**
     * The order built here is the order in which filters are serialized. SNP filters correlated
     * with sequence variants are added only when both SNP and SNV data are present. The sequence
     * variant selection filters are collected apart and appended after all the others, and the
     * bypass filter always comes last.
     */
    private void updateFilterPreferences(SampleTypeModel stm)  {
        List<EventFilterPreferenceValue> filterList = new ArrayList<>();
        List<EventFilterPreferenceValue> seqVarSelection = new ArrayList<>();

        filterList.add(EventFilterPref.initStringSearchFilterPreference(this));
        filterList.add(classificationPref);
        filterList.addAll(Arrays.asList(EventFilterPref.initPanelfilterPreferences(this, panelFilter)));
        filterList.addAll(EventFilterPref.initLinkedSampleEventFilterPreferences(this));
        filterList.addAll(EventFilterPref.regionMatchFilters(this));
        filterList.add(EventFilterPref.initFilterTagFilterPreference(this));

        // include CN filters when a CN file is loaded, hide otherwise.
        if (hasLoadedCNOrDefault()) filterList.addAll(Arrays.asList(EventFilterPref.initCNFilterPreferences(this)));

        // if SNP events are loaded, include SNP filters
        if (hasLoadedSNPOrDefault()) {
            filterList.addAll(Arrays.asList(EventFilterPref.initSNPFilterPreferences(this)));
            if (hasLoadedSNVOrDefault()) {
                filterList.addAll(Arrays.asList(EventFilterPref.initSNPWithSeqVarCorrelationFilterPreferences(this)));
            }
        }

        // if SeqVar events are loaded or by default
        if (hasLoadedSNVOrDefault()) {
            filterList.addAll(EventFilterPref.initSeqVarFilterPreferences(this));
            seqVarSelection.addAll(EventFilterPref.initSeqVarSelectionPreferences(this,
                    JavaConversions.asJavaList((Seq) SeqVarConstants.getSeqVarEvents()),
                    JavaConversions.asJavaList((Seq) SeqVarConstants.getSeqVarConsequences())));
            filterList.addAll(EventFilterPref.seqVarPopFreqAndQualFilters(this));
        }

        // if Sv events are loaded or by default
        if (hasLoadedSvOrDefault()) {
            filterList.addAll(Arrays.asList(EventFilterPref.initSvFilterPreferences(this)));
        }

        // Sized for both lists; the bypass filter added later only grows it by one.
        filterPreferences = new ArrayList<>(filterList.size() + seqVarSelection.size());
        filterPreferences.addAll(filterList);
        filterPreferences.addAll(seqVarSelection);
        filterPreferences.add(EventFilterPref.getBypassPreference(this));
    }

    @Override
    public String getDataType() {
        return this.targetSampleType.getDataType();
    }

    /* True if a CN file was loaded on the current sample or by default. */
    public boolean hasLoadedCNOrDefault() {
        // With a sample, this checks the sample's own CN calls and probes; otherwise it uses the
        // sample type's CNV flag. The other three checks follow the same pattern.
        if (this.sampleInfo != null) {
            return sampleInfo.hasCNCalls() || sampleInfo.hasCNProbes();
        } else {
            return this.targetSampleType.getHasCNV();
        }
    }

    public boolean hasLoadedSNPOrDefault() {
        if (this.sampleInfo != null) {
            return (sampleInfo.hasSNPCalls() || sampleInfo.hasSNPProbes());
        } else {
            return this.targetSampleType.getHasCNV();
        }
    }

    public boolean hasLoadedSNVOrDefault() {
        if (this.sampleInfo != null) {
            return sampleInfo.hasSeqVarData();
        } else {
            return this.targetSampleType.getHasSNV();
        }
    }

    public boolean hasLoadedSvOrDefault() {
        if (this.sampleInfo != null) {
            return this.sampleInfo.hasSvData();
        } else {
            return this.targetSampleType.getHasSv();
        }
    }

    /**
     * These OGM checks need targetSampleType, so they fail on a tree that has no sample type set.
     */
    public boolean isOgmBamMsr() {
        return targetSampleType.isOgmBamMsr();
    }
    public boolean isOgmVcfCn() {
        return targetSampleType.isOgmVcfCn();
    }
    public boolean isOgmSv() {
        return targetSampleType.isOgmSv();
    }

    public DoubleFilterValue getSimilarityScorePrefFilterValue() {
        return similarityScorePrefFilterValue;
    }

    public LongFilterValue getResultLimitCountPrefValue() {
        return resultLimitCountPrefValue;
    }

    public EventFilterPreferenceValue<SimilarCasesOptions.SortKey> getSortKeyPrefValue() {
        return sortKeyPrefValue;
    }

    public EventFilterPreferenceValue<SimilarCasesOptions.DupSampleQueryMode> getDuplicateSampleQueryModePrefValue() {
        return dupSampleQueryModePrefValue;
    }

    public EventFilterPreferenceValue<SimilarCasesOptions.CNQueryMode> getCnQueryModePrefValue() {
        return cnQueryModePrefValue;
    }

    public EventFilterPreferenceValue<SimilarCasesOptions.SeqvarQueryMode> getSeqvarQueryModePrefValue() {
        return seqvarQueryModePrefValue;
    }

    public EventFilterPreferenceValue<SimilarCasesOptions.KbQueryMode> getKbQueryModePrefValue() {
        return kbQueryModePrefValue;
    }

    public LongFilterValue getSvDelDupPaddingPrefValue() {
        return svDelDupPaddingPrefValue;
    }

    public LongFilterValue getSvInsIvdPaddingPrefValue() {
        return svInsIvdPaddingPrefValue;
    }

    public LongFilterValue getSvGdPaddingPrefValue() {
        return svGdPaddingPrefValue;
    }

    public DoubleFilterValue getDelDupSvlenMinRatioPrefValue() {
        return delDupSvlenMinRatioPrefValue;
    }

    public DoubleFilterValue getInsIvdSvlenMinRatioPrefValue() {
        return insIvdSvlenMinRatioPrefValue;
    }

    public DoubleFilterValue getSvDelDupOverlapPercentPrefValue() {
        return svDelDupOverlapPercentPrefValue;
    }

    public EventFilterPreferenceValue<SimilarCasesOptions.SvRegionQueryMode> getSvRegionQueryModePrefValue() {
        return svRegionQueryModePrefValue;
    }

    public EventFilterPreferenceValue<Void> getSvMatchDirectionPrefValue() {
        return svMatchDirectionPrefValue;
    }

    public EventFilterPreferenceValue<SimilarCasesOptions.SortKey> getSvSortKeyPrefValue() {
        return svSortKeyPrefValue;
    }

    public GenePanelPrefValue getPanelSelectionListPref() {
        return panelFilter;
    }

    public List<EventFilterPreference> getEventFilterPreferences() {
        return new ArrayList<>(filterPreferences);
    }

    /**
     * A duplicate name here quietly keeps the last filter, while getNamedFilterPreference throws
     * for the same case.
     */
    public Map<String, EventFilterPreference> getEventFilterPreferencesByName() {
        Map<String, EventFilterPreference> prefsByName = new HashMap<>();
        for (EventFilterPreference pref : filterPreferences) {
            prefsByName.put(pref.getName(), pref);
        }
        return prefsByName;
    }

    /**
     * Looks up several filter preferences at once by name, in the order given.
     * Names without a matching preference yield null entries.
     *
     * @param prefNames
     * @return
     */
    public List<EventFilterPreference> getNamedFilterPreferences(List<String> prefNames) {

        // The result keeps the order and size of prefNames, with null for each name that has no
        // filter.
        Map<String, EventFilterPreference> filterPrefsByName = getEventFilterPreferencesByName();

        List<EventFilterPreference> prefsList = new ArrayList<>(prefNames.size());
        for (String name : prefNames) {
            prefsList.add(filterPrefsByName.get(name));
        }
        return prefsList;
    }

    public EventFilterPreference<?> getNamedFilterPreference(String prefName) {

        EventFilterPreference<?> foundPref = null;

        // Scans the whole list so that a duplicate name is caught. It returns null when no filter
        // has the name, and getVisibleEventTypes calls isEnabled on that result without a check.
        for (EventFilterPreference<?> pref : filterPreferences) {
            if (pref.getName().equals(prefName)) {
                if (foundPref != null) {
                    throw new IllegalStateException("Duplicate pref names (" + prefName + ")");
                }
                foundPref = pref;
            }
        }

        return foundPref;
    }

    /**
     * init track/column preferences and layout, as provided by the TrackPreferenceDefaults.getBuiltins
     */
    protected void init() {
        // add tracks content
        List<TrackPreferenceValue> builtinTrackPrefs = TrackPreferenceDefaults.getBuiltins(this);

        // At start every builtin track is in the layout, in builtin order; saved JSON later
        // replaces the layout with its "tracks" list.
        trackPreferences.addAll(builtinTrackPrefs);
        trackLayout.addAll(trackPreferences);

        // builtin columns
        builtinColumns = new BuiltinColumnPrefs(this);
        Map<ColumnIdentifier, ColumnPreferenceValue> builtinColumnPreferences = builtinColumns.getBuiltinColumnPrefs();

        // All builtin columns are offered, but only the default layout is shown; the default sort
        // is then applied to them.
        columnPreferences.addAll(builtinColumnPreferences.values());
        columnLayout.addAll(builtinColumns.getDefaultLayout());

        // default sort priorities
        setColumnSort(BuiltinColumnPrefs.DEFAULT_COLUMN_SORT);
    }

    /**
     * List equality decides whether to record a change, so the same sample types in another order
     * count as a change.
     */
    public void setSampleTypes(List<SampleTypeModel> stms) {
        if (!stms.equals(sampleTypesInQuery)) {
            sampleTypesInQuery.clear();
            sampleTypesInQuery.addAll(stms);
            markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);
        }
    }

    /**
     * Same pattern for the PROFILES category; the list is changed in place and a copy is handed
     * out by the getter.
     */
    public void setSelectedGlobalSimilarityProfiles(List<String> selected) {
        if (!selectedGlobalSimilarityProfiles.equals(selected)) {
            selectedGlobalSimilarityProfiles.clear();
            selectedGlobalSimilarityProfiles.addAll(selected);
            markPrefChanged(PrefChangeCategory.PROFILES);
        }
    }

    public List<SampleTypeModel> getCurrentSampleTypesInQuery() {
        return new ArrayList<>(sampleTypesInQuery);
    }

    public List<String> getCurrentGlobalSimilaritySelection() {
        return new ArrayList<>(selectedGlobalSimilarityProfiles);
    }


    //------------------------------------------------------------------------------------------------------------------
    // Serialize --- to JSON

    //
    // general colors
    //
    private static Color parseColor(String str) {
        // Reads the decimal integer written by formatColor. For red, getRGB gives -16711680, and
        // that string parses back to red. The Color(int) constructor sets alpha to 255. An empty
        // string or null also throws NumberFormatException from parseInt, so both return null and
        // the caller uses a default color.
        try {
            return new Color(Integer.parseInt(str));
        } catch (NumberFormatException ignored) {
        }
        return null;
    }

    /**
     * A null color is stored as the empty string, which parseColor turns back into null.
     */
    private static String formatColor(Color color) {
        return color == null ? "" : "" + color.getRGB();
    }


    //
    // tracks
    //
    private String serializeTracksTree(List<TrackPreference> trackPrefs, List<TrackPreference> trackLayout) {

        // Each track is written as an object keyed by its full name. open and height are written
        // only when a state exists. The plot fields are added only for PlotTrackState, since
        // instanceof is false for null.
        JSONArray allTracksJson = new JSONArray();
        for (TrackPreference p : trackPrefs) {

            JSONObject obj = new JSONObject();
            obj.put("path", p.getFullName());
            TrackState state = p.getTrackState();
            if (state != null) {
                obj.put("open", state.open);
                obj.put("height", state.height);
            }
            if (state instanceof PlotTrackState) {
                PlotTrackState ps = (PlotTrackState) state;
                obj.put("plotMin", ps.plotMin);
                obj.put("plotMax", ps.plotMax);
                obj.put("lrMode", ps.lrMode);
                obj.put("probesVisible", ps.probesVisible);
                obj.put("probeColor", formatColor(ps.probeColor));
                obj.put("segmentsVisible", ps.segmentsVisible);
                obj.put("segmentColor", formatColor(ps.segmentColor));
                obj.put("movingAverageLineVisible", ps.movingAverageLineVisible);
                obj.put("movingAverageLineColor", formatColor(ps.movingAverageLineColor));
                obj.put("movingAverageWindowSize", ps.movingAverageWindowSize);
                obj.put("movingAverageLineWidth", ps.movingAverageLineWidth);
            }

            allTracksJson.add(obj);
        }

        // "allTracks" holds the state of every track, shown or not. "tracks" holds only the names
        // in the layout, in display order; deserializeTracksTree uses it to rebuild both the
        // layout and the showing flags.
        JSONObject result = new JSONObject();
        result.put("allTracks", allTracksJson);

        JSONArray trackList = new JSONArray();
        for (TrackPreference trackPreference : trackLayout) {
            trackList.add(trackPreference.getFullName());
        }
        result.put("tracks", trackList);
        result.put("genomeViewRainbowColoring", isGenomeViewRainbowColoring());
        result.put("probeTrackVisualization", this.getProbeTrackVisualization().name());
        result.put("calledEventSize", this.getCalledEventSize().name());

        Logger.getLogger(this.getClass().getPackage().getName()).log(Level.FINE,
                "Serialized prefs: " + result.toJSONString());

        return result.toJSONString();
    }

    private void deserializeTracksTree(JSONObject obj) {

        // Looked up once before any change, so tracks created later in the process are not found
        // by name here.
        Map<String, TrackPreferenceValue> trackPrefsByFullName = getTrackPreferencesByFullName();

        Logger.getLogger(this.getClass().getPackage().getName()).log(Level.FINE, "Deserialized prefs: " + obj.toJSONString());
        JSONArray arr = (JSONArray) obj.get("allTracks");

        if (arr != null) {
            for (Object o : arr) {
                JSONObject obj1 = (JSONObject) o;
                String path = (String) obj1.get("path");
                // Paths that do not match even after the slash retries are logged at FINE and
                // skipped, leaving that track's state unchanged.
                TrackPreference pref = lookupTrackPath(trackPrefsByFullName, path);
                if (pref == null) {
                    Logger.getLogger(this.getClass().getPackage().getName()).log(Level.FINE, "No track preference found at path: " + path);
                    continue;
                }

                // A missing open flag means closed, and a missing height means -1.
                Boolean open = (Boolean) obj1.get("open");
                if (open == null) {
                    open = false;
                }
                Number height = (Number) obj1.get("height");
                if (height == null) {
                    height = -1;
                }

                TrackState state = new TrackState(open, true, height.doubleValue());

                // Probes and BAF tracks go through plotTrackStateOrDefault, which accepts only the
                // exact data types "Probes" and "BAF". Any other data type that starts with either
                // prefix reaches its IllegalArgumentException.
                boolean probesType = pref.getDataType().startsWith("Probes");
                boolean bafType = pref.getDataType().startsWith("BAF");
                if (probesType || bafType) {
                    PlotTrackState plotTrackState = plotTrackStateOrDefault(pref.getDataType(), state, obj1);
                    pref.setTrackState(plotTrackState);
                } else {
                    pref.setTrackState(state);
                }
            }
        }

        // the persisted display order of the shown tracks
        JSONArray tracksList = (JSONArray) obj.get("tracks");

        // The layout is replaced only when the "tracks" key is present. Then every known track is
        // hidden first and only the listed ones are shown, in stored order. Without the key, the
        // current layout and showing flags stay as they are.
        List<TrackPreference> trackLayout = new ArrayList<>();
        if (tracksList != null) {
            for (TrackPreference trackPreference : trackPrefsByFullName.values()) {
                trackPreference.setIsShowing(false);
            }
            for (Object x : tracksList) {
                String l = (String) x;
                TrackPreference p = lookupTrackPath(trackPrefsByFullName, l);
                if (p == null) {
                    Logger.getLogger(this.getClass().getPackage().getName()).log(Level.FINE, "No track preference found at path: " + l);
                    continue;
                }
                p.setIsShowing(true);
                trackLayout.add(p);
            }
            setTrackLayout(trackLayout);
        }

        Boolean rainbowColoring = (Boolean) obj.get("genomeViewRainbowColoring");
        // A missing flag counts as true, matching the constructor default.
        setGenomeViewRainbowColoring(null == rainbowColoring || rainbowColoring);
        String probeTrackVisualization = (String) obj.get("probeTrackVisualization");
        setProbeTrackVisualization(ProbeTrackVisualization.valueOfSavedPreference(probeTrackVisualization));
        String calledEventSize = (String) obj.get("calledEventSize");
        setCalledEventSize(CalledChromosomeElement.valueOfSavedPreference(calledEventSize));
    }

    /**
     * Fills each plot field from the stored JSON or a default. lrMode and the three visibility
     * flags default to true. Colors, moving average window size and line width fall back to the
     * display options when they are missing, and a size or width of zero does too. The plot range
     * comes from the stored min and max only when isValidPlotTrackMinMax accepts them.
     */
    private PlotTrackState plotTrackStateOrDefault(String dataType, TrackState trackState, JSONObject jsonTrack) {
        Boolean lrModeObj = (Boolean) jsonTrack.get("lrMode");
        boolean lrMode = lrModeObj == null || lrModeObj;

        boolean probesVisible = true;
        boolean segmentsVisible = true;
        boolean movingAverageLineVisible = true;

        Boolean v = (Boolean) jsonTrack.get("probesVisible");
        if (v != null) {
            probesVisible = v;
        }
        v = (Boolean) jsonTrack.get("segmentsVisible");
        if (v != null) {
            segmentsVisible = v;
        }
        v = (Boolean) jsonTrack.get("movingAverageLineVisible");
        if (v != null) {
            movingAverageLineVisible = v;
        }


        Color probeColor = parseColor((String) jsonTrack.get("probeColor"));
        if (probeColor == null) {
            probeColor = displayOptions.getDrillDownColor("Probe_color");
        }
        Color segmentColor = parseColor((String) jsonTrack.get("segmentColor"));
        if (segmentColor == null) {
            segmentColor = displayOptions.getDrillDownColor("Segment_color");
        }
        Color movingAverageLineColor = parseColor((String) jsonTrack.get("movingAverageLineColor"));
        if (movingAverageLineColor == null) {
            movingAverageLineColor = displayOptions.getDrillDownColor("Moving_average_line");
        }
        Double movingAverageWindowSize = (Double) jsonTrack.get("movingAverageWindowSize");
        if (movingAverageWindowSize == null || movingAverageWindowSize == 0) {
            movingAverageWindowSize = displayOptions.getMovingAverageWindowSize();
        }
        // json-simple reads whole JSON numbers as Long, so the stored width is read as a Long and
        // narrowed to int.
        Integer movingAverageLineWidth = jsonTrack.get("movingAverageLineWidth") == null ? null : ((Long) jsonTrack.get("movingAverageLineWidth")).intValue();
        if (movingAverageLineWidth == null || movingAverageLineWidth == 0) {
            movingAverageLineWidth = displayOptions.getMovingAverageLineWidth();
        }

        // For Probes, an invalid range takes both min and max and the lr mode from the sample
        // type's default probes plot state, overriding any stored lrMode. For BAF, an invalid
        // range becomes 0.0 to 1.0 with lrMode true.
        Number min = (Number) jsonTrack.get("plotMin");
        Number max = (Number) jsonTrack.get("plotMax");
        if (dataType.equals("Probes")) {
            boolean validMinMax = isValidPlotTrackMinMax(min, max);
            if (validMinMax) {
                return new PlotTrackState(trackState.open, true, trackState.height, min.doubleValue(), max.doubleValue(), lrMode, probesVisible, probeColor, segmentsVisible, segmentColor, movingAverageLineVisible, movingAverageLineColor, movingAverageWindowSize, movingAverageLineWidth);
            } else {
                //otherwise it's a good flag for being default
                ProbesScatterPanel.ProbesPlotState defaultPlotState = this.targetSampleType.getDefaultProbesPlotState();

                return new PlotTrackState(trackState.open, true, trackState.height, defaultPlotState.plotMin, defaultPlotState.plotMax, defaultPlotState.lrMode, probesVisible, probeColor, segmentsVisible, segmentColor, movingAverageLineVisible, movingAverageLineColor, movingAverageWindowSize, movingAverageLineWidth);
            }

        } else if (dataType.equals("BAF")) {
            boolean validMinMax = isValidPlotTrackMinMax(min, max);
            if (validMinMax) {
                return new PlotTrackState(trackState.open, true, trackState.height, min.doubleValue(), max.doubleValue(), lrMode, probesVisible, probeColor, segmentsVisible, segmentColor, movingAverageLineVisible, movingAverageLineColor, movingAverageWindowSize, movingAverageLineWidth);
            } else {
                //otherwise it's a good flag for being default
                return new PlotTrackState(trackState.open, true, trackState.height, 0.0, 1.0, true, probesVisible, probeColor, segmentsVisible, segmentColor, movingAverageLineVisible, movingAverageLineColor, movingAverageWindowSize, movingAverageLineWidth);
            }
        } else {
            throw new IllegalArgumentException(dataType);
        }
    }

    /**
     * Both bounds must be present and must not both be zero. For example, 0 and 0 is invalid,
     * while -2 and 2, or 0 and 1, are valid.
     */
    private boolean isValidPlotTrackMinMax(Number min, Number max) {
        return min != null && max != null && !(min.doubleValue() == 0.0 && max.doubleValue() == 0.0);
    }

    /**
     * Tries the exact path, then the path without a leading slash, then that result without a
     * trailing slash. "/Probes/" misses, becomes "Probes/" and misses, then "Probes" matches. A
     * path with only a trailing slash skips straight to the last try.
     */
    private TrackPreference lookupTrackPath(Map<String, TrackPreferenceValue> prefMap, String path) {
        TrackPreference pref = prefMap.get(path);
        if (pref != null) {
            return pref;
        }
        String modifiedPath = path;

        // retry without a leading slash
        if (modifiedPath.startsWith("/")) {
            modifiedPath = modifiedPath.substring(1);
            pref = prefMap.get(modifiedPath);
        }

        if (pref != null) {
            return pref;
        }

        // retry without a trailing slash
        if (modifiedPath.endsWith("/")) {
            modifiedPath = modifiedPath.substring(0, modifiedPath.length() - 1);
            pref = prefMap.get(modifiedPath);
        }

        if (pref != null) {
            return pref;
        }

        return null;
    }

    //
    // Columns
    //

    private String serializeColumns(List<ColumnPreference> columns) {
        // Wraps the column array under "columns", the key deserializeColumns and the slow region
        // path read.
        JSONObject t = new JSONObject();
        t.put("columns", jsonColumns(columns));
        return t.toJSONString();
    }

    /**
     * Uses the category's save key as the wrapper; deserializeWindowState reads the same key.
     */
    private String serializeWindowState(WindowState state) {
        JSONObject t = new JSONObject();
        t.put(PrefSerializeCategory.WINDOW_STATE.getSaveKey(), jsonWindowState(state));
        return t.toJSONString();
    }

    /**
     * Sort order is saved as the ordinal of the Swing SortOrder enum, and deserializeColumns turns
     * it back with saveOrdinalToSortOrder.
     */
    private JSONArray jsonColumns(List<ColumnPreference> columns) {
        JSONArray arr = new JSONArray();
        for (ColumnPreference col : columns) {
            JSONObject obj = new JSONObject();
            obj.put("name", col.getFullName());
            obj.put("width", col.getWidth());
            obj.put("isFixedWidth", col.isFixedWidth());
            obj.put("isShowing", col.isShowing());
            obj.put("sortingPriority", col.getSortPriority());
            obj.put("sortOrder", col.getSortOrder().ordinal());
            arr.add(obj);
        }

        return arr;
    }

    /**
     * A null state gives an empty object; reading that back gives the default window state.
     */
    private JSONObject jsonWindowState(WindowState state) {
        JSONObject w = new JSONObject();
        if (state != null) {
            w.put("detached", state.detached);
            w.put("device", state.device);
            w.put("x", state.x);
            w.put("y", state.y);
            w.put("w", state.w);
            w.put("h", state.h);
            w.put("lastDividerLocation", state.lastDividerLocation);
            w.put("tabSelection", state.tabSelection.getSerializedValue());
            w.put("bottomTabSelection", state.botTabSelection.getSerializedValue());
            w.put("hrdHideCnSnpCalls", state.hrdHideCnSnpCalls);
        }
        return w;
    }

    //
    // Previous Cases Query
    //

    private String serializePreviousCasesQuery(List<SampleTypeModel> sampleTypes) {
        // Sample types are saved by label and dropped on load if no loaded type has that label.
        // Filter-shaped values use the name, value and enabled form, while the result limit is
        // written by hand with the same field names. Enum modes are written with toString or name,
        // and loading matches them against name().
        JSONArray arr = new JSONArray();
        for (SampleTypeModel st : sampleTypes) {
            arr.add(st.getLabel());
        }
        JSONObject t = new JSONObject();
        t.put("sampleTypes", arr);

        JSONObject simObj = serializeSingleFilterPref(similarityScorePrefFilterValue);
        t.put("similarityScore", simObj);

        JSONObject resultLimitObj = new JSONObject();
        resultLimitObj.put("enabled", resultLimitCountPrefValue.isEnabled());
        resultLimitObj.put("count", resultLimitCountPrefValue.getValue());
        t.put("resultLimit", resultLimitObj);

        SimilarCasesOptions.SortKey sortKey = sortKeyPrefValue.getValue();
        t.put("sortKey", sortKey.name());

        t.put("dupSampleQueryMode", dupSampleQueryModePrefValue.getValue().toString());

        t.put("cnQueryMode", cnQueryModePrefValue.getValue().toString());
        t.put("seqvarQueryMode", seqvarQueryModePrefValue.getValue().toString());
        t.put("kbQueryMode", kbQueryModePrefValue.getValue().toString());

        t.put("svDelDupPadding", serializeSingleFilterPref(svDelDupPaddingPrefValue));
        t.put("delDupSvlenMinRatio", serializeSingleFilterPref(delDupSvlenMinRatioPrefValue));
        t.put("svDelDupOverlapPercent", serializeSingleFilterPref(svDelDupOverlapPercentPrefValue));
        t.put("svDelDupRegionQueryMode", svRegionQueryModePrefValue.getValue().name());

        t.put("svInsIvdPadding", serializeSingleFilterPref(svInsIvdPaddingPrefValue));
        t.put("insIvdSvlenMinRatio", serializeSingleFilterPref(insIvdSvlenMinRatioPrefValue));

        t.put("svGdPadding", serializeSingleFilterPref(svGdPaddingPrefValue));

        t.put("svMatchDir", serializeSingleFilterPref(svMatchDirectionPrefValue));

        SimilarCasesOptions.SortKey svSortKey = svSortKeyPrefValue.getValue();
        t.put("svSortKey", svSortKey.name());

        return t.toJSONString();
    }

    // Profiles
    private String serializeProfiles() {
        // Wraps the selected profile names under "globalSimilarityProfiles", the key
        // deserializeGlobalSimilarity reads.
        JSONObject t = new JSONObject();
        t.put("globalSimilarityProfiles", serializeGlobalSimilaritySelections());
        return t.toJSONString();
    }

    private JSONArray serializeGlobalSimilaritySelections() {
        JSONArray arr = new JSONArray();
        arr.addAll(selectedGlobalSimilarityProfiles);
        return arr;
    }

    //
    // Filters
    //

    private String serializeFilters(List<EventFilterPreference> filters) {
        // Each filter becomes a name, value and enabled object in filter list order. Loading
        // matches entries by name, so this order is only informative.
        JSONArray arr = new JSONArray();
        for (EventFilterPreference filt : filters) {
            arr.add(serializeSingleFilterPref(filt));
        }

        JSONObject t = new JSONObject();
        t.put("filters", arr);
        return t.toJSONString();
    }

    /**
     * Property-list filters store their value as an array of name and value pairs. Other filters
     * store their raw value, which json-simple writes as it is.
     */
    private JSONObject serializeSingleFilterPref(EventFilterPreference filt) {
        JSONObject obj = new JSONObject();
        obj.put("name", filt.getName());
        if (filt instanceof PropertyListPreferenceValue) {
            PropertyListPreferenceValue propListPref = (PropertyListPreferenceValue) filt;
            JSONArray jsonArray = serializePropertyList(propListPref);
            obj.put("value", jsonArray);
        } else {
            obj.put("value", filt.getValue());
        }
        obj.put("enabled", filt.isEnabled());
        return obj;
    }

    private <T> JSONArray serializePropertyList(PropertyListPreferenceValue<T> propList) {
        JSONArray jsonArray = new JSONArray();

        for (NamedProperty<T> stringProp : propList.getValue()) {
            JSONObject itemObj = new JSONObject();
            itemObj.put("name", stringProp.getName());
            itemObj.put("value", stringProp.get());
            jsonArray.add(itemObj);
        }

        return jsonArray;
    }


    /**
     * All categories, in EnumMap key order.
     */
    public Map<PrefSerializeCategory, String> serializeAll() {
        return serialize(EnumSet.allOf(PrefSerializeCategory.class));
    }

    /**
     * Only the requested categories appear in the result. Tracks serialize every track, including
     * region, KB and linked sample tracks. Columns are saved with the shown ones first, then the
     * hidden ones.
     */
    private Map<PrefSerializeCategory, String> serialize(Set<PrefSerializeCategory> categories) {

        Map<PrefSerializeCategory, String> result = new EnumMap<>(PrefSerializeCategory.class);

        if (categories.contains(PrefSerializeCategory.CIRCOS)) {
            result.put(PrefSerializeCategory.CIRCOS, circosRootPrefs.asSerializedJsonText());
        }

        if (categories.contains(PrefSerializeCategory.TRACKS)) {
            result.put(PrefSerializeCategory.TRACKS, serializeTracksTree(this.getAllTrackPreferences(), trackLayout));
        }

        if (categories.contains(PrefSerializeCategory.COLUMNS)) {
            List<ColumnPreference> ordered = getOrderedColumnPreferences();
            result.put(PrefSerializeCategory.COLUMNS, serializeColumns(ordered));
        }

        if (categories.contains(PrefSerializeCategory.FILTERS)) {
            result.put(PrefSerializeCategory.FILTERS, serializeFilters(getEventFilterPreferences()));
        }

        if (categories.contains(PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY)) {
            result.put(PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY, serializePreviousCasesQuery(this.sampleTypesInQuery));
        }

        if (categories.contains(PrefSerializeCategory.WINDOW_STATE)) {
            result.put(PrefSerializeCategory.WINDOW_STATE, serializeWindowState(this.windowState));
        }

        if (categories.contains(PrefSerializeCategory.PROFILES)) {
            result.put(PrefSerializeCategory.PROFILES, serializeProfiles());
        }

        return result;
    }

    private boolean isRegionTrack(TrackPreference t) {
        return t instanceof RegionTrackPreference;
    }

    /**
     * Old column names are mapped to current ones, and names with no current column are skipped.
     * The new layout holds the shown columns in stored order. A column missing from the JSON keeps
     * its flags but leaves the layout. Older saves without sort fields read as priority -1 and
     * sort ordinal -1.
     */
    private void deserializeColumns(JSONObject obj) {
        JSONArray arr = (JSONArray) obj.get("columns");
        Map<String, ColumnPreferenceValue> colPrefsByFullName = getColumnPreferencesByFullName();
        List<ColumnPreference> layout = new ArrayList<>();
        for (Object jsonItem : arr) {
            JSONObject o = (JSONObject) jsonItem;
            String name = ColumnIdentifier.mapToNewName((String) o.get("name"));

            boolean isShowing = (boolean) o.get("isShowing");
            int width = ((Number) o.get("width")).intValue();
            boolean fixedWidth = (boolean) o.get("isFixedWidth");
            int sortPriority = ((Number) o.getOrDefault("sortingPriority", -1)).intValue();
            int sortOrderPrimitive = ((Number) o.getOrDefault("sortOrder", -1)).intValue();

            ColumnPreferenceValue v = colPrefsByFullName.get(name);
            if (v != null) {
                v.setIsShowing(isShowing);
                v.setFixedWidth(fixedWidth);
                v.setWidth(width);

                v.setSortPriority(sortPriority);
                v.setSortOrder(ColumnPreferenceValue.saveOrdinalToSortOrder(sortOrderPrimitive));

                if (isShowing) {
                    layout.add(v);
                }
            }
        }
        setColumnLayout(layout);
    }

    /**
     * A missing window object, or a missing field, is passed on as null and becomes the default
     * through updateTableWindowState. A state equal to the current one therefore marks nothing
     * changed.
     */
    private void deserializeWindowState(JSONObject obj) {

        JSONObject window = (JSONObject) obj.get(PrefSerializeCategory.WINDOW_STATE.getSaveKey());
        Number
                x = null,
                y = null,
                w = null,
                h = null,
                device = null,
                lastDividerLocation = null;

        Boolean
                detached = null,
                hrdHideCnSnpCalls = null;

        PrefTree.TabSelection
                tabSelection = null;

        PrefTree.BotTabSelection
                botTabSelection = null;

        if (window != null) {
            detached = (Boolean) window.get("detached");
            device = (Number) window.get("device");

            x = (Number) window.get("x");
            y = (Number) window.get("y");
            w = (Number) window.get("w");
            h = (Number) window.get("h");

            lastDividerLocation = (Number) window.get("lastDividerLocation");

            tabSelection = PrefTree.TabSelection.deserializeValue((String) window.get("tabSelection"));
            botTabSelection = PrefTree.BotTabSelection.deserializeValue((String) window.get("bottomTabSelection"));
            hrdHideCnSnpCalls = (Boolean) window.get("hrdHideCnSnpCalls");

        }

        updateTableWindowState(
                detached,
                lastDividerLocation,
                device,

                x, y, w, h,

                tabSelection,
                botTabSelection,
                hrdHideCnSnpCalls
        );
    }

    /**
     * Sample types not loaded are dropped. Each filter-shaped query value is applied only when its
     * stored name equals the current preference's name, so an entry saved under another name is
     * ignored. Unknown enum names leave the current mode as it is.
     */
    private void deserializePreviousCasesQuery(JSONObject obj) {
        JSONArray arr = (JSONArray) obj.get("sampleTypes");
        List<SampleTypeModel> sampleTypes = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            String name = (String) arr.get(i);
            SampleTypeModel st = SampleTypeModel.getLoadedSampleType(name);
            if (st != null) {
                sampleTypes.add(st);
            }
        }
        setSampleTypes(sampleTypes);

        JSONObject simObj = (JSONObject) obj.get("similarityScore");
        if (simObj != null) {
            String name = (String) simObj.get("name");
            if (similarityScorePrefFilterValue.getName().equals(name)) {
                deserializeSingleFilterPrefValue(similarityScorePrefFilterValue, simObj);
            }
        }

        JSONObject resultLimitObj = (JSONObject) obj.get("resultLimit");
        if (resultLimitObj != null) {
            Boolean enable = (Boolean) resultLimitObj.get("enabled");
            // The enabled flag and count are read without a presence check, so a result limit
            // object must carry both.
            resultLimitCountPrefValue.setEnabled(enable);
            Number countValue = (Number) resultLimitObj.get("count");
            resultLimitCountPrefValue.setValue(countValue.longValue());
        }

        String sortKeyValue = (String) obj.get("sortKey");
        Optional<SimilarCasesOptions.SortKey> sortKeyOptional = SimilarCasesOptions.SortKey.fromString(sortKeyValue);
        sortKeyOptional.ifPresent(sortKey -> {
            sortKeyPrefValue.setValue(sortKey);
        });

        String dupSampleQueryModeName = (String) obj.get("dupSampleQueryMode");
        if (dupSampleQueryModeName != null) {
            for (SimilarCasesOptions.DupSampleQueryMode dupSampleQueryKey : SimilarCasesOptions.DupSampleQueryMode.values()) {
                if (dupSampleQueryModeName.equals(dupSampleQueryKey.name())) {
                    dupSampleQueryModePrefValue.setValue(dupSampleQueryKey);
                }
            }
        }

        String cnQueryModeName = (String) obj.get("cnQueryMode");
        if (cnQueryModeName != null) {
            for (SimilarCasesOptions.CNQueryMode cnQueryKey : SimilarCasesOptions.CNQueryMode.values()) {
                if (cnQueryModeName.equals(cnQueryKey.name())) {
                    cnQueryModePrefValue.setValue(cnQueryKey);
                }
            }
        }

        String seqvarQueryModeName = (String) obj.get("seqvarQueryMode");
        if (seqvarQueryModeName != null) {
            for (SimilarCasesOptions.SeqvarQueryMode seqvarQueryKey : SimilarCasesOptions.SeqvarQueryMode.values()) {
                if (seqvarQueryModeName.equals(seqvarQueryKey.name())) {
                    seqvarQueryModePrefValue.setValue(seqvarQueryKey);
                }
            }
        }

        // No null check is needed here, because name().equals(null) is false and a missing value
        // matches no mode.
        String kbQueryModeName = (String) obj.get("kbQueryMode");
        for (SimilarCasesOptions.KbQueryMode kbMode : SimilarCasesOptions.KbQueryMode.values()) {
            if (kbMode.name().equals(kbQueryModeName)) {
                kbQueryModePrefValue.setValue(kbMode);
            }
        }

        JSONObject svDelDupPaddingObj = (JSONObject) obj.get("svDelDupPadding");
        if (svDelDupPaddingObj != null) {
            String name = (String) svDelDupPaddingObj.get("name");
            if (svDelDupPaddingPrefValue.getName().equals(name)) {
                deserializeSingleFilterPrefValue(svDelDupPaddingPrefValue, svDelDupPaddingObj);
            }
        }

        JSONObject delDupSvlenMinRatioObj = (JSONObject) obj.get("delDupSvlenMinRatio");
        if (delDupSvlenMinRatioObj != null) {
            String name = (String) delDupSvlenMinRatioObj.get("name");
            if (delDupSvlenMinRatioPrefValue.getName().equals(name)) {
                deserializeSingleFilterPrefValue(delDupSvlenMinRatioPrefValue, delDupSvlenMinRatioObj);
            }
        }

        JSONObject svDelDupOverlapPercentObj = (JSONObject) obj.get("svDelDupOverlapPercent");
        if (svDelDupOverlapPercentObj != null) {
            String name = (String) svDelDupOverlapPercentObj.get("name");
            if (svDelDupOverlapPercentPrefValue.getName().equals(name)) {
                deserializeSingleFilterPrefValue(svDelDupOverlapPercentPrefValue, svDelDupOverlapPercentObj);
            }
        }

        String svRegionQueryModeName = (String) obj.get("svDelDupRegionQueryMode");
        if (svRegionQueryModeName != null) {
            for (SimilarCasesOptions.SvRegionQueryMode svRegionQueryKey : SimilarCasesOptions.SvRegionQueryMode.values()) {
                if (svRegionQueryModeName.equals(svRegionQueryKey.name())) {
                    svRegionQueryModePrefValue.setValue(svRegionQueryKey);
                }
            }
        }

        JSONObject svInsIvdPaddingObj = (JSONObject) obj.get("svInsIvdPadding");
        if (svInsIvdPaddingObj != null) {
            String name = (String) svInsIvdPaddingObj.get("name");
            if (svInsIvdPaddingPrefValue.getName().equals(name)) {
                deserializeSingleFilterPrefValue(svInsIvdPaddingPrefValue, svInsIvdPaddingObj);
            }
        }

        JSONObject insIvdSvlenMinRatioObj = (JSONObject) obj.get("insIvdSvlenMinRatio");
        if (insIvdSvlenMinRatioObj != null) {
            String name = (String) insIvdSvlenMinRatioObj.get("name");
            if (insIvdSvlenMinRatioPrefValue.getName().equals(name)) {
                deserializeSingleFilterPrefValue(insIvdSvlenMinRatioPrefValue, insIvdSvlenMinRatioObj);
            }
        }

        JSONObject svGdPaddingObj = (JSONObject) obj.get("svGdPadding");
        if (svGdPaddingObj != null) {
            String name = (String) svGdPaddingObj.get("name");
            if (svGdPaddingPrefValue.getName().equals(name)) {
                deserializeSingleFilterPrefValue(svGdPaddingPrefValue, svGdPaddingObj);
            }
        }

        JSONObject svMatchDirObj = (JSONObject) obj.get("svMatchDir");
        if (svMatchDirObj != null) {
            String name = (String) svMatchDirObj.get("name");
            if (svMatchDirectionPrefValue.getName().equals(name)) {
                deserializeSingleFilterPrefValue(svMatchDirectionPrefValue, svMatchDirObj);
            }
        }

        // A missing or unknown sort key leaves the current one unchanged, as for the main sort key
        // above.
        String svSortKeyValueOrNull = (String) obj.get("svSortKey");
        Optional.ofNullable(svSortKeyValueOrNull)
                .flatMap(SimilarCasesOptions.SortKey::fromString)
                .ifPresent(svSortKeyPrefValue::setValue);
    }

    private void deserializeProfiles(JSONObject obj) {
        setSelectedGlobalSimilarityProfiles(deserializeGlobalSimilarity(obj));
    }

    /**
     * A missing array gives an empty list, so loading such JSON clears any selected profiles.
     */
    private List<String> deserializeGlobalSimilarity(JSONObject obj) {
        JSONArray arr = (JSONArray) obj.get("globalSimilarityProfiles");
        if (arr != null) {
            List<String> profiles = new ArrayList<>();
            for (int i = 0; i < arr.size(); i++) {
                profiles.add((String) arr.get(i));
            }
            return profiles;
        }
        return new ArrayList<>();
    }

    /**
     * For each current filter, every stored entry with the same name is applied. If names repeat
     * in the JSON, the last one wins. Stored names with no current filter are ignored, and filters
     * missing from the JSON keep their values.
     */
    private void deserializeFilters(JSONObject obj) {
        JSONArray arr = (JSONArray) obj.get("filters");
        for (EventFilterPreference t : filterPreferences) {
            for (int i = 0; i < arr.size(); i++) {
                JSONObject o = (JSONObject) arr.get(i);
                String name = (String) o.get("name");
                if (t.getName().equals(name)) {
                    deserializeSingleFilterPrefValue(t, o);
                }
            }
        }
    }

    /**
     * A missing enabled flag turns the filter off. Long and double filters convert from any JSON
     * number. Property lists are applied only when the value is a JSON array. Any other filter
     * receives the raw JSON value. The stored name is read but not used; callers match names
     * before calling.
     */
    private void deserializeSingleFilterPrefValue(EventFilterPreference filt, JSONObject o) {
        String name = (String) o.get("name");
        Object value = o.get("value");
        Boolean enable = (Boolean) o.get("enabled");
        if (enable == null) {
            enable = false;
        }
        EventFilterPreferenceValue v = (EventFilterPreferenceValue) filt;

        if (v instanceof LongFilterValue) { //longnum
            v.setValue(((Number) value).longValue());

        } else if (v instanceof DoubleFilterValue) {
            v.setValue(((Number) value).doubleValue());

        } else if (v instanceof PropertyListPreferenceValue) { //properties
            if (value instanceof JSONArray) {
                deserializePropertyList((PropertyListPreferenceValue) v, (JSONArray) value);
            }

        } else {
            v.setValue(value); //everything else
        }

        v.setEnabled(enable);
    }

    /**
     * Each stored pair sets the first property with the same name; unknown names are ignored. The
     * value is cast to T without a check, so a mismatched JSON type only fails later, where the
     * property is read.
     */
    private <T> void deserializePropertyList(PropertyListPreferenceValue<T> propListPref, JSONArray jsonArray) {
        for (Object item : jsonArray) {
            JSONObject jsonItem = (JSONObject) item;
            String propName = (String) jsonItem.get("name");
            T value = (T) jsonItem.get("value");

            for (NamedProperty<T> property : propListPref.getValue()) {
                if (Objects.equals(property.getName(), propName)) {
                    property.set(value);
                    break;
                }
            }
        }
    }
    //
    // deserialization
    //

    public static PrefTree deserializeTemp(
            Map<PrefSerializeCategory, String> map,
            SampleTypeModel sampleTypeModel) {

        // Builds a tree with no sample and no storage matrix, backed only by the sample type. The
        // hasLoaded checks therefore use the sample type's flags, and the save, reset and scope
        // methods cannot be used on it.
        PrefTree result = new PrefTree();
        result.updateMetadataFromSampleType(sampleTypeModel);
        result.deserializeAll(map);
        return result;
    }

    public void deserializeAll(Map<PrefSerializeCategory, String> map) {
        deserialize(map, EnumSet.allOf(PrefSerializeCategory.class));
    }

    void deserialize(Map<PrefSerializeCategory, String> map, Set<PrefSerializeCategory> categories) {

        EnumMap<PrefSerializeCategory, JSONObject> parsedJson = new EnumMap<>(PrefSerializeCategory.class);

        // The Circos category also requires a non-null string; the tracks, columns, filters and
        // query branches parse the stored value without that check.
        if (map.containsKey(PrefSerializeCategory.CIRCOS) && categories.contains(PrefSerializeCategory.CIRCOS) && map.get(PrefSerializeCategory.CIRCOS) != null) {
            JSONObject parsedCircosPrefs = (JSONObject) JSONValue.parse(map.get(PrefSerializeCategory.CIRCOS));
            this.circosRootPrefs.setPrefsFromDeserializedJsonObj(parsedCircosPrefs);
            //clean the prefs that had JSON pulled.
            this.markClean(EnumSet.of(PrefSerializeCategory.CIRCOS));
            parsedJson.put(PrefSerializeCategory.CIRCOS, parsedCircosPrefs);
        }

        if (map.containsKey(PrefSerializeCategory.TRACKS) && categories.contains(PrefSerializeCategory.TRACKS)) {
            JSONObject parsedTracks = (JSONObject) JSONValue.parse(map.get(PrefSerializeCategory.TRACKS));
            deserializeTracksTree(parsedTracks);
            // Must follow deserializeTracksTree, whose setters mark TRACKS dirty; clearing first
            // would leave the loaded values showing as unsaved. The change categories they marked
            // stay pending until the next fire or notify call for them.
            this.markClean(EnumSet.of(PrefSerializeCategory.TRACKS));
            parsedJson.put(PrefSerializeCategory.TRACKS, parsedTracks);
        }

        // the columns json is also parsed when window state is requested, but only applied for columns
        if (map.containsKey(PrefSerializeCategory.COLUMNS) && (categories.contains(PrefSerializeCategory.COLUMNS) || categories.contains(PrefSerializeCategory.WINDOW_STATE))) {
            JSONObject parsedColumns = (JSONObject) JSONValue.parse(map.get(PrefSerializeCategory.COLUMNS));

            if (categories.contains(PrefSerializeCategory.COLUMNS)) {
                deserializeColumns(parsedColumns);
                this.markClean(EnumSet.of(PrefSerializeCategory.COLUMNS));

            }

            parsedJson.put(PrefSerializeCategory.COLUMNS, parsedColumns);
        }

        if (map.containsKey(PrefSerializeCategory.FILTERS) && categories.contains(PrefSerializeCategory.FILTERS)) {
            JSONObject parsedFilters = (JSONObject) JSONValue.parse(map.get(PrefSerializeCategory.FILTERS));
            deserializeFilters(parsedFilters);
            this.markClean(EnumSet.of(PrefSerializeCategory.FILTERS));
            parsedJson.put(PrefSerializeCategory.FILTERS, parsedFilters);
        }

        if (map.containsKey(PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY) && categories.contains(PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY)) {
            JSONObject parsedPreviousCasesQuery = (JSONObject) JSONValue.parse(map.get(PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY));
            deserializePreviousCasesQuery(parsedPreviousCasesQuery);
            this.markClean(EnumSet.of(PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY));
            parsedJson.put(PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY, parsedPreviousCasesQuery);
        }

        if (map.containsKey(PrefSerializeCategory.WINDOW_STATE) && categories.contains(PrefSerializeCategory.WINDOW_STATE)) {
            if (map.get(PrefSerializeCategory.WINDOW_STATE) != null) {
                JSONObject parsedColumns = (JSONObject) JSONValue.parse(map.get(PrefSerializeCategory.WINDOW_STATE));
                deserializeWindowState(parsedColumns);
                this.markClean(EnumSet.of(PrefSerializeCategory.WINDOW_STATE));
                parsedJson.put(PrefSerializeCategory.WINDOW_STATE, parsedColumns);
            }

        }

        if (map.containsKey(PrefSerializeCategory.PROFILES) && categories.contains(PrefSerializeCategory.PROFILES)) {
            if (map.get(PrefSerializeCategory.PROFILES) != null) {
                JSONObject parsedProfiles = (JSONObject) JSONValue.parse(map.get(PrefSerializeCategory.PROFILES));
                deserializeProfiles(parsedProfiles);
                this.markClean(EnumSet.of(PrefSerializeCategory.PROFILES));
                parsedJson.put(PrefSerializeCategory.PROFILES, parsedProfiles);
            }
        }

        // Runs after all values are applied and sees only the JSON parsed above, so it can adjust
        // preferences that were just loaded.
        final PreferenceMigrator prefMigrator = new PreferenceMigrator(parsedJson);
        prefMigrator.updateCurrentPreferences(this);
    }

    /**
     * Applies the lr mode and plot range of the given plot state to the Probes track.
     */
    public void setProbesPlotState(ProbesScatterPanel.ProbesPlotState newPlotState) {
        // Needs a track named exactly "Probes" whose state is a PlotTrackState, or the lookup or
        // the cast fails. Listeners are told only if TRACKS is pending, because
        // fireTrackPreferencesChanged delivers nothing otherwise.
        Map<String, TrackPreferenceValue> prefsByName = getTrackPreferencesByFullName();
        TrackPreferenceValue probesPref = prefsByName.get("Probes");
        PlotTrackState trackState = (PlotTrackState) probesPref.getTrackState();
        PlotTrackState newTrackState = trackState.setLrCnMode(newPlotState.lrMode, newPlotState.plotMin, newPlotState.plotMax);
        probesPref.setTrackState(newTrackState);

        fireTrackPreferencesChanged();
    }

    /**
     * Three listener channels: structure listeners are called by notifyStructureChanged,
     * preference listeners by notifyPreferencesChanged through their category masks, and dirty
     * listeners by notifyDirtyChanged through their serialize-category masks.
     */
    public interface StructureListener        {        void preferencesStructureChanged();    }

    public interface PreferencesListener {        void preferencesChanged();    }

    public interface DirtyListener        {        void dirtyChanged();    }

    public interface PropChangeEventFilterListener { void propChanged(); }
}
