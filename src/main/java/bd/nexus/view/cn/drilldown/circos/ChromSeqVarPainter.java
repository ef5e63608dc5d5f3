package bd.nexus.view.cn.drilldown.circos;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.tracks.CallIndexCache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import lombok.AllArgsConstructor;

/**
 * ChromSeqVarPainter draws the SeqVar calls of a chrom.
 */
@AllArgsConstructor
class ChromSeqVarPainter {
    private final CallIndexCache callIndexCache;
    private final VisChrom visChrom;
    private final ValuedRegionList<Integer> chromSeqVarCalls;
    private final PlotDim plotDim;
    private final ChromClipSlices chromClipSlices;
    private final Function<Integer, Color> seqVarColorFromType;
    private final HighlightGlowPainter highlightGlowPainter;
    private final HighlightManager highlightManager;
    private final PaintedEntityManager paintedEntityManager;

    static ChromSeqVarPainter create(OrganismInfo organism,
                                     CallIndexCache callIndexCache,
                                     VisChrom visChrom,
                                     ValuedGenome<Integer> allSeqVarCalls,
                                     PlotDim plotDim,
                                     ChromClipSlices chromClipSlices,
                                     Function<Integer, Color> seqVarColorFromType,
                                     HighlightGlowPainter highlightGlowPainter,
                                     HighlightManager highlightManager,
                                     PaintedEntityManager paintedEntityManager) {
        // With no SeqVar calls the chrom gets an empty list, so the draw loop paints nothing.
        // Otherwise it uses the chrom's list, looked up by absolute chrom index.
        ValuedRegionList<Integer> chromSeqVarCalls =
                (allSeqVarCalls == null) ? DefaultValuedRegionListBuilder.emptyRegionList(organism)
                        : allSeqVarCalls.get(visChrom.getAbsChromIndex());
        return new ChromSeqVarPainter(
                callIndexCache,
                visChrom,
                chromSeqVarCalls,
                plotDim,
                chromClipSlices,
                seqVarColorFromType,
                highlightGlowPainter,
                highlightManager,
                paintedEntityManager);
    }


    /**
     * Draws seq var event calls to panel.
     * <p>
     * Steps are the following:
     * <ol>
     * <li>Draw all unselected events first, with a 0.5 line width.</li>
     * <li>When drawing unselected events it collects the selected events indices.</li>
     * <li>Then it draws the selected events on top.</li>
     * </ol>
     *
     * @param g2 graphics context
     */
    void drawChromSeqVarEvents(Graphics2D g2) {
        // The stroke is restored at the end of the method, so later painting keeps the caller's
        // stroke.
        Stroke prevStroke = g2.getStroke();
        g2.setStroke(new BasicStroke(0.5f));

        Integer visChromIndex = visChrom.getVisChromIndex();
        Integer absChromIndex = visChrom.getAbsChromIndex();
        int chromMinStart = visChrom.getChromInfo().minStart;
        int chromMaxEnd = visChrom.getChromInfo().maxEnd;

        SeqVarPainter seqVarPainter = new SeqVarPainter(
                visChromIndex,
                absChromIndex,
                chromMinStart,
                chromMaxEnd,
                chromSeqVarCalls,
                plotDim,
                seqVarColorFromType,
                paintedEntityManager,
                highlightGlowPainter);

        // Highlighted calls are held back here so that they are painted after every unhighlighted
        // call and end up on top.
        List<Integer> highlightedCallIndexes = new ArrayList<>();
        //
        // draw visible, and unselected call events, first
        //
        for (int callIndex = 0; callIndex < chromSeqVarCalls.size(); callIndex++) {
            // A call must pass both the filter and the clip test. A highlighted call that fails
            // either is never painted.
            if (isFilteringIncludeCall(callIndex) && isWithinClipSlice(callIndex)) {
                if (highlightManager.isSeqVarEventHighlighted(visChromIndex, callIndex)) {
                    // Overlap ranges are recorded in index order. Only the unhighlighted calls
                    // visited after this one are checked against its range.
                    highlightedCallIndexes.add(callIndex);
                    // We use addOverlapWithoutPainting to keep track of overlapping ranges.
                    // This "overlap detection" is used when drawing unhighlighted SeqVar calls.
                    seqVarPainter.addOverlapWithoutPainting(callIndex);
                } else {
                    seqVarPainter.paintUnlessOverlap(g2, callIndex);
                }
            }
        }

        // draw visible, and selected call events, second, thus, they are on top
        for (int callIndex : highlightedCallIndexes) {
            seqVarPainter.paintHighlighted(g2, callIndex);
        }
        g2.setStroke(prevStroke);
    }


    /**
     * The filter is keyed by the absolute chrom index, while highlighting is keyed by the visible
     * chrom index.
     */
    private boolean isFilteringIncludeCall(int callIndex) {
        return callIndexCache.includeCall(CallDetails.CallType.SEQVAR, visChrom.getAbsChromIndex(), callIndex);
    }

    /**
     * Indicates whether the call we are trying to paint should be drawn based on whether the chrom angle of the center
     * of the call is under the clip slice where we are trying to paint it.
     *
     * @param callIndex index of the call in the call dataset.
     * @return true if the call under the paint chrom angle is within the clip slice.
     */
    private boolean isWithinClipSlice(int callIndex) {
        boolean isWithinClipSlice;
        // Shortcut: when the whole chrom lies inside the clip, no angle has to be computed.
        if (chromClipSlices.isEntireChromWithinClip()) {
            isWithinClipSlice = true;
        } else {
            int visChromIndex = visChrom.getVisChromIndex();
            ValuedRegion<Integer> seqVarCall = chromSeqVarCalls.get(callIndex);
            // Only the midpoint's angle is tested. A call that partly overlaps a slice counts only
            // if its midpoint falls inside that slice.
            double posAngle = plotDim.angleOfNucCenter(visChromIndex, seqVarCall.midpoint());
            isWithinClipSlice = chromClipSlices.isWithinAnySlice(posAngle);
        }
        return isWithinClipSlice;
    }
}
