/*
 * A single callback through which an element works out its placement from the global-to-view
 * transform and the visible region before it is painted.
 */
package bd.nexus.view.cn.drilldown.elements;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/**
 * A view element that works out its layout for the current view before it is painted.
 */
public interface ViewElementLayoutAdapter {

    void doLayout(AffineTransform global2view, Rectangle viewRegion);
}
