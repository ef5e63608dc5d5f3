/*
 * Exposes a constitutional dto for the forms. The common text fields and the evidence rating are
 * bound to the dto's data bean, and the event fields to the dto itself. The collections are handed
 * out as the data bean's own lists and set.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.ConstitutionalData;
import bd.kb.domain.ExampleCaseInfo;
import bd.kb.domain.GeneInfo;
import bd.kb.domain.Phenotype;
import bd.kb.domain.PubMedInfo;
import bd.kb.dto.ConstitutionalDto;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.adapter.JavaBeanIntegerProperty;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;

/**
 * Properties of a constitutional KB event.
 */
public class ConstitEventKbModelProperties extends AbstractEventKbModelProperties<ConstitutionalDto> {
    private final JavaBeanIntegerProperty evidenceRating;
    private final ConstitutionalData data;

    public ConstitEventKbModelProperties(ConstitutionalDto dto) throws NoSuchMethodException {
        super(dto, dto.getData());
        data = dto.getData();
        // Needs a getter and setter for evidenceRating on the data bean.
        evidenceRating = integerProperty(data, "evidenceRating");
    }

    public IntegerProperty getEvidenceRating() {
        return evidenceRating;
    }

    public ObservableList<String> getInheritanceMode() {
        // The casts succeed only if the panes have already made the data's collections observable;
        // a plain list throws ClassCastException here.
        return (ObservableList<String>) data.getInheritanceMode();
    }

    public ObservableList<PubMedInfo> getPubMedReferences() {
        return (ObservableList<PubMedInfo>) data.getPubMedReferences();
    }

    public ObservableList<ExampleCaseInfo> getExampleCases() {
        return (ObservableList<ExampleCaseInfo>) data.getExampleCases();
    }

    public ObservableSet<Phenotype> getPhenotypes() {
        return (ObservableSet<Phenotype>) data.getPhenotypes();
    }

    public ObservableList<GeneInfo> getRelevantGenes() {
        return (ObservableList<GeneInfo>) data.getRelevantGenes();
    }
}
