/*
 * Answers whether a filter node's row may be edited; a locked node's check box and settings are
 * disabled.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.node.FilterNode;

/**
 * Tells which filter nodes may not be changed, such as all of them while the preferences are
 * read only, or the panel filters while the panel selection is locked.
 */
public interface LockableFilterNodeController {

    boolean isLocked(FilterNode node);
}
