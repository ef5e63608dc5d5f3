/*
 * Returns the fixed event-type strings and reads the HRD parameters from the resource store as a
 * name-to-value map, giving an empty map when nothing is stored.
 */
package bd.dbentities;

import bd.dbentities.core.ResourceStore;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.reflect.TypeToken;

import scala.collection.JavaConversions;

/**
 * The event types of copy-number and allelic calls as the server's queries name them, and the HRD
 * parameters the server keeps as a resource.
 */
public final class EventConstants {

    private static final String HRD_PARAMETERS = "hrd/parameters.json";
    /**
     * Gson needs this full generic type to read a map of strings to strings; LinkedHashMap keeps
     * the keys in JSON order.
     */
    private static final Type PARAMETERS_TYPE = new TypeToken<LinkedHashMap<String, String>>() { }.getType();

    private EventConstants() {
    }

    public static String LOSS() {
        return "Loss";
    }

    public static String GAIN() {
        return "Gain";
    }

    public static String AOH() {
        return "AOH";
    }

    public static String HET_UPD() {
        return "hUPD";
    }

    public static String ISO_UPD() {
        return "isoUPD";
    }

    /** The HRD analysis parameters by name; none when the server has no such resource. */
    public static scala.collection.Map<String, String> getHrdParameters(ResourceStore resourceStore) {
        Map<String, String> parameters = resourceStore.read(HRD_PARAMETERS, PARAMETERS_TYPE);
        // A null read becomes an empty map, so callers never get null.
        return JavaConversions.mapAsScalaMap(parameters == null ? new LinkedHashMap<>() : parameters);
    }
}
