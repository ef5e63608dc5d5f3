/*
 * Swing panel that edits, for one organism/build at a time, which region list paths are selected
 * for each region type. Two maps hold the state: loaded is the selection as read or last saved,
 * and edited is the working copy that the region list writes into. The panel counts as dirty
 * whenever the two differ. The updating flag is raised around every change the code itself makes
 * to the combo box or the lists, so their listeners do not treat it as user input. The build box
 * stays empty, and nothing is loaded, until onSelect runs.
 */
package bd.nexus.admin.vardetail;

import bd.dbentities.SampleTestType;
import bd.dbentities.core.DataStore;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.SampleType;
import bd.domainentities.core.VariantDetailRegionSelectionConfig;
import bd.domainentities.newregions.RegionList;
import bd.nexus.RegionManager;
import bd.nexus.admin.SampleTypeModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * Chooses, per organism and build, the region lists that the variant details show for each region
 * type, and saves the choice in the system data (vardetail/organism/build.json).
 */
public class VariantDetailsRegionChooserPanel extends JPanel {

    private final DataStore systemStore;
    private final ResourceStore resourceStore;
    private final JComboBox<String> buildBox = new JComboBox<>();
    private final DefaultListModel<String> typeModel = new DefaultListModel<>();
    private final JList<String> typeList = new JList<>(typeModel);
    private final DefaultListModel<String> regionModel = new DefaultListModel<>();
    private final JList<String> regionList = new JList<>(regionModel);
    /**
     * Per region type, the selected paths for the shown build as read or last saved; the whole map
     * is replaced on build change and on save.
     */
    private Map<String, List<String>> loaded = new LinkedHashMap<>();
    /**
     * Working copy; it never shares lists with loaded, so edits cannot reach it.
     */
    private Map<String, List<String>> edited = new LinkedHashMap<>();
    /**
     * Organism/build key whose selection the maps hold, or null before the first load.
     */
    private String shownBuild;
    private boolean updating;

