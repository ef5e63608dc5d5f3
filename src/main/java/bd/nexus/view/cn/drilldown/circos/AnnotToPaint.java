/*
 * Per-paint record for one circos annotation: the annotation, visible chromosome index and
 * highlight flag are fixed at construction, while the point on the chromosome, anchor point,
 * outline box and text lines are returned by reference for callers to fill and change in place.
 * AnnotLayoutOptimizer reads the anchor point and shifts the outline box's x and y.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/*
Information needed to paint annotations, plus work fields that aren't persisted
outside of the paint operation.
*/
class AnnotToPaint {
    public AnnotToPaint(CircosAnnotation annotation, Integer visChromIndex, boolean isDelXHighlighted) {
        this.annotation = annotation;
        this.visChromIndex = visChromIndex;
        this.isDelXHighlighted = isDelXHighlighted;
    }
    
    /**
     * Returned by reference and starts at (0,0); callers set its coordinates directly.
     */
    private final Point2D.Double pointOnChrom = new Point2D.Double();

    public Point2D.Double getPointOnChrom() {
        return pointOnChrom;
    }

    /*
        The anchor point is where the annotation text will point.
    */
    private final Point2D.Double anchorPoint = new Point2D.Double();

    public Point2D.Double getAnchorPoint() {
        return anchorPoint;
    }

    /**
     * Layout energy compares this box's x,y corner with the anchor and uses its full extent for
     * overlap; optimization changes only x and y, never the size.
     */
    private final Rectangle2D.Double outlineBox = new Rectangle2D.Double();

    /*
        The outline box is just a rectangle that surrounds all of the lines of text.
        
        It will be moved during optimization.
    */
    public Rectangle2D.Double getOutlineBox() {
        return outlineBox;
    }

    /**
     * The live list is returned, so callers add lines to it directly.
     */
    private final List<TextLine> textLines = new ArrayList<TextLine>();

    public List<TextLine> getTextLines() {
        return textLines;
    }

    private final CircosAnnotation annotation;

    public CircosAnnotation getAnnotation() {
        return annotation;
    }
    
    private final Integer visChromIndex;
    
    public Integer getVisChromIndex() {
        return visChromIndex;
    }
    
    private final boolean isDelXHighlighted;

    public boolean isDelXHighlighted() {
        return isDelXHighlighted;
    }

    
    /**
     * Value type: equality and hash cover the text and both offsets.
     */
    static final class TextLine {

        private final String text;
        private final double offsetX;
        private final double offsetY;

        public TextLine(String text, double offsetX, double offsetY) {
            this.text = text;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        public String getText() {
            return this.text;
        }

        public double getOffsetX() {
            return this.offsetX;
        }

        public double getOffsetY() {
            return this.offsetY;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof TextLine)) return false;
            final TextLine other = (TextLine)o;
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching
            // the doubleToLongBits hashing below.
            if (Double.compare(this.getOffsetX(), other.getOffsetX()) != 0) return false;
            if (Double.compare(this.getOffsetY(), other.getOffsetY()) != 0) return false;
            final Object this$text = this.getText();
            final Object other$text = other.getText();
            if (this$text == null ? other$text != null : !this$text.equals(other$text)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final long $offsetX = Double.doubleToLongBits(this.getOffsetX());
            // Folds the 64 bits of the offset into an int by xoring its high and low halves.
            result = result * PRIME + (int) ($offsetX >>> 32 ^ $offsetX);
            final long $offsetY = Double.doubleToLongBits(this.getOffsetY());
            result = result * PRIME + (int) ($offsetY >>> 32 ^ $offsetY);
            final Object $text = this.getText();
            // Null text hashes to a fixed 43, consistent with equals treating two null texts as
            // equal.
            result = result * PRIME + ($text == null ? 43 : $text.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "AnnotToPaint.TextLine(text=" + this.getText() + ", offsetX=" + this.getOffsetX() + ", offsetY=" + this.getOffsetY() + ")";
        }
    }
    
}
