package bd.nexus;

import bd.dataaccess.standin.StandInServer;
import bd.nexus.admin.AdminTabbedPane;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.ui.config.preferences.NexusPreferences;
import bd.testutil.DialogAnswerer;

import java.awt.Container;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import static bd.testutil.SwingTestCalls.call;
import static bd.testutil.SwingTestCalls.find;
import static bd.testutil.SwingTestCalls.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the GUI tests of the main window share: a login through the shown main frame against a
 * stand-in data folder, its main tabs, a review's Display Preferences, the admin's Sample Types tab, and removing that folder once its writers are done.
 */
final class TestSession {

    private TestSession() {
    }

    /** A shown main frame logged in through its login pane, "Login as Admin" ticked for the admin. */
    static NexusMainFrame logIn(Path dataDir, String user, String password) throws Exception {
        // Set before the frame is made, so the login below works on this test's folder.
        System.setProperty(StandInServer.DATA_DIR_PROPERTY, dataDir.toString());
        // A new program start: no sample type models left from an earlier test's session.
        SampleTypeModel.forgetLoaded();
        // A one-element array carries the frame out of the event-thread lambda.
        NexusMainFrame[] frame = new NexusMainFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new NexusMainFrame(new NexusPreferences());
            frame[0].setVisible(true);
            // The admin box is ticked only for the user "admin".
            new NexusLoginPane(frame[0]).login(user, password.toCharArray(), "admin".equals(user));
        });
        return frame[0];
    }

    /** The tabs after login: the home tab first, then the admin tab and the reviews. */
    static JTabbedPane mainTabs(NexusMainFrame frame) {
        // Depends on the frame's layout: the content pane's second child holds the tabbed pane as
        // its first child.
        return (JTabbedPane) ((Container) frame.getContentPane().getComponent(1)).getComponent(0);
    }

    /** That page of the Display Preferences window, opened by the review's button. */
    static Container displayPreferencesPage(Container review, String page) throws Exception {
        // The button is found on the test thread and clicked later on the event thread; the window
        // is then awaited by its title.
        SwingUtilities.invokeLater(find(review, AbstractButton.class, b -> "Display Preferences".equals(b.getText()))::doClick);
        JFrame prefs = waitFor(() -> find(null, JFrame.class, f -> f.isShowing() && "Display Preferences".equals(f.getTitle())));
        // Returns the named page of the window's tabbed pane, read on the event thread.
        return call(() -> {
            JTabbedPane pages = find(prefs.getContentPane(), JTabbedPane.class, t -> true);
            return (Container) pages.getComponentAt(pages.indexOfTab(page));
        });
    }

    /** The admin's Sample Types tab showing that type's details tab of that title; returns the details tab. */
    static Container sampleTypeTab(AdminTabbedPane admin, String type, String title) throws Exception {
        // Selecting the tab, the type and the detail tab happens in one event-thread call, so the
        // details are those of the type just selected.
        return call(() -> {
            admin.setSelectedIndex(admin.indexOfTab("Sample Types"));
            Container types = (Container) admin.getSelectedComponent();
            DialogAnswerer.find(types, JList.class).setSelectedValue(type, true);
            JTabbedPane details = DialogAnswerer.find(types, JTabbedPane.class);
            details.setSelectedIndex(details.indexOfTab(title));
            return (Container) details.getSelectedComponent();
        });
    }

    /** Clicks the Sample Types tab's own Save, which must be enabled. */
    static void saveSampleTypes(AdminTabbedPane admin) throws Exception {
        Container types = (Container) admin.getSelectedComponent();
        // Only a Save placed directly in the Sample Types panel matches, not a Save nested inside
        // its details.
        AbstractButton save = find(types, AbstractButton.class, b -> b.getParent() == types && "Save".equals(b.getText()));
        call(() -> {
            assertTrue(save.isEnabled());
            save.doClick();
            return null;
        });
    }

    /** Deletes the folder, trying again for a while: the review's loaders may still be writing to it. */
    static void deleteDataDir(Path dataDir) throws InterruptedException {
        // Up to 50 tries, 100 ms apart, which gives about five seconds, and the loop stops as soon
        // as the folder is gone. Reverse order deletes files before their folders; a failed delete
        // is simply tried again on the next pass.
        for (int attempt = 0; attempt < 50 && Files.exists(dataDir); attempt++) {
            try (Stream<Path> paths = Files.walk(dataDir)) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException | UncheckedIOException stillWriting) {
                // walked while a loader was writing; try again
            }
            Thread.sleep(100);
        }
    }
}
