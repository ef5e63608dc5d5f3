/*
 * Extends the event form with a constitutional classification list from the sample type, an
 * evidence rating spinner and a set of inheritance mode check boxes. connectEvidenceRating ties
 * the spinner to the model through sync. connectInheritanceMode ties the boxes through listeners
 * on both the boxes and the model's list. setEditable locks the new controls along with the
 * inherited ones.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.nexus.admin.SampleTypeModel;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.FlowPane;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Basic form of a constitutional KB event: its classification is one of the sample type's event
 * classifications, and it has an evidence rating and modes of inheritance.
 */
abstract class ConstitEventKbBasicForm extends AbstractEventKbBasicForm {
    static final int MAX_EVIDENCE_RATING = 5;

    private final SampleTypeModel sampleTypeModel;
    private final Spinner<Integer> evidenceRatingSpinner = new Spinner<>(0, MAX_EVIDENCE_RATING, 0);
    private final FlowPane inheritanceModePane = new FlowPane(8, 4);
    private ObservableList<String> inheritanceModes;

    ConstitEventKbBasicForm(BooleanProperty editableProperty, OrganismInfo organism, List<String> eventOptions,
                            boolean eventChangeable, SampleTypeModel sampleTypeModel, BasicKbFormDelegator delegator) {
        super(editableProperty, organism, eventOptions, eventChangeable, delegator);
        this.sampleTypeModel = sampleTypeModel;
    }

    @Override
    List<String> classificationOptions() {
        return delegator.constitutionalClassifications(sampleTypeModel);
    }

    void connectEvidenceRating(IntegerProperty evidenceRating) {
        SpinnerValueFactory<Integer> valueFactory = evidenceRatingSpinner.getValueFactory();
        // IntegerProperty is a Property<Number>, so values reach the spinner as intValue and
        // return as Integer. A null spinner value is stored as 0.
        sync(valueFactory.valueProperty(), evidenceRating, Number::intValue, value -> value == null ? 0 : value);
    }

    /**
     * One check box for each mode the delegator offers and for each other mode the entry holds;
     * checking and unchecking adds the mode to the list and removes it.
     */
    void connectInheritanceMode(ObservableList<String> inheritanceModes) {
        // Assigned first because addInheritanceModeBox reads the list to set each box's starting
        // state and to update it later.
        this.inheritanceModes = inheritanceModes;
        inheritanceModePane.getChildren().clear();
        for (String mode : delegator.inheritanceModes()) {
            addInheritanceModeBox(mode);
        }
        // Modes the entry holds but the delegator does not offer still get a box, placed after the
        // offered ones, so none is hidden.
        for (String mode : inheritanceModes) {
            if (!delegator.inheritanceModes().contains(mode)) {
                addInheritanceModeBox(mode);
            }
        }
        // Any change to the list, from a box or elsewhere, resets every box from the list. A mode
        // added elsewhere that has no box does not get one.
        inheritanceModes.addListener((ListChangeListener<String>) change -> inheritanceModePane.getChildren()
                .forEach(node -> ((CheckBox) node).setSelected(inheritanceModes.contains(((CheckBox) node).getText()))));
    }

    private void addInheritanceModeBox(String mode) {
        CheckBox box = new CheckBox(mode);
        box.setSelected(inheritanceModes.contains(mode));
        // Starts locked or not by the current editable flag, since setEditable only reaches boxes
        // already in the pane.
        lock(box, !editableProperty.get());
        box.selectedProperty().addListener((observable, wasSelected, selected) -> {
            // Without the contains check, a box checked by the list listener would add its mode a
            // second time.
            if (selected && !inheritanceModes.contains(mode)) {
                inheritanceModes.add(mode);
            } else if (!selected) {
                inheritanceModes.remove(mode);
            }
        });
        inheritanceModePane.getChildren().add(box);
    }

    @Override
    void addKindRows() {
        super.addKindRows();
        addRow("Evidence Rating", evidenceRatingSpinner);
        addRow("Inheritance", inheritanceModePane);
    }

    @Override
    void setEditable(boolean editable) {
        super.setEditable(editable);
        lock(evidenceRatingSpinner, !editable);
        inheritanceModePane.getChildren().forEach(box -> lock(box, !editable));
    }
}
