/*
 * Keeps the similar cases query options in a PrefTree and caches three snapshots built from them:
 * similarity parameters, SV similarity parameters and presentation parameters. The getters and
 * setters read and write the tree's preference values directly, so they always show the live
 * settings, while the snapshots change only when the tree fires its previous-cases preference
 * event. The constructor builds the snapshots and then registers a listener. On each event that
 * listener rebuilds every snapshot, compares it with the cached one by equals, stores any that
 * differ and notifies the registered Listeners. The KB query mode is tracked on its own and raises
 * a separate callback.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.query.QueryClient;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.DoubleFilterValue;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.LongFilterValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import scala.Enumeration;
import scala.Option;

/**
 * Holds the current query mode options for the similar cases panel (SCP)
 * drilldown and the query parameters derived from them for the current
 * session.
 */
public class SimilarCasesOptions {
    /**
     * Sort keys offered for copy number and sequence variant results; these three are all the
     * SortKey constants.
     */
    static final SimilarCasesOptions.SortKey[] ALLOWED_SORT_KEYS_FOR_CN_SEQVAR
            = new SimilarCasesOptions.SortKey[]{
                SimilarCasesOptions.SortKey.SIMILARITY,
                SimilarCasesOptions.SortKey.PROCESSED_DATE,
                SimilarCasesOptions.SortKey.SAMPLE_NAME
            };
    /**
     * Sort keys offered for SV results; SIMILARITY is left out, which is why SV keeps its own sort
     * key preference.
     */
    static final SimilarCasesOptions.SortKey[] ALLOWED_SORT_KEYS_FOR_SV
            = new SimilarCasesOptions.SortKey[]{
                SimilarCasesOptions.SortKey.PROCESSED_DATE,
                SimilarCasesOptions.SortKey.SAMPLE_NAME
            };
    /**
     * Backing store for every option; this class keeps no option values of its own, only the
     * snapshots derived from them.
     */
    private final PrefTree prefTree;
    /**
     * Receivers of the change callbacks, in the order they were added; adding the same listener
     * twice makes it receive each callback twice.
     */
    private final List<Listener> queryChangeListeners;
    /**
     * Sample types loaded for the build, sorted by label when the object is built and never
     * changed afterward; used as the "all" fallback when nothing is selected.
     */
    private final List<SampleTypeModel> sampleTypes;

    /**
     * Cached snapshots that are compared with fresh ones on each preference event; the constructor
     * sets them before the listener is registered, so the comparisons never see null.
     */
    private SimilarityParams similarityParams;
    private SvSimilarityParams svSimilarityParams;
    private PresentationParams presentationParams;
    /**
     * Last KB query mode seen by the preference listener; compared by identity, which is enough
     * for enum constants.
     */
    private KbQueryMode kbQueryParam;

    // Recomputes the parameters when the previous cases query preferences change
    // and notifies listeners of whatever differs.
    private PrefTree.PreferencesListener prefListener = () -> {
        // A fresh snapshot is built from the current preferences and compared by value, so an
        // event that leaves the values unchanged does not replace it.
        SimilarityParams updatedQueryParams = new SimilarityParams(this);
        boolean queryChanged = isSimilarityParamsDifferent(updatedQueryParams);
        if (queryChanged) {
            updateSimilarityParams(updatedQueryParams);
        }

        // SV parameters are compared separately but reported under the same query flag as the
        // similarity parameters.
        SvSimilarityParams updatedSvParams = new SvSimilarityParams(this);
        boolean svParamsChanged = isSvSimilarityParamsDifferent(updatedSvParams);
        if (svParamsChanged) {
            updateSvSimilarityParams(updatedSvParams);
        }

        // Presentation settings (result limit and sort key) are kept apart so listeners can tell a
        // re-sort or re-trim from a change that needs a new query.
        PresentationParams updatedPresentationParams = new PresentationParams(this);
        boolean presentationChanged = isPresentationParamsDifferent(updatedPresentationParams);
        if (presentationChanged) {
            updatePresentationParams(updatedPresentationParams);
        }
        // A single callback carries both flags; for example, if only the sort key changed,
        // listeners get previousCasesQueryChanged(false, true), and if only an SV setting changed
        // they get (true, false).
        if (queryChanged || svParamsChanged || presentationChanged) {
            notifyPreviousCasesListeners(queryChanged || svParamsChanged, presentationChanged);
        }

        // The KB mode is checked after the query callbacks and gets its own callback, so one event
        // can produce both callbacks.
        KbQueryMode updatedKbQueryParam = getKBQueryModePref();
        boolean kbQueryChanged = (updatedKbQueryParam != kbQueryParam);
        if (kbQueryChanged) {
            kbQueryParam = updatedKbQueryParam;
            notifyKbQueryModeListeners();
        }
    };

