/*
 * Renders each sample in a list as a small genome plot whose content depends on the current
 * display mode in the render options. getViewElement builds a scene from an empty element that
 * fixes the y extent, horizontal lines at low, mid and high, and then layers for the mode. CALLS
 * adds call bars. CNPROBES adds CN threshold bars, a probe scatter and a transparent call overlay.
 * ZYGOSITYPROBES adds zygosity thresholds, a SNP scatter and a zygosity overlay. Data for each
 * sample comes from the avSamples map, and a null profile, value set or threshold set leaves that
 * layer out. Mouse events are forwarded to the viewer panel, and tooltips show the sample name or
 * a chromosome position.
 */
package bd.nexus.view.cn.aggview;

import bd.domainentities.core.Sample;
import bd.nexus.DNAProcessingType;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.view.ViewZoomCoordinator;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SamplePlotData;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginProbeColors;
import bd.uiutil.components.VgRegionPaintedBarElement;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.data.SampleData;
import legacy.bd.nexus.ui.InsertionDeletionListCellRenderer;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.nexus.ui.vis.CallBarsViewElement;
import legacy.bd.nexus.ui.vis.ValuedGenomeBarsElement;
import legacy.bd.nexus.ui.vis.ZygosityBarsViewElement;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.tool.ZoomTool;

class AggViewListCellRenderer extends InsertionDeletionListCellRenderer<Sample> {
	private final Map<Sample, AggViewSample> avSamples;
	private final AggViewRenderOptions renderOptions; 
	AggViewListCellRenderer(OrganismInfo organism, final Map<Sample, AggViewSample> avSamples, 
			int leftLabelInset, ViewElement backgroundViewElement, AggViewRenderOptions renderOptions){
		super(organism, leftLabelInset, backgroundViewElement, true);
		this.renderOptions = renderOptions;
		this.avSamples = avSamples;
		
		// The y range is set here and again on each getViewElement call, so changes to
		// renderOptions take effect on the next render.
		getView().setGlobalYRange(this.renderOptions.getPreferredLowYRange(), 
								  this.renderOptions.getPreferredHighYRange());
		
		setupMouseForwarder();
	}
	
	@Override
	protected ViewElement getViewElement(Sample elem) {
		List<ViewElement> views = new ArrayList<ViewElement>();
		double low = renderOptions.getPreferredLowYRange();
		double high = renderOptions.getPreferredHighYRange();
		double mid = renderOptions.getPreferredMidLine();
		// Spans x from 0 to 1 and the full y range; with low -1.25 and high 1.25 the rectangle is
		// 2.5 tall.
		views.add(new EmptyViewElement(new Rectangle2D.Double(0.0, low, 1.0,
				high - low)));
		views.add(new InfiniteLineElement(0.0, low, 1.0, low, Color.BLACK, 0));
		views.add(new InfiniteLineElement(0.0, mid, 1.0, mid, Color.BLACK, 1));
		views.add(new InfiniteLineElement(0.0, high, 1.0, high, Color.BLACK, 0));
		// Only three modes add data layers; any other mode, such as MOVING_AVERAGES, gets only the
		// empty element and the three lines.
		if(renderOptions.currentDisplayMode == AggViewDisplayMode.CALLS){
			views.addAll(constructCallsView(elem));
		}else if(renderOptions.currentDisplayMode == AggViewDisplayMode.CNPROBES){
			views.addAll(constructCNProbesView(elem));
			views.addAll(constructCallProbeOverlay(elem));
		}else if(renderOptions.currentDisplayMode == AggViewDisplayMode.ZYGOSITYPROBES){
			views.addAll(constructSNPProbesView(elem));
			views.addAll(constructSnpProbeOverlay(elem));
		}
		
		getView().setGlobalYRange(renderOptions.getPreferredLowYRange(), 
								  renderOptions.getPreferredHighYRange());
		return new SceneElement(views);
	}

	/**
	 * Constructs the CN probe display
	 */
	private List<ViewElement> constructCNProbesView(final Sample elem){
		List<ViewElement> views = new ArrayList<ViewElement>();
		AggViewSample avSample = avSamples.get(elem);
		
		// A null DNA processing type gives no threshold bars; the file processing type is passed
		// on as it is.
		FileProcessingType fileProcessingType = avSample.getFileProcessingTypeOrNull();
		DNAProcessingType dnaProcessingType = avSample.getDnaProcessingTypeOrNull();
		ViewElement thresh = getCNCallThresholdsOrNull(fileProcessingType, 
													   dnaProcessingType, elem);
		if(thresh != null){
			views.add(thresh);
		}
		ViewElement probesView = getCNProbesScatterOrNull(elem);
		if(probesView != null){
			views.add(probesView);
		}		
		
		return views;
	}

