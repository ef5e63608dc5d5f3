/*
 * Base pane for a constitutional KB record: subclass factory methods build its basic and detailed
 * forms. connectModelToFormsView then binds the forms to observable properties made from the
 * record's DTO. createAndSetForms must run before connectModelToFormsView, which reads both forms.
 * The properties object it creates is shared by both forms and the audit form.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.dto.ConstitutionalDto;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.SampleEventLink;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * The top-level node for displaying a KB record of a constitutional event.
 * The record is shown through a basic form and a detailed form.
 * <p>
 * An instance of this class connects observable properties (see
 * {@link ConstitEventKbModelProperties}) built from the KB record to the editors
 * of its forms and of the {@link AuditForm}.
 */
abstract class AbstractConstitutionalKbPane extends AbstractKbPane {
    final SampleTypeModel sampleTypeModel;
    final HPOAccessor hpoAccessor;
    final ConstitutionalDto dto;
    /**
     * Both forms stay null until createAndSetForms, and props stays null until
     * connectModelToFormsView, so getDtoProperties returns null before then.
     */
    private ConstitEventKbBasicForm basicForm;
    private AbstractConstitutionalKbDetailedForm detailedForm;
    private ConstitEventKbModelProperties props;

    AbstractConstitutionalKbPane(final SampleTypeModel sampleTypeModel, final OrganismInfo organism,
                                 final SampleEventLink.Handler sampleLinkHandler, boolean editable,
                                 final HPOAccessor hpoAccessor, final ConstitutionalDto dto) {
        super(organism, sampleLinkHandler, editable);
        this.sampleTypeModel = sampleTypeModel;
        this.hpoAccessor = hpoAccessor;
        this.dto = dto;
    }

    @Override
    ConstitEventKbBasicForm getBasicForm() {
        return basicForm;
    }

    @Override
    AbstractConstitutionalKbDetailedForm getDetailedForm() {
        return detailedForm;
    }

    @Override
    public void createAndSetForms() {
        // Each call builds and stores new forms, basic first.
        basicForm = createConstitutionalBasicForm();
        detailedForm = createConstitutionalDetailedForm();
    }

    abstract ConstitEventKbBasicForm createConstitutionalBasicForm();

    abstract AbstractConstitutionalKbDetailedForm createConstitutionalDetailedForm();

    @SuppressWarnings({"Duplicates"})
    @Override
    void connectModelToFormsView() {
        try {
            // Each call builds a new properties object from the same DTO and rebinds every form to
            // it.
            props = new ConstitEventKbModelProperties(dto);
            basicForm.connectLabel(props.getLabelProperty());
            basicForm.connectClassification(props.getClassificationProperty());
            basicForm.connectNote(props.getNoteProperty());
            basicForm.connectInterpretation(props.getInterpretationProperty());
            basicForm.connectEvidenceRating(props.getEvidenceRating());
            basicForm.connectInheritanceMode(props.getInheritanceMode());
            basicForm.connectRegion(props.getChrProperty(), props.getStartProperty(), props.getEndProperty());
            basicForm.connectEvent(props.getEventProperty());
            detailedForm.connectPubMedReferences(props.getPubMedReferences());
            detailedForm.connectExampleCases(props.getExampleCases());
            detailedForm.connectPhenotypes(props.getPhenotypes());
            detailedForm.connectRelevantGenes(props.getRelevantGenes());

            final AuditForm auditForm = getAuditForm();
            auditForm.connectKbId(props.getRegionIdProperty());
            auditForm.connectAudit(props.getAuditProperty());
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the properties the forms are bound to, so edits made in the forms can be read from
     * here.
     */
    public ConstitEventKbModelProperties getDtoProperties() {
        return props;
    }
}
