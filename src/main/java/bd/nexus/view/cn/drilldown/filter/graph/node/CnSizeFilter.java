/*
 * Defines six labelled exclusion rules for copy-number calls, stored in insertion order: minimum
 * width, maximum width and minimum probe count, each for gains and for losses. Width thresholds
 * are entered in kilobases and compared with the region width in bases. Each rule can exclude only
 * calls of type CN whose gain flag matches the rule's direction.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.AbstractCallDetailsFilter;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.LinkedHashMap;

public class CnSizeFilter extends AbstractCallDetailsFilterNode {


    public CnSizeFilter() {
        // The double-brace form creates an anonymous LinkedHashMap subclass whose instance
        // initializer adds the entries, so the labels keep the order in which they are put.
        instancePrefs = new LinkedHashMap<String, FilterEntry<CallDetails, ?>>() {
            {
                put("Remove gains smaller than",
                    new FilterEntry<>(new AbstractCallDetailsFilter<Double>() {
                        @Override
                        public boolean exclude(CallDetails det) {
                            // For example, a value of 50 becomes 50,000, so a CN gain 30,000 wide
                            // is removed and one 60,000 wide is kept.
                            return det.callType == CallDetails.CallType.CN &&
                                det.gain &&
                                det.region.width() < getValue() * 1000;
                        }
                    }));
                put("Remove losses smaller than",
                    new FilterEntry<>(new AbstractCallDetailsFilter<Double>() {
                        @Override
                        public boolean exclude(CallDetails det) {
                            // Losses are the CN calls whose gain flag is false.
                            return det.callType == CallDetails.CallType.CN &&
                                !det.gain &&
                                det.region.width() < getValue() * 1000;
                        }
                    }));
                put("Remove gains larger than",
                    new FilterEntry<>(new AbstractCallDetailsFilter<Double>() {
                        @Override
                        public boolean exclude(CallDetails det) {
                            // The comparison is strict, so a gain exactly at the threshold width
                            // is kept.
                            return det.callType == CallDetails.CallType.CN &&
                                det.gain &&
                                det.region.width() > getValue() * 1000;
                        }
                    }));
                put("Remove losses larger than",
                    new FilterEntry<>(new AbstractCallDetailsFilter<Double>() {
                        @Override
                        public boolean exclude(CallDetails det) {
                            return det.callType == CallDetails.CallType.CN &&
                                !det.gain &&
                                det.region.width() > getValue() * 1000;
                        }
                    }));
                put("Remove gains with fewer than",
                    new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
                        @Override
                        public boolean exclude(CallDetails det) {
                            // The null check comes first so that the Long is never unboxed from
                            // null, and calls without a probe count are never removed by this
                            // rule.
                            return det.probeCount != null &&
                                det.callType == CallDetails.CallType.CN &&
                                det.gain &&
                                det.probeCount < getValue();
                        }
                    }));
                put("Remove losses with fewer than",
                    new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
                        @Override
                        public boolean exclude(CallDetails det) {
                            // For example, a value of 5 removes a CN loss covering 3 probes and
                            // keeps one covering 5.
                            return det.probeCount != null &&
                                det.callType == CallDetails.CallType.CN &&
                                !det.gain &&
                                det.probeCount < getValue();
                        }
                    }));
            }
        };
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitCnSizeFilter(this);
    }

}
