/*
 * Specializes the shared reference manager for one BAM reference loader. The loader's entity type
 * decides whether this is the OGM or the sequencing form, which sets the tab name, the short label
 * passed to the base panel and which sample types count as reference types.
 */
package bd.nexus.admin.bam;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.BamReference;
import bd.domainentities.core.BamReferenceLoader;
import bd.domainentities.core.Project;
import bd.nexus.admin.ReferenceManagerPanel;
import bd.nexus.admin.SampleTypeModel;

/**
 * The BAM references of one entity type (sequencing or OGM): sets of normal samples that the
 * samples of that kind are processed against.
 */
public class BamRefManagerPanel extends ReferenceManagerPanel {

    public static final String TABNAME = "BAM References";
    public static final String OGM_TABNAME = "OGM References";

    private final boolean ogm;

    public BamRefManagerPanel(String userName, Project project, DataStore store, BamReferenceLoader loader) {
        // isOgm is called again here because the ogm field cannot be read before super returns.
        super(userName, project, store, loader.entityType(), isOgm(loader) ? OGM_TABNAME : TABNAME,
                isOgm(loader) ? "OGM" : "BAM");
        ogm = isOgm(loader);
    }

    private static boolean isOgm(BamReferenceLoader loader) {
        return BamReference.OGM_BAM_ENTITY_TYPE().equals(loader.entityType());
    }

    @Override
    protected boolean isReferenceType(SampleTypeModel st) {
        // The OGM form accepts sample types that answer isOgmBamMsr, the other form those that
        // answer isBamMsr.
        return ogm ? st.isOgmBamMsr() : st.isBamMsr();
    }
}
