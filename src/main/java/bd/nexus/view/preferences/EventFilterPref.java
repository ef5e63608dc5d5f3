/*
 * Builds default filter preferences for an event-filter view: copy-number, allelic (SNP),
 * sequence-variant, structural-variant, panel, region-match, linked-sample, VCF filter-tag and
 * text-search filters. Each static factory takes a PrefTree, constructs new preference-value
 * objects bound to it and returns them as a list or array. Identifiers are either the string
 * constants declared here or literal phrases. The factories share no state with one another, so
 * they can be called in any order. The only shared state is a static map of default bypass flags
 * per built-in filter node, which getBypassPreference wraps in a preference.
 */
package bd.nexus.view.preferences;

import bd.dbentities.SeqVarConsequence;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.SeqVarEvent;
import bd.nexus.io.bionano.BngType;
import bd.nexus.view.cn.drilldown.elements.sv.SvUiConstants;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarZygosityFilterNode;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

public class EventFilterPref {
    /**
     * Identifiers for the master show/hide switch of each event family; each one is the id of the
     * first entry built by the matching factory for CN, SNP, Seq Var and SV.
     */
    public static final String CN_EVENTS = "CN_EVENTS";
    public static final String SNP_EVENTS = "SNP_EVENTS";
    public static final String SEQVAR_EVENTS = "SEQVAR_EVENTS";
    public static final String SV_EVENTS = "SV_EVENTS";

    /**
     * Identifier of the free-text search preference built by initStringSearchFilterPreference.
     */
    public static final String STRING_SEARCH = "STRING_SEARCH";

    /**
     * Named identifiers exist only for the hUPD, isoUPD and mosaic allelic filters; the other SNP
     * entries below use their phrase text as the id, so editing that text changes their id.
     */
    public static final String SNP_EVENT_REMOVE_HUPD_ID = "SNP_EVENT_REMOVE_HUPD";
    public static final String SNP_EVENT_REMOVE_ISOUPD_ID = "SNP_EVENT_REMOVE_ISOUPD";
    public static final String SNP_EVENT_REMOVE_MOSAIC = "SNP_EVENT_REMOVE_MOSAIC";
    public static final String SNP_SIZE_REMOVE_HUPD_LESS_ID = "SNP_SIZE_REMOVE_HUPD_LESS";
    public static final String SNP_SIZE_REMOVE_ISOUPD_LESS_ID = "SNP_SIZE_REMOVE_ISOUPD_LESS";
    public static final String SNP_SIZE_REMOVE_HUPD_GREATER_ID = "SNP_SIZE_REMOVE_HUPD_GREATER";
    public static final String SNP_SIZE_REMOVE_ISOUPD_GREATER_ID = "SNP_SIZE_REMOVE_ISOUPD_GREATER";
    public static final String SNP_PROBES_REMOVE_HUPD_LESS_ID = "SNP_PROBES_REMOVE_HUPD_LESS";
    public static final String SNP_PROBES_REMOVE_ISOUPD_LESS_ID = "SNP_PROBES_REMOVE_ISOUPD_LESS";

    /**
     * SV identifiers: the eight EVENT_REMOVE ids switch off whole SV types, the LESS/GREATER pairs
     * bound size for five of those types, and the remaining four cover frequency, VAF and quality.
     * The EVENT_REMOVE string values keep the _ID suffix while the size values do not, and ids
     * must be matched exactly as written.
     */
    public static final String SV_EVENT_REMOVE_INSERTION_ID = "SV_EVENT_REMOVE_INSERTION_ID";
    public static final String SV_EVENT_REMOVE_DELETION_ID = "SV_EVENT_REMOVE_DELETION_ID";
    public static final String SV_EVENT_REMOVE_FUSION_ID = "SV_EVENT_REMOVE_FUSION_ID";
    public static final String SV_EVENT_REMOVE_TANDEM_DUP_ID = "SV_EVENT_REMOVE_TANDEM_DUP_ID";
    public static final String SV_EVENT_REMOVE_INVERTED_DUP_ID = "SV_EVENT_REMOVE_INVERTED_DUP_ID";
    public static final String SV_EVENT_REMOVE_INVERSION_ID = "SV_EVENT_REMOVE_INVERSION_ID";
    public static final String SV_EVENT_REMOVE_TRANSLOCATION_ID = "SV_EVENT_REMOVE_TRANSLOCATION_ID";
    public static final String SV_EVENT_REMOVE_UNDEFINED_ID = "SV_EVENT_REMOVE_UNDEFINED_ID";
    public static final String SV_REMOVE_INSERTION_LESS_ID = "SV_REMOVE_INSERTION_LESS";
    public static final String SV_REMOVE_DELETION_LESS_ID = "SV_REMOVE_DELETION_LESS";
    public static final String SV_REMOVE_TANDEM_DUP_LESS_ID = "SV_REMOVE_TANDEM_DUP_LESS";
    public static final String SV_REMOVE_INVERTED_DUP_LESS_ID = "SV_REMOVE_INVERTED_DUP_LESS";
    public static final String SV_REMOVE_INVERSION_LESS_ID = "SV_REMOVE_INVERSION_LESS";
    public static final String SV_REMOVE_INSERTION_GREATER_ID = "SV_REMOVE_INSERTION_GREATER";
    public static final String SV_REMOVE_DELETION_GREATER_ID = "SV_REMOVE_DELETION_GREATER";
    public static final String SV_REMOVE_TANDEM_DUP_GREATER_ID = "SV_REMOVE_TANDEM_DUP_GREATER";
    public static final String SV_REMOVE_INVERTED_DUP_GREATER_ID = "SV_REMOVE_INVERTED_DUP_GREATER";
    public static final String SV_REMOVE_INVERSION_GREATER_ID = "SV_REMOVE_INVERSION_GREATER";
    public static final String SV_PCNT_BNG_ID = "SV_PCNT_BNG_ID";
    public static final String SV_VAF_LESS_ID = "SV_VAF_LESS";
    public static final String SV_VAF_GREATER_ID = "SV_VAF_GREATER";
    public static final String SV_QUALITY_LESS_ID = "SV_QUALITY_LESS";

