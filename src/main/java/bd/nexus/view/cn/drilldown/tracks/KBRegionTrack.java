/*
 * Loads knowledge-base region events for one event kind and approval status in a background
 * worker, paints each region in a colour chosen from its event name, and paints a red message
 * across the top when loading fails with a UserInputException. Loads happen on setEvents and again
 * whenever the preference-tree or sample-info listeners report a changed cancer-type filter.
 * Clicking a region's link opens a read-only dialog, and right-clicking builds a popup of modify,
 * approve, delete and add-sample actions gated by privileges, approval status and the shared
 * kbDialogShowing field. Each action fetches the event's DTO in a worker, builds a pane and a
 * JavaFX dialog on the FX thread, and registers it with tracksController while it is shown. While
 * an edit dialog is open, mouse events on the track go to kbEditDialogCoordinator.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.dbentities.SampleTestType;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.SeqVarEvent;
import bd.dbentities.io.UserInputException;
import bd.domainentities.core.Privilege;
import bd.domainentities.core.Sample;
import bd.kb.KbRegionsLoader;
import bd.kb.RemoteKb;
import bd.kb.cache.KbId;
import bd.kb.cache.RevToken;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.EventKind;
import bd.kb.domain.ExampleCaseInfo;
import bd.kb.dto.BasicRegionInfo;
import bd.kb.dto.ConstitutionalDto;
import bd.kb.dto.OncologyDto;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.canceront.CancerOntologies;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.JFXDeleteDialog;
import bd.nexus.view.cn.drilldown.JFXReviewDialog;
import bd.nexus.view.cn.drilldown.JFXSubmitDialog;
import bd.nexus.view.cn.drilldown.JFXViewOnlyDialog;
import bd.nexus.view.cn.drilldown.KbDialogManipulator;
import bd.nexus.view.cn.drilldown.KbDialogType;
import bd.nexus.view.cn.drilldown.KbEventTypeConstants;
import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.SimilarCasesOptions;
import bd.nexus.view.cn.drilldown.StringTrack;
import bd.nexus.view.cn.drilldown.kb.ConstitEventKbModelProperties;
import bd.nexus.view.cn.drilldown.kb.ConstitutionalKbEventPane;
import bd.nexus.view.cn.drilldown.kb.ConstitutionalKbReviewer;
import bd.nexus.view.cn.drilldown.kb.ConstitutionalSeqVarKbEventPane;
import bd.nexus.view.cn.drilldown.kb.KbDeleter;
import bd.nexus.view.cn.drilldown.kb.KbEventSubmitter;
import bd.nexus.view.cn.drilldown.kb.KbProgressObserverKey;
import bd.nexus.view.cn.drilldown.kb.OncolEventKbModelProperties;
import bd.nexus.view.cn.drilldown.kb.OncologyKbEventPane;
import bd.nexus.view.cn.drilldown.kb.OncologyKbReviewer;
import bd.nexus.view.cn.drilldown.kb.OncologySeqVarKbEventPane;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIResources;
import bd.uiutil.components.RegionBarUpdPaintFactory;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.HBox;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.ColorViewSettings;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.util.CompletionException;

import org.jetbrains.annotations.NotNull;

import scala.collection.JavaConversions;

public class KBRegionTrack extends AbstractRegionTrack<BasicRegionInfo> {

  /**
   * Error messages already passed through shouldThrow while throwing, so the same
   * UserInputException message is rethrown only the first time it is seen.
   */
  private final Set<String> prevKbErrorMessages = new HashSet<>();

  private final RegionBarUpdPaintFactory updPaintFactory = new RegionBarUpdPaintFactory();
  /**
   * Kept in a field so that the same instance handed to addWeakListener stays reachable from this
   * track.
   */
  private final SampleInfo.Listener sampleInfoListener = this::cancerInfoChanged;

  /**
   * Shared by all instances and filled lazily by getSeqVarColorMap on the first SeqVar paint.
   */
  private static Map<String, Color> seqvarEventToColorMap;

  /**
   * One creator per dialog kind, shared by every menu action of this track; each carries the
   * dialog type, menu label and editability.
   */
  private final KbViewDialogCreator kbViewDialogCreator = new KbViewDialogCreator();
  private final KbEditDialogCreator kbEditDialogCreator = new KbEditDialogCreator();
  private final KbAddSampleDialogCreator kbAddSampleDialogCreator = new KbAddSampleDialogCreator();
  private final KbReviewDialogCreator kbReviewDialogCreator = new KbReviewDialogCreator();
  private final KbDeleteDialogCreator kbDeleteDialogCreator = new KbDeleteDialogCreator();

  private final SampleTestType testType;
  private final ApprovalStatus approvalStatus;
  private final EventKind eventType;
  private final PrefTree prefTree;
  private final SampleTypeModel sampleType;
  private final SampleInfo sampleInfo;
  private final RemoteKb remoteKb;
  private final KbRegionsLoader kbRegionsLoader;
  private final SampleEventLink.Handler sampleLinkHandler;
  private final HPOAccessor hpoAccessor;
  private final SampleReviewPrivilegesState lockEditPrivs;
  private final TracksController tracksController;
  private final String sampleName;
  private final PubMedInfoEditorDelegate pubMedInfoEditorDelegate;

  /**
   * Not final-state free: it tracks the open edit dialog and receives mouse events while
   * kbDialogShowing is EDIT.
   */
  private final KbEditDialogCoordinator kbEditDialogCoordinator;

  /**
   * Empty means no error to paint; any other text is drawn in red by paintInternal.
   */
  @NotNull
  private String kbErrorMessage = "";

  /**
   * Null until the first setEvents, so the first comparison in cancerInfoChanged never matches and
   * always triggers a load.
   */
  private Map<CancerTypeSource, List<String>> currentCancerFilter = null;

  /**
   * Type of the KB action dialog this track has open; anything but NONE hides the right-click
   * actions and EDIT reroutes mouse input.
   */
  private KbDialogType kbDialogShowing = KbDialogType.NONE;

  public KBRegionTrack(
      SampleTestType testType,
      EventKind eventType,
      ApprovalStatus approvalStatus,
      OrganismInfo organism,
      PrefTree prefTree,
      SampleTypeModel sampleType,
      SampleInfo sampleInfo,
      RemoteKb remoteKb,
      SampleEventLink.Handler sampleLinkHandler,
      HPOAccessor hpoAccessor,
      SampleReviewPrivilegesState lockEditPrivs,
      TracksController tracksController,
      String sampleName,
      PubMedInfoEditorDelegate pubMedInfoEditorDelegate) {
    super(organism);
    this.testType = testType;
    this.approvalStatus = approvalStatus;
    this.eventType = eventType;
    this.prefTree = prefTree;
    this.sampleType = sampleType;
    this.sampleInfo = sampleInfo;
    this.remoteKb = remoteKb;
    // The loader is tied to the same remote KB, organism and test type for the life of the track.
    kbRegionsLoader = new KbRegionsLoader(remoteKb, organism, testType);
    this.sampleLinkHandler = sampleLinkHandler;
    this.hpoAccessor = hpoAccessor;
    this.lockEditPrivs = lockEditPrivs;
    this.tracksController = tracksController;
    this.sampleName = sampleName;
    this.pubMedInfoEditorDelegate = pubMedInfoEditorDelegate;

    // SeqVar events use the plain coordinator; every other kind uses the subclass, which is given
    // this track.
    kbEditDialogCoordinator = EventKind.SEQVAR == eventType ? new KbEditDialogCoordinator() : new KbCnAohEditDialogCoordinator(this);

    // Registered last, after every field the callbacks read has been assigned.
    setupListeners();
  }

  public EventKind getEventKind() {
    return eventType;
  }

  public ApprovalStatus getApprovalStatus() {
    return approvalStatus;
  }

  @Override
  public void setVisible(boolean b) {
    super.setVisible(b);

    // Only on becoming visible; hiding the track asks nothing of the controller.
    if (b) {
      tracksController.initCounterpartNonVisibleKbTrackData(eventType, approvalStatus);
    }
  }

  private void setupListeners() {
    prefTree.addPreviousCasesQueryPreferencesListener(this::cancerInfoChanged);
    sampleInfo.addWeakListener(sampleInfoListener);
  }

  /**
   * Returns an empty map unless the sample's test type is oncology and the query mode is
   * MATCH_CANCER_TYPE. Each non-empty code is expanded to its whole subtree; e.g. a WHO factor set
   * and an empty OncoTree factor gives a map with only the WHO key, holding every code under that
   * WHO node.
   */
  private Map<CancerTypeSource, List<String>> getCancerTypesQueryIfRelevant() {
    SimilarCasesOptions.KbQueryMode queryMode = prefTree.getKbQueryModePrefValue().getValue();

    Map<CancerTypeSource, List<String>> cancerTypes = new HashMap<>();

    if (sampleType.getTestType() == SampleTestType.ONCOLOGY &&
        queryMode == SimilarCasesOptions.KbQueryMode.MATCH_CANCER_TYPE) {

      String sampleWho = sampleInfo.getFactor(Sample.CANCER_WHO());
      String sampleOncoTree = sampleInfo.getFactor(Sample.CANCER_ONCOTREE());

      if ((sampleWho != null) && (!sampleWho.isEmpty())) {
        Set<String> whoCodes = CancerOntologies.getWHOTree().getSubTreeCodes(sampleWho);
        cancerTypes.put(CancerTypeSource.WHO, new ArrayList<>(whoCodes));
      }

      if ((sampleOncoTree != null) && (!sampleOncoTree.isEmpty())) {
        Set<String> oncoCodes = CancerOntologies.getOncoTree().getSubTreeCodes(sampleOncoTree);
        cancerTypes.put(CancerTypeSource.ONCOTREE, new ArrayList<>(oncoCodes));
      }
    }

    return cancerTypes;
  }

  @Override
  public void setEvents() {
    // The filter is stored before the load so a later cancerInfoChanged compares against what was
    // actually requested.
    currentCancerFilter = getCancerTypesQueryIfRelevant();
    loadKbRegions(currentCancerFilter);
  }

  /**
   * Reloads only when the new filter differs from the stored one; map and list equality compare
   * contents, list order included. Switching the query mode away from MATCH_CANCER_TYPE turns a
   * filled map into an empty one, so the events reload with no filter.
   */
  private void cancerInfoChanged() {
    Map<CancerTypeSource, List<String>> cancerTypes = getCancerTypesQueryIfRelevant();
    if (!cancerTypes.equals(currentCancerFilter)) {
      currentCancerFilter = cancerTypes;

      loadKbRegions(cancerTypes);
    }
  }

  /**
   * build runs on the worker; use and failed handle the outcome and touch kbErrorMessage, which
   * paintInternal reads.
   */
  private void loadKbRegions(Map<CancerTypeSource, List<String>> cancerTypes) {
    new BdProgresslessWorker<ValuedGenome<BasicRegionInfo>>() {

      @Override
      protected ValuedGenome<BasicRegionInfo> build() {
        return kbRegionsLoader.retrieveEvents(eventType, approvalStatus, cancerTypes);
      }

      @Override
      protected void use(ValuedGenome<BasicRegionInfo> vg) {
        // A null result keeps the previous regions and the previous error message.
        if (vg != null) {
          kbErrorMessage = "";
          setRegion(vg);
        }
      }

      @Override
      protected void failed(RuntimeException rte) {
        // Only UserInputException sets a message for painting; other failures leave kbErrorMessage
        // as it was.
        if (rte instanceof UserInputException) {
          final String message = rte.getMessage();
          kbErrorMessage = message == null ? "Unable to load KB events" : message;
        }
      }

      // Decides from the current kbErrorMessage. E.g. with an empty set, message "X" throws and
      // records "X"; a later UserInputException while the message is still "X" is swallowed. Any
      // other exception always throws and also records the current message, even an empty one.
      @Override
      protected boolean shouldThrow(RuntimeException rte) {
        final boolean shouldThrow;
        if (rte instanceof UserInputException && prevKbErrorMessages.contains(kbErrorMessage)) {
          shouldThrow = false;
        } else {
          shouldThrow = true;
          prevKbErrorMessages.add(kbErrorMessage);
        }
        return shouldThrow;
      }
    }.start();
  }

  @Override
  public void paintInternal(Graphics g, boolean showBackground, boolean noCache) {
    super.paintInternal(g, showBackground, noCache);

    if (!kbErrorMessage.isEmpty()) {
      g.setColor(Color.RED);
      g.setFont(UIResources.getPrefTrackAndCircosFont());
      final FontMetrics metrics = g.getFontMetrics();

      // Centred horizontally, with the baseline one font height down; a width of 400 and text
      // width of 100 give x = 150. Text wider than the track gives a negative x and is clipped at
      // both sides.
      int x = (getWidth() - metrics.stringWidth(kbErrorMessage)) / 2;
      int y = metrics.getHeight();

      g.drawString(kbErrorMessage, x, y);
    }
  }

  /**
   * Linear scan comparing only the UUID, so any revision of the event matches; uuid must be
   * non-null because equals is called on it.
   */
  public boolean hasEvent(UUID uuid) {
    for (int regionIndex = 0; regionIndex < strings.size(); regionIndex++) {
      if (uuid.equals(strings.get(regionIndex).getValue().getRegionId().getUuid())) {
        return true;
      }
    }

    return false;
  }

  @Override
  public Paint getRegionPaint(
      int i, ValuedRegion<BasicRegionInfo> reg, double x, double y, double height) {
    // SeqVar names are looked up directly and fall back to black; other kinds first try a reverse
    // lookup of the name among the values of CALL_TYPE_TO_KB_TYPE and colour by the matching key,
    // and only when no value matches is the raw name used.
    String kbEventName = reg.getValue().getEvent();
    if (eventType == EventKind.SEQVAR) {
      return getSeqVarColorMap().getOrDefault(kbEventName, Color.BLACK);
    } else {
      for (Map.Entry<String, String> entry : KbEventTypeConstants.CALL_TYPE_TO_KB_TYPE.entrySet()) {
        if (entry.getValue().equals(kbEventName)) {
          return getKbEventColor(entry.getKey());
        }
      }
      return getKbEventPaint(kbEventName, x, y, height);
    }
  }
  /**
   * The three UPD variants get a patterned paint spanning y to y + height, each built with its own
   * factory argument; every other name gets a plain colour.
   */
  private Paint getKbEventPaint(
      String kbEventName, double x, double y, double height) {
    switch (kbEventName) {
      case "hUPD":
        return updPaintFactory.newUpdPaint(x, y, y + height, 8);
      case "isoUPD":
        return updPaintFactory.newUpdPaint(x, y, y + height, 9);
      case "UPD":
        return updPaintFactory.newUpdPaint(x, y, y + height, 10);
      default:
        return getKbEventColor(kbEventName);
    }
  }

  /**
   * Fixed name-to-colour table; any name not listed is painted black.
   */
  private static Color getKbEventColor(String value) {
    switch (value) {
      case "Amplification":
        return ColorViewSettings.getInstance().highUp;
      case "Gain":
        return ColorViewSettings.getInstance().up;
      case "Loss":
        return ColorViewSettings.getInstance().down;
      case "Homozygous Loss":
        return ColorViewSettings.getInstance().highDown;
      case "Any Gain":
        return UIConstants.ANY_GAIN;
      case "Any Loss":
        return UIConstants.ANY_LOSS;
      case "Any CNV":
        return UIConstants.NAN_COLOR;
      case "AOH":
        return UIConstants.HOMOZYGOUS_COLOR;

      default:
        return Color.BLACK;
    }
  }

  /**
   * Keyed by event name, with colours parsed by Color.decode, which throws NumberFormatException
   * on a malformed colour string.
   */
  private static Map<String, Color> getSeqVarColorMap() {
    if (seqvarEventToColorMap == null) {
      seqvarEventToColorMap = new HashMap<>();

      for (SeqVarEvent seqVarEvent : JavaConversions.asJavaList(SeqVarConstants.getSeqVarEvents())) {
        seqvarEventToColorMap.put(seqVarEvent.name(), Color.decode(seqVarEvent.color()));
      }
    }

    return seqvarEventToColorMap;
  }

  @Override
  String getLabel(BasicRegionInfo val) {
    return val.getLabel();
  }

  @Override
  public String getToolTipText(int i) {
    // The tooltip is the classification of the region at index i.
    final BasicRegionInfo regionInfo = strings.get(i).getValue();
    return regionInfo.getClassification();
  }

  @Override
  protected StringTrack<BasicRegionInfo>.StringTrackMouseAdapter createMouseAdapter() {
    return new KBRegionTrackMouseAdapter();
  }

  @Override
  protected boolean hasLink(int i, BasicRegionInfo info) {
    // Every region is clickable, so handleLinkClicked can be reached for any of them.
    return true;
  }

  @Override
  protected void handleLinkClicked(BasicRegionInfo regionInfo) {
    // The key uses VIEW because kbViewDialogCreator registers its dialogs under that type in
    // showDialog, so a second click on the same event raises the open dialog instead of fetching
    // it again.
    final KbId id = regionInfo.getRegionId();
    final KbProgressObserverKey existingCheckKey = new KbProgressObserverKey(KbDialogType.VIEW, id.toIdString());
    final KbDialogManipulator preexistingDialog = tracksController.getKbProgress(existingCheckKey);
    if (preexistingDialog != null) {
      preexistingDialog.dialogToFront();
    } else {
      // The view path never calls dialogShowing, so kbDialogShowing stays NONE and right-click
      // actions remain available while view dialogs are open.
      if (testType == SampleTestType.ONCOLOGY) {
        new OncologyEventWorker(id, kbViewDialogCreator).start();
      } else {
        new ConstitutionalEventWorker(id, kbViewDialogCreator).start();
      }
    }
  }

  @Override
  public void handleRightClick(int regionIndex) {
    // Rebuilt on every right click, so each entry reflects the privileges and dialog state at that
    // moment.
    final JPopupMenu menu = new JPopupMenu();

    final boolean isKbDialogShowing = (kbDialogShowing != KbDialogType.NONE);
    
    // Actions are only offered while no other KB dialog is open.
    if (!isKbDialogShowing && lockEditPrivs.canSubmitKB() && kbEditDialogCreator.canEditEvent(regionIndex)) {
      menu.add(new KbEventPaneAction(regionIndex, kbEditDialogCreator));
    }

    // Approving is offered only on the pending track and only to users with approval rights.
    if (!isKbDialogShowing && approvalStatus == ApprovalStatus.TO_BE_REVIEWED && lockEditPrivs.canApproveKb()) {
      menu.add(new KbEventPaneAction(regionIndex, kbReviewDialogCreator));
    }

    // Deleting is offered only on the approved track and needs the delete_kb_entries privilege.
    if (!isKbDialogShowing && approvalStatus == ApprovalStatus.APPROVED && lockEditPrivs.getPrivileges().contains(Privilege.delete_kb_entries())) {
      menu.add(new KbEventPaneAction(regionIndex, kbDeleteDialogCreator));
    }
    
    if (!isKbDialogShowing && shouldShowAddThisSampleOption(regionIndex)) {
      // Shown but disabled when this sample's name is already among the region's example cases.
      boolean enabled = !exampleCasesContainsSample(regionIndex);
      menu.add(new KbEventPaneAction(regionIndex, kbAddSampleDialogCreator)).setEnabled(enabled);
    }

    // The popup is anchored at the track's origin, not at the click position.
    track.showPopupMenu(menu, 0, 0);
  }

  private boolean shouldShowAddThisSampleOption(int regionIndex) {
    // Needs a pending or approved event, submit rights and the same edit check as Modify, so an
    // approved event with a pending revision offers no add-sample entry.
    boolean validPrivileges = (approvalStatus == ApprovalStatus.APPROVED || approvalStatus == ApprovalStatus.TO_BE_REVIEWED) && lockEditPrivs.canSubmitKB() && kbAddSampleDialogCreator
        .canEditEvent(regionIndex);

    boolean validTestType = testType == SampleTestType.CONSTITUTIONAL || testType == SampleTestType.ONCOLOGY;

    return validPrivileges && validTestType;
  }

  /**
   * Exact, case-sensitive comparison of example-case names with this sample's name.
   */
  private boolean exampleCasesContainsSample(int regionIndex) {
    final BasicRegionInfo regionInfo = strings.get(regionIndex).getValue();
    final Collection<ExampleCaseInfo> exampleCasesList = regionInfo.getExampleCases();
    return exampleCasesList.stream()
           .map(ExampleCaseInfo::getName)
           .anyMatch(s->s.equals(sampleName));
  }

  /**
   * Menu entry labelled by its creator; the region index is resolved only when the entry is
   * chosen.
   */
  private class KbEventPaneAction extends AbstractAction {

    private final int regionIndex;
    private final KbDialogCreator dialogCreator;

    KbEventPaneAction(int regionIndex, KbDialogCreator dialogCreator) {
      super(dialogCreator.getMenuLabel());
      this.regionIndex = regionIndex;
      this.dialogCreator = dialogCreator;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
      final BasicRegionInfo regionInfo = strings.get(regionIndex).getValue();
      KbId regionId = regionInfo.getRegionId();

      // Marked as showing before the fetch starts, so another right-click during the fetch offers
      // no actions.
      dialogCreator.dialogShowing(regionIndex);

      if (testType == SampleTestType.ONCOLOGY) {
        new OncologyEventWorker(regionId, dialogCreator).start();
      } else {
        new ConstitutionalEventWorker(regionId, dialogCreator).start();
      }
    }
  }

  /**
   * Base for the two fetch workers; showDialog ties the dialog's lifetime to the controller's
   * progress registry under the key of the creator's type and the region id, and on hiding clears
   * kbDialogShowing through the creator. getDialog returns null until showDialog has run.
   */
  private abstract class KbEventDialogWorker<T> extends BdProgresslessWorker<T> implements KbDialogManipulator {

    protected final KbId regionId;
    protected final KbDialogCreator dialogCreator;
    private Dialog<?> resultDialog;

    void showDialog(Dialog<?> dialog) {
      resultDialog = dialog;
      dialog.setOnShown(event -> tracksController.kbProgressStart(new KbProgressObserverKey(dialogCreator.type, regionId.toIdString()), this));
      dialog.setOnHidden(event -> {
        tracksController.kbProgressFinish(new KbProgressObserverKey(dialogCreator.type, regionId.toIdString()));
        dialogCreator.dialogHidden();
      });
      // Called from Platform.runLater in use, so it blocks the FX thread's current event until the
      // dialog closes.
      dialog.showAndWait();
    }

    @Override
    public Dialog<?> getDialog() {
      return resultDialog;
    }

    public KbEventDialogWorker(KbId regionId, KbDialogCreator dialogCreator) {
      this.regionId = regionId;
      this.dialogCreator = dialogCreator;
    }
  }

  /**
   * Fetches the constitutional DTO at this track's approval status and opens the creator's dialog
   * for it.
   */
  private class ConstitutionalEventWorker extends KbEventDialogWorker<Optional<ConstitutionalDto>> {

    ConstitutionalEventWorker(KbId regionId, KbDialogCreator dialogCreator) {
      super(regionId, dialogCreator);
    }

    @Override
    protected Optional<ConstitutionalDto> build() {
      return remoteKb.getConstitutionalEvent(regionId, approvalStatus);
    }

    @Override
    protected void use(Optional<ConstitutionalDto> result) {
      // An empty result goes through getCompletionException, which resets the dialog state before
      // the exception is thrown.
      final ConstitutionalDto dto = result.orElseThrow(() -> getCompletionException(regionId, "constitutional"));
      Platform.runLater(() -> {
        // Events carrying SeqVar data get the SeqVar pane; the creator's editability decides
        // whether the pane accepts edits.
        final ConstitutionalKbEventPane pane = (dto.getData().getSeqVarData() == null)
                                               ? new ConstitutionalKbEventPane(dto, sampleType, organism, sampleLinkHandler, dialogCreator.isEditable(), hpoAccessor, pubMedInfoEditorDelegate)
                                               : new ConstitutionalSeqVarKbEventPane(dto, sampleType, organism, sampleLinkHandler, dialogCreator.isEditable(), hpoAccessor, pubMedInfoEditorDelegate);
        final Dialog<ButtonType> dialog = dialogCreator.createConstitutionalDialog(pane);
        showDialog(dialog);
      });
    }
  }

  /**
   * Same flow as the constitutional worker, but the oncology panes take neither the sample type
   * nor the HPO accessor.
   */
  private class OncologyEventWorker extends KbEventDialogWorker<Optional<OncologyDto>> {

    OncologyEventWorker(KbId regionId, KbDialogCreator dialogCreator) {
      super(regionId, dialogCreator);
    }

    @Override
    protected Optional<OncologyDto> build() {
      return remoteKb.getOncologyEvent(regionId, approvalStatus);
    }

    @Override
    protected void use(Optional<OncologyDto> result) {
      final OncologyDto dto = result.orElseThrow(() -> getCompletionException(regionId, "oncology"));
      Platform.runLater(() -> {
        final OncologyKbEventPane pane = (dto.getData().getSeqVarData() == null) ?
                                         new OncologyKbEventPane(dto, organism, sampleLinkHandler, dialogCreator.isEditable(), pubMedInfoEditorDelegate) :
                                         new OncologySeqVarKbEventPane(dto, organism, sampleLinkHandler, dialogCreator.isEditable(), pubMedInfoEditorDelegate);
        final Dialog<ButtonType> dialog = dialogCreator.createOncologyDialog(pane);
        showDialog(dialog);
      });
    }
  }

  /**
   * Runs when no dialog was shown, so the onHidden cleanup never fires; this finishes the progress
   * entry and resets kbDialogShowing itself, which re-enables the menu. The exception is returned
   * for the caller to throw.
   */
  private CompletionException getCompletionException(KbId regionId, String testType) {
    tracksController.kbProgressFinish(new KbProgressObserverKey(kbDialogShowing, regionId.toIdString()));
    kbDialogShowing = KbDialogType.NONE;
    Logger.getLogger(this.getClass().getPackage().getName()).severe(String.format(
        "Failed to retrieve event details for %s event with id: %s and version: %d", testType, regionId.getUuid(),
        regionId.getRevision()));
    return new CompletionException("Failed to retrieve event details.");
  }

  /**
   * Base for the five creators; dialogShowing and dialogHidden set the track's shared
   * kbDialogShowing field. The region index is ignored here and used only by the edit creator.
   */
  private abstract class KbDialogCreator {
    private final KbDialogType type;
    private final String menuLabel;
    private final boolean editable;

    void dialogShowing(int regionIndex) {
      kbDialogShowing = type;
    }

    void dialogHidden() {
      kbDialogShowing = KbDialogType.NONE;
    }

    abstract Dialog<ButtonType> createConstitutionalDialog(ConstitutionalKbEventPane pane);

    abstract Dialog<ButtonType> createOncologyDialog(OncologyKbEventPane pane);

    public KbDialogCreator(KbDialogType type, String menuLabel, boolean editable) {
      this.type = type;
      this.menuLabel = menuLabel;
      this.editable = editable;
    }

    public KbDialogType getType() {
      return type;
    }

    public String getMenuLabel() {
      return menuLabel;
    }

    public boolean isEditable() {
      return editable;
    }
  }

  /**
   * Read-only dialogs with no submit, review or delete action attached.
   */
  private class KbViewDialogCreator extends KbDialogCreator {

    KbViewDialogCreator() {
      super(KbDialogType.VIEW, "View", false);
    }

    @Override
    Dialog<ButtonType> createConstitutionalDialog(ConstitutionalKbEventPane pane) {
      return new JFXViewOnlyDialog<>(pane.getWindowTitle(), pane.build(), pane.getAuditForm());
    }

    @Override
    Dialog<ButtonType> createOncologyDialog(OncologyKbEventPane pane) {
      return new JFXViewOnlyDialog<>(pane.getWindowTitle(), pane.build(), pane.getAuditForm());
    }
  }

  private class KbEditDialogCreator extends KbDialogCreator {

    KbEditDialogCreator() {
      super(KbDialogType.EDIT, "Modify", true);
    }

    KbEditDialogCreator(String menuLabel) {
      super(KbDialogType.EDIT, menuLabel, true);
    }

    /**
     * Pending events are always editable; an approved event is blocked while the controller
     * reports a pending event with the same UUID.
     */
    boolean canEditEvent(int regionIndex) {
      boolean canEditEvent = true;
      if (approvalStatus == ApprovalStatus.APPROVED) {
        // An approved event can't be edited while a pending version of it exists.
        final UUID uuid = strings.get(regionIndex).getValue().getRegionId().getUuid();
        canEditEvent = !tracksController.kbRegionTrackHasPendingEvent(eventType, uuid);
      }
      return canEditEvent;
    }

    @Override
    Dialog<ButtonType> createConstitutionalDialog(ConstitutionalKbEventPane pane) {
      final HBox eventUI = pane.build();
      final ConstitEventKbModelProperties props = pane.getDtoProperties();
      final EventKind eventKind = props.getModel().getEventKind();
      // The revision token is taken when the dialog is built and later sent with a pending-event
      // update.
      final RevToken revToken = props.getModel().getAudit().getRevToken();

      // Binding the pane's chromosome, start and end properties lets the coordinator change the
      // event's region from mouse drags on the track.
      kbEditDialogCoordinator.bindToDtoRegion(props.getChrProperty(), props.getStartProperty(), props.getEndProperty());
      // Modify adds nothing here; the add-sample creator appends the current sample.
      props.getExampleCases().addAll(getAdditionalExampleCase());

      Runnable updatePendingEvent;
      final ApprovalStatus [] tracksToUpdate;
      // A pending event is updated in place and only the pending track refreshes; editing an
      // approved event creates a new revision, so both the pending and approved tracks refresh.
      if (approvalStatus == ApprovalStatus.TO_BE_REVIEWED) {
         updatePendingEvent = () -> remoteKb.updatePendingConstitutionalEvent(props.getModel(), revToken);
         tracksToUpdate = new ApprovalStatus[]{ApprovalStatus.TO_BE_REVIEWED};
      } else {
         updatePendingEvent = () -> remoteKb.createRevisionConstitutionalEntry(props.getModel());
         tracksToUpdate = new ApprovalStatus[]{ApprovalStatus.TO_BE_REVIEWED, ApprovalStatus.APPROVED};
      }

      final KbEventSubmitter<ConstitutionalDto> kbEventSubmitter = new KbEventSubmitter<>(
          pane.getDtoProperties(),
          pane.canSubmit(),
          updatePendingEvent,
          tracksController,
          eventKind,
          tracksToUpdate);
      return new JFXSubmitDialog(pane.getWindowTitle(), eventUI, pane.getAuditForm(), kbEventSubmitter);
    }

    @Override
    Dialog<ButtonType> createOncologyDialog(OncologyKbEventPane pane) {
      final HBox eventUI = pane.build();
      final OncolEventKbModelProperties props = pane.getDtoProperties();
      final EventKind eventKind = props.getModel().getEventKind();
      final RevToken revToken = props.getModel().getAudit().getRevToken();

      // Same binding and submit logic as the constitutional dialog, using the oncology calls of
      // the remote KB.
      kbEditDialogCoordinator.bindToDtoRegion(props.getChrProperty(), props.getStartProperty(), props.getEndProperty());
      props.getExampleCases().addAll(getAdditionalExampleCase());

      Runnable updatePendingEvent;
      ApprovalStatus [] tracksToUpdate;
      if (approvalStatus == ApprovalStatus.TO_BE_REVIEWED) {
        updatePendingEvent = () -> remoteKb.updatePendingOncologyEvent(props.getModel(), revToken);
        tracksToUpdate = new ApprovalStatus[]{ApprovalStatus.TO_BE_REVIEWED};
      } else {
        updatePendingEvent = () -> remoteKb.createRevisionOncologyEntry(props.getModel());
        tracksToUpdate = new ApprovalStatus[]{ApprovalStatus.TO_BE_REVIEWED, ApprovalStatus.APPROVED};
      }

      final KbEventSubmitter<OncologyDto> kbEventSubmitter = new KbEventSubmitter<>(
          pane.getDtoProperties(),
          pane.canSubmit(),
          updatePendingEvent,
          tracksController,
          eventKind,
          tracksToUpdate);
      return new JFXSubmitDialog(pane.getWindowTitle(), eventUI, pane.getAuditForm(), kbEventSubmitter);
    }

    @Override
    void dialogShowing(int regionIndex) {
      super.dialogShowing(regionIndex);

      // Tells the coordinator which region the open edit dialog belongs to; dialogHidden below
      // releases it.
      kbEditDialogCoordinator.dialogOpened(regionIndex);
    }

    @Override
    void dialogHidden() {
      super.dialogHidden();

      kbEditDialogCoordinator.dialogClosed();
    }
    
    /**
     * Hook for example cases appended to the edited event; empty by default.
     */
    ArrayList<ExampleCaseInfo> getAdditionalExampleCase() {
      return new ArrayList<>();
    }
  }

  /**
   * Reuses the whole edit flow with the EDIT type, so mouse rerouting and region binding also
   * apply while adding a sample.
   */
  private class KbAddSampleDialogCreator extends KbEditDialogCreator {
    
    KbAddSampleDialogCreator() {
      super("Add this sample");
    }
    
    @Override
    ArrayList<ExampleCaseInfo> getAdditionalExampleCase() {
      ArrayList<ExampleCaseInfo> list = new ArrayList<>();
      // The new example case has this sample's name and an empty second field.
      list.add(new ExampleCaseInfo(sampleName, ""));
      return list;
    }
  }
  
  /**
   * Read-only pane; the reviewer gets the event's id and revision token from the pane's
   * properties.
   */
  private class KbReviewDialogCreator extends KbDialogCreator {
    KbReviewDialogCreator() {
      super(KbDialogType.REVIEW, "Approve", false);
    }

    @Override
    Dialog<ButtonType> createConstitutionalDialog(ConstitutionalKbEventPane pane) {
      final HBox eventUI = pane.build();
      final ConstitEventKbModelProperties props = pane.getDtoProperties();
      final KbId regionId = props.getRegionIdProperty().get();
      final RevToken revToken = props.getModel().getAudit().getRevToken();
      final EventKind eventKind = props.getModel().getEventKind();

      final ConstitutionalKbReviewer kbReviewer = new ConstitutionalKbReviewer(tracksController, eventKind, regionId, revToken, remoteKb);

      return new JFXReviewDialog(pane.getWindowTitle(), eventUI, pane.getAuditForm(), kbReviewer);
    }

    @Override
    Dialog<ButtonType> createOncologyDialog(OncologyKbEventPane pane) {
      final HBox eventUI = pane.build();
      final OncolEventKbModelProperties props = pane.getDtoProperties();
      final KbId regionId = props.getRegionIdProperty().get();
      final RevToken revToken = props.getModel().getAudit().getRevToken();
      final EventKind eventKind = props.getModel().getEventKind();

      final OncologyKbReviewer kbReviewer = new OncologyKbReviewer(tracksController, eventKind, regionId, revToken, remoteKb);

      return new JFXReviewDialog(pane.getWindowTitle(), eventUI, pane.getAuditForm(), kbReviewer);
    }

  }

  private class KbDeleteDialogCreator extends KbDialogCreator {
    KbDeleteDialogCreator() {
      super(KbDialogType.DELETE, "Delete", false); // The event is shown read-only while deleting.
    }

    /**
     * The deleter is built from the region id alone, with no revision token.
     */
    @Override
    Dialog<ButtonType> createConstitutionalDialog(ConstitutionalKbEventPane pane) {
      final HBox eventUI = pane.build();
      final ConstitEventKbModelProperties props = pane.getDtoProperties();
      final KbId regionId = props.getRegionIdProperty().get();
      final EventKind eventKind = props.getModel().getEventKind();

      final KbDeleter kbDeleter = new KbDeleter.ConstitutionalDeleter(tracksController, eventKind, regionId, remoteKb);
      return new JFXDeleteDialog(pane.getWindowTitle(), eventUI, pane.getAuditForm(), kbDeleter);
    }

    @Override
    Dialog<ButtonType> createOncologyDialog(OncologyKbEventPane pane) {
      final HBox eventUI = pane.build();
      final OncolEventKbModelProperties props = pane.getDtoProperties();
      final KbId regionId = props.getRegionIdProperty().get();
      final EventKind eventKind = props.getModel().getEventKind();

      final KbDeleter kbDeleter = new KbDeleter.OncologyDeleter(tracksController, eventKind, regionId, remoteKb);
      return new JFXDeleteDialog(pane.getWindowTitle(), eventUI, pane.getAuditForm(), kbDeleter);
    }
  }

  /**
   * While an EDIT dialog is open, whether Modify or Add this sample, press, release, move and drag
   * all go to the coordinator instead of the default string-track handling.
   */
  protected class KBRegionTrackMouseAdapter extends StringTrackMouseAdapter {
    protected KBRegionTrackMouseAdapter() {
      super();
    }

    @Override
    public void mousePressed(ContinuousMouseEvent e) {
      if (kbDialogShowing == KbDialogType.EDIT) {
        kbEditDialogCoordinator.mousePressed(e);
      } else {
        super.mousePressed(e);
      }
    }

    @Override
    public void mouseReleased(ContinuousMouseEvent e) {
      if (kbDialogShowing == KbDialogType.EDIT) {
        kbEditDialogCoordinator.mouseReleased(e);
      } else {
        super.mouseReleased(e);
      }
    }

    @Override
    public void mouseMoved(ContinuousMouseEvent e) {
      if (kbDialogShowing == KbDialogType.EDIT) {
        kbEditDialogCoordinator.mouseMoved(e);
      } else {
        super.mouseMoved(e);
      }
    }

    @Override
    public void mouseDragged(ContinuousMouseEvent e) {
      if (kbDialogShowing == KbDialogType.EDIT) {
        kbEditDialogCoordinator.mouseDragged(e);
      } else {
        super.mouseDragged(e);
      }
    }
  }
}
