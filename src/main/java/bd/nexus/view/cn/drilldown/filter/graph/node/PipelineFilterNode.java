/*
 * Adds to FilterNode the fixed port names of a chain step, a bypass flag, and a report of whether
 * the current settings can remove anything.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

/**
 * A step of an event type's filter chain. The events arrive on INPUT; those kept leave on INCLUDE
 * and those removed on EXCLUDE. A bypassed step keeps every event.
 */
public interface PipelineFilterNode extends FilterNode {

    String INPUT = "indexes";
    String INCLUDE = "include";
    String EXCLUDE = "exclude";

    boolean isBypassed();

    void setBypassed(boolean bypassed);

    /**
     * False when the current settings cannot remove any event.
     */
    boolean mightFilterEvents();
}
