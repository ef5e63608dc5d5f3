/*
 * Implements NewHomePanel's tab and navigation hooks on the main window's tabbed pane. Open sample
 * reviews are the SampleTabContent components in that pane, looked up by sample name each time, so
 * the pane itself is the only record of what is open. Every tab it adds gets a header with a close
 * button whose action decides how that tab is torn down. Admin links switch to the admin tab and
 * drive the admin panels only when an admin pane exists. Background work is listed in the frame's
 * status bar while it is pending.
 */
package bd.nexus;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.ProcessingUsageConfig;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.admin.AdminTabbedPane;
import bd.nexus.admin.ArrayPlatformsPanel;
import bd.nexus.admin.SNVPlatformsPanel;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.SampleTypePanel;
import bd.nexus.admin.linkedsamples.LinkLabelsAccessor;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.resource.NexusResources;
import bd.nexus.ui.config.preferences.NexusPreferences;
import bd.nexus.view.cn.aggview.AggViewTabPanel;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.profileview.OncProfileViewPanel;
import bd.nexus.view.profileview.ProfileLink;
import bd.uiutil.BdProgresslessWorker;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The Samples tab of the main window: the sample search, with the review, multi-sample and profile
 * tabs it opens beside it, and its links into the admin tabs.
 */
class NexusHomePanel extends NewHomePanel {

    private final NexusMainFrame frame;
    private final JTabbedPane tabs;
    private final NexusPreferences preferences;
    private final AdminTabbedPane adminPane;
    private final SampleTypePanel sampleTypePanel;
    private final ArrayPlatformsPanel arrayPlatforms;
    private final SNVPlatformsPanel snvPlatforms;
    /**
     * Workers still running, with their descriptions; insertion order keeps the status bar text in
     * the order the work began.
     */
    private final Map<BdProgresslessWorker<?>, String> pending = new LinkedHashMap<>();

    NexusHomePanel(NexusMainFrame frame, JTabbedPane tabs, NexusPreferences preferences, HPOAccessor hpoAccessor,
                   AdminTabbedPane adminPane, SampleTypePanel sampleTypePanel, ArrayPlatformsPanel arrayPlatforms,
                   SNVPlatformsPanel snvPlatforms) {
        // The super constructor runs before any field is set, so the organism comes from the
        // static organism() rather than from this panel.
        super(new LinkLabelsAccessor(),
              new RegionSymbolTracksByBuild(organism(), NexusUser.user().resourceStore()),
              hpoAccessor, new ProcessingUsageConfig(NexusUser.user().systemDataStore()));
        this.frame = frame;
        this.tabs = tabs;
        this.preferences = preferences;
        this.adminPane = adminPane;
        this.sampleTypePanel = sampleTypePanel;
        this.arrayPlatforms = arrayPlatforms;
        this.snvPlatforms = snvPlatforms;
    }

    private static String organism() {
        // Takes the first organism key of the map; an empty map makes next throw
        // NoSuchElementException.
        return NexusResources.getInstance().getOrganismBuildMap().keySet().iterator().next();
    }

    /** Whether every open review lets the user log out; the reviews are closed when they do. */
    boolean closeSampleTabsForLogout() {
        // Every review is asked before any is closed, so a refusal leaves all of them open and
        // selects the refusing one.
        for (SampleTabContent content : sampleTabs()) {
            if (!content.confirmLogout()) {
                tabs.setSelectedComponent(content);
                return false;
            }
        }
        for (SampleTabContent content : sampleTabs()) {
            // onClose is run on each review, but the tabs stay in the pane.
            content.onClose();
        }
        return true;
    }

    private List<SampleTabContent> sampleTabs() {
        List<SampleTabContent> result = new ArrayList<>();
        // Only direct children of the pane are scanned, in tab order.
        for (Component c : tabs.getComponents()) {
            if (c instanceof SampleTabContent) {
                result.add((SampleTabContent) c);
            }
        }
        return result;
    }

    private SampleTabContent sampleTab(String sampleName) {
        for (SampleTabContent content : sampleTabs()) {
            // Matched by sample name; the first open review of that name wins, and null means none
            // is open.
            if (content.getSample().name().equals(sampleName)) {
                return content;
            }
        }
        return null;
    }

    private void addClosableTab(String title, Component content, Runnable onClose, boolean select) {
        JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        header.setOpaque(false);
        header.add(new JLabel(title));
        JButton close = new JButton("x");
        close.setBorderPainted(false);
        close.setContentAreaFilled(false);
        close.setToolTipText("Close");
        close.addActionListener(e -> onClose.run());
        header.add(close);
        // The tab must be added before its index can be looked up, and the custom header then
        // replaces the plain title.
        tabs.addTab(title, content);
        tabs.setTabComponentAt(tabs.indexOfComponent(content), header);
        if (select) {
            tabs.setSelectedComponent(content);
        }
    }

    @Override
    protected String getSelectedOrganism() {
        return organism();
    }

    @Override
    protected boolean performLogout() {
        return frame.logout();
    }

    @Override
    protected SampleDrillDownWindow getSampleReviewWindow(Sample sample) {
        SampleTabContent content = sample == null ? null : sampleTab(sample.name());
        return content == null ? null : content.getSampleWin();
    }

    @Override
    protected Sample getOpenSample(String sampleName) {
        SampleTabContent content = sampleTab(sampleName);
        return content == null ? null : content.getSample();
    }

