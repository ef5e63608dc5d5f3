/*
 * Sets up the constitutional form for sequence variants, which offers no event options.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.nexus.admin.SampleTypeModel;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;

import java.util.Collections;

import javafx.beans.property.BooleanProperty;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Basic form of a constitutional sequence-variant event, whose event and position are the
 * variant's own.
 */
class ConstitSeqVarKbBasicForm extends ConstitEventKbBasicForm {

    ConstitSeqVarKbBasicForm(BooleanProperty editableProperty, OrganismInfo organism, SampleTypeModel sampleTypeModel) {
        this(editableProperty, organism, sampleTypeModel, new BasicKbFormDelegator());
    }

    ConstitSeqVarKbBasicForm(BooleanProperty editableProperty, OrganismInfo organism, SampleTypeModel sampleTypeModel,
                             BasicKbFormDelegator delegator) {
        // An empty option list together with false marks the event as not changeable here.
        super(editableProperty, organism, Collections.emptyList(), false, sampleTypeModel, delegator);
    }
}
