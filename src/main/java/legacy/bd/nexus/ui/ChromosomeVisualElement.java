/*
 * Draws one chromosome ideogram through the global-to-view transform and holds the shared colour
 * lookups for call values and band stains. paint hands off to paintChromosome, which finds the
 * centromere span from the acen bands or from the chromosome's centromere location. It then draws
 * the arm on each side, with its bands clipped to a rounded outline, and finally draws the
 * centromere triangles over the gap. The along and across helpers read only the transform's scale
 * and translation and swap axes by horizontal, so every shape is built once without regard to
 * orientation.
 */
package legacy.bd.nexus.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ChromosomeInfo.Band;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.util.Fun;

/**
 * The ideogram of one chromosome: its cytobands, with the centromere drawn as two triangles
 * meeting at a pinch and stalks drawn narrower. In global coordinates the chromosome runs along y
 * (along x when horizontal) at its base positions, and across x from 0 to 1 (across y when
 * horizontal).
 */
public class ChromosomeVisualElement extends ViewElementAdapter<Object> {

    /** Copy-number call value (-2 to 2) to its colour, as ColorViewSettings has it now. */
    public static final Fun<Integer, Color> CN_COLORS = ChromosomeVisualElement::cnColor;

    /** Allelic (SNP) call value to its colour; UPD calls take their parent's colour. */
    public static final Fun<Integer, Color> ALLELE_COLORS = ChromosomeVisualElement::alleleColor;

    private static final Color NO_CHANGE_COLOR = new Color(0xC8C8C8);
    private static final Color TOTAL_ALLELIC_LOSS_COLOR = new Color(0x8A5A00);
    private static final Color ALLELIC_IMBALANCE_COLOR = new Color(0x9030C0);
    private static final Color UNKNOWN_COLOR = Color.GRAY;
    /**
     * The order must match the Band stain numbers, since bandColor indexes this array directly.
     */
    private static final Color[] BAND_COLORS = {
        Color.WHITE,            // gneg
        new Color(0xC0C0C0),    // gpos25
        new Color(0x909090),    // gpos50
        new Color(0x606060),    // gpos75
        new Color(0x303030),    // gpos100
        new Color(0xC84040),    // acen
        new Color(0xDCDCDC),    // gvar
        new Color(0x8FA8C8)     // stalk
    };
    /**
     * The fraction of the distance to 255 that getSpecular adds to each colour component.
     */
    private static final double SPECULAR_WHITENESS = 0.6;
    /**
     * Stalk bands cover only 0.2 to 0.8 across the chromosome, leaving a margin on each side.
     */
    private static final double STALK_MARGIN = 0.2;
    private static final Color OUTLINE_COLOR = Color.DARK_GRAY;
    /**
     * Shared by alleleColor to look up the parent colours of UPD values.
     */
    private static final ChromosomeUpdPaintFactory UPD_PAINTS = new ChromosomeUpdPaintFactory();

    protected final ChromosomeInfo chromInfo;
    /**
     * horizontal swaps the two axes in every pixel helper below.
     */
    protected final boolean horizontal;

    public ChromosomeVisualElement(ChromosomeInfo chromInfo, boolean horizontal) {
        this.chromInfo = chromInfo;
        this.horizontal = horizontal;
    }

    public ChromosomeInfo getChromosomeInfo() {
        return chromInfo;
    }

    /**
     * Stain numbers as ChromosomeInfo.Band has them, 0 (gneg) to 7 (stalk).
     */
    public static Color bandColor(int bandType) {
        // A stain number outside 0..7 draws in UNKNOWN_COLOR instead of failing.
        return bandType >= 0 && bandType < BAND_COLORS.length ? BAND_COLORS[bandType] : UNKNOWN_COLOR;
    }

    /**
     * The highlight of a colour for shiny rendering: 60% of the way to white, alpha kept.
     */
    public static Color getSpecular(Color color) {
        return new Color(whiten(color.getRed()), whiten(color.getGreen()), whiten(color.getBlue()), color.getAlpha());
    }

    private static int whiten(int component) {
        // Example: 100 becomes 100 + 155 * 0.6 = 193; 0 becomes 153, and 255 stays 255.
        return (int) Math.round(component + (255 - component) * SPECULAR_WHITENESS);
    }

