/*
 * Holds default preferences for the built-in drill-down table columns. A static seed table gives
 * each column a default width and an optional flag, and the constructor turns each seed into a
 * ColumnPreferenceValue bound to the given PrefTree. Four public arrays group the identifiers as
 * core, optional, transcript and in-silico columns, and getBuiltinColumnPrefs concatenates them in
 * that order into an ordered map. getDefaultLayout returns a fixed eight-column starting layout
 * built from the same preference objects. DEFAULT_COLUMN_SORT supplies the initial sort.
 */
package bd.nexus.view.cn.preftree;

import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier.*;
import static javax.swing.SortOrder.ASCENDING;

public class BuiltinColumnPrefs {
	/**
	 * Immutable-in-practice pair of default width and optional flag, used only while the
	 * constructor builds the preference values.
	 */
	private static class ColPrefSeed {
		int width;
		boolean isOpt;

		ColPrefSeed(int w, boolean opt) {
			width = w;
			isOpt = opt;
		}
	}

	// Default width and "optional" (hidden by default) flag for every built-in column.
	private static EnumMap<ColumnIdentifier, ColPrefSeed> allOptions = new EnumMap<>(ColumnIdentifier.class) {{
		// The double-brace initializer makes an anonymous EnumMap subclass; iteration follows the
		// enum's declaration order, not the order of these put calls.
		put(MARK_EVENT,					new ColPrefSeed(50,		true));
		put(SAMPLE, 					new ColPrefSeed(300,	false));
		put(EVNT,						new ColPrefSeed(200,	false));
		put(CALL_REG,					new ColPrefSeed(220,	false));
		put(CYTO, 						new ColPrefSeed(130,	false));
		put(LEN, 						new ColPrefSeed(100,	false));
		put(CLASSIFICATION,				new ColPrefSeed(150, 	false));
		put(ACMG_INTERPRETATION,		new ColPrefSeed(150, 	true));
		put(AUDIT_LOG,					new ColPrefSeed(450,	true));
		put(NOTES,						new ColPrefSeed(450,	false));
		put(VARIANT_INTERPRETATION,		new ColPrefSeed(450, 	true));
		put(RELEVANT_GENES,				new ColPrefSeed(150, 	true));
		put(PRECLASSIFICATION, 			new ColPrefSeed(150, 	true));
		put(MIN_REGION, 				new ColPrefSeed(220, 	true));
		put(MIN_SIZE, 					new ColPrefSeed(100, 	true));
		put(MAX_REGION, 				new ColPrefSeed(220, 	true));
		put(MAX_SIZE, 					new ColPrefSeed(100, 	true));
		put(NO_OF_PROBES,				new ColPrefSeed(100,	true));
		put(PROBE_MEDIAN, 				new ColPrefSeed(100, 	true));
		put(ABER_CELL_FRACTION, 		new ColPrefSeed(100, 	true));
		put(COPY_NUMBER,				new ColPrefSeed(100, 	true));
		put(MOSAIC, 					new ColPrefSeed(100, 	true));
		put(BAF_SEGMENT_VALUE, 			new ColPrefSeed(100,	 true));
		put(PCT_HETERO,					new ColPrefSeed(100,	true));
		put(BP_GENES,					new ColPrefSeed(80,		true));
		put(CALL_PVALUE,				new ColPrefSeed(100, 	true));
		put(GENES,						new ColPrefSeed(150,	true));
		put(GENE_COUNT,					new ColPrefSeed(100, 	true));
		put(PHENOTYPES,					new ColPrefSeed(150,	true));
		put(SAP_SCORE,					new ColPrefSeed(100,	true));
		put(SAP_COMMENT,				new ColPrefSeed(100,	true));
		put(SIMILAR_CASES,				new ColPrefSeed(100,	true));
		put(PRCNT_CNV_OVERLAP,			new ColPrefSeed(150,	true));
		put(CNV_SIMILARITY,				new ColPrefSeed(150,	true));
		put(CNV_SIMILARITY_EXPLAIN, 	new ColPrefSeed(200,	true));
		put(ISCN_NOMENCLATURE, 			new ColPrefSeed(200, 	true));
		put(PARENT_OF_ORIGIN, 			new ColPrefSeed(150, 	true));
		put(INHERITANCE_COMMENTS, 		new ColPrefSeed(150, 	true));
		put(SV_FILTER_LABEL,			new ColPrefSeed(80, 	true));
		put(SV_QUALITY,					new ColPrefSeed(80, 	true));
		put(SV_READ_FRACTION,			new ColPrefSeed(80, 	true));
		put(SV_TOTAL_DEPTH, 			new ColPrefSeed(80, 	true));
		put(SV_ALLELE_DEPTH, 			new ColPrefSeed(80, 	true));
		put(SV_GENOTYPE, 				new ColPrefSeed(100, 	true));
		put(SV_ANCESTRAL_ALLELE, 		new ColPrefSeed(80, 	true));
		put(SV_REF_ALLELE,				new ColPrefSeed(80, 	true));
		put(SV_ALT_ALLELE,				new ColPrefSeed(80, 	true));
		put(SV_PHYLOP_SCORE,			new ColPrefSeed(80, 	true));
		put(SV_DBSNP, 					new ColPrefSeed(150, 	true));
		put(SV_GMAF,					new ColPrefSeed(80, 	true));
		put(SV_CLINVAR, 				new ColPrefSeed(80, 	true));
		put(SV_REGULATORY, 				new ColPrefSeed(80, 	true));
		put(SV_COSMIC, 					new ColPrefSeed(80, 	true));
		put(SV_ALLELE_FREQ, 			new ColPrefSeed(80, 	true));
		put(SV_TRANSCRIPTS,				new ColPrefSeed(80, 	true));
		put(SV_TRANSCRIPTS_ID, 			new ColPrefSeed(80, 	true));
		put(SV_TRANSCRIPTS_HGNC, 		new ColPrefSeed(80, 	true));
		put(SV_TRANSCRIPTS_HGVSC, 		new ColPrefSeed(80, 	true));
		put(SV_TRANSCRIPTS_HGVSP, 		new ColPrefSeed(80, 	true));
		put(SV_TRANSCRIPTS_CODONS,		new ColPrefSeed(80, 	true));
		put(SV_TRANSCRIPTS_CONSEQUENCE,	new ColPrefSeed(80, 	true));
		put(SV_TRANSCRIPTS_POLYPHEN_SCORE,			new ColPrefSeed(80, 	true));
		put(SV_TRANSCRIPTS_POLYPHEN_PREDICTION,		new ColPrefSeed(80, 	true));
		put(SV_TRANSCRIPTS_SIFT_SCORE,				new ColPrefSeed(80, 	true));
		put(SV_TRANSCRIPTS_SIFT_PREDICTION,			new ColPrefSeed(80, 	true));
		put(SV_TRANSCRIPTS_PROTEIN_ID,				new ColPrefSeed(80, 	true));
		put(SV_TRANSCRIPTS_AMINO_ACIDS,				new ColPrefSeed(80, 	true));
		put(SV_TRANSCRIPTS_PROTEIN_POSITION,		new ColPrefSeed(80, 	true));
		put(SV_TRANSCRIPTS_CDS_POSITION,			new ColPrefSeed(80, 	true));
		put(SV_TRANSCRIPTS_CDNA_POSITION,			new ColPrefSeed(80, 	true));
		put(SV_TRANSCRIPTS_EXONS,					new ColPrefSeed(80, 	true));
		put(SV_INSILICO_MUT_ASSESSOR, 				new ColPrefSeed(80, 	true));
		put(SV_INSILICO_METASVM, 					new ColPrefSeed(80, 	true));
		put(SV_INSILICO_METALR, 					new ColPrefSeed(80, 	true));
		put(SV_INSILICO_FATHMM_PREDICTION, 			new ColPrefSeed(80, 	true));
		put(SV_INSILICO_FATHMM_SCORE, 				new ColPrefSeed(80, 	true));
		put(FUSION_JUNCTION_1, 						new ColPrefSeed(100, 	true));
		put(FUSION_JUNCTION_2, 						new ColPrefSeed(100, 	true));
		put(SV_EVENT_ID,							new ColPrefSeed(100, 	true));
		put(SV_EVENT_QUALITY, 						new ColPrefSeed(100, 	true));
		put(SV_MOLECULE_COUNT, 						new ColPrefSeed(100, 	true));
		put(PERCENT_IN_OGM_CONTROL_DATABASE, 		new ColPrefSeed(100, 	true));
		put(SV_VAF, 								new ColPrefSeed(100, 	true));
		put(SV_ZYGOSITY, 							new ColPrefSeed(100, 	true));

		put(TUSCAN_TOTAL_CN, 						new ColPrefSeed(100, 	true));
		put(VCF_FILTER_VALUES,						new ColPrefSeed(100, 	true));
		put(CONFIDENCE_SCORE,						new ColPrefSeed(100, 	true));
	}};

