/*
 * Builds the sample drill-down review screen in two phases that share this object's fields.
 * create() runs off the UI thread: it resolves the organism, edit privileges, linked family
 * samples and processing types, and collects call genomes, BAM/OGM depth data, stored preferences,
 * region files, gene panels and guideline data through the loader pool. It ends by launching probe
 * loading. finish() must follow on the UI thread; it builds the preference tree, call table,
 * filters, tracks, circos, HRD and variant-details views around shared controllers and one shared
 * selection model. The probe work waits on a monitor until finish() signals that events are
 * loaded, then computes call data, parental checks and HRD input and hands them to finishProbes,
 * which swaps them into the built views.
 */
package bd.nexus.view.cn.drilldown;

import bd.collections.genome.GenomeData;
import bd.common.io.UserMessageException;
import bd.common.util.BdExecutorUtils;
import bd.dbentities.EventConstants;
import bd.dbentities.S3Credentials;
import bd.dbentities.SampleTestType;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.SeqVarEvent;
import bd.dbentities.core.DataStore;
import bd.dbentities.core.ResourceStore;
import bd.dbentities.io.iae.gson.IAEExclusionStrategy;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dbentities.io.iae.gson.IAEWriter;
import bd.dbentities.io.ivg.IvgDataStream;
import bd.dbentities.query.QueryClient;
import bd.domainentities.core.AneusomyCalls;
import bd.domainentities.core.CNEventClassificationModel;
import bd.domainentities.core.CircosAnnotationsDbData;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.GenePanelDbData;
import bd.domainentities.core.GuidelineVariantDbRow;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Note;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.domainentities.core.SvData;
import bd.domainentities.core.UserPreferences;
import bd.domainentities.core.VariantDetailRegionSelectionConfig;
import bd.domainentities.newregions.RegionFile;
import bd.domainentities.query.DomainQueryClient;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.DNAProcessingType;
import bd.nexus.HrdProcessingAdapter;
import bd.nexus.ProcTypeInfo;
import bd.nexus.RegionManager;
import bd.nexus.RegionSymbolTracksByBuild;
import bd.nexus.SampleDataConverter;
import bd.nexus.SampleInfoImpl;
import bd.nexus.SampleInfoPreload;
import bd.nexus.SeqVarEventsConverter$;
import bd.nexus.SvEventsConverter;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.customdata.CustomVcfTypeField;
import bd.nexus.admin.customdata.CustomVcfTypeTemplate;
import bd.nexus.admin.panels.CustomGenePanel;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.admin.vardetail.VariantDetailsRegionSelectionData;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.eventautomaticclassification.SampleTypeNamesCache;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.operations.hrd.HrdConfig;
import bd.nexus.operations.hrd.HrdProcessingParameters;
import bd.nexus.operations.hrd.HrdRegionsAndBreakpoints;
import bd.nexus.platform.NgsDataProvider;
import bd.nexus.platform.S3CapableNgsDataProvider;
import bd.nexus.platform.StaticNgsDataProvider$;
import bd.nexus.ui.config.preferences.NexusPreferences;
import bd.nexus.view.ConstitutionalGeneBaseInfo;
import bd.nexus.view.GeneBaseInfo;
import bd.nexus.view.OncologyGeneBaseInfo;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.callmodel.CallDataChangeEvent;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.ClassificationDtProcessor;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.DecisionTreeDispatcher;
import bd.nexus.view.cn.drilldown.callmodel.DeletedCallData;
import bd.nexus.view.cn.drilldown.callmodel.DtScriptProcessor;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.cn.drilldown.callmodel.GenomeDataColumn;
import bd.nexus.view.cn.drilldown.callmodel.InheritanceCommentsDataColumn;
import bd.nexus.view.cn.drilldown.callmodel.ParentOfOriginDataColumn;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallData;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallListSelectionModel;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModelColumnManager;
import bd.nexus.view.cn.drilldown.callmodel.SimilarCasesDataColumn;
import bd.nexus.view.cn.drilldown.callmodel.VariantInterpretationColumn;
import bd.nexus.view.cn.drilldown.circos.CircosMainPanel;
import bd.nexus.view.cn.drilldown.circos.CircosPanelsCreator;
import bd.nexus.view.cn.drilldown.circos.CircosTopPanel;
import bd.nexus.view.cn.drilldown.coordination.FilterController;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinator;
import bd.nexus.view.cn.drilldown.cram.UiCramRefManager;
import bd.nexus.view.cn.drilldown.dataloading.LoadSampleDataFutures;
import bd.nexus.view.cn.drilldown.dataloading.LoaderThreadPool;
import bd.nexus.view.cn.drilldown.dataloading.SampleVGLoader;
import bd.nexus.view.cn.drilldown.dataloading.SampleVGs;
import bd.nexus.view.cn.drilldown.elements.BAMCoverageCache;
import bd.nexus.view.cn.drilldown.elements.BAMEntireDepthBins;
import bd.nexus.view.cn.drilldown.elements.BAMLocalFileSelector;
import bd.nexus.view.cn.drilldown.elements.OgmBamInfoForTracks;
import bd.nexus.view.cn.drilldown.elements.SequenceTrackCache;
import bd.nexus.view.cn.drilldown.filter.LinkedCNFilterCalculator;
import bd.nexus.view.cn.drilldown.filter.LinkedInheritanceFilter;
import bd.nexus.view.cn.drilldown.filter.LinkedSeqVarFilterCalculator;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarZygosityFilterNode;
import bd.nexus.view.cn.drilldown.genomeview.GenomeViewPanel;
import bd.nexus.view.cn.drilldown.hrd.HrdKaryotypePanel;
import bd.nexus.view.cn.drilldown.hrd.HrdKaryotypeTopPanel;
import bd.nexus.view.cn.drilldown.legend.LegendConfig;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewAction;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.lockedit.StageSemaphore;
import bd.nexus.view.cn.drilldown.parentalanalysis.LinkedBafThresholds;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginBafThresholds;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginCalculator;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginCalculatorWrapper;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginUserInteraction;
import bd.nexus.view.cn.drilldown.parentalanalysis.TrioAnalysisBafThresholds;
import bd.nexus.view.cn.drilldown.parentalanalysis.UpdAnalysis;
import bd.nexus.view.cn.drilldown.parentalanalysis.VerifyParents;
import bd.nexus.view.cn.drilldown.parentalanalysis.VerifyParentsResult;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarAddDialog;
import bd.nexus.view.cn.drilldown.sidepanel.GenePanelsSidePanel;
import bd.nexus.view.cn.drilldown.sidepanel.GuidelineVarsAuditModel;
import bd.nexus.view.cn.drilldown.sidepanel.GuidelineVarsRowData;
import bd.nexus.view.cn.drilldown.sidepanel.GuidelineVarsSidePanel;
import bd.nexus.view.cn.drilldown.sidepanel.GuidelineVarsTableData;
import bd.nexus.view.cn.drilldown.sidepanel.PhenotypePanelSampleInfoListener;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelControlInterface;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelController;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelsView;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelAllEventsEvaluator;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelFilteredEvaluator;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelsModel;
import bd.nexus.view.cn.drilldown.table.TableController;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.cn.drilldown.tracks.AbstractRegionTrack;
import bd.nexus.view.cn.drilldown.tracks.BAMTracksCreator;
import bd.nexus.view.cn.drilldown.tracks.CNEventTrack;
import bd.nexus.view.cn.drilldown.tracks.CallIndexCache;
import bd.nexus.view.cn.drilldown.tracks.GeneTranscriptTrack;
import bd.nexus.view.cn.drilldown.tracks.KBRegionTrack;
import bd.nexus.view.cn.drilldown.tracks.NgsBamDepthTrack;
import bd.nexus.view.cn.drilldown.tracks.NgsBamReadsTrack;
import bd.nexus.view.cn.drilldown.tracks.OgmBamDepthTrack;
import bd.nexus.view.cn.drilldown.tracks.OgmBamReadsTrack;
import bd.nexus.view.cn.drilldown.tracks.RegionTrack;
import bd.nexus.view.cn.drilldown.tracks.SeqVarTrack;
import bd.nexus.view.cn.drilldown.tracks.SequenceTrack;
import bd.nexus.view.cn.drilldown.tracks.SvEventTrack;
import bd.nexus.view.cn.drilldown.tracks.ZygosityEventTrack;
import bd.nexus.view.cn.drilldown.variantdetails.AddReferenceToSampleSubmitter;
import bd.nexus.view.cn.drilldown.variantdetails.VariantDetailsPanel;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.cn.preftree.PrefTreeStorageMatrix;
import bd.nexus.view.cn.preftree.PreferencesWindow;
import bd.nexus.view.cn.preftree.TablePrefTree;
import bd.nexus.view.cn.preftree.TracksPrefTree;
import bd.nexus.view.cn.preftree.circos.CircosPrefTree;
import bd.nexus.view.cn.preftree.circos.CircosTranslocColoringPref;
import bd.nexus.view.dialog.JfxSwingModal;
import bd.nexus.view.dialog.JfxSwingModalApriori;
import bd.nexus.view.preferences.PrefChangeCategory;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.PrefStorageScope;
import bd.nexus.view.preferences.UserDefinedIdentifier;
import bd.nexus.view.preferences.filterui.EventFilterSidePanel;
import bd.nexus.view.preferences.track.KbRegionTrackPreference;
import bd.nexus.view.preferences.track.TrackPreferenceValue;
import bd.nexus.view.profileview.AbstractGlobalSimilaritySettingMenu;
import bd.nexus.view.profileview.GlobalSimilarityPopup;
import bd.nexus.view.profileview.ProfileLinkHandler;
import bd.nexus.view.profileview.SampleReviewGlobalSimilaritySettingMenu;
import bd.nexus.view.profileview.loading.ProfileSampleData;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.nexus.view.sv.callmodel.SvSampleCallData;
import bd.nexus.view.track.BAMTrackView;
import bd.nexus.view.track.ChromosomeSelectionListener;
import bd.nexus.view.track.PlotTrackState;
import bd.nexus.view.track.ToggleButton;
import bd.nexus.view.track.TrackView;
import bd.nexus.view.track.TrackViewGroup;
import bd.nexus.view.track.TrackViewListener;
import bd.nexus.view.track.Trax;
import bd.nexus.view.track.ViewerPanelTrackView;
import bd.uiutil.AsyncCalculation;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIResources;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegateAddReference;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.CanonicalGeneTranscriptData;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.SwallowException;
import legacy.bd.nexus.CNBehaviors;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.AnnotatedRegions;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;
import legacy.bd.nexus.ui.sampledrilldown.VerticalChromIdeogramZoomTool;
import legacy.bd.ui.continuous.ViewCoordinator;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.tool.SelectionTool;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;

import lombok.Value;

import org.jdesktop.swingx.table.TableColumnExt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import scala.Option;
import scala.Tuple2;
import scala.collection.Iterator;
import scala.collection.JavaConversions;
import scala.collection.Seq;

/** Logic responsible for populating all the panels for the tracks panel and associated side panels for the sample drilldown viewer.  This also sets up the other drilldown tabs, such as the table view,
 *  circos view, etc. and related business logic (e.g. launch save threads).
 */
public abstract class SampleDrillDownViewCreator {
    /**
     * Passed as loadProbeTracks when addEventTracks is called for the main sample, so its Probes
     * and BAF track views are created; linked samples get their tracks through their own creator
     * objects.
     */
    private static final boolean LOAD_PROBE_TRACKS = true;
    /**
     * Owner component for the BAM file selector, CRAM reference manager and parent-of-origin
     * dialogs, root for cursor changes during filtering, and, through its top-level ancestor cast
     * to Window, the owner of the variant details panel.
     */
    private final JComponent parentComponent;
    /**
     * Only used when the circos panels are built in setUpCircosPanel.
     */
    private final NexusPreferences nexusPreferences;
    /**
     * Preference listeners created near the end of finish(). The circos one pushes circos
     * preferences to the circos top panel, the table one reapplies the column layout, and the
     * tracks one reapplies track layout, probe visualization and called-event size.
     */
    private PrefTree.PreferencesListener               circosPrefListener;
    private PrefTree.PreferencesListener             tableListener;
    private PrefTree.PreferencesListener             tracksListener;
    /**
     * Created in finish() from the filtered row sorter, call index cache, call data controller and
     * shared selection model; event tracks, the overview panel and circos read call state through
     * it.
     */
    private TracksController                  tracksController;
    /**
     * Owns the call table model; finishProbes replaces its SampleCallData with the probe-aware one
     * after copying columns across.
     */
    private CallDataController                callDataController;
    /**
     * Table model taken from callDataController in finish(); filters, panel evaluators, the SeqVar
     * save path and the delete action all read from it.
     */
    private SampleCallModel                   sampleCallModel;
    /**
     * Known CNV regions taken from the loader futures at the end of doCreate and shown in the DGV
     * track.
     */
    private ValuedGenome<AnnotatedRegions.RegionData> cnvRegions;

    /**
     * Every background load goes through this pool. stopLoading() stops it, create() and finish()
     * return early once it is stopped, and tick() is called when finish() starts and when
     * finishProbes ends.
     */
    private final LoaderThreadPool    loaderPool = new LoaderThreadPool(BdExecutorUtils.threadPool);
    /**
     * Built in finish() from the preloaded sample info, the main sample's processing type and the
     * HRD regions; null until then.
     */
    private       SampleInfo          sampleInfo;
    /**
     * Starts empty and is replaced in doCreate by the main sample's (index 0) processing-type
     * future result, if that future exists.
     */
    private       ProcTypeInfo        processingType = ProcTypeInfo.empty();
    private       Project             project;
    private       DomainQueryClient   domainQueryClient;
    private final Sample              sample;
    /**
     * Matrix of stored preference sets built in doCreate: one entry per user-defined identifier
     * plus the built-in per-sample-type-per-user and per-sample scopes. finish() builds the
     * PrefTree from it.
     */
    private       PrefTreeStorageMatrix samplePrefs;

    /** The organism. */
    private OrganismInfo organism;

    /** The overview panel. */
    private OverviewPanel overviewPanel;

    /** The chrom panel. */
    private ViewerPanel chromPanel;

    /** The genome view panel */
    private GenomeViewPanel genomeViewPanel;

    /* The aneusomy file panel */
    private JScrollPane aneusomyPanel;

    /** The chromosome view panel. */
    private ChromosomeViewPanel chromosomeViewPanel;

    /** The LogR vs Ratio controller **/
    private LrCnController lrCnController;

    /** The filter list panel. */
    private EventFilterSidePanel filterSidePanel;

    /** Side panel for gene panel controls */
    private GenePanelsSidePanel                    panelSidePanel;
    private GuidelineVarsSidePanel                 guidelineVarsSidePanel;
    private PhenotypePanelSampleInfoListener       phenotypePanelChanger;
    /**
     * Gene panel model built in doCreate from the sample's stored custom panel, the HPO accessor
     * and the organism's mitochondrial genes; its phenotype-based panel feeds decision trees, rule
     * columns and variant details.
     */
    private PanelsModel                      panelsModel;
    /**
     * Both loaded in doCreate and used in finish() to build the guideline variants side panel and
     * its audit model.
     */
    private GuidelineVarsTableData guidelineData;
    private Notes guidelineAudits;

    /** The table view panel */
    private SelectableTablePanel tableViewPanel;
    /**
     * The organism's canonical transcript per gene; with the user's own transcript choices below
     * it drives which transcript the gene track draws.
     */
    private CanonicalGeneTranscriptData canonicalGeneTranscriptData;
    private Map<String,String> userSelectedGeneTranscripts;
    private RegionSearchService regionSearchService;
    /**
     * Main-sample probe plot data (BAF, normalized ratios). The probe worker assigns it; finish()
     * substitutes an empty plot if it has not arrived yet.
     */
    private SamplePlotData plotData;
    /**
     * Filled from the DNA data in doCreate; the aneusomy panel is only built when this holds a
     * value.
     */
    private Option<AneusomyCalls> aneusomyCallsOpt = Option.empty();
    private Option<CircosAnnotationsDbData> circosAnnotationsDbDataOpt = Option.empty();
    /**
     * Used for links from event tracks and KB region tracks to other samples.
     */
    private final SampleEventLink.Handler sampleLinkHandler;
    private final ProfileLinkHandler profileLinkHandler;


    // Actions
    private Action onCloseAction;
    /**
     * Both close actions are built in finish(); logout skips the preference prompt that close
     * shows.
     */
    private Action onLogoutAction;
    private Action reloadSampleAction;
    private Action deleteRowsAction;
    private Action addSeqVarEventAction;
    private ExportTableAction exportTableAction;
    private ExportMarkedEventsAggAction reportSelectAggAction;
    private Action globalSimilarityAction;
    private AbstractGlobalSimilaritySettingMenu globalSimilarityMenu;
    /**
     * Approved oncology profiles queried from the remote KB for oncology test types, empty for all
     * others; fed to the global similarity menu.
     */
    private List<OncologyProfileEntry> listApprovedProfiles;
    /**
     * Edit-privilege state loaded in doCreate; it gates editing actions, records probe completion
     * and tracks whether a save is in progress.
     */
    private SampleReviewPrivilegesState lockEditPrivs;
    private SampleReviewController sampleReviewController;

    /**
     * Maps relationship descriptions to relationships; used to find linked samples and to read the
     * main sample's own relationship.
     */
    private Map<String, LinkedRelationship> relationshipMeanings;
    private RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks;
    
    /**
     * Created in finish(); similar-case counts for table columns, SV tracks and filters come from
     * it, and it is reset and refreshed when similarity options change.
     */
    private MatchingSampleCountDataManager matchManager;

    /**
     * Created in finish(); finishProbes gives it the HRD adapter when one was built.
     */
    private PersistenceManager persistenceManager;

    /**
     * Only set in initModelData for a proband with a linked parent; null otherwise, so
     * finishProbes skips parent-of-origin updates.
     */
    private ParentOfOriginUserInteraction poui;
    private InheritanceCommentsDataColumn inheritanceCommentsDataColumn;
    /**
     * Only set in doCreate when some sample has BAM depth data: an S3-capable provider when the
     * user has S3 credentials, the static provider otherwise.
     */
    private NgsDataProvider ngsDataProvider;

    private HrdRegionsAndBreakpoints hrdRegionsAndBreakpoints;

    /**
     * Created in finish() and handed to every KB region track so references can be added to the
     * sample from there.
     */
    private PubMedInfoEditorDelegate pubMedInfoEditorDelegateAddReference;

    /**
     * Preloaded in doCreate so finish() can build sampleInfo without another load.
     */
    private SampleInfoPreload preloadedSampleInfo;
    /**
     * Species passed with the build to the organism lookup and the variant detail region
     * configuration.
     */
    String org;
    private String build;

    /**
     * Created in finish(); calculateLinkedSampleFiltering reads its minimum similarity score,
     * which works from the probe worker because that work waits until finish() signals events
     * loaded.
     */
    private SimilarCasesOptions similarCasesOptions;

    private final SampleTypeModel sampleTypeModel;

    // Indicates whether SeqVar positions are modified by the user
    private boolean isSeqVarPositionsModified = false;

    /**
     * Variant detail region selections, combining the stored selection with the default selections
     * for the build.
     */
    private VariantDetailsRegionSelectionData varDetRegions = null;

    /** Sample's CN and SNP calls */
    private SampleVGs sampleVG = null;
    /** Sample's SV calls */
    private SvSampleCallData svCallData = null;

    /**
     * Main-sample CN and SNP segment genomes set by the probe worker; the SNP one stays null when
     * no SNP segments were loaded.
     */
    private ValuedGenome<Double> cnSegmentsVG = null;
    private ValuedGenome<Double> snpSegmentsVG = null;
    /**
     * Whole-genome BAM depth of the main sample; null when it has none, which also suppresses the
     * BAM file selector, coverage cache and NGS BAM tracks.
     */
    private BAMEntireDepthBins bamEntireDepthBins = null;
    /**
     * OGM BAM track input for the main sample; null means no OGM coverage or molecule tracks.
     */
    private OgmBamInfoForTracks ogmBamInfoForTracks = null;
    /**
     * Zygosity (BAF) thresholds of the main sample's processing type; null or empty makes trio and
     * parent-of-origin analysis fall back to default thresholds.
     */
    private Map<String,String> zygosityThresholds = null;
    private DNASampleData dnaSampleData;
    private HPOAccessor hpoAccessor;

