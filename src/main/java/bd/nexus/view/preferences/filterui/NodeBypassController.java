/*
 * Reads and sets whether a filter node is bypassed; rows call setBypassed from their on check box.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.node.FilterNode;

/**
 * Turns filter nodes off (bypassed: events pass unfiltered) and on again.
 */
public interface NodeBypassController {

    boolean isBypassed(FilterNode node);

    void setBypassed(FilterNode node, boolean bypassed);
}
