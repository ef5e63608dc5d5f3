/*
 * Immutable snapshot of the circle plot's panel size, circle center and radius; every zoom, pan or
 * resize builds a new value through toBuilder.
 */
package bd.nexus.view.cn.drilldown.circos;

import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement.CalledEventSize;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;

/**
 * Attributes necessary to compute an Annotations plot region.
 */
@Value
@Builder(toBuilder = true)
@EqualsAndHashCode
@ToString
class ZoomState {
	/**
	 * Stays true until a pan, zoom or resize moves the circle, so a panel resize recomputes the
	 * default layout instead of rescaling it.
	 */
	boolean isInitialDefault;
	CalledEventSize calledEventSize;
	double dpiScaleFactor;
	int panelWidth;
	int panelHeight;
	double circleCenX;
	double circleCenY;
	double circleRadius;
}
