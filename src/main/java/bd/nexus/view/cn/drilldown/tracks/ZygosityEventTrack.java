/*
 * Specialises the call event track for SNP allele calls. It supplies which call values editing may
 * set, how values are named and coloured, and how they map to similar-case event types. Shading
 * updates are passed on to the drill-down view creator.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.dbentities.EventConstants;
import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.track.Trax;

import java.awt.Color;

import legacy.bd.cgh.model.SNPSegConstants;
import legacy.bd.nexus.ui.ChromosomeVisualElement;

/**
 * The sample's allelic (zygosity) calls: allelic losses, AOH, allelic imbalance and UPD.
 */
public class ZygosityEventTrack extends CallEventTrack {
    private static final int TOTAL_ALLELIC_LOSS = 0;
    private static final int AOH = 1;
    private static final int ALLELIC_IMBALANCE = 3;
    /**
     * Only these three values are offered when calls are edited.
     */
    private static final int[] EDITABLE_VALUES = {TOTAL_ALLELIC_LOSS, AOH, ALLELIC_IMBALANCE};

    public ZygosityEventTrack(SampleDrillDownViewCreator sampleDrillDownViewCreator, Sample sample,
                              TracksController controller, Trax trax, boolean editable) {
        super(CallDetails.CallType.SNP, sampleDrillDownViewCreator, sample, controller, trax, editable);
    }

    public static Color selectColor(int value) {
        return ChromosomeVisualElement.ALLELE_COLORS.eval(value);
    }

    /**
     * The event type the similar-case query matches: AOH and the two kinds of UPD.
     */
    public static String getSnpQueryCallType(int value) {
        // AOH is tested before the UPD checks, so a value equal to AOH always maps to the AOH
        // event type.
        if (value == AOH) {
            return EventConstants.AOH();
        }
        if (SNPSegConstants.isHUpd(value)) {
            return EventConstants.HET_UPD();
        }
        if (SNPSegConstants.isIsoUpd(value)) {
            return EventConstants.ISO_UPD();
        }
        // Any other value, such as TOTAL_ALLELIC_LOSS, falls back to the call value's display
        // name.
        return SNPSegConstants.getAlleleCallValueName(value);
    }

    @Override
    int[] getEditableCallValues() {
        return EDITABLE_VALUES;
    }

    @Override
    String getCallValueName(int value) {
        return SNPSegConstants.getAlleleCallValueName(value);
    }

    /**
     * Only the shading of the given chromosome is redone.
     */
    @Override
    void updateShading(int chrom) {
        sampleDrillDownViewCreator.updateZygosityShading(chrom);
    }
}