	/**
	 * Group membership does not decide visibility: AUDIT_LOG, VARIANT_INTERPRETATION and
	 * PRECLASSIFICATION are core here but seeded as optional, so they start hidden.
	 */
	public static final ColumnIdentifier[] coreIdentifiers = {
		MARK_EVENT,
		SAMPLE,
		EVNT,
		CALL_REG,
		CYTO,
		LEN,
		CLASSIFICATION,
		AUDIT_LOG,
		NOTES,
		VARIANT_INTERPRETATION,
		PRECLASSIFICATION
	};

	/**
	 * The order of this array, not the seed table's order, is the order these columns take in
	 * getBuiltinColumnPrefs; for example SV_FILTER_LABEL comes before INHERITANCE_COMMENTS here.
	 */
	public static final ColumnIdentifier[] optIdentifiers = {
		MIN_REGION,
		MIN_SIZE,
		MAX_REGION,
		MAX_SIZE,
		NO_OF_PROBES,
		PROBE_MEDIAN,
		ABER_CELL_FRACTION,
		COPY_NUMBER,
		MOSAIC,
		BAF_SEGMENT_VALUE,
		PCT_HETERO,
		BP_GENES,
		CALL_PVALUE,
		RELEVANT_GENES,
		GENES,
		GENE_COUNT,
		PHENOTYPES,
		SAP_SCORE,
		SAP_COMMENT,
		SIMILAR_CASES,
		PRCNT_CNV_OVERLAP,
		CNV_SIMILARITY,
		CNV_SIMILARITY_EXPLAIN,
		ISCN_NOMENCLATURE,
		PARENT_OF_ORIGIN,
		SV_FILTER_LABEL,				// SV columns are hidden by default.
		INHERITANCE_COMMENTS,
		SV_QUALITY,
		SV_READ_FRACTION,
		SV_TOTAL_DEPTH,
		SV_ALLELE_DEPTH,
		SV_GENOTYPE,
		SV_ANCESTRAL_ALLELE,
		SV_REF_ALLELE,
		SV_ALT_ALLELE,
		SV_PHYLOP_SCORE,
		SV_DBSNP,
		SV_GMAF,
		SV_CLINVAR,
		SV_COSMIC,
		SV_REGULATORY,
		SV_ALLELE_FREQ,
		FUSION_JUNCTION_1,
		FUSION_JUNCTION_2,
		SV_EVENT_ID,
		SV_EVENT_QUALITY,
		SV_MOLECULE_COUNT,
		VCF_FILTER_VALUES,
		PERCENT_IN_OGM_CONTROL_DATABASE,
		SV_VAF,
		SV_ZYGOSITY
	};

