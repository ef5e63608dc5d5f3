/*
 * Exposes a copy-number profile to JavaFX views. The base class receives the profile and its
 * oncology data, and the getters cast the model's and data's collections to observable types so
 * that editors can bind to them directly.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.EventKind;
import bd.kb.domain.ExampleCaseInfo;
import bd.kb.domain.OncoGeneInfo;
import bd.kb.domain.OncoPubMedInfo;
import bd.kb.domain.OncologyData;
import bd.kb.dto.OncologyProfile;

import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

/**
 * Properties of a KB copy-number profile.
 */
public class ProfileKbModelProperties extends AbstractKbModelProperties<OncologyProfile> {
    private final OncologyData data;

    /**
     * The data object is read once at construction; the list getters below always return that
     * object's collections.
     */
    public ProfileKbModelProperties(OncologyProfile profile) throws NoSuchMethodException {
        super(profile, profile.getData());
        data = profile.getData();
    }

    public ObservableMap<EventKind, Integer> getKindSampleCounts() {
        // The cast requires the model to hold an observable map. This is the kind of map that
        // ProfileKbBasicForm.connectKindSampleCounts keeps its check boxes in step with.
        return (ObservableMap<EventKind, Integer>) getModel().getKindSampleCounts();
    }

    public ObservableList<OncoPubMedInfo> getPubMedInfos() {
        // Each of these casts fails with ClassCastException if the data holds a plain list.
        return (ObservableList<OncoPubMedInfo>) data.getPubMedInfos();
    }

    public ObservableList<ExampleCaseInfo> getExampleCases() {
        return (ObservableList<ExampleCaseInfo>) data.getExampleCases();
    }

    public ObservableList<OncoGeneInfo> getRelevantGenes() {
        return (ObservableList<OncoGeneInfo>) data.getRelevantGenes();
    }

    public ObservableList<String> getWhoCancerTypes() {
        // A source missing from the cancer-type map yields null rather than an empty list.
        return (ObservableList<String>) getModel().getCancerTypes().get(CancerTypeSource.WHO);
    }

    public ObservableList<String> getOncoTreeCancerTypes() {
        return (ObservableList<String>) getModel().getCancerTypes().get(CancerTypeSource.ONCOTREE);
    }
}
