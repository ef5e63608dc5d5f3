package bd.nexus.view.preferences;

import bd.nexus.view.cn.drilldown.SimilarCasesOptions.CNQueryMode;
import bd.nexus.view.cn.drilldown.SimilarCasesOptions.DupSampleQueryMode;
import bd.nexus.view.cn.drilldown.SimilarCasesOptions.KbQueryMode;
import bd.nexus.view.cn.drilldown.SimilarCasesOptions.SeqvarQueryMode;
import bd.nexus.view.cn.drilldown.SimilarCasesOptions.SortKey;
import bd.nexus.view.cn.drilldown.SimilarCasesOptions.SvRegionQueryMode;
import bd.nexus.view.cn.preftree.PrefTree;

/**
 * Keys, defaults and factories for the similar previous cases query. Each factory returns a new
 * instance whose markChanged reports PREVIOUS_CASES_QUERY. A new factory must do the same so that
 * its changes reach that category.
 */
public class SimilarCasesQueryPref {
	/**
	 * This string is passed as the preference id, with spaces, unlike the camelCase keys below.
	 * Changing it changes the id.
	 */
	public static final String MINIMUM_SIMILARITY_SCORE = "Minimum similarity score";//similarity score, not region similarity score!
	/**
	 * Must lie within the 0.0 to 1.0 bounds given in similarityScoreFilter.
	 */
	public static final double DEFAULT_MINIMUM_SIMILARITY_SCORE = 0.75;
	public static final String RESULT_LIMIT_SERIALIZE_KEY = "resultLimit";
	public static final String RESULT_LIMIT_COUNT = "count";
	public static final boolean DEFAULT_RESULT_LIMIT_ENABLED = false;
	public static final long DEFAULT_RESULT_LIMIT_COUNT = 100L;
	public static final String SORT_KEY = "sortKey";
	public static final String SV_SORT_KEY = "svSortKey";
	public static final String DUP_SAMPLE_QUERY_MODE = "dupSampleQueryMode";
	public static final String CN_QUERY_MODE = "cnQueryMode";
	public static final String SEQVAR_QUERY_MODE = "seqvarQueryMode";
	public static final String KB_QUERY_MODE = "kbQueryMode";
	public static final String MINIMUM_SIMILARITY_SCORE_LABEL = "Minimum region similarity score"; // region-region similarity score
	public static final String SV_DEL_DUP_PADDING = "svDelDupPadding";//svtype=DEL or DUP
	public static final String SV_INS_IVD_PADDING = "svInsIvdPadding";//svtype=BND or INV
	public static final String SV_GD_PADDING = "svGdPadding";//svtype=GD (copy gain/copy loss related SV)
	public static final String DEL_DUP_SVLEN_MIN_RATIO = "delDupSvlenMinRatio";//svtype=DEL or DUP
	public static final String INS_IVD_SVLEN_MIN_RATIO = "insIvdSvlenMinRatio";//svtype=BND or INV
	public static final String SV_DEL_DUP_OVERLAP_PERCENT = "svDelDupOverlapPercent";//svtype=DEL or DUP
	public static final String SV_DEL_DUP_REGION_QUERY_MODE = "svDelDupRegionQueryMode";//svtype=DEL or DUP
	public static final String SV_MATCH_DIRECTION = "svMatchDir";
	
	public static final SvRegionQueryMode DEFAULT_SV_REGION_QUERY_MODE = SvRegionQueryMode.OVERLAP;
	public static final SortKey DEFAULT_SORT_KEY = SortKey.SIMILARITY;
	/**
	 * SV results default to sample name order, while other results default to similarity.
	 */
	public static final SortKey DEFAULT_SV_SORT_KEY = SortKey.SAMPLE_NAME;
	
