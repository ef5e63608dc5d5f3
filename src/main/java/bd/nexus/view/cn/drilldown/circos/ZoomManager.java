package bd.nexus.view.cn.drilldown.circos;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement.CalledEventSize;
import lombok.Getter;

/**
 * Responsible for computing responses to user scaling, panning,
 * resizing operations, and resetting to initial defaults.
 */
class ZoomManager {
	static final double NO_DPI_SCALING = 1;

	private static final int DEFAULT_PANEL_WIDTH = 800;
	private static final int DEFAULT_PANEL_HEIGHT = 600;

	// The minimum panel width for which there is a fixed relationship between
	// panel width and circle radius which is used during resizing.
	private static final int MIN_PANEL_WIDTH_FOR_RADIUS_RESCALE = 200;

	// panel dimensions outside which a zoom reset falls back to the default panel size
	private static final int MIN_USABLE_PANEL_SIZE_FOR_RESET = 0;
	private static final int MAX_USABLE_PANEL_SIZE_FOR_RESET = 100000;

	// the factor by which panel size is multiplied to determine the initial
	// circle radius
	private static final double INITIAL_RADIUS_VS_PANEL_SIZE = 0.4;

	// an estimate of the genome size to determine a reasonable maximum
	// circle radius
	private static final double GENOME_SIZE_ESTIMATE = 3.2e9;

	// the maximum reasonable number of pixels per nucleotide (for single
	// nucleotide resolution
	// to be appropriate)
	private static final double MAX_PIX_PER_NUC = 10;

	// the minimum circle radius as proportion of panel size
	private static final double MIN_RADIUS_VS_PANEL = 0.1;

	// the maximum allowed radius in pixels
	private static final double MAX_RADIUS_PIXELS = 5.092958178940651E09;

	// the scaling applied by zoom in and out commands
	private static final double BUTTON_ZOOM_IN_SCALE = 1.1;
	private static final double BUTTON_ZOOM_OUT_SCALE = 1 / BUTTON_ZOOM_IN_SCALE;

	// the scaling applied for each mouse wheel action
	private static final double WHEEL_ROTATION_SCALE = -0.05;


	// a set of objects that need to be notified if zoom changes
	private final List<Runnable> zoomChangeListeners = new ArrayList<>();

	@Getter
	private ZoomState zoomState;

	/**
	 * Starts from the 800x600 default panel size; the first updatePanelDim with real dimensions
	 * replaces it.
	 */
	ZoomManager(CalledEventSize calledEventSize, double dpiScaleFactor) {
		zoomState = createInitialZoomState(calledEventSize, dpiScaleFactor);
	}

	private static ZoomState createInitialZoomState(CalledEventSize calledEventSize, double dpiScaleFactor) {

		return createInitialZoomState(calledEventSize, dpiScaleFactor,
			DEFAULT_PANEL_WIDTH, DEFAULT_PANEL_HEIGHT);
	}

	/**
	 * Builds a fresh default state for the given size without DPI scaling, leaving the current
	 * zoom state untouched.
	 */
	ZoomState deriveZoomStateForReport(int panelWidth, int panelHeight) {
		CalledEventSize calledEventSize = zoomState.getCalledEventSize();
		return createInitialZoomState(calledEventSize, NO_DPI_SCALING, panelWidth, panelHeight);
	}

	private static ZoomState createInitialZoomState(CalledEventSize calledEventSize,
		double dpiScaleFactor, int panelWidth, int panelHeight) {

		// compute smallest panel size and ensure it is above minimum
		double panelSize = Math.min(panelWidth, panelHeight);
		// Small panels use a floor of 200, so a 150x100 panel still gets a radius of 0.4 * 200 =
		// 80.
		panelSize = Math.max(panelSize, MIN_PANEL_WIDTH_FOR_RADIUS_RESCALE);

		// compute initial radius and ensure it is above minimum
		double prefRadius = INITIAL_RADIUS_VS_PANEL_SIZE * panelSize;
		double minRadius = PlotDim.calcMinAnnotCircleRadius(calledEventSize, dpiScaleFactor);
		// The minimum radius from PlotDim wins over the preferred one.
		double radius = Math.max(minRadius, prefRadius);

		// For 800x600 this gives centre (400, 300) and radius 240, unless the minimum is larger.
		return ZoomState.builder()
			.isInitialDefault(true)
			.calledEventSize(calledEventSize)
			.dpiScaleFactor(dpiScaleFactor)
			.panelWidth(panelWidth)
			.panelHeight(panelHeight)
			.circleCenX(0.5 * panelWidth)
			.circleCenY(0.5 * panelHeight)
			.circleRadius(radius)
			.build();
	}