    /**
     * Both identifiers are used only by initCNFilterPreferences among the factories here.
     */
    public static final String CN_CONFIDENCE_SCORE_ID = "CN_CONFIDENCE_SCORE";
    public static final String CN_EVENT_REMOVE_MOSAIC = "CN_EVENT_REMOVE_MOSAIC";

    /**
     * Identifier given to the VCF filter-tag preference built by initFilterTagFilterPreference.
     */
    public static final String VCF_FILTER_TAG = "VCF_FILTER_TAG";

    /**
     * Region-match identifiers come as a frequency/count pair per event family; regionMatchFilters
     * builds all eight in this pair order.
     */
    public static final String CN_REGION_MATCH_MAX_FREQUENCY_ID = "CN_REGION_MATCH_MAX_FREQUENCY";
    public static final String CN_REGION_MATCH_MAX_COUNT_ID = "CN_REGION_MATCH_MAX_COUNT";
    public static final String SNP_REGION_MATCH_MAX_FREQUENCY_ID = "SNP_REGION_MATCH_MAX_FREQUENCY";
    public static final String SNP_REGION_MATCH_MAX_COUNT_ID = "SNP_REGION_MATCH_MAX_COUNT";
    public static final String SEQVAR_REGION_MATCH_MAX_FREQUENCY_ID = "SEQVAR_REGION_MATCH_MAX_FREQUENCY";
    public static final String SEQVAR_REGION_MATCH_MAX_COUNT_ID = "SEQVAR_REGION_MATCH_MAX_COUNT";
    public static final String SV_REGION_MATCH_MAX_FREQUENCY_ID = "SV_REGION_MATCH_MAX_FREQUENCY";
    public static final String SV_REGION_MATCH_MAX_COUNT_ID = "SV_REGION_MATCH_MAX_COUNT";

    /**
     * These padding ids are readable phrases rather than upper-case codes. The compound-only and
     * linked-sample sets are distinct ids with identical labels and defaults, so they form two
     * independent groups of settings.
     */
    public static final String COMPOUND_ONLY_GENE_PADDING_UPSTREAM_FOR_CNV = "Compound Only Filter Gene Padding Upstream For CNV";
    public static final String COMPOUND_ONLY_GENE_PADDING_UPSTREAM_FOR_SEQVAR = "Compound Only Filter Gene Padding Upstream For SeqVar";
    public static final String COMPOUND_ONLY_GENE_PADDING_DOWNSTREAM_FOR_CNV = "Compound Only Filter Gene Padding Downstream For CNV";
    public static final String COMPOUND_ONLY_GENE_PADDING_DOWNSTREAM_FOR_SEQVAR = "Compound Only Filter Gene Padding Downstream For SeqVar";

    public static final String LINKED_SAMPLE_GENE_PADDING_UPSTREAM_FOR_CNV = "Linked Sample Filter Gene Padding Upstream For CNV";
    public static final String LINKED_SAMPLE_GENE_PADDING_UPSTREAM_FOR_SEQVAR = "Linked Sample Filter Gene Padding Upstream For SeqVar";
    public static final String LINKED_SAMPLE_GENE_PADDING_DOWNSTREAM_FOR_CNV = "Linked Sample Filter Gene Padding Downstream For CNV";
    public static final String LINKED_SAMPLE_GENE_PADDING_DOWNSTREAM_FOR_SEQVAR = "Linked Sample Filter Gene Padding Downstream For SeqVar";

