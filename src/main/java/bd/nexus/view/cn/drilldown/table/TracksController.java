/*
 * Links the genome tracks to the events table through the filtered row sorter and the call data
 * controller. Tracks name a call by type, chromosome and call index. rowOf maps that key to a
 * table model row through a lazily built map, which any call data change discards. Sorter events
 * rebuild the tracks and repaint the receivers given to setUpdateReceivers. It also keeps the KB
 * region tracks, reloading them when their entries change, and records open KB dialogs by key,
 * passing each start and finish on to the sample review controller under the object's lock.
 */
package bd.nexus.view.cn.drilldown.table;

import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.KbDialogManipulator;
import bd.nexus.view.cn.drilldown.KbDialogType;
import bd.nexus.view.cn.drilldown.UpdateableTrack;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallListSelectionModel;
import bd.nexus.view.cn.drilldown.kb.KbProgressObserver;
import bd.nexus.view.cn.drilldown.kb.KbProgressObserverKey;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.nexus.view.cn.drilldown.tracks.CallIndexCache;
import bd.nexus.view.cn.drilldown.tracks.KBRegionTrack;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.nexus.view.track.Trax;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.swing.RowSorter;

import legacy.bd.ui.continuous.ViewerPanel;

/**
 * Connects the tracks to the events table: a click on an event in a track selects its table row,
 * the tracks show only the events the table's filters let through, and they are rebuilt when the
 * filters change. It also keeps the KB region tracks and the KB dialogs open on them.
 */
public class TracksController implements TableSvEvents, KbProgressObserver {
    /**
     * Its model rows are the call data controller's rows. An SV row counts as included when it has
     * a view index.
     */
    private final RowSorter<?> filteredRowSorter;
    private final CallIndexCache callIndexCache;
    private final CallDataController callDataController;
    private final SampleCallListSelectionModel selectionModel;
    private final SampleReviewController sampleReviewController;
    private final List<KBRegionTrack> kbRegionTracks = new ArrayList<>();
    /**
     * Open KB dialogs by key, in the order they started. Guarded by this.
     */
    private final Map<KbProgressObserverKey, KbDialogManipulator> kbProgress = new LinkedHashMap<>();
    /**
     * Table row of each call by (type, chromosome, call index); rebuilt after the call data changes.
     */
    private Map<CallKey, Integer> rowsByCall;
    /**
     * Null until setUpdateReceivers is called; until then filterChanged skips the tracks.
     */
    private Trax trax;
    /**
     * Starts empty so that filterChanged works before setUpdateReceivers.
     */
    private List<Component> updateReceivers = new ArrayList<>();

    public TracksController(RowSorter<?> filteredRowSorter, CallIndexCache callIndexCache,
                            CallDataController callDataController, SampleCallListSelectionModel selectionModel,
                            SampleReviewController sampleReviewController) {
        this.filteredRowSorter = filteredRowSorter;
        this.callIndexCache = callIndexCache;
        this.callDataController = callDataController;
        this.selectionModel = selectionModel;
        this.sampleReviewController = sampleReviewController;
        // Dropping the map makes the next rowOf rebuild it from the new data instead of returning
        // old rows.
        callDataController.addCallDataListener(e -> rowsByCall = null);
        // Any sorter event, a new sort order or a new filter, rebuilds the tracks.
        filteredRowSorter.addRowSorterListener(e -> filterChanged());
    }

    /**
     * Every receiver is repainted, and the tracks of trax rebuilt, when the filtered rows change.
     */
    public void setUpdateReceivers(Trax trax, Component... receivers) {
        this.trax = trax;
        // Copied into a new list, so later writes to the caller's array do not change the
        // receivers.
        this.updateReceivers = new ArrayList<>(Arrays.asList(receivers));
    }

    private void filterChanged() {
        if (trax != null) {
            for (UpdateableTrack track : trax.getUpdateableTracks()) {
                // Every track recomputes its structure before trax is repainted once.
                track.structureChanged();
            }
            trax.repaint();
        }
        for (Component receiver : updateReceivers) {
            if (receiver instanceof ViewerPanel) {
                ((ViewerPanel) receiver).hardRepaint();
            } else {
                receiver.repaint();
            }
        }
    }

    // ---- calls

    public boolean isEventIncluded(CallDetails.CallType callType, int chrom, int callIndex) {
        // Inclusion is read from the call index cache rather than from the row sorter.
        return callIndexCache.includeCall(callType, chrom, callIndex);
    }

    public CallDetails getDetail(CallDetails.CallType callType, int chrom, int callIndex) {
        Integer row = rowOf(callType, chrom, callIndex);
        // Null when no table row holds that call.
        return row == null ? null : callDataController.getDetail(row);
    }

    /**
     * Selects the call's table row, which the table and the tracks then follow.
     */
    public void selectEvent(CallDetails.CallType callType, int chrom, int callIndex) {
        Integer row = rowOf(callType, chrom, callIndex);
        if (row != null) {
            selectEvent(row);
        }
    }

    /**
     * Selects a table row by model index; a row filtered out of the table cannot be selected.
     */
    public void selectEvent(int tableModelIndex) {
        // Wrapping the clear and the add in an adjusting pair lets listeners that wait for the end
        // of adjusting see one change, not an empty selection followed by the new one.
        selectionModel.setValueIsAdjusting(true);
        selectionModel.clearSelection();
        selectionModel.addModelSelectionInterval(tableModelIndex, tableModelIndex);
        selectionModel.setValueIsAdjusting(false);
    }

