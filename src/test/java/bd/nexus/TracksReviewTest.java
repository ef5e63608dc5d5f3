/*
 * Opens a sample review on its Tracks view and checks the tracks against the seed data. The BAM
 * depth and reads tracks are compared with the sample's BAM as htsjdk reads it; a missing BAM is
 * answered with a local copy. The location search, the SV track's two-way selection with the
 * events table, the gene panel's mean depth, and the decision tree column after a call change and
 * a row deletion are checked too. Each test logs in afresh on its own data folder, makes the frame
 * 1500 by 1000, and goes through openTracks. Track contents are read by sending MOUSE_MOVED events
 * and reading tooltips at the pixel that x() gives for a genomic position.
 */
package bd.nexus;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.admin.panels.GenePanel;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.view.cn.drilldown.SelectableTablePanel;
import bd.nexus.view.cn.drilldown.sidepanel.GenePanelsSidePanel;
import bd.nexus.view.cn.drilldown.tracks.CNEventTrack;
import bd.nexus.view.cn.drilldown.tracks.NgsBamDepthTrack;
import bd.nexus.view.cn.drilldown.tracks.NgsBamReadsTrack;
import bd.nexus.view.cn.drilldown.tracks.SvEventTrack;
import bd.nexus.view.cn.preftree.ColumnPreference;
import bd.nexus.view.track.Trax;
import bd.testutil.DialogAnswerer;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import javafx.application.Platform;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.ui.continuous.ViewerPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static bd.testutil.SwingTestCalls.call;
import static bd.testutil.SwingTestCalls.find;
import static bd.testutil.SwingTestCalls.waitFor;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Tracks view of a sample review: BAM depth and reads (also of the panel genes), the location search, the SV track, a call change. */
class TracksReviewTest {

    /** Not a @TempDir: the review's background loaders may still be writing when a test ends. */
    private Path dataDir;
    /**
     * The main frame of the current test's session.
     */
    private NexusMainFrame frame;
    /**
     * The home panel, through which openTracks opens reviews.
     */
    private NexusHomePanel home;

    @BeforeAll
    static void startJavaFx() {
        // Implicit exit off keeps the JavaFX runtime alive after the windows are disposed between
        // tests.
        Platform.startup(() -> Platform.setImplicitExit(false));
    }

    @BeforeEach
    void logIn() throws Exception {
        dataDir = Files.createTempDirectory("tracks-review");
        frame = TestSession.logIn(dataDir, "admin", "admin123");
        // Gives the tracks room; openTracks waits for a viewer panel wider than 300 pixels.
        SwingUtilities.invokeAndWait(() -> frame.setSize(1500, 1000));
        JTabbedPane tabs = TestSession.mainTabs(frame);
        home = (NexusHomePanel) tabs.getComponentAt(0);
    }

    @AfterEach
    void close() throws Exception {
        for (Window window : Window.getWindows()) {
            SwingUtilities.invokeAndWait(window::dispose);
        }
        // Windows first, then the folder, retried while loaders finish.
        TestSession.deleteDataDir(dataDir);
    }

