/*
 * Builds the table of kind words that decision tree scripts may use, each mapped to the
 * "TYPE:Kind" strings it matches, and turns a single event's value into its kind string.
 * createKindWords gathers the generic ANY_ words, the CN, SNP and SV kinds from the fixed tables
 * here, and the sequence variant kinds from SeqVarConstants. The cnKind, snpKind, seqvarKind and
 * svKind helpers give the kind string of one event, which a rule can then look for in a word's
 * set.
 */
package bd.nexus.eventautomaticclassification;

import bd.dbentities.SeqVarConstants;
import bd.dbentities.SeqVarEvent;
import bd.nexus.eventautomaticclassification.dsl.impl.keyword.MultiEventKindType$;
import bd.nexus.io.bionano.BngType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scala.Option;
import scala.collection.JavaConversions;

/**
 * The event kind words that every decision tree may name. A kind is written "TYPE:Kind" (TYPE one
 * of CN, SNP, SEQVAR, SV); "TYPE:*" stands for every kind of the type.
 */
public final class ScriptHeaderCreator {
    static final String CN = "CN";
    static final String SNP = "SNP";
    static final String SEQVAR = "SEQVAR";
    static final String SV = "SV";

    /** By copy-number change, -2 to 2. */
    private static final String[] CN_KINDS = {
        "HOMOZYGOUS_COPY_LOSS", "CN_LOSS", "UNCHANGED", "CN_GAIN", "HIGH_COPY_GAIN"
    };
    /** By allelic call value, 0 to 7. */
    private static final String[] SNP_KINDS = {
        "TOTAL_ALLELIC_LOSS", "AOH", "NORMAL_ALLELIC_BALANCE", "ALLELIC_IMBALANCE",
        "HETERO_UPD_FATHER", "HETERO_UPD_MOTHER", "ISO_UPD_FATHER", "ISO_UPD_MOTHER"
    };
    /**
     * Keys iterate in BngType's declaration order, as EnumMap keeps them. "Undefined" is listed so
     * that svKind can name an undefined variant, although createKindWords later removes it as a
     * word.
     */
    private static final Map<BngType, String> SV_KINDS = new EnumMap<>(BngType.class);

    static {
        SV_KINDS.put(BngType.INSERTION, "Insertion");
        SV_KINDS.put(BngType.DELETION, "Deletion");
        SV_KINDS.put(BngType.TANDEM_DUPLICATION, "Duplication");
        SV_KINDS.put(BngType.INVERTED_DUPLICATION, "Inverted_duplication");
        SV_KINDS.put(BngType.PAIRED_INVERSION, "Inversion");
        SV_KINDS.put(BngType.UNPAIRED_INVERSION, "Inversion_breakpoint");
        SV_KINDS.put(BngType.INTRACHR_FUSION, "Intrachr_fusion");
        SV_KINDS.put(BngType.INTERCHR_TRANSLOCATION, "Interchr_translocation");
        SV_KINDS.put(BngType.UNDEFINED, "Undefined");
    }

    private ScriptHeaderCreator() {
    }

    /** A sequence variant kind that is also a multi-event kind word is named with this prefix. */
    public static String SEQVAR_MULTI_EVENT_TYPE_PREFIX() {
        return "SEQVAR_";
    }

    /** Each kind word with the kinds it matches. */
    static Map<String, Set<String>> createKindWords() {
        Map<String, Set<String>> words = new HashMap<>();
        // Each type gets one wildcard word, for example ANY_CN_EVENT_KIND, which matches "CN:*".
        for (String type : new String[] {CN, SNP, SEQVAR, SV}) {
            words.put("ANY_" + type + "_EVENT_KIND", Collections.singleton(type + ":*"));
        }
        for (String kind : CN_KINDS) {
            words.put(kind, Collections.singleton(CN + ":" + kind));
        }
        for (String kind : SNP_KINDS) {
            words.put(kind, Collections.singleton(SNP + ":" + kind));
        }
        for (String kind : SV_KINDS.values()) {
            // These are mutable sets, unlike the other entries, because the sequence variant loop
            // may add a second kind to the same word. If a sequence variant event is also named
            // "Deletion", that word ends up matching both "SV:Deletion" and "SEQVAR:Deletion".
            words.put(kind, new HashSet<>(Collections.singleton(SV + ":" + kind)));
        }
        Set<String> multiNames = JavaConversions.setAsJavaSet(MultiEventKindType$.MODULE$.MULTI_EVENT_KIND_TYPE_NAMES());
        for (SeqVarEvent event : JavaConversions.seqAsJavaList(SeqVarConstants.getSeqVarEvents())) {
            String kind = SEQVAR + ":" + event.name();
            // For a shared name the bare word keeps every type's kind. A separate SEQVAR_-prefixed
            // word matches only the sequence variant kind. When no earlier loop made the bare
            // word, a new mutable set is created for it.
            if (multiNames.contains(event.name())) {
                words.put(SEQVAR_MULTI_EVENT_TYPE_PREFIX() + event.name(), Collections.singleton(kind));
                words.computeIfAbsent(event.name(), w -> new HashSet<>()).add(kind);
            } else {
                // Any other name takes the word outright; put replaces an earlier entry with the
                // same name.
                words.put(event.name(), Collections.singleton(kind));
            }
        }
        // The removal runs after every loop, so no script can name "Undefined", whichever loop put
        // it in.
        words.remove("Undefined");
        return words;
    }

    static String cnKind(int value) {
        // The index is the change plus 2, clamped to the table's ends. For example, 1 gives index
        // 3, CN_GAIN; 3 gives 5, clamped to 4, HIGH_COPY_GAIN; -5 gives HOMOZYGOUS_COPY_LOSS.
        return CN + ":" + CN_KINDS[Math.max(0, Math.min(CN_KINDS.length - 1, value + 2))];
    }

    static String snpKind(int value) {
        // The value is used as the index. A value outside 0 to 7 is kept as its number, so 9 gives
        // "SNP:9", which no word built here lists.
        return SNP + ":" + (value >= 0 && value < SNP_KINDS.length ? SNP_KINDS[value] : String.valueOf(value));
    }

    static String seqvarKind(int value) {
        Option<SeqVarEvent> event = SeqVarConstants.getSeqVarEvent(value);
        // A value that SeqVarConstants does not know is kept as its number, as in snpKind.
        return SEQVAR + ":" + (event.isDefined() ? event.get().name() : String.valueOf(value));
    }

    static String svKind(BngType type) {
        // UNDEFINED gives "SV:Undefined" even though no kind word lists it.
        return SV + ":" + SV_KINDS.get(type);
    }
}
