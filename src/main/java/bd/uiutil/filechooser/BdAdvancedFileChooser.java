package bd.uiutil.filechooser;

import java.awt.Component;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileView;

import legacy.bd.ui.ExtFileFilter;
import legacy.bd.util.Pair;

/**
 * 
 * Provides some additional functionality to JFileChooser to simplify "normal"
 * usage.
 * 
 */
public class BdAdvancedFileChooser extends JFileChooser {

    /**
     * Set when the constructor received a file, so setInitDir does not replace that location with
     * a remembered directory.
     */
    private boolean withParent;
    private boolean shouldSanitizeBeforeSaving = false;
    private JCheckBox openAfterChooser = null;

    public BdAdvancedFileChooser() {
    }

    public BdAdvancedFileChooser(File initFile) {
        super();
        if (initFile != null) {
            withParent = true;
            if (initFile.isDirectory()) {
                setCurrentDirectory(initFile);
            } else {
                setSelectedFile(initFile);
            }
        } else {
            // Null makes JFileChooser start in the user's default directory.
            setCurrentDirectory(null);
        }
    }

    @Override
    public final void approveSelection() {
        // A single selection is wrapped in a one-element array so both dialog types share the same
        // checks.
        File[] toReturn = isMultiSelectionEnabled() ? getSelectedFiles() : new File[]{getSelectedFile()};
        try {
            if (getDialogType() == SAVE_DIALOG) { // only sanitize file in this case
                if (shouldSanitizeBeforeSaving) {
                    toReturn = sanitizeSaveFiles(toReturn);
                    // Written back so getSelectedFile returns the name with its appended extension
                    // once the dialog closes.
                    setSelectedFiles(toReturn);
                }
                approveSaveSelection(toReturn);
            } else if (getDialogType() == OPEN_DIALOG) {
                approveOpenSelection(toReturn);
            }
            // Reached after every approval attempt that throws no IOException, including a
            // declined overwrite and open dialogs.
            FileChooserUtil.setUserSaveDirectory(getCurrentDirectory());
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(this, "Special character(s) in file name.", "Correct", JOptionPane.ERROR_MESSAGE);
            this.setDialogTitle(this.getDialogTitle() + " !");
        }
    }

    /**
     * getCanonicalFile throws IOException for names the file system cannot resolve, which aborts
     * approval before any file is accepted.
     */
    private void approveOpenSelection(File[] selectedFiles) throws IOException {
        for (File f : selectedFiles) {
            f.getCanonicalFile(); // called to throw IOE, canonical File not needed.
        }
        super.approveSelection();
    }

    private void approveSaveSelection(File[] selectedFiles) throws IOException {
        for (File f : selectedFiles) {
            f.getCanonicalFile(); // called to throw IOE, canonical File not needed.
            if (f.exists()) {
                // Yes accepts. No or closing the prompt keeps the chooser open for another name,
                // and Cancel closes it without a selection. The answer for the first existing file
                // ends the loop.
                int result = JOptionPane.showConfirmDialog(this, "The file exists, overwrite?", "Existing file",
                        JOptionPane.YES_NO_CANCEL_OPTION);
                switch (result) {
                    case JOptionPane.YES_OPTION:
                        super.approveSelection();
                        return;
                    case JOptionPane.NO_OPTION:
                        return;
                    case JOptionPane.CLOSED_OPTION:
                        return;
                    case JOptionPane.CANCEL_OPTION:
                        cancelSelection();
                        return;
                    default:
                        break;
                }
            }
            super.approveSelection();
        }
    }

    private void setInitDir(File dir) {
        if (dir != null && !withParent) {
            setCurrentDirectory(dir);
        }
    }

