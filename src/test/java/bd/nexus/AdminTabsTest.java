package bd.nexus;

import bd.dataaccess.standin.StandInServer;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.SampleType;
import bd.domainentities.regions.RegionList;
import bd.domainentities.regions.RegionList$;
import bd.nexus.admin.AdminTabbedPane;
import bd.nexus.admin.ProcessingUsagePanel;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.region.RegionsTree;
import bd.nexus.ui.config.preferences.NexusPreferences;
import bd.testutil.DialogAnswerer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static bd.testutil.SwingTestCalls.call;
import static bd.testutil.SwingTestCalls.find;
import static bd.testutil.SwingTestCalls.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdminTabsTest {

    @TempDir
    Path dataDir;

    /**
     * Set by loginAsAdmin in each test and disposed after it, so every test must log in through
     * loginAsAdmin.
     */
    private NexusMainFrame frame;

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    private AdminTabbedPane loginAsAdmin() throws Exception {
        System.setProperty(StandInServer.DATA_DIR_PROPERTY, dataDir.toString());
        SwingUtilities.invokeAndWait(() -> frame = new NexusMainFrame(new NexusPreferences()));
        return login();
    }

    /**
     * Kept apart from loginAsAdmin so a test can log in again on the same frame after a logout;
     * the Admin tab is found by its title, not by index.
     */
    private AdminTabbedPane login() throws Exception {
        SwingUtilities.invokeAndWait(() -> new NexusLoginPane(frame).login("admin", "admin123".toCharArray(), true));
        JTabbedPane main = TestSession.mainTabs(frame);
        return (AdminTabbedPane) main.getComponentAt(main.indexOfTab("Admin"));
    }

    private static Component selectTab(AdminTabbedPane admin, String title) throws Exception {
        SwingUtilities.invokeAndWait(() -> admin.setSelectedIndex(admin.indexOfTab(title)));
        // Read after invokeAndWait returns, so the selection has already been applied.
        return admin.getSelectedComponent();
    }

    /** Clicks the button of that tip and answers the name dialog of that title with the name. */
    private static void addNamed(Container container, String tip, String title, String name) throws Exception {
        // invokeLater rather than invokeAndWait, because the click opens a modal dialog and
        // invokeAndWait would block until that dialog closed.
        SwingUtilities.invokeLater(withTip(container, tip)::doClick);
        JDialog dialog = waitFor(() -> showingDialog(title));
        // The dialog's text field and OK button are used on the event thread, and call waits for
        // the result.
        call(() -> {
            DialogAnswerer.find(dialog, JTextField.class).setText(name);
            DialogAnswerer.findButton(dialog, "OK").doClick();
            return null;
        });
        // Waits for the dialog to close so the caller sees the new item in place.
        waitFor(() -> !dialog.isShowing());
    }

    /**
     * Returns null until a showing JDialog with exactly that title exists, which lets waitFor poll
     * it.
     */
    private static JDialog showingDialog(String title) {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                return (JDialog) window;
            }
        }
        return null;
    }

    /**
     * A depth-first search of the component tree; the first button whose tooltip matches wins, and
     * null means none was found.
     */
    private static AbstractButton withTip(Container container, String tip) {
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && tip.equals(((AbstractButton) c).getToolTipText())) {
                return (AbstractButton) c;
            }
            AbstractButton found = c instanceof Container ? withTip((Container) c, tip) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Collects text fields in component order, password fields included since JPasswordField
     * extends JTextField; the children of a text field are not searched.
     */
    private static void textFields(Container container, List<JTextField> result) {
        for (Component c : container.getComponents()) {
            if (c instanceof JTextField) {
                result.add((JTextField) c);
            } else if (c instanceof Container) {
                textFields((Container) c, result);
            }
        }
    }

    @Test
    void aNewUserIsAddedAndATakenNameRefused() throws Exception {
        Component users = selectTab(loginAsAdmin(), "Users");
        AbstractButton plus = withTip((Container) users, "Add User");
        SwingUtilities.invokeLater(plus::doClick);
        JDialog add = waitFor(() -> showingDialog("Add User"));
        List<JTextField> fields = new ArrayList<>();
        // Field 0 is taken to be the user name; the other fields include the password fields.
        textFields(add.getContentPane(), fields);
        try (DialogAnswerer dialogs = new DialogAnswerer("OK")) {
            SwingUtilities.invokeAndWait(() -> {
                fields.get(0).setText("User");
                // Every password field gets the same text, so a confirmation field also matches.
                fields.stream().filter(f -> f instanceof JPasswordField).forEach(f -> f.setText("secret1"));
            });
            SwingUtilities.invokeLater(DialogAnswerer.findButton(add, "Add")::doClick);
            waitFor(() -> !dialogs.messages().isEmpty());
            // The name User is already taken, so Add is refused with this message and the dialog
            // stays open.
            assertEquals("A user named User already exists.", dialogs.messages().get(0));
            assertTrue(add.isShowing());

            SwingUtilities.invokeAndWait(() -> fields.get(0).setText("newuser"));
            SwingUtilities.invokeLater(DialogAnswerer.findButton(add, "Add")::doClick);
            // A free name closes the dialog, and the new user is then found in the stored
            // users.json.
            waitFor(() -> !add.isShowing());
        }
        String stored = Files.readString(StandInServer.file("users.json"));
        assertTrue(stored.contains("\"newuser\""));
    }

    @Test
    void editingTheOwnAccountAsksToLogInAgain() throws Exception {
        Component users = selectTab(loginAsAdmin(), "Users");
        JTable table = DialogAnswerer.find((Container) users, JTable.class);
        // Waits for both users to load before selecting row 0; the prompt expected below shows
        // that row 0 is the logged-in admin's own account.
        waitFor(() -> table.getRowCount() == 2);
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
        SwingUtilities.invokeLater(withTip((Container) users, "Modify User")::doClick);
        JDialog edit = waitFor(() -> showingDialog("Modify User"));
        try (DialogAnswerer dialogs = new DialogAnswerer("Yes")) {
            SwingUtilities.invokeLater(DialogAnswerer.findButton(edit, "Save")::doClick);
            // Answering Yes logs out, which shows as the menu bar going away.
            waitFor(() -> frame.getJMenuBar() == null);
            assertEquals(List.of("Your account was changed. Log in again now?"), dialogs.messages());
        }
    }

    @Test
    void userRegionListsStayListedWhenTheRegionsTabIsSelectedAgain() throws Exception {
        AdminTabbedPane admin = loginAsAdmin();
        RegionsTree tree = admin.getRegionsPanel().getRegionsTreeMap().get("Human/GRCh38");
        // Row 1 is expanded before the test switches tabs and back; three rows afterwards, with
        // Gene Panels at row 2, show that the expansion and the user lists survived the
        // reselection.
        SwingUtilities.invokeAndWait(() -> tree.expandRow(1));
        selectTab(admin, "Users");
        selectTab(admin, "Regions");
        assertEquals(3, tree.getRowCount());
        assertEquals("Gene Panels", tree.getPathForRow(2).getLastPathComponent().toString());
    }

    @Test
    void exportedUsageIsValidUntilEdited() throws Exception {
        Component usage = selectTab(loginAsAdmin(), "Processing Usage");
        JTable table = DialogAnswerer.find((Container) usage, JTable.class);
        waitFor(() -> table.getRowCount() > 0);
        Path exported = dataDir.resolve("usage.txt");
        try (DialogAnswerer dialogs = new DialogAnswerer("OK")) {
            dialogs.setFile(exported.toFile());
            SwingUtilities.invokeLater(DialogAnswerer.findButton((Container) usage, "Export")::doClick);
            // A non-empty file may still be being written, so the short sleep below gives the
            // export time to finish before checkFile reads it.
            waitFor(() -> Files.exists(exported) && exported.toFile().length() > 0);
            Thread.sleep(200);
            SwingUtilities.invokeLater(ProcessingUsagePanel::checkFile);
            waitFor(() -> dialogs.messages().contains("File is valid"));

            // Changing one sample name in the exported text is enough to break the checksum.
            Files.writeString(exported, Files.readString(exported).replace("Tumor-01", "Tumor-02"));
            SwingUtilities.invokeLater(ProcessingUsagePanel::checkFile);
            waitFor(() -> dialogs.messages().contains("File is invalid due to checksum mismatch"));
        }
    }

    @Test
    void providedRegionListsAreUpdatedFromTheZipAtLoginOncePerWeek() throws Exception {
        System.setProperty(StandInServer.DATA_DIR_PROPERTY, dataDir.toString());
        Path zip = StandInServer.file("updates/regions.zip");
        Files.createDirectories(zip.getParent());
        String folder = "BDI/Human/GRCh38/Syndromes/Known CNV Syndromes/";
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // The entry name ends in .2, and the stored version attribute is expected to be "2"
            // below; the metadata entry marks the data as BED.
            out.putNextEntry(new ZipEntry(folder + "Known CNV Syndromes.2"));
            out.write("chr7\t72700000\t74300000\tWilliams syndrome\n".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry(folder + "metadata"));
            out.write("format=bed\n".getBytes(StandardCharsets.UTF_8));
        }
        loginAsAdmin();
        JDialog updates = waitFor(() -> showingDialog("Available Resource Downloads"));
        SwingUtilities.invokeLater(DialogAnswerer.findButton(updates, "Update Selected")::doClick);
        AbstractButton close = waitFor(() -> DialogAnswerer.findButton(updates, "Close"));
        SwingUtilities.invokeAndWait(close::doClick);

        RegionList list = RegionList$.MODULE$.apply(RegionList.BDI_REGION(), new String[]{"Human", "GRCh38", "Syndromes"}, "Known CNV Syndromes");
        assertEquals("2", list.retrieveAttributes().get(RegionList.VERSION()));
        List<String> lines = Files.readAllLines(StandInServer.file("regions/BDI/Human/GRCh38/Syndromes/Known CNV Syndromes.tsv"));
        // The BED start 72700000 is stored as 72700001 in the tsv, one more than in the zip, while
        // the end 74300000 stays the same.
        assertEquals(List.of("Chromosome\tStart\tEnd\tName", "chr7\t72700001\t74300000\tWilliams syndrome"), lines);

        SwingUtilities.invokeAndWait(frame::logout);
        SwingUtilities.invokeAndWait(() -> new NexusLoginPane(frame).login("admin", "admin123".toCharArray(), true));
        // A second login right after the first must not offer the update again; the one-second
        // pause gives the dialog time to appear if it would.
        Thread.sleep(1000);
        assertEquals(null, showingDialog("Available Resource Downloads"));
    }

    @Test
    void aTypedDecisionTreeIsStoredWithItsText() throws Exception {
        AdminTabbedPane admin = loginAsAdmin();
        Container trees = TestSession.sampleTypeTab(admin, "Oncology Array", "Decision Trees");
        // The new tree is expected at index 1, after the one tree this sample type already has, as
        // the discard test below also shows.
        addNamed(trees, "Add a new decision tree", "New Decision Tree", "V3 Rule");
        String rule = "IF((CN_EVENT_KIND IS CN_LOSS) AND (EVENT_SIZE > 5000000)) THEN CLASSIFY(\"Tier 2\")";
        // Waits until an editable editor for the new tree is present before typing the rule.
        RSyntaxTextArea editor = waitFor(() -> find(trees, RSyntaxTextArea.class, RSyntaxTextArea::isEditable));
        SwingUtilities.invokeAndWait(() -> editor.setText(rule));
        // The tree is stored only on save; loading the sample type again from the system data
        // store shows that the text reached storage.
        TestSession.saveSampleTypes(admin);
        SampleType stored = SampleType.load(NexusUser.user().systemDataStore(), "Oncology Array");
        assertEquals("V3 Rule", stored.decisionTrees().get(1).name());
        assertEquals(rule, stored.decisionTrees().get(1).source());
    }

    @Test
    void anAddedEventClassificationIsStoredWithTheChosenType() throws Exception {
        AdminTabbedPane admin = loginAsAdmin();
        Container page = TestSession.sampleTypeTab(admin, "Oncology Array", "Event Classifications");
        SwingUtilities.invokeLater(withTip(page, "Add an event classification")::doClick);
        JDialog dialog = waitFor(() -> showingDialog("Add Event Classification"));
        // All dialog input runs on the event thread in one call, and Add then submits the name
        // together with the chosen type.
        call(() -> {
            DialogAnswerer.find(dialog, JTextField.class).setText("Tier 5");
            DialogAnswerer.find(dialog, JComboBox.class).setSelectedItem(SampleTypeModel.CL_TYPE_BENIGN);
            DialogAnswerer.findButton(dialog, "Add").doClick();
            return null;
        });
        TestSession.saveSampleTypes(admin);
        SampleType stored = SampleType.load(NexusUser.user().systemDataStore(), "Oncology Array");
        assertTrue(stored.eventClassifications().stream().anyMatch(c -> "Tier 5".equals(c.name())
                && SampleTypeModel.CL_TYPE_BENIGN.equals(c.classificationType())));
    }

    @Test
    void aSampleTypeEditDiscardedAtLogoutIsGoneAfterTheNextLogin() throws Exception {
        Container trees = TestSession.sampleTypeTab(loginAsAdmin(), "Oncology Array", "Decision Trees");
        addNamed(trees, "Add a new decision tree", "New Decision Tree", "Unsaved Rule");
        try (DialogAnswerer dialogs = new DialogAnswerer("Log Out")) {
            // The Log Out answer throws away the unsaved tree, and logout returning true means the
            // session ended.
            assertTrue(call(frame::logout));
        }
        Container treesAgain = TestSession.sampleTypeTab(login(), "Oncology Array", "Decision Trees");
        // After logging in again, only the sample type's existing tree is listed.
        assertEquals(1, call(() -> DialogAnswerer.find(treesAgain, JComboBox.class).getItemCount()));
    }

    @Test
    void pdfReportOptionsAreStoredWithTheSampleType() throws Exception {
        AdminTabbedPane admin = loginAsAdmin();
        Container reports = TestSession.sampleTypeTab(admin, "Oncology Array", "PDF Reports");
        addNamed(reports, "Add a new report", "New PDF Report", "Summary");
        // Each click toggles a box. The expected codes below imply that a new report starts with
        // ISCN and the whole-genome plot on and All Events off: Summary turns ISCN off and reads
        // 010, while Full turns the plot off and All Events on and reads 101.
        SwingUtilities.invokeAndWait(() -> DialogAnswerer.findButton(reports, "Include ISCN").doClick());
        addNamed(reports, "Add a new report", "New PDF Report", "Full");
        SwingUtilities.invokeAndWait(() -> {
            DialogAnswerer.findButton(reports, "Include Whole Genome Plot").doClick();
            DialogAnswerer.findButton(reports, "All Events").doClick();
        });
        TestSession.saveSampleTypes(admin);
        // Logging out and in again makes the PDF Reports page rebuild from stored data.
        assertTrue(call(frame::logout));

        Container again = TestSession.sampleTypeTab(login(), "Oncology Array", "PDF Reports");
        JComboBox<?> names = DialogAnswerer.find(again, JComboBox.class);
        List<String> chosen = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // A copy of the loop counter, since the lambda needs an effectively final value.
            int index = i;
            chosen.add(call(() -> {
                names.setSelectedIndex(index);
                // Each report is encoded as its name followed by one digit per box in this order,
                // 1 for selected and 0 for not.
                return names.getSelectedItem() + ":" + Stream.of("Include ISCN", "Include Whole Genome Plot", "All Events")
                        .map(text -> DialogAnswerer.findButton(again, text).isSelected() ? "1" : "0").collect(Collectors.joining());
            }));
        }
        assertEquals(List.of("Summary:010", "Full:101"), chosen);
    }
}