	/**
	 * Only grows the radius to the new minimum and never shrinks it. The centre is not moved and
	 * listeners are not notified.
	 */
	void setCalledEventSize(CalledEventSize calledEventSize) {
		double dpiScaleFactor = zoomState.getDpiScaleFactor();
		double minRadius = PlotDim.calcMinAnnotCircleRadius(calledEventSize, dpiScaleFactor);
		double radius = Math.max(minRadius, zoomState.getCircleRadius());
		zoomState = zoomState.toBuilder()
			.calledEventSize(calledEventSize)
			.circleRadius(radius)
			.build();
	}

	void setDpiScaleFactor(double dpiScaleFactor) {
		CalledEventSize calledEventSize = zoomState.getCalledEventSize();
		double minRadius = PlotDim.calcMinAnnotCircleRadius(calledEventSize, dpiScaleFactor);
		double radius = Math.max(minRadius, zoomState.getCircleRadius());
		zoomState = zoomState.toBuilder()
			.dpiScaleFactor(dpiScaleFactor)
			.circleRadius(radius)
			.build();
	}

	void addZoomChangeListener(Runnable listener) {
		zoomChangeListeners.add(listener);
	}

	private void notifyZoomChangeListeners() {
		for (Runnable listener : zoomChangeListeners) {
			listener.run();
		}
	}

	/**
	 * A state still marked as initial default is rebuilt to fit the new panel. A user-zoomed state
	 * keeps its zoom and is only adjusted. Calls with unchanged dimensions do nothing.
	 */
	void updatePanelDim(int newPanelWidth, int newPanelHeight) {
		int oldPanelWidth = zoomState.getPanelWidth();
		int oldPanelHeight = zoomState.getPanelHeight();

		if (newPanelWidth != oldPanelWidth || newPanelHeight != oldPanelHeight) {
			if (zoomState.isInitialDefault()) {
				updateInitialDefaultZoom(newPanelWidth, newPanelHeight);
			}
			else {
				resizeZoomStatePanel(newPanelWidth, newPanelHeight);
			}
		}
	}

	private void updateInitialDefaultZoom(int newPanelWidth, int newPanelHeight) {
		CalledEventSize calledEventSize = zoomState.getCalledEventSize();
		double dpiScaleFactor = zoomState.getDpiScaleFactor();

		// create new initial default with new panel dimensions
		zoomState = createInitialZoomState(calledEventSize, dpiScaleFactor, newPanelWidth,
				newPanelHeight);
	}

	/**
	 * A rectangle with zero width or height is ignored, which keeps scaleAndCenterOnRect from
	 * dividing by zero.
	 */
	void zoomToRectangle(int pressX, int pressY, int mouseX, int mouseY) {
		if (isBelowMaxRadius()) {
			// extract location and size of rectangle
			double rectCenX = 0.5 * (mouseX + pressX);
			double rectCenY = 0.5 * (mouseY + pressY);
			double rectWidth = Math.abs(mouseX - pressX);
			double rectHeight = Math.abs(mouseY - pressY);

			if (rectWidth > 0 && rectHeight > 0) {
				scaleAndCenterOnRect(rectCenX, rectCenY, rectWidth, rectHeight);
				notifyZoomChangeListeners();
			}
		}
	}

	/**
	 * Offsets from pressState rather than the current state, so repeated drag events do not
	 * accumulate.
	 */
	void panFromPress(int pressX, int pressY, ZoomState pressState, int mouseX, int mouseY) {
		// compute difference between mouse location and original press location
		double deltaX = mouseX - pressX;
		double deltaY = mouseY - pressY;

		// translate zoom state by mouse drag translation
		zoomState = createTranslated(pressState, deltaX, deltaY);

		notifyZoomChangeListeners();
	}