    /**
     * #0 Usage Method
     * @return selected file
     */
    public File selectFile(Component parent) {
        // The remembered directory is ignored when the constructor was given a file.
        setInitDir(FileChooserUtil.getUserCurrentDirectory());
        int result = showOpenDialog(parent);
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = getSelectedFile();
            FileChooserUtil.setUserCurrentDirectory(file.getParentFile());
            return file;
        }
        return null; // user cancelled operation
    }

    /**
     * #0 Usage Method
     * @return selected files
     */
    public File[] selectFiles(Component parent) {
        setInitDir(FileChooserUtil.getUserCurrentDirectory());
        // Multi-selection stays enabled on this instance for later calls.
        setMultiSelectionEnabled(true);
        int result = showOpenDialog(parent);
        if (result == JFileChooser.APPROVE_OPTION) {
            File[] files = getSelectedFiles();
            if (files.length > 0) {
                // Only the first file's folder is remembered.
                FileChooserUtil.setUserCurrentDirectory(files[0].getParentFile());
            }
            return files;
        }
        // Never null; a cancelled dialog yields an empty array.
        return new File[0]; // return empty collection
    }

    /**
     * #0 Usage Method
     * @return selected file
     */
    public File selectOutputFile(Component parent) {
        setInitDir(FileChooserUtil.getUserSaveDirectory());
        int result = showSaveDialog(parent);
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = getSelectedFile();
            FileChooserUtil.setUserSaveDirectory(file.getParentFile());
            return file;
        }
        return null; // user cancelled operation
    }

    /**
     * #0 Usage Method
     * @return Selected Directory.
     */
    public File specifyDirectory(Component parent, FileView fileView) {
        // Directory-only mode and the file view stay on this instance for later calls.
        setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); // change chooser mode to only Directories
        setFileView(fileView);
        int result = showOpenDialog(parent);
        return (result == JFileChooser.APPROVE_OPTION) ? getSelectedFile() : null;
    }

    /**
     * #0 Typically called and initialized directly after constructing
     */
    public void attachOpenAfterSaveAccessory() {
        // Repeated calls add no second accessory.
        if (openAfterChooser == null) {
            Pair<JPanel, JCheckBox> accessoryPair = openAfterSaveAccessory();
            final JPanel accessory = accessoryPair.first;
            openAfterChooser = accessoryPair.second;
            if (accessory != null) {
                setAccessory(accessory);
            }
        }
    }

    /**
     * use for saving purpose only on SAVE DIALOG TYPE
     * BdAdvancedFileChooser is already configured for automatically appending
     * proper extension if its baseName (ex. "<baseName>.jpeg")
     *
     * @param onoff - set true or false
     */
    public void setShouldSanitize(boolean onoff) {
        shouldSanitizeBeforeSaving = onoff;
    }

    /**
     * use to determine whether user has specified preference for opening file
     * immediately after saving
     *
     * @return false if this file chooser has no attached OPEN_AFTER_SAVE check
     * box
     */
    public boolean shouldOpenAfterSave() {
        if (openAfterChooser != null) {
            return openAfterChooser.isSelected();
        }
        return false;
    }

    /**
     *
     * @param selected - true or false
     */
    public void setOpenAfterSaveCb(boolean selected) {
        if (openAfterChooser != null) {
            openAfterChooser.setSelected(selected);
        }
    }

    /**
     * this file chooser automatically check if some format of file accepted
     * (ex: PNG) specified in selected file and if not, append it according to
     * the very first extension of the selected filter.
     */
    private File[] sanitizeSaveFiles(final File[] selectedFiles) {
        final File[] sanitized = new File[selectedFiles.length];
        for (int i = 0; i < selectedFiles.length; i++) {
            File f = selectedFiles[i];
            sanitized[i] = sanitizeFileOnSelectedFilter(f);
        }
        return sanitized;
    }

    /**
     * If no available filter accepts the file, appends the first extension of
     * the currently selected filter.
     */
    private File sanitizeFileOnSelectedFilter(final File toSanitize) {
        File result = toSanitize;
        // For example, with a PNG filter selected and no filter accepting "report", the file
        // becomes "report.png" in the same folder. While the accept-all filter is among the
        // choosable filters every name passes, so nothing is appended.
        if (!isAcceptedFormat(toSanitize)) {
            FileFilter ft = this.getFileFilter();
            final String extNoDot = getFirstExtForFilterOrEmpty(ft);
            // A selected filter that is neither type, or that has no extensions, leaves the name
            // unchanged.
            if (extNoDot != null && !extNoDot.isEmpty()) {
                final String filename = toSanitize.getName() + "." + extNoDot;
                result = new File(toSanitize.getParent(), filename);
            }
        }
        return result;
    }

    /**
     * Returns the first extension (without dot) of the given filter, or an
     * empty string if the filter provides none.
     */
    private String getFirstExtForFilterOrEmpty(FileFilter filter) {
        String result = "";
        if (filter instanceof FileNameExtensionFilter) {
            FileNameExtensionFilter ft = (FileNameExtensionFilter) filter;
            final String[] exts = ft.getExtensions();
            if (exts.length != 0) {
                result = exts[0];
            }
        } else if (filter instanceof ExtFileFilter) {
            ExtFileFilter ft = (ExtFileFilter) filter;
            result = ft.getSuffix();
        }
        return result;
    }

    /**
     * Checks a file for whether or not at least one of the available filters
     * can guarantee its acceptance with the given extension
     */
    private boolean isAcceptedFormat(File f) {
        final FileFilter[] allFilters = this.getChoosableFileFilters();
        for (FileFilter filter : allFilters) {
            if (filter.accept(f)) {
                return true;
            }
        }
        return false;
    }

    private static Pair<JPanel, JCheckBox> openAfterSaveAccessory() {
        JCheckBox openCbx = new JCheckBox("Open after saving");
        JPanel accessory = new JPanel();
        accessory.setLayout(new FlowLayout());
        accessory.add(openCbx);
        return Pair.create(accessory, openCbx);
    }

    /**
     * returns a save dialog for files only, with extension sanitizing enabled
     * @param title Title for dialog box
     * @param defaultFileName Default output name provided as a convenience for
     * the user
     * @param addOpenAfterSaveOption Indicate if an option should be added to
     * automatically launch the saved/exported file
     */
    public static BdAdvancedFileChooser buildDefaultBDSaveDialog(String title, String defaultFileName, boolean addOpenAfterSaveOption) {
        BdAdvancedFileChooser chooser = new BdAdvancedFileChooser();
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // A relative name only. The no-argument constructor leaves withParent false, so
        // selectOutputFile still applies the remembered save directory.
        chooser.setSelectedFile(new File(defaultFileName));
        chooser.setShouldSanitize(true);
        if (addOpenAfterSaveOption) {
            chooser.attachOpenAfterSaveAccessory();
        }
        return chooser;
    }
}
