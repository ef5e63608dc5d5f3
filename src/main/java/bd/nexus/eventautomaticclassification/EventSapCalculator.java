/*
 * Scores an event by the genes it overlaps. Each region is matched against the gene genome, all
 * overlapping gene regions are gathered into one list, and the grouped phenotype calculator scores
 * that list. The single-region method wraps its region in a one-element list and delegates.
 */
package bd.nexus.eventautomaticclassification;

import bd.dnacomputation.score.EventSapProducer;
import bd.nexus.hpo.sap.GroupedPhenotypeEventSigCalculator;

import java.util.Collections;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;

/** Event SAPs from the genes of the organism that the event's regions overlap. */
public class EventSapCalculator implements EventSapProducer {

    private final ValuedGenome<String> genes;
    private final GroupedPhenotypeEventSigCalculator calculator;

    public EventSapCalculator(ValuedGenome<String> genes, GroupedPhenotypeEventSigCalculator calculator) {
        this.genes = genes;
        this.calculator = calculator;
    }

    @Override
    public Double getEventSap(ChromosomeRegion region) {
        return getEventSap(Collections.singletonList(region));
    }

    @Override
    public Double getEventSap(List<ChromosomeRegion> regions) {
        // The organism comes from genes.get(0), so the genome needs an entry there. An empty
        // regions list hands the calculator an empty list.
        ValuedRegionListBuilder<String> geneRegions = ValuedRegionLists.create(genes.get(0).getOrganism());
        for (ChromosomeRegion region : regions) {
            geneRegions.addAll(genes.getOverlapping(region));
        }
        return calculator.getEventSignificance(geneRegions.extract());
    }
}
