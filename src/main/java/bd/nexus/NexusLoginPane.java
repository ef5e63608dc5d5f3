package bd.nexus;

import bd.dataaccess.standin.StandInServer;
import bd.uiutil.I18nMainFrameLabels;

import java.util.Arrays;

import javax.swing.JOptionPane;

/**
 * Logs in against the server's users; a refused login shows why and clears the password.
 */
class NexusLoginPane extends LoginLogoutPane {

    static final String ADMIN_PRIVILEGE = "admin_operations";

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
            StandInServer.User user = StandInServer.login(userName, password);
            if (user == null) {
                refuse(I18nMainFrameLabels.translate("Invalid user name or password."));
            } else if (asAdmin && !user.getPrivileges().contains(ADMIN_PRIVILEGE)) {
                refuse(userName + " " + I18nMainFrameLabels.translate("does not have administrator rights."));
            } else {
                clearPasswordField();
                frame.showMainWindow(user.getName(), user.getPrivileges(), asAdmin);
            }
        } finally {
            Arrays.fill(password, '\0');
        }
    }

    private void refuse(String message) {
        clearPasswordField();
        JOptionPane.showMessageDialog(frame, message, I18nMainFrameLabels.translate("Login"), JOptionPane.ERROR_MESSAGE);
    }
}
