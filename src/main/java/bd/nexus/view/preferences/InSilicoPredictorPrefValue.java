package bd.nexus.view.preferences;

import bd.nexus.NamedProperty;
import bd.nexus.transcripts.SeqVarInterestLevels;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarPredictorFilter.PredictorFilter;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import legacy.bd.util.Pair;

/**
 * Preference holding the predictor preferences in the Seqvar Pathogenicity mode
 */
public class InSilicoPredictorPrefValue extends PropertyListPreferenceValue<String> {

	InSilicoPredictorPrefValue(PrefTree prefTree, String id) {
		super(prefTree, id, "");
		updateProperties();
	}
	
	@Override
	LinkedHashSet<String> getPropNames() {
		return new LinkedHashSet<>(new ArrayList<>(SeqVarInterestLevels.IN_SILICO_INTEREST_LEVELS.keySet()));
	}

	@Override
	String getInitialValue(String name) {
		// Every predictor starts as IGNORE, so getValidRange starts at (0, 0).
		return PredictorFilter.IGNORE.toString();
	}
	
	/**
	 * Generate a map of the filter preferences, keyed by predictor name in property order
	 */
	@SuppressWarnings("unchecked")
	public Map<String, PredictorFilter> getFilterPrefs() {
		Map<String, PredictorFilter> actionMap = new LinkedHashMap<>();
		for (NamedProperty<String> prop : (List<NamedProperty<String>>) (List) getValue()) {
			// The stored string must equal a constant name, or valueOf throws
			// IllegalArgumentException. setFilterPref stores toString(), so toString must keep
			// returning the name.
			actionMap.put(prop.getName(), PredictorFilter.valueOf(prop.get()));
		}
		return actionMap;
	}
	
	/**
	 * Set the current state of the in-silico prediction on the matching property of the preference
	 * @param name the predictor name
	 * @param pref the preference state
	 */
	@SuppressWarnings("unchecked")
	public void setFilterPref(String name, PredictorFilter pref) {
		String actionName = pref.toString();
		for (NamedProperty<String> prop : (List<NamedProperty<String>>) (List) getValue()) {
			if (Objects.equals(prop.getName(), name)) {
				prop.set(actionName);
			}
		}
	}
	
	/**
	 * Returns (minimum, maximum) predictor counts. REQUIRED adds to both, OPTIONAL only to the
	 * maximum, and any other value adds nothing. For example, 2 REQUIRED, 1 OPTIONAL and 3 IGNORE
	 * give (2, 3).
	 */
	@SuppressWarnings("unchecked")
	public Pair<Integer, Integer> getValidRange() {
		int minCount = 0;
		int maxCount = minCount;
		for (NamedProperty<String> prop : (List<NamedProperty<String>>) (List) getValue()) {
			if (prop.get().equals(PredictorFilter.REQUIRED.toString())) {
				minCount++;
				maxCount++;
			} else if (prop.get().equals(PredictorFilter.OPTIONAL.toString())) {
				maxCount++;
			}
		}
		return new Pair<>(minCount, maxCount);
	}
	 
}
