/*
 * Keeps one action's name and enabled state in step with the table's shown rows, their marked
 * flags and the edit privileges; when used, it marks or clears all shown events in one bulk call.
 * Data, filter and privilege changes all schedule update on the event queue rather than running it
 * at once, so it reads the table after the table's own listeners have run. Rows are taken in view
 * order and converted to model indexes, which both the marking and the check use.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.callmodel.CallDataChangeEvent;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterChangeListener;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinator;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeChangeListener;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeEvent;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;

/**
 * Selects for export and report (the "Select" column) every event the table shows, all at once;
 * when each shown event is selected already it clears them instead. Events can only be changed in
 * edit mode.
 */
public class ExportMarkedEventsAggAction extends AbstractAction
        implements ModelFilterChangeListener, SampleReviewPrivilegeChangeListener {

    private static final String SELECT_ALL = "Select All Shown Events";
    private static final String CLEAR_ALL = "Clear Selection of Shown Events";

    private final SelectableTablePanel tablePanel;
    private final SampleCallModel sampleCallModel;
    private final CallDataController callDataController;
    private final SampleReviewPrivilegesState lockEditPrivs;

    public ExportMarkedEventsAggAction(SelectableTablePanel tablePanel, SampleCallModel sampleCallModel,
                                       CallDataController callDataController, ModelFilterCoordinator modelFilterCoordinator,
                                       SampleReviewPrivilegesState lockEditPrivs) {
        super(SELECT_ALL);
        this.tablePanel = tablePanel;
        this.sampleCallModel = sampleCallModel;
        this.callDataController = callDataController;
        this.lockEditPrivs = lockEditPrivs;
        putValue(SHORT_DESCRIPTION, "Selects every event shown in the table for export and report");
        modelFilterCoordinator.addModelFilterChangeListener(this);
        lockEditPrivs.addWeakListener(this);
        // Sets the initial name and enabled state before any change arrives.
        update();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        List<Integer> shown = shownModelRows();
        if (!shown.isEmpty()) {
            // Marks all when any shown event is unmarked, and clears all only when every one is
            // marked: with three shown and two marked, all three become marked. Nothing is sent
            // for an empty table.
            callDataController.bulkModifyEventMarked(shown, !allMarked(shown));
        }
    }

    @Override
    public void callDataChanged(CallDataChangeEvent event) {
        updateLater();
    }

    @Override
    public void filterChanged(RowFilter<SampleCallModel, Integer> rowFilter) {
        updateLater();
    }

    @Override
    public void samplePrivilegeChanged(SampleReviewPrivilegeEvent event) {
        updateLater();
    }

    // The table takes the new filter and data in its own listeners, which may run after this one;
    // a save started by a deletion changes the privileges before the table has the deletion.
    private void updateLater() {
        SwingUtilities.invokeLater(this::update);
    }

    private void update() {
        List<Integer> shown = shownModelRows();
        // An empty table would count as all marked, so it is kept on SELECT_ALL and disabled.
        putValue(NAME, !shown.isEmpty() && allMarked(shown) ? CLEAR_ALL : SELECT_ALL);
        setEnabled(lockEditPrivs.canEditEvents() && !shown.isEmpty());
    }

    private List<Integer> shownModelRows() {
        JTable table = tablePanel.getTable();
        List<Integer> rows = new ArrayList<>(table.getRowCount());
        for (int row = 0; row < table.getRowCount(); row++) {
            // The table may be sorted or filtered, so view rows are turned into the model indexes
            // that the call model and controller use.
            rows.add(table.convertRowIndexToModel(row));
        }
        return rows;
    }

    private boolean allMarked(List<Integer> modelRows) {
        for (int index : modelRows) {
            // Structural-variant rows keep their flag on the SV event; the others keep it on the
            // row's detail.
            boolean marked = sampleCallModel.isSvEvent(index)
                    ? sampleCallModel.getSvEvent(index).isEventMarked()
                    : sampleCallModel.getDetail(index).eventMarked;
            if (!marked) {
                // Stops at the first unmarked event; an empty list counts as all marked.
                return false;
            }
        }
        return true;
    }
}
