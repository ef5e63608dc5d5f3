/*
 * Immutable value pair; Lombok @Value supplies the getters, equals and hashCode.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import lombok.Value;

/**
 * An informative probe, by its index among its chromosome's probes, and what it says.
 */
@Value
class ProbeInfo {
    int probeIndex;
    ProbeOriginInterp interpretation;
}
