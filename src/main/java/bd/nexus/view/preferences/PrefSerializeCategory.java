package bd.nexus.view.preferences;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Save keys are the strings written to and read from serialized preferences, so renaming one stops
 * existing saved data from matching. Some differ from the constant names (FILTERS is "filter",
 * SIMILAR_PREVIOUS_CASES_QUERY is "sampleTypeQuery"). Map them through valueOfSaveKey, never
 * valueOf.
 */
public enum PrefSerializeCategory {
		CIRCOS("circos", "Circos Plot Layout"),
		COLUMNS("columns", "Table Layout"),
		TRACKS("tracks", "Tracks Layout"),
		FILTERS("filter", "Filter Pipeline"),
		SIMILAR_PREVIOUS_CASES_QUERY("sampleTypeQuery", "Similar Previous Cases Query"),
		WINDOW_STATE("windowState", "Display Layout"),
		PROFILES("profiles", "Global Similarity");
		
		private final String saveKey;
		private final String displayString;
		
		PrefSerializeCategory(String saveKey, String displayString) {
			this.saveKey = saveKey;
			this.displayString = displayString;
		}
		
		public String getSaveKey() {
			return saveKey;
		}
		
		public String getDisplayString() {
			return displayString;
		}
		
		/**
		 * Get the PrefCategory value that represents the matching save key; or null
		 * if nothing matches in the values
		 * @param saveKey the key
		 * @return the category, can be null
		 */
		public static PrefSerializeCategory valueOfSaveKey(String saveKey) {
			PrefSerializeCategory found = null;
			for (PrefSerializeCategory category : PrefSerializeCategory.values()) {
				// The comparison runs from the constant's key, so a null saveKey returns null
				// instead of throwing.
				if (category.getSaveKey().equals(saveKey)) {
					found = category;
					break;
				}
			}
			return found;
		}
		
		/**
		 * Returns a map keyed by the "save keys" of the PrefCategories, with values provided by the values of
		 * the input map, associated with the PrefCategories which were used as keys in the input map
		 * @param serializedPrefs a map of key-value pairs where the key represents a PrefCategory and value represents
		 *                        the serialized form of the preference data
		 * @return a map of key-value pairs where the key represents the save-key of the PrefCategory originally used as a key to setup the map, 
		 *         and value is the value of the input map associated with that PrefCategory
		 */
		public static Map<String, String> serializeKeys(Map<PrefSerializeCategory, String> serializedPrefs) {
			// HashMap gives no iteration order. Save keys are distinct, so no entry overwrites
			// another.
			Map<String, String> prefMap = new HashMap<>();
			for (Map.Entry<PrefSerializeCategory, String> entry : serializedPrefs.entrySet()) {
				PrefSerializeCategory categoryKey = entry.getKey();
				String serializedValue = entry.getValue();
				String serializedKey = categoryKey.getSaveKey();
				prefMap.put(serializedKey, serializedValue);
			}
			return prefMap;
		}

		/**
		 * Assuming the data map is a map of key-value pairs with keys matching serialized PrefCategories
		 * that are a key in it, return an enumerated map of the pairs, associating values with PrefCategories
		 * @param rawSerialized the input map, with keys being the saved pref category keys (presumably read out of
		 *                      serialized data) and String values representing serialized entries to be deserialized
		 *                      later
		 * @return an enumerated map with PrefCategories as key and string values (serialized data)
		 */
		public static EnumMap<PrefSerializeCategory, String> deserializeKeys(Map<String, String> rawSerialized) {
			// EnumMap iterates in declaration order, whatever order the input had.
			EnumMap<PrefSerializeCategory, String> prefMap = new EnumMap<>(PrefSerializeCategory.class);
			for (Map.Entry<String, String> entry : rawSerialized.entrySet()) {
				String saveKey = entry.getKey();
				String serializedValue = entry.getValue();
				PrefSerializeCategory categoryKey = valueOfSaveKey(saveKey);
				// An unknown save key yields null here and is skipped, since EnumMap throws
				// NullPointerException on a null key.
				if (categoryKey != null) {
					prefMap.put(categoryKey, serializedValue);
				}
			}
			return prefMap;
		}
	}
