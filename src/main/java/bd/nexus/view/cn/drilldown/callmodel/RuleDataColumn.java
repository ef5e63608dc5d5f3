/*
 * Shows each event's classification from the shared script processor. Table rows are read by
 * position from the processor's list, and structural variants are looked up by unique id.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.List;

import javax.swing.table.TableColumn;

/**
 * The classification a decision-tree script gives each event. Rows are empty until the script
 * has been evaluated.
 */
public class RuleDataColumn extends AbstractRuleDataColumn {

    public RuleDataColumn(SampleCallModel sampleCallModel, TableColumn column, DtScriptProcessor proc, String name) {
        super(sampleCallModel, column, proc, name);
    }

    @Override
    public String getValueAt(int row) {
        List<String> classifications = proc.getClassifications();
        // A row past the end of the processor's list gives null, an empty cell. The list is empty
        // or short until the script has been evaluated.
        return row < classifications.size() ? classifications.get(row) : null;
    }

    @Override
    public String getValueAt(SvEventDetails svDetails) {
        // Structural variants are looked up by uid, not by row position.
        return proc.getSvClassification(svDetails.getUid());
    }
}
