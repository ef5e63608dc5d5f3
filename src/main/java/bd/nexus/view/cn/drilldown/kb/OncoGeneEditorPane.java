/*
 * Gene editor for oncology data that starts with an empty list and turns each entered name and
 * note into an OncoGeneInfo row.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.OncoGeneInfo;

import java.util.Collections;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Editor of the relevant genes of an oncology KB entry or profile.
 */
public class OncoGeneEditorPane extends AbstractGeneEditorPane<OncoGeneInfo> {

    public OncoGeneEditorPane(boolean isEditable, OrganismInfo organism) {
        super(Collections.emptyList(), isEditable, organism);
    }

    /**
     * Builds the row item through OncoGeneInfo's builder, setting only the name and note.
     */
    @Override
    public OncoGeneInfo makeRowItem(String name, String note) {
        return OncoGeneInfo.oncoGeneInfoBuilder().name(name).note(note).build();
    }
}
