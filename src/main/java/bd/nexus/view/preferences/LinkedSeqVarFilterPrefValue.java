/*
 * A filter setting for one inheritance pattern. The enabled flag turns the pattern on; the boolean
 * value says whether affected status is used.
 */
package bd.nexus.view.preferences;

import bd.nexus.view.cn.preftree.PrefTree;

/**
 * One inheritance pattern of the linked sample filter ("De Novo", "Recessive", ...): enabled when
 * events must follow the pattern across the linked samples; the value tells whether the linked
 * samples' affected status is taken into account.
 */
public class LinkedSeqVarFilterPrefValue extends EventFilterPreferenceValue<Boolean> {

    public LinkedSeqVarFilterPrefValue(PrefTree prefTree, String name, boolean enabled, boolean useAffectedStatus) {
        // Uses the four-argument constructor, so the display name is the same as the name.
        super(prefTree, name, enabled, useAffectedStatus);
    }
}
