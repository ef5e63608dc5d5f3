package bd.nexus.view.cn.drilldown.circos;

import java.awt.geom.Point2D;
import java.util.Arrays;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;
import lombok.Builder;
import lombok.Getter;

/**
    A "model" class for mapping between pixel coordinates---location of circles, panel size,
    etc.---and nucleotide position.
    <p>
    This does have some functions for mapping angle to and from pixels (or distance), but the
    primary purpose of this class is to convert (visible chromosome, nucleotide position)
    to pixel coordinates.  The former (visible chromosome) is an index ranging from 0 to
    nVisibleChroms - 1.  This is necessary, because when some chromosomes are hidden, the
    visible index of a chromosome differs from its absolute chrom index.
    <p>
    It takes several independent sources of information to produce this model:
    <ul>
        <li>the panel pixel dimensions and circle center (from ZoomState)
        <li>which chromosomes are visible (from ChromVisState)
        <li>the circle radius and dpi scaling (from ZoomState)
    </ul>
    
    Class Responsibilities:
    <ul>
        <li> (vis chrom, position) ==> angle.
        <li> pixel ==> angle.
        <li> distance from circle center.
        <li> manage pixel dimensions of features.
    </ul>
*/

@Builder
class PlotDim 
{
    // minimum chrom circle radius, as a multiple of the normal chrom half width.
    private static final double MIN_CHROM_RADIUS_VS_CHROM_HALF_WIDTH = 3.0;
    
    // default spacing between adjacent chromosomes, in nucleotides.
    private static final double DEFAULT_CHROM_SPACING_NUC = 10000000.0;  
    
    // scale applied to the angle spanned by the full chrom width for end cap indents.
    private static final double END_CAP_INDENT_ANGLE_SCALE = 1.0;  
     
    /**
     * Number of CN stripe rings. The outermost is level N - 1, and both the seq var dot radii and
     * getCnCallStripesOuterRadius are measured from it.
     */
    private static final int CN_CALL_N_STRIPE_LEVELS = 2;

    // Size of a seq var dot relative to the CN stripe thickness.
    private static final double SEQ_VAR_DOT_VS_CN_STRIPE = 0.6;
    
    // maximum centromere offsets, in nucleotides.
    //
    private static final double CENTROMERE_START_OFFSET_NORM =  5000000.0;  // normal chroms.
    private static final double CENTROMERE_START_OFFSET_ACRO =  4000000.0;  // acrocentric chroms.
    
    private static final double CENTROMERE_END_OFFSET        =  5000000.0;  
    /**
     * Each nucleotide cap here is cut further by a pixel cap in the getCentromere methods,
     * whichever is smaller.
     */
    private static final double CENTROMERE_LIMIT_PAD         =  1000000.0;  
    
    // Text is offset to the right from the point on the circle that corresponds to the
    // name's angle.  We'd like that offset be about as long as the text box, which is 
    // proportional to the stripe length if we use pix rather then some fixed number of
    // points, which is necessary because "points" vary in size with resolution.
    // If we don't have an offset proportional to the zoom, then at low zoom levels the text box
    // will overlap with the end of the stripes.
    //
    private static final double CHROM_NAME_OFFSET_STRIPES_SCALE = 1.2;

    // These offsets make the ellipitcal path for text annotations (along with is background
    // ellipise) concentric with the chrom name text ellipse if we set scalee factor to 1,
    // but we set it to 3.0 to get a wider separation from the chrom name.
    //
    private static final double ANNOT_OFFSET_STRIPES_SCALE = 3.0;

    private static final double TWO_PI = Math.PI * 2.0;

    /**
     * For example, PI / 2 radians times this scale is 90 degrees.
     */
    private static final double SCALE_RADIANS_TO_DEGREES = 360.0 / (2.0 * Math.PI);

    /**
     * This is the smallest annotation circle radius for which create still leaves a chrom circle
     * of MIN_CHROM_RADIUS_VS_CHROM_HALF_WIDTH half widths after subtracting annotationOffsetY. The
     * thickness and offset arithmetic must stay identical to create's, or the two will disagree.
     */
    static double calcMinAnnotCircleRadius
    (
        CalledChromosomeElement.CalledEventSize calledEventSize,
        double dpiScaleFactor
    )
    {
        PlotDimDpiScaling dpiScaling = new PlotDimDpiScaling (calledEventSize, dpiScaleFactor);

        // For example, a stripe thickness of 8 gives 2 * (8 + 1) = 18 pixels.
        double cnStripesTotalThickness =
            2.0 *
            (
                dpiScaling.getCnCallStripeThickness()
                +
                1.0
            );

        double annotationOffsetY =
            dpiScaling.getAnnotOffsetBaseY()
            +
            (
                ANNOT_OFFSET_STRIPES_SCALE
                *
                cnStripesTotalThickness
            );

        double minChromCircleRadius =
            (double)
            MIN_CHROM_RADIUS_VS_CHROM_HALF_WIDTH
            *
            dpiScaling.getNormalChromHalfWidth();

        return minChromCircleRadius + annotationOffsetY;
    }

