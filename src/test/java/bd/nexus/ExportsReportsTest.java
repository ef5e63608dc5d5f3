/*
 * Drives a logged-in main frame through the home tab's Samples menu exports, a sample tab's
 * template report and the admin's template upload, then reads back what was written: tab-separated
 * text, gzipped JSON, one text file per sample, and a Word document. Each test logs in again on a
 * fresh data directory and disposes the frame afterwards. DialogAnswerer answers the dialogs that
 * pop up, supplies the file or folder a chooser should return, and records the messages shown. UI
 * calls run on the event thread: invokeAndWait when the call returns at once, invokeLater when a
 * click opens a modal dialog that would otherwise block the test thread.
 */
package bd.nexus;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.admin.AdminTabbedPane;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.templateReport.TemplateValidator;
import bd.nexus.view.cn.drilldown.SelectableTablePanel;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.testutil.DialogAnswerer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javafx.application.Platform;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static bd.testutil.SwingTestCalls.find;
import static bd.testutil.SwingTestCalls.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The home tab's exports, the Word template report and the template admin. */
class ExportsReportsTest {

    /**
     * A fresh data directory for each test, so locks and edits made by one test never reach
     * another.
     */
    @TempDir
    Path dataDir;
    /**
     * Kept apart from the data directory so the detailed-events test can list it and expect only
     * the exported files.
     */
    @TempDir
    Path outDir;

    private NexusMainFrame frame;
    private JTabbedPane tabs;
    private NewHomePanel home;

    /** As the program's main does: the review's JavaFX panes need the toolkit started before Swing. */
    @BeforeAll
    static void startJavaFx() {
        Platform.startup(() -> Platform.setImplicitExit(false));
    }

    @BeforeEach
    void logIn() throws Exception {
        // Every test runs as the admin user against the data that the session sets up in this
        // directory.
        frame = TestSession.logIn(dataDir, "admin", "admin123");
        tabs = TestSession.mainTabs(frame);
        // The home panel is always the first main tab.
        home = (NewHomePanel) tabs.getComponentAt(0);
    }

