/*
 * Rebuilds the phenotype panel through GenePanelController whenever the sample's expressivity map
 * differs from the one last handed over.
 */
package bd.nexus.view.cn.drilldown.sidepanel;

import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelControlInterface;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelController;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the phenotype gene panel in step with the sample's phenotypes: it is rebuilt when it is
 * handed the controller and whenever the phenotypes or their expressivity change in the sample
 * info.
 */
public class PhenotypePanelSampleInfoListener implements GenePanelControlInterface, SampleInfo.Listener {

    private final SampleInfo sampleInfo;
    private GenePanelController controller;
    /**
     * A copy of the map last given to the controller, so later changes in the sample info do not
     * alter it and can be detected by comparison.
     */
    private Map<String, Integer> expressivity;

    public PhenotypePanelSampleInfoListener(SampleInfo sampleInfo) {
        this.sampleInfo = sampleInfo;
    }

    @Override
    public void setControlHandler(GenePanelController controller) {
        this.controller = controller;
        // The listener is added only here, after the controller is set, so sampleInfoChanged never
        // runs without one; closeAction removes it.
        sampleInfo.addWeakListener(this);
        updatePhenotypePanel();
    }

    @Override
    public void sampleInfoChanged() {
        if (!sampleInfo.getExpressivityMap().equals(expressivity)) {
            updatePhenotypePanel();
        }
    }

    /** The sample is closed: the sample info is no longer followed. */
    public void closeAction() {
        sampleInfo.removeListener(this);
    }

    private void updatePhenotypePanel() {
        expressivity = new HashMap<>(sampleInfo.getExpressivityMap());
        controller.updatePhenotypePanel(expressivity);
    }
}
