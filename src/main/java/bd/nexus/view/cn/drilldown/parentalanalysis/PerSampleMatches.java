/*
 * Pairs one sample's calls with the calls findAllMatches collected for it; the found list starts
 * empty and only grows.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.ArrayList;

import legacy.bd.cgh.ValuedRegion;

class PerSampleMatches {
    final PerSampleCalls perSampleCalls;
    final ArrayList<ValuedRegion<Integer>> foundCalls = new ArrayList<>();

    PerSampleMatches(PerSampleCalls perSampleCalls) {
        this.perSampleCalls = perSampleCalls;
    }
}
