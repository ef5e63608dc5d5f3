package bd.nexus.admin.region;

import bd.domainentities.regions.RegionList;
import bd.domainentities.regions.RegionList$;
import bd.nexus.admin.ResourceTreeItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Where updated provided region lists come from. A list's versions sit in a folder named by its
 * path, "BDI/organism/build/folders/name/", as files "name.version", beside a "metadata" file of
 * key=value lines (its "format", e.g. bed, and the attributes to give the list).
 */
public abstract class RegionsUpdateStore {
    private static final String META_FILE = "metadata";

    private final boolean automaticUpdate;

    protected RegionsUpdateStore(boolean isAutomaticUpdate) {
        this.automaticUpdate = isAutomaticUpdate;
    }

    public boolean isAutomaticUpdate() {
        return automaticUpdate;
    }

    protected abstract InputStream getMetaInputStream(String bucketDir);

    protected abstract LatestUpdates latestUpdates(String folder);

    public abstract BufferedReader getReader(String bucketPath);

    abstract boolean isAccessible();

    /**
     * The offered lists of that source whose version is neither the stored one nor one the admin
     * has already reviewed; lists not stored yet are new downloads. All start selected.
     */
    ResourceUpdateCheck.Result getRegionDownloadList(String regionSource) {
        LatestUpdates latest = latestUpdates(regionSource);
        List<ResourceTreeItem> resources = new ArrayList<>();
        for (ResourceTreeItem item : latest.getResources().values()) {
            String[] elements = item.getPath().split("/");
            RegionList stored = RegionList$.MODULE$.apply(regionSource,
                    Arrays.copyOfRange(elements, 1, elements.length - 1), elements[elements.length - 1]);
            Map<String, String> attributes = stored.retrieveAttributes();
            if (attributes.isEmpty()) {
                item.setNewDownload(true);
            } else if (item.getVersion().equals(attributes.get(RegionList.VERSION()))
                    || item.getVersion().equals(attributes.get(RegionList.REVIEWED_VERSION()))) {
                continue;
            }
            item.setSelected(true);
            resources.add(item);
        }
        return new ResourceUpdateCheck.Result(resources, latest.getReleaseNotes());
    }

    Map<String, String> loadMetaFile(String bucketDir) {
        Properties properties = new Properties();
        try (InputStream in = getMetaInputStream(bucketDir + META_FILE)) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, String> result = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            result.put(key, properties.getProperty(key));
        }
        return result;
    }

    /** Records a file of the store when it is a version of a provided list, keeping the newest. */
    protected void addPath(String fileName, Map<String, ResourceTreeItem> result) {
        String[] elements = fileName.split("/");
        int lastIdx = elements.length - 1;
        if (elements.length < 5 || !elements[0].equals(RegionList.BDI_REGION())) {
            return;
        }
        String listName = elements[lastIdx - 1];
        if (!elements[lastIdx].startsWith(listName + ".")) {
            return;
        }
        String version = elements[lastIdx].substring(listName.length() + 1);
        String path = String.join("/", Arrays.copyOfRange(elements, 0, lastIdx));
        ResourceTreeItem known = result.get(path);
        if (known == null || compareVersions(version, known.getVersion()) > 0) {
            result.put(path, new ResourceTreeItem(listName, path, version));
        }
    }

    private static int compareVersions(String a, String b) {
        if (a.matches("\\d+") && b.matches("\\d+")) {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        }
        return a.compareTo(b);
    }
}
