/*
 * Drives the running application through Swing to check a sample's review window. Before each test
 * an admin logs into a fresh temporary data directory, and the home panel at main tab 0 opens the
 * review of a seed sample. The test then finds components by type, text or tooltip through the
 * shared find, waitFor and call helpers, and presses or dispatches events on the event thread. It
 * checks the review's tabs, axes and aneusomy tables, saved preferences, and the prompts that can
 * stop a close or a logout. After each test every window is disposed and the data directory is
 * deleted, so no test sees state left by another.
 */
package bd.nexus;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.admin.AdminTabbedPane;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.linkedsamples.LinkLabelsAccessor;
import bd.nexus.hpo.HpoUiHelper;
import bd.nexus.view.cn.drilldown.KbDialogType;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.SamplePlotData;
import bd.nexus.view.cn.drilldown.SavePrefsOnCloseDialog;
import bd.nexus.view.cn.drilldown.SelectableTablePanel;
import bd.nexus.view.cn.drilldown.circos.CircosTopPanel;
import bd.nexus.view.cn.drilldown.genomeview.GenomeViewPanel;
import bd.nexus.view.cn.drilldown.kb.KbProgressObserverKey;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.nexus.view.cn.preftree.PrefScopeBar;
import bd.nexus.view.preferences.track.KbRegionTrackPreference;
import bd.nexus.view.track.ToggleButton;
import bd.testutil.DialogAnswerer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import javafx.application.Platform;

import legacy.bd.framework.SwallowException;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.tool.ZoomTool;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static bd.testutil.SwingTestCalls.call;
import static bd.testutil.SwingTestCalls.find;
import static bd.testutil.SwingTestCalls.waitFor;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The review window of a sample, its tabs, and the guards on closing it and on logging out. */
class SampleReviewWindowTest {

    /** Not a @TempDir: the review's background loaders may still be writing when a test ends. */
    private Path dataDir;
    /**
     * Main window returned by the login; the logout test calls its logout and checks that its menu
     * bar is removed.
     */
    private NexusMainFrame frame;
    /**
     * Main tabbed pane: the home panel is at index 0, and each opened review is added as a further
     * tab, so a review's index is above 0 while it is open.
     */
    private JTabbedPane tabs;
    /**
     * Home panel, used to open reviews and to supply the parts a review is built from.
     */
    private NexusHomePanel home;

    /**
     * JavaFX can be started only once per JVM, so this runs once for the class; with implicit exit
     * off, the JavaFX runtime keeps running after the windows are disposed between tests.
     */
    @BeforeAll
    static void startJavaFx() {
        Platform.startup(() -> Platform.setImplicitExit(false));
    }

    /**
     * A new temporary directory for each test keeps preferences saved by one test out of the next;
     * the cast assumes the home panel is the first main tab.
     */
    @BeforeEach
    void logIn() throws Exception {
        dataDir = Files.createTempDirectory("review-window");
        frame = TestSession.logIn(dataDir, "admin", "admin123");
        tabs = TestSession.mainTabs(frame);
        home = (NexusHomePanel) tabs.getComponentAt(0);
    }

    /**
     * Every window, including dialogs and detached frames, is disposed on the event thread and the
     * call waits for it, so the windows are gone before their data directory is deleted.
     */
    @AfterEach
    void close() throws Exception {
        for (Window window : Window.getWindows()) {
            SwingUtilities.invokeAndWait(window::dispose);
        }
        TestSession.deleteDataDir(dataDir);
    }

    @Test
    void reviewOfASeedSampleAssemblesWithAllItsTabs() throws Exception {
        SampleTabContent tab = open("Tumor-01");
        assertEquals("Tumor 01", tabs.getTitleAt(tabs.indexOfComponent(tab)));
        // titles finds the pane that has a "Tracks" tab and lists every tab title in that pane, in
        // order.
        assertEquals(List.of("Circos Plot", "Tracks", "Variant Details", "Genomic Scars"), titles(tab, "Tracks"));
        // The whole-genome view stays once the probes are in: the seed sample has probes.
        waitFor(() -> "Whole Genome".equals(tabbed(tab, "Events").getToolTipTextAt(1)));
        assertEquals(List.of("Events", "Whole Genome", "Aneusomy"), titles(tab, "Events"));
        // The always-true predicate takes the first table panel found; rows above zero show the
        // seed sample's events were loaded.
        assertTrue(find(tab, SelectableTablePanel.class, t -> true).getTable().getRowCount() > 0);
    }

