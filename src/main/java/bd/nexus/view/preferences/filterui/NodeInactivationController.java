/*
 * Answers per node; FilterUnitComponent disables the check box and settings of an inactive node
 * and greys its title.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.node.FilterNode;

/**
 * Tells which filter nodes have nothing to filter, because the sample has no events of their
 * type; their rows are shown greyed out.
 */
public interface NodeInactivationController {

    boolean isInactive(FilterNode node);
}
