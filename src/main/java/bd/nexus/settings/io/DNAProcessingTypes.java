/*
 * Reads and writes array processing settings in two places: the named settings saved per platform
 * in the resource store, and the copy each sample keeps of the setting it was processed with. Both
 * go through StepAdapterBuilder in the same {"name", "params", "steps"} form and are rebuilt by
 * fromJson. getSavedProcessingType reads a platform setting from the current user's store.
 * getSavedFileProcessingTypeOrDefaultOrThrow takes that result and reads the same file again from
 * the store passed in, to pick how the platform's files are loaded.
 */
package bd.nexus.settings.io;

import bd.common.io.UserMessageException;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.DNAProcessingType;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.settings.StepAdapterBuilder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import legacy.bd.nexcommon.settings.ProcessingType;

import scala.Option;

/**
 * Reads and stores array processing settings. The settings saved for a platform lie in the
 * resource store under <platform path>/settings/<name>.json as {"name", "params", "steps",
 * "fileProcessing"?}, where fileProcessing is how that setting loads the platform's files. A
 * sample keeps a copy of the setting it was processed with as processing-setting.json in its data
 * folder, and the setting's name as its PROCESSING_SETTING attribute.
 */
public final class DNAProcessingTypes {

    /**
     * Fixed file name in each sample's data store; storeDNASettings replaces it on every call.
     */
    private static final String STORED = "processing-setting.json";

    private DNAProcessingTypes() {
    }

    public static Option<DNAProcessingType> getDNAProcessingType(Sample sample) {
        // Only the sample's own copy is read; unlike the sequence-variant case there is no
        // fallback to a saved setting.
        JsonObject stored = sample.dnaData().dataStore().read(STORED, JsonObject.class);
        return stored == null ? Option.empty() : Option.apply(fromJson(stored));
    }

    public static void storeDNASettings(DNASampleData dnaData, ProcessingType setting) {
        JsonObject stored = new JsonObject();
        stored.addProperty("name", setting.getName());
        // Only a DNAProcessingType has its own parameter table. Any other ProcessingType is stored
        // with an empty params array, so it reads back as a DNAProcessingType with no parameters.
        stored.add("params", setting instanceof DNAProcessingType
                ? StepAdapterBuilder.toJson(((DNAProcessingType) setting).getParamTableModel(false))
                : new JsonArray());
        stored.add("steps", StepAdapterBuilder.toJson(setting));
        // The copy is written before the attribute is set, so the attribute never names a setting
        // whose copy was not stored.
        dnaData.dataStore().write(STORED, stored);
        dnaData.setAttribute(DNASampleData.PROCESSING_SETTING(), setting.getName());
    }

    /** The setting of that name saved for the platform, or null if there is none. */
    public static DNAProcessingType getSavedProcessingType(String platformPath, String settingName) {
        // Uses the store of the user current at call time.
        JsonObject stored = readSaved(NexusUser.user().resourceStore(), platformPath, settingName);
        return stored == null ? null : fromJson(stored);
    }

    /**
     * How the saved setting loads files of the data type: as saved with the setting, else the
     * data type's built-in way. Fails with a message for the user when there is no such setting
     * or the data type is unknown.
     */
    public static FileProcessingType getSavedFileProcessingTypeOrDefaultOrThrow(String dataType, String platformPath,
            String settingName, DNAProcessingType setting, ResourceStore rs) {
        // The setting object is used only as a presence check here; the file-processing member is
        // read from the JSON itself.
        if (setting == null) {
            throw new UserMessageException("There is no processing setting \"" + settingName + "\" for " + platformPath);
        }
        JsonObject stored = readSaved(rs, platformPath, settingName);
        // A saved file without "fileProcessing", or a missing file, falls through to the data
        // type's built-in way.
        JsonObject fileProcessing = stored == null ? null : stored.getAsJsonObject("fileProcessing");
        // The saved way applies only when its name equals the requested data type; a setting saved
        // for one data type never decides how another is loaded.
        if (fileProcessing != null && dataType.equals(fileProcessing.get("name").getAsString())) {
            return FileProcessingTypes.fromJson(fileProcessing);
        }
        Option<FileProcessingType> builtin = FileProcessingTypes.builtinType(dataType);
        // An unknown data type with no matching saved way fails here rather than returning null.
        if (builtin.isEmpty()) {
            throw new UserMessageException("Files of data type \"" + dataType + "\" cannot be loaded with processing setting \""
                    + settingName + "\"");
        }
        return builtin.get();
    }

    private static JsonObject readSaved(ResourceStore rs, String platformPath, String settingName) {
        // For platform "human/hg38/M/P" and setting "Default", this reads
        // "human/hg38/M/P/settings/Default.json"; a null result means no such file.
        return rs.read(platformPath + "/settings/" + settingName + ".json", JsonObject.class);
    }

    private static DNAProcessingType fromJson(JsonObject stored) {
        // As with the sequence-variant form, "name" must be present, while missing "params" or
        // "steps" give empty lists.
        return new DNAProcessingType(stored.get("name").getAsString(),
                StepAdapterBuilder.params(stored.getAsJsonArray("params")),
                StepAdapterBuilder.steps(stored.getAsJsonArray("steps")));
    }
}
