/*
 * Checks the parent of origin and UPD results that the events table shows for the seed proband
 * Proband-01, which is linked by family to Mother-01 and Father-01. Each test logs in over a fresh
 * temporary data directory and may edit the seed files first. It then opens the proband's review
 * through openProband, which returns the table model once the deletion has its parent of origin.
 * Cells are read on the event thread through call, rows are found by event type with row, and
 * parentOfOrigin unwraps the values. checkForUpd drives edit mode and the UPD check, answering its
 * dialogs with Yes.
 */
package bd.nexus;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.SelectableTablePanel;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOrigin;
import bd.testutil.DialogAnswerer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import javafx.application.Platform;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static bd.testutil.SwingTestCalls.call;
import static bd.testutil.SwingTestCalls.find;
import static bd.testutil.SwingTestCalls.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Parent of origin and UPD in the events table of the seed proband, linked to its parents by family.
 */
class ParentalAnalysisTest {

    /** Not a @TempDir: the review's background loaders may still be writing when a test ends. */
    private Path dataDir;

    private NexusMainFrame frame;
    private JTabbedPane tabs;

    @BeforeAll
    static void startJavaFx() {
        // Implicit exit is off so the JavaFX runtime outlives each test's windows.
        Platform.startup(() -> Platform.setImplicitExit(false));
    }

    @BeforeEach
    void logIn() throws Exception {
        // A new directory for each test; close deletes it with FileUtils.deleteQuietly, which
        // ignores failures.
        dataDir = Files.createTempDirectory("parental-analysis");
        frame = TestSession.logIn(dataDir, "admin", "admin123");
        tabs = TestSession.mainTabs(frame);
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(frame::dispose);
        FileUtils.deleteQuietly(dataDir.toFile());
    }

    @Test
    void seedDeletionIsDeNovoOfPaternalOriginAndGainIsInheritedFromMother() throws Exception {
        TableModel table = openProband();

        // Read on the event thread through call, because the model belongs to Swing.
        ParentOfOrigin deletion = call(() -> parentOfOrigin(table, "Loss"));
        assertEquals("Paternal - De novo", deletion.getTableText());
        assertEquals(ParentOfOrigin.IscnInheritance.DENOVO, deletion.getIscnInheritance());
        assertEquals("Maternal - Inherited", call(() -> parentOfOrigin(table, "Gain")).getTableText());
    }

    @Test
    void deletionTheFatherHasTooIsPaternalByOverlap() throws Exception {
        // Gives the father a matching chr7 loss and its classification, which turns the proband's
        // de novo loss into one inherited from the father by overlap.
        Files.writeString(sampleFile("Father-01", "cn-calls.tsv"), "chr7\t72700001\t74300000\t-1\n", StandardOpenOption.APPEND);
        Files.writeString(sampleFile("Father-01", "cn-classifications.tsv"), "chr7\t72700001\t74300000\tPathogenic\n",
                StandardOpenOption.APPEND);
        TableModel table = openProband();

        ParentOfOrigin deletion = call(() -> parentOfOrigin(table, "Loss"));
        assertEquals("Paternal - Inherited", deletion.getTableText());
        assertEquals(ParentOfOrigin.IscnInheritance.FATHER, deletion.getIscnInheritance());
    }

    @Test
    void checkForUpdAddsAndSavesTheMaternalIsodisomyOfTheSeedProband() throws Exception {
        TableModel table = openProband();

        List<String> messages = checkForUpd(2);
        assertTrue(messages.get(0).contains("replaced with isoUPD calls"), messages.get(0));
        // row returns -1 rather than null, so the lambda maps -1 to null and waitFor keeps polling
        // until the isoUPD row appears.
        int upd = waitFor(60, () -> row(table, "isoUPD") >= 0 ? row(table, "isoUPD") : null);
        assertEquals("chr1:153,933,479-195,401,774", call(() -> String.valueOf(table.getValueAt(upd, ColumnIdentifier.CALL_REG.ordinal()))));
        assertEquals("Maternal - UPD", call(() -> parentOfOrigin(table, "isoUPD")).getTableText());
        waitFor(60, () -> stored().dnaData().isUpdDone());
        // Once the stored sample reports UPD done, the file holds the same bounds without
        // separators and a last column of 7.
        assertTrue(Files.readString(sampleFile("Proband-01", "snp-calls.tsv")).contains("chr1\t153933479\t195401774\t7\n"));
    }

    @Test
    void normalTrioHasNoUpd() throws Exception {
        writeBiparentalProbandProbes();
        TableModel table = openProband();

        List<String> messages = checkForUpd(2);
        // The second dialog reports the result; the first is the warning that was confirmed.
        assertEquals("No UPD events were detected.", messages.get(1));
        assertEquals(-1, (int) call(() -> row(table, "isoUPD")));
        // No row ending in a last column of 7 was written.
        assertFalse(Files.readString(sampleFile("Proband-01", "snp-calls.tsv")).contains("\t7\n"));
    }

