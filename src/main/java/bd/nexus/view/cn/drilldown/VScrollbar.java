/*
 * A vertical ScrollbarThumb that exposes its offset and size as dy and sy, fractions of the plot's
 * whole height. The public, mutable hasTopPivot flag is what allowsStartResize returns, deciding
 * whether the thumb's top end may resize it.
 */
package bd.nexus.view.cn.drilldown;

/**
 * A vertical scroll bar over a plot's y range, in fractions of the whole height. Without a top
 * pivot only the bottom end of the thumb resizes it.
 */
public abstract class VScrollbar extends ScrollbarThumb {
    public boolean hasTopPivot = true;

    public VScrollbar() {
        super(false);
    }

    public double getDy() {
        return offset;
    }

    public double getSy() {
        return size;
    }

    /**
     * dy is where the shown part starts and sy how much of the whole it covers, both fractions.
     */
    public void setRect(double dy, double sy) {
        set(dy, sy);
    }

    @Override
    boolean allowsStartResize() {
        return hasTopPivot;
    }
}
