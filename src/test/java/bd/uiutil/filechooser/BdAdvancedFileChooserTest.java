/*
 * Tests the chooser's save path without showing the chooser: approveSelection is called directly
 * on the event thread, and the action commands its listeners receive go into outcomes.
 * APPROVE_SELECTION there means the save went through, no entry means it was held back, and
 * CANCEL_SELECTION means it was cancelled. The overwrite question is a modal dialog, so approve's
 * invokeAndWait blocks until DialogAnswerer's queued click runs inside that dialog's own event
 * loop.
 */
package bd.uiutil.filechooser;

import bd.testutil.DialogAnswerer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import legacy.bd.ui.ExtFileFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BdAdvancedFileChooserTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so no file exists there
     * unless the test creates it.
     */
    @TempDir
    Path dir;

    private final List<String> outcomes = new ArrayList<>();

    private BdAdvancedFileChooser saveChooser(String name) throws Exception {
        // The chooser comes out of the lambda through this slot; it is built and set up on the
        // event thread, where Swing components should be touched.
        BdAdvancedFileChooser[] chooser = new BdAdvancedFileChooser[1];
        SwingUtilities.invokeAndWait(() -> {
            chooser[0] = BdAdvancedFileChooser.buildDefaultBDSaveDialog("Export", name, false);
            chooser[0].setDialogType(JFileChooser.SAVE_DIALOG);
            // Without the accept-all filter, the png filter is the only one that can accept or
            // extend the name.
            chooser[0].setAcceptAllFileFilterUsed(false);
            chooser[0].setFileFilter(new ExtFileFilter("png", "PNG images"));
            // The name is set as if typed, without any extension, so approveSelection sees it as
            // given.
            chooser[0].setSelectedFile(dir.resolve(name).toFile());
            chooser[0].addActionListener(e -> outcomes.add(e.getActionCommand()));
        });
        return chooser[0];
    }

    private void approve(BdAdvancedFileChooser chooser) throws Exception {
        SwingUtilities.invokeAndWait(chooser::approveSelection);
    }

    @Test
    void saveAppendsTheFilterExtensionOnlyWhenNoFilterAcceptsTheName() throws Exception {
        BdAdvancedFileChooser chooser = saveChooser("report");
        // "report" matches no filter, so ".png" is appended before the approval fires.
        approve(chooser);
        assertEquals(dir.resolve("report.png").toFile(), chooser.getSelectedFile());
        assertEquals(List.of(JFileChooser.APPROVE_SELECTION), outcomes);

        // "plot.PNG" is kept unchanged, so the png filter accepts the upper-case extension and
        // nothing is appended.
        chooser = saveChooser("plot.PNG");
        approve(chooser);
        assertEquals(dir.resolve("plot.PNG").toFile(), chooser.getSelectedFile());
    }

    @Test
    void overwritingAnExistingFileAsksFirst() throws Exception {
        // Makes the name "report" (after ".png" is appended) clash with an existing file.
        File existing = Files.createFile(dir.resolve("report.png")).toFile();
        try (DialogAnswerer dialogs = new DialogAnswerer("No")) {
            BdAdvancedFileChooser chooser = saveChooser("report");
            approve(chooser);
            // Answering No records the question and fires no action event, so the save is held
            // back.
            assertEquals(List.of("The file exists, overwrite?"), dialogs.messages());
            assertTrue(outcomes.isEmpty());

            dialogs.setAnswer("Yes");
            // Approving the same chooser asks again, and Yes lets the save through.
            approve(chooser);
            assertEquals(List.of(JFileChooser.APPROVE_SELECTION), outcomes);

            dialogs.setAnswer("Cancel");
            // Cancel on the question cancels the chooser itself, while the existing file stays
            // selected.
            approve(chooser);
            assertEquals(List.of(JFileChooser.APPROVE_SELECTION, JFileChooser.CANCEL_SELECTION), outcomes);
            assertEquals(existing, chooser.getSelectedFile());
        }
    }
}
