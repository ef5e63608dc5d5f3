/*
 * Shows the processing usage records in a sortable table above a threshold-preferences panel, and
 * exports them to a text file that carries a checksum header. refresh gathers the warning settings
 * and all records in a background worker, then swaps the records into the table model and passes
 * the settings to the preferences panel. Export renders the table into memory, digests the nonce
 * plus that text with SHA-1, and writes "# <hex>" followed by the text. checkFile, also reachable
 * through main, reverses this: it strips the header, recomputes the digest over the remaining
 * lines and reports whether the two match.
 */
package bd.nexus.admin;

import bd.dbentities.core.UsageAPI;
import bd.dbentities.core.UsageAPI$;
import bd.domainentities.core.ProcessingUsageConfig;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.WYSIWYGTableExporter;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

import legacy.bd.ui.BrowserControl;
import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jfree.ui.DateCellRenderer;

/**
 * Display Usage related details and provides details on the platform usage.
 * <p/>
 */
public class ProcessingUsagePanel extends JPanel {

    /**
     * Header labels for the usage table; the model reports one column per entry, so every record
     * row from the usage API must hold at least this many values, in this order.
     */
    private static final String[] COLUMN_NAMES = new String[]{
            "Sample",
            "Started",
            "Duration",
            "User",
            "Sample Class",
            "Operation"
    };
    /**
     * Column indices shared by COLUMN_NAMES and each record row; START alone is typed as Date and
     * drives the default sort.
     */
    private static final int SMP = 0, START = 1, DUR = 2, USER = 3, ARR = 4, REPR = 5;
    private final UsageAPI usageApi;
    private final ProcessingUsageConfig usageConfigApi;
    private final ProcessingUsagePanelPref processingUsagePanelPref;
    /**
     * Its backing array is replaced wholesale on each refresh rather than edited row by row.
     */
    private ProcessingUsagePanel.ProcessingUsageTableModel tableModel;
    private JXTable table;


    /**
     * The preferences subpanel shares the same config object; the table starts empty and is filled
     * only when refresh is called.
     */
    ProcessingUsagePanel(UsageAPI usageApi,
                         ProcessingUsageConfig usageConfig) {
        this.usageApi = usageApi;
        this.usageConfigApi = usageConfig;
        this.processingUsagePanelPref = new ProcessingUsagePanelPref(usageConfigApi);
        initComponents();
    }

