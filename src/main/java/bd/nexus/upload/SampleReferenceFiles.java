/*
 * Holds the server's latest lists of reference names and answers which of them a sample type can
 * be processed against. Callers refresh the lists with updateAgilentGenotypes and
 * updateCnReferences, and getReferences reads them. Each update replaces a whole volatile field
 * with a new unmodifiable collection. Readers therefore see either the old snapshot or the new
 * one, never one that is half updated, and until the first update every answer is an empty list.
 */
package bd.nexus.upload;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.BamReference;
import bd.domainentities.core.MethCnReference;
import bd.nexus.admin.SampleTypeModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.reflect.TypeToken;

/**
 * The references that samples can be processed against, as last read from the server: the
 * reference genotypes of Agilent SNP samples and the copy-number references (BAM, OGM and
 * methylation) that the admin keeps as references/<entity type>.json.
 */
public final class SampleReferenceFiles {

    private static final SampleReferenceFiles INSTANCE = new SampleReferenceFiles();
    /**
     * The copy-number reference types read by updateCnReferences. Each has its own
     * references/<type>.json file in the system data.
     */
    private static final String[] CN_REFERENCE_TYPES = {
        BamReference.ENTITY_TYPE(), BamReference.OGM_BAM_ENTITY_TYPE(), MethCnReference.ENTITY_TYPE()};

    private volatile List<String> agilentGenotypes = Collections.emptyList();
    private volatile Map<String, List<String>> cnReferences = Collections.emptyMap();

    private SampleReferenceFiles() {
    }

    public static SampleReferenceFiles getInstance() {
        return INSTANCE;
    }

    public void updateAgilentGenotypes(List<String> genotypes) {
        // Copied before wrapping, so later changes to the caller's list do not reach readers.
        agilentGenotypes = Collections.unmodifiableList(new ArrayList<>(genotypes));
    }

    public void updateCnReferences(DataStore systemData) {
        Map<String, List<String>> byType = new HashMap<>();
        for (String entityType : CN_REFERENCE_TYPES) {
            // A missing file reads as null and gives that type an empty list. Each entry
            // contributes only its "name" value, cast to String.
            List<Map<String, Object>> stored = systemData.read("references/" + entityType + ".json",
                    new TypeToken<List<Map<String, Object>>>() { }.getType());
            List<String> names = new ArrayList<>();
            if (stored != null) {
                for (Map<String, Object> reference : stored) {
                    names.add((String) reference.get("name"));
                }
            }
            byType.put(entityType, Collections.unmodifiableList(names));
        }
        // The new map is built completely before it is published. It always holds all three types,
        // even when a file was missing.
        cnReferences = byType;
    }

    /** The references samples of that type are processed against; empty for types that take none. */
    public List<String> getReferences(SampleTypeModel st) {
        // Agilent SNP samples are checked first and take genotypes, not copy-number references.
        // Other types map to at most one reference type, with the OGM BAM check taking precedence
        // over plain BAM.
        if (st.isAgilentSNP()) {
            return agilentGenotypes;
        }
        String entityType = st.isOgmBamMsr() ? BamReference.OGM_BAM_ENTITY_TYPE()
                : st.isBamMsr() ? BamReference.ENTITY_TYPE()
                : st.isMethCn() ? MethCnReference.ENTITY_TYPE() : null;
        return entityType == null ? Collections.emptyList() : cnReferences.getOrDefault(entityType, Collections.emptyList());
    }
}
