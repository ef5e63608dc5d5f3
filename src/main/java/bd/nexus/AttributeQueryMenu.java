/*
 * Keeps two maps from factor to values: offered, rebuilt from the sample types, and chosen,
 * holding the user's picks. updateFromSampleTypes trims chosen to what is offered. The menu
 * content built from offered toggles chosen through choose, and setFromMap replaces it. Every
 * change to chosen ends in choicesChanged, which refreshes the shown summary and tells the
 * listeners. The listeners then read getQuery or getAttributesAsMap. chosen never holds an empty
 * value set.
 */
package bd.nexus;

import bd.nexus.admin.SampleTypeModel;
import bd.uiutil.I18nSampleAttributeLabels;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The attribute filter: values of the sample type factors that have a fixed list of values. A
 * sample matches when each factor with chosen values holds one of them. As a query string:
 * "Factor=value1|value2;Factor2=value3".
 */
public class AttributeQueryMenu extends QueryMenuLabel {

    /**
     * Called with no argument after each change to the chosen values; listeners read the new state
     * from the menu.
     */
    public interface AttributeQueryChangeListener {
        void attributeQueryChanged();
    }

    /**
     * Notified in the order added. There is no removal, and a listener added twice is told twice.
     */
    private final List<AttributeQueryChangeListener> listeners = new ArrayList<>();
    /**
     * Offered values per factor, the union over all sample types in first-seen order.
     */
    private final Map<String, Set<String>> offered = new LinkedHashMap<>();
    private final Map<String, Set<String>> chosen = new LinkedHashMap<>();

    public AttributeQueryMenu(Font font) {
        super("Attributes", font);
    }

    public void addAttributeQueryChangeListener(AttributeQueryChangeListener listener) {
        listeners.add(listener);
    }

    /** Offers the fixed-value factors of these sample types; chosen values no longer offered are dropped. */
    public void updateFromSampleTypes(List<SampleTypeModel> sampleTypes) {
        offered.clear();
        for (SampleTypeModel sampleType : sampleTypes) {
            for (String factor : sampleType.getFactorNames()) {
                String[] labels = sampleType.getFactorLabels(factor);
                // Factors without fixed labels, and the display-name factor, are never offered.
                if (labels.length > 0 && !factor.equals(SampleTypeModel.DISPLAY_NAME_FACTOR)) {
                    offered.computeIfAbsent(factor, f -> new LinkedHashSet<>()).addAll(List.of(labels));
                }
            }
        }
        boolean dropped = false;
        // A factor no longer offered retains nothing. For example, chosen Gender=[Female, Other]
        // with Gender offered as [Male, Female] keeps Gender=[Female] and sets dropped.
        for (Map.Entry<String, Set<String>> entry : chosen.entrySet()) {
            Set<String> values = offered.getOrDefault(entry.getKey(), Set.of());
            dropped |= entry.getValue().retainAll(values);
        }
        chosen.values().removeIf(Set::isEmpty);
        // Listeners are told only when a choice was lost, not when only the offer changed.
        if (dropped) {
            choicesChanged();
        }
    }

    public String getQuery() {
        return attributeMapToQueryString(getAttributesAsMap());
    }

    /** Each factor with chosen values, in the order offered. */
    public Map<String, List<String>> getAttributesAsMap() {
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : chosen.entrySet()) {
            // Each list is a fresh copy, in the order its values were added to chosen, so callers
            // may change it freely.
            map.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return map;
    }

    public void setFromMap(Map<String, List<String>> attributes) {
        // Values are taken as given, whether offered or not, and the next updateFromSampleTypes
        // drops those not offered. Listeners are told even when nothing changed.
        chosen.clear();
        for (Map.Entry<String, List<String>> entry : attributes.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                chosen.put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
            }
        }
        choicesChanged();
    }

    /** For example {Gender=[Female], Relationship=[Father, Mother]} gives "Gender=Female;Relationship=Father|Mother". */
    public static String attributeMapToQueryString(Map<String, List<String>> attributes) {
        List<String> clauses = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : attributes.entrySet()) {
            // Empty lists give no clause, so an empty map gives the empty string.
            if (!entry.getValue().isEmpty()) {
                clauses.add(entry.getKey() + "=" + String.join("|", entry.getValue()));
            }
        }
        return String.join(";", clauses);
    }

    @Override
    protected JComponent createMenuContent() {
        JPanel panel = new JPanel(new MigLayout("wrap 1, ins 6"));
        panel.setBackground(Color.WHITE);
        if (offered.isEmpty()) {
            panel.add(new JLabel("No attribute with a list of values"));
        }
        for (Map.Entry<String, Set<String>> entry : offered.entrySet()) {
            String factor = entry.getKey();
            // Labels are translated for display only; the query keeps the raw factor and value.
            JLabel heading = new JLabel(I18nSampleAttributeLabels.translate(factor));
            heading.setFont(getFont().deriveFont(Font.BOLD));
            panel.add(heading, "gaptop 4");
            JPanel values = new JPanel(new MigLayout("ins 0 8 0 0"));
            values.setOpaque(false);
            for (String value : entry.getValue()) {
                JCheckBox box = new JCheckBox(I18nSampleAttributeLabels.translate(value),
                        chosen.getOrDefault(factor, Set.of()).contains(value));
                box.setOpaque(false);
                box.setFont(getFont());
                // Each box captures its own factor and value, so it toggles just that value.
                box.addActionListener(e -> choose(factor, value, box.isSelected()));
                values.add(box);
            }
            panel.add(values);
        }
        // Clears every choice through setFromMap, so the listeners are told.
        JButton clear = clearButton(() -> setFromMap(Map.of()));
        clear.setEnabled(!offered.isEmpty());
        panel.add(clear, "align right, gaptop 6");
        return panel;
    }

    private void choose(String factor, String value, boolean selected) {
        // A deselect may create an empty set here; the removeIf below drops it, so unchecking a
        // factor's last value removes the factor.
        Set<String> values = chosen.computeIfAbsent(factor, f -> new LinkedHashSet<>());
        if (selected) {
            values.add(value);
        } else {
            values.remove(value);
        }
        chosen.values().removeIf(Set::isEmpty);
        choicesChanged();
    }

    private void choicesChanged() {
        List<String> summary = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : chosen.entrySet()) {
            // For example, Relationship=[Father, Mother] shows as "Relationship = Father or
            // Mother".
            summary.add(entry.getKey() + " = " + String.join(" or ", entry.getValue()));
        }
        // The summary is shown before the listeners run, so it already matches the state they
        // read.
        showChoices(summary);
        for (AttributeQueryChangeListener listener : listeners) {
            listener.attributeQueryChanged();
        }
    }
}
