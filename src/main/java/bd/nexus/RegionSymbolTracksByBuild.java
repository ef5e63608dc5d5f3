/*
 * Builds, once at construction, a map from genome build name to that build's region files whose
 * region source equals RegionList.BDI_REGION(). Build names come from the ".tsv" entries the
 * resource store lists under "builds", with the suffix removed. The region files for each build
 * are fetched from the RegionManager singleton for the given organism. After construction the map
 * is only read.
 */
package bd.nexus;

import bd.dbentities.core.ResourceStore;
import bd.domainentities.newregions.RegionFile;
import bd.domainentities.newregions.RegionList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The default region tracks of each genome build of the resource store for an organism: the region
 * lists the server provides for it, whose regions are named by their symbol. They are listed once,
 * when this is made.
 */
public class RegionSymbolTracksByBuild {

    private static final String BUILDS = "builds";
    private static final String BUILD_SUFFIX = ".tsv";

    private final Map<String, RegionSymbolTracks> byBuild = new HashMap<>();

    public RegionSymbolTracksByBuild(String organism, ResourceStore resourceStore) {
        for (String buildFile : resourceStore.list(BUILDS)) {
            // Entries without the suffix are skipped, so a build exists only if its ".tsv" file is
            // listed.
            if (!buildFile.endsWith(BUILD_SUFFIX)) {
                continue;
            }
            // Strips the suffix, for example "hg19.tsv" gives "hg19".
            String build = buildFile.substring(0, buildFile.length() - BUILD_SUFFIX.length());
            List<RegionFile> provided = Arrays.stream(RegionManager.getInstance().getRegionFiles(organism, build))
                    .filter(file -> RegionList.BDI_REGION().equals(file.regionSource()))
                    .collect(Collectors.toList());
            byBuild.put(build, new RegionSymbolTracks(provided));
        }
    }

    /** The tracks of that build, or null when it was not loaded. */
    public RegionSymbolTracks getRegionDefaultsForBuild(String build) {
        return byBuild.get(build);
    }

    public static class RegionSymbolTracks {

        private final List<RegionFile> regionFiles;

        RegionSymbolTracks(List<RegionFile> regionFiles) {
            // List.copyOf makes an unmodifiable list, so callers of getRegionFiles cannot change
            // the tracks.
            this.regionFiles = List.copyOf(regionFiles);
        }

        public List<RegionFile> getRegionFiles() {
            return regionFiles;
        }
    }
}
