/*
 * Creates constitutional and oncology gene editor panes, passing on the editable flag and organism
 * unchanged; each call returns a new pane.
 */
package bd.uiutil.fxcomponents;

import bd.nexus.view.cn.drilldown.kb.ConstitGeneEditorPane;
import bd.nexus.view.cn.drilldown.kb.OncoGeneEditorPane;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Makes the relevant-gene editors of the KB forms; a pane given another delegate gets other
 * editors.
 */
public class GeneEditorDelegate {

    public ConstitGeneEditorPane createConstitutionalGeneEditorPane(boolean editable, OrganismInfo organism) {
        return new ConstitGeneEditorPane(editable, organism);
    }

    public OncoGeneEditorPane createOncologyGeneEditorPane(boolean editable, OrganismInfo organism) {
        return new OncoGeneEditorPane(editable, organism);
    }
}
