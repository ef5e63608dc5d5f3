/*
 * Builds the HTML gene label for a structural-variant event with two breakends. createSvGenesText
 * gets the genes overlapping each breakend from the genes column, and calcPairedGenesLimit splits
 * a shared budget of names between the two ends. Each end is then rendered as a sorted paragraph
 * with a line break every five names and a count of the names left out.
 */
package bd.nexus.view.cn.drilldown.circos;

import bd.nexus.view.cn.drilldown.callmodel.GenomeDataColumn;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import lombok.Value;

/**
 * Creates genes text strings for presentation on CircosVisualisation
 */
class GenesTextCreator {

    // Maximum number of genes to show at an SV breakend.  Pairs of genes
    // are supported
    private static final int HALF_MAX_GENES_TO_SHOW = 15;

    // Place a line break after every N genes
    private static final int MAX_GENES_PER_LINE = 5;

    private final GenomeDataColumn<String, String> genesColumn;


    GenesTextCreator(GenomeDataColumn<String, String> genesColumn) {
        this.genesColumn = genesColumn;
    }


    /**
     * Returns an empty string unless the event has exactly two regions and the overlap lookup
     * returns exactly two gene lists. When both hold, the first list is labelled breakend 1 and
     * the second breakend 2.
     */
    String createSvGenesText(SvEventDetails svEvent) {
        List<ChromosomeRegion> svRegions = svEvent.getRegions();
        List<ValuedRegionList<String>> geneVrLists = genesColumn.findSvEventOverlaps(svEvent);

        String genesText;

        // TODO: support genes on non-paired breakend.  How to display them?
        if (svRegions.size() == 2 && geneVrLists.size() == 2) {
            genesText = createGenesTextForPairedBreakends(geneVrLists.get(0), geneVrLists.get(1));
        }
        else {
            genesText = "";
        }

        return genesText;
    }


    private String createGenesTextForPairedBreakends(ValuedRegionList<String> allGenesAtBnd1,
                                                     ValuedRegionList<String> allGenesAtBnd2) {
        PairedGenesLimits limits = calcPairedGenesLimit(allGenesAtBnd1.size(), allGenesAtBnd2.size());
        String genesTextForBnd1 = createGenesTextForBreakend("1", allGenesAtBnd1, limits.getGenesLimitForBnd1());
        String genesTextForBnd2 = createGenesTextForBreakend("2", allGenesAtBnd2, limits.getGenesLimitForBnd2());
        // Each part is always a <p> block, so the result is two paragraphs joined by "---".
        return genesTextForBnd1 + "---" + genesTextForBnd2;
    }


    @Value
    private static class PairedGenesLimits {
        private int genesLimitForBnd1;
        private int genesLimitForBnd2;
    }


    /**
     * Each breakend gets 15 names plus whatever the other end leaves unused. For example, 40 genes
     * at breakend 1 and 6 at breakend 2 give limits of 15 + 9 = 24 and 15. Breakend 2 gains
     * nothing because breakend 1 is not under 15.
     */
    private PairedGenesLimits calcPairedGenesLimit(int nGenesAtBnd1, int nGenesAtBnd2) {
        // Increase the limit of genes per breakend if the other breakend has fewer
        // genes.
        int genesLimitForBnd1 = HALF_MAX_GENES_TO_SHOW;
        int genesLimitForBnd2 = HALF_MAX_GENES_TO_SHOW;

        if (nGenesAtBnd2 < HALF_MAX_GENES_TO_SHOW) {
            genesLimitForBnd1 += HALF_MAX_GENES_TO_SHOW - nGenesAtBnd2;
        }

        if (nGenesAtBnd1 < HALF_MAX_GENES_TO_SHOW) {
            genesLimitForBnd2 += HALF_MAX_GENES_TO_SHOW - nGenesAtBnd1;
        }

        return new PairedGenesLimits(genesLimitForBnd1, genesLimitForBnd2);
    }


    private String createGenesTextForBreakend(String breakendDesc, ValuedRegionList<String> allGenes, int genesLimit) {
        String joinedGenesText;

        if (allGenes.isEmpty()) {
            joinedGenesText = "No Genes.";
        }
        else {
            joinedGenesText = createGenesTextFromAllGenes(allGenes, genesLimit);
        }

        // Wrap the entire text in <p> </p> to force line wrapping
        return "<p>Breakend " + breakendDesc + " Genes: " + joinedGenesText + "</p>";
    }


    /**
     * Sorts a copy of the values in natural String order, so allGenes itself is not reordered. A
     * ", " separator goes before every entry after the first, followed by <br/> when the index is
     * a multiple of five.
     */
    private String createGenesTextFromAllGenes(ValuedRegionList<String> allGenes, int genesLimit) {
        List<String> sortedGenes = new ArrayList<>(allGenes.extractValuesAsList());
        Collections.sort(sortedGenes);

        StringBuilder genesText = new StringBuilder();

        for (int geneIndex = 0; geneIndex <= genesLimit && geneIndex < sortedGenes.size(); geneIndex++) {
            if (geneIndex > 0) {
                genesText.append(", ");

                // Force line break HTML
                if ((geneIndex % MAX_GENES_PER_LINE) == 0)
                    genesText.append("<br/>");
            }

            String geneName;

            // This slot is reached only when the sorted list is longer than genesLimit, and it
            // holds a count instead of a name. With 40 genes and a limit of 24, names 0 to 23 are
            // shown and then "(16 more...)". With exactly 24 genes the loop stops first and no
            // count appears.
            if (geneIndex == genesLimit) {
                int remainingGenes = allGenes.size() - genesLimit;
                geneName = "(" + remainingGenes + " more...)";
            }
            else {
                geneName = sortedGenes.get(geneIndex);
            }

            genesText.append(geneName);
        }

        return genesText.toString();
    }

}
