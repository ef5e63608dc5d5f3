/*
 * Builds new knowledge-base submission DTOs, constitutional or oncology, from a selected call and
 * its sample. Each public method branches on the call type: sequence-variant calls first get the
 * ordinary DTO and then a SeqVarData built from the call's alleles and transcript columns.
 * Ordinary DTOs take build, region coordinates and event type from the call, start with empty text
 * fields, and list the sample as the sole example case. Relevant genes come from genes overlapping
 * the region. Constitutional DTOs add phenotypes from the sample's HPO ids, while oncology DTOs
 * add WHO and OncoTree cancer types.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.domainentities.core.Sample;
import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.ConstitutionalData;
import bd.kb.domain.ExampleCaseInfo;
import bd.kb.domain.GeneInfo;
import bd.kb.domain.OncoGeneInfo;
import bd.kb.domain.OncologyData;
import bd.kb.domain.Phenotype;
import bd.kb.domain.SeqVarData;
import bd.kb.dto.ConstitutionalDto;
import bd.kb.dto.OncologyDto;
import bd.nexus.hpo.HPO;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.KbEventTypeConstants;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;

import legacy.bd.cgh.model.OrganismInfo;

public class KbSubmissionDtoFactory {

    public ConstitutionalDto createConstitutionalDto(
        HPOAccessor hpoAccessor,
        OrganismInfo organism,
        SampleInfo sampleInfo,
        CallDetails details
    ) {
        // Only SEQVAR calls carry variant data; every other call type takes the plain path.
        if (details.callType == CallDetails.CallType.SEQVAR)
            return populateConstitutionalSeqVarDto(hpoAccessor, organism, sampleInfo, details);
        else
            return populateConstitutionalDto(hpoAccessor, organism, sampleInfo, details);
    }

    public OncologyDto createOncologyDto(
        OrganismInfo organism,
        SampleInfo sampleInfo,
        CallDetails details
    ) {
        if (details.callType == CallDetails.CallType.SEQVAR)
            return populateOncologySeqVarDto(organism, sampleInfo, details);
        else
            return populateOncologyDto(organism, sampleInfo, details);
    }

    private ConstitutionalDto populateConstitutionalDto(
        HPOAccessor hpoAccessor,
        OrganismInfo organism,
        SampleInfo sampleInfo,
        CallDetails details
    ) {
        var region = details.region;
        // Maps the call's string value to a knowledge-base event name, falling back to the string
        // itself when the map has no entry.
        var eventType = KbEventTypeConstants.CALL_TYPE_TO_KB_TYPE.getOrDefault(details.strValue(), details.strValue());

        // Text fields start as empty strings and the evidence rating as 0, while classification is
        // taken from the call. The sample is the sole example case, with an empty note.
        var data =  ConstitutionalData.builder()
            .label("")
            .classification(details.getClassification())
            .note("")
            .interpretation("")
            .evidenceRating(0)
            .pubMedReferences(FXCollections.observableArrayList())
            .exampleCases(FXCollections.observableArrayList(
                new ExampleCaseInfo(sampleInfo.getSample().name(), "")
            ))
            .phenotypes(retrievePhenotypes(sampleInfo, hpoAccessor))
            .relevantGenes(retrieveRelevantGenes(details, organism))
            .inheritanceMode(FXCollections.observableArrayList())
            .build();

        // Coordinates are narrowed to int by the casts, and the chromosome name is resolved
        // against the same organism that supplies the build.
        return ConstitutionalDto.builder()
            .build(organism.build())
            .chr(region.chromName(organism))
            .start((int) region.start())
            .end((int) region.end())
            .eventKind(details.callType.getEventKind())
            .event(eventType)
            .data(data)
            .build();
    }

    private OncologyDto populateOncologyDto(
        OrganismInfo organism,
        SampleInfo sampleInfo,
        CallDetails details
    ) {
        var region = details.region;
        var eventType = KbEventTypeConstants.CALL_TYPE_TO_KB_TYPE.getOrDefault(details.strValue(), details.strValue());

        var data =  OncologyData.builder()
            .label("")
            .classification(KbEventTypeConstants.CLINICAL_IMPACT_OPTIONS.get(0))
            .note("")
            .interpretation("")
            .pubMedInfos(FXCollections.observableArrayList())
            .exampleCases(FXCollections.observableArrayList(
                new ExampleCaseInfo(sampleInfo.getSample().name(), "")
            ))
            .relevantGenes(retrieveRelevantOncoGenes(details, organism))
            .build();

        return OncologyDto.builder()
            .build(organism.build())
            .chr(region.chromName(organism))
            .start((int) region.start())
            .end((int) region.end())
            .eventKind(details.callType.getEventKind())
            .event(eventType)
            .cancerTypes(retrieveCancerTypes(sampleInfo))
            .data(data)
            .build();
    }

    private ConstitutionalDto populateConstitutionalSeqVarDto(
        HPOAccessor hpoAccessor,
        OrganismInfo organism,
        SampleInfo sampleInfo,
        CallDetails details
    ) {
        // Reuses the plain builder and then attaches the variant data to its data object, so both
        // paths share the same defaults.
        var dto = populateConstitutionalDto(hpoAccessor, organism, sampleInfo, details);
        dto.getData().setSeqVarData(populateSeqVarData(details, organism));
        return dto;
    }

    private OncologyDto populateOncologySeqVarDto(
        OrganismInfo organism,
        SampleInfo sampleInfo,
        CallDetails details
    ) {
        var dto = populateOncologyDto(organism, sampleInfo, details);
        dto.getData().setSeqVarData(populateSeqVarData(details, organism));
        return dto;
    }

    private SeqVarData populateSeqVarData(
        CallDetails details,
        OrganismInfo organism
    ) {
        // Each column lookup may give null; non-null values become strings and nulls pass through
        // unchanged.
        var transcriptId = SampleCallModel.getSeqVarColumnValue(ColumnIdentifier.SV_TRANSCRIPTS_ID, details, organism);
        var proteinId = SampleCallModel.getSeqVarColumnValue(ColumnIdentifier.SV_TRANSCRIPTS_PROTEIN_ID, details, organism);
        var hgvscVal = SampleCallModel.getSeqVarColumnValue(ColumnIdentifier.SV_TRANSCRIPTS_HGVSC, details, organism);
        var hgvspVal = SampleCallModel.getSeqVarColumnValue(ColumnIdentifier.SV_TRANSCRIPTS_HGVSP, details, organism);
        // Dereferenced below without a check, so a SEQVAR call needs a primary transcript.
        var transcript = details.primaryTranscript;

        return new SeqVarData(
            details.sequenceVariant.getRefAllele(),
            details.sequenceVariant.getAltAllele(),
            transcriptId == null ? null : transcriptId.toString(),
            proteinId == null ? null : proteinId.toString(),
            hgvscVal == null ? null : hgvscVal.toString(),
            hgvspVal == null ? null : hgvspVal.toString(),
            transcript.getConsequence()
        );
    }

    private List<String> getGeneNamesFromCallDetails(CallDetails details, OrganismInfo organism) {
        // Takes the names of genes overlapping the call's region and drops duplicates in
        // first-seen order, e.g. [A, B, A] becomes [A, B].
        return organism.genes()
            .getOverlapping(details.region)
            .extractValuesAsList()
            .stream()
            .distinct()
            .collect(Collectors.toList());
    }

    private ObservableSet<Phenotype> retrievePhenotypes(
        SampleInfo sampleInfo,
        HPOAccessor hpoAccessor
    ) {
        // The sample's phenotype factor holds serialised HPO ids; validateIdsThrowException runs
        // on the whole set before any id is looked up.
        String initialValue = sampleInfo.getFactor(Sample.PHENOTYPES());

        Set<String> ids = HPO.deserializePhenotypeIds(initialValue);
        hpoAccessor.validateIdsThrowException(ids);

        // Each id is resolved through the accessor and copied into a Phenotype holding only its id
        // and label, collected into an observable set.
        return ids
            .stream()
            .map(hpoAccessor::get)
            .map(phenotype -> new Phenotype(phenotype.getId(), phenotype.getLabel()))
            .collect(Collectors.toCollection(FXCollections::observableSet));
    }

    private ObservableList<GeneInfo> retrieveRelevantGenes(
        CallDetails details,
        OrganismInfo organism
    ) {
        // Wraps each distinct overlapping gene name in a GeneInfo with only its name set; no
        // overlapping genes gives an empty list.
        var genes = getGeneNamesFromCallDetails(details, organism);
        var geneInfos = FXCollections.<GeneInfo>observableArrayList();

        for(var gene : genes) {
            geneInfos.add(GeneInfo.builder().name(gene).build());
        }

        return geneInfos;
    }

    private ObservableList<OncoGeneInfo> retrieveRelevantOncoGenes(
        CallDetails details,
        OrganismInfo organism
    ) {
        var genes = getGeneNamesFromCallDetails(details, organism);
        var geneInfos = FXCollections.<OncoGeneInfo>observableArrayList();

        for(var gene : genes) {
            geneInfos.add(OncoGeneInfo.oncoGeneInfoBuilder().name(gene).build());
        }

        return geneInfos;
    }

    private HashMap<CancerTypeSource, List<String>> retrieveCancerTypes(SampleInfo sampleInfo) {
        // Both sources are always present as keys; a source whose sample factor is missing maps to
        // an empty list.
        var cancerTypes = new HashMap<CancerTypeSource, List<String>>();
        cancerTypes.put(CancerTypeSource.WHO, retrieveCancerTypes(sampleInfo, Sample.CANCER_WHO()));
        cancerTypes.put(CancerTypeSource.ONCOTREE,  retrieveCancerTypes(sampleInfo, Sample.CANCER_ONCOTREE()));
        return cancerTypes;
    }

    private List<String> retrieveCancerTypes(SampleInfo sampleInfo, String key) {
        var cancerTypes = FXCollections.<String>observableArrayList();

        // A present factor becomes a one-element list, and null gives an empty list.
        var term = sampleInfo.getFactor(key);
        if (term != null) {
            cancerTypes.add(term);
        }
        return cancerTypes;
    }
}
