/*
 * Maps a depth to a fraction of the plot height for the depth painters. calcWarp sorts the depths
 * of the non-null pixel bins and keeps their maximum and median. warp then divides either the
 * plain depth or the sigmoid depth/(depth+middle) by a scale fixed in the constructor.
 */
package bd.nexus.view.cn.drilldown.elements;

import java.util.Arrays;

/**
 * Maps a read depth onto the fraction 0..1 of the plot height. The dynamic sigmoid puts the
 * median depth of the view at half height and compresses higher depths, so both the usual depth
 * and its dips stay readable next to a few deep piles.
 */
final class BAMDepthWarp {

    enum Type { LINEAR, DYNAMIC_SIGMOID }

    private final Type type;
    private final double middle;
    private final double max;
    private final double scale;

    private BAMDepthWarp(Type type, double middle, double max) {
        this.type = type;
        this.middle = middle;
        this.max = max;
        // The scale makes max warp to exactly 1 under both types; with middle 20 and max 100 the
        // sigmoid scale is 100/120, so warp(100) is 1 and warp(20) is 0.6.
        this.scale = type == Type.LINEAR ? max : max / (max + middle);
    }

    /**
     * Bins that are null (nothing mapped) are left out of the median.
     */
    static BAMDepthWarp calcWarp(PixelDepthBin[] pixelDepthBins, Type type) {
        double[] depths = Arrays.stream(pixelDepthBins)
                .filter(bin -> bin != null)
                .mapToDouble(PixelDepthBin::getDepth)
                .sorted()
                .toArray();
        double max = depths.length == 0 ? 1.0 : Math.max(1.0, depths[depths.length - 1]);
        // Empty input gives 1 for both; otherwise the median is the element at length/2 (the upper
        // of two middles for an even count), floored at 0.5.
        double middle = depths.length == 0 ? 1.0 : Math.max(0.5, depths[depths.length / 2]);
        return new BAMDepthWarp(type, middle, max);
    }

    double getMiddle() {
        return middle;
    }

    double getMax() {
        return max;
    }

    double warp(double depth) {
        if (depth <= 0.0) {
            return 0.0;
        }
        return type == Type.LINEAR ? depth / scale : (depth / (depth + middle)) / scale;
    }
}
