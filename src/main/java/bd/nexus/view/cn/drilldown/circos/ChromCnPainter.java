package bd.nexus.view.cn.drilldown.circos;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.tracks.CallIndexCache;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.ChromosomeVisualElement;
import lombok.AllArgsConstructor;

/**
 * Paints the Copy-Number events on a chromosome.  This is a "single-chromosome" painter.
 */
@AllArgsConstructor
class ChromCnPainter {
	private final CallIndexCache callIndexCache;
	private final VisChrom visChrom;
	private final ValuedRegionList<Integer> chromCnCalls;
	private final PlotDim plotDim;
	private final ChromClipSlices chromClipSlices;
	private final ChromArcs chromArcs;
	private final HighlightGlowPainter highlightGlowPainter;
	private final HighlightManager highlightManager;
	private final PaintedEntityManager paintedEntityManager;

	static ChromCnPainter create(
			OrganismInfo organism, CallIndexCache callIndexCache, VisChrom visChrom, ValuedGenome<Integer> allCnCalls,
			PlotDim plotDim, ChromClipSlices chromClipSlices, ChromArcs chromArcs,
			HighlightGlowPainter highlightGlowPainter, HighlightManager highlightManager,
			PaintedEntityManager paintedEntityManager) {
		// A null call set becomes an empty list, so drawing paints nothing instead of failing.
		final ValuedRegionList<Integer> chromCnCalls =
				(allCnCalls == null) ? DefaultValuedRegionListBuilder.emptyRegionList(organism) : allCnCalls.get(visChrom.getAbsChromIndex());
		return new ChromCnPainter(
				callIndexCache, visChrom, chromCnCalls, plotDim, chromClipSlices, chromArcs, highlightGlowPainter, highlightManager, paintedEntityManager);
	}

	/**
	 * Draw all the CN Events on the chromosome. The CN call data contains the info to define the CN events.
	 *
	 * @param g2 The graphics context used to paint the entity.
	 */
	void drawChromCnEvents(Graphics2D g2) {
		final CnCallPathCreator cnCallPathCreator =
				new CnCallPathCreator(this.plotDim, this.chromClipSlices, this.chromArcs, this.visChrom.getVisChromIndex());

		// Iterate over all CN events and draw each event.  Although inefficient, walk over the list twice so we can draw all the highlighted events after all the normal
		// events so the highlighted events will all be visible even if they overlap normal events.
		final List<Integer> highlightedCallIndexes = new ArrayList<>();
		// callIndex is the position in this chromosome's call list and is the key shared with
		// callIndexCache, highlightManager and paintedEntityManager.
		for (int callIndex = 0; callIndex < this.chromCnCalls.size(); callIndex++) {
			if (this.callIndexCache.includeCall(CallDetails.CallType.CN, this.visChrom.getAbsChromIndex(), callIndex)) {
				if (this.highlightManager.isCnEventHighlighted(this.visChrom.getVisChromIndex(), callIndex)) {
					highlightedCallIndexes.add(callIndex);
				} else {
					this.drawChromCnEventIfVisible(g2, cnCallPathCreator, callIndex, false);
				}
			}
		}

		// Now walk over and draw all the highlighted events.
		for (final int callIndex : highlightedCallIndexes) {
			// Highlighted events are painted last so normal events that overlap them cannot cover
			// them.
			this.drawChromCnEventIfVisible(g2, cnCallPathCreator, callIndex, true);
		}
	}

	/**
	 * If the CN event at the index has any paths to paint then draw it.
	 *
	 * @param g2 Graphics object used to paint the CN event
	 * @param cnCallPathCreator creates the painting Paths based on the CN call index into the CN calls
	 * @param callIndex index into the CN calls for the CN event to potentially draw
	 * @param isHighlighted true=draw the CN event with specific highlight settings, false=draw the CN event with normal settings
	 */
	private void drawChromCnEventIfVisible(
			Graphics2D g2, CnCallPathCreator cnCallPathCreator, final int callIndex, final boolean isHighlighted) {
		final ValuedRegion<Integer> cnCall = this.chromCnCalls.get(callIndex);
		final int cnCallValue = cnCall.getValue();
		final double cnCallStart = cnCall.start();
		final double cnCallEnd = cnCall.end();

		// Create the paths for the CN call; nothing is drawn if the paths are empty.
		final List<Path2D> callPaths = cnCallPathCreator.createPaths(cnCallValue, cnCallStart, cnCallEnd);

		// A call with no paths is neither drawn nor registered with paintedEntityManager, so it
		// gets no tooltip.
		if (!callPaths.isEmpty()) {
			final Point2D.Double cnCenterPoint = cnCallPathCreator.calcCnCenterPoint(cnCallStart, cnCallEnd);
			this.drawChromCnEvent(g2, callIndex, isHighlighted, cnCallValue, callPaths, cnCenterPoint);
		}
	}

	/**
	 * Draw a CN event which is represented by one or more paths.  This method makes the basic assumption that the CN event
	 * will be within the ChromClipSlice, because it adds the CN event to the PaintedEntityManager even if it is not within the clipping window.
	 */
	private void drawChromCnEvent(
			final Graphics2D g2, final int callIndex, final boolean isHighlighted, final int cnCallValue,
			final List<Path2D> callPaths, final Point2D.Double cnCenterPoint) {
		if (isHighlighted) {
			// Glow is painted before the fill so the fill sits on top.
			this.highlightGlowPainter.drawSmallGlows(g2, callPaths);
		}

		// All paths of one call share a single color chosen from its CN value.
		g2.setColor(ChromosomeVisualElement.CN_COLORS.eval(cnCallValue));

		for (final Path2D callPath : callPaths) {
			g2.fill(callPath);
		}

		// Registered once per call with all its paths and a single center point for hover lookup.
		this.paintedEntityManager.addCnEvent(callPaths, cnCenterPoint, this.visChrom.getVisChromIndex(), this.visChrom.getAbsChromIndex(), callIndex);
	}
}