    @Test
    void depthAndReadsOfTheSampleBamFollowItsAlignmentsAtAPosition() throws Exception {
        Trax trax = openTracks("Proband-01");
        int position = 55_174_550;
        // A 100-base view on chr7 around the position.
        ChromosomeRegion view = ChromosomeRegion.create(trax.getCurrentLocation().getOrganism(), "chr7", 55_174_501, 55_174_600);
        SwingUtilities.invokeAndWait(() -> trax.goToRegion(view, false));
        // What the tracks should show at the position, read straight from the sample's BAM file.
        Set<String> covering = new HashSet<>();
        int depth = 0;
        try (SamReader reader = SamReaderFactory.makeDefault().open(dataDir.resolve("samples/Clinical/Proband-01/data/Proband-01.bam"));
             SAMRecordIterator records = reader.queryOverlapping("chr7", position, position)) {
            while (records.hasNext()) {
                SAMRecord record = records.next();
                // The expected values leave out unmapped and duplicate reads.
                if (!record.getReadUnmappedFlag() && !record.getDuplicateReadFlag()) {
                    covering.add(record.getReadName());
                    for (AlignmentBlock block : record.getAlignmentBlocks()) {
                        // A block covers [start, start + length), so a block at 55,174,540 of
                        // length 10 ends at 55,174,549 and adds nothing. A read that overlaps the
                        // position only through a gap still goes into covering but not into depth.
                        depth += block.getReferenceStart() <= position && position < block.getReferenceStart() + block.getLength() ? 1 : 0;
                    }
                }
            }
        }
        assertTrue(depth > 5, "the seed BAM covers the position");
        NgsBamDepthTrack depthTrack = find(trax, NgsBamDepthTrack.class, t -> true);
        NgsBamReadsTrack readsTrack = find(trax, NgsBamReadsTrack.class, t -> true);
        // The position is formatted with grouping, "55,174,550", as the tooltip shows it.
        String expected = "Position: " + String.format("%,d", position) + "<br>Depth: " + depth + "<br>";
        // Hovers until the depth has loaded; until then the tooltip is null or has no "Depth: ".
        String tip = waitFor(() -> {
            String text = hover(depthTrack, x(depthTrack, position), depthTrack.getHeight() / 2);
            return text != null && text.contains("Depth: ") ? text : null;
        });
        assertTrue(tip.contains(expected), tip);
        // The reads track gets its preferred size once its reads are laid out, and the scan below
        // covers that whole height.
        waitFor(readsTrack::hasPreferredSize);
        Set<String> shown = call(() -> {
            Set<String> names = new HashSet<>();
            // Scans every pixel row at the position's x and collects each read name from the
            // tooltip text between "Read Name: " and the next "<br>".
            for (int y = 0; y < readsTrack.getPreferredSize().height; y++) {
                String text = hover(readsTrack, x(readsTrack, position), y);
                if (text != null && text.contains("Read Name: ")) {
                    names.add(text.replaceAll(".*Read Name: ([^<]*)<br>.*", "$1"));
                }
            }
            return names;
        });
        // Every read overlapping the position is shown, and nothing else is.
        assertEquals(covering, shown);
    }

    @Test
    void missingSampleBamIsAskedForAsALocalCopy() throws Exception {
        Path data = dataDir.resolve("samples/Clinical/Proband-01/data");
        Path local = Files.createDirectories(dataDir.resolve("local"));
        // Only the BAM is moved away; its index stays in the data folder and a copy goes beside
        // the local BAM.
        Files.move(data.resolve("Proband-01.bam"), local.resolve("Proband-01.bam"));
        Files.copy(data.resolve("Proband-01.bam.bai"), local.resolve("Proband-01.bam.bai"));
        try (DialogAnswerer dialogs = new DialogAnswerer(null)) {
            // The file chooser that asks for the missing BAM is answered with the local copy.
            dialogs.setFile(local.resolve("Proband-01.bam").toFile());
            Trax trax = openTracks("Proband-01");
            ChromosomeRegion view = ChromosomeRegion.create(trax.getCurrentLocation().getOrganism(), "chr7", 55_174_501, 55_174_600);
            SwingUtilities.invokeAndWait(() -> trax.goToRegion(view, false));
            NgsBamDepthTrack depthTrack = find(trax, NgsBamDepthTrack.class, t -> true);
            // A depth tooltip at the position shows that the local copy is being read.
            waitFor(() -> {
                String text = hover(depthTrack, x(depthTrack, 55_174_550), depthTrack.getHeight() / 2);
                return text != null && text.contains("Depth: ");
            });
        }
    }

    @Test
    void locationSearchGoesToAGeneAndRefusesAnUnknownName() throws Exception {
        Trax trax = openTracks("Proband-01");
        JTextField location = find(trax.getTraxMenuBar(), JTextField.class, f -> true);
        search(location, "EGFR");
        ChromosomeRegion egfr = trax.getCurrentLocation();
        // The gene's region, written with grouping.
        assertEquals("chr7:55,019,017-55,211,628", egfr.getUnMaskedDisplayString());
        try (DialogAnswerer dialogs = new DialogAnswerer("OK")) {
            search(location, "NOSUCHGENE");
            // An unknown name brings up a single message.
            assertEquals(List.of("Region not found: NOSUCHGENE"), dialogs.messages());
        }
        // After the refusal, both the view and the text field keep EGFR's region.
        assertEquals(egfr.getUnMaskedDisplayString(), trax.getCurrentLocation().getUnMaskedDisplayString());
        assertEquals(egfr.getUnMaskedDisplayString(), location.getText());
    }

