/*
 * Makes each new PubMed reference row of a constitutional entry from the accepted id and its note.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.PubMedInfo;

/**
 * Editor of the PubMed references of a constitutional KB entry.
 */
public class ConstitPubMedInfoEditorPane extends AbstractPubMedInfoEditorPane<PubMedInfo> {

    public ConstitPubMedInfoEditorPane(boolean isEditable) {
        super(isEditable);
    }

    @Override
    public PubMedInfo makeRowItem(String pubMedId, String note) {
        return PubMedInfo.builder().pubMedId(pubMedId).note(note).build();
    }
}
