/*
 * Shared base of the oncology event forms. It forwards the event options and changeability to the
 * abstract event form and supplies oncology classifications as the classification choices.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.uiutil.fxcomponents.BasicKbFormDelegator;

import java.util.List;

import javafx.beans.property.BooleanProperty;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Basic form of an oncology KB event, classified by its clinical impact.
 */
abstract class OncoEventKbBasicForm extends AbstractEventKbBasicForm {

    OncoEventKbBasicForm(BooleanProperty editableProperty, OrganismInfo organism, List<String> eventOptions,
                         boolean eventChangeable, BasicKbFormDelegator delegator) {
        super(editableProperty, organism, eventOptions, eventChangeable, delegator);
    }

    /**
     * This is the same delegator list that ProfileKbBasicForm offers, so oncology events and
     * profiles are classified alike.
     */
    @Override
    List<String> classificationOptions() {
        return delegator.oncologyClassifications();
    }
}
