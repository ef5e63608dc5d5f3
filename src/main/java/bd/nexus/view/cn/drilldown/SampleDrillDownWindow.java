/*
 * Assembles one sample review from parts built elsewhere and wires them together. The constructor
 * lays out the tool bar and the side tabs, plus a vertical split with the views on top and the
 * bottom panel below. It then restores the window state from prefs and registers listeners that
 * write the state back on every tab switch, divider move or change to the detached frame.
 * applyWindowState reads a PrefTree.WindowState and storeWindowState writes one, keeping old
 * values for anything it cannot measure now. Callers are expected to call onFinishProbes when the
 * probes load and dispose when the review closes.
 */
package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.query.DomainQueryClient;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.GeneBaseInfo;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallListSelectionModel;
import bd.nexus.view.cn.drilldown.circos.CircosTopPanel;
import bd.nexus.view.cn.drilldown.genomeview.GenomeViewPanel;
import bd.nexus.view.cn.drilldown.hrd.HrdKaryotypeTopPanel;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeChangeListener;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.sampleinfo.SampleInfoPanel;
import bd.nexus.view.cn.drilldown.sidepanel.GenePanelsSidePanel;
import bd.nexus.view.cn.drilldown.sidepanel.GuidelineVarsSidePanel;
import bd.nexus.view.cn.drilldown.sidepanel.GuidelineVarsTableData;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.cn.drilldown.variantdetails.VariantDetailsPanel;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.cn.preftree.PreferencesWindow;
import bd.nexus.view.preferences.filterui.EventFilterSidePanel;
import bd.nexus.view.profileview.AbstractGlobalSimilaritySettingMenu;
import bd.nexus.view.track.Trax;
import bd.uiutil.I18nNavigationBarLabels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.sampledrilldown.VerticalChromIdeogramZoomTool;
import legacy.bd.util.Fun;

import net.miginfocom.swing.MigLayout;

/**
 * The review of one sample, shown in its tab of the main window. Along the top the sample's
 * actions (edit, stop editing, lock, UPD check, sample info, reload, reprocess, aggregate view,
 * global similarity, workflow stage, display preferences); on the left the filter, gene panel and
 * guideline side panels; in the middle the views (Tracks, Variant Details, Circos Plot, Genomic
 * Scars) with the chromosome ideogram and the genome overview; below them the events table, the
 * whole-genome view and the aneusomy table with their tool bar. The bottom part can be detached
 * into a window of its own. Where the parts sit, which tabs are chosen and whether the bottom is
 * detached are kept in the review preferences as the window state.
 */
public class SampleDrillDownWindow extends JPanel {
    public static final Color WINDOW_BACKGROUND = new Color(0xEEF1F5);

    /**
     * Serves as the tab title and is restored as the tab text once the probes finish, replacing
     * the loading message.
     */
    private static final String WHOLE_GENOME_TITLE = "Whole Genome";

    private final DomainQueryClient domainQueryClient;
    private final Project project;
    private final Map<String, LinkedRelationship> relationshipMeanings;
    private final OrganismInfo organism;
    private final Sample sample;
    private final GenomeViewPanel genomeViewPanel;
    private final SelectableTablePanel tableViewPanel;
    private final OverviewPanel overviewPanel;
    private final ChromosomeViewPanel chromosomeViewPanel;
    private final GuidelineVarsSidePanel guidelineVarsSidePanel;
    private final Trax trax;
    private final CircosTopPanel circosTopPanel;
    private final HrdKaryotypeTopPanel hrdKaryotypeTopPanel;
    private final SampleReviewPrivilegesState lockEditPrivs;
    private final CallDataController callDataController;
    private final TracksController tracksController;
    private final SampleInfo sampleInfo;
    private final SampleTypeModel sampleTypeModel;
    /**
     * Source and target of the window state, the visible event types and the chosen gene panel.
     */
    private final PrefTree prefs;
    private final PreferencesWindow prefWindow;
    private final SampleCallListSelectionModel selectionModel;
    private final HPOAccessor hpoAccessor;
    /**
     * Run from the tool bar and also from the callback of the sample info dialog.
     */
    private final Action reprocessSampleAction;
    /**
     * Fired at the start of gotoEvent and goToSvEvent, before the tracks move.
     */
    private final Action selectTabAction;

