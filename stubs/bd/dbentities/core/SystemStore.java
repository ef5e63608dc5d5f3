/*
 * Stand-in for the server's system store: the system data (settings, sample types, regions...)
 * in the stand-in's data folder (see StandInServer), and the server's version.
 */
package bd.dbentities.core;

public class SystemStore {

    /** The version of this stand-in server. */
    private static final String VERSION = "1.0 (stand-in)";

    public DataStore systemData() {
        return new DataStore("");
    }

    public String serverVersion() {
        return VERSION;
    }
}
