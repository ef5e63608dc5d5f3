package bd.nexus.view.preferences;

import bd.nexus.NamedProperty;
import bd.nexus.transcripts.SeqVarInterestLevels;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/**
 * Preference holding the in-silico interest level preferences in the Seqvar Pathogenicity mode
 */
public class InSilicoInterestLevelPrefValue extends PropertyListPreferenceValue<String> {

	/**
	 * Only package code can construct this preference. The property names come from the keys of
	 * IN_SILICO_INTEREST_LEVELS.
	 */
	InSilicoInterestLevelPrefValue(PrefTree prefTree, String id) {
		super(prefTree, id, "");
		updateProperties();
	}
	
	@Override
	LinkedHashSet<String> getPropNames() {
		return new LinkedHashSet<>(new ArrayList<>(SeqVarInterestLevels.IN_SILICO_INTEREST_LEVELS.keySet()));
	}

	/**
	 * Set the last option of the ordered interest levels as the default
	 */
	@Override
	@SuppressWarnings("unchecked")
	String getInitialValue(String name) {
		// The raw List cast retypes the map's list as strings. A name missing from the map gives
		// null and throws here. An empty level list throws on index -1.
		List<String> orderedInterest = (List<String>) (List) SeqVarInterestLevels.IN_SILICO_INTEREST_LEVELS.get(name);
		return orderedInterest.get(orderedInterest.size() - 1);
	}
	
	/**
	 * Set the current state of the in-silico prediction on the matching property of the preference
	 * @param name the predictor name
	 * @param pref the preference state
	 */
	public void setInterestPref(String name, String pref) {
		@SuppressWarnings("unchecked")
		List<NamedProperty<String>> currentProperties = (List<NamedProperty<String>>) (List) getValue();
		for (final NamedProperty<String> prop : currentProperties) {
			// Every property with a matching name is set, and an unknown name changes nothing.
			if (Objects.equals(prop.getName(), name)) {
				prop.set(pref);
			}
		}
	}

}