	/**
	 * Constructs the SNP probe display
	 */
	private List<ViewElement> constructSNPProbesView(final Sample elem){
		List<ViewElement> views = new ArrayList<ViewElement>();
		AggViewSample avSample = avSamples.get(elem);
		
		DNAProcessingType processType = avSample.getDnaProcessingTypeOrNull();
		ViewElement thresh = getSNPCallThresholdsOrNull(processType);
		if(thresh != null){
			views.add(thresh);
		}
		ViewElement probesView = getSNPProbesScatterOrNull(elem);
		if(probesView != null){
			views.add(probesView);
		}		
		
		return views;
	}

	/**
	 * Constructs the call display
	 */
	private List<ViewElement> constructCallsView(final Sample elem){
		List<ViewElement> views = new ArrayList<ViewElement>();

		AggViewSample avSample = avSamples.get(elem);
		// A sample missing from the map, or one with no call profile, yields an empty list.
		SampleData data = avSample != null ? avSample.getCallProfileOrNull() : null;
		if(data != null){
			//building zygosity bars
			if(renderOptions.showZygosityCalls){
				// Zygosity bars are added only when showZygosityCalls is set, and they go in ahead
				// of the CN bars.
				VgRegionPaintedBarElement zb = new VgRegionPaintedBarElement(organism, 
					data.zygosity);
				views.add(zb);
			}
			ValuedGenomeBarsElement<Integer> bars = new ValuedGenomeBarsElement(organism, 
					data.cn, 1.0, Color.BLUE, Color.RED);
			views.add(bars);
		}
		return views;	
	}
	
	/**
	 * Constructs the faded call overlay from the call profile (going into the CN probes)
	 */
	private List<ViewElement> constructCallProbeOverlay(final Sample elem){
		List<ViewElement> views = new ArrayList<ViewElement>();

		AggViewSample avSample = avSamples.get(elem);
		SampleData data = avSample != null ? avSample.getCallProfileOrNull() : null;
		if(data != null){
			final Color deletion = UIUtil.makeTransparent(UIConstants.DELETION_COLOR);
			final Color gain = UIUtil.makeTransparent(UIConstants.INSERTION_COLOR);
			// Uses the same CN data as the calls view, but passes the preferred high y value where
			// the calls view passes 1.0, and uses transparent insertion and deletion colors.
			ValuedGenomeBarsElement<Integer> bars = new ValuedGenomeBarsElement(organism, 
					data.cn, renderOptions.getPreferredHighYRange(), gain, deletion);
			views.add(bars);
		}
		return views;	
	}	
	
	/**
	 * Constructs the faded call overlay from the Zygosity profile (going into the SNP probes)
	 */
	private List<ViewElement> constructSnpProbeOverlay(final Sample elem){
		List<ViewElement> views = new ArrayList<ViewElement>();
		AggViewSample avSample = avSamples.get(elem);
		SampleData data = avSample != null ? avSample.getCallProfileOrNull() : null;
		if(data != null){
			// The overlay is given the plot's preferred low and high y values.
			AggViewZygosityProbeOverlayElement zb = new AggViewZygosityProbeOverlayElement(
							organism, data.zygosity, 
							renderOptions.getPreferredLowYRange(), 
							renderOptions.getPreferredHighYRange());
			views.add(zb);
		}
		return views;	
	}		
	
	/**
	 * Gets the zygosity call thresholds for the given processing type
	 */
	private ViewElement getSNPCallThresholdsOrNull(DNAProcessingType type) {
		Map<String, String> zygosityThresholds = type != null ?
				type.getZygosityThresholds() : null;

		if (zygosityThresholds != null) {
			return new ZygosityBarsViewElement(organism, zygosityThresholds);
		} else
			return null;
	}
	
	/**
	 * Gets the CN call thresholds for the sample
	 */
	private ViewElement getCNCallThresholdsOrNull(FileProcessingType fileProcessingType, DNAProcessingType dnaProcessingType, Sample sample){
		// Undefined sample or control genders become null before they go to the threshold lookup.
		Gender sampleGender = sample.gender().isDefined()? sample.gender().get() : null;
		Gender controlGender = sample.controlGender().isDefined()? sample.controlGender().get() : null;
		List<Map<String, String>> cnCallThresholds = (dnaProcessingType==null)?null: 
			dnaProcessingType.getCNCallThresholds(fileProcessingType, organism,	sampleGender, controlGender);
		
		if (cnCallThresholds != null) {
			return new CallBarsViewElement(organism, cnCallThresholds, false);
		}
		else
			return null;
	}
	

