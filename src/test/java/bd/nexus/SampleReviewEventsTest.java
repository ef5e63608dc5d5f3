package bd.nexus;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.SelectableTablePanel;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.testutil.DialogAnswerer;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import javafx.application.Platform;

import scala.collection.JavaConversions;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static bd.testutil.SwingTestCalls.call;
import static bd.testutil.SwingTestCalls.find;
import static bd.testutil.SwingTestCalls.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class SampleReviewEventsTest {

    /** Not a @TempDir: the review's background loaders may still be writing when a test ends. */
    private Path dataDir;

    private NexusMainFrame frame;
    private JTabbedPane tabs;
    private NewHomePanel home;

    @BeforeAll
    static void startJavaFx() {
        // As the program's main does: the toolkit starts before Swing, so both use the same GTK.
        Platform.startup(() -> Platform.setImplicitExit(false));
    }

    @BeforeEach
    void logIn() throws Exception {
        // A new directory per test, removed by TestSession.deleteDataDir after the frame is
        // disposed.
        dataDir = Files.createTempDirectory("review-events");
        frame = TestSession.logIn(dataDir, "admin", "admin123");
        tabs = TestSession.mainTabs(frame);
        home = (NewHomePanel) tabs.getComponentAt(0);
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(frame::dispose);
        TestSession.deleteDataDir(dataDir);
    }

    @Test
    void seedCallsLoadIntoTheEventsTable() throws Exception {
        // Father-01 seeds two events, a Gain and an AOH, both classified VOUS.
        TableModel model = model(open("Father-01"));
        assertEquals(2, call(model::getRowCount));
        int gain = row(model, "Gain");
        assertEquals("chr1:196,000,001-196,400,000", call(() -> String.valueOf(model.getValueAt(gain, ColumnIdentifier.CALL_REG.ordinal()))));
        assertEquals("VOUS", call(() -> model.getValueAt(gain, ColumnIdentifier.CLASSIFICATION.ordinal())));
        assertEquals("VOUS", call(() -> model.getValueAt(row(model, "AOH"), ColumnIdentifier.CLASSIFICATION.ordinal())));
    }

    @Test
    void classificationEditIsStoredAndReadBackOnReopening() throws Exception {
        SampleTabContent tab = open("Father-01");
        edit(tab);
        JTable table = table(tab);
        // JTable.setValueAt takes view indexes, so the Gain's model row and the classification
        // model column are converted first.
        SwingUtilities.invokeAndWait(() -> table.setValueAt("Pathogenic",
                table.convertRowIndexToView(row(table.getModel(), "Gain")), table.convertColumnIndexToView(ColumnIdentifier.CLASSIFICATION.ordinal())));
        stopEditing(tab);

        // Reopening reads from storage, so the new value and its audit entry show the edit was
        // stored; the AOH row shows only the edited row changed.
        TableModel reopened = model(reopen("Father-01"));
        int gain = row(reopened, "Gain");
        assertEquals("Pathogenic", call(() -> reopened.getValueAt(gain, ColumnIdentifier.CLASSIFICATION.ordinal())));
        assertTrue(call(() -> String.valueOf(reopened.getValueAt(gain, ColumnIdentifier.AUDIT_LOG.ordinal()))).contains("Manually classified as Pathogenic"));
        assertEquals("VOUS", call(() -> reopened.getValueAt(row(reopened, "AOH"), ColumnIdentifier.CLASSIFICATION.ordinal())));
    }

    @Test
    void deletedRowStaysDeletedAfterReopening() throws Exception {
        SampleTabContent tab = open("Father-01");
        edit(tab);
        JTable table = table(tab);
        SwingUtilities.invokeAndWait(() -> {
            // Selection is by view row, converted from the Gain's model row.
            int view = table.convertRowIndexToView(row(table.getModel(), "Gain"));
            table.setRowSelectionInterval(view, view);
        });
        click(tab, "Delete selected rows");
        // The model drops the row at once; whether it was stored is checked only after reopening.
        assertEquals(1, call(() -> table.getModel().getRowCount()));
        stopEditing(tab);

        TableModel reopened = model(reopen("Father-01"));
        assertEquals(1, call(reopened::getRowCount));
        assertEquals("AOH", call(() -> reopened.getValueAt(0, ColumnIdentifier.EVNT.ordinal())));
    }

    @Test
    void rowDeletedWhileAllShownEventsAreMarkedIsSaved() throws Exception {
        SampleTabContent tab = open("Proband-01");
        edit(tab);
        // Marks every shown event; the button turning into Clear Selection of Shown Events shows
        // the marking is done before the row count is taken.
        click(tab, "Select All Shown Events");
        waitFor(() -> button(tab, "Clear Selection of Shown Events"));
        JTable table = table(tab);
        int before = call(() -> table.getModel().getRowCount());
        SwingUtilities.invokeAndWait(() -> {
            int view = table.convertRowIndexToView(row(table.getModel(), "Gain"));
            table.setRowSelectionInterval(view, view);
        });
        click(tab, "Delete selected rows");
        stopEditing(tab);

        TableModel reopened = model(reopen("Proband-01"));
        assertEquals(before - 1, call(reopened::getRowCount));
        // row throws AssertionError when no Gain remains, so assertThrows checks the deletion was
        // saved.
        assertThrows(AssertionError.class, () -> row(reopened, "Gain"));
    }

    @Test
    void iscnOfMarkedRowsIsSavedToTheSampleInfo() throws Exception {
        SampleTabContent tab = open("Father-01");
        edit(tab);
        AbstractButton showIscn = button(tab, "Show ISCN");
        // Show ISCN stays disabled until some row is marked.
        assertFalse(call(showIscn::isEnabled));
        JTable table = table(tab);
        // Marks through the model, so the model row needs no view conversion.
        SwingUtilities.invokeAndWait(() -> table.getModel().setValueAt(true, row(table.getModel(), "Gain"), ColumnIdentifier.MARK_EVENT.ordinal()));
        waitFor(showIscn::isEnabled);

        SwingUtilities.invokeLater(showIscn::doClick);
        // The dialog title writes the sample name with a space, "Father 01", not the hyphen.
        JDialog dialog = waitFor(() -> find(null, JDialog.class, d -> d.isShowing() && "ISCN of Father 01".equals(d.getTitle())));
        JTextArea text = waitFor(() -> find(dialog, JTextArea.class, a -> true));
        // The marked Gain at chr1:196,000,001-196,400,000 is written as this one ISCN line;
        // surrounding whitespace is trimmed.
        assertEquals("arr[GRCh38] 1q31.3(196,000,001_196,400,000)x3", call(text::getText).trim());
        click(dialog, "Save to Sample Info");
        waitFor(() -> !dialog.isShowing());

        // Read from a freshly fetched Sample, so the text was stored, not just shown.
        assertEquals("arr[GRCh38] 1q31.3(196,000,001_196,400,000)x3", stored("Father-01").factorValue(Sample.ISCN()).trim());
    }

    @Test
    void lockIsRefusedForAStaleVersion() throws Exception {
        SampleTabContent tab = open("Father-01");
        // A second copy of the sample is updated and stored, leaving the open tab's copy at an
        // older version.
        Sample elsewhere = stored("Father-01");
        elsewhere.updateFactors(JavaConversions.mapAsScalaMap(Map.of("Family ID", "FAM-002")));
        // Answers No to the dialogs and records their messages; exactly one, the stale-version
        // message, is expected.
        try (DialogAnswerer dialogs = new DialogAnswerer("No")) {
            click(tab, "Lock sample");
            waitFor(() -> dialogs.messages().size() == 1);
            assertTrue(dialogs.messages().get(0).startsWith("Sample has been updated and must be reloaded to allow locking."),
                    dialogs.messages().get(0));
        }
        // The stored sample stays unlocked.
        assertFalse(stored("Father-01").isLocked());
    }

    @Test
    void addedSequenceVariantIsAutoClassifiedAfterAsking() throws Exception {
        SampleTabContent tab = open("Proband-01");
        edit(tab);
        TableModel model = model(tab);
        int before = call(model::getRowCount);
        // invokeLater because the Add Sequence Variant dialog is modal and would block
        // invokeAndWait.
        SwingUtilities.invokeLater(() -> button(tab, "Add Sequence Variant").doClick());
        JDialog dialog = waitFor(() -> find(null, JDialog.class, d -> d.isShowing() && "Add Sequence Variant".equals(d.getTitle())));
        // Yes answers the auto-classification question the Add raises, recorded as the first
        // message.
        try (DialogAnswerer dialogs = new DialogAnswerer("Yes")) {
            SwingUtilities.invokeAndWait(() -> {
                // Fields are taken by position in the content pane: 3, 5 and 7 are text fields
                // here, and 1 is the chromosome combo set in the test below; left alone, the
                // chromosome gives chr1, as the region chr1:1,000,000-1,000,000 below shows.
                Component[] fields = dialog.getContentPane().getComponents();
                ((JTextField) fields[3]).setText("1000000");
                ((JTextField) fields[5]).setText("A");
                ((JTextField) fields[7]).setText("G");
            });
            click(dialog, "Add");
            waitFor(() -> !dialog.isShowing());
            assertTrue(dialogs.messages().get(0).startsWith("Should run auto-classification Postnatal CNV"), dialogs.messages().get(0));
        }
        assertEquals(before + 1, call(model::getRowCount));
        // The lambda yields null until a row has the new region, so waitFor keeps polling and then
        // returns its model row.
        int added = waitFor(() -> IntStream.range(0, model.getRowCount()).boxed().filter(r -> "chr1:1,000,000-1,000,000"
                .equals(String.valueOf(model.getValueAt(r, ColumnIdentifier.CALL_REG.ordinal())))).findFirst().orElse(null));
        // Polled until the added variant's classification reads Likely Benign.
        waitFor(() -> "Likely Benign".equals(model.getValueAt(added, ColumnIdentifier.CLASSIFICATION.ordinal())));
    }

    @Test
    void sharedSequenceVariantCountsAsASimilarCaseAndFollowsTheOtherSamplesVariants() throws Exception {
        TableModel proband = model(open("Proband-01"));
        // Proband-01 starts with two of seven cases for the chr17 variant and one of seven for the
        // chr7 one.
        assertEquals("(2/7)", similarCases(proband, "chr17:43,093,449-43,093,449"));
        assertEquals("(1/7)", similarCases(proband, "chr7:55,174,820-55,174,820"));
        // The Proband tab is closed so opening it later builds a new tab and counts again.
        SwingUtilities.invokeAndWait(() -> home.closeSampleTab(stored("Proband-01")));

        SampleTabContent tumor = open("Tumor-01");
        edit(tumor);
        SwingUtilities.invokeLater(() -> button(tumor, "Add Sequence Variant").doClick());
        JDialog dialog = waitFor(() -> find(null, JDialog.class, d -> d.isShowing() && "Add Sequence Variant".equals(d.getTitle())));
        // No answers whatever question the Add raises.
        try (DialogAnswerer dialogs = new DialogAnswerer("No")) {
            // Chooses chr7 and position 55174820, the chr7 variant Proband-01 already has, so the
            // shared variant raises its count from (1/7) to (2/7) below.
            SwingUtilities.invokeAndWait(() -> {
                Component[] fields = dialog.getContentPane().getComponents();
                ((JComboBox<?>) fields[1]).setSelectedItem("chr7");
                ((JTextField) fields[3]).setText("55174820");
                ((JTextField) fields[5]).setText("A");
                ((JTextField) fields[7]).setText("G");
            });
            click(dialog, "Add");
            waitFor(() -> !dialog.isShowing());
        }
        stopEditing(tumor);
        SwingUtilities.invokeAndWait(() -> home.closeSampleTab(stored("Tumor-01")));

        TableModel reopened = model(open("Proband-01"));
        assertEquals("(2/7)", similarCases(reopened, "chr7:55,174,820-55,174,820"));
    }

    /** The matched-of-all part of the similar cases of the event in that region, once it is counted. */
    private static String similarCases(TableModel model, String region) throws Exception {
        return waitFor(() -> {
            for (int r = 0; r < model.getRowCount(); r++) {
                if (region.equals(String.valueOf(model.getValueAt(r, ColumnIdentifier.CALL_REG.ordinal())))) {
                    String cases = String.valueOf(model.getValueAt(r, ColumnIdentifier.SIMILAR_CASES.ordinal()));
                    // An empty value means not yet counted, and null keeps waitFor polling; e.g. a
                    // value ending "(2/7)" yields "(2/7)".
                    return cases.isEmpty() ? null : cases.substring(cases.indexOf('('));
                }
            }
            return null;
        });
    }

    private SampleTabContent open(String name) throws Exception {
        Sample sample = stored(name);
        SwingUtilities.invokeAndWait(() -> home.showSampleDetails(sample, true));
        // Waits for a sample tab whose sample window is set, then for Edit sample to be enabled,
        // so the review has loaded.
        SampleTabContent tab = waitFor(() -> find(tabs, SampleTabContent.class, t -> t.getSampleWin() != null));
        waitFor(() -> button(tab, "Edit sample").isEnabled());
        return tab;
    }

    private SampleTabContent reopen(String name) throws Exception {
        // Closing first makes open build a new tab from storage.
        SwingUtilities.invokeAndWait(() -> home.closeSampleTab(stored(name)));
        return open(name);
    }

    private static void edit(SampleTabContent tab) throws Exception {
        click(tab, "Edit sample");
        // Waits until Stop editing is enabled, so the tab is in edit mode before the test changes
        // it.
        waitFor(() -> button(tab, "Stop editing").isEnabled());
    }

    private static void stopEditing(SampleTabContent tab) throws Exception {
        click(tab, "Stop editing");
        // Waits for Edit sample to come back, the sign that editing has ended.
        waitFor(() -> button(tab, "Edit sample").isEnabled());
    }

    private static Sample stored(String name) {
        return NexusUser.user().systemProject().existingSample(name).get();
    }

    private static JTable table(SampleTabContent tab) {
        return find(tab, SelectableTablePanel.class, t -> true).getTable();
    }

    private static TableModel model(SampleTabContent tab) {
        return table(tab).getModel();
    }

    /** The model row of the only event of that type. */
    private static int row(TableModel model, String event) {
        for (int r = 0; r < model.getRowCount(); r++) {
            if (event.equals(model.getValueAt(r, ColumnIdentifier.EVNT.ordinal()))) {
                return r;
            }
        }
        // No matching row ends the test, or satisfies an assertThrows, with this AssertionError.
        throw new AssertionError("no " + event);
    }

    private static AbstractButton button(Container in, String text) {
        return find(in, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** Clicks the button once it is enabled: a background worker may hold the review's actions back for a moment. */
    private static void click(Container in, String text) throws Exception {
        // Returning false keeps waitFor polling; the click happens on the first poll that finds
        // the button enabled.
        waitFor(() -> {
            AbstractButton button = button(in, text);
            if (button.isEnabled()) {
                button.doClick();
                return true;
            }
            return false;
        });
    }
}