    /**
     * Provide the generation of a checksum for a file to verify export of usage files. By creating a checksum and
     * placing it in the file, the system has confidence that the file has not been tampered with.
     * <p/>
     * A nonce is fed to the digest before the data, so a valid checksum cannot be produced without knowing the nonce.
     *
     * @param nonce       The nonce included with the string.
     * @param digest      The Message Digest to be used to generate the checksum
     * @param inputStream Input Stream from which the data will be read to generate the checksum
     * @return The checksum of the input stream as a hex string
     * @throws java.io.IOException Exceptions found when reading from the stream.
     */
    private static String getFileChecksum(byte[] nonce, MessageDigest digest, InputStream inputStream)
            throws IOException {
        // The nonce goes into the digest ahead of the data, so the same bytes hashed without it
        // give a different result.
        digest.update(nonce, 0, nonce.length);
        byte[] byteArray = new byte[1024];
        int bytesCount = 0;

        // Reads in 1024-byte chunks until end of stream, passing only the bytes actually read on
        // each pass, so a short final chunk does not add stale buffer contents.
        while ((bytesCount = inputStream.read(byteArray)) != -1) {
            digest.update(byteArray, 0, bytesCount);
        }
        // The stream is closed here, so callers must not reuse it after this call.
        inputStream.close();
        byte[] bytes = digest.digest();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 256 forces a three-digit hex string whose leading "1" is dropped, keeping a
            // leading zero: byte 0x0a gives 266, "10a", then "0a"; a SHA-1 digest of 20 bytes
            // yields 40 characters.
            sb.append(Integer.toString((bytes[i] & 0xff) + 256, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * Standalone entry point that runs the file check on the Swing event thread, with no panel or
     * usage API instance needed.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                ProcessingUsagePanel.checkFile();
            }
        });
    }

    /**
     * Lets the user pick an exported usage file and displays a popup window indicating whether its checksum is valid.
     */
    public static void checkFile() {
        JFileChooser chooser = new JFileChooser();
        FileNameExtensionFilter filter = new FileNameExtensionFilter(
                "Text files (.txt)", "txt");
        chooser.setFileFilter(filter);
        // With a null parent the dialog has no owner window; cancelling skips the whole check and
        // shows nothing.
        int selected = chooser.showOpenDialog(null);
        if (selected == JFileChooser.APPROVE_OPTION) {
            File selectedFile = chooser.getSelectedFile();
            String invalid = null;
            try {
                BufferedReader reader = new BufferedReader(new FileReader(selectedFile));
                String header = reader.readLine();
                // The first line must be "# " plus the checksum; a missing line or any other
                // prefix counts as no header.
                if (header != null && header.startsWith("# ")) {
                    String checksum = header.substring(2).trim();
                    StringWriter writer = new StringWriter();
                    String line;
                    // The body is rebuilt line by line with each line followed by "\n", so the
                    // digest is taken over that normalised text rather than the raw file bytes.
                    while ((line = reader.readLine()) != null) {
                        writer.write(line);
                        writer.write("\n");
                    }
                    // Uses the same nonce, charset and algorithm as exportToFile, which is what
                    // lets a file exported by this panel verify.
                    String computed = getFileChecksum(UsageAPI$.MODULE$.CHECKSUM_NONCE().getBytes("UTF-8"),
                            MessageDigest.getInstance("SHA-1"), new ByteArrayInputStream(
                                    writer.toString().getBytes("UTF-8")));
                    if (!computed.equals(checksum)) {
                        invalid = "File is invalid due to checksum mismatch";
                    }
                } else {
                    invalid = "Header is missing";
                }
            } catch (IOException exc) {
                invalid = "File is invalid due to exception: "+exc;
            } catch (NoSuchAlgorithmException exc) {
                invalid = "File is invalid due to exception: "+exc;
            }
            // A null invalid means every check passed; any failure message turns the dialog into
            // an error dialog.
            String message = invalid == null ? "File is valid" : invalid;
            JOptionPane.showMessageDialog(null, message, "",
                    invalid != null ? JOptionPane.ERROR_MESSAGE : JOptionPane.PLAIN_MESSAGE);
        }

    }

    private void initComponents() {
        // Row 0 holds the preferences, row 1 the growing table and row 2 the right-aligned Export
        // button.
        setLayout(new MigLayout());
        add(processingUsagePanelPref, "cell 0 0, growx");
        JPanel buttonPanel = new JPanel(new FlowLayout());
        JButton exportButton = new JButton(new AbstractAction("Export") {

            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                FileNameExtensionFilter filter = new FileNameExtensionFilter(
                        "Text files (.txt)", "txt");
                chooser.setFileFilter(filter);
                // Pre-fills the save dialog with a name stamped with the current day, in the form
                // Processing-Usage-<weekday>-<month>-<day>-<year>.txt.
                String dateStr = new SimpleDateFormat("EEE-MMM-d-yyyy")
                        .format(Calendar.getInstance().getTime());
                chooser.setSelectedFile(new File("Processing-Usage-" + dateStr + ".txt"));
                int retval = chooser.showSaveDialog(getTopLevelAncestor());
                if (retval == JFileChooser.APPROVE_OPTION) {
                    File selectedFile = chooser.getSelectedFile();
                    // Overwriting needs an explicit Yes; No or closing the dialog abandons the
                    // export.
                    if (selectedFile.exists()) {
                        retval = JOptionPane.showConfirmDialog(getTopLevelAncestor(),
                                "File already exists do you want to overwrite it?",
                                "Warning", JOptionPane.YES_NO_OPTION);
                        if (retval != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }
                    exportToFile(selectedFile);
                }
            }

        });
        buttonPanel.add(exportButton);
        add(buttonPanel, "cell 0 2, align right");
        // Begins with zero rows so the table can be built before any data has been loaded.
        tableModel = new ProcessingUsagePanel.ProcessingUsageTableModel(new Object[][]{});
        table = new JXTable(tableModel);
        // Formats START cells, which the model reports as Date, with a short date and medium time
        // in US style.
        table.setDefaultRenderer(Date.class, new DateCellRenderer(DateFormat
                .getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.US)));

        table.addHighlighter(HighlighterFactory.createAlternateStriping());
        // Newest records appear first until the user re-sorts.
        table.setSortOrder(START, SortOrder.DESCENDING);
        JScrollPane scrollPane = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // A very large preferred viewport lets the scroll pane take all of the space its grow
        // constraint allows.
        table.setPreferredScrollableViewportSize(new Dimension(10000, 10000));
        add(scrollPane, "cell 0 1, grow");
    }

    private void exportToFile(final File selectedFile) {
        // The wait cursor set here is reset in use on success or error and in failed.
        getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        final StringWriter stringWriter = new StringWriter();
        final WYSIWYGTableExporter exporter = new WYSIWYGTableExporter(table);
        try {
            // The table is rendered to a string before the worker starts, so the file body and its
            // checksum both come from this one snapshot.
            exporter.writeTableAsYouSee(stringWriter);
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }
        new BdProgresslessWorker<String>() {

            @Override
            protected String build() {
                try {
                    Writer fileWriter = new BufferedWriter(new FileWriter(selectedFile));
                    // File layout is "# ", the hex checksum, a newline, then the body, which is
                    // exactly what checkFile expects to read back.
                    fileWriter.append("# ");
                    fileWriter.append(getFileChecksum(UsageAPI$.MODULE$.CHECKSUM_NONCE().getBytes("UTF-8"), MessageDigest
                            .getInstance("SHA-1"), new ByteArrayInputStream(
                            stringWriter.toString().getBytes("UTF-8"))));
                    fileWriter.append("\n");
                    fileWriter.append(stringWriter.toString());
                    fileWriter.close();
                    // Null signals success to use; any non-null value is an error message.
                    return null;
                } catch (NoSuchAlgorithmException e) {
                    return "Internal Error " + e.getMessage();
                } catch (IOException ioe) {
                    return ioe.getMessage();
                }
            }

            @Override
            protected void use(String msg) {
                getTopLevelAncestor().setCursor(Cursor.getDefaultCursor());
                // A message returned by build is raised as an error only after the cursor has been
                // restored.
                if (msg != null) {
                    throw new CompletionException(msg);
                }
                try {
                    // On success the saved file is opened through its canonical file URI.
                    BrowserControl.displayURL(new File(selectedFile.getCanonicalPath()).toURI().toString());
                } catch (IOException exc) {
                    throw new CompletionException(exc);
                }
            }

            @Override
            protected void failed(RuntimeException exception) {
                getTopLevelAncestor().setCursor(Cursor.getDefaultCursor());
            }
        }.start();
    }

    /**
     * Immutable carrier for the values refresh loads in build and hands to use: warning mode key,
     * threshold and all record rows.
     */
    protected final static class UsageApiInfo {
        private final String warningOption;
        private final int usageThreshold;
        private final Object[][] recordsAsArray;

        public UsageApiInfo(String warningOption, int usageThreshold, Object[][] recordsAsArray) {
            this.warningOption = warningOption;
            this.usageThreshold = usageThreshold;
            this.recordsAsArray = recordsAsArray;
        }

        public String getWarningOption() {
            return warningOption;
        }

        public int getUsageThreshold() {
            return usageThreshold;
        }

        public Object[][] getRecordsAsArray() {
            return recordsAsArray;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof UsageApiInfo)) return false;
            final UsageApiInfo other = (UsageApiInfo) o;
            if (getUsageThreshold() != other.getUsageThreshold()) return false;
            final Object this$warningOption = getWarningOption();
            final Object other$warningOption = other.getWarningOption();
            if (this$warningOption == null ? other$warningOption != null : !this$warningOption.equals(other$warningOption))
                return false;
            // Record rows are compared element by element with deepEquals, since arrays use
            // identity equality by default.
            if (!Arrays.deepEquals(getRecordsAsArray(), other.getRecordsAsArray())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + getUsageThreshold();
            final Object $warningOption = getWarningOption();
            result = result * PRIME + ($warningOption == null ? 43 : $warningOption.hashCode());
            // deepHashCode matches the deepEquals used in equals, so equal instances hash alike.
            result = result * PRIME + Arrays.deepHashCode(getRecordsAsArray());
            return result;
        }

        @Override
        public String toString() {
            return "ProcessingUsagePanel.UsageApiInfo(warningOption=" + getWarningOption() + ", usageThreshold=" + getUsageThreshold() + ", recordsAsArray=" + Arrays.deepToString(getRecordsAsArray()) + ")";
        }
    }

    /**
     * Reload usage records and warning preferences, then render them.
     */
    public void refresh() {
        // build only reads from the config and usage APIs; all changes to the table and
        // preferences are made in use.
        new BdProgresslessWorker<UsageApiInfo>() {
            @Override
            protected UsageApiInfo build() {
                String warningOption = usageConfigApi.getWarningOptionMode();
                int threshold = usageConfigApi.getUsageThreshold();
                Object[][] records = usageApi.allRecordsAsArray();
                // create object that would be used by the Swing thread
                // to initialize table, preferences
                return new UsageApiInfo(warningOption, threshold, records);
            }

            @Override
            protected void use(UsageApiInfo usageApiInfo) {
                // The new array replaces the old one outright, and the data-changed event makes
                // the table re-read row count and cells.
                tableModel.usageValues = usageApiInfo.recordsAsArray;
                tableModel.fireTableDataChanged();
                // Column widths are re-fitted after the new data is in place, since they depend on
                // cell contents.
                table.packAll();
                // Resets the preference controls to the loaded values, which also clears their
                // unsaved-changes state.
                processingUsagePanelPref.setUsagePref(usageApiInfo);
            }
        }.start();
    }

    /**
     * Read-only view over a 2D array of records; row count follows the current array and column
     * count follows COLUMN_NAMES.
     */
    private class ProcessingUsageTableModel extends AbstractTableModel {

        private Object[][] usageValues;

        private ProcessingUsageTableModel(Object[][] values) {
            usageValues = values;
        }

        @Override
        public int getRowCount() {
            return usageValues.length;
        }

        @Override
        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        @Override
        public String getColumnName(int col) {
            return COLUMN_NAMES[col];
        }

        @Override
        public Class getColumnClass(int col) {
            // Only START reports Date, so the Date renderer and date sorting apply to that column
            // alone; all others sort and render as strings.
            return col == START ? Date.class : String.class;
        }

        @Override
        public Object getValueAt(int row, int col) {
            // Indexes the array directly, so a row shorter than COLUMN_NAMES would fail with an
            // out-of-bounds error.
            return usageValues[row][col];
        }
    }
}
