/*
 * Names the fixed columns that a gene table can show, each with its header text. It also holds the
 * per-gene row value that those columns read. Columns for region lists are not part of this set;
 * they are keyed by file name through GeneItem.isListedIn.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import java.util.Collections;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * The fixed columns of the gene table of the variant details.
 */
enum GeneColumn {
    /**
     * Declaration order has no effect on the table; columns appear in the order of the list given
     * to the table manager.
     */
    GENE("Gene"),
    LOCATION("Location"),
    CYTOBAND("Cytoband"),
    OVERLAP("Overlap (%)"),
    BREAKPOINT("Breakpoint");

    /**
     * Used as the column header.
     */
    private final String title;

    GeneColumn(String title) {
        this.title = title;
    }

    String getTitle() {
        return title;
    }

    /**
     * A gene touched by the event: where it lies, how much of it the event covers, whether an
     * event boundary falls inside it, and the region lists that name it.
     */
    static class GeneItem {
        final String gene;
        final ChromosomeRegion region;
        final double overlapPercent;
        final boolean breakpoint;
        final Set<String> listedIn;

        GeneItem(String gene, ChromosomeRegion region, double overlapPercent, boolean breakpoint, Set<String> listedIn) {
            this.gene = gene;
            this.region = region;
            this.overlapPercent = overlapPercent;
            this.breakpoint = breakpoint;
            // An unmodifiable view of the caller's set, not a copy, so later changes to that set
            // still show through here.
            this.listedIn = Collections.unmodifiableSet(listedIn);
        }

        boolean isListedIn(String regionFileName) {
            // Matches by region file name, so two files with the same name are treated as one.
            return listedIn.contains(regionFileName);
        }
    }
}
