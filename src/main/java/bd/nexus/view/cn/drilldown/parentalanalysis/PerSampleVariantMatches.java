/*
 * Pairs one sample's variants with the matching variants findAllMatches collected for it; the
 * found list starts empty and only grows.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.dbentities.io.iae.gson.IAEVariant;

import java.util.ArrayList;

import legacy.bd.cgh.ValuedRegion;

class PerSampleVariantMatches {
    final PerSampleVariantCalls perSampleCalls;
    final ArrayList<ValuedRegion<IAEVariant>> foundCalls = new ArrayList<>();

    PerSampleVariantMatches(PerSampleVariantCalls perSampleCalls) {
        this.perSampleCalls = perSampleCalls;
    }
}
