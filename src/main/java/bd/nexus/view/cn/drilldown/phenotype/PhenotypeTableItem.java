/*
 * Pairs a phenotype id with its integer weight and supplies the order in which a sample's
 * phenotypes are listed.
 */
package bd.nexus.view.cn.drilldown.phenotype;

import java.util.Comparator;

/** One phenotype of a sample with its weight (expressivity). */
public class PhenotypeTableItem {

    public final String id;
    private final int expressivity;

    public PhenotypeTableItem(String id, int expressivity) {
        this.id = id;
        this.expressivity = expressivity;
    }

    public int getExpressivity() {
        return expressivity;
    }

    /** Highest weight first; equal weights by id. */
    public static Comparator<PhenotypeTableItem> expressivityComaprator() {
        // reversed() is applied before thenComparing, so only the weight order is flipped and ids
        // stay ascending. For example, (B,3), (A,3), (C,5) sort as C, A, B.
        return Comparator.comparingInt(PhenotypeTableItem::getExpressivity).reversed()
                .thenComparing(item -> item.id);
    }
}
