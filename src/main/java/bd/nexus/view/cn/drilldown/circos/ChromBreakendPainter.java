package bd.nexus.view.cn.drilldown.circos;

import bd.nexus.view.cn.drilldown.elements.sv.SvUiConstants;
import bd.nexus.view.cn.drilldown.table.TableSvEvents;
import bd.nexus.view.sv.callmodel.FusionDetails;
import bd.nexus.view.sv.callmodel.SvBreakEndDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Paints the line(s) on a chromosome representing the SV breakends that intersect the chromosome.  An SV event typically has many breakends and thus many lines spread over multiple
 * chromosomes.
 */
@AllArgsConstructor
class ChromBreakendPainter {
	private final VisChrom visChrom;
	private final PlotDim plotDim;
	private final HighlightGlowPainter highlightGlowPainter;
	private final PaintedEntityManager paintedEntityManager;

	/** The breakends that will be painted. */
	private final List<BreakendToPaint> normalBreakends;

	/** The breakends that will be painted with highlighting. */
	private final List<BreakendToPaint> highlightedBreakends;

	/**
	 * Breakends are split into normal and highlighted lists once, here; highlight changes made
	 * later are not reflected until a new painter is created.
	 */
	static ChromBreakendPainter create(VisChrom visChrom, PlotDim plotDim, ChromClipSlices chromClipSlice, HighlightGlowPainter highlightGlowPainter,
			HighlightManager highlightManager, PaintedEntityManager paintedEntityManager, List<SvEventDetails> chromSvEvents) {
		final ClipSliceFilter clipSliceFilter = new ClipSliceFilter(visChrom.getVisChromIndex(), plotDim, chromClipSlice);
		final BreakendsToPaint breakendsToPaint = extractBreakendsToPaint(visChrom, clipSliceFilter, highlightManager, chromSvEvents);

		return new ChromBreakendPainter(visChrom, plotDim, highlightGlowPainter, paintedEntityManager,
				breakendsToPaint.getNormalBreakends(), breakendsToPaint.getHighlightedBreakends());
	}

	/**
	 * Keyed by visible chromosome index; a chromosome with no breakends has no entry rather than
	 * an empty list.
	 */
	static Map<Integer, List<SvEventDetails>> createSvEventsByChromVisIndex(
			ChromVisState chromVisState, TableSvEvents tableSvEvents) {
		final int nVisChrom = chromVisState.getVisibleChromosomes().length;
		final Map<Integer, List<SvEventDetails>> svEventsByChromVisIndex = new HashMap<>(nVisChrom);

		// Iterate over all the breakends of all the fusions of all the included svEvents to find the visible chromosome each breakend lies on.
		final Collection<SvEventDetails> svEvents = tableSvEvents.getIncludedSvEvents().values();
		for (SvEventDetails svEvent : svEvents) {
			for (FusionDetails fusion : svEvent.getFusions()) {
				for (SvBreakEndDetails breakEnd : fusion.getBreakEnds()) {
					final int absChromIndex = breakEnd.getConfidenceRegion().chromosome();
					// A result of -1 means the chromosome is not currently visible.
					final int visChromIndex = chromVisState.absToVisChromIndex(absChromIndex);

					// If the breakend is on a visible chromosome then add the svEvent to that chromosome.  There may be multiple breakends attached to the same chromosome for
					// the same svEvent; this is expected and will work fine.
					if (visChromIndex != -1) {
						// ArrayList::new receives the key, so the index only sets the initial
						// capacity and never the contents.
						svEventsByChromVisIndex.computeIfAbsent(visChromIndex, ArrayList::new).add(svEvent);
					}
				}
			}
		}

		return svEventsByChromVisIndex;
	}

	/**
	 * Events arrive here if any of their breakends lie on this chromosome, so each breakend's
	 * chromosome must still be checked; the others belong to other painters.
	 */
	private static BreakendsToPaint extractBreakendsToPaint(final VisChrom visChrom,
			final ClipSliceFilter clipSliceFilter, final HighlightManager highlightManager, final List<SvEventDetails> chromSvEvents) {
		final List<BreakendToPaint> normalBreakends = new ArrayList<>(chromSvEvents.size());
		final List<BreakendToPaint> highlightedBreakends = new ArrayList<>();
		final int painterAbsChromIndex = visChrom.getAbsChromIndex();

		// Iterate over all the breakends of all the fusions of all the chromosome's svEvents to find the breakends that are on the target chromosome and are within the plotter's
		// clip slice.
		for (SvEventDetails svEvent : chromSvEvents) {
			final List<FusionDetails> fusionDetails = svEvent.getFusions();

			for (int fusionIndex = 0; fusionIndex < fusionDetails.size(); fusionIndex++) {
				final List<SvBreakEndDetails> breakends = fusionDetails.get(fusionIndex).getBreakEnds();

				for (int breakendIndex = 0; breakendIndex < breakends.size(); breakendIndex++) {
					final SvBreakEndDetails breakEnd = breakends.get(breakendIndex);
					final int breakendAbsChromIndex = breakEnd.getConfidenceRegion().chromosome();

					if (breakendAbsChromIndex == painterAbsChromIndex && clipSliceFilter.isWithinSlice(breakEnd)) {
						// The id stores list positions so drawBreakend can look the breakend up
						// again; the event's fusion and breakend lists must keep their order until
						// painting.
						final BreakendId breakendId = new BreakendId(svEvent.getUid(), fusionIndex, breakendIndex);
						final BreakendToPaint breakendToPaint = new BreakendToPaint(svEvent, breakendId);

						if (highlightManager.isBreakendHighlighted(breakendId)) {
							highlightedBreakends.add(breakendToPaint);
						} else {
							normalBreakends.add(breakendToPaint);
						}
					}
				}
			}
		}

		return new BreakendsToPaint(normalBreakends, highlightedBreakends);
	}

