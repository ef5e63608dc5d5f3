/*
 * Reads region-list choices per region type from JSON files named by organism and build: the saved
 * choice from a DataStore, and the defaults from one file per build in the resource store. Both go
 * through toScala, which turns the Gson-read map into a Scala map of Scala lists.
 */
package bd.domainentities.core;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.ResourceStore;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.reflect.TypeToken;

import scala.collection.JavaConversions;
import scala.collection.Seq;

/**
 * The region lists chosen for each region type of the variant details of one organism and build:
 * the administrator's choice kept in the system data, and the defaults the server ships per build.
 */
public class VariantDetailRegionSelectionConfig {

    /**
     * Declared as LinkedHashMap so Gson keeps the region types in file order.
     */
    private static final Type SELECTION_TYPE = new TypeToken<LinkedHashMap<String, List<String>>>() { }.getType();

    private final DataStore store;
    private final String organism;
    private final String build;

    public VariantDetailRegionSelectionConfig(DataStore store, String organism, String build) {
        this.store = store;
        this.organism = organism;
        this.build = build;
    }

    /** The chosen region lists by region type; none when nothing was chosen. */
    public scala.collection.Map<String, Seq<String>> retrieveRegionSelection() {
        return toScala(store.read("vardetail/" + organism + "/" + build + ".json", SELECTION_TYPE));
    }

    /** The default region lists by region type for that build; none when the server has none. */
    public static scala.collection.Map<String, Seq<String>> streamDefaultSelections(String build, ResourceStore resourceStore) {
        return toScala(resourceStore.read("vardetail/defaults/" + build + ".json", SELECTION_TYPE));
    }

    private static scala.collection.Map<String, Seq<String>> toScala(Map<String, List<String>> selection) {
        Map<String, Seq<String>> result = new LinkedHashMap<>();
        // A null read result yields an empty map, so callers never get null.
        if (selection != null) {
            selection.forEach((type, regions) -> result.put(type, JavaConversions.asScalaBuffer(regions).toList()));
        }
        // The result wraps the LinkedHashMap as a mutable Scala map; the lists inside are
        // immutable Scala Lists.
        return JavaConversions.mapAsScalaMap(result);
    }
}
