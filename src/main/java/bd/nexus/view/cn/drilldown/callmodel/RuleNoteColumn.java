/*
 * Shows each event's classification note from the shared script processor. Table rows are read by
 * position from the processor's note list, and structural variants are looked up by unique id.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.List;

import javax.swing.table.TableColumn;

/**
 * The explanation a decision-tree script gives for each event's classification. Rows are empty
 * until the script has been evaluated.
 */
public class RuleNoteColumn extends AbstractRuleDataColumn {

    public RuleNoteColumn(SampleCallModel sampleCallModel, TableColumn column, DtScriptProcessor proc, String name) {
        super(sampleCallModel, column, proc, name);
    }

    @Override
    public String getValueAt(int row) {
        List<String> notes = proc.getNotes();
        // A row past the end of the note list gives null, an empty cell, so rows stay blank until
        // the notes exist.
        return row < notes.size() ? notes.get(row) : null;
    }

    @Override
    public String getValueAt(SvEventDetails svDetails) {
        return proc.getSvNotes(svDetails.getUid());
    }
}