    /**
     * Their selected tabs are part of the saved window state.
     */
    private final JTabbedPane topTabbedPane = new JTabbedPane();
    private final JTabbedPane botTabbedPane = new JTabbedPane();
    /**
     * Maps the tabs of both tabbed panes to their saved selection values and back.
     */
    private final SampleReviewTabs sampleReviewTabs;
    private final JSplitPane viewSplit;
    /**
     * Holds the table bar and the bottom tabs, and moves as a whole between viewSplit and the
     * detached frame.
     */
    private final JPanel bottomPanel = new JPanel(new BorderLayout());
    /**
     * Enabled only while this user holds the edit lock; see updateEditState.
     */
    private final JComboBox<String> workflowStageBox;
    private final ShowIscnAction showIscnAction;
    /**
     * Non-null exactly while the bottom panel is detached; code throughout treats its nullness as
     * the detached flag.
     */
    private JFrame detachedFrame;
    /**
     * Assigned while the tool bar is built; setTableDetached relabels it, so the tool bar must
     * exist before anything detaches.
     */
    private Action detachTableAction;
    /**
     * Null when the sample type has no template report models.
     */
    private TemplateReportSelector templateReportSelector;

    /** Held here: the overview and the privileges state keep their listeners weakly. */
    private final OverviewPanel.ChromosomeSelectionListener overviewListener;
    private final SampleReviewPrivilegeChangeListener privilegeListener;
    /**
     * Held in fields, like the two above, so these lambdas live as long as the panel does.
     */
    private final PrefTree.PreferencesListener windowPrefsListener;
    private final PrefTree.PreferencesListener eventTypesListener;

