package bd.nexus.view.cn.drilldown.kb;

import bd.kb.dto.OncologyDto;
import bd.nexus.view.cn.drilldown.SampleEventLink;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Abstract component for an oncologic KB submission form of a given type.
 * May be extended to implement different variants of the form (submission/editing).
 *
 */
abstract class AbstractOncologyKbPane extends AbstractKbPane {
    final OncologyDto dto;
    private OncoEventKbBasicForm basicForm;
    private OncologyKbDetailedForm detailedForm;
    private OncolEventKbModelProperties props;

    AbstractOncologyKbPane(OrganismInfo organism,
                           SampleEventLink.Handler sampleLinkHandler,
                           boolean editable, OncologyDto dto) {
        super(organism, sampleLinkHandler, editable);
        this.dto = dto;
    }

    @Override
    OncoEventKbBasicForm getBasicForm() {
        return basicForm;
    }

    @Override
    OncologyKbDetailedForm getDetailedForm() {
        return detailedForm;
    }

    @Override
    public void createAndSetForms() {
        // Both forms must be set here, before build calls initComponents, because the getters
        // return these fields.
        this.basicForm = createOncologyBasicForm();
        this.detailedForm = createOncologyDetailedForm();
    }

    abstract OncoEventKbBasicForm createOncologyBasicForm();

    abstract OncologyKbDetailedForm createOncologyDetailedForm();

    /**
     * Connects the forms view to the model
     */
    @Override
    void connectModelToFormsView() {
        // Populate (data binding) the entire view using properties
        try {
            // Properties are created from dto only when build runs, so getDtoProperties returns
            // null before that.
            this.props = new OncolEventKbModelProperties(dto);

            // Connect basic form properties (disease, class, note, etc.)
            basicForm.connectLabel(props.getLabelProperty());
            basicForm.connectClassification(props.getClassificationProperty());
            basicForm.connectNote(props.getNoteProperty());
            basicForm.connectInterpretation(props.getInterpretationProperty());
            basicForm.connectRegion(props.getChrProperty(), props.getStartProperty(), props.getEndProperty());
            basicForm.connectEvent(props.getEventProperty());

            // Connect detailed form properties (PubMedInfos, examples, etc.)
            detailedForm.connectPubMedInfos(props.getPubMedInfos());
            detailedForm.connectExampleCases(props.getExampleCases());
            detailedForm.connectRelevantGenes(props.getRelevantGenes());
            detailedForm.connectWhoCancerTypes(props.getWhoCancerTypes());
            detailedForm.connectOncoTreeCancerTypes(props.getOncoTreeCancerTypes());

            // Connect audit properties
            AuditForm auditForm = getAuditForm();
            // Only this pane binds the KB id and audit data into the audit form.
            auditForm.connectKbId(props.getRegionIdProperty());
            auditForm.connectAudit(props.getAuditProperty());
        } catch (NoSuchMethodException e) {
            // The checked reflection failure is rethrown unchecked, so build has no checked
            // exception.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Null until build has run.
     */
    public OncolEventKbModelProperties getDtoProperties() {
        return this.props;
    }
}
