/*
 * Maps regulatory-region consequence strings to an interest level and a rank, and picks the
 * highest-ranked consequence among a variant's regulatory regions. The four label arrays are read
 * in order into one insertion-ordered map, so each label's ordinal is its position across all
 * arrays, from least to most interesting. The map is built lazily by getLabelRankMap on first
 * lookup and then shared by every method. calcLabelForAllRegulatoryFeatures returns a whole
 * RegulatoryRegionLabel for the top rank, while the two calcInterestLevel methods return only an
 * interest level; unrecognized consequences are logged as warnings.
 */
package bd.nexus.view.cn.drilldown.seqvar.predconseq;

import bd.dbentities.io.iae.gson.IAERegulatoryRegion;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.transcripts.InterestLevel;
import bd.nexus.transcripts.SeqVarInterestLevels;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calculates consequences of regulatory region annotations and the interest
 * level of each.
 *
 * These were definied at
 * <a href="https://uswest.ensembl.org/info/genome/variation/prediction/predicted_data.html#consequences">https://uswest.ensembl.org/info/genome/variation/prediction/predicted_data.html#consequences</a>.
 */
public class RegulatoryInterestLevels {

    /**
     * These take ordinals 0 through 4 in array order, so "regulatory_region_truncation" ranks 4.
     */
    private static final String[] NOT_INTERESTING_REGULATORY_LABELS = new String[]{
        "regulatory_region_variant",
        "regulatory_region_amplification",
        "feature_elongation",
        "feature_truncation",
        "regulatory_region_truncation"
    };
    /**
     * "unknown" takes ordinal 5, the next index after the not-interesting labels.
     */
    private static final String[] MAYBE_INTERESTING_REGULATORY_LABELS = new String[]{
        "unknown"
    };
    /**
     * Takes ordinal 6, the highest rank in the map while the next array stays empty.
     */
    private static final String[] INTERESTING_REGULATORY_LABELS = new String[]{
        "regulatory_region_ablation"
    };

    /**
     * Empty, so no label maps to VERY_INTERESTING; a label added here would take the next ordinal
     * after the interesting ones.
     */
    private static final String[] VERY_INTERESTING_REGULATORY_LABELS = new String[]{
    };
    /**
     * Computed by
     * {@link #makeRankMap()}.
     */
    private static final HashMap<String, SeqVarInterestLevels.LabelRank> LABEL_RANK_MAP = new LinkedHashMap<>();

    /**
     * Walks every consequence of every regulatory region and keeps the one with the highest
     * ordinal. With no regions, or only unrecognized consequences, the "no_consequences" default
     * is returned. Example: "regulatory_region_variant" (0) then "regulatory_region_ablation" (6)
     * yields the ablation label at INTERESTING.
     */
    public static RegulatoryRegionLabel calcLabelForAllRegulatoryFeatures(IAEVariant variant) {
        // start with the assumption that the highest scoring regulatory
        // consequence is "no_consequences"
        RegulatoryRegionLabel highestLabel = new RegulatoryRegionLabel(InterestLevel.NOT_INTERESTING, -1, "no_consequences");
        // The default ordinal is -1, so any recognized label, even ordinal 0, replaces it.
        int highestOrdinal = highestLabel.ordinal;
        for (IAERegulatoryRegion regulatoryRegion : variant.getRegulatoryRegions()) {
            for (String consequence : regulatoryRegion.getConsequence()) {
                SeqVarInterestLevels.LabelRank labelRank = getLabelRankMap().get(consequence);
                // Unknown strings are logged and skipped, so they never displace the held label.
                if (labelRank == null) {
                    String msg = "Unrecognized regulatory consequence" + consequence;
                    Logger.getLogger(InterestLevel.class.getPackage().getName()).log(Level.WARNING, msg);
                    continue;
                }
                InterestLevel interest = labelRank.interestLevel;
                // Each label has its own ordinal, so the equal case only arises when the same
                // consequence string appears again.
                if (labelRank.ordinal >= highestOrdinal) {
                    highestOrdinal = labelRank.ordinal;
                    highestLabel = new RegulatoryRegionLabel(interest, labelRank.ordinal, consequence);
                }
            }
        }
        return highestLabel;
    }

