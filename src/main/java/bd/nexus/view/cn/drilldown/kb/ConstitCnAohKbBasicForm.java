/*
 * Sets up the constitutional form for copy-number and AOH events, whose event may be picked from
 * options chosen by call type and current event.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;

import javafx.beans.property.BooleanProperty;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Basic form of a constitutional copy-number or AOH event, whose event and region can be changed.
 */
class ConstitCnAohKbBasicForm extends ConstitEventKbBasicForm {

    ConstitCnAohKbBasicForm(BooleanProperty editableProperty, OrganismInfo organism, CallDetails.CallType callType,
                            String event, SampleTypeModel sampleTypeModel) {
        // Uses a fresh delegator; the second constructor lets one be supplied.
        this(editableProperty, organism, callType, event, sampleTypeModel, new BasicKbFormDelegator());
    }

    ConstitCnAohKbBasicForm(BooleanProperty editableProperty, OrganismInfo organism, CallDetails.CallType callType,
                            String event, SampleTypeModel sampleTypeModel, BasicKbFormDelegator delegator) {
        // The delegator is asked for the options before super runs, and true marks the event as
        // changeable.
        super(editableProperty, organism, delegator.eventOptions(callType, event), true, sampleTypeModel, delegator);
    }
}