    /**
     * Relationship of the main sample; PROBAND together with a linked father or mother enables
     * inheritance filtering, parental verification and parent-of-origin analysis.
     */
    private LinkedRelationship mainSampleLinkedRelationship = null;
    /**
     * Linked family samples. In the per-sample future lists the main sample is index 0, so linked
     * sample i sits at index i+1.
     */
    private List<LinkedSampleCreator> linkedSamples = null;
    /**
     * Only created in doCreate for a proband with a linked parent. They are set back to null when
     * probes finish with the views built or when probe loading fails.
     */
    private LinkedCNFilterCalculator linkedCNFilterCalculator = null;
    private LinkedSeqVarFilterCalculator linkedSeqVarFilterCalculator = null;
    /**
     * SeqVar positions per linked sample name, filled by the VG loader and used only by parental
     * verification, which then sets this to null.
     */
    private HashMap<String, List<IAEPosition>> seqVarPositionsForVerifyParents = new HashMap<>();
    /**
     * Defines the sort order of the SeqVar list; addSeqVarEvent inserts new variants at the place
     * this comparator gives.
     */
    private final IAEVariant.ValuedRegionComparator seqVarValuedRegionComparator = new IAEVariant.ValuedRegionComparator();
    /**
     * Total copy number, only set when a copy-number future exists and yields a list; when set,
     * initModelData adds the total CN column.
     */
    private ValuedGenome<Double> oschpTotalCN;

    private GeneBaseInfo geneBaseInfo;
    /**
     * Empty unless the user preference for the default region base holds a value; passed to the SV
     * track.
     */
    private String defaultRegionBase = "";

    private RegionFile[]                  regionLists;
    /**
     * Region genomes loaded synchronously in doCreate, only for region files whose name is in the
     * zygosity filter's relevant set; the table later uses them for region column counts.
     */
    private Map<String, ValuedGenome<RegionManager.RegionValue>> regionData = new HashMap<>();
    private List<CustomVcfTypeField>      seqvarCustomFields;
    private boolean               tableSelectionEnabled = true;

    /**
     * Monitor and flag that make the probe worker wait for finish(); the flag is only read and
     * written while holding the monitor.
     */
    private final Object eventsLoadedMonitor = new Object();
    private boolean eventsLoaded = false;

    private boolean DISABLE_SAVE = false;

    /**
     * Light grey with every RGB component at 0.87.
     */
    static final java.awt.Color REGION_VISIBLE_COLOR = new Color(0.87f, 0.87f, 0.87f);

    // icons for display
    public static final ImageIcon plusIcon = UIResources.loadIcon("plus.png");
    public static final ImageIcon minusIcon = UIResources.loadIcon("minus.png");
    /**
     * Icons loaded once per class load from the UI resources and shared by all viewers.
     */
    static final ImageIcon leftArrowIcon = UIResources.loadIcon("left-arrow-back.png");
    static final ImageIcon downArrowIcon = UIResources.loadIcon("down-arrow-close.png");
    static final ImageIcon rightArrowIconWhite = UIResources.loadIcon("right-arrow-open-white.png");
    /**
     * The call table panel; finish() also stores the same object in tableViewPanel.
     */
    private SelectableTablePanel st;
    /**
     * Selection model built on the table's row sorter; the table, tracks, delete action and
     * variant details all listen to it, which is how a row pick moves the tracks.
     */
    private SampleCallListSelectionModel sharedSelectionModel;
    private FilterController filterController;
    private GenePanelController panelController;
    private PrefTree prefs;
    private PreferencesWindow prefWindow;
    /**
     * Set while a shading update is queued on the event thread, so several invalidations collapse
     * into one update.
     */
    private boolean invalidatedCallShading = false;
    private boolean invalidatedZygosityShading = false;