    private Path sampleFile(String sample, String file) {
        return dataDir.resolve("samples/Clinical/" + sample + "/data/" + file);
    }

    private static Sample stored() {
        // The system project's stored record; get expects the seed sample to be present.
        return NexusUser.user().systemProject().existingSample("Proband-01").get();
    }

    /**
     * The proband's probes made again from its parents' genotypes: the mother hands on her first
     * allele, the father his last, so no stretch shows one parent only.
     */
    private void writeBiparentalProbandProbes() throws Exception {
        List<String> mother = Files.readAllLines(sampleFile("Mother-01", "snp-probes.tsv"));
        List<String> father = Files.readAllLines(sampleFile("Father-01", "snp-probes.tsv"));
        StringBuilder proband = new StringBuilder(mother.get(0)).append('\n');
        for (int i = 1; i < mother.size(); i++) {
            String[] m = mother.get(i).split("\t");
            String[] f = father.get(i).split("\t");
            // The mother hands on 1 above 0.8 and 0 otherwise; the father hands on 0 below 0.2 and
            // 1 otherwise. So mother 0.9 and father 0.1 give 0.5, and both at 0.5 give (0 + 1) / 2
            // = 0.5. The two files are read in step, so they must list the same probes in the same
            // order.
            int fromMother = Double.parseDouble(m[3]) > 0.8 ? 1 : 0;
            int fromFather = Double.parseDouble(f[3]) < 0.2 ? 0 : 1;
            proband.append(m[0]).append('\t').append(m[1]).append('\t').append(m[2]).append('\t')
                    .append((fromMother + fromFather) / 2.0).append('\n');
        }
        Files.writeString(sampleFile("Proband-01", "snp-probes.tsv"), proband);
    }

    /**
     * Opens the review of Proband-01 from the Samples tab as its link does and returns its events
     * table once parent of origin has reached the deletion.
     */
    private TableModel openProband() throws Exception {
        // Calls the same showSampleDetails that the Samples tab's link uses, on the event thread.
        SwingUtilities.invokeAndWait(() -> ((NewHomePanel) tabs.getComponentAt(tabs.indexOfTab("Samples"))).showSampleDetails(stored(), true));
        SampleTabContent tab = waitFor(60, () -> find(tabs, SampleTabContent.class, t -> t.getSampleWin() != null));
        TableModel table = waitFor(60, () -> find(tab, SelectableTablePanel.class, t -> true)).getTable().getModel();
        // The loss's parent of origin fills in after the table appears, so returning earlier would
        // leave the tests reading null.
        waitFor(60, () -> parentOfOrigin(table, "Loss"));
        return table;
    }

    /**
     * Starts editing, presses Check for UPD and confirms its warning; returns the messages once
     * the expected number of dialogs has shown.
     */
    private List<String> checkForUpd(int dialogs) throws Exception {
        AbstractButton edit = waitFor(60, () -> enabled("Edit sample"));
        // Check for UPD is awaited as enabled only after edit mode has been started.
        SwingUtilities.invokeAndWait(edit::doClick);
        AbstractButton upd = waitFor(60, () -> enabled("Check for UPD"));
        try (DialogAnswerer answerer = new DialogAnswerer("Yes")) {
            // Posted later because the confirmation is modal; the answerer presses Yes on every
            // dialog it sees.
            SwingUtilities.invokeLater(upd::doClick);
            waitFor(60, () -> answerer.messages().size() >= dialogs);
            // The messages are returned while the answerer is still open, and leaving the try
            // block closes it.
            return answerer.messages();
        }
    }

    private AbstractButton enabled(String text) {
        AbstractButton button = find(tabs, AbstractButton.class, b -> text.equals(b.getText()));
        // A missing or disabled button gives null, so waitFor keeps polling.
        return button != null && button.isEnabled() ? button : null;
    }

    /** The parent of origin shown for the only event of that type, null for none. */
    private static ParentOfOrigin parentOfOrigin(TableModel table, String event) {
        int row = row(table, event);
        Object cell = row < 0 ? null : table.getValueAt(row, ColumnIdentifier.PARENT_OF_ORIGIN.ordinal());
        // The cell holds a DataValue that wraps the ParentOfOrigin; an empty cell gives null,
        // which the waitFor in openProband treats as not ready yet.
        return cell == null ? null : (ParentOfOrigin) ((SampleCallModel.DataValue<?>) cell).getValue();
    }

    /** The model row of the only event of that type, -1 for none. */
    private static Integer row(TableModel table, String event) {
        for (int r = 0; r < table.getRowCount(); r++) {
            // Compares the event column with the type name and returns the first row that matches.
            if (event.equals(table.getValueAt(r, ColumnIdentifier.EVNT.ordinal()))) {
                return r;
            }
        }
        return -1;
    }
}
