/*
 * Tagging nodes return one of these values for each event.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

/**
 * What a tagging node does with an event: PASS hands it on to the next step, SHOW keeps it
 * whatever the later steps say, REMOVE drops it.
 */
public enum FilterAction {
    PASS,
    SHOW,
    REMOVE
}
