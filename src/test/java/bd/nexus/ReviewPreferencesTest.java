/*
 * Drives the sample review through Swing to check saved preference views, going back to stored
 * settings, bypassing a filter node, and the Table page of the display preferences. Each test logs
 * in with its own data directory. openReview then shows "Proband-01" and waits for the scope bar
 * and at least one event row. Button clicks go through click, which runs them on the event thread
 * while DialogAnswerer answers OK to any confirmation. Buttons that open a modal dialog the test
 * fills in are clicked with invokeLater instead, and that dialog is found by its title. Checks
 * read checkbox states and the events table, and close disposes every window.
 */
package bd.nexus;

import bd.dataaccess.standin.StandInServer;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.ui.config.preferences.NexusPreferences;
import bd.nexus.view.cn.drilldown.SampleCallTable;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.preftree.PrefScopeBar;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.PrefStorageIdentifier;
import bd.nexus.view.preferences.PrefStorageScope;
import bd.nexus.view.preferences.filterui.FilterUnitComponent;
import bd.testutil.DialogAnswerer;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.application.Platform;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static bd.testutil.SwingTestCalls.find;
import static bd.testutil.SwingTestCalls.waitFor;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReviewPreferencesTest {

    /** Not a @TempDir: the review's background writers may still be busy when a test ends. */
    private final File dataDir = new File(System.getProperty("java.io.tmpdir"), "review-prefs-" + UUID.randomUUID());
    private NexusMainFrame frame;

    @BeforeAll
    static void startJavaFx() {
        // Started once for the class; with implicit exit off, disposing all windows after a test
        // does not shut the toolkit down for the next one.
        Platform.startup(() -> Platform.setImplicitExit(false));
    }

    @AfterEach
    void close() throws Exception {
        // Disposes every window, not just frame, since a reopened review and its dialogs leave
        // more than one.
        SwingUtilities.invokeAndWait(() -> List.of(Window.getWindows()).forEach(Window::dispose));
        // Retries deletion every 100 ms for up to about five seconds while background writers
        // still hold files.
        for (int attempt = 0; attempt < 50 && !FileUtils.deleteQuietly(dataDir); attempt++) {
            Thread.sleep(100);
        }
    }

    @Test
    void savedViewsInEachScopeAndTheWindowStateComeBackWhenTheSampleIsReopened() throws Exception {
        PrefScopeBar bar = openReview("admin", "admin123");
        // Each scope gets a different filter saved: Gains for the per-user view, Losses for the
        // per-sample view, Amplifications for the per-sample-type view.
        selectView(bar, PrefStorageScope.PER_SAMPLE_TYPE_PER_USER);
        click("Remove Gains");
        click(bar, "Save");
        selectView(bar, PrefStorageScope.PER_SAMPLE);
        click("Remove Losses");
        click(bar, "Save");
        selectView(bar, PrefStorageScope.PER_SAMPLE_TYPE);
        // The per-sample-type view shows none of the saves made in the other two scopes.
        assertEquals("[false, false, false, false]", shown());
        click("Remove Amplifications");
        click(bar, "Save");
        // Save As copies the current settings into "Mine", which then gets Mosaic Events and the
        // Tracks tab on top before its own Save.
        saveAs(bar, "Mine");
        click("Remove Mosaic Events");
        JTabbedPane top = find(frame.getContentPane(), JTabbedPane.class, t -> t.indexOfTab("Circos Plot") >= 0);
        SwingUtilities.invokeAndWait(() -> top.setSelectedIndex(top.indexOfTab("Tracks")));
        click(bar, "Save");
        // Waits for the background writers to store "Mine" with its window state and the selected
        // view of the sample; disposing before that would lose them.
        waitFor(() -> NexusUser.user().retrieveUserReviewPreferences().contains("Mine")
                && NexusUser.user().retrieveUserReviewPreferences().apply("Mine").contains(PrefSerializeCategory.WINDOW_STATE.getSaveKey())
                && NexusUser.user().retrieveSelectedView("Proband-01").isDefined());
        SwingUtilities.invokeAndWait(() -> List.of(Window.getWindows()).forEach(Window::dispose));

        // A fresh frame reads everything from storage: "Mine" is reopened with Amplifications and
        // Mosaic Events ticked and Tracks selected, and each scope shows only its own saved
        // filter.
        bar = openReview("admin", "admin123");
        assertEquals("Mine", view(bar).getName());
        assertEquals("[true, true, false, false]", shown());
        JTabbedPane reopened = find(frame.getContentPane(), JTabbedPane.class, t -> t.indexOfTab("Circos Plot") >= 0);
        assertEquals("Tracks", reopened.getTitleAt(reopened.getSelectedIndex()));
        selectView(bar, PrefStorageScope.PER_SAMPLE_TYPE_PER_USER);
        assertEquals("[false, false, true, false]", shown());
        selectView(bar, PrefStorageScope.PER_SAMPLE);
        assertEquals("[false, false, false, true]", shown());
        selectView(bar, PrefStorageScope.PER_SAMPLE_TYPE);
        assertEquals("[true, false, false, false]", shown());
    }

    @Test
    void cancelResetAndDeleteGoBackToTheStoredSettings() throws Exception {
        PrefScopeBar bar = openReview("user", "user123");
        click("Remove Gains");
        // The table must lose the gains before Cancel, so Cancel is seen to bring them back rather
        // than never having removed them.
        waitFor(() -> !shownEvents().contains("Gain"));
        click(bar, "Cancel");
        assertFalse(box("Remove Gains").isSelected());
        waitFor(() -> shownEvents().contains("Gain"));

        selectView(bar, PrefStorageScope.PER_SAMPLE_TYPE_PER_USER);
        click("Remove Gains");
        click(bar, "Save");
        waitFor(() -> NexusUser.user().retrieveReviewPreferences("Constitutional Array").contains(PrefSerializeCategory.FILTERS.getSaveKey()));
        // Reset clears the per-user stored preferences entirely, shown below by the stored map
        // becoming empty.
        click(bar, "Reset");
        assertFalse(box("Remove Gains").isSelected());
        waitFor(() -> NexusUser.user().retrieveReviewPreferences("Constitutional Array").isEmpty());

        saveAs(bar, "Mine");
        waitFor(() -> NexusUser.user().retrieveUserReviewPreferences().contains("Mine"));
        // Deleting a view with unsaved changes leaves it without asking to discard them.
        click("Remove Gains");
        // invokeLater because the confirmation is modal: invokeAndWait would block until it
        // closed.
        SwingUtilities.invokeLater(DialogAnswerer.findButton(bar, "Delete")::doClick);
        JDialog confirm = waitFor(() -> find(null, JDialog.class, d -> d.isShowing() && "Delete View".equals(d.getTitle())));
        SwingUtilities.invokeAndWait(DialogAnswerer.findButton(confirm, "OK")::doClick);
        // The empty invokeAndWait lets the events queued by OK run while any dialog they open is
        // answered Cancel.
        try (DialogAnswerer discard = new DialogAnswerer("Cancel")) {
            SwingUtilities.invokeAndWait(() -> { });
        }
        // With "Mine" gone the bar falls back to the per-user builtin view, and the combo no
        // longer lists it.
        assertEquals(PrefStorageScope.PER_SAMPLE_TYPE_PER_USER, view(bar).getScope());
        JComboBox<?> views = find(bar, JComboBox.class, c -> true);
        assertTrue(IntStream.range(0, views.getItemCount()).noneMatch(i -> "Mine".equals(((PrefStorageIdentifier) views.getItemAt(i)).getName())));
        waitFor(() -> !NexusUser.user().retrieveUserReviewPreferences().contains("Mine"));
    }

    @Test
    void bypassedFilterNodeLetsItsEventsThrough() throws Exception {
        openReview("user", "user123");
        click("Remove Gains");
        waitFor(() -> !shownEvents().contains("Gain") && shownEvents().contains("Loss"));

        // The filter unit holding the Remove Gains box; its own on/off box is its direct child,
        // unlike the option boxes nested deeper.
        FilterUnitComponent eventType = (FilterUnitComponent) SwingUtilities.getAncestorOfClass(FilterUnitComponent.class, box("Remove Gains"));
        JCheckBox nodeOn = find(eventType, JCheckBox.class, c -> c.getParent() == eventType);
        assertTrue(nodeOn.isSelected());
        // Turning the node off lets gains back in while Remove Gains stays ticked, so the option
        // is kept and only the node is bypassed.
        SwingUtilities.invokeAndWait(nodeOn::doClick);
        waitFor(() -> shownEvents().contains("Gain"));
        assertTrue(box("Remove Gains").isSelected());
    }

    @Test
    void tablePageOfTheDisplayPreferencesSetsTheColumnsOfTheEventsTable() throws Exception {
        openReview("user", "user123");
        SampleCallTable table = find(frame.getContentPane(), SampleCallTable.class, t -> true);
        assertEquals(List.of("Event", "Chromosome Region", "Cytoband", "Length", "Classification", "Notes"), headers(table));

        Container tablePage = TestSession.displayPreferencesPage(frame.getContentPane(), "Table");
        JList<?> shownColumns = find(tablePage, JList.class, l -> true);
        // If the list starts in header order, index 2 is Cytoband and index 0 is Event: removing
        // one and moving the other down gives the order asserted below, with no Save or OK clicked
        // in between.
        SwingUtilities.invokeAndWait(() -> shownColumns.setSelectedIndex(2));
        click(tablePage, "< Remove");
        SwingUtilities.invokeAndWait(() -> shownColumns.setSelectedIndex(0));
        click(tablePage, "Move Down");

        assertEquals(List.of("Chromosome Region", "Event", "Length", "Classification", "Notes"), headers(table));
    }

    /**
     * The property must be set before the frame is built; the last login argument is true only for
     * admin.
     */
    private void login(String user, String password) throws Exception {
        System.setProperty(StandInServer.DATA_DIR_PROPERTY, dataDir.toString());
        SwingUtilities.invokeAndWait(() -> {
            frame = new NexusMainFrame(new NexusPreferences());
            new NexusLoginPane(frame).login(user, password.toCharArray(), "admin".equals(user));
        });
    }

    private PrefScopeBar openReview(String user, String password) throws Exception {
        login(user, password);
        JTabbedPane tabs = TestSession.mainTabs(frame);
        Sample sample = NexusUser.user().systemProject().existingSample("Proband-01").get();
        SwingUtilities.invokeAndWait(() -> ((NewHomePanel) tabs.getComponentAt(0)).showSampleDetails(sample, true));
        PrefScopeBar bar = waitFor(() -> find(frame.getContentPane(), PrefScopeBar.class, b -> true));
        waitFor(() -> !shownEvents().isEmpty());
        return bar;
    }

    /**
     * Returns an empty list while no table exists, so waitFor conditions can poll before the
     * review opens. Rows are read in view order through convertRowIndexToModel, so only rows the
     * filters leave shown count.
     */
    private List<Object> shownEvents() {
        SampleCallTable table = find(frame.getContentPane(), SampleCallTable.class, t -> true);
        return table == null ? List.of() : IntStream.range(0, table.getRowCount())
                .mapToObj(row -> table.getModel().getValueAt(table.convertRowIndexToModel(row), ColumnIdentifier.EVNT.ordinal())).collect(toList());
    }

    /**
     * Headers come in column-model order, so removed and moved columns show up in the list.
     */
    private static List<Object> headers(SampleCallTable table) {
        return Collections.list(table.getColumnModel().getColumns()).stream().map(TableColumn::getHeaderValue).collect(toList());
    }

    private JCheckBox box(String text) {
        return (JCheckBox) DialogAnswerer.findButton(frame.getContentPane(), text);
    }

    private String shown() {
        // States in this fixed order as a List string, e.g. "[true, false, false, false]" when
        // only Remove Amplifications is ticked.
        return Stream.of("Remove Amplifications", "Remove Mosaic Events", "Remove Gains", "Remove Losses")
                .map(b -> box(b).isSelected()).collect(toList()).toString();
    }

    private void click(String text) throws Exception {
        click(frame.getContentPane(), text);
    }

    private static void click(Container in, String text) throws Exception {
        AbstractButton button = DialogAnswerer.findButton(in, text);
        // A disabled button fails the test here rather than doing nothing on doClick.
        assertTrue(button.isEnabled(), text + " enabled");
        // DialogAnswerer answers OK to any confirmation the click raises, so invokeAndWait does
        // not hang on it.
        try (DialogAnswerer confirming = new DialogAnswerer("OK")) {
            SwingUtilities.invokeAndWait(button::doClick);
        }
    }

    private static void selectView(PrefScopeBar bar, PrefStorageScope scope) throws Exception {
        JComboBox<?> combo = find(bar, JComboBox.class, c -> true);
        // Selects the scope's builtin identifier; the combo must hold an item equal to it.
        SwingUtilities.invokeAndWait(() -> combo.setSelectedItem(PrefStorageScope.getBuiltinIdentifierForScope(scope)));
    }

    private static PrefStorageIdentifier view(PrefScopeBar bar) {
        return (PrefStorageIdentifier) find(bar, JComboBox.class, c -> true).getSelectedItem();
    }

    private static void saveAs(PrefScopeBar bar, String name) throws Exception {
        SwingUtilities.invokeLater(DialogAnswerer.findButton(bar, "Save As...")::doClick);
        JDialog dialog = waitFor(() -> find(null, JDialog.class, d -> d.isShowing() && "Save View As".equals(d.getTitle())));
        SwingUtilities.invokeAndWait(() -> {
            find(dialog, JTextField.class, f -> true).setText(name);
            DialogAnswerer.findButton(dialog, "OK").doClick();
        });
        // Returns only once the bar shows the new view as selected.
        waitFor(() -> name.equals(view(bar).getName()));
    }
}
