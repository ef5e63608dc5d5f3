/*
 * Builds one Preferences frame with three tabs (Circos Plot, Tracks, Table), whose contents come
 * from the preference trees given to the constructor. Callers open it at a chosen tab. Each show
 * method selects its tab index, focuses that tab's component and makes the frame visible, so the
 * frame is built once and reused. While the frame is showing it becomes the parent for popups, and
 * disposeFrame releases it.
 */
package bd.nexus.view.cn.preftree;

import bd.nexus.NexusMainFrame;
import bd.nexus.view.cn.preftree.circos.CircosPrefTree;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import legacy.bd.ui.DialogUtil;
import legacy.bd.util.SystemUtil;

/** Owns the Preferences JFrame, with one tab per preference area. */
public class PreferencesWindow {

    private static final int FACTORS_TAB = -1;
    /**
     * These indices match the order of the addTab calls in the constructor; reordering those calls
     * requires changing these values.
     */
    private static final int CIRCOS_TAB = 0;
    private static final int TRACKS_TAB = 1;
    private static final int TABLE_TAB = 2;

    private final JTabbedPane tabs = new JTabbedPane();

    private final JFrame frame = new JFrame() {
        @Override
        public void toFront() {
            // Outside macOS, restoring the NORMAL state first un-minimizes the frame, so bringing
            // it to the front makes it visible to the user.
            if (! SystemUtil.isMacPlatform()) {
                super.setExtendedState(JFrame.NORMAL);
            }
            super.toFront();
        }
    };

    public PreferencesWindow(CircosPrefTree circosPrefUI, TracksPrefTree tracksPrefUI, TablePrefTree tablePrefUI) {
        frame.setTitle("Display Preferences");
        frame.setIconImage(NexusMainFrame.ICON.getImage());
        frame.setPreferredSize(DialogUtil.getProportionalScreenDimension(0.7f, 0.8f));
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(tabs, BorderLayout.CENTER);

        tabs.addTab("Circos Plot", circosPrefUI.getRootComponent());
        tabs.addTab("Tracks", tracksPrefUI.getRootComponent());
        tabs.addTab("Table", tablePrefUI.getComponent());

        frame.setSize(1024, 600);
    }

    public void showCircosPreferences() {
        selectTab(CIRCOS_TAB);
    }

    public void showTrackPreferences() {
        selectTab(TRACKS_TAB);
    }

    public void showTablePreferences() {
        selectTab(TABLE_TAB);
    }

    private void selectTab(int tabIndex) {
        tabs.setSelectedIndex(tabIndex);
        Component tabComponent = tabs.getComponentAt(tabIndex);
        tabComponent.requestFocusInWindow();
        frame.setVisible(true);
    }

    /** Returns the appropriate component to be used as the "parent" for setting up a popup. */
    public Component parentComponentForPopup(Component defaultComponent) {
        return frame.isVisible() ? frame : defaultComponent;
    }

    public void disposeFrame() {
        frame.dispose();
    }

}