	/**
	 * Padding values are in base pairs, matching the "bp" unit passed by the padding factories.
	 */
	public static final long DEFAULT_SV_DEL_DUP_PADDING = 10_000L;
	public static final long DEFAULT_SV_INS_IVD_PADDING = 10_000L;
	public static final long DEFAULT_SV_GD_PADDING = 50_000L;
	/**
	 * The length ratios are fractions from 0.0 to 1.0. With 0.5 and SV1 at 1000 bp, SV2 must fall
	 * between 500 and 2000 bp.
	 */
	public static final double DEFAULT_DEL_DUP_SVLEN_MIN_RATIO = 0.5;
	public static final double DEFAULT_INS_IVD_SVLEN_MIN_RATIO = 0.5;
	/**
	 * This is a percentage from 0.0 to 100.0, not a fraction like the ratios above.
	 */
	public static final double DEFAULT_SV_DEL_DUP_OVERLAP_PERCENT = 50.0;
	/**
	 * The factories pass boolean literals equal to these flags instead of reading them, so a
	 * changed default here must also be changed in the matching factory.
	 */
	public static final boolean DEFAULT_SV_DEL_DUP_PADDING_ENABLED = false;
	public static final boolean DEFAULT_SV_INS_IVD_PADDING_ENABLED = true;
	public static final boolean DEFAULT_SV_GD_PADDING_ENABLED = true;	
	public static final boolean DEFAULT_DEL_DUP_SVLEN_MIN_RATIO_ENABLED = true;
	public static final boolean DEFAULT_INS_IVD_SVLEN_MIN_RATIO_ENABLED = true;
	public static final boolean DEFAULT_SV_DEL_DUP_OVERLAP_PERCENT_ENABLED = false;
	public static final boolean DEFAULT_SV_REGION_QUERY_MODE_ENABLED = false;
	public static final boolean DEFAULT_SV_MATCH_DIRECTION_ENABLED = false;
	public static final DupSampleQueryMode DEFAULT_DUP_SAMPLE_QUERY_MODE = DupSampleQueryMode.FILTER_DUP_SAMPLES;
	public static final CNQueryMode DEFAULT_CN_QUERY_MODE = CNQueryMode.SAME_EVENT;
	public static final SeqvarQueryMode DEFAULT_SEQVAR_QUERY_MODE = SeqvarQueryMode.ALLELE_SPECIFIC;
	public static final KbQueryMode DEFAULT_KB_QUERY_MODE = KbQueryMode.MATCH_CANCER_TYPE;
	
	
	
	
	/**
	 * Gets the similarity score filter
	 * @param prefTree a {@link PrefTree}
	 * @return similarity score filter
	 */
	public static DoubleFilterValue similarityScoreFilter(final PrefTree prefTree) {
		// The bounds 0.0 to 1.0 hold the score as a fraction. The null argument gives it no unit
		// suffix.
		return new DoubleFilterValue(prefTree, MINIMUM_SIMILARITY_SCORE, MINIMUM_SIMILARITY_SCORE_LABEL, true, DEFAULT_MINIMUM_SIMILARITY_SCORE, 0.0, 1.0, null) {
			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);
			}
		};
	}
	
	
	/**
	 * Gets the result limit count
	 * @param prefTree a {@link PrefTree}
	 * @return count
	 */
	public static LongFilterValue resultLimitCountPref(final PrefTree prefTree) {
		// The literal false matches DEFAULT_RESULT_LIMIT_ENABLED.
		return new LongFilterValue(prefTree, RESULT_LIMIT_COUNT, "Max cases to show", false, DEFAULT_RESULT_LIMIT_COUNT, null) {
			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);
			}
		};
	}
	
	/**
	 * Gets the sort key preference
	 * @param prefTree a {@link PrefTree}
	 * @return sortKey preference
	 */
	public static EventFilterPreferenceValue<SortKey> sortKeyPref(final PrefTree prefTree) {
		return new EventFilterPreferenceValue<SortKey>(prefTree, SORT_KEY, 
				false, DEFAULT_SORT_KEY) {

			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);				
			}
		};
	}
	
	/**
	 * Gets the duplicate sample query mode preference
	 * @param prefTree a {@link PrefTree}
	 * @return duplicate sample query mode
	 */
	public static EventFilterPreferenceValue<DupSampleQueryMode> dupSampleQueryModePref(final PrefTree prefTree) {
		return new EventFilterPreferenceValue<DupSampleQueryMode>(prefTree, DUP_SAMPLE_QUERY_MODE, 
				false, DEFAULT_DUP_SAMPLE_QUERY_MODE) {

			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);				
			}
		};
	}

	/**
	 * Gets the CN mode preference
	 * @param prefTree a {@link PrefTree}
	 * @return CN query mode
	 */
	public static EventFilterPreferenceValue<CNQueryMode> cnQueryModePref(final PrefTree prefTree) {
		return new EventFilterPreferenceValue<CNQueryMode>(prefTree, CN_QUERY_MODE, 
				false, DEFAULT_CN_QUERY_MODE) {

			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);				
			}
		};
	}
	
	/**
	 * Gets the seqvar query mode preference
	 * @param prefTree a {@link PrefTree}
	 * @return seqvar query mode
	 */
	public static EventFilterPreferenceValue<SeqvarQueryMode> seqvarQueryModePref(final PrefTree prefTree) {
		return new EventFilterPreferenceValue<SeqvarQueryMode>(prefTree, SEQVAR_QUERY_MODE, 
				true, DEFAULT_SEQVAR_QUERY_MODE) {

			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);				
			}
		};
	}
	
	/**
	 * Gets the KbQueryMode preference
	 * @param prefTree a {@link PrefTree}
	 * @return KbQueryMode
	 */
	public static EventFilterPreferenceValue<KbQueryMode> kbQueryModePref(final PrefTree prefTree) {
		return new EventFilterPreferenceValue<KbQueryMode>(prefTree, KB_QUERY_MODE, 
				false, DEFAULT_KB_QUERY_MODE) {

			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);				
			}
		};
	}
	
	/**
	 * Gets the sv delDup padding preference
	 * @param prefTree a {@link PrefTree}
	 * @return sv delDup padding
	 */
	public static LongFilterValue svDelDupPaddingPref(final PrefTree prefTree) {
		// The literal false matches DEFAULT_SV_DEL_DUP_PADDING_ENABLED, while the INS/IVD and GD
		// padding factories pass true.
		return new LongFilterValue(prefTree, SV_DEL_DUP_PADDING,  false, DEFAULT_SV_DEL_DUP_PADDING, "bp") {
			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);
			}
		};
	}
	
	/**
	 * Gets the sv insIvd padding preference
	 * @param prefTree a {@link PrefTree}
	 * @return sv insIvd padding
	 */
	public static LongFilterValue svInsIvdPaddingPref(final PrefTree prefTree) {
		return new LongFilterValue(prefTree, SV_INS_IVD_PADDING,  true, DEFAULT_SV_INS_IVD_PADDING, "bp") {
			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);
			}
		};
	}
	
	/**
	 * overlap's percentage
	 * @param prefTree
	 * @return overlap's thresholds
	 */
	public static DoubleFilterValue svDelDupOverlapPercentPref(final PrefTree prefTree) {
		// The bounds 0.0 to 100.0 with a "%" unit differ from the fraction ranges used by the
		// SVLEN ratio preferences.
		return new DoubleFilterValue(prefTree, SV_DEL_DUP_OVERLAP_PERCENT, false, DEFAULT_SV_DEL_DUP_OVERLAP_PERCENT, 0.0, 100.0, "%") {

			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);				
			}	
		};
		
	}
	
	/**
	 * Gets the query mode to search for similar cases for delDups
	 * @param prefTree a {@link PrefTree}
	 * @return enum preference for the sv region query mode
	 */
	public static EventFilterPreferenceValue<SvRegionQueryMode> svRegionQueryModePref(final PrefTree prefTree) {
		return new EventFilterPreferenceValue<SvRegionQueryMode>(prefTree, SV_DEL_DUP_REGION_QUERY_MODE,
				false, DEFAULT_SV_REGION_QUERY_MODE) {

			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);				
			}
		};
	}
	
	/**
	 * Gets the sv svGd padding preference
	 * @param prefTree a {@link PrefTree}
	 * @return sv svGd padding
	 */
	public static LongFilterValue svGdPaddingPref(final PrefTree prefTree) {
		return new LongFilterValue(prefTree, SV_GD_PADDING,  true, DEFAULT_SV_GD_PADDING, "bp") {
			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);
			}
		};
	}
	
	/**
	 *  minimum SVLEN ratio of DEL/DUP
	 *  defaulting to 50%, eg SV1.len * 50.0% < SV2.len and SV2.len < SV1.len / 50.0% both must be true that lengths are similar enough to be considered a match
 	 * @param prefTree
 	 * @return minimum SVLEN ratio of DEL/DUP
	 */
	public static DoubleFilterValue delDupSvlenMinRatioPref(final PrefTree prefTree) {
		// The bounds 0.0 to 1.0 keep the ratio a fraction, and this overload passes no unit.
		return new DoubleFilterValue(prefTree, DEL_DUP_SVLEN_MIN_RATIO, true, DEFAULT_DEL_DUP_SVLEN_MIN_RATIO, 0.0, 1.0) {
			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);
			}
		};
	}
	
	
	/**
	 *  minimum SVLEN ratio of INS/IVD
	 *  default to 50%, e.g. SV1.len * 0.5 < SV2.len and SV2.len < SV1.len / 0.5 both must be true that lengths are similar enough to be considered a match
 	 * @param prefTree
 	 * @return minimum SVLEN ratio of INS/IVD
	 */
	public static DoubleFilterValue insIvdSvlenMinRatioPref(final PrefTree prefTree) {
		return new DoubleFilterValue(prefTree, INS_IVD_SVLEN_MIN_RATIO, true, DEFAULT_INS_IVD_SVLEN_MIN_RATIO, 0.0, 1.0) {
			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);
			}
		};
	}
	/**
	 * the Forward / Reverse side of the SVTYPE
	 * @param prefTree
	 * @return sv match direction preference
	 */
	public static EventFilterPreferenceValue<Void> svMatchDirectionsPref(final PrefTree prefTree) {
		// The Void type allows only null as a default, so this preference holds no enum choice.
		return new EventFilterPreferenceValue<Void>(prefTree, SV_MATCH_DIRECTION, 
				false, null) {
			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);
			}
			
		};
	}
	
	/**
	 * Gets the sv sortKey preference
	 * @param prefTree a {@link PrefTree}
	 * @return sv sortKey preference
	 */
	public static EventFilterPreferenceValue<SortKey> svSortKeyPref(final PrefTree prefTree) {
		return new EventFilterPreferenceValue<SortKey>(prefTree, SV_SORT_KEY, 
				false, DEFAULT_SV_SORT_KEY) {
			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);
			}
		};
	}
	
}