    /**
     * Computes the initial parameters and registers the preference listener
     * with the given tree.
     */
    public SimilarCasesOptions(String build, PrefTree prefTree) {
        this.prefTree = prefTree;
        // sampleTypes has to be set before any SimilarityParams is built, because building one
        // reaches getAllSampleTypes through getEffectiveSampleTypeLabels when no sample types are
        // selected.
        this.sampleTypes = sortedSampleTypesForBuild(build);
        queryChangeListeners = new ArrayList<>();

        // Snapshots are built before the listener is registered; otherwise an early event would
        // compare against a null field and throw.
        updateSimilarityParams(new SimilarityParams(this));
        updatePresentationParams(new PresentationParams(this));
        updateSvSimilarityParams(new SvSimilarityParams(this));

        // The lambda captures this, so from here on the tree holds a reference to this object for
        // as long as the listener stays registered.
        prefTree.addPreviousCasesQueryPreferencesListener(prefListener);
    }

    private List<SampleTypeModel> sortedSampleTypesForBuild(String build) {
        // Sorts the list returned for the build in place, by label and ignoring case; for example
        // "blood" comes before "Tumor", where a plain compareTo would put "Tumor" first.
        List<SampleTypeModel> sts = SampleTypeModel.getLoadedSampleTypesByBuild(build);
        Collections.sort(sts, new Comparator<SampleTypeModel>() {
            @Override
            public int compare(SampleTypeModel o1, SampleTypeModel o2) {
                return String.CASE_INSENSITIVE_ORDER.compare(o1.getLabel(), o2.getLabel());
            }
        });
        return sts;
    }

    List<SampleTypeModel> getAllSampleTypes() {
        // Returns a copy, so callers cannot reorder or change the cached list.
        return new ArrayList<>(sampleTypes);
    }

    /**
     * A list of the currently selected sample types for the SCP query.
     *
     */
    public List<SampleTypeModel> getSelectedSampleTypes() {
        // Read live from the tree each time; the tree decides what an empty result means for the
        // stored preference.
        return prefTree.getCurrentSampleTypesInQuery();
    }

    /**
     * Sets the currently selected sample types for the SCP query.
     */
    public void setSelectedSampleTypes(List<SampleTypeModel> updatedSts) {
        prefTree.setSampleTypes(updatedSts);
    }

    /**
     * Returns all sample types if none are explicitly selected; otherwise it
     * returns the selected sample types.
     *
     */
    public List<SampleTypeModel> getEffectiveSelectedSampleTypes() {
        List<SampleTypeModel> selected = getSelectedSampleTypes();
        // An empty selection means every loaded sample type; for example, with three types loaded
        // and none selected, all three labels go into the query.
        if (selected.isEmpty()) {
            return getAllSampleTypes();
        }
        return selected;
    }

    /**
     * Returns the sample type labels for the effective sample types selection.
     *
     */
    public List<String> getEffectiveSampleTypeLabels() {
        // Labels come out in the same order as the effective list, which matters because
        // SimilarityParams compares its label array in order.
        List<SampleTypeModel> effective = getEffectiveSelectedSampleTypes();
        List<String> result = new ArrayList<>();
        for (SampleTypeModel stm : effective) {
            result.add(stm.getLabel());
        }
        return result;
    }

