package bd.nexus.view.cn.drilldown.circos;

/**
 * Layers of visualization entities for mouse interaction, each with a height used for comparing layers.
 */
enum MouseLayer {
    /**
     * The extreme heights place LOWEST and HIGHEST below and above every other layer; comparisons
     * use height, not declaration order.
     */
    LOWEST(Integer.MIN_VALUE),
    CHROMOSOME(0),
    SNP_EVENT(1),
    BREAKEND(2),
    HIGHEST(Integer.MAX_VALUE);

    private final int height;

    boolean isAbove(MouseLayer reference) {
        return this.height > reference.height;
    }

    boolean isSameHeight(MouseLayer reference) {
        return this.height == reference.height;
    }

    MouseLayer(int height) {
        this.height = height;
    }
}
