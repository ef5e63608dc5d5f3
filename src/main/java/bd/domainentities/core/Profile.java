/*
 * A plain holder of store, build and id. Only create() touches the store, writing a record that
 * repeats the id and build so the file can be read on its own.
 */
package bd.domainentities.core;

import bd.dbentities.core.DataStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An oncology profile of a genome build, kept in the system data under the id the knowledge base
 * gave it.
 */
public class Profile {

    private final DataStore store;
    private final String build;
    private final String id;

    public Profile(DataStore store, String build, String id) {
        this.store = store;
        this.build = build;
        this.id = id;
    }

    public DataStore getStore() {
        return store;
    }

    public String getBuild() {
        return build;
    }

    public String getId() {
        return id;
    }

    /** Stores the profile's record: profiles/<build>/<id>.json. */
    public void create() {
        // LinkedHashMap keeps id before build in the written record; a second create with the same
        // build and id targets the same path again.
        Map<String, String> record = new LinkedHashMap<>();
        record.put("id", id);
        record.put("build", build);
        store.write("profiles/" + build + "/" + id + ".json", record);
    }
}
