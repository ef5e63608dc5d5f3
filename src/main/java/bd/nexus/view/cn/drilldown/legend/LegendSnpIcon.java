package bd.nexus.view.cn.drilldown.legend;

import java.awt.Color;

import legacy.bd.nexus.ui.ChromosomeVisualElement;

class LegendSnpIcon extends LegendGradientIcon {

    // Gradient stops: call color at the edges, specular highlight across the middle band
    private static final float[] PAINT_FRACTIONS = {0.0f, 0.45f, 0.55f, 1.0f};

    LegendSnpIcon(Color snpCallColor) {
        super(PAINT_FRACTIONS, createPaintColors(snpCallColor));
    }

    private static Color[] createPaintColors(Color snpCallColor) {
        Color specular = ChromosomeVisualElement.getSpecular(snpCallColor);
        return new Color[]{snpCallColor, specular, specular, snpCallColor};
    }

}
