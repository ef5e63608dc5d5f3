package bd.nexus.view.cn.drilldown.phenotype;

import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.sap.GroupedPhenotypeEventSigCalculator;

/** The SAP comment of a gene: which of the sample's phenotypes the gene relates to, by level. */
public class PhenotypeSignificanceInfoProvider {

    private final GroupedPhenotypeEventSigCalculator calculator;
    private final HPOAccessor acc;

    public PhenotypeSignificanceInfoProvider(GroupedPhenotypeEventSigCalculator calculator, HPOAccessor acc) {
        this.calculator = calculator;
        this.acc = acc;
    }
}
