/*
 * Defines the fixed set of drill-down table columns, each pairing a display name with the Java
 * class of its cell values, and groups them into per-data-type sets. A static map, filled once
 * from values(), turns a display name back into its constant. getColumnIdentifierFromName reads
 * that map, and mapToNewName first rewrites a handful of older display names to their current
 * ones. Each group array is also turned into a parallel String array of display names in the same
 * order. Static fields initialize top to bottom after the constants, so every group array must be
 * declared above the name array built from it.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.dbentities.io.iae.gson.IAESample;
import bd.nexus.view.cn.drilldown.SeqVarInSilicoCellRenderer;
import bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOrigin;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarConsequenceCellRenderer;
import bd.nexus.view.sv.callmodel.SvZygosity;

import java.util.HashMap;
import java.util.Optional;

import legacy.bd.cgh.ChromosomeRegion;

public enum ColumnIdentifier {

    MARK_EVENT("Select", Boolean.class),
    SAMPLE("Sample",String.class),
    EVNT("Event",String.class),
    CLASSIFICATION("Classification", String.class),
    ACMG_INTERPRETATION("ACMG Interpretation", String.class),
    AUDIT_LOG("Audit Log", String.class),
    NOTES("Notes", String.class),
    VARIANT_INTERPRETATION("Variant Interpretation", String.class),
    RELEVANT_GENES("Relevant Genes", String.class),
    PRECLASSIFICATION("Pre-Classification Comments",String.class),
    CALL_REG("Chromosome Region", ChromosomeRegion.class),
    CYTO("Cytoband", SampleCallModel.DisplayRegion.class),
    LEN("Length",Long.class),
    MIN_SIZE("Min Length", Integer.class),
    MIN_REGION("Min Region", ChromosomeRegion.class),
    MAX_SIZE("Max Length", Integer.class),
    MAX_REGION("Max Region", ChromosomeRegion.class),
    BAF_SEGMENT_VALUE("BAF Segment Value", Double.class),
    PCT_HETERO("% Heterozygous", Double.class),
    BP_GENES("B/P Genes", String[].class),
    CALL_PVALUE("Call PValue", Double.class),
    NO_OF_PROBES("No of Probes", Integer.class),
    PROBE_MEDIAN("Probe Median", Double.class),
    ABER_CELL_FRACTION("Aberrant Cell Fraction %", Double.class),
    COPY_NUMBER("Estimated Copy Number", Double.class),
    MOSAIC("Mosaic", MosaicCallValue.class),
    CONFIDENCE_SCORE("Event Significance", LowProbFormatVal.class),
    PRCNT_CNV_OVERLAP("% of DGV Overlap", Double.class),
    CNV_SIMILARITY("DGV Score", Double.class),
    CNV_SIMILARITY_EXPLAIN("DGV Score Comment", String.class),
    ISCN_NOMENCLATURE("ISCN", SampleCallModel.DisplayCompositeRegion.class),
    PARENT_OF_ORIGIN("Parent of Origin", ParentOfOrigin.class),
    INHERITANCE_COMMENTS("Inheritance Comments", String.class),
    SIMILAR_CASES("Similar Previous Cases", Integer.class),
    SV_FILTER_LABEL("Filter Label", String.class),
    SV_QUALITY("Quality", Double.class),
    SV_READ_FRACTION("Variant Read Fraction (%)", Double.class),
    SV_TOTAL_DEPTH("Total Depth", Integer.class),
    SV_ALLELE_DEPTH("Allele Depth", Integer.class),
    SV_GENOTYPE("Genotype", IAESample.Zygosity.class),
    SV_ANCESTRAL_ALLELE("Ancestral Allele", String.class),
    SV_REF_ALLELE("Ref Allele", String.class),
    SV_ALT_ALLELE("Alt Allele", String.class),
    SV_PHYLOP_SCORE("PhyloP Score", Double.class),
    SV_DBSNP("dbSNP", String[].class),
    SV_GMAF("GMAF %", Double.class),
    SV_CLINVAR("ClinVar", SeqVarPopupCellRenderer.CellValue.class),
    SV_COSMIC("COSMIC", SeqVarPopupCellRenderer.CellValue.class),
    SV_REGULATORY("Regulatory Feature", SeqVarPopupCellRenderer.CellValue.class),
    SV_ALLELE_FREQ("Pop. Allele Freq %", Double.class),
    SV_TRANSCRIPTS("Transcript Overview", SeqVarPopupCellRenderer.CellValue.class),
    SV_TRANSCRIPTS_ID("Transcript ID", String.class),
    SV_TRANSCRIPTS_HGNC("HGNC", String.class),
    SV_TRANSCRIPTS_HGVSC("HGVSc", String.class),
    SV_TRANSCRIPTS_HGVSP("HGVSp", String.class),
    SV_TRANSCRIPTS_CODONS("Codons", String.class),
    SV_TRANSCRIPTS_CONSEQUENCE("Consequence", SeqVarConsequenceCellRenderer.CellValue.class),
    SV_TRANSCRIPTS_POLYPHEN_SCORE("PolyPhen-2 Score", Double.class),
    SV_TRANSCRIPTS_POLYPHEN_PREDICTION("PolyPhen-2 Prediction", SeqVarInSilicoCellRenderer.PolyPhenCellValue.class),
    SV_TRANSCRIPTS_SIFT_SCORE("SIFT Score", Double.class),
    SV_TRANSCRIPTS_SIFT_PREDICTION("SIFT Prediction", SeqVarInSilicoCellRenderer.SIFTCellValue.class),
    SV_TRANSCRIPTS_PROTEIN_ID("Protein ID", String.class),
    SV_TRANSCRIPTS_AMINO_ACIDS("Amino Acids", String.class),
    SV_TRANSCRIPTS_PROTEIN_POSITION("Protein Position", String.class),
    SV_TRANSCRIPTS_CDS_POSITION("CDS Position", String.class),
    SV_TRANSCRIPTS_CDNA_POSITION("cDNA Position", String.class),
    SV_TRANSCRIPTS_EXONS("Exons", String.class),
    SV_INSILICO_MUT_ASSESSOR("Mutation Assessor", SeqVarInSilicoCellRenderer.MutAssessorCellValue.class),
    SV_INSILICO_METASVM("MetaSVM", SeqVarInSilicoCellRenderer.MutAssessorCellValue.class),
    SV_INSILICO_METALR("MetaLR", SeqVarInSilicoCellRenderer.MetaLRCellValue.class),
    SV_INSILICO_FATHMM_PREDICTION("FATHMM Prediction", SeqVarPopupCellRenderer.CellValue.class),
    SV_INSILICO_FATHMM_SCORE("FATHMM Score", Double.class),
    
    GENES("Genes", String.class),
    GENE_COUNT("Gene Count", Integer.class),
    
    TUSCAN_TOTAL_CN("TuScan Total Copy Number", String.class),

    PHENOTYPES("Phenotypes", String.class),
    SAP_SCORE("SAP Score", Double.class),
    SAP_COMMENT("SAP Comment", String.class),

    VCF_FILTER_VALUES("VCF filter values", String.class),

    FUSION_JUNCTION_1("Fusion Junction 1", SampleCallModel.DisplayRegion.class),
    FUSION_JUNCTION_2("Fusion Junction 2", SampleCallModel.DisplayRegion.class),

    SV_EVENT_QUALITY("SV Quality", Double.class),
    SV_MOLECULE_COUNT("Molecule Count", Integer.class),
    PERCENT_IN_OGM_CONTROL_DATABASE("% in OGM Control DB", Double.class),
    SV_VAF("SV VAF", Double.class),
    SV_ZYGOSITY("Zygosity", SvZygosity.class),
    SV_EVENT_ID("SV Event ID", String.class);

    /**
     * Display text shown as the column header, e.g. "Estimated Copy Number" for COPY_NUMBER; it
     * differs from the constant's identifier returned by name().
     */
    private final String name;
    /**
     * Class of the values held in the column's cells, e.g. Double for COPY_NUMBER, an array of
     * String for BP_GENES, and renderer-specific value types for several sequence-variant columns.
     */
    private final Class<?> columnClass;

    /**
     * Keyed by display name, not by the constant identifier; if two constants ever shared a
     * display name, the one declared later would replace the earlier entry.
     */
    private static final HashMap<String, ColumnIdentifier> nameToColumnIdentifierMap = new HashMap<>();

    private static final ColumnIdentifier[] basicColumnIdentifiers = new ColumnIdentifier[]{MARK_EVENT, SAMPLE, EVNT,
        CLASSIFICATION, AUDIT_LOG, NOTES, VARIANT_INTERPRETATION, RELEVANT_GENES, PRECLASSIFICATION, CALL_REG, CYTO, LEN, GENES, GENE_COUNT, PHENOTYPES, SAP_SCORE, SAP_COMMENT, ISCN_NOMENCLATURE, SIMILAR_CASES};
    private static final ColumnIdentifier[] inheritanceColumnIdentifiers = new ColumnIdentifier[]{PARENT_OF_ORIGIN,
        INHERITANCE_COMMENTS};
    private static final ColumnIdentifier[] regionColumnIdentifiers = new ColumnIdentifier[]{MIN_SIZE, MIN_REGION,
        MAX_SIZE, MAX_REGION, PCT_HETERO, BP_GENES, NO_OF_PROBES, PROBE_MEDIAN, ABER_CELL_FRACTION,
        MOSAIC, PRCNT_CNV_OVERLAP, CNV_SIMILARITY, CNV_SIMILARITY_EXPLAIN};
    private static final ColumnIdentifier[] cnColumnIdentifiers = new ColumnIdentifier[]{CALL_PVALUE,
        COPY_NUMBER, CONFIDENCE_SCORE, ACMG_INTERPRETATION, VCF_FILTER_VALUES};
    private static final ColumnIdentifier[] snpColumnIdentifiers = new ColumnIdentifier[]{BAF_SEGMENT_VALUE};
    /**
     * VCF_FILTER_VALUES also sits in cnColumnIdentifiers, so a constant can belong to more than
     * one group and these two groups share that column.
     */
    private static final ColumnIdentifier[] svColumnIdentifiers = new ColumnIdentifier[]{
        FUSION_JUNCTION_1, FUSION_JUNCTION_2, SV_EVENT_ID, SV_EVENT_QUALITY, VCF_FILTER_VALUES, SV_MOLECULE_COUNT, PERCENT_IN_OGM_CONTROL_DATABASE, SV_VAF, SV_ZYGOSITY};

    /**
     * Unlike the other groups this array is public; its order is carried over unchanged into
     * seqVarColumnNames.
     */
    public static final ColumnIdentifier[] seqVarColumnIdentifiers = new ColumnIdentifier[]{
        SV_FILTER_LABEL, SV_QUALITY, SV_READ_FRACTION, SV_TOTAL_DEPTH, SV_ALLELE_DEPTH,
        SV_GENOTYPE, SV_ANCESTRAL_ALLELE, SV_REF_ALLELE, SV_ALT_ALLELE, SV_PHYLOP_SCORE,
        SV_DBSNP, SV_GMAF, SV_TRANSCRIPTS, SV_CLINVAR, SV_COSMIC, SV_REGULATORY, SV_ALLELE_FREQ,
        SV_TRANSCRIPTS_ID, SV_TRANSCRIPTS_HGNC, SV_TRANSCRIPTS_HGVSC, SV_TRANSCRIPTS_HGVSP, SV_TRANSCRIPTS_CODONS,
        SV_TRANSCRIPTS_CONSEQUENCE, SV_TRANSCRIPTS_POLYPHEN_SCORE, SV_TRANSCRIPTS_POLYPHEN_PREDICTION, SV_TRANSCRIPTS_SIFT_SCORE, SV_TRANSCRIPTS_SIFT_PREDICTION,
        SV_TRANSCRIPTS_PROTEIN_ID, SV_TRANSCRIPTS_AMINO_ACIDS, SV_TRANSCRIPTS_PROTEIN_POSITION, SV_TRANSCRIPTS_CDS_POSITION, SV_TRANSCRIPTS_CDNA_POSITION, SV_TRANSCRIPTS_EXONS,
        SV_INSILICO_MUT_ASSESSOR, SV_INSILICO_METASVM, SV_INSILICO_METALR, SV_INSILICO_FATHMM_PREDICTION, SV_INSILICO_FATHMM_SCORE
    };

    static {
        // Runs once at class load, after every constant has been built, so values() returns the
        // full list; no other code writes to the map, so it never changes afterward.
        for (ColumnIdentifier c : ColumnIdentifier.values())
            nameToColumnIdentifierMap.put(c.getName(), c);
    }

    ColumnIdentifier(String name, Class<?> columnClass) {
        this.name = name;
        this.columnClass = columnClass;
    }

    /**
     * Returns the display text, e.g. "DGV Score" for CNV_SIMILARITY, whereas the inherited name()
     * would give "CNV_SIMILARITY".
     */
    public String getName() {
        return name;
    }

    public Class<?> getColumnClass() {
        return columnClass;
    }

    /**
     * Exact, case-sensitive lookup by display name; an unknown name, an old name or null gives an
     * empty Optional, since HashMap.get returns null for all three. An old name such as "DGV
     * Similarity" needs mapToNewName first, which yields "DGV Score" and then CNV_SIMILARITY.
     */
    public static Optional<ColumnIdentifier> getColumnIdentifierFromName(String columnName) {
        return Optional.ofNullable(nameToColumnIdentifierMap.get(columnName));
    }

    /**
     * These must stay below the group arrays they read: static fields initialize in textual order,
     * and a group declared further down would still be null here, failing the helper with a
     * NullPointerException.
     */
    static final String[] basicColumnNames = columnIdentifiersToNames(basicColumnIdentifiers);
    static final String[] inheritanceColumnNames = columnIdentifiersToNames(inheritanceColumnIdentifiers);
    static final String[] regionColumnNames = columnIdentifiersToNames(regionColumnIdentifiers);
    static final String[] cnColumnNames = columnIdentifiersToNames(cnColumnIdentifiers);
    static final String[] snpColumnNames = columnIdentifiersToNames(snpColumnIdentifiers);
    static final String[] seqVarColumnNames = columnIdentifiersToNames(seqVarColumnIdentifiers);
    static final String[] svColumnNames = columnIdentifiersToNames(svColumnIdentifiers);

    /**
     * Keeps the input order position for position; an empty group gives an empty array.
     */
    private static String[] columnIdentifiersToNames(ColumnIdentifier[] identifiers) {
        String[] names = new String[identifiers.length];
        for (int i = 0; i < identifiers.length; i++) {
            names[i] = identifiers[i].getName();
        }
        return names;
    }

    /**
     * Earlier display names that have a current replacement; each is matched only in mapToNewName.
     */
    private static final String OLD_SV_VARIANT_FREQ_NAME = "Variant Freq %";
    private static final String OLD_COPY_NUMBER_NAME = "Total Copy Number";
    private static final String OLD_DGV_SIMILARITY_NAME = "DGV Similarity";
    private static final String OLD_DGV_SIMILARITY_EXPLAIN = "DGV Similarity Comment";
    private static final String OLD_PCT_IN_CONTROL_DATABASE = "% in Control Database";
    private static final String OLD_ISCN_NAME = "ISCN Nomenclature";

    /**
     * If the old column name is unified with some current one, the new (current) name is given, otherwise the input name
     * is returned unchanged.
     */
    public static String mapToNewName(String oldName) {
        // Compares exact strings in turn; .name here reads the private display-text field, so
        // "Total Copy Number" returns "TuScan Total Copy Number". Any unmatched input, including
        // null, comes back as is, because each equals call returns false for null.
        if (OLD_SV_VARIANT_FREQ_NAME.equals(oldName)) return SV_READ_FRACTION.name;
        else if (OLD_COPY_NUMBER_NAME.equals(oldName)) return TUSCAN_TOTAL_CN.name;
        else if (OLD_DGV_SIMILARITY_NAME.equals(oldName)) return CNV_SIMILARITY.name;
        else if (OLD_DGV_SIMILARITY_EXPLAIN.equals(oldName)) return CNV_SIMILARITY_EXPLAIN.name;
        else if (OLD_PCT_IN_CONTROL_DATABASE.equals(oldName)) return PERCENT_IN_OGM_CONTROL_DATABASE.name;
        else if (OLD_ISCN_NAME.equals(oldName)) return ISCN_NOMENCLATURE.name;
        else return oldName;
    }
}