    private static Color cnColor(Integer value) {
        // The settings are read on every call, so a colour change in ColorViewSettings shows at
        // the next lookup.
        ColorViewSettings settings = ColorViewSettings.getInstance();
        // Values at or below -2 share highDown, and everything above 1 falls through to highUp, so
        // calls out of range still get a colour.
        if (value <= CallConstants.HOMOZYGOUS_LOSS) {
            return settings.highDown;
        } else if (value == CallConstants.LOSS) {
            return settings.down;
        } else if (value == CallConstants.NO_CHANGE) {
            return NO_CHANGE_COLOR;
        } else if (value == CallConstants.GAIN) {
            return settings.up;
        }
        return settings.highUp;
    }

    private static Color alleleColor(Integer value) {
        switch (value) {
            case 0:
                return TOTAL_ALLELIC_LOSS_COLOR;
            case 1:
                return UIConstants.HOMOZYGOUS_COLOR;
            case 2:
                return NO_CHANGE_COLOR;
            case 3:
                return ALLELIC_IMBALANCE_COLOR;
            default:
                // Values 4 to 10 take their parent's colour from the UPD factory; any other value
                // gets UNKNOWN_COLOR.
                return UPD_PAINTS.getUpdPaintData(value)
                        .map(ChromosomeUpdPaintFactory.UpdPaintData::getParentColor)
                        .orElse(UNKNOWN_COLOR);
        }
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        // viewRegion and updateRegion are not used; the whole chromosome is drawn each time.
        paintChromosome(g, global2view);
    }

    @Override
    public Rectangle2D boundingBox() {
        // Padded by half a base at each end, so each base is centred on its unit cell. Example:
        // minStart 1 and maxEnd 100 give 0.5 and a length of 100.
        double start = chromInfo.minStart - 0.5;
        double length = chromInfo.maxEnd - chromInfo.minStart + 1;
        return horizontal ? new Rectangle2D.Double(start, 0, length, 1) : new Rectangle2D.Double(0, start, 1, length);
    }

    /**
     * Draws the arms with their bands, then the centromere over the gap between them.
     */
    protected void paintChromosome(Graphics2D g, AffineTransform global2view) {
        // Draws on a copy, so the changes to hint, stroke, clip and colour do not reach the
        // caller's graphics; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setStroke(new BasicStroke(1f));

        double start = chromInfo.minStart - 0.5;
        double end = chromInfo.maxEnd + 0.5;
        double acenStart = Double.NaN;
        double acenEnd = Double.NaN;
        for (Band band : chromInfo.bands) {
            if (band.type == Band.ACEN) {
                // The acen span is the union of all acen bands, from the smallest start to the
                // largest end.
                acenStart = Double.isNaN(acenStart) ? band.start : Math.min(acenStart, band.start);
                acenEnd = Double.isNaN(acenEnd) ? band.end : Math.max(acenEnd, band.end);
            }
        }
        double centromere = chromInfo.centromereLocation();
        // Without acen bands, a known centromere location becomes a span of zero length, so the
        // two arms meet there and the centromere shape has no width.
        if (Double.isNaN(acenStart) && !Double.isNaN(centromere)) {
            acenStart = centromere;
            acenEnd = centromere;
        }

        if (Double.isNaN(acenStart)) {
            // With neither acen bands nor a centromere location, the whole chromosome is drawn as
            // one rounded arm.
            paintArm(g2, global2view, start, end);
        } else {
            // A centromere location that is missing or lies outside the acen span is replaced by
            // the span's middle, so the pinch falls between the two triangles' bases.
            if (Double.isNaN(centromere) || centromere < acenStart || centromere > acenEnd) {
                centromere = (acenStart + acenEnd) / 2;
            }
            paintArm(g2, global2view, start, acenStart);
            paintArm(g2, global2view, acenEnd, end);
            // Drawn last, so its fill and outline lie over the ends of the arms.
            paintCentromere(g2, global2view, acenStart, centromere, acenEnd);
        }
        g2.dispose();
    }

