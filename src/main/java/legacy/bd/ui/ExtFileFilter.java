/*
 * Filters a Swing file chooser by one extension, comparing the lower-cased name with the
 * lower-cased suffix.
 */
package legacy.bd.ui;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/** Accepts directories and the files whose name ends with "." and the suffix, in any case. */
public class ExtFileFilter extends FileFilter {

    private final String suffix;
    private final String description;

    public ExtFileFilter(String suffix, String description) {
        this.suffix = suffix;
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        // Directories pass so the chooser can still open them, and Locale.ROOT makes lower-casing
        // the same in every locale. With suffix "TXT", "Notes.txt" passes and "notes.txtx" does
        // not.
        return f.isDirectory()
                || f.getName().toLowerCase(Locale.ROOT).endsWith("." + suffix.toLowerCase(Locale.ROOT));
    }

    @Override
    public String getDescription() {
        return description;
    }

    /** The extension without its dot. */
    public String getSuffix() {
        return suffix;
    }
}