	/**
	 * Creates the CN probe display
	 */
	private ViewElement getCNProbesScatterOrNull(Sample elem){
		AggViewSample avSample = avSamples.get(elem);
		SamplePlotData data = avSample != null ? avSample.getProbesData()
				.getProbesProfileOrNull() : null;
		// The per-probe calls come from the same probes data as the profile; no scatter is made
		// unless the profile has CN values.
		int[] callData = avSample != null ? avSample.getProbesData()
				.getCnProbeCalls() : null;
		if (data != null && data.getCnValues() != null) {
			CallColoredGenomeScatterElement result = createGenomeScatterElement(
					data.boundries(), data.getCnValues(), callData, CallDetails.CallType.CN);
			result.setSoleColorRef(data.getCnValues().singleChannelColor);
			return result;
		} else
			return null;
	}	

	/**
	 * Creates the SNP probe display
	 */
	private ViewElement getSNPProbesScatterOrNull(Sample elem){
		AggViewSample avSample = avSamples.get(elem);
		SamplePlotData data = avSample != null ? avSample.getProbesData()
				.getProbesProfileOrNull() : null;
				int[] callData = avSample != null ? avSample.getProbesData()
						.getSnpProbeCalls() : null;
				if (data != null && data.getSnpValues() != null) {
					CallColoredGenomeScatterElement result = createGenomeScatterElement(
							data.boundries(), data.getSnpValues(), callData, CallDetails.CallType.SNP);
					result.setSoleColorRef(data.getSnpValues().singleChannelColor);
					return result;
				} else
					return null;
	}	
	
	private CallColoredGenomeScatterElement createGenomeScatterElement(
			final double[] boundries, final SamplePlotData.GenomeValues values, int[] probeCalls, CallDetails.CallType type
			) {

		// Parent-of-origin colors start as an empty set, sized to the organism's chromosome count.
		int nChromosomes = organism.chromosomes().length;
		ParentOfOriginProbeColors[] parentalColoringByChrom = ParentOfOriginProbeColors
				.createEmptyColoringByChrom(nChromosomes);
		return new CallColoredGenomeScatterElement(
				boundries,
				values.starts(),
				values.midpoints(),
				values.ends(),
				values.values(),
				parentalColoringByChrom,
				probeCalls,
				false, // allowedJump
				true, // small spaces between probes
				2.0,
				type);
	}
	
	protected String positionString(double pos){
		ChromosomeRegion r = organism.pointToRegion(chromosome,	pos);
		// The start is rounded and raised to at least 1: a region start of 0.4 shows as 1 and
		// 1234.6 as 1235, after the chromosome name and a colon.
		return r.chromName()+":"+df.format(Math.max(1, (int) Math.round(r.start())));
	}
	
	public String getToolTip(final int xpixels, final double x, final double y) {
		String toolTip;
		// Pixels left of the label inset show the current element's display name; anywhere else, x
		// is turned into a chromosome position.
		if (xpixels < leftInset) {
			toolTip = (currentElement).getDisplayName();
		} else {
			toolTip = positionString(x);
		}
		return toolTip;
	}

	@Override
	protected String getName(Sample elem) {
		return elem.getDisplayName();
	}
	
	/**
	 * The forwarder is added as both the mouse listener and the motion listener, so clicks and
	 * drags on this renderer reach viewerPanel.
	 */
	private void setupMouseForwarder(){
		// in order to make forwarding to the actual viewer 
		// we just need the MouseEventForwarder to attach itself 
		// as a listener to this list cell renderer.
		AggViewMouseListener.MouseEventForwarder forwarder = 
			new AggViewMouseListener.MouseEventForwarder(viewerPanel);
		addMouseListener(forwarder);
		addMouseMotionListener(forwarder);
	}
	
	/**
	 * Drag-to-zoom is installed on this renderer's viewerPanel, not on the renderer itself.
	 */
	ZoomTool setupZoomToolManager(ContinuousIntervalModel intervalModel) {
		return ViewZoomCoordinator.setupZoomToolManager(intervalModel, viewerPanel);
	}	
}