    /**
     * Dash pattern of 2 units drawn and 2 units skipped, used by dashedStroke.
     */
    private static final float[] dashes = { 2.0f, 2.0f };
    /**
     * One-unit-wide dashed line with butt caps and miter joins, for shared use by panels that draw
     * dashed outlines.
     */
    public static final Stroke dashedStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, dashes, 0.0f);

    /**
     * The tracks container; created in finish() and used by the close prompts, SeqVar insertion
     * and selection handlers.
     */
    Trax trax;
    VariantDetailsPanel variantDetailsPanel;

    private CircosTopPanel circosTopPanel;
    private CircosMainPanel circosMainPanel;

    private HrdKaryotypePanel hrdKaryotypePanel;
    private HrdKaryotypeTopPanel hrdKaryotypeTopPanel;
    private ListSelectionListener selectionListenerForVariantDetails;
    /**
     * Incremented for each deferred region selection; a queued selection only applies if no newer
     * one was requested.
     */
    private int selectionCount = 0;

    /**
     * Looks the logger up by class name on each call instead of caching it in a field.
     */
    private static Logger logger() {
        return Logger.getLogger(SampleDrillDownViewCreator.class.getName());
    }

    /** Getter method for the sample object.
     *
     * @return the sample.
     */
    public Sample getSample() {
        return sample;
    }

    /**
     * Gets the action to take while closing this sample - the default one will check for staged
     * status and ask to unstage. Can be overridden in subclasses to implement more sophisticated
     * behaviour
     *
     * @return Action the action
     */
    public Action getOnCloseAction() {
        return onCloseAction;
    }

    /**
     * Gets the action to take when user needs to logout - additional to what Close action does.
     * @return Action logout Action
     */
    public Action getOnLogoutAction() {
        return onLogoutAction;
    }

    /** Request the overall view creation process to be stopped ASAP.
     *
     */
    public void stopLoading() {
        // Runs the pool's stop request on a background worker, so calling this from the close path
        // does not run the stop on the caller's thread.
        new BdProgresslessWorker<Integer>() {
            @Override
            protected Integer build() {
                loaderPool.stopLoading();
                return 0;
            }
        }.start();
    }

    /**
     * Gets the chrom panel.
     *
     * @return the chrom panel
     */
    public ViewerPanel getChromPanel() {
        return chromPanel;
    }

    /**
     * Gets the sample link handler.
     *
     * @return the sample link handler (may not be null)
     */
    public SampleEventLink.Handler getSampleLinkHandler() {
        return sampleLinkHandler;
    }

    /**
     * Gets the profile link handler to use for similar sample case links.
     *
     * @return the profile link handler (may not be null)
     */
    public ProfileLinkHandler getProfileLinkHandler() {
        return profileLinkHandler;
    }

    /**
     * Editing counts as active only while the review controller's stop-editing action is enabled
     * and the privileges allow event edits.
     */
    public boolean areEventsEditable() {
        final Action stopEditingAction = sampleReviewController.getStopEditingAction();
        return stopEditingAction.isEnabled() && lockEditPrivs.canEditEvents();
    }

    public SimilarCasesOptions getSimilarCasesOptions() { return similarCasesOptions; }

    public SampleReviewController getSampleReviewController() {
        return sampleReviewController;
    }
    
    /**
     * Creates a new SampleDrillDownViewCreator
     * @param reloadSampleAction - Action to perform when sample needs to be reloaded
     */
    public SampleDrillDownViewCreator(
            JComponent parentComponent,
            NexusPreferences nexusPreferences,
            Project project,
            HPOAccessor hpoAcc,
            DomainQueryClient domainQueryClient,
            Sample sample,
            String org,
            String build,
            SampleTypeModel sampleTypeModel,
            Action reloadSampleAction,
            SampleEventLink.Handler sampleLinkHandler,
            ProfileLinkHandler profileLinkHandler,
            Map<String, LinkedRelationship> relationshipMeanings,
            @NotNull RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks) {
        // The sample is dereferenced throughout loading, so it is checked up front; every other
        // argument is stored as given.
        if (sample == null) {
            throw new IllegalArgumentException("Sample may not be null");
        }
        this.parentComponent = parentComponent;
        this.nexusPreferences = nexusPreferences;
        this.project = project;
        this.hpoAccessor = hpoAcc;
        this.domainQueryClient = domainQueryClient;
        this.sample = sample;
        this.sampleTypeModel = sampleTypeModel;
        this.reloadSampleAction = reloadSampleAction;
        this.sampleLinkHandler = sampleLinkHandler;
        this.profileLinkHandler = profileLinkHandler;
        this.org = org;
        this.build = build;
        this.relationshipMeanings = relationshipMeanings;
        this.regionSymbolTracks = regionSymbolTracks;
    }

    /** Get a future that executes the given caller on the background loader threadpool.
     *
     * @param caller worker to transform to background work
     * @param <T> type of data
     * @return a future that may or may not be used, depending on if the loading is canceled
     */
    private <T> Future<T> submit(Callable<T> caller) {
        // Work submitted after the pool is stopped can be rejected or canceled; create() and the
        // probe worker catch those exceptions and end quietly.
        return loaderPool.submit(caller);
    }

    //////////////////////////////////////////////////////////////////////
    // Getters and Setters
    //////////////////////////////////////////////////////////////////////

    public OrganismInfo getOrganism() {
        return organism;
    }

    /** Simple setter for the organism of the current sample. Must only be used for this sample setup.
     *
     * @param organism the organism to set
     */
    void setOrganism(OrganismInfo organism) {
        this.organism = organism;
    }

    /**
     * Gets the plot data (BAF, NORMRatio).
     *
     * @return the plot data
     */
    public SamplePlotData getPlotData() {
        return plotData;
    }
    
    /////////////////////////////////////////////////////////
    // Creation Phase 1: load all sample data
    /////////////////////////////////////////////////////////

    /** Load the sample data for the current sample.
     *
     * @throws CompletionException if a critical error occurs or data is not available
     * @throws InterruptedException If a request is made to stop loading.
     */
    public void create() throws InterruptedException, ExecutionException {
        // A stop requested before loading starts makes this a no-op.
        if (loaderPool.isStopped()) {
            return;
        }
        // Cancellation and rejection mean the loader pool was stopped mid-load, so the load ends
        // without an error being reported.
        try {
            doCreate();
        } catch (CancellationException | RejectedExecutionException e) {
            // can occur when the loading thread is notified
        }
    }

    private boolean isProbandSampleWithLinkedParent() {
        // True only when the main sample is a proband and at least one linked sample is its father
        // or mother.
        return LinkedRelationship.PROBAND.equals(mainSampleLinkedRelationship) && hasParentRelation(linkedSamples);
    }

    private boolean hasParentRelation(List<LinkedSampleCreator> linkedSamples) {
        // Returns at the first father or mother; an empty list gives false.
        for (LinkedSampleCreator ls : linkedSamples) {
            if (ls.getRelationship() == LinkedRelationship.FATHER ||
                    ls.getRelationship() == LinkedRelationship.MOTHER) {
                return true;
            }
        }
        return false;
    }

    private void doCreate() throws InterruptedException, ExecutionException {
        // Sets the process-wide behaviour to the CN set before any legacy model objects are
        // created.
        ProgramSpecificBehaviors.setBehavior( new CNBehaviors() );
        // Initialize display options
        new DisplayOptions(); // this has a side effect
        // The organism comes from the species and build plus the sample type's chrM setting; every
        // genome built later is laid out on it.
        final OrganismInfo organism = SimpleOrganismInfo.getOrganismInfo(org, build, NexusUser.user().resourceStore(), sampleTypeModel.getIncludeChrM(), true);

        sample.dnaData();

        setOrganism(organism);

        // Preloads sample info now so finish() can assemble it on the UI thread without more
        // fetching.
        preloadedSampleInfo = SampleInfoPreload.load(sample);
        // HRD regions and breakpoints are built from the sample's HRD data over the organism's
        // chromosome names; finish() passes them into sampleInfo.
        hrdRegionsAndBreakpoints = HrdRegionsAndBreakpoints.createHrdRegionsAndBreakpoints(sample.dnaData().hrdData(), organism.chromosomeNames());
        
        // Privileges depend on the user, project, sample, sample type and host; the review
        // controller built next shares this state.
        lockEditPrivs = SampleReviewPrivilegesState.loadPrivs(
                parentComponent,
                NexusUser.user().retrievePrivileges(),
                project,
                sample,
                sampleTypeModel,
                NexusUser.user().name(),
                NexusUser.hostName());
        sampleReviewController = new SampleReviewController(NexusUser.user().name(), sampleTypeModel, sample, project, lockEditPrivs, reloadSampleAction);

        dnaSampleData = sample.dnaData();

        // Supports linked sample support
        linkedSamples = LinkedSampleCreator.findLinkedSamples(project.data(), sample, relationshipMeanings);
        // Main sample plus linked samples; a proband with mother and father gives 3, with index 0
        // the main sample in every per-sample list below.
        final int nTotalSamples = 1 + linkedSamples.size();
        // The main sample's relationship is read before the filter calculators are created,
        // because that decision needs it.
        mainSampleLinkedRelationship = LinkedSampleCreator.interpretRelationshipDescription(sample, relationshipMeanings);
        //linked inheritance filters - only add if main sample is proband sample
        if (isProbandSampleWithLinkedParent()) {
            // The calculators are created only when missing, so an existing instance is kept.
            if (linkedCNFilterCalculator == null) {
                linkedCNFilterCalculator = new LinkedCNFilterCalculator();
            }
            if (linkedSeqVarFilterCalculator == null) {
                linkedSeqVarFilterCalculator = new LinkedSeqVarFilterCalculator();
            }
        }

        canonicalGeneTranscriptData = organism.getGeneCanonicalTranscript();
        userSelectedGeneTranscripts = JavaConversions.asJavaMap(NexusUser.user().retrievePreferredGeneTranscripts());
        regionSearchService = new RegionSearchService(organism);
        // All per-sample loads are submitted at once; the loops below then collect them in sample
        // order.
        LoadSampleDataFutures futures = new LoadSampleDataFutures(sample, linkedSamples);
        futures.submitAll(loaderPool, sampleTypeModel, organism);
        // A missing processing-type future leaves the empty type; index 0 goes to processingType
        // and later indexes to the matching linked sample.
        for (int s = 0; s < nTotalSamples; s++) {
            Future<ProcTypeInfo> procTypeFut = futures.getProcTypeFuts().get(s);
            ProcTypeInfo procType = ProcTypeInfo.empty();
            if (procTypeFut != null) {
                procType = procTypeFut.get();
            }
            if (s == 0) {
                processingType = procType;
            } else {
                linkedSamples.get(s-1).setFileProcessingType(procType.fileProcType);
                linkedSamples.get(s-1).setDnaProcessingType(procType.dnaProcType);
            }
        }
        // The loader turns CN, SNP, SeqVar, SV and deleted-call futures into genomes; the process
        // calls come before load(), and the SeqVar step also fills the per-parent positions map.
        final SampleVGLoader vgLoader = new SampleVGLoader(sample, linkedSamples, mainSampleLinkedRelationship, organism, logger());
        vgLoader.processCnData(futures, linkedCNFilterCalculator);
        vgLoader.processSnpData(futures);
        vgLoader.processSeqVarData(futures, seqVarValuedRegionComparator, linkedSeqVarFilterCalculator, seqVarPositionsForVerifyParents);
        vgLoader.processSvData(futures);
        vgLoader.processDeletedVGs(futures, organism);
        sampleVG = vgLoader.load();
        // Depth futures are awaited in sample order; a failure is logged and rethrown, which stops
        // the whole load.
        for (int s = 0; s < nTotalSamples; s++) {
            Future<BAMEntireDepthBins> bamDepthFut = futures.getBamDepthFuts().get(s);
            if (bamDepthFut != null) {
                try {
                    final BAMEntireDepthBins readDepth = bamDepthFut.get();
                    logger().fine("READ_DEPTH success");
                    if (s == 0) {
                        bamEntireDepthBins = readDepth;
                    } else {
                        linkedSamples.get(s-1).setBamData(readDepth);
                    }
                } catch (Exception e) {
                    logger().fine("READ_DEPTH exception is " + e);
                    throw e;
                }
            }
        }

        // The NGS data provider is only needed when some sample has BAM depth data, so it stays
        // null otherwise.
        if (isAnyBamDataLoaded()) {
            final Option<S3Credentials> s3CredentialsOption = NexusUser.user().queryClient().queryS3Credentials();
            if (s3CredentialsOption.isDefined()) {
                final S3Credentials s3Credentials = s3CredentialsOption.get();
                // S3 credentials from the query client become static AWS credentials for reading
                // BAM data from S3.
                ngsDataProvider = new S3CapableNgsDataProvider(new AWSStaticCredentialsProvider(
                        new BasicAWSCredentials(s3Credentials.id(), s3Credentials.key())));
            } else {
                ngsDataProvider = StaticNgsDataProvider$.MODULE$;
            }
        }

        // Same collection pattern as the BAM depth loop: index 0 is the main sample, and any
        // failure is logged and rethrown.
        for (int s = 0; s < nTotalSamples; s++) {
            Future<OgmBamInfoForTracks> ogmBamTracksFut = futures.getOgmBamTracksFuts().get(s);
            if (ogmBamTracksFut != null) {
                try {
                    final OgmBamInfoForTracks ogmBamTracks = ogmBamTracksFut.get();
                    logger().fine("OGM_BAM_TRACKS success");
                    if (s == 0) {
                        ogmBamInfoForTracks = ogmBamTracks;
                    } else {
                        linkedSamples.get(s-1).setOgmBamInfoForTracks(ogmBamTracks);
                    }
                } catch (Exception e) {
                    logger().fine("OGM_BAM_TRACKS exception is " + e);
                    throw e;
                }
            }
        }

        // pre-fetch sample preference data synchronously and store temporarily in SamplePrefs
        final Map<String, scala.collection.immutable.Map<String, String>> userSamplePrefs = new HashMap<String, scala.collection.immutable.Map<String, String>>(JavaConversions.asJavaMap(NexusUser.user().retrieveUserReviewPreferences()));
        // Three preference sources are copied into Java maps: the user's named preference sets,
        // the user's preferences for this sample type, and the preferences stored on the sample.
        final Map<String, String> userSampleTypePrefs = new HashMap<String, String>(JavaConversions.asJavaMap(NexusUser.user().retrieveReviewPreferences(sample.sampleType())));
        final Map<String, String> allUserSamplePrefs = new HashMap<String, String>(JavaConversions.asJavaMap(sample.dnaData().retrieveReviewPreferences()));

        // The view scope the user last picked for this sample, if any.
        final Option<String> loadedPrevSelectedPrefScope = NexusUser.user().retrieveSelectedView(sample.name());

        samplePrefs = new PrefTreeStorageMatrix(sampleTypeModel);
        // Each named set is stored under a user-defined identifier.
        for (String identifier : userSamplePrefs.keySet()) {
            final Map<String, String> prefs = new HashMap<String, String>(JavaConversions.asJavaMap(userSamplePrefs.get(identifier)));
            samplePrefs.add(new UserDefinedIdentifier(identifier), prefs);
        }
        // The two built-in scopes are added after the named sets.
        samplePrefs.add(PrefStorageScope.getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE_TYPE_PER_USER), userSampleTypePrefs);
        samplePrefs.add(PrefStorageScope.getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE), allUserSamplePrefs);
        // A stored previous scope wins; otherwise the matrix's best initial setting is used by its
        // display label.
        if (loadedPrevSelectedPrefScope.isDefined()) {
            samplePrefs.setLoadedPrevScope(loadedPrevSelectedPrefScope.get());
        }else {
            samplePrefs.setLoadedPrevScope(samplePrefs.getBestInitialSetting().getDisplayLabel());
        }

        // Whether the user wants a warning when preferences change, which feeds the prompt shown
        // on close.
        samplePrefs.setWarnSetting(NexusUser.user().retrievePrefsChangedWarnPreference());

        // preload the region files and their revisions for an organism, then the seqvar custom fields
        regionLists = RegionManager.getInstance().getRegionFiles(organism.species(), organism.build());
        // SeqVar custom VCF fields come from the sample type's SNV data type template; they become
        // custom table columns.
        seqvarCustomFields = CustomVcfTypeTemplate.loadFieldParams(sampleTypeModel.getSNVDataType(), NexusUser.user().systemDataStore());
        // Only region files used by the zygosity filter are loaded now, and synchronously, so
        // their counts exist when the table is first sorted.
        for (RegionFile reg : regionLists) {
            if (SeqVarZygosityFilterNode.RELEVANT_REGIONS.contains(reg.name())) {
                final ValuedGenome<RegionManager.RegionValue> result = RegionManager.getInstance().getRegionSynchronous(organism, reg);
                regionData.put(reg.name(), result);
            }
        }
        // Blocks until the known CNV regions are loaded.
        cnvRegions = futures.getCnvsFuture().get();
        // The sample's stored custom gene panel becomes the custom panel of the panels model.
        CustomGenePanel loadedCustomPanel = new CustomGenePanel(sample.loadGenePanel(GenePanelDbData.CUSTOM_PANEL()), sample, organism);
        panelsModel = new PanelsModel(sampleTypeModel, regionSearchService, loadedCustomPanel, hpoAccessor, organism.mitoGenes());
        guidelineData = GuidelineVarsTableData.loadData(sample, sampleTypeModel);
        guidelineAudits = GuidelineVarsAuditModel.loadAudits(sample);

        // A stored default region base replaces the empty default.
        final String defBase = UserPreferences.get(UserPreferences.DEFAULT_REGION_BASE(), null);
        if (defBase != null) {
            defaultRegionBase = defBase;
        }

        // The copy-number future is optional, and a null result also leaves oschpTotalCN unset.
        if (futures.getCopyNumber()!=null) {
            final ValuedRegionList<Double> v;
            v = futures.getCopyNumber().get();
            if (v != null) {
                oschpTotalCN = new ValuedGenome<Double>(organism, v);
            }
        }
        // Approved profiles are only queried for oncology test types; the global similarity menu
        // is filled from this list in finish().
        if (sampleTypeModel.getTestType() == SampleTestType.ONCOLOGY) {
            listApprovedProfiles = AbstractGlobalSimilaritySettingMenu.queryAllProfiles(
                    organism, NexusUser.user().remoteKb());
        } else {
            listApprovedProfiles = Collections.emptyList();
        }

        varDetRegions = loadVarDetRegionConfig();

        // SV call data is derived from the loaded sample genomes, so it must follow
        // vgLoader.load().
        svCallData = new SvSampleCallData(sampleVG);

        // Aneusomy calls and circos annotations are read now so finish() can build their panels
        // without further loading.
        aneusomyCallsOpt = dnaSampleData.aneusomyCalls();

        circosAnnotationsDbDataOpt = dnaSampleData.circosAnnotationsData();

        // Started last because probe loading reads linkedSamples, processingType, dnaSampleData
        // and organism, all set above.
        launchProbeLoadingThreads();
    }

    private VariantDetailsRegionSelectionData loadVarDetRegionConfig() {
        // Per-user region selection for this species and build, combined below with the build's
        // default selections.
        final VariantDetailRegionSelectionConfig regionConfig = new VariantDetailRegionSelectionConfig(NexusUser.user().systemDataStore(), org, build);

        final scala.collection.Map<String, Seq<String>> defaultSelections = VariantDetailRegionSelectionConfig.streamDefaultSelections(build, NexusUser.user().resourceStore());
        final scala.collection.Map<String, Seq<String>> scalaMap = regionConfig.retrieveRegionSelection();
        return new VariantDetailsRegionSelectionData(scalaMap, defaultSelections);
    }

    private boolean isAnyBamDataLoaded() {
        // Main sample counts as having BAM data when its depth bins are set, linked samples via
        // hasBamData; the first hit returns true, none gives false.
        final int nTotalSamples = 1 + linkedSamples.size();
        for (int s = 0; s < nTotalSamples; s++) {
            if (s == 0) {
                if (bamEntireDepthBins != null) {
                    return true;
                }
            } else {
                final LinkedSampleCreator linkedSample = linkedSamples.get(s-1);
                if (linkedSample.hasBamData()) {
                    return true;
                }
            }
        }
        return false;
    }

    private RuntimeException getWithPrefixedMessage(String prefix, ExecutionException e) {
        // Unwraps the execution failure. Completion and user-message exceptions are rebuilt with
        // the prefix, for example "Loading of S1 caused error: disk read failed"; any other
        // runtime exception is returned unchanged.
        final RuntimeException rte = BdExecutorUtils.unwrapExecutionException(e);
        if (rte instanceof CompletionException || rte instanceof UserMessageException) {
            return new CompletionException(prefix + ": " + rte.getMessage());
        } else {
            return rte;
        }
    }

    private List<LoadedProbeData> loadProbeDataFromServer() {
        // Builds one LoadedProbeData per sample in the same order as everywhere else. Up to four
        // futures run per sample, and constructing LoadedProbeData waits for them, so samples
        // finish one after another.
        final int nTotalSamples = 1 + linkedSamples.size();
        final ArrayList<LoadedProbeData> loadedProbeDataList = new ArrayList<LoadedProbeData>(nTotalSamples);
        for (int s = 0; s < nTotalSamples; s++) {
            final String sampleName = s == 0 ? sample.name() : linkedSamples.get(s-1).getName();
            final DNASampleData dnaData = s == 0 ? dnaSampleData : linkedSamples.get(s-1).getDnaData();
            final FileProcessingType fileProcessingType = s == 0 ? processingType.fileProcType : linkedSamples.get(s-1).getFileProcessingType();
            final DNAProcessingType dnaProcessingType = s == 0 ? processingType.dnaProcType: linkedSamples.get(s-1).getDnaProcessingType();
            final LoadedProbeData loadedProbeData;
            // A sample without DNA data gets empty CN probes and segments and no SNP data.
            if (dnaData == null) {
                loadedProbeData = new LoadedProbeData(sampleName);
            } else {
                final Future<ValuedGenome<ChannelVal>> probesFut =
                        dnaData.hasProbes() ? submit(new Callable<ValuedGenome<ChannelVal>>() {
                            @Override
                            public ValuedGenome<ChannelVal> call() {
                                final OrganismInfo org = SampleDrillDownViewCreator.this.organism;
                                return getProbeVG(dnaData.allProbesStream(DNASampleData.PROBES()), org);
                            }
                        }) : null;
                // CN segments only when data exists at the segments path.
                final Future<ValuedGenome<Double>> segmentsFut =
                        dnaData.hasDataAtPath(DNASampleData.SEGMENTS()) ?
                                submit(new Callable<ValuedGenome<Double>>() {
                                    @Override
                                    public ValuedGenome<Double> call() {
                                        final OrganismInfo org = SampleDrillDownViewCreator.this.organism;
                                        final Option<GenomeData> data = dnaData.segments();
                                        return SampleDataConverter.convertToDoubleValuedGenome(org, data);
                                    }
                                })
                                : null;

                // The processing types decide whether BAF is shown and supply zygosity thresholds.
                final ProcessingTypesWrapper procTypeWrapper = new ProcessingTypesWrapper(fileProcessingType, dnaProcessingType);
                // SNP probes and SNP segments need both SNP probes in the data and a processing
                // type that shows BAF; otherwise both stay null.
                final Future<ValuedGenome<ChannelVal>> snpProbesFut =
                        dnaData.hasSNPProbes() && procTypeWrapper.shouldShowBaf() ?
                                submit(new Callable<ValuedGenome<ChannelVal>>() {
                                    @Override
                                    public ValuedGenome<ChannelVal> call() {
                                        final OrganismInfo org = SampleDrillDownViewCreator.this.organism;
                                        return getProbeVG(dnaData.allProbesStream(DNASampleData.SNP_PROBES()), org);
                                    }
                                })
                                : null;
                final Future<ValuedGenome<Double>> snpSegmentsFut =
                        dnaData.hasSNPProbes() && procTypeWrapper.shouldShowBaf() ?
                                submit(new Callable<ValuedGenome<Double>>() {
                                    @Override
                                    public ValuedGenome<Double> call() {
                                        final OrganismInfo org = SampleDrillDownViewCreator.this.organism;
                                        final Option<GenomeData> data = dnaData.snpSegments();
                                        return SampleDataConverter.convertToDoubleValuedGenome(org, data);
                                    }
                                })
                                : null;
                // Blocks on this sample's futures before moving to the next sample.
                loadedProbeData = new LoadedProbeData(sampleName, probesFut, segmentsFut, snpProbesFut, snpSegmentsFut, procTypeWrapper.getZygosityThresholds());
            }
            loadedProbeDataList.add(loadedProbeData);
        }
        return loadedProbeDataList;
    }

    private void launchProbeLoadingThreads() {
        // Probe loading and the probe-based calculations run in build(); use() applies the result
        // through finishProbes and failed() cleans up.
        new BdProgresslessWorker<ProbeDataResult>() {
            @Override
            protected ProbeDataResult build() {
                try {
                    final List<LoadedProbeData> loadedProbeDataList = loadProbeDataFromServer();
                    // This path waits inside for finish() to signal events loaded, so results
                    // never reach finishProbes before the views exist.
                    return setProbesAndCalculate(loadedProbeDataList);
                } catch (RejectedExecutionException | CancellationException e) {
                    // can occur when the loading thread is notified
                    throw new SwallowException("Probe loading: " + e.getMessage());
                }
            }

            // On failure the linked filter calculators are released and, unless the user stopped
            // loading, subclasses still get onFinishProbes.
            @Override
            protected void failed(RuntimeException rte) {
                // release the linked filter calculators for garbage collection since they will not
                // get used.
                linkedCNFilterCalculator = null;
                linkedSeqVarFilterCalculator = null;
                if (!loaderPool.isStopped()) {
                    onFinishProbes();
                }
            }

            @Override
            protected void use(ProbeDataResult probeDataResult) {
                finishProbes(probeDataResult.model, probeDataResult.verifyParentsResult, probeDataResult.poCalc,
                        probeDataResult.hrdProcessingAdapter);
            }
        }.run();
    }

    public String getDefaultRegionBase() {
        return defaultRegionBase;
    }

    /** Turn the given probe stream into a genome value object for either CNV or SNV probes.
     *
     * @param dataOpt the CNV or SNV probe stream
     * @param org The organism with a genome configuration
     * @return a ValuedGenome of chromosomes and values
     */
    private ValuedGenome<ChannelVal> getProbeVG(Option<IvgDataStream> dataOpt, OrganismInfo org){
        // Returns an empty genome on the organism when there is no stream, so callers never
        // receive null from here.
        if (dataOpt.isDefined()) {
            final ValuedGenome<ChannelVal> probeData = SampleDataConverter.chanValProbes(org, dataOpt.get());
            return probeData;
        } else {
            return new ValuedGenome<ChannelVal>(ValuedRegionLists.createEmpty(org));
        }
    }

    /** Get a static object that contains all of the information to prevent modification to edits.
     *
     * @return privs for preventing or allowing edits
     */
    public SampleReviewPrivilegesState getLockEditPrivs() {
        return lockEditPrivs;
    }

    /** Persistence methods could take a while. Hide the details in a separate class.
     *
     * @return The manager that handles persistence of data
     */
    public PersistenceManager getPersistenceManager() {
        return persistenceManager;
    }
    
    /**
     * Wait for eventsLoaded to become true. Returns when eventsLoaded is true or the wait is interrupted.
     */
    private void waitForEventsToLoad() {
        // Loops on the flag to ride out spurious wakeups; an interrupt ends the wait early, and
        // the caller carries on even if events are not loaded.
        synchronized(eventsLoadedMonitor) {
            while (!eventsLoaded) {
                try {
                    eventsLoadedMonitor.wait();
                } catch (InterruptedException exc) {
                    break;
                }
            }
        }
    }
    
    /**
     * Set eventsLoaded to true to signal that the events are loaded. The events must be loaded before the probes.
     */
    private void signalEventsLoaded() {
        // notifyAll wakes every waiter; the flag is set inside the same monitor so a waiter cannot
        // miss it.
        synchronized(eventsLoadedMonitor) {
            eventsLoaded = true;
            eventsLoadedMonitor.notifyAll();
        }
    }

    private ProbeDataResult setProbesAndCalculate(List<LoadedProbeData> loadedProbeDataList) {
        // Index 0 is the main sample; its plot data, segments and thresholds become this viewer's
        // fields.
        final LoadedProbeData mainSampleProbeData = loadedProbeDataList.get(0);
        plotData = mainSampleProbeData.plotData;
        this.cnSegmentsVG = mainSampleProbeData.cnSegmentsVG;
        snpSegmentsVG = mainSampleProbeData.snpSegmentsVG;
        final ValuedGenome<Double> cnSegmentsVG = mainSampleProbeData.cnSegmentsVG;
        zygosityThresholds = mainSampleProbeData.zgThresholds;

        // Linked sample ls takes its probe data from index ls+1.
        for (int ls = 0; ls < linkedSamples.size(); ls++) {
            final LinkedSampleCreator linkedSample = linkedSamples.get(ls);
            final LoadedProbeData lpd = loadedProbeDataList.get(ls+1);
            linkedSample.setProbeTracksData(lpd.plotData, lpd.cnSegmentsVG, lpd.snpSegmentsVG, lpd.zgThresholds);
        }

        // wait for events load thread to complete because we need the call VGs
        waitForEventsToLoad();
        // it is important that this method is called after the Call VGs are established above.
        sampleVG.calculateInSessionAberrantCellFraction(sample, organism, sampleTypeModel.getDataType(), plotData, snpSegmentsVG);
        // A new call data object carries the loaded probe values; finishProbes later copies the
        // current table data's columns into it and swaps it in.
        final SampleCallData sampleData = new SampleCallData(sample, organism, sampleVG);
        // The CN segment flag is true only when CN segments exist and are non-empty.
        sampleData.setProbes(sampleTypeModel.getDataType(), plotData.getCnValues(), plotData.getSnpValues(), zygosityThresholds,
                cnSegmentsVG != null && cnSegmentsVG.size() > 0, snpSegmentsVG);
        sampleData.build(svCallData);
        // calculate the linked-sample inheritance filtering
        calculateLinkedSampleFiltering(sampleData, sample);
        // Both steps return null unless the main sample is a proband with a linked parent.
        final VerifyParentsResult parentalVerification = runParentalVerification();
        final ParentOfOriginCalculatorWrapper poCalc = createParentOfOriginCalculator();
        // HRD processing is only created for oncology sample types with probes
        final HrdProcessingAdapter hrdProcessingAdapter = loadHrdProcessing(mainSampleProbeData.probesVG,
                mainSampleProbeData.snpProbesVG);
        return new ProbeDataResult(sampleData, parentalVerification, poCalc, hrdProcessingAdapter);
    }

    @Nullable
    private HrdProcessingAdapter loadHrdProcessing(ValuedGenome<ChannelVal> channelProbes, ValuedGenome<ChannelVal> snpChannelProbes) {
        // Returns null unless the test type is oncology, the sample type runs HRD and there are CN
        // or SNP probes.
        final boolean hasCnProbes  = (channelProbes != null) && channelProbes.size() > 0;
        final boolean hasSnpProbes = snpChannelProbes != null && snpChannelProbes.size() > 0;
        final boolean hasProbes = hasCnProbes || hasSnpProbes;
        if (this.sampleTypeModel.getTestType() == SampleTestType.ONCOLOGY
                && this.sampleTypeModel.shouldRunHrd()
                && hasProbes) {
            // HRD parameters come from the resource store and are turned into processing
            // parameters by the HRD config.
            final Map<String, String> params = JavaConversions.mapAsJavaMap(EventConstants.getHrdParameters(NexusUser.user().resourceStore()));
            final HrdProcessingParameters hrdProcessingParameters = new HrdProcessingParameters(HrdConfig.getHrdParameters(params));
            // Channel values are dropped so HRD works on plain Double probe values; missing SNP
            // probes become an empty genome.
            final ValuedGenome<Double> probes = new ValuedGenome<Double>(ValuedRegionLists.dropChannels(channelProbes.allRegions()));
            final ValuedGenome<Double> snpProbes = (snpChannelProbes == null) ?
                    new ValuedGenome<Double>(organism, ValuedRegionLists.createEmpty(organism)) :
                    new ValuedGenome<Double>(ValuedRegionLists.dropChannels(snpChannelProbes.allRegions()));
            return new HrdProcessingAdapter(new Tuple2<>(probes, snpProbes), organism, hrdProcessingParameters);
        } else {
            return null;
        }
    }

    private void finishProbes(SampleCallData data,
                              VerifyParentsResult parentalVerification,
                              ParentOfOriginCalculatorWrapper poCalc,
                              @Nullable HrdProcessingAdapter hrdProcessingAdapter
    ) {
        // Privilege state records that probes have finished.
        lockEditPrivs.setProbesFinished();

        // if UPD analysis is done, detect if an alert about family changes should be displayed
        if (sample.dnaData().isUpdDone()) {
            // After UPD analysis, changes in the family set are collected and, if there are any,
            // shown near the tracks window.
            final UpdValidator validator = new UpdValidator(sample, linkedSamples);
            final List<String> changes = validator.testFamilyChanges();
            if (!changes.isEmpty()) {
                validator.showFamilyChanges(SwingUtilities.getWindowAncestor(trax), changes);
            }
        }

        // Present only when the main sample has SNP values, is a proband and has at least one
        // parent with SNP values.
        final Optional<UpdAnalysis> updAnalysis = createUpdAnalysis();
        if(updAnalysis.isPresent()) {
            sampleReviewController.setUpdAnalysis(
                    updAnalysis.get(),
                    data,
                    poui,
                    dnaSampleData.isUpdDone()
            );
        }

        // Probe completion reaches the review controller after the UPD analysis is set.
        sampleReviewController.onFinishProbes();

        // The moving-average window comes from the Probes track state; the main plot is recomputed
        // only when it needs it, while every linked sample gets its average initialized.
        if (prefs != null) {
            final PlotTrackState trackState = (PlotTrackState) ((TrackPreferenceValue) prefs.getTrackPreferencesByFullName().get("Probes")).getTrackState();
            final double movingWindowSize = trackState.movingAverageWindowSize;
            if (plotData.needsMovingAverage()) {
                plotData.updateMovingAverage(organism.chromosomes(), movingWindowSize);
            }
            for (LinkedSampleCreator linkedSample : linkedSamples) {
                linkedSample.initProbeMovingAverage(organism, movingWindowSize);
            }
        }

        // These updates need the views built by finish(); when they are absent, call data,
        // selection and onFinishProbes are left alone.
        if (genomeViewPanel != null && trax != null) {
            // The current location is captured first so zooms and selection can be restored after
            // the panels reload.
            final ChromosomeRegion reg = trax.getCurrentLocation();
            genomeViewPanel.updateProbes(plotData, organism, cnSegmentsVG, snpSegmentsVG);
            genomeViewPanel.addDiploidRegions(regionSearchService);
            genomeViewPanel.revalidate();
            chromosomeViewPanel.updateProbes(sample, plotData, cnSegmentsVG,
                    sampleVG.getCalls(), snpSegmentsVG, sampleVG.getSnpCalls(),organism);
            if (reg != null) {
                chromosomeViewPanel.setState(reg);
            }

            // Control LogR/CN preference via LR CN toggle
            if(lrCnController != null) {
                // Tells the LR/CN controller probes are ready; OGM VCF CN samples are then locked
                // to CN mode.
                lrCnController.probesLoaded();
                if (sampleTypeModel.isOgmVcfCn()) {
                    lrCnController.lockCnMode();
                }
            }

            // Linked samples reload their chromosome panel probes and follow the main sample's
            // zoom.
            for (LinkedSampleCreator linkedSample : linkedSamples) {
                linkedSample.updateChromosomeViewPanelProbes(organism);
                if (reg != null) {
                    linkedSample.setProbeTracksZoom(reg);
                }
            }

            // carry over the columns from the old data and replace the model data
            final SampleCallData oldData = callDataController.getCallTableModel().getSampleCallData();
            // Columns already built on the table's current data are carried into the probe-aware
            // data before it replaces the model data.
            data.takeColumnsFrom(oldData);
            callDataController.setData(data);

            //clear out the linked filter calculators to allow them to be collected - not needed any more
            linkedCNFilterCalculator = null;
            // Inheritance filtering has been computed in both phases, so the calculators are no
            // longer needed.
            linkedSeqVarFilterCalculator = null;

            // Subclasses are notified before the previous location is re-selected in the tracks.
            onFinishProbes();
            if (reg != null) {
                trax.setSelection(Collections.singletonList(reg), false);
            }

            // Parent-of-origin results are applied only when the interaction object was created
            // for a proband with a linked parent.
            if(poui != null) {
                poui.finishProbes(parentalVerification, poCalc, data, plotData.getParentOfOriginProbeColors());
            }
        }

        if (this.variantDetailsPanel != null) {
            this.variantDetailsPanel.finishProbes();
        }

        // The persistence manager only gets an adapter when HRD processing was set up.
        if (hrdProcessingAdapter != null) {
            persistenceManager.setHrdProcessingAdapter(hrdProcessingAdapter);
        }
        data.setHasProbesOnYPar(plotData.hasProbesOnYPar);
        // Pool tick after all probe results are applied.
        loaderPool.tick();
    }

    private List<LinkedSampleCreator> parentsWithSnps() {
        // Parents are linked samples with relationship father or mother whose plot data has SNP
        // values.
        return linkedSamples.stream()
                    .filter(linkedSample ->
                            linkedSample.getPlotData().hasSnpValues() &&
                                    (linkedSample.getRelationship() == LinkedRelationship.FATHER ||
                                            linkedSample.getRelationship() == LinkedRelationship.MOTHER))
                    .collect(Collectors.toList());
    }

    private Optional<UpdAnalysis> createUpdAnalysis() {
        final List<LinkedSampleCreator> parentsWithSnps = parentsWithSnps();
        // UPD needs SNP values on the main sample, proband status and at least one parent with
        // SNPs.
        if(this.plotData.hasSnpValues() && mainSampleLinkedRelationship == LinkedRelationship.PROBAND && !parentsWithSnps.isEmpty()) {
            // For a female sample chrX is added to the autosomes under analysis.
            final boolean isFemale = sample.gender().isDefined() && sample.gender().get() == Gender.Female;
            final ArrayList<String> relevantChroms = new ArrayList<>(Arrays.asList(organism.autosomeChromosomeNames()));
            if (isFemale) {
                relevantChroms.add("chrX");
            }
            // Without a DNA processing type the significance threshold and minimum LOH length
            // become NaN and the inner probe bound false.
            final Optional<DNAProcessingType> procType = Optional.ofNullable(processingType.dnaProcType);
            final double sigThresh = procType.map(DNAProcessingType::getSignificanceThreshold).orElse(Double.NaN);
            final double minLohLength = procType.map(DNAProcessingType::getMinimumLohLength).orElse(Double.NaN);
            final boolean innerProbeBound = procType.map(DNAProcessingType::getInnerProbeBound).orElse(false);
            final String platform = sampleTypeModel.getPlatform();
            UpdAnalysis updAnalysis = new UpdAnalysis(organism, sigThresh, minLohLength, innerProbeBound, relevantChroms, platform);
            // The proband is added first, then each parent with its own calls, SNP values and
            // thresholds.
            updAnalysis.addSampleData(mainSampleLinkedRelationship, sample.name(), sampleVG.getCalls(), plotData.getSnpValues(), getTrioAnalysisThresholds(zygosityThresholds));
            for(LinkedSampleCreator linkedSample : parentsWithSnps) {
                updAnalysis.addSampleData(linkedSample.getRelationship(), linkedSample.getSample().name(), linkedSample.getCnCalls(), linkedSample.getPlotData().getSnpValues(), getTrioAnalysisThresholds(linkedSample.getZgThresholds()));
            }
            return Optional.of(updAnalysis);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Called from finishProbes once probes are applied to built views, and from a failed probe
     * load unless loading was stopped.
     */
    protected abstract void onFinishProbes();

    /** Modify the workflow stage in background and saves right away. Keeps EDT free from DB access.
     *
     * @param newWorkflowStage new stage that the state should be set to.
     */
    private void updateWorkflow(final String newWorkflowStage) {
        // Marks a save as in progress; both the success and the failure path clear it, so closing
        // is not blocked forever after an error.
        this.lockEditPrivs.signalStartPersistence();
        new BdProgresslessWorker<Boolean>() {
            @Override
            public Boolean build() {
                sample.dnaData().setWorkflowStage(newWorkflowStage);
                return null;
            }

            @Override
            protected void use(Boolean ok) {
                lockEditPrivs.signalDonePersistence();
            }

            @Override
            protected void failed(RuntimeException rte) {
                lockEditPrivs.signalDonePersistence();
            }
        }.start();
    }

    /** Getter for a callback for updating the staging db.  This callback occurs immediately and is done in
     * the background instead of having to maintain a list of in-memory cached changes.
     * @return A function referencing the workflowstage that was set and updates it.
     */
    public Fun<String, Boolean> saveSampleWorkflowStage() {
        // Always answers true; the stage is stored in the background through updateWorkflow.
        return new Fun<String, Boolean>() {
            @Override
            public Boolean eval(String workflowStage) {
                updateWorkflow(workflowStage);
                return true;
            }
        };
    }

    public CallDataController getCallDataController() {
        return callDataController;
    }

    public TracksController getTracksController() {
        return tracksController;
    }

    public Project getProject() {
        return project;
    }

    private void assignTableKeybindings(final JTable table, final Trax trax) {
        // Binds left and right arrows in the table's ancestor-of-focused input map to actions that
        // pan the tracks, replacing the table's own bindings for those keys.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "Left");
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "Right");
        table.getActionMap().put("Left", new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                trax.panLeft();
            }
        });
        table.getActionMap().put("Right", new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                trax.panRight();
            }
        });
    }

    public PrefTree getPrefs() {
        return prefs;
    }

    public PreferencesWindow getPrefWindow() {
        return prefWindow;
    }

    public MatchingSampleCountDataManager getMatchManager() {
        return matchManager;
    }

    private String precomputeGuidelineVariantsName() {
        // An empty name means no guideline is saved; the save function skips the guideline rows
        // when the name is empty.
        if (guidelineVarsSidePanel.shouldSaveGuideline()) {
            return guidelineVarsSidePanel.getData().getGuidelineName();
        }
        else {
            return "";
        }
    }

    private List<GuidelineVariantDbRow> precomputeGuidelineVariantsData() {
        final List<GuidelineVarsRowData> data;


        // Rows are gathered only when the guideline should be saved; otherwise the empty list also
        // skips the save.
        if (guidelineVarsSidePanel.shouldSaveGuideline()) {
            data = guidelineVarsSidePanel.getData().getRows();
        }
        else {
            data = Collections.emptyList();
        }

        // Each UI row becomes a database row with its name and detected and not-detected flags.
        return data.stream().map(uiRow -> GuidelineVariantDbRow.apply(uiRow.getName(), uiRow.isDetected(), uiRow.isNotDetected())).collect(Collectors.toList());
    }

    private void saveGuidelineVariants(String name, List<GuidelineVariantDbRow> rows) {
        sample.storeGuidelineVariants(name, JavaConversions.asScalaBuffer(rows));
    }

    private Note[] precomputeGuidelineVariantsAudits(Notes audits) {
        // Audit notes are converted to plaintext-version notes for storage.
        return PersistenceManager.convertNotes(audits, Note.PLAINTEXT_VERSION());
    }

    private void saveGuidelineVariantsAudits(Note[] audits) {
        sample.storeGuidelineAuditLog(audits);
    }

    private void saveCircosAnnotationData(CircosAnnotationsDbData data) {
        this.dnaSampleData.storeCircosAnnotations(data);
    }

    private Iterator<SvData.SvTuple> precomputeSvNotesAndClassifications() {
        List<SvEventDetails> svEvents;
        // Without SV events an empty list is converted, giving an empty iterator that the save
        // function skips.
        if (sampleVG.hasSvEvents()){
            svEvents = callDataController.getSvData().getSvEvents();
        }else{
            svEvents = Collections.emptyList();
        }
        return SvEventsConverter.convert(JavaConversions.asScalaIterable(svEvents));
    }

    private void saveSvNotesAndClassifications(Iterator<SvData.SvTuple> svExtensions) {
        sample.dnaData().svData().storeSvExtension(svExtensions);
    }

    private GenomeData precomputeSeqVarNotesAndClassifications() {
        // With no SeqVar extension data an empty GenomeData is returned, whose size of 0 makes the
        // save step skip it.
        if (sampleVG.hasSeqVarExtensionData()) {
            final List <CallDetails> seqVarEvents = sampleCallModel.getDetailForType(CallDetails.CallType.SEQVAR);
            // SeqVar details are sorted by ascending call index before conversion.
            Collections.sort(seqVarEvents, new Comparator<CallDetails>() {
                @Override
                public int compare(final CallDetails o1, final CallDetails o2) {
                    return o1.callIndex - o2.callIndex;
                }
            });
            return SeqVarEventsConverter$.MODULE$.convert(JavaConversions.asScalaIterable(seqVarEvents), organism);
        } else {
            return GenomeData.empty();
        }
    }

    private void saveSeqVarNotesAndClassification(GenomeData seqVarNotesAndClassification) {
        sample.dnaData().seqvarData().storeNotesClassif(seqVarNotesAndClassification);
    }

    /**
     * This method adds seqVar event to sampleVG and caller data controller.
     * If isNewPosition flag is true, the position is added to sampleVG.seqVarPositions regardless of
     * the marker variant is null or not. The marker variant is the variant preceding the inserted one
     * in the sorted list. If the marker variant is null, the position is inserted in the
     * beginning of sampleVG.getSeqVarPositions.
     *
     * @param variant        an instance of IAEVariant
     * @param isNewPosition  makes a decision to add the variant's position to sampleVG.getSeqVarPositions
     */
    public void addSeqVarEvent(IAEVariant variant, boolean isNewPosition) {
        // The region runs on the position's chromosome from the variant's begin to end.
        IAEPosition position = variant.getParent();
        final String chromName = position.getChromosome();
        final int chromIndex = organism.getChromosomeIndex(chromName);
        int begin = variant.getBegin();
        final int end = variant.getEnd();

        // A begin past the end is clamped, so begin 1001 with end 1000 gives the region 1000 to
        // 1000.
        if (begin > end) {
            begin = end;
        }

        final ChromosomeRegion region = new ChromosomeRegion(organism, chromIndex, begin, end);
        // Throws if the variant type has no SeqVar event constant.
        final int variantType = SeqVarConstants.getSeqVarEventOrThrow(variant.getVariantType()).value();
        ValuedRegion<Integer> variantTypeVR = ValuedRegions.create(region, variantType);
        ValuedRegion<IAEVariant> variantObjectVR = ValuedRegions.create(region, variant);

        int sv;
        // Linear scan for the first entry the comparator ranks after the new one, so equal entries
        // stay ahead of it; with [A, B, C] where only C ranks higher, sv becomes 2.
        for (sv = 0; sv < sampleVG.getSeqVarList().size(); sv++) {
            if (seqVarValuedRegionComparator.compare(variantObjectVR, sampleVG.getSeqVarList().get(sv)) < 0) {
                break;
            }
        }

        sampleVG.getSeqVarList().add(sv, variantObjectVR);

        // The marker is the entry just before the insertion point, or null when the variant goes
        // first.
        IAEVariant markerVariant = sv == 0 ? null : sampleVG.getSeqVarList().get(sv - 1).getValue();

        if (isNewPosition) {
            // Copies the positions into an ArrayList unless they already are one, so the
            // positional inserts below work on a resizable list.
            if( !(sampleVG.getSeqVarPositions() instanceof ArrayList) ) {
                sampleVG.setSeqVarPositions(new ArrayList<>(sampleVG.getSeqVarPositions()));
            }
            if (markerVariant == null) { // if variant is null add the new position to the beginning
                sampleVG.getSeqVarPositions().add(0, position);
            } else {
                boolean isMarkPassed = false;
                int p;
                // Finds the position holding the marker by identity. The loop increment runs
                // before the stop test, so p ends one past that position; if the marker is at
                // position 0, p is 1; if it is never found, p equals the size and the new position
                // is appended.
                for (p = 0; p < sampleVG.getSeqVarPositions().size() && !isMarkPassed; p++) {
                    for (IAEVariant childVariant : sampleVG.getSeqVarPositions().get(p).getVariants()) {
                        if (childVariant == markerVariant) {
                            isMarkPassed = true;
                            break;
                        }
                    }
                }
                sampleVG.getSeqVarPositions().add(p, position);
            }
        }

        // The SeqVar genome is rebuilt from all existing regions plus the new one and stored as a
        // mutable genome.
        ValuedRegionListBuilder<Integer> integerRegionBuilder = ValuedRegionLists.create(organism);
        integerRegionBuilder.addAll(sampleVG.getSeqVarVG().allRegions());
        integerRegionBuilder.add(variantTypeVR);
        sampleVG.setSeqVarVG(
                new ValuedGenome<Integer>(organism, integerRegionBuilder.extract()).asMutable());

        // The table, overview and chromosome view get the new variant; the SeqVar track is only
        // refreshed when its chromosome is on screen.
        callDataController.addSeqVarEvent(markerVariant, sample, region, variantType, variant);
        overviewPanel.setCalls(sampleVG.getCalls(), sampleVG.getSnpCalls(), sampleVG.getSeqVarVG());
        chromosomeViewPanel.updateSeqVar(sampleVG.getSeqVarVG());
        if (trax.getChromosome() == chromIndex) {
            final ViewerPanelTrackView seqVarTrackView = (ViewerPanelTrackView) trax.findTrack("SeqVar");
            if (seqVarTrackView != null) {
                final SeqVarTrack seqVarTrack = (SeqVarTrack) seqVarTrackView.getViewerPanel();
                seqVarTrack.setCalls(chromIndex, sampleVG.getSeqVarVG().get(chromIndex), null, new DefaultValuedRegionListBuilder(organism).extract(), new DefaultValuedRegionListBuilder(organism).extract());
            }
            chromosomeViewPanel.setState(region);
        }
        // Moves the tracks to the new variant even when it lies on another chromosome.
        trax.goToRegion(region, false);
        // Makes the next unstage write the SeqVar positions file.
        isSeqVarPositionsModified = true;
    }

    /**
     * Write SeqVar variants' positions list into a temporary file.
     * Return path to the temporary file.
     *
     * @return  path to the temporary json file
     */
    private Path precomputeSeqVarPositions() {
        try {
            // The positions go to a gzip JSON temp file; if writing throws, the file is deleted
            // before the exception leaves.
            Path seqVarTempFile = Files.createTempFile("SeqVarEvents", ".json.gz");
            boolean isExceptionThrown = true;
            try {
                writeOutSeqVarPositions(seqVarTempFile);
                isExceptionThrown = false;
            }
            finally {
                if (isExceptionThrown) {
                    deleteFileSendingExceptionsToLog(seqVarTempFile);
                }
            }
            return seqVarTempFile;
        }
        catch (IOException e) {
            // IO failures surface as completion exceptions with a readable message.
            String msg = "Unable to create temp file while saving SeqVar positions: " + e.getMessage();
            throw new CompletionException(msg);
        }
    }

    /**
     * Write all SeqVar positions of the sample into the given file.
     *
     * @param seqVarTempFile file to write the positions to
     */
    private void writeOutSeqVarPositions(Path seqVarTempFile) {
        // ensureClosed in the finally block closes the writer even when writing a position throws.
        IAEWriter writer = new IAEWriter();
        IAEExclusionStrategy exclusionStrategy = IAEExclusionStrategy.newDefaultExclusionStrategy();
        try {
            try {
                writer.beginPositions(seqVarTempFile, exclusionStrategy);
                for (final IAEPosition position : sampleVG.getSeqVarPositions()) {
                    writer.writePosition(position);
                }
                writer.endPositions();
                writer.close();
            }
            finally {
                writer.ensureClosed();
            }
        }
        catch (IOException e) {
            String msg = "Unable to write SeqVar positions to temp file while saving: " + e.getMessage();
            throw new CompletionException(msg);
        }
    }

    private void deleteFileSendingExceptionsToLog(Path fileToDelete) {
        try {
            // Delete failures are only logged as warnings, so cleanup never replaces the exception
            // that caused it.
            Files.delete(fileToDelete);
        }
        catch (IOException | RuntimeException e) {
            String msg = "Unable to delete file (" + fileToDelete + "): " + e.getMessage();
            Logger logger = Logger.getLogger(getClass().getPackage().getName());
            logger.warning(msg);
        }
    }

    /**
     * Store the SeqVar positions from the given temporary file and delete the file afterwards.
     *
     * @param seqVarTempFile temporary file holding the SeqVar positions
     */
    private void saveSeqVarPositions(Path seqVarTempFile) {
        // The stored events come from the temp file, which is then deleted; the modified flag is
        // cleared only after both succeed.
        sample.dnaData().seqvarData().storeEvents(seqVarTempFile.toFile());
        try {
            Files.delete(seqVarTempFile);
        }
        catch (IOException e) {
            throw new CompletionException("Unable to delete SeqVar positions temp file: " + e.getMessage());
        }
        this.isSeqVarPositionsModified = false;
    }

    private Supplier<SampleUnstagePreconvertedData> precomputeUnstageData() {
        // Returns a supplier, so the gathering runs when the review controller calls it rather
        // than when finish() wires it.
        return () -> {
            final SampleUnstagePreconvertedData.SampleUnstagePreconvertedDataBuilder builder = new SampleUnstagePreconvertedData.SampleUnstagePreconvertedDataBuilder();

            // Positions are only written when SeqVar positions were changed in this session.
            if (this.isSeqVarPositionsModified) {
                builder.seqVarTempFile(precomputeSeqVarPositions());
            }
            builder.seqVarNotesAndClassification(precomputeSeqVarNotesAndClassifications());
            builder.svExtensions(precomputeSvNotesAndClassifications());
            builder.guidelineVariantsName(precomputeGuidelineVariantsName());
            builder.guidelineVariantsRows(precomputeGuidelineVariantsData());
            builder.guidelineVariantsAudits(precomputeGuidelineVariantsAudits(guidelineVarsSidePanel.getAudits()));
            builder.circosAnnotationsDbData(this.circosMainPanel.extractAnnotationsDbData());

            // The guideline panel is marked clean once its data has been captured.
            this.guidelineVarsSidePanel.clearDirty();

            return builder.build();
        };
    }

    private Fun<SampleUnstagePreconvertedData, Integer> saveAndUnStageSample() {
        // Each part is stored only when it holds data; circos annotations are always stored; the
        // sample is then unstaged and its version returned.
        return param -> {
            param.getSeqVarTempFile().ifPresent(this::saveSeqVarPositions);

            if (param.getSeqVarNotesAndClassification().size() != 0) {
                saveSeqVarNotesAndClassification(param.getSeqVarNotesAndClassification());
            }

            if (!param.getSvExtensions().isEmpty()) {
                saveSvNotesAndClassifications(param.getSvExtensions());
            }

            // Guideline rows need both a non-empty name and at least one row.
            if (!(param.getGuidelineVariantsName().isEmpty()) && !(param.getGuidelineVariantsRows().isEmpty())) {
                saveGuidelineVariants(param.getGuidelineVariantsName(), param.getGuidelineVariantsRows());
            }

            if (param.getGuidelineVariantsAudits().length != 0) {
                saveGuidelineVariantsAudits(param.getGuidelineVariantsAudits());
            }

            saveCircosAnnotationData(param.getCircosAnnotationsDbData());

            project.unStageSample(sample);
            return sample.getVersion();
        };
    }

    /////////////////////////////////////////////////////////
    // Creation Phase 2: must happen on the UI thread
    /////////////////////////////////////////////////////////

    /** Finalizes all display elements after the check for validation.  Any errors thrown will end the thread.
     *
     * @return whether or not the operation is done finalizing
     */
    public boolean finish() {
        // A stopped pool returns false so the UI is not built for a sample being closed.
        if (loaderPool.isStopped()) {
            return false;
        }
        loaderPool.tick();
        
        // sampleInfo combines the preload with the processing type found in create() and the HRD
        // regions.
        this.sampleInfo = SampleInfoImpl.getSampleInfo(preloadedSampleInfo, this.processingType, this.hrdRegionsAndBreakpoints);
        prefs = new PrefTree(this.sampleInfo, samplePrefs, regionLists, seqvarCustomFields);
        AddReferenceToSampleSubmitter addReferenceToSampleInfoSubmitter =
                new AddReferenceToSampleSubmitter(this.sampleInfo, this.sampleTypeModel, this.lockEditPrivs);
        pubMedInfoEditorDelegateAddReference = new PubMedInfoEditorDelegateAddReference(addReferenceToSampleInfoSubmitter, this.lockEditPrivs);

        // Initialize the default display options to ensure all preferences are present.
        final PlotTrackState trackState = (PlotTrackState) ((TrackPreferenceValue) prefs.getTrackPreferencesByFullName().get("Probes")).getTrackState();
        // The probe worker fills plotData; if it has not arrived yet, an empty probe set lets the
        // panels below be built and the worker's later assignment replaces it.
        if (plotData == null) {
            try {
                final ValuedRegionList<ChannelVal> probes = DefaultValuedRegionListBuilder.<ChannelVal>emptyRegionList(organism);
                final ValuedGenome<ChannelVal> probesVG =
                        new ValuedGenome<ChannelVal>(organism, probes).asMutable();
                plotData = new SamplePlotData(organism, probesVG, null);
            } catch (IOException exc) {
                throw new CompletionException(exc);
            }
        } else if (plotData.needsMovingAverage()) {
            plotData.updateMovingAverage(organism.chromosomes(), trackState.movingAverageWindowSize);
        }

        // The controller needs prefs before the actions it creates later in this method.
        sampleReviewController.setPrefs(prefs);

        // The preference check and the close check can both throw SwallowException, which aborts
        // the close.
        onCloseAction = new SampleReviewAction("Close", sampleReviewController) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                verifySamplePrefsOnClose();
                verifyOnClose(this.controller); // may abort
            }
        };

        // Logout skips the preference prompt and only runs the edit, save and KB-dialog checks.
        onLogoutAction = new SampleReviewAction("Logout", sampleReviewController) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                verifyOnClose(this.controller); // may abort
            }
        };

        final CalledChromosomeElement.Preferences calledChromPrefs = new CalledChromosomeElement.Preferences();
        // Called-event size from preferences, shared by overview, chromosome view, circos and HRD
        // panels.
        calledChromPrefs.setEventSize(this.prefs.getCalledEventSize());

        // SeqVar colours are registered under call type 2 for every SeqVar event value, decoded
        // from each event's colour string.
        int legacySeqVarCallType = 2;

        for (SeqVarEvent seqVarEvent : JavaConversions.asJavaList(SeqVarConstants.getSeqVarEvents())) {
            calledChromPrefs.setCallColor(legacySeqVarCallType, seqVarEvent.value(), Color.decode(seqVarEvent.color()));
        }

        // The genome view starts from whatever plot data exists now; finishProbes pushes real
        // probes into it later.
        this.genomeViewPanel = new GenomeViewPanel(sample, sampleTypeModel, this.plotData, this.organism, processingType.fileProcType, processingType.dnaProcType, cnSegmentsVG, snpSegmentsVG);

        similarCasesOptions = new SimilarCasesOptions(build, prefs);
        matchManager = new MatchingSampleCountDataManager(sample, organism, domainQueryClient, project, similarCasesOptions);
        // The persistence manager shares the review controller's persist lock and stage semaphore
        // with the save path.
        persistenceManager = new PersistenceManager(sampleInfo, sample, organism, sampleVG, this.dnaSampleData, lockEditPrivs, matchManager, this.sampleReviewController.getPersistLock(), this.sampleReviewController.getStageSemaphore());

        // TODO: probably want to construct the sample call data object before creating trax, since SampleCallModel will need to be constructed eventually.
        final SampleCallData callData = new SampleCallData(sample, organism, sampleVG);
        // Call data built before probes arrive; finishProbes later replaces it with probe-aware
        // data after copying columns.
        callData.setProbes(sampleTypeModel.getDataType(), plotData.getCnValues(), plotData.getSnpValues(), zygosityThresholds, cnSegmentsVG != null && cnSegmentsVG.size() > 0, snpSegmentsVG);
        callData.build(this.svCallData);
        // Deleted calls get their own data and table model.
        final DeletedCallData deletedCallData = new DeletedCallData(sample, organism, sampleVG);
        deletedCallData.build();

        // TODO: dispatch could change here, or we make a new dispatcher to combine the two
        final DecisionTreeDispatcher decisionTreeDispatcher = new DecisionTreeDispatcher(NexusUser.user().remoteKb(), hpoAccessor, panelsModel.getPhenotypeBasedPanel());


        // Linked-parent status tells the controller whether inheritance data applies.
        callDataController = new CallDataController(callData, deletedCallData, this.svCallData,
                persistenceManager, sample, sampleTypeModel, organism, sampleInfo, decisionTreeDispatcher, isProbandSampleWithLinkedParent());
        sampleCallModel = callDataController.getCallTableModel();
        
        // Evidence scores combine HPO terms, organism genes, sample info and call data.
        final EvidenceScoreModel evidenceScoreModel = new EvidenceScoreModel(this.hpoAccessor, this.organism.genes(), sampleInfo, callDataController);

        final CircosPrefTree circosPrefUI = new CircosPrefTree(
                prefs.getCircosPreferences(),
                organism.chromosomes(),
                sampleTypeModel.isOgmSv(),
                sample.isFemale()
        );
        final TracksPrefTree tracksPrefUI = new TracksPrefTree(prefs);
        final TablePrefTree tablePrefUI = new TablePrefTree(prefs);
        // One preference window holds the circos, tracks and table preference trees.
        prefWindow = new PreferencesWindow(circosPrefUI, tracksPrefUI, tablePrefUI);
        // Announces every preference category once so all listeners start from the loaded values.
        prefs.notifyStructureChanged();
        prefs.notifyPreferencesChanged(EnumSet.allOf(PrefChangeCategory.class));

        // Inheritance filtering runs on this call data now and again on the probe-aware data in
        // the probe worker; similarCasesOptions must already exist.
        calculateLinkedSampleFiltering(callData, sample);

        final boolean isLinkedProband = isProbandSampleWithLinkedParent();
        // One evaluator checks panels against all events, the other against filtered events only.
        final PanelAllEventsEvaluator allEventsEvaluator = new PanelAllEventsEvaluator(panelsModel, sampleCallModel);
        final PanelFilteredEvaluator filteredEventsEvaluator = new PanelFilteredEvaluator(panelsModel, sampleCallModel);

        filterController = new FilterController(sampleCallModel, organism, allEventsEvaluator, matchManager, processingType, isLinkedProband);
        final ModelFilterCoordinator modelFilterCoordinator = new ModelFilterCoordinator(callDataController, filterController, prefs);
        // Row indexes are cached from the filtered sorter so tracks and overview can tell which
        // calls pass the filters.
        final CallIndexCache indexedRows = new CallIndexCache(modelFilterCoordinator.getFilteredRowSorter());
        final TableController tableController = new TableController(sampleCallModel, callDataController.getDeletedCallTableModel());

        geneBaseInfo = getGeneBaseInfo(organism, sampleTypeModel.getTestType());
        st = new SelectableTablePanel(this, callDataController, prefs,
                tableController,
                modelFilterCoordinator, sampleTypeModel, organism, geneBaseInfo);
        // The table controller is registered as filter listener before the table panel is added as
        // preferences listener.
        modelFilterCoordinator.addModelFilterChangeListener(tableController);
        modelFilterCoordinator.addCoordinatedPreferencesListener(st); // important: add after initial listener registered.
        // Built on the table's row sorter so view rows and model indexes stay in step.
        sharedSelectionModel = new SampleCallListSelectionModel(st.getTable().getRowSorter());

        // Master coordinator that every track view joins so they pan and zoom together.
        final ViewCoordinator masterViewCoordinator = new ViewCoordinator(Collections.<ViewerPanel>emptySet(), true, false);
        // Linked samples create their probe tracks with the main sample's moving-average window
        // and event preferences.
        for (LinkedSampleCreator linkedSample : linkedSamples) {
            linkedSample.createProbeTracks(masterViewCoordinator, organism, sampleTypeModel.getDataType(), trackState.movingAverageWindowSize, calledChromPrefs);
        }
        tracksController = new TracksController(
                modelFilterCoordinator.getFilteredRowSorter(),
                indexedRows,
                callDataController,
                sharedSelectionModel,
                sampleReviewController
                );
        // The second argument is true for non-female samples.
        overviewPanel = new OverviewPanel(organism.chromosomes(),
                !sample.isFemale(), calledChromPrefs, tracksController, indexedRows,
                sampleVG.getCalls(), sampleVG.getSnpCalls(), sampleVG.getSeqVarVG());
        chromosomeViewPanel = new ChromosomeViewPanel(false, masterViewCoordinator, sample, sampleTypeModel.getDataType(),
                new ProcessingTypesWrapper(processingType.fileProcType, processingType.dnaProcType),
                plotData, cnSegmentsVG,
                sampleVG.getCalls(), snpSegmentsVG, sampleVG.getSnpCalls(), sampleVG.getSeqVarVG(), tracksController, organism, calledChromPrefs);
        chromosomeViewPanel.setCallIndexFilter(indexedRows);

        final ValuedGenome<Integer> allCnCalls = sampleVG.getCalls();
        final ValuedGenome<Integer> allSnpCalls = sampleVG.getSnpCalls();
        final CircosTranslocColoringPref translocColoringPref = this.prefs.getCircosPreferences().getTranslocColoringPref();
        // Legend sections reflect which call kinds and SV/SeqVar/UPD data exist, plus the
        // translocation colouring mode.
        final LegendConfig legendConfig = createLegendConfig(allCnCalls, allSnpCalls, translocColoringPref);

        // The tracks container needs the chromosome view's called chromosome elements, so it
        // follows the chromosome view.
        trax = new Trax(organism, chromosomeViewPanel.calledChromElements, sample, legendConfig);
        // The aneusomy panel is built after trax because it is attached to it.
        createAneusomyPanel();

        // The BAM file selector and coverage cache exist only when the main sample has BAM depth
        // data.
        final BAMLocalFileSelector bamLocalFileSelector = (this.bamEntireDepthBins == null) ? null : new BAMLocalFileSelector(parentComponent, organism.chromosomes(), sample,
                ngsDataProvider, lockEditPrivs);
        final ResourceStore resourceStore = NexusUser.user().resourceStore();
        final UiCramRefManager cramRefManager = UiCramRefManager.create(resourceStore, organism.species(), organism.build(), parentComponent);
        final BAMCoverageCache bamCoverageCache = (bamLocalFileSelector == null) ? null : new BAMCoverageCache(bamLocalFileSelector, organism);
        setUpTraxViewPanel(trax, tracksController, masterViewCoordinator,
                chromosomeViewPanel,
                callDataController,
                bamLocalFileSelector,
                ngsDataProvider,
                cramRefManager);

        panelController = new GenePanelController(panelsModel, allEventsEvaluator,
                filteredEventsEvaluator,
                prefs.getPanelSelectionListPref(),
                modelFilterCoordinator, bamCoverageCache, hpoAccessor, parentComponent);
        // TODO: new progress bar or put into existing one
        initModelData(st, sampleCallModel, matchManager, evidenceScoreModel, organism.genes(), sampleTypeModel, oschpTotalCN, regionLists,
                seqvarCustomFields, sampleInfo, sample, panelsModel.getPhenotypeBasedPanel(), tableController);
        // Must follow the gene panel controller, because the variant details view registers with
        // it.
        setUpVariantDetailsView(callDataController, evidenceScoreModel, sampleReviewController.getStageSemaphore());
        // Must follow initModelData, which loads the genes column the circos panels read.
        setUpCircosPanel(indexedRows, calledChromPrefs, legendConfig);
        setUpHrdKaryotypePanel(calledChromPrefs, legendConfig);
        // The table's genome view joins the coordinator and follows chromosome changes before
        // chromosome 0 is selected.
        masterViewCoordinator.add(st.getCoordinatedGenomeView());
        trax.addChromosomeSelectionListener(st.getCoordinatedGenomeView());
        trax.setChromosome(0);

        // The call shading is evidently invalidated when preferences change,
        // but the notification is not wired through properly. So, using a heavy-
        // handed approach of updating the call shading everywhere.
        tracksController.setUpdateReceivers(
                trax,
                overviewPanel,
                chromPanel,
                getIdeogramZoomTool(),
                chromosomeViewPanel
                );

        // The panel controller hears filter changes, model changes before filtering, and
        // preference changes.
        modelFilterCoordinator.addModelFilterChangeListener(panelController);
        modelFilterCoordinator.addModelChangeBeforeFilterListener(panelController);
        modelFilterCoordinator.addCoordinatedPreferencesListener(panelController);
        modelFilterCoordinator.getCoordinationObserverManager().registerRootComponentForCursorChange(parentComponent, "Home Panel");

        // Circos only listens when its main panel was created.
        if (circosMainPanel != null) {
            modelFilterCoordinator.addModelFilterChangeListener(circosMainPanel);
        }

        // Any change in the chromosome view repaints the table, whose shading depends on it.
        trax.getChromPanel().getView().addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent changeEvent) {
                st.getTable().repaint();
            }
        });

        // After adding event and probe tracks, set the call selection model,
        // since the shading for the table will now correctly disclose track events.
        trax.setCallSelectionModel(st.getSelectionModel());

        assignTableKeybindings(st.getTable(), trax);

        // A type filter action exists only when that call type was loaded or is on by default;
        // null becomes an empty Option.
        final Action cnEventFilterAction = this.prefs.hasLoadedCNOrDefault() ? new EventTypeFilterAction(prefs, CallDetails.CallType.CN) : null;

        final Action aohEventFilterAction = this.prefs.hasLoadedSNPOrDefault() ? new EventTypeFilterAction(prefs, CallDetails.CallType.SNP) : null;

        final Action snvEventFilterAction = this.prefs.hasLoadedSNVOrDefault() ? new EventTypeFilterAction(prefs, CallDetails.CallType.SEQVAR) : null;

        final Action svEventFilterAction = this.prefs.hasLoadedSvOrDefault() ? new EventTypeFilterAction(prefs, CallDetails.CallType.SV) : null;

        // The side panel shows SeqVar inheritance filtering only while the SeqVar linked
        // calculator exists.
        filterSidePanel = new EventFilterSidePanel(prefs, filterController, modelFilterCoordinator, linkedSeqVarFilterCalculator != null, Option.<Action>apply(cnEventFilterAction), Option.<Action>apply(aohEventFilterAction),
                Option.<Action>apply(snvEventFilterAction), Option.<Action>apply(svEventFilterAction),
                matchManager, modelFilterCoordinator.getCoordinationObserverManager());

        final GuidelineVarsAuditModel auditModel = new GuidelineVarsAuditModel(this.guidelineAudits);
        guidelineVarsSidePanel = new GuidelineVarsSidePanel(this.guidelineData, auditModel, this.lockEditPrivs);

        tableViewPanel = st;

        // Sample has BAM when the coverage cache was created, meaning the main sample has BAM
        // depth.
        final boolean sampleHasBam = bamCoverageCache != null;
        reportSelectAggAction = new ExportMarkedEventsAggAction(getTableViewPanel(), sampleCallModel,
                this.callDataController, modelFilterCoordinator, lockEditPrivs);
        exportTableAction = new ExportTableAction(this.sampleInfo, sample, sampleTypeModel, tableViewPanel, filterController.getBuiltinFilter(), this.prefs, this.panelController, organism, isLinkedProband);
        panelSidePanel = new GenePanelsSidePanel(this.prefs, trax, organism, regionSearchService, this.lockEditPrivs, sharedSelectionModel, indexedRows,
                sampleHasBam);
        sampleReviewController.setSampleHasBam(sampleHasBam);
        sampleReviewController.setGenePanelController(panelController);
        sampleReviewController.setExportTableAction(this.exportTableAction);
        // Actions get the deferred save pieces: the supplier that gathers data and the function
        // that stores it and unstages.
        sampleReviewController.createActions(sampleInfo, this.hpoAccessor, trax, precomputeUnstageData(), saveAndUnStageSample(),
                filterController, this.panelSidePanel,
                this.panelController, this.varDetRegions, this.callDataController);
        // Register the actions in a model/control/view fashion.
        panelController.registerView(sampleReviewController); // views
        // The side panel and each of its sub-views and sub-controls join the panel controller,
        // followed by the phenotype listener.
        panelController.registerView(panelSidePanel);
        panelController.giveControlHandler(panelSidePanel);
        for (GenePanelsView subv : panelSidePanel.getSubViews()) {
            panelController.registerView(subv);
        }
        for (GenePanelControlInterface subc: panelSidePanel.getSubControls() ) {
            panelController.giveControlHandler(subc);
        }
        this.phenotypePanelChanger = new PhenotypePanelSampleInfoListener(sampleInfo);
        panelController.giveControlHandler(phenotypePanelChanger);

        // Register model listener for coordination. Must maintain strong ref
        // so that populating model doesn't get garbage collected.
        matchManager.addWeakUpdateListener(sampleReviewController.getMatchDataListener());

        genomeViewPanel.addDiploidRegions(regionSearchService);

        // Table setup, tracks update and layout take the loaded preferences before the listeners
        // below are attached.
        st.setupTable();
        trax.update();
        trax.setLayout(getPrefs(), getPrefs().getTrackLayout());
        circosPrefListener = new PrefTree.PreferencesListener() {
            @Override
            public void preferencesChanged() {
                circosTopPanel.setPreferences(getPrefs().getCircosPreferences());
            }
        };
        getPrefs().addCircosPreferencesListener(circosPrefListener);

        // The probe visualization is only applied when it differs from what the genome view
        // already has.
        if (genomeViewPanel.probeTrackVisualizationPrefChanged(getPrefs().getProbeTrackVisualization())) {
            genomeViewPanel.setProbeTrackVisualization(getPrefs().getProbeTrackVisualization());
        }
        getGenomeViewPanel().setPreferences(trax, getPrefs());

        tableListener = new PrefTree.PreferencesListener() {
            @Override
            public void preferencesChanged() {
                st.setPreferences(getPrefs().getColumnLayout());
            }
        };
        getPrefs().addTablePreferencesListener(tableListener);

        tracksListener = new PrefTree.PreferencesListener() {
            @Override
            public void preferencesChanged() {
                final PrefTree prefTree = getPrefs();
                // Reapplies the layout, probe visualization and called-event size everywhere, then
                // rebuilds every updateable track.
                trax.setLayout(prefTree, prefTree.getTrackLayout());
                final GenomeViewPanel genomeViewPanel = getGenomeViewPanel();
                final ProbeTrackVisualization probeTrackVisualization = prefTree.getProbeTrackVisualization();
                if (genomeViewPanel.probeTrackVisualizationPrefChanged(probeTrackVisualization)) {
                    genomeViewPanel.setProbeTrackVisualization(probeTrackVisualization);
                }
                genomeViewPanel.setPreferences(trax, prefTree);

                final CalledChromosomeElement.CalledEventSize calledEventSize = prefTree.getCalledEventSize();
                overviewPanel.setCalledEventSize(calledEventSize);
                chromosomeViewPanel.setCalledEventSize(calledEventSize);
                circosMainPanel.setCalledEventSize(calledEventSize);

                final List<UpdateableTrack> allEventTracks = trax.getUpdateableTracks();
                allEventTracks.forEach(UpdateableTrack::structureChanged);
            }
        };
        getPrefs().addTracksPreferencesListener(tracksListener);


        // This is necessary for the preference changes to take effect correctly.
        modelFilterCoordinator.preferencesChanged();

        // Update the table with the region column counts. Do this before the
        // modified default sort order is set. Waits synchronously for counting
        // data to load.
        sampleCallModel.setRegionColumnCountData(regionData);

        // Starts with the whole current chromosome selected.
        trax.selectWholeChromosome();

        similarCasesOptions.addListener(new SimilarCasesOptions.Listener() {
            @Override
            public void previousCasesQueryChanged(boolean similarityChanged, boolean presentationChanged) {
                // A changed similarity setting resets and reloads match counts; any change
                // refreshes every updateable track.
                if (similarityChanged) {
                    matchManager.resetAll();
                    matchManager.updateAll();
                }
                for (UpdateableTrack track : trax.getUpdateableTracks()) {
                    track.refresh();
                }
            }

            @Override
            public void kbQueryModeChanged() {
                // We could refresh the table if similar case data for any row has changed.
            }
        });

        // assemble the global similarity action.
        // call data must be created
        globalSimilarityMenu = new SampleReviewGlobalSimilaritySettingMenu(prefs);
        // Approved oncology profiles, or none for other test types, fill the global similarity
        // menu.
        globalSimilarityMenu.updateProperties(this.listApprovedProfiles);
        globalSimilarityAction = new AbstractAction("Global Similarity Plot") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The popup is built later on the event thread from the current CN and SNP calls;
                // popup cleanup runs after the modal closes.
                SwingUtilities.invokeLater(() -> {
                    final ProfileSampleData.ProfileSampleDataBuilder builder = ProfileSampleData.builder();
                    builder.cnCalls(sampleVG.getCalls());
                    builder.snpCalls(sampleVG.getSnpCalls());
                    final GlobalSimilarityPopup popup = new GlobalSimilarityPopup(builder.build(), globalSimilarityMenu, organism, NexusUser.user().remoteKb(), NexusUser.user().systemDataStore()); //javafx panel
                    final JfxSwingModal modal = new JfxSwingModalApriori(
                            SwingUtilities.getWindowAncestor(trax),
                            sample.name() + " - Global Similarity",
                            popup);
                    modal.showModal();
                    popup.dialogClosed();
                });
            }
        };
        // Last step: releases the waiting probe worker, so its results are only applied to fully
        // built views.
        signalEventsLoaded();

        return true;
    }

    private void createAneusomyPanel() {
        // Built only when aneusomy calls exist, with the Aneusomy step's selected operation type.
        if(aneusomyCallsOpt.nonEmpty()) {
            // Note: this is called from the UI thread
            this.aneusomyPanel = AneusomyTablePanel.createAneusomyPanel(trax, aneusomyCallsOpt.get(), organism,
                    this.sample.gender(),
                    new AneusomyOpParams(this.sampleInfo.getProcessingType().getStepAdapter("Aneusomy").getSelectedOperationType()));
        }
    }

    private void verifySamplePrefsOnClose() {
        // Asks only when warnings are on and a category other than window state has changed.
        if(this.prefs.shouldWarnOnClose()) {
            // show warning if prefs changed
            final EnumSet<PrefSerializeCategory> changedPrefs = prefs.getIsDirty();
            changedPrefs.remove(PrefSerializeCategory.WINDOW_STATE);
            if(!changedPrefs.isEmpty()) {
                // per-sample preferences can only be saved while the sample is in edit mode
                if (this.prefs.getCurrentStorageIdentifier().getScope() == PrefStorageScope.PER_SAMPLE) {
                    // Locked samples and users who cannot edit the view are not prompted; their
                    // per-sample changes cannot be saved.
                    if (sample.isLocked() || !this.lockEditPrivs.canEditSampleView()) {
                        // no warning
                    } else {
                        final String[] options = {"Cancel", "Close"};
                        final int save = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(this.trax.getRootPane()),
                                "Sample Preferences Changed.\nTo save changes, the sample needs to be in edit mode." +
                                        "\nClosing the sample now will discard view/preference changes.",
                                "Close Sample?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                        // With the options array the result is the picked index, so "Cancel"
                        // (index 0) equals YES_OPTION and aborts the close.
                        if (save == JOptionPane.YES_OPTION) {
                            throw new SwallowException();
                        }
                    }
                } else {
                    // action dialog should appear, asking to save or not
                    final List<String> dirtyPrefs = new ArrayList<>();
                    // Each changed category is listed by its display string.
                    for (PrefSerializeCategory category : prefs.getIsDirty()) {
                        dirtyPrefs.add(category.getDisplayString());
                    }
                    final String[] options = {"Save", "Discard", "Cancel"};
                    int retval = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(this.trax.getRootPane()),
                            "The following settings have been modified: \n- " + String.join("\n- ", dirtyPrefs) + "\n\nWould you like to save changes?",
                            "Save Settings", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                            null, options, options[0]);
                    // Index 0 Save opens the save dialog, index 2 Cancel aborts, and Discard or
                    // closing the dialog lets the close continue.
                    if (retval == JOptionPane.YES_OPTION) {
                        final SavePrefsOnCloseDialog dialog = new SavePrefsOnCloseDialog(prefs, this.sampleReviewController);
                        dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(this.trax.getRootPane()));
                        dialog.setVisible(true);
                        // Closing is aborted when the save dialog reports that the sample should
                        // not close.
                        if (!dialog.shouldCloseSample()) {
                            throw new SwallowException("Canceled: pref");
                        }
                    } else if (retval == JOptionPane.CANCEL_OPTION) {
                        throw new SwallowException("Canceled: pref");
                    }
                    // else do nothing
                }
            }
        }
    }

    /**
     * Verify whether it is clear to close the current sample. Prompt as needed
     */
    private void verifyOnClose(SampleReviewController controller) {
        //If edit KB submit dialog open, warn
        if (this.sampleReviewController.isEditKbTransactionInProgress()) {
            // An open KB edit or submission blocks the close and brings those dialogs to front.
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this.trax),
                    "A Knowledge Base entry is being edited or submitted in another window. " +
                            "Please close it before proceeding.");
            for (KbDialogManipulator dialogRef : this.sampleReviewController.getEditingKbDialogManipulators()) {
                dialogRef.dialogToFront();
            }
            throw new SwallowException();
        }

        // Open KB review dialogs are closed without asking.
        if (this.sampleReviewController.isReviewKbInProgress()) {
            for (KbDialogManipulator dialogRef: this.sampleReviewController.getReviewingDialogManipulators()) {
                dialogRef.closeDialog();
            }
        }

        final Action stopEditingAction = controller.getStopEditingAction();

        // A save in progress blocks closing.
        boolean persisting = lockEditPrivs.isPersisting();
        if (Boolean.TRUE.equals(persisting)) {
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this.trax),
                    "Saving data in progress. Try again later.");
            throw new SwallowException();
        }
        // A staged sample in edit mode must confirm stopping; OK runs the stop-editing action and
        // anything else aborts.
        if (stopEditingAction.isEnabled() && sample.isStaged()) {
            final int retval = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this.trax),
                    "Stop editing " + sample.getDisplayName() + "?",
                    "Confirm", JOptionPane.OK_CANCEL_OPTION);
            if (retval != JOptionPane.OK_OPTION) {
                throw new SwallowException("Cancelled");
            }
            stopEditingAction.actionPerformed(null);
        }
        // Cleanup after all checks passed: phenotype panel closes, the preference window is
        // disposed, the detail listener is removed and loading is stopped.
        this.phenotypePanelChanger.closeAction();
        this.prefWindow.disposeFrame();
        this.sharedSelectionModel.removeListSelectionListener(this.selectionListenerForVariantDetails);
        stopLoading();
    }

    private void calculateLinkedSampleFiltering(SampleCallData sampleCallModel, Sample sample) {
        // Calculates only the inheritance filters available for this sample, skipping any
        // calculator that is null.
        final EnumSet<LinkedInheritanceFilter> toCalculate = LinkedInheritanceFilter.getAvailableOptions(sample);
        if (linkedCNFilterCalculator != null) {
            Double minimumSimilarityPref = similarCasesOptions.getSimilarityParams().minimumSimilarityScore;
            // Missing minimum similarity falls back to 0.75.
            final double minimumSimilarityScore = minimumSimilarityPref == null ? 0.75 : minimumSimilarityPref;
            final long startTime = System.currentTimeMillis();
            final List <CallDetails> callDetailsList = sampleCallModel.getDetailForType(CallDetails.CallType.CN);
            linkedCNFilterCalculator.calculate(callDetailsList, minimumSimilarityScore, toCalculate, organism);
            final double time = (System.currentTimeMillis() - startTime) / 1000.0;
            logger().info("linkedCNFilterCalculator: " + time + " secs");
        }
        if (linkedSeqVarFilterCalculator != null) {
            final long startTime = System.currentTimeMillis();
            final List <CallDetails> callDetailsList = sampleCallModel.getDetailForType(CallDetails.CallType.SEQVAR);
            linkedSeqVarFilterCalculator.calculate(callDetailsList, toCalculate, organism);
            final double time = (System.currentTimeMillis() - startTime) / 1000.0;
            logger().info("linkedSeqVarFilterCalculator: " + time + " secs");
        }
    }

    private TrioAnalysisBafThresholds getTrioAnalysisThresholds(Map<String, String> zygosityThresholds) {
        // Null or empty thresholds give the default set.
        return zygosityThresholds == null || zygosityThresholds.isEmpty() ? TrioAnalysisBafThresholds.ALL_DEFAULT :
                new TrioAnalysisBafThresholds(zygosityThresholds);
    }

    private VerifyParentsResult runParentalVerification() {
        final VerifyParentsResult result;
        // Verification needs a proband with a linked parent; otherwise the result is null.
        if (isProbandSampleWithLinkedParent()) {
            final long startTime = System.currentTimeMillis();
            final VerifyParents verifyParents = new VerifyParents(organism);
            TrioAnalysisBafThresholds bafThresholds = getTrioAnalysisThresholds(zygosityThresholds);
            // The proband joins with its calls, BAF values, thresholds and SeqVar positions; each
            // linked sample joins with its own.
            verifyParents.addSample(mainSampleLinkedRelationship, sampleVG.getCalls(), sampleVG.getSnpCalls(), plotData.getSnpValues(), bafThresholds, sampleVG.getSeqVarPositions());
            for (LinkedSampleCreator ls : linkedSamples) {
                final SamplePlotData.GenomeValues snpValues = ls.getPlotData().getSnpValues();
                bafThresholds = getTrioAnalysisThresholds(ls.getZgThresholds());
                // Positions are looked up by the linked sample's name; a sample absent from the
                // map gets null.
                final List<IAEPosition> svPositions = seqVarPositionsForVerifyParents.get(ls.getName());
                verifyParents.addSample(ls.getRelationship(), ls.getCnCalls(), ls.getZgCalls(), snpValues, bafThresholds, svPositions);
            }
            result = verifyParents.calculateResult();
            final double time = (System.currentTimeMillis() - startTime) / 1000.0;
            logger().fine("ParentalVerification: completed in " + time + " secs");
            for (String line : result.getDetailsAsLines()) {
                logger().fine("ParentalVerification: " + line);
            }
        } else {
            result = null;
        }
        // the positions are no longer needed, release them
        seqVarPositionsForVerifyParents = null;
        return result;
    }

    private ParentOfOriginCalculatorWrapper createParentOfOriginCalculator() {
        final SamplePlotData.GenomeValues probandSnpValues = plotData.getSnpValues();
        // Only built for a proband with a linked parent; otherwise null.
        if (isProbandSampleWithLinkedParent()) {
            final ParentOfOriginBafThresholds originBafThresholds;
            final LinkedBafThresholds verificationBafThresholds;
            // Without proband SNP values both threshold sets are null; with them, default sets
            // apply when the thresholds are missing or empty.
            if (probandSnpValues != null) {
                if (zygosityThresholds == null || zygosityThresholds.isEmpty()) {
                    originBafThresholds = ParentOfOriginBafThresholds.ALL_DEFAULT;
                    verificationBafThresholds = LinkedBafThresholds.ALL_DEFAULT;
                } else {
                    originBafThresholds = new ParentOfOriginBafThresholds(zygosityThresholds);
                    verificationBafThresholds = new LinkedBafThresholds(zygosityThresholds);
                }
            } else {
                originBafThresholds = null;
                verificationBafThresholds = null;
            }

            final ParentOfOriginCalculatorWrapper calculatorWrapper = new ParentOfOriginCalculatorWrapper(
                    new ParentOfOriginCalculator(organism, sample.isFemale(), sampleTypeModel.getPlatform()),
                    linkedSamples, sampleVG.getCalls(), sampleVG.getSnpCalls(),
                    plotData, originBafThresholds,
                    verificationBafThresholds, organism, sample.isFemale());
            // run linked baf verification at the same time as parent of origin so that the results are available together
            calculatorWrapper.runLinkedBafVerification();
            // Linked BAF verification has run just before, so its results come with the
            // parent-of-origin calculation.
            return calculatorWrapper;
        }
        return null;
    }

    public AsyncCalculation getParentOfOriginCalculation() {
        // Null unless parent-of-origin interaction was set up for a linked proband.
        return poui;
    }

    private void setUpParentOfOriginUserInteraction(
            final ParentOfOriginDataColumn parentOfOriginDataColumn
    ) {
        // The interaction reports updates to the review controller and repaints the SNP scatter
        // panel when an update ends.
        poui = new ParentOfOriginUserInteraction(parentComponent, this.prefs, this.prefWindow);
        poui.addParentOfOriginUpdateListener(this.sampleReviewController.getParentOfOriginListener());
        poui.addParentOfOriginUpdateListener(new ParentOfOriginUserInteraction.Listener() {
            @Override
            public void updateStarted() {
            }

            @Override
            public void updateEnded() {
                Optional<ViewerPanel> snpScatterPanel = genomeViewPanel.getSnpScatterPanel();
                snpScatterPanel.ifPresent(ViewerPanel::hardRepaint);
            }
        });

        // The parent-of-origin column reads its state from this interaction.
        parentOfOriginDataColumn.setParentOfOriginUserInteraction(poui);
    }

    /**
     *  Inserts classification and notes callbacks in the table for persisting on modifications
     *
     * @param selectableTablePanel maintained UI wrapper for the sample data
     * @param sampleCallModel maintained table model for the sample data
     * @param matchDataModel reference to updating list of matches data
     * @param evidenceScoreModel maintained model that stores evidence score objects
     * @param genes genes from current organism
     * @param sampleTypeModel current sample type used for contextual information
     * @param oschpTotalCN total CN (for oncology only) needed by the processing application
     * @param regionLists files AND ordering information for region columns
     * @param customVcfFieldList field descriptions and types for loading custom info columns
     */
        protected void initModelData(SelectableTablePanel selectableTablePanel,
                                                       SampleCallModel sampleCallModel,
                                                       MatchingSampleCountDataManager matchDataModel,
                                                       EvidenceScoreModel evidenceScoreModel,
                                                       ValuedGenome<String> genes,
                                                       SampleTypeModel sampleTypeModel,
                                                       ValuedGenome<Double> oschpTotalCN,
                                                       RegionFile[] regionLists,
                                                       List<CustomVcfTypeField> customVcfFieldList,
                                                       SampleInfo sampleInfo,
                                                       Sample sample,
                                                       GenePhenotypeSignificancePanel phenotypePanel,
                                                       TableController tableController) {
        // Static columns are loaded on the call data first; later columns are added to the table
        // panel and then registered together.
        final SampleCallData sampleCallData = sampleCallModel.getSampleCallData();
        sampleCallData.loadStaticDelegatedColumns(genes, evidenceScoreModel);

        ColumnIdentifier id = ColumnIdentifier.SIMILAR_CASES;
        // Similar-cases column backed by the match manager.
        selectableTablePanel.addStaticDelegatedColumn(id, new SimilarCasesDataColumn(id.getName(), new TableColumnExt(id.ordinal()), this.callDataController, matchDataModel, selectableTablePanel.table));

        id = ColumnIdentifier.VARIANT_INTERPRETATION;

        VariantInterpretationColumn viColumn = new VariantInterpretationColumn(id.getName(),new TableColumnExt(id.ordinal()), this.callDataController, selectableTablePanel.table);
        // The interpretation column listens to the table model so it can follow row changes.
        sampleCallModel.addTableModelListener(viColumn);
        selectableTablePanel.addStaticDelegatedColumn(id, viColumn);

        final ParentOfOriginDataColumn parentOfOriginDataColumn = new ParentOfOriginDataColumn(ColumnIdentifier.PARENT_OF_ORIGIN.getName(), new TableColumnExt(ColumnIdentifier.PARENT_OF_ORIGIN.ordinal()), this.callDataController, selectableTablePanel.table);
        selectableTablePanel.addStaticDelegatedColumn(ColumnIdentifier.PARENT_OF_ORIGIN, parentOfOriginDataColumn);

        // The parent-of-origin column is always added; it is only connected to an interaction for
        // a linked proband.
        if(isProbandSampleWithLinkedParent()) {
            setUpParentOfOriginUserInteraction(parentOfOriginDataColumn);
        }

        // The inheritance column receives the linked calculators as they are now, possibly null.
        this.inheritanceCommentsDataColumn = new InheritanceCommentsDataColumn(
                ColumnIdentifier.INHERITANCE_COMMENTS.getName(),
                new TableColumnExt(ColumnIdentifier.INHERITANCE_COMMENTS.ordinal()),
                sampleCallModel,
                similarCasesOptions,
                linkedCNFilterCalculator,
                linkedSeqVarFilterCalculator,
                LinkedInheritanceFilter.getAvailableOptions(sample)
        );

        selectableTablePanel.addStaticDelegatedColumn(ColumnIdentifier.INHERITANCE_COMMENTS, inheritanceCommentsDataColumn);

        // Total CN column only when total copy number was loaded.
        if (oschpTotalCN != null) {
            id = ColumnIdentifier.TUSCAN_TOTAL_CN;
            final GenomeDataColumn<Double, String> dc =
                    new GenomeDataColumn<Double, String>(
                            id.getName(),
                            sampleCallData,
                            String.class,
                            oschpTotalCN,
                            vals -> {
                                // No overlap gives "", one overlap its value, several give each
                                // region's display string and value as "region=value" joined by ",
                                // ".
                                if (vals.size() == 0) return "";
                                if (vals.size() == 1) return "" + vals.get(0).getValue();
                                final StringBuilder builder = new StringBuilder();
                                String sep = "";
                                for (ValuedRegion<Double> vr : vals) {
                                    builder.append(sep);
                                    builder.append(vr.getRegion().getUnMaskedDisplayString())
                                            .append("=").append(vr.getValue());
                                    sep = ", ";
                                }
                                return builder.toString();
                            },
                            null,
                            GenomeDataColumn::joinSvStrings);
            // Only CN calls get overlaps; other call types show "" and SV events one empty entry.
            dc.setEvaluator(new GenomeDataColumn.DataColumnEvaluator<String>() {
                @Override
                public String computeForCallDetails(CallDetails val) {
                    if (val.callType == CallDetails.CallType.CN) {
                        return dc.evaluateOverlaps(val);
                    } else {
                        return "";
                    }
                }

                @Override
                public List<String> computeForSvEventDetails(SvEventDetails svDetails) {
                    return Collections.singletonList("");
                }
            });

            selectableTablePanel.addStaticDelegatedColumn(id, dc);
        }

        // Any rule processor notification refreshes the whole table.
        final DtScriptProcessor.Notifier notifier = () -> tableController.callDataChanged(CallDataChangeEvent.all());

        // rule columns
        final NexusUser nexusUser = NexusUser.user();
        final DataStore systemSubDataStore = nexusUser.systemDataStore();
        final QueryClient queryClient = nexusUser.queryClient();
        // One cache of sample type names is shared by all rule processors.
        final SampleTypeNamesCache sampleTypeNamesCache = new SampleTypeNamesCache(systemSubDataStore);
        // Each decision-tree script becomes one processor feeding a rule data column and a rule
        // note column.
        for (SampleTypeModel.DtScript dtScript : sampleTypeModel.getDtScripts()) {
            DtScriptProcessor proc = new ClassificationDtProcessor(
                    sampleTypeModel,
                    dtScript,
                    RegionManager.getInstance(),
                    sampleTypeNamesCache,
                    queryClient,
                    sampleInfo,
                    sample,
                    phenotypePanel,
                    hpoAccessor,
                    notifier
            );
            selectableTablePanel.addRuleDataColumn(proc);
            selectableTablePanel.addRuleNoteColumn(proc);
        }

        // region columns
        for (RegionFile reg : regionLists) {
            // One region column per region file, with SV values joined by the same join as other
            // genome columns.
            selectableTablePanel.addRegionDataColumn(
                    reg.name(), String.class,
                    reg,
                    SampleCallModelColumnManager::getRegionDataValue,
                    GenomeDataColumn::joinSvStrings);
        }

        // custom columns for VCF
        for (CustomVcfTypeField vcfField : customVcfFieldList) {
            // One column per custom VCF info field.
            selectableTablePanel.addCustomVcfInfoColumn(vcfField);
        }
        
        // Registers all static columns, then announces the new structure so the table rebuilds.
        selectableTablePanel.registerStaticDelegatedColumns();
        sampleCallModel.fireTableStructureChanged();
    }

    /** Getter.
     *
     * @return the overviewPanel
     */
    public OverviewPanel getOverviewPanel() {
        return overviewPanel;
    }

    /** Getter.*/
    public GenomeViewPanel getGenomeViewPanel() {
        return genomeViewPanel;
    }


    /** Getter. */
    public JScrollPane getAneusomyPanel() {
        return aneusomyPanel;
    }

    /** Getter.
     *
     * @return the chromosomeViewPanel
     */
    public ChromosomeViewPanel getChromosomeViewPanel() {
        return chromosomeViewPanel;
    }

    /** Getter.
     *
     * @return the filterSidePanel
     */
    public EventFilterSidePanel getFilterSidePanel() {
        return filterSidePanel;
    }

    public GenePanelsSidePanel getPanelSidePanel() {
        return panelSidePanel;
    }

    public GuidelineVarsSidePanel getGuidelineVariantsSidePanel() {
        return guidelineVarsSidePanel;
    }

    /** Getter.
     *
     * @return the sampleInfo
     */
    public SampleInfo getSampleInfo() {
        return sampleInfo;
    }

    public SampleTypeModel getSampleTypeModel() {
        return sampleTypeModel;
    }
    
    public VariantDetailsRegionSelectionData variantDetailsRegionSelection() {
        return varDetRegions;
    }

    public SelectableTablePanel getTableViewPanel() {
        return tableViewPanel;
    }

    public SampleCallListSelectionModel getCanonicalSelectionModel() {
        return sharedSelectionModel;
    }

    /**
     * The vertical zoom tool lives inside the chromosome view panel.
     */
    public VerticalChromIdeogramZoomTool getIdeogramZoomTool() {return chromosomeViewPanel.vertResizingPanel; }

    /** Getter.
     *
     * @return the trax
     */
    public Trax getTraxViewPanel() {
        return trax;
    }

    /** Getter to make the details panel visible in the preview.
     *
     * @return the detailsPanel
     */
    public VariantDetailsPanel getVariantDetailsPanel() {
        return variantDetailsPanel;
    }

    public CircosTopPanel getCircosTopPanel() {
        return circosTopPanel;
    }

    public HrdKaryotypeTopPanel getHrdKaryotypeTopPanel() {
        return hrdKaryotypeTopPanel;
    }

    public RegionSearchService getRegionSearchService() {
        return regionSearchService;
    }

    public boolean isServerAccessEnabledForEventTracks() {
        // Server access for event tracks is off before trax exists and while it is in print mode.
        return trax != null && !trax.isInPrintMode();
    }

    public Action getDeleteRowsAction() {
        return deleteRowsAction;
    }

    public Action getAddSeqVarEventAction() {
        return addSeqVarEventAction;
    }

    public ExportTableAction getExportTableAction() {
        return exportTableAction;
    }

    public ExportMarkedEventsAggAction getExportAggSelectionAction() {
        return this.reportSelectAggAction;
    }

    public Action getGlobalSimilarityAction() {
        return globalSimilarityAction;
    }

    public AbstractGlobalSimilaritySettingMenu getGlobalSimilaritySetting() {
        return globalSimilarityMenu;
    }

    public HPOAccessor getHpoAccessor() {
        return hpoAccessor;
    }

    public GeneBaseInfo getGeneBaseInfo() {return geneBaseInfo;}

    public void updateCallShading(int chrom) {
        // The chromosome is invalidated at once; the redraw is queued once, so deleting events on
        // chr1 and chr3 together gives one update.
        chromosomeViewPanel.invalidateCallShading(chrom);
        if (!invalidatedCallShading) {
            invalidatedCallShading = true;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    invalidatedCallShading = false;
                    chromosomeViewPanel.updateCallShading();
                }
            });
        }
    }

    public void updateZygosityShading(int chrom) {
        // Same coalescing as updateCallShading, for zygosity shading.
        chromosomeViewPanel.invalidateZygosityShading(chrom);
        if (!invalidatedZygosityShading) {
            invalidatedZygosityShading = true;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    invalidatedZygosityShading = false;
                    chromosomeViewPanel.updateZygosityShading();
                }
            });
        }
    }

    /**
     * Retrieve a classification color with a matching label for the given sample type
     * @param sampleType name of the sample type to query
     * @param label name of the classification to get the color for
     * @return a java.awt.Color of the classification and sample type, or null if none matches
     */
    public static Color getClassificationColor(String sampleType, String label) {
            // Throws when the sample type is not loaded; returns the first classification whose
            // name matches, or null.
            SampleTypeModel sampleTypeModel = SampleTypeModel.getLoadedSampleType(sampleType);
            if (sampleTypeModel == null) {
                throw new IllegalStateException("Expected sampleTypeModel to be loaded (sampleTypeModel == null)");
            }
            for (CNEventClassificationModel m : sampleTypeModel.getEventClassifications()) {
                if (m.name().equals(label)) return m.color();
            }
            return null;
        }

    private AbstractEventTrack createZygosityTrack(Sample sample, final TracksController controller, final ViewCoordinator coord, final Trax trax) {
        // No SNP calls means no zygosity track.
        if (sampleVG.getSnpCalls() == null) {
            return null;
        }
        final AbstractEventTrack zb = new ZygosityEventTrack(this, sample, controller, trax, true);
        coord.add(zb.getView());
        // 55 pixels left and 10 right keep event tracks aligned with the other tracks.
        zb.setBorder(new EmptyBorder(0, 55, 0, 10));
        return zb;
    }

    private AbstractEventTrack createCNEventTrack(final Sample sample, final TracksController controller, final ViewCoordinator coord, final Trax trax) {
        final AbstractEventTrack eventTrack = new CNEventTrack(this, sample, controller, trax, true);
        coord.add(eventTrack.getView());
        eventTrack.setBorder(new EmptyBorder(0, 55, 0, 10));
        return eventTrack;
    }

    private AbstractEventTrack createSeqVarTrack(final Sample sample, final TracksController controller, final ViewCoordinator coord, final Trax trax) {
        final SeqVarTrack eventTrack = new SeqVarTrack(this, sample, controller, trax);
        coord.add(eventTrack.getView());
        eventTrack.setBorder(new EmptyBorder(0, 55, 0, 10));
        return eventTrack;
    }

    private SvEventTrack createSvTrack(final TracksController controller, final ViewCoordinator coord, final Trax trax) {
        // SV tracks need match counts, similar-case options and the domain query client to
        // annotate events.
        SvEventTrack result = new SvEventTrack(controller, this.organism,
                trax, this.sample, this.defaultRegionBase, prefs, this.getMatchManager(),
                this.getSimilarCasesOptions(), NexusUser.user().domainQueryClient(), sampleLinkHandler);
        coord.add(result.getView());
        result.setBorder(new EmptyBorder(0, 55, 0, 10));
        return result;
    }

    String[] trackFullNameAndLabel(String trackDataType, LinkedSampleCreator linkedSampleCreator) {
        // if no linked sample, main sample event tracks
        if (linkedSampleCreator == null) {
            // Main-sample tracks use the data type as both id and label; for description "Mother",
            // label "M" and display name "S2", a CNEvent track gets "Linked Sample
            // Relationship/Mother/CNEvent[Mother]" and "CNEvent[M] S2".
            return new String[]{ trackDataType, trackDataType };
        }
        final Sample linkedSample = linkedSampleCreator.getSample();
        final String relationshipDescription = linkedSampleCreator.getRelationshipDescription();
        String fullName = "Linked Sample Relationship/" + relationshipDescription + "/" + trackDataType + "[" + relationshipDescription + "]";
        String trackLabel = String.format("%s[%s] %s", trackDataType, linkedSampleCreator.getRelationshipLabel(), linkedSample.getDisplayName());
        return new String[]{fullName, trackLabel};
    }

    String[] kbTrackFullNameAndLabel(String trackDataType, String eventType) {
        //path is in the format eventType/CNV Pathogenic, etc
        String fullName = KbRegionTrackPreference.getTrackPath(eventType, trackDataType);
        //track label displays as 'KB-eventType: trackDataType
        String trackLabel = String.format("KB-%s: %s", eventType, trackDataType);
        return new String[]{fullName, trackLabel};
    }

    void addEventTracks(final boolean loadProbeTracks,
                       final AbstractEventTrack eventTrack, final AbstractEventTrack zb, final AbstractEventTrack seqVarTrack, final AbstractTrack svTrack, final ViewerPanel p, final ViewerPanel snps,
                       final LinkedSampleCreator linkedSampleCreator) {
        // All tracks added here go to the root group of trax.
        final TrackViewGroup root = trax.getRoot();

        // CN, SeqVar and SV views start hidden, openable, fixed-size and unscaled; each track also
        // learns its view.
        if (eventTrack != null) {
            final String[] idAndLabel = trackFullNameAndLabel("CNEvent", linkedSampleCreator);
            final TrackView t = trax.createTrackView(idAndLabel[1], idAndLabel[0], eventTrack, true);
            root.addTrack(t);
            eventTrack.setTrack(t);
            t.setCanOpen(true);
            t.setVisible(false);
            t.setResizable(false);
            t.setScaleToFit(false);
        }

        if (seqVarTrack != null) {
            final String[] idAndLabel = trackFullNameAndLabel("SeqVar", linkedSampleCreator);
            final TrackView t = trax.createTrackView(idAndLabel[1], idAndLabel[0], seqVarTrack, true);
            root.addTrack(t);
            seqVarTrack.setTrack(t);
            t.setCanOpen(true);
            t.setVisible(false);
            t.setResizable(false);
            t.setScaleToFit(false);
        }

        if (svTrack != null) {
            // The SV view uses a fixed name with no linked-sample prefix.
            final TrackView t = trax.createTrackView("SV Events", "SV Events", svTrack, true);
            root.addTrack(t);
            svTrack.setTrack(t);
            t.setCanOpen(true);
            t.setVisible(false);
            t.setResizable(false);
            t.setScaleToFit(false);
        }
        if (loadProbeTracks) {
            final String[] idAndLabel = trackFullNameAndLabel("Probes", linkedSampleCreator);
            final TrackView t = trax.createTrackView(idAndLabel[1], idAndLabel[0], p, true);
            // Only the main sample gets LR/CN toggles and the controller that switches them.
            if (linkedSampleCreator == null) {
                // TODO: after changing to async logr v cn, revert to non-final variables and remove fields
                final ToggleButton lrCnToggle = new ToggleButton("LR", "CN", true);
                final ToggleButton lrCnToggleGenome = new ToggleButton("LR", "CN", true);
                lrCnController = new LrCnController(prefs, chromosomeViewPanel, genomeViewPanel, lrCnToggle, lrCnToggleGenome, linkedSamples);
                genomeViewPanel.setLrCnToggle(lrCnToggleGenome);
                t.setTrackLabelButton(lrCnToggle);
            }

            final TrackView probesTrack = t;
            t.setLegacyToolEnabled(true);
            t.setVisible(false);
            t.setHasTopPivot(false);
            t.setScaleToFit(true);
            t.setResizable(true);

            root.addTrack(probesTrack);
            // The probes view's selection tool is kept in step with the CN event track.
            final SelectionTool scatterSelectionTool = probesTrack.getLegacySelectionTool();

            if (eventTrack != null) {
                eventTrack.addSelectionListener(new SelectionTool.SelectionListener() {
                    public void onSelectionChange(Rectangle2D rect) {
                        scatterSelectionTool.setSelection(rect);
                        // A CN selection clears any zygosity selection, so only one event track
                        // shows a selection.
                        if (rect != null && zb != null) {
                            zb.clearSelection();
                        }
                    }
                });
                scatterSelectionTool.addSelectionListener(new SelectionTool.SelectionListener() {
                    public void onSelectionChange(Rectangle2D rect) {
                        if (rect == null) {
                            eventTrack.clearSelection();
                        } else {
                            eventTrack.setSelectionRange(rect.getX(), rect.getX() + rect.getWidth());
                        }
                    }
                });

                // Right-clicks on the probes panel reach the CN event track while its selection
                // tool is enabled.
                p.addContinuousMouseListener(new ContinuousMouseAdapter() {
                    public void mousePressed(ContinuousMouseEvent e) {
                        if (e.isPopupTrigger() && probesTrack.getLegacySelectionTool().isEnabled()) {
                            eventTrack.handleRightClick(e, probesTrack);
                        }
                    }
                });
            }

            p.setSize(1, 130);
        }
        if (snps != null) {
            String[] idAndLabel = trackFullNameAndLabel("Zygosity", linkedSampleCreator);
            // The zygosity view shows zb whenever a SNP panel is passed.
            TrackView t = trax.createTrackView(idAndLabel[1], idAndLabel[0], zb, true);
            root.addTrack(t);
            t.setCanOpen(true);
            t.setResizable(false);
            t.setScaleToFit(false);
            t.setVisible(false);

            zb.setTrack(t);

            snps.setSize(1, 130);
            if (loadProbeTracks) {
                // The BAF view pairs with the zygosity track the same way probes pair with CN
                // events.
                idAndLabel = trackFullNameAndLabel("BAF", linkedSampleCreator);
                t = trax.createTrackView(idAndLabel[1], idAndLabel[0], snps, true);
                root.addTrack(t);

                t.setResizable(true);
                t.setHasTopPivot(false);
                t.setVisible(false);
                final TrackView bafTrack = t;
                t.setLegacyToolEnabled(true);

                snps.addContinuousMouseListener(new ContinuousMouseAdapter() {
                    public void mousePressed(ContinuousMouseEvent e) {
                        if (e.isPopupTrigger() && bafTrack.getLegacySelectionTool().isEnabled()) {
                            zb.handleRightClick(e, bafTrack);
                        }
                    }
                });

                // Selecting a region in one of those ALT selection/viewer panels
                // will clear any selection in the other.

                zb.addSelectionListener(new SelectionTool.SelectionListener() {
                    public void onSelectionChange(Rectangle2D rect) {
                        bafTrack.getLegacySelectionTool().setSelection(rect);
                        if (rect != null && eventTrack != null) {
                            eventTrack.clearSelection();
                        }
                    }
                });

                bafTrack.getLegacySelectionTool().addSelectionListener(new SelectionTool.SelectionListener() {
                    public void onSelectionChange(Rectangle2D rect) {
                        if (rect == null) {
                            zb.clearSelection();
                        } else {
                            zb.setSelectionRange(rect.getX(), rect.getX() + rect.getWidth());
                        }
                    }
                });
            }
        }
    }

    private void setUpTraxViewPanel(final Trax trax,
                                    final TracksController tracksController,
                                    final ViewCoordinator masterViewCoordinator,
                                    final ChromosomeViewPanel chromosomeViewPanel,
                                    final CallDataController model,
                                    final BAMLocalFileSelector bamLocalFileSelector,
                                    final NgsDataProvider ngsDataProvider,
                                    final UiCramRefManager cramRefManager) {
        // Keeps one popup at a time: showing a new one hides the old, and closing the track closes
        // the popup.
        final CNVTrack cnvsTrack = new CNVTrack(build, cnvRegions) {
            JComponent popup;

            @Override
            public void gotoURL(String url) {
                SampleReviewUtils.displayURL(url);
            }

            @Override
            public boolean setIsOpen(boolean value) {
                boolean valueChanged = super.setIsOpen(value);
                if (!value) {
                    closePopup();
                }
                return valueChanged;
            }

            @Override
            public void showPopup(JComponent comp) {
                if (popup != null) {
                    trax.hidePopup(popup);
                    popup = null;
                }
                popup = comp;
                trax.showPopup(comp);
            }

            @Override
            public void closePopup() {
                if (popup != null) {
                    trax.hidePopup(popup);
                    popup = null;
                }
            }
        };
        cnvsTrack.setShowText(false);

        final GeneTranscriptTrack geneTranscriptTrack = new GeneTranscriptTrack(geneBaseInfo, this.organism, canonicalGeneTranscriptData);
        geneTranscriptTrack.setManuallySelectedTranscripts(userSelectedGeneTranscripts);

        // A null SNP call genome or SeqVar genome means no zygosity or SeqVar track.
        final boolean hasSnps = sampleVG.getSnpCalls() != null;
        final boolean hasSeqVar = sampleVG.getSeqVarVG() != null;

        // One sequence cache serves the sequence track and the NGS BAM tracks.
        final SequenceTrackCache sequenceTrackCache = new SequenceTrackCache(this.organism, NexusUser.user().resourceStore());
        final SequenceTrack sequenceTrack = new SequenceTrack(sequenceTrackCache, this.organism.chromosomes());
        sequenceTrack.setBorder(new EmptyBorder(0, 55, 0, 10));
        masterViewCoordinator.add(sequenceTrack.getView());
        final TrackView sequenceTrackView = trax.createTrackView("Sequence", sequenceTrack, true);
        trax.addTrack(sequenceTrackView);
        sequenceTrack.setTrack(sequenceTrackView);

        sequenceTrackView.setCanOpen(false);
        sequenceTrackView.setResizable(false);
        sequenceTrackView.setScaleToFit(false);
        sequenceTrackView.setLegacyToolEnabled(true);
        // The sequence track cannot open or resize but allows zoom through its tool.
        sequenceTrackView.getLegacyZoomTool().enable();

        final AbstractEventTrack seqVarTrack = !hasSeqVar ? null :
                createSeqVarTrack(sample, tracksController, masterViewCoordinator, trax);

        final BAMTracksCreator bamTracksCreator = new BAMTracksCreator(this.organism.chromosomes(), cramRefManager, masterViewCoordinator);

        final NgsBamDepthTrack ngsBamDepthTrack;
        final NgsBamReadsTrack ngsBamReadsTrack;
        // NGS depth and read tracks exist only with main-sample depth bins.
        if (this.bamEntireDepthBins == null) {
            ngsBamDepthTrack = null;
            ngsBamReadsTrack = null;
        } else {
            BAMTracksCreator.NgsBamTracks ngsBamTracks = bamTracksCreator.createNgsBamTracks(sequenceTrackCache, bamLocalFileSelector, this.bamEntireDepthBins);
            ngsBamDepthTrack = ngsBamTracks.getNgsBamDepthTrack();
            ngsBamReadsTrack = ngsBamTracks.getNgsBamReadsTrack();
            final BAMTrackView bamDepthTrackView = new BAMTrackView(trax, "BAM Depth", ngsBamDepthTrack);
            final BAMTrackView bamReadsTrackView = new BAMTrackView(trax, "BAM Reads", ngsBamReadsTrack);
            trax.addTrack(bamDepthTrackView);
            trax.addTrack(bamReadsTrackView);

            ngsBamDepthTrack.setTrackView(bamDepthTrackView);
            ngsBamReadsTrack.setTrackView(bamReadsTrackView);
        }

        final OgmBamDepthTrack ogmBamDepthTrack;
        final OgmBamReadsTrack ogmBamReadsTrack;
        // OGM coverage and molecule tracks exist only with OGM BAM info.
        if (this.ogmBamInfoForTracks == null) {
            ogmBamDepthTrack = null;
            ogmBamReadsTrack = null;
        } else {
            BAMTracksCreator.OgmBamTracks ogmBamTracks = bamTracksCreator.createOgmBamTracks(this.ogmBamInfoForTracks, this.dnaSampleData.dataStore());
            ogmBamDepthTrack = ogmBamTracks.getOgmBamDepthTrack();
            ogmBamReadsTrack = ogmBamTracks.getOgmBamReadsTrack();
            final BAMTrackView ogmBamDepthTrackView = new BAMTrackView(trax, "OGM Coverage", ogmBamDepthTrack);
            final BAMTrackView ogmBamReadsTrackView = new BAMTrackView(trax, "OGM Molecules", ogmBamReadsTrack);
            trax.addTrack(ogmBamDepthTrackView);
            trax.addTrack(ogmBamReadsTrackView);

            ogmBamDepthTrack.setTrackView(ogmBamDepthTrackView);
            ogmBamReadsTrack.setTrackView(ogmBamReadsTrackView);
        }

        final SvEventTrack svTrack = !model.hasSvData() ? null : createSvTrack(tracksController, masterViewCoordinator, trax);

        final AbstractEventTrack zb = !hasSnps ? null : createZygosityTrack(sample, tracksController, masterViewCoordinator, trax);
        final AbstractEventTrack eventTrack = !this.dnaSampleData.hasArrayData() ? null : createCNEventTrack(sample, tracksController, masterViewCoordinator, trax);
        // CN and zygosity tracks point to each other when both exist.
        if (eventTrack != null && zb != null) {
            eventTrack.setRelatedEventTrack(zb);
            zb.setRelatedEventTrack(eventTrack);
        }

        // Each linked sample builds its event and BAM tracks using this viewer's sample name, type
        // and providers.
        for (LinkedSampleCreator linkedSample : linkedSamples) {
            linkedSample.createEventTracks(this, masterViewCoordinator, sample.name(), sample.sampleType());
            linkedSample.createBamTracks(parentComponent, organism, masterViewCoordinator, sequenceTrackCache, ngsDataProvider, cramRefManager);
            linkedSample.addBamTracks(this);
        }

        cnvsTrack.setBorder(new EmptyBorder(0, 55, 0, 10));

        geneTranscriptTrack.setBorder(new EmptyBorder(0, 55, 0, 10));

        // Filled after the listener below is created; it reads the list when called, so later
        // tracks are included.
        final List<AbstractRegionTrack> regionTracks = new ArrayList<AbstractRegionTrack>();

        final ChromosomeSelectionListener chromosomeSelectionListener1 = new ChromosomeSelectionListener() {
            // Keeps the chromosome view and linked probe tracks on the selected chromosome.
            @Override
            public void onSetChromosome(final int chrom) {
                chromosomeViewPanel.setState(chrom);
                for (LinkedSampleCreator linkedSample : linkedSamples) {
                    linkedSample.setProbeTracksChromosome(chrom);
                }
            }
        };

        final ChromosomeSelectionListener chromosomeSelectionListener2 = new ChromosomeSelectionListener() {
            // Loads the selected chromosome's calls, mosaics, classifications and notes into each
            // existing track and moves every other track to it.
            @Override
            public void onSetChromosome(final int chrom) {
                if (eventTrack != null) {
                    eventTrack.setCalls(chrom, sampleVG.getCalls().get(chrom), sampleVG.getMosaics().get(chrom),
                            sampleVG.getClassifications().get(chrom), sampleVG.getNotes().get(chrom));
                }

                if (sequenceTrack != null) {
                    sequenceTrack.setChromosome(chrom);
                }

                if(zb != null) {
                    zb.setCalls(chrom, sampleVG.getSnpCalls().get(chrom), sampleVG.getSnpMosaics().get(chrom),
                            sampleVG.getSnpClassifications().get(chrom), sampleVG.getSnpNotes().get(chrom));
                }

                if (seqVarTrack != null) {
                    seqVarTrack.setCalls(chrom, sampleVG.getSeqVarVG().get(chrom), null, new DefaultValuedRegionListBuilder(organism).extract(), new DefaultValuedRegionListBuilder(organism).extract()); // TODO: review
                }

                if (svTrack != null) {
                    svTrack.setChromosome(chrom);
                    svTrack.structureChanged();
                }

                geneTranscriptTrack.setGenes(organism.genes().get(chrom));

                for (AbstractRegionTrack t : regionTracks) {
                    t.setChromosome(chrom);
                }

                cnvsTrack.setChromosome(chrom);

                if (ngsBamDepthTrack != null) {
                    ngsBamDepthTrack.setChromosome(chrom);
                }
                if (ngsBamReadsTrack != null) {
                    ngsBamReadsTrack.setChromosome(chrom);
                }
                if (ogmBamDepthTrack != null) {
                    ogmBamDepthTrack.setChromosome(chrom);
                }
                if (ogmBamReadsTrack != null) {
                    ogmBamReadsTrack.setChromosome(chrom);
                }

                for (LinkedSampleCreator linkedSample : linkedSamples) {
                    linkedSample.setEventTracksChromosome(chrom);
                    linkedSample.setBamTracksChromosome(chrom);
                }

                overviewPanel.setSelectedChromosome(chrom, false);
            }
        };

        // chromPanel comes from the chromosome view and is also given to trax.
        chromPanel = chromosomeViewPanel.chromPanel;

        masterViewCoordinator.add(geneTranscriptTrack.getView());
        masterViewCoordinator.add(cnvsTrack.getView());

        trax.setChromPanel(chromPanel);
        trax.setOverviewPanel(overviewPanel);

        final TrackView tv  = trax.createTrackView("Gene", geneTranscriptTrack, true);
        tv.setCanOpen(true);
        tv.setResizable(false);
        tv.setScaleToFit(false);
        tv.setAllowsPan(true);
        trax.addTrack(tv);
        geneTranscriptTrack.setTrack(tv);

        // Main-sample event tracks use a null linked creator so ids and labels are the bare data
        // type.
        addEventTracks(LOAD_PROBE_TRACKS,
                eventTrack, zb, seqVarTrack, svTrack, chromosomeViewPanel.scatterPanel, chromosomeViewPanel.snpPanel,
                null);

        for (LinkedSampleCreator linkedSample : linkedSamples) {
            linkedSample.addEventTracks(this);
        }

        final TrackView tv1 = trax.createTrackView("DGV", cnvsTrack, true);
        // Keeps the DGV track's open state in step with its view.
        tv1.addTrackViewListener(new TrackViewListener() {
            @Override
            public void trackViewChanged(final TrackView t) {
                cnvsTrack.setIsOpen(t.isOpen());
            }

            @Override
            public void refresh() {
            }
        });

        tv1.setScaleToFit(false);
        tv1.setAllowsPan(true);
        tv1.setCanOpen(true);
        tv1.setResizable(false);

        cnvsTrack.setTrack(tv1);
        trax.addTrack(tv1);

        final TrackViewGroup g = trax.getRoot();

        // Region tracks start hidden and 48 pixels tall.
        for (RegionFile reg : regionLists) {
            final RegionTrack rt = new RegionTrack(reg, organism);
            rt.setBorder(new EmptyBorder(0, 55, 0, 10));
            regionTracks.add(rt);
            rt.setSize(1, 48);
            final String trackID = PrefTree.getRegionPrefId(reg);
            final TrackView tv2 = trax.createTrackView(reg.name(), trackID, rt, true);
            tv2.setVisible(false);
            tv2.setScaleToFit(false);
            tv2.setAllowsPan(true);
            tv2.setCanOpen(true);
            tv2.setResizable(false);
            rt.setTrack(tv2);
            g.addTrack(tv2);
        }

        // One KB region track per event kind and approval status pair, registered with the tracks
        // controller.
        for (final EventKind eventType : PrefTree.KB_REGION_EVENT_TYPES) {
            for (final ApprovalStatus status : PrefTree.KB_REGION_APPROVAL_STATUSES) {
                final KBRegionTrack rt = new KBRegionTrack(
                        sampleTypeModel.getTestType(),
                        eventType,
                        status,
                        this.organism,
                        prefs,
                        this.sampleTypeModel,
                        this.sampleInfo,
                        NexusUser.user().remoteKb(),
                        sampleLinkHandler, hpoAccessor, lockEditPrivs,
                        tracksController,
                        sampleReviewController.getSampleName(),
                        pubMedInfoEditorDelegateAddReference);
                rt.setBorder(new EmptyBorder(0, 55, 0, 10));
                regionTracks.add(rt);
                tracksController.addKbRegionTrack(rt);

                rt.setSize(1, 48);
                final String[] names = kbTrackFullNameAndLabel(status.displayName, KbRegionTrackPreference.eventKindSerializedName(eventType));
                final TrackView tv2 = trax.createTrackView(names[1], names[0], rt, true);
                tv2.setVisible(false);
                tv2.setScaleToFit(false);
                tv2.setAllowsPan(false);
                tv2.setCanOpen(true);
                tv2.setResizable(false);
                rt.setTrack(tv2);
                g.addTrack(tv2);
            }
        }

        // Every selected row is checked first; any SV or SeqVar row throws before anything is
        // deleted.
        deleteRowsAction = new AbstractAction("Delete selected rows") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // locate the selection to update for next search result
                int srow = st.getTable().getSelectedRow();
                final int[] rows = st.getTable().getSelectedRows();
                final int[] srows = new int[rows.length];
                final HashSet<Integer> deletedCallChromosomes = new HashSet<Integer>();
                final HashSet<Integer> deletedZygosityChromosomes = new HashSet<Integer>();
                // translate to model indexes
                for (int i = 0; i < rows.length; i++) {
                    // Selected view rows are turned into model indexes before checking call types.
                    srows[i] = st.getTable().convertRowIndexToModel(rows[i]);
                    if (sampleCallModel.isSvEvent(srows[i])) {
                        throw new CompletionException("Structural variants cannot be deleted. Please unselect them.");
                    }
                    final CallDetails callDetails = callDataController.getDetail(srows[i]);
                    if (callDetails.callType == CallDetails.CallType.SEQVAR) {
                        throw new CompletionException("SeqVar events cannot be deleted. Please unselect them.");
                    } else if (callDetails.callType == CallDetails.CallType.CN) {
                        deletedCallChromosomes.add(callDetails.region.chromosome());
                    } else if (callDetails.callType == CallDetails.CallType.SNP) {
                        deletedZygosityChromosomes.add(callDetails.region.chromosome());
                    }
                }

                // Shading is invalidated on each chromosome that lost CN or zygosity calls.
                for (Integer deletedCallChromosome : deletedCallChromosomes) {
                    updateCallShading(deletedCallChromosome);
                }

                for (Integer deletedZygosityChromosome : deletedZygosityChromosomes) {
                    updateZygosityShading(deletedZygosityChromosome);
                }

                callDataController.deleteIndexes(srows);

                if (eventTrack != null) {
                    eventTrack.clearSelection();
                    eventTrack.structureChanged();
                }
                if (zb != null) {
                    zb.clearSelection();
                    zb.structureChanged();
                }

                // update the selection for next search result
                // do not go past the maximum (when deleted search result in last row)
                if (srow >= st.getTable().getRowCount()) {
                    // With 10 rows and row 9 deleted, 9 rows remain and the selection moves to row
                    // 8; deleting all rows gives -1 and selects nothing.
                    srow = st.getTable().getRowCount() - 1;
                }
                // handle case of all rows deleted
                if (srow >= 0) {
                    st.getTable().setRowSelectionInterval(srow, srow);
                }
            }
        };
        // Initially enabled when events are editable; the selection listener below also needs a
        // selection.
        deleteRowsAction.setEnabled(lockEditPrivs.canEditEvents());

        addSeqVarEventAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                OrganismInfo organism = getOrganism();
                // Each use builds a new sequence cache for the dialog.
                SequenceTrackCache sequenceTrackCache = new SequenceTrackCache(organism, NexusUser.user().resourceStore());
                final SeqVarAddDialog dialog = new SeqVarAddDialog(SampleDrillDownViewCreator.this, parentComponent, sequenceTrackCache, sampleVG.getSeqVarPositions());
                dialog.setVisible(true);
                dialog.dispose();
            }
        };

        for (final AbstractRegionTrack rt : regionTracks) {
            masterViewCoordinator.add(rt.getView());
        }
        trax.setViewCoordinator(masterViewCoordinator);

        // Chromosome 0 is loaded into all tracks before the listeners are attached.
        chromosomeSelectionListener2.onSetChromosome(0);
        // The chromosome selection listeners are added before call
        // data controller, which means that by the time they are invoked,
        // the call data controller data will have been loaded for the
        // current chromosome.
        trax.addChromosomeSelectionListener(chromosomeSelectionListener1);
        trax.addChromosomeSelectionListener(chromosomeSelectionListener2);

        // Table and tracks share one selection model.
        st.setSelectionModel(sharedSelectionModel);

        sharedSelectionModel.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                final ListSelectionModel lsm = (ListSelectionModel) listSelectionEvent.getSource();
                // Delete is enabled only when events are editable and something is selected.
                deleteRowsAction.setEnabled(lockEditPrivs.canEditEvents() && !lsm.isSelectionEmpty());
            }
        });

        sharedSelectionModel.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent listSelectionEvent) {
                // Adjusting events are ignored; an empty selection leaves the tracks unchanged.
                if (listSelectionEvent.getValueIsAdjusting()) {
                    return;
                }
                if (listSelectionEvent.getSource() instanceof SampleCallListSelectionModel) {
                    final SampleCallListSelectionModel lsm = (SampleCallListSelectionModel) listSelectionEvent.getSource();
                    if (lsm.isSelectionEmpty()) {
                        // Reasoning is, we lose context to eventTrack.
                        // Should we instead do trax.clearSelection()?
                        return;
                    }
                    final List<ChromosomeRegion> selection = new ArrayList<ChromosomeRegion>();
                    final int[] modelIndexes = lsm.getSelectedModelIndexes();
                    // Indexes below the call count are calls; higher ones are SV events using
                    // their first region, so with 50 calls index 52 is an SV event.
                    for (int i : modelIndexes) {
                        if (i < model.getCallDetailsCount()) {
                            final CallDetails det = model.getDetail(i);
                            selection.add(det.region);
                        } else {
                            final SvEventDetails det = model.getSvEvent(i);
                            selection.add(det.getRegions().get(0));
                        }
                    }
                    trax.setSelection(selection, true);

                    // The lead selection picks which event track shows the selection.
                    final int modelIndex = lsm.getLeadSelectionModelIndex();
                    if(modelIndex < 0) { // empty selection.
                        return;
                    }

                    if (model.isSvEvent(modelIndex)) {
                        updateSvTrackSelection(svTrack, modelIndex);
                        return;
                    }

                    final CallDetails det = model.getDetail(modelIndex);
                    if (det == null) {
                        throw new IllegalStateException("No event-call details for model index (" + modelIndex + ")");
                    }
                    // Each call type needs its track; a missing one throws, while SeqVar also
                    // passes its call index.
                    switch (det.callType) {
                        case CN:
                            if (eventTrack == null) {
                                throw new IllegalStateException("CN event-call when CN event track is null");
                            }
                            updateRegionSelection(det.region, -1, eventTrack);
                            break;
                        case SNP:
                            if (zb == null) {
                                throw new IllegalStateException("SNP/zygotic event-call when SNP/zygotic event track is null");
                            }
                            updateRegionSelection(det.region, -1, zb);
                            break;
                        case SEQVAR:
                            if (seqVarTrack == null) {
                                throw new IllegalStateException("SeqVar event-call when SeqVar event track is null");
                            }
                            updateRegionSelection(det.region, det.callIndex, seqVarTrack);
                            break;
                        default:
                            // Nothing.
                    }
                }
            }
        });
    }

    private void setUpVariantDetailsView(final CallDataController model, final EvidenceScoreModel evidenceScoreModel, final StageSemaphore inMemoryLock) {
        this.variantDetailsPanel = new VariantDetailsPanel(model, this.panelsModel.getPhenotypeBasedPanel(), evidenceScoreModel, this, (Window) parentComponent.getTopLevelAncestor(),
                NexusUser.user().remoteKb(), NexusUser.user().systemDataStore(),
                this.regionSymbolTracks,
                Arrays.asList(this.regionLists),
                inMemoryLock
        );
        // Kept in a field so verifyOnClose can remove this listener.
        selectionListenerForVariantDetails = new VariantDetailsSelectionListener(this.variantDetailsPanel);
        sharedSelectionModel.addListSelectionListener(selectionListenerForVariantDetails);
        panelController.addPhenotypePanelUpdateListener(this.variantDetailsPanel.getEdtJfxBridge());
        evidenceScoreModel.addSapUpdateListener(this.variantDetailsPanel.getEdtJfxBridge());

        // Register model listener for coordination. Must maintain strong ref
        // so that populating model doesn't get garbage collected. Listener
        // is registered here b/c need both matchDataModel and panels.
        matchManager.addWeakUpdateListener(this.variantDetailsPanel.getEdtJfxBridge().getMatchDataUpdateListener());
        // Weak listener, so the variant details bridge must be held elsewhere.
        lockEditPrivs.addWeakListener(this.variantDetailsPanel.getEdtJfxBridge()); // make sure variant details panel edits are locked if needed

    }

    private void setUpCircosPanel(final CallIndexCache callIndexCache,
                                  final CalledChromosomeElement.Preferences calledChromPrefs,
                                  final LegendConfig legendConfig
    ) {

        // The genes column is taken from the column manager, which initModelData filled.
        final SampleCallModelColumnManager columnManager = this.sampleCallModel.getColumnManager();
        final CircosPanelsCreator panelsCreator = CircosPanelsCreator.builder()
                .nexusPreferences(this.nexusPreferences)
                .organism(this.organism)
                .callIndexCache(callIndexCache)
                .allCnCalls(sampleVG.getCalls())
                .allSnpCalls(sampleVG.getSnpCalls())
                .allSeqVarCalls(sampleVG.getSeqVarVG())
                .tracksController(tracksController)
                .circosAnnotationsDbDataOpt(circosAnnotationsDbDataOpt)
                .lockEditPrivs(this.getLockEditPrivs())
                .calledChromPrefs(calledChromPrefs)
                .circosRootPrefs(this.prefs.getCircosPreferences())
                .trax(this.trax)
                .prefWindow(this.prefWindow)
                .genesColumn((GenomeDataColumn<String, String>) columnManager.getStaticDelegatedColumn(ColumnIdentifier.GENES))
                .sampleName(this.sample.getDisplayName())
                .hasProbesOnYPar(this.sampleCallModel.hasProbesOnYPar())
                .isFemaleSample(this.sample.isFemale())
                .legendConfig(legendConfig)
                .build();
        final CircosPanelsCreator.CircosPanels circosPanels = panelsCreator.createPanels();

        this.circosMainPanel = circosPanels.getMainPanel();
        this.circosTopPanel = circosPanels.getTopPanel();
    }

    private LegendConfig createLegendConfig(ValuedGenome<Integer> allCnCalls, ValuedGenome<Integer> allSnpCalls, CircosTranslocColoringPref translocColoringPref) {
        // Create a legend configuration to show only the relevant sections.
        final boolean hasCnCalls = allCnCalls != null && allCnCalls.size() > 0;
        final boolean hasSnpCalls = allSnpCalls != null && allSnpCalls.size() > 0;
        final boolean hasUpdCalls = dnaSampleData.isUpdDone();
        final boolean hasSvEvents = dnaSampleData.svData().isSvProcessed();
        final boolean hasSeqVarEvents = dnaSampleData.seqvarData().hasEvents();
        final CircosTranslocColoringPref.TranslocColoringMode translocColoringMode = translocColoringPref.getTranslocColoringMode();
        return LegendConfig.withFullSections(hasCnCalls, hasSnpCalls, hasUpdCalls,
                hasSvEvents, hasSeqVarEvents, translocColoringMode);
    }

    private void setUpHrdKaryotypePanel(final CalledChromosomeElement.Preferences preferences, final LegendConfig legendConfig) {
        // The HRD karyotype exists only when HRD regions exist; the HRD view listens to call data
        // changes.
        if (this.getSampleInfo().getHrdRegionsAndBreakpoints().exists()) {
            boolean hrdHideCnSnpCalls = this.getPrefs().getTableWindowState().hrdHideCnSnpCalls;

            final ValuedGenome<Integer> allCalls = this.sampleVG.getCalls();
            final ValuedGenome<Integer> allSnpCalls = this.sampleVG.getSnpCalls();
            hrdKaryotypePanel = new HrdKaryotypePanel(hrdHideCnSnpCalls, organism, sampleInfo, allCalls, allSnpCalls, preferences);
            hrdKaryotypeTopPanel = new HrdKaryotypeTopPanel(hrdKaryotypePanel, legendConfig, this.sample.getDisplayName());
            this.callDataController.addCallDataListener(this.hrdKaryotypePanel);
        }
    }

    // The general issue here is that the chromosome selection listeners
    // added to Trax may not have been invoked by the EDT, and hence
    // this update code could be invoked at any point in that
    // processing sequence.
    // By redispatching to the EDT, we ensure that the current chromosome
    // selection state has been processed first.
    private void updateRegionSelection(final ChromosomeRegion reg, final int preferredCallIndex, final AbstractEventTrack track) {
        // With two fast selections counted 1 and 2, the first queued run sees 2 and skips, and a
        // chromosome change also voids a queued selection.
        final int count = ++selectionCount;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (selectionCount == count && trax.getChromosome() == reg.chromosome()) {
                    track.setSelection(reg, preferredCallIndex);
                }
            }
        });
    }

    private void updateSvTrackSelection(final SvEventTrack track, final int tableModelIndex) {
        // SV track selection is also deferred to the event thread.
        SwingUtilities.invokeLater(() -> track.selectEventFromTable(tableModelIndex));
    }

    /**
     * Shows the lead selected row in the details panel and clears the panel when nothing is
     * selected.
     */
    static class VariantDetailsSelectionListener implements ListSelectionListener {
        private final VariantDetailsPanel variantDetailsPanel;

        @Override
        public void valueChanged(ListSelectionEvent listSelectionEvent) {
            if (!listSelectionEvent.getValueIsAdjusting() && listSelectionEvent.getSource() instanceof SampleCallListSelectionModel) {
                final SampleCallListSelectionModel lsm = (SampleCallListSelectionModel) listSelectionEvent.getSource();
                if (!lsm.isSelectionEmpty()) {
                    final int modelIndex = lsm.getLeadSelectionModelIndex();
                    if (modelIndex >= 0) {
                        this.variantDetailsPanel.updateView(modelIndex);
                    }
                } else {
                    this.variantDetailsPanel.clear();
                }
            }
        }

        public VariantDetailsSelectionListener(VariantDetailsPanel variantDetailsPanel) {
            this.variantDetailsPanel = variantDetailsPanel;
        }
    }

    /** Get the correct gene base info for the given test type.
     *
     */
    private GeneBaseInfo getGeneBaseInfo(OrganismInfo organism, SampleTestType testType) {
        // Oncology tests use oncology gene info; all other test types use constitutional.
        return testType == SampleTestType.ONCOLOGY ? new OncologyGeneBaseInfo(organism) : new ConstitutionalGeneBaseInfo(organism);
    }

    static class VersionIsOld extends RuntimeException {
    }

    /**
     * Carries the user string, also used as the exception message.
     */
    static class AlreadyLockedForEditing extends RuntimeException {
        private String userString;

        String getUserString() {
            return userString;
        }

        AlreadyLockedForEditing(String userString) {
            super(userString);
            this.userString = userString;
        }
    }

    @Value
    private static class ProbeDataResult {
        private final SampleCallData model;
        private final VerifyParentsResult verifyParentsResult;
        private final ParentOfOriginCalculatorWrapper poCalc;
        @Nullable private final HrdProcessingAdapter hrdProcessingAdapter;
    }

    /**
     * Non-static so it can use the viewer's organism and loader pool.
     */
    private class LoadedProbeData {
        private final String sampleName;
        final ValuedGenome<ChannelVal> probesVG;
        final ValuedGenome<ChannelVal> snpProbesVG;
        final ValuedGenome<Double> cnSegmentsVG;
        final ValuedGenome<Double> snpSegmentsVG;
        final Map<String, String> zgThresholds;
        final SamplePlotData plotData;
        /**
         * First failure from get(); later futures are canceled, and the constructor throws it
         * after all four.
         */
        private RuntimeException failure = null;


        /**
         * For samples without DNA data: empty CN probes and segments, no SNP data or thresholds.
         */
        LoadedProbeData(String sampleName) {
            this.sampleName = sampleName;
            probesVG = new ValuedGenome<ChannelVal>(organism, ValuedRegionLists.createEmpty(organism));
            snpProbesVG = null;
            cnSegmentsVG = new ValuedGenome<Double>(organism, ValuedRegionLists.createEmpty(organism));
            snpSegmentsVG = null;
            zgThresholds = null;
            try {
                plotData = new SamplePlotData(organism, probesVG, null);
            } catch (IOException exc) {
                throw new CompletionException(exc, sampleName + ": " + exc.getMessage());
            }
        }

        LoadedProbeData(
                String sampleName,
                Future<ValuedGenome<ChannelVal>> probesFut,
                Future<ValuedGenome<Double>> segmentsFut,
                Future<ValuedGenome<ChannelVal>> snpProbesFut,
                Future<ValuedGenome<Double>> snpSegmentsFut,
                Map<String, String> zgThresholds) {
            this.sampleName = sampleName;
            // A null probe or CN segment future gives an empty genome; null SNP futures leave the
            // SNP fields null.
            probesVG = (probesFut == null) ?
                    new ValuedGenome<ChannelVal>(organism, ValuedRegionLists.createEmpty(organism)) : get(probesFut);
            snpProbesVG = (snpProbesFut == null) ? null : get(snpProbesFut);
            cnSegmentsVG = (segmentsFut == null) ?
                    new ValuedGenome<Double>(organism, ValuedRegionLists.createEmpty(organism)) : get(segmentsFut);
            snpSegmentsVG = (snpSegmentsFut == null) ? null : get(snpSegmentsFut);
            // Thrown before the plot is built, so failures surface with the sample's name.
            if (failure != null) {
                throw failure;
            }
            this.zgThresholds = zgThresholds;
            try {
                plotData = new SamplePlotData(organism, probesVG, snpProbesVG);
            } catch (IOException exc) {
                throw new CompletionException(exc, sampleName + ": " + exc.getMessage());
            }
        }

        /**
         * Returns null when an earlier failure exists or the load stops; interruptions after a
         * stop are not counted as failures.
         */
        private <V> V get(Future<V> future){
            if (failure != null) {
                future.cancel(true);
                return null;
            }
            try {
                return future.get();
            } catch (InterruptedException e){
                if (loaderPool.isStopped()) {
                    // user asked to close the sample
                    return null;
                } else {
                    failure = new RuntimeException(e);
                }
            } catch (ExecutionException e) {
                // Execution failures are reported as "Loading of <name> caused error: ..." through
                // getWithPrefixedMessage.
                failure = getWithPrefixedMessage("Loading of " + sampleName + " caused error", e);
            } catch (Error e) {
                // Errors are printed and turned into completion exceptions naming the sample.
                e.printStackTrace();
                failure = new CompletionException("Loading of " + sampleName + " caused error: " + e.getMessage());
            }

            return null;
        }
    }
}
