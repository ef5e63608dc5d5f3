/*
 * An abstract Swing panel that searches a project's samples and acts on them. Filter menus, a
 * query field, sort controls, an HTML results pane and a pager are built in the constructor. Any
 * filter change clears the results. The query action or a page change calls updateSampleData,
 * which builds a SampleSearch, runs it on a worker and, when it finishes, applies it through
 * setSamples to checkActions and renderSampleResults. Result hyperlinks are sent by URI scheme to
 * sample tabs, info dialogs or navigation. Bulk menu actions first resolve every matching name
 * through perform. Tabs, navigation and logout are supplied by subclasses through the abstract
 * methods.
 */
package bd.nexus;

import bd.common.util.BdExecutorUtils;
import bd.common.util.Fun;
import bd.common.util.StringUtil;
import bd.dbentities.S3Credentials;
import bd.dbentities.core.UsageAPI;
import bd.dbentities.core.UsageAPI$;
import bd.domainentities.core.BdJsonEntity;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Privilege;
import bd.domainentities.core.ProcessingUsageConfig;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SampleType;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.domainentities.core.UserPreferences;
import bd.domainentities.core.WorkflowStage;
import bd.domainentities.query.DomainQueryClient;
import bd.nexus.access.AccessBrowse;
import bd.nexus.admin.ChangePasswordDialog;
import bd.nexus.admin.LicenseInfo;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.UserFontPreferences;
import bd.nexus.admin.WorkflowStagePanel;
import bd.nexus.admin.linkedsamples.LinkLabelsAccessor;
import bd.nexus.export.JsonExporter;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.operations.hrd.HrdRegionsAndBreakpoints;
import bd.nexus.platform.NgsDataProvider;
import bd.nexus.platform.S3CapableNgsDataProvider;
import bd.nexus.platform.StaticNgsDataProvider$;
import bd.nexus.process.ProcessSamplesDialog;
import bd.nexus.resource.NexusResources;
import bd.nexus.ui.config.preferences.AccessConnectivityPreferences;
import bd.nexus.ui.config.preferences.NexusPreferences;
import bd.nexus.upload.BAMUploadAction;
import bd.nexus.upload.LoadSamplesDialog;
import bd.nexus.upload.LoadingUsageWarnings;
import bd.nexus.upload.SampleReferenceFiles;
import bd.nexus.upload.batch.BatchSampleUploadDialog;
import bd.nexus.view.MultiselectionBox;
import bd.nexus.view.cn.aggview.AggViewSampleLoader;
import bd.nexus.view.cn.aggview.AggViewTabPanel;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.sampleinfo.SampleInfoPanel;
import bd.nexus.view.profileview.ProfileLink;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.DefaultFont;
import bd.uiutil.HyperlinkSecondaryClickAdapter;
import bd.uiutil.I18nHomepageLabels;
import bd.uiutil.JXEditorPaneWithTooltips;
import bd.uiutil.Scrolling;
import bd.uiutil.UIResources;
import bd.uiutil.components.UpdateableLineCountPageControl;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.csvreader.CsvWriter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.nexus.ui.ProgressMonitor;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.BrowserControl;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;
import legacy.bd.util.SystemUtil;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXEditorPane;
import org.jdesktop.swingx.JXSearchField;

import scala.Option;
import scala.Tuple2;

/**
 * Arrays of NamedProperty are created raw and cast to the Boolean-typed form in several places,
 * which is why unchecked warnings are suppressed for the whole class.
 */
@SuppressWarnings("unchecked")
public abstract class NewHomePanel extends JPanel {

    /**
     * Carries the five results of the "info" link's background step to its completion step as one
     * value. The Lombok all-args constructor takes the fields in declaration order, so the call
     * that builds it must list them in that same order.
     */
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    @Getter
    private static final class SampleInfoParams {

        private final SampleReviewPrivilegesState privilegesState;
        private final Sample sample;
        private final OrganismInfo organsim;
        private final ProcTypeInfo prorocTypeInfo;
        private final HrdRegionsAndBreakpoints hrdRegionsAndBreakpoints;

    }

    /**
     * Icons are loaded once per class and shared by every panel instance; loadingIcon is the
     * placeholder put into a sample tab while its review window is being built.
     */
    private static final ImageIcon loadingIcon = UIResources.loadIcon("loading.gif");
    private static final ImageIcon closeIcon = UIResources.loadIcon("close.png");
    public static final ImageIcon searchIcon = UIResources.loadIcon("search16.png");
    /**
     * Shared thread pool that runs the search retrieval and, in perform, one load task per sample
     * name.
     */
    private static final ExecutorService pool = BdExecutorUtils.threadPool;
    /**
     * Font taken from a new JMenu, so the top-bar labels and the query menus look like ordinary
     * menu text.
     */
    private final Font menuFont = new JMenu().getFont();
    // search highlighting
    private String lastSearch;
    /**
     * Offset just past the last match of the in-results search. A repeat search for the same text
     * resumes here. It is set to -1 after a miss or a reset, together with lastSearch being
     * cleared.
     */
    private int lastPos;
    /**
     * Handle returned by Highlighter.addHighlight for the current match; it has to be kept so the
     * next search or a reset can remove that highlight.
     */
    private Object highlight;
    private JXSearchField searchField;

    // query inputs
    private final JScrollPane resultsScrollPane;
    /**
     * The three query menus each produce a query fragment that updateSampleData passes to the
     * search builder; they are protected so subclasses can reach them.
     */
    protected AttributeQueryMenu attributeQueryMenu = new AttributeQueryMenu(menuFont);
    protected PhenotypeQueryMenu phenotypeQueryMenu = new PhenotypeQueryMenu(menuFont);
    protected CancerTypeQueryMenu cancerTypeQueryMenu = new CancerTypeQueryMenu(menuFont);
    /**
     * Shows the sample-type properties held by sampleTypeSelection. Its contents are replaced
     * whenever the test type or the list of stored sample types changes.
     */
    private final MultiselectionBox sampleTypeCbx = new MultiselectionBox.Menu("Sample Type");
    private final MultiselectionBox testTypeCbx = new MultiselectionBox.Menu("Test Type");
    private final SampleTypeSelection sampleTypeSelection = new SampleTypeSelection();
    private final MultiselectionBox workflowBox = new MultiselectionBox.Menu("Workflow");
    private final MultiselectionBox processingTypeBox = new MultiselectionBox.Menu("Processing Type");
    protected final MultiselectionBox statusCbx = new MultiselectionBox.Menu("Status");
    /**
     * Cache of one property per workflow stage name. updateWorkflow rebuilds the stage list from
     * it, so a stage the user checked stays checked when the sample types change.
     */
    private final Map<String, NamedProperty<Boolean>> workflowProps = new HashMap<>();
    /**
     * Mirrors the properties last handed to processingTypeBox; updateSampleData converts it to an
     * array to work out the processing-type filter.
     */
    private final List<NamedProperty> processingTypeProps = new ArrayList<>();
    /**
     * Fixed status filter entries, all unchecked at start. Depending on whether statusCbx is
     * enabled, they are turned into included and excluded sets by getAttributesForQuery or by
     * getProcessedQuery.
     */
    private final NamedProperty<Boolean>[] statusProps = new NamedProperty[]{
        new NamedProperty<>(DNASampleData.LOADING(), false),
        new NamedProperty<>(DNASampleData.UNPROCESSED(), false),
        new NamedProperty<>(DNASampleData.PENDING(), false),
        new NamedProperty<>(DNASampleData.PROCESSED(), false),
        new NamedProperty<>(DNASampleData.ERROR(), false)
    };
    private final Icon userIcon = UIResources.loadIcon("user.png");
    private final JLabel changePasswordButton;
    /**
     * The three property listeners are created once in the constructor and kept in fields, so the
     * same instance is registered on every property that is rebuilt later.
     */
    private final Property.Listener<Boolean> testTypeListener;
    private final Property.Listener<Boolean> sampleTypeListener;
    final Property.Listener<Boolean> workflowListener;
    /**
     * Tracks uploads that are running; doDelete refuses to delete any sample whose name appears in
     * one of its in-progress uploads.
     */
    public final UploadManager uploadManager = new UploadManager();

    // panels
    protected abstract String getSelectedOrganism();
    /**
     * Holds the filter boxes on the left and the search field, Samples menu and user menu on the
     * right; the "push" on the processing type box separates the two groups.
     */
    private final JPanel topPanel = new JPanel(new MigLayout("", ""));
    /**
     * Pager below the results; its line count is set from totalResults only when a search resets
     * the view.
     */
    private final UpdateableLineCountPageControl samplePager;
    private int pageStart = 0;
    /**
     * Page size sent to the search. For example, pager page 3 gives pageOffset 2 and results 41 to
     * 60.
     */
    private final int resultsPerPage = 20;
    private final int pageSize = 10;
    /**
     * Zero-based page index. The pager sets it to the current page minus one, and updateSampleData
     * puts it back to 0 when called with reset.
     */
    private int pageOffset;
    /**
     * Names of every match across all pages of the last search. It is replaced by each result and
     * read by the pager, the multi-sample selector and perform.
     */
    private List<String> totalResults = new ArrayList<>();
    /**
     * Display names for the matched samples, handed with totalResults to the multi-sample selector
     * dialog.
     */
    private Map<String, String> sampleNameToDisplayName = new HashMap<>();

    // widgets
    private JTextField queryField;
    private JLabel resultsStatusField = new JLabel();
    private JLabel aggViewLink = new JLabel();
    private JLabel initialWarning = new JLabel();
    private final DomainQueryClient domainQueryClient = NexusUser.user().domainQueryClient();

    // system services
    private final Project currentProject = NexusUser.user().systemProject();
    private LinkLabelsAccessor linkLabelsAccessor;
    private RegionSymbolTracksByBuild regionSymbolTracksByBuild;
    private final HPOAccessor hpoAccessor;
    private final ProcessingUsageConfig usageConfig;
    private final AccessConnectivityPreferences accessPrefs;
    /**
     * Days ahead of license expiry at which checkExpirationWarning starts showing a warning.
     */
    private final int EXPIRE_WARNING_DAYS = 30;

    private final SampleQueryResultsSortUI sampleQueryResultSortUI = new SampleQueryResultsSortUI();

    // actions
    private JLabel loadButton = new JLabel("Samples");
    /**
     * These actions are created in addSampleWidget. checkActions dereferences all of them, so
     * addSampleWidget must run before the first checkActions; the constructor keeps that order by
     * adding the widget before calling updateSampleTypes.
     */
    private Action deleteAction;
    private Action processAction;
    private Action exportSearchResultsAction;
    private Action exportDetailedEventsAction;
    private Action exportJsonAction;
    private Action duplicateAction;
    private Action resetAction;
    private Action uploadAction;
    private Action uploadDescriptorsAction;
    private Action uploadAttributesAction;
    private JMenu uploadMenu;
    private JMenu exportMenu;

    // other vars
    private SampleTypeModel loadingSampleType;