    @Test
    void wholeGenomeLrCnSwitchShowsCopyNumbers() throws Exception {
        GenomeViewPanel genome = wholeGenome("Proband-01");
        ViewerPanel probes = find(genome, ViewerPanel.class, p -> true);
        // While log ratios are shown, the lowest y of the probe view is -3.0.
        assertEquals(-3.0, call(() -> probes.getView().globalRect().getMinY()));
        // The switch is placed where it is painted, at (0, 40): "LR" on its left, "CN" on its right.
        int cnX = new ToggleButton("LR", "CN", true).getWidth() - 4;
        SwingUtilities.invokeAndWait(() -> {
            // The panel is painted into an off-screen image first, so the switch has the place it
            // is painted at before the press arrives there.
            genome.paint(new BufferedImage(genome.getWidth(), genome.getHeight(), BufferedImage.TYPE_INT_RGB).createGraphics());
            // Only a press is sent, at x = cnX and y = 33.
            genome.dispatchEvent(new MouseEvent(genome, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, cnX, 33, 1, false, MouseEvent.BUTTON1));
        });
        // After the switch, the y range of the view is 0 to 5, the copy number scale.
        Rectangle2D shown = call(() -> probes.getView().globalRect());
        assertEquals(0.0, shown.getMinY());
        assertEquals(5.0, shown.getMaxY());
        // The moving average worked out on the log ratios is drawn on the copy numbers too.
        Field plotData = GenomeViewPanel.class.getDeclaredField("plotData");
        plotData.setAccessible(true);
        assertNotNull(((SamplePlotData) plotData.get(genome)).getCnValues().averages());
    }

