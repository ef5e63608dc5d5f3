package bd.nexus.view.cn.aggview;

import bd.nexus.view.cn.drilldown.SamplePlotData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * Paints every sample's moving-average trace, one path per chromosome, and records the drawn
 * segments so the mouse can later be matched to the nearest sample.
 */
class MovAvgTracesElement extends ViewElementAdapter<Void> {
    ///////////////////////////////////////////////////////////////////////////////////////
    // constants


    private static final Stroke NORMAL_TRACE_STROKE = new BasicStroke( 1f );
    /**
     * The narrow stroke is drawn over the wide one, so the wide one shows as a halo about 0.75 px
     * on each side.
     */
    private static final Stroke HIGHLIGHTED_NARROW_TRACE_STROKE = new BasicStroke( 1.5f );
    private static final Stroke HIGHLIGHTED_WIDE_TRACE_STROKE = new BasicStroke( 3f );

    /**
     * Alpha 127 of 255 leaves the halo about half transparent, so traces behind it stay visible.
     */
    private static final Color HIGHLIGHTED_BACKGROUND_COLOR = new Color( 255, 255, 0, 127 );

    private static final Map< RenderingHints.Key, Object > RENDERING_HINTS = createRenderingHints();

    /**
     * A chromosome trace with fewer points is only a moveTo and would draw nothing.
     */
    private static final int MIN_PROBES_IN_CHROM_TRACE = 2;

    /**
     * The limit is a squared pixel distance. For example, a point 0.1 px right of and 0.2 px below
     * the last kept point gives 0.01 + 0.04 = 0.05, so it is merged and not drawn.
     */
    private static final double MAX_DISTINCT_POINTS_DIST_SQ = 0.05;


    ///////////////////////////////////////////////////////////////////////////////////////
    // data


    /** The boundaries of the organism genome in nucleotides.  There is one element for the
     * left side of each chromosome and an additional element for right side of the last
     * chromosome.  It is the same array passed to the CNTrackElement constructor,
     * so see CNTrackElement.chromBoundaries for more details. */
    private final double[] chromBoundaries;

    private final MovAvgSamplesManager samplesManager;

    /**
     * This is replaced on every paint, so mouse lookups use the geometry of the last painted
     * frame. It is null until the first paint.
     */
    private MovAvgPixTraces pixTraces;


    ///////////////////////////////////////////////////////////////////////////////////////
    // construction

    MovAvgTracesElement( double[] chromBoundaries, MovAvgSamplesManager samplesManager )
    {
        this.chromBoundaries = chromBoundaries;
        this.samplesManager = samplesManager;
    }


    /**
     * Matches against the segments registered during the most recent paint, not against the
     * current data.
     */
    OptionalInt findSampleNearMouse( ContinuousMouseEvent mouseEvent )
    {
        return pixTraces.findSampleNearestMouse( mouseEvent );
    }