    // number of sample types loaded for the build
    public int totalCount() {
        // Counts every loaded type, whatever the current selection.
        return sampleTypes.size();
    }

    // ~ GETTERS ---------------------------------------------------------
    public boolean isMinimumSimilarityScoreEnabled() {
        // The minimum score and its bounds all come from the same DoubleFilterValue; the enabled
        // flag decides whether the value reaches the query at all.
        DoubleFilterValue scorePref = prefTree.getSimilarityScorePrefFilterValue();
        return scorePref.isEnabled();
    }

    public double getMinimumSimilarityScore() {
        DoubleFilterValue scorePref = prefTree.getSimilarityScorePrefFilterValue();
        return scorePref.getValue();
    }

    public double getMinimumSimilarityScoreUpperBound() {
        DoubleFilterValue scorePref = prefTree.getSimilarityScorePrefFilterValue();
        return scorePref.getUpperBound();
    }

    public double getMinimumSimilarityScoreLowerBound() {
        DoubleFilterValue scorePref = prefTree.getSimilarityScorePrefFilterValue();
        return scorePref.getLowerBound();
    }

    // ~ SETTERS ---------------------------------------------------------
    public void setMinimumSimilarityScoreEnabled(boolean enabled) {
        DoubleFilterValue scorePref = prefTree.getSimilarityScorePrefFilterValue();
        scorePref.setEnabled(enabled);
    }

    /**
     * Only writes the preference; the cached SimilarityParams stays as it is until the tree fires
     * its change event, for example after notifyChanged.
     */
    public void setMinimumSimilarity(double score) {
        DoubleFilterValue scorePref = prefTree.getSimilarityScorePrefFilterValue();
        scorePref.setValue(score);
    }

    public void setResultLimitEnabled(boolean enabled) {
        LongFilterValue resultLimitPref = prefTree.getResultLimitCountPrefValue();
        resultLimitPref.setEnabled(enabled);
    }

    public boolean isResultLimitEnabled() {
        LongFilterValue resultLimitPref = prefTree.getResultLimitCountPrefValue();
        return resultLimitPref.isEnabled();
    }

    public void setResultLimitCount(long count) {
        LongFilterValue resultLimitPref = prefTree.getResultLimitCountPrefValue();
        resultLimitPref.setValue(count);
    }

    public long getResultLimitCount() {
        LongFilterValue resultLimitPref = prefTree.getResultLimitCountPrefValue();
        return resultLimitPref.getValue();
    }

    // ~ SORT KEY PREFERENCE ---------------------------------------------
    /**
     * Sort key values for the similar cases results.
     *
     */
    public static enum SortKey {
        /**
         * Each constant pairs the Scala QueryClient sort key used in queries with a display label.
         */
        SIMILARITY(QueryClient.SortKey$.MODULE$.SIMILARITY(), "Similarity"),
        PROCESSED_DATE(QueryClient.SortKey$.MODULE$.PROCESSED_DATE(), "Processed Date"),
        SAMPLE_NAME(QueryClient.SortKey$.MODULE$.SAMPLE_NAME(), "Sample Name");

        public final Enumeration.Value scalaSortKey;
        final String sortLabel;

        private SortKey(Enumeration.Value scalaSortKey, String sortLabel) {
            this.scalaSortKey = scalaSortKey;
            this.sortLabel = sortLabel;
        }

        /**
         * Matches the constant name exactly, case included: "SAMPLE_NAME" gives SAMPLE_NAME, while
         * the label "Sample Name" or null gives an empty Optional.
         */
        public static Optional<SortKey> fromString(String sortKeyValue) {
            for (SortKey sortKey : values()) {
                if (sortKey.name().equals(sortKeyValue)) {
                    return Optional.of(sortKey);
                }
            }
            return Optional.empty();
        }
    }

    public void setSortKey(SortKey sortKey) {
        EventFilterPreferenceValue<SortKey> resultSortKey =
                prefTree.getSortKeyPrefValue();
        resultSortKey.setValue(sortKey);
    }

