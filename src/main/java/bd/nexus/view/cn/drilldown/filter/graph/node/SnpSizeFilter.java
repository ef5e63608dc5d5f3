/*
 * Builds a fixed table of named exclusion rules for SNP calls, each an anonymous
 * AbstractCallDetailsFilter whose exclude method reads its entry's configured value through
 * getValue(). Size rules compare the call's region width with that value times 1000, and probe
 * rules compare the probe count with the raw value. Every rule first requires callType SNP, then
 * narrows by the call's value: 3 or 1 compared directly, or the SNPSegConstants isHUpd and
 * isIsoUpd tests. accept hands the node to a NodeVisitor.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.AbstractCallDetailsFilter;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.LinkedHashMap;

import legacy.bd.cgh.model.SNPSegConstants;

public class SnpSizeFilter extends AbstractCallDetailsFilterNode {

    public SnpSizeFilter() {
        // A LinkedHashMap keeps keys in the order they are put here, so iterating instancePrefs
        // yields the smaller-than rules, then the larger-than rules, then the probe-count rules.
        this.instancePrefs = new LinkedHashMap<>();
        // Width limits are in units of 1000: with a configured value of 50, a value-3 SNP call is
        // excluded when its region is narrower than 50000, and a region exactly 50000 wide is kept
        // because the test is strict.
        this.instancePrefs.put("Remove AI calls smaller than",new FilterEntry<>(new AbstractCallDetailsFilter<Double>() {
            @Override
            public boolean exclude(CallDetails det) {
                return det.callType == CallDetails.CallType.SNP && det.value == 3 && det.region.width() < getValue() * 1000;
            }
        }));
        this.instancePrefs.put("Remove AOH calls smaller than",new FilterEntry<>(new AbstractCallDetailsFilter<Double>() {
            @Override
            public boolean exclude(CallDetails det) {
                return det.callType == CallDetails.CallType.SNP && det.value == 1 && det.region.width() < getValue() * 1000;
            }
        }));
        // Unlike the first two rules, which match one exact value, this rule and the isIsoUpd rule
        // below leave the value test to SNPSegConstants, so each matches whatever values those
        // helpers accept.
        this.instancePrefs.put("SNP_SIZE_REMOVE_HUPD_LESS",new FilterEntry<>(new AbstractCallDetailsFilter<Double>() {
            @Override
            public boolean exclude(CallDetails det) {
                return det.callType == CallDetails.CallType.SNP && SNPSegConstants.isHUpd(det.value) && det.region.width() < getValue() * 1000;
            }
        }));
        this.instancePrefs.put("SNP_SIZE_REMOVE_ISOUPD_LESS",new FilterEntry<>(new AbstractCallDetailsFilter<Double>() {
            @Override
            public boolean exclude(CallDetails det) {
                return det.callType == CallDetails.CallType.SNP && SNPSegConstants.isIsoUpd(det.value) && det.region.width() < getValue() * 1000;
            }
        }));
        // Same tests with > instead of <, so a call is dropped only when strictly wider than the
        // scaled limit; a region exactly at the limit survives both a smaller-than and a
        // larger-than rule set to the same value.
        this.instancePrefs.put("Remove AI calls larger than",new FilterEntry<>(new AbstractCallDetailsFilter<Double>() {
            @Override
            public boolean exclude(CallDetails det) {
                return det.callType == CallDetails.CallType.SNP && det.value == 3 && det.region.width() > getValue() * 1000;
            }
        }));
        this.instancePrefs.put("Remove AOH calls larger than",new FilterEntry<>(new AbstractCallDetailsFilter<Double>() {
            @Override
            public boolean exclude(CallDetails det) {
                return det.callType == CallDetails.CallType.SNP && det.value == 1 && det.region.width() > getValue() * 1000;
            }
        }));
        this.instancePrefs.put("SNP_SIZE_REMOVE_HUPD_GREATER",new FilterEntry<>(new AbstractCallDetailsFilter<Double>() {
            @Override
            public boolean exclude(CallDetails det) {
                return det.callType == CallDetails.CallType.SNP && SNPSegConstants.isHUpd(det.value) && det.region.width() > getValue() * 1000;
            }
        }));
        this.instancePrefs.put("SNP_SIZE_REMOVE_ISOUPD_GREATER",new FilterEntry<>(new AbstractCallDetailsFilter<Double>() {
            @Override
            public boolean exclude(CallDetails det) {
                return det.callType == CallDetails.CallType.SNP && SNPSegConstants.isIsoUpd(det.value) && det.region.width() > getValue() * 1000;
            }
        }));
        // Probe rules take a Long and compare it unscaled, so a value of 10 excludes a matching
        // call with 9 or fewer probes.
        this.instancePrefs.put("Remove AI calls with fewer than",new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
            @Override
            public boolean exclude(CallDetails det) {
                // The null check comes first so the && stops before probeCount is unboxed; a call
                // with no probe count is never excluded by these four rules.
                return det.probeCount != null && det.callType == CallDetails.CallType.SNP && det.value == 3 && det.probeCount< getValue();
            }
        }));
        this.instancePrefs.put("Remove AOH calls with fewer than",new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
            @Override
            public boolean exclude(CallDetails det) {
                return det.probeCount != null && det.callType == CallDetails.CallType.SNP && det.value == 1 && det.probeCount< getValue();
            }
        }));
        this.instancePrefs.put("SNP_PROBES_REMOVE_HUPD_LESS",new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
            @Override
            public boolean exclude(CallDetails det) {
                return det.probeCount != null && det.callType == CallDetails.CallType.SNP && SNPSegConstants.isHUpd(det.value) && det.probeCount< getValue();
            }
        }));
        this.instancePrefs.put("SNP_PROBES_REMOVE_ISOUPD_LESS",new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
            @Override
            public boolean exclude(CallDetails det) {
                return det.probeCount != null && det.callType == CallDetails.CallType.SNP && SNPSegConstants.isIsoUpd(det.value) && det.probeCount< getValue();
            }
        }));
    }

    /**
     * The visitor receives this node through visitSnpSizeFilter, typed as SnpSizeFilter.
     */
    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitSnpSizeFilter(this);
    }
}
