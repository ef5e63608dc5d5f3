/*
 * Holds two static delegated columns built on a ValuedGenome of gene names: one lists the names
 * and one counts them. Each passes GenomeDataColumn a combiner for a region list, null as the next
 * argument, and a function that merges SV results.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;

class StaticDelegatedColumnCreator {

    static class GenesColumn extends GenomeDataColumn<String, String> {
        GenesColumn(SampleCallData sampleCallData, ValuedGenome<String> genes) {
			// No genes gives "" and one gene gives its value as is. More genes are sorted and
			// comma-joined, so C, A, B becomes "A, B, C".
			super(ColumnIdentifier.GENES.getName(), sampleCallData, String.class, genes, vals -> {
				if (vals.size() == 0) {
					return "";
				}
				if (vals.size() == 1) {
					return vals.get(0).getValue();
				}
				StringBuilder builder = new StringBuilder();
				String sep = "";
				List<String> sortedGeneNames=new ArrayList<>(vals.extractValuesAsList());
				Collections.sort(sortedGeneNames);

				for (String str : sortedGeneNames) {
					builder.append(sep).append(str);
					sep = ", ";
				}
				return builder.toString();
			},
					null,

					s-> GenomeDataColumn.joinSvStrings(s));
        }
    }

    static class GeneCountColumn extends GenomeDataColumn<String, Integer> {
        GeneCountColumn(SampleCallData sampleCallData, ValuedGenome<String> genomeData) {
            // The count is the number of entries in the region list. For SV events the per-part
            // counts are merged by sumSvCounts.
            super(ColumnIdentifier.GENE_COUNT.getName(), sampleCallData, Integer.class, genomeData, ValuedRegionList::size,
                    null, s-> GenomeDataColumn.sumSvCounts(s));
        }
    }

}