    public SampleDrillDownWindow(DomainQueryClient domainQueryClient,
                                 Project project,
                                 Map<String, LinkedRelationship> relationshipMeanings,
                                 OrganismInfo organism,
                                 Sample sample,
                                 GenomeViewPanel genomeViewPanel,
                                 JScrollPane aneusomyPanel,
                                 SelectableTablePanel tableViewPanel,
                                 OverviewPanel overviewPanel,
                                 ChromosomeViewPanel chromosomeViewPanel,
                                 EventFilterSidePanel filterSidePanel,
                                 GenePanelsSidePanel panelSidePanel,
                                 GuidelineVarsSidePanel guidelineVarsSidePanel,
                                 Trax trax,
                                 VariantDetailsPanel variantDetailsPanel,
                                 CircosTopPanel circosTopPanel,
                                 HrdKaryotypeTopPanel hrdKaryotypeTopPanel,
                                 RegionSearchService regionSearchService,
                                 VerticalChromIdeogramZoomTool ideogramZoomTool,
                                 Action selectTabAction,
                                 Action deleteRowsAction,
                                 Action addSeqVarEventAction,
                                 ExportTableAction exportTableAction,
                                 ExportMarkedEventsAggAction exportAggSelectionAction,
                                 SampleReviewController sampleReviewController,
                                 SampleReviewPrivilegesState lockEditPrivs,
                                 Action reloadSampleAction,
                                 Action reprocessSampleAction,
                                 Action showAggregateProfileAction,
                                 Action globalSimilarityAction,
                                 AbstractGlobalSimilaritySettingMenu globalSimilaritySetting,
                                 CallDataController callDataController,
                                 TracksController tracksController,
                                 SampleInfo sampleInfo,
                                 SampleTypeModel sampleTypeModel,
                                 SimilarCasesOptions similarCasesOptions,
                                 PrefTree prefs,
                                 PreferencesWindow prefWindow,
                                 Fun<String, Boolean> saveSampleWorkflowStage,
                                 SampleCallListSelectionModel canonicalSelectionModel,
                                 HPOAccessor hpoAccessor,
                                 SampleEventLink.Handler sampleLinkHandler,
                                 GeneBaseInfo geneBaseInfo) {
        super(new BorderLayout());
        this.domainQueryClient = domainQueryClient;
        this.project = project;
        this.relationshipMeanings = relationshipMeanings;
        this.organism = organism;
        this.sample = sample;
        this.genomeViewPanel = genomeViewPanel;
        this.tableViewPanel = tableViewPanel;
        this.overviewPanel = overviewPanel;
        this.chromosomeViewPanel = chromosomeViewPanel;
        this.guidelineVarsSidePanel = guidelineVarsSidePanel;
        this.trax = trax;
        this.circosTopPanel = circosTopPanel;
        this.hrdKaryotypeTopPanel = hrdKaryotypeTopPanel;
        this.lockEditPrivs = lockEditPrivs;
        this.callDataController = callDataController;
        this.tracksController = tracksController;
        this.sampleInfo = sampleInfo;
        this.sampleTypeModel = sampleTypeModel;
        this.prefs = prefs;
        this.prefWindow = prefWindow;
        this.selectionModel = canonicalSelectionModel;
        this.hpoAccessor = hpoAccessor;
        this.reprocessSampleAction = reprocessSampleAction;
        this.selectTabAction = selectTabAction;
        setBackground(WINDOW_BACKGROUND);

        trax.getTraxMenuBar().setSDDW(this);
        callDataController.getCallTableModel().setAutoClassificationUI(new AutoClassificationUI(this));
        // Built before any tab is added; all tab registration and the state restore below go
        // through it.
        sampleReviewTabs = new SampleReviewTabs(topTabbedPane, trax, variantDetailsPanel, circosTopPanel,
                hrdKaryotypeTopPanel, botTabbedPane);

        workflowStageBox = new JComboBox<>(sampleTypeModel.getWorkflowStages());
        workflowStageBox.setSelectedItem(sample.dnaData().getWorkflowStage());
        // Only a stage that differs from the sample's stored one is saved. The setSelectedItem
        // above runs before this listener exists, so it saves nothing, and neither does choosing
        // the same stage again.
        workflowStageBox.addActionListener(e -> {
            final String stage = (String) workflowStageBox.getSelectedItem();
            if (stage != null && !stage.equals(sample.dnaData().getWorkflowStage())) {
                saveSampleWorkflowStage.eval(stage);
            }
        });
        // createToolBar uses workflowStageBox and assigns detachTableAction, so it has to run
        // after the box exists and before applyWindowState.
        add(createToolBar(sampleReviewController, reloadSampleAction, showAggregateProfileAction,
                globalSimilarityAction, globalSimilaritySetting), BorderLayout.NORTH);

        // Clicking a chromosome of the overview shows it in the tracks and closes the overview.
        overviewListener = chr -> {
            trax.setChromosome(chr, true);
            trax.closeOverview();
        };
        overviewPanel.addWeakChromosomeRegionSelectionListener(overviewListener);
        // Hidden until the Overview button opens it; it is 220 pixels tall when shown.
        overviewPanel.setVisible(false);
        overviewPanel.setPreferredSize(new Dimension(600, 220));
        final JButton overviewButton = new JButton(new AbstractAction(I18nNavigationBarLabels.translate("Overview")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleOverview();
            }
        });
        overviewButton.setFocusable(false);
        // The Overview button goes into the tracks menu bar, not into the sample tool bar.
        trax.getTraxMenuBar().add(overviewButton);

        final JPanel topArea = new JPanel(new BorderLayout());
        topArea.add(overviewPanel, BorderLayout.NORTH);
        topArea.add(chromosomeViewPanel, BorderLayout.WEST);
        topArea.add(topTabbedPane, BorderLayout.CENTER);