	void drawNormalBreakends(Graphics2D g2) {
		for (BreakendToPaint breakendToPaint : this.normalBreakends) {
			this.drawBreakend(g2, breakendToPaint, false);
		}
	}

	/**
	 * Each highlighted line gets a glow; calling this after drawNormalBreakends leaves highlighted
	 * lines on top.
	 */
	void drawHighlightedBreakends(Graphics2D g2) {
		for (BreakendToPaint breakendToPaint : this.highlightedBreakends) {
			this.drawBreakend(g2, breakendToPaint, true);
		}
	}

	private void drawBreakend(Graphics2D g2, final BreakendToPaint breakendToPaint, final boolean isHighlighted) {
		final SvEventDetails svEvent = breakendToPaint.getSvEvent();
		final BreakendId breakendId = breakendToPaint.getBreakendId();

		final FusionDetails fusion = svEvent.getFusions().get(breakendId.getFusionIndex());
		final SvBreakEndDetails breakend = fusion.getBreakEnds().get(breakendId.getBreakendIndex());

		// Paint the breakend as a line within the chromosome
		final double breakEndPosAngle = this.plotDim.angleOfNucCenter(this.visChrom.getVisChromIndex(), breakend.getPos());

		// The line overshoots both chromosome sides by the stripe gap, e.g. inner 200, outer 220
		// and gap 5 give a line from radius 195 to 225.
		final double innerRadius = this.plotDim.getNormalChromInnerSideRadius() - this.plotDim.getCnCallGapChromToStripe();
		final double outerRadius = this.plotDim.getNormalChromOuterSideRadius() + this.plotDim.getCnCallGapChromToStripe();

		final Point2D.Double innerPoint = this.plotDim.getPointOnCenteredCircle(innerRadius, breakEndPosAngle);
		final Point2D.Double outerPoint = this.plotDim.getPointOnCenteredCircle(outerRadius, breakEndPosAngle);

		final Line2D.Double breakEndLine = new Line2D.Double(innerPoint, outerPoint);

		if (isHighlighted) {
			// Glow is painted first so the colored line sits over it.
			this.highlightGlowPainter.drawBigGlow(g2, breakEndLine);
		}

		final Color eventColor = svEvent.acceptVendorInfoVisitor(SvUiConstants.SV_EVENT_COLOR_DECIDER);
		g2.setColor(eventColor);
		g2.draw(breakEndLine);

		// Compute the mid-point of the breakendLine -- it will be used to position the tooltip for the breakend
		final Point2D.Double centerPt = PlotDim.calcMidPoint(innerPoint, outerPoint);

		// Keep track of this breakend so we can show a tooltip for the breakend when the cursor hovers over it.
		final ChromosomeRegion confidenceRegion = breakend.getConfidenceRegion();
		// Every draw call registers the line and its midpoint, which hover tooltips rely on.
		this.paintedEntityManager.addBreakend(breakEndLine, centerPt, this.visChrom.getVisChromIndex(), breakendId, confidenceRegion);
	}

	@AllArgsConstructor
	private static class ClipSliceFilter {
		private final int visChromIndex;
		private final PlotDim plotDim;
		private final ChromClipSlices chromClipSlice;

		private boolean isWithinSlice(SvBreakEndDetails breakend) {
			final double breakendPosAngle = this.plotDim.angleOfNucCenter(this.visChromIndex, breakend.getPos());
			return this.chromClipSlice.isWithinAnySlice(breakendPosAngle);
		}
	}

	@Value
	private static class BreakendToPaint {
		SvEventDetails svEvent;
		BreakendId breakendId;
	}

	@Value
	private static class BreakendsToPaint {
		List<BreakendToPaint> normalBreakends;
		List<BreakendToPaint> highlightedBreakends;
	}
}
