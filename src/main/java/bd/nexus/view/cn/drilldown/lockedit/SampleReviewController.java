/*
 * Coordinates the edit state of one sample review. The constructor registers a privilege listener,
 * and createActions then builds the edit, stop-editing, lock and UPD actions. updateActions
 * recomputes their enablement on the Swing thread whenever privileges, match-data updates,
 * parent-of-origin updates or counted workers change. Open KB dialogs are tracked by key, so
 * callers can ask whether any editing or reviewing dialog is open. Stop editing orders its save
 * behind other writes through the stage semaphore and then the persist lock.
 */
package bd.nexus.view.cn.drilldown.lockedit;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.core.StaleVersionException;
import bd.domainentities.core.WriteDeniedException;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.vardetail.VariantDetailsRegionSelectionData;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.ExportTableAction;
import bd.nexus.view.cn.drilldown.KbDialogManipulator;
import bd.nexus.view.cn.drilldown.KbDialogType;
import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.SampleUnstagePreconvertedData;
import bd.nexus.view.cn.drilldown.UpdAnalysisAction;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallData;
import bd.nexus.view.cn.drilldown.coordination.FilterController;
import bd.nexus.view.cn.drilldown.kb.KbProgressObserverKey;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginUserInteraction;
import bd.nexus.view.cn.drilldown.parentalanalysis.UpdAnalysis;
import bd.nexus.view.cn.drilldown.sidepanel.GenePanelsSidePanel;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelController;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.uiutil.BdProgresslessWorker;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;

/**
 * The edit side of one sample review: taking the sample into edit mode (staging it), stopping
 * edit mode (saving what is held in memory and giving the stage back) and locking the sample, all
 * checked against the sample version the review was loaded at. Actions are enabled from the
 * privileges state and held back while background work that feeds them (similar-case counts,
 * parent of origin, UPD analysis, saves) is running.
 */
public class SampleReviewController {

    /**
     * Dialog types that count as an edit transaction. VIEW and REVIEW count as reviewing instead,
     * so each type belongs to at most one of the two sets.
     */
    private static final Set<KbDialogType> EDITING_KB_DIALOGS = EnumSet.of(KbDialogType.EDIT, KbDialogType.SUBMIT, KbDialogType.DELETE);
    private static final Set<KbDialogType> REVIEWING_KB_DIALOGS = EnumSet.of(KbDialogType.VIEW, KbDialogType.REVIEW);

    private final String userName;
    private final SampleTypeModel sampleTypeModel;
    private final Sample sample;
    private final Project project;
    private final SampleReviewPrivilegesState privs;
    private final Action reloadSampleAction;
    /**
     * Shared with other writers of review data. StopEditingAction takes it only after acquiring
     * the stage semaphore.
     */
    private final Lock persistLock = new ReentrantLock();
    private final StageSemaphore stageSemaphore = new StageSemaphore();
    /**
     * Insertion-ordered, so the manipulator lists come back in the order the dialogs opened. A put
     * under an equal key replaces the manipulator but keeps the first position. The synchronized
     * methods guard it.
     */
    private final Map<KbProgressObserverKey, KbDialogManipulator> openKbDialogs = new LinkedHashMap<>();

    private PrefTree prefs;
    private ExportTableAction exportTableAction;
    private GenePanelController genePanelController;
    private boolean sampleHasBam;

    private SampleReviewAction editAction;
    private SampleReviewAction stopEditingAction;
    private SampleLockAction lockAction;
    private UpdAnalysisAction updAnalysisAction;

    /**
     * Set once setUpdAnalysis has run; until then the UPD action stays disabled.
     */
    private boolean hasUpdAnalysis = false;
    private boolean matchDataWorking = false;
    private boolean parentOfOriginWorking = false;
    /**
     * Workers reported through workerListener, which is handed to the UPD action. A count above
     * zero holds back every action.
     */
    private int runningWorkers = 0;

    /** Held here because the match data manager registers it weakly. */
    private final MatchingSampleCountDataManager.MatchDataUpdateListener matchDataListener =
            new MatchingSampleCountDataManager.MatchDataUpdateAdapter() {
                @Override
                public void updateStarted() {
                    matchDataWorking = true;
                    updateActions();
                }

                @Override
                public void updateEnded() {
                    matchDataWorking = false;
                    updateActions();
                }
            };

    private final ParentOfOriginUserInteraction.Listener parentOfOriginListener = new ParentOfOriginUserInteraction.Listener() {
        @Override
        public void updateStarted() {
            parentOfOriginWorking = true;
            updateActions();
        }

        @Override
        public void updateEnded() {
            parentOfOriginWorking = false;
            updateActions();
        }
    };