    /**
     * Every field is final, so a new PlotDim must be built whenever the zoom or chromosome
     * visibility changes.
     */
    static PlotDim create
    (
        OrganismInfo organism,
        ChromVisState chromVisState,
        ZoomState zoomState  // dependency: circle radius and tallest annotation.
    )
    {
        CalledChromosomeElement.CalledEventSize calledEventSize = zoomState.getCalledEventSize();
        double dpiScaleFactor = zoomState.getDpiScaleFactor();

        PlotDimDpiScaling dpiScaling = new PlotDimDpiScaling (calledEventSize, dpiScaleFactor);

        double cnStripesTotalThickness =
            2.0 *
            (
                dpiScaling.getCnCallStripeThickness()
                +
                1.0
            );

        // The X and Y offsets use separate DPI base values, so the name path can be an ellipse
        // rather than a circle.
        double chromNameLabelOffsetX =
            dpiScaling.getChromNameOffsetX()
            +
            (
                CHROM_NAME_OFFSET_STRIPES_SCALE
                *
                cnStripesTotalThickness
            );

        double chromNameLabelOffsetY =
            dpiScaling.getChromNameOffsetY()
            +
            (
                CHROM_NAME_OFFSET_STRIPES_SCALE
                *
                cnStripesTotalThickness
            );

        double annotationOffsetX =
            dpiScaling.getAnnotOffsetBaseX()
            +
            (
                ANNOT_OFFSET_STRIPES_SCALE
                *
                cnStripesTotalThickness
            );

        double annotationOffsetY =
            dpiScaling.getAnnotOffsetBaseY()
            +
            (
                ANNOT_OFFSET_STRIPES_SCALE
                *
                cnStripesTotalThickness
            );

        // The chrom circle lies inside the annotation circle.
        //
        double annotCircleRadius = zoomState.getCircleRadius();
        // This stays positive only while the zoom radius exceeds annotationOffsetY, and every
        // pixel-to-angle conversion divides by it.
        double chromCircleRadius = (double) (annotCircleRadius - annotationOffsetY);

        double visibleGenomeSize = chromVisState.getVisibleGenomeSize();
        ChromosomeInfo[] visibleChromosomes  = chromVisState.getVisibleChromosomes();
        double chromSpacing = DEFAULT_CHROM_SPACING_NUC;
        // Each visible chrom contributes one spacing gap, including the gap that wraps back to the
        // first. For example, 3.0e9 nucleotides plus 24 gaps of 1e7 gives 3.24e9, which maps to 2
        // PI.
        double totalPos = visibleGenomeSize + (chromSpacing * visibleChromosomes.length);
        double scalePosToRadians = (2 * Math.PI) /  totalPos;

        double chromSpacingAngle = scalePosToRadians * chromSpacing;
        double maxChromSpacingAngle =
            dpiScaling.getMaxChromSpacingPix() / (double) chromCircleRadius;

        // Cap the spacing between chroms at a maximum pixel length, when it still leaves
        // room for the chroms themselves.
        //
        if ( chromSpacingAngle > maxChromSpacingAngle )
        {
            // If the capped gaps alone would fill the whole circle, the default spacing and scale
            // are kept.
            double totalSpacingAngle = maxChromSpacingAngle * (double) visibleChromosomes.length;
            if ( totalSpacingAngle < TWO_PI )
            {
                // The genome is rescaled into whatever angle the capped gaps leave. For example, a
                // cap of 10 px at radius 200 gives 0.05 rad; 24 gaps take 1.2 rad, and the genome
                // gets 2 PI - 1.2.
                scalePosToRadians = (TWO_PI - totalSpacingAngle) / (double) visibleGenomeSize;
                // Converting the spacing back to nucleotides under the new scale keeps genome plus
                // gaps summing to exactly 2 PI.
                chromSpacing = maxChromSpacingAngle / scalePosToRadians;
            }
        }

        // each chrom's offset is the previous offset plus the previous chrom length and spacing.
        //
        double[] chromOffsets = new double[ visibleChromosomes.length ]; 

        // Note even though chrom pos are centered, chrom[0] tick mark is at POS 0.0
        //
        double chromOffset = 0.0 / 2.0;
        // With an offset of -0.5, the left edge of nucleotide 1 on chrom 0 lands at angle 0
        // (north): (1 - 0.5 - 0.5) * scale = 0.
        chromOffset -= 1.0 / 2.0;
        
        for ( int visChromIndex = 0; visChromIndex < visibleChromosomes.length; ++ visChromIndex )
        {
            ChromosomeInfo chromosome = visibleChromosomes[ visChromIndex ];
            
            // Both ends are inclusive, so minStart 1 and maxEnd 100 gives 100 nucleotides.
            double chromLen = chromosome.maxEnd - chromosome.minStart + 1.0;
            chromOffsets [visChromIndex] = chromOffset;
            // The gap is added after every chrom, so after the loop the offset equals the total
            // position less 0.5.
            chromOffset += chromLen + chromSpacing;
        }

        return PlotDim.builder()
            .organism ( organism )
            .dpiScaling ( dpiScaling )
            
            .panelWidth ( zoomState.getPanelWidth() )
            .panelHeight ( zoomState.getPanelHeight() )
            .circleCenterX ( zoomState.getCircleCenX() )
            .circleCenterY ( zoomState.getCircleCenY() )
            .chromCircleRadius ( chromCircleRadius )

            .scalePosToRadians ( scalePosToRadians )
            .chromOffsets ( chromOffsets )

            .chromNameLabelOffsetX ( chromNameLabelOffsetX )
            .chromNameLabelOffsetY ( chromNameLabelOffsetY )

            .annotationOffsetX ( annotationOffsetX )
            .annotationOffsetY ( annotationOffsetY )
            
            .build();
    }
    
