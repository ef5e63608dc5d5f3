/*
 * PubMed reference editor for oncology data. The base pane manages the rows, and this class turns
 * an id and note into an OncoPubMedInfo.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.OncoPubMedInfo;

/**
 * Editor of the PubMed references of an oncology KB entry or profile.
 */
public class OncoPubMedInfoEditorPane extends AbstractPubMedInfoEditorPane<OncoPubMedInfo> {

    public OncoPubMedInfoEditorPane(boolean isEditable) {
        super(isEditable);
    }

    /**
     * Only the PubMed id and the note are set on the built reference.
     */
    @Override
    public OncoPubMedInfo makeRowItem(String pubMedId, String note) {
        return OncoPubMedInfo.oncoPubMedInfoBuilder().pubMedId(pubMedId).note(note).build();
    }
}
