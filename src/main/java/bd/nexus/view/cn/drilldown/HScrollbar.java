/*
 * Converts a plot range into the fraction-based offset and size held by ScrollbarThumb, which
 * getDx and getSx read back; for example setRect(200, 700, 1000) sets offset 0.2 and size 0.5.
 */
package bd.nexus.view.cn.drilldown;

/**
 * A horizontal scroll bar over a plot's x range, in fractions of the whole width.
 */
public abstract class HScrollbar extends ScrollbarThumb {

    public HScrollbar() {
        super(true);
    }

    /**
     * Where the shown part starts, as a fraction of the whole.
     */
    public double getDx() {
        return offset;
    }

    /**
     * How much of the whole is shown.
     */
    public double getSx() {
        return size;
    }

    /**
     * Shows min..max of a whole that is total wide and starts at 0.
     */
    public void setRect(double min, double max, double total) {
        set(min / total, (max - min) / total);
    }
}
