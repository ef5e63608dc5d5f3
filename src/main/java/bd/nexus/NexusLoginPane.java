/*
 * Checks a login attempt against the server's users and privileges and hands the result to the
 * main frame. login first has the frame check the server connection, then logs the user in and
 * reads the user's privilege names. It then either opens the main window or undoes the login and
 * shows a refusal through refuse. The password array is blanked on every path, including the early
 * return and a failed login.
 */
package bd.nexus;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Privilege;
import bd.uiutil.I18nMainFrameLabels;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import legacy.bd.util.CompletionException;

/**
 * Logs in against the server's users; a refused login shows why and clears the password.
 */
class NexusLoginPane extends LoginLogoutPane {

    /**
     * The name matched against each of the user's privilege names; NexusMainFrame.showMainWindow
     * checks the same name again when it sets its admin flag.
     */
    static final String ADMIN_PRIVILEGE = Privilege.admin_operations().name();

    private final NexusMainFrame frame;

    NexusLoginPane(NexusMainFrame frame) {
        super(frame);
        this.frame = frame;
    }

    @Override
    protected void login(String userName, char[] password, boolean asAdmin) {
        try {
            if (!frame.connectToServer()) {
                return;
            }
            NexusUser user = NexusUser.login(userName, password);
            List<String> privileges = user.retrievePrivileges().stream().map(Privilege::name).collect(Collectors.toList());
            // An admin login by a user without the privilege is undone with NexusUser.logout, so
            // no session stays open behind the refusal.
            if (asAdmin && !privileges.contains(ADMIN_PRIVILEGE)) {
                NexusUser.logout();
                refuse(userName + " " + I18nMainFrameLabels.translate("does not have administrator rights."));
            } else {
                clearPasswordField();
                frame.showMainWindow(user.name(), privileges, asAdmin);
            }
        } catch (CompletionException e) {
            // The exception's message is passed through translate before it is shown.
            refuse(I18nMainFrameLabels.translate(e.getMessage()));
        } finally {
            // This runs after success, refusal, the early return and any exception alike, so
            // afterwards the caller's array holds only zero chars.
            Arrays.fill(password, '\0');
        }
    }

    private void refuse(String message) {
        clearPasswordField();
        JOptionPane.showMessageDialog(frame, message, I18nMainFrameLabels.translate("Login"), JOptionPane.ERROR_MESSAGE);
    }
}