	void zoomInAtPanelCenter() {
		if (isBelowMaxRadius()) {
			scaleAtPanelCenter(BUTTON_ZOOM_IN_SCALE);
			notifyZoomChangeListeners();
		}
	}

	void zoomOutAtPanelCenter() {
		if (isAboveMinRadius()) {
			scaleAtPanelCenter(BUTTON_ZOOM_OUT_SCALE);
			notifyZoomChangeListeners();
		}
	}

	/**
	 * Dimensions that are negative or above 100000 fall back to the 800x600 default.
	 */
	void zoomResetToInitialDefault(int panelWidth, int panelHeight) {
		CalledEventSize calledEventSize = zoomState.getCalledEventSize();
		double dpiScaleFactor = zoomState.getDpiScaleFactor();

		if (isPanelSizeUsableForReset(panelWidth, panelHeight)) {
			zoomState = createInitialZoomState(calledEventSize, dpiScaleFactor, panelWidth, panelHeight);
		}
		else {
			zoomState = createInitialZoomState(calledEventSize, dpiScaleFactor);
		}
		notifyZoomChangeListeners();
	}

	private boolean isPanelSizeUsableForReset(int panelWidth, int panelHeight) {
		return Math.min(panelWidth, panelHeight) >= MIN_USABLE_PANEL_SIZE_FOR_RESET
				&& Math.max(panelWidth, panelHeight) <= MAX_USABLE_PANEL_SIZE_FOR_RESET;
	}

	void zoomForMouseWheel(int mouseX, int mouseY, double wheelRotation) {
		// compute scaling value as exponential function of wheel rotation
		double radiusScale = Math.exp(WHEEL_ROTATION_SCALE * wheelRotation);

		// Positive rotation zooms out: 1 gives exp(-0.05) ≈ 0.951 and -1 gives ≈ 1.051. The limits
		// are tested on the radius before scaling. A scale of exactly 1 changes nothing and
		// notifies no one.
		if ((radiusScale > 1 && isBelowMaxRadius()) || (radiusScale < 1 && isAboveMinRadius())) {
			scaleAtFixedPoint(mouseX, mouseY, radiusScale);
			notifyZoomChangeListeners();
		}
	}

	private boolean isAboveMinRadius() {
		return isAboveMinRadius(zoomState.getCircleRadius());
	}

	private boolean isAboveMinRadius(double circleRadius) {
		return isAboveMinRadiusVsPanel(circleRadius) && isAboveMinRadiusPixels(circleRadius);
	}

	private boolean isAboveMinRadiusVsPanel(double circleRadius) {
		double panelSizeMin = Math.min(zoomState.getPanelWidth(), zoomState.getPanelHeight());
		// For a 600-pixel minimum panel side, the radius must exceed 60.
		return circleRadius > MIN_RADIUS_VS_PANEL * panelSizeMin;
	}

	private boolean isAboveMinRadiusPixels(double circleRadius) {
		CalledEventSize calledEventSize = zoomState.getCalledEventSize();
		double dpiScaleFactor = zoomState.getDpiScaleFactor();
		double minRadiusPixels = PlotDim.calcMinAnnotCircleRadius(calledEventSize, dpiScaleFactor);
		return circleRadius > minRadiusPixels;
	}

	private boolean isBelowMaxRadius() {
		return isBelowMaxRadius(zoomState.getCircleRadius());
	}

	private boolean isBelowMaxRadius(double circleRadius) {
		return circleRadius < MAX_RADIUS_PIXELS;
	}

