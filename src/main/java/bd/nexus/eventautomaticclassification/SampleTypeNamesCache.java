/*
 * Finds the names of the stored sample types whose build equals a given build. On the first call
 * it reads every type's build from the data store and keeps them in a map that later calls reuse.
 * Builds are compared only after storedBuild folds the two-digit NCBI form into the GRCh form, so
 * either spelling of the same build matches.
 */
package bd.nexus.eventautomaticclassification;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.SampleType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The sample types of the server by build, read once from the store when first asked. */
public class SampleTypeNamesCache {
    private static final Pattern NCBI_BUILD = Pattern.compile("NCBI Build (\\d\\d)");

    private final DataStore dataStore;
    /**
     * Null until the first call. It then maps each type name to its folded build in listing order,
     * so results come back in that order. Names whose type fails to load are left out.
     */
    private Map<String, String> buildsByName;

    public SampleTypeNamesCache(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /** "NCBI Build 38", as OrganismInfo names a build, and "GRCh38" are the same build. */
    public synchronized List<String> getSampleTypeNames(String build) {
        // The method is synchronized, so concurrent first calls load the map only once. The map is
        // never reloaded, so sample types stored after the first call are not seen.
        if (buildsByName == null) {
            buildsByName = new LinkedHashMap<>();
            for (String name : SampleType.listNames(dataStore)) {
                SampleType sampleType = SampleType.load(dataStore, name);
                if (sampleType != null) {
                    buildsByName.put(name, storedBuild(sampleType.build()));
                }
            }
        }
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, String> entry : buildsByName.entrySet()) {
            if (entry.getValue().equals(storedBuild(build))) {
                names.add(entry.getKey());
            }
        }
        return names;
    }

    /**
     * Only a whole-string match is rewritten: "NCBI Build 37" gives "GRCh37", while "NCBI Build
     * 380" and "GRCh37" come back unchanged.
     */
    private static String storedBuild(String build) {
        Matcher m = NCBI_BUILD.matcher(build);
        return m.matches() ? "GRCh" + m.group(1) : build;
    }
}
