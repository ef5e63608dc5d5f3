/*
 * Lists what is installed in the current user's resource store, reading it fresh on every call:
 * organisms with their usable builds, and the Agilent reference genotype names with their file
 * extensions dropped. It also builds the store path of an array platform's folder.
 */
package bd.nexus.resource;

import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.NexusUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The resources the server has installed, as the logged-in user's resource store holds them: a
 * tree of organism/build/... folders (a build counts when its genome file builds/<build>.tsv is
 * there too), the array platforms under organism/build/manufacturer/platform, and the reference
 * genotypes for Agilent SNP processing, one file each in refgenotypes/agilent.
 */
public final class NexusResources {

    /**
     * The class holds no state, so one shared instance is enough; each call asks for the user who
     * is current at that moment.
     */
    private static final NexusResources INSTANCE = new NexusResources();

    private static final String BUILDS = "builds";
    private static final String BUILD_FILE_EXTENSION = ".tsv";
    private static final String AGILENT_REF_GENOTYPES = "refgenotypes/agilent";

    private NexusResources() {
    }

    public static NexusResources getInstance() {
        return INSTANCE;
    }

    /** The folder of an array platform's resources (processing settings, ...) in the resource store. */
    public static String pathToPlatform(String organism, String build, String manufacturer, String platform) {
        // Joins the four parts with slashes and no checks: ("human", "hg38", "M", "P") gives
        // "human/hg38/M/P".
        return organism + "/" + build + "/" + manufacturer + "/" + platform;
    }

    /** The installed builds of each installed organism, in name order. */
    public Map<String, List<String>> getOrganismBuildMap() {
        // Taken at call time, so two users can get different maps.
        ResourceStore resources = NexusUser.user().resourceStore();
        Map<String, List<String>> organismBuilds = new LinkedHashMap<>();
        // The organisms are the top-level entries of the store, and their order is the order list
        // returns, which the LinkedHashMap keeps.
        for (String organism : resources.list("")) {
            List<String> builds = new ArrayList<>();
            for (String build : resources.list(organism)) {
                // The genome file is looked up at the root of the store, not under the organism. A
                // folder hg38 under any organism counts only if builds/hg38.tsv exists.
                if (resources.exists(BUILDS + "/" + build + BUILD_FILE_EXTENSION)) {
                    builds.add(build);
                }
            }
            // An organism with no usable build is left out rather than mapped to an empty list.
            if (!builds.isEmpty()) {
                organismBuilds.put(organism, builds);
            }
        }
        return organismBuilds;
    }

    /** The names of the reference genotypes that Agilent SNP samples can be processed against. */
    public List<String> getAgilentRefGenotypes() {
        List<String> names = new ArrayList<>();
        for (String file : NexusUser.user().resourceStore().list(AGILENT_REF_GENOTYPES)) {
            // Only the last extension is cut, so "a.ref.tsv" gives "a.ref". A name whose only dot
            // is its first character, such as ".x", is kept whole because dot must be above 0.
            int dot = file.lastIndexOf('.');
            names.add(dot > 0 ? file.substring(0, dot) : file);
        }
        return names;
    }
}
