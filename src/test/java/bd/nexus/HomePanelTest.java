/*
 * Checks the home panel end to end on a freshly logged-in frame: searches with text, test type and
 * attribute filters, the Samples menu's delete, batch import, duplicate, attribute and data
 * uploads, the sample info dialog reached by a results hyperlink, and the BAM upload from a link's
 * right-click menu. Each test changes the UI through Swing calls, waits for the status label or a
 * dialog's result cell, then asserts on what is shown and on the stored sample got from
 * NexusUser.user().systemProject(). DialogAnswerer presses the named button on dialogs that pop
 * up, supplies chosen files and records their messages in order. The helpers at the end open menus
 * by dispatching mouse presses and look through every open window for the popups these create.
 */
package bd.nexus;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.upload.LoadSamplesDialog;
import bd.testutil.DialogAnswerer;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static bd.testutil.SwingTestCalls.call;
import static bd.testutil.SwingTestCalls.find;
import static bd.testutil.SwingTestCalls.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class HomePanelTest {

    /**
     * A fresh data directory for each test, so a sample deleted, duplicated or loaded by one test
     * never shows in another.
     */
    @TempDir
    Path dataDir;

    private NexusMainFrame frame;
    private NewHomePanel home;

    @BeforeEach
    void logIn() throws Exception {
        // Each test runs as the admin user against the data this directory is given at login.
        frame = TestSession.logIn(dataDir, "admin", "admin123");
        JTabbedPane main = TestSession.mainTabs(frame);
        home = (NewHomePanel) main.getComponentAt(0);
    }

    @AfterEach
    void close() throws Exception {
        // Disposed on the event thread so windows from this test are gone before the next login.
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void licenceBannerSaysTheStandInLicenceHasExpired() throws Exception {
        // Passes only once the home panel shows a label with exactly this text.
        waitFor(() -> find(home, JLabel.class, l -> "Your license has expired.".equals(l.getText())) != null);
    }

    @Test
    void searchWithTestTypeAndAttributeFiltersListsOnlySamplesMatchingBoth() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Opens the Test Type dropdown and clicks its Constitutional choice.
            tick(find(home, JLabel.class, l -> "Test Type".equals(l.getText())), "Constitutional");
            // Keeps only samples whose Relationship attribute is Mother or Proband.
            home.attributeQueryMenu.setFromMap(Map.of("Relationship", List.of("Mother", "Proband")));
            home.updateSampleData(true, false);
        });
        // Two results show that both filters applied together.
        waitFor(() -> status() != null && status().getText().startsWith("1-2 of 2"));
        // The results pane's text, read on the event thread.
        String results = call(() -> find(home, JEditorPane.class, p -> true).getDocument().getText(0,
                find(home, JEditorPane.class, p -> true).getDocument().getLength()));
        assertTrue(results.contains("Mother 01") && results.contains("Proband 01"), results);
        assertFalse(results.contains("Father 01") || results.contains("Tumor 01"), results);

        SwingUtilities.invokeAndWait(() -> {
            // No sample has this relationship, so the status switches to "0 results".
            home.attributeQueryMenu.setFromMap(Map.of("Relationship", List.of("Sibling")));
            home.updateSampleData(true, false);
        });
        waitFor(() -> status().getText().startsWith("0 results"));
    }

    @Test
    void deleteIsRefusedForASampleUnderReviewByAnotherUser() throws Exception {
        // Stages the sample for the user "user", so it is held by someone other than the admin.
        NexusUser.user().systemProject().existingSample("Mother-01").get().stage("user", "elsewhere");
        search("Mother-01");
        try (DialogAnswerer dialogs = new DialogAnswerer("Delete")) {
            SwingUtilities.invokeAndWait(() -> samplesMenuItem("Delete...").doClick());
            // Two messages: the delete question, answered with Delete, then the refusal.
            waitFor(() -> dialogs.messages().size() == 2);
            assertEquals("Delete 1 Samples?", dialogs.messages().get(0));
        }
        // The sample still exists and is still staged by "user", so the refusal left it untouched.
        assertEquals("user", NexusUser.user().systemProject().existingSample("Mother-01").get().isStagedBySomebody().get()._1());
    }

    @Test
    void batchImportRefusesARowWithAnUnknownFactor(@TempDir Path batchDir) throws Exception {
        File batch = batchDir.resolve("batch.txt").toFile();
        // Eye Colour is not a factor of the sample type, so the only row must be refused.
        Files.writeString(batch.toPath(), "Sample Name\tSample Type\tData File\tEye Colour\n"
                + "New-01\tConstitutional Array\tnew.cychp\tBlue\n");
        try (DialogAnswerer dialogs = new DialogAnswerer("OK")) {
            dialogs.setFile(batch);
            SwingUtilities.invokeAndWait(() -> samplesMenuItem("Batch Import").doClick());
            JDialog dialog = waitFor(() -> find(null, JDialog.class, d -> d.isShowing() && d.getTitle().startsWith("Batch Import")));
            SwingUtilities.invokeAndWait(() -> find(dialog, AbstractButton.class, b -> "Import".equals(b.getText())).doClick());
            waitFor(() -> dialogs.messages().size() == 1);
            // The message names each refused sample with its reason.
            assertEquals("No sample can be imported:\nNew-01: Unknown factor: Eye Colour", dialogs.messages().get(0));
            JTable table = find(dialog, JTable.class, t -> true);
            // Column 5 is the row's result cell, which shows the same reason.
            assertEquals("Unknown factor: Eye Colour", call(() -> table.getValueAt(0, 5)));
            SwingUtilities.invokeAndWait(dialog::dispose);
        }
        // A refused row creates no sample.
        assertTrue(NexusUser.user().systemProject().existingSample("New-01").isEmpty());
    }

    @Test
    void duplicatedSampleIsListedRightAfterClose() throws Exception {
        search("Mother-01");
        // The Duplicate dialog does not block this call, so invokeAndWait returns and the test can
        // look for it.
        SwingUtilities.invokeAndWait(() -> samplesMenuItem("Duplicate...").doClick());
        JDialog dialog = waitFor(() -> find(null, JDialog.class, d -> d.isShowing() && "Duplicate Samples".equals(d.getTitle())));
        SwingUtilities.invokeAndWait(() -> find(dialog, AbstractButton.class, b -> "Duplicate".equals(b.getText())).doClick());
        JTable table = find(dialog, JTable.class, t -> true);
        // Column 2 of the dialog's first row reports the duplication.
        waitFor(() -> "Duplicated".equals(table.getValueAt(0, 2)));
        SwingUtilities.invokeAndWait(() -> find(dialog, AbstractButton.class, b -> "Close".equals(b.getText())).doClick());
        // Closing the dialog must refresh the results at once: the original and its copy make two.
        waitFor(() -> status().getText().startsWith("1-2 of 2"));
        String results = call(this::resultsText);
        assertTrue(results.contains("Mother-01_copy"), results);
    }

    @Test
    void uploadedAttributesAreShownRightAfterClose() throws Exception {
        search("Mother-01");
        // invokeLater, so the test thread goes on while the dialog is showing.
        SwingUtilities.invokeLater(() -> samplesMenuItem("Attributes").doClick());
        JDialog dialog = waitFor(() -> find(null, JDialog.class, d -> d.isShowing() && "Upload Attributes".equals(d.getTitle())));
        JTable table = find(dialog, JTable.class, t -> true);
        SwingUtilities.invokeAndWait(() -> {
            // Adds a row, names the sample in column 0 and sets its Indication cell, then sends
            // the update.
            find(dialog, AbstractButton.class, b -> "Add Sample".equals(b.getText())).doClick();
            table.setValueAt("Mother-01", 0, 0);
            table.setValueAt("Autism Spectrum Disorder", 0, table.getColumnModel().getColumnIndex("Indication"));
            find(dialog, AbstractButton.class, b -> "Update".equals(b.getText())).doClick();
        });
        // The last column holds the row's result.
        waitFor(() -> "Updated".equals(table.getValueAt(0, table.getColumnCount() - 1)));
        SwingUtilities.invokeAndWait(() -> find(dialog, AbstractButton.class, b -> "Close".equals(b.getText())).doClick());
        // Waits for the results pane to show the new attribute once the dialog is closed.
        waitFor(() -> resultsText().contains("Autism Spectrum Disorder"));
    }

    @Test
    void genderChangeInSampleInfoAsksToProcessAgainAndTheLicenceRefuses() throws Exception {
        search("Mother-01");
        try (DialogAnswerer dialogs = new DialogAnswerer("Yes")) {
            // A link event with no URL, only the description "info:Mother-01", which opens the
            // sample's info dialog.
            SwingUtilities.invokeAndWait(() -> home.resultsPanel.fireHyperlinkUpdate(new HyperlinkEvent(home.resultsPanel,
                    HyperlinkEvent.EventType.ACTIVATED, null, "info:Mother-01")));
            JDialog info = waitFor(() -> find(null, JDialog.class, d -> d.isShowing() && d.getTitle().startsWith("Sample Info")));
            // invokeLater, because Save raises modal questions that would block the event thread
            // call.
            SwingUtilities.invokeLater(() -> {
                find(info, JComboBox.class, c -> "Female".equals(c.getSelectedItem())).setSelectedItem("Male");
                find(info, AbstractButton.class, b -> "Save".equals(b.getText())).doClick();
            });
            // Two messages: the prompt to process again, answered Yes, and then the licence
            // refusal.
            waitFor(() -> dialogs.messages().size() == 2);
            assertEquals("The sample's gender is used when it is processed. Process the sample again now?", dialogs.messages().get(0));
            assertEquals("The server's license has expired: Mother-01 was not submitted for process.", dialogs.messages().get(1));
        }
        Sample mother = NexusUser.user().systemProject().existingSample("Mother-01").get();
        // The gender change is saved even though the sample is not processed.
        assertFalse(mother.dnaData().isProcessed());
        assertEquals("Male", mother.factorValue(Sample.GENDER()));
    }

    private String resultsText() throws Exception {
        return home.resultsPanel.getDocument().getText(0, home.resultsPanel.getDocument().getLength());
    }

    @Test
    void uploadDataLoadsTwoFilesAsTwoSamplesAndRefusesAGenderNotOfTheSampleType(@TempDir Path filesDir) throws Exception {
        // Each file becomes a sample named after the file without its extension, as the later
        // checks on Case-01 and Case-02 show.
        File first = Files.writeString(filesDir.resolve("Case-01.cychp"), "probes of case 1\n").toFile();
        File second = Files.writeString(filesDir.resolve("Case-02.cychp"), "probes of case 2\n").toFile();
        SwingUtilities.invokeAndWait(() -> samplesMenuItem("Data").doClick());
        LoadSamplesDialog dialog = waitFor(() -> find(null, LoadSamplesDialog.class, Component::isShowing));
        // invokeLater, because the button opens a modal file chooser.
        SwingUtilities.invokeLater(() -> find(dialog, AbstractButton.class, b -> "Add Files...".equals(b.getText())).doClick());
        JFileChooser chooser = waitFor(() -> find(null, JFileChooser.class, Component::isShowing));
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFiles(new File[] {first, second});
            chooser.approveSelection();
        });
        JTable table = find(dialog, JTable.class, t -> true);
        // One row per chosen file.
        waitFor(() -> table.getRowCount() == 2);
        // Column indexes are read on the event thread; the last column holds each row's load
        // result.
        int gender = call(() -> table.getColumnModel().getColumnIndex(Sample.GENDER()));
        int result = call(() -> table.getColumnCount() - 1);
        AbstractButton load = find(dialog, AbstractButton.class, b -> "Load".equals(b.getText()));
        SwingUtilities.invokeAndWait(() -> {
            table.setValueAt("Female", 0, gender);
            // Robot is not a gender the sample type allows, so row 1 fails while row 0 loads.
            table.setValueAt("Robot", 1, gender);
            load.doClick();
        });
        waitFor(() -> "Loaded".equals(table.getValueAt(0, result)));
        assertEquals("Error: Wrong value Robot for Gender", call(() -> table.getValueAt(1, result)));
        // A failed row stores no sample.
        assertTrue(NexusUser.user().systemProject().existingSample("Case-02").isEmpty());

        SwingUtilities.invokeAndWait(() -> {
            // After the value is corrected, a second Load stores the second sample.
            table.setValueAt("Male", 1, gender);
            load.doClick();
        });
        waitFor(() -> "Loaded".equals(table.getValueAt(1, result)));
        SwingUtilities.invokeAndWait(dialog::dispose);
        assertEquals("Female", NexusUser.user().systemProject().existingSample("Case-01").get().factorValue(Sample.GENDER()));
        assertEquals("Male", NexusUser.user().systemProject().existingSample("Case-02").get().factorValue(Sample.GENDER()));
    }

    @Test
    void bamUploadStoresTheChosenBamWithAnNgsSample() throws Exception {
        search("NGS-01");
        try (DialogAnswerer dialogs = new DialogAnswerer("OK")) {
            // The seed sample Proband-01's BAM file is the file to upload.
            dialogs.setFile(dataDir.resolve("samples/Clinical/Proband-01/data/Proband-01.bam").toFile());
            SwingUtilities.invokeAndWait(() -> rightClickLink("NGS-01"));
            AbstractButton upload = waitFor(() -> find(null, AbstractButton.class, b -> "Upload BAM...".equals(b.getText()) && b.isShowing()));
            SwingUtilities.invokeLater(upload::doClick);
            waitFor(() -> dialogs.messages().size() == 1);
            assertEquals("The BAM file of NGS 01 was stored.", dialogs.messages().get(0));
        }
        Sample stored = NexusUser.user().systemProject().existingSample("NGS-01").get();
        // The BAM is copied under NGS-01's own data folder, keeps its file name, and is stored as
        // a path relative to the data directory.
        assertEquals("samples/Clinical/NGS-01/data/Proband-01.bam", stored.dnaData().bamData().fileDbURI().get());
        // An index file is written beside the stored BAM.
        assertTrue(Files.exists(dataDir.resolve("samples/Clinical/NGS-01/data/Proband-01.bam.bai")));
    }

    private void search(String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The search field is the showing text component that is not the results pane, which
            // is itself a text component.
            JTextComponent field = find(home, JTextComponent.class, f -> f.isShowing() && !(f instanceof JEditorPane));
            field.setText(text);
            home.updateSampleData(true, false);
        });
        // The search term must match exactly one sample.
        waitFor(() -> status() != null && status().getText().startsWith("1-1 of 1"));
    }

    private JLabel status() {
        // Matches "1-2 of 2 ..." or "0 results ..."; a space and further text must follow either
        // form.
        return find(home, JLabel.class, l -> l.getText() != null && l.getText().matches("(\\d+-\\d+ of \\d+|0 results) .*"));
    }

    /** Opens the Samples menu as a click would and gives the item of that text, in it or its Upload submenu. */
    private AbstractButton samplesMenuItem(String text) {
        JLabel samples = find(home, JLabel.class, l -> "Samples".equals(l.getText()));
        press(samples);
        AbstractButton item = null;
        // Every window is checked and the last match is kept, so a match in a later window wins
        // over an earlier one.
        for (Window w : Window.getWindows()) {
            AbstractButton found = findInPopups(w, text);
            item = found != null ? found : item;
        }
        if (item == null) {
            fail("no menu item " + text);
        }
        return item;
    }

    /** Right-clicks the sample's link in the results as a person would, which opens its menu. */
    private void rightClickLink(String sample) {
        JEditorPane results = find(home, JEditorPane.class, p -> true);
        HTMLDocument doc = (HTMLDocument) results.getDocument();
        // Walks the anchors of the results HTML to find the link for this sample.
        for (HTMLDocument.Iterator link = doc.getIterator(HTML.Tag.A); link.isValid(); link.next()) {
            if (("sample:" + sample).equals(link.getAttributes().getAttribute(HTML.Attribute.HREF))) {
                try {
                    // One character past the link's start lands inside its text; the press goes to
                    // the middle of that character's height.
                    Rectangle at = results.modelToView2D(link.getStartOffset() + 1).getBounds();
                    // A right-button press marked as a popup trigger, which opens the link's menu.
                    results.dispatchEvent(new MouseEvent(results, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                            at.x, at.y + at.height / 2, 1, true, MouseEvent.BUTTON3));
                } catch (BadLocationException e) {
                    fail(e);
                }
            }
        }
    }

    private static AbstractButton findInPopups(Window w, String text) {
        AbstractButton found = find(w, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing());
        JMenu upload = find(w, JMenu.class, m -> "Upload".equals(m.getText()) && m.isShowing());
        // Items of the Upload submenu are searched through the menu itself, since they are not
        // found as showing buttons while the submenu is closed.
        for (int i = 0; found == null && upload != null && i < upload.getItemCount(); i++) {
            found = text.equals(upload.getItem(i).getText()) ? upload.getItem(i) : null;
        }
        return found;
    }

    private static void tick(JLabel box, String choice) {
        press(box);
        for (Window w : Window.getWindows()) {
            // Clicks the first showing choice with that text and stops there.
            AbstractButton b = find(w, AbstractButton.class, c -> choice.equals(c.getText()) && c.isShowing());
            if (b != null) {
                b.doClick();
                return;
            }
        }
        fail("no choice " + choice);
    }

    private static void press(Component c) {
        // A left-button press at (1,1) with one click, not marked as a popup trigger.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, false));
    }
}
