package bd.nexus.view.cn.aggview;

import java.awt.Color;

/**
 * Allows accessing sample colors.
 */
class SampleColors {
    /**
     * Returns the color to paint the sample
     * that has received the specified index.
     *
     * @param sampleIndex sample index for which color
     *                    has to be returned; it must
     *                    be in a [0..N[ range, where
     *                    N is the number of samples.
     * @return the color to paint the sample
     * that has received the specified index.
     */
    Color getSampleColor(int sampleIndex) {
        Color sampleColor;
        // With 0 or 1 color this branch is skipped, which also avoids dividing by nColors - 1 = 0.
        if (nColors >= MIN_COLORS_FOR_RAINBOW) {
            // Compute hue for sample color from sample index:
            //  * the first sample gets hue = HUE_RED = 0,
            //  * the last sample gets hue = -HUE_BLUE = -2/3.
            double hue = HUE_SCALE * sampleIndex / (nColors - 1);
            sampleColor = Color.getHSBColor((float) hue, SATURATION, BRIGHTNESS);
        } else {
            // Paint black when there are too few samples
            // for rainbow-coloring, i.e. 0 or just 1.
            sampleColor = Color.BLACK;
        }
        return sampleColor;
    }

    public SampleColors(int nColors) {
        this.nColors = nColors;
    }

    private final int nColors;
    private static final int MIN_COLORS_FOR_RAINBOW = 2;
    private static final double HUE_BLUE = 2d / 3;
    private static final double HUE_RED = 0d;
    private static final double HUE_SCALE = HUE_RED - HUE_BLUE;
    private static final float SATURATION = 1f;
    private static final float BRIGHTNESS = 4f / 5;
}
