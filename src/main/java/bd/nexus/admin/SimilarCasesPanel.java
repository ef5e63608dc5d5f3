/*
 * Builds a form of titled sections from the preference tree. It offers a check box for every
 * loaded sample type of the same build to pick the types searched, then result and event matching
 * preferences, and structural variant matching for types that have it. Each control writes
 * straight into the tree's preference values and then calls apply, which fires the tree's
 * previous-cases-query change. The panel listens for that same change to rebuild itself, and the
 * applying flag stops it from rebuilding in answer to its own edits. Controls are enabled only
 * when the tree is editable.
 */
package bd.nexus.admin;

import bd.nexus.view.cn.preftree.AdminPrefTree;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.DoubleFilterValue;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.LongFilterValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;
import legacy.bd.ui.LongModel;
import legacy.bd.ui.LongTextField;

import net.miginfocom.swing.MigLayout;

/**
 * The Similar Cases Query tab of a sample type: the default query for similar previous cases of
 * its samples, with the sample types searched and the matching rules of each event type.
 */
class SimilarCasesPanel extends JPanel {

    private final SampleTypeModel sampleType;
    private final AdminPrefTree prefTree;
    private final JPanel content = new JPanel(new MigLayout("insets 8, wrap 1, fillx", "[grow,fill]"));
    /**
     * Created once, so the constructor registers a single listener instance.
     */
    private final PrefTree.PreferencesListener reloadListener = this::reloadUnlessApplying;
    /**
     * True only while apply fires the change; it is cleared in a finally so an exception from a
     * listener cannot leave the panel ignoring later changes.
     */
    private boolean applying;

    SimilarCasesPanel(SampleTypeModel sampleType, AdminPrefTree prefTree) {
        super(new MigLayout("fill, insets 0", "[grow,fill]", "[grow,fill]"));
        this.sampleType = sampleType;
        this.prefTree = prefTree;
        add(new JScrollPane(content));
        prefTree.addPreviousCasesQueryPreferencesListener(reloadListener);
        // Filled once here; every later rebuild comes through the listener.
        reload();
    }

    private void reloadUnlessApplying() {
        if (!applying) {
            reload();
        }
    }

    private void reload() {
        // Every section is rebuilt from scratch, so controls always show the tree's current
        // values, and the old controls are dropped with their listeners.
        content.removeAll();

        JPanel sampleTypes = section("Sample Types Searched");
        List<SampleTypeModel> inQuery = prefTree.getCurrentSampleTypesInQuery();
        // Only sample types of this sample type's build are offered; whether a box starts ticked
        // depends on SampleTypeModel equality in contains.
        for (SampleTypeModel st : SampleTypeModel.getLoadedSampleTypesByBuild(sampleType.getBuild())) {
            JCheckBox box = new JCheckBox(st.getLabel(), inQuery.contains(st));
            box.setEnabled(prefTree.isEditable());
            box.addActionListener(e -> {
                // Starts from the tree's current list rather than the one read when the box was
                // built, so several ticks in a row add up; remove drops only the first equal
                // entry.
                List<SampleTypeModel> selected = new ArrayList<>(prefTree.getCurrentSampleTypesInQuery());
                if (box.isSelected()) {
                    selected.add(st);
                } else {
                    selected.remove(st);
                }
                prefTree.setSampleTypes(selected);
                // Because apply sets the flag, this panel is not rebuilt under the box just
                // clicked, while other listeners of the tree still see the change.
                apply();
            });
            sampleTypes.add(box, "span 2");
        }

        JPanel results = section("Results");
        addRows(results, prefTree.getSimilarityScorePrefFilterValue(), prefTree.getResultLimitCountPrefValue(),
                prefTree.getSortKeyPrefValue(), prefTree.getDuplicateSampleQueryModePrefValue());

        JPanel events = section("Copy Number, Sequence Variant and Knowledge Base Matching");
        addRows(events, prefTree.getCnQueryModePrefValue(), prefTree.getSeqvarQueryModePrefValue(),
                prefTree.getKbQueryModePrefValue());

        // The structural variant section is built only for sample types that have structural
        // variants.
        if (sampleType.getHasSv()) {
            JPanel sv = section("Structural Variant Matching");
            addRows(sv, prefTree.getSvRegionQueryModePrefValue(), prefTree.getSvDelDupPaddingPrefValue(),
                    prefTree.getDelDupSvlenMinRatioPrefValue(), prefTree.getSvDelDupOverlapPercentPrefValue(),
                    prefTree.getSvInsIvdPaddingPrefValue(), prefTree.getInsIvdSvlenMinRatioPrefValue(),
                    prefTree.getSvGdPaddingPrefValue(), prefTree.getSvMatchDirectionPrefValue(),
                    prefTree.getSvSortKeyPrefValue());
        }

        // Needed after removeAll and add on a container that may already be showing, or the new
        // sections are not laid out or painted.
        content.revalidate();
        content.repaint();
    }

