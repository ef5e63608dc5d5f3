/*
 * Wraps one Graphics2D between construction and restore. Drawing in between uses an x scale equal
 * to the vertical scale and no x translation, so callers must convert x positions with the
 * translate methods.
 */
package bd.nexus.view.cn.drilldown.elements;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Takes the horizontal stretch out of a graphics (as printing to a page width gives), so text and
 * shapes drawn next are not distorted: x positions go through translateStartX/translateEndX,
 * which round them outwards to whole device pixels, and restore puts the transform back.
 */
class GraphicsXScaling {
    private final Graphics2D g;
    private final AffineTransform saved;
    private final double uniformScale;

    GraphicsXScaling(Graphics2D g) {
        this.g = g;
        this.saved = g.getTransform();
        double scaleY = Math.abs(saved.getScaleY());
        // A zero vertical scale falls back to 1, which avoids dividing by zero.
        this.uniformScale = scaleY > 0.0 ? scaleY : 1.0;
        g.setTransform(new AffineTransform(uniformScale, saved.getShearY(), saved.getShearX(), saved.getScaleY(),
                0.0, saved.getTranslateY()));
    }

    double translateStartX(double x) {
        // Example: with x scale 2, x translation 10 and y scale 1, x 3.2 maps to device 16.4,
        // giving 16 here and 17 from translateEndX.
        return Math.floor(saved.getScaleX() * x + saved.getTranslateX()) / uniformScale;
    }

    double translateEndX(double x) {
        return Math.ceil(saved.getScaleX() * x + saved.getTranslateX()) / uniformScale;
    }

    void restore() {
        g.setTransform(saved);
    }
}
