/*
 * Describes one region list by its source, path and name, and derives its server locations from
 * them. listRegionLists walks each source's folder tree for the organism and build through
 * StandInServer. It turns every .tsv file into a RegionFile and skips archive folders and other
 * files. fullName is the basis of the data file's path; fullNameFromBuild leaves out the organism.
 */
package bd.domainentities.newregions;

import bd.dataaccess.standin.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A named list of genome regions of one organism and build, kept by the server under its source
 * (user regions, provided regions or custom regions) and a folder path: the regions in
 * regions/<source>/<organism>/<build>/<folders>/<name>.tsv, its attributes in <name>.json beside
 * it, and earlier versions in <name>.archive/.
 */
public class RegionList {

    private static final String DATA_SUFFIX = ".tsv";
    private static final String ARCHIVE_SUFFIX = ".archive";

    private final String regionSource;
    private final String[] path;
    private final String name;

    /**
     * @param path the organism, the build, then the folders holding the list
     */
    RegionList(String regionSource, String[] path, String name) {
        this.regionSource = regionSource;
        // Cloned so later changes to the caller's array can't alter the names derived from it.
        this.path = path.clone();
        this.name = name;
    }

    public static String REGION() {
        return "REGION";
    }

    public static String BDI_REGION() {
        return "BDI";
    }

    public static String CUSTOM_REGION() {
        return "CUSTOM";
    }

    /**
     * The region lists the server keeps for that organism and build: user regions, then provided
     * regions, then custom regions, each in folder order.
     */
    public static RegionList[] listRegionLists(String organism, String build) {
        List<RegionList> result = new ArrayList<>();
        // Each source starts from a new [organism, build] list, and addStored extends copies of
        // it.
        for (String source : new String[] {REGION(), BDI_REGION(), CUSTOM_REGION()}) {
            addStored(result, source, new ArrayList<>(Arrays.asList(organism, build)));
        }
        return result.toArray(new RegionList[0]);
    }

    private static void addStored(List<RegionList> result, String source, List<String> path) {
        String folder = "regions/" + source + "/" + String.join("/", path);
        for (String entry : StandInServer.list(folder)) {
            // Directories are folders to descend into, except those ending in .archive, which hold
            // older versions; files other than .tsv, such as the .json attributes, are skipped.
            if (Files.isDirectory(StandInServer.file(folder + "/" + entry))) {
                if (!entry.endsWith(ARCHIVE_SUFFIX)) {
                    // A copy per subfolder keeps sibling folders out of each other's paths.
                    List<String> subPath = new ArrayList<>(path);
                    subPath.add(entry);
                    addStored(result, source, subPath);
                }
            } else if (entry.endsWith(DATA_SUFFIX)) {
                // For example, regions/REGION/human/GRCh38/panels/a.tsv gives source REGION, path
                // [human, GRCh38, panels] and name a.
                String name = entry.substring(0, entry.length() - DATA_SUFFIX.length());
                result.add(new RegionFile(source, path.toArray(new String[0]), name));
            }
        }
    }

    public String name() {
        return name;
    }

    public String regionSource() {
        return regionSource;
    }

    /** Source, organism, build, folders and name joined by "/". */
    public String fullName() {
        return regionSource + "/" + String.join("/", path) + "/" + name;
    }

    /** The stored regions: a header line, then chromosome, start, end, name and any further columns. */
    public Path regionsFile() {
        return StandInServer.file("regions/" + fullName() + DATA_SUFFIX);
    }

    /** Build, folders and name joined by "/". */
    public String fullNameFromBuild() {
        StringBuilder result = new StringBuilder();
        // Starts at 1 to skip the organism: path [human, GRCh38, panels] with name a gives
        // "GRCh38/panels/a".
        for (int i = 1; i < path.length; i++) {
            result.append(path[i]).append('/');
        }
        return result.append(name).toString();
    }
}