    @Override
    void gotoProcessingType(SampleTypeModel sampleType, String setting) {
        // Without an admin pane the link does nothing.
        if (adminPane != null) {
            frame.selectAdminTab();
            adminPane.showArrayPlatforms();
            arrayPlatforms.select(setting);
        }
    }

    @Override
    void gotoSampleType(SampleTypeModel sampleType) {
        if (adminPane != null) {
            frame.selectAdminTab();
            adminPane.go(sampleType);
        }
    }

    @Override
    void gotoDecisionTree(SampleTypeModel sampleType, String ruleName) {
        if (adminPane != null) {
            // The sample type is shown first, so the decision tree is opened inside its panel.
            gotoSampleType(sampleType);
            sampleTypePanel.goDecisionTree(sampleType, ruleName);
        }
    }

    @Override
    void gotoSeqVarProcessingType(SampleTypeModel sampleType, String setting) {
        if (adminPane != null) {
            frame.selectAdminTab();
            adminPane.showSeqVarPlatforms();
            snvPlatforms.select(setting);
        }
    }

    /** The array processing settings of the sample type's platform. */
    @Override
    String[] getAvailableSettings(SampleTypeModel sampleType) {
        String folder = NexusResources.pathToPlatform(sampleType.getOrganism(), sampleType.getBuild(),
                sampleType.getManufacturer(), sampleType.getPlatform()) + "/settings";
        // Lists the platform's settings folder and keeps only JSON files, named without the
        // extension, e.g. Default.json gives Default.
        return NexusUser.user().resourceStore().list(folder).stream()
                .filter(file -> file.endsWith(".json"))
                .map(file -> file.substring(0, file.length() - ".json".length()))
                .toArray(String[]::new);
    }

    @Override
    void closeSampleTab(String sampleName, boolean deleted, boolean sampleExists) {
        SampleTabContent content = sampleTab(sampleName);
        if (content != null) {
            // Whether the review is on screen is read before removal, because removing it changes
            // the selection; only then is the home tab brought forward.
            boolean selected = tabs.getSelectedComponent() == content;
            content.onClose();
            tabs.remove(content);
            if (selected) {
                selectHomeTab();
            }
        }
    }

    @Override
    void closeSampleTab(Sample sample) {
        closeSampleTab(sample.name(), false, true);
    }

    @Override
    protected void selectHomeTab() {
        tabs.setSelectedComponent(this);
    }

    @Override
    protected void selectProfilesTab(ProfileLink profileLink) {
        OncProfileViewPanel panel = profilesTab(profileLink.getBuild());
        panel.showProfile(profileLink);
        tabs.setSelectedComponent(panel);
    }

    @Override
    protected void selectSampleTab(Sample sample) {
        SampleTabContent content = sampleTab(sample.name());
        if (content != null) {
            tabs.setSelectedComponent(content);
        }
    }

    @Override
    protected boolean isSampleTabOpen(String sampleName) {
        return sampleTab(sampleName) != null;
    }

    @Override
    public void addSampleTab(SampleTabContent tabContent, boolean selectTab) {
        addClosableTab(tabContent.getSample().getDisplayName(), tabContent, () -> {
            // The close button asks the review first and closes it only when it agrees.
            if (tabContent.confirmClose()) {
                closeSampleTab(tabContent.getSample());
            }
        }, selectTab);
    }

    @Override
    protected void addAggregateViewTab(AggViewTabPanel avTabPanel, Action closeAction, boolean selectTab) {
        addClosableTab("Multi-Sample View", avTabPanel, () -> {
            // The caller's close action is run with an event sourced from the panel before the tab
            // is removed.
            closeAction.actionPerformed(new ActionEvent(avTabPanel, ActionEvent.ACTION_PERFORMED, "Close"));
            tabs.remove(avTabPanel);
        }, selectTab);
    }

    @Override
    protected void addOncProfileViewTab(Sample sample) {
        // Samples share one profiles tab per genome build of the sample.
        OncProfileViewPanel panel = profilesTab(sample.dnaData().getBuild());
        panel.addSample(sample);
        tabs.setSelectedComponent(panel);
    }

    /** The profiles tab of that build, opened when there is none. */
    private OncProfileViewPanel profilesTab(String build) {
        // An existing tab of the build is reused; otherwise a new one is created, added and
        // selected.
        for (Component c : tabs.getComponents()) {
            if (c instanceof OncProfileViewPanel && ((OncProfileViewPanel) c).getBuild().equals(build)) {
                return (OncProfileViewPanel) c;
            }
        }
        OncProfileViewPanel panel = new OncProfileViewPanel(SimpleOrganismInfo.getOrganismInfo(organism(), build,
                NexusUser.user().resourceStore(), false, false), build, this::onSampleLinkClicked);
        addClosableTab("Profiles " + build, panel, () -> {
            // The panel is closed before its tab is removed.
            panel.close();
            tabs.remove(panel);
        }, true);
        return panel;
    }

    @Override
    protected void addPending(BdProgresslessWorker<?> worker, String description) {
        pending.put(worker, description);
        // The status bar shows every pending description, joined by semicolons.
        frame.showStatusBar(String.join("; ", pending.values()));
    }

    @Override
    protected void removePending(BdProgresslessWorker<?> worker) {
        pending.remove(worker);
        // Hidden once the last pending worker is removed; otherwise the text is rebuilt without
        // it.
        if (pending.isEmpty()) {
            frame.hideStatusBar();
        } else {
            frame.showStatusBar(String.join("; ", pending.values()));
        }
    }

    @Override
    protected NexusPreferences getNexusPreferences() {
        return preferences;
    }
}
