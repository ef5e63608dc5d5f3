/*
 * Creates constitutional and oncology PubMed editor panes from the editable flag; a subclass
 * overrides these methods to add controls to the panes.
 */
package bd.uiutil.fxcomponents;

import bd.nexus.view.cn.drilldown.kb.ConstitPubMedInfoEditorPane;
import bd.nexus.view.cn.drilldown.kb.OncoPubMedInfoEditorPane;

/**
 * Makes the PubMed reference editors of the KB forms; a pane given another delegate gets other
 * editors.
 */
public class PubMedInfoEditorDelegate {

    public ConstitPubMedInfoEditorPane createConstitutionalPubMedPane(boolean editable) {
        return new ConstitPubMedInfoEditorPane(editable);
    }

    public OncoPubMedInfoEditorPane createOncologyPubMedPane(boolean editable) {
        return new OncoPubMedInfoEditorPane(editable);
    }
}
