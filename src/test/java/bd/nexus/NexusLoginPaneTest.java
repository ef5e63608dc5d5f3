package bd.nexus;

import bd.dataaccess.standin.StandInServer;
import bd.nexus.ui.config.preferences.NexusPreferences;

import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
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
    private final List<String> messages = new ArrayList<>();
    private final AtomicBoolean watching = new AtomicBoolean(true);

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty(StandInServer.DATA_DIR_PROPERTY, dataDir.toString());
        SwingUtilities.invokeAndWait(() -> {
            frame = new NexusMainFrame(new NexusPreferences());
            pane = new NexusLoginPane(frame);
        });
        Thread closer = new Thread(this::closeMessages);
        closer.setDaemon(true);
        closer.start();
    }

    @AfterEach
    void tearDown() throws Exception {
        watching.set(false);
        SwingUtilities.invokeAndWait(() -> {
            frame.logout();
            frame.dispose();
        });
    }

    /** Dismisses each message dialog, keeping its text. */
    private void closeMessages() {
        while (watching.get()) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    JOptionPane option = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                    synchronized (messages) {
                        messages.add(String.valueOf(option.getMessage()));
                    }
                    SwingUtilities.invokeLater(window::dispose);
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void login(String name, String password, boolean asAdmin) throws Exception {
        SwingUtilities.invokeAndWait(() -> pane.login(name, password.toCharArray(), asAdmin));
    }

    @Test
    void seedAdminLogsInAndGetsPrivileges() throws Exception {
        login("admin", "admin123", true);

        assertTrue(messages.isEmpty(), messages.toString());
        assertTrue(NexusMainFrame.isAdmin());
        assertTrue(NexusMainFrame.canDeleteSamples());
        assertTrue(NexusMainFrame.canProcessSamples());
        assertTrue(NexusMainFrame.canUploadSamples());
        assertNotNull(frame.getJMenuBar());
    }

    @Test
    void wrongPasswordAndMissingAdminRightsAreRefused() throws Exception {
        login("admin", "wrong", true);
        assertEquals(List.of("Invalid user name or password."), messages);
        assertNull(frame.getJMenuBar());

        login("user", "user123", true);
        assertEquals("user does not have administrator rights.", messages.get(1));
        assertNull(frame.getJMenuBar());

        login("user", "user123", false);
        assertEquals(2, messages.size());
        assertFalse(NexusMainFrame.isAdmin());
        assertFalse(NexusMainFrame.canDeleteSamples());
        assertTrue(NexusMainFrame.canProcessSamples());
    }
}