    /**
     * Creates mapping from a text label to its ordinal and interest level.
     * Labels are ordered from least to most interesting.
     */
    private static void makeRankMap() {
        // One counter spans all four arrays, keeping ordinals unique and rising with interest.
        int index = 0;
        for (String label : NOT_INTERESTING_REGULATORY_LABELS) {
            // put returns the earlier value, so a non-null result means a label is listed twice,
            // which would give one label two ranks.
            if (LABEL_RANK_MAP.put(label, new SeqVarInterestLevels.LabelRank(InterestLevel.NOT_INTERESTING, index++)) != null) {
                throw new IllegalStateException("Duplicate label (" + label + ")");
            }
        }
        for (String label : MAYBE_INTERESTING_REGULATORY_LABELS) {
            if (LABEL_RANK_MAP.put(label, new SeqVarInterestLevels.LabelRank(InterestLevel.MAYBE_INTERESTING, index++)) != null) {
                throw new IllegalStateException("Duplicate label (" + label + ")");
            }
        }
        for (String label : INTERESTING_REGULATORY_LABELS) {
            if (LABEL_RANK_MAP.put(label, new SeqVarInterestLevels.LabelRank(InterestLevel.INTERESTING, index++)) != null) {
                throw new IllegalStateException("Duplicate label (" + label + ")");
            }
        }
        for (String label : VERY_INTERESTING_REGULATORY_LABELS) {
            if (LABEL_RANK_MAP.put(label, new SeqVarInterestLevels.LabelRank(InterestLevel.VERY_INTERESTING, index++)) != null) {
                throw new IllegalStateException("Duplicate label (" + label + ")");
            }
        }
    }

    /**
     * Returns the label rank map, building it on first use.
     */
    static Map<String, SeqVarInterestLevels.LabelRank> getLabelRankMap() {
        // An empty map means it has not been built yet; the arrays hold entries, so it is never
        // empty afterwards.
        if (LABEL_RANK_MAP.isEmpty()) {
            makeRankMap();
        }
        return LABEL_RANK_MAP;
    }

    /**
     * Calculate the interest level of the IAERegulatoryRegion.
     *
     * @param reg a regulatory region associated with the variant
     * @return the highest interest level of the regulatory consequences
     */
    public static InterestLevel calcInterestLevel(IAERegulatoryRegion reg) {
        // Starting at NOT_INTERESTING means an empty consequence list yields NOT_INTERESTING, not
        // UNKNOWN; a level replaces it only when its enum ordinal is greater.
        InterestLevel highest = InterestLevel.NOT_INTERESTING;
        for (String con : reg.getConsequence()) {
            InterestLevel interest = calcInterestLevelOfRegulatoryConsequence(con);
            if (interest.ordinal() > highest.ordinal()) {
                highest = interest;
            }
        }
        return highest;
    }

    /**
     * Unrecognized consequences are logged and reported as NOT_INTERESTING rather than failing.
     */
    public static InterestLevel calcInterestLevelOfRegulatoryConsequence(String regConsequence) {
        InterestLevel interestLevel;
        SeqVarInterestLevels.LabelRank labelRank = getLabelRankMap().get(regConsequence);
        if (labelRank == null) {
            interestLevel = InterestLevel.NOT_INTERESTING;
            String msg = "Unrecognized regulatory consequence" + regConsequence;
            Logger.getLogger(InterestLevel.class.getPackage().getName()).log(Level.WARNING, msg);
        } else {
            interestLevel = labelRank.interestLevel;
        }
        return interestLevel;
    }

}
