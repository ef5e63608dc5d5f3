package bd.nexus.view.preferences;

import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarTranscriptLabels;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Preference to hold the settings in the interesting list filter
 * 
 */
public class SeqVarInterestListFilterPrefValue extends PropertyListPreferenceValue<Boolean> {

	/**
	 * Sorts the highest transcript rank ordinal first.
	 */
	private Comparator<String> comp = new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
			int o1rank = SeqVarTranscriptLabels.getTranscriptRankOrdinal(o1);
			int o2rank = SeqVarTranscriptLabels.getTranscriptRankOrdinal(o2);
			return o2rank - o1rank;
		}
	};
	
	private String defaultLine;
	
	/**
	 * Constructor for a Sequence Variant Interest List Filter preference value, preferences are defined and sorted
	 * based on the ranks in {@link SeqVarTranscriptLabels}.
	 * @param prefTree the tree providing context for the view
	 * @param id immutable id
	 * @param displayName writable id shown by the preference
	 * @param defLine The name of the list this filter applies to
	 */
	public SeqVarInterestListFilterPrefValue(PrefTree prefTree, String id, String displayName, String defLine) {
		super(prefTree, id, displayName);
		this.defaultLine = defLine;
		// getInitialValue reads defaultLine, so it is assigned before updateProperties runs.
		updateProperties();
	}

	@Override
	LinkedHashSet<String> getPropNames() {
		// The LinkedHashSet keeps the sorted order and drops any repeated consequence name.
		return new LinkedHashSet<>(getSortedNameList());
	}

	@Override
	Boolean getInitialValue(String name) {
		// This is rank(name) - rank(defaultLine) < 0, so it is true only for names ranked strictly
		// below defaultLine. For example, a default ordinal of 5 and a name ordinal of 3 give -2,
		// which is true. defaultLine itself starts false.
		return comp.compare(defaultLine, name) < 0;
	}
	
	private List<String> getSortedNameList() {
		List<String> available = new ArrayList<>(SeqVarTranscriptLabels.getAllConsequenceNames());
		Collections.sort(available, comp);
		return available;
	}
	
	/**
	 * @return  The default line
	 */
	public String getDefaultLine() {
		return this.defaultLine;
	}
}
