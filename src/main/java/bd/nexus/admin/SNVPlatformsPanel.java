/*
 * Builds the rows of a four-column settings table (organism, build, data type, setting name) by
 * merging the JSON files found under the saved prefix in system data with those in the resource
 * store, for every organism and build the resources know. Reading a row prefers the saved copy and
 * falls back to the resource one. Checking builds an SNVProcessingType from the edited JSON, so
 * bad input throws. Writing always goes to the saved location and never to the resources.
 */
package bd.nexus.admin;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.NexusUser;
import bd.nexus.SNVProcessingType;
import bd.nexus.resource.NexusResources;
import bd.nexus.settings.StepAdapterBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.google.gson.JsonObject;

/**
 * The sequence-variant processing settings of each organism, build and data type: those the site
 * saved (system data, settings/snv/...) and those that come with the resources (snv/...), a saved
 * one hiding a resource one of the same name. Listed, shown as their JSON, edited and saved as the
 * site's setting.
 */
public class SNVPlatformsPanel extends SettingsPanel {

    private static final String SAVED = "settings/";

    public SNVPlatformsPanel() {
        super("Organism", "Build", "Data Type", "Setting");
    }

    @Override
    List<String[]> listSettings() {
        DataStore systemData = NexusUser.user().systemStore().systemData();
        ResourceStore resources = NexusUser.user().resourceStore();
        List<String[]> rows = new ArrayList<>();
        for (Map.Entry<String, List<String>> organism : NexusResources.getInstance().getOrganismBuildMap().entrySet()) {
            for (String build : organism.getValue()) {
                String buildFolder = "snv/" + organism.getKey() + "/" + build;
                // TreeSets merge both sources without duplicates and keep them sorted, so a name
                // present in both shows once.
                TreeSet<String> dataTypes = new TreeSet<>(systemData.list(SAVED + buildFolder));
                dataTypes.addAll(resources.list(buildFolder));
                for (String dataType : dataTypes) {
                    String folder = buildFolder + "/" + dataType;
                    TreeSet<String> names = new TreeSet<>(systemData.list(SAVED + folder));
                    names.addAll(resources.list(folder));
                    for (String file : names) {
                        // Only .json files become rows, and the suffix is cut off: "x.json"
                        // becomes the setting "x". path() adds the suffix back.
                        if (file.endsWith(".json")) {
                            rows.add(new String[] {organism.getKey(), build, dataType,
                                    file.substring(0, file.length() - ".json".length())});
                        }
                    }
                }
            }
        }
        return rows;
    }

    @Override
    JsonObject read(String[] row) {
        JsonObject stored = NexusUser.user().systemStore().systemData().read(SAVED + path(row), JsonObject.class);
        // A null from system data means nothing is saved for that row, so the resource copy is
        // read instead.
        return stored != null ? stored : NexusUser.user().resourceStore().read(path(row), JsonObject.class);
    }

    @Override
    void check(JsonObject edited) {
        // The built object is discarded. The check is whatever this construction throws, e.g. a
        // NullPointerException when the JSON has no "name".
        new SNVProcessingType(edited.get("name").getAsString(), StepAdapterBuilder.params(edited.getAsJsonArray("params")),
                StepAdapterBuilder.steps(edited.getAsJsonArray("steps")));
    }

    @Override
    void write(String[] row, JsonObject edited) {
        NexusUser.user().systemStore().systemData().write(SAVED + path(row), edited);
    }

    private static String path(String[] row) {
        return "snv/" + row[0] + "/" + row[1] + "/" + row[2] + "/" + row[3] + ".json";
    }
}
