/*
 * Keeps two static directory slots shared across the application; the save slot falls back to the
 * open slot until it has been set.
 */
package bd.uiutil.filechooser;

import java.io.File;

/**
 * The folders the user last opened from and saved to, kept for the session so the next file
 * chooser starts there.
 */
public class FileChooserUtil {

    /**
     * Null until first set; both slots last for the life of the JVM.
     */
    private static File userCurrentDirectory;
    private static File userSaveDirectory;

    private FileChooserUtil() {
    }

    public static File getUserCurrentDirectory() {
        return userCurrentDirectory;
    }

    public static void setUserCurrentDirectory(File dir) {
        userCurrentDirectory = dir;
    }

    /** Until the user has saved somewhere, saving starts where files were last opened from. */
    public static File getUserSaveDirectory() {
        return userSaveDirectory != null ? userSaveDirectory : userCurrentDirectory;
    }

    public static void setUserSaveDirectory(File dir) {
        userSaveDirectory = dir;
    }
}
