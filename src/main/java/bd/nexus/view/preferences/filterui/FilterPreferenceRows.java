/*
 * Builds a two-column panel of editable rows for a list of filter preference names. Each edit is
 * written straight into the tree's preference object, and then the caller's onChange runs. Each
 * row also registers a refresher that copies the stored value back into its widgets, and all
 * refreshers run on every filter preference change of the tree. A per-row updating flag keeps such
 * refreshes from writing back or calling onChange.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.NamedProperty;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.DoubleFilterValue;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.LongFilterValue;
import bd.nexus.view.preferences.PropertyListPreferenceValue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;
import legacy.bd.ui.LongModel;
import legacy.bd.ui.LongTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Rows editing filter preferences, one a row: a check box turning the setting on, and a field for
 * its threshold or text when it has one. Property lists get one check box per property. The SV
 * VAF bounds are linked so the minimum stays below the maximum.
 */
final class FilterPreferenceRows {

    private FilterPreferenceRows() {
    }

    /**
     * Names with no preference, or whose preference is not an EventFilterPreferenceValue, get no
     * row. The two SV VAF rows share models from a LinkedMinMaxDoubleModelPair only when both
     * names are in the list; otherwise every double row gets its own model.
     */
    static JPanel create(PrefTree prefTree, List<String> prefNames, boolean editable, Runnable onChange) {
        JPanel content = new JPanel(new MigLayout("insets 0, wrap 2", "[][grow,fill]"));
        List<Runnable> refreshers = new ArrayList<>();
        LinkedMinMaxDoubleModelPair vafPair = null;
        if (prefNames.contains(EventFilterPref.SV_VAF_LESS_ID) && prefNames.contains(EventFilterPref.SV_VAF_GREATER_ID)) {
            vafPair = new LinkedMinMaxDoubleModelPair(prefTree, EventFilterPref.SV_VAF_LESS_ID, EventFilterPref.SV_VAF_GREATER_ID);
            // The models must exist before the loop hands them to the rows by preference name.
            vafPair.createModels();
        }
        for (String prefName : prefNames) {
            EventFilterPreference<?> pref = prefTree.getNamedFilterPreference(prefName);
            if (pref instanceof EventFilterPreferenceValue) {
                addRow(content, (EventFilterPreferenceValue<?>) pref, vafPair == null ? null : vafPair.getModel(prefName), editable, onChange, refreshers);
            }
        }
        // Rows show the stored values again when the tree's filters change under them (cancel,
        // reset, another view).
        prefTree.addFilterPreferencesListener(() -> refreshers.forEach(Runnable::run));
        return content;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addRow(JPanel content, EventFilterPreferenceValue pref, DoubleModel linkedModel, boolean editable, Runnable onChange,
                               List<Runnable> refreshers) {
        // A one-element array so the lambdas below can set it; true only while a refresher pushes
        // stored values into the widgets.
        boolean[] updating = {false};
        // Runs onChange unless the change came from a refresher.
        Runnable change = () -> {
            if (!updating[0]) {
                onChange.run();
            }
        };
        JCheckBox enabled = new JCheckBox(pref.getDisplayName(), pref.isEnabled());
        enabled.setEnabled(editable);
        // setSelected in the refresher fires no action event, so this listener needs no updating
        // check.
        enabled.addActionListener(e -> {
            pref.setEnabled(enabled.isSelected());
            onChange.run();
        });
        refreshers.add(() -> enabled.setSelected(pref.isEnabled()));
        content.add(enabled);

        if (pref instanceof DoubleFilterValue) {
            DoubleFilterValue doublePref = (DoubleFilterValue) pref;
            // A linked model is used only for the paired SV VAF preferences. It is used as given,
            // so the preference's own bounds are not read for it.
            DoubleModel model = linkedModel != null ? linkedModel
                    : new DoubleModel(doublePref.getValue(), doublePref.getLowerBound(), doublePref.getUpperBound());
            // User edits write the value and fire onChange; changes made by the refresher do
            // neither.
            model.addChangeListener(e -> {
                if (!updating[0]) {
                    doublePref.setValue(model.getValue());
                }
                change.run();
            });
            refreshers.add(() -> {
                // Touches the model only when the stored value differs, which avoids a needless
                // change event.
                if (model.getValue() != doublePref.getValue()) {
                    updating[0] = true;
                    model.setValue(doublePref.getValue());
                    updating[0] = false;
                }
            });
            DoubleTextField field = new DoubleTextField(model);
            field.setColumns(6);
            field.setEnabled(editable);
            content.add(field, "growx 0, split 2");
            content.add(new JLabel(unitText(doublePref.getUnit())));
        } else if (pref instanceof LongFilterValue) {
            LongFilterValue longPref = (LongFilterValue) pref;
            // Unlike the double row, this model gets no bounds from the preference.
            LongModel model = new LongModel();
            model.setValue(longPref.getValue());
            model.addChangeListener(e -> {
                if (!updating[0]) {
                    longPref.setValue(model.getValue());
                }
                change.run();
            });
            refreshers.add(() -> {
                if (model.getValue() != longPref.getValue()) {
                    updating[0] = true;
                    model.setValue(longPref.getValue());
                    updating[0] = false;
                }
            });
            LongTextField field = new LongTextField(model);
            field.setColumns(6);
            field.setEnabled(editable);
            content.add(field, "growx 0, split 2");
            content.add(new JLabel(unitText(longPref.getUnit())));
        } else if (pref instanceof PropertyListPreferenceValue) {
            JPanel properties = new JPanel(new MigLayout("insets 0, wrap 1"));
            // Only Boolean properties get a check box; properties of any other type are not shown.
            for (NamedProperty property : ((PropertyListPreferenceValue<?>) pref).getValue()) {
                if (property.get() instanceof Boolean) {
                    JCheckBox box = new JCheckBox(property.getName(), (Boolean) property.get());
                    box.setEnabled(editable);
                    box.addActionListener(e -> {
                        property.set(box.isSelected());
                        onChange.run();
                    });
                    PropertyListPreferenceValue<?> listPref = (PropertyListPreferenceValue<?>) pref;
                    String propName = property.getName();
                    // Re-reads the property by name from the preference. The box is checked only
                    // when that value is Boolean.TRUE, so a null value unchecks it.
                    refreshers.add(() -> box.setSelected(Boolean.TRUE.equals(listPref.getPropertyValue(propName))));
                    properties.add(box);
                }
            }
            content.add(properties);
        } else if (pref.getValue() instanceof Enum) {
            Enum<?> value = (Enum<?>) pref.getValue();
            // Offers every constant of the value's enum type.
            JComboBox<Object> combo = new JComboBox<>(value.getDeclaringClass().getEnumConstants());
            combo.setSelectedItem(value);
            combo.setEnabled(editable);
            combo.addActionListener(e -> {
                if (!updating[0]) {
                    pref.setValue(combo.getSelectedItem());
                    onChange.run();
                }
            });
            refreshers.add(() -> {
                // setSelectedItem fires the combo's action listener, so the flag stops it from
                // writing back and calling onChange.
                updating[0] = true;
                combo.setSelectedItem(pref.getValue());
                updating[0] = false;
            });
            content.add(combo, "growx 0");
        } else if (pref.getValue() instanceof String) {
            JTextField field = new JTextField((String) pref.getValue(), 12);
            field.setEnabled(editable);
            // Fires only when the user presses Enter in the field; typing alone changes nothing in
            // the preference.
            field.addActionListener(e -> {
                pref.setValue(field.getText());
                onChange.run();
            });
            refreshers.add(() -> {
                // setText fires no action event, so no flag is needed; the text is replaced only
                // when it differs.
                if (!field.getText().equals(pref.getValue())) {
                    field.setText((String) pref.getValue());
                }
            });
            content.add(field);
        } else {
            // Filler that keeps the two-column grid aligned for values of any other type.
            content.add(new JPanel());
        }
    }

    /**
     * A null unit shows as an empty label.
     */
    private static String unitText(String unit) {
        return unit == null ? "" : unit;
    }
}