    /**
     * Reads the CN/seqvar sort key; SV results use getSvSortKey instead.
     */
    public SortKey getSortKey() {
        EventFilterPreferenceValue<SortKey> resultSortKey =
                prefTree.getSortKeyPrefValue();
        return resultSortKey.getValue();
    }

    // ~ DUPLICATE SAMPLE QUERY MODE PREFERENCE --------------------------
    public static enum DupSampleQueryMode {
        INCLUDE_DUP_SAMPLES,
        FILTER_DUP_SAMPLES
    }

    public DupSampleQueryMode getDupSampleQueryModePref() {
        // The mode reaches queries only through SimilarityParams.includeDuplicates, which is true
        // just for INCLUDE_DUP_SAMPLES.
        return prefTree.getDuplicateSampleQueryModePrefValue().getValue();
    }

    public void setDuplicateSampleModPref(DupSampleQueryMode value) {
        prefTree.getDuplicateSampleQueryModePrefValue().setValue(value);
    }

    // ~ CN QUERY MODE PREFERENCE ----------------------------------------
    /**
     * Copy number query mode; COMBINED_CN makes the similarity query
     * CN-agnostic.
     */
    public static enum CNQueryMode {
        SAME_EVENT,
        COMBINED_CN;
    }

    public CNQueryMode getCNQueryModePref() {
        return prefTree.getCnQueryModePrefValue().getValue();
    }

    public void setCnQueryModPref(CNQueryMode value) {
        prefTree.getCnQueryModePrefValue().setValue(value);
    }

    // ~ KB QUERY MODE PREFERENCE ----------------------------------------
    public static enum KbQueryMode {
        MATCH_CANCER_TYPE, ALL_KB_MATCHES
    }

    public KbQueryMode getKBQueryModePref() {
        return prefTree.getKbQueryModePrefValue().getValue();
    }

    public void setKbQueryModPref(KbQueryMode value) {
        prefTree.getKbQueryModePrefValue().setValue(value);
    }

    // ~ SV: Various query settings ---------------------------------------
    public static enum SvRegionQueryMode {
        OVERLAP, DISTANCE
    }

    /**
     * Package-private SV and seqvar settings are used by other classes in this package when they
     * build queries; the seqvar mode feeds SimilarityParams.seqvarAlleleSpecific.
     */
    SvRegionQueryMode getSvRegionQueryMode() {
        return prefTree.getSvRegionQueryModePrefValue().getValue();
    }

    void setSvRegionQueryMode(SvRegionQueryMode value) {
        prefTree.getSvRegionQueryModePrefValue().setValue(value);
    }

    public static enum SeqvarQueryMode {
        OVERLAP, ALLELE_SPECIFIC
    }

    SeqvarQueryMode getSeqvarQueryMode() {
        return prefTree.getSeqvarQueryModePrefValue().getValue();
    }

    void setSeqvarQueryMode(SeqvarQueryMode value) {
        prefTree.getSeqvarQueryModePrefValue().setValue(value);
    }

    public boolean isSvDelDupPaddingEnabled() {
        return prefTree.getSvDelDupPaddingPrefValue().isEnabled();
    }

    public void setSvDelDupPaddingEnabled(boolean enable) {
        prefTree.getSvDelDupPaddingPrefValue().setEnabled(enable);
    }

    public boolean isSvInsIvdPaddingEnabled() {
        return prefTree.getSvInsIvdPaddingPrefValue().isEnabled();
    }

    public void setSvInsIvdPaddingEnabled(boolean enable) {
        prefTree.getSvInsIvdPaddingPrefValue().setEnabled(enable);
    }

    int getSvDelDupPadding() {
        // The stored value is narrowed to int with intValue(); the setter takes a long, so padding
        // values outside the int range do not come back unchanged.
        return prefTree.getSvDelDupPaddingPrefValue().getValue().intValue();
    }

