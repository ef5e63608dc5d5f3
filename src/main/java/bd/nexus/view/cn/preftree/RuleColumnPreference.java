/*
 * Holds the table column preference for one rule script, taking its name from the script and its
 * preference id from PrefTree. It also keeps a companion preference for that rule's explanation
 * column, which is built on first request and reused afterwards.
 */
package bd.nexus.view.cn.preftree;

import bd.nexus.admin.SampleTypeModel;

/**
 * Store display preference data common to all rule columns.
 */
class RuleColumnPreference extends ColumnPreferenceValue {

    private final SampleTypeModel.DtScript dtScript;

    /** Lazily created preference for the rule's explanation column. */
    private ColumnPreferenceValue explanation;

    RuleColumnPreference(SampleTypeModel.DtScript dtScript, PrefTree prefTree) {
        super(dtScript.getScriptName(), prefTree);
        this.dtScript = dtScript;
    }

    @Override
    public String getFullName() {
        return PrefTree.getRulePreferenceId(dtScript);
    }

    @Override
    public String getColumnName() {
        return dtScript.getScriptName();
    }

    ColumnPreferenceValue getExplanation() {
        if (explanation == null) {
            // The anonymous subclass overrides getFullName so the explanation column gets its own
            // preference id, separate from the rule column's id.
            explanation = new ColumnPreferenceValue(getColumnName() + " Explanation", prefTree) {
                @Override
                public String getFullName() {
                    return PrefTree.getRuleExplanationPreferenceId(RuleColumnPreference.this.dtScript);
                }
            };
        }

        explanation.setDescription("Explanation of " + dtScript.getScriptName());

        return explanation;
    }

}
