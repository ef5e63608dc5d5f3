/*
 * Builds an editor of a sample type's default filter preferences. They are grouped into titled
 * sections by event type, followed by check boxes choosing which built-in filter nodes start on.
 * reload rebuilds every section from the pref tree. It runs at construction, on each structure
 * change, and on filter preference changes that this panel did not cause itself. Every edit goes
 * through apply, which raises the applying flag while the tree fires its change event, so the
 * panel ignores its own echo.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.preftree.AdminPrefTree;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.BypassPreference;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * The Filter tab of a sample type: the default filter settings of its samples, by event type,
 * and which filters are on by default.
 */
public class EventFilterLargePanel extends JPanel {

    /**
     * Name of the bypass preference. It is listed up front in reload, so it never gets an ordinary
     * row and is edited only by the check boxes of addBypassSection.
     */
    private static final String BYPASS_PREF = "Node Bypass";

    private final SampleTypeModel sampleType;
    private final AdminPrefTree prefTree;
    private final JPanel sections = new JPanel(new MigLayout("insets 8, wrap 1, fillx", "[grow,fill]"));
    /**
     * Screens out the change events fired by apply; see reloadUnlessApplying.
     */
    private final PrefTree.PreferencesListener reloadListener = this::reloadUnlessApplying;
    /**
     * True only while apply's fire call runs; read by reloadUnlessApplying.
     */
    private boolean applying;

    public EventFilterLargePanel(SampleTypeModel sampleType, AdminPrefTree prefTree) {
        super(new MigLayout("fill, insets 0", "[grow,fill]", "[grow,fill]"));
        this.sampleType = sampleType;
        this.prefTree = prefTree;
        add(new JScrollPane(sections));
        prefTree.addFilterPreferencesListener(reloadListener);
        prefTree.addStructureListener(this::reload);
        reload();
    }

    /**
     * Discards all sections and builds them anew. listed starts with the bypass and string search
     * names, so neither ever appears as a row. Each addSection then adds the names it shows, so a
     * name in two groups appears only in the first, and Other Filters gets the tree's remaining
     * filter preferences.
     */
    private void reload() {
        sections.removeAll();
        Set<String> listed = new LinkedHashSet<>(Arrays.asList(BYPASS_PREF, EventFilterPref.STRING_SEARCH));

        // An event type section appears only when that type is loaded or defaulted in the tree;
        // the linked sample and previous case sections are always tried.
        if (prefTree.hasLoadedCNOrDefault()) {
            addSection("Copy Number", names(Arrays.asList(EventFilterPref.initCNFilterPreferences(prefTree))), listed);
        }
        if (prefTree.hasLoadedSNPOrDefault()) {
            List<String> names = names(Arrays.asList(EventFilterPref.initSNPFilterPreferences(prefTree)));
            names.addAll(names(Arrays.asList(EventFilterPref.initSNPWithSeqVarCorrelationFilterPreferences(prefTree))));
            addSection("Allelic Events", names, listed);
        }
        if (prefTree.hasLoadedSNVOrDefault()) {
            List<String> names = names(EventFilterPref.initSeqVarFilterPreferences(prefTree));
            names.addAll(names(EventFilterPref.seqVarPopFreqAndQualFilters(prefTree)));
            addSection("Sequence Variants", names, listed);
        }
        if (prefTree.hasLoadedSvOrDefault()) {
            addSection("Structural Variants", names(Arrays.asList(EventFilterPref.initSvFilterPreferences(prefTree))), listed);
        }
        addSection("Linked Samples", names(EventFilterPref.initLinkedSampleEventFilterPreferences(prefTree)), listed);
        addSection("Previous Cases", names(EventFilterPref.regionMatchFilters(prefTree)), listed);

        List<String> others = new ArrayList<>();
        for (EventFilterPreference<?> pref : prefTree.getEventFilterPreferences()) {
            if (!listed.contains(pref.getName())) {
                others.add(pref.getName());
            }
        }
        addSection("Other Filters", others, listed);
        addBypassSection();

        // Needed because components were removed and added after the panel was already laid out.
        sections.revalidate();
        sections.repaint();
    }

    /**
     * Rebuilding during apply would replace the very rows the user is editing, so the panel's own
     * change events are skipped.
     */
    private void reloadUnlessApplying() {
        if (!applying) {
            reload();
        }
    }

    /**
     * Mutates names: it drops names already listed and names with no preference in the tree, and
     * an empty result adds nothing. Example: a section given [A, B], with A already listed and B
     * missing from the tree, adds no section and lists nothing new.
     */
    private void addSection(String title, List<String> names, Set<String> listed) {
        names.removeAll(listed);
        names.removeIf(name -> prefTree.getNamedFilterPreference(name) == null);
        if (names.isEmpty()) {
            return;
        }
        listed.addAll(names);
        JPanel section = FilterPreferenceRows.create(prefTree, names, prefTree.isEditable(), this::apply);
        section.setBorder(BorderFactory.createTitledBorder(title));
        sections.add(section);
    }

    /** One check box per filter of the sample type's event types, checked when it starts on. */
    private void addBypassSection() {
        // The cast assumes the tree's preference of this name is a BypassPreference.
        BypassPreference bypass = (BypassPreference) prefTree.getNamedFilterPreference(BYPASS_PREF);
        JPanel section = new JPanel(new MigLayout("insets 4, wrap 3"));
        section.setBorder(BorderFactory.createTitledBorder("Filters On by Default"));
        // A box is checked when its node is not bypassed, and unticking it bypasses the node
        // before the change is fired.
        for (BuiltinFilter.NodeIdentifier id : BuiltinFilter.NodeIdentifier.values()) {
            if (isForSampleType(id)) {
                JCheckBox box = new JCheckBox(label(id), !bypass.isBypassed(id));
                box.setEnabled(prefTree.isEditable());
                box.addActionListener(e -> {
                    bypass.setBypass(id, !box.isSelected());
                    apply();
                });
                section.add(box);
            }
        }
        sections.add(section);
    }

    /**
     * Decides by name prefix. CN_ and SNP_ follow getHasCNV, SEQVAR_ follows getHasSNV, and SV_
     * follows getHasSv. Any other identifier is always shown.
     */
    private boolean isForSampleType(BuiltinFilter.NodeIdentifier id) {
        String name = id.name();
        if (name.startsWith("CN_") || name.startsWith("SNP_")) {
            return sampleType.getHasCNV();
        } else if (name.startsWith("SEQVAR_")) {
            return sampleType.getHasSNV();
        } else if (name.startsWith("SV_")) {
            return sampleType.getHasSv();
        }
        return true;
    }

    /**
     * Turns an identifier name into a label, for example a name like SEQVAR_MIN_DEPTH becomes "seq
     * var min depth" and then "Seq var min depth"; only the first letter is upper-cased.
     */
    private static String label(BuiltinFilter.NodeIdentifier id) {
        String text = id.name().replace("SEQVAR", "Seq Var").replace('_', ' ').toLowerCase();
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * The finally block resets the flag even when a listener throws, so later outside changes
     * still reload the panel.
     */
    private void apply() {
        applying = true;
        try {
            prefTree.fireFilterPreferencesChanged();
        } finally {
            applying = false;
        }
    }

    /**
     * Returns a new modifiable list, which addSection relies on when it removes names.
     */
    private static List<String> names(Collection<? extends EventFilterPreference> prefs) {
        List<String> names = new ArrayList<>();
        for (EventFilterPreference pref : prefs) {
            names.add(pref.getName());
        }
        return names;
    }
}