    private void paintArm(Graphics2D g, AffineTransform global2view, double armStart, double armEnd) {
        // Skips an arm of zero or negative length, such as the one beyond a centromere span that
        // reaches the chromosome's end.
        if (armEnd <= armStart) {
            return;
        }
        Rectangle2D rect = pixelRect(alongPixel(global2view, armStart), alongPixel(global2view, armEnd),
                acrossPixel(global2view, 0), acrossPixel(global2view, 1));
        // An arc diameter equal to the short side gives each end of the arm a full half circle.
        double arc = Math.min(rect.getWidth(), rect.getHeight());
        Shape arm = new RoundRectangle2D.Double(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight(), arc, arc);

        Shape oldClip = g.getClip();
        // Clipping to the rounded outline trims the band rectangles, which are square, at the
        // rounded ends.
        g.clip(arm);
        // The gneg fill shows wherever no band is drawn.
        g.setColor(bandColor(Band.GNEG));
        g.fill(arm);
        for (Band band : chromInfo.bands) {
            // acen bands are left to paintCentromere. Bands that do not touch the arm are skipped,
            // and those that only partly lie on it are cut by the clip.
            if (band.type == Band.ACEN || band.end < armStart || band.start > armEnd) {
                continue;
            }
            double low = band.type == Band.STALK ? STALK_MARGIN : 0;
            double high = band.type == Band.STALK ? 1 - STALK_MARGIN : 1;
            g.setColor(bandColor(band.type));
            // Padded by half a base like the outline, so adjacent bands meet without gaps: bands
            // 1..100 and 101..200 become 0.5..100.5 and 100.5..200.5.
            g.fill(pixelRect(alongPixel(global2view, band.start - 0.5), alongPixel(global2view, band.end + 0.5),
                    acrossPixel(global2view, low), acrossPixel(global2view, high)));
        }
        // The clip is restored before the outline is drawn, so the stroke is not cut in half at
        // the edge.
        g.setClip(oldClip);
        g.setColor(OUTLINE_COLOR);
        g.draw(arm);
    }

    private void paintCentromere(Graphics2D g, AffineTransform global2view, double acenStart, double centromere, double acenEnd) {
        double across0 = acrossPixel(global2view, 0);
        double across1 = acrossPixel(global2view, 1);
        double middle = acrossPixel(global2view, 0.5);
        double a0 = alongPixel(global2view, acenStart);
        double aMid = alongPixel(global2view, centromere);
        double a1 = alongPixel(global2view, acenEnd);

        Path2D.Double path = new Path2D.Double();
        // Each triangle has its base across one end of the acen span and its tip at the centre
        // line at the centromere, so the two tips meet in the pinch.
        moveTo(path, a0, across0);
        lineTo(path, aMid, middle);
        lineTo(path, a0, across1);
        path.closePath();
        moveTo(path, a1, across0);
        lineTo(path, aMid, middle);
        lineTo(path, a1, across1);
        path.closePath();
        g.setColor(bandColor(Band.ACEN));
        g.fill(path);
        g.setColor(OUTLINE_COLOR);
        g.draw(path);
    }

    /** The pixel coordinate of a base position along the chromosome. */
    protected double alongPixel(AffineTransform global2view, double position) {
        // Reads only the scale and translation terms for the along axis; the transform's shear
        // terms play no part.
        return horizontal
                ? global2view.getScaleX() * position + global2view.getTranslateX()
                : global2view.getScaleY() * position + global2view.getTranslateY();
    }

    /** The pixel coordinate across the chromosome, where 0 and 1 are its two sides. */
    protected double acrossPixel(AffineTransform global2view, double across) {
        // Uses the other axis's scale and translation; across 0.5 is the chromosome's centre line.
        return horizontal
                ? global2view.getScaleY() * across + global2view.getTranslateY()
                : global2view.getScaleX() * across + global2view.getTranslateX();
    }

    /** The pixel rectangle between two along and two across pixel coordinates, in any order. */
    protected Rectangle2D pixelRect(double along1, double along2, double across1, double across2) {
        // Taking the minimum and the absolute size keeps the rectangle valid when the transform
        // flips an axis; for example, along pixels 300 and 100 give origin 100 and size 200.
        double alongMin = Math.min(along1, along2);
        double acrossMin = Math.min(across1, across2);
        double alongSize = Math.abs(along2 - along1);
        double acrossSize = Math.abs(across2 - across1);
        return horizontal
                ? new Rectangle2D.Double(alongMin, acrossMin, alongSize, acrossSize)
                : new Rectangle2D.Double(acrossMin, alongMin, acrossSize, alongSize);
    }

    /** The pixel point at the given along and across pixel coordinates. */
    protected Point2D.Double pixelPoint(double along, double across) {
        // Horizontal puts along on x and across on y; vertical swaps them.
        return horizontal ? new Point2D.Double(along, across) : new Point2D.Double(across, along);
    }

    /**
     * moveTo and lineTo let path code work in along and across terms for either orientation.
     */
    protected void moveTo(Path2D path, double along, double across) {
        Point2D.Double p = pixelPoint(along, across);
        path.moveTo(p.x, p.y);
    }

    protected void lineTo(Path2D path, double along, double across) {
        Point2D.Double p = pixelPoint(along, across);
        path.lineTo(p.x, p.y);
    }
}
