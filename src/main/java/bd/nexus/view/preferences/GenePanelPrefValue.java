/*
 * Holds the selected gene panel name together with the sample type it currently serves. It starts
 * disabled and with an empty name.
 */
package bd.nexus.view.preferences;

import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.preftree.PrefTree;

/**
 * The selected gene panel, by name; enabled while only events overlapping the panel are shown.
 * The tree keeps one instance across sample type changes, so the selection carries over; the
 * sample type it currently serves is kept with it.
 */
public class GenePanelPrefValue extends EventFilterPreferenceValue<String> {

    private SampleTypeModel sampleType;

    public GenePanelPrefValue(PrefTree prefTree, String name, String displayName) {
        super(prefTree, name, displayName, false, "");
    }

    public void setSampleType(SampleTypeModel sampleType) {
        // Changing the sample type does not mark the filters changed.
        this.sampleType = sampleType;
    }

    public SampleTypeModel getSampleType() {
        return sampleType;
    }
}