    @AfterEach
    void close() throws Exception {
        // Disposed on the event thread so the next test's login does not find this frame's windows
        // still open.
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void homePageContentsWritesAHeaderAndOneRowPerSampleOfTheSearch() throws Exception {
        // The export writes the current search result, so every sample must be listed first.
        searchAll();
        File out = outDir.resolve("home.txt").toFile();
        try (DialogAnswerer dialogs = new DialogAnswerer("OK")) {
            dialogs.setFile(out);
            SwingUtilities.invokeAndWait(() -> exportItem("Home Page Contents").doClick());
            // Nine lines are one comment line, the header and the 7 samples; lines() gives an
            // empty list while the file cannot be read, so the wait simply polls again.
            waitFor(() -> out.exists() && lines(out).size() == 9);
        }
        List<String> lines = lines(out);
        assertEquals("#7 samples in query result.", lines.get(0));
        assertTrue(lines.get(1).startsWith("Sample Name\tStage\tLocked By\tEdited By\tStatus\t"), lines.get(1));
        // Rows start at index 2, so index 7 is the sixth sample; its Locked By and Edited By cells
        // are empty.
        assertTrue(lines.get(7).startsWith("Proband 01\tNot Reviewed\t\t\tPROCESSED\t"), lines.get(7));
        // A limit of -1 keeps trailing empty cells, so a row and the header match in cell count
        // only when every column was written.
        assertEquals(lines.get(1).split("\t", -1).length, lines.get(7).split("\t", -1).length);
    }

    @Test
    void allEventsJsonOfASeedSampleReadsBack() throws Exception {
        searchAll();
        File out = outDir.resolve("events.json.gz").toFile();
        try (DialogAnswerer dialogs = new DialogAnswerer("Continue")) {
            dialogs.setFile(out);
            SwingUtilities.invokeAndWait(() -> exportItem("All Events").doClick());
            // Waits for the success message rather than for the file, because a gzip file that is
            // still being written cannot be parsed.
            waitFor(() -> dialogs.messages().contains("Samples have been successfully exported."));
        }
        JsonObject json;
        try (InputStreamReader in = new InputStreamReader(new GZIPInputStream(new FileInputStream(out)), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(in).getAsJsonObject();
        }
        // The second sample in the export.
        JsonObject mother = json.getAsJsonArray("samples").get(1).getAsJsonObject();
        assertEquals("Mother 01", mother.get("sampleName").getAsString());
        JsonObject gain = mother.getAsJsonObject("events").getAsJsonArray("cnvEvents").get(0).getAsJsonObject();
        // The five fields are joined so that a failure shows all of them in one message.
        assertEquals("Gain chr15 22800001 28500000 Pathogenic", gain.get("eventType").getAsString() + " "
                + gain.get("chromosome").getAsString() + " " + gain.get("start").getAsLong() + " "
                + gain.get("end").getAsLong() + " " + gain.get("classification").getAsString());
    }

    @Test
    void detailedEventsTableWritesAFileWithTheEventsOfEachLockedSample() throws Exception {
        // Only locked samples are written by this export, so two samples are locked first through
        // their own tabs.
        for (String name : List.of("Father-01", "Mother-01")) {
            SampleTabContent tab = open(name);
            AbstractButton lock = find(tab, AbstractButton.class, b -> "Lock sample".equals(b.getText()));
            // The lock button stays disabled until the tab has loaded the sample.
            waitFor(lock::isEnabled);
            SwingUtilities.invokeAndWait(lock::doClick);
            // Waits on the stored sample's lock state, not on the button, so the lock is known to
            // be saved before the tab is closed.
            waitFor(() -> NexusUser.user().systemProject().existingSample(name).get().isLocked());
            SwingUtilities.invokeAndWait(() -> home.closeSampleTab(NexusUser.user().systemProject().existingSample(name).get()));
        }
        searchAll();
        try (DialogAnswerer dialogs = new DialogAnswerer("OK")) {
            // A folder, not a file, is given: the export writes one file into it for each locked
            // sample.
            dialogs.setFile(outDir.toFile());
            SwingUtilities.invokeAndWait(() -> exportItem("Detailed Events Table").doClick());
            waitFor(() -> dialogs.messages().contains("Detailed events have been successfully exported."));
        }
        // File.list returns names in no set order, hence the sort; file names use the samples'
        // display names, while the first line of each file gives the stored name.
        assertEquals(List.of("Father 01.txt", "Mother 01.txt"), List.of(outDir.toFile().list()).stream().sorted().toList());
        List<String> father = lines(outDir.resolve("Father 01.txt").toFile());
        assertEquals("Sample\tFather-01", father.get(0));
        // Each row is type, location, cytoband, length and classification, with a trailing tab for
        // an empty last cell; the length counts both ends, 196,400,000 - 196,000,001 + 1 =
        // 400,000.
        assertTrue(father.contains("Gain\tchr1:196,000,001-196,400,000\t1q31.3\t400,000\tVOUS\t"), father.toString());
        assertTrue(father.contains("AOH\tchr15:60,000,001-66,000,000\t15q22.2 - q22.31\t6,000,000\tVOUS\t"), father.toString());
        List<String> mother = lines(outDir.resolve("Mother 01.txt").toFile());
        assertEquals("Sample\tMother-01", mother.get(0));
        // 28,500,000 - 22,800,001 + 1 = 5,700,000.
        assertTrue(mother.contains("Gain\tchr15:22,800,001-28,500,000\t15q11.2 - q13.1\t5,700,000\tPathogenic\t"), mother.toString());
    }

    @Test
    void templateReportFillsTheSampleTypesTemplateWithTheSelectedEvents() throws Exception {
        SampleTabContent tab = open("Proband-01");
        JTable table = find(tab, SelectableTablePanel.class, t -> true).getTable();
        // Marked once the sample's data has loaded, which the button waits for too.
        AbstractButton report = find(tab, AbstractButton.class, b -> "Template Report".equals(b.getToolTipText()));
        waitFor(report::isEnabled);
        // Ticks column 0 of every row whose event is Loss; each view row is converted to its model
        // row because both the read and the write go to the model.
        SwingUtilities.invokeAndWait(() -> {
            for (int row = 0; row < table.getRowCount(); row++) {
                if ("Loss".equals(table.getModel().getValueAt(table.convertRowIndexToModel(row), ColumnIdentifier.EVNT.ordinal()))) {
                    table.getModel().setValueAt(true, table.convertRowIndexToModel(row), 0);
                }
            }
        });
        File out = outDir.resolve("report.docx").toFile();
        try (DialogAnswerer dialogs = new DialogAnswerer("OK")) {
            // invokeLater, because the click opens a modal file chooser and invokeAndWait would
            // not return until it closed.
            SwingUtilities.invokeLater(report::doClick);
            JFileChooser chooser = waitFor(() -> find(null, JFileChooser.class, Component::isShowing));
            SwingUtilities.invokeAndWait(() -> find(chooser, JCheckBox.class, c -> true).setSelected(false));
            dialogs.setFile(out);
            waitFor(() -> dialogs.messages().contains("Report has been successfully generated."));
        }
        String text;
        try (XWPFDocument docx = new XWPFDocument(new FileInputStream(out))) {
            text = new XWPFWordExtractor(docx).getText();
        }
        // The report text must contain the sample, the genome build and the ticked Loss event,
        // both in a sentence and in a tab-separated table row.
        assertTrue(text.contains("Report for Proband-01 on GRCh38"), text);
        assertTrue(text.contains("Event Loss at chr7:72,700,001-74,300,000"), text);
        assertTrue(text.contains("chr7:72,700,001-74,300,000\tPathogenic"), text);
        // No « left means every tag in the template was filled.
        assertFalse(text.contains("«"), text);
    }

    @Test
    void templateWithAnUnknownSampleTagIsRefusedByTheTemplateAdmin() throws Exception {
        File bad = outDir.resolve("Bad.docx").toFile();
        // Builds a template with a sample-attribute tag the sample type lacks and a tag of unknown
        // form, each in a run of its own.
        try (XWPFDocument docx = new XWPFDocument(); FileOutputStream out = new FileOutputStream(bad)) {
            docx.createHeaderFooterPolicy();
            XWPFParagraph p = docx.createParagraph();
            p.createRun().setText("Hello ");
            p.createRun().setText("«S:Eye Colour»");
            p.createRun().setText("«X»");
            docx.write(out);
        }
        SampleTypeModel st = SampleTypeModel.getSampleType("Constitutional Array");
        TemplateValidator validator = new TemplateValidator(bad, st.getFactorNames(), List.of(), false);
        validator.validate();
        // One message per bad tag, in the order the tags appear.
        assertEquals(List.of("Sample attribute (Eye Colour) has not yet been added to Sample Type", "An invalid tag was found X"),
                validator.getErrorMessages());

        AdminTabbedPane admin = (AdminTabbedPane) tabs.getComponentAt(tabs.indexOfTab("Admin"));
        SwingUtilities.invokeAndWait(() -> {
            tabs.setSelectedComponent(admin);
            // Opens the sample type's details on the Admin tab.
            admin.go(st);
        });
        JTabbedPane details = waitFor(() -> find(admin, JTabbedPane.class, t -> t.indexOfTab("Report Templates") >= 0));
        SwingUtilities.invokeAndWait(() -> details.setSelectedIndex(details.indexOfTab("Report Templates")));
        Container templates = (Container) details.getSelectedComponent();
        JComboBox<?> reports = waitFor(() -> find(templates, JComboBox.class, c -> c.isShowing()));
        // Counted first, so that a refused template shows up as an unchanged item count.
        int before = reports.getItemCount();
        try (DialogAnswerer dialogs = new DialogAnswerer("OK")) {
            dialogs.setFile(bad);
            AbstractButton plus = find(templates, AbstractButton.class, b -> "Add a new report".equals(b.getToolTipText()));
            SwingUtilities.invokeLater(plus::doClick);
            // The refusal is the only message expected.
            waitFor(() -> dialogs.messages().size() == 1);
        }
        assertEquals(before, reports.getItemCount());
    }

    private void searchAll() throws Exception {
        // Runs the search with an empty query; the status label reading "1-7 of 7" marks that all
        // seven samples are listed.
        SwingUtilities.invokeAndWait(() -> home.updateSampleData(true, false));
        waitFor(() -> find(home, JLabel.class, l -> l.getText() != null && l.getText().startsWith("1-7 of 7")) != null);
    }

    private AbstractButton exportItem(String text) {
        JLabel samples = find(home, JLabel.class, l -> "Samples".equals(l.getText()));
        // A mouse press on the Samples label opens its menu as a real click would.
        samples.dispatchEvent(new MouseEvent(samples, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, false));
        // The popup can sit in a window of its own, so every window is searched for a showing
        // Export menu.
        for (Window w : Window.getWindows()) {
            JMenu export = find(w, JMenu.class, m -> "Export".equals(m.getText()) && m.isShowing());
            for (int i = 0; export != null && i < export.getItemCount(); i++) {
                if (text.equals(export.getItem(i).getText())) {
                    return export.getItem(i);
                }
            }
        }
        // fail always throws; the return only satisfies the compiler.
        return fail("no export item " + text);
    }

    private SampleTabContent open(String name) throws Exception {
        // get() throws if no sample of that name is stored.
        Sample sample = NexusUser.user().systemProject().existingSample(name).get();
        SwingUtilities.invokeAndWait(() -> home.showSampleDetails(sample, true));
        // Waits for a sample tab whose sample window has been set.
        SampleTabContent tab = waitFor(() -> find(tabs, SampleTabContent.class, t -> t.getSampleWin() != null));
        SelectableTablePanel table = waitFor(() -> find(tab, SelectableTablePanel.class, t -> true));
        // The tab is returned only after its events table has rows, so callers can act on loaded
        // data.
        waitFor(() -> table.getTable().getModel().getRowCount() > 0);
        return tab;
    }

    private static List<String> lines(File file) {
        try {
            // An unreadable file counts as empty, which lets waitFor keep polling instead of
            // failing.
            return Files.readAllLines(file.toPath());
        } catch (java.io.IOException e) {
            return List.of();
        }
    }

    private static AbstractButton button(Container in, String text) {
        return find(in, AbstractButton.class, b -> text.equals(b.getText()));
    }
}