    /**
     * NewHomePanel -- New HomePanel (AKA "Samples" tab)
     *
     * @wbp.parser.constructor
     */
    public NewHomePanel(LinkLabelsAccessor linkLabelsAccessor,
            RegionSymbolTracksByBuild regionSymbolTracksByBuild,
            HPOAccessor hpoAccessor,
            ProcessingUsageConfig usageConfig) {
        // Several final fields declared at the end of the class (listener, timer, resultsPanel and
        // others) are assigned in this constructor. The listeners reference them only when events
        // fire, which happens after construction.
        super(new BorderLayout());

        // Clicking the Multi-Sample View link offers every name from the last search, with the
        // samples on the current page preselected. A non-empty choice opens the aggregate view.
        aggViewLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                AggViewSampleSelector sampleSelector
                        = new AggViewSampleSelector(totalResults, sampleNameToDisplayName);
                Set<String> currentSampleNames
                        = currentSamples.stream()
                                .map(BdJsonEntity::name)
                                .collect(Collectors.toSet());
                sampleSelector.selectSamples(currentSampleNames);
                // This will block (modal dialog)
                Window parentWindow = SwingUtilities.getWindowAncestor(NewHomePanel.this);
                sampleSelector.setLocation(DialogUtil.getCenteredLocation(parentWindow, sampleSelector));
                sampleSelector.setVisible(true);
                // Read after the modal dialog has closed; an empty list means the user picked
                // nothing or cancelled, and no view is opened.
                List<String> selectedSamples = sampleSelector.getSelectedSampleNames();
                if (!selectedSamples.isEmpty()) {
                    showAggregateView(selectedSamples);
                }
            }
        });
        aggViewLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // The instance initializer sets the tooltip to the logged-in user's name and keeps the
        // label out of keyboard focus.
        changePasswordButton = new JLabel(userIcon) {
            {
                setToolTipText(NexusUser.user().name());
                setFocusable(false);
            }
        };

        // A test-type change alters which sample types are offered, so the sample type box is
        // refilled before the dependent menus are rebuilt and the results cleared.
        testTypeListener = new Property.Listener<Boolean>() {
            @Override
            public void onChange(Boolean oldValue, Boolean newValue) {
                sampleTypeCbx.setProperties(sampleTypeSelection.getSampleTypeProps());
                setSampleTypes();
            }
        };

        // A sample-type check change only rebuilds the menus that depend on the selected types and
        // clears the results.
        sampleTypeListener = new Property.Listener<Boolean>() {
            @Override
            public void onChange(Boolean oldValue, Boolean newValue) {
                setSampleTypes();
            }
        };

        // A stage change clears the results and re-evaluates whether the status filter applies,
        // since status is only used when no stage or the not-reviewed stage is selected.
        workflowListener = new Property.Listener<Boolean>() {
            @Override
            public void onChange(Boolean oldValue, Boolean newValue) {
                listener.actionPerformed(null);
                updateStatus();
            }
        };

        // Starts with empty type lists: the workflow box then holds only the two fixed stages and
        // the processing box is empty and disabled, until updateSampleTypes finishes.
        updateWorkflow(Collections.emptyList());
        updateProcessingType(Collections.emptyList());
        statusCbx.setProperties(statusProps);

        topPanel.setOpaque(false);
        resultsStatusField.setFont(new DefaultFont(Font.PLAIN, 11));
        resultsStatusField.setForeground(new Color(128, 128, 128));
        initialWarning.setFont(new DefaultFont(Font.PLAIN, 11));
        initialWarning.setForeground(new Color(200, 10, 10));
        loadButton.setFont(menuFont);
        
        // Keeps the query field tooltip current when attribute selections change.
        attributeQueryMenu.addAttributeQueryChangeListener(new AttributeQueryMenu.AttributeQueryChangeListener() {
            public void attributeQueryChanged() {
                updateQueryToolTip();
            }
        }); 

        // Every filter change routes here: results are cleared, not re-queried, so the user has to
        // run the query again to see matches for the new filters.
        listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                clearSampleResults();
            }
        };

        // Processing-type check changes only clear the results; unlike stage changes they do not
        // touch the status box.
        processingTypeListener = new Property.Listener<Boolean>() {
            @Override
            public void onChange(Boolean oldValue, Boolean newValue) {
                listener.actionPerformed(null);
            }
        };

        processingTypePropMap = new HashMap<>();
        currentSampleTypes = new ArrayList<>();
        // An empty list rather than null, so checkActions and refreshSampleView can read its size
        // before any search has run.
        currentSamples = Collections.emptyList();
        serialNum = 0;

        // Debounce for sampleTypesChanged. Each call restarts the 2-second delay and the timer
        // stops itself on firing, so calls at 0, 0.5 and 1 second cause a single reload at 3
        // seconds.
        timer = new Timer(2000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                timer.stop();
                updateSampleTypes();
            }
        });

        // Right-click on a result link. Links other than the sample: scheme are ignored. The
        // sample is loaded in the background, then a context menu for that one sample is shown at
        // the click point.
        sampleLinkContextMenuListener = new HyperlinkSecondaryClickAdapter(new HyperlinkSecondaryClickAdapter.Listener() {
            @Override
            public void hyperlinkSecondaryClick(MouseEvent mouseEvent, Element element, final URI uri, String href) {
                if (!uri.getScheme().equals("sample")) {
                    return;
                }

                // For a link such as sample:NAME, the scheme-specific part is the sample name.
                final String sampleName = uri.getSchemeSpecificPart();
                new BdSwingxWorker<Sample, Object>(false) {
                    Option<Tuple2<String, String>> stageInfo;

                    @Override
                    protected Sample compute(ProgressDone progr) {
                        Sample result = getSample(sampleName);
                        stageInfo = result.isStagedBySomebody();
                        return result;
                    }

                    // Builds the per-sample menu after the load. Each action wraps the loaded
                    // sample in a singleton list and reuses the bulk code path.
                    protected void finishUp(final boolean cancelled) {
                        final Sample sample = bdGet();
                        JPopupMenu popup = new JPopupMenu();
                        Action openAction = new AbstractAction("Review...") {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                showSampleDetails(sample, true);
                            }
                        };
                        Action deleteAction = new AbstractAction("Delete...") {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                doDelete(Collections.singletonList(sample));
                            }
                        };
                        Action processAction = new AbstractAction("Process...") {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // Refusals are raised as CompletionException with a message for
                                // the user; a sample already pending or locked is never handed to
                                // requestProcessSamples from here.
                                if (sample.dnaData().isPending()) {
                                    throw new CompletionException("Sample has already been submitted for processing");
                                }
                                if (sample.isLocked()) {
                                    throw new CompletionException("Locked sample cannot be processed.");
                                }
                                requestProcessSamples(Collections.singletonList(sample));
                            }
                        };
                        Action duplicateAction = new AbstractAction("Duplicate...") {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                doDuplicateSamples(Collections.singletonList(sample));
                            }
                        };
                        Action resetAction = new AbstractAction("Reset...") {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // warnBeforeReset returns 0 only when Continue is chosen; Cancel
                                // or closing the dialog skips the reset.
                                if (warnBeforeReset() != 0) {
                                    return;
                                }
                                doResetSamples(Collections.singletonList(sample));
                            }
                        };

                        SampleTypeModel st = SampleTypeModel.getLoadedSampleType(sample.sampleType());

                        JMenuItem open = new JMenuItem(openAction);
                        JMenuItem delete = new JMenuItem(deleteAction);
                        // Enablement follows the user's privileges, and samples whose type is
                        // external cannot be processed, duplicated or reset from this menu.
                        deleteAction.setEnabled(NexusMainFrame.canDeleteSamples());
                        processAction.setEnabled(NexusMainFrame.canProcessSamples() && !st.isExternal());
                        duplicateAction.setEnabled(NexusMainFrame.canProcessSamples() && !st.isExternal());
                        resetAction.setEnabled(NexusMainFrame.canProcessSamples() && !st.isExternal());
                        JMenuItem process = new JMenuItem(processAction);
                        popup.add(open);
                        popup.add(process);
                        // BAM upload is offered only to users who may process, for NGS or OGM
                        // sample classes, and only when the action reports itself enabled for this
                        // sample.
                        if (NexusMainFrame.canProcessSamples()
                                && (st.isNGSSampleClass()
                                || st.isOgmSampleClass()
                                || st.isOgmOnlySampleClass())) {
                            Action bamUploadAction
                                    = new BAMUploadAction(sample, currentProject,
                                            NexusUser.user().name(), NexusUser.hostAddress(),
                                            NewHomePanel.this) {
                                @Override
                                protected void finished(boolean success) {
                                    // After a successful upload the open tab is closed, so it does
                                    // not keep showing the sample's earlier data, and the results
                                    // are refreshed.
                                    if (success) {
                                        closeSampleTab(sample);
                                        refreshSampleView();
                                    }
                                }
                            };

                            if (bamUploadAction.isEnabled()) {
                                popup.add(bamUploadAction);
                            }
                        }

                        popup.add(new JSeparator());
                        popup.add(delete);
                        popup.add(duplicateAction);
                        popup.add(resetAction);
                        popup.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
                    }
                }.start(false);
            }
        });

        singleExport = new SingleDetailEventsExporter(this, this, currentProject);

        // Handles clicks on result links. Only ACTIVATED events are handled. The description is
        // parsed as a URI, and a malformed one becomes a RuntimeException. The scheme then selects
        // the handler.
        linkActivateListener = new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent hyperlinkEvent) {
                if (hyperlinkEvent.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
                    return;
                }
                URI uri;
                try {
                    uri = new URI(hyperlinkEvent.getDescription());
                } catch (URISyntaxException urise) {
                    throw new RuntimeException(urise);
                }

                String uriScheme = uri.getScheme();
                if (uriScheme.equals("sample")) {
                    // Ctrl-click opens the review tab without selecting it, since selectTab is
                    // passed as !isCtrlDown.
                    final boolean isCtrlDown = SystemUtil.isControlDown(hyperlinkEvent.getInputEvent());
                    final String sampleName = uri.getSchemeSpecificPart();
                    new BdSwingxWorker<Sample, Object>(false) {
                        @Override
                        protected Sample compute(ProgressDone progr) {
                            return getSample(sampleName);
                        }

                        protected void finishUp(final boolean cancelled) {
                            showSampleDetails(bdGet(), !isCtrlDown);
                        }
                    }.start(false);
                } else if (uriScheme.equals("export")) {
                    singleExport.exportDetailedEvent(uri.getSchemeSpecificPart());
                } else if (uriScheme.equals("sampleType")) {
                    gotoSampleType(uri.getSchemeSpecificPart());
                } else if (uriScheme.equals("decisionTree")) {
                    gotoDecisionTree(uri.getSchemeSpecificPart());
                } else if (uriScheme.equals("processingType")) {
                    gotoProcessingType(uri.getSchemeSpecificPart());
                } else if (uriScheme.equals("seqVarProcessingType")) {
                    gotoSeqVarProcessingType(uri.getSchemeSpecificPart());
                } else if (uriScheme.equals("HP")) {
                    HomePanelWebLinks.gotoPhenotype(uri.getSchemeSpecificPart());
                } else if (uriScheme.equals("PMID")) {
                    HomePanelWebLinks.goToPmId(uri.getSchemeSpecificPart());
                } else if (uriScheme.equals("info")) {
                    // The "info" link takes the sample from an open tab or the current page. If a
                    // review window is open for it, that window shows the info. Otherwise
                    // everything the info dialog needs is loaded in the background.
                    Sample sample = getCurrentSample(uri.getSchemeSpecificPart());
                    SampleDrillDownWindow w = getSampleReviewWindow(sample);
                    if (w != null) {
                        w.showInfo();
                    } else {
                        SampleTypeModel st = SampleTypeModel.getLoadedSampleType(sample.sampleType());
                        Project project = NewHomePanel.this.currentProject;

                        new BdSwingxWorker<SampleInfoParams, Void>(SwingUtilities.getWindowAncestor(NewHomePanel.this), false) {
                            SampleInfoPreload preloadedSampleInfo;

                            @Override
                            protected SampleInfoParams compute(ProgressDone progress) {
                                // The background step gathers privileges, a fresh copy of the
                                // sample, preload data, lock and edit privileges, processing-type
                                // info, organism and HRD regions, so the dialog opens with no
                                // further store access.
                                List<Privilege> privileges = NexusUser.user().retrievePrivileges();
                                Sample loadedSample = Sample.loadSample(currentProject.data(), sample.name());
                                preloadedSampleInfo = SampleInfoPreload.load(loadedSample);
                                SampleReviewPrivilegesState lockEditPrivs
                                        = SampleReviewPrivilegesState.loadPrivs(NewHomePanel.this,
                                                privileges, currentProject, sample, st, NexusUser.user().name(), NexusUser.hostName());
                                ProcTypeInfo proc = ProcTypeInfo.create(sample);
                                // Marked finished here because this dialog path does not load
                                // probe data.
                                lockEditPrivs.setProbesFinished();
                                // The organism's chromosome names are needed to build the HRD
                                // regions on the next line, so the organism is resolved first.
                                OrganismInfo organism = getOrganism(sample.dnaData().getOrganism(), sample.dnaData().getBuild(), st.getIncludeChrM());
                                HrdRegionsAndBreakpoints regionsAndBreakpoints
                                        = HrdRegionsAndBreakpoints.createHrdRegionsAndBreakpoints(loadedSample.dnaData().hrdData(),
                                                organism.chromosomeNames());
                                return new SampleInfoParams(lockEditPrivs, loadedSample, organism, proc, regionsAndBreakpoints);
                            }

                            protected void finishUp(final boolean cancelled) {
                                SampleInfoParams infoParams = bdGet();
                                SampleReviewPrivilegesState lockEditPrivs = infoParams.getPrivilegesState();
                                final SampleInfo info = getSampleInfo(project, preloadedSampleInfo, infoParams.getProrocTypeInfo(), infoParams.getHrdRegionsAndBreakpoints());
                                // The dialog is shown in a later event so the worker's completion
                                // step can return before the dialog is opened.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        Sample target = info.getSample();
                                        // showAsDialog reports whether the results should be
                                        // refreshed. The callback it receives reprocesses the
                                        // sample, unstaging it first when it is staged, but only
                                        // if the page's copy of the sample is processed.
                                        boolean shouldRefresh
                                                = SampleInfoPanel.showAsDialog(NewHomePanel.this, domainQueryClient,
                                                        currentProject, hpoAccessor, linkLabelsAccessor.getMeanings(),
                                                        infoParams.getOrgansim(), info, st, lockEditPrivs,
                                                        isSampleTabOpen(target.name()), new Fun<Void, Void>() {
                                                    @Override
                                                    public Void eval(Void val) {
                                                        if (sample.dnaData().isProcessed()) {
                                                            if (target.isStaged()) {
                                                                project.unStageSample(target);
                                                            }
                                                            reProcessSample(target);
                                                        }
                                                        return null;
                                                    }
                                                });
                                        if (shouldRefresh) {
                                            refreshSampleView();
                                        }
                                    }
                                });
                            }
                        }.start(false);
                    }
                } else if (uriScheme.equals("oncProfile")) {
                    showOncProfile(uri);
                } else if (uriScheme.equals("https")) {
                    // Plain https links open in the system browser.
                    BrowserControl.displayURL(uri.toString());
                }
            }
        };

        // Read-only HTML view; it must not be editable for its hyperlinks to fire the listeners
        // added below.
        resultsPanel = new JXEditorPaneWithTooltips();
        resultsPanel.setContentType("text/html");
        resultsPanel.setEditable(false);
        resultsPanel.setFont(new DefaultFont(Font.PLAIN, 12));
        resultsPanel.addMouseListener(sampleLinkContextMenuListener);
        resultsPanel.addHyperlinkListener(linkActivateListener);

        this.hpoAccessor = hpoAccessor;
        this.usageConfig = usageConfig;

        // Filter boxes are added left to right in this order; each is wrapped so it sits on a
        // white background of its own.
        add(topPanel, BorderLayout.NORTH);
        topPanel.add(wrap(testTypeCbx), "align left");
        topPanel.add(wrap(sampleTypeCbx), "align left");

        attributeQueryMenu.setBackground(Color.white);
        topPanel.add(wrap(attributeQueryMenu), "align left");
        phenotypeQueryMenu.setBackground(Color.white);
        topPanel.add(wrap(phenotypeQueryMenu), "align left");
        cancerTypeQueryMenu.setBackground(Color.white);
        topPanel.add(wrap(cancerTypeQueryMenu), "align left");
        topPanel.add(wrap(workflowBox), "align left");
        topPanel.add(wrap(statusCbx), "align left");
        topPanel.add(wrap(processingTypeBox), "align left, push");

        // Search field, Samples menu and user menu come after the pushed processing-type box,
        // which places them on the right.
        addSearchField();
        addSampleWidget(topPanel);
        addUserWidget(topPanel);

        setBackground(Color.white);
        JPanel center = new JPanel(new BorderLayout());
        center.setOpaque(false);
        center.add(createQueryPanel(), BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);
        // The scroll pane is kept in a field because renderSampleResults saves and restores its
        // viewport position around each render.
        center.add(resultsScrollPane = makeScrollPane(resultsPanel), BorderLayout.CENTER);

        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p.setBackground(Color.WHITE);
        // The pager's pages are 1-based. pageChanged converts to the zero-based offset and reruns
        // the search without reset, so the offset and the pager's line count are kept.
        samplePager = new UpdateableLineCountPageControl() {
            @Override
            protected void pageChanged() {
                NewHomePanel.this.pageOffset = getCurrentPage() - 1;
                updateSampleData(false, false);
            }

            @Override
            protected String getFontSize() {
                return UserPreferences.getHomepageFontPref();
            }
        };
        p.add(samplePager.getPagingPane());
        center.add(p, BorderLayout.SOUTH);

        // The sample type reload is asynchronous. The test-type listener and box are set up right
        // after it is started, from sampleTypeSelection's current state.
        updateSampleTypes();
        sampleTypeSelection.setTestTypeListener(testTypeListener);
        testTypeCbx.setProperties(sampleTypeSelection.getTestTypeProps());

        this.linkLabelsAccessor = linkLabelsAccessor;
        this.regionSymbolTracksByBuild = regionSymbolTracksByBuild;
        phenotypeQueryMenu.setHpoAccessor(hpoAccessor);
        phenotypeQueryMenu.updatePhenotypes();
        // Access preferences are read last; they are only used when rendering results, which
        // happens after a search.
        accessPrefs = AccessBrowse.getAccessPrefs();
    }

    /**
     * If JXSearchField cannot be created, searchField stays null and the panel works without
     * in-results search; renderSampleResults checks for that null.
     */
    private void addSearchField() {
        try {
            searchField = new JXSearchField();
        } catch (IllegalArgumentException exception) {
            // search field not available; continue without it
            return;
        }
        // Hidden until a search returns samples; renderSampleResults shows it only when the page
        // is not empty.
        searchField.setVisible(false);
        searchField.setFont(new DefaultFont(Font.PLAIN, 11));
        searchField.setColumns(20);
        searchField.setLayoutStyle(JXSearchField.LayoutStyle.MAC);
        final Color highlightColor = Color.YELLOW;
        final Highlighter.HighlightPainter highlighter
                = new DefaultHighlighter.DefaultHighlightPainter(highlightColor);
        ActionListener act;
        // The text is quoted, so it matches literally, and matched case-insensitively. The same
        // text continues after the previous match. For example, "abc" found at 100 sets lastPos to
        // 103 and the next find starts there. A miss resets, so the following find starts at 0.
        searchField.setFindAction(act = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                String text = searchField.getText();
                Pattern regex = Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE);
                int startPos = text.equals(lastSearch) ? lastPos : 0;
                int pos = resultsPanel.getSearchable().search(regex, startPos);
                if (pos >= 0) { //-- string was found
                    try {
                        // Only one match is highlighted at a time; the previous highlight is
                        // removed before the new one is added.
                        if (highlight != null) {
                            resultsPanel.getHighlighter().removeHighlight(highlight);
                        }
                        resultsPanel.select(pos, pos);
                        highlight = resultsPanel.getHighlighter().addHighlight(pos, pos + searchField.getText().length(), highlighter);
                        lastPos = pos + text.length();
                        lastSearch = text;
                        // Scrolls so the match sits in the middle of the visible area, not just
                        // anywhere inside it.
                        Scrolling.centerVertically(resultsPanel, resultsPanel.modelToView(pos), true);
                    } catch (BadLocationException e) {
                        //-- ignore
                    }
                } else { //-- string was not found
                    lastPos = -1;
                    lastSearch = null;
                }
            }
        });
        // The same listener is also an action listener, and with INSTANT mode it runs as the user
        // types, so each keystroke searches again.
        searchField.addActionListener(act);
        searchField.setSearchMode(JXSearchField.SearchMode.INSTANT);
        topPanel.add(searchField, "align right");
    }

    /**
     * Called when the tab is shown; it re-queries the current page, which refreshSampleView skips
     * when no samples are displayed.
     */
    public void onSelect() {
        refreshSampleView();
    }

    public void onAdminChange() {
        checkActions();
    }

    /**
     * A checkable attribute value named by its label. It turns into a query term; for attribute
     * Gender and label Female the term is factor:"Gender"="Female".
     */
    static class AttributeProperty extends NamedProperty<Boolean> {
        AttributeProperty(String attribute, String label) {
            super(label, false);
            this.attribute = attribute;
            this.label = label;
        }

        public String getDescription() {
            return attribute + " = " + label;
        }

        public String getQuery() {
            return getQuery(attribute, label);
        }

        public static String getQuery(String attribute, String label) {
            return "factor:\"" + attribute + "\"=\"" + label + "\"";
        }
        public final String attribute;
        public final String label;
    }

    /**
     * Replaces the working list of sample types in place and rebuilds every filter menu whose
     * choices depend on it.
     */
    private void setSampleTypes(List<SampleTypeModel> stms) {
        currentSampleTypes.clear();
        currentSampleTypes.addAll(stms);

        updateWorkflow(stms);
        updateProcessingType(stms);
        attributeQueryMenu.updateFromSampleTypes(stms);
        phenotypeQueryMenu.loadPhenotypeTree();
        cancerTypeQueryMenu.loadCancerTrees();
    }

    /**
     * Collects the names of checked stages; with stageProps not yet built it returns an empty
     * array.
     */
    protected String[] getSelectedStages() {
        ArrayList<String> sel = new ArrayList<>(workflowProps.size());
        if (stageProps != null) {
            for (NamedProperty<Boolean> prop : stageProps) {
                if (prop.get()) {
                    sel.add(prop.getName());
                }
            }
        }
        return sel.toArray(new String[0]);
    }

    /**
     * Returns the cached property for a processing type, creating an unchecked one the first time,
     * so its checked state survives rebuilds of the box.
     */
    NamedProperty<Boolean> getProcessingTypeNamedProperty(String processingType) {
        final String name = processingType;
        NamedProperty<Boolean> result = processingTypePropMap.get(name);
        if (result == null) {
            result = new NamedProperty<>(name, false);
            processingTypePropMap.put(name, result);
        }
        return result;
    }
    public void updateProcessingTypes() {
        updateProcessingType(currentSampleTypes);
    }
    
    /**
     * Builds the union of settings over the given types, keeping the first of exact duplicates,
     * then sorts case-insensitively. For example, {b,a} and {a,C} give b, a, C, sorted to a, b, C.
     * Null entries add nothing, and an empty result disables the box.
     */
    void updateProcessingType(List<SampleTypeModel> stms) {
        List<String> allTypes = new ArrayList<>();
        Set<String> dup = new HashSet<>();
        for (SampleTypeModel stm : stms) {
            String[] types = (stm != null) ? getAvailableSettings(stm) : new String[0];
            for (String x : types) {
                if (dup.add(x)) {
                    allTypes.add(x);
                }
            }
        }
        Collections.sort(allTypes, String.CASE_INSENSITIVE_ORDER);
        NamedProperty<Boolean>[] typeProps = new NamedProperty[allTypes.size()];
        for (int i = 0; i < typeProps.length; i++) {
            typeProps[i] = getProcessingTypeNamedProperty(allTypes.get(i));
            typeProps[i].addWeakListener(processingTypeListener);
        }
        MultiselectionBox box = processingTypeBox;
        box.setProperties(typeProps);
        box.setEnabled(typeProps.length > 0);

        // Keeps processingTypeProps identical to what the box now shows, because updateSampleData
        // reads this list and not the box.
        processingTypeProps.clear();
        for (NamedProperty p : typeProps) {
            processingTypeProps.add(p);
        }
    }

    NamedProperty<Boolean> getWorkflowNamedProperty(String name) {
        NamedProperty<Boolean> result = workflowProps.get(name);
        if (result == null) {
            result = new NamedProperty<>(name, false);
            workflowProps.put(name, result);
        }
        return result;
    }

    /**
     * Puts the unreviewed stage first and the locked stage last. Both are seeded into the
     * duplicate set so they never appear in between. For example, [Review, Signed] and [Signed,
     * Final] give UNREVIEWED, Review, Signed, Final, LOCKED.
     */
    void updateWorkflow(List<SampleTypeModel> stms) {
        List<String> allStages = new ArrayList<>();
        allStages.add(WorkflowStagePanel.UNREVIEWED_STAGE);
        Set<String> dup = new HashSet<>();
        dup.add(WorkflowStagePanel.UNREVIEWED_STAGE);
        dup.add(WorkflowStagePanel.LOCKED);
        for (SampleTypeModel stm : stms) {
            String[] workflowStages = (stm != null) ? stm.getWorkflowStages() : new String[0];
            for (String x : workflowStages) {
                if (dup.add(x)) {
                    allStages.add(x);
                }
            }
        }
        allStages.add(WorkflowStagePanel.LOCKED);

        stageProps = new NamedProperty[allStages.size()];
        for (int i = 0; i < stageProps.length; i++) {
            stageProps[i] = getWorkflowNamedProperty(allStages.get(i));
            stageProps[i].addWeakListener(workflowListener);
        }
        MultiselectionBox box = workflowBox;
        box.setProperties(stageProps);
        box.setEnabled(stageProps.length > 0);
        // Re-evaluated here because the set of stage properties, and so the selected stages, may
        // have changed.
        updateStatus();
    }

    /**
     * Status filtering is enabled when no stage is selected or the not-reviewed stage is among
     * those selected; any other stage selection disables it.
     */
    void updateStatus() {
        if (statusCbx == null) {
            return;
        }
        String[] stages = getSelectedStages();
        boolean enableStatus = stages.length == 0;
        for (String stage : stages) {
            if (stage.equals(WorkflowStage.NOT_REVIEWED())) {
                enableStatus = true;
                break;
            }
        }
        statusCbx.setEnabled(enableStatus);
    }

    protected abstract boolean performLogout();

    /**
     * Builds the user menu. popupTriggerEnabled is set back to true only in a later event after
     * the menu hides, so the mouse press that dismissed the menu cannot immediately reopen it.
     */
    void addUserWidget(JComponent c) {
        Icon arrow = UIResources.loadIcon("PopupMenuDownArrow.png");
        JLabel arrowDisplay = new JLabel(arrow);
        arrowDisplay.setBorder(new EmptyBorder(0, 0, 1, 0));
        arrowDisplay.setFont(menuFont);
        final JPopupMenu toolMenu = new JPopupMenu();
        final boolean[] popupTriggerEnabled = {true}; //-- re-enabled only after the menu has closed
        MouseListener click = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent mouseEvent) {
                if (popupTriggerEnabled[0]) {
                    popupTriggerEnabled[0] = false;
                    // Shown just below and slightly left of the user icon.
                    toolMenu.show(changePasswordButton, -20, 28);
                }
            }
        };
        toolMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        popupTriggerEnabled[0] = true;
                    }
                });
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        popupTriggerEnabled[0] = true;
                    }
                });
            }
        });
        arrowDisplay.addMouseListener(click);
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        p.setBackground(Color.WHITE);
        changePasswordButton.setFont(menuFont);
        p.add(changePasswordButton);
        p.add(arrowDisplay);
        c.add(p, "align right");
        changePasswordButton.addMouseListener(click);
        toolMenu.add(new AbstractAction("Change Password...") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                changePassword();
            }
        });
        toolMenu.add(new AbstractAction("Preferences...") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                userPreferences();
            }
        });
        toolMenu.add(new AbstractAction("Logout") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                performLogout();
            }
        });
    }

    /**
     * showDialog returns true on cancel. On success the password is updated first, then relogin
     * gets the new password so the session can continue with it.
     */
    void changePassword() {
        ChangePasswordDialog d = new ChangePasswordDialog(SwingUtilities.getWindowAncestor(this));
        boolean canceled = d.showDialog();
        if (!canceled) {
            String n = NexusUser.user().name();
            String currentPassword = d.getCurrentPassword();
            String pw = d.getNewPassword();            
            NexusUser.user().updatePassword(currentPassword, pw);
            relogin(n, pw);
        }
    }

    void userPreferences() {
        new UserFontPreferences(SwingUtilities.getWindowAncestor(this)).manageUserPreferences();
    }

    /**
     * Hook with no behavior here; subclasses may re-authenticate after a password change.
     */
    protected void relogin(String n, String pw) {
    }

    /**
     * Loads the stored type names in the background, then rebuilds the properties and keeps
     * checked states by matching names. For example, with A checked and names [A, B], A stays
     * checked and B is added unchecked. Types that are gone are dropped. A checked name whose
     * model is not loaded is not counted as selected.
     */
    void updateSampleTypes() {
        new BdProgresslessWorker<Boolean>() {
            String[] sts = new String[0];

            @Override
            protected Boolean build() {
                sts = SampleType.listNames(NexusUser.user().systemDataStore());
                return true;
            }

            @Override
            protected void use(Boolean unusedValue) {
                NamedProperty<Boolean>[] props = sampleTypeSelection.getSampleTypeProps();
                NamedProperty<Boolean>[] allSampleTypeProps = new NamedProperty[sts.length];
                List<SampleTypeModel> selectedStms = new ArrayList<>();
                for (int i = 0; i < sts.length; i++) {
                    NamedProperty<Boolean> prop = null;
                    for (int j = 0; j < props.length; j++) {
                        if (props[j].getName().equals(sts[i])) {
                            prop = props[j];
                            break;
                        }
                    }
                    SampleTypeModel st = SampleTypeModel.getLoadedSampleType(sts[i]);
                    NamedProperty<Boolean> newProp
                            = new NamedProperty<>(sts[i], (prop != null) ? prop.get() : Boolean.FALSE);
                    if (newProp.get() && st != null) {
                        selectedStms.add(st);
                    }
                    allSampleTypeProps[i] = newProp;
                    newProp.addWeakListener(sampleTypeListener);
                }
                sampleTypeSelection.setAllSampleTypeProps(allSampleTypeProps);
                sampleTypeCbx.setProperties(sampleTypeSelection.getSampleTypeProps());
                // With nothing checked, every available model drives the dependent menus, so "none
                // selected" behaves as "all".
                setSampleTypes(
                        (selectedStms.isEmpty())
                        ? sampleTypeSelection.getSampleTypeModels()
                        : selectedStms);
                // Actions are re-checked at the end because upload availability and the current
                // page may have changed.
                checkActions();
            }
        }.start();
    }

    /**
     * Empties the page, the full name list and the pager count, and hides the status text and the
     * Multi-Sample View link.
     */
    void clearSampleResults() {
        setSamples(Collections.emptyList(), true);
        totalResults.clear();
        updatePages(true);
        resultsStatusField.setText("");
        aggViewLink.setVisible(false);
    }

    JPanel wrap(JComponent comp) {
        JPanel wrapper = new JPanel(new MigLayout());
        wrapper.setBackground(Color.WHITE);
        wrapper.add(comp);
        return wrapper;
    }

    /**
     * Only a reset search changes the pager's line count; page changes keep it, so the user's
     * position in the pager is not lost.
     */
    private void updatePages(boolean reset) {
        if (reset) {
            samplePager.updateLineCount(totalResults.size());
        }
    }

    JScrollPane makeScrollPane(JComponent comp) {
        JScrollPane sp = new JScrollPane(comp);
        sp.setViewportBorder(null);
        sp.setBorder(BorderFactory.createEmptyBorder());
        return sp;
    }

    /**
     * The tooltip shows the trimmed query, so the full text is visible when the field is too
     * narrow.
     */
    void updateQueryToolTip() {
        queryField.setToolTipText(getQueryString());
    }

    /**
     * Builds the logo, query field, search icon, status row and sort controls. Running the query
     * clears the status and license warning and searches from the first page.
     */
    private JPanel createQueryPanel() {
        JPanel queryPanel = new JPanel();

        queryPanel.setBackground(Color.white);
        queryPanel.setBorder(new EmptyBorder(30, 0, 0, 0));
        queryPanel.setLayout(new BorderLayout());
        ImageIcon logo = UIResources.loadIcon("via_logo.png");
        queryPanel.add(new JLabel(logo), BorderLayout.NORTH);
        queryField = new JTextField();
        UIUtil.makeUndoable(queryField);
        queryField.setFont(new DefaultFont(Font.PLAIN, 14));
        queryField.setColumns(45);
        // Every edit of the query text refreshes the tooltip.
        queryField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                checkCloseButton();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                checkCloseButton();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                checkCloseButton();
            }

            void checkCloseButton() {
                updateQueryToolTip();
            }
        });

        JPanel footer = new JPanel(new MigLayout("center"));
        footer.setBackground(Color.white);
        Action queryAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                resultsStatusField.setText("");
                dismissInitialWarningEffect();
                updateSampleData(true, false);
            }
        };
        queryField.addActionListener(queryAction);
        // The sort controls get the same action, so changing the sort reruns the search from page
        // one.
        sampleQueryResultSortUI.setQueryAction(queryAction);

        footer.add(queryField);
        JLabel searchIconLabel = new JLabel(searchIcon);

        searchIconLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                searchIconLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                searchIconLabel.setCursor(Cursor.getDefaultCursor());
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                queryAction.actionPerformed(null);
            }
        });

        footer.add(searchIconLabel, "wrap");

        JPanel p = new JPanel(new MigLayout());
        footer.add(p, "growx");

        p.setBackground(Color.white);
        p.add(resultsStatusField);
        p.add(aggViewLink, "gapleft 5");
        p.add(initialWarning, "gapleft 5, pushx");

        // add the "Sort by" selection combo to query panel
        JLabel resultsSortKeyLabel = new JLabel("Sort By:");
        resultsSortKeyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        resultsSortKeyLabel.setFont(new DefaultFont(Font.PLAIN, 11));
        resultsSortKeyLabel.setOpaque(false);
        p.add(resultsSortKeyLabel);
        
        p.add(sampleQueryResultSortUI.getSelectionCombo());
        p.add(sampleQueryResultSortUI.getOrderDirectionArrow());

        queryPanel.add(footer, BorderLayout.SOUTH);
        queryPanel.add(footer, BorderLayout.SOUTH);

        queryPanel.setBackground(Color.white);
        // Focus is requested in a later event, once the panel has been added and can take focus.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                queryField.requestFocus();
            }
        });

        checkExpirationWarning();

        return queryPanel;
    }

    /**
     * A negative day count shows nothing and 0 reports expiry. Otherwise a warning appears within
     * 30 days: 12 gives "Your license will expire in 12 days.", 1 gives "...expire today." and 31
     * shows nothing.
     */
    private void checkExpirationWarning() {
        int daysTilExpired = LicenseInfo.instance().getDaysTilExpired();
        if (daysTilExpired >= 0) {
            if (daysTilExpired == 0) {
                setInitialWarningEffect("Your license has expired.");
            } else if (daysTilExpired <= EXPIRE_WARNING_DAYS) {
                setInitialWarningEffect("Your license will expire " + (daysTilExpired == 1 ? "today." : "in " + daysTilExpired + " days."));
            }
        }
    }

    /**
     * Sets the warning label in a later event on the event thread.
     */
    private void setInitialWarningEffect(final String msg) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                initialWarning.setText(msg);
            }
        });
    }

    private void dismissInitialWarningEffect() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                initialWarning.setText("");
            }
        });
    }

    public Project getProject
        () {
        return currentProject;
    }

    private String getQueryString
        () {
        return queryField.getText().trim();
    }

    /**
     * Used when the status box is disabled: checked state is ignored, PROCESSED is included and
     * every other status excluded. For example, the five statuses give included {PROCESSED} and
     * excluded the other four. Without a PROCESSED entry the two sets swap.
     */
    private Pair<Set<String>, Set<String>> getProcessedQuery(NamedProperty<Boolean>[] namedPropertCollection) {
        Set<String> included = new HashSet<>();
        Set<String> excluded = new HashSet<>();

        for (NamedProperty<Boolean> namedProperty : namedPropertCollection) {
            if (namedProperty.getName().equals(DNASampleData.PROCESSED())) {
                included.add(namedProperty.getName());
            } else {
                excluded.add(namedProperty.getName());
            }
        }
        // if there are no included items, make all of the excluded items included and the
        // excluded items empty
        if (included.isEmpty()) {
            return new Pair(excluded, included);
        }
        return new Pair(included, excluded);
    }

    /**
     * Checked names are included and unchecked ones excluded. With nothing checked, every name is
     * included and nothing excluded, so "none selected" means no restriction. For example, a
     * checked with b and c unchecked gives ({a}, {b, c}); all unchecked gives ({a, b, c}, {}).
     */
    private Pair<Set<String>, Set<String>> getAttributesForQuery(NamedProperty<Boolean>[] namedPropertCollection) {
        Set<String> included = new HashSet<>();
        Set<String> excluded = new HashSet<>();

        for (NamedProperty<Boolean> namedProperty : namedPropertCollection) {
            if (namedProperty.get()) {
                included.add(namedProperty.getName());
            } else {
                excluded.add(namedProperty.getName());
            }
        }
        // if there are no included items, make all of the excluded items included and the
        // excluded items empty
        if (included.isEmpty()) {
            return new Pair(excluded, included);
        }
        return new Pair(included, excluded);
    }

    /**
     * True as soon as one property is checked; with no properties it returns false.
     */
    private boolean isAnyAttributeSelected(NamedProperty<Boolean>... namedPropertCollection) {
        for (NamedProperty<Boolean> namedProperty : namedPropertCollection) {
            if (namedProperty.get()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Skips the search only when a test type is selected but yields no sample types. For example,
     * 0 types with a test type selected gives false and an empty result is shown.
     */
    private boolean shouldRunSampleSearch(int selectedSampleTypesOrAllAvailable, boolean noTestTypeSelected) {
        return selectedSampleTypesOrAllAvailable != 0 || noTestTypeSelected;
    }

    /**
     * With reset the offset goes back to the first page. Stage filtering is applied only when some
     * stage is checked. The status sets depend on whether the status box is enabled. Each selected
     * sample type is mapped to its build for the search.
     */
    protected void updateSampleData(boolean reset, boolean refresh) {
        if (reset) {
            pageOffset = 0;
        }

        // input to search
        String query = getQueryString();
        String[] sampleTypes = sampleTypeSelection.getSelectedSampleTypeNames(currentSampleTypes);

        Pair<Set<String>, Set<String>> stages = getSelectedStages().length > 0
                ? getAttributesForQuery(stageProps)
                : Pair.create(Collections.emptySet(), Collections.emptySet());

        Pair<Set<String>, Set<String>> selectedProcessingTypes = getAttributesForQuery((NamedProperty<Boolean>[]) processingTypeProps.toArray(new NamedProperty[0]));
        // When any processing type is checked, samples with no processing type are excluded as
        // well.
        boolean excludeSamplesWithoutProcessingType = isAnyAttributeSelected((NamedProperty<Boolean>[]) processingTypeProps.toArray(new NamedProperty[0]));

        Pair<Set<String>, Set<String>> selectedStatus = statusCbx.isEnabled()
                ? getAttributesForQuery(statusProps)
                : getProcessedQuery(statusProps);
        String attributeQueryString = attributeQueryMenu.getQuery();
        String phenotypeQueryString = phenotypeQueryMenu.getQuery();
        String cancerTypeQueryString = cancerTypeQueryMenu.getQuery();

        HashMap<String, String> sampleTypeBuildMap = new HashMap<>();
        for (String st : sampleTypes) {
            sampleTypeBuildMap.put(st, SampleTypeModel.getSampleType(st).getBuild());
        }
        // Fields are copied into locals so the values captured by the search are the ones read
        // here.
        int resultsPerPage = this.resultsPerPage;
        int pageOffset = this.pageOffset;

        if (shouldRunSampleSearch(sampleTypes.length, !sampleTypeSelection.isAnyTestTypeSelected())) {
            SampleSearch sampleSearch = new SampleSearchBuilder(currentProject, sampleTypeBuildMap)
                    .setPageOffset(pageOffset).setResultsPerPage(resultsPerPage).setQuery(query).setStages(stages)
                    .setProcessingTypes(selectedProcessingTypes).setStatus(selectedStatus)
                    .setAttributeQuery(attributeQueryString).setPhenotypeQuery(phenotypeQueryString)
                    .setCancerTypeQuery(cancerTypeQueryString)
                    .setExcludeSamplesWithoutProcessingType(excludeSamplesWithoutProcessingType)
                    .setQueryCriteria(sampleQueryResultSortUI.getSampleSortCriteria()).create();

            startSampleSearch(reset, refresh, sampleSearch);
        } else {
            // The empty result goes through the normal handler with zero elapsed time, so the
            // status reads "0 results" and the page is cleared.
            handleSampleSearchResult(new SampleSearch.Result(Collections.emptyList(), 0, 0, Collections.emptyList(), Collections.emptyMap()), 0.0, reset);
        }
    }

    /**
     * Each search gets the next serial number and only the newest one is applied. If search 5
     * finishes after search 6 was started, 5 != 6 and its result is dropped. For refreshes
     * getWindow returns null, while other searches use the worker's default window.
     */
    private void startSampleSearch(boolean reset, boolean refresh, final SampleSearch sampleSearch) {
        final long start = System.currentTimeMillis();
        final int id = ++serialNum;
        BdSwingxWorker<SampleSearch.Result, Object> worker
                = new BdSwingxWorker<SampleSearch.Result, Object>(this, true) {
            SampleSearch.Result samples;

            @Override
            protected SampleSearch.Result compute(ProgressDone progress) {
                // Kept in a field so the completion step can read the result.
                return samples = sampleSearch.retrieveProjectSamples(pool);
            }

            @Override
            protected Window getWindow() {
                return refresh ? null : super.getWindow();
            }

            protected void finishUp(boolean cancelled) {
                if (cancelled) {
                    return;
                }
                use(samples);
            }

            void use(SampleSearch.Result result) {
                if (id != serialNum) {
                    return;
                }
                long end = System.currentTimeMillis();
                // Milliseconds are converted to seconds for the status text.
                double elapsed = end - start;
                elapsed /= 1000.;
                handleSampleSearchResult(result, elapsed, reset);
            }
        };
        worker.start(false);
    }

    /**
     * Turns the zero-based page into a 1-based range. Offset 2 with 20 per page and 45 total gives
     * start 41 and end min(60, 45) = 45, shown as "41-45 of 45". With no matches the link is
     * hidden.
     */
    private void handleSampleSearchResult(
            SampleSearch.Result result, double elapsed, boolean reset) {
        int start = result.getPageOffset() * result.getResultsPerPage() + 1;
        int total = result.getTotalResults().size();
        int end = Math.min(start + result.getResultsPerPage() - 1, total);
        totalResults = result.getTotalResults();
        sampleNameToDisplayName = result.getSampleNameToDisplayName();
        if (total == 0) {
            resultsStatusField.setText(String.format("0 results (%.2f seconds)", elapsed));
            aggViewLink.setText("");
            aggViewLink.setVisible(false);
        } else {
            resultsStatusField.setText(
                    String.format("%d-%d of %d (%.2f seconds)", start, end, total, elapsed));
            aggViewLink.setText(
                    "<html><a href='' style='font-family:Calibri; " + getFontSize()
                    + "color: #365f91; font-weight: bold;" + "'>"
                    + "Multi-Sample View</a></html>");
            aggViewLink.setVisible(true);
        }
        setSamples(result.getSamples(), reset);
    }

    /**
     * Re-reads the sample's attributes in the background and processes it only if it is now not
     * processed and the project has an owner. Any returned messages are shown in one error dialog.
     * The view is refreshed in either case.
     */
    private void reProcessSample(final Sample sample) {
        Project currentProject = NewHomePanel.this.currentProject;

        BdProgresslessWorker<List<String>> worker = new BdProgresslessWorker<List<String>>() {
            @Override
            protected List<String> build() {
                sample.dnaData().retrieveAttributes();
                if (!sample.dnaData().isProcessed()) {
                    Option<String> projOwner = currentProject.owner();
                    if (!projOwner.isEmpty()) {
                        List<String> r = DNASampleData.process(currentProject,
                                currentProject.owner().get(),
                                Collections.singletonList(sample));
                        if (!r.isEmpty()) {
                            return r;
                        }
                    }
                }
                return Collections.emptyList();
            }

            protected void use(List<String> errors) {
                if (errors.size() > 0) {
                    JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(NewHomePanel.this),
                            StringUtil.concatenate(errors, " "),
                            "Reprocess Sample",
                            JOptionPane.ERROR_MESSAGE);
                }
                refreshSampleView();
            }

        };
        worker.start();
    }

    /**
     * Order matters: the field is set first because checkActions and the render both read it.
     */
    void setSamples(List<Sample> samples, boolean reset) {
        currentSamples = samples;
        checkActions();
        renderSampleResults(currentSamples, reset);
    }

    /**
     * Bulk actions need a non-empty page plus the right privilege. Upload actions depend only on
     * privileges, and attribute upload is allowed to users who may upload or process.
     */
    void checkActions() {
        deleteAction.setEnabled(NexusMainFrame.canDeleteSamples() && currentSamples.size() > 0);
        duplicateAction.setEnabled(NexusMainFrame.canProcessSamples() && currentSamples.size() > 0);
        resetAction.setEnabled(NexusMainFrame.canProcessSamples() && currentSamples.size() > 0);
        exportSearchResultsAction.setEnabled(currentSamples.size() > 0);
        exportDetailedEventsAction.setEnabled(currentSamples.size() > 0);
        exportJsonAction.setEnabled(currentSamples.size() > 0);
        processAction.setEnabled(NexusMainFrame.canProcessSamples() && currentSamples.size() > 0);
        boolean canUploadSamples = NexusMainFrame.canUploadSamples();
        uploadAttributesAction.setEnabled(canUploadSamples || NexusMainFrame.canProcessSamples());
        uploadAction.setEnabled(canUploadSamples);
        uploadDescriptorsAction.setEnabled(canUploadSamples);
    }

    /**
     * Reruns the current page without reset only when something is shown; the refresh flag keeps
     * the scroll position and changes the worker's window.
     */
    void refreshSampleView() {
        if (currentSamples.size() > 0) {
            updateSampleData(false, true);
        }
    }

    /**
     * Forgets the last match and removes its highlight; called before new results are rendered,
     * since the old offsets would point into the old text.
     */
    void resetSearchField() {
        lastSearch = null;
        lastPos = -1;
        if (highlight != null) {
            resultsPanel.getHighlighter().removeHighlight(highlight);
        }
        highlight = null;
    }

    /**
     * Restarting the timer collapses a burst of change notices into one reload two seconds after
     * the last.
     */
    public void sampleTypesChanged() {
        timer.stop();
        timer.start();
    }

    protected abstract SampleDrillDownWindow getSampleReviewWindow(Sample sample);

    private void showOncProfile(URI uri) {
        final Sample sample = getCurrentSample(uri.getSchemeSpecificPart());
        addOncProfileViewTab(sample);
    }

    private SampleInfo getSampleInfo(Project project,
            SampleInfoPreload sampleInfoPreload,
            ProcTypeInfo typePair, HrdRegionsAndBreakpoints hrdRegionsAndBreakpoints) {
        return SampleInfoImpl.getSampleInfo(sampleInfoPreload, typePair, hrdRegionsAndBreakpoints);
    }

    /**
     * Prefers the copy held by an open tab, then the current page; it returns null when the sample
     * is in neither.
     */
    private Sample getCurrentSample(String sampleName) {
        Sample o = getOpenSample(sampleName);
        if (o != null) {
            return o;
        }
        for (Sample s : currentSamples) {
            if (sampleName.equals(s.name())) {
                return s;
            }
        }
        return null;
    }

    protected abstract Sample getOpenSample(String sampleName);

    /**
     * Loads a fresh copy from the project store and fetches its attributes; callers run it inside
     * workers.
     */
    private Sample getSample(String sampleName) {
        Sample result = Sample.loadSample(currentProject.data(), sampleName);
        result.dnaData().retrieveAttributes();
        return result;
    }

    /**
     * The path is "type\0setting", split at the last NUL. For example, "Array\0Default" gives type
     * Array and setting Default. Without a NUL, substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    void gotoProcessingType(String path) {
        int hash = path.lastIndexOf("\0");
        final String setting = path.substring(hash + 1);
        final String st = path.substring(0, hash);
        gotoProcessingType(SampleTypeModel.getSampleType(st), setting);
    }

    /**
     * Same split as above, with the part after the last NUL naming the rule.
     */
    void gotoDecisionTree(String path) {
        int hash = path.lastIndexOf("\0");
        final String ruleName = path.substring(hash + 1);
        final String st = path.substring(0, hash);
        gotoDecisionTree(SampleTypeModel.getSampleType(st), ruleName);
    }

    private void gotoSeqVarProcessingType(String path) {
        int hash = path.lastIndexOf("\0");
        final String setting = path.substring(hash + 1);
        final String st = path.substring(0, hash);
        gotoSeqVarProcessingType(SampleTypeModel.getSampleType(st), setting);
    }

    abstract void gotoProcessingType(SampleTypeModel sampleType, String setting);

    abstract void gotoSampleType(SampleTypeModel sampleType);

    abstract void gotoDecisionTree(SampleTypeModel sampleType, String ruleName);

    abstract void gotoSeqVarProcessingType(SampleTypeModel sampleType, String setting);

    abstract String[] getAvailableSettings(SampleTypeModel sampleType);

    void gotoSampleType(String st) {
        gotoSampleType(SampleTypeModel.getSampleType(st));
    }

    /**
     * The viewport position is saved before the text is replaced. A reset moves the caret to the
     * top; otherwise the old position is restored in a later event, after the new HTML has been
     * laid out.
     */
    private void renderSampleResults(List<Sample> samples, boolean reset) {
        Point pos = resultsScrollPane.getViewport().getViewPosition();
        if (searchField != null) {
            searchField.setVisible(samples.size() > 0);
        }
        resetSearchField();
        updatePages(reset);
        String samplesHtml = HomeHtmlForAllSamples.createHtmlForAllSamples(
                accessPrefs, hpoAccessor, samples);
        resultsPanel.setText(samplesHtml);
        if (reset) {
            resultsPanel.select(0, 0);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    resultsScrollPane.getViewport().setViewPosition(pos);
                }
            });
        }
    }

    /**
     * CSS fragment for the link; a preference of 12 gives "font-size: 12pt; ".
     */
    private String getFontSize
        () {
        return "font-size: " + UserPreferences.getHomepageFontPref() + "pt; ";
    }

    /**
     * Shows an error and returns true when no sample type exists, so upload actions stop before
     * opening a dialog.
     */
    boolean noSampleTypes
        () {
        if (!sampleTypeSelection.hasSampleTypes()) {
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this),
                    "The administrator must create at least one sample type before you can upload samples.",
                    "Upload",
                    JOptionPane.ERROR_MESSAGE);
            return true;
        }
        return false;
    }

    interface AllSamplesAction {
        public void perform(List<Sample> allSamples);
    }

    /**
     * Snapshots the name list and indexes the current page on the calling thread. Each name is
     * then resolved in parallel, reusing page objects and loading the rest, and names that no
     * longer exist are dropped. Results keep totalResults order. For example, 45 matches with 20
     * on the page need 25 loads.
     */
    private void perform(final AllSamplesAction action) {
        final List<String> totalResultsSnapshot = new ArrayList<>(totalResults);
        final HashMap<String, Sample> currentSamplesMap = new HashMap<>(2 * currentSamples.size());
        for (Sample s : currentSamples) {
            currentSamplesMap.put(s.name(), s);
        }
        new BdProgresslessWorker<List<Sample>>() {
            @Override
            protected List<Sample> build() {
                List<Sample> allSamples = new ArrayList<>(totalResultsSnapshot.size());
                List<Future<Sample>> futs = new ArrayList<>(totalResults.size());
                for (final String sampleName : totalResultsSnapshot) {
                    futs.add(
                            pool.submit(new Callable<Sample>() {
                                @Override
                                public Sample call() {
                                    Sample fromCurrent = currentSamplesMap.get(sampleName);
                                    if (fromCurrent != null) {
                                        return fromCurrent;
                                    }
                                    Option<Sample> loadedSample = currentProject.existingSample(sampleName);
                                    if (loadedSample.isDefined()) {
                                        return loadedSample.get();
                                    }
                                    return null;
                                }
                            }));
                }
                // Waiting on the futures in submission order keeps the output in the order of the
                // name snapshot.
                for (Future<Sample> fut : futs) {
                    Sample sample = BdExecutorUtils.get(fut);
                    if (sample != null) {
                        allSamples.add(sample);
                    }
                }
                // Copy-number references are refreshed before the action runs, because processing
                // and export may depend on them.
                SampleReferenceFiles.getInstance().updateCnReferences(NexusUser.user().systemDataStore());
                return allSamples;
            }

            @Override
            protected void use(List<Sample> samples) {
                action.perform(samples);
            }
        }.start();
    }

    /**
     * Builds the Samples menu with the same reopen guard as the user menu. Process, delete, upload
     * and attribute upload start disabled until checkActions sets them from privileges and the
     * current page.
     */
    void addSampleWidget(JComponent c) {
        Icon arrow = UIResources.loadIcon("PopupMenuDownArrow.png");
        JLabel arrowDisplay = new JLabel(arrow);
        final JPopupMenu toolMenu = new JPopupMenu();
        final boolean[] popupTriggerEnabled = {true}; //-- re-enabled only after the menu has closed
        MouseListener click = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent mouseEvent) {
                if (popupTriggerEnabled[0]) {
                    popupTriggerEnabled[0] = false;
                    toolMenu.show(loadButton, -20, 20);
                }
            }
        };
        toolMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        popupTriggerEnabled[0] = true;
                    }
                });
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        popupTriggerEnabled[0] = true;
                    }
                });
            }
        });
        arrowDisplay.addMouseListener(click);
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        p.setBackground(Color.WHITE);
        p.add(loadButton);
        p.add(arrowDisplay);
        c.add(p, "align right");
        loadButton.addMouseListener(click);
        uploadMenu = new JMenu("Upload");
        toolMenu.add(uploadMenu);
        // Data upload fetches references and usage counts in the background, then opens a modal
        // dialog. setVisible blocks until it closes, after which the chosen type is remembered.
        // Closing the dialog also refreshes the results.
        uploadAction = new AbstractAction("Data") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if (noSampleTypes()) {
                    return;
                }
                new BdProgresslessWorker<Pair<Integer, Integer>>() {
                    @Override
                    protected Pair<Integer, Integer> build() {
                        SampleReferenceFiles.getInstance().updateCnReferences(NexusUser.user().systemDataStore());
                        UsageAPI usageAPI = NexusUser.user().usage();
                        int maxCount = usageAPI.getMaxOfKind(UsageAPI$.MODULE$.ARRAY_ONLY());
                        int currentCount = usageAPI.currentlyProcessedSampleCount(UsageAPI$.MODULE$.ARRAY_ONLY());
                        return Pair.create(currentCount, maxCount);
                    }

                    @Override
                    protected void use(Pair<Integer, Integer> result) {
                        Window parent = SwingUtilities.getWindowAncestor(NewHomePanel.this);
                        LoadSamplesDialog dialog = LoadSamplesDialog.createDialog(parent,
                                uploadManager, currentProject, hpoAccessor,
                                usageConfig, NexusMainFrame.canProcessSamples(), false);
                        dialog.setSampleType(loadingSampleType);
                        dialog.pack();
                        UIUtil.addEscapeListener(dialog);
                        dialog.addWindowListener(new WindowAdapter() {
                            @Override
                            public void windowClosed(WindowEvent e) {
                                refreshSampleView();
                            }
                        });
                        dialog.getRootPane().setDefaultButton(dialog.getApplyButton());
                        // The size is taken relative to the screen, not from the packed size.
                        dialog.setSize(DialogUtil.getHeightRelativeScreenSize(0.7f, 0.5));
                        dialog.setLocation(DialogUtil.getCenteredLocation(parent, dialog));
                        dialog.setModal(true);
                        dialog.setResizable(true);
                        dialog.setVisible(true);
                        loadingSampleType = dialog.getSampleType();
                    }
                }.start();
            }
        };
        uploadMenu.add(uploadAction);

        // Batch import needs a data provider: if S3 credentials are stored it gets one built from
        // them, otherwise the static provider. createDialog may return null, in which case nothing
        // is shown.
        uploadDescriptorsAction = new AbstractAction("Batch Import") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if (noSampleTypes()) {
                    return;
                }

                new BdProgresslessWorker<BatchSampleUploadDialogParams>() {
                    @Override
                    protected BatchSampleUploadDialogParams build() {
                        SampleReferenceFiles.getInstance().updateCnReferences(NexusUser.user().systemDataStore());

                        UsageAPI usageAPI = NexusUser.user().usage();

                        List<LoadingUsageWarnings.SampleClassUsage> usageCounts
                                = LoadingUsageWarnings.fetchUsageBySampleClass(usageAPI);

                        Option<S3Credentials> s3CredentialsOption = NexusUser.user().queryClient().queryS3Credentials();

                        NgsDataProvider ngsDataProvider;
                        if (s3CredentialsOption.isDefined()) {
                            S3Credentials s3Credentials = s3CredentialsOption.get();
                            ngsDataProvider = new S3CapableNgsDataProvider(
                                    new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                                                    s3Credentials.id(),
                                                    s3Credentials.key())));
                        } else {
                            ngsDataProvider = StaticNgsDataProvider$.MODULE$;
                        }
                        return new BatchSampleUploadDialogParams(usageCounts, ngsDataProvider);
                    }

                    @Override
                    protected void use(BatchSampleUploadDialogParams dialogParams) {
                        Window parent = SwingUtilities.getWindowAncestor(NewHomePanel.this);
                        BatchSampleUploadDialog dialog
                                = BatchSampleUploadDialog.createDialog(parent,
                                        hpoAccessor, usageConfig,
                                        NexusMainFrame.canProcessSamples,
                                        dialogParams.getUsageCounts(),
                                        dialogParams.getNgsDataProvider());
                        if (dialog != null) {
                            refreshWhenDone(dialog);
                            dialog.setParentMenu(uploadMenu, uploadDescriptorsAction);
                            dialog.setVisible(true);
                        }
                    }
                }.start();
            }
        };
        uploadDescriptorsAction.setEnabled(NexusMainFrame.canUploadSamples());
        uploadMenu.add(uploadDescriptorsAction);

        // Attribute upload opens the same dialog with its attributes flag true, directly on the
        // event thread, and refreshes when the dialog is hidden.
        uploadAttributesAction = new AbstractAction("Attributes") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if (noSampleTypes()) {
                    return;
                }
                Window parent = SwingUtilities.getWindowAncestor(NewHomePanel.this);
                LoadSamplesDialog dialog = LoadSamplesDialog.createDialog(parent, uploadManager,
                        currentProject, hpoAccessor, usageConfig,
                        NexusMainFrame.canProcessSamples(), true);
                dialog.setSampleType(loadingSampleType);
                dialog.pack();
                UIUtil.addEscapeListener(dialog);
                dialog.getRootPane().setDefaultButton(dialog.getApplyButton());
                dialog.setSize(DialogUtil.getHeightRelativeScreenSize(0.7f, 0.5));
                dialog.setLocation(DialogUtil.getCenteredLocation(parent, dialog));
                dialog.setModal(true);
                dialog.setResizable(true);
                refreshWhenDone(dialog);
                dialog.setVisible(true);
                loadingSampleType = dialog.getSampleType();
            }
        };
        uploadMenu.add(uploadAttributesAction);

        exportMenu = new JMenu("Export");
        toolMenu.add(exportMenu);
        // Labels are passed through the homepage translator; every bulk action goes through
        // perform, so it covers all matches, not just the visible page.
        exportSearchResultsAction = new AbstractAction(i18nTranslate("Home Page Contents")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                perform(new AllSamplesAction() {

                    @Override
                    public void perform(List<Sample> allSamples) {
                        doExportSearchResults(allSamples);
                    }
                });
            }
        };

        final MultipleDetailEventsExporter multipleExport
                = new MultipleDetailEventsExporter(NewHomePanel.this);

        exportMenu.add(exportSearchResultsAction);
        // Only locked samples have detailed event tables to export; when none of the matches are
        // locked a message is shown instead.
        exportDetailedEventsAction = new AbstractAction(i18nTranslate("Detailed Events Table")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                perform(new AllSamplesAction() {
                    @Override
                    public void perform(List<Sample> allSamples) {
                        List<Sample> lockedSamples = new ArrayList<>();
                        for (Sample s : allSamples) {
                            if (s.isLocked()) {
                                lockedSamples.add(s);
                            }
                        }
                        if (lockedSamples.size() == 0) {
                            JOptionPane.showMessageDialog(NewHomePanel.this,
                                    "No Detailed Events Tables available to export.");
                        } else {
                            multipleExport.exportDetailedEvents(lockedSamples);
                        }
                    }
                });
            }
        };
        exportMenu.add(exportDetailedEventsAction);

        toolMenu.add(exportMenu);
        exportJsonAction = new AbstractAction(i18nTranslate("All Events")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                perform(allSamples -> JsonExporter.exportSamples(allSamples, NewHomePanel.this));
            }
        };
        exportMenu.add(exportJsonAction);
        processAction = new AbstractAction("Process...") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                perform(new AllSamplesAction() {
                    @Override
                    public void perform(List<Sample> allSamples) {
                        requestProcessSamples(allSamples);
                    }
                });
            }
        };
        toolMenu.add(processAction);
        duplicateAction = new AbstractAction("Duplicate...") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                perform(new AllSamplesAction() {
                    @Override
                    public void perform(List<Sample> allSamples) {
                        doDuplicateSamples(allSamples);
                    }
                });
            }
        };
        toolMenu.add(duplicateAction);
        // The reset warning is shown before resolving the matches, so declining costs no loading.
        resetAction = new AbstractAction(i18nTranslate("Reset...")) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if (warnBeforeReset() != 0) {
                    return;
                }
                perform(new AllSamplesAction() {
                    @Override
                    public void perform(List<Sample> allSamples) {
                        doResetSamples(allSamples);
                    }
                });
            }
        };
        toolMenu.add(resetAction);
        toolMenu.add(new JSeparator());
        deleteAction = new AbstractAction(i18nTranslate("Delete...")) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                perform(new AllSamplesAction() {
                    @Override
                    public void perform(List<Sample> allSamples) {
                        doDelete(allSamples);
                    }
                });
            }
        };
        toolMenu.add(deleteAction);
        processAction.setEnabled(false);
        deleteAction.setEnabled(false);
        uploadAction.setEnabled(false);
        uploadAttributesAction.setEnabled(false);
    }

    /**
     * Returns the chosen option index: 0 for Continue, 1 for Cancel, or JOptionPane.CLOSED_OPTION
     * (-1) when the dialog is closed.
     */
    private int warnBeforeReset() {
        String[] options = new String[]{"Continue", "Cancel"};
        int retval = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(this),
                "Resetting the sample(s) will delete all events as well as notes for the events. Continue?",
                "Reset Samples",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[0]);
        return retval;
    }

    /**
     * Carries the background step's usage counts and data provider to the completion step that
     * opens the batch dialog.
     */
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    @Getter
    private static final class BatchSampleUploadDialogParams {

        private final List<LoadingUsageWarnings.SampleClassUsage> usageCounts;
        private final NgsDataProvider ngsDataProvider;

    }

    /**
     * Splits the samples into imported, being reviewed, already processed and to-process groups,
     * then asks in turn. For example, 10 samples with 2 reviewed, 3 processed and 5 new give "2 of
     * 10" then "3 of 8". Reprocess sends 8, Skip sends 5. Open tabs are closed before processing.
     */
    private void requestProcessSamples(List<Sample> currentSamples) {
        AllSamplesActionMutabilityCheck muts
                = (new AllSamplesActionMutabilityCheck(true, true))
                .verifySampleMutability(currentSamples);
        if (muts.imported.size() > 0) {
            String[] options = new String[]{"Continue", "Cancel"};
            int retval = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(this),
                    muts.imported.size() + " samples were imported into " + "VIA" + " and cannot be reprocessed. Continue?",
                    "Process Samples",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[0]);
            if (retval != 0) {
                return;
            }
        }
        if (muts.beingReviewed.size() > 0) {
            if (muts.reprocess.size() + muts.toProcess.size() == 0) {
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this),
                        "All " + muts.beingReviewed.size() + " samples are being reviewed and cannot be reprocessed.",
                        "Process Samples",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            String[] options = new String[]{"Continue", "Cancel"};
            int retval = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(this),
                    muts.beingReviewed.size() + " of " + (muts.beingReviewed.size() + muts.reprocess.size() + muts.toProcess.size()) + " samples are being reviewed and will not be reprocessed. Continue?",
                    "Process Samples",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[0]);
            if (retval != 0) {
                return;
            }
        }
        if (muts.reprocess.size() > 0) {
            String[] options = new String[]{"Reprocess", "Skip", "Cancel"};
            int retval = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(this),
                    muts.reprocess.size() + " of " + (muts.reprocess.size() + muts.toProcess.size()) + " samples have already been processed. Would you like to reprocess them?",
                    "Process Samples",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[0]);
            // Choice 0 adds the processed samples to the batch. Choice 1 keeps only the new ones
            // and stops if there are none. Cancel or closing stops.
            if (retval == 0) {
                for (Sample x : muts.reprocess) {
                    muts.toProcess.add(x);
                }
            } else if (retval == 1) {
                if (muts.toProcess.size() == 0) {
                    return;
                }
            } else {
                return;
            }
        }
        List<Sample> toProcess = muts.toProcess;
        if (toProcess.size() > 0) {
            for (Sample s : toProcess) {
                closeSampleTab(s);
            }
            doProcessSamples(toProcess);
        }
    }

    /**
     * Refuses any sample in an upload that is running. Samples under review need extra
     * confirmation: a single one gets Delete, Do Not Delete or Cancel, while several are skipped
     * after a Continue prompt. Do Not Delete leaves retval at 1, so nothing below runs.
     */
    private void doDelete(final List<Sample> currentSamples) {
        for (Sample sample : currentSamples)
            for (UploadManager.UploadInfo info : uploadManager.uploadsInProgress)
                if (info.getSampleNames().contains(sample.name()))
                    throw new CompletionException("Sample " + sample.getDisplayName() + " is currently loading.");
        final boolean singleSample = currentSamples.size() == 1;
        int retval;
        final List<Sample> toDelete = new ArrayList<>();
        final List<Sample> beingReviewed = new ArrayList<>();
        for (Sample s : currentSamples) {
            if (!s.isUnderReview()) {
                toDelete.add(s);
            } else {
                beingReviewed.add(s);
            }
        }
        if (beingReviewed.size() > 0) {
            if (singleSample) {
                String[] options = new String[]{"Delete", "Do Not Delete", "Cancel"};
                retval = JOptionPane.showOptionDialog(this,
                        "Sample has already entered review stage. Delete anyway?",
                        "Delete Sample",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        options,
                        options[0]);
                if (retval == 0) {
                    toDelete.addAll(beingReviewed);
                } else if (retval != 1) {
                    return;
                }
            } else {
                if (toDelete.size() == 0) {
                    JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this),
                            "All " + beingReviewed.size() + " samples have already entered review stage and cannot be deleted.",
                            "Delete Samples",
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }
                String[] options = new String[]{"Continue", "Cancel"};
                retval = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(this),
                        beingReviewed.size() + " of " + (beingReviewed.size() + toDelete.size()) + " samples have already entered review stage and will not be deleted. Continue?",
                        "Delete Samples",
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        options,
                        options[0]);
                if (retval != 0) {
                    return;
                }
            }
        } else {
            String[] options = new String[]{"Delete", "Cancel"};
            retval = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(this),
                    "Delete " + toDelete.size() + " Samples?",
                    "Delete",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[0]);
        }

        if (retval == 0) {
            List<String> loadingSamples = new ArrayList<>();
            final List<Sample> kill = new ArrayList<>();
            for (Sample sample : toDelete) {
                // A loading sample is skipped only when another user created it; the user's own
                // loading samples are deleted.
                if (sample.dnaData().isLoading()
                        && !sample.dnaData().createdBy().equalsIgnoreCase(NexusUser.user().name())) {
                    loadingSamples.add(sample.name());
                } else {
                    kill.add(sample);
                }
            }

            if (!loadingSamples.isEmpty()) {
                DialogUtil.displayMessageDialog((Frame) NewHomePanel.this.getTopLevelAncestor(),
                        "Following samples will not be deleted because they are being loaded by other users.",
                        StringUtil.separate(loadingSamples, "\n"),
                        "Error");
            }

            // The monitor's range is the number of samples actually deleted, and it pops up at
            // once.
            final ProgressMonitor prog = new ProgressMonitor(this, "Deleting Samples", "", 0, kill.size());
            prog.setMillisToDecideToPopup(0);
            prog.setMillisToPopup(0);
            final String currentUser = NexusUser.user().name();

            BdProgresslessWorker<List<String>> worker
                    = new BdProgresslessWorker<List<String>>() {
                // count and cont are shared between the worker loop and the event-thread runnables
                // it waits on through safeInvokeAndWait.
                int count = 0;
                boolean cont = true;

                @Override
                protected List<String> build() {
                    List<String> errors = new ArrayList<>();
                    for (Sample sample : kill) {
                        try {
                            // The staging check runs only for a single sample. If the current user
                            // has it staged, they are asked whether to continue; staging by other
                            // users is not checked here.
                            if (singleSample) {
                                // check whether user is editing sample, skip that check for multiple samples.
                                Option<Tuple2<String, String>> o = sample.isStagedBySomebody();
                                if (o.isDefined()) {
                                    // if editing sample, pop-up dialog and check if the user wants to stop editing and continue deleting
                                    final String bywhom = o.get()._1();
                                    if (bywhom.equals(currentUser)) {
                                        BdExecutorUtils.safeInvokeAndWait(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (prog.isCanceled()) {
                                                    cont = false;
                                                } else {
                                                    int retval = JOptionPane.showConfirmDialog(NewHomePanel.this, "You are currently editing the sample. Delete anyway?", "Delete Sample", JOptionPane.YES_NO_OPTION);
                                                    if (retval != JOptionPane.YES_OPTION) {
                                                        cont = false;
                                                    }
                                                }
                                            }
                                        });
                                        if (cont) {
                                            currentProject.setStagedSampleIfExistsForSample(sample, bywhom);
                                            sample.unStage(true);
                                        }
                                    }
                                }
                            }
                            if (cont) {
                                final SampleTypeModel sampleTypeModel = SampleTypeModel.getLoadedSampleType(sample.sampleType());
                                UsageAPI usage = NexusUser.user().usage();
                                String sampleClassName = usage.correctedSampleClass(sampleTypeModel.getSampleClass());
                                sample.delete();
                                // Usage is recorded as a deletion only when the sample no longer
                                // exists after delete.
                                final boolean sampleExists = sample.exists();
                                if (!sampleExists) {
                                    usage.recordSampleDelete(sample.name(), sampleClassName, UsageAPI$.MODULE$.DELETED(), currentUser);
                                }
                                // The tab is closed on the event thread before the loop continues;
                                // cancelling the monitor stops the loop after the current sample.
                                BdExecutorUtils.safeInvokeAndWait(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeSampleTab(sample.name(), true, sampleExists);
                                        if (prog.isCanceled()) {
                                            cont = false;
                                        } else {
                                            count = count + 1;
                                            SwingUtilities.invokeLater(new Runnable() { //-- update the progress bar
                                                @Override
                                                public void run() {
                                                    prog.setProgress(count);
                                                    prog.setNote(count + " of " + kill.size());
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        } catch (CompletionException e) {
                            errors.add(e.getMessage());
                        }
                        if (!cont) {
                            break;
                        }
                    }
                    return errors;
                }

                @Override
                protected void use(List<String> errors) {
                    // The monitor is closed here when the loop ended early or some deletes failed.
                    if (count != kill.size()) {
                        prog.close();
                    }
                    if (!errors.isEmpty()) {
                        DialogUtil.displayMessageDialog(((Window) NewHomePanel.this.getTopLevelAncestor()),
                                "Failed to delete sample(s)", StringUtil.separate(errors, "\n"),
                                "Warning");
                    }
                    refreshSampleView();
                }
            };
            worker.start();
        }
    }

    /**
     * Marks the aggregate panel as closed, drops the reference and returns to the home tab.
     */
    private class AggregateViewCloseAction extends AbstractAction {

        private AggViewTabPanel avTabPanel;

        AggregateViewCloseAction(AggViewTabPanel avTabPanel) {
            this.avTabPanel = avTabPanel;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            this.avTabPanel.isAlreadyClosed = true;
            this.avTabPanel = null;
            selectHomeTab();
        }
    }

    /**
     * Page samples are indexed by name; Collectors.toMap throws IllegalStateException if two share
     * a name. Other requested names are loaded, and only samples with data for the view are kept.
     * Zero or more than 1000 such samples give a message instead of a tab.
     */
    private void showAggregateView(List<String> requestedSamples) {
        Map<String, Sample> currentSamplesByName
                = currentSamples.stream()
                        .collect(Collectors.toMap(BdJsonEntity::name, Function.identity()));

        final BdProgresslessWorker<List<Sample>> createAfterFiltering
                = new BdProgresslessWorker<List<Sample>>() {
                    @Override
                    protected List<Sample> build() {
                        List<Sample> displaySamples = new ArrayList<>();
                        for (String requestedSample : requestedSamples) {
                            if (currentSamplesByName.containsKey(requestedSample)) {
                                displaySamples.add(currentSamplesByName.get(requestedSample));
                            } else {
                                // slow path: the sample was selected in the aggregate view dialog but is not
                                // among the samples currently shown on the home panel, so load it
                                Option<Sample> loadedSample = currentProject.existingSample(requestedSample);
                                if (loadedSample.isDefined()) {
                                    displaySamples.add(loadedSample.get());
                                }
                            }
                        }
                        return displaySamples.stream()
                                .filter(AggViewSampleLoader::sampleHasDataForAggView)
                                .collect(Collectors.toList());
                    }

                    @Override
                    protected void use(List<Sample> samplesToDisplay) {
                        if (samplesToDisplay.isEmpty()) {
                            JOptionPane.showMessageDialog(
                                    NewHomePanel.this,
                                    "Multi-Sample View requires at least one sample with copy number or snp data.");
                        } else if (samplesToDisplay.size() > 1000) {
                            String msg = "Multi-Sample View is limited to 1000 samples.";
                            JOptionPane.showMessageDialog(
                                    NewHomePanel.this,
                                    msg);
                        } else {
                            AggViewTabPanel avTabPanel = new AggViewTabPanel(NewHomePanel.this, samplesToDisplay.size());

                            AggViewSampleLoader sampleLoader = new AggViewSampleLoader(avTabPanel, samplesToDisplay);

                            AggregateViewCloseAction closeAction = new AggregateViewCloseAction(avTabPanel);

                            addAggregateViewTab(avTabPanel, closeAction, true);
                            // The tab is added first, then the loader fills it.
                            sampleLoader.execute();
                        }
                    }
                };
        createAfterFiltering.start();
    }

    /**
     * Agilent genotypes and copy-number references are refreshed before the non-modal process
     * dialog opens; results refresh when the dialog is hidden.
     */
    private void doProcessSamples(final List<Sample> toProcess) {
        new BdProgresslessWorker<Boolean>() {
            @Override
            protected Boolean build() {
                SampleReferenceFiles.getInstance().updateAgilentGenotypes(NexusResources.getInstance().getAgilentRefGenotypes());
                SampleReferenceFiles.getInstance().updateCnReferences(NexusUser.user().systemDataStore());
                return true;
            }

            @Override
            protected void use(Boolean val) {
                Window parent = SwingUtilities.getWindowAncestor(NewHomePanel.this);
                ProcessSamplesDialog dialog = new ProcessSamplesDialog(parent, currentProject, toProcess);
                dialog.pack();
                UIUtil.addEscapeListener(dialog);
                dialog.getRootPane().setDefaultButton(dialog.getApplyButton());
                dialog.setLocation(DialogUtil.getCenteredLocation(parent, dialog));
                dialog.setModal(false);
                dialog.setResizable(false);
                refreshWhenDone(dialog);
                dialog.setVisible(true);
            }
        }.start();
    }

    /**
     * The helper checks the samples and warns the user. When it has samples left, the reset runs
     * in the background, and tabs are closed for every sample whose display name is not among the
     * failures.
     */
    private void doResetSamples(final List<Sample> samples) {
        final AllSamplesResetHelper resetter = new AllSamplesResetHelper(samples);
        resetter.checkSamplesAndWarn(this);
        if (!resetter.isEmpty()) {
            BdProgresslessWorker resetWorker = new BdProgresslessWorker<List<Pair<String, Exception>>>() {
                @Override
                protected List<Pair<String, Exception>> build() {
                    return resetter.performReset(NexusUser.user().name(), NexusUser.host());
                }

                @Override
                protected void use(List<Pair<String, Exception>> errors) {
                    final ArrayList<String> failedSamples = new ArrayList<>();
                    for (Pair<String, Exception> error : errors) {
                        failedSamples.add(error.first);
                    }
                    for (Sample sample : samples) {
                        if (!failedSamples.contains(sample.getDisplayName())) {
                            closeSampleTab(sample);
                        }
                    }
                    resetter.reportErrors(NewHomePanel.this, errors);
                    refreshSampleView();
                }
            };
            resetWorker.start();
        }
    }

    /**
     * Rejects samples with no loaded type, an imported type, or never processed. The warning
     * appears when something was rejected or nothing is left. For example, 3 samples with one
     * imported list that one, and confirming duplicates 2. An empty input shows the warning with
     * only its header.
     */
    private void doDuplicateSamples(final List<Sample> samples) {
        List<String> rejected = new ArrayList<>(samples.size());
        final List<Sample> toDuplicate = new ArrayList<>(samples.size());
        for (Sample x : samples) {
            SampleTypeModel st = SampleTypeModel.getLoadedSampleType(x.sampleType());
            if (st == null || st.isExternal()) {
                if (st != null && st.isExternal()) {
                    rejected.add(x.name() + " - imported sample");
                } else {
                    rejected.add(x.name() + " - without sample type");
                }
            } else if (!DNASampleData.YES().equals(x.dnaData().getAttributeVal(DNASampleData.ONCE_PROCESSED(), ""))) {
                rejected.add(x.name() + " - never processed sample");
            } else {
                toDuplicate.add(x);
            }
        }
        boolean proceed = true;
        if (toDuplicate.isEmpty() || !rejected.isEmpty()) {
            StringBuilder sb = new StringBuilder("Rejected Samples:\n");
            for (String rejectedLine : rejected) {
                sb.append(rejectedLine).append("\n");
            }
            proceed
                    = DialogUtil.displayWarningDialog(SwingUtilities.getWindowAncestor(this),
                            "Unable to duplicate some samples",
                            sb.toString(),
                            "Warning");
        }
        if (!toDuplicate.isEmpty() && proceed) {
            Window parent = SwingUtilities.getWindowAncestor(this);
            DuplicateSamplesDialog dialog = new DuplicateSamplesDialog(parent, currentProject, toDuplicate);
            dialog.pack();
            UIUtil.addEscapeListener(dialog);
            dialog.getRootPane().setDefaultButton(dialog.getApplyButton());
            dialog.setLocation(DialogUtil.getCenteredLocation(parent, dialog));
            dialog.setModal(false);
            dialog.setResizable(false);
            refreshWhenDone(dialog);
            dialog.setVisible(true);
        }
    }

    /**
     * Only txt, csv and tsv are offered. A null file means the chooser was cancelled and nothing
     * is written. The export runs in a worker whose completion step does nothing.
     */
    private void doExportSearchResults(final List<Sample> samples) {
        final BdAdvancedFileChooser exportChooser
                = BdAdvancedFileChooser.buildDefaultBDSaveDialog("Export Sample Names", "", false);
        exportChooser.setMultiSelectionEnabled(false);
        exportChooser.setAcceptAllFileFilterUsed(false);
        FileNameExtensionFilter defaultFilter = new FileNameExtensionFilter("*.txt, *.csv, *.tsv", "txt", "csv", "tsv");
        exportChooser.addChoosableFileFilter(defaultFilter);
        exportChooser.setFileFilter(defaultFilter);
        File chosenFile = exportChooser.selectOutputFile(this);
        if (chosenFile != null) {
            final String chosenPath = chosenFile.getAbsolutePath();
            new BdSwingxWorker<Boolean, Void>(NewHomePanel.this, false) {
                @Override
                protected Boolean compute(ProgressDone progress) {
                    SampleInfoExporter exporter = new SampleInfoExporter(samples);
                    exporter.export(new CsvWriter(chosenPath), hpoAccessor);
                    return true;
                }

                protected void finishUp(boolean cancelled) {}
            }.start(false);
        }
    }

    /**
     * Refreshes the results when the dialog is hidden, which is how non-modal dialogs report that
     * they are done.
     */
    void refreshWhenDone(final Window dialog) {
        dialog.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                refreshSampleView();
            }
        });
    }

    private OrganismInfo getOrganism(String organism, String build, boolean includeChrM) {
        return SimpleOrganismInfo.getOrganismInfo(
                organism, build, NexusUser.user().resourceStore(), includeChrM, false);
    }

    abstract void closeSampleTab(String sampleName, boolean deleted, boolean sampleExists);

    abstract void closeSampleTab(Sample sample);

    private String getBuildFromSample(Sample sample) {
        return sample.dnaData().getBuild();
    }

    /**
     * For an unprocessed sample the tab is closed and the user is offered processing. It returns
     * false either way, so the caller stops building the review.
     */
    boolean checkSampleProcessed(Sample sample) {
        if (!sample.dnaData().isProcessed()) {
            closeSampleTab(sample);

            int result = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this),
                    "Sample " + sample.getDisplayName() + " must be processed before you can review it. Would you like to do that now?",
                    "Review Sample", JOptionPane.YES_NO_OPTION);
            if (result == JOptionPane.YES_OPTION) {
                doProcessSamples(Collections.singletonList(sample));
            }
            return false;
        }
        return true;
    }

    public void showSampleDetails(Sample sample, boolean selectTab) {
        showSampleDetails(sample, SampleEventLink.EventLink.NO_EVENT_LINK, selectTab);
    }

    public void showSampleDetails(Sample sample, SampleEventLink.EventLink eventLink, boolean selectTab) {
        showSampleDetails(sample, eventLink, null, selectTab);
    }

    /**
     * Builds a sample review tab, or rebuilds one given as existingTabContent for Reload. The tab
     * is added before loading so the loading animation shows. The sample type and region tracks
     * for the sample's build must be loaded, else a CompletionException is raised.
     */
    private void showSampleDetails(
            final Sample sample, final SampleEventLink.EventLink eventLink,
            SampleTabContent existingTabContent, boolean selectTab) {
        RuntimeException err = null;

        final SampleTabContent tabContent
                = (existingTabContent == null) ? new SampleTabContent(sample) : existingTabContent;
        final JLabel loadingAnimationLbl = new JLabel(loadingIcon);
        if (existingTabContent == null) {
            addSampleTab(tabContent, selectTab);
        }

        // Reload refreshes the sample from the store, remembers the current event, clears the tab
        // and rebuilds into the same tab at that event, or with no event link when none was
        // selected.
        final Action reloadSampleAction = new AbstractAction("Reload") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                final SampleDrillDownWindow win = tabContent.getSampleWin();
                final Sample sample = tabContent.getSample();
                new BdProgresslessWorker<Void>() {
                    @Override
                    protected Void build() {
                        Sample.updateFromStore(sample, currentProject.data());
                        return null;
                    }

                    @Override
                    protected void use(Void value) {
                        CallDetails det = win.getCurrentEvent();
                        tabContent.onClose();
                        tabContent.removeAll();
                        tabContent.revalidate();
                        if (det != null) {
                            showSampleDetails(sample,
                                    new SampleEventLink.RegionEventLink(det.region, det.callType), tabContent, true);
                        } else {
                            showSampleDetails(sample, SampleEventLink.EventLink.NO_EVENT_LINK,
                                    tabContent, true);
                        }
                    }
                }.start();
            }
        };

        // Reprocess unstages and refreshes the sample, closes its tab, and reprocesses in the
        // worker's later step.
        final Action reprocessSampleAction = new AbstractAction("Reprocess") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                new BdProgresslessWorker<Void>() {
                    @Override
                    protected Void build() {
                        if (sample.isStaged()) {
                            currentProject.unStageSample(sample);
                        }
                        sample.refresh();
                        return null;
                    }

                    @Override
                    protected void use(Void value) {
                        closeSampleTab(sample);
                    }

                    @Override
                    protected void later() {
                        reProcessSample(sample);
                    }
                }.start();
            }
        };

        final Action showAggregateProfileAction = new AbstractAction("Aggregate/Profile view") {
            @Override
            public void actionPerformed(ActionEvent e) {
                addOncProfileViewTab(sample);
            }
        };

        SampleTypeModel sampleSTM = SampleTypeModel.getLoadedSampleType(sample.sampleType());
        if (sampleSTM == null) {
            throw new CompletionException("Sample Type " + sample.sampleType() + " associated with sample "
                    + sample.getDisplayName() + " is not loaded.");
        }
        RegionSymbolTracksByBuild.RegionSymbolTracks regionTracks
                = regionSymbolTracksByBuild.getRegionDefaultsForBuild(getBuildFromSample(sample));
        if (regionTracks == null) {
            throw new CompletionException("Region Symbol Tracks for " + getBuildFromSample(sample) + " is not loaded.");
        }

        // The creator gets this panel's link handlers so links inside the review open other
        // samples or profiles; onFinishProbes is forwarded to the tab.
        final SampleDrillDownViewCreator creator
                = new SampleDrillDownViewCreator(this, getNexusPreferences(), currentProject,
                        hpoAccessor, domainQueryClient, sample,
                        getSelectedOrganism(), getBuildFromSample(sample), sampleSTM, reloadSampleAction,
                        this::onSampleLinkClicked, this::onProfileLinkClicked, linkLabelsAccessor.getMeanings(), regionTracks) {
            @Override
            protected void onFinishProbes() {
                tabContent.onFinishProbes();
            }
        };
        // Closing the tab while loading stops the creator's work.
        tabContent.closeAction = new AbstractAction("Close") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                creator.stopLoading();
            }
        };
        // The views are built in the background unless the sample is not processed. The completion
        // step checks processing again, abandons the tab when creator.finish fails, assembles the
        // review window and places it in the tab.
        new BdProgresslessWorker<Boolean>() {
            @Override
            public Boolean build() {
                try {
                    sample.dnaData().retrieveAttributes();
                    if (!sample.dnaData().isProcessed()) {
                        return false;
                    }
                    creator.create();
                    SampleTypeModel st = SampleTypeModel.getLoadedSampleType(sample.sampleType());
                    OrganismInfo org = getOrganism(sample.dnaData().getOrganism(), sample.dnaData().getBuild(), st.getIncludeChrM());
                    // CNVs for the sample's organism are fetched here, in the background step,
                    // before the window is built.
                    RegionManager.getInstance().getCNVs(org);
                    return true;
                } catch (InterruptedException exc) {
                    // Interruption and execution failures are rethrown unchecked; failed then
                    // closes the tab.
                    throw new RuntimeException(exc);
                } catch (ExecutionException ee) {
                    throw BdExecutorUtils.unwrapExecutionException(ee);
                }
            }

            @Override
            protected void use(Boolean isProcessed) {
                if (!checkSampleProcessed(creator.getSample())) {
                    return;
                }
                if (!creator.finish()) {
                    closeSampleTab(sample);
                    return;
                }
                SampleDrillDownWindow ddFrame = new SampleDrillDownWindow(
                        domainQueryClient,
                        creator.getProject(),
                        linkLabelsAccessor.getMeanings(),
                        creator.getOrganism(),
                        creator.getSample(),
                        creator.getGenomeViewPanel(),
                        creator.getAneusomyPanel(),
                        creator.getTableViewPanel(),
                        creator.getOverviewPanel(),
                        creator.getChromosomeViewPanel(),
                        creator.getFilterSidePanel(),
                        creator.getPanelSidePanel(),
                        creator.getGuidelineVariantsSidePanel(),
                        creator.getTraxViewPanel(),
                        creator.getVariantDetailsPanel(),
                        creator.getCircosTopPanel(),
                        creator.getHrdKaryotypeTopPanel(),
                        creator.getRegionSearchService(),
                        creator.getIdeogramZoomTool(),
                        new AbstractAction("select tab") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        selectSampleTab(sample);
                    }
                },
                        creator.getDeleteRowsAction(),
                        creator.getAddSeqVarEventAction(),
                        creator.getExportTableAction(),
                        creator.getExportAggSelectionAction(),
                        creator.getSampleReviewController(),
                        creator.getLockEditPrivs(),
                        reloadSampleAction,
                        reprocessSampleAction,
                        showAggregateProfileAction,
                        creator.getGlobalSimilarityAction(),
                        creator.getGlobalSimilaritySetting(),
                        creator.getCallDataController(),
                        creator.getTracksController(),
                        creator.getSampleInfo(),
                        creator.getSampleTypeModel(),
                        creator.getSimilarCasesOptions(),
                        creator.getPrefs(),
                        creator.getPrefWindow(),
                        creator.saveSampleWorkflowStage(),
                        creator.getCanonicalSelectionModel(),
                        creator.getHpoAccessor(),
                        creator.getSampleLinkHandler(),
                        creator.getGeneBaseInfo());

    
                // When the event link cannot be followed, the track view shows a whole chromosome
                // with empty navigation history.
                if (!eventLink.goToEvent(ddFrame)) {
                    creator.getTraxViewPanel().selectWholeChromosome();
                    creator.getTraxViewPanel().clearHistory();
                }

                tabContent.addContent(ddFrame, creator.getOnCloseAction(), creator.getOnLogoutAction());
                ddFrame.revalidate();
                ddFrame.repaint();
            }

            @Override
            protected void failed(RuntimeException rte) {
                closeSampleTab(sample);
            }
        }.start();

        // Added immediately, so the new tab shows the loading animation while the worker runs.
        tabContent.add(loadingAnimationLbl);
    }

    /**
     * Loads the linked sample in the background and opens it at the link's event; a null load
     * opens nothing.
     */
    public void onSampleLinkClicked(SampleEventLink link) {
        final String sampleName = link.getSampleName();
        new BdProgresslessWorker<Sample>() {
            @Override
            protected Sample build() {
                return getSample(sampleName);
            }

            @Override
            protected void use(Sample sample) {
                if (sample != null) {
                    showSampleDetails(sample, link.getEventLink(), true);
                }
            }
        }.start();
    }

    public void onProfileLinkClicked(ProfileLink profileLink) {
        selectProfilesTab(profileLink);
    }

    protected abstract void selectHomeTab();
    protected abstract void selectProfilesTab(ProfileLink profileLink);
    protected abstract void selectSampleTab(Sample sample);
    protected abstract boolean isSampleTabOpen(String sampleName);
    /**
     * Tab management and navigation are left to subclasses; this class only decides when tabs are
     * opened, selected or closed.
     */
    public abstract void addSampleTab(SampleTabContent tabContent, boolean selectTab);
    protected abstract void addAggregateViewTab(AggViewTabPanel avTabPanel, Action closeAction, boolean selectTab);
    protected abstract void addOncProfileViewTab(Sample sample);
    protected abstract void addPending(final BdProgresslessWorker<?> worker, String description);
    protected abstract void removePending(final BdProgresslessWorker<?> worker);
    protected abstract NexusPreferences getNexusPreferences();

    private String i18nTranslate
        (String text) {
        return I18nHomepageLabels.translate(text);
    }
    /**
     * Processing-type properties keyed by name, filled on demand by
     * getProcessingTypeNamedProperty.
     */
    final Map<String, NamedProperty<Boolean>> processingTypePropMap;
    final List<SampleTypeModel> currentSampleTypes;
    /**
     * Stage properties currently shown in the workflow box, rebuilt by each updateWorkflow; null
     * only before the first call.
     */
    NamedProperty<Boolean>[] stageProps;
    private List<Sample> currentSamples;
    /**
     * Serial number of the newest search; startSampleSearch compares against it to drop stale
     * results.
     */
    int serialNum;
    final Timer timer;
    final HyperlinkSecondaryClickAdapter sampleLinkContextMenuListener;
    SingleDetailEventsExporter singleExport;
    HyperlinkListener linkActivateListener;
    final JXEditorPane resultsPanel;

    /**
     * Uses the selected sample type models, or all of them when none is selected, then clears the
     * results because the filters they feed have changed.
     */
    private void setSampleTypes() {
        List<SampleTypeModel> sampleTypeModels = sampleTypeSelection.getSampleTypeModels();
        List<SampleTypeModel> selectedSampleTypeModels = sampleTypeSelection.getSelectedSampleTypes(sampleTypeModels);
        setSampleTypes(selectedSampleTypeModels.isEmpty() ? sampleTypeModels : selectedSampleTypeModels);
        listener.actionPerformed(null);
    }
    final ActionListener listener;
    final Property.Listener<Boolean> processingTypeListener;

}
