/*
 * Submission view for a new constitutional KB event. It always passes true for editable and builds
 * its forms with their default delegates.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.dto.ConstitutionalDto;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleEventLink;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Component representing a submission viewpoint of a constitutional event.
 * <p/>
 * Used to submit a new event to knowledge base.
 */
public class ConstitutionalKbSubmissionPane extends AbstractConstitutionalKbPane {
    public ConstitutionalKbSubmissionPane(SampleTypeModel sampleTypeModel,
                                          OrganismInfo organism,
                                          HPOAccessor hpoAccessor,
                                          SampleEventLink.Handler sampleLinkHandler,
                                          ConstitutionalDto dto) {
        super(sampleTypeModel, organism, sampleLinkHandler, true, hpoAccessor, dto);
    }

    @Override
    ConstitEventKbBasicForm createConstitutionalBasicForm() {
        // Uses the basic-form constructor that takes no BasicKbFormDelegator, unlike the event
        // pane.
        return new ConstitCnAohKbBasicForm(editableProperty, organism,
                CallDetails.CallType.valueOfEventKind(dto.getEventKind()), dto.getEvent(), sampleTypeModel);
    }

    @Override
    AbstractConstitutionalKbDetailedForm createConstitutionalDetailedForm() {
        // The four-argument constructor makes its own PubMed and gene delegates.
        return new ConstitutionalCnAohKbDetailedForm(editableProperty, sampleLinkHandler, hpoAccessor, organism);
    }

    @Override
    public String getWindowTitle() {
        // Shared title constant declared in AbstractKbPane.
        return SUBMISSION_WINDOW_TITLE;
    }
}
