/*
 * Admin panel that lists user accounts in a table and lets the admin add or edit them. populate
 * fetches the users through a worker, swaps in a new array that the inner table model reads
 * directly, and then keeps a row selected. Add and edit open CreateUserPanel or EditUserPanel
 * dialogs and call populate again after a successful save. When the edited account is the
 * logged-in user, registered AdminListeners are told to log in again after a password change, or
 * are told of an admin change after a save that leaves the user an admin.
 */
package bd.nexus.admin;

import bd.domainentities.core.AdminUtil;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Privilege;
import bd.domainentities.core.UserInfo;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.I18nLabels;
import bd.uiutil.UIResources;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import legacy.bd.aui.AuiTable;

import net.miginfocom.swing.MigLayout;

public class UsersPanel extends JPanel {

  public static final ImageIcon plusIcon = UIResources.loadIcon("plus.png");
  public static final ImageIcon minusIcon = UIResources.loadIcon("minus.png");
  public static final ImageIcon editIcon = UIResources.loadIcon("edit.png");

  private Window parent;
  private UserTableModel userTablemodel;
  private UserInfo[] userInfoArray;
  JButton plus;
  JButton edit;
  AuiTable tbl;

  UsersPanel(Window parent) {
    this.parent = parent;
    // Starts empty so that the table model reports zero rows before the first populate.
    userInfoArray = new UserInfo[0];
    initComponents();
  }

  private void initComponents() {
    this.setLayout(new MigLayout("fill", "", ""));
    userTablemodel = new UserTableModel();
    tbl = new AuiTable(userTablemodel);
    tbl.getTable().setColumnControlVisible(false);
    // The table spans the full width and grows, and the two buttons sit on the row below it.
    add(tbl, "span,grow,wrap");

    plus = new JButton(plusIcon);
    plus.setToolTipText("Add User");
    edit = new JButton(editIcon);
    edit.setToolTipText("Modify User");

    add(plus);
    add(edit);

    plus.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent actionEvent) {
            userTablemodel.addNewUser();
          }
        });

    edit.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent actionEvent) {
            userTablemodel.editUser(tbl.getTable().getSelectedRows());
          }
        });

    // Edit is enabled only when exactly one row is selected.
    tbl.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        final int selectedRows = tbl.getTable().getSelectedRows().length;
        edit.setEnabled(selectedRows == 1);
      }
    });
  }

  public void populate() {
    // When isBiodiscovery() is true for the current user, nothing is fetched and the table stays
    // as it was.
    if (NexusUser.user().isBiodiscovery()) {
      return;
    }

    new BdProgresslessWorker<UserInfo[]>() {
      @Override
      protected UserInfo[] build() {
        return AdminUtil.listUsers(NexusUser.user());
      }

      @Override
      protected void use(UserInfo[] users) {
        // The selection is read before the data change, because fireTableDataChanged clears the
        // JTable selection.
        int row = tbl.getTable().getSelectedRow();

        userInfoArray = users;
        userTablemodel.fireTableDataChanged();

        // The old row index is clamped into the new table. With no prior selection, the first row
        // is picked; if row 7 was selected and the list shrank to 4 rows, row 3 is picked. An
        // empty list leaves row at -1, so nothing is selected.
        if (row < 0) {
          row = 0;
        }
        if (row >= tbl.getTable().getRowCount()) {
          row = tbl.getTable().getRowCount() - 1;
        }
        if (row >= 0) {
          tbl.getTable().setRowSelectionInterval(row, row);
        }
      }
    }.start();
  }

  private class UserTableModel extends AbstractTableModel {
    /**
     * The order of these columns must match the cases in getValueAt.
     */
    private final String[] columns = {I18nLabels.translate("userInfoPanel.Username"),
                                      I18nLabels.translate("userInfoPanel.RealName"),
                                      I18nLabels.translate("userInfoPanel.Email"),
                                      I18nLabels.translate("userInfoPanel.AdminPermission"),
                                      I18nLabels.translate("userInfoPanel.Status")};
    private static final String ACTIVE = "Active";
    private static final String INACTIVE = "Inactive";


    @Override
    public int getRowCount() {
      return userInfoArray.length;
    }

    @Override
    public int getColumnCount() {
      return columns.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
      return columns[columnIndex];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      UserInfo userInfo = userInfoArray[rowIndex];
      switch (columnIndex) {
      case 0:
        return userInfo.username();
      case 1:
        return userInfo.realname();
      case 2:
        return userInfo.email();
      case 3:
        // Shows "Yes" only when the user holds the admin_operations privilege.
        return userInfo.hasPrivilege(Privilege.admin_operations().name()) ? "Yes" : "No";
      case 4:
        // A status of 1 means inactive; any other value shows as active.
        return userInfo.status() == 1 ? INACTIVE : ACTIVE;
      }
      return null;
    }

    public void addNewUser() {
      boolean success = new CreateUserPanel(parent).showDialog();
      if (success) {
        // Reloads the whole list through the outer panel, so the new user appears.
        populate();
      }
    }

    private boolean isCurrentUser(UserInfo userInfo) {
      // Compares usernames with the name of the logged-in user.
      return userInfo.username().equals(NexusUser.user().name());
    }

    private void editUser(int[] selectedRows) {
      // The edit button may be clicked before any row is selected
      if (selectedRows.length == 0) {
        return;
      }
      // Only the first selected row is used; viewToModel maps the view index to the array index,
      // since the two differ when the table reorders rows.
      final UserInfo userInfo = userInfoArray[tbl.viewToModel(selectedRows[0])];

      EditUserPanel editUserPanel = new EditUserPanel(parent,
                                                      userInfo.username(),
                                                      userInfo.realname(),
                                                      userInfo.email(),
                                                      userInfo.privileges(),
                                                      userInfo.status()) {
        @Override
        protected void exitDialog() {
          super.exitDialog();

          if (saved && isCurrentUser(userInfo)) {
            new BdProgresslessWorker<Boolean>() {
              @Override
              protected Boolean build() {
                return NexusUser.user().adminStore().isAdmin();
              }

              @Override
              protected void use(Boolean isAdmin) {
                if (isAdmin) {
                  fireAdminChange();
                }
              }
            }.start();
          }
        }

        @Override
        protected void pwdChanged(String user, String pwd) {
          super.pwdChanged(user, pwd);
          if (isCurrentUser(userInfo)) {
            fireRelogin(user, pwd);
          }
        }
      };

      boolean success = editUserPanel.showDialog();
      if (success) {
        populate();
      }
    }
  }

  public interface AdminListener {

    void adminChanged();

    void relogin(String user, String pwd);
  }

  /**
   * A HashSet ignores a second add of the same listener, and it gives no fixed order for
   * notifications.
   */
  final Set<AdminListener> adminListeners = new HashSet<>();

  public void addAdminListener(AdminListener l) {
    adminListeners.add(l);
  }

  void fireRelogin(String user, String pwd) {
    for (AdminListener l : adminListeners) {
      l.relogin(user, pwd);
    }
  }

  void fireAdminChange() {
    for (AdminListener l : adminListeners) {
      l.adminChanged();
    }
  }
}
