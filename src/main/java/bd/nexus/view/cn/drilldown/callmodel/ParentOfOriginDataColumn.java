/*
 * Reads each call's parent of origin from the call data controller, giving null for SV rows and
 * for calls that have none. Nothing is computed until setParentOfOriginUserInteraction supplies
 * the interaction. From then on, its update-ended event repaints the table so that new values
 * appear. tableChanged queues the call of each qualifying single-row event and schedules one
 * runPending on the event queue when the first call is queued. runPending hands the batch to
 * runParentOfOrigin, which splits the calls by type for the interaction.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOrigin;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginUserInteraction;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * Shows each call's parent of origin. Without a parent of origin interaction (a sample that is not
 * a proband with a linked parent) the cells stay empty. A call added or changed in the table gets
 * its parent of origin computed again; the single-row events of one edit are run together.
 */
public class ParentOfOriginDataColumn extends DataColumn<ParentOfOrigin> {
    private final CallDataController callDataController;
    private final JTable table;
    /**
     * Calls waiting for the scheduled run. The set keeps arrival order and drops a call equal to
     * one already queued, so several updates to one row in an edit compute it once.
     */
    private final Set<CallDetails> pending = new LinkedHashSet<>();

    private ParentOfOriginUserInteraction poui;

    public ParentOfOriginDataColumn(String name, TableColumn col, CallDataController callDataController, JTable table) {
        super(col, ParentOfOrigin.class, name);
        this.callDataController = callDataController;
        this.table = table;
        // The identifier and header are both the given name, which is what column lookups by name
        // use.
        col.setIdentifier(name);
        col.setHeaderValue(name);
    }

    public void setParentOfOriginUserInteraction(ParentOfOriginUserInteraction poui) {
        this.poui = poui;
        poui.addParentOfOriginUpdateListener(new ParentOfOriginUserInteraction.Listener() {
            @Override
            public void updateStarted() {
            }

            @Override
            public void updateEnded() {
                // The table is repainted after each update run, so the cells pick up the parent of
                // origin values stored on the calls.
                table.repaint();
            }
        });
    }

    @Override
    public ParentOfOrigin getValueAt(int row) {
        // An empty Optional becomes null, which shows as an empty cell.
        return callDataController.getDetail(row).getParentOfOrigin().orElse(null);
    }

    @Override
    public ParentOfOrigin getValueAt(SvEventDetails svDetails) {
        // Structural variant events have no parent of origin.
        return null;
    }

    /** Clears the probe colours that parent of origin gave the call. */
    public void resetParentOfOrigin(CallDetails.CallType callType, Integer callValue, ChromosomeRegion callRegion) {
        if (poui != null) {
            poui.resetParentOfOrigin(callType, callValue, callRegion);
        }
    }

    /** Computes the parent of origin of the calls again, in the background. */
    public void runParentOfOrigin(List<CallDetails> details) {
        // Without an interaction there is nothing to compute, so the request is dropped.
        if (poui == null) {
            return;
        }
        List<CallDetails> cn = new ArrayList<>();
        List<CallDetails> snp = new ArrayList<>();
        List<CallDetails> seqVar = new ArrayList<>();
        for (CallDetails detail : details) {
            // Calls of any other type are skipped, since the interaction takes only CN, SNP and
            // sequence variant lists.
            switch (detail.callType) {
                case CN:
                    cn.add(detail);
                    break;
                case SNP:
                    snp.add(detail);
                    break;
                case SEQVAR:
                    seqVar.add(detail);
                    break;
                default:
                    break;
            }
        }
        // The interaction is not called when none of the calls has a handled type.
        if (!cn.isEmpty() || !snp.isEmpty() || !seqVar.isEmpty()) {
            poui.populateParentOfOrigin(cn, snp, seqVar);
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        int row = e.getFirstRow();
        // Only single-row inserts and updates name a call; header and all-rows events do not.
        if (poui == null || row < 0 || row != e.getLastRow() || e.getType() == TableModelEvent.DELETE
                || callDataController.isSvEvent(row)) {
            // Deletes are skipped because the row no longer holds the call, and SV rows have no
            // parent of origin.
            return;
        }
        // A run is scheduled only when the queue is empty, so all events raised in one event-queue
        // turn share it. For example, three rows updated in one edit give three adds, one
        // scheduled run and one populate call.
        if (pending.isEmpty()) {
            SwingUtilities.invokeLater(this::runPending);
        }
        pending.add(callDataController.getDetail(row));
    }

    private void runPending() {
        // The queue is copied and cleared before the run, so events raised while it runs start a
        // new batch.
        List<CallDetails> details = new ArrayList<>(pending);
        pending.clear();
        runParentOfOrigin(details);
    }
}