	/**
	 * Transcript columns follow the optional group in the built-in map, while the SV_TRANSCRIPTS_
	 * POLYPHEN and SIFT columns are placed in the in-silico group instead.
	 */
	public static ColumnIdentifier[] transcriptIdentifiers = {
		SV_TRANSCRIPTS,
		SV_TRANSCRIPTS_ID,
		SV_TRANSCRIPTS_HGNC,
		SV_TRANSCRIPTS_HGVSC,
		SV_TRANSCRIPTS_HGVSP,
		SV_TRANSCRIPTS_CODONS,
		SV_TRANSCRIPTS_CONSEQUENCE,
		SV_TRANSCRIPTS_PROTEIN_ID,
		SV_TRANSCRIPTS_AMINO_ACIDS,
		SV_TRANSCRIPTS_PROTEIN_POSITION,
		SV_TRANSCRIPTS_CDS_POSITION,
		SV_TRANSCRIPTS_CDNA_POSITION,
		SV_TRANSCRIPTS_EXONS,
	};

	/**
	 * The in-silico group is appended last in the built-in map.
	 */
	public static ColumnIdentifier[] inSilicoIdentifiers = {
		SV_TRANSCRIPTS_POLYPHEN_SCORE,
		SV_TRANSCRIPTS_POLYPHEN_PREDICTION,
		SV_TRANSCRIPTS_SIFT_SCORE,
		SV_TRANSCRIPTS_SIFT_PREDICTION,
		SV_INSILICO_FATHMM_SCORE,
		SV_INSILICO_FATHMM_PREDICTION,
		SV_INSILICO_MUT_ASSESSOR,
		SV_INSILICO_METASVM,
		SV_INSILICO_METALR
	};

