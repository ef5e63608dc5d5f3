/*
 * Panel for changing an existing user's real name, email, status and privileges, and optionally
 * setting a new password. The constructor fills the fields from the values passed in; showDialog
 * shows the panel in a new modal dialog and returns saved. save sends the update to AdminUtil
 * first and the new password second, and only when a password was typed. pwdChanged and exitDialog
 * are protected, so a subclass can replace how the password is applied or how the panel is closed.
 */
package bd.nexus.admin;

import bd.domainentities.core.AdminUtil;
import bd.domainentities.core.NexusUser;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

/**
 * Modifies a user's details, privileges and status; a password typed here replaces the user's.
 * showDialog returns true when the user was saved.
 */
public class EditUserPanel extends JPanel {

    private static final String ACTIVE = "Active";
    private static final String INACTIVE = "Inactive";

    private final Window parent;
    /**
     * Shown as a fixed label and never editable; every update and password change is addressed to
     * this name.
     */
    private final String username;
    private final JTextField realnameField = new JTextField(25);
    private final JTextField emailField = new JTextField(25);
    private final JPasswordField passwordField = new JPasswordField(25);
    private final JPasswordField confirmField = new JPasswordField(25);
    private final JComboBox<String> statusCombo = new JComboBox<>(new String[] {ACTIVE, INACTIVE});
    private final Map<String, JCheckBox> privilegeBoxes = new LinkedHashMap<>();
    private JDialog dialog;
    /**
     * Set true as soon as AdminUtil.updateUser returns, before the password step; showDialog
     * resets it.
     */
    protected boolean saved;

    public EditUserPanel(Window parent, String username, String realname, String email, List<String> privileges,
                         int status) {
        this.parent = parent;
        this.username = username;
        setLayout(new MigLayout("fillx", "[right][grow,fill]"));

        add(new JLabel("Username:"));
        add(new JLabel(username), "wrap");
        add(new JLabel("Real name:"));
        realnameField.setText(realname);
        add(realnameField, "wrap");
        add(new JLabel("Email:"));
        emailField.setText(email);
        add(emailField, "wrap");
        add(new JLabel("New password:"));
        add(passwordField, "wrap");
        add(new JLabel("Confirm password:"));
        add(confirmField, "wrap");
        add(new JLabel("Status:"));
        // Status 1 shows as Inactive and any other value as Active; save maps this back to 1 or 0,
        // so a user passed in with status 2 and saved unchanged gets status 0.
        statusCombo.setSelectedItem(status == 1 ? INACTIVE : ACTIVE);
        add(statusCombo, "growx 0, wrap");

        add(new JLabel("Privileges:"), "top");
        JPanel boxes = new JPanel(new MigLayout("insets 0, wrap 1"));
        for (String privilege : AdminUtil.privileges()) {
            // Ticks the privileges the user already has; names in privileges that
            // AdminUtil.privileges doesn't list get no box and are not in the list sent on save.
            JCheckBox box = new JCheckBox(privilege, privileges.contains(privilege));
            privilegeBoxes.put(privilege, box);
            boxes.add(box);
        }
        add(boxes, "wrap");

        JButton cancel = new JButton(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                exitDialog();
            }
        });
        JButton save = new JButton(new AbstractAction("Save") {
            @Override
            public void actionPerformed(ActionEvent e) {
                save();
            }
        });
        add(cancel, "span, split 2, align right, growx 0");
        add(save, "growx 0");
    }

    /**
     * Both password fields empty compare equal, which means the password is left alone. A mismatch
     * stops before anything is sent.
     */
    private void save() {
        char[] password = passwordField.getPassword();
        if (!Arrays.equals(password, confirmField.getPassword())) {
            JOptionPane.showMessageDialog(this, "The passwords do not match.", "Modify User", JOptionPane.ERROR_MESSAGE);
            return;
        }
        List<String> privileges = new ArrayList<>();
        privilegeBoxes.forEach((privilege, box) -> {
            if (box.isSelected()) {
                privileges.add(privilege);
            }
        });
        try {
            AdminUtil.updateUser(NexusUser.user(), username, realnameField.getText().trim(),
                                 emailField.getText().trim(), privileges,
                                 INACTIVE.equals(statusCombo.getSelectedItem()) ? 1 : 0);
            // If pwdChanged throws a CompletionException, the error shows and the dialog stays
            // open, yet saved is already true because the details were stored; closing the dialog
            // then returns true.
            saved = true;
            if (password.length > 0) {
                pwdChanged(username, new String(password));
            }
        } catch (CompletionException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Modify User", JOptionPane.ERROR_MESSAGE);
            return;
        }
        exitDialog();
    }

    protected void pwdChanged(String user, String pwd) {
        AdminUtil.setPassword(NexusUser.user(), user, pwd);
    }

    protected void exitDialog() {
        dialog.dispose();
    }

    public boolean showDialog() {
        saved = false;
        dialog = new JDialog(parent, "Modify User");
        dialog.getContentPane().add(this);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.pack();
        dialog.setLocation(DialogUtil.getCenteredLocation(parent, dialog));
        UIUtil.addEscapeListener(dialog);
        dialog.setModal(true);
        dialog.setVisible(true);
        return saved;
    }
}
