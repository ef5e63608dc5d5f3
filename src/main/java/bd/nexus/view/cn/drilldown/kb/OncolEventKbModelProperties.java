/*
 * Exposes an oncology DTO's data to JavaFX views. The base class receives the DTO and its data,
 * and the getters cast the data's collections to observable lists so that editors can bind to them
 * directly.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.ExampleCaseInfo;
import bd.kb.domain.OncoGeneInfo;
import bd.kb.domain.OncoPubMedInfo;
import bd.kb.domain.OncologyData;
import bd.kb.dto.OncologyDto;

import javafx.collections.ObservableList;

/**
 * Properties of an oncology KB event.
 */
public class OncolEventKbModelProperties extends AbstractEventKbModelProperties<OncologyDto> {
    private final OncologyData data;

    /**
     * NoSuchMethodException propagates from the base constructor. The data is read once and kept
     * for the getters below.
     */
    public OncolEventKbModelProperties(OncologyDto dto) throws NoSuchMethodException {
        super(dto, dto.getData());
        data = dto.getData();
    }

    public ObservableList<OncoPubMedInfo> getPubMedInfos() {
        // The cast requires the data to already hold an observable list; a plain list would fail
        // here with ClassCastException.
        return (ObservableList<OncoPubMedInfo>) data.getPubMedInfos();
    }

    public ObservableList<ExampleCaseInfo> getExampleCases() {
        return (ObservableList<ExampleCaseInfo>) data.getExampleCases();
    }

    public ObservableList<OncoGeneInfo> getRelevantGenes() {
        return (ObservableList<OncoGeneInfo>) data.getRelevantGenes();
    }

    public ObservableList<String> getWhoCancerTypes() {
        // Looks up the model's cancer-type map by source; a source with no entry yields null, not
        // an empty list.
        return (ObservableList<String>) getModel().getCancerTypes().get(CancerTypeSource.WHO);
    }

    public ObservableList<String> getOncoTreeCancerTypes() {
        return (ObservableList<String>) getModel().getCancerTypes().get(CancerTypeSource.ONCOTREE);
    }
}
