/*
 * Checks how the gene editor pane handles typed symbols. A known symbol is accepted; a duplicate
 * or unknown one is refused with a dialog. An alias becomes its canonical symbol after a
 * confirming dialog, and is refused if that dialog is cancelled. Because processEntry can open
 * JavaFX dialogs that wait for an answer, a background thread keeps queuing FX tasks that press
 * the current answer button on any open dialog and record its text. All entries run in one FX
 * task, and the results come back through a future waited on for up to 30 seconds.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.GeneInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import legacy.bd.cgh.model.OrganismInfo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class AbstractGeneEditorPaneTest {

    /**
     * Filled on the FX thread in the order dialogs appear. It is read only after the future
     * completes.
     */
    private final List<String> dialogs = new ArrayList<>();
    /**
     * The button pressed on each dialog; it is switched to CANCEL for the single "pten" entry
     * only.
     */
    private volatile ButtonType answer = ButtonType.OK;

    @BeforeAll
    static void startJavaFx() {
        try {
            // startup throws IllegalStateException if the toolkit is already running, so tests in
            // one JVM share a single toolkit. Turning off implicit exit keeps it alive after the
            // last dialog closes.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // started by an earlier test
        }
        Platform.setImplicitExit(false);
    }

    /** Presses the answer button of each JavaFX dialog that opens, keeping its text. */
    private void answerDialogs() {
        // Loops every 50 ms until interrupted, and is a daemon so it never keeps the JVM alive.
        // The window list is copied because firing a button closes its dialog while the loop is
        // iterating.
        Thread thread = new Thread(() -> {
            while (true) {
                Platform.runLater(() -> {
                    for (Window window : new ArrayList<>(Window.getWindows())) {
                        if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) {
                            DialogPane pane = (DialogPane) window.getScene().getRoot();
                            dialogs.add(pane.getContentText());
                            ((Button) pane.lookupButton(answer)).fire();
                        }
                    }
                });
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Test
    void symbolsAreCheckedForExistenceDuplicatesAndAliases() throws Exception {
        OrganismInfo organism;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("stubdata/builds/GRCh38.tsv")) {
            organism = OrganismInfo.read("Human", "NCBI Build 38", false, in);
        }
        answerDialogs();
        CompletableFuture<List<String>> entered = new CompletableFuture<>();
        Platform.runLater(() -> {
            ConstitGeneEditorPane pane = new ConstitGeneEditorPane(true, organism);
            // The existing TP53 row makes a later "tp53" at index -1 a duplicate. At index 0,
            // which is that same row, it is not a duplicate and is handled as an alias.
            pane.getElements().add(pane.makeRowItem("TP53", ""));
            List<String> results = new ArrayList<>();
            results.add(pane.processEntry(null, new ActionEvent(), "BRCA1", -1));
            results.add(pane.processEntry(null, new ActionEvent(), "tp53", -1));
            results.add(pane.processEntry(null, new ActionEvent(), "NOTAGENE", -1));
            results.add(pane.processEntry(null, new ActionEvent(), "egfr", -1));
            // Cancelling the alias dialog makes "pten" return null, though its text is still
            // recorded.
            answer = ButtonType.CANCEL;
            results.add(pane.processEntry(null, new ActionEvent(), "pten", -1));
            answer = ButtonType.OK;
            results.add(pane.processEntry(null, new ActionEvent(), "tp53", 0));
            entered.complete(results);
        });
        List<String> results = entered.get(30, TimeUnit.SECONDS);

        assertEquals("BRCA1", results.get(0));
        assertNull(results.get(1));
        assertNull(results.get(2));
        assertEquals("EGFR", results.get(3));
        assertNull(results.get(4));
        assertEquals("TP53", results.get(5));
        // BRCA1 opens no dialog. Each refusal or alias conversion adds one message in entry order,
        // with duplicates named in canonical form.
        assertEquals(List.of(
                "Gene symbol TP53 has already been entered.",
                "Gene symbol NOTAGENE does not exist.",
                "Gene symbol egfr is alias and will be converted to canonical form: EGFR",
                "Gene symbol pten is alias and will be converted to canonical form: PTEN",
                "Gene symbol tp53 is alias and will be converted to canonical form: TP53"), dialogs);
    }
}
