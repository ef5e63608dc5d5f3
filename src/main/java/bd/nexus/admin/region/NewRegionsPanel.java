/*
 * Builds the regions admin tab: one RegionsTree per organism/build key, shown one at a time in a
 * card layout chosen by the combo box. The create, edit and archive buttons act on the selection
 * in the shown tree. Each converts a chosen BED file to a temporary tab-separated file, loads it
 * into a region list, writes the attributes, then updates the node or re-reads its folder. Only
 * user lists can be edited or archived; provided lists are refused.
 */
package bd.nexus.admin.region;

import bd.dataaccess.standin.StandInServer;
import bd.dbentities.io.UserInputException;
import bd.domainentities.regions.RegionList;
import bd.domainentities.regions.RegionList$;
import bd.nexus.resource.NexusResources;
import bd.uiutil.RestrictedTextField;

import java.awt.CardLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.TreePath;

import legacy.bd.util.DataCheckException;

import net.miginfocom.swing.MigLayout;

/**
 * The Regions admin tab: the region lists of each organism and build. User lists are created from
 * a BED file, edited (description, regions from a new BED file) and archived; provided lists are
 * kept by the resource update.
 */
public class NewRegionsPanel extends JPanel {
    /**
     * Keyed by "organism/build". The same key names the tree's card and its combo entry, and
     * insertion order sets the combo order.
     */
    private final Map<String, RegionsTree> regionsTreeMap = new LinkedHashMap<>();
    private final JComboBox<String> buildCombo = new JComboBox<>();
    private final JPanel treeCards = new JPanel(new CardLayout());

    public NewRegionsPanel() {
        super(new MigLayout("fill", "[grow][]", "[][grow]"));
        JButton createButton = new JButton("New from BED...");
        JButton editButton = new JButton("Edit...");
        JButton archiveButton = new JButton("Archive");
        createButton.addActionListener(e -> createRegionList());
        editButton.addActionListener(e -> editRegionList());
        archiveButton.addActionListener(e -> archiveRegionList());
        // The selection can be null while the combo is empty, and then no card is shown.
        buildCombo.addActionListener(e -> {
            if (buildCombo.getSelectedItem() != null) {
                ((CardLayout) treeCards.getLayout()).show(treeCards, (String) buildCombo.getSelectedItem());
            }
        });

        add(new JLabel("Genome build:"), "split 2");
        add(buildCombo, "wrap");
        add(treeCards, "grow");
        add(createButton, "flowy, split 3, growx, top");
        add(editButton, "growx");
        add(archiveButton, "growx");
        // The first addItem on an empty combo selects that entry, which shows its card.
        addBuilds();
    }

    public void onSelect() {
        // Builds that appeared since the last call are added first, then every tree re-reads the
        // folders it had opened.
        addBuilds();
        for (RegionsTree tree : regionsTreeMap.values()) {
            tree.reload();
        }
    }

    /** The trees by "organism/build", for the resource update to refresh. */
    public Map<String, RegionsTree> getRegionsTreeMap() {
        return regionsTreeMap;
    }

    private void addBuilds() {
        for (Map.Entry<String, List<String>> organism : NexusResources.getInstance().getOrganismBuildMap().entrySet()) {
            for (String build : organism.getValue()) {
                String key = organism.getKey() + "/" + build;
                // Keys that already exist are skipped, so repeated calls keep each tree and card
                // instead of adding duplicates.
                if (!regionsTreeMap.containsKey(key)) {
                    RegionsTree tree = new RegionsTree(organism.getKey(), build);
                    regionsTreeMap.put(key, tree);
                    treeCards.add(new JScrollPane(tree), key);
                    buildCombo.addItem(key);
                }
            }
        }
    }

    private RegionsTree currentTree() {
        Object key = buildCombo.getSelectedItem();
        return key == null ? null : regionsTreeMap.get(key);
    }

    /** The selected user list, or null after telling why there is none. */
    private RegionsTreeNode selectedUserList(RegionsTree tree) {
        // Folders are rejected, including the two source folders; only a list node gets past this
        // check.
        RegionsTreeNode node = tree == null ? null : tree.getSelectedNode();
        if (node == null || node.isFolder()) {
            JOptionPane.showMessageDialog(this, "Select a region list first.");
            return null;
        }
        // Only lists from the user REGION source pass; provided lists are refused.
        if (!bd.domainentities.newregions.RegionList.REGION().equals(node.getRegionSource())) {
            JOptionPane.showMessageDialog(this, "Provided region lists are kept by the resource update.");
            return null;
        }
        return node;
    }

