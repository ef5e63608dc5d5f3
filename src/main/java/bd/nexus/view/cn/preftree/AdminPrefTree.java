/*
 * Binds a PrefTree to one SampleTypeModel. The constructor creates the preference objects the
 * serialized form refers to, loads the type's stored preferences, then listens for changes in
 * every category. Each change that leaves the tree dirty serializes the whole tree into the model
 * and marks it clean. The model thus holds the current values when the sample type is saved.
 */
package bd.nexus.view.cn.preftree;

import bd.domainentities.core.NexusUser;
import bd.nexus.RegionManager;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.customdata.CustomVcfTypeTemplate;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.EnumSet;
import java.util.Map;

/**
 * The preferences of a sample type itself, edited in the admin's sample type tabs. Every change
 * made through the tabs is written back into the sample type model, which stores it when the
 * sample type is saved.
 */
public class AdminPrefTree extends PrefTree {

    private final SampleTypeModel sampleType;
    private final DirtyListener writeBack = this::writeBackToSampleType;

    public AdminPrefTree(SampleTypeModel sampleType) {
        this.sampleType = sampleType;
        // The preference objects that deserialization looks up by full name, as the review's tree
        // makes them for the type: custom VCF columns, KB tracks, metadata, then regions.
        updateCustomColsNow(CustomVcfTypeTemplate.loadFieldParams(sampleType.getSNVDataType(), NexusUser.user().systemDataStore()));
        updateKbTrackPrefs();
        updateMetadataFromSampleType(sampleType);
        updateRegionsNow(sampleType.getOrganism(), sampleType.getBuild(),
                RegionManager.getInstance().getRegionFiles(sampleType.getOrganism(), sampleType.getBuild()));
        // Loading comes after the objects exist, so stored entries find their targets. It comes
        // before the listener is added, so loading does not write back to the model.
        setPreferencesFromSerialized(sampleType.getSerializedPreferences());
        // Listening on every PrefSerializeCategory means a change in any category reaches the
        // model.
        addDirtyListener(writeBack, EnumSet.allOf(PrefSerializeCategory.class));
    }

    /** Replaces the tree's values with the serialized ones and counts them as stored. */
    public void setPreferencesFromSerialized(Map<PrefSerializeCategory, String> serialized) {
        deserializeAll(serialized);
        // Marking clean stops the next write-back from treating the loaded values as changes.
        markAllClean();
    }

    private void writeBackToSampleType() {
        // Skips the write when nothing is dirty, such as a listener call after everything was
        // marked clean.
        if (isAnyDirty(EnumSet.allOf(PrefSerializeCategory.class))) {
            sampleType.setSerializedPreferences(serializeAll());
            markAllClean();
        }
    }
}