    @Test
    void wholeGenomeBothAxesZoomButtonZoomsTheLogRatiosToo() throws Exception {
        GenomeViewPanel genome = wholeGenome("Proband-01");
        // Waits until the button is showing, then matches its icon by identity against the shared
        // both-axes icon.
        AbstractButton both = waitFor(() -> find(genome, AbstractButton.class, b -> b.isShowing() && b.getIcon() == ZoomTool.bothIcon));
        ViewerPanel probes = find(genome, ViewerPanel.class, p -> true);
        // The height shown before the zoom, compared afterwards.
        double shownHeight = call(() -> probes.getView().globalRect().getHeight());
        // A click with the both-axes zoom zooms in around the point on y as well as x.
        SwingUtilities.invokeAndWait(() -> {
            // The tool is selected first, then a press and a release at the centre of the probe
            // view make one click; all of it runs in one event-thread task.
            both.doClick();
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                probes.dispatchEvent(new MouseEvent(probes, id, 0, MouseEvent.BUTTON1_DOWN_MASK, probes.getWidth() / 2, probes.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
            }
        });
        // Only the y span is checked: a height smaller than before shows the zoom acted on the
        // log-ratio axis as well.
        assertTrue(call(() -> probes.getView().globalRect().getHeight()) < shownHeight);
    }

    @Test
    void aneusomyTabShowsTumor01sCallsPerChromosomeAndArm() throws Exception {
        SampleTabContent tab = open("Tumor-01");
        // The Aneusomy tab lives in the same pane as Events; its content is read by the index of
        // that title.
        JTabbedPane events = tabbed(tab, "Aneusomy");
        Container aneusomy = (Container) events.getComponentAt(events.indexOfTab("Aneusomy"));
        List<String> titles = new ArrayList<>();
        List<List<String>> tables = new ArrayList<>();
        // find serves only as a walk here: the predicate always returns false, so every component
        // is visited. Labels with text become the titles, and each editor pane's text, trimmed and
        // split into lines, becomes a table, both in the order of the walk.
        SwingUtilities.invokeAndWait(() -> find(aneusomy, Component.class, c -> {
            if (c instanceof JLabel && ((JLabel) c).getText() != null) {
                titles.add(((JLabel) c).getText());
            } else if (c instanceof JEditorPane) {
                Document text = ((JEditorPane) c).getDocument();
                try {
                    tables.add(List.of(text.getText(0, text.getLength()).trim().split("\n")));
                } catch (BadLocationException e) {
                    // The lambda can't throw a checked exception, so a bad text range fails the
                    // test as an AssertionError.
                    throw new AssertionError(e);
                }
            }
            return false;
        }));
        assertEquals(List.of("Whole Chromosome (ACF = 20%)", "P-arm (ACF = 20%)", "Q-arm (ACF = 20%)"), titles);
        // The tables come in the same order as the titles: whole chromosome, then p-arm, then
        // q-arm.
        List<String> whole = tables.get(0), p = tables.get(1), q = tables.get(2);
        assertFalse(whole.contains("chrY"));
        // Each list is call, copy number estimate and confidence: chr1 has no whole-chromosome
        // call ("-"), an estimate of 1.77 and a confidence of 0.62.
        assertEquals(List.of("-", "1.77", "0.62"), cells(whole, "chr1"));
        assertEquals(List.of("-", "-", "-"), cells(whole, "chrX"));
        assertEquals(List.of("N/A", "N/A", "N/A"), cells(whole, "chr2"));
        assertEquals(List.of("LOSS", "1.35", "0.93"), cells(p, "chr1"));
        assertEquals(List.of("GAIN", "2.96", "0.94"), cells(q, "chr7"));
    }

    @Test
    void closeWithUnsavedPreferencesAsksToSaveAndStoresThemBesideTheSavedOnes() throws Exception {
        SampleTabContent tab = open("Proband-01");
        // Saved first, with every category: the table page's columns without Cytoband.
        Container tablePage = TestSession.displayPreferencesPage(tab, "Table");
        SwingUtilities.invokeAndWait(() -> {
            // Runs on the event thread: selects the third column in the shown list, removes it,
            // then saves with the scope bar.
            find(tablePage, JList.class, l -> true).setSelectedIndex(2);
            button(tablePage, "< Remove").doClick();
            button(find(tab, PrefScopeBar.class, b -> true), "Save").doClick();
        });
        // Toggling Remove Gains after the save leaves the Filter Pipeline with an unsaved change,
        // which the close prompt then names.
        AbstractButton removeGains = button(tab, "Remove Gains");
        assertFalse(removeGains.isSelected());
        SwingUtilities.invokeAndWait(removeGains::doClick);
        // The close button is the "x" inside the tab's own tab component.
        AbstractButton closeTab = button((Container) tabs.getTabComponentAt(tabs.indexOfComponent(tab)), "x");

        // While open, the answerer answers each prompt with the given answer and records its
        // message; try-with-resources ends it.
        try (DialogAnswerer dialogs = new DialogAnswerer("Cancel")) {
            SwingUtilities.invokeAndWait(closeTab::doClick);
            assertEquals(1, dialogs.messages().size());
            assertTrue(dialogs.messages().get(0).contains("- Filter Pipeline"), dialogs.messages().get(0));
            // Answering Cancel keeps the review open, at an index above the home tab's 0.
            assertTrue(tabs.indexOfComponent(tab) > 0);

            dialogs.setAnswer("Save");
            // invokeLater lets the test thread go on to find the save dialog and press its Save
            // while the close is still running.
            SwingUtilities.invokeLater(closeTab::doClick);
            SavePrefsOnCloseDialog save = waitFor(() -> find(null, SavePrefsOnCloseDialog.class, Component::isShowing));
            SwingUtilities.invokeAndWait(() -> button(save, "Save").doClick());
            // The close is done once the review is no longer among the main tabs.
            waitFor(() -> tabs.indexOfComponent(tab) < 0);
        }
        SampleTabContent reopened = open("Proband-01");
        // Remove Gains, saved at close, is restored, while the columns still match the save made
        // before it, without Cytoband.
        assertTrue(button(reopened, "Remove Gains").isSelected());
        JTable table = find(reopened, SelectableTablePanel.class, t -> true).getTable();
        assertEquals(List.of("Event", "Chromosome Region", "Length", "Classification", "Notes"),
                Collections.list(table.getColumnModel().getColumns()).stream().map(TableColumn::getHeaderValue).collect(toList()));
    }

    @Test
    void sampleTypePreferencesEditedByTheAdminKeepTheTracksAndFiltersTheReviewSavedThere() throws Exception {
        // The Admin tab is found by its title.
        AdminTabbedPane admin = (AdminTabbedPane) tabs.getComponentAt(tabs.indexOfTab("Admin"));
        TestSession.sampleTypeTab(admin, "Constitutional Array", "Display Preferences");
        SampleTabContent tab = open("Proband-01");
        Container tracksPage = TestSession.displayPreferencesPage(tab, "Tracks");
        SwingUtilities.invokeAndWait(() -> {
            JTree available = find(tracksPage, JTree.class, t -> true);
            TreeNode root = (TreeNode) available.getModel().getRoot();
            // The Knowledge Base node is found by its text, and each of its children is selected,
            // so Add > moves all of them into the shown tracks.
            TreeNode kb = Collections.list(root.children()).stream().filter(n -> "Knowledge Base".equals(n.toString())).findFirst().get();
            for (int i = 0; i < kb.getChildCount(); i++) {
                available.addSelectionPath(new TreePath(new Object[]{root, kb, kb.getChildAt(i)}));
            }
            button(tracksPage, "Add >").doClick();
            // SV Events is toggled before the Save, so the saved preferences differ from the
            // sample type's in that filter as well as in the tracks.
            button(tab, "SV Events").doClick();
            button(find(tab, PrefScopeBar.class, b -> true), "Save").doClick();
            SwingUtilities.getWindowAncestor(tracksPage).dispose();
            // The preferences window is disposed and the review closed in the same event-thread
            // task as the save.
            button((Container) tabs.getTabComponentAt(tabs.indexOfComponent(tab)), "x").doClick();
        });

        Container typePrefs = TestSession.sampleTypeTab(admin, "Constitutional Array", "Display Preferences");
        SwingUtilities.invokeAndWait(() -> {
            JTabbedPane pages = tabbed(typePrefs, "Table");
            Container tablePage = (Container) pages.getComponentAt(pages.indexOfTab("Table"));
            // The admin removes the fourth column of the sample type's table page.
            find(tablePage, JList.class, l -> true).setSelectedIndex(3);
            button(tablePage, "< Remove").doClick();
        });
        // Stores the sample type preferences edited above.
        TestSession.saveSampleTypes(admin);

        SampleTabContent reopened = open("Proband-01");
        // The review's own saved filter is kept: SV Events stays off.
        assertFalse(button(reopened, "SV Events").isSelected());
        JTable table = find(reopened, SelectableTablePanel.class, t -> true).getTable();
        // The admin's edit applies too: Length, removed by the admin, is gone, and Cytoband is
        // back.
        assertEquals(List.of("Event", "Chromosome Region", "Cytoband", "Classification", "Notes"),
                Collections.list(table.getColumnModel().getColumns()).stream().map(TableColumn::getHeaderValue).collect(toList()));
        ListModel<?> shownTracks = find(TestSession.displayPreferencesPage(reopened, "Tracks"), JList.class, l -> true).getModel();
        // The six Knowledge Base tracks added in the review are still shown; the list model is
        // read on the event thread through call.
        assertEquals(6, call(() -> IntStream.range(0, shownTracks.getSize())
                .filter(i -> shownTracks.getElementAt(i) instanceof KbRegionTrackPreference).count()));
    }

    @Test
    void logoutWhileEditingAsksToStopEditing() throws Exception {
        SampleTabContent tab = open("Father-01");
        // Edit sample starts editing; Stop editing turning enabled shows that editing has begun.
        SwingUtilities.invokeAndWait(() -> button(tab, "Edit sample").doClick());
        waitFor(() -> button(tab, "Stop editing").isEnabled());

        try (DialogAnswerer dialogs = new DialogAnswerer("Cancel")) {
            // With Cancel, the logout stops: the only prompt names the sample, the menu bar stays
            // and editing goes on.
            SwingUtilities.invokeAndWait(frame::logout);
            assertEquals(List.of("Stop editing Father 01?"), dialogs.messages());
            assertNotNull(frame.getJMenuBar());
            assertTrue(button(tab, "Stop editing").isEnabled());

            dialogs.setAnswer("OK");
            // With OK, the logout goes on: the menu bar is removed and every main tab is closed.
            SwingUtilities.invokeAndWait(frame::logout);
            waitFor(() -> frame.getJMenuBar() == null);
            assertEquals(0, tabs.getTabCount());
        }
    }

    @Test
    void kbEntryBeingEditedHoldsTheCloseOfAReviewAssembledAsTheHomeTabDoes() throws Exception {
        Sample sample = NexusUser.user().systemProject().existingSample("Proband-01").get();
        String build = sample.dnaData().getBuild();
        // Builds a review by hand from the home panel's preferences, project, organism and link
        // handlers, with a Reload action that does nothing and an onFinishProbes that does
        // nothing.
        SampleDrillDownViewCreator creator = new SampleDrillDownViewCreator(home, home.getNexusPreferences(), home.getProject(),
                HpoUiHelper.loadBlockingFromServer(NexusUser.user().resourceStore()), NexusUser.user().domainQueryClient(),
                sample, home.getSelectedOrganism(), build, SampleTypeModel.getLoadedSampleType(sample.sampleType()),
                new AbstractAction("Reload") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                    }
                }, home::onSampleLinkClicked, home::onProfileLinkClicked, new LinkLabelsAccessor().getMeanings(),
                new RegionSymbolTracksByBuild(home.getSelectedOrganism(), NexusUser.user().resourceStore()).getRegionDefaultsForBuild(build)) {
            @Override
            protected void onFinishProbes() {
            }
        };
        // The sample's attributes are retrieved before create; finish then runs on the event
        // thread, and its result is carried out through the one-element array.
        sample.dnaData().retrieveAttributes();
        creator.create();
        boolean[] finished = new boolean[1];
        SwingUtilities.invokeAndWait(() -> finished[0] = creator.finish());
        assertTrue(finished[0]);
        assertTrue(creator.getTableViewPanel().getTable().getRowCount() > 0);