    private static Map< RenderingHints.Key, Object > createRenderingHints()
    {
        Map< RenderingHints.Key, Object > renderingHints = new HashMap<>();

        renderingHints.put( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
        renderingHints.put( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

        return renderingHints;
    }


    /**
     * Paints the genome-wide LR traces of all samples.
     * @param g The graphics context to paint with.
     * @param global2view Affine transform from global (nucleotide and average-values)
     *        coordinates to pixels.
     * @param viewRegion If a view element is larger than its viewport
     * (see ContinuousView), viewRegion defines the visible part in pixel-coordinates.
     * @param updateRegion The area of this view element that actually gets repainted.
     */
    public void paint( Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion )
    {
        g.setRenderingHints( RENDERING_HINTS );

        ListModel< MovAvgProbeSample > probeSamples = samplesManager.getProbeSamples();
        int nProbeSamples = probeSamples.getSize();

        ListSelectionModel probeSampleSelection = samplesManager.getProbeSampleSelection();

        // A few basic pieces of information needed to avoid having to repeat the same
        // calculation steps for every genome position
        double pixBaseline = global2view.getTranslateY();
        // The y translation is the pixel row where a value of zero lands.
        pixTraces = new MovAvgPixTraces( pixBaseline, nProbeSamples, viewRegion.width );

        List< NormalSampleTrace > normalSampleTraces = new ArrayList<>( nProbeSamples );
        List< HighlightedSampleTrace > highlightedSampleTraces = new ArrayList<>( 1 );

        // collect the sample traces and separate them fg/bg

        for ( int sampleIndex = 0;  sampleIndex < nProbeSamples;  ++sampleIndex ) {
            MovAvgProbeSample probeSample = probeSamples.getElementAt( sampleIndex );
            AggViewSample avSample = probeSample.getAvSample();
            Color sampleColor = probeSample.getSampleColor();

            SamplePlotData samplePlotData = avSample.getProbesData().getProbesProfileOrNull();
            // The moving average is computed on first use, before its midpoints and averages are
            // read below.
            if ( samplePlotData.needsMovingAverage() ) {
                ChromosomeInfo[] chromosomes = avSample.getProbesData().organismInfo.chromosomes();
                samplePlotData.updateMovingAverage( chromosomes, 10_000_000 );
            }

            SamplePlotData.GenomeValues cnProbeValues = samplePlotData.getCnValues();
            IntBuffer[] cnProbeMidpointsByChrom = cnProbeValues.midpoints();
            FloatBuffer[] cnProbeAveragesByChrom = cnProbeValues.averages();

            // The selected indices are the highlighted samples. Any number may be selected, and
            // each is drawn in front.
            if ( probeSampleSelection.isSelectedIndex( sampleIndex ) ) {
                // highlighted
                highlightedSampleTraces.add(
                    new HighlightedSampleTrace( sampleColor, sampleIndex, cnProbeMidpointsByChrom, cnProbeAveragesByChrom )
                );
            } else {
                // normal
                normalSampleTraces.add(
                    new NormalSampleTrace( sampleColor, sampleIndex, cnProbeMidpointsByChrom, cnProbeAveragesByChrom )
                );
            }
        }

        // The normal traces go in the background, the highlighted one in front of them.

        for ( NormalSampleTrace normalSampleTrace : normalSampleTraces ) {
            // Normal traces are painted first so that every highlighted trace ends up on top of
            // them.
            normalSampleTrace.paint( g, global2view, viewRegion.width );
        }

        for ( HighlightedSampleTrace highlightedSampleTrace : highlightedSampleTraces ) {
            highlightedSampleTrace.paint( g, global2view, viewRegion.width );
        }
    }


    /**
     * A single sample's genome-wide LR trace made up of multiple chromosome-specific traces.
     */
    private abstract class SampleTrace {

        final Color sampleColor;
        private final int sampleIndex;

        private final IntBuffer[] cnProbeMidpointsByChrom;
        private final FloatBuffer[] cnProbeAveragesByChrom;


        void paint( Graphics2D g2, AffineTransform global2view, int viewRegionWidth )
        {
            // Only x scale and translation are used, so any shear or rotation in global2view is
            // ignored here.
            double sx = global2view.getScaleX();
            double tx = global2view.getTranslateX();

            Path2D.Double chromTracePath = new Path2D.Double();
            for ( int chromIndex = 0;  chromIndex < cnProbeAveragesByChrom.length;  ++chromIndex )
            {
                // nucleotide/pixel coords of the chromosome left and right edges
                // Note: the offset adjusts for the center-zero-based pixel coordinates.
                double nucChromStart = chromBoundaries[chromIndex] + 0.5;
                // chromBoundaries needs one more entry than there are chromosome buffers, or this
                // index runs past its end.
                double nucChromEnd = chromBoundaries[chromIndex + 1] + 0.5;
                double pixChromStart = sx * nucChromStart + tx;
                double pixChromEnd = sx * nucChromEnd + tx;

                // Skips chromosomes that lie entirely left or right of the visible pixel range.
                if ( 0 <= pixChromEnd  &&  pixChromStart <= viewRegionWidth ) {
                    // Use an intermediate path to draw the current chromosome's trace.
                    // A Path2D is a GeneralPath but using the new class provides access to
                    // the double-precision variations of the path methods.
                    chromTracePath.reset();
                    // Probe midpoints are relative to the chromosome start, so the raw boundary is
                    // passed as their offset.
                    int nProbesInTrace = fillInChromTrace(
                        chromTracePath, global2view, viewRegionWidth, chromBoundaries[chromIndex],
                        cnProbeMidpointsByChrom[chromIndex], cnProbeAveragesByChrom[chromIndex]
                    );

                    // Draw the trace only when there are at least two distinct points (distinct after damping).
                    if ( nProbesInTrace >= MIN_PROBES_IN_CHROM_TRACE ) {
                        drawChromTracePath( g2, chromTracePath );
                    }
                }
            }
        }


        abstract void drawChromTracePath( Graphics2D g2, Path2D.Double chromTracePath );


        private int fillInChromTrace( Path2D.Double chromTracePath, AffineTransform global2view,
                                      int viewRegionWidth, double chromMidpointOffset, IntBuffer chromCnProbeMidpoints, FloatBuffer chromCnProbeAverages )
        {
            // The midpoint and average buffers are read by absolute index from 0 up to the
            // midpoint limit. The averages buffer must be at least as long.
            int nChromProbes = chromCnProbeMidpoints.limit();
            double sx = global2view.getScaleX();
            double sy = global2view.getScaleY();
            double tx = global2view.getTranslateX();
            double ty = global2view.getTranslateY();

            int firstProbeIndex = 0;
            // go forward to the first probe that isn't to the left of the visible area
            for ( ;  firstProbeIndex < nChromProbes;  ++firstProbeIndex ) {
                double nucProbeMidpoint = chromMidpointOffset + chromCnProbeMidpoints.get( firstProbeIndex );
                double pixProbeMidpoint = sx * nucProbeMidpoint + tx;
                // Stops at the first probe strictly right of pixel 0.
                if ( pixProbeMidpoint > 0.0 ) {
                    break;
                }
            }
            if ( firstProbeIndex > 0 ) {
                // Stepping back one probe makes the first segment start off screen, so the line
                // reaches the left edge.
                --firstProbeIndex; // need one point before that
            }

            int nProbesInTrace = 0;
            // The NaN previous average makes the first point always count as distinct. MIN_VALUE
            // is a tiny positive number, so the loop runs at least once for any visible width.
            double prevPixProbeMidpoint = Double.MIN_VALUE;
            double prevPixProbeAverage = Double.NaN;
            // The loop stops right after the first kept point at or beyond the right edge, so the
            // line reaches that edge too.
            for ( int probeIndex = firstProbeIndex;
                  probeIndex < nChromProbes && prevPixProbeMidpoint < viewRegionWidth;
                  ++probeIndex )
            {
                double nucProbeMidpoint = chromMidpointOffset + chromCnProbeMidpoints.get( probeIndex );
                double pixProbeMidpoint = sx * nucProbeMidpoint + tx;

                double lrProbeAverage = chromCnProbeAverages.get( probeIndex );
                double pixProbeAverage = sy * lrProbeAverage + ty;

                // Add all distinct points up to one point located outside the viewport.
                if ( arePointsDistinct(
                    prevPixProbeMidpoint, prevPixProbeAverage, pixProbeMidpoint, pixProbeAverage) )
                {
                    // The first kept point starts the path. Each later point adds a line and
                    // registers that segment for mouse hit testing.
                    if ( nProbesInTrace == 0 ) {
                        chromTracePath.moveTo( pixProbeMidpoint, pixProbeAverage );

                    } else {
                        chromTracePath.lineTo( pixProbeMidpoint, pixProbeAverage );
                        pixTraces.addTraceLine( // for mouse vicinity computation
                            sampleIndex,
                            prevPixProbeMidpoint, prevPixProbeAverage, pixProbeMidpoint, pixProbeAverage
                        );
                    }
                    ++nProbesInTrace;
                    // Only kept points advance the reference, so a slow drift is measured from the
                    // last drawn point. It is drawn once the drift exceeds the limit.
                    prevPixProbeMidpoint = pixProbeMidpoint;
                    prevPixProbeAverage = pixProbeAverage;
                }
            }

            return nProbesInTrace;
        }
        

        /**
         * Tells whether two points lie far enough apart to both be drawn.  Points with
         * any non-finite coordinate always count as distinct.
         */
        private boolean arePointsDistinct( double x1, double y1, double x2, double y2 )
        {
            boolean areDistinct = true;

            // A NaN or infinite coordinate skips the distance test, and the point is kept.
            if ( Double.isFinite( x1 ) && Double.isFinite( y1 ) && Double.isFinite( x2 ) && Double.isFinite( y2 ) ) {
                double xDif = x2 - x1;
                double yDif = y2 - y1;
                
                // not only different, but far enough
                if ( (xDif * xDif) + (yDif * yDif) <= MAX_DISTINCT_POINTS_DIST_SQ ) {
                    areDistinct = false;
                }
            }

            return areDistinct;
        }


        public SampleTrace( Color sampleColor, int sampleIndex, IntBuffer[] cnProbeMidpointsByChrom, FloatBuffer[] cnProbeAveragesByChrom ) {
            this.sampleColor = sampleColor;
            this.sampleIndex = sampleIndex;
            this.cnProbeMidpointsByChrom = cnProbeMidpointsByChrom;
            this.cnProbeAveragesByChrom = cnProbeAveragesByChrom;
        }
    }


    /**
     * A single sample's trace with normal presentation.  These appear in the background,
     * behind all highlighted traces.
     */
    private class NormalSampleTrace extends SampleTrace {

        NormalSampleTrace( Color sampleColor, int sampleIndex, IntBuffer[] cnProbeMidpoints, FloatBuffer[] cnProbeAverages ) {
            super( sampleColor, sampleIndex, cnProbeMidpoints, cnProbeAverages );
        }


        @Override
        void drawChromTracePath( Graphics2D g2, Path2D.Double chromTracePath )
        {
            g2.setStroke( NORMAL_TRACE_STROKE );
            g2.setColor( sampleColor );
            g2.draw( chromTracePath );
        }
    }


    /**
     * A single sample's trace that is highlighed.  Highlighted traces appear in front
     * of all normal traces.
     */
    private class HighlightedSampleTrace extends SampleTrace {

        HighlightedSampleTrace( Color sampleColor, int sampleIndex, IntBuffer[] cnProbeMidpoints, FloatBuffer[] cnProbeAverages ) {
            super( sampleColor, sampleIndex, cnProbeMidpoints, cnProbeAverages );
        }

        @Override
        void drawChromTracePath( Graphics2D g2, Path2D.Double chromTracePath )
        {
            // The wide translucent halo is drawn first, then the narrow sample-colored line over
            // it.
            g2.setStroke( HIGHLIGHTED_WIDE_TRACE_STROKE );
            g2.setColor( HIGHLIGHTED_BACKGROUND_COLOR );
            g2.draw( chromTracePath );

            g2.setStroke( HIGHLIGHTED_NARROW_TRACE_STROKE );
            g2.setColor( sampleColor );
            g2.draw( chromTracePath );
        }
    }
}
