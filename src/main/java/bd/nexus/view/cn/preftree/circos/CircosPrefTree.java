/*
 * Builds the Swing panel that holds the Circos preference controls, creating it once in the
 * constructor and handing out that same instance from getRootComponent. The chromosome visibility
 * panel is always added, while the translocation coloring panel appears only for SV sample types.
 * Each sub-panel sits on its own MigLayout row because of the "wrap" constraint.
 */
package bd.nexus.view.cn.preftree.circos;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

import legacy.bd.cgh.model.ChromosomeInfo;

import net.miginfocom.swing.MigLayout;

public class CircosPrefTree {
    private final CircosRootPrefs circosRootPrefs;
    private final JComponent rootComponent;

    public CircosPrefTree(CircosRootPrefs circosRootPrefs, ChromosomeInfo[] chromosomes, boolean isSvSampleType,
            boolean isFemaleSample) {
        this.circosRootPrefs = circosRootPrefs;
        this.rootComponent = createRootComponent(chromosomes, isSvSampleType, isFemaleSample);
    }

    private JComponent createRootComponent(ChromosomeInfo[] chromosomes, boolean isSvSampleType,
            boolean isFemaleSample) {
        JPanel rootPanel = new JPanel(new MigLayout());
        // Minimum and preferred size share a 120-pixel height and a 1-pixel width.
        rootPanel.setMinimumSize(new Dimension(1, 120));
        rootPanel.setPreferredSize(new Dimension(1, 120));
        addSubPanelsToRootPanel(rootPanel, chromosomes, isSvSampleType, isFemaleSample);
        return rootPanel;
    }

    public JComponent getRootComponent() {
        return rootComponent;
    }

    private void addSubPanelsToRootPanel(JPanel rootPanel, ChromosomeInfo[] chromosomes, boolean isSvSampleType,
            boolean isFemaleSample) {
        rootPanel.add(new ChromVisPrefPanel(circosRootPrefs, chromosomes, isSvSampleType, isFemaleSample),
                "wrap");
        // Non-SV samples get only the visibility row, since translocation coloring has nothing to
        // apply to.
        if (isSvSampleType) {
            rootPanel.add(new TranslocColoringPrefPanel(circosRootPrefs), "wrap");
        }
    }
}