        SampleReviewController controller = creator.getSampleReviewController();
        // Registers a Knowledge Base edit under the key "kb-1"; while it is in progress it holds
        // any close of the review.
        KbProgressObserverKey key = new KbProgressObserverKey(KbDialogType.EDIT, "kb-1");
        controller.kbProgressStart(key, () -> null);
        try (DialogAnswerer dialogs = new DialogAnswerer("OK")) {
            // The close shows a message and then throws SwallowException, which is how the close
            // is stopped.
            SwingUtilities.invokeAndWait(() -> assertThrows(SwallowException.class,
                    () -> creator.getOnCloseAction().actionPerformed(new ActionEvent(this, 0, "Close"))));
            assertTrue(dialogs.messages().get(0).startsWith("A Knowledge Base entry is being edited"), dialogs.messages().get(0));
            // Once the edit finishes, the same close goes through without a prompt, so the count
            // of messages stays at 1.
            controller.kbProgressFinish(key);
            SwingUtilities.invokeAndWait(() -> creator.getOnCloseAction().actionPerformed(new ActionEvent(this, 0, "Close")));
            assertEquals(1, dialogs.messages().size());
        }
        // Stops the review's background loading started by create.
        creator.stopLoading();
    }

    @Test
    void circosPlotIsExportedAsAnImageAndCopied() throws Exception {
        SampleTabContent tab = open("Tumor-01");
        CircosTopPanel circos = find(tab, CircosTopPanel.class, c -> true);
        File png = dataDir.resolve("circos.png").toFile();
        // The answerer has no button answer; it gives the file chooser the PNG path inside the
        // data directory.
        try (DialogAnswerer dialogs = new DialogAnswerer(null)) {
            dialogs.setFile(png);
            // Buttons here are found by tooltip through the three-argument overload, since they
            // are matched by tooltip, not by text.
            SwingUtilities.invokeAndWait(() -> button(circos, "Export Circos Plot as image", true).doClick());
        }
        BufferedImage image = ImageIO.read(png);
        // The file is read back as an image; each side must exceed 100 pixels.
        assertTrue(image.getWidth() > 100 && image.getHeight() > 100);

        SwingUtilities.invokeAndWait(() -> button(circos, "Copy Circos Plot to clipboard", true).doClick());
        // Copying must leave image data on the system clipboard.
        assertTrue(Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor));
    }

    @Test
    void globalSimilarityPlotOpensAtTheSizeOfItsContent() throws Exception {
        SampleTabContent tab = open("Tumor-01");
        SwingUtilities.invokeAndWait(() -> button(tab, "Global Similarity Plot").doClick());
        // The dialog is matched by being shown and by its title, which uses the sample name with
        // its hyphen, unlike the tab title.
        JDialog dialog = waitFor(() -> find(null, JDialog.class, d -> d.isShowing() && d.getTitle().equals("Tumor-01 - Global Similarity")));
        // The size is given as the failure message.
        assertTrue(dialog.getWidth() > 400 && dialog.getHeight() > 300, dialog.getSize().toString());
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    @Test
    void closingTheDetachedTableAttachesItAgain() throws Exception {
        SampleTabContent tab = open("Father-01");
        SwingUtilities.invokeAndWait(() -> button(tab, "Detach Table").doClick());
        // The detached table opens in its own frame, whose title is the sample's shown name
        // followed by " - Events".
        JFrame detached = waitFor(() -> find(null, JFrame.class, f -> f.isShowing() && "Father 01 - Events".equals(f.getTitle())));
        assertNotNull(button(tab, "Attach Table"));
        // WINDOW_CLOSING is dispatched as a user closing the frame would send it; afterwards the
        // frame is no longer displayable and the table is back in the tab.
        SwingUtilities.invokeAndWait(() -> detached.dispatchEvent(new WindowEvent(detached, WindowEvent.WINDOW_CLOSING)));
        assertFalse(detached.isDisplayable());
        assertNotNull(find(tab, SelectableTablePanel.class, t -> true));
        assertNotNull(button(tab, "Detach Table"));
    }

    private SampleTabContent open(String name) throws Exception {
        // Looks up the seed sample by name in the system project.
        Sample sample = NexusUser.user().systemProject().existingSample(name).get();
        SwingUtilities.invokeAndWait(() -> home.showSampleDetails(sample, true));
        // The review counts as open once a sample tab has its window; Edit sample turning enabled
        // is then taken as the sign that it has finished loading.
        SampleTabContent tab = waitFor(() -> find(tabs, SampleTabContent.class, t -> t.getSampleWin() != null));
        waitFor(() -> button(tab, "Edit sample").isEnabled());
        return tab;
    }

    /** The whole-genome view of that sample's review, shown once the probes are in. */
    private GenomeViewPanel wholeGenome(String name) throws Exception {
        JTabbedPane bottom = tabbed(open(name), "Events");
        // Index 1 of the bottom pane carries the "Whole Genome" tooltip only once the probes are
        // in; it is then selected, so its view is shown.
        waitFor(() -> "Whole Genome".equals(bottom.getToolTipTextAt(1)));
        SwingUtilities.invokeAndWait(() -> bottom.setSelectedIndex(1));
        return find(bottom, GenomeViewPanel.class, p -> true);
    }

    /** The aneusomy call, copy number estimate and confidence of that chromosome in a table's cells. */
    private static List<String> cells(List<String> table, String chrom) {
        // The order matches the expected lists in the aneusomy test: call, estimate, confidence.
        return List.of(cell(table, "Aneusomy Call", chrom), cell(table, "Copy number estimate", chrom), cell(table, "Confidence", chrom));
    }

    /** A table's cells begin with its chromosome header; each row's title is followed by one cell per chromosome. */
    private static String cell(List<String> table, String row, String chrom) {
        return table.get(table.indexOf(row) + 1 + table.indexOf(chrom));
    }

    private static JTabbedPane tabbed(Container in, String title) {
        // The first tabbed pane under the container with a tab of that title; the title only picks
        // the pane.
        return find(in, JTabbedPane.class, t -> t.indexOfTab(title) >= 0);
    }

    private static List<String> titles(Container in, String oneTitle) {
        JTabbedPane pane = tabbed(in, oneTitle);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pane.getTabCount(); i++) {
            titles.add(pane.getTitleAt(i));
        }
        return titles;
    }

    private static AbstractButton button(Container in, String text) {
        // Matches the whole button text exactly, so "Save" does not match "Save As".
        return find(in, AbstractButton.class, b -> text.equals(b.getText()));
    }

    private static AbstractButton button(Container in, String tooltip, boolean byTooltip) {
        // Matches the whole tooltip exactly.
        return find(in, AbstractButton.class, b -> tooltip.equals(b.getToolTipText()));
    }
}
