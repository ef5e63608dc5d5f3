/*
 * A modal dialog opened through chooseModifiedRegion, which blocks in setVisible until OK or
 * Cancel disposes it and then returns the result field. The text box starts with the dragged
 * region. OK parses the text through the region search service as a region, cytoband or gene and
 * takes the first hit. An empty result or a region on another chromosome shows an error and keeps
 * the dialog open. Snapping to probes is offered, and preselected, only when the sample has probe
 * data.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.RegionSearchService.QueryInterpretation;

import java.awt.Window;
import java.util.EnumSet;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import legacy.bd.cgh.ChromosomeRegion;

import net.miginfocom.swing.MigLayout;

/**
 * Confirms the resize of an event dragged on a track: shows the event's region and the new one,
 * which can be typed (a region, a cytoband or a gene on the event's chromosome), and whether the
 * moved edge should snap to the nearest probe.
 */
public class ResizeRegionDialog extends JDialog {

    private final RegionSearchService regionSearchService;
    private final ChromosomeRegion unmodifiedRegion;
    private final JTextField regionField = new JTextField(30);
    private final JCheckBox snapToProbes = new JCheckBox("Snap to nearest probe");
    /**
     * Set only by a successful accept(), so Cancel or closing the window leaves it null.
     */
    private ModifiedRegion result;

    private ResizeRegionDialog(Window parent, RegionSearchService regionSearchService, boolean hasProbeData,
                               ChromosomeRegion unmodifiedRegion, ChromosomeRegion modifiedRegion) {
        super(parent, "Resize Region", ModalityType.APPLICATION_MODAL);
        this.regionSearchService = regionSearchService;
        this.unmodifiedRegion = unmodifiedRegion;

        regionField.setText(regionText(modifiedRegion));
        // Without probe data the box is disabled and unchecked, and accept() ignores it.
        snapToProbes.setEnabled(hasProbeData);
        snapToProbes.setSelected(hasProbeData);

        JButton ok = new JButton("OK");
        ok.addActionListener(e -> accept());
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());

        setLayout(new MigLayout("insets dialog", "[][grow,fill]"));
        add(new JLabel("Current region:"));
        add(new JLabel(regionText(unmodifiedRegion)), "wrap");
        add(new JLabel("New region:"));
        add(regionField, "wrap");
        add(snapToProbes, "skip, wrap para");
        add(ok, "span, split 2, tag ok");
        add(cancel, "tag cancel");
        // Pressing Enter in the text field triggers OK.
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(parent);
    }

    /** The region the user confirmed, or null when the resize was cancelled. */
    public static ModifiedRegion chooseModifiedRegion(Window parent, RegionSearchService regionSearchService, boolean hasProbeData,
                                                      ChromosomeRegion unmodifiedRegion, ChromosomeRegion modifiedRegion) {
        ResizeRegionDialog dialog = new ResizeRegionDialog(parent, regionSearchService, hasProbeData, unmodifiedRegion, modifiedRegion);
        // APPLICATION_MODAL makes this call block until the dialog is disposed, so result is final
        // when it is read.
        dialog.setVisible(true);
        return dialog.result;
    }

    private String regionText(ChromosomeRegion region) {
        // Both ends are turned into genome positions and formatted by the search service, so the
        // shown text uses the service's range format.
        return regionSearchService.genomeRangeToString(
                region.getOrganism().genomePosition(region.chromosome(), region.start()),
                region.getOrganism().genomePosition(region.chromosome(), region.end()));
    }

    private void accept() {
        // The search is limited to these three kinds of query, and only the first region found is
        // used.
        List<ChromosomeRegion> found = regionSearchService.searchWithInterpretation(regionField.getText(),
                EnumSet.of(QueryInterpretation.REGION, QueryInterpretation.CYTOBAND, QueryInterpretation.GENE_NAME)).getRegions();
        if (found.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Not a region: " + regionField.getText(), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        ChromosomeRegion region = found.get(0);
        // A hit on another chromosome is refused with a message rather than moving the event.
        if (region.chromosome() != unmodifiedRegion.chromosome()) {
            JOptionPane.showMessageDialog(this, "The region must stay on " + unmodifiedRegion.chromName() + ".",
                    getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // isEnabled is read as well, so a disabled box can never request snapping.
        result = new ModifiedRegion(region, snapToProbes.isEnabled() && snapToProbes.isSelected());
        dispose();
    }

    public static class ModifiedRegion {
        private final ChromosomeRegion region;
        private final boolean snapToProbesRequested;

        ModifiedRegion(ChromosomeRegion region, boolean snapToProbesRequested) {
            this.region = region;
            this.snapToProbesRequested = snapToProbesRequested;
        }

        public ChromosomeRegion getRegion() {
            return region;
        }

        public boolean isSnapToProbesRequested() {
            return snapToProbesRequested;
        }
    }
}