    // ==================================
    // Conversions
    // ==================================

    private double convertPixToNuc (double lenPix)
    {
        // convert to angle on the chrom circle
        double lenAngle =  lenPix / chromCircleRadius;

        // use a scale factor to convert form angle to position.
        return lenAngle / scalePosToRadians;
    }

    /**
     * Angle 0 (north) maps to 90, and PI / 2 (east) maps to 0. Java's % keeps the dividend's sign,
     * so inputs past 450 degrees come out negative.
     */
    static double convertToArcStartDegrees (double startAngleRadians)
    {
        // Plot angles run clockwise from north; arc degrees run counterclockwise from east.
        //
        double startAngleDegrees = SCALE_RADIANS_TO_DEGREES * startAngleRadians;

        return (450.0 - startAngleDegrees) % 360.0;
    }

    /**
     * For example, a clockwise extent of PI / 2 becomes -90 degrees.
     */
    static double convertToArcExtentDegrees (double extentAngleRadians)
    {
        // Negated because arc extents run counterclockwise.
        //
        double ret = -(SCALE_RADIANS_TO_DEGREES * extentAngleRadians);

        return ret;
    }
    
    // ==================================
    // Angle Helpers (Position Mapping)
    // ==================================

    double angleOfNucLeftEdge (int visChromIndex, double nucPos)
    {
        // Each nucleotide spans one unit centred on nucPos + offset, so left and right edges sit
        // 0.5 on either side of angleOfNucCenter. An index outside the visible chroms throws
        // ArrayIndexOutOfBoundsException.
        return scalePosToRadians * ( (nucPos + chromOffsets [visChromIndex]) - 0.5);
    }

    double angleOfNucCenter (int visChromIndex, double nucPos)
    { return scalePosToRadians * ( (nucPos + chromOffsets [visChromIndex]) + 0.0); }

    double angleOfNucRightEdge (int visChromIndex, double nucPos)
    {
        return scalePosToRadians * ( (nucPos + chromOffsets [visChromIndex]) + 0.5);
    }

    /**
     * This is the inverse of getPointOnCenteredCircle: angles run clockwise from north. Both
     * differences are negated, and the added PI undoes that. The result lies in [0, 2 PI], with
     * due north giving 2 PI rather than 0.
     */
    double angleOfPix (double x, double y)
    {
        double pixEast = circleCenterX - x;

        // pixels start in upper left corner, so smaller y is further north.
        double pixNorth = y - circleCenterY;

        return Math.atan2 ( pixEast, pixNorth ) + Math.PI;
    }

    // ==================================
    // Radius Helpers (Position Mapping)
    // ==================================

    double distFromCircleCenter (double pixX, double pixY)
    {
        double relX = pixX - circleCenterX;
        double relY = pixY - circleCenterY;
        return Math.sqrt ( (relX * relX) + (relY * relY) );
    }

    // ==================================
    // Angles
    // ==================================