    void setSvDelDupPadding(long padding) {
        prefTree.getSvDelDupPaddingPrefValue().setValue(padding);
    }

    int getSvInsIvdPadding() {
        return prefTree.getSvInsIvdPaddingPrefValue().getValue().intValue();
    }

    void setSvInsIvdPadding(long padding) {
        prefTree.getSvInsIvdPaddingPrefValue().setValue(padding);
    }

    public boolean isDelDupSvlenMinRatioEnabled() {
        return prefTree.getDelDupSvlenMinRatioPrefValue().isEnabled();
    }

    public void setDelDupSvlenMinRatioEnabled(boolean enable) {
        prefTree.getDelDupSvlenMinRatioPrefValue().setEnabled(enable);
    }

    public boolean isInsIvdSvlenMinRatioEnabled() {
        return prefTree.getInsIvdSvlenMinRatioPrefValue().isEnabled();
    }

    public void setInsIvdSvlenMinRatioEnabled(boolean enable) {
        prefTree.getInsIvdSvlenMinRatioPrefValue().setEnabled(enable);
    }

    double getDelDupSvlenMinRatio() {
        return prefTree.getDelDupSvlenMinRatioPrefValue().getValue();
    }

    void setDelDupSvlenMinRatio(double ratio) {
        prefTree.getDelDupSvlenMinRatioPrefValue().setValue(ratio);
    }

    double getInsIvdSvlenMinRatio() {
        return prefTree.getInsIvdSvlenMinRatioPrefValue().getValue();
    }

    void setInsIvdSvlenMinRatio(double ratio) {
        prefTree.getInsIvdSvlenMinRatioPrefValue().setValue(ratio);
    }

    public double getSvDelDupOverlapPercent() {
        return prefTree.getSvDelDupOverlapPercentPrefValue().getValue();
    }

    public void setSvDelDupOverlapPercent(double percent) {
        prefTree.getSvDelDupOverlapPercentPrefValue().setValue(percent);
    }

    public boolean isSvGdPaddingEnabled() {
        return prefTree.getSvGdPaddingPrefValue().isEnabled();
    }

    public void setSvGdPaddingEnabled(boolean enable) {
        prefTree.getSvGdPaddingPrefValue().setEnabled(enable);
    }

    int getSvGdPadding() {
        return prefTree.getSvGdPaddingPrefValue().getValue().intValue();
    }

    void setSvGdPadding(long padding) {
        prefTree.getSvGdPaddingPrefValue().setValue(padding);
    }

    /**
     * The match-direction setting is stored as the enabled flag of its preference value, not as a
     * value.
     */
    boolean getSvMatchDirections() {
        return prefTree.getSvMatchDirectionPrefValue().isEnabled();
    }

    void setSvMatchDirections(boolean enable) {
        prefTree.getSvMatchDirectionPrefValue().setEnabled(enable);
    }

    // ~ SV SORT KEY -----------------------------------------------------
    // This is a separate preference since SV allows different sort keys
    // than CN and sequence variants do.
    void setSvSortKey(SortKey sortKey) {
        EventFilterPreferenceValue<SortKey> resultSortKey =
                prefTree.getSvSortKeyPrefValue();
        resultSortKey.setValue(sortKey);
    }

    SortKey getSvSortKey() {
        EventFilterPreferenceValue<SortKey> resultSortKey =
                prefTree.getSvSortKeyPrefValue();
        return resultSortKey.getValue();
    }

    // ~ METHODS FOR TRACKING SETTER CHANGES -----------------------------
    public void addListener(SimilarCasesOptions.Listener l) {
        // Listeners are called synchronously from the preference listener.
        queryChangeListeners.add(l);
    }

    public void removeListener(SimilarCasesOptions.Listener l) {
        // Removes only the first equal entry, so a listener added twice stays registered once.
        queryChangeListeners.remove(l);
    }

    public void notifyChanged() {
        // Asks the tree to fire the previous-cases event; that event is what refreshes the
        // snapshots and calls the Listeners here.
        prefTree.firePreviousCasesQueryPreferencesChanged();
    }

