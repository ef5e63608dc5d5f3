/*
 * Oncology basic form for copy-number and AOH calls. The delegator picks the event choices from
 * the call type and current event, and the event stays changeable.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;

import javafx.beans.property.BooleanProperty;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Basic form of an oncology copy-number or AOH event, whose event and region can be changed.
 */
class OncoCnAohKbBasicForm extends OncoEventKbBasicForm {

    OncoCnAohKbBasicForm(BooleanProperty editableProperty, OrganismInfo organism, CallDetails.CallType callType,
                         String event) {
        // Creates a fresh default delegator; the other constructor accepts one so that a different
        // delegator can be supplied.
        this(editableProperty, organism, callType, event, new BasicKbFormDelegator());
    }

    OncoCnAohKbBasicForm(BooleanProperty editableProperty, OrganismInfo organism, CallDetails.CallType callType,
                         String event, BasicKbFormDelegator delegator) {
        // Passes true for eventChangeable, where the sequence-variant form passes false with no
        // options.
        super(editableProperty, organism, delegator.eventOptions(callType, event), true, delegator);
    }
}
