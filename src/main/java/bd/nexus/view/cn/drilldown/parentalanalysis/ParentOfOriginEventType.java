/*
 * Maps CN call constants and SNP call numbers onto one set of event kinds. Each kind carries the
 * flags the parent of origin code reads: whether an origin can be calculated, whether the
 * proband's frequencies are imbalanced, whether the origin allele is the lost one, whether it is
 * UPD, and whether it is isodisomy. toString gives the display name, not the constant name.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import legacy.bd.nexus.data.CallConstants;

/**
 * The kinds of call as parent of origin sees them. Where the event's alleles are the extra or
 * retained ones, the origin parent is the one whose alleles the proband shows; for a loss it is
 * the parent whose allele is gone.
 */
public enum ParentOfOriginEventType {
    /**
     * The only kind whose origin allele is the missing one.
     */
    LOSS("Loss", true, false, true, false, false),
    /**
     * This kind and TOTAL_ALLELIC_LOSS set no flags, so no origin is calculated for them.
     */
    HOMOZYGOUS_LOSS("Homozygous Loss", false, false, false, false, false),
    /**
     * Gains and allelic imbalance are the only kinds with a frequency imbalance.
     */
    GAIN("Gain", true, true, false, false, false),
    AMPLIFICATION("Amplification", true, true, false, false, false),
    TOTAL_ALLELIC_LOSS("Total Allelic Loss", false, false, false, false, false),
    /**
     * AOH can be calculated, yet it is neither imbalanced nor UPD.
     */
    AOH("AOH", true, false, false, false, false),
    ALLELIC_IMBALANCE("Allelic Imbalance", true, true, false, false, false),
    /**
     * The hUPD kinds are UPD without isodisomy; the two isoUPD kinds set both flags.
     */
    HETERO_UPD_FATHER("hUPD Father", true, false, false, true, false),
    HETERO_UPD_MOTHER("hUPD Mother", true, false, false, true, false),
    ISO_UPD_FATHER("isoUPD Father", true, false, false, true, true),
    ISO_UPD_MOTHER("isoUPD Mother", true, false, false, true, true),
    /**
     * OTHER takes every unmapped value and sets no flags.
     */
    OTHER("Other", false, false, false, false, false);

    private final String displayName;
    private final boolean canCalculateParentOfOrigin;
    private final boolean hasBafImbalance;
    private final boolean isOriginAlleleLost;
    private final boolean isUpd;
    private final boolean isIso;

    ParentOfOriginEventType(String displayName, boolean canCalculateParentOfOrigin, boolean hasBafImbalance,
                            boolean isOriginAlleleLost, boolean isUpd, boolean isIso) {
        this.displayName = displayName;
        this.canCalculateParentOfOrigin = canCalculateParentOfOrigin;
        this.hasBafImbalance = hasBafImbalance;
        this.isOriginAlleleLost = isOriginAlleleLost;
        this.isUpd = isUpd;
        this.isIso = isIso;
    }

    /**
     * Any CN value other than the four listed, a normal one included, gives OTHER.
     */
    static ParentOfOriginEventType valueOfCnValue(int cnValue) {
        switch (cnValue) {
            case CallConstants.HOMOZYGOUS_LOSS:
                return HOMOZYGOUS_LOSS;
            case CallConstants.LOSS:
                return LOSS;
            case CallConstants.GAIN:
                return GAIN;
            case CallConstants.AMPLIFICATION:
                return AMPLIFICATION;
            default:
                return OTHER;
        }
    }

    /**
     * The SNP call values: 0 total allelic loss, 1 AOH, 2 normal,
     * 3 allelic imbalance, 4 to 7 hUPD and isoUPD of father and mother.
     */
    public static ParentOfOriginEventType valueOfSnpValue(int snpValue) {
        // 2 and every value outside 0 to 7 fall to OTHER.
        switch (snpValue) {
            case 0:
                return TOTAL_ALLELIC_LOSS;
            case 1:
                return AOH;
            case 3:
                return ALLELIC_IMBALANCE;
            case 4:
                return HETERO_UPD_FATHER;
            case 5:
                return HETERO_UPD_MOTHER;
            case 6:
                return ISO_UPD_FATHER;
            case 7:
                return ISO_UPD_MOTHER;
            default:
                return OTHER;
        }
    }

    boolean canCalculateParentOfOrigin() {
        return canCalculateParentOfOrigin;
    }

    boolean hasBafImbalance() {
        return hasBafImbalance;
    }

    boolean isOriginAlleleLost() {
        return isOriginAlleleLost;
    }

    boolean isUpd() {
        return isUpd;
    }

    public boolean isIso() {
        return isIso;
    }

    @Override
    public String toString() {
        // name() still gives the constant name, for lookups by valueOf.
        return displayName;
    }
}
