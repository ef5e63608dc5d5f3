/*
 * Builds a gene panel from the sample's phenotypes. Each update passes the expressivity to the
 * calculator, gathers every gene annotated to the calculator's sample phenotypes, and sorts them
 * by that calculator's gene SAP. The same calculator backs getSapProvider and the info provider,
 * so all of them reflect the last update.
 */
package bd.nexus.admin.panels;

import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;
import bd.nexus.hpo.sap.GeneSapProvider;
import bd.nexus.hpo.sap.GroupedPhenotypeEventSigCalculator;
import bd.nexus.view.cn.drilldown.phenotype.PhenotypeSignificanceInfoProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The panel of genes annotated with one of the sample's phenotypes (or a subtype), most
 * significant SAP first. It follows the sample's phenotypes and their expressivity.
 */
public class GenePhenotypeSignificancePanel extends GenePanel {

    public static final String NAME = "Phenotype Panel";

    private final HPOAccessor acc;
    private final GroupedPhenotypeEventSigCalculator calculator;
    private final PhenotypeSignificanceInfoProvider infoProvider;

    public GenePhenotypeSignificancePanel(HPOAccessor acc) {
        // Starts empty until the first expressivity update.
        super(NAME, List.of());
        this.acc = acc;
        this.calculator = new GroupedPhenotypeEventSigCalculator(acc);
        this.infoProvider = new PhenotypeSignificanceInfoProvider(calculator, acc);
    }

    public GeneSapProvider getSapProvider() {
        return calculator;
    }

    /** Takes the sample's phenotype ids with their expressivity and rebuilds the gene list. */
    public void updatePhenotypeExpressivity(Map<String, Integer> expressivity) {
        // Must run before the genes are gathered, because getSamplePhenotypes and getGeneSap read
        // the state this call sets.
        calculator.updateSamplePhenotypeExpressivity(expressivity);
        Set<String> genes = new LinkedHashSet<>();
        for (Phenotype phenotype : calculator.getSamplePhenotypes()) {
            genes.addAll(acc.getAnnotatedGenes(phenotype));
        }
        List<String> ranked = new ArrayList<>(genes);
        // Ascending SAP, genes without a SAP last, ties by symbol. For example, SAPs of 0.01 for
        // B, 0.2 for A and none for C give B, A, C.
        ranked.sort(Comparator.comparing(calculator::getGeneSap, Comparator.nullsLast(Comparator.<Double>naturalOrder()))
                .thenComparing(Comparator.naturalOrder()));
        setGenes(ranked);
    }

    public SAPPhenotypes getGeneRelationshipInfo(String gene) {
        return infoProvider.buildGeneRelationshipInfo(gene);
    }
}
