/*
 * Combines a LayoutEditorPanel over the tree's track preferences with three shared display
 * options. All of them are written straight to the PrefTree, and each change is followed by
 * fireTrackPreferencesChanged. reload refreshes the editor and the option widgets from the tree
 * whenever track preferences or structure change, and the updating flag keeps the widget listeners
 * from writing those refreshed values back. A scope bar goes at the bottom when the tree has a
 * current storage identifier.
 */
package bd.nexus.view.cn.preftree;

import bd.nexus.view.cn.drilldown.ProbeTrackVisualization;
import bd.nexus.view.preferences.track.LinkedSampleTrackPreference;
import bd.nexus.view.preferences.track.TrackPreference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;

import net.miginfocom.swing.MigLayout;

/**
 * The Tracks page of the display preferences: which tracks the genome view shows and in which
 * order, and the display options shared by the tracks.
 */
public class TracksPrefTree {

    private final PrefTree prefTree;
    private final LayoutEditorPanel<TrackPreference> editor;
    private final JCheckBox rainbowColoring = new JCheckBox("Rainbow coloring of chromosomes in the whole genome view");
    private final JComboBox<ProbeTrackVisualization> probeVisualization = new JComboBox<>(ProbeTrackVisualization.values());
    private final JComboBox<CalledChromosomeElement.CalledEventSize> eventSize = new JComboBox<>(CalledChromosomeElement.CalledEventSize.values());
    private final JPanel rootComponent;
    /**
     * True only while reload sets the widgets. JComboBox.setSelectedItem fires action events, so
     * without this flag each reload would write the same values back and fire another change.
     */
    private boolean updating;

    public TracksPrefTree(PrefTree prefTree) {
        this.prefTree = prefTree;
        this.editor = new LayoutEditorPanel<TrackPreference>("Shown tracks, in order") {
            @Override
            LinkedHashMap<String, List<TrackPreference>> getGroups() {
                return trackGroups();
            }

            @Override
            List<TrackPreference> getShownItems() {
                return prefTree.getTrackLayout();
            }

            // Same pattern as the table page: the flags are set first, then the order is stored,
            // then one change event fires.
            @Override
            void applyLayout(List<TrackPreference> layout, List<TrackPreference> hidden) {
                for (TrackPreference p : hidden) {
                    p.setIsShowing(false);
                }
                for (TrackPreference p : layout) {
                    p.setIsShowing(true);
                }
                prefTree.setTrackLayout(layout);
                prefTree.fireTrackPreferencesChanged();
            }

            @Override
            String itemLabel(TrackPreference item) {
                return item.getFullName();
            }

            @Override
            String itemDescription(TrackPreference item) {
                return item.getDataType();
            }

            @Override
            boolean isEditable() {
                return prefTree.isEditable();
            }
        };

        rainbowColoring.addActionListener(e -> {
            if (!updating) {
                prefTree.setGenomeViewRainbowColoring(rainbowColoring.isSelected());
                prefTree.fireTrackPreferencesChanged();
            }
        });
        probeVisualization.addActionListener(e -> {
            if (!updating) {
                prefTree.setProbeTrackVisualization((ProbeTrackVisualization) probeVisualization.getSelectedItem());
                prefTree.fireTrackPreferencesChanged();
            }
        });
        eventSize.addActionListener(e -> {
            if (!updating) {
                prefTree.setCalledEventSize((CalledChromosomeElement.CalledEventSize) eventSize.getSelectedItem());
                prefTree.fireTrackPreferencesChanged();
            }
        });

        JPanel options = new JPanel(new MigLayout("insets 8", "[][]"));
        options.add(rainbowColoring, "span 2, wrap");
        options.add(new JLabel("Probe track display:"));
        options.add(probeVisualization, "wrap");
        options.add(new JLabel("Called event size:"));
        options.add(eventSize, "wrap");

        // One column; the editor row takes the spare height, and the options and scope bar rows
        // keep their natural size.
        rootComponent = new JPanel(new MigLayout("fill, insets 0", "[grow,fill]", "[grow,fill][][]"));
        rootComponent.add(editor, "wrap");
        rootComponent.add(options, "wrap");
        PrefScopeBar scopeBar = PrefScopeBar.forTree(prefTree);
        if (scopeBar != null) {
            rootComponent.add(scopeBar);
        }

        prefTree.addTracksPreferencesListener(this::reload);
        prefTree.addStructureListener(this::reload);
        reload();
    }

    private LinkedHashMap<String, List<TrackPreference>> trackGroups() {
        LinkedHashMap<String, List<TrackPreference>> groups = new LinkedHashMap<>();
        // The fixed groups come first, then one group per linked sample, labelled by its map key,
        // in the order the tree returns them.
        groups.put("Tracks", new ArrayList<>(prefTree.getTrackPreferenceValues()));
        groups.put("Regions", new ArrayList<>(prefTree.getRegionTrackPreferencesOnly()));
        groups.put("Knowledge Base", new ArrayList<>(prefTree.getKbTrackPreferencesOnly()));
        for (Map.Entry<String, List<LinkedSampleTrackPreference>> entry : prefTree.getLinkedSampleTrackPreferences().entrySet()) {
            groups.put("Linked Sample: " + entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return groups;
    }

    private void reload() {
        updating = true;
        try {
            editor.reload();
            rainbowColoring.setSelected(prefTree.isGenomeViewRainbowColoring());
            probeVisualization.setSelectedItem(prefTree.getProbeTrackVisualization());
            eventSize.setSelectedItem(prefTree.getCalledEventSize());
            // Read once per reload; when false, every option widget is disabled.
            boolean editable = prefTree.isEditable();
            rainbowColoring.setEnabled(editable);
            probeVisualization.setEnabled(editable);
            eventSize.setEnabled(editable);
        } finally {
            // Reset in finally, so a failing getter cannot leave the listeners muted.
            updating = false;
        }
    }

    public JComponent getRootComponent() {
        return rootComponent;
    }
}
