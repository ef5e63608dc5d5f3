/*
 * Builds a tabbed editor for one sample type's admin preferences, with Circos plot, tracks, table,
 * filter and similar-cases tabs that all work on the sample type's single AdminPrefTree. The
 * sample type's organism, build and chrM flag are resolved through the resource store into
 * organism info, whose chromosome list feeds the Circos tab. reload refills that shared tree from
 * the sample type's serialized preferences and then announces a change in every category.
 */
package bd.nexus.admin;

import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.view.cn.preftree.AdminPrefTree;
import bd.nexus.view.cn.preftree.TablePrefTree;
import bd.nexus.view.cn.preftree.TracksPrefTree;
import bd.nexus.view.cn.preftree.circos.CircosPrefTree;
import bd.nexus.view.cn.preftree.circos.CircosRootPrefs;
import bd.nexus.view.preferences.PrefChangeCategory;
import bd.nexus.view.preferences.filterui.EventFilterLargePanel;

import java.util.EnumSet;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import legacy.bd.cgh.model.OrganismInfo;

class AdminTabbedPreferencesUI {

    private final AdminPrefTree adminPrefTree;
    private final SampleTypeModel stm;
    private final JTabbedPane tabs;

    AdminTabbedPreferencesUI(SampleTypeModel stm, ResourceStore resourceStore) {
        this.stm = stm;
        // Every tab below receives this same tree, or its Circos part, so edits in any tab go into
        // one preference object.
        this.adminPrefTree = stm.getAdminPrefTree();

        tabs = new JTabbedPane();


        // Built only to supply the chromosome list that the Circos tab needs.
        OrganismInfo organism =
                SimpleOrganismInfo.getOrganismInfo(stm.getOrganism(), stm.getBuild(),resourceStore, stm.getIncludeChrM(), false);

        CircosRootPrefs circosRootPrefs = adminPrefTree.getCircosPreferences();
        CircosPrefTree circosPrefUI = new CircosPrefTree(circosRootPrefs,
                organism.chromosomes(), stm.isOgmSv(), false);


        TablePrefTree tablePrefUI = new TablePrefTree(adminPrefTree);
        TracksPrefTree tracksPrefUI = new TracksPrefTree(adminPrefTree);
        EventFilterLargePanel filterGraphPane = new EventFilterLargePanel(stm, adminPrefTree);
        SimilarCasesPanel similarCasesUi = new SimilarCasesPanel(stm, adminPrefTree);

        tabs.addTab("Circos Plot", circosPrefUI.getRootComponent());
        tabs.addTab("Tracks", tracksPrefUI.getRootComponent());
        tabs.addTab("Table", tablePrefUI.getComponent());
        tabs.addTab("Filter", filterGraphPane);
        tabs.addTab("Similar Cases Query", similarCasesUi);

    }

    JComponent getRootComponent() {
        return tabs;
    }

    /**
     * Preferences are loaded before the notification so listeners read the new values; every
     * PrefChangeCategory is sent because a full reload can touch any of them.
     */
    public void reload() {
        adminPrefTree.setPreferencesFromSerialized(stm.getSerializedPreferences());
        adminPrefTree.notifyPreferencesChanged(EnumSet.allOf(PrefChangeCategory.class));
    }
}
