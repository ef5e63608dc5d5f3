/*
 * Holds fixed integer widths, heights and margins, grouped for the legend, the ideogram and the
 * whole-genome images.
 */
package bd.nexus.view.cn;

public class ReportImageConstants {

	public static final int LEGEND_WIDTH = 800;

	
	public static final int IDEOGRAM_WIDTH = 1000;
    public static final int IDEOGRAM_HEIGHT = 500;
	public static final int IDEOGRAM_TOP_MARGIN = 5;
	public static final int IDEOGRAM_BOT_MARGIN = 5;
	
	public static final int WHOLE_GENOME_WIDTH = 800;
	public static final int WHOLE_GENOME_HEIGHT = 700;
}
