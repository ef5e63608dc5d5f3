/*
 * Keeps a colour for each probe index on one chromosome, chosen from the probe's parent-of-origin
 * interpretation. setProbeColors fills the map from ProbeInfo entries, resetColor drops single
 * probes, and callers query it with containsProbeIndex and getColor. createEmptyColoringByChrom
 * builds one empty instance per chromosome.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.awt.Color;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParentOfOriginProbeColors {

    static final Color MOM_FULL_COLOR = Color.MAGENTA;
    static final Color DAD_FULL_COLOR = Color.BLUE;
    /**
     * The partial colours are lighter tints of the full colours, with the missing channels raised
     * from 0 to 0.7.
     */
    private static final Color MOM_PART_COLOR = new Color(1.0f, 0.7f, 1.0f);
    private static final Color DAD_PART_COLOR = new Color(0.7f, 0.7f, 1.0f);

    private static final EnumMap<ProbeOriginInterp, Color> INTERPRETATION_COLOR = new EnumMap<>(ProbeOriginInterp.class);
    static {
        INTERPRETATION_COLOR.put(ProbeOriginInterp.MOM_FULL, MOM_FULL_COLOR);
        INTERPRETATION_COLOR.put(ProbeOriginInterp.DAD_FULL, DAD_FULL_COLOR);
        INTERPRETATION_COLOR.put(ProbeOriginInterp.MOM_PART, MOM_PART_COLOR);
        INTERPRETATION_COLOR.put(ProbeOriginInterp.DAD_PART, DAD_PART_COLOR);
    }

    /**
     * Probes with no entry are uncoloured; only setProbeColors and resetColor change this map.
     */
    private final Map<Integer, Color> probeColors = new HashMap<>();

    public boolean containsProbeIndex(int probeIndex){
        return probeColors.containsKey(probeIndex);
    }

    public Color getColor(int probeIndex){
        return probeColors.get(probeIndex);
    }

    private void setColor(int probeIndex, Color color){
        probeColors.put(probeIndex, color);
    }

    /**
     * An interpretation with no entry in the table stores null, so containsProbeIndex returns true
     * while getColor returns null. A repeated probe index keeps the colour of its last occurrence.
     */
    void setProbeColors(List<ProbeInfo> probeInfos){
        for(ProbeInfo probeInfo : probeInfos){
            Color probeColor = INTERPRETATION_COLOR.get(probeInfo.getInterpretation());
            setColor(probeInfo.getProbeIndex(), probeColor);
        }
    }

    void resetColor(int probeIndex){
        probeColors.remove(probeIndex);
    }


    /**
     * Each slot gets its own empty instance, so colouring one chromosome never touches another.
     */
    public static ParentOfOriginProbeColors[] createEmptyColoringByChrom(int nChromosomes) {
        ParentOfOriginProbeColors[] parentalColoringByChrom = new ParentOfOriginProbeColors[nChromosomes];
        for (int chromIndex = 0; chromIndex < nChromosomes; chromIndex++) {
            parentalColoringByChrom[chromIndex] = new ParentOfOriginProbeColors();
        }
        return parentalColoringByChrom;
    }
}
