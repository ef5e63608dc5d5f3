/*
 * Drives the Multi-Sample View of a logged-in session through its Swing controls and checks three
 * outcomes: more than 1000 selected samples are refused, an aggregate of two seed samples shows
 * its gain frequency in the plot tooltip, and the moving-average plot gets the expected vertical
 * range. Each test logs in afresh over a temporary data directory. It finds components by text or
 * type through SwingTestCalls and polls with waitFor until the GUI reaches the awaited state.
 * Actions that open a modal window are posted with invokeLater so the test thread is not blocked,
 * and the rest run with invokeAndWait. JavaFX is started once for the class and kept alive across
 * windows.
 */
package bd.nexus;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.SampleAggregateQuery;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.view.profileview.ProfileEventType;
import bd.nexus.view.profileview.label.AggregateProfileTrackLabelWithMutators;
import bd.testutil.DialogAnswerer;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import javafx.application.Platform;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.continuous.ViewerPanel;

import scala.collection.JavaConversions;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static bd.testutil.SwingTestCalls.call;
import static bd.testutil.SwingTestCalls.find;
import static bd.testutil.SwingTestCalls.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MultiSampleViewTest {

    /**
     * Holds the seeded sample tree that TestSession.logIn works on; a test may add files under
     * samples/Clinical before it searches.
     */
    @TempDir
    Path dataDir;

    private NexusMainFrame frame;
    private JTabbedPane tabs;
    private NewHomePanel home;

    @BeforeAll
    static void startJavaFx() {
        // Runs once per class; with implicit exit off, the JavaFX runtime stays up when a test's
        // windows close, so later tests can use it again.
        Platform.startup(() -> Platform.setImplicitExit(false));
    }

    @BeforeEach
    void logIn() throws Exception {
        frame = TestSession.logIn(dataDir, "admin", "admin123");
        tabs = TestSession.mainTabs(frame);
        // The Samples home panel is the first tab, and both search and openSelector work inside
        // it.
        home = (NewHomePanel) tabs.getComponentAt(0);
    }

    @AfterEach
    void close() throws Exception {
        // Runs on the event thread, since Swing components are touched only there.
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void moreThan1000SelectedSamplesAreRefused() throws Exception {
        Path clinical = dataDir.resolve("samples/Clinical");
        String father = Files.readString(clinical.resolve("Father-01/sample.json"));
        // Makes 1001 copies of Father-01, each renamed through its sample.json and given its DNA
        // record and copy-number calls; with the seed samples they make the 1008 that the search
        // reports.
        for (int i = 1; i <= 1001; i++) {
            Path sample = Files.createDirectories(clinical.resolve("S" + i + "/data"));
            Files.writeString(sample.resolveSibling("sample.json"), father.replace("Father-01", "S" + i));
            Files.copy(clinical.resolve("Father-01/dna.json"), sample.resolveSibling("dna.json"));
            Files.copy(clinical.resolve("Father-01/data/cn-calls.tsv"), sample.resolve("cn-calls.tsv"));
        }
        search("", "1-20 of 1008");
        try (DialogAnswerer dialogs = new DialogAnswerer("OK")) {
            AggViewSampleSelector selector = openSelector();
            JTable table = find(selector, JTable.class, t -> true);
            // A right click on the table (button 3, popup trigger set) opens the context menu
            // whose Select All is clicked next.
            SwingUtilities.invokeAndWait(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED,
                    0, 0, 5, 5, 1, true, MouseEvent.BUTTON3)));
            click(waitFor(() -> find(null, AbstractButton.class, b -> "Select All".equals(b.getText()) && b.isShowing())));
            // The DialogAnswerer presses OK on the refusal message, which is then the only message
            // recorded.
            click(find(selector, AbstractButton.class, b -> "OK".equals(b.getText())));
            waitFor(() -> dialogs.messages().size() == 1);
            assertEquals("Multi-Sample View is limited to 1000 samples.", dialogs.messages().get(0));
        }
        // After the refusal the main window still has two tabs.
        assertEquals(2, tabs.getTabCount());
    }

    @Test
    void aggregateOfTwoSeedSamplesGivesTheFrequencyOfTheirCnCalls() throws Exception {
        // Saved as Create Aggregate saves a query, on the constitutional type that its dialog leaves out.
        SampleAggregateQuery query = new SampleAggregateQuery(NexusUser.user().userDataStore(), "Parents");
        // Relationship Father or Mother matches the two seed parents, which is why the track label
        // awaited below reads 2 samples.
        query.setAttributeQuery(Map.of("Relationship", List.of("Father", "Mother")));
        query.setOncoTreeCancerTypes(JavaConversions.asScalaBuffer(new ArrayList<String>()));
        query.setWhoCancerTypes(JavaConversions.asScalaBuffer(new ArrayList<String>()));
        // The Scala setters take Scala collections, so the Java lists and map are wrapped; the
        // sample type map limits the query to Constitutional Array on GRCh38.
        query.setSampleTypeMap(JavaConversions.mapAsScalaMap(new TreeMap<>(Map.of("Constitutional Array", "GRCh38"))));
        query.persist();

        search("Tumor-01", "1-1 of 1");
        // Activates the oncProfile link of the single result, as a click on it would, which opens
        // the profile of Tumor-01.
        SwingUtilities.invokeAndWait(() -> home.resultsPanel.fireHyperlinkUpdate(new HyperlinkEvent(home.resultsPanel,
                HyperlinkEvent.EventType.ACTIVATED, null, "oncProfile:Tumor-01")));
        click(waitFor(() -> find(tabs, AbstractButton.class, b -> "Add Aggregate".equals(b.getText()) && b.isShowing())));
        click(waitFor(() -> find(null, AbstractButton.class, b -> "Parents".equals(b.getText()) && b.isShowing())));
        // Waits for the CNV track label of the Parents aggregate that shows its sample count of 2.
        AggregateProfileTrackLabelWithMutators label = waitFor(() -> find(tabs, AggregateProfileTrackLabelWithMutators.class,
                l -> l.getSelectedType() == ProfileEventType.CNV && "Parents".equals(l.getTrackIdentifier().getProfileIdentifier().getName())
                        && find(l, JLabel.class, c -> "2 samples".equals(c.getText())) != null));
        // The track's plot is the component that directly follows its label in the same parent.
        Component plot = label.getParent().getComponent(List.of(label.getParent().getComponents()).indexOf(label) + 1);

        // Mother's gain on chr15 is in one of the two samples; the Tumor-01 gain on chr7 in none.
        String mothersGain = frequencies(plot, "chr15", 25_650_000);
        assertTrue(mothersGain.contains("<br>Gain: 50%<br>"), mothersGain);
        String tumoursGain = frequencies(plot, "chr7", 110_000_000);
        assertTrue(tumoursGain.contains("<br>Gain: 0%<br>"), tumoursGain);
    }

    @Test
    void movingAverageCardScalesToTheSampleMovingAverage() throws Exception {
        search("Tumor-01", "1-1 of 1");
        click(find(openSelector(), AbstractButton.class, b -> "OK".equals(b.getText())));
        click(waitFor(() -> find(tabs, AbstractButton.class, b -> "CN Probe Moving Average".equals(b.getText()) && b.isShowing())));

        // The moving averages over 10 Mb of Tumor-01's probes, the n-th lowest and highest distinct
        // ones (n = 10 ln probes, so lone spikes do not stretch the axis) padded by 10% each side.
        List<Float> averages = movingAverages(dataDir.resolve("samples/Clinical/Tumor-01/data/probes.tsv"), 10_000_000);
        // Example: 1000 averages give n = round(10 × ln 1000) = round(69.08) = 69, so low is the
        // 69th lowest distinct value and high is the 69th highest.
        int n = (int) Math.round(10 * Math.log(averages.size()));
        List<Float> distinct = averages.stream().distinct().sorted().collect(Collectors.toList());
        double low = distinct.get(n - 1);
        double high = distinct.get(distinct.size() - n);
        // With low −1 and high 1, pad is 0.2 and the expected axis runs from −1.2 to 1.2.
        double pad = 0.1 * (high - low);
        // Polls until the showing moving-average plot's view rectangle has the expected lower
        // bound within 1e-5, then checks the upper bound once on that same rectangle.
        Rectangle2D shown = waitFor(() -> {
            ViewerPanel plot = find(tabs, ViewerPanel.class, p -> p.isShowing() && p.getClass().getSimpleName().equals("MovAvgPlotPanel"));
            Rectangle2D rect = plot == null ? null : plot.getView().globalRect();
            return rect != null && Math.abs(rect.getMinY() - (low - pad)) < 1e-5 ? rect : null;
        });
        assertEquals(high + pad, shown.getMaxY(), 1e-5);
    }

    /** The centred moving average at each probe, chromosome by chromosome. */
    private static List<Float> movingAverages(Path probes, double window) throws Exception {
        // The TreeMap keeps the chromosomes in name order, which fixes the output order; the
        // caller sorts the distinct values anyway.
        Map<String, List<double[]>> byChromosome = new TreeMap<>();
        for (String line : Files.readAllLines(probes)) {
            String[] f = line.split("\t");
            // Header lines start with #. Every other line gives chromosome, start, end and value
            // in its first four columns, and the midpoint uses integer division, so start 101 and
            // end 200 give 150.
            if (!line.startsWith("#")) {
                byChromosome.computeIfAbsent(f[0], c -> new ArrayList<>()).add(new double[]{
                        (Integer.parseInt(f[1]) + Integer.parseInt(f[2])) / 2, Double.parseDouble(f[3])});
            }
        }
        List<Float> averages = new ArrayList<>();
        for (List<double[]> chromosome : byChromosome.values()) {
            for (double[] probe : chromosome) {
                // Each probe averages the values of all probes on its chromosome whose midpoints
                // lie within half the window of its own, itself included, so the average always
                // exists; a 10 Mb window reaches 5 Mb on either side.
                averages.add((float) chromosome.stream().filter(p -> Math.abs(p[0] - probe[0]) <= window / 2)
                        .mapToDouble(p -> p[1]).average().getAsDouble());
            }
        }
        return averages;
    }

    private String frequencies(Component plot, String chromosome, double position) throws Exception {
        // The GRCh38 human genome supplies the chromosome offsets that map a chromosome position
        // onto the plot's genome-wide x axis.
        OrganismInfo organism = SimpleOrganismInfo.getOrganismInfo("Human", "GRCh38", NexusUser.user().resourceStore(), false, false);
        double genomePosition = organism.genomePosition(organism.getChromosomeIndex(chromosome), position);
        // Scales linearly over the whole genome: a position halfway through the genome on an
        // 800-pixel-wide plot gives x = 400.
        int x = (int) Math.round(genomePosition / organism.genomeSize() * plot.getWidth());
        // The tooltip at that x (with y at 10) lists the event frequencies at that position, and
        // it is read on the event thread through call.
        return call(() -> ((JComponent) plot).getToolTipText(new MouseEvent(plot, MouseEvent.MOUSE_MOVED, 0, 0, x, 10, 0, false)));
    }

    private void search(String text, String status) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The search box is the showing text field with 45 columns; updateSampleData runs the
            // search on the text just set.
            find(home, JTextField.class, f -> f.isShowing() && f.getColumns() == 45).setText(text);
            home.updateSampleData(true, false);
        });
        // Waits for the status label, such as 1-20 of 1008, to start with the expected text.
        waitFor(() -> find(home, JLabel.class, l -> l.getText() != null && l.getText().startsWith(status)));
    }

    /** Clicks the Multi-Sample View link; the selector it opens is modal. */
    private AggViewSampleSelector openSelector() throws Exception {
        JLabel link = find(home, JLabel.class, l -> l.getText() != null && l.getText().contains("Multi-Sample View"));
        // Posted with invokeLater because the selector is modal and blocks the event that opens
        // it, so invokeAndWait would not return until the selector closed.
        SwingUtilities.invokeLater(() -> link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
        return waitFor(() -> find(null, AggViewSampleSelector.class, Component::isShowing));
    }

    private static void click(AbstractButton button) {
        // Posted rather than run and awaited, because the click may open a modal dialog that would
        // block the caller.
        SwingUtilities.invokeLater(button::doClick);
    }
}
