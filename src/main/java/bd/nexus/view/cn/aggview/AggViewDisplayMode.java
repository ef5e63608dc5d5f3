/*
 * Lists the aggregate view's display modes. Each mode carries a display label, a y-axis low,
 * midline and high, a flag for whether it consumes probe data, and the tracks layout card it uses.
 */
package bd.nexus.view.cn.aggview;

public enum AggViewDisplayMode{

	/**
	 * Three modes span a range around 0. ZYGOSITYPROBES runs from -0.1 to 1.1 with its midline at
	 * 0.5. CALLS is the only mode not flagged as a probes consumer.
	 */
	CALLS("Calls", -3.2, 0, 2.5, false, TracksLayoutCard.SAMPLES), 
	CNPROBES("CN Probes", -1.25, 0, 1.25, true, TracksLayoutCard.SAMPLES), 
	ZYGOSITYPROBES("SNP Probes", -0.1, 0.5, 1.1, true, TracksLayoutCard.SAMPLES), 
	MOVING_AVERAGES(
			"CN Probe Moving Average", -1.25, 0, 1.25, true, TracksLayoutCard.MOVING_AVERAGES);
	private final String displayName;
	private final double low;
	private final double mid;
	private final double high;
	private final boolean isProbesConsumer;
	private final TracksLayoutCard tracksLayoutCard;
	private AggViewDisplayMode(String displayName, double low, double mid, double high, boolean isProbesConsumer, TracksLayoutCard tracksLayoutCard) {
		this.displayName = displayName;
		this.low = low;
		this.mid = mid;
		this.high = high;
		this.isProbesConsumer = isProbesConsumer;
		this.tracksLayoutCard = tracksLayoutCard;
	}
	public String getDisplayName() {
		return displayName;
	}
	public double getLow() {
		return low;
	}
	public double getMid() {
		return mid;
	}
	public double getHigh() {
		return high;
	}
	public boolean isProbesConsumer() {
		return isProbesConsumer;
	}

	public TracksLayoutCard getTracksLayoutCard() {
		return tracksLayoutCard;
	}
}
