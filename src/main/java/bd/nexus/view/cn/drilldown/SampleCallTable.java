/*
 * A MultisortingTable for sample calls that returns -1 for out-of-range row conversions and turns
 * every non-header model change into a whole-table change. During updates it keeps the selection
 * by model index when a SampleCallListSelectionModel is installed. It holds note and audit-log
 * editor references and builds HTML tooltips from cell text, truncated and wrapped.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.callmodel.SampleCallListSelectionModel;
import bd.nexus.view.cn.drilldown.table.MultisortingTable;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.stream.IntStream;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringEscapeUtils;

public class SampleCallTable extends MultisortingTable {

	public SampleCallTable(TableModel model) {
		super(model);
	}
	
	@Override
	public int convertRowIndexToView(int row) {
		// Any negative index maps to -1 instead of being passed to the sorter.
		if (row < 0) {
			return -1;
		} else {
			return super.convertRowIndexToView(row);
		}
	}

	@Override
	public int convertRowIndexToModel(int row) {
		// The upper bound is the view row count, so with 5 rows, index 5 or above returns -1.
		if (row < 0 || super.getRowCount() <= row) {
			return -1;
		} else {
			return super.convertRowIndexToModel(row);
		}
	}
	/**
	 * A single throwaway selection model shared by all instances and swapped in while an update is
	 * processed.
	 */
	static ListSelectionModel dummySelectionModel = new DefaultListSelectionModel();
	
	/**
	 * Header events pass through unchanged. Inserts and deletes are rebroadcast as all-rows
	 * changes without keeping the selection. Updates with the custom model first save the selected
	 * model indexes, then let the table's reset hit the dummy model, restore the saved indexes and
	 * only then reinstall the real model.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			super.tableChanged(e);
		} else {		
			// A TableModelEvent built from only its source means every row changed.
			TableModelEvent allRowsChangedEvent = new TableModelEvent((TableModel) e.getSource());
			if (e.getType() == TableModelEvent.INSERT || e.getType() == TableModelEvent.DELETE) {
				super.tableChanged(allRowsChangedEvent);
			} else {
				if (selectionModel instanceof SampleCallListSelectionModel) {
					SampleCallListSelectionModel realSelectionModel = (SampleCallListSelectionModel) selectionModel;
					int[] selectedModelIndexes = realSelectionModel.getSelectedModelIndexes();
					selectionModel = dummySelectionModel;
					super.tableChanged(allRowsChangedEvent);
					setSelectedModelIndexes(realSelectionModel, selectedModelIndexes);
					selectionModel = realSelectionModel;
				} else {
					super.tableChanged(allRowsChangedEvent);
				}
			}
		}
	}
	/**
	 * Wrapping the clear and re-adds in setValueIsAdjusting lets listeners treat them as one
	 * adjusting sequence; each saved index is re-added as a one-row interval.
	 */
	private void setSelectedModelIndexes(SampleCallListSelectionModel realSelectionModel, int[] modelIndexes) {
		realSelectionModel.setValueIsAdjusting(true);
		realSelectionModel.clearSelection();
		IntStream.of(modelIndexes).forEach(i -> realSelectionModel.addModelSelectionInterval(i, i));
		realSelectionModel.setValueIsAdjusting(false);
	}

	AbstractNoteEd noteEd;
	public void setNoteEd(AbstractNoteEd noteEd) {
		this.noteEd = noteEd;
	}
	AbstractNoteEd auditLogEd;
	public void setAuditLogEd(AbstractNoteEd noteEd) {
		this.auditLogEd = noteEd;
	}
	
	
	/************************************* Tool tip ***************************************************/
	
	final JLabel toolTipRenderer = new JLabel();
	
    /**
     * Shows the cell's text, and falls back to the default tooltip when the text is null, blank or
     * unreadable.
     */
    @Override
    public String getToolTipText(MouseEvent e) {
        String tip = null;
        Point p = e.getPoint();
        int rowIndex = rowAtPoint(p);
        int colIndex = columnAtPoint(p);

        try {
        	if (rowIndex >= 0) {
        		// A point outside every column gives colIndex -1, and a failing read there is
        		// absorbed by the catch below.
        		tip = getValueAt(rowIndex, colIndex).toString();
        	}
        } catch (RuntimeException e1) {
            // ignore failures while reading the cell value; fall back to the default tooltip
        }

        if (tip == null) {
			return super.getToolTipText(e);
		} else {
			if (tip.trim().length() == 0) {
				return super.getToolTipText(e);
			}
		}
        int max = 1024;
        if (tip.length() > max) {
        	// Cuts at the last space at or before 1024, or at 1024 if none is found; for 2000
        	// characters with that space at 1010, the tip becomes the first 1010 characters plus
        	// "...".
        	int space = tip.lastIndexOf(" ", max);
        	if (space > 0) {
        		max = space;
        	}
        	tip = tip.substring(0, max) + "...";
        }
        
        // Escape the tip so it is shown as plain text inside the HTML tooltip
        var htmlEscapedText = StringEscapeUtils.escapeHtml4(tip);
        
        var htmlTip = "<html><div>" + htmlEscapedText	+ "</div></html>";
        // The label is never displayed; it only measures the preferred width of the HTML so wide
        // text can be detected.
        toolTipRenderer.setText(htmlTip);
        
        // If the tip is too wide, force wrapping with fixed div width
        var maxWidth = 300;
        // Past 300 pixels, the div gets a fixed width of 300 so the tooltip wraps instead of
        // growing wider.
        if (toolTipRenderer.getPreferredSize().getWidth() > maxWidth) {
			htmlTip = "<html><div width='" + maxWidth + "'>" + htmlEscapedText + "</div></html>";
		}
        
        return htmlTip;
    }
}
