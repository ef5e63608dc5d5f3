/*
 * Three possible states, with UNKNOWN as the third besides affected and unaffected.
 */
package bd.nexus.view.cn.drilldown;

/**
 * Whether a sample's person shows the phenotype under study ("Affected Status" of the sample).
 */
public enum AffectedStatus {
    AFFECTED,
    UNAFFECTED,
    UNKNOWN
}
