/*
 * modesAt collects the inheritance modes named in the annotations of OMIM regions that overlap a
 * region. It matches full words as substrings and abbreviations as whole tokens. The class is a
 * static holder with a private constructor.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.RegionManager;
import bd.nexus.view.cn.drilldown.filter.LinkedInheritanceFilter;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;

/**
 * Reads the inheritance modes written in the annotations of the OMIM phenotype regions ("Autosomal
 * dominant", "AR", "X-linked", ...). Dominant modes also allow de novo events.
 */
final class OmimInheritance {

    static final String OMIM_REGIONS = "OMIM Morbid Phenotypes";

    private OmimInheritance() {
    }

    static Set<LinkedInheritanceFilter> modesAt(ValuedGenome<RegionManager.RegionValue> omim, ChromosomeRegion region) {
        // The set comes back empty when there is no OMIM genome or nothing overlapping has a
        // usable annotation.
        Set<LinkedInheritanceFilter> modes = EnumSet.noneOf(LinkedInheritanceFilter.class);
        if (omim == null) {
            return modes;
        }
        for (ValuedRegion<RegionManager.RegionValue> omimRegion : omim.getOverlapping(region)) {
            String annotation = omimRegion.getValue().getAnnotation();
            if (annotation == null) {
                continue;
            }
            // Locale.ROOT keeps the lowercasing independent of the default locale.
            String mode = annotation.toLowerCase(Locale.ROOT);
            // Splitting on runs of non-letters turns "Autosomal dominant; AD" into autosomal,
            // dominant and ad. Abbreviations are then matched only as whole tokens, so the "ad"
            // inside "head" does not count.
            List<String> tokens = Arrays.asList(mode.split("[^a-z]+"));
            // "x-linked" is matched as a substring because the split would cut it at the hyphen.
            if (mode.contains("x-linked") || tokens.contains("xl") || tokens.contains("xld") || tokens.contains("xlr")) {
                modes.add(LinkedInheritanceFilter.X_LINKED);
            }
            // One annotation can add several modes. For example, "X-linked recessive" adds both
            // X_LINKED and RECESSIVE.
            if (mode.contains("dominant") || tokens.contains("ad")) {
                modes.add(LinkedInheritanceFilter.DOMINANT);
                modes.add(LinkedInheritanceFilter.DE_NOVO);
            }
            if (mode.contains("recessive") || tokens.contains("ar")) {
                modes.add(LinkedInheritanceFilter.RECESSIVE);
            }
        }
        return modes;
    }
}