        final JPanel tableBar = createTableNavigationBar(deleteRowsAction, addSeqVarEventAction, exportTableAction,
                exportAggSelectionAction);
        showIscnAction = new ShowIscnAction(sample, tableViewPanel.sampleCallModel, tableViewPanel.getTable(), sampleInfo,
                lockEditPrivs, this);
        showIscnAction.putValue(Action.NAME, I18nNavigationBarLabels.translate("Show ISCN"));
        showIscnAction.setAutoDisableOn(true);
        tableBar.add(toolButton(showIscnAction));
        // Registration order sets the order of the bottom tabs: Events, Whole Genome, then
        // Aneusomy if present.
        sampleReviewTabs.addAndRegisterBotTab("Events", null, PrefTree.BotTabSelection.EVENTS_TABLE, tableViewPanel);
        sampleReviewTabs.addAndRegisterBotTab(WHOLE_GENOME_TITLE, null, PrefTree.BotTabSelection.WHOLE_GENOME, genomeViewPanel);
        // Regions added from the selection tool's menu stay highlighted in the whole-genome view.
        final List<ChromosomeRegion> wholeGenomeSelection = new ArrayList<>();
        genomeViewPanel.addListener(regions -> {
            wholeGenomeSelection.addAll(regions);
            genomeViewPanel.setSelection(new ArrayList<>(wholeGenomeSelection));
        });
        // Marked as loading until onFinishProbes retitles or removes this tab.
        sampleReviewTabs.updateTabMetadata(PrefTree.BotTabSelection.WHOLE_GENOME, null, "The probes are still loading");
        // There is no Aneusomy tab when the caller passes no panel.
        if (aneusomyPanel != null) {
            sampleReviewTabs.addAndRegisterBotTab("Aneusomy", null, PrefTree.BotTabSelection.ANEUSOMY, aneusomyPanel);
        }
        bottomPanel.add(tableBar, BorderLayout.NORTH);
        bottomPanel.add(botTabbedPane, BorderLayout.CENTER);

        viewSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, topArea, bottomPanel);
        // The top area takes 60% of any extra height when the split grows.
        viewSplit.setResizeWeight(0.6);
        viewSplit.setOneTouchExpandable(true);

        final JTabbedPane sideTabs = new JTabbedPane();
        sideTabs.addTab("Filters", filterSidePanel);
        sideTabs.addTab("Gene Panels", panelSidePanel);
        sideTabs.addTab("Guideline Variants", guidelineVarsSidePanel);
        sideTabs.setPreferredSize(new Dimension(300, 400));
        final JSplitPane sideSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sideTabs, viewSplit);
        sideSplit.setOneTouchExpandable(true);
        add(sideSplit, BorderLayout.CENTER);

        // Restored before the change listeners below are added, so the restore does not
        // immediately write the state back.
        applyWindowState(prefs.getTableWindowState());
        // Each tab switch or divider move saves the whole window state, not just the part that
        // changed.
        topTabbedPane.addChangeListener(e -> storeWindowState());
        botTabbedPane.addChangeListener(e -> storeWindowState());
        viewSplit.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, e -> storeWindowState());
        if (hrdKaryotypeTopPanel != null) {
            // The HRD panel's option to hide CN and SNP calls is saved with the window state.
            hrdKaryotypeTopPanel.getHrdKaryotypePanel().addChangeListener(e -> storeWindowState());
        }
        // A state change in prefs is applied back to this layout. applyWindowState moves the
        // divider or detaches only when the stored value differs, so a state this window has just
        // stored does not redo those steps.
        windowPrefsListener = () -> applyWindowState(prefs.getTableWindowState());
        prefs.addWindowPreferencesListener(windowPrefsListener);
        // The table shows the columns of its layout that suit the event types shown.
        eventTypesListener = () -> tableViewPanel.updateRelevantColumns(prefs.getVisibleEventTypes());
        prefs.addFilterPreferencesListener(eventTypesListener);
        // Called once directly, so the table's columns match the visible event types from the
        // start.
        eventTypesListener.preferencesChanged();

        // The update is posted to the event thread instead of running in the thread that reports
        // the privilege change.
        privilegeListener = event -> SwingUtilities.invokeLater(this::updateEditState);
        lockEditPrivs.addWeakListener(privilegeListener);
        // Sets the initial enabled state, since no privilege event has fired yet.
        updateEditState();
    }

    private JPanel createToolBar(SampleReviewController controller, Action reloadSampleAction,
                                 Action showAggregateProfileAction, Action globalSimilarityAction,
                                 AbstractGlobalSimilaritySettingMenu globalSimilaritySetting) {
        // With nogrid the buttons flow freely; the "wrap" after the aggregate view button starts
        // the second row.
        final JPanel bar = new JPanel(new MigLayout("ins 3 4 3 4, gapx 4, nogrid", "", "[center]"));
        bar.setBackground(WINDOW_BACKGROUND);
        final JLabel title = new JLabel(sample.getDisplayName());
        title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() + 2f));
        bar.add(title, "gapright 12");
        for (Action action : Arrays.asList(controller.getEditAction(), controller.getStopEditingAction(),
                controller.getLockAction(), controller.getUpdAnalysisAction())) {
            bar.add(toolButton(action));
        }
        bar.add(toolButton(new AbstractAction(I18nNavigationBarLabels.translate("Sample Info")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                showInfo();
            }
        }), "gapleft 12");
        bar.add(toolButton(reloadSampleAction));
        bar.add(toolButton(reprocessSampleAction));
        bar.add(toolButton(showAggregateProfileAction), "wrap");
        bar.add(toolButton(globalSimilarityAction));
        bar.add(globalSimilaritySetting);
        bar.add(new JLabel(I18nNavigationBarLabels.translate("Workflow stage:")), "gapleft 12");
        bar.add(workflowStageBox);
        // An empty label with pushx takes the spare width, which pushes the last two buttons to
        // the right.
        bar.add(new JLabel(), "pushx");
        bar.add(toolButton(new AbstractAction(I18nNavigationBarLabels.translate("Display Preferences")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                prefWindow.showCircosPreferences();
            }
        }));
        // Assigned inline so setTableDetached can relabel it later.
        bar.add(toolButton(detachTableAction = new AbstractAction(I18nNavigationBarLabels.translate("Detach Table")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Works as a toggle: without a frame it detaches, with one it attaches; then the
                // new layout is saved.
                setTableDetached(detachedFrame == null);
                storeWindowState();
            }
        }));
        return bar;
    }

    private JPanel createTableNavigationBar(Action deleteRowsAction, Action addSeqVarEventAction,
                                            ExportTableAction exportTableAction,
                                            ExportMarkedEventsAggAction exportAggSelectionAction) {
        final Action tablePrefsAction = new AbstractAction(I18nNavigationBarLabels.translate("Table preferences")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                prefWindow.showTablePreferences();
            }
        };
        // Fills in only a missing name; a name the caller already set is kept.
        if (addSeqVarEventAction != null && addSeqVarEventAction.getValue(Action.NAME) == null) {
            addSeqVarEventAction.putValue(Action.NAME, I18nNavigationBarLabels.translate("Add Sequence Variant"));
        }
        // No template models means no selector, no button, and nothing to signal in
        // onFinishProbes.
        templateReportSelector = sampleTypeModel.getTemplateReportModels().isEmpty() ? null
                : new TemplateReportSelector(sampleInfo, sample, sampleTypeModel, this);
        final JPanel templateReportButton = templateReportSelector == null ? null
                : templateReportSelector.createTemplateReportButton(tableViewPanel);
        return new TableNavigationBar(tablePrefsAction, exportTableAction, exportAggSelectionAction,
                templateReportButton, deleteRowsAction, prefs.hasLoadedSNVOrDefault() ? addSeqVarEventAction : null);
    }

    private static JButton toolButton(Action action) {
        final JButton button = new JButton(action);
        // Not focusable, so clicking a tool button leaves keyboard focus where it was.
        button.setFocusable(false);
        return button;
    }

    private void updateEditState() {
        // The workflow stage can be changed only while this user holds the edit lock.
        workflowStageBox.setEnabled(lockEditPrivs.isLockedForEditByMe());
    }

    private void toggleOverview() {
        if (overviewPanel.isVisible()) {
            trax.closeOverview();
        } else {
            // Opens on the chromosome shown in the tracks; a negative index is clamped to 0.
            overviewPanel.setSelectedChromosome(Math.max(0, trax.getChromosome()), false);
            overviewPanel.setVisible(true);
            trax.getTraxMenuBar().setTracksAction(true);
            // The parent is revalidated so the newly visible panel gets space in the layout.
            overviewPanel.getParent().revalidate();
            overviewPanel.getParent().repaint();
        }
    }

    // ---- window state

    private void applyWindowState(PrefTree.WindowState state) {
        // Applies tabs, divider, detach and frame bounds in that order; the bounds step needs the
        // frame that the detach step may create.
        sampleReviewTabs.setTopViewSelectedTab(state.getTabSelection());
        sampleReviewTabs.setBotViewSelectedTabOrDefault(state.getBotTabSelection());
        // A stored value of 0 or less means no divider position was saved, so the split keeps its
        // current one.
        if (state.getLastDividerLocation() > 0 && viewSplit.getDividerLocation() != state.getLastDividerLocation()) {
            viewSplit.setDividerLocation(state.getLastDividerLocation());
        }
        // setTableDetached runs only when the detach state changes, so applying the same state
        // again never rebuilds the frame.
        if (state.isDetached() != (detachedFrame != null)) {
            setTableDetached(state.isDetached());
        }
        // The saved x and y are relative to the saved screen, and screenBounds converts them back;
        // a stored size of 0 keeps the default 900 by 400.
        if (detachedFrame != null && state.getW() > 0 && state.getH() > 0) {
            detachedFrame.setBounds(screenBounds(state.getDevice(), state.getX(), state.getY(), state.getW(), state.getH()));
        }
    }

    /** The bounds on the given screen, or on the default screen when that one is gone. */
    private static Rectangle screenBounds(int device, int x, int y, int w, int h) {
        final GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        // A device index outside the list, for example after a screen is removed, falls back to
        // screen 0.
        final Rectangle screen = devices[device >= 0 && device < devices.length ? device : 0].getDefaultConfiguration().getBounds();
        // For example, device 1 with bounds starting at x=1920 and a saved x of 100 gives a frame
        // at x=2020.
        return new Rectangle(screen.x + x, screen.y + y, w, h);
    }

    private void storeWindowState() {
        final PrefTree.WindowState old = prefs.getTableWindowState();
        // Starts from the old bounds and measures new ones only while the frame is showing, so an
        // attached table keeps the last detached geometry. The device, however, resets to 0.
        int device = 0;
        int x = old.getX();
        int y = old.getY();
        int w = old.getW();
        int h = old.getH();
        if (detachedFrame != null && detachedFrame.isShowing()) {
            final GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
            final GraphicsDevice frameDevice = detachedFrame.getGraphicsConfiguration().getDevice();
            // indexOf gives -1 if the frame's device is not in the list; Math.max turns that into
            // 0.
            device = Math.max(0, Arrays.asList(devices).indexOf(frameDevice));
            final Rectangle screen = frameDevice.getDefaultConfiguration().getBounds();
            final Rectangle bounds = detachedFrame.getBounds();
            // Stored relative to the screen's origin; for example, a frame at x=2020 on a screen
            // starting at 1920 stores 100.
            x = bounds.x - screen.x;
            y = bounds.y - screen.y;
            w = bounds.width;
            h = bounds.height;
        }
        // If the selected component is not a registered tab, the old selection is kept.
        final PrefTree.TabSelection top = sampleReviewTabs.findTopTabSelection(topTabbedPane.getSelectedComponent())
                .orElse(old.getTabSelection());
        final PrefTree.BotTabSelection bottom = sampleReviewTabs.getCurrentTab().orElse(old.getBotTabSelection());
        // The divider is read only while attached; when detached, the split shows only the top
        // area, so the old location is kept.
        prefs.setTableWindowState(new PrefTree.WindowState(detachedFrame != null,
                detachedFrame == null ? viewSplit.getDividerLocation() : old.getLastDividerLocation(),
                device, x, y, w, h, top, bottom, hrdKaryotypeTopPanel == null ? old.isHrdHideCnSnpCalls()
                        : hrdKaryotypeTopPanel.getHrdKaryotypePanel().isHideCnSnpCalls()));
    }

    private void setTableDetached(boolean detached) {
        // Both branches are guarded, so calling again with the current state only relabels the
        // action and redoes the layout.
        if (detached && detachedFrame == null) {
            // The panel is taken out of the split before it goes into the frame, because a Swing
            // component has only one parent.
            viewSplit.setBottomComponent(null);
            detachedFrame = new JFrame(sample.getDisplayName() + " - " + I18nNavigationBarLabels.translate("Events"));
            // Closing the frame does not dispose it here; windowClosing below reattaches the table
            // and saves the state.
            detachedFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            detachedFrame.getContentPane().add(bottomPanel, BorderLayout.CENTER);
            detachedFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    setTableDetached(false);
                    storeWindowState();
                }
            });
            // Every move or resize of the frame is saved, which is how its geometry outlives the
            // session.
            detachedFrame.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentMoved(ComponentEvent e) {
                    storeWindowState();
                }

                @Override
                public void componentResized(ComponentEvent e) {
                    storeWindowState();
                }
            });
            detachedFrame.setSize(900, 400);
            detachedFrame.setLocationRelativeTo(this);
            detachedFrame.setVisible(true);
        } else if (!detached && detachedFrame != null) {
            final JFrame frame = detachedFrame;
            // The field is cleared before dispose, so any component event during teardown sees the
            // attached state and stores no frame bounds.
            detachedFrame = null;
            frame.getContentPane().remove(bottomPanel);
            frame.dispose();
            viewSplit.setBottomComponent(bottomPanel);
            // The divider goes to at least 100 pixels; a saved 0 or a small location becomes 100.
            viewSplit.setDividerLocation(Math.max(100, prefs.getTableWindowState().getLastDividerLocation()));
        }
        // The label follows the resulting state: "Attach Table" while a frame exists.
        detachTableAction.putValue(Action.NAME, I18nNavigationBarLabels.translate(detachedFrame == null ? "Detach Table" : "Attach Table"));
        revalidate();
        repaint();
    }

    // ---- probes

    /** The probes finished loading: the whole-genome view has its data, or is not worth showing. */
    public void onFinishProbes() {
        if (templateReportSelector != null) {
            templateReportSelector.signalProbeLoadingFinished();
        }
        showIscnAction.finishProbes();
        // If the whole genome view has nothing worth showing, its tab is removed instead of
        // retitled.
        if (genomeViewPanel.shouldBeShown()) {
            sampleReviewTabs.updateTabMetadata(PrefTree.BotTabSelection.WHOLE_GENOME, null, WHOLE_GENOME_TITLE);
        } else {
            sampleReviewTabs.removeWholeGenomeTab();
        }
    }

    /** The review is closed: a detached table goes with it. */
    public void dispose() {
        if (detachedFrame != null) {
            // As in setTableDetached, the field is cleared before dispose, so late frame events
            // store no bounds.
            final JFrame frame = detachedFrame;
            detachedFrame = null;
            frame.dispose();
        }
    }

    // ---- navigation

    /** Selects the call of that type at the region, shows it in the tracks and the events table. */
    public void gotoEvent(ChromosomeRegion region, CallDetails.CallType callType) {
        // Runs the tab action first, then moves the tracks to the region's chromosome and the
        // region itself.
        selectTabAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "select tab"));
        trax.setChromosome(region.chromosome());
        trax.goToRegion(region, true);
        // Scans all calls in order; the first one of the same type, on the same chromosome, that
        // overlaps the region is selected. If none matches, the selection is left unchanged.
        for (int row = 0; row < callDataController.getCallDetailsCount(); row++) {
            final CallDetails details = callDataController.getDetail(row);
            if (details.callType == callType && details.region.chromosome() == region.chromosome()
                    && details.region.overlaps(region)) {
                tracksController.selectEvent(row);
                break;
            }
        }
        // Top view goes to Tracks and bottom to Events, so the selected call is visible in both.
        sampleReviewTabs.setTopViewSelectedTab(PrefTree.TabSelection.TRACKS);
        sampleReviewTabs.setBotViewSelectedTab(PrefTree.BotTabSelection.EVENTS_TABLE);
    }

    /** Selects the structural variant and shows the given one of its chromosomes in the tracks. */
    public void goToSvEvent(UUID svEventId, String chromName) {
        selectTabAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "select tab"));
        final int chrom = organism.getChromosomeIndex(chromName);
        // An unknown chromosome name gives a negative index; the tracks then stay where they are,
        // but the variant is still selected.
        if (chrom >= 0) {
            trax.setChromosome(chrom);
        }
        tracksController.selectSvEvent(svEventId);
        sampleReviewTabs.setTopViewSelectedTab(PrefTree.TabSelection.TRACKS);
        sampleReviewTabs.setBotViewSelectedTab(PrefTree.BotTabSelection.EVENTS_TABLE);
    }

    /** The lead selected CN, allelic or sequence variant call; null for none or a structural variant. */
    public CallDetails getCurrentEvent() {
        final int modelIndex = selectionModel.getLeadSelectionModelIndex();
        // A negative lead index means nothing is selected.
        if (modelIndex < 0 || callDataController.isSvEvent(modelIndex)) {
            return null;
        }
        return callDataController.getDetail(modelIndex);
    }

    // ---- sample info

    /** The sample info dialog, editable while the sample is edited here. */
    public void showInfo() {
        SampleInfoPanel.showAsDialog(this, domainQueryClient, project, hpoAccessor, relationshipMeanings, organism,
                sampleInfo, sampleTypeModel, lockEditPrivs, true, unused -> {
                    reprocessSampleAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "reprocess"));
                    return null;
                });
    }

    // ---- parts and images for reports

    public PreferencesWindow getPreferencesWindow() {
        return prefWindow;
    }

    public OverviewPanel getOverviewPanel() {
        return overviewPanel;
    }

    public GenomeViewPanel getWholeGenomeView() {
        return genomeViewPanel;
    }

    public OrganismInfo getOrganism() {
        return organism;
    }

    public GuidelineVarsTableData getGuidelineVariants() {
        return guidelineVarsSidePanel.getData();
    }

    /** The name of the gene panel chosen in the side panel; empty for none. */
    public String getSelectedGenePanel() {
        final String panel = prefs.getPanelSelectionListPref().getValue();
        return panel == null ? "" : panel;
    }

    public BufferedImage createCircosImage() {
        // Null when this sample has no Circos view; the next method likewise returns null without
        // a Genomic Scars view.
        return circosTopPanel == null ? null : circosTopPanel.createImageForReport();
    }

    public BufferedImage createGenomicScarsImage() {
        return hrdKaryotypeTopPanel == null ? null : hrdKaryotypeTopPanel.getHrdKaryotypeReportImage();
    }

    /** All chromosomes side by side with the calls that pass the filters. */
    public BufferedImage createIdeogramImage() {
        // The report panel is made at 1200 by 400 and rendered off screen by paint.
        return paint(overviewPanel.createOverviewPanelForReport(1200, 400));
    }

    public BufferedImage createWholeGenomeImage() {
        return genomeViewPanel.createImageForReport();
    }

    private static BufferedImage paint(Component component) {
        // The component is never on screen, so it is sized to its preferred size and laid out by
        // hand before printing.
        final Dimension size = component.getPreferredSize();
        component.setSize(size);
        layoutTree(component);
        final BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        // Filled with white first, because a new TYPE_INT_RGB image starts black and any area the
        // component leaves unpainted would show as black.
        g.fillRect(0, 0, size.width, size.height);
        component.printAll(g);
        g.dispose();
        return image;
    }

    private static void layoutTree(Component component) {
        // doLayout lays out only one container; the recursion reaches every nested one, parents
        // before children, so each child is sized before its own layout runs.
        component.doLayout();
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                layoutTree(child);
            }
        }
    }
}
