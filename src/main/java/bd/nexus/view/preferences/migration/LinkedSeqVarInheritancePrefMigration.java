/*
 * Covers the linked sample filter preferences: the four inheritance patterns, the upstream and
 * downstream gene padding for copy number and sequence variant events, and the OMIM inheritance
 * mode match. Defaults come from the tree's linked sample preferences built by EventFilterPref.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreferenceValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Migrate the linked sample filter: its inheritance patterns, the gene padding used to match
 * events across the linked samples and the OMIM inheritance mode match.
 */
public class LinkedSeqVarInheritancePrefMigration extends BasicFilterPrefMigration {

    /**
     * The inheritance patterns are listed by their literal preference names, the rest by
     * EventFilterPref constants.
     */
    private static final List<String> PREF_IDS = Arrays.asList(
            "De Novo",
            "Recessive",
            "Dominant",
            "X-Linked",
            EventFilterPref.LINKED_SAMPLE_GENE_PADDING_UPSTREAM_FOR_CNV,
            EventFilterPref.LINKED_SAMPLE_GENE_PADDING_UPSTREAM_FOR_SEQVAR,
            EventFilterPref.LINKED_SAMPLE_GENE_PADDING_DOWNSTREAM_FOR_CNV,
            EventFilterPref.LINKED_SAMPLE_GENE_PADDING_DOWNSTREAM_FOR_SEQVAR,
            EventFilterPref.LINKED_SAMPLE_MATCH_OMIM_INHERITANCE_MODE
    );

    LinkedSeqVarInheritancePrefMigration() {
        super(PREF_IDS);
    }

    @Override
    protected Iterator<EventFilterPreferenceValue> createDefaultPrefs(PrefTree prefTree) {
        // The copy is typed as EventFilterPreferenceValue, so the iterator has the element type
        // the method declares.
        return new ArrayList<EventFilterPreferenceValue>(EventFilterPref.initLinkedSampleEventFilterPreferences(prefTree)).iterator();
    }
}
