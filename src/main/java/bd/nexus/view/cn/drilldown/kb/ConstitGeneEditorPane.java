/*
 * Edits the relevant genes of a constitutional entry, starting from an empty list and making each
 * new row a gene with a name and note.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.GeneInfo;

import java.util.Collections;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Editor of the relevant genes of a constitutional KB entry.
 */
public class ConstitGeneEditorPane extends AbstractGeneEditorPane<GeneInfo> {

    public ConstitGeneEditorPane(boolean isEditable, OrganismInfo organism) {
        super(Collections.emptyList(), isEditable, organism);
    }

    @Override
    public GeneInfo makeRowItem(String name, String note) {
        return GeneInfo.builder().name(name).note(note).build();
    }
}
