/*
 * Draws a circular genome plot in two passes: first each visible chromosome that falls inside the
 * clip, then the translocation and fusion links drawn over them. For each chromosome it builds one
 * painter per track (copy number, SNP, sequence variant, breakend) and hands them, with one
 * annotation painter shared by the whole plot, to a ChromPainter. The glow painter, highlight
 * manager and painted-entity manager are shared by every painter, so highlighting and hit-testing
 * stay consistent across tracks and links. Link colours depend on each event's rank after sorting
 * by its leftmost genome position.
 */
package bd.nexus.view.cn.drilldown.circos;

import bd.domainentities.core.CircosAnnotationsDbData;
import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvInfoVisitor;
import bd.nexus.view.cn.drilldown.elements.sv.SvUiConstants;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.table.TableSvEvents;
import bd.nexus.view.cn.drilldown.tracks.CallIndexCache;
import bd.nexus.view.cn.preftree.circos.CircosTranslocColoringPref;
import bd.nexus.view.sv.callmodel.FusionDetails;
import bd.nexus.view.sv.callmodel.SvBreakEndDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@Builder
class PlotPainter {
	/**
	 * Pairs an event with the smallest genome-wide position among its breakends, so that links can
	 * be sorted from left to right along the genome.
	 */
	@ToString @EqualsAndHashCode
	private static final class SvEventWithMinPos implements Comparable<SvEventWithMinPos> {
		private final SvEventDetails svEvent;
		@Getter private final double minPos;

		/**
		 * Scans every breakend of every fusion; an event with no breakends keeps Double.MAX_VALUE
		 * and sorts last.
		 */
		private static SvEventWithMinPos create(SvEventDetails svEvent) {
			double minPos = Double.MAX_VALUE;
			for(FusionDetails fusion : svEvent.getFusions()) {
				for(SvBreakEndDetails breakEnd : fusion.getBreakEnds()) {
					ChromosomeRegion confRegion = breakEnd.getConfidenceRegion();
					int absChromIndex = confRegion.chromosome();
					// The chromosome comes from the breakend's confidence region, but the position
					// is the breakend's own, mapped to a single genome coordinate by the organism.
					double genomePos = confRegion.getOrganism().genomePosition(absChromIndex, breakEnd.getPos());
					minPos = Math.min(minPos, genomePos);
				}
			}
			return new SvEventWithMinPos(svEvent, minPos);
		}

		@Override
		public int compareTo(@NotNull SvEventWithMinPos other) {
			int cmp = Double.compare(minPos, other.getMinPos());
			// Ties on position fall back to the event id, so the sort order, and with it each
			// event's colour index, is fixed between repaints.
			if(cmp == 0) {
				cmp = svEvent.getId().compareTo(other.getSvEvent().getId());
			}
			return cmp;
		}

		public SvEventWithMinPos(SvEventDetails svEvent, double minPos) {
			this.svEvent = svEvent;
			this.minPos = minPos;
		}

		public SvEventDetails getSvEvent() {
			return this.svEvent;
		}
	}

	/**
	 * Stateless, so one instance serves every paint.
	 */
	private static final TranslocOrFusionPredicate TRANSLOC_OR_FUSION_PREDICATE = new TranslocOrFusionPredicate();
	/**
	 * The hue range runs from 0.95 to 1.75, a span of 0.8; values above 1 wrap back to 0–0.75 in
	 * determineEventColor.
	 */
	private static final double HUE_RED_MIN = 0.95;
	private static final double HUE_BLUE_MAX = 1.75;
	private static final double HUE_SCALE_DIF = HUE_BLUE_MAX - HUE_RED_MIN;

	/**
	 * One instance shared by all track, annotation and link painters for the lifetime of this
	 * painter.
	 */
	private final HighlightGlowPainter highlightGlowPainter = new HighlightGlowPainter();

	// Data fields
	private final OrganismInfo organism;
	private final CallIndexCache callIndexCache;
	private final ValuedGenome<Integer> allCnCalls;
	private final ValuedGenome<Integer> allSnpCalls;
	private final ValuedGenome<Integer> allSeqVarCalls;
	private final TableSvEvents svEvents;
	private final CircosAnnotManager annotManager;

	private final SampleReviewPrivilegesState lockEditPrivs;
	private final Function<Integer, Color> seqVarColorFromType;
	private final HighlightManager highlightManager;
	private final PaintedEntityManager paintedEntityManager;

