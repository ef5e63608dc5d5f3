/*
 * Declares the step that each migration implements, plus a reader for numerical filter values in
 * their version 3 form. A migration receives the parsed JSON per category and the tree. It works
 * only by changing the tree's live preferences.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.EnumMap;

import org.json.simple.JSONObject;

/**
 * Brings preferences saved by an earlier version up to date. It runs after the parsed categories
 * were applied to the tree and fixes the live preferences that the saved ones lack or hold in an
 * older form.
 */
public interface PreferenceMigration {

    /**
     * A category absent from parsed means none of it was read; every implementation here returns
     * early in that case.
     */
    void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree);

    /**
     * A numerical filter value as version 3 stored it: an object with "value" and "enabled"; an
     * absent "enabled" reads as false.
     */
    final class NumericalFilterValue_v3<T> {
        public final T value;
        public final boolean enabled;

        private NumericalFilterValue_v3(T value, boolean enabled) {
            this.value = value;
            this.enabled = enabled;
        }

        public static NumericalFilterValue_v3<Long> deserializeLong(JSONObject obj) {
            // The stored value may be any JSON number and is narrowed with longValue, so a saved
            // 2.7 becomes 2.
            return new NumericalFilterValue_v3<>(((Number) obj.get("value")).longValue(), isEnabled(obj));
        }

        public static NumericalFilterValue_v3<Double> deserializeDouble(JSONObject obj) {
            return new NumericalFilterValue_v3<>(((Number) obj.get("value")).doubleValue(), isEnabled(obj));
        }

        private static boolean isEnabled(JSONObject obj) {
            return Boolean.TRUE.equals(obj.get("enabled"));
        }
    }
}