    private final WorkerStartAndDoneListener workerListener = new WorkerStartAndDoneListener() {
        @Override
        public void signalWorkerStart() {
            runningWorkers++;
            updateActions();
        }

        @Override
        public void signalWorkerDone() {
            // Clamped at zero so that an unmatched done signal cannot make the count negative. A
            // negative count would let the next start leave it at zero while a worker runs.
            runningWorkers = Math.max(0, runningWorkers - 1);
            updateActions();
        }
    };

    /**
     * Kept in a field so that it lives as long as the controller, since it is added through
     * addWeakListener.
     */
    private final SampleReviewPrivilegeChangeListener privilegeListener = event -> updateActions();

    /**
     * Registers the privilege listener at once; the actions do not exist until createActions runs.
     */
    public SampleReviewController(String userName, SampleTypeModel sampleTypeModel, Sample sample, Project project,
                                  SampleReviewPrivilegesState privs, Action reloadSampleAction) {
        this.userName = userName;
        this.sampleTypeModel = sampleTypeModel;
        this.sample = sample;
        this.project = project;
        this.privs = privs;
        this.reloadSampleAction = reloadSampleAction;
        privs.addWeakListener(privilegeListener);
    }

    public SampleReviewPrivilegesState getLockEditPrivs() {
        return privs;
    }

    public String getSampleName() {
        return sample.name();
    }

    /** Held by every write of review data to the sample, and by stop editing while it saves. */
    public Lock getPersistLock() {
        return persistLock;
    }

    public StageSemaphore getStageSemaphore() {
        return stageSemaphore;
    }

    /**
     * Must be called before createActions, which hands prefs to the lock action.
     */
    public void setPrefs(PrefTree prefs) {
        this.prefs = prefs;
    }

    public void setSampleHasBam(boolean sampleHasBam) {
        this.sampleHasBam = sampleHasBam;
    }

    public void setGenePanelController(GenePanelController genePanelController) {
        this.genePanelController = genePanelController;
    }

    /**
     * While this is unset, updateActions keeps the lock action disabled, and writeTable cannot
     * run.
     */
    public void setExportTableAction(ExportTableAction exportTableAction) {
        this.exportTableAction = exportTableAction;
    }

    /**
     * Builds the edit, stop-editing, lock and UPD actions. parentComp places their dialogs.
     * precomputeUnstageData runs on the event thread and gathers what the views hold in memory;
     * saveAndUnStage then stores it, gives the stage back and returns the sample's new version.
     */
    public void createActions(SampleInfo sampleInfo,
                              HPOAccessor hpoAccessor,
                              Component parentComp,
                              Supplier<SampleUnstagePreconvertedData> precomputeUnstageData,
                              Fun<SampleUnstagePreconvertedData, Integer> saveAndUnStage,
                              FilterController filterController,
                              GenePanelsSidePanel panelSidePanel,
                              GenePanelController panelController,
                              VariantDetailsRegionSelectionData varDetRegions,
                              CallDataController callDataController) {
        // Until this runs, editAction is null and setActionsEnabled does nothing.
        editAction = new EditSampleAction(parentComp);
        stopEditingAction = new StopEditingAction(parentComp, precomputeUnstageData, saveAndUnStage);
        // Receives this controller and the current prefs, so setPrefs must come first.
        lockAction = new SampleLockAction(this, privs, panelSidePanel, filterController.getBuiltinFilter(),
                panelController, sample, parentComp, project, sampleInfo, sampleTypeModel, hpoAccessor, prefs,
                varDetRegions, reloadSampleAction, new MarkedClassificationSummaryProducer(callDataController));
        updAnalysisAction = new UpdAnalysisAction(callDataController, workerListener);
        // Sets the initial enablement; otherwise the new actions would stay enabled, the
        // AbstractAction default, until a listener fires.
        updateActions();
    }

    public Action getEditAction() {
        return editAction;
    }

    public Action getStopEditingAction() {
        return stopEditingAction;
    }

    public Action getLockAction() {
        return lockAction;
    }

    public Action getUpdAnalysisAction() {
        return updAnalysisAction;
    }

    public void setUpdAnalysis(UpdAnalysis updAnalysis, SampleCallData callData,
                               ParentOfOriginUserInteraction poui, boolean updDone) {
        // Marks the analysis as present so that updateActions may enable UPD. The UPD action stays
        // disabled once updDone is true.
        updAnalysisAction.setUpdAnalysis(updAnalysis, callData, poui);
        updAnalysisAction.setUpdDone(updDone);
        hasUpdAnalysis = true;
        updateActions();
    }

