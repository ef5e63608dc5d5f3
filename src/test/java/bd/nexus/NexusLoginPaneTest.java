package bd.nexus;

import bd.dataaccess.standin.StandInServer;
import bd.nexus.ui.config.preferences.NexusPreferences;
import bd.testutil.DialogAnswerer;

import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NexusLoginPaneTest {

    @TempDir
    Path dataDir;

    private NexusMainFrame frame;
    private NexusLoginPane pane;
    private DialogAnswerer dialogs;

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty(StandInServer.DATA_DIR_PROPERTY, dataDir.toString());
        SwingUtilities.invokeAndWait(() -> {
            frame = new NexusMainFrame(new NexusPreferences());
            pane = new NexusLoginPane(frame);
        });
        dialogs = new DialogAnswerer(null);
    }

    @AfterEach
    void tearDown() throws Exception {
        dialogs.close();
        SwingUtilities.invokeAndWait(() -> {
            frame.logout();
            frame.dispose();
        });
    }

    private void login(String name, String password, boolean asAdmin) throws Exception {
        SwingUtilities.invokeAndWait(() -> pane.login(name, password.toCharArray(), asAdmin));
    }

    @Test
    void seedAdminLogsInAndGetsPrivileges() throws Exception {
        login("admin", "admin123", true);

        assertTrue(dialogs.messages().isEmpty(), dialogs.messages().toString());
        assertTrue(NexusMainFrame.isAdmin());
        assertTrue(NexusMainFrame.canDeleteSamples());
        assertTrue(NexusMainFrame.canProcessSamples());
        assertTrue(NexusMainFrame.canUploadSamples());
        assertNotNull(frame.getJMenuBar());
    }

    @Test
    void wrongPasswordAndMissingAdminRightsAreRefused() throws Exception {
        login("admin", "wrong", true);
        assertEquals(List.of("Invalid user name or password."), dialogs.messages());
        assertNull(frame.getJMenuBar());

        login("user", "user123", true);
        assertEquals("user does not have administrator rights.", dialogs.messages().get(1));
        assertNull(frame.getJMenuBar());

        login("user", "user123", false);
        assertEquals(2, dialogs.messages().size());
        assertFalse(NexusMainFrame.isAdmin());
        assertFalse(NexusMainFrame.canDeleteSamples());
        assertTrue(NexusMainFrame.canProcessSamples());
    }
}