    private void notifyPreviousCasesListeners(boolean queryChanged, boolean presentationChanged) {
        // Iterates the ArrayList directly, so a listener must not add or remove listeners during
        // the callback or the loop throws ConcurrentModificationException.
        for (SimilarCasesOptions.Listener l : queryChangeListeners) {
            l.previousCasesQueryChanged(queryChanged, presentationChanged);
        }
    }
    private void notifyKbQueryModeListeners() {
        for (SimilarCasesOptions.Listener l : queryChangeListeners) {
            l.kbQueryModeChanged();
        }
    }

    // ~ INNER CLASSES ---------------------------------------------------
    public static interface Listener {
        /**
         * queryChanged is true when the similarity or SV parameters changed; presentationChanged
         * is true when the result limit or sort key changed.
         */
        public void previousCasesQueryChanged(boolean queryChanged, boolean presentationChanged);
        public void kbQueryModeChanged();
    }

    /**
     * Immutable query parameters captured from the current options.
     */
    public static final class SimilarityParams {
        public final String[] sampleTypeNames;
        public final boolean includeDuplicates;
        public final boolean cnAgnostic;
        public final boolean seqvarAlleleSpecific;
        public final Double minimumSimilarityScore;

        private SimilarityParams(SimilarCasesOptions queryOptions) {
            // Each field is read from the live preferences at construction, so a snapshot does not
            // follow later preference changes.
            this.includeDuplicates =
                    queryOptions.getDupSampleQueryModePref() == DupSampleQueryMode.INCLUDE_DUP_SAMPLES;
            this.cnAgnostic =
                    queryOptions.getCNQueryModePref() == CNQueryMode.COMBINED_CN;
            this.seqvarAlleleSpecific =
                    queryOptions.getSeqvarQueryMode() == SeqvarQueryMode.ALLELE_SPECIFIC;
            // Holds the effective labels, so an empty selection is stored as every loaded label
            // rather than as an empty array.
            this.sampleTypeNames = queryOptions.getEffectiveSampleTypeLabels()
                    .toArray(new String[0]);
            // null stands for "no minimum score" when the filter is disabled; Option.apply turns
            // that null into None for QueryClient.
            this.minimumSimilarityScore =
                    (queryOptions.isMinimumSimilarityScoreEnabled())
                    ? queryOptions.getMinimumSimilarityScore() : null;
        }

        public QueryClient.SimilarityParams asQueryClientSimilarityParams() {
            return new QueryClient.SimilarityParams(
                    this.sampleTypeNames,
                    Option.apply(minimumSimilarityScore),
                    this.cnAgnostic,
                    this.seqvarAlleleSpecific,
                    this.includeDuplicates);
        }

        public QueryClient.BaseSvParams asSvParams() {
            // SV queries take only the sample types and the duplicate flag from this snapshot.
            return new QueryClient.BaseSvParams(this.sampleTypeNames, this.includeDuplicates);
        }

        //<editor-fold defaultstate="collapsed" desc="lombok-generated" region="Getters/Hash/ToString/Equals">
        public String[] getSampleTypeNames() {
            return this.sampleTypeNames;
        }

        public boolean isIncludeDuplicates() {
            return this.includeDuplicates;
        }

        public boolean isCnAgnostic() {
            return this.cnAgnostic;
        }

        public boolean isSeqvarAlleleSpecific() {
            return this.seqvarAlleleSpecific;
        }

