/*
 * Holds, for each region type, the region lists an administrator chose and the build defaults,
 * both copied at construction from Scala maps of sequences into insertion-ordered Java maps of
 * lists. getSelection falls back from the choice to the defaults, and getRegionTypes says which
 * region types apply to a test type.
 */
package bd.nexus.admin.vardetail;

import bd.dbentities.SampleTestType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.collection.JavaConversions;
import scala.collection.Seq;

/**
 * The region lists shown for the CNV events of the variant details, by region type: the
 * administrator's choice, or the build's defaults for a type the administrator left unset. A region
 * list is named by its path in the region tree ("/Regions/Custom Regions/name").
 */
public class VariantDetailsRegionSelectionData {

    static final String CONSTITUTIONAL_REGIONS = "Constitutional Regions";
    static final String ONCOLOGY_REGIONS = "Oncology Regions";

    private final Map<String, List<String>> selection;
    private final Map<String, List<String>> defaults;

    public VariantDetailsRegionSelectionData(scala.collection.Map<String, Seq<String>> selection,
                                             scala.collection.Map<String, Seq<String>> defaults) {
        // Both maps are copied into new Java maps and lists, so later changes to the Scala maps
        // are not seen here.
        this.selection = toJava(selection);
        this.defaults = toJava(defaults);
    }

    public List<String> getSelection(String regionType) {
        List<String> chosen = selection.get(regionType);
        // Only an absent key falls back: a type mapped to an empty list in the selection keeps
        // that empty list, not the defaults.
        if (chosen == null) {
            chosen = defaults.get(regionType);
        }
        // A type in neither map gives a new empty list; otherwise the stored list itself is
        // returned and shared with the caller.
        return chosen == null ? new ArrayList<>() : chosen;
    }

    /** The region types shown for samples of that test type. */
    public static Set<String> getRegionTypes(SampleTestType testType) {
        Set<String> types = new LinkedHashSet<>();
        // A null test type is neither ONCOLOGY nor CONSTITUTIONAL, so like any other type it gets
        // both region types, constitutional first.
        if (testType != SampleTestType.ONCOLOGY) {
            types.add(CONSTITUTIONAL_REGIONS);
        }
        if (testType != SampleTestType.CONSTITUTIONAL) {
            types.add(ONCOLOGY_REGIONS);
        }
        return types;
    }

    private static Map<String, List<String>> toJava(scala.collection.Map<String, Seq<String>> map) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        JavaConversions.mapAsJavaMap(map).forEach((type, regions) -> result.put(type, new ArrayList<>(JavaConversions.seqAsJavaList(regions))));
        return result;
    }
}
