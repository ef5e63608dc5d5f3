/*
 * Forwards a data change to the sample call model so it runs its decision-tree scripts, supplying
 * the knowledge base, the HPO accessor and the phenotype panel's SAP provider.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.kb.RemoteKb;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.sap.GeneSapProvider;

public class DecisionTreeDispatcher {
    private final RemoteKb remoteKb;
    private final HPOAccessor hpoAccessor;
    private final GenePhenotypeSignificancePanel phenotypePanel;

    /**
     * Set after construction through setSampleCallModel; until then it is null and
     * runDtScriptsForDataChange fails with a NullPointerException.
     */
    private SampleCallModel callTableModel;

    public DecisionTreeDispatcher(RemoteKb remoteKb, HPOAccessor hpoAccessor, GenePhenotypeSignificancePanel phenotypePanel) {
        this.remoteKb = remoteKb;
        this.hpoAccessor = hpoAccessor;
        this.phenotypePanel = phenotypePanel;
    }

    public void setSampleCallModel(SampleCallModel callTableModel) {
        this.callTableModel = callTableModel;
    }

    /**
     * Utility method to consolidate all running of decision trees.
     */
    void runDtScriptsForDataChange(Change change) {
        // The provider is fetched from the panel on each call, so whatever provider the panel
        // holds at that moment is used.
        GeneSapProvider geneSapProvider = phenotypePanel.getSapProvider();
        this.callTableModel.runDtScriptsForDataChange(change, hpoAccessor, remoteKb, geneSapProvider);
    }
}
