/*
 * Gives the program's build version, computed once when the class loads: the implementation
 * version from the jar's manifest, or failing that the modification time of this class's own file.
 */
package bd.nexus;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Facts about this build of the program. */
public final class NxClinicalAppInfo {

    /**
     * Eager singleton: the constructor runs during class initialisation, so an IOException from
     * buildTime makes that initialisation fail.
     */
    private static final NxClinicalAppInfo INSTANCE = new NxClinicalAppInfo();

    private final String buildVersion;

    private NxClinicalAppInfo() {
        String version = NxClinicalAppInfo.class.getPackage().getImplementationVersion();
        // getImplementationVersion is null when the package carries no version, for example when
        // the classes run outside a jar with a manifest.
        buildVersion = version != null ? version : buildTime();
    }

    public static NxClinicalAppInfo getInstance() {
        return INSTANCE;
    }

    /** The jar's implementation version, or else when the program's classes were built (yyyyMMdd.HHmm). */
    public String buildVersion() {
        return buildVersion;
    }

    private static String buildTime() {
        URL classFile = NxClinicalAppInfo.class.getResource("NxClinicalAppInfo.class");
        try {
            URLConnection connection = classFile.openConnection();
            // The time is formatted in the JVM's default time zone; a modification time of 14:05
            // makes the string end in ".1405".
            return new SimpleDateFormat("yyyyMMdd.HHmm").format(new Date(connection.getLastModified()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