	/**
	 * Moves the centre by half the size change. The radius scales by the ratio of the minimum
	 * sides, but only when both sides exceed 200 and the result stays within the limits. For
	 * example, 800x600 to 1000x900 scales by 900/600 = 1.5. Listeners are not notified.
	 */
	private void resizeZoomStatePanel(int newPanelWidth, int newPanelHeight) {
		int oldPanelSize = Math.min(zoomState.getPanelWidth(), zoomState.getPanelHeight());
		int newPanelSize = Math.min(newPanelWidth, newPanelHeight);

		// update the panel dim and center, leaving the radius the same for now
		resizePanelPreservingCenter(newPanelWidth, newPanelHeight);

		if (oldPanelSize > MIN_PANEL_WIDTH_FOR_RADIUS_RESCALE
				&& newPanelSize > MIN_PANEL_WIDTH_FOR_RADIUS_RESCALE) {

			// scale the circle radius by same factor as panel size change
			double radiusScale = (double) newPanelSize / (double) oldPanelSize;
			double newCircleRadius = radiusScale * zoomState.getCircleRadius();
			boolean isNewRadiusValid = isAboveMinRadius(newCircleRadius) && isBelowMaxRadius(newCircleRadius);

			if (isNewRadiusValid) {
				scaleAtPanelCenter(radiusScale);
			}
		}
	}

	/**
	 * Translates first so the rectangle centre sits at the panel centre, then scales about that
	 * point so it stays there. A 200x100 rectangle in 800x600 gives min(4, 6) = 4.
	 */
	private void scaleAndCenterOnRect(double rectCenX, double rectCenY,
									  double rectWidth, double rectHeight) {
		// translate zoom state to center rectangle on panel
		double deltaX = 0.5 * zoomState.getPanelWidth() - rectCenX;
		double deltaY = 0.5 * zoomState.getPanelHeight() - rectCenY;
		zoomState = createTranslated(zoomState, deltaX, deltaY);

		// compute radius scaling so that the rectangle just fits in the panel
		double radiusScaleWd = zoomState.getPanelWidth() / rectWidth;
		double radiusScaleHt = zoomState.getPanelHeight() / rectHeight;
		double radiusScale = Math.min(radiusScaleWd, radiusScaleHt);
		scaleAtPanelCenter(radiusScale);
	}

	/**
	 * Copies all fields except the centre from the current state, so panel size and radius are
	 * current even when baseState is older.
	 */
	private ZoomState createTranslated(ZoomState baseState, double deltaX, double deltaY) {
		return zoomState.toBuilder()
			.isInitialDefault(false)
			.circleCenX(baseState.getCircleCenX() + deltaX)
			.circleCenY(baseState.getCircleCenY() + deltaY)
			.build();
	}

	private void resizePanelPreservingCenter(int nextPanelWidth, int nextPanelHeight) {
		// compute change in center based on change in panel dimensions
		double deltaCenX = 0.5 * (nextPanelWidth - zoomState.getPanelWidth());
		double deltaCenY = 0.5 * (nextPanelHeight - zoomState.getPanelHeight());

		zoomState = zoomState.toBuilder()
				.isInitialDefault(false)
				.panelWidth(nextPanelWidth)
				.panelHeight(nextPanelHeight)
				.circleCenX(zoomState.getCircleCenX() + deltaCenX)
				.circleCenY(zoomState.getCircleCenY() + deltaCenY)
				.build();
	}

	private void scaleAtPanelCenter(double radiusScale) {
		// compute panel center
		double panelCenX = 0.5 * zoomState.getPanelWidth();
		double panelCenY = 0.5 * zoomState.getPanelHeight();

		scaleAtFixedPoint(panelCenX, panelCenY, radiusScale);
	}

	/**
	 * The fixed point keeps its screen position. For fixed (100,100), centre (300,100) and scale
	 * 2, the centre moves to (500,100) and the radius doubles.
	 */
	private void scaleAtFixedPoint(double fixedCenX, double fixedCenY, double radiusScale) {
		// compute circle center relative to fixed point, and circle radius
		double relCircleCenX = zoomState.getCircleCenX() - fixedCenX;
		double relCircleCenY = zoomState.getCircleCenY() - fixedCenY;
		double circleRadius = zoomState.getCircleRadius();

		// multiply relative center and radius by scaling
		relCircleCenX *= radiusScale;
		relCircleCenY *= radiusScale;
		circleRadius *= radiusScale;

		// translate circle center back to absolute position
		double circleCenX = relCircleCenX + fixedCenX;
		double circleCenY = relCircleCenY + fixedCenY;

		zoomState = zoomState.toBuilder()
			.isInitialDefault(false)
			.circleCenX(circleCenX)
			.circleCenY(circleCenY)
			.circleRadius(circleRadius)
			.build();
	}
}
