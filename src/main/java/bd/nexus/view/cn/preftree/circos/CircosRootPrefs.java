/*
 * Holds the current Circos chromosome visibility and translocation coloring preferences and
 * converts them to and from JSON text with json-simple. The two setters replace a value only when
 * it differs by equals, then mark the CIRCOS category changed on the shared PrefTree. They never
 * notify listeners themselves, so UI code calls a setter and then fireCircosPreferencesChanged.
 * Loading reads each section separately, so a section missing from the JSON keeps its current
 * value, while saving always writes both sections.
 */
package bd.nexus.view.cn.preftree.circos;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefChangeCategory;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

public class CircosRootPrefs {
    private final PrefTree prefTree;
    private CircosChromVisPref chromVisPref;
    private CircosTranslocColoringPref translocColoringPref;

    public CircosRootPrefs(PrefTree prefTree) {
        this.prefTree = prefTree;
        chromVisPref = new CircosChromVisPref();
        translocColoringPref = new CircosTranslocColoringPref();
    }

    /**
     * Going through the setters means resetting prefs that already hold the defaults marks nothing
     * as changed.
     */
    public void resetToDefault() {
        setChromVisPref(new CircosChromVisPref());
        setTranslocColoring(new CircosTranslocColoringPref());
    }

    void setChromVisPref(CircosChromVisPref chromVisPref) {
        // Skipping equal values keeps a repeated selection from flagging the preferences as
        // modified.
        if (!this.chromVisPref.equals(chromVisPref)) {
            this.chromVisPref = chromVisPref;
            markChanged();
        }
    }

    void setTranslocColoring(CircosTranslocColoringPref translocColoringPref) {
        if (!this.translocColoringPref.equals(translocColoringPref)) {
            this.translocColoringPref = translocColoringPref;
            markChanged();
        }
    }

    void fireCircosPreferencesChanged() {
        prefTree.fireCircosPreferencesChanged();
    }

    void addCircosPreferencesListener(PrefTree.PreferencesListener listener) {
        prefTree.addCircosPreferencesListener(listener);
    }

    private void markChanged() {
        prefTree.markPrefChanged(PrefChangeCategory.CIRCOS);
    }

    public void setPrefsFromDeserializedJsonObj(JSONObject circosRootPrefsObj) {
        // Each section is cast to JSONObject, so a non-object value stored under these keys throws
        // ClassCastException instead of being skipped.
        JSONObject chromVisPrefObj = (JSONObject) circosRootPrefsObj.get("chromVisPref");
        if (chromVisPrefObj != null) {
            String visMode = (String) chromVisPrefObj.get("visMode");
            String customRangeText = (String) chromVisPrefObj.get("customRangeText");
            setChromVisPref(CircosChromVisPref.parseWithDefaults(visMode, customRangeText));
        }
        JSONObject translocColoringPrefObj = (JSONObject) circosRootPrefsObj.get("translocColoringPref");
        if (translocColoringPrefObj != null) {
            // The stored text is mapped back through valueOfSerialized, so a name that is not a
            // known constant falls back to the default mode.
            String coloringModeText = (String) translocColoringPrefObj.get("translocColoringMode");
            CircosTranslocColoringPref.TranslocColoringMode coloringMode =
                    CircosTranslocColoringPref.TranslocColoringMode.valueOfSerialized(coloringModeText);
            setTranslocColoring(new CircosTranslocColoringPref(coloringMode));
        }
    }

    public String asSerializedJsonText() {
        JSONObject jsonChromVisPref = serializeChromVisPref();
        JSONObject jsonTranslocColoringPref = serializeTranslocColoringPref();

        // These key names must match the ones read in setPrefsFromDeserializedJsonObj, or saved
        // settings will not load back.
        Map<String, Object> rootPrefsMap = new HashMap<>();
        rootPrefsMap.put("chromVisPref", jsonChromVisPref);
        rootPrefsMap.put("translocColoringPref", jsonTranslocColoringPref);
        JSONObject jsonRootPrefs = new JSONObject(rootPrefsMap);

        return jsonRootPrefs.toJSONString();
    }

    /**
     * json-simple's JSONObject is a raw HashMap subclass, hence the unchecked suppression when
     * wrapping the typed map.
     */
    @SuppressWarnings("unchecked")
    private JSONObject serializeChromVisPref() {
        Map<String, Object> chromVisFields = new HashMap<>();
        // The mode is stored by its serialized value while the custom range text is written
        // exactly as entered.
        chromVisFields.put("visMode", chromVisPref.getVisMode().getSerializedValue());
        chromVisFields.put("customRangeText", chromVisPref.getCustomRangeText());
        return new JSONObject(chromVisFields);
    }

    @SuppressWarnings("unchecked")
    private JSONObject serializeTranslocColoringPref() {
        Map<String, Object> translocColoringFields = new HashMap<>();
        String coloringModeValue = translocColoringPref.getTranslocColoringMode().getSerializedValue();
        translocColoringFields.put("translocColoringMode", coloringModeValue);
        return new JSONObject(translocColoringFields);
    }

    public CircosChromVisPref getChromVisPref() {
        return chromVisPref;
    }

    public CircosTranslocColoringPref getTranslocColoringPref() {
        return translocColoringPref;
    }
}
