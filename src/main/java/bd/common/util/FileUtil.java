/*
 * Holds the system temp folder path, a file-name check meant to pass on every platform, and a temp
 * file that deletes itself when closed, so a try-with-resources block removes it.
 */
package bd.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

public class FileUtil {

    public static final String SYS_TEMP_DIR = System.getProperty("java.io.tmpdir");

    private static final String NAME_FORBIDDEN_CHARS = "\\/:*?\"<>|";

    /**
     * Whether name plus the extension makes a file name usable on every platform: not blank, no
     * character any of them forbids, no control character, and no trailing dot or space.
     */
    public static boolean isValidFilePath(String name, String extension) {
        // trim catches names that are all blanks; e.g. "report." and "report " both fail here,
        // before the character scan.
        if (name.trim().isEmpty() || name.endsWith(".") || name.endsWith(" ")) {
            return false;
        }
        for (char c : name.toCharArray()) {
            // Characters below 0x20 are the control characters.
            if (c < 0x20 || NAME_FORBIDDEN_CHARS.indexOf(c) >= 0) {
                return false;
            }
        }
        try {
            // Paths.get adds the current platform's own rules; the loops above check only the
            // name, not the extension.
            Paths.get(name + "." + extension);
            return true;
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * A new empty file in the temp folder that is deleted on close, or at exit if never closed.
     */
    public static class AutoDeleteTempFile implements AutoCloseable {

        public final File file;

        public AutoDeleteTempFile(String prefix, String suffix) throws IOException {
            file = File.createTempFile(prefix, suffix);
            file.deleteOnExit();
        }

        @Override
        public void close() {
            // The result of delete is ignored; if the delete fails, the file is left for
            // deleteOnExit.
            file.delete();
        }
    }
}
