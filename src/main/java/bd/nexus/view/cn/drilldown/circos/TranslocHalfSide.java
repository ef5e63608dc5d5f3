/*
 * Two constants that tell apart the sides of a translocation half.
 */
package bd.nexus.view.cn.drilldown.circos;

enum TranslocHalfSide {

    SIDE_ADJ_BND_1,
    SIDE_ADJ_BND_2
}