	/**
	 * Can be changed after building; any value other than MAGENTA, including null, gives rainbow
	 * colouring.
	 */
	@Setter
	private CircosTranslocColoringPref.TranslocColoringMode translocColoringMode;

	/**
	 * Chromosomes are painted first, so the translocation links land on top of them.
	 */
	void paint(Graphics2D g2, ChromVisState chromVisState, PlotDim plotDim) {
		paintChromosomes(g2, chromVisState, plotDim);
		paintTranslocationEvents(g2, chromVisState, plotDim);
	}

	private void paintChromosomes(Graphics2D g2, ChromVisState chromVisState, PlotDim plotDim) {
		ChromArcs chromArcs = new ChromArcs(plotDim);
		GradientPaints gradientPaints = GradientPaints.create(plotDim);
		// Events are grouped by visible chromosome index once per paint and looked up per
		// chromosome below.
		Map<Integer, List<SvEventDetails>> svEventsByChromVisIndex = ChromBreakendPainter.createSvEventsByChromVisIndex(chromVisState, svEvents);
		ClipSlicesCreator clipSlicesCreator = new ClipSlicesCreator();
		// Clip slices are computed once for the whole plot; each chromosome then takes its own
		// slice by visible index.
		PlotClipSlices plotClipSlices = clipSlicesCreator.createSlices(chromVisState, plotDim);
		AnnotationPainter annotationPainter = createAnnotationPainter(chromVisState, plotDim, plotClipSlices);
		// The annotation painter is shared by every chromosome, so its layout is done once, before
		// any chromosome is painted.
		annotationPainter.layoutAnnotations(g2);

		ChromosomeInfo[] visibleChromosomes = chromVisState.getVisibleChromosomes();
		for(int visChromIndex = 0; visChromIndex < visibleChromosomes.length; visChromIndex++) {
			ChromosomeInfo chromInfo = visibleChromosomes[visChromIndex];
			// The visible index is the position in the visible array, the absolute index is the
			// organism's; VisChrom carries both.
			int absChromIndex = organism.getChromosomeIndex(chromInfo.name);
			VisChrom visChrom = new VisChrom(chromInfo, visChromIndex, absChromIndex);
			ChromClipSlices chromClipSlices = plotClipSlices.getChromClipSlices(visChromIndex);
			// Chromosomes lying wholly outside the clip get no painters at all.
			if(chromClipSlices.isAnyPartOfChromWithinClip()) {
				paintChromosome(g2, plotDim, chromClipSlices, chromArcs, gradientPaints, visChrom, svEventsByChromVisIndex, annotationPainter);
			}
		}
	}

	private AnnotationPainter createAnnotationPainter(ChromVisState chromVisState, PlotDim plotDim, PlotClipSlices plotClipSlices) {
		// The lock state is read on every paint, so annotation painting follows the current lock.
		boolean isLockedForEditByMe = this.lockEditPrivs.isLockedForEditByMe();
		return AnnotationPainter.create(chromVisState, this.annotManager, isLockedForEditByMe, plotDim, plotClipSlices,
				this.highlightGlowPainter, this.highlightManager, this.paintedEntityManager);
	}

	private void paintChromosome(Graphics2D g2, PlotDim plotDim, ChromClipSlices chromClipSlices, ChromArcs chromArcs, GradientPaints gradientPaints,
								 VisChrom visChrom, Map<Integer, List<SvEventDetails>> svEventsByChromVisIndex,
								 AnnotationPainter annotationPainter) {
		int visChromIndex = visChrom.getVisChromIndex();
		ChromCnPainter chromCnPainter = ChromCnPainter.create(this.organism, this.callIndexCache, visChrom, this.allCnCalls, plotDim,
				chromClipSlices, chromArcs, this.highlightGlowPainter, this.highlightManager, this.paintedEntityManager);
		ChromSnpPainter chromSnpPainter = ChromSnpPainter.create(this.organism, this.callIndexCache, visChrom, this.allSnpCalls, plotDim,
				chromClipSlices, chromArcs, gradientPaints, this.highlightGlowPainter, this.highlightManager, this.paintedEntityManager);
		ChromSeqVarPainter chromSeqVarPainter = ChromSeqVarPainter.create(this.organism, this.callIndexCache, visChrom, this.allSeqVarCalls, plotDim,
				chromClipSlices, this.seqVarColorFromType, this.highlightGlowPainter, this.highlightManager, this.paintedEntityManager);

		// Chromosomes with no events get an empty list rather than null.
		List<SvEventDetails> chromSvEvents = svEventsByChromVisIndex.getOrDefault(visChromIndex, Collections.emptyList());
		ChromBreakendPainter chromBreakendPainter = ChromBreakendPainter.create(visChrom, plotDim, chromClipSlices, this.highlightGlowPainter,
				this.highlightManager, this.paintedEntityManager, chromSvEvents);

		ChromPainter chromPainter = new ChromPainter(visChrom, chromCnPainter, chromSnpPainter, chromSeqVarPainter, chromBreakendPainter, annotationPainter,
				this.highlightGlowPainter, plotDim, chromClipSlices, chromArcs, gradientPaints, this.highlightManager, this.paintedEntityManager);
		chromPainter.paint(g2);
	}

