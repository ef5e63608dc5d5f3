/*
 * Opens sample reviews from the Samples tab as an admin and checks the Circos plot's chromosome
 * selection, its legend and gene annotations, the Genomic Scars tab and the JavaFX variant
 * details. The JavaFX runtime is started once for the class. Each test gets a fresh data directory
 * and login, and every window is disposed afterwards. Helpers read private plot state through
 * reflection and read JavaFX labels on the FX thread. They poll with waitFor until background
 * loading has shown its result.
 */
package bd.nexus;

import bd.domainentities.core.NexusUser;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.cn.drilldown.SelectableTablePanel;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.circos.CircosMainPanel;
import bd.nexus.view.cn.drilldown.circos.CircosTopPanel;
import bd.nexus.view.cn.drilldown.hrd.HrdKaryotypePanel;
import bd.nexus.view.cn.drilldown.hrd.HrdKaryotypeTopPanel;
import bd.nexus.view.cn.drilldown.legend.LegendPanel;
import bd.nexus.view.cn.drilldown.variantdetails.VariantDetailsPanel;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.cn.preftree.circos.CircosChromVisPref;
import bd.testutil.DialogAnswerer;

import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import scala.collection.JavaConversions;

import static bd.testutil.SwingTestCalls.call;
import static bd.testutil.SwingTestCalls.find;
import static bd.testutil.SwingTestCalls.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Circos plot, its gene annotations and the Genomic Scars tab of a sample review opened from
 * the Samples tab on the seed samples.
 */
class CircosReviewTest {

    /** Not a @TempDir: the review's background loaders may still be writing when a test ends. */
    private Path dataDir;

    /**
     * Both are set in logIn; home is tab 0 of the main tabs and is used to open reviews.
     */
    private NexusMainFrame frame;
    private NewHomePanel home;

    @BeforeAll
    static void startJavaFx() {
        // Platform.startup may run only once per JVM, hence BeforeAll; turning off implicit exit
        // keeps the FX runtime alive after the tests dispose their windows.
        Platform.startup(() -> Platform.setImplicitExit(false));
    }

    @BeforeEach
    void logIn() throws Exception {
        dataDir = Files.createTempDirectory("circos-review");
        frame = TestSession.logIn(dataDir, "admin", "admin123");
        JTabbedPane main = TestSession.mainTabs(frame);
        home = (NewHomePanel) main.getComponentAt(0);
    }

