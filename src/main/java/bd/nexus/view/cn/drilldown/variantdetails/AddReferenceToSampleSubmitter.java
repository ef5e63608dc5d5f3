/*
 * Appends a PubMed id to the sample's References factor, which is kept as a single text value. The
 * factor is readable, and so addable, only when the sample type defines that factor and the
 * current user holds the sample's edit lock. The factor text is read through SampleInfo and split
 * into separate ids for duplicate checks. A new value is written both to the underlying Sample and
 * back into SampleInfo.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import scala.collection.JavaConversions;

/**
 * Adds a PubMed reference of a KB entry to the sample's References factor, for the user who holds
 * the sample's edit lock. The factor lists PubMed ids separated by ", ".
 */
public class AddReferenceToSampleSubmitter {

    /**
     * Used only when appending; reading also accepts ';' and any whitespace around either
     * separator, so an existing value in either style is understood.
     */
    private static final String SEPARATOR = ", ";

    private final SampleInfo sampleInfo;
    private final SampleTypeModel sampleTypeModel;
    private final SampleReviewPrivilegesState lockEditPrivs;

    public AddReferenceToSampleSubmitter(SampleInfo sampleInfo, SampleTypeModel sampleTypeModel, SampleReviewPrivilegesState lockEditPrivs) {
        this.sampleInfo = sampleInfo;
        this.sampleTypeModel = sampleTypeModel;
        this.lockEditPrivs = lockEditPrivs;
    }

    /** The sample type must have a References factor and the user must hold the edit lock. */
    public boolean canAddReference() {
        // Checked again inside addReference, because the lock can be lost between showing an add
        // action and pressing it.
        return Arrays.asList(sampleTypeModel.getFactorNames()).contains(Sample.REFERENCES())
                && lockEditPrivs.isLockedForEditByMe();
    }

    public boolean hasReference(String pubMedId) {
        // Exact string match against the split list. "123" does not match "1234", and an id with
        // leading or trailing spaces never matches.
        return references().contains(pubMedId);
    }

    /** Returns false when the reference could not be added or was listed already. */
    public boolean addReference(String pubMedId) {
        // A refused add and a duplicate add both return false, so a caller cannot tell them apart
        // from the result alone.
        if (!canAddReference() || hasReference(pubMedId)) {
            return false;
        }
        String current = sampleInfo.getFactor(Sample.REFERENCES());
        // Example: current " 111, 222 " with id "333" gives "111, 222, 333". A null or blank
        // current gives just "333", so no leading separator is written.
        String updated = current == null || current.trim().isEmpty() ? pubMedId : current.trim() + SEPARATOR + pubMedId;
        // Writes the single changed factor to the Sample through a Scala map view of a one-entry
        // Java map. Other factors are not passed in.
        sampleInfo.getSample().updateFactors(JavaConversions.mapAsScalaMap(Collections.singletonMap(Sample.REFERENCES(), updated)));
        // Also stores the value through SampleInfo, which references() reads the factor from.
        sampleInfo.updateFactor(Sample.REFERENCES(), updated);
        return true;
    }

    private List<String> references() {
        String current = sampleInfo.getFactor(Sample.REFERENCES());
        // Splits on a comma or semicolon together with any surrounding whitespace, for example
        // "111;222 , 333" gives [111, 222, 333]. A null factor gives an empty list.
        return current == null ? Collections.emptyList() : Arrays.asList(current.trim().split("\\s*[,;]\\s*"));
    }
}
