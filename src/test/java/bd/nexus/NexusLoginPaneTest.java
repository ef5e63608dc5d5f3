package bd.nexus;

import bd.dataaccess.standin.StandInServer;
import bd.nexus.ui.config.preferences.NexusPreferences;
import bd.testutil.DialogAnswerer;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.GlyphView;
import javax.swing.text.Position;
import javax.swing.text.View;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static bd.testutil.SwingTestCalls.call;
import static bd.testutil.SwingTestCalls.find;
import static bd.testutil.SwingTestCalls.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NexusLoginPaneTest {

    @TempDir
    Path dataDir;

    /**
     * The frame shares this object, so a test can point the server address at its own HTTPS server
     * before logging in.
     */
    private final NexusPreferences preferences = new NexusPreferences();
    private NexusMainFrame frame;
    private LoginLogoutPane pane;
    private DialogAnswerer dialogs;

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty(StandInServer.DATA_DIR_PROPERTY, dataDir.toString());
        SwingUtilities.invokeAndWait(() -> {
            frame = new NexusMainFrame(preferences);
            frame.setVisible(true);
            // Found in the same event-thread task that builds the frame, so the pane is there
            // before any login.
            pane = find(frame, LoginLogoutPane.class, p -> true);
        });
        // Made with no answer; the certificate test sets No or Yes on it later.
        dialogs = new DialogAnswerer(null);
    }

    @AfterEach
    void tearDown() throws Exception {
        dialogs.close();
        // Cleared so a trust store set by the certificate test does not reach the next test.
        System.clearProperty("nexus.truststore");
        SwingUtilities.invokeAndWait(() -> {
            frame.logout();
            frame.dispose();
        });
    }

    /** Types into the login pane's fields and clicks its Log in button. */
    private void login(String name, String password, boolean asAdmin) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The name field is the text field that is not a password field, since JPasswordField
            // extends JTextField.
            find(pane, JTextField.class, f -> !(f instanceof JPasswordField)).setText(name);
            find(pane, JPasswordField.class, f -> true).setText(password);
            find(pane, JCheckBox.class, b -> true).setSelected(asAdmin);
            JLabel button = find(pane, JLabel.class, l -> "Log in".equals(l.getText()));
            // The click goes to the pane at the label's centre, in the label's parent coordinates.
            // The assertions that follow each login rely on the login, and any dialog it raises,
            // finishing within this event-thread task.
            pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    button.getX() + button.getWidth() / 2, button.getY() + button.getHeight() / 2, 1, false));
        });
    }

    @Test
    void seedAdminLogsInAndGetsPrivileges() throws Exception {
        login("admin", "admin123", true);

        assertTrue(dialogs.messages().isEmpty(), dialogs.messages().toString());
        // The privilege checks are static methods of NexusMainFrame, read after the login.
        assertTrue(NexusMainFrame.isAdmin());
        assertTrue(NexusMainFrame.canDeleteSamples());
        assertTrue(NexusMainFrame.canProcessSamples());
        assertTrue(NexusMainFrame.canUploadSamples());
        assertNotNull(frame.getJMenuBar());
    }

    @Test
    void wrongPasswordAndMissingAdminRightsAreRefused() throws Exception {
        login("admin", "wrong", true);
        // Messages build up over the test, so the second refusal is at index 1, and the plain user
        // login adds none, which leaves two.
        assertEquals(List.of("Invalid user name or password."), dialogs.messages());
        assertNull(frame.getJMenuBar());

        login("user", "user123", true);
        assertEquals("user does not have administrator rights.", dialogs.messages().get(1));
        assertNull(frame.getJMenuBar());

        login("user", "user123", false);
        assertEquals(2, dialogs.messages().size());
        assertFalse(NexusMainFrame.isAdmin());
        assertFalse(NexusMainFrame.canDeleteSamples());
        // A plain user may process samples but not delete them.
        assertTrue(NexusMainFrame.canProcessSamples());
    }

    @Test
    void untrustedServerCertificateIsTrustedOnlyWhenTheUserSaysYes(@TempDir Path tlsDir) throws Exception {
        // The server started with these keys on a free port presents a self-signed certificate, so
        // the client has to ask before trusting it.
        KeyStore keys = selfSignedKeys(tlsDir.resolve("server.p12"));
        HttpsServer server = startTlsServer(keys);
        Path trustStore = tlsDir.resolve("trust/truststore.p12");
        // The trust store file does not exist yet; it appears only once the user accepts the
        // certificate.
        System.setProperty("nexus.truststore", trustStore.toString());
        preferences.getServerConnectivityPreferences().setServerAddress("https://127.0.0.1:" + server.getAddress().getPort());
        try {
            dialogs.setAnswer("No");
            // Answering No leaves the pane showing, with no menu bar and no trust store file.
            login("admin", "admin123", true);
            assertEquals(1, dialogs.messages().size());
            assertTrue(call(pane::isShowing));
            assertNull(frame.getJMenuBar());
            assertFalse(Files.exists(trustStore));

            dialogs.setAnswer("Yes");
            // Answering Yes completes the login and writes the server certificate into the trust
            // store under the alias 127.0.0.1.
            login("admin", "admin123", true);
            assertEquals(2, dialogs.messages().size());
            assertNotNull(frame.getJMenuBar());
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(trustStore)) {
                trusted.load(in, "changeit".toCharArray());
            }
            // The trusted certificate must be exactly the one keytool made under the alias server.
            assertEquals(keys.getCertificate("server"), trusted.getCertificate("127.0.0.1"));
        } finally {
            server.stop(0);
        }
    }

    /** A key pair with a self-signed certificate for 127.0.0.1, made by the JDK's keytool. */
    private static KeyStore selfSignedKeys(Path file) throws Exception {
        // The SAN entry puts the IP address in the certificate so it matches the host the client
        // dials; the alias server is the one the key manager and the final assertion read.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", "changeit")
                .inheritIO().start();
        // keytool must exit with 0 before its keystore file is read.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keys.load(in, "changeit".toCharArray());
        }
        return keys;
    }

    /** An HTTPS server on a free port of 127.0.0.1 that shows the certificate of those keys. */
    private static HttpsServer startTlsServer(KeyStore keys) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 takes a free port, which is read back through getAddress to build the server
        // address.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Every path answers 200 with the two bytes OK, which is enough for a connection to
        // succeed once the certificate is trusted.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("OK".getBytes());
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void changePasswordRefusesAWrongCurrentPasswordAndTheNewOneLogsIn() throws Exception {
        // NexusMainFrame.main shows a refusal thrown on the event thread as a warning; here it is recorded.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // The previous handler is kept and restored in finally, because the default handler
        // applies to the whole JVM.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            login("user", "user123", false);
            changePassword("wrong", "new456");
            // The refusal arrives on the event thread after changePassword returns, so the test
            // polls for it.
            waitFor(() -> !uncaught.isEmpty());
            assertEquals("The current password is not correct.", uncaught.get(0).getMessage());

            changePassword("user123", "new456");
            logout();
            login("user", "user123", false);
            // Only the old password's refusal is a dialog, since the earlier refusal went to the
            // handler, so the list holds one message.
            assertEquals(List.of("Invalid user name or password."), dialogs.messages());
            login("user", "new456", false);
            assertNotNull(frame.getJMenuBar());
            // The successful change and the later logins threw nothing further.
            assertEquals(1, uncaught.size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    void fontPreferencesAreSavedForTheUserAndSizeTheSampleList() throws Exception {
        dialogs.close();
        login("user", "user123", false);
        JDialog fonts = userMenuDialog("Preferences...", "Font Preferences");
        SwingUtilities.invokeAndWait(() -> {
            homePageSize(fonts).setSelectedItem("16");
            trackSize(fonts).setSelectedItem("14");
            DialogAnswerer.findButton(fonts, "Change").doClick();
        });
        logout();
        login("user", "user123", false);

        JTextField query = find(frame, JTextField.class, f -> f.isShowing());
        // Firing the query field's action runs the sample search, after which the results pane
        // fills with the seed samples.
        SwingUtilities.invokeAndWait(query::postActionEvent);
        JEditorPane results = find(frame, JEditorPane.class, p -> true);
        waitFor(() -> results.getText().contains("Proband 01"));
        assertEquals(16, call(() -> {
            String text = results.getDocument().getText(0, results.getDocument().getLength());
            View view = results.getUI().getRootView(results);
            // Descends the view tree at the offset of Status: down to a leaf, whose GlyphView font
            // is the font the sample list text is drawn in.
            while (view.getViewCount() > 0) {
                view = view.getView(view.getViewIndex(text.indexOf("Status:"), Position.Bias.Forward));
            }
            return ((GlyphView) view).getFont().getSize();
        }));
        JDialog again = userMenuDialog("Preferences...", "Font Preferences");
        // Reopening the dialog after logging in again shows the saved sizes, so they were stored
        // for the user and read back.
        assertEquals("16", call(() -> homePageSize(again).getSelectedItem()));
        assertEquals("14", call(() -> trackSize(again).getSelectedItem()));
        SwingUtilities.invokeAndWait(() -> DialogAnswerer.findButton(again, "Cancel").doClick());
    }

    private static JComboBox<?> homePageSize(JDialog fonts) {
        // The first combo box in the dialog's component order sets the home page size.
        return find(fonts, JComboBox.class, c -> true);
    }

    private static JComboBox<?> trackSize(JDialog fonts) {
        // Any combo box other than the first, which with two combo boxes is the other one.
        return find(fonts, JComboBox.class, c -> c != homePageSize(fonts));
    }

    private void changePassword(String current, String newPassword) throws Exception {
        JDialog dialog = userMenuDialog("Change Password...", "Change Password");
        SwingUtilities.invokeAndWait(() -> {
            for (String text : new String[] {current, newPassword, newPassword}) {
                // Each pass fills the first password field that is still empty, so the current,
                // new and confirmation fields get filled in that order.
                find(dialog, JPasswordField.class, f -> f.getPassword().length == 0).setText(text);
            }
            DialogAnswerer.findButton(dialog, "Change").doClick();
        });
    }

    /** Opens the menu under the user's name at the top of the Samples tab, chooses the item and gives the dialog it opens. */
    private JDialog userMenuDialog(String item, String title) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The user label is found by its tooltip, which equals the logged-in name, here user.
            Component user = find(frame, JLabel.class, l -> l.getToolTipText() != null && l.getToolTipText().equals("user"));
            // A mouse press on the label opens its popup menu.
            user.dispatchEvent(new MouseEvent(user, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, false));
        });
        AbstractButton menuItem = waitFor(() -> find(null, AbstractButton.class, b -> item.equals(b.getText()) && b.isShowing()));
        // The item acts on mouse release; the event is posted later because the dialog it opens is
        // modal.
        SwingUtilities.invokeLater(() -> menuItem.dispatchEvent(
                new MouseEvent(menuItem, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 1, 1, 1, false)));
        // Searches every window for a showing dialog with that title, not only those under the
        // frame.
        return waitFor(() -> find(null, JDialog.class, d -> d.isShowing() && title.equals(d.getTitle())));
    }

    private void logout() throws Exception {
        // Logout is in the popup of the menu bar's first menu; logging out removes the menu bar,
        // as the check below expects.
        SwingUtilities.invokeAndWait(() -> find(frame.getJMenuBar().getMenu(0).getPopupMenu(), AbstractButton.class,
                b -> "Logout".equals(b.getText())).doClick());
        assertNull(frame.getJMenuBar());
    }
}