    public static final String LINKED_SAMPLE_MATCH_OMIM_INHERITANCE_MODE = "Linked Sample Filter Match OMIM Inheritance Mode";

    /**
     * Bases per kilobase; the padding and size preferences below are in Kb/kb, so a 300 Kb padding
     * corresponds to 300 × 1000 = 300,000 bases.
     */
    public static final int BP_PER_KB = 1000;

    /**
     * Builds one selection entry per sequence-variant event type and one per consequence, each
     * keyed by its enum name() and defaulting to its filterDefault(). Neither list may be null,
     * because isEmpty() is called on each. The result holds the events first, then the
     * consequences, then a catch-all entry.
     */
    static public List<EventFilterPreferenceValue> initSeqVarSelectionPreferences(
            final PrefTree prefTree,
            final List<SeqVarEvent> seqVarEvents,
            final List<SeqVarConsequence> seqVarConsequences)
    {
        // A growable ArrayList is returned; when both inputs are empty it is returned empty.
        ArrayList<EventFilterPreferenceValue> prefsList = new ArrayList<>();
        if (!seqVarEvents.isEmpty() || !seqVarConsequences.isEmpty()) {
            if (!seqVarEvents.isEmpty()) {
                for (SeqVarEvent event : seqVarEvents) {
                    // The id is the enum constant's name(), so renaming a constant changes the id
                    // of its preference.
                    prefsList.add(new EventFilterPreferenceValue(prefTree, event.name(), event.filterDefault(), null));
                }
            }
            // The catch-all CONSEQUENCE_NONE_SPECIFIED entry, default false, is added only when at
            // least one consequence exists. Example: 2 events and 3 consequences give 2 + 3 + 1 =
            // 6 entries, while 2 events and no consequences give just 2.
            if (!seqVarConsequences.isEmpty()) {
                for (SeqVarConsequence consequence : seqVarConsequences) {
                    prefsList.add(new EventFilterPreferenceValue(prefTree, consequence.name(), consequence.filterDefault(), null));
                }
                // extra entry for events without a specified consequence
                prefsList.add(new EventFilterPreferenceValue(prefTree, SeqVarConstants.CONSEQUENCE_NONE_SPECIFIED(), false, null));
            }
        }

        return prefsList;
    }

    /**
     * Builds the sequence-variant filters in this list order: master switch, ClinVar class and
     * rating sets, OMIM and zygosity toggles, read-fraction and read-count thresholds,
     * compound-only gene padding, interest-level filters and in-silico predictor settings.
     */
    static public List<EventFilterPreferenceValue> initSeqVarFilterPreferences(final PrefTree prefTree) {

        ArrayList<EventFilterPreferenceValue> prefsList = new ArrayList<>();

        prefsList.add(new EventFilterPreferenceValue(prefTree, SEQVAR_EVENTS, "Show/Hide Sequence Variant Events", false, null));

        //add clinvar classification filters
        prefsList.add(new ClinvarClassificationPrefValue(prefTree, "SEQVAR_CLINVAR_CLASSIFICATION_FILTERS"));

        //add clinvar ratings filters
        prefsList.add(new ClinVarClassificationRatingPrefValue(prefTree, "SEQVAR_CLINVAR_CLASSIFICATION_RATINGS"));

        // Zygosity ids come from SeqVarZygosityFilterNode, and the same string serves as both id
        // and label; only the OMIM label gets a "Show " prefix.
        prefsList.add(new EventFilterPreferenceValue(prefTree, SeqVarZygosityFilterNode.OMIM_MATCHED, "Show " + SeqVarZygosityFilterNode.OMIM_MATCHED, false, null));
        prefsList.add(new EventFilterPreferenceValue(prefTree, SeqVarZygosityFilterNode.HOMOZYGOUS, SeqVarZygosityFilterNode.HOMOZYGOUS, false, null));
        prefsList.add(new EventFilterPreferenceValue(prefTree, SeqVarZygosityFilterNode.HETEROZYGOUS, SeqVarZygosityFilterNode.HETEROZYGOUS, false, null));
        prefsList.add(new EventFilterPreferenceValue(prefTree, SeqVarZygosityFilterNode.HEMIZYGOUS, SeqVarZygosityFilterNode.HEMIZYGOUS, false, null));

        // Read-fraction threshold with default 5.0 in a 0.0 to 100.0 percent range. This and the
        // predictor minimum count are the only entries in this group passing true as the flag
        // argument.
        prefsList.add(new DoubleFilterValue(prefTree, "Remove events with frequency less than", "Remove events with variant read fraction less than", true, 5.0, 0.0, 100.0, "%"));
        // The read-count threshold uses the long literal 20l, so the default is 20 reads, with no
        // unit text.
        prefsList.add(new LongFilterValue(prefTree, "SEQVAR_ALLELE_DEPTH_FILTER", "Remove events with variant read count less than", false, 20l, ""));

        // Compound-only padding defaults to 300 Kb upstream and 10 Kb downstream for both CNV and
        // Seq Var, each limited to 0 to 1000 Kb. initLinkedSampleEventFilterPreferences repeats
        // these numbers under its own ids.
        prefsList.add(new DoubleFilterValue(prefTree, COMPOUND_ONLY_GENE_PADDING_UPSTREAM_FOR_CNV, "upstream for CNV", false, 300., 0., 1000., "Kb"));
        prefsList.add(new DoubleFilterValue(prefTree, COMPOUND_ONLY_GENE_PADDING_UPSTREAM_FOR_SEQVAR, "upstream for Seq Var", false, 300., 0., 1000., "Kb"));
        prefsList.add(new DoubleFilterValue(prefTree, COMPOUND_ONLY_GENE_PADDING_DOWNSTREAM_FOR_CNV, "downstream for CNV", false, 10., 0., 1000., "Kb"));
        prefsList.add(new DoubleFilterValue(prefTree, COMPOUND_ONLY_GENE_PADDING_DOWNSTREAM_FOR_SEQVAR, "downstream for Seq Var", false, 10., 0., 1000., "Kb"));

        // The interest-level cut-off defaults to protein_altering_variant, while the list filter
        // on the next line defaults to MutationAssessor_medium.
        prefsList.add(new EventFilterPreferenceValue(prefTree, "SEQVAR_TRANSCRIPT_INTEREST_LINE", "Remove Seq Var events with transcript interest level below", false, "protein_altering_variant"));
        prefsList.add(new SeqVarInterestListFilterPrefValue(prefTree, "SEQVAR_TRANSCRIPT_INTEREST_LIST_FILTER", "Remove Seq Var events with transcript interest level", "MutationAssessor_medium"));

        prefsList.add(new InSilicoInterestLevelPrefValue(prefTree, "SEQVAR_TRANCRIPT_PREDICTOR_INTEREST_LEVELS"));
        prefsList.add(new InSilicoPredictorPrefValue(prefTree, "SEQVAR_TRANSCRIPT_PREDICTOR_FILTERS"));
        // The minimum predictor count is built without a label argument and defaults to 0.
        prefsList.add(new LongFilterValue(prefTree, "SEQVAR_TRANCRIPT_PREDICTOR_MINIMUM_COUNT", true, 0l, ""));

        return prefsList;
    }