    public void onFinishProbes() {
        updateActions();
    }

    public MatchingSampleCountDataManager.MatchDataUpdateListener getMatchDataListener() {
        return matchDataListener;
    }

    public ParentOfOriginUserInteraction.Listener getParentOfOriginListener() {
        return parentOfOriginListener;
    }

    /** A knowledge base dialog of this review has opened. */
    public synchronized void kbProgressStart(KbProgressObserverKey key, KbDialogManipulator dialogManipulator) {
        // An equal key replaces the earlier manipulator. All new SUBMIT dialogs share one key, so
        // only the latest of them is tracked.
        openKbDialogs.put(key, dialogManipulator);
    }

    /** A knowledge base dialog of this review has closed. */
    public synchronized void kbProgressFinish(KbProgressObserverKey key) {
        // Removing a key that is not present has no effect.
        openKbDialogs.remove(key);
    }

    /** Whether a knowledge base entry is being edited, submitted or deleted in an open dialog. */
    public synchronized boolean isEditKbTransactionInProgress() {
        return !getEditingKbDialogManipulators().isEmpty();
    }

    /**
     * Returns a fresh list, so callers can iterate it without holding this monitor.
     */
    public synchronized List<KbDialogManipulator> getEditingKbDialogManipulators() {
        return openKbDialogsOf(EDITING_KB_DIALOGS);
    }

    /** Whether a knowledge base entry is open for viewing or review. */
    public synchronized boolean isReviewKbInProgress() {
        return !getReviewingDialogManipulators().isEmpty();
    }

    public synchronized List<KbDialogManipulator> getReviewingDialogManipulators() {
        return openKbDialogsOf(REVIEWING_KB_DIALOGS);
    }

