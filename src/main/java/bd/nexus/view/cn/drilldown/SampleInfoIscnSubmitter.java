/*
 * Writes a submitted ISCN text both into the sample's own factors and into the SampleInfo's copy
 * of that factor, but only for the user holding the edit lock; any other user's submission is
 * dropped without notice.
 */
package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;

import java.util.Collections;

import scala.collection.JavaConversions;

/**
 * Saves an ISCN text as the sample's ISCN factor, for the user who holds the sample's edit lock.
 */
class SampleInfoIscnSubmitter {

    private final SampleInfo sampleInfo;
    private final SampleReviewPrivilegesState lockEditPrivs;

    SampleInfoIscnSubmitter(SampleInfo sampleInfo, SampleReviewPrivilegesState lockEditPrivs) {
        this.sampleInfo = sampleInfo;
        this.lockEditPrivs = lockEditPrivs;
    }

    void onSubmit(String iscn) {
        // This check is what limits writes to the lock holder; nothing else stops a submission
        // reaching the sample.
        if (!lockEditPrivs.isLockedForEditByMe()) {
            return;
        }
        // The sample is updated through a one-entry Scala map, then SampleInfo's own copy, so the
        // two stores stay in step.
        sampleInfo.getSample().updateFactors(JavaConversions.mapAsScalaMap(Collections.singletonMap(Sample.ISCN(), iscn)));
        sampleInfo.updateFactor(Sample.ISCN(), iscn);
    }
}
