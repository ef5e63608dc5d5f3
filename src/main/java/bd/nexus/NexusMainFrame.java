/*
 * Hosts the login pane and the main tabs in one window and switches between them with a card
 * layout. The login pane calls connectToServer and then showMainWindow. showMainWindow sets the
 * static privilege flags that other classes read through the static getters, builds the samples
 * tab and, for admins, the admin tab, and starts the region update check. logout and exit both
 * first ask the admin pane and the home panel whether they may close. logout then clears the
 * session, flags and tabs and returns to the login card, while exit saves preferences and ends the
 * process.
 */
package bd.nexus;

import bd.dataaccess.http.SharedConfig;
import bd.dataaccess.standin.StandInServer;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.ProcessingUsageConfig;
import bd.domainentities.core.UserPreferences;
import bd.nexus.admin.AdminTabbedPane;
import bd.nexus.admin.ArrayPlatformsPanel;
import bd.nexus.admin.MainPlatformsPanel;
import bd.nexus.admin.SNVPlatformsPanel;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.SampleTypePanel;
import bd.nexus.admin.UsersPanel;
import bd.nexus.admin.region.ResourceUpdateCheck;
import bd.nexus.admin.region.ZippedRegionsUpdateStore;
import bd.nexus.admin.linkedsamples.LinkLabelsAccessor;
import bd.nexus.admin.linkedsamples.LinkLabelsAdminForm;
import bd.nexus.hpo.HpoUiHelper;
import bd.nexus.ui.config.preferences.MainWindowPreferences;
import bd.nexus.ui.config.preferences.NexusPreferences;
import bd.nexus.ui.config.preferences.persist.json.JsonPersist;
import bd.uiutil.I18nMainFrameLabels;
import bd.uiutil.UIResources;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeListener;

import legacy.bd.util.CompletionException;

/**
 * The program's window: the login pane, and after login the main tabs.
 */
public class NexusMainFrame extends JFrame {

    public static final ImageIcon ICON = UIResources.loadIcon("via_logo.png");

    /**
     * Set in showMainWindow and cleared in logout; being static, they hold one session's rights at
     * a time and are read through the static getters without a frame reference.
     */
    static boolean canProcessSamples;
    private static boolean admin;
    private static boolean canDeleteSamples;
    private static boolean canUploadSamples;

    /**
     * LOGIN_CARD and MAIN_CARD name the cards of content; LAST_UPDATE_CHECK is the preference key
     * holding the time in milliseconds of the last completed update check, and REGION_UPDATES is
     * the path of the update archive that checkResourceUpdates looks for.
     */
    private static final String LOGIN_CARD = "login";
    private static final String LAST_UPDATE_CHECK = "lastUpdateCheck";
    private static final String REGION_UPDATES = "updates/regions.zip";
    private static final String MAIN_CARD = "main";

    private final NexusPreferences preferences;
    private final CardLayout cards = new CardLayout();
    private final JPanel content = new JPanel(cards);
    private final NexusLoginPane loginPane;
    private final JTabbedPane tabs = new JTabbedPane();
    private final JMenuBar menuBar = new JMenuBar();
    private final JLabel statusBar = new JLabel();
    /**
     * Both are null while logged out, and adminPane also stays null for a non-admin; logout, exit
     * and checkResourceUpdates test for that.
     */
    private AdminTabbedPane adminPane;
    private NexusHomePanel homePanel;
    /**
     * Kept in a field so that logout can remove the same instance. showMainWindow adds it only
     * after the tabs are filled, so adding the tabs does not call onSelect.
     */
    private final ChangeListener homeSelection = e -> {
        if (homePanel != null && tabs.getSelectedComponent() == homePanel) {
            homePanel.onSelect();
        }
    };