    /**
     * Called only from synchronized methods, which guard openKbDialogs. For example, with open
     * VIEW and EDIT dialogs, the editing set yields just the EDIT manipulator.
     */
    private List<KbDialogManipulator> openKbDialogsOf(Set<KbDialogType> types) {
        List<KbDialogManipulator> result = new ArrayList<>();
        for (Map.Entry<KbProgressObserverKey, KbDialogManipulator> entry : openKbDialogs.entrySet()) {
            if (types.contains(entry.getKey().getDialogType())) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

    /** Writes the events table as exported, for the copy kept with a locked sample. */
    public void writeTable(File file) throws IOException {
        // Needs setExportTableAction first; the lock action is enabled only once that has been
        // set.
        exportTableAction.writeTable(file);
    }

    /** Holds every action back while a server operation started by one of them runs. */
    public void disableActions() {
        // Disables all four actions without consulting privileges; a later updateActions restores
        // them.
        setActionsEnabled(false, false, false, false);
    }

    /** Enables each action as the privileges state and the running background work allow. */
    public void updateActions() {
        // Calls from other threads re-post this method to the event thread and return at once, so
        // Swing action state is changed only there.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::updateActions);
            return;
        }
        // isPersisting counts as background work, so a save in progress also holds back edit and
        // lock.
        boolean backgroundWork = matchDataWorking || parentOfOriginWorking || runningWorkers > 0 || privs.isPersisting();
        boolean editing = privs.isLockedForEditByMe();
        // Stop editing waits only on persisting and workers, not on match-data or parent-of-origin
        // work. Lock needs the review not to be in edit mode and an export action to be set. UPD
        // needs the event edit privilege, an analysis that is set and not yet done, and no
        // workers. For example, while editing with one worker running, stop editing, lock and UPD
        // are all off.
        setActionsEnabled(
                privs.canStartEditing() && !backgroundWork,
                editing && !privs.isPersisting() && runningWorkers == 0,
                !editing && privs.canStartEditing() && !backgroundWork && exportTableAction != null,
                editing && privs.canEditEvents() && runningWorkers == 0
                        && hasUpdAnalysis && !updAnalysisAction.isUpdDone());
    }

    private void setActionsEnabled(boolean edit, boolean stopEditing, boolean lock, boolean upd) {
        // One null check covers all four actions because createActions assigns them together
        // before it calls updateActions.
        if (editAction != null) {
            editAction.setEnabled(edit);
            stopEditingAction.setEnabled(stopEditing);
            lockAction.setEnabled(lock);
            updAnalysisAction.setEnabled(upd);
        }
    }

    /**
     * Takes the sample into edit mode by staging it for this user, after checking that nobody
     * changed it since the review was loaded.
     */
    private class EditSampleAction extends AbstractLockEditAction {

        EditSampleAction(Component parentComp) {
            super("Edit sample", SampleReviewController.this, SampleReviewController.this.sample,
                    SampleReviewController.this.reloadSampleAction, parentComp);
        }

        @Override
        protected LockEditActionResult doServerOp(Sample s) {
            // Compares the server's version with the version the review loaded. On a mismatch it
            // returns before staging, carrying the reload question as the message.
            LockEditActionResult result = performPreOpVersionCheck(s, privs.getVersionNumber(),
                    "Sample has been updated and must be reloaded before it can be edited.\nWould you like to reload?");
            if (result.type == LockEditResultType.VERSION_MISMATCH) {
                return result;
            }
            try {
                // Stage failures arrive wrapped in CompletionException, and the wrapped cause
                // decides the result.
                s.stage(userName, NexusUser.hostName());
            } catch (CompletionException e) {
                if (e.getCause() instanceof WriteDeniedException) {
                    WriteDeniedException denied = (WriteDeniedException) e.getCause();
                    result.type = LockEditResultType.CONFLICTING_EDITOR;
                    // The message names the user and host reported by the denial.
                    result.msg = "Sample is being edited by " + denied.user() + " on " + denied.hostName() + ".";
                    return result;
                }
                // The version changed between the check above and the stage call; this is treated
                // like the pre-check mismatch.
                if (e.getCause() instanceof StaleVersionException) {
                    result.type = LockEditResultType.VERSION_MISMATCH;
                    result.msg = "Sample has been updated and must be reloaded before it can be edited.\nWould you like to reload?";
                    return result;
                }
                // Any other cause is rethrown unchanged to the base action.
                throw e;
            }
            // The version after staging is returned in the result, together with SUCCESS.
            result.postVersion = s.getVersion();
            result.type = LockEditResultType.SUCCESS;
            return result;
        }

        @Override
        protected void commitToReviewState(LockEditActionResult r) {
            // Marks the review as edited by this user. When updateActions next runs, this makes
            // stop editing available and lock unavailable.
            privs.updateLockedForEditByMe(true);
        }
    }

    /**
     * Leaves edit mode: gathers the in-memory review data on the event thread, then, once every
     * write in flight is done, stores it and gives the stage back in the background.
     */
    private class StopEditingAction extends SampleReviewAction {
        private final Component parentComp;
        private final Supplier<SampleUnstagePreconvertedData> precompute;
        private final Fun<SampleUnstagePreconvertedData, Integer> saveAndUnStage;

        StopEditingAction(Component parentComp, Supplier<SampleUnstagePreconvertedData> precompute,
                          Fun<SampleUnstagePreconvertedData, Integer> saveAndUnStage) {
            super("Stop editing", SampleReviewController.this);
            this.parentComp = parentComp;
            this.precompute = precompute;
            this.saveAndUnStage = saveAndUnStage;
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            // Gathered on the event thread before anything else, so it reflects the views at the
            // moment of the click.
            final SampleUnstagePreconvertedData data = precompute.get();
            // Actions are held back and persisting is flagged before the worker starts, so a
            // second click cannot start another save.
            disableActions();
            privs.signalStartPersistence();
            new BdProgresslessWorker<Integer>() {
                @Override
                protected Integer build() {
                    // Waits for the stage semaphore first and then the persist lock, so that
                    // writes already in flight finish before the save. Both are released in
                    // reverse order even if saving throws.
                    stageSemaphore.acquireForStageChange();
                    persistLock.lock();
                    try {
                        // Returns the sample's new version after saving and unstaging.
                        return saveAndUnStage.eval(data);
                    } finally {
                        persistLock.unlock();
                        stageSemaphore.releaseAfterStageChange();
                    }
                }

                @Override
                protected void use(Integer version) {
                    // Sets the new version, leaves edit mode and clears persisting, all before
                    // updateActions, so that it sees the final state.
                    privs.updateVersion(version);
                    privs.updateLockedForEditByMe(false);
                    privs.signalDonePersistence();
                    updateActions();
                }

                @Override
                protected void failed(RuntimeException rte) {
                    // On failure, the review stays in edit mode with its old version. Only
                    // persisting is cleared, so stop editing becomes available again for a retry.
                    privs.signalDonePersistence();
                    updateActions();
                    JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parentComp),
                            "Could not save the sample:\n" + rte.getMessage(), "Stop Editing", JOptionPane.ERROR_MESSAGE);
                }
            }.start();
        }
    }
}
