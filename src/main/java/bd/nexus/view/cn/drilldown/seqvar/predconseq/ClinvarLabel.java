package bd.nexus.view.cn.drilldown.seqvar.predconseq;

import bd.dbentities.io.iae.gson.IAEClinVar;
import bd.nexus.transcripts.InterestLevel;
import bd.nexus.transcripts.SeqVarInterestLevels;

import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Stores the results of calculating the 'interestingness' and authority of
 * ClinVar associations.
 */
public class ClinvarLabel implements Comparable<ClinvarLabel> {

    /**
     * If the list of ClinVar records in the IAEVariant object is empty, then use
     * this label instance.
     */
    public static final ClinvarLabel EMPTY_LABEL = new ClinvarLabel();
    /**
     * One shared, stateless instance is handed out by getAuthorativeComparator.
     */
    private static final Comparator<ClinvarLabel> AUTHORATIVE_COMPARATOR = new AuthorativeComparator();
    /**
     * EMPTY_LABEL keeps UNKNOWN; real labels overwrite this in dispatchSignificance.
     */
    private InterestLevel interestLevel = InterestLevel.UNKNOWN;

    public static Comparator<ClinvarLabel> getAuthorativeComparator() {
        return AUTHORATIVE_COMPARATOR;
    }
    public int getNStars() {
        return nStars;
    }

    /**
     * This text is shown only for EMPTY_LABEL; the other constructor overwrites it.
     */
    private String joinedSignificances = "no records";
    private String id;
    /**
     * These zero defaults let EMPTY_LABEL sort at or below every real label, in both orders.
     */
    private int nStars = 0;
    private int significantOrdinal = 0;
    private int authorativeOrdinal = 0;

    /**
     * Create the placeholder ClinvarLabel EMPTY_LABEL.
     */
    private ClinvarLabel() {
        // this is private, because we want a single EMPTY_LABEL object created
    }

    /**
     * Significances are joined with commas, e.g. ["benign", "likely_benign"] gives
     * "benign,likely_benign". Stars and significance fill separate fields, so the two dispatch
     * calls can run in either order.
     */
    private ClinvarLabel(String reviewStatus, List<String> significances, String id) {
        joinedSignificances = String.join(",", significances);
        this.id = id;
        dispatchReviewStatus(reviewStatus);
        dispatchSignificance(significances);
    }

    /**
     * Aggregates the notions of clinical relevance and the degree of confidence
     * (number of stars) based on the review status.
     *
     * @param clinVar the clinical relevance of the gene-variant combination
     * @return a summary of the clinical relevance based on count of stars that
     * the research community has determined for the review status, and the
     * most significant of its significance designations
     */
    public static ClinvarLabel createLabel(IAEClinVar clinVar) {
        // Each label covers exactly one ClinVar record.
        return new ClinvarLabel(clinVar.getReviewStatus(), clinVar.getSignificance(), clinVar.getId());
    }

    /**
     * Calculate the interest level of this ClinVar record. The ClinVar
     * significance assertions are used, rather than the review status string.
     *
     * @param clinVar database record for a gene-variant combination
     * @return the highest interest level among the significance assertions
     */
    public static InterestLevel calcInterestLevel(IAEClinVar clinVar) {
        // An empty significance list yields UNKNOWN. Levels are ranked with InterestLevel.compare,
        // not enum ordinals.
        InterestLevel highestInterest = InterestLevel.UNKNOWN;
        for (String significance : clinVar.getSignificance()) {
            InterestLevel singleInterest = calcClinvarSignificanceInterestLevel(significance);
            if (InterestLevel.compare(singleInterest, highestInterest) > 0) {
                highestInterest = singleInterest;
            }
        }
        return highestInterest;
    }

    /**
     * @param rawSignificance a ClinVar significance string
     * @return the interest level associated with the ClinVar significance string
     */
    private static InterestLevel calcClinvarSignificanceInterestLevel(String rawSignificance) {
        // Separators and case are normalised first, so every case below must be written in lower
        // case.
        String uniformSignificance = SeqVarInterestLevels.uniformWordSeparators(rawSignificance).toLowerCase();
        InterestLevel interestLevel;
        // This mapping must agree with the interest levels in dispatchSignificance. The explicitly
        // listed uninformative values share the default's UNKNOWN.
        switch (uniformSignificance) {
            case "pathogenic":
                interestLevel = InterestLevel.VERY_INTERESTING;
                break;
            case "likely_pathogenic":
                interestLevel = InterestLevel.INTERESTING;
                break;
            case "uncertain_significance":
                interestLevel = InterestLevel.MAYBE_INTERESTING;
                break;
            case "benign":
            case "likely_benign":
                interestLevel = InterestLevel.NOT_INTERESTING;
                break;
            case "drug_response":
            case "other":
            case "not_provided":
            case "conflicting interpretations of pathogenicity":
            default:
                interestLevel = InterestLevel.UNKNOWN;
                break;
        }
        return interestLevel;
    }

