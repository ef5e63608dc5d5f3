package bd.nexus.view.cn.drilldown.kb;

import bd.kb.dto.OncologyDto;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleEventLink;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * JavaFX element for the GUI to fill in before adding a KB entry to the DB.
 *
 */


public class OncologyKbSubmissionPane extends AbstractOncologyKbPane {
    /**
     * Constructor to establish an OncologyDto for preparation for submission. This pane is always editable
     * @param organism - information about the organism - for example, the reference genome
     * @param sampleLinkHandler - hyperlink handler to be used by control widgets for sample events
     * @param dto - KB dto representing an oncology event
     */
    public OncologyKbSubmissionPane(OrganismInfo organism,
                                    SampleEventLink.Handler sampleLinkHandler,
                                    OncologyDto dto
                                    ) {
        // Always passes true, so a submission pane is editable whatever the caller wants.
        super(organism, sampleLinkHandler, true, dto);
    }

    @Override
    OncoEventKbBasicForm createOncologyBasicForm() {
        // Uses the constructor without a BasicKbFormDelegator, unlike the event pane.
        return new OncoCnAohKbBasicForm(editableProperty,
                organism,
                CallDetails.CallType.valueOfEventKind(dto.getEventKind()),
                dto.getEvent());
    }

    @Override
    OncologyKbDetailedForm createOncologyDetailedForm() {
        // Uses the convenience constructor, so new default PubMed and gene delegates are created.
        return new OncologyKbDetailedForm(editableProperty, sampleLinkHandler, organism);
    }

    @Override
    public String getWindowTitle() {
        return SUBMISSION_WINDOW_TITLE;
    }
}
