/*
 * Holds one user's key-value settings in static state shared by the whole process. load reads that
 * user's JSON file through StandInServer, replaces what is held and remembers the user. add and
 * get work only on memory, and store writes a copy back to the remembered user's file. All access
 * to the shared map is synchronized on the class.
 */
package bd.domainentities.core;

import java.util.HashMap;
import java.util.Map;

import bd.dataaccess.standin.StandInServer;

import com.google.gson.reflect.TypeToken;

/**
 * The logged-in user's own settings, kept by the server per user. add changes them here; store
 * sends them to the server.
 */
public class UserPreferences {

    private static final Map<String, String> values = new HashMap<>();
    private static String userName;

    public static String HOME_PROJECT() {
        return "homeProject";
    }

    public static String HOME_PAGE_FONT_SIZE() {
        return "homePageFontSize";
    }

    public static String TRACK_AND_CIRCOS_FONT_SIZE() {
        return "trackAndCircosFontSize";
    }

    public static String CHECK_UPDATE_FREQUENCY() {
        return "checkUpdateFrequency";
    }

    public static String DEFAULT_REGION_BASE() {
        return "defaultRegionBase";
    }

    /** Reads the settings the server keeps for that user; they replace those held here. */
    public static synchronized void load(String user) {
        Map<String, String> stored = StandInServer.read(file(user), new TypeToken<Map<String, String>>() { }.getType());
        userName = user;
        values.clear();
        if (stored != null) {
            values.putAll(stored);
        }
    }

    public static synchronized void store() {
        // Before any load there is no user, so store does nothing.
        if (userName != null) {
            // A snapshot copy is written, so later add calls don't alter the map handed to write.
            StandInServer.write(file(userName), new HashMap<>(values));
        }
    }

    public static synchronized void add(String key, String value) {
        values.put(key, value);
    }

    public static synchronized String get(String key, String defaultValue) {
        return values.getOrDefault(key, defaultValue);
    }

    public static String getHomepageFontPref() {
        // Each font default applies when the key was never set or loaded: "12" here, "10" below.
        return get(HOME_PAGE_FONT_SIZE(), "12");
    }

    public static String getTracksAndCircosFontPref() {
        return get(TRACK_AND_CIRCOS_FONT_SIZE(), "10");
    }

    private static String file(String user) {
        return "preferences/" + user + ".json";
    }
}