    private void createRegionList() {
        RegionsTree tree = currentTree();
        if (tree == null) {
            return;
        }
        RegionsTreeNode folder = tree.getSelectedNode();
        // With nothing selected, or with a provided node selected, the new list goes into the user
        // root. A selected user list places the new list beside it in the same folder.
        if (folder == null || !bd.domainentities.newregions.RegionList.REGION().equals(folder.getRegionSource())) {
            folder = tree.root.getUserRoot();
        } else if (!folder.isFolder()) {
            folder = folder.getParent();
        }
        RegionsCreateEditPanel panel = new RegionsCreateEditPanel(null, "");
        if (JOptionPane.showConfirmDialog(this, panel, "New Region List", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        String name = panel.getListName();
        String error = null;
        // The checks run in order and only the first failing one is shown.
        if (name.isEmpty() || RestrictedTextField.containsRestrictedCharacters(name)) {
            error = "Enter a name without restricted characters.";
        } else if (panel.getBedFile() == null) {
            error = "Choose a BED file.";
        } else if (exists(folder, name)) {
            error = "A region list named '" + name + "' already exists here.";
        }
        if (error != null) {
            JOptionPane.showMessageDialog(this, error, "New Region List", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The list is identified by the folder's source, its path (organism, build, subfolders)
        // and the new name.
        RegionList regionList = RegionList$.MODULE$.apply(folder.getRegionSource(),
                folder.getPath().toArray(new String[0]), name);
        Map<String, String> attributes = new HashMap<>();
        attributes.put("description", panel.getDescription());
        // A new list starts at version 1, with the current time in milliseconds as its timestamp.
        attributes.put(RegionList.VERSION(), "1");
        attributes.put(RegionList.TIMESTAMP(), Long.toString(System.currentTimeMillis()));
        // The regions are loaded before the attributes are set and edit is called, so a failed
        // load returns before either.
        if (!loadBedFile(regionList, panel.getBedFile())) {
            return;
        }
        regionList.setAttributes(attributes);
        regionList.edit();
        // An expanded folder gets the new node inserted directly. An unexpanded folder is expanded
        // instead, which reads its lists, the new one included, from the server.
        if (folder.isExpanded()) {
            folder.addRegionList(regionList, attributes);
        } else {
            tree.expandPath(new TreePath(folder.getPathToRoot()));
        }
    }

    private static boolean exists(RegionsTreeNode folder, String name) {
        // Builds source/organism/build/folders/name, the same form as stored full names, and
        // compares exactly, so a name that differs only in case counts as new.
        String fullName = folder.getRegionSource() + "/" + String.join("/", folder.getPath()) + "/" + name;
        for (bd.domainentities.newregions.RegionList stored
                : bd.domainentities.newregions.RegionList.listRegionLists(folder.getPath().get(0), folder.getPath().get(1))) {
            if (stored.fullName().equals(fullName)) {
                return true;
            }
        }
        return false;
    }

    private void editRegionList() {
        RegionsTree tree = currentTree();
        RegionsTreeNode node = selectedUserList(tree);
        if (node == null) {
            return;
        }
        RegionList regionList = node.getRegionList();
        // A mutable copy of the stored attributes. It collects the description, version and
        // timestamp changes until setAttributes writes them.
        Map<String, String> attributes = new HashMap<>(regionList.retrieveAttributes());
        RegionsCreateEditPanel panel = new RegionsCreateEditPanel(regionList.name(), attributes.getOrDefault("description", ""));
        if (JOptionPane.showConfirmDialog(this, panel, "Edit Region List", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        attributes.put("description", panel.getDescription());
        // Only a new BED file archives the current version and raises the version number. A
        // description-only edit keeps the version and just refreshes the timestamp.
        if (panel.getBedFile() != null) {
            regionList.archiveExistingVersion();
            if (!loadBedFile(regionList, panel.getBedFile())) {
                return;
            }
            attributes.put(RegionList.VERSION(), nextVersion(attributes.get(RegionList.VERSION())));
        }
        attributes.put(RegionList.TIMESTAMP(), Long.toString(System.currentTimeMillis()));
        regionList.setAttributes(attributes);
        regionList.edit();
        node.setRegionList(regionList, attributes);
        // Tells the tree the node changed so it is redrawn; the label stays the same because the
        // name cannot change when editing.
        tree.model.getSupport().firePathChanged(new TreePath(node.getPathToRoot()));
    }

    private static String nextVersion(String version) {
        // A numeric version is raised by one, so "3" gives "4"; a null or non-numeric version
        // gives "1".
        return version != null && version.matches("\\d+") ? Long.toString(Long.parseLong(version) + 1) : "1";
    }

    /** Keeps the list's regions and attributes in its archive and removes it from the lists. */
    private void archiveRegionList() {
        RegionsTree tree = currentTree();
        RegionsTreeNode node = selectedUserList(tree);
        if (node == null) {
            return;
        }
        if (JOptionPane.showConfirmDialog(this, "Archive region list '" + node.getLabel() + "'?", "Archive Region List",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        node.getRegionList().archiveExistingVersion();
        // The list's stored files sit under regions/source/organism/build/folders/name, one with
        // .tsv and one with .json; both are deleted after archiving.
        String baseName = "regions/" + node.getRegionSource() + "/" + String.join("/", node.getPath()) + "/" + node.getLabel();
        StandInServer.delete(baseName + ".tsv");
        StandInServer.delete(baseName + ".json");
        RegionsTreeNode folder = node.getParent();
        // collapse re-reads the folder because it had been opened, and expandPath makes sure it is
        // shown open, so the archived list disappears.
        folder.collapse();
        tree.expandPath(new TreePath(folder.getPathToRoot()));
    }

    private boolean loadBedFile(RegionList regionList, File bedFile) {
        File converted = null;
        // The BED file is first converted to a temporary tab-separated file, which the region list
        // then reads.
        try (BufferedReader bedReader = new BufferedReader(new FileReader(bedFile))) {
            converted = RegionsCreateEditPanel.convertBedFile(bedReader);
            try (BufferedReader reader = new BufferedReader(new FileReader(converted))) {
                regionList.loadTabbedData(reader);
            }
            return true;
        } catch (IOException | DataCheckException | UserInputException e) {
            JOptionPane.showMessageDialog(this, "Cannot read " + bedFile.getName() + ": " + e.getMessage(),
                    "Region List", JOptionPane.ERROR_MESSAGE);
            return false;
        } finally {
            // The temporary file is removed whether loading succeeded or failed; it is null only
            // when the conversion itself failed.
            if (converted != null) {
                converted.delete();
            }
        }
    }
}
