/*
 * Loads and saves the map from sample label to relationship as one file in the current user's
 * system data store, keeping label order through LinkedHashMap. When the file is absent,
 * getMeanings answers with three built-in labels without writing them, so those labels stay in use
 * until setMeanings stores a map.
 */
package bd.nexus.admin.linkedsamples;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.NexusUser;
import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.reflect.TypeToken;

/**
 * The meaning of each relationship label that samples carry, kept by the server; the plain
 * labels Proband, Father and Mother until an admin sets others.
 */
public class LinkLabelsAccessor {

    private static final String FILE = "linked-labels.json";

    public Map<String, LinkedRelationship> getMeanings() {
        // Read as a LinkedHashMap so the labels come back in the order they were stored.
        Map<String, LinkedRelationship> stored = store().read(FILE, new TypeToken<LinkedHashMap<String, LinkedRelationship>>() { }.getType());
        if (stored != null) {
            return stored;
        }
        // A new map on every call while nothing is stored; changes to it are not saved.
        Map<String, LinkedRelationship> meanings = new LinkedHashMap<>();
        meanings.put("Proband", LinkedRelationship.PROBAND);
        meanings.put("Father", LinkedRelationship.FATHER);
        meanings.put("Mother", LinkedRelationship.MOTHER);
        return meanings;
    }

    void setMeanings(Map<String, LinkedRelationship> meanings) {
        // Copied into a LinkedHashMap, which keeps the caller's iteration order in the stored
        // file.
        store().write(FILE, new LinkedHashMap<>(meanings));
    }

    private static DataStore store() {
        return NexusUser.user().systemDataStore();
    }
}