    NexusMainFrame(NexusPreferences preferences) {
        super(I18nMainFrameLabels.translate("DNA Sample Review"));
        this.preferences = preferences;
        if (ICON != null) {
            setIconImage(ICON.getImage());
        }
        // Closing the window goes through exit, which may refuse; any other close operation would
        // close the window even when the admin pane or an open review declines.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });

        loginPane = new NexusLoginPane(this);
        JPanel loginCard = new JPanel(new GridBagLayout());
        // Fixed preferred size; the single-component GridBagLayout of loginCard centres the pane
        // at that size.
        loginPane.setPreferredSize(new Dimension(453, 555));
        loginCard.add(loginPane);
        content.add(loginCard, LOGIN_CARD);

        JPanel mainCard = new JPanel(new BorderLayout());
        mainCard.add(tabs, BorderLayout.CENTER);
        // Hidden until showStatusBar is called.
        statusBar.setVisible(false);
        mainCard.add(statusBar, BorderLayout.SOUTH);
        content.add(mainCard, MAIN_CARD);
        setContentPane(content);

        JMenu fileMenu = new JMenu(I18nMainFrameLabels.translate("File"));
        JMenuItem logout = new JMenuItem(I18nMainFrameLabels.translate("Logout"));
        logout.addActionListener(e -> logout());
        JMenuItem exit = new JMenuItem(I18nMainFrameLabels.translate("Exit"));
        exit.addActionListener(e -> exit());
        fileMenu.add(logout);
        fileMenu.add(exit);
        menuBar.add(fileMenu);

        // The window reopens at the size that exit saved; when it was maximized, the maximized
        // state is applied on top of that stored size.
        MainWindowPreferences windowPrefs = preferences.getMainWindowPreferences();
        setSize(windowPrefs.getWidth(), windowPrefs.getHeight());
        setLocationRelativeTo(null);
        if (windowPrefs.isMaximized()) {
            setExtendedState(MAXIMIZED_BOTH);
        }
        // The frame starts on the login card with no menu bar.
        showLogin();
    }

    public static boolean isAdmin() {
        return admin;
    }

    public static boolean canDeleteSamples() {
        return canDeleteSamples;
    }

    public static boolean canProcessSamples() {
        return canProcessSamples;
    }

    public static boolean canUploadSamples() {
        return canUploadSamples;
    }