    private Integer rowOf(CallDetails.CallType callType, int chrom, int callIndex) {
        // Built on first use after each data change with one pass over all call rows; later
        // lookups are hash lookups.
        if (rowsByCall == null) {
            Map<CallKey, Integer> rows = new HashMap<>();
            int count = callDataController.getCallDetailsCount();
            for (int row = 0; row < count; row++) {
                CallDetails det = callDataController.getDetail(row);
                // Only rows below getCallDetailsCount are scanned. If two rows share a key, the
                // later row wins.
                rows.put(new CallKey(det.callType, det.region.chromosome(), det.callIndex), row);
            }
            rowsByCall = rows;
        }
        return rowsByCall.get(new CallKey(callType, chrom, callIndex));
    }

    // ---- SV events

    public boolean hasSvData() {
        return callDataController.hasSvData();
    }

    public SvEventDetails getSvDetail(int index) {
        return callDataController.getSvEvent(index);
    }

    @Override
    public Map<Integer, SvEventDetails> getIncludedSvEvents() {
        Map<Integer, SvEventDetails> result = new LinkedHashMap<>();
        // Taking the smaller count keeps both calls within the rows each side knows. With 120
        // controller rows and 118 sorter rows, only rows below 118 are checked.
        int count = Math.min(callDataController.getCount(), filteredRowSorter.getModelRowCount());
        // SV rows are sought only after the call rows, starting at getCallDetailsCount.
        for (int row = callDataController.getCallDetailsCount(); row < count; row++) {
            // convertRowIndexToView returns -1 for a row the filter hides, so only shown rows are
            // kept.
            if (callDataController.isSvEvent(row) && filteredRowSorter.convertRowIndexToView(row) >= 0) {
                result.put(row, callDataController.getSvEvent(row));
            }
        }
        return result;
    }

    /**
     * The included SV events with a part on the chromosome.
     */
    public Map<Integer, SvEventDetails> getIncludedSvEvents(String chromName) {
        Map<Integer, SvEventDetails> result = new LinkedHashMap<>();
        for (Map.Entry<Integer, SvEventDetails> entry : getIncludedSvEvents().entrySet()) {
            // An event is kept when it has an enclosing region on that chromosome. The row order
            // of the full map is preserved.
            if (entry.getValue().getEnclosingChromRegion(chromName).isPresent()) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    public void selectSvEvent(UUID svEventId) {
        // Nothing happens when no SV event has that id. Otherwise p.first is selected as the model
        // row.
        callDataController.findSvCallById(svEventId).ifPresent(p -> selectEvent(p.first));
    }

    // ---- KB tracks and dialogs

    public void addKbRegionTrack(KBRegionTrack track) {
        kbRegionTracks.add(track);
    }

    /**
     * When a KB track is shown, the hidden tracks of the same kind load their entries too, so that
     * pending versions of approved entries are known.
     */
    public void initCounterpartNonVisibleKbTrackData(EventKind eventKind, ApprovalStatus shownStatus) {
        for (KBRegionTrack track : kbRegionTracks) {
            // Only hidden tracks of the same kind and another status load. Visible tracks and
            // tracks of the shown status are left as they are.
            if (track.getEventKind() == eventKind && track.getApprovalStatus() != shownStatus && !track.isVisible()) {
                track.setEvents();
            }
        }
    }

    /**
     * Whether the entry has a version waiting for review.
     */
    public boolean kbRegionTrackHasPendingEvent(EventKind eventKind, UUID uuid) {
        for (KBRegionTrack track : kbRegionTracks) {
            // Only tracks of TO_BE_REVIEWED entries count, so the result is false when no such
            // track has been added.
            if (track.getEventKind() == eventKind && track.getApprovalStatus() == ApprovalStatus.TO_BE_REVIEWED
                    && track.hasEvent(uuid)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void kbEntriesChanged(EventKind eventKind, ApprovalStatus... approvalStatuses) {
        // When no statuses are given, no track reloads.
        List<ApprovalStatus> statuses = Arrays.asList(approvalStatuses);
        for (KBRegionTrack track : kbRegionTracks) {
            if (track.getEventKind() == eventKind && statuses.contains(track.getApprovalStatus())) {
                track.setEvents();
            }
        }
    }

    @Override
    public synchronized void kbProgressStart(KbProgressObserverKey key, KbDialogManipulator dialogManipulator) {
        // put replaces any dialog already recorded under an equal key.
        kbProgress.put(key, dialogManipulator);
        // The map and the review controller are both updated under this object's lock, so other
        // synchronized callers see them change together.
        sampleReviewController.kbProgressStart(key, dialogManipulator);
    }

    @Override
    public synchronized void kbProgressFinish(KbProgressObserverKey key) {
        kbProgress.remove(key);
        sampleReviewController.kbProgressFinish(key);
    }

    /**
     * The open dialog for the key, or null.
     */
    public synchronized KbDialogManipulator getKbProgress(KbProgressObserverKey key) {
        return kbProgress.get(key);
    }

    public synchronized boolean isKbSubmissinInProgress() {
        // A new key is built on each call, so the check depends on KbProgressObserverKey equality
        // with the key given to kbProgressStart.
        return kbProgress.containsKey(new KbProgressObserverKey(KbDialogType.SUBMIT));
    }

    /**
     * Value key for rowsByCall. equals and hashCode use the same three fields, so equal keys hash
     * alike.
     */
    private static final class CallKey {
        private final CallDetails.CallType callType;
        private final int chrom;
        private final int callIndex;

        CallKey(CallDetails.CallType callType, int chrom, int callIndex) {
            this.callType = callType;
            this.chrom = chrom;
            this.callIndex = callIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CallKey)) {
                return false;
            }
            CallKey k = (CallKey) o;
            return callType == k.callType && chrom == k.chrom && callIndex == k.callIndex;
        }

        @Override
        public int hashCode() {
            return Objects.hash(callType, chrom, callIndex);
        }
    }
}