	private void paintTranslocationEvents(Graphics2D g2, ChromVisState chromVisState, PlotDim plotDim) {
		// Keeps only translocations and fusions whose breakends all lie on visible chromosomes,
		// then sorts them by leftmost genome position.
		List<SvEventDetails> events = this.svEvents.getIncludedSvEvents().values().stream()
				.filter(svEvent -> svEvent.acceptVendorInfoVisitor(TRANSLOC_OR_FUSION_PREDICATE))
				.filter(svEvent -> areAllBreakendsVisible(chromVisState, svEvent))
				.map(SvEventWithMinPos::create).sorted()
				.map(SvEventWithMinPos::getSvEvent).collect(Collectors.toList());
		// The total count sets the hue step, so every colour depends on how many links are shown.
		int nEvents = events.size();
		TranslocationPainter painter = new TranslocationPainter(this.paintedEntityManager, chromVisState, plotDim,
				this.highlightGlowPainter);
		for(int eventIndex = 0; eventIndex < nEvents; eventIndex++) {
			SvEventDetails event = events.get(eventIndex);
			UUID svEventId = event.getUid();
			Color eventColor = determineEventColor(eventIndex, nEvents);
			// Highlighting is tracked per half of a link, keyed by the event's UUID.
			EnumSet<TranslocHalfSide> highlightedHalves = this.highlightManager.getHighlightedTranslocHalves(svEventId);
			painter.paint(g2, event, eventColor, highlightedHalves);
		}
	}

	/**
	 * With 5 events the step is 0.8/4 = 0.2, giving hues 0.95, 0.15, 0.35, 0.55 and 0.75; a single
	 * event gets 0.95. Saturation is 1 and brightness 0.8.
	 */
	private Color determineEventColor(int eventIndex, int nEvents) {
		if(this.translocColoringMode == CircosTranslocColoringPref.TranslocColoringMode.MAGENTA) {
			return SvUiConstants.SV_BND_MAGENTA;
		}

		// Default to a rainbow coloring mode that relies on differing hues.
		double hueScale = (nEvents <= 1) ? 0 : HUE_SCALE_DIF / (nEvents - 1d);
		double hue = (HUE_RED_MIN + (hueScale * eventIndex)) % 1; // Hues in the range [1, 1.75] wrap around to the range [0, .75]
		return Color.getHSBColor((float)hue, 1f, .8f);
	}

	/**
	 * An event with no breakends yields an empty stream, which allMatch treats as visible.
	 */
	private boolean areAllBreakendsVisible(ChromVisState chromVisState, SvEventDetails svEvent) {
		return svEvent.getFusions().stream()
				.flatMap(svFusion -> svFusion.getBreakEnds().stream())
				.map(SvBreakEndDetails::getConfidenceRegion)
				.mapToInt(ChromosomeRegion::chromosome)
				.allMatch(chromVisState::isVisAbsChromIndex);
	}

	CircosAnnotationsDbData extractAnnotationsDbData() {
		return this.annotManager.extractAnnotationsDbData();
	}

	/**
	 * For BnSvInfo, this returns true only for interchromosomal translocations and
	 * intrachromosomal fusions.
	 */
	private static class TranslocOrFusionPredicate implements SvInfoVisitor<Boolean> {
		@Override
		public Boolean visit(BnSvInfo bnSvInfo) {
			BngType bngType = bnSvInfo.getBngType();
			return (bngType == BngType.INTERCHR_TRANSLOCATION) || (bngType == BngType.INTRACHR_FUSION);
		}
	}
}