    /**
     * Returns a fixed-size list from Arrays.asList: set() works, but add() or remove() throw
     * UnsupportedOperationException. The four inheritance patterns come first, all with false
     * arguments, then the gene padding values and the OMIM inheritance-mode switch.
     */
    static public List<EventFilterPreferenceValue<?>> initLinkedSampleEventFilterPreferences(PrefTree prefTree) {
        return Arrays.asList(
                new LinkedSeqVarFilterPrefValue(prefTree, "De Novo", false, false),
                new LinkedSeqVarFilterPrefValue(prefTree, "Recessive", false, false),
                new LinkedSeqVarFilterPrefValue(prefTree, "Dominant", false, false),
                new LinkedSeqVarFilterPrefValue(prefTree, "X-Linked", false, false),
                new DoubleFilterValue(prefTree, LINKED_SAMPLE_GENE_PADDING_UPSTREAM_FOR_CNV, "upstream for CNV", false, 300., 0., 1000., "Kb"),
                new DoubleFilterValue(prefTree, LINKED_SAMPLE_GENE_PADDING_UPSTREAM_FOR_SEQVAR, "upstream for Seq Var", false, 300., 0., 1000., "Kb"),
                new DoubleFilterValue(prefTree, LINKED_SAMPLE_GENE_PADDING_DOWNSTREAM_FOR_CNV, "downstream for CNV", false, 10., 0., 1000., "Kb"),
                new DoubleFilterValue(prefTree, LINKED_SAMPLE_GENE_PADDING_DOWNSTREAM_FOR_SEQVAR, "downstream for Seq Var", false, 10., 0., 1000., "Kb"),
                new EventFilterPreferenceValue<>(prefTree, LINKED_SAMPLE_MATCH_OMIM_INHERITANCE_MODE, "Also match OMIM inheritance mode", false, null)
                );
    }

