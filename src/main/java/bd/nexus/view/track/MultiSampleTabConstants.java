package bd.nexus.view.track;

/**
 * Simple constants shared by tracks with similar positioning needs.
 */
public class MultiSampleTabConstants {
    /** Y axis range used for copy number call display */
    public static final double CN_CALLS_Y_MIN = -3.2;
    /**
     * The range is not symmetric around zero: it spans 5.7 units, with more room below.
     */
    public static final double CN_CALLS_Y_MAX = 2.5;
}
