/*
 * Represents an angular slice from `startAngle` to `endAngle`, with both bounds inclusive. It
 * tests whether an angle or an angle range falls inside the slice and clamps angles to its bounds.
 * Example: for a slice from 30 to 90, `clampStartAngle(10)` gives 30, `clampMiddleAngle(100)`
 * gives 90, and `contains(20, 60)` is false.
 */
package bd.nexus.view.cn.drilldown.circos;

import lombok.Getter;

@Getter
class ClipSlice {
    private final double startAngle;
    private final double endAngle;
    boolean contains(final double angle) {
        return startAngle <= angle &&
               angle <= endAngle;
    }
    /**
     * The range must lie wholly inside the slice; a partial overlap returns false.
     */
    boolean contains(double startAngle, double endAngle) {
        return this.startAngle <= startAngle &&
               endAngle <= this.endAngle;
    }
    double clampStartAngle(double startAngle) {
        return Math.max(startAngle, this.startAngle);
    }
    double clampEndAngle(double endAngle) {
        return Math.min(endAngle, this.endAngle);
    }
    double clampMiddleAngle(double middleAngle) {
        return Math.max(startAngle, Math.min(middleAngle, endAngle));
    }
    public ClipSlice(double startAngle, double endAngle) {
        this.startAngle = startAngle;
        this.endAngle = endAngle;
    }
}