        public Double getMinimumSimilarityScore() {
            return this.minimumSimilarityScore;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof SimilarCasesOptions.SimilarityParams)) {
                return false;
            }
            final SimilarCasesOptions.SimilarityParams other = (SimilarCasesOptions.SimilarityParams) o;
            if (this.isIncludeDuplicates() != other.isIncludeDuplicates()) {
                return false;
            }
            if (this.isCnAgnostic() != other.isCnAgnostic()) {
                return false;
            }
            if (this.isSeqvarAlleleSpecific() != other.isSeqvarAlleleSpecific()) {
                return false;
            }
            // Two disabled scores are both null and count as equal, whatever value each stored
            // preference holds.
            final Object this$minimumSimilarityScore = this.getMinimumSimilarityScore();
            final Object other$minimumSimilarityScore = other.getMinimumSimilarityScore();
            if (this$minimumSimilarityScore == null ? other$minimumSimilarityScore != null : !this$minimumSimilarityScore.equals(other$minimumSimilarityScore)) {
                return false;
            }
            // The comparison is by element and in order, so ["A","B"] and ["B","A"] count as
            // different and a reordered selection is reported as a query change.
            if (!Arrays.deepEquals(this.getSampleTypeNames(), other.getSampleTypeNames())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            // Each boolean adds 79 for true and 97 for false, and a null score adds 43, so that
            // equal snapshots always produce equal hashes.
            result = result * PRIME + (this.isIncludeDuplicates() ? 79 : 97);
            result = result * PRIME + (this.isCnAgnostic() ? 79 : 97);
            result = result * PRIME + (this.isSeqvarAlleleSpecific() ? 79 : 97);
            final Object $minimumSimilarityScore = this.getMinimumSimilarityScore();
            result = result * PRIME + ($minimumSimilarityScore == null ? 43 : $minimumSimilarityScore.hashCode());
            result = result * PRIME + Arrays.deepHashCode(this.getSampleTypeNames());
            return result;
        }

        @Override
        public String toString() {
            return "SimilarCasesOptions.SimilarityParams(sampleTypeNames=" + Arrays.deepToString(this.getSampleTypeNames()) + ", includeDuplicates=" + this.isIncludeDuplicates() + ", cnAgnostic=" + this.isCnAgnostic() + ", seqvarAlleleSpecific=" + this.isSeqvarAlleleSpecific() + ", minimumSimilarityScore=" + this.getMinimumSimilarityScore() + ")";
        }
        //</editor-fold>
    }

    /**
     * Snapshot of the settings that affect how results are shown, kept apart from the query
     * parameters.
     */
    public static class PresentationParams {
        public final Integer resultLimit;
        public final SortKey sortKey;

        private PresentationParams(SimilarCasesOptions queryOptions) {
            // null means no limit; the long count is cast to int, which keeps only its low 32
            // bits.
            this.resultLimit =
                    (queryOptions.isResultLimitEnabled())
                    ? (int) queryOptions.getResultLimitCount() : null;
            this.sortKey = queryOptions.getSortKey();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // getClass() is compared instead of instanceof, so an instance of a subclass never
            // equals a plain PresentationParams.
            if (o == null || getClass() != o.getClass()) return false;
            PresentationParams that = (PresentationParams) o;
            return Objects.equals(resultLimit, that.resultLimit) &&
                    Objects.equals(sortKey, that.sortKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(resultLimit, sortKey);
        }
    }

    private boolean isSimilarityParamsDifferent(SimilarityParams params) {
        // Relies on the cached snapshot being non-null, which the constructor ensures.
        return !similarityParams.equals(params);
    }

    private boolean isSvSimilarityParamsDifferent(SvSimilarityParams svParams) {
        return !svSimilarityParams.equals(svParams);
    }

    private boolean isPresentationParamsDifferent(PresentationParams params) {
        return !presentationParams.equals(params);
    }

    private void updateSimilarityParams(SimilarityParams params) {
        this.similarityParams = params;
    }

    private void updateSvSimilarityParams(SvSimilarityParams svParams) {
        this.svSimilarityParams = svParams;
    }

    private void updatePresentationParams(PresentationParams params) {
        this.presentationParams = params;
    }

    /**
     * Returns the cached snapshot, which can lag behind the setters until the next preference
     * event.
     */
    public SimilarityParams getSimilarityParams() {
        return this.similarityParams;
    }

    public SvSimilarityParams getSvSimilarityParams() {
        return this.svSimilarityParams;
    }

    public PresentationParams getPresentationParams() {
        return presentationParams;
    }
}