    /**
     * Eight region-match thresholds, a frequency then a count for CN, SNP, Seq Var and SV in turn.
     * Frequencies default to 0.0 in a 0 to 100 percent range and counts default to 1. The list is
     * fixed-size, as with every Arrays.asList result.
     */
    static public List<EventFilterPreferenceValue> regionMatchFilters(final PrefTree prefTree) {
        return Arrays.asList(
                new DoubleFilterValue(prefTree, CN_REGION_MATCH_MAX_FREQUENCY_ID, "Remove events with frequency higher than", false, 0.0, 0.0, 100.0, "%"),
                new LongFilterValue(prefTree, CN_REGION_MATCH_MAX_COUNT_ID, "Remove events seen more than", false, 1l, "times"),
                new DoubleFilterValue(prefTree, SNP_REGION_MATCH_MAX_FREQUENCY_ID, "Remove events with frequency higher than", false, 0.0, 0.0, 100.0, "%"),
                new LongFilterValue(prefTree, SNP_REGION_MATCH_MAX_COUNT_ID, "Remove events seen more than", false, 1l, "times"),
                new DoubleFilterValue(prefTree, SEQVAR_REGION_MATCH_MAX_FREQUENCY_ID, "Remove events with frequency higher than", false, 0.0, 0.0, 100.0, "%"),
                new LongFilterValue(prefTree, SEQVAR_REGION_MATCH_MAX_COUNT_ID, "Remove events seen more than", false, 1l, "times"),
                new DoubleFilterValue(prefTree, SV_REGION_MATCH_MAX_FREQUENCY_ID, "Remove events with frequency higher than", false, 0.0, 0.0, 100.0, "%"),
                new LongFilterValue(prefTree, SV_REGION_MATCH_MAX_COUNT_ID, "Remove events seen more than", false, 1l, "times")
        );
    }

    /**
     * The population-frequency/quality values and their enable switches are held as two separate
     * preferences in a fixed-size list.
     */
    static public List<EventFilterPreferenceValue> seqVarPopFreqAndQualFilters(final PrefTree prefTree) {
        return Arrays.asList(
            new PopFreqQualityFilterValuePref(prefTree, "POP_FREQ_QUAL_FILTER_VALUES"),
            new PopFreqQualityFilterEnablePref(prefTree, "POP_FREQ_QUAL_FILTER_ENABLES")
        );
    }

