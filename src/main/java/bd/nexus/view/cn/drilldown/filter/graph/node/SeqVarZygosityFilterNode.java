/*
 * Decides for each call whether to hide a sequence variant by the zygosity of its sample. exclude
 * lets through every call that is not a sequence variant, and every call while mightFilterEvents
 * reports false. A variant is then kept when the switch for its own zygosity is on; otherwise it
 * is kept only if the OMIM switch is on and matchesOmimInheritance finds a fitting mode in the
 * region list. The four switches are entries in instancePrefs whose own predicates always return
 * false, so only their enabled flags take part here. OMIM matching uses whatever map was last
 * passed to setRegionData.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.dbentities.io.iae.gson.IAESample;
import bd.nexus.RegionManager;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.LinkedInheritanceFilter;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ValuedGenome;

/**
 * Shows only the sequence variants of the checked zygosities. With "OMIM matched" checked, a
 * variant is also shown when its zygosity fits the inheritance mode of an OMIM phenotype region it
 * lies in: heterozygous for dominant, homozygous for recessive, hemizygous for X-linked. With
 * nothing checked every variant is shown.
 */
public class SeqVarZygosityFilterNode extends AbstractCallDetailsFilterNode {

    public static final String OMIM_MATCHED = "OMIM matched zygosity";
    public static final String HOMOZYGOUS = "Homozygous";
    public static final String HETEROZYGOUS = "Heterozygous";
    public static final String HEMIZYGOUS = "Hemizygous";

    /**
     * The region lists this filter reads.
     */
    public static final Set<String> RELEVANT_REGIONS = Collections.singleton(OmimInheritance.OMIM_REGIONS);

    /**
     * Maps each zygosity that has its own switch to that switch's key in instancePrefs; a zygosity
     * missing from this map, or a null one, goes straight to the OMIM test.
     */
    private final Map<IAESample.Zygosity, String> zygosityPrefs = new EnumMap<>(IAESample.Zygosity.class);

    /**
     * Starts as an empty map, so exclude never meets a null map before setRegionData is called;
     * the map passed in is kept by reference.
     */
    private Map<String, ValuedGenome<RegionManager.RegionValue>> regionData = Collections.emptyMap();

    public SeqVarZygosityFilterNode() {
        zygosityPrefs.put(IAESample.Zygosity.HOMOZYGOUS, HOMOZYGOUS);
        zygosityPrefs.put(IAESample.Zygosity.HETEROZYGOUS, HETEROZYGOUS);
        zygosityPrefs.put(IAESample.Zygosity.HEMIZYGOUS, HEMIZYGOUS);
        // The order in which the switches are put is the order this map keeps; each predicate
        // returns false, so exclusion is decided in exclude from the enabled flags alone.
        instancePrefs = new LinkedHashMap<>();
        instancePrefs.put(OMIM_MATCHED, FilterEntry.createFunctional((det, param) -> false));
        instancePrefs.put(HOMOZYGOUS, FilterEntry.createFunctional((det, param) -> false));
        instancePrefs.put(HETEROZYGOUS, FilterEntry.createFunctional((det, param) -> false));
        instancePrefs.put(HEMIZYGOUS, FilterEntry.createFunctional((det, param) -> false));
    }

    /**
     * @param regionData region lists by name; those of RELEVANT_REGIONS are used
     */
    public void setRegionData(Map<String, ValuedGenome<RegionManager.RegionValue>> regionData) {
        this.regionData = regionData;
    }

    @Override
    boolean exclude(CallDetails det) {
        // Non-variant calls are never excluded here, and neither is any call while no switch can
        // filter.
        if (det.sequenceVariant == null || !mightFilterEvents()) {
            return false;
        }
        // A missing parent or sample leaves zygosity null, and a null zygosity leaves zygosityPref
        // null.
        IAESample sample = det.sequenceVariant.getParent() == null ? null : det.sequenceVariant.getParent().getSample();
        IAESample.Zygosity zygosity = sample == null ? null : sample.getZygosity();
        String zygosityPref = zygosity == null ? null : zygosityPrefs.get(zygosity);
        // A variant whose own zygosity box is checked is kept without looking at OMIM; for
        // example, a heterozygous variant with Heterozygous checked is shown even in a recessive
        // region.
        if (zygosityPref != null && instancePrefs.get(zygosityPref).isEnabled()) {
            return false;
        }
        // Otherwise the variant is hidden unless the OMIM switch is on and its zygosity fits. A
        // null zygosity never fits, so such a variant is hidden whenever any switch is on.
        return !(instancePrefs.get(OMIM_MATCHED).isEnabled() && matchesOmimInheritance(det, zygosity));
    }

    private boolean matchesOmimInheritance(CallDetails det, IAESample.Zygosity zygosity) {
        // Gathers the inheritance modes of the OMIM regions at det.region, then checks only the
        // one mode this zygosity pairs with; for example, a hemizygous variant matches only if
        // X_LINKED is among the modes.
        Set<LinkedInheritanceFilter> modes = OmimInheritance.modesAt(regionData.get(OmimInheritance.OMIM_REGIONS), det.region);
        return (zygosity == IAESample.Zygosity.HETEROZYGOUS && modes.contains(LinkedInheritanceFilter.DOMINANT))
            || (zygosity == IAESample.Zygosity.HOMOZYGOUS && modes.contains(LinkedInheritanceFilter.RECESSIVE))
            || (zygosity == IAESample.Zygosity.HEMIZYGOUS && modes.contains(LinkedInheritanceFilter.X_LINKED));
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitSeqVarZygosityFilter(this);
    }
}
