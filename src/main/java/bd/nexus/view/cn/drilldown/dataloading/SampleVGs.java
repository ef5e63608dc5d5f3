/*
 * Bundles one sample's genome-wide drilldown data: copy-number and SNP call bundles, sequence
 * variant data, structural variant events and genomes of deleted calls, notes, interpretations and
 * audit logs. Most accessors delegate to the two bundles. Apart from the sequence variant
 * positions and genome, the fields are fixed at construction.
 * calculateInSessionAberrantCellFraction fills in aberrant cell fractions in place, but only where
 * a bundle has none.
 */
package bd.nexus.view.cn.drilldown.dataloading;

import bd.collections.genome.GenomeData;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.domainentities.core.Sample;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.view.cn.drilldown.AberrantCellFractionCalculatorAdapter;
import bd.nexus.view.cn.drilldown.ClassificationRef;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.SamplePlotData;
import bd.nexus.view.cn.drilldown.vgs.CnVgBundle;
import bd.nexus.view.cn.drilldown.vgs.SnpVgBundle;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.jetbrains.annotations.Nullable;

@Getter
@Setter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class SampleVGs {
    private final CnVgBundle cnVgBundle;

    private final SnpVgBundle snpVgBundle;

    /**
     * The only mutable fields, so they can be replaced after construction through their setters.
     */
    private List<IAEPosition> seqVarPositions;
    private ValuedGenome<Integer> seqVarVG;

    private final ArrayList<ValuedRegion<IAEVariant>> seqVarList;

    private final GenomeData seqVarNotesAndClassifications;

    private final List<SvEventDetails> svEvents;

    private final ValuedGenome<Integer> deletedSnpCalls;
    private final ValuedGenome<Integer> deletedCalls;

    private final ValuedGenome<Notes> deletedSnpNotes;
    private final ValuedGenome<Notes> deletedNotes;

    private final ValuedGenome<Notes> deletedSnpVariantInterp;
    private final ValuedGenome<Notes> deletedVariantInterp;

    private final ValuedGenome<Notes> deletedSnpAuditLogs;
    private final ValuedGenome<Notes> deletedAuditLogs;

    public void setSeqVarPositions(List<IAEPosition> seqVarPositions) {
        this.seqVarPositions = seqVarPositions;
    }

    public void setSeqVarVG(ValuedGenome<Integer> seqVarVG) {
        this.seqVarVG = seqVarVG;
    }

    /**
     * One calculator is built from the CN values, SNP values, BAF and CN calls, then used only for
     * a bundle whose fractions are null or empty. For example, if CN fractions already hold
     * regions but the SNP ones are empty, only makeAllSnp runs and the CN fractions stay as they
     * are. The calculator is created even when neither bundle needs filling.
     */
    public void calculateInSessionAberrantCellFraction(Sample sample, OrganismInfo organism, String dataType, SamplePlotData samplePlotData, ValuedGenome<Double> baf) {
        AberrantCellFractionCalculatorAdapter aberrantCellFractionCalculator = AberrantCellFractionCalculatorAdapter.createInstance(sample,
            organism, samplePlotData.getCnValues(), samplePlotData.getSnpValues(), baf, cnVgBundle.getCalls(), dataType);

        if(cnVgBundle.getAberrantCellFractions() == null || cnVgBundle.getAberrantCellFractions().size() == 0) {
            cnVgBundle.setAberrantCellFractions(aberrantCellFractionCalculator.makeAllCn(cnVgBundle.getCalls()));
        }

        if (snpVgBundle.getAberrantCellFractions() == null || snpVgBundle.getAberrantCellFractions().size() == 0) {
            snpVgBundle.setAberrantCellFractions(aberrantCellFractionCalculator.makeAllSnp(snpVgBundle.getCalls()));
        }
    }

    /**
     * These delegate to cnVgBundle, where several names differ: variant interpretation maps to
     * getVariantInterp, ACMG scoring values to getAcmgScoreValues, mosaics to getMosaicCalls and
     * CN VCF filter tags to getVcfFilterTags.
     */
    public ValuedGenome<Integer> getCalls() { return cnVgBundle.getCalls(); }
    public ValuedGenome<ClassificationRef> getClassifications() { return cnVgBundle.getClassifications(); }
    public ValuedGenome<String> getPreclassifications() { return cnVgBundle.getPreclassifications(); }
    public ValuedGenome<Notes> getNotes() { return cnVgBundle.getNotes(); }
    public ValuedGenome<Notes> getVariantInterpretation() { return cnVgBundle.getVariantInterp(); }
    public ValuedGenome<String> getRelevantGenes() { return cnVgBundle.getRelevantGenes(); }
    public ValuedGenome<Notes> getAuditLogs() { return cnVgBundle.getAuditLogs(); }
    public ValuedGenome<AcmgInterpretation> getAcmgScoringValues() { return cnVgBundle.getAcmgScoreValues(); }
    public ValuedGenome<Boolean> getMarkedEvents() { return cnVgBundle.getMarkedEvents(); }
    public ValuedGenome<String> getCnVcfFilterTags() { return cnVgBundle.getVcfFilterTags(); }
    public ValuedGenome<Double> getAberrantCellFractions() { return cnVgBundle.getAberrantCellFractions(); }
    public ValuedGenome<Integer> getMosaics() { return cnVgBundle.getMosaicCalls(); }
    public ValuedGenome<Double> getConfidenceScores() { return cnVgBundle.getConfidenceScores(); }

    /**
     * The SNP accessors mirror the CN ones on snpVgBundle; SNP calls are marked nullable, so
     * callers must check for null.
     */
    @Nullable
    public ValuedGenome<Integer> getSnpCalls() {return snpVgBundle.getCalls();}
    public ValuedGenome<ClassificationRef> getSnpClassifications() {return snpVgBundle.getClassifications();}
    public ValuedGenome<String> getSnpPreclassifications() {return snpVgBundle.getPreclassifications();}
    public ValuedGenome<Notes> getSnpNotes() {return snpVgBundle.getNotes();}
    public ValuedGenome<Notes> getSnpVariantInterpretation() {return snpVgBundle.getVariantInterp();}
    public ValuedGenome<String> getSnpRelevantGenes() {return snpVgBundle.getRelevantGenes();}
    public ValuedGenome<Notes> getSnpAuditLogs() {return snpVgBundle.getAuditLogs();}
    public ValuedGenome<Boolean> getSnpMarkedEvents() {return snpVgBundle.getMarkedEvents();}
    public ValuedGenome<Double> getSnpAberrantCellFractions() { return snpVgBundle.getAberrantCellFractions(); }
    public ValuedGenome<Integer> getSnpMosaics() { return snpVgBundle.getMosaicCalls(); }

    /**
     * Only non-null if the sample has structural variant events.
     */
    public List<SvEventDetails> getSvEvents() {
        return svEvents;
    }

    /**
     * Only null counts as absent, so an empty event list still reports true.
     */
    public boolean hasSvEvents() {
        return svEvents != null;
    }

    public List<IAEPosition> getSeqVarPositions() {
        return seqVarPositions;
    }

    public ValuedGenome<Integer> getSeqVarVG() {
        return seqVarVG;
    }

    /**
     * Sequence variants
     */
    public ArrayList<ValuedRegion<IAEVariant>> getSeqVarList() {
        return seqVarList;
    }

    /**
     * Has classifications and notes for sequence variants
     */
    public boolean hasSeqVarExtensionData() {
        // Tests for null in the same way, so an empty GenomeData still counts as present.
        return seqVarNotesAndClassifications != null;
    }

    /**
     * Only non null if the sample has sequence variant data
     * (and therefore has classifications and notes)
     */
    public GenomeData getSeqVarNotesAndClassifications() {
        return seqVarNotesAndClassifications;
    }

    /**
     * Deleted items are kept as separate genomes for SNP and CN data. They are supplied only at
     * construction and returned as stored.
     */
    public ValuedGenome<Integer> getDeletedSnpCalls() { return deletedSnpCalls; }

    public ValuedGenome<Integer> getDeletedCalls() { return deletedCalls; }

    public ValuedGenome<Notes> getDeletedSnpNotes() {
        return deletedSnpNotes;
    }
    public ValuedGenome<Notes> getDeletedNotes() {
        return deletedNotes;
    }

    public ValuedGenome<Notes> getDeletedSnpVariantInterp() {
        return deletedSnpVariantInterp;
    }
    public ValuedGenome<Notes> getDeletedVariantInterp() {
        return deletedVariantInterp;
    }

    public ValuedGenome<Notes> getDeletedSnpAuditLogs() {
        return deletedSnpAuditLogs;
    }
    public ValuedGenome<Notes> getDeletedAuditLogs() {
        return deletedAuditLogs;
    }

}
