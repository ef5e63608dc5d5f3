/*
 * Lets the user change two font sizes, one for the home page and one for tracks and Circos plots,
 * in a modal option dialog. manageUserPreferences reads both saved values from UserPreferences and
 * fills a panel of two combo boxes with them. It writes both selections back only when the user
 * presses Change.
 */
package bd.nexus.admin;

import bd.domainentities.core.UserPreferences;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class UserFontPreferences {

  /**
   * Choices offered in both combo boxes. A saved size that is not in this list leaves the combo
   * box on its first entry, "8", because a non-editable JComboBox ignores unknown items.
   */
  private final static String[] FONT_SIZES = {"8", "9", "10", "11", "12", "14", "16"};

  private final Window parentWindow;

  public UserFontPreferences(Window parentWindow) {
    this.parentWindow = parentWindow;
  }

  public void manageUserPreferences() {
    String savedHomePageFontSize = UserPreferences.getHomepageFontPref();
    String savedTrackAndCircosFontSize = UserPreferences.getTracksAndCircosFontPref();

    PreferencesPanel preferencesPanel = new PreferencesPanel(savedHomePageFontSize, savedTrackAndCircosFontSize);
    boolean savePreferences = showDialog(preferencesPanel);

    // Both sizes are written together, even if only one changed.
    if (savePreferences) {
      UserPreferences.add(UserPreferences.HOME_PAGE_FONT_SIZE(), preferencesPanel.getUpdatedHomePageFontSize());
      UserPreferences.add(UserPreferences.TRACK_AND_CIRCOS_FONT_SIZE(), preferencesPanel.getUpdatedTrackFontSize());
    }
  }

  public boolean showDialog(JPanel preferencesPanel) {
    boolean savePreferences = false;

    String buttons[] = {"Change", "Cancel"};
    // Passing -1 as the message type shows no standard icon; "Change" is the default button.
    int retval = JOptionPane.showOptionDialog(parentWindow, preferencesPanel, "Font Preferences", JOptionPane.YES_NO_OPTION,
                                              -1, null, buttons, buttons[0]);

    // The result is the index of the pressed button, so "Change" gives 0, which equals YES_OPTION;
    // Cancel gives 1 and closing the window gives CLOSED_OPTION, and both of those leave the
    // result false.
    if (retval == JOptionPane.YES_OPTION) {
      savePreferences = true;
    }
    return savePreferences;
  }

  private static class PreferencesPanel extends JPanel {
    private JComboBox<String> homePageFontSize;
    private JComboBox<String> trackAndCircosFontSize;

    PreferencesPanel(String savedHomePageFontSize, String savedTrackFontSize) {
      initComponents(savedHomePageFontSize, savedTrackFontSize);
    }

    private void initComponents(String savedHomePageFontSize, String savedTrackFontSize) {
      // Two columns, labels and then a growing field column 5 pixels apart, with 10 pixels between
      // the two rows.
      setLayout(new MigLayout("", "[]5[grow]", "[]10[]"));

      String labelConstraints = "align right";
      String fieldConstraints = "height 27, width 50, align right, wrap";

      add(new JLabel("Home page font size:"), labelConstraints);
      homePageFontSize = new JComboBox<>(FONT_SIZES);
      homePageFontSize.setSelectedItem(savedHomePageFontSize);
      add(homePageFontSize, fieldConstraints);

      add(new JLabel("Track and Circos Plot font size:"), labelConstraints);
      trackAndCircosFontSize = new JComboBox<>(FONT_SIZES);
      trackAndCircosFontSize.setSelectedItem(savedTrackFontSize);
      add(trackAndCircosFontSize, fieldConstraints);
    }

    private String getUpdatedHomePageFontSize() {
      // A non-empty, non-editable combo box always has a selection, so this returns one of
      // FONT_SIZES.
      return homePageFontSize.getSelectedItem().toString();
    }

    private String getUpdatedTrackFontSize() {
      return trackAndCircosFontSize.getSelectedItem().toString();
    }
  }
}
