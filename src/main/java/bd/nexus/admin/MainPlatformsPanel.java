/*
 * Shows the two platform settings panels passed in as tabs, Array first. needsSave reports unsaved
 * changes when either panel is dirty, and onSelect refreshes both before calling back. The select
 * methods let callers jump straight to one tab.
 */
package bd.nexus.admin;

import bd.common.util.Fun;
import bd.uiutil.components.Tabview;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/** The Platforms tab: the array and the sequence-variant processing settings, one sub-tab each. */
public class MainPlatformsPanel extends JPanel implements Tabview.NeedsToSaveChecker {

    private final ArrayPlatformsPanel arrayPlatformsPanel;
    private final SNVPlatformsPanel snvPlatformsPanel;
    private final JTabbedPane tabs = new JTabbedPane();

    public MainPlatformsPanel(ArrayPlatformsPanel arrayPlatformsPanel, SNVPlatformsPanel snvPlatformsPanel) {
        super(new BorderLayout());
        this.arrayPlatformsPanel = arrayPlatformsPanel;
        this.snvPlatformsPanel = snvPlatformsPanel;
        tabs.add("Array", arrayPlatformsPanel);
        tabs.add("Sequence Variants", snvPlatformsPanel);
        add(tabs, BorderLayout.CENTER);
    }

    @Override
    public boolean needsSave() {
        // Short-circuits: the sequence-variant panel is asked only when the array panel is clean.
        return arrayPlatformsPanel.isDirty() || snvPlatformsPanel.isDirty();
    }

    /** Lists the settings again, then runs done. */
    public void onSelect(Fun<Void, Void> done) {
        arrayPlatformsPanel.reload();
        snvPlatformsPanel.reload();
        // Called synchronously after both reloads return, with null as the unused argument.
        done.eval(null);
    }

    public void selectArrayPlatformsPanel() {
        tabs.setSelectedComponent(arrayPlatformsPanel);
    }

    public void selectSeqVarPlatformsPanel() {
        tabs.setSelectedComponent(snvPlatformsPanel);
    }
}
