/*
 * Holds the label font and per-scar colors shared by the legend and the chromosome painters. It is
 * created lazily as a single instance, which getInstance makes on its first call and then reuses.
 */
package bd.nexus.view.cn.drilldown.hrd;

import bd.uiutil.DefaultFont;

import java.awt.Color;
import java.awt.Font;
import java.util.EnumMap;

public class HrdUiConfig {

    private static HrdUiConfig singletonInstance;

    private final Font chrLabelFont = new DefaultFont(Font.PLAIN, 10);
    private final EnumMap<HrdScarType, Color> scarColors;

    private HrdUiConfig() {
        this.scarColors = createScarColorMap();
    }

    public static HrdUiConfig getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new HrdUiConfig();
        }

        return singletonInstance;
    }

    /**
     * A scar type missing from the map falls back to gray. The map below covers all three current
     * values, so gray appears only for a type added without a color.
     */
    public Color getScarColor(HrdScarType scarType) {
        return scarColors.getOrDefault(scarType, Color.GRAY);
    }

    private EnumMap<HrdScarType, Color> createScarColorMap() {
        EnumMap<HrdScarType, Color> scarColorMap = new EnumMap<>(HrdScarType.class);

        scarColorMap.put(HrdScarType.TAI, new Color(0.5F, 0.0F, 0.5F));
        scarColorMap.put(HrdScarType.LOH, new Color(0.9F, 0.8F, 0.0F));
        scarColorMap.put(HrdScarType.LST, Color.BLACK);

        return scarColorMap;
    }

    public Font getChrLabelFont() {
        return chrLabelFont;
    }

}