    public VariantDetailsRegionChooserPanel(DataStore systemStore, ResourceStore resourceStore) {
        this.systemStore = systemStore;
        this.resourceStore = resourceStore;
        setLayout(new MigLayout("fill", "[30%][70%]", "[][][grow][]"));
        // The region types are those of SampleTestType.OTHER and stay fixed for the life of the
        // panel.
        for (String type : VariantDetailsRegionSelectionData.getRegionTypes(SampleTestType.OTHER)) {
            typeModel.addElement(type);
        }
        typeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        typeList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                showType();
            }
        });
        regionList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        regionList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && !updating && typeList.getSelectedValue() != null) {
                // Stores a copy of the shown selection for the current type, so edited mirrors
                // every change the user makes.
                edited.put(typeList.getSelectedValue(), new ArrayList<>(regionList.getSelectedValuesList()));
            }
        });
        buildBox.addActionListener(e -> {
            if (!updating) {
                buildSelected();
            }
        });

        JButton save = new JButton("Save");
        save.addActionListener(e -> save());
        JButton revert = new JButton("Revert");
        revert.addActionListener(e -> {
            // Discards edits for the shown build only, by copying loaded back and redisplaying the
            // selected type.
            edited = copy(loaded);
            showType();
        });

        add(new JLabel("Organism / Build"), "split 2, span");
        add(buildBox, "wrap");
        add(new JLabel("Region Type"));
        add(new JLabel("Region Lists shown in the variant details"), "wrap");
        add(new JScrollPane(typeList), "grow");
        add(new JScrollPane(regionList), "grow, wrap");
        add(save, "skip, split 2, right");
        add(revert);
    }

    public boolean isDirty() {
        // Map equality ignores key order but list equality does not, so the same paths in another
        // order count as a change.
        return !edited.equals(loaded);
    }

    public boolean needsSave() {
        return isDirty();
    }

    /** Lists the organisms and builds of the sample types again and shows the chosen one. */
    public void onSelect() {
        // Refuses to reload while edits are pending, so they are not lost; the box keeps its old
        // contents.
        if (isDirty()) {
            return;
        }
        // A TreeSet gives sorted keys without duplicates: two sample types on one organism and
        // build yield a single entry.
        TreeSet<String> builds = new TreeSet<>();
        for (String name : SampleType.listNames(systemStore)) {
            SampleTypeModel st = SampleTypeModel.getSampleType(name);
            if (st != null) {
                builds.add(st.getOrganism() + "/" + st.getBuild());
            }
        }
        updating = true;
        buildBox.removeAllItems();
        builds.forEach(buildBox::addItem);
        // Reselects the previously shown build when it still exists; otherwise the box keeps its
        // default selection.
        if (shownBuild != null && builds.contains(shownBuild)) {
            buildBox.setSelectedItem(shownBuild);
        }
        updating = false;
        // Clearing shownBuild makes buildSelected read the selection from the store again, even
        // when the same build stays selected.
        shownBuild = null;
        buildSelected();
    }

    private void buildSelected() {
        String build = (String) buildBox.getSelectedItem();
        // Returns when the box is empty or the selected build is already loaded.
        if (build == null || build.equals(shownBuild)) {
            return;
        }
        if (isDirty() && JOptionPane.showConfirmDialog(this, "Discard the unsaved choice for " + shownBuild + "?",
                "Variant Details", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            // The user kept the edits, so the box is set back to the loaded build; the flag stops
            // this from re-entering buildSelected.
            updating = true;
            buildBox.setSelectedItem(shownBuild);
            updating = false;
            return;
        }
        shownBuild = build;
        // A limit of 2 splits at the first slash only: "human/hg19" gives organism "human" and
        // build "hg19".
        String[] orgBuild = build.split("/", 2);
        // VariantDetailsRegionSelectionData gets both the stored selection and the build's default
        // selections and answers per type; loaded gets one entry per region type.
        VariantDetailsRegionSelectionData data = new VariantDetailsRegionSelectionData(
                new VariantDetailRegionSelectionConfig(systemStore, orgBuild[0], orgBuild[1]).retrieveRegionSelection(),
                VariantDetailRegionSelectionConfig.streamDefaultSelections(orgBuild[1], resourceStore));
        loaded = new LinkedHashMap<>();
        for (int i = 0; i < typeModel.size(); i++) {
            loaded.put(typeModel.get(i), data.getSelection(typeModel.get(i)));
        }
        edited = copy(loaded);

        // Clearing the model clears the list's selection, which would otherwise fire the listener
        // and overwrite edited with an empty list.
        updating = true;
        regionModel.clear();
        for (RegionList list : RegionManager.getInstance().getRegionLists(orgBuild[0], orgBuild[1])) {
            regionModel.addElement(regionPath(list));
        }
        updating = false;
        // Selecting the first type fires the type listener, which shows it; when a type is already
        // selected no event comes, so showType is called directly.
        if (typeList.getSelectedIndex() < 0 && !typeModel.isEmpty()) {
            typeList.setSelectedIndex(0);
        } else {
            showType();
        }
    }

    private void showType() {
        String type = typeList.getSelectedValue();
        updating = true;
        regionList.clearSelection();
        // Saved paths that match no region list of this build are left out of the display but stay
        // in edited until the user changes that type's selection.
        if (type != null && edited.containsKey(type)) {
            for (String path : edited.get(type)) {
                int index = regionModel.indexOf(path);
                if (index >= 0) {
                    regionList.addSelectionInterval(index, index);
                }
            }
        }
        updating = false;
    }

    private void save() {
        // Nothing has been loaded yet, so there is nothing to save.
        if (shownBuild == null) {
            return;
        }
        String[] orgBuild = shownBuild.split("/", 2);
        // Writes all types of the shown build at once; loaded then takes a copy, so the panel is
        // clean and edited stays independent.
        systemStore.write("vardetail/" + orgBuild[0] + "/" + orgBuild[1] + ".json", edited);
        loaded = copy(edited);
    }

    private static String regionPath(RegionList list) {
        // showType matches saved entries against these exact strings with indexOf, so this format
        // must match what is stored.
        String folder = RegionList.BDI_REGION().equals(list.regionSource()) ? "BioDiscovery Provided Regions" : "Custom Regions";
        return "/Regions/" + folder + "/" + list.name();
    }

    private static Map<String, List<String>> copy(Map<String, List<String>> map) {
        // Copies each list as well as the map, so later edits to one map leave the other
        // unchanged.
        Map<String, List<String>> result = new LinkedHashMap<>();
        map.forEach((type, regions) -> result.put(type, new ArrayList<>(regions)));
        return result;
    }
}
