/*
 * Selects a sample's valued genomes by call type. Each accessor hands the CN bundle's and the SNP
 * bundle's genome for one kind of data to choose, which returns the CN one when the type is
 * CallDetails.CallType.CN and the SNP one for any other type. The class holds no state besides the
 * two bundles given to the constructor.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.view.cn.drilldown.vgs.CnVgBundle;
import bd.nexus.view.cn.drilldown.vgs.SnpVgBundle;

import legacy.bd.cgh.ValuedGenome;

class BasicSampleVgByCallType {
    ValuedGenome<Integer> calls(CallDetails.CallType type) {
        return choose(type, cnVgBundle.getCalls(), snpVgBundle.getCalls());
    }

    ValuedGenome<ClassificationRef> classifications(CallDetails.CallType type) {
        return choose(type, cnVgBundle.getClassifications(), snpVgBundle.getClassifications());
    }

    ValuedGenome<String> preclassifications(CallDetails.CallType type) {
        return choose(type, cnVgBundle.getPreclassifications(), snpVgBundle.getPreclassifications());
    }

    ValuedGenome<Notes> notes(CallDetails.CallType type) {
        return choose(type, cnVgBundle.getNotes(), snpVgBundle.getNotes());
    }

    ValuedGenome<Notes> variantInterp(CallDetails.CallType type) {
        return choose(type, cnVgBundle.getVariantInterp(), snpVgBundle.getVariantInterp());
    }

    ValuedGenome<String> relevGenes(CallDetails.CallType type) {
        return choose(type, cnVgBundle.getRelevantGenes(), snpVgBundle.getRelevantGenes());
    }

    ValuedGenome<Notes> audits(CallDetails.CallType type) {
        return choose(type, cnVgBundle.getAuditLogs(), snpVgBundle.getAuditLogs());
    }

    ValuedGenome<Boolean> markedEvents(CallDetails.CallType type) {
        return choose(type, cnVgBundle.getMarkedEvents(), snpVgBundle.getMarkedEvents());
    }

    ValuedGenome<Double> aberrantCellFractions(CallDetails.CallType type) {
        return choose(type, cnVgBundle.getAberrantCellFractions(), snpVgBundle.getAberrantCellFractions());
    }

    ValuedGenome<Integer> mosaic(CallDetails.CallType type) {
        return choose(type, cnVgBundle.getMosaicCalls(), snpVgBundle.getMosaicCalls());
    }

    /**
     * ACMG interpretations, confidence scores and VCF filter tags are taken only from the CN
     * bundle. For any non-CN type these three accessors return null, so callers must handle null.
     */
    ValuedGenome<AcmgInterpretation> acmgInterp(CallDetails.CallType type) {
        return choose(type, cnVgBundle.getAcmgScoreValues(), null);
    }

    ValuedGenome<Double> confidenceScores(CallDetails.CallType type) {
        return choose(type, cnVgBundle.getConfidenceScores(), null);
    }

    ValuedGenome<String> vcfFilterTags(CallDetails.CallType type) {
        return choose(type, cnVgBundle.getVcfFilterTags(), null);
    }

    /**
     * Both getter results are computed by the caller before this runs, so every accessor calls
     * both bundles' getters even though only one result is returned.
     */
    private static <T> ValuedGenome<T> choose(CallDetails.CallType callType, ValuedGenome<T> cn, ValuedGenome<T> snp) {
        return choose(callType == CallDetails.CallType.CN, cn, snp);
    }

    private static <T> ValuedGenome<T> choose(boolean isCn, ValuedGenome<T> cn, ValuedGenome<T> snp) {
        return isCn ? cn : snp;
    }

    /**
     * Neither bundle is null-checked. A null bundle fails later, at the first accessor call,
     * because every accessor calls a getter on the CN bundle and all but three also call one on
     * the SNP bundle.
     */
    public BasicSampleVgByCallType(CnVgBundle cnVgBundle, SnpVgBundle snpVgBundle) {
        this.cnVgBundle = cnVgBundle;
        this.snpVgBundle = snpVgBundle;
    }

    private final CnVgBundle cnVgBundle;
    private final SnpVgBundle snpVgBundle;
}
