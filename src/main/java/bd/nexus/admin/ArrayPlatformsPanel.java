package bd.nexus.admin;

import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.NexusUser;
import bd.nexus.DNAProcessingType;
import bd.nexus.resource.NexusResources;
import bd.nexus.settings.StepAdapterBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

/**
 * The array processing settings saved for each platform in the resource store
 * (<platform path>/settings/<name>.json), listed, shown as their JSON, edited and saved back.
 */
public class ArrayPlatformsPanel extends SettingsPanel {

    public ArrayPlatformsPanel() {
        super("Organism", "Build", "Manufacturer", "Platform", "Setting");
    }

    @Override
    List<String[]> listSettings() {
        ResourceStore resources = NexusUser.user().resourceStore();
        List<String[]> rows = new ArrayList<>();
        for (Map.Entry<String, List<String>> organism : NexusResources.getInstance().getOrganismBuildMap().entrySet()) {
            for (String build : organism.getValue()) {
                for (String manufacturer : resources.list(organism.getKey() + "/" + build)) {
                    for (String platform : resources.list(organism.getKey() + "/" + build + "/" + manufacturer)) {
                        String settings = settingsFolder(organism.getKey(), build, manufacturer, platform);
                        for (String file : resources.list(settings)) {
                            if (file.endsWith(".json")) {
                                rows.add(new String[] {organism.getKey(), build, manufacturer, platform,
                                        file.substring(0, file.length() - ".json".length())});
                            }
                        }
                    }
                }
            }
        }
        return rows;
    }

    @Override
    JsonObject read(String[] row) {
        return NexusUser.user().resourceStore().read(path(row), JsonObject.class);
    }

    @Override
    void check(JsonObject edited) {
        new DNAProcessingType(edited.get("name").getAsString(), StepAdapterBuilder.params(edited.getAsJsonArray("params")),
                StepAdapterBuilder.steps(edited.getAsJsonArray("steps")));
    }

    @Override
    void write(String[] row, JsonObject edited) {
        NexusUser.user().resourceStore().write(path(row), edited);
    }

    private static String settingsFolder(String organism, String build, String manufacturer, String platform) {
        return NexusResources.pathToPlatform(organism, build, manufacturer, platform) + "/settings";
    }

    private static String path(String[] row) {
        return settingsFolder(row[0], row[1], row[2], row[3]) + "/" + row[4] + ".json";
    }
}