    @Test
    void svTrackSelectionFollowsTheEventsTableBothWays() throws Exception {
        Trax trax = openTracks("Tumor-01");
        JTable table = find(frame, SelectableTablePanel.class, p -> true).getTable();
        SvEventTrack svTrack = find(trax, SvEventTrack.class, t -> true);
        int event = table.getColumnModel().getColumnIndex("Event");
        // The first Inversion row; getAsInt fails the test if there is none.
        int inversion = call(() -> IntStream.range(0, table.getRowCount())
                .filter(r -> "Inversion".equals(table.getValueAt(r, event))).findFirst().getAsInt());
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(inversion, inversion));
        // Selecting the row moves the view to chr10.
        waitFor(() -> trax.getCurrentLocation().getUnMaskedDisplayString().startsWith("chr10:"));
        assertEquals(trax.getChromosome(), svTrack.getChromosome());
        ChromosomeRegion framed = trax.getCurrentLocation();
        // The framed region must reach beyond both given positions.
        assertTrue(framed.start() < 87_900_400 && framed.end() > 92_480_700, framed.toString());
        // Clearing the selection means a selection found later can only come from the press on the
        // track.
        SwingUtilities.invokeAndWait(table::clearSelection);
        // A press on the inversion in the track selects its row in the table.
        SwingUtilities.invokeAndWait(() -> {
            int x = x(svTrack, 90_000_000);
            // The first pixel row at that x with a tooltip is taken as where the inversion is
            // drawn.
            for (int y = 0; y < svTrack.getHeight(); y++) {
                if (hover(svTrack, x, y) != null) {
                    svTrack.dispatchEvent(new MouseEvent(svTrack, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK,
                            x, y, 1, false, MouseEvent.BUTTON1));
                    break;
                }
            }
        });
        waitFor(() -> table.getSelectedRow() == inversion);
    }

    @Test
    void genePanelListsTheMeanBamDepthOfItsGenes() throws Exception {
        openTracks("Proband-01");
        GenePanelsSidePanel side = find(frame, GenePanelsSidePanel.class, p -> true);
        JComboBox<?> choice = find(side, JComboBox.class, c -> true);
        // Selects the panel named GenePhenotypeSignificancePanel.NAME among the combo box items.
        SwingUtilities.invokeAndWait(() -> IntStream.range(0, choice.getItemCount()).mapToObj(choice::getItemAt)
                .filter(p -> p instanceof GenePanel && ((GenePanel) p).getName().equals(GenePhenotypeSignificancePanel.NAME))
                .findFirst().ifPresent(choice::setSelectedItem));
        JTable genes = find(side, JTable.class, t -> true);
        assertEquals("Mean Depth", call(() -> genes.getColumnName(2)));
        // BRCA1's row is found by the gene name in column 0.
        int brca1 = call(() -> IntStream.range(0, genes.getRowCount()).filter(r -> "BRCA1".equals(genes.getValueAt(r, 0))).findFirst().getAsInt());
        // The seed BAM holds reads on chr7 only.
        waitFor(() -> "0.0".equals(genes.getValueAt(brca1, 2)));
    }

    @Test
    void decisionTreeColumnFollowsACallChangeAndARowDeletion() throws Exception {
        Trax trax = openTracks("Proband-01");
        JTable table = find(frame, SelectableTablePanel.class, p -> true).getTable();
        // Opens the Table page of the Display Preferences, found from the frame.
        Container tablePage = TestSession.displayPreferencesPage(frame, "Table");
        ChromosomeRegion loss = ChromosomeRegion.create(trax.getCurrentLocation().getOrganism(), "chr7", 72_000_001, 75_000_000);
        SwingUtilities.invokeAndWait(() -> {
            JTree available = find(tablePage, JTree.class, t -> true);
            // getRowCount is read again on every pass, so rows revealed by expandRow are visited
            // too; the last "Postnatal CNV" column found is the one selected.
            for (int row = 0; row < available.getRowCount(); row++) {
                available.expandRow(row);
                Object item = ((DefaultMutableTreeNode) available.getPathForRow(row).getLastPathComponent()).getUserObject();
                if (item instanceof ColumnPreference && "Postnatal CNV".equals(((ColumnPreference) item).getColumnName())) {
                    available.setSelectionRow(row);
                }
            }
            DialogAnswerer.findButton(tablePage, "Add >").doClick();
            // Starts editing, so that the call can be changed, and moves the view onto the loss
            // region.
            find(frame, AbstractButton.class, b -> "Edit sample".equals(b.getText())).doClick();
            trax.goToRegion(loss, false);
        });
        waitFor(() -> find(frame, AbstractButton.class, b -> "Stop editing".equals(b.getText()) && b.isEnabled()));
        CNEventTrack cn = find(trax, CNEventTrack.class, t -> true);
        SwingUtilities.invokeAndWait(() -> {
            int x = x(cn, 73_500_000);
            // The first pixel row at the given x with a tooltip is the CN event.
            int y = IntStream.range(0, cn.getHeight()).filter(at -> hover(cn, x, at) != null).findFirst().getAsInt();
            // A right-button press marked as a popup trigger opens the event's menu.
            cn.dispatchEvent(new MouseEvent(cn, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
        });
        JMenu change = waitFor(() -> find(null, JMenu.class, m -> "Change Call To".equals(m.getText())));
        // "Yes" answers the confirmation of the change to Gain.
        try (DialogAnswerer dialogs = new DialogAnswerer("Yes")) {
            SwingUtilities.invokeAndWait(() -> Stream.of(change.getMenuComponents()).map(JMenuItem.class::cast)
                    .filter(item -> "Gain".equals(item.getText())).findFirst().get().doClick());
        }
        int event = table.getColumnModel().getColumnIndex("Event");
        SwingUtilities.invokeAndWait(() -> {
            // Deletes the first AOH row.
            int aoh = IntStream.range(0, table.getRowCount()).filter(r -> "AOH".equals(table.getValueAt(r, event))).findFirst().getAsInt();
            table.setRowSelectionInterval(aoh, aoh);
            find(frame, AbstractButton.class, b -> "Delete selected rows".equals(b.getText())).doClick();
        });
        // The decision tree column is found by its header in view order.
        int dt = IntStream.range(0, table.getColumnCount()).filter(c -> "Postnatal CNV".equals(table.getColumnModel().getColumn(c).getHeaderValue())).findFirst().getAsInt();
        // What the seed script gives each row: the changed call lies in a known syndrome region.
        List<String> expected = List.of("SNV Likely Benign", "Deletion Likely Benign", "Gain Pathogenic", "Deletion VOUS", "Gain Pathogenic", "SNV Likely Benign");
        // Each row is written as event plus decision tree value and compared until the column has
        // followed both the call change and the deletion.
        waitFor(() -> expected.equals(IntStream.range(0, table.getRowCount())
                .mapToObj(r -> table.getValueAt(r, event) + " " + table.getValueAt(r, dt)).collect(toList())));
    }

    private Trax openTracks(String name) throws Exception {
        Sample sample = NexusUser.user().systemProject().existingSample(name).get();
        SwingUtilities.invokeAndWait(() -> home.showSampleDetails(sample, true));
        // Waits for a review whose sample window is set; the Trax is awaited inside it.
        SampleTabContent tab = waitFor(() -> find(frame, SampleTabContent.class, t -> t.getSampleWin() != null));
        Trax trax = waitFor(() -> find(tab, Trax.class, t -> true));
        SwingUtilities.invokeAndWait(() -> {
            JTabbedPane top = find(tab, JTabbedPane.class, t -> t.indexOfTab("Tracks") >= 0);
            top.setSelectedIndex(top.indexOfTab("Tracks"));
        });
        // Ready once "Edit sample" is enabled, a location is set and a viewer panel is wider than
        // 300 pixels.
        waitFor(() -> find(tab, AbstractButton.class, b -> "Edit sample".equals(b.getText()) && b.isEnabled()) != null
                && trax.getCurrentLocation() != null && find(trax, ViewerPanel.class, p -> p.getWidth() > 300) != null);
        return trax;
    }

    private static void search(JTextField location, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            location.setText(text);
            // postActionEvent fires the field's action listeners, as pressing Enter does.
            location.postActionEvent();
        });
    }

    private static int x(ViewerPanel panel, double position) {
        // Maps the genomic position through the view's global-to-display transform and rounds it
        // to the nearest pixel column.
        return (int) Math.round(panel.getView().global2display().transform(new Point2D.Double(position, 0), null).getX());
    }

    private static String hover(JComponent track, int x, int y) {
        MouseEvent moved = new MouseEvent(track, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false);
        // The move is dispatched first so the track can take in the hover point; the tooltip for
        // that same event is then returned, and callers treat null as nothing at that point.
        track.dispatchEvent(moved);
        return track.getToolTipText(moved);
    }
}
