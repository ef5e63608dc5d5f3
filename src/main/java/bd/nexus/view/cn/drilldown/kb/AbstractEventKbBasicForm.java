/*
 * Adds an event combo box and a chromosome:start-end region row to the basic KB form and keeps
 * them in sync with the properties passed to connectEvent and connectRegion. Start and end are
 * typed through TextFormatters that accept only digits and commas and convert the text to Integer.
 * isValid joins the parent's validity with a binding that rechecks the event and region whenever
 * any of the four values changes. setEditable unlocks the event and region only when the form is
 * editable and the event was declared changeable.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.uiutil.fxcomponents.BasicKbFormDelegator;

import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.util.StringConverter;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Basic form of a KB event: besides the common rows, its event and its region. The event and
 * region of a copy-number or AOH event can be changed; those of a sequence variant are the
 * variant's own and are only shown.
 */
abstract class AbstractEventKbBasicForm extends AbstractKbBasicForm {
    private final OrganismInfo organism;
    private final boolean eventChangeable;
    private final ComboBox<String> eventBox = new ComboBox<>();
    private final ComboBox<String> chrBox = new ComboBox<>();
    /**
     * Both formatters start at 0, which fails the start >= 1 rule until a position is entered or
     * synced in.
     */
    private final TextFormatter<Integer> startFormatter = new TextFormatter<>(new PositionConverter(), 0, digitsOnly());
    private final TextFormatter<Integer> endFormatter = new TextFormatter<>(new PositionConverter(), 0, digitsOnly());
    private final TextField startField = new TextField();
    private final TextField endField = new TextField();

    AbstractEventKbBasicForm(BooleanProperty editableProperty, OrganismInfo organism, List<String> eventOptions,
                             boolean eventChangeable, BasicKbFormDelegator delegator) {
        super(editableProperty, delegator);
        this.organism = organism;
        this.eventChangeable = eventChangeable;
        eventBox.getItems().setAll(eventOptions);
        // The chromosome choices come from the same organism in which isEventAndRegionValid looks
        // up chromosome sizes.
        chrBox.getItems().setAll(organism.chromosomeNames());
        startField.setTextFormatter(startFormatter);
        endField.setTextFormatter(endFormatter);
    }

    void connectEvent(StringProperty event) {
        sync(eventBox.valueProperty(), event);
    }

    void connectRegion(StringProperty chr, IntegerProperty start, IntegerProperty end) {
        sync(chrBox.valueProperty(), chr);
        // The two functions convert between the property's Number and the formatter's Integer; a
        // null formatter value, as from an emptied field, is passed on as 0.
        sync(startFormatter.valueProperty(), start, Number::intValue, value -> value == null ? 0 : value);
        sync(endFormatter.valueProperty(), end, Number::intValue, value -> value == null ? 0 : value);
    }

    /**
     * Adds the event and region rows; subclasses add theirs after calling this.
     */
    @Override
    void addKindRows() {
        eventBox.setMaxWidth(Double.MAX_VALUE);
        addRow("Event", eventBox);
        chrBox.setMinWidth(Region.USE_PREF_SIZE);
        startField.setPrefColumnCount(10);
        endField.setPrefColumnCount(10);
        // Lays out the row as chr : start - end with 4-pixel gaps; the two position fields take
        // any spare width.
        HBox region = new HBox(4, chrBox, new Label(":"), startField, new Label("-"), endField);
        HBox.setHgrow(startField, Priority.ALWAYS);
        HBox.setHgrow(endField, Priority.ALWAYS);
        addRow("Region", region);
    }

    @Override
    BooleanExpression isValid() {
        // The added binding depends on the event, the chromosome and both formatter values, so
        // validity is recomputed whenever one of them changes.
        return super.isValid().and(Bindings.createBooleanBinding(this::isEventAndRegionValid,
                eventBox.valueProperty(), chrBox.valueProperty(), startFormatter.valueProperty(), endFormatter.valueProperty()));
    }

    /**
     * The region must lie within its chromosome, its start not after its end.
     */
    private boolean isEventAndRegionValid() {
        ChromosomeInfo chromosome = chrBox.getValue() == null ? null : organism.getChromosome(chrBox.getValue());
        Integer start = startFormatter.getValue();
        Integer end = endFormatter.getValue();
        // For example, on a chromosome of size 1000, 1-1000 passes, while 0-10, 500-400 and
        // 900-1001 fail; a blank event fails whatever the region.
        return !isBlank(eventBox.getValue()) && chromosome != null && start != null && end != null
                && start >= 1 && start <= end && end <= chromosome.size;
    }

    @Override
    void setEditable(boolean editable) {
        super.setEditable(editable);
        // With eventChangeable false, the event and region stay read-only even while the rest of
        // the form is editable.
        boolean changeable = editable && eventChangeable;
        lock(eventBox, !changeable);
        lock(chrBox, !changeable);
        startField.setEditable(changeable);
        endField.setEditable(changeable);
    }

    /**
     * Digits and separators only, at most nine digits, so every position fits an int.
     */
    private static UnaryOperator<TextFormatter.Change> digitsOnly() {
        // Checks the whole new text, not only the typed part, and returns null to reject a change,
        // which leaves the field as it was. Nine digits reach at most 999,999,999, below
        // Integer.MAX_VALUE, so Integer.valueOf in fromString cannot overflow. Commas may stand
        // anywhere.
        return change -> change.getControlNewText().matches("[\\d,]*")
                && change.getControlNewText().replace(",", "").length() <= 9 ? change : null;
    }

    /**
     * Shows positions with thousands separators and reads them with or without.
     */
    private static class PositionConverter extends StringConverter<Integer> {
        @Override
        public String toString(Integer position) {
            // Locale.ROOT keeps the separator a comma in every user locale, matching what
            // digitsOnly and fromString accept; for example, 1234567 shows as 1,234,567.
            return position == null ? "" : String.format(Locale.ROOT, "%,d", position);
        }

        @Override
        public Integer fromString(String text) {
            // Commas are dropped wherever they stand, so 1,2,3 reads as 123; an empty or all-comma
            // text gives null, which isEventAndRegionValid treats as invalid.
            String digits = text.replace(",", "");
            return digits.isEmpty() ? null : Integer.valueOf(digits);
        }
    }
}
