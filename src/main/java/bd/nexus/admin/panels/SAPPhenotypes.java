/*
 * Collects phenotype labels for one gene under integer levels and renders them as tooltip text,
 * with one formatted part per level in ascending level order.
 */
package bd.nexus.admin.panels;

import bd.common.util.Fun;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import legacy.bd.util.Pair;

/**
 * The sample phenotypes a gene relates to, grouped by level: level 0 for phenotypes the gene is
 * annotated with (or with a subtype of), level n for phenotypes reached only through their n-th
 * supertypes.
 */
public class SAPPhenotypes {

    private final String gene;
    /**
     * TreeMap keeps the levels sorted, so level 0 is rendered before level 1 whatever order add
     * was called in.
     */
    private final TreeMap<Integer, List<String>> phenotypesByLevel = new TreeMap<>();

    public SAPPhenotypes(String gene) {
        this.gene = gene;
    }

    public String getGene() {
        return gene;
    }

    public void add(int level, String phenotypeLabel) {
        // Labels within a level keep the order they were added in, and repeats are kept.
        phenotypesByLevel.computeIfAbsent(level, l -> new ArrayList<>()).add(phenotypeLabel);
    }

    public boolean isEmpty() {
        return phenotypesByLevel.isEmpty();
    }

    /** Each level, lowest first, formatted by the formatter and joined by the separator; "" when none. */
    public String buildTooltips(String separator, Fun<Pair<Integer, List<String>>, String> formatter) {
        // With no levels added, this joins an empty list and returns an empty string.
        List<String> parts = new ArrayList<>();
        for (Map.Entry<Integer, List<String>> level : phenotypesByLevel.entrySet()) {
            parts.add(formatter.eval(new Pair<>(level.getKey(), level.getValue())));
        }
        return String.join(separator, parts);
    }
}
