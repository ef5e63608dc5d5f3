/*
 * Configures the shared reference manager for methylation copy-number references. The constructor
 * passes the methylation entity type and its two labels to the superclass, and isReferenceType
 * admits only sample types whose isMethCn is true.
 */
package bd.nexus.admin.meth;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.MethCnReference;
import bd.domainentities.core.Project;
import bd.nexus.admin.ReferenceManagerPanel;
import bd.nexus.admin.SampleTypeModel;

/**
 * The methylation copy-number references: sets of normal methylation samples that methylation
 * samples are processed against.
 */
public class MethCnRefManagerPanel extends ReferenceManagerPanel {

    public MethCnRefManagerPanel(String userName, Project project, DataStore store) {
        super(userName, project, store, MethCnReference.ENTITY_TYPE(), "Methylation References", "methylation");
    }

    @Override
    protected boolean isReferenceType(SampleTypeModel st) {
        return st.isMethCn();
    }
}
