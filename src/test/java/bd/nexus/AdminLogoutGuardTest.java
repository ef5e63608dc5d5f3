package bd.nexus;

import bd.dataaccess.standin.StandInServer;
import bd.nexus.admin.AdminTabbedPane;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.ui.config.preferences.NexusPreferences;
import bd.testutil.DialogAnswerer;

import java.awt.event.WindowEvent;
import java.nio.file.Path;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdminLogoutGuardTest {

    @TempDir
    Path dataDir;

    @Test
    void unsavedSampleTypeChangesHoldTheAdminUntilDiscarded() throws Exception {
        System.setProperty(StandInServer.DATA_DIR_PROPERTY, dataDir.toString());
        // A one-element array lets the lambda run on the event thread hand the frame back to the
        // test thread.
        NexusMainFrame[] frame = new NexusMainFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new NexusMainFrame(new NexusPreferences());
            new NexusLoginPane(frame[0]).login("admin", "admin123".toCharArray(), true);
        });
        JTabbedPane main = TestSession.mainTabs(frame[0]);
        // For an admin login, index 1 is expected to be the Admin tab.
        assertEquals("Admin", main.getTitleAt(1));

        SwingUtilities.invokeAndWait(() -> {
            SampleTypeModel sampleType = SampleTypeModel.getLoadedSampleType("Constitutional Array");
            ((AdminTabbedPane) main.getComponentAt(1)).go(sampleType);
            sampleType.markDirtyAndNotifyChanged();
        });
        try (DialogAnswerer dialogs = new DialogAnswerer("Cancel")) {
            // Closing the window asks first too.
            SwingUtilities.invokeAndWait(() -> frame[0].dispatchEvent(new WindowEvent(frame[0], WindowEvent.WINDOW_CLOSING)));
            SwingUtilities.invokeAndWait(frame[0]::logout);
            // One prompt comes from the window-closing event and one from the logout, and both are
            // cancelled.
            assertEquals(2, dialogs.messages().size());
            assertTrue(dialogs.messages().get(0).startsWith("Sample Types tab contains unsaved changes."));
            // The menu bar is still present, which shows the session survived both cancels.
            assertNotNull(frame[0].getJMenuBar());

            dialogs.setAnswer("Log Out");
            SwingUtilities.invokeAndWait(frame[0]::logout);
            // After Log Out the menu bar is gone and the main tabs are cleared.
            assertNull(frame[0].getJMenuBar());
            assertEquals(0, main.getTabCount());
        }
        SwingUtilities.invokeAndWait(frame[0]::dispose);
    }
}
