/*
 * Event object whose source is always the privileges state that fired it, so listeners read the
 * current rights from it.
 */
package bd.nexus.view.cn.drilldown.lockedit;

import java.util.EventObject;

/**
 * A change of the review privileges; the source is the privileges state, which listeners query
 * for the new rights.
 */
public class SampleReviewPrivilegeEvent extends EventObject {

    /**
     * Package-private, so only this package creates these events.
     */
    SampleReviewPrivilegeEvent(SampleReviewPrivilegesState source) {
        super(source);
    }

    public SampleReviewPrivilegesState getPrivilegesState() {
        return (SampleReviewPrivilegesState) getSource();
    }
}