    /**
     * For an https server, checks its certificate first; an untrusted one is shown and trusted
     * only when the user says so. False when the login must not go on.
     */
    boolean connectToServer() {
        String address = preferences.getServerConnectivityPreferences().getServerAddress();
        if (address == null || !address.trim().toLowerCase(Locale.ROOT).startsWith("https://")) {
            return true;
        }
        address = address.trim();
        try {
            SslCertificateManager manager = new SslCertificateManager(new SharedConfig());
            SslCertificateManager.SslCertificateResult result = manager.testConnection(address);
            // A chain the JVM already accepts needs no question to the user.
            if (result.getTrustException() == null) {
                return true;
            }
            // The dialog text is the trust failure message followed, for each certificate of the
            // chain, by its subject, issuer and validity period.
            StringBuilder chain = new StringBuilder(result.getTrustException().getMessage()).append("\n");
            for (Certificate certificate : result.getCertChain()) {
                X509Certificate x509 = (X509Certificate) certificate;
                chain.append("\nSubject: ").append(x509.getSubjectX500Principal().getName())
                        .append("\nIssuer: ").append(x509.getIssuerX500Principal().getName())
                        .append("\nValid: ").append(x509.getNotBefore()).append(" - ").append(x509.getNotAfter())
                        .append("\n");
            }
            JTextArea text = new JTextArea(chain.toString(), 12, 60);
            text.setEditable(false);
            int answer = JOptionPane.showConfirmDialog(this,
                    new Object[] {I18nMainFrameLabels.translate("The server's certificate is not trusted. Trust it?"), new JScrollPane(text)},
                    I18nMainFrameLabels.translate("Untrusted certificate"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer != JOptionPane.YES_OPTION) {
                return false;
            }
            manager.addTrustedCertificate((X509Certificate) result.getCertChain()[0], URI.create(address).getHost());
            return true;
        } catch (IOException | GeneralSecurityException | CompletionException | IllegalArgumentException e) {
            JOptionPane.showMessageDialog(this, I18nMainFrameLabels.translate("Could not connect to") + " " + address + ": " + e.getMessage(),
                    I18nMainFrameLabels.translate("Login"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    public void showStatusBar(String text) {
        statusBar.setText(text);
        statusBar.setVisible(true);
    }

    public void hideStatusBar() {
        statusBar.setVisible(false);
    }

    void showMainWindow(String userName, List<String> privileges, boolean asAdmin) {
        // Admin rights need both the admin login choice and the privilege.
        admin = asAdmin && privileges.contains(NexusLoginPane.ADMIN_PRIVILEGE);
        // Privileges are matched by exact name; any that are missing leave their flag false.
        canDeleteSamples = privileges.contains("delete_samples");
        canProcessSamples = privileges.contains("process_samples");
        canUploadSamples = privileges.contains("upload_samples");
        // The user's preferences are loaded before the panels are built and before
        // checkResourceUpdates reads its settings from them.
        UserPreferences.load(userName);
        setTitle(I18nMainFrameLabels.translate("DNA Sample Review") + " - " + userName + (admin ? " (admin)" : ""));
        setJMenuBar(menuBar);
        NexusUser user = NexusUser.user();
        // The same platform and sample type panels are passed to both the admin pane and the home
        // panel, so both tabs share them.
        ArrayPlatformsPanel arrayPlatforms = new ArrayPlatformsPanel();
        SNVPlatformsPanel snvPlatforms = new SNVPlatformsPanel();
        SampleTypePanel sampleTypePanel = new SampleTypePanel();
        if (admin) {
            // The anonymous subclass forwards updateHomePanel to homePanel, which is assigned only
            // below, so the forward works only after the home panel has been built.
            adminPane = new AdminTabbedPane(this, user, new ProcessingUsageConfig(user.systemDataStore()), sampleTypePanel,
                    arrayPlatforms, snvPlatforms, new MainPlatformsPanel(arrayPlatforms, snvPlatforms),
                    new LinkLabelsAdminForm(new LinkLabelsAccessor())) {
                @Override
                public void updateHomePanel() {
                    homePanel.sampleTypesChanged();
                }
            };
        }
        try {
            // loadBlockingFromServer waits for the HPO data on this thread. An IOException is
            // rethrown as a CompletionException, which reportUncaught shows to the user when it
            // reaches the event thread.
            homePanel = new NexusHomePanel(this, tabs, preferences, HpoUiHelper.loadBlockingFromServer(user.resourceStore()),
                    adminPane, sampleTypePanel, arrayPlatforms, snvPlatforms);
        } catch (IOException e) {
            throw new CompletionException(e);
        }
        tabs.addTab(I18nMainFrameLabels.translate("Samples"), homePanel);
        if (admin) {
            // The listener reacts to edits of the logged-in account in the users panel:
            // adminChanged offers a logout, and relogin logs in again with the new credentials
            // while the main window stays open.
            adminPane.getUsersPanel().addAdminListener(new UsersPanel.AdminListener() {
                @Override
                public void adminChanged() {
                    if (JOptionPane.showConfirmDialog(NexusMainFrame.this, I18nMainFrameLabels.translate("Your account was changed. Log in again now?"),
                            I18nMainFrameLabels.translate("Login"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        logout();
                    }
                }

                @Override
                public void relogin(String user, String pwd) {
                    NexusUser.login(user, pwd.toCharArray());
                }
            });
            tabs.addTab(I18nMainFrameLabels.translate("Admin"), adminPane);
            // The admin pane is filled only after it has been added as a tab.
            adminPane.populateUI();
            adminPane.populateTaskQueuePanel();
        }
        tabs.addChangeListener(homeSelection);
        cards.show(content, MAIN_CARD);
        revalidate();
        // The update check runs last, once the main card is shown.
        checkResourceUpdates();
    }

    void selectAdminTab() {
        tabs.setSelectedComponent(adminPane);
    }

    /** The check for updated provided region lists, at most once in the user's chosen number of days. */
    private void checkResourceUpdates() {
        // The frequency is in days, with a default of 7, and a negative value turns the check off.
        // The last check is 0 when it was never recorded, so the first login checks. For example,
        // with frequency 7 and a last check 3 days ago, 3 days is less than 7 days and the method
        // returns. A frequency of 0 checks at every login, and a missing or unreadable archive
        // skips the check.
        int frequency = Integer.parseInt(UserPreferences.get(UserPreferences.CHECK_UPDATE_FREQUENCY(), "7"));
        long lastCheck = Long.parseLong(UserPreferences.get(LAST_UPDATE_CHECK, "0"));
        Path updates = StandInServer.file(REGION_UPDATES);
        if (frequency < 0 || System.currentTimeMillis() - lastCheck < TimeUnit.DAYS.toMillis(frequency) || !Files.isReadable(updates)) {
            return;
        }
        // A non-admin has no admin pane, so a null regions tree map is passed in that case.
        ResourceUpdateCheck check = new ResourceUpdateCheck(this, adminPane == null ? null : adminPane.getRegionsPanel().getRegionsTreeMap(),
                null, NexusUser.user(), admin, frequency, new ZippedRegionsUpdateStore(updates.toString(), true, "ReleaseNotes.html"));
        // The time is recorded in the continuation passed to assignKont rather than here, so it is
        // stored only when the check runs that continuation.
        check.assignKont(() -> {
            UserPreferences.add(LAST_UPDATE_CHECK, Long.toString(System.currentTimeMillis()));
            UserPreferences.store();
        });
        check.start(false);
    }

    /** False when an admin tab or an open review keeps the user logged in. */
    boolean logout() {
        // Either panel may veto the logout; in that case nothing has changed yet and the user
        // stays logged in.
        if (adminPane != null && !adminPane.checkDeselect()) {
            return false;
        }
        if (homePanel != null && !homePanel.closeSampleTabsForLogout()) {
            return false;
        }
        adminPane = null;
        homePanel = null;
        // Preferences are stored before NexusUser.logout, while they still belong to the user who
        // is leaving.
        UserPreferences.store();
        NexusUser.logout();
        // Loaded sample types are forgotten so that the next user loads them afresh.
        SampleTypeModel.forgetLoaded();
        // The flags are reset so that the static getters report no rights while logged out.
        admin = false;
        canDeleteSamples = false;
        canProcessSamples = false;
        canUploadSamples = false;
        // The listener is removed here because showMainWindow adds it again; without the removal,
        // every login would add one more copy.
        tabs.removeChangeListener(homeSelection);
        tabs.removeAll();
        showLogin();
        return true;
    }

    private void showLogin() {
        setTitle(I18nMainFrameLabels.translate("DNA Sample Review"));
        setJMenuBar(null);
        loginPane.clearPasswordField();
        cards.show(content, LOGIN_CARD);
        revalidate();
        repaint();
    }

    private void exit() {
        // These are the same vetoes as in logout; if either panel refuses, the program keeps
        // running.
        if (adminPane != null && !adminPane.checkDeselect()) {
            return;
        }
        if (homePanel != null && !homePanel.closeSampleTabsForLogout()) {
            return;
        }
        UserPreferences.store();
        MainWindowPreferences windowPrefs = preferences.getMainWindowPreferences();
        // The maximized state is always saved, but the size only when the window is not maximized,
        // so the stored size stays the normal window size. For example, a window maximized from
        // 800x600 keeps 800x600 stored.
        windowPrefs.setMaximized((getExtendedState() & MAXIMIZED_BOTH) == MAXIMIZED_BOTH);
        if (!windowPrefs.isMaximized()) {
            windowPrefs.setWidth(getWidth());
            windowPrefs.setHeight(getHeight());
        }
        // A failure to save preferences is printed and does not stop the exit.
        try {
            new JsonPersist().save(preferences);
        } catch (CompletionException e) {
            System.err.println(e.getMessage());
        }
        dispose();
        // System.exit also ends the JavaFX toolkit, which setImplicitExit(false) would otherwise
        // keep alive.
        System.exit(0);
    }

    public static void main(String[] args) {
        // Preferences are read before any window exists, since the frame's constructor sizes the
        // window from them.
        NexusPreferences preferences = new JsonPersist().load();
        // The JavaFX panes and dialogs need the toolkit running for the whole session.
        Platform.startup(() -> Platform.setImplicitExit(false));
        // The handler applies to every thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(NexusMainFrame::reportUncaught);
        // The frame is built and shown on the event thread.
        SwingUtilities.invokeLater(() -> new NexusMainFrame(preferences).setVisible(true));
    }

    /** A user action refused with a CompletionException on the event thread tells the user why. */
    private static void reportUncaught(Thread thread, Throwable e) {
        // Only a CompletionException on the event thread gets a dialog; anything else, or anything
        // on another thread, is printed with the thread name before the stack trace.
        if (e instanceof CompletionException && SwingUtilities.isEventDispatchThread()) {
            JOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                    e.getMessage(), "", JOptionPane.WARNING_MESSAGE);
        } else {
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            e.printStackTrace();
        }
    }
}
