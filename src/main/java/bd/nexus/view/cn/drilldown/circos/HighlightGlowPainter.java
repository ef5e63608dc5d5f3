/*
 * Draws a two-layer highlight outline around shapes on a Graphics2D. Every public method picks a
 * stroke pair and a colour pair and passes them on to drawGlows. drawGlows traces all shapes with
 * the wide stroke, traces them again with the narrow stroke on top, then puts back the stroke it
 * found. Small entities use widths 4 and 2 and big ones 5 and 3, and the light variant swaps the
 * orange core for a yellow-green one.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.Collections;
import java.util.List;

/**
 * Draws glowing effects for small and big entities on a Graphics2D surface
 */
class HighlightGlowPainter {

    private static final BasicStroke HIGHLIGHT_STROKE_WIDE = newRoundedBasicStroke(5f);
    private static final BasicStroke HIGHLIGHT_STROKE_NARROW = newRoundedBasicStroke(3f);
    private static final BasicStroke HIGHLIGHT_STROKE_WIDE_FOR_SMALL = newRoundedBasicStroke(4f);
    private static final BasicStroke HIGHLIGHT_STROKE_NARROW_FOR_SMALL = newRoundedBasicStroke(2f);
    private static final Color HIGHLIGHT_COLOR_WIDE = Color.YELLOW;
    private static final Color HIGHLIGHT_COLOR_NARROW = Color.ORANGE;
    private static final Color LIGHT_HIGHLIGHT_COLOR_WIDE = Color.YELLOW;
    private static final Color LIGHT_HIGHLIGHT_COLOR_NARROW = new Color(0.8f, 1f, 0f);

    /**
     * Round caps and joins keep the outline soft at corners and line ends. The null dash array
     * makes the stroke solid, and the miter limit of 10 has no effect with round joins.
     */
    private static BasicStroke newRoundedBasicStroke(float width) {
        return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, null, 0f);
    }


    /**
     * Draws a glow around a shape representing a small entity.
     */
    void drawSmallGlow(Graphics2D g2, Shape entityShape) {
        drawGlow(g2, entityShape, HIGHLIGHT_STROKE_WIDE_FOR_SMALL, HIGHLIGHT_COLOR_WIDE,
                HIGHLIGHT_STROKE_NARROW_FOR_SMALL, HIGHLIGHT_COLOR_NARROW);
    }


    /**
     * Draws a glow around shapes representing small entities.
     */
    void drawSmallGlows(Graphics2D g2, List<? extends Shape> entityShapes) {
        drawGlows(g2, entityShapes,
                HIGHLIGHT_STROKE_WIDE_FOR_SMALL, HIGHLIGHT_COLOR_WIDE,
                HIGHLIGHT_STROKE_NARROW_FOR_SMALL, HIGHLIGHT_COLOR_NARROW);
    }


    /**
     * Draws a glow around a shape representing a big entity
     */
    void drawBigGlow(Graphics2D g2, Shape entityShape) {
        drawGlow(g2, entityShape, HIGHLIGHT_STROKE_WIDE, HIGHLIGHT_COLOR_WIDE,
                HIGHLIGHT_STROKE_NARROW, HIGHLIGHT_COLOR_NARROW);
    }


    /**
     * Draws a glow around shapes representing big entities
     */
    void drawBigGlows(Graphics2D g2, List<? extends Shape> entityShapes) {
        drawGlows(g2, entityShapes,
                HIGHLIGHT_STROKE_WIDE, HIGHLIGHT_COLOR_WIDE,
                HIGHLIGHT_STROKE_NARROW, HIGHLIGHT_COLOR_NARROW);
    }


    /**
     * Draws a lighter glow around a shape representing a big entity
     */
    void drawBigLightGlow(Graphics2D g2, Shape entityShape) {
        drawGlow(g2, entityShape, HIGHLIGHT_STROKE_WIDE, LIGHT_HIGHLIGHT_COLOR_WIDE,
                HIGHLIGHT_STROKE_NARROW, LIGHT_HIGHLIGHT_COLOR_NARROW);
    }


    /**
     * Wraps a single shape in a one-element list, so single and multiple highlights share the same
     * drawing order.
     */
    private void drawGlow(Graphics2D g2, Shape shape, Stroke wideStroke, Color wideColor, Stroke narrowStroke, Color narrowColor) {
        drawGlows(g2, Collections.singletonList(shape), wideStroke, wideColor, narrowStroke, narrowColor);
    }


    /**
     * All wide passes finish before any narrow pass starts. This stops a later shape's wide halo
     * from covering the narrow core already drawn on an earlier, overlapping shape.
     */
    private void drawGlows(Graphics2D g2, List<? extends Shape> shapes, Stroke wideStroke, Color wideColor, Stroke narrowStroke, Color narrowColor) {
        Stroke prevStroke = g2.getStroke();

        g2.setStroke(wideStroke);
        g2.setColor(wideColor);
        for (Shape shape : shapes) {
            g2.draw(shape);
        }

        g2.setStroke(narrowStroke);
        g2.setColor(narrowColor);
        for (Shape shape : shapes) {
            g2.draw(shape);
        }

        // Restores the stroke read at the start, so later drawing on g2 does not keep the
        // highlight width.
        g2.setStroke(prevStroke);
    }

}
