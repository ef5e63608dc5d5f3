/*
 * Modal dialog that collects a current password and a new one entered twice. showDialog marks the
 * result cancelled, blocks until the dialog is disposed, and returns that flag; only a successful
 * Change click clears it. The caller then reads both passwords through the getters and performs
 * the change itself. This class only checks that a new password is present and typed the same both
 * times.
 */
package bd.nexus.admin;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;

import net.miginfocom.swing.MigLayout;

/**
 * Asks for the current password and a new one typed twice. showDialog returns true when cancelled;
 * the caller reads the passwords afterwards and changes them.
 */
public class ChangePasswordDialog extends JDialog {

    private final Window parent;
    private final JPasswordField currentField = new JPasswordField(20);
    private final JPasswordField newField = new JPasswordField(20);
    private final JPasswordField confirmField = new JPasswordField(20);
    /**
     * True unless the last showDialog ended through change(); it is reset to true at each
     * showDialog, so Cancel, closing the window or any other dispose counts as cancelled.
     */
    private boolean canceled;

    public ChangePasswordDialog(Window parent) {
        super(parent, "Change Password");
        this.parent = parent;
        JPanel panel = new JPanel(new MigLayout("fillx", "[right][grow,fill]"));
        panel.add(new JLabel("Current password:"));
        panel.add(currentField, "wrap");
        panel.add(new JLabel("New password:"));
        panel.add(newField, "wrap");
        panel.add(new JLabel("Confirm new password:"));
        panel.add(confirmField, "wrap");

        JButton cancel = new JButton(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JButton change = new JButton(new AbstractAction("Change") {
            @Override
            public void actionPerformed(ActionEvent e) {
                change();
            }
        });
        panel.add(cancel, "span, split 2, align right, growx 0");
        panel.add(change, "growx 0");
        getContentPane().add(panel);
        getRootPane().setDefaultButton(change);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        UIUtil.addEscapeListener(this);
    }

    /**
     * The current password is not checked here and may be empty. getPassword returns a fresh array
     * on each call, so the two new-password arrays are compared by content with Arrays.equals; for
     * example "abc" against "abd" fails, and an empty new password is refused before the match
     * test.
     */
    private void change() {
        String problem = null;
        if (newField.getPassword().length == 0) {
            problem = "Enter a new password.";
        } else if (!Arrays.equals(newField.getPassword(), confirmField.getPassword())) {
            problem = "The new passwords do not match.";
        }
        if (problem != null) {
            JOptionPane.showMessageDialog(this, problem, "Change Password", JOptionPane.ERROR_MESSAGE);
            return;
        }
        canceled = false;
        dispose();
    }

    public boolean showDialog() {
        canceled = true;
        pack();
        setLocation(DialogUtil.getCenteredLocation(parent, this));
        // setVisible on a modal dialog blocks until dispose, so the return below reads the flag as
        // change() or cancellation left it.
        setModal(true);
        setVisible(true);
        return canceled;
    }

    public String getCurrentPassword() {
        return new String(currentField.getPassword());
    }

    public String getNewPassword() {
        return new String(newField.getPassword());
    }
}