    double getEndCapIndentAngle ()
    {
        // The full chrom width in pixels, expressed as an arc angle on the chrom circle.
        double fullCircularIndent =
            (2.0 * dpiScaling.getNormalChromHalfWidth()) / chromCircleRadius;
    
        return END_CAP_INDENT_ANGLE_SCALE * fullCircularIndent;
    }
    
    // ==================================
    // Radii
    // ==================================

    // Util for Chromosome Element
    
    double getNormalChromInnerSideRadius ()
    { return chromCircleRadius - dpiScaling.getNormalChromHalfWidth(); }
    
    double getNormalChromOuterSideRadius ()
    { return chromCircleRadius + dpiScaling.getNormalChromHalfWidth(); }

    double getStalkChromInnerSideRadius ()
    { return chromCircleRadius - dpiScaling.getStalkChromHalfWidth(); }

    double getStalkChromOuterSideRadius ()
    { return chromCircleRadius + dpiScaling.getStalkChromHalfWidth(); }

    int getCnCallNStripeLevels ()
    { 
        // Hard-coded.
        return CN_CALL_N_STRIPE_LEVELS;
    }
    
    double getCnCallGapChromToStripe ()
    { return dpiScaling.getCnCallGapChromToStripe(); }

    /**
     * For example, if the chrom outer side is 100, the gap 4, the thickness 8 and the stripe gap
     * 2, level 0 starts at 104 and level 1 starts at 114.
     */
    double getCnCallStripeInnerSideRadius (int cnStripeLevel)
    {
        return
            getNormalChromOuterSideRadius()
            +
            dpiScaling.getCnCallGapChromToStripe()
            +
            (
                cnStripeLevel
                *
                (
                    dpiScaling.getCnCallStripeThickness()
                    +
                    dpiScaling.getCnCallGapStripeToStripe()
                )
            );
    }
    
    double getCnCallStripeOuterSideRadius (int cnStripeLevel)
    {
        return
            getCnCallStripeInnerSideRadius (cnStripeLevel)
            +
            dpiScaling.getCnCallStripeThickness();
    }
    
    /**
     * This depends on at least one stripe level existing.
     */
    double getCnCallStripesOuterRadius ()
    {
        // outer edge of the outermost CN stripe.
        //
        return getCnCallStripeOuterSideRadius (getCnCallNStripeLevels() - 1);
    }

    double getAnnotPointOnChromRadius ()
    {
        return
            getNormalChromOuterSideRadius()
            +
            dpiScaling.getAnnotPointOnChromOffset();
    }

    // Util:
    //
    double getCnCallLongVsShortAngle ()
    { return dpiScaling.getCnCallLongVsShortPix() / chromCircleRadius; }

    double getCnCallTriangleHalfWidthAngle ()
    { return dpiScaling.getCnCallTriangleHalfWidth() / chromCircleRadius; }

    double getCnCallRectMinHalfWidthAngle ()
    { return dpiScaling.getCnCallRectMinHalfWidthPix() / chromCircleRadius; }

    /**
     * The dot centre sits one dot size outside the stripes, so the dot's inner edge touches the
     * outermost stripe.
     */
    double getSeqVarDotCenterRadius ()
    {
        // Seq var dots sit just outside the outermost CN stripe.
        double outerEdgeOfCnStripes = 
            getCnCallStripeOuterSideRadius (CN_CALL_N_STRIPE_LEVELS - 1);

        return outerEdgeOfCnStripes + getSeqVarDotSizeRadius();
    }

    double getSeqVarOuterEdgeRadius ()
    {
        // Seq var dots sit just outside the outermost CN stripe.
        double outerEdgeOfCnStripes = 
            getCnCallStripeOuterSideRadius (CN_CALL_N_STRIPE_LEVELS - 1);

        return outerEdgeOfCnStripes + (2.0 * getSeqVarDotSizeRadius());
    }

    /**
     * This value is used as a radius by the two methods above: 0.6 of the stripe thickness.
     */
    double getSeqVarDotSizeRadius ()
    {
        double diam = SEQ_VAR_DOT_VS_CN_STRIPE * dpiScaling.getCnCallStripeThickness();
        return diam;
    }

    // ==================================
    // Points
    // ==================================

    Point2D.Double createPointAtCircleCenter ()
    { return new Point2D.Double (circleCenterX, circleCenterY); }

    /**
     * Angle 0 is north and PI / 2 is east (x + radius), so angles increase clockwise on screen.
     */
    Point2D.Double getPointOnCenteredCircle (double radius, double angle)
    {
        double x = circleCenterX + (radius * Math.sin (angle));

        // pixels start in upper left, so smaller y is further north.
        double y = circleCenterY - (radius * Math.cos (angle));

        return new Point2D.Double (x, y);
    }

