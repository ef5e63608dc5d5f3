/*
 * Specialises the call-event track for copy-number calls. It fixes the call type to CN and limits
 * edits to four values. Values are named through CallConstants and coloured through
 * ChromosomeVisualElement. After a call changes, it asks the view creator to redraw the
 * copy-number shading.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.dbentities.EventConstants;
import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.track.Trax;

import java.awt.Color;

import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.ui.ChromosomeVisualElement;

/**
 * The sample's copy-number calls.
 */
public class CNEventTrack extends CallEventTrack {
    /**
     * Sets the order of the Change Call To submenu. NO_CHANGE is not offered, so a call cannot be
     * edited into a neutral one.
     */
    private static final int[] EDITABLE_VALUES = {
        CallConstants.AMPLIFICATION, CallConstants.GAIN, CallConstants.LOSS, CallConstants.HOMOZYGOUS_LOSS
    };

    public CNEventTrack(SampleDrillDownViewCreator sampleDrillDownViewCreator, Sample sample,
                        TracksController controller, Trax trax, boolean editable) {
        super(CallDetails.CallType.CN, sampleDrillDownViewCreator, sample, controller, trax, editable);
    }

    public static Color getCNEventColor(int value) {
        return ChromosomeVisualElement.CN_COLORS.eval(value);
    }

    /**
     * The event type the similar-case query matches: losses and gains.
     */
    public static String getCnQueryCallType(int value) {
        // Any value below NO_CHANGE maps to the loss type and any value above it to the gain type.
        // Only NO_CHANGE itself falls through to its plain value name.
        if (value < CallConstants.NO_CHANGE) {
            return EventConstants.LOSS();
        }
        if (value > CallConstants.NO_CHANGE) {
            return EventConstants.GAIN();
        }
        return CallConstants.getCallValueName(value);
    }

    @Override
    int[] getEditableCallValues() {
        return EDITABLE_VALUES;
    }

    @Override
    String getCallValueName(int value) {
        return CallConstants.getCallValueName(value);
    }

    @Override
    void updateShading(int chrom) {
        sampleDrillDownViewCreator.updateCallShading(chrom);
    }
}