	/**
	 * A single-key sort on the call region column's name, ascending; Collections.singletonList
	 * makes the list unmodifiable.
	 */
	public static final List<TablePreferencesTarget.ColumnSortKey> DEFAULT_COLUMN_SORT =
		Collections.singletonList(new TablePreferencesTarget.ColumnSortKey(CALL_REG.getName(), ASCENDING));

	/**
	 * Filled once by the constructor with one entry per seeded column; lookups for any identifier
	 * without a seed return null.
	 */
	private final EnumMap<ColumnIdentifier, ColumnPreferenceValue> allPrefValues =
			new EnumMap<>(ColumnIdentifier.class);

	BuiltinColumnPrefs(PrefTree prefs) {
		// Walks the seeds in enum declaration order, creating one preference value per column.
		for (Map.Entry<ColumnIdentifier, ColPrefSeed> entry : allOptions.entrySet()) {
			ColumnIdentifier key = entry.getKey();
			ColPrefSeed seed = entry.getValue();
			ColumnPreferenceValue prefVal = new ColumnPreferenceValue(key.getName(), prefs);
			// A column starts visible only when its seed is not optional and it is not SAMPLE:
			// NOTES shows, AUDIT_LOG is hidden, and SAMPLE is hidden although its seed is not
			// optional.
			prefVal.setIsShowing(!seed.isOpt && key != SAMPLE);
			int w = seed.width;
			// Every seed width is positive (the smallest is 50), so each column becomes
			// fixed-width; a seed width of zero or less would leave the width unset and the column
			// not fixed.
			if (w > 0) {
				prefVal.setFixedWidth(true);
				prefVal.setWidth(w);
			}
			allPrefValues.put(key, prefVal);
		}
	}

	/**
	 * Returns the shared preference object, so changes made through it are visible through the
	 * other getters.
	 */
	public ColumnPreferenceValue getColumnPref(ColumnIdentifier id) {
		return allPrefValues.get(id);
	}

	/**
	 * Columns that are seeded but appear in no group array, such as ACMG_INTERPRETATION,
	 * TUSCAN_TOTAL_CN and CONFIDENCE_SCORE, are absent from this map but remain reachable through
	 * getColumnPref.
	 */
	public LinkedHashMap<ColumnIdentifier, ColumnPreferenceValue> getBuiltinColumnPrefs() {
		List<ColumnIdentifier> concat = new ArrayList<>();
		concat.addAll(Arrays.asList(coreIdentifiers));
		concat.addAll(Arrays.asList(optIdentifiers));
		concat.addAll(Arrays.asList(transcriptIdentifiers));
		concat.addAll(Arrays.asList(inSilicoIdentifiers));
		// LinkedHashMap keeps the concatenation order: core first, then optional, transcript and
		// in-silico, giving callers a stable column order.
		LinkedHashMap<ColumnIdentifier, ColumnPreferenceValue> builtin = new LinkedHashMap<>();
		for (ColumnIdentifier id : concat) {
			builtin.put(id, allPrefValues.get(id));
		}

		return builtin;
	}

	/**
	 * Returns a fixed-size list of eight shared preference objects; it leaves out MARK_EVENT,
	 * SAMPLE and VARIANT_INTERPRETATION from the core group but includes AUDIT_LOG and
	 * PRECLASSIFICATION even though they start hidden.
	 */
	public List<ColumnPreferenceValue> getDefaultLayout() {
		return Arrays.asList(
			allPrefValues.get(EVNT),
			allPrefValues.get(CALL_REG),
			allPrefValues.get(CYTO),
			allPrefValues.get(LEN),
			allPrefValues.get(CLASSIFICATION),
			allPrefValues.get(AUDIT_LOG),
			allPrefValues.get(NOTES),
			allPrefValues.get(PRECLASSIFICATION));
	}
}
