/*
 * Panel that builds a new user from a username, real name, email, a password typed twice and one
 * checkbox per privilege, then asks AdminUtil to create it under the current NexusUser. showDialog
 * wraps the panel in a new modal dialog and must run before the buttons are used, since both
 * buttons dispose that dialog. create validates the input and keeps the dialog open on any problem
 * or CompletionException. It sets created only after AdminUtil.createUser returns, so showDialog's
 * result reports success.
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
 * Adds a user with a password and privileges; a name that is taken is refused and the dialog stays
 * open. showDialog returns true when the user was created.
 */
public class CreateUserPanel extends JPanel {

    private final Window parent;
    private final JTextField usernameField = new JTextField(25);
    private final JTextField realnameField = new JTextField(25);
    private final JTextField emailField = new JTextField(25);
    private final JPasswordField passwordField = new JPasswordField(25);
    private final JPasswordField confirmField = new JPasswordField(25);
    /**
     * Keyed by privilege name in the order AdminUtil.privileges returned them, so the list sent on
     * creation keeps that order.
     */
    private final Map<String, JCheckBox> privilegeBoxes = new LinkedHashMap<>();
    private final JButton addButton;
    /**
     * Null until showDialog runs; each call replaces it with a new dialog.
     */
    private JDialog dialog;
    private boolean created;

    public CreateUserPanel(Window parent) {
        this.parent = parent;
        setLayout(new MigLayout("fillx", "[right][grow,fill]"));

        add(new JLabel("Username:"));
        add(usernameField, "wrap");
        add(new JLabel("Real name:"));
        add(realnameField, "wrap");
        add(new JLabel("Email:"));
        add(emailField, "wrap");
        add(new JLabel("Password:"));
        add(passwordField, "wrap");
        add(new JLabel("Confirm password:"));
        add(confirmField, "wrap");

        add(new JLabel("Privileges:"), "top");
        JPanel boxes = new JPanel(new MigLayout("insets 0, wrap 1"));
        for (String privilege : AdminUtil.privileges()) {
            JCheckBox box = new JCheckBox(privilege);
            privilegeBoxes.put(privilege, box);
            boxes.add(box);
        }
        add(boxes, "wrap");

        JButton cancel = new JButton(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        addButton = new JButton(new AbstractAction("Add") {
            @Override
            public void actionPerformed(ActionEvent e) {
                create();
            }
        });
        add(cancel, "span, split 2, align right, growx 0");
        add(addButton, "growx 0");
    }

    private void create() {
        // The username is trimmed but the password is not, so a username of only spaces is refused
        // yet a password of spaces is accepted. Checks run in the order username, password,
        // confirmation, and only the first problem is shown.
        String name = usernameField.getText().trim();
        char[] password = passwordField.getPassword();
        String problem = null;
        if (name.isEmpty()) {
            problem = "Enter a username.";
        } else if (password.length == 0) {
            problem = "Enter a password.";
        } else if (!Arrays.equals(password, confirmField.getPassword())) {
            problem = "The passwords do not match.";
        }
        if (problem != null) {
            JOptionPane.showMessageDialog(this, problem, "Add User", JOptionPane.ERROR_MESSAGE);
            return;
        }
        List<String> privileges = new ArrayList<>();
        privilegeBoxes.forEach((privilege, box) -> {
            if (box.isSelected()) {
                privileges.add(privilege);
            }
        });
        // Real name and email are trimmed and may be empty. A CompletionException, such as for a
        // taken username, shows its message and returns, leaving created false and the dialog open
        // for another try.
        try {
            AdminUtil.createUser(NexusUser.user(), name, realnameField.getText().trim(), emailField.getText().trim(),
                                 new String(password), privileges);
        } catch (CompletionException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Add User", JOptionPane.ERROR_MESSAGE);
            return;
        }
        created = true;
        dialog.dispose();
    }

    public boolean showDialog() {
        // Reset so a previous successful run doesn't carry into this result.
        created = false;
        dialog = new JDialog(parent, "Add User");
        dialog.getContentPane().add(this);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.pack();
        dialog.setLocation(DialogUtil.getCenteredLocation(parent, dialog));
        dialog.getRootPane().setDefaultButton(addButton);
        UIUtil.addEscapeListener(dialog);
        // Modal: setVisible blocks until create or Cancel disposes the dialog, and created is
        // returned afterwards.
        dialog.setModal(true);
        dialog.setVisible(true);
        return created;
    }
}