    private JPanel section(String title) {
        // Two columns: the enable box, then a growing column that holds the field.
        JPanel section = new JPanel(new MigLayout("insets 4, wrap 2", "[][grow]"));
        section.setBorder(BorderFactory.createTitledBorder(title));
        content.add(section);
        return section;
    }

    /**
     * Numbers get a check box turning them on and a field; choices get a label box and a combo;
     * a setting without value is a check box only.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void addRows(JPanel section, EventFilterPreferenceValue<?>... prefs) {
        boolean editable = prefTree.isEditable();
        // The raw type lets setValue take the combo's Object selection without a cast.
        for (EventFilterPreferenceValue pref : Arrays.asList(prefs)) {
            JCheckBox enabled = new JCheckBox(pref.getDisplayName(), pref.isEnabled());
            enabled.setEnabled(editable);
            enabled.addActionListener(e -> {
                pref.setEnabled(enabled.isSelected());
                apply();
            });
            JComponent field = null;
            // Double and long preferences are tested before the enum case, so a numeric preference
            // always gets a text field.
            if (pref instanceof DoubleFilterValue) {
                DoubleFilterValue doublePref = (DoubleFilterValue) pref;
                // The model gets the preference's lower and upper bounds as well as its value.
                DoubleModel model = new DoubleModel(doublePref.getValue(), doublePref.getLowerBound(), doublePref.getUpperBound());
                model.addChangeListener(e -> {
                    doublePref.setValue(model.getValue());
                    apply();
                });
                field = new DoubleTextField(model);
            } else if (pref instanceof LongFilterValue) {
                LongFilterValue longPref = (LongFilterValue) pref;
                // The long model gets only the value; no bounds are passed.
                LongModel model = new LongModel();
                model.setValue(longPref.getValue());
                model.addChangeListener(e -> {
                    longPref.setValue(model.getValue());
                    apply();
                });
                field = new LongTextField(model);
            } else if (pref.getValue() instanceof Enum) {
                Enum<?> value = (Enum<?>) pref.getValue();
                // getDeclaringClass rather than getClass, so a constant with its own body still
                // lists the whole enum.
                JComboBox<Object> combo = new JComboBox<>(value.getDeclaringClass().getEnumConstants());
                combo.setSelectedItem(value);
                combo.addActionListener(e -> {
                    pref.setValue(combo.getSelectedItem());
                    apply();
                });
                field = combo;
            }
            // Without a field the box spans both columns, so with wrap 2 the next preference still
            // starts on a new row.
            section.add(enabled, field == null ? "span 2" : "");
            if (field != null) {
                field.setEnabled(editable);
                section.add(field, "w 120!");
            }
        }
    }

    private void apply() {
        applying = true;
        try {
            prefTree.firePreviousCasesQueryPreferencesChanged();
        } finally {
            applying = false;
        }
    }
}
