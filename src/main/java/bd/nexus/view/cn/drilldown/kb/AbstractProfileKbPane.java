/*
 * KB pane for profile events. It pairs a ProfileKbBasicForm with an OncologyKbDetailedForm and
 * binds both to the properties object that each subclass builds from its dto. The build order
 * inherited from AbstractKbPane matters here: createAndSetForms fills the two form fields, and
 * only afterwards does connectModelToFormsView create props and wire every form to it.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.EventKind;
import bd.nexus.view.cn.drilldown.SampleEventLink;

import java.util.Map;

import legacy.bd.cgh.model.OrganismInfo;

public abstract class AbstractProfileKbPane<P extends ProfileKbModelProperties, D> extends AbstractKbPane {
    private final Map<EventKind, Integer> countsByEventKind;
    private ProfileKbBasicForm basicForm;
    private OncologyKbDetailedForm detailedForm;

    /**
     * Not set by the constructor. A subclass must assign dto before build() runs, because
     * connectModelToFormsView passes it to createProperties.
     */
    D dto;
    /**
     * Stays null until connectModelToFormsView runs, so getDtoProperties returns null before
     * build().
     */
    P props;

    AbstractProfileKbPane(OrganismInfo organism, SampleEventLink.Handler sampleLinkHandler, boolean editable, Map<EventKind, Integer> countsByEventKind) {
        super(organism, sampleLinkHandler, editable);
        this.countsByEventKind = countsByEventKind;
    }

    @Override
    void createAndSetForms() {
        this.basicForm = createBasicForm();
        this.detailedForm = createDetailedForm();
    }

    OncologyKbDetailedForm createDetailedForm() {
        return new OncologyKbDetailedForm(editableProperty, sampleLinkHandler, organism);
    }

    ProfileKbBasicForm createBasicForm() {
        // The form receives the per-kind counts given to this pane's constructor.
        return new ProfileKbBasicForm(editableProperty, countsByEventKind, organism.build());
    }

    @Override
    ProfileKbBasicForm getBasicForm() {
        return basicForm;
    }

    @Override
    OncologyKbDetailedForm getDetailedForm() {
        return detailedForm;
    }

    /**
     * Connects the forms view to the model
     */
    @Override
    void connectModelToFormsView() {
        // Populate (data binding) the entire view using properties
        try {
            props = createProperties(dto);
        } catch (NoSuchMethodException e) {
            // Rethrown as an unchecked exception, so build() and connectModelToFormsView need no
            // throws clause.
            throw new IllegalArgumentException(e);
        }

        // Connect basic form properties (disease, class, note, etc.)
        basicForm.connectLabel(props.getLabelProperty());
        basicForm.connectClassification(props.getClassificationProperty());
        basicForm.connectNote(props.getNoteProperty());
        basicForm.connectInterpretation(props.getInterpretationProperty());
        // Unlike the oncology pane, no region or event is bound here. The basic form gets the
        // per-kind sample counts instead.
        basicForm.connectKindSampleCounts(props.getKindSampleCounts());

        // Connect detailed form properties (PubMedInfos, examples, etc.)
        detailedForm.connectPubMedInfos(props.getPubMedInfos());
        detailedForm.connectExampleCases(props.getExampleCases());
        detailedForm.connectRelevantGenes(props.getRelevantGenes());
        detailedForm.connectWhoCancerTypes(props.getWhoCancerTypes());
        detailedForm.connectOncoTreeCancerTypes(props.getOncoTreeCancerTypes());
    }

    abstract P createProperties(D dto) throws NoSuchMethodException;

    public P getDtoProperties() {
        return props;
    }
}
