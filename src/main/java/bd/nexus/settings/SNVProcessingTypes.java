/*
 * Looks up a named sequence-variant setting for an organism, build and data type. It tries the
 * site's saved copy first and then the one shipped with the resources. Both are read through
 * SNVProcessingTypes$ so the path and JSON form stay the same as for a sample's stored copy.
 */
package bd.nexus.settings;

import bd.common.io.UserMessageException;
import bd.dbentities.core.DataStore;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.Sample;
import bd.nexus.SNVProcessingType;

import com.google.gson.JsonObject;

/**
 * The sequence-variant processing settings of an organism, build and sequence-variant data type:
 * those the site saved, in the system data under settings/snv/<organism>/<build>/<data type>/,
 * and those that come with the server's resources under snv/<organism>/<build>/<data type>/, one
 * <name>.json each as {"name", "params", "steps"}. A saved setting hides a resource one of the
 * same name.
 */
public class SNVProcessingTypes {

    private final DataStore systemData;
    private final ResourceStore resources;

    public SNVProcessingTypes(DataStore systemData, ResourceStore resources) {
        this.systemData = systemData;
        this.resources = resources;
    }

    /** Fails with a message for the user when there is no setting of that name. */
    public SNVProcessingType getProcessingType(String organism, String build, String dataType, String name) {
        String path = SNVProcessingTypes$.MODULE$.settingPath(organism, build, dataType, name);
        // The system-data lookup runs first, which is what lets a saved setting hide a resource
        // setting of the same name.
        JsonObject stored = systemData.read("settings/" + path, JsonObject.class);
        if (stored == null) {
            // Shares the relative path with the system-data lookup, just without the "settings/"
            // prefix.
            stored = resources.read(path, JsonObject.class);
        }
        if (stored == null) {
            // The message names the setting, data type, organism and build so it can be shown to
            // the user as is.
            throw new UserMessageException("There is no sequence variant setting \"" + name + "\" for " + dataType
                    + " on " + organism + " " + build);
        }
        return SNVProcessingTypes$.MODULE$.fromJson(stored);
    }

    public static void storeSetting(Sample sample, SNVProcessingType setting) {
        // Static delegate, so callers can store a sample's setting without building an instance.
        SNVProcessingTypes$.MODULE$.storeSetting(sample, setting);
    }
}
