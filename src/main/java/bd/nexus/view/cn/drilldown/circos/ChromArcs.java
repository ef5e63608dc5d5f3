/*
 * Builds the Arc2D.Double shapes a chromosome plot draws with: inner and outer sides for normal
 * and stalk chromosomes, a pie slice, and one inner and outer side per CN stripe level. The
 * constructor runs the whole build once from the PlotDim. It sets only each arc's square bounding
 * frame around the circle center. Start angle and extent keep the zero defaults of new
 * Arc2D.Double(). The getters hand out the same instances every time, so anything a caller changes
 * on one arc is seen by every later caller.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.awt.geom.Arc2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the Arc2D.Double objects representing the inner and outer sides of the widest visible entity on the chromosome. This could either be a "normal" chromosome or a
 * "stalk" chromosome.
 */
class ChromArcs {
	/**
	 * Each side is a circle of its own radius around the shared center, so both sides of a band
	 * have the same center and differ only in frame size.
	 */
	private final Arc2D.Double normalInnerSide = new Arc2D.Double();
	private final Arc2D.Double normalOuterSide = new Arc2D.Double();

	private final Arc2D.Double stalkInnerSide = new Arc2D.Double();
	private final Arc2D.Double stalkOuterSide = new Arc2D.Double();

	/**
	 * Framed with the normal outer radius like normalOuterSide, but set to PIE below so a closed
	 * shape reaches the center.
	 */
	private final Arc2D.Double normalPieSlice = new Arc2D.Double();

	/** CN stripe arcs are indexed by stripe level */
	private final List<Arc2D.Double> cnStripeInnerSides = new ArrayList<>();

	/** CN stripe arcs are indexed by stripe level */
	private final List<Arc2D.Double> cnStripeOuterSides = new ArrayList<>();

	ChromArcs(PlotDim plotDim) {
		this.setInvariantArcFields(plotDim);
	}

	private void setInvariantArcFields(PlotDim plotDim) {
		final double circleCenterX = plotDim.getCircleCenterX();
		final double circleCenterY = plotDim.getCircleCenterY();

		this.setInvariantArcFields(this.normalInnerSide, plotDim.getNormalChromInnerSideRadius(), circleCenterX, circleCenterY);
		this.setInvariantArcFields(this.normalOuterSide, plotDim.getNormalChromOuterSideRadius(), circleCenterX, circleCenterY);

		this.setInvariantArcFields(this.stalkInnerSide, plotDim.getStalkChromInnerSideRadius(), circleCenterX, circleCenterY);
		this.setInvariantArcFields(this.stalkOuterSide, plotDim.getStalkChromOuterSideRadius(), circleCenterX, circleCenterY);

		this.setInvariantArcFields(this.normalPieSlice, plotDim.getNormalChromOuterSideRadius(), circleCenterX, circleCenterY);
		this.normalPieSlice.setArcType(Arc2D.PIE);

		this.initCnStripeSides(plotDim, circleCenterX, circleCenterY);
	}

	private void initCnStripeSides(PlotDim plotDim, double centerX, double centerY) {
		// List index equals stripe level, and both lists get one entry per level. With zero levels
		// both lists stay empty.
		for (int stripeLevel = 0; stripeLevel < plotDim.getCnCallNStripeLevels(); stripeLevel++) {
			final double innerSideRadius = plotDim.getCnCallStripeInnerSideRadius(stripeLevel);
			final double outerSideRadius = plotDim.getCnCallStripeOuterSideRadius(stripeLevel);

			this.cnStripeInnerSides.add(createArc(innerSideRadius, centerX, centerY));
			this.cnStripeOuterSides.add(createArc(outerSideRadius, centerX, centerY));
		}
	}

	private static Arc2D.Double createArc(double radius, double centerX, double centerY) {
		final Arc2D.Double result = new Arc2D.Double();
		setInvariantArcFields(result, radius, centerX, centerY);
		return result;
	}

	/**
	 * For radius 100 and center (300, 250), x = 200, y = 150 and width = height = 200.
	 */
	private static void setInvariantArcFields(final Arc2D.Double arc, final double radius,
			final double centerX, final double centerY) {
		final double diam = 2 * radius;

		arc.x = centerX - radius;
		arc.y = centerY - radius;
		arc.width = diam;
		arc.height = diam;
	}

	public Arc2D.Double getNormalInnerSide() {
		return this.normalInnerSide;
	}

	public Arc2D.Double getNormalOuterSide() {
		return this.normalOuterSide;
	}

	public Arc2D.Double getStalkInnerSide() {
		return this.stalkInnerSide;
	}

	public Arc2D.Double getStalkOuterSide() {
		return this.stalkOuterSide;
	}

	public Arc2D.Double getNormalPieSlice() {
		return this.normalPieSlice;
	}

	public List<Arc2D.Double> getCnStripeInnerSides() {
		return this.cnStripeInnerSides;
	}

	public List<Arc2D.Double> getCnStripeOuterSides() {
		return this.cnStripeOuterSides;
	}
}