    /**
     * A null review status leaves zero stars. The authorative ordinal is always the star count.
     */
    private void dispatchReviewStatus(String reviewStatus) {
        if (reviewStatus != null) {
            nStars = ClinvarInterpretation.computeNStars(reviewStatus);
            authorativeOrdinal = nStars;
        }

    }

    /**
     * Computes the interest level and the significant ordinal that derive from
     * the ClinVar-generated clinical significance strings, keeping the most
     * interesting of them.
     *
     * @param significance strings that ClinVar generates that interpret the
     * clinical relevance of a gene-variant combination
     */
    private void dispatchSignificance(List<String> significance) {
        // Significance ordinals run from 0 to 8, with "pathogenic" highest. For example,
        // ["benign", "likely_pathogenic"] gives INTERESTING and ordinal 7. A null list keeps
        // UNKNOWN and 0.
        InterestLevel maxInterestLevel = InterestLevel.UNKNOWN;
        int maxSignificantOrdinal = 0;
        if (significance != null) {
            // aggregates the most interesting tokens in a significance string
            for (String singleSignificance : significance) {
                String uniformSignificance = SeqVarInterestLevels.uniformWordSeparators(singleSignificance).toLowerCase();
                InterestLevel singleInterestLevel;
                int singleSignificantOrdinal;
                switch (uniformSignificance) {
                    case "pathogenic":
                        singleInterestLevel = InterestLevel.VERY_INTERESTING;
                        singleSignificantOrdinal = 8;
                        break;
                    case "likely_pathogenic":
                        singleInterestLevel = InterestLevel.INTERESTING;
                        singleSignificantOrdinal = 7;
                        break;
                    case "uncertain_significance":
                        singleInterestLevel = InterestLevel.MAYBE_INTERESTING;
                        singleSignificantOrdinal = 6;
                        break;
                    case "likely_benign":
                        singleInterestLevel = InterestLevel.NOT_INTERESTING;
                        singleSignificantOrdinal = 5;
                        break;
                    case "benign":
                        singleInterestLevel = InterestLevel.NOT_INTERESTING;
                        singleSignificantOrdinal = 4;
                        break;
                    case "drug_response":
                        singleInterestLevel = InterestLevel.UNKNOWN;
                        singleSignificantOrdinal = 3;
                        break;
                    case "other":
                        singleInterestLevel = InterestLevel.UNKNOWN;
                        singleSignificantOrdinal = 2;
                        break;
                    case "not_provided":
                        singleInterestLevel = InterestLevel.UNKNOWN;
                        singleSignificantOrdinal = 1;
                        break;
                    case "conflicting interpretations of pathogenicity":
                    default:
                        singleInterestLevel = InterestLevel.UNKNOWN;
                        singleSignificantOrdinal = 0;
                        break;
                }
                if (InterestLevel.compare(singleInterestLevel, maxInterestLevel) > 0) {
                    maxInterestLevel = singleInterestLevel;
                }
                // The ordinal is maximised separately from the interest level. ["drug_response",
                // "not_provided"] stays UNKNOWN but gets ordinal 3, which still ranks it above
                // "conflicting" or unrecognised values.
                maxSignificantOrdinal = Math.max(singleSignificantOrdinal, maxSignificantOrdinal);
            }
        }
        interestLevel = maxInterestLevel;
        significantOrdinal = maxSignificantOrdinal;
    }

    /**
     * Natural order compares the significant ordinals, then the authorative
     * ordinals (number of stars). A null label sorts first.
     */
    @Override
    public int compareTo(@Nullable ClinvarLabel other) {
        // A null other gives a positive result, so nulls sort first. The differences below are of
        // small non-negative ints and cannot overflow.
        int dif = (other == null) ? 1 : 0;
        if (dif == 0) {
            // Significance decides first; stars only break ties.
            dif = significantOrdinal - other.significantOrdinal;
        }
        if (dif == 0) {
            dif = authorativeOrdinal - other.authorativeOrdinal;
        }
        return dif;
    }

    public InterestLevel getInterestLevel() {
        return interestLevel;
    }

    public String getJoinedSignificances() {
        return joinedSignificances;
    }

    public String getId() {
        return id;
    }

    /**
     * A ClinvarLabel comparator that sorts first by number of stars and then by
     * the significant ordinal.
     */
    private static class AuthorativeComparator implements Comparator<ClinvarLabel> {

        @Override
        public int compare(ClinvarLabel o1, ClinvarLabel o2) {
            // Nulls sort first here as well. Stars decide first, then significance, which is the
            // reverse of the natural order.
            int dif;
            if ((o1 == null) && (o2 == null)) {
                dif = 0;
            } else if (o1 == null) {
                dif = -1;
            } else if (o2 == null) {
                dif = 1;
            } else {
                dif = o1.authorativeOrdinal - o2.authorativeOrdinal;
                if (dif == 0) {
                    dif = o1.significantOrdinal - o2.significantOrdinal;
                }
            }
            return dif;
        }

    }

}
