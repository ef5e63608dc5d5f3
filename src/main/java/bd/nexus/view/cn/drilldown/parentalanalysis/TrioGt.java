/*
 * Proband, mother and father genotypes at one probe, used as an inheritance-table key.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import lombok.Value;

@Value
class TrioGt {
    ProbeGt proband;
    ProbeGt mother;
    ProbeGt father;
}
