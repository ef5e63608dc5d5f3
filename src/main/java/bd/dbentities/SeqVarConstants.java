/*
 * Keeps fixed lists of sequence variant events and transcript consequences, and looks up events by
 * stored call value or by name. A name lookup first maps annotated variant types through an alias
 * table, so "tandem_duplication" resolves to the Insertion event. It then compares names
 * regardless of case. The Option lookups give empty for unknown input, and the OrThrow versions
 * turn empty into IllegalArgumentException. Both lists are handed out as Scala sequences in
 * declaration order.
 */
package bd.dbentities;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import scala.Option;
import scala.collection.JavaConversions;
import scala.collection.Seq;

/**
 * The kinds of sequence variant (stored as SEQVAR call values, from 1: 0 means no call) and the
 * transcript consequences that event filters offer.
 */
public final class SeqVarConstants {

    private static final String SNV = "SNV";
    private static final String INSERTION = "Insertion";
    private static final String DELETION = "Deletion";
    private static final String INVERSION = "Inversion";
    private static final String INDEL = "Indel";
    private static final String MNV = "MNV";

    /**
     * Values run from 1 to 6 in list order and must stay unique, because getSeqVarEvent(int)
     * returns the first match; 0 stays free to mean no call.
     */
    private static final List<SeqVarEvent> EVENTS = Arrays.asList(
            new SeqVarEvent(SNV, 1, "#1F77B4", true),
            new SeqVarEvent(INSERTION, 2, "#2CA02C", true),
            new SeqVarEvent(DELETION, 3, "#D62728", true),
            new SeqVarEvent(INVERSION, 4, "#9467BD", true),
            new SeqVarEvent(INDEL, 5, "#FF7F0E", true),
            new SeqVarEvent(MNV, 6, "#8C564B", true));

    /** Variant types of annotated variants that are shown as one of the events above. */
    private static final Map<String, String> TYPE_ALIASES = new HashMap<>();

    static {
        // Keys are lower case because the lookup lower-cases the name first; values must be names
        // in EVENTS, or the lookup finds nothing.
        TYPE_ALIASES.put("substitution", MNV);
        TYPE_ALIASES.put("duplication", INSERTION);
        TYPE_ALIASES.put("tandem_duplication", INSERTION);
        TYPE_ALIASES.put("mobile_element_insertion", INSERTION);
        TYPE_ALIASES.put("novel_sequence_insertion", INSERTION);
        TYPE_ALIASES.put("repeat_expansion", INSERTION);
        TYPE_ALIASES.put("mobile_element_deletion", DELETION);
    }

    /**
     * getSeqVarConsequences keeps this list order; every entry here has filterDefault true.
     */
    private static final List<SeqVarConsequence> CONSEQUENCES = Arrays.asList(
            new SeqVarConsequence("transcript_ablation", true),
            new SeqVarConsequence("splice_acceptor_variant", true),
            new SeqVarConsequence("splice_donor_variant", true),
            new SeqVarConsequence("stop_gained", true),
            new SeqVarConsequence("frameshift_variant", true),
            new SeqVarConsequence("stop_lost", true),
            new SeqVarConsequence("start_lost", true),
            new SeqVarConsequence("inframe_insertion", true),
            new SeqVarConsequence("inframe_deletion", true),
            new SeqVarConsequence("missense_variant", true),
            new SeqVarConsequence("splice_region_variant", true),
            new SeqVarConsequence("synonymous_variant", true),
            new SeqVarConsequence("5_prime_UTR_variant", true),
            new SeqVarConsequence("3_prime_UTR_variant", true),
            new SeqVarConsequence("intron_variant", true),
            new SeqVarConsequence("upstream_gene_variant", true),
            new SeqVarConsequence("downstream_gene_variant", true),
            new SeqVarConsequence("intergenic_variant", true));

    private SeqVarConstants() {
    }

    public static String SNV() {
        return SNV;
    }

    public static String INSERTION() {
        return INSERTION;
    }

    public static String DELETION() {
        return DELETION;
    }

    public static String INVERSION() {
        return INVERSION;
    }

    public static String INDEL() {
        return INDEL;
    }

    public static String MNV() {
        return MNV;
    }

    /** The filter entry for events whose transcripts name no consequence. */
    public static String CONSEQUENCE_NONE_SPECIFIED() {
        // This term is not in CONSEQUENCES; it stands for transcripts that name no consequence.
        return "none_specified";
    }

    public static Seq<SeqVarEvent> getSeqVarEvents() {
        // Each call builds a new immutable Scala list from the Java list, in the same order.
        return JavaConversions.asScalaBuffer(EVENTS).toList();
    }

    public static Seq<SeqVarConsequence> getSeqVarConsequences() {
        return JavaConversions.asScalaBuffer(CONSEQUENCES).toList();
    }

    public static Option<SeqVarEvent> getSeqVarEvent(int value) {
        for (SeqVarEvent event : EVENTS) {
            // For example, 3 gives Deletion, while 0 or 7 gives empty.
            if (event.value() == value) {
                return Option.apply(event);
            }
        }
        return Option.empty();
    }

    /**
     * The event of that name or variant type ("SNV", "insertion", "tandem_duplication", ...), in
     * any case.
     */
    public static Option<SeqVarEvent> getSeqVarEvent(String name) {
        // Null gives empty instead of failing in toLowerCase.
        if (name == null) {
            return Option.empty();
        }
        // Only aliases are replaced; other names pass through unchanged and rely on the
        // case-insensitive compare below. "DUPLICATION" becomes "Insertion", while "snv" stays
        // "snv" and still matches SNV.
        String eventName = TYPE_ALIASES.getOrDefault(name.toLowerCase(), name);
        for (SeqVarEvent event : EVENTS) {
            if (event.name().equalsIgnoreCase(eventName)) {
                return Option.apply(event);
            }
        }
        return Option.empty();
    }

    public static SeqVarEvent getSeqVarEventOrThrow(int value) {
        // Unlike the Option form, an unknown value such as 0 throws here.
        Option<SeqVarEvent> event = getSeqVarEvent(value);
        if (event.isEmpty()) {
            throw new IllegalArgumentException("Unknown sequence variant event value: " + value);
        }
        return event.get();
    }

    public static SeqVarEvent getSeqVarEventOrThrow(String name) {
        Option<SeqVarEvent> event = getSeqVarEvent(name);
        if (event.isEmpty()) {
            throw new IllegalArgumentException("Unknown sequence variant event: " + name);
        }
        return event.get();
    }
}
