/*
 * Basic form for a copy-number profile. connectLabel keeps the label for the profile link.
 * connectKindSampleCounts builds one check box per available event kind and keeps the boxes and
 * the bound map in step in both directions. addKindRows lays out the build and the box pane.
 * Validity additionally requires at least one checked kind, and setEditable locks or unlocks the
 * boxes as well.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.EventKind;
import bd.nexus.view.profileview.ProfileLink;
import bd.nexus.view.profileview.ProfileLinkHandler;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;

import java.util.List;
import java.util.Map;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import javax.swing.SwingUtilities;

/**
 * Basic form of a copy-number profile: its build and the event kinds it is submitted for, each
 * with the number of samples behind it.
 */
class ProfileKbBasicForm extends AbstractKbBasicForm {
    /**
     * Sample counts per event kind the profile was made from. Only kinds present here get a check
     * box, and a checked box puts this count into the bound map.
     */
    private final Map<EventKind, Integer> countsByEventKind;
    private final String build;
    private final VBox eventKindPane = new VBox(4);
    /**
     * Mirrors whether the bound map is non-empty; isValid requires it to be true.
     */
    private final BooleanProperty anyKindSelected = new SimpleBooleanProperty(false);
    /**
     * Set by connectLabel. The profile link reads it when clicked, so connectLabel must have run
     * before any click.
     */
    private StringProperty label;

    ProfileKbBasicForm(BooleanProperty editableProperty, Map<EventKind, Integer> countsByEventKind, String build) {
        this(editableProperty, countsByEventKind, build, new BasicKbFormDelegator());
    }

    ProfileKbBasicForm(BooleanProperty editableProperty, Map<EventKind, Integer> countsByEventKind, String build,
                       BasicKbFormDelegator delegator) {
        super(editableProperty, delegator);
        this.countsByEventKind = countsByEventKind;
        this.build = build;
    }

    @Override
    void connectLabel(StringProperty label) {
        super.connectLabel(label);
        this.label = label;
    }

    /**
     * A row with a link that opens the profile in the profiles tab; the handler runs on the Swing
     * thread.
     */
    void addProfileLink(ProfileLinkHandler profileLinkHandler) {
        Hyperlink link = new Hyperlink("Show in Profiles tab");
        link.setOnAction(event -> {
            // The label is read at click time, so the link carries the name current at that
            // moment, together with the build.
            ProfileLink profileLink = new ProfileLink(label.get(), build);
            // The hyperlink action fires on the JavaFX thread, so the handler is handed to the
            // Swing thread.
            SwingUtilities.invokeLater(() -> profileLinkHandler.onProfileLinkClicked(profileLink));
        });
        addRow("Profile", link);
    }

    @Override
    List<String> classificationOptions() {
        return delegator.oncologyClassifications();
    }

    /**
     * One check box for each event kind the profile was made for; the checked kinds, with their
     * sample counts, are the ones kindSampleCounts holds.
     */
    void connectKindSampleCounts(ObservableMap<EventKind, Integer> kindSampleCounts) {
        // Clears earlier boxes so that calling this again does not add duplicate rows.
        eventKindPane.getChildren().clear();
        // Iterating the enum rather than the count map puts the boxes in enum declaration order.
        for (EventKind kind : EventKind.values()) {
            if (countsByEventKind.containsKey(kind)) {
                CheckBox box = new CheckBox(kindName(kind) + " (" + countsByEventKind.get(kind) + " samples)");
                box.setUserData(kind);
                // The initial state comes from the bound map. For example, a map of {CNV=12}
                // checks only the CNV box, even if the counts also hold ZYGOSITY.
                box.setSelected(kindSampleCounts.containsKey(kind));
                // Locked if the form is not editable when the box is built; setEditable later
                // relocks or unlocks every box.
                lock(box, !editableProperty.get());
                box.selectedProperty().addListener((observable, wasSelected, selected) -> {
                    if (selected) {
                        // Checking stores the profile's own count for the kind. For example, CNV
                        // with 12 samples puts CNV=12 into the map.
                        kindSampleCounts.put(kind, countsByEventKind.get(kind));
                    } else {
                        kindSampleCounts.remove(kind);
                    }
                });
                eventKindPane.getChildren().add(box);
            }
        }
        // This is the reverse direction: any map change resets every box from the map. Setting a
        // box to its current value fires no change, so a box change echoed back through the map
        // stops there.
        kindSampleCounts.addListener((MapChangeListener<EventKind, Integer>) change -> {
            eventKindPane.getChildren().forEach(node ->
                    ((CheckBox) node).setSelected(kindSampleCounts.containsKey((EventKind) node.getUserData())));
            anyKindSelected.set(!kindSampleCounts.isEmpty());
        });
        // Sets the initial value, since the map listener fires only on later changes.
        anyKindSelected.set(!kindSampleCounts.isEmpty());
    }

    /**
     * Display name for a kind. Every kind not listed falls through to the default and shows as
     * Structural Variants.
     */
    private static String kindName(EventKind kind) {
        switch (kind) {
            case CNV:
                return "CNV";
            case ZYGOSITY:
                return "AOH";
            case SEQVAR:
                return "Sequence Variants";
            default:
                return "Structural Variants";
        }
    }

    @Override
    void addKindRows() {
        // The build is shown as a plain label and cannot be edited here; only the event kinds can
        // change.
        addRow("Build", new Label(build));
        addRow("Event Kinds", eventKindPane);
    }

    @Override
    void setEditable(boolean editable) {
        super.setEditable(editable);
        // Locks the check boxes along with the base form's own fields.
        eventKindPane.getChildren().forEach(box -> lock(box, !editable));
    }

    @Override
    BooleanExpression isValid() {
        // The form is valid only when the base checks pass and at least one event kind is checked.
        return super.isValid().and(anyKindSelected);
    }
}
