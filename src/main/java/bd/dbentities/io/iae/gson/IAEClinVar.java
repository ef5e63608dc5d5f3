/*
 * Holds one ClinVar record as read, with null for absent fields. hasId treats an empty id as
 * missing, and callers never get a null significance list.
 */
package bd.dbentities.io.iae.gson;

import java.util.Collections;
import java.util.List;

/**
 * A ClinVar record of a variant: its accession (RCV or VCV), clinical significances, review
 * status, phenotype, whether it is about this very allele and the allele origin.
 */
public class IAEClinVar {

    private String id;
    private List<String> significance;
    private String reviewStatus;
    private String phenotype;
    /**
     * Boxed, so a missing value stays null and is not confused with false.
     */
    private Boolean isAlleleSpecific;
    private String alleleOrigin;

    public boolean hasId() {
        return id != null && !id.isEmpty();
    }

    public String getId() {
        return id;
    }

    public List<String> getSignificance() {
        return significance == null ? Collections.emptyList() : significance;
    }

    /**
     * Unlike hasId, this counts an empty status as present.
     */
    public boolean hasReviewStatus() {
        return reviewStatus != null;
    }

    public String getReviewStatus() {
        return reviewStatus;
    }

    public String getPhenotype() {
        return phenotype;
    }

    public Boolean getIsAlleleSpecific() {
        return isAlleleSpecific;
    }

    public String getAlleleOrigin() {
        return alleleOrigin;
    }
}
