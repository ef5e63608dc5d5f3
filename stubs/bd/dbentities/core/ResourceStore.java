/*
 * Stand-in for the server's resource store (genome builds, HRD parameters, annotation resources
 * and their update state), kept in the stand-in's data folder (see StandInServer).
 */
package bd.dbentities.core;

import bd.dbentities.support.AnnotationsUpdateState;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ResourceStore extends DataStore {

    private static final String ANNOTATIONS_UPDATE_STATE = "annotations/update-state.json";

    public ResourceStore() {
        super("");
    }

    public InputStream open(String name) throws IOException {
        return Files.newInputStream(file(name));
    }

    /** The annotation resources the server has updates for; empty when it has none. */
    public AnnotationsUpdateState getAnnotUpdateState() {
        AnnotationsUpdateState state = read(ANNOTATIONS_UPDATE_STATE, AnnotationsUpdateState.class);
        return state != null ? state : new AnnotationsUpdateState();
    }

    /** Stores the state; the accepted paths are installed, so they no longer count as updates. */
    public void saveAnnotationUpdateState(AnnotationsUpdateState state) {
        JsonObject json = new Gson().toJsonTree(state).getAsJsonObject();
        for (Map.Entry<String, JsonElement> path : json.getAsJsonObject("paths").entrySet()) {
            JsonObject pathState = path.getValue().getAsJsonObject();
            if (pathState.get("accepted").getAsBoolean()) {
                pathState.addProperty("hasUpdate", false);
                pathState.addProperty("isNew", false);
                pathState.addProperty("accepted", false);
            }
        }
        write(ANNOTATIONS_UPDATE_STATE, json);
    }
}
