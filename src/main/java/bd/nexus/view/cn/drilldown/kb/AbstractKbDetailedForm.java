/*
 * Base for the detailed KB forms: it builds an example-cases editor in the constructor, lets
 * callers hand it an observable list of example cases, and adds the detailed-form style class when
 * components are set up.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.ExampleCaseInfo;
import bd.nexus.view.cn.drilldown.SampleEventLink;

import javafx.beans.property.BooleanProperty;
import javafx.collections.ObservableList;

/**
 * Base component for the KB detailed form
 */
abstract class AbstractKbDetailedForm extends AbstractKbForm {
    ExampleCasesEditorPane exampleCasesEditorPane;

    AbstractKbDetailedForm(BooleanProperty editableProperty,
                           SampleEventLink.Handler sampleLinkHandler) {
        super(editableProperty);
        // The editor reads the editable property once here, so it starts from the value the
        // property has at construction time.
        exampleCasesEditorPane = new ExampleCasesEditorPane(editableProperty.get(), sampleLinkHandler);
    }

    void connectExampleCases(ObservableList<ExampleCaseInfo> observableExampleCases) {
        exampleCasesEditorPane.setItems(observableExampleCases);
    }

    @Override
    void initComponents() {
        super.initComponents();
        // Runs after the inherited setup, since it styles the pane that setup provides.
        pane.getStyleClass().add("detailed-form");
    }
}
