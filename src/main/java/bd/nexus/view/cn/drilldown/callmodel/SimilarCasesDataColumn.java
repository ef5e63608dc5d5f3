/*
 * Provides a call-table column that shows, per row or SV event, how many matching samples there
 * are (the event's own sample included) out of the total sample count. It listens to
 * MatchingSampleCountDataManager. When an update starts, a progress icon in the column header
 * starts. When the update ends, the icon stops and, if the column is still in the table's column
 * model, the CallDataController is told its data changed. The listener field keeps a reference to
 * the adapter passed to addWeakUpdateListener for as long as the column lives.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.elements.EventTrackElement;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.uiutil.components.ColumnHeaderRendererWithLoading;

import java.util.Enumeration;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class SimilarCasesDataColumn extends DataColumn<SimilarCasesDataColumn.SimilarCasesCellValue> {
    private final String name;
    private final MatchingSampleCountDataManager matchDataModel;
    private final MatchingSampleCountDataManager.MatchDataUpdateListener similarDataChangeListener;
    private final JTable table;
    private final CallDataController callDataController;

    /**
     * Header icon whose repaint redraws the whole table header, where the loading renderer draws
     * it.
     */
    private final CompilationIcon icon = new CompilationIcon() {
        @Override
        protected void repaint() {
            SimilarCasesDataColumn.this.table.getTableHeader().repaint();
        }
    };

    public SimilarCasesDataColumn(String name, TableColumn col, CallDataController callDataController, MatchingSampleCountDataManager matchDataModel, JTable table) {
        super(col, SimilarCasesCellValue.class, name);
        this.name = name;
        this.matchDataModel = matchDataModel;
        this.callDataController = callDataController;

        similarDataChangeListener = new MatchingSampleCountDataManager.MatchDataUpdateAdapter() {
            @Override
            public void updateStarted() {
                icon.startProgress();
            }

            @Override
            public void updateEnded() {
                icon.stop();
                // The data is calculated by the call data controller, not by this column,
                // so only notify it while the column is part of the table.
                if (tableContainThisColumn()) {
                    callDataController.dataColumnChanged();
                }

            }
        };
        this.matchDataModel.addWeakUpdateListener(similarDataChangeListener);
        col.setIdentifier(name);
        col.setHeaderValue(name);
        col.setHeaderRenderer(new ColumnHeaderRendererWithLoading(icon));
        // If an update is already running when the column is built, the icon starts at once
        // instead of waiting for the next updateStarted.
        if (this.matchDataModel.isWorking()) {
            icon.startProgress();
        }
        this.table = table;
    }

    @Override
    public SimilarCasesCellValue getValueAt(int row) {
        CallDetails det = callDataController.getDetail(row);
        Integer count = matchDataModel.getCountWithSelfIncluded(det);

        int samplecount = matchDataModel.getSampleCount();
        return new SimilarCasesCellValue(count != null ? count : -1, samplecount);
    }

    @Override
    public SimilarCasesCellValue getValueAt(SvEventDetails svDetails) {
        Integer count = matchDataModel.getCountWithSelfIncluded(svDetails);

        int samplecount = matchDataModel.getSampleCount();
        return new SimilarCasesCellValue(count != null ? count : -1, samplecount);
    }

    /**
     * Matches by identifier, which the constructor set to the column name, so a column removed
     * from the column model is not found.
     */
    private boolean tableContainThisColumn() {
        TableColumnModel cm = table.getColumnModel();
        Object id = column.getIdentifier();
        Enumeration<TableColumn> enu = cm.getColumns();
        boolean found = false;
        while (enu.hasMoreElements()) {
            TableColumn c = enu.nextElement();
            if (id.equals(c.getIdentifier())) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static class SimilarCasesCellValue implements Comparable<SimilarCasesCellValue> {
        private int count;
        private int samples;

        public SimilarCasesCellValue(int count, int sampleCount) {
            this.count = count;
            this.samples = sampleCount;
        }

        @Override
        public String toString() {
            // Text is empty when the count is unknown (-1) or there are no samples. Otherwise, for
            // example, a count of 3 out of 40 samples is formatted by getFreqTooltip(3, 40).
            if (count >= 0 && samples > 0) {
                return EventTrackElement.getFreqTooltip(count, samples);
            } else {
                return "";
            }
        }

        @Override
        public int compareTo(SimilarCasesCellValue that) {
            return this.count - that.count;
        }
    }
}