    @AfterEach
    void close() throws Exception {
        // Disposes every window, reviews and dialogs included, so none carries over to the next
        // test.
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    @Test
    void chromosomePreferenceKeepsAllButYForAFemaleTheSvChromosomesOrTheCustomRange() throws Exception {
        SampleDrillDownWindow review = openReview("Tumor-01", null);
        CircosMainPanel plot = find(review, CircosMainPanel.class, p -> true);
        SwingUtilities.invokeAndWait(find(review, AbstractButton.class, b -> action(b).equals("Circos Plot Display Preferences"))::doClick);
        JComboBox<?> mode = waitFor(() -> find(null, JComboBox.class, c -> c.isShowing() && c.getItemAt(0) instanceof CircosChromVisPref.VisMode));
        // Tumor-01 is treated as female: 22 autosomes plus chrX give 23 visible chromosomes, and
        // chrY is left out.
        assertEquals(23, call(() -> visibleChromosomes(plot).length));
        assertFalse(Arrays.asList(call(() -> visibleChromosomes(plot))).contains("chrY"));

        SwingUtilities.invokeAndWait(() -> mode.setSelectedItem(CircosChromVisPref.VisMode.CHROMS_WITH_SV));
        // In SV mode only the chromosomes touched by structural variants remain.
        assertArrayEquals(new String[] {"chr9", "chr10", "chr17", "chr22"}, call(() -> visibleChromosomes(plot)));

        SwingUtilities.invokeAndWait(() -> {
            mode.setSelectedItem(CircosChromVisPref.VisMode.CUSTOM_RANGE);
            JTextField range = find(mode.getParent(), JTextField.class, f -> true);
            // The range is typed in reverse and in lower case, yet the result is chr1 to chr3 plus
            // chrX in genome order; postActionEvent commits the text as Enter would.
            range.setText("x, 3-1");
            range.postActionEvent();
        });
        assertArrayEquals(new String[] {"chr1", "chr2", "chr3", "chrX"}, call(() -> visibleChromosomes(plot)));

        SwingUtilities.invokeAndWait(() -> {
            mode.setSelectedItem(CircosChromVisPref.VisMode.CHROMS_WITH_SV);
            // With SV Events unchecked the SV mode has no chromosomes left, so the plot empties
            // and shows its message.
            find(review, JCheckBox.class, b -> "SV Events".equals(b.getText())).doClick();
        });
        waitFor(() -> visibleChromosomes(plot).length == 0);
        assertEquals("[No chromosomes available for display in the Circos plot. Review SV event filters.]",
                call(() -> String.valueOf(invoke(field(plot, "messageManager"), "getAllMessages"))));
    }

    @Test
    void legendButtonShowsTheLegendOfTheEventTypesAndHidesItAgain() throws Exception {
        CircosTopPanel circos = find(openReview("Tumor-01", null), CircosTopPanel.class, p -> true);
        AbstractButton button = find(circos, AbstractButton.class, b -> "Legend".equals(b.getText()));
        LegendPanel legend = find(circos, LegendPanel.class, p -> true);
        assertFalse(call(legend::isShowing));

        SwingUtilities.invokeAndWait(button::doClick);
        assertTrue(call(legend::isShowing));
        List<String> entries = new ArrayList<>();
        // The predicate adds each label's text and returns false, so find visits every label
        // instead of stopping at the first.
        SwingUtilities.invokeAndWait(() -> find(legend, JLabel.class, l -> l.getText() != null && !entries.add(l.getText())));
        assertTrue(entries.containsAll(List.of("Copy Number events", "Loss", "Gain", "Allelic events", "AOH",
                "Structural Variants", "Inversion", "Sequence Variants", "SNV")), entries.toString());

        SwingUtilities.invokeAndWait(button::doClick);
        assertFalse(call(legend::isShowing));
    }

    @Test
    void geneAnnotationAddedWhileEditingIsSavedWithTheSampleAndReloaded() throws Exception {
        SampleDrillDownWindow review = openReview("Tumor-01", null);
        JTextField gene = find(review, JTextField.class, f -> "Gene annotation (in edit mode)".equals(f.getToolTipText()));
        // The gene field stays disabled until edit mode is entered.
        assertFalse(call(gene::isEnabled));

        click(review, "Edit sample");
        waitFor(() -> gene.isEnabled());
        AbstractButton annotate = find(review, AbstractButton.class, b -> "Annotate".equals(b.getText()));
        SwingUtilities.invokeAndWait(() -> gene.setText("TP53"));
        SwingUtilities.invokeAndWait(annotate::doClick);
        // The same gene is refused a second time; the exception leaves doClick on the event
        // thread, so it is caught inside the runnable and handed back through the reference.
        SwingUtilities.invokeAndWait(() -> gene.setText("TP53"));
        AtomicReference<Throwable> refused = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                annotate.doClick();
            } catch (CompletionException e) {
                refused.set(e);
            }
        });
        assertEquals("TP53 gene has already been annotated.", refused.get().getMessage());
        click(review, "Stop editing");
        // Waiting until the sample is no longer staged means the reload below reads the annotation
        // as stored.
        waitFor(() -> !NexusUser.user().systemProject().existingSample("Tumor-01").get().isStaged());

        // Reload opens a new review window, which openReview tells apart from the old one.
        SampleDrillDownWindow reloaded = openReview("Tumor-01", review);
        CircosMainPanel reloadedPlot = find(reloaded, CircosMainPanel.class, p -> true);
        // The reloaded annotation carries the gene's region on chr17 followed by its name.
        assertEquals(List.of("chr17:7661779-7687538 TP53"), call(() -> annotations(reloadedPlot)));
    }

    @Test
    void genomicScarsTabShowsTheHrdDataAndItsBoxHidesCnAndAohCalls() throws Exception {
        SampleDrillDownWindow review = openReview("Tumor-01", null);
        HrdKaryotypeTopPanel scars = find(review, HrdKaryotypeTopPanel.class, p -> true);
        HrdKaryotypePanel karyotype = scars.getHrdKaryotypePanel();
        assertFalse(karyotype.isHideCnSnpCalls());

        SwingUtilities.invokeAndWait(find(scars, JCheckBox.class, b -> "Remove CNV & AOH Events".equals(b.getText()))::doClick);
        // The box takes effect on the panel at once, and the review's preference tree is checked
        // last to show it recorded the choice too.
        assertTrue(karyotype.isHideCnSnpCalls());
        Path export = dataDir.resolve("scars.png");
        try (DialogAnswerer dialogs = new DialogAnswerer("OK")) {
            dialogs.setFile(export.toFile());
            SwingUtilities.invokeAndWait(find(scars, AbstractButton.class, b -> action(b).startsWith("Export"))::doClick);
            // Export writes to the file given as the file chooser's answer; the image may still be
            // incomplete, so reading is retried until it succeeds with a height over 100 pixels.
            waitFor(() -> Files.exists(export));
        }
        waitFor(() -> {
            try {
                return ImageIO.read(export.toFile()).getHeight() > 100;
            } catch (Exception e) {
                return false;
            }
        });

        assertTrue(call(() -> ((PrefTree) field(review, "prefs")).getTableWindowState().isHrdHideCnSnpCalls()));
    }

    @Test
    void aSampleWithoutHrdDataHasNoGenomicScarsTab() throws Exception {
        // Father-01 has no HRD data, so neither the panel nor the tab exists.
        SampleDrillDownWindow review = openReview("Father-01", null);
        assertNull(find(review, HrdKaryotypeTopPanel.class, p -> true));
        JTabbedPane top = find(review, JTabbedPane.class, t -> t.indexOfTab("Circos Plot") >= 0);
        assertEquals(-1, call(() -> top.indexOfTab("Genomic Scars")));
    }

    @Test
    void variantDetailsOfAStructuralVariantNameTheCytobandsOfItsRegions() throws Exception {
        SampleDrillDownWindow review = openReview("Tumor-01", null);
        JTable table = find(review, SelectableTablePanel.class, p -> true).getTable();
        SwingUtilities.invokeAndWait(() -> {
            for (int row = 0; row < table.getRowCount(); row++) {
                // View rows are mapped to model rows because the table may be sorted, and the
                // event column is read from the model.
                if ("Inversion".equals(table.getModel().getValueAt(table.convertRowIndexToModel(row), ColumnIdentifier.EVNT.ordinal()))) {
                    table.setRowSelectionInterval(row, row);
                }
            }
        });
        VariantDetailsPanel details = find(review, VariantDetailsPanel.class, p -> true);
        // Polls up to 100 times at 100 ms, about 10 seconds, for the JavaFX details to show the
        // cytobands of the inversion's regions.
        for (int i = 0; i < 100 && !fxLabels(details).contains("10q23.31 - q23.33"); i++) {
            Thread.sleep(100);
        }
        assertTrue(fxLabels(details).contains("10q23.31 - q23.33"), fxLabels(details).toString());
    }

    /**
     * Looks up the labels on the JavaFX thread, where the scene graph may be read, and blocks the
     * test thread on the future until that lookup completes.
     */
    private static List<String> fxLabels(VariantDetailsPanel details) throws Exception {
        java.util.concurrent.CompletableFuture<List<String>> texts = new java.util.concurrent.CompletableFuture<>();
        Platform.runLater(() -> {
            List<String> found = new ArrayList<>();
            details.getScene().getRoot().lookupAll(".label").forEach(n -> found.add(((javafx.scene.control.Label) n).getText()));
            texts.complete(found);
        });
        return texts.get();
    }

    /** Opens the sample's review as its link on the Samples tab does, or reloads the given one. */
    private SampleDrillDownWindow openReview(String sampleName, SampleDrillDownWindow reloadFrom) throws Exception {
        // A null reloadFrom opens the review through the Samples tab; otherwise the given window's
        // Reload button is clicked.
        if (reloadFrom == null) {
            SwingUtilities.invokeAndWait(() -> home.showSampleDetails(
                    NexusUser.user().systemProject().existingSample(sampleName).get(), true));
        } else {
            click(reloadFrom, "Reload");
        }
        return waitFor(() -> {
            // The old window is left out so a reload returns the new one, and a review counts as
            // open only once its Circos plot exists.
            SampleDrillDownWindow review = find(frame, SampleDrillDownWindow.class, w -> w != reloadFrom && w.isShowing());
            return review != null && find(review, CircosMainPanel.class, p -> true) != null ? review : null;
        });
    }

    private static String[] visibleChromosomes(CircosMainPanel plot) {
        // Reads the plot's private visibility state by reflection and returns the visible
        // chromosome names in the order the plot holds them.
        ChromosomeInfo[] visible = (ChromosomeInfo[]) invoke(invoke(field(plot, "chromVisManager"), "getChromVisState"),
                "getVisibleChromosomes");
        return Arrays.stream(visible).map(c -> c.name).toArray(String[]::new);
    }

    private static List<String> annotations(CircosMainPanel plot) {
        List<String> result = new ArrayList<>();
        // Converts the Scala sequence of annotations to a Java list and renders each as its
        // region, a space and its text.
        JavaConversions.seqAsJavaList(plot.extractAnnotationsDbData().annotations())
                .forEach(a -> result.add(a.chromRegion() + " " + a.text()));
        return result;
    }

    private static String action(AbstractButton button) {
        // A button without an action gives an empty name, so predicates can compare without a null
        // check.
        return button.getAction() == null ? "" : String.valueOf(button.getAction().getValue(Action.NAME));
    }

    private static void click(Container in, String text) throws Exception {
        // Waits for a button with exactly that text that is also enabled, then clicks it on the
        // event thread.
        AbstractButton button = waitFor(() -> find(in, AbstractButton.class, b -> text.equals(b.getText()) && b.isEnabled()));
        SwingUtilities.invokeAndWait(button::doClick);
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the object's own class, so a field inherited from a
            // superclass is not found and fails the test.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object invoke(Object owner, String name) {
        try {
            // The same lookup rule applies to a no-argument method, and any reflection failure
            // becomes an AssertionError that carries its cause.
            Method m = owner.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
