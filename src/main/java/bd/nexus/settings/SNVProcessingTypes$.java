/*
 * Single shared instance holding the logic that keeps a sample's sequence-variant setting with the
 * sample and reads it back. It also holds the path and JSON conversion that SNVProcessingTypes
 * reuses. storeSetting writes the full setting as JSON into the sample's data store and records
 * its name. getProcessingType prefers that copy, so later edits to the site's saved setting do not
 * change how an already-processed sample is reported.
 */
package bd.nexus.settings;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.nexus.SNVProcessingType;

import com.google.gson.JsonObject;

import scala.Option;

/**
 * A sample keeps a copy of the sequence-variant setting it was processed with as
 * snv-processing-setting.json in its data folder, and the setting's name among its attributes.
 */
public final class SNVProcessingTypes$ {

    /**
     * Other classes reach the helpers only through this instance.
     */
    public static final SNVProcessingTypes$ MODULE$ = new SNVProcessingTypes$();

    private static final String STORED = "snv-processing-setting.json";

    private SNVProcessingTypes$() {
    }

    /** The sample's copy of its setting, else the setting of its name the site saved; none if neither. */
    public Option<SNVProcessingType> getProcessingType(Sample sample, DataStore systemData) {
        DNASampleData dnaData = sample.dnaData();
        // The sample's own copy wins; the saved setting is consulted only when no copy was
        // written.
        JsonObject stored = dnaData.dataStore().read(STORED, JsonObject.class);
        Option<String> name = dnaData.seqvarData().settingName();
        Option<String> dataType = dnaData.seqvarData().dataTypeName();
        // The fallback needs both the setting name and the data type to build the path, and it
        // reads only the system data, not the server's resource store.
        if (stored == null && name.isDefined() && dataType.isDefined()) {
            stored = systemData.read("settings/" + settingPath(dnaData.getOrganism(), dnaData.getBuild(), dataType.get(), name.get()),
                    JsonObject.class);
        }
        // Yields an empty Option, not an exception, when neither source has the setting.
        return stored == null ? Option.empty() : Option.apply(fromJson(stored));
    }

    public void storeSetting(Sample sample, SNVProcessingType setting) {
        JsonObject stored = new JsonObject();
        stored.addProperty("name", setting.getName());
        stored.add("params", StepAdapterBuilder.toJson(setting.getParamTableModel(false)));
        stored.add("steps", StepAdapterBuilder.toJson(setting));
        // The JSON is written before the name is updated, so the recorded name never points at a
        // copy that was not stored.
        sample.dnaData().dataStore().write(STORED, stored);
        sample.dnaData().seqvarData().updateSettingName(setting.getName());
    }

    String settingPath(String organism, String build, String dataType, String name) {
        // For ("human", "hg38", "WGS", "default") this gives "snv/human/hg38/WGS/default.json";
        // callers add "settings/" in front for the system data.
        return "snv/" + organism + "/" + build + "/" + dataType + "/" + name + ".json";
    }

    SNVProcessingType fromJson(JsonObject stored) {
        // "name" must be present, because Gson's get returns null for a missing member. Missing
        // "params" or "steps" arrays give empty lists, since the builders treat a null array as
        // empty.
        return new SNVProcessingType(stored.get("name").getAsString(),
                StepAdapterBuilder.params(stored.getAsJsonArray("params")),
                StepAdapterBuilder.steps(stored.getAsJsonArray("steps")));
    }
}
