/*
 * Single-method strategy for call bars; EventPainters.selectPainter picks one per call.
 */
package bd.nexus.view.cn.drilldown.elements;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Draws the bar of one call in its colour.
 */
interface EventPainter {

    void paintEvent(Graphics2D g, Rectangle2D.Double rect, Color eventColor);
}
