/*
 * Holds one allele's annotations as read, with most missing values left null. List getters return
 * empty lists, and the transcript and in silico getters create empty holders on first use, so
 * callers can chain calls without null checks. IAEPosition's adapter sets the parent position
 * after reading, and the parent is skipped on writing. The nested comparator gives variant regions
 * a stable order for sorting.
 */
package bd.dbentities.io.iae.gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ValuedRegion;

/**
 * One alternate allele called at a position, with its annotations: dbSNP ids, ClinVar, COSMIC,
 * regulatory regions, the Ensembl and RefSeq transcripts it hits, in silico predictions and the
 * custom VCF INFO fields by field id. Begin and end are 1-based and inclusive.
 */
public class IAEVariant {

    private int begin;
    private int end;
    private String variantType;
    private String refAllele;
    private String altAllele;
    private String ancestralAllele;
    private Integer alleleDepth;
    private Double phylopScore;
    /** Global minor allele frequency, 0 to 1. */
    private Double gmaf;
    private List<String> dbsnp;
    private List<IAEClinVar> clinVar;
    private List<IAECosmic> cosmic;
    private List<IAERegulatoryRegion> regulatoryRegions;
    private IAETranscripts transcripts;
    private BDIInSilico inSilico;
    /**
     * Keyed by INFO field id; each value keeps whatever type the JSON reader gave it.
     */
    private Map<String, Object> customAnnotations;
    /** Not written: IAEExclusionStrategy leaves it out and reading sets it. */
    private IAEPosition parent;

    public IAEPosition getParent() {
        return parent;
    }

    void setParent(IAEPosition parent) {
        this.parent = parent;
    }

    public int getBegin() {
        return begin;
    }

    public int getEnd() {
        return end;
    }

    /** The kind of variant as annotated: "SNV", "insertion", "deletion", "indel", ... */
    public String getVariantType() {
        return variantType;
    }

    public String getRefAllele() {
        return refAllele;
    }

    public String getAltAllele() {
        return altAllele;
    }

    public String getAncestralAllele() {
        return ancestralAllele;
    }

    public Integer getAlleleDepth() {
        return alleleDepth;
    }

    public Double getPhylopScore() {
        return phylopScore;
    }

    /**
     * Package-private, so only code in this package reads the frequency.
     */
    Double getGmaf() {
        return gmaf;
    }

    public List<String> getDbsnp() {
        return dbsnp == null ? Collections.emptyList() : dbsnp;
    }

    /**
     * For example, ids a and b with ";" give "a;b"; no ids give an empty string.
     */
    public String getDbsnpAsJoinedString(String separator) {
        return String.join(separator, getDbsnp());
    }

    public List<IAEClinVar> getClinVar() {
        return clinVar == null ? Collections.emptyList() : clinVar;
    }

    public void setClinVar(List<IAEClinVar> clinVar) {
        this.clinVar = clinVar;
    }

    public List<IAECosmic> getCosmic() {
        return cosmic == null ? Collections.emptyList() : cosmic;
    }

    public List<IAERegulatoryRegion> getRegulatoryRegions() {
        return regulatoryRegions == null ? Collections.emptyList() : regulatoryRegions;
    }

    public IAETranscripts getTranscriptsBySource() {
        // Created once and kept, so later calls return the same holder, and from then on the
        // variant has a non-null transcripts field.
        if (transcripts == null) {
            transcripts = new IAETranscripts();
        }
        return transcripts;
    }

    /** The Ensembl transcripts followed by the RefSeq ones. */
    public List<IAETranscript> getAllTranscripts() {
        // Builds a new list on each call, so adding to it leaves the variant unchanged; Ensembl
        // entries come first.
        List<IAETranscript> all = new ArrayList<>(getTranscriptsBySource().getEnsembl());
        all.addAll(getTranscriptsBySource().getRefSeq());
        return all;
    }

    public BDIInSilico getInSilico() {
        // Created once and kept, the same way as the transcripts holder.
        if (inSilico == null) {
            inSilico = new BDIInSilico();
        }
        return inSilico;
    }

    /** The value of a custom INFO field (a single value or a list), null when the variant has none. */
    public Object getCustomAnnotation(String fieldId) {
        // Also null when the field's stored value is itself null.
        return customAnnotations == null ? null : customAnnotations.get(fieldId);
    }

    /**
     * Orders variant regions by region, then by variant type, reference and alternate allele, so
     * that variants of one region always come in the same order.
     */
    public static class ValuedRegionComparator implements Comparator<ValuedRegion<IAEVariant>> {

        /**
         * Each key puts nulls first, so variants missing a type or allele sort before the rest
         * instead of failing.
         */
        private static final Comparator<IAEVariant> ALLELE_ORDER = Comparator
                .comparing(IAEVariant::getVariantType, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
                .thenComparing(IAEVariant::getRefAllele, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
                .thenComparing(IAEVariant::getAltAllele, Comparator.nullsFirst(Comparator.<String>naturalOrder()));

        @Override
        public int compare(ValuedRegion<IAEVariant> first, ValuedRegion<IAEVariant> second) {
            // Regions decide first; only equal regions fall back to the allele order, so two SNVs
            // in one region sort by reference allele, then by alternate allele.
            int c = first.getRegion().compareTo(second.getRegion());
            return c != 0 ? c : ALLELE_ORDER.compare(first.getValue(), second.getValue());
        }
    }
}