    Point2D.Double getPointOnChromNameEllipse (double chromNameAngle)
    {
        // The chromosome name is located offset from the chromosome circle.

        double chromNameRadiusX = chromCircleRadius + chromNameLabelOffsetX;
        // The name path is circular only when the X and Y offsets are equal.
        double chromNameRadiusY = chromCircleRadius + chromNameLabelOffsetY;

        double chromNameCenX = circleCenterX + (chromNameRadiusX * Math.sin (chromNameAngle));

        // pixels start in upper left, so smaller y is further north.
        double chromNameCenY = circleCenterY - (chromNameRadiusY * Math.cos (chromNameAngle));

        return new Point2D.Double (chromNameCenX, chromNameCenY);
    }

    Point2D.Double getPointOnAnnotationEllipse (double annotationAngle)
    {
        double annotRadiusX = chromCircleRadius + annotationOffsetX;
        double annotRadiusY = chromCircleRadius + annotationOffsetY;

        double annotCenX = circleCenterX + (annotRadiusX * Math.sin (annotationAngle));

        // pixels start in upper left, so smaller y is further north.
        double annotCenY = circleCenterY - (annotRadiusY * Math.cos (annotationAngle));

        return new Point2D.Double (annotCenX, annotCenY);
    }

    
    // other helpers
    
    static Point2D.Double calcMidPoint (Point2D.Double pt1, Point2D.Double pt2)
    {
        return 
            new Point2D.Double
            (
                0.5 * (pt1.x + pt2.x),
                0.5 * (pt1.y + pt2.y)
            );
    }
    
    // ==================================
    // Centromere
    // ==================================

    double getCentromereStartOffsetNorm ()
    {
        // Limit the offset to a maximum pixel length at the current scale.
        double x = convertPixToNuc (dpiScaling.getMaxCentromereStartOffsetNormPix());
        // At small scales the pixel cap is smaller and wins; at large scales the fixed nucleotide
        // cap wins.
        return Math.min (CENTROMERE_START_OFFSET_NORM, x);
    }
    
    double getCentromereStartOffsetAcro ()
    {
        // Limit the offset to a maximum pixel length at the current scale.
        double x = convertPixToNuc (dpiScaling.getMaxCentromereStartOffsetAcroPix());
        return Math.min (CENTROMERE_START_OFFSET_ACRO, x);
    }
    
    double getCentromereEndOffset ()
    {
        // Limit the offset to a maximum pixel length at the current scale.
        double x = convertPixToNuc (dpiScaling.getMaxCentromereEndOffsetPix());
        return Math.min (CENTROMERE_END_OFFSET, x);
    }

    double getCentromereLimitPad ()
    {
        // Limit the pad to a maximum pixel length at the current scale.
        double x = convertPixToNuc (dpiScaling.getMaxCentromereLimitPadPix());
        return Math.min (CENTROMERE_LIMIT_PAD, x);
    }
    
    // ==================================
    // State
    // ==================================

    // these don't change once set for a view
    @Getter
    private final OrganismInfo organism;
    /**
     * This has no getter; callers reach DPI-scaled sizes only through the methods above.
     */
    private final PlotDimDpiScaling dpiScaling;
    
    @Getter
    private final int panelWidth;
    @Getter
    private final int panelHeight;
    @Getter
    private final double circleCenterX;
    @Getter
    private final double circleCenterY;

    @Getter
    private final double chromCircleRadius;

    // a chromosome is placed at an offset, and has a length.
    // a single scale factor converts positions to radians so they all fit in the circle.
    //
    private final double scalePosToRadians;

    // offset of each visible chromosome, in nucleotides, indexed by visible chrom index.
    //
    private final double [] chromOffsets;

    // Text is offset to the right from the point on the circle that corresponds to the
    // name's angle.  We'd like that offset be about as long as the text box, which is
    // proportional to the stripe length if we use pix rather then some fixed number of
    // points, which is necessary because "points" vary in size with resolution.
    // If we don't have an offset proportional to the size of stripes, then at low zoom levels the
    // text box will overlap with the end of the stripes.
    //
    private final double chromNameLabelOffsetX;
    private final double chromNameLabelOffsetY;

    // These offsets make the ellipitcal path for text annotations (along with is background
    // ellipise) concentric with the chrom name text ellipse if we set scale factor to 1,
    // but we set it to 3.0 to get a wider separation from the chrom name.
    //
    private final double annotationOffsetX;
    private final double annotationOffsetY;
}