    /**
     * Builds the copy-number filters as an array: master switch, event-type removals,
     * sex-chromosome and mosaic removals, size bounds in kb, probe-count minimums, a significance
     * cut-off, and removals of gains or losses not covered by an allelic event. Most ids here are
     * the phrase text itself.
     */
    static public EventFilterPreferenceValue[] initCNFilterPreferences(final PrefTree prefTree) {
        // The trailing comma after the last element is legal in a Java array initializer and adds
        // no element, so the array holds 16 entries. The size bounds default to 0.0 with
        // Double.POSITIVE_INFINITY as maximum, and the significance cut-off defaults to 0.00001
        // within 0.0 to 1.0.
        return new EventFilterPreferenceValue[] {
                new EventFilterPreferenceValue(prefTree, CN_EVENTS, "Show/Hide Copy Number Events" , false, null),
                new EventFilterPreferenceValue(prefTree, "Remove One Copy Gains", "Remove Gains", false, null),
                new EventFilterPreferenceValue(prefTree, "Remove High Copy Gains", "Remove Amplifications", false, null),
                new EventFilterPreferenceValue(prefTree, "Remove One Copy Loss", "Remove Losses", false, null),
                new EventFilterPreferenceValue(prefTree, "Remove Homozygous", "Remove Homozygous/Hemizygous Losses", false, null),

                new EventFilterPreferenceValue(prefTree,"Remove copy number events from sex chromosomes", false, null),
                new EventFilterPreferenceValue(prefTree, CN_EVENT_REMOVE_MOSAIC, "Remove Mosaic Events", false, null),

                new DoubleFilterValue(prefTree, "Remove gains smaller than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),
                new DoubleFilterValue(prefTree, "Remove losses smaller than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),
                new DoubleFilterValue(prefTree, "Remove gains larger than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),
                new DoubleFilterValue(prefTree, "Remove losses larger than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),

                new LongFilterValue(prefTree, "Remove gains with fewer than", false, 0l, "probes"),
                new LongFilterValue(prefTree, "Remove losses with fewer than", false, 0l, "probes"),

                new DoubleFilterValue(prefTree, CN_CONFIDENCE_SCORE_ID, "Remove events with significance greater than", false, 0.00001, 0.0, 1.0, null),

                new EventFilterPreferenceValue(prefTree, "Remove gains not covered by an allelic event", false, null),
                new EventFilterPreferenceValue(prefTree, "Remove losses not covered by an allelic event", false, null),
        };
    }

    /**
     * Builds the allelic filters: master switch and call-type removals, then smaller-than and
     * larger-than size bounds in kb and fewer-than probe counts for AI, AOH, hUPD and isoUPD. Last
     * come two removals for regions overlapping copy-number events, the only entries here passing
     * true.
     */
    static public EventFilterPreferenceValue[] initSNPFilterPreferences(final PrefTree prefTree) {
        return new EventFilterPreferenceValue[] {
                new EventFilterPreferenceValue(prefTree, SNP_EVENTS, "Show/Hide Allelic Homozygosity Events", false, null),

                new EventFilterPreferenceValue(prefTree, "Remove all allelic imbalance calls", false, null),
                new EventFilterPreferenceValue(prefTree, "Remove all AOH calls", false, null),
                new EventFilterPreferenceValue(prefTree,"Remove allelic calls from sex chromosomes", false, null),
                new EventFilterPreferenceValue(prefTree, SNP_EVENT_REMOVE_HUPD_ID, "Remove all hUPD calls", false, null),
                new EventFilterPreferenceValue(prefTree, SNP_EVENT_REMOVE_ISOUPD_ID, "Remove all isoUPD calls", false, null),
                new EventFilterPreferenceValue(prefTree, SNP_EVENT_REMOVE_MOSAIC, "Remove Mosaic Events", false, null),


                new DoubleFilterValue(prefTree, "Remove AI calls smaller than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),
                new DoubleFilterValue(prefTree, "Remove AOH calls smaller than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),
                new DoubleFilterValue(prefTree, SNP_SIZE_REMOVE_HUPD_LESS_ID, "Remove hUPD calls smaller than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),
                new DoubleFilterValue(prefTree, SNP_SIZE_REMOVE_ISOUPD_LESS_ID, "Remove isoUPD calls smaller than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),

                new DoubleFilterValue(prefTree, "Remove AI calls larger than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),
                new DoubleFilterValue(prefTree, "Remove AOH calls larger than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),
                new DoubleFilterValue(prefTree, SNP_SIZE_REMOVE_HUPD_GREATER_ID, "Remove hUPD calls larger than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),
                new DoubleFilterValue(prefTree, SNP_SIZE_REMOVE_ISOUPD_GREATER_ID, "Remove isoUPD calls larger than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),

                new LongFilterValue(prefTree, "Remove AI calls with fewer than", false, 0l, "probes"),
                new LongFilterValue(prefTree, "Remove AOH calls with fewer than", false, 0l, "probes"),
                new LongFilterValue(prefTree, SNP_PROBES_REMOVE_HUPD_LESS_ID, "Remove hUPD calls with fewer than", false, 0l, "probes"),
                new LongFilterValue(prefTree, SNP_PROBES_REMOVE_ISOUPD_LESS_ID, "Remove isoUPD calls with fewer than", false, 0l, "probes"),

                new EventFilterPreferenceValue(prefTree, "Remove AOH regions that are also copy number loss", true, null),
                new EventFilterPreferenceValue(prefTree, "Remove allelic imbalance regions that are also copy number events", true, null)
        };
    }

    /**
     * Two Seq Var correlation filters built apart from initSNPFilterPreferences; each id is a
     * "Remove ... that don't have" phrase, and its label states the same rule as "Show only ...".
     */
    static public EventFilterPreferenceValue[] initSNPWithSeqVarCorrelationFilterPreferences(final PrefTree prefTree) {
        return new EventFilterPreferenceValue[] {
                new EventFilterPreferenceValue(prefTree, "Remove AOH regions that don't have overlapping visible Seq Var event", "Show only AOH regions with visible Seq Var event", false, null),
                new EventFilterPreferenceValue(prefTree, "Remove Allelic Imbalance regions that don't have overlapping visible Seq Var event", "Show only Allelic Imbalance Regions with visible Seq Var events", false, null)
        };
    }

    /**
     * Builds the structural-variant filters: master switch, VAF bounds and frequency cap, eight
     * type removals whose labels come from SvUiConstants, size bounds for five types, and a
     * quality minimum defaulting to 20.0 with no finite maximum.
     */
    static public EventFilterPreferenceValue[] initSvFilterPreferences(final PrefTree prefTree) {
        // Label parts for the type removals: a type label L gives "Remove SV " + L + "s". The
        // inversion entry joins the paired and unpaired inversion labels with " and ", so one
        // switch covers both inversion types.
        String prefixRemoveSv = "Remove SV ";
        String suffixPlural = "s";
        // Both VAF bounds use the range 0.0 to 1.0, with the less-than default at 0.0 and the
        // greater-than default at 1.0, the two ends of that range. The frequency cap is in
        // percent, from 0 to 100.
        return new EventFilterPreferenceValue[] {
                new EventFilterPreferenceValue(prefTree, SV_EVENTS, "Show/Hide Structural Variant Events", false, null),

                new DoubleFilterValue(prefTree, SV_VAF_LESS_ID, "Remove events with VAF less than", false, 0.0, 0.0, 1.0, ""),
                new DoubleFilterValue(prefTree, SV_VAF_GREATER_ID, "Remove events with VAF greater than", false, 1.0, 0.0, 1.0, ""),
                new DoubleFilterValue(prefTree, SV_PCNT_BNG_ID, "Remove events with frequency higher than", false, 0.0, 0.0, 100.0, "%"),

                new EventFilterPreferenceValue(prefTree, SV_EVENT_REMOVE_INSERTION_ID, prefixRemoveSv + SvUiConstants.getBngTypeLabel(BngType.INSERTION) + suffixPlural, false, null),
                new EventFilterPreferenceValue(prefTree, SV_EVENT_REMOVE_DELETION_ID, prefixRemoveSv + SvUiConstants.getBngTypeLabel(BngType.DELETION) + suffixPlural, false, null),
                new EventFilterPreferenceValue(prefTree, SV_EVENT_REMOVE_FUSION_ID, prefixRemoveSv + SvUiConstants.getBngTypeLabel(BngType.INTRACHR_FUSION) + suffixPlural, false, null),
                new EventFilterPreferenceValue(prefTree, SV_EVENT_REMOVE_TANDEM_DUP_ID, prefixRemoveSv + SvUiConstants.getBngTypeLabel(BngType.TANDEM_DUPLICATION) + suffixPlural, false, null),
                new EventFilterPreferenceValue(prefTree, SV_EVENT_REMOVE_INVERTED_DUP_ID, prefixRemoveSv + SvUiConstants.getBngTypeLabel(BngType.INVERTED_DUPLICATION) + suffixPlural, false, null),
                new EventFilterPreferenceValue(prefTree, SV_EVENT_REMOVE_INVERSION_ID, prefixRemoveSv + SvUiConstants.getBngTypeLabel(BngType.PAIRED_INVERSION) + suffixPlural + " and " + SvUiConstants.getBngTypeLabel(BngType.UNPAIRED_INVERSION) + suffixPlural, false, null),
                new EventFilterPreferenceValue(prefTree, SV_EVENT_REMOVE_TRANSLOCATION_ID, prefixRemoveSv + SvUiConstants.getBngTypeLabel(BngType.INTERCHR_TRANSLOCATION) + suffixPlural, false, null),
                new EventFilterPreferenceValue(prefTree, SV_EVENT_REMOVE_UNDEFINED_ID, prefixRemoveSv + SvUiConstants.getBngTypeLabel(BngType.UNDEFINED) + suffixPlural, false, null),
                new DoubleFilterValue(prefTree, SV_REMOVE_INSERTION_LESS_ID, "Remove SV insertions smaller than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),
                new DoubleFilterValue(prefTree, SV_REMOVE_DELETION_LESS_ID, "Remove SV deletions smaller than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),
                new DoubleFilterValue(prefTree, SV_REMOVE_TANDEM_DUP_LESS_ID, "Remove SV tandem and split duplications smaller than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),
                new DoubleFilterValue(prefTree, SV_REMOVE_INVERTED_DUP_LESS_ID, "Remove SV inverted duplications smaller than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),
                new DoubleFilterValue(prefTree, SV_REMOVE_INVERSION_LESS_ID, "Remove SV inversions smaller than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),
                new DoubleFilterValue(prefTree, SV_REMOVE_INSERTION_GREATER_ID, "Remove SV insertions greater than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),
                new DoubleFilterValue(prefTree, SV_REMOVE_DELETION_GREATER_ID, "Remove SV deletions greater than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),
                new DoubleFilterValue(prefTree, SV_REMOVE_TANDEM_DUP_GREATER_ID, "Remove SV tandem and split duplications greater than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),
                new DoubleFilterValue(prefTree, SV_REMOVE_INVERTED_DUP_GREATER_ID, "Remove SV inverted duplications greater than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),
                new DoubleFilterValue(prefTree, SV_REMOVE_INVERSION_GREATER_ID, "Remove SV inversions greater than", false, 0.0, 0.0, Double.POSITIVE_INFINITY, "kb"),

                new DoubleFilterValue(prefTree, SV_QUALITY_LESS_ID, "Remove events with SV quality less than", false, 20.0, 0.0, Double.POSITIVE_INFINITY, "")
        };
    }

    /**
     * Places the caller's primary panel preference first, unchanged, followed by a new lock
     * switch; a null primaryPanelPref ends up as a null first element.
     */
    static public EventFilterPreferenceValue[] initPanelfilterPreferences(
            final PrefTree prefTree,
            final EventFilterPreferenceValue primaryPanelPref)
    {
        return new EventFilterPreferenceValue[] {
                primaryPanelPref,
                new EventFilterPreferenceValue(prefTree, "PANEL_FILTER_LOCK", "Lock panel selection", false, null)
        };
    }

    /**
     * Each call creates a new VcfFilterTagFilterPreference under VCF_FILTER_TAG.
     */
    static public EventFilterPreferenceValue initFilterTagFilterPreference(final PrefTree prefTree) {
        return new VcfFilterTagFilterPreference(prefTree, VCF_FILTER_TAG);
    }


    /**
     * The single search preference is built without a label argument.
     */
    static public EventFilterPreferenceValue initStringSearchFilterPreference(final PrefTree prefTree) {
        return new EventFilterPreferenceValue(prefTree, STRING_SEARCH, true, "");
    }

    // Default bypass state for each built-in filter node
    static EnumMap<BuiltinFilter.NodeIdentifier, Boolean> bypassDefaults = new EnumMap<BuiltinFilter.NodeIdentifier, Boolean>(BuiltinFilter.NodeIdentifier.class)
    {{
        // The double-brace form creates an anonymous EnumMap subclass whose instance initializer
        // runs these put calls once, when the static field is initialized. 38 node ids receive a
        // default; for any id not listed, get() returns null.
        put(BuiltinFilter.NodeIdentifier.CN_VCF_FILTER_TAG, true);
        put(BuiltinFilter.NodeIdentifier.CN_PANEL, true);

        put(BuiltinFilter.NodeIdentifier.CN_CLASSIFICATION, true);
        // Only eight entries default to false: CN_EVENT_TYPE, SNP_WITH_CN, and the six Seq Var
        // event type, consequence, frequency, interest-level, predictor and
        // population-frequency/quality nodes. Every other listed node defaults to true.
        put(BuiltinFilter.NodeIdentifier.CN_EVENT_TYPE, false);
        put(BuiltinFilter.NodeIdentifier.CN_SIZE, true);
        put(BuiltinFilter.NodeIdentifier.CN_CONFIDENCE_SCORE, true);

        put(BuiltinFilter.NodeIdentifier.CN_WITH_SNP, true);
        put(BuiltinFilter.NodeIdentifier.CN_LINKED_SAMPLE, true);

        put(BuiltinFilter.NodeIdentifier.CN_REGION_MATCH, true);

        put(BuiltinFilter.NodeIdentifier.SNP_PANEL, true);
        put(BuiltinFilter.NodeIdentifier.SNP_CLASSIFICATION, true);
        put(BuiltinFilter.NodeIdentifier.SNP_EVENT_TYPE, true);
        put(BuiltinFilter.NodeIdentifier.SNP_SIZE, true);

        put(BuiltinFilter.NodeIdentifier.SNP_WITH_CN, false);
        put(BuiltinFilter.NodeIdentifier.SNP_WITH_SEQVAR, true);

        put(BuiltinFilter.NodeIdentifier.SNP_REGION_MATCH, true);

        put(BuiltinFilter.NodeIdentifier.SEQVAR_PANEL, true);
        put(BuiltinFilter.NodeIdentifier.SEQVAR_CLINVAR_CLASSIFICATION, true);
        put(BuiltinFilter.NodeIdentifier.SEQVAR_CLASSIFICATION, true);
        put(BuiltinFilter.NodeIdentifier.SEQVAR_LINKED_SAMPLE, true);
        put(BuiltinFilter.NodeIdentifier.SEQVAR_EVENT_TYPE, false);
        put(BuiltinFilter.NodeIdentifier.SEQVAR_EVENT_CONSEQUENCE, false);
        put(BuiltinFilter.NodeIdentifier.SEQVAR_ZYGOSITY, true);
        put(BuiltinFilter.NodeIdentifier.SEQVAR_FREQUENCY, false);
        put(BuiltinFilter.NodeIdentifier.SEQVAR_INTEREST_LEVEL, false);
        put(BuiltinFilter.NodeIdentifier.SEQVAR_PREDICTOR, false);

        put(BuiltinFilter.NodeIdentifier.SEQVAR_COMPOUND_EVENT, true);

        put(BuiltinFilter.NodeIdentifier.SEQVAR_REGION_MATCH, true);

        put(BuiltinFilter.NodeIdentifier.SEQVAR_POP_FREQ_AND_QUALITY, false);

        // Every SV node listed here defaults to true.
        put(BuiltinFilter.NodeIdentifier.SV_VCF_FILTER_TAG, true);
        put(BuiltinFilter.NodeIdentifier.SV_QUALITY, true);
        put(BuiltinFilter.NodeIdentifier.SV_CLASSIFICATION, true);
        put(BuiltinFilter.NodeIdentifier.SV_PANEL, true);
        put(BuiltinFilter.NodeIdentifier.SV_REGION_MATCH, true);
        put(BuiltinFilter.NodeIdentifier.SV_PCNT_BNG, true);
        put(BuiltinFilter.NodeIdentifier.SV_EVENT_TYPE, true);
        put(BuiltinFilter.NodeIdentifier.SV_SIZE, true);
        put(BuiltinFilter.NodeIdentifier.SV_VAF, true);
    }};

    /**
     * Wraps bypassDefaults in a new BypassPreference named "Node Bypass". Every call passes the
     * same map instance, and the field is neither final nor private, so a change made to the map
     * elsewhere in the package is seen by later calls.
     */
    static public EventFilterPreferenceValue getBypassPreference(final PrefTree prefTree) {
        return new BypassPreference(prefTree, "Node Bypass", bypassDefaults);
    }
}
