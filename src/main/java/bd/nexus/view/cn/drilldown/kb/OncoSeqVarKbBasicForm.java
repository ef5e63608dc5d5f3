/*
 * Oncology basic form for sequence variants. It passes no event options and eventChangeable false,
 * so the event cannot be switched in the form.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.uiutil.fxcomponents.BasicKbFormDelegator;

import java.util.Collections;

import javafx.beans.property.BooleanProperty;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Basic form of an oncology sequence-variant event, whose event and position are the variant's
 * own.
 */
class OncoSeqVarKbBasicForm extends OncoEventKbBasicForm {

    OncoSeqVarKbBasicForm(BooleanProperty editableProperty, OrganismInfo organism) {
        this(editableProperty, organism, new BasicKbFormDelegator());
    }

    OncoSeqVarKbBasicForm(BooleanProperty editableProperty, OrganismInfo organism, BasicKbFormDelegator delegator) {
        // The empty option list goes with eventChangeable false: there is no alternative event to
        // choose.
        super(editableProperty, organism, Collections.emptyList(), false, delegator);
    }
}
