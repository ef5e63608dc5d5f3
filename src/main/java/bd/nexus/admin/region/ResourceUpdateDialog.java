/*
 * Shows a modal dialog listing resource downloads as a tree built from slash-separated paths. In
 * read-only mode it shows a notice, plain tree nodes and radio buttons for the update-check
 * frequency, and saves a changed choice to user preferences on OK. Otherwise the nodes are
 * checkboxes, and "Update Selected" hands control to the inner coordinator. The coordinator runs
 * the checkpoint worker, then the download worker, and receives their callbacks to drive the
 * progress bar. While the coordinator's running flag is set, the window close button and Escape do
 * nothing, and Cancel only sets the cancel flag.
 */
package bd.nexus.admin.region;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.domainentities.core.UserPreferences;
import bd.domainentities.regions.RegionList;
import bd.nexus.admin.ResourceTreeItem;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.JTreeUtils;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;

import legacy.bd.ui.BrowserControl;
import legacy.bd.ui.DialogUtil;

import net.miginfocom.swing.MigLayout;

public class ResourceUpdateDialog extends JDialog {
    private static final String DIALOG_TITLE = "Available Resource Downloads";

    /**
     * A LinkedHashMap keeps insertion order, so the radio buttons appear as Weekly, Monthly,
     * Never. Each value is the number matched against the incoming checkFrequency and later saved
     * as the preference; -1 stands for Never.
     */
    private static final Map<String, Integer> FREQUENCY_MAP = new LinkedHashMap<String, Integer>();
    static {
        FREQUENCY_MAP.put("Weekly", 7);
        FREQUENCY_MAP.put("Monthly", 30);
        FREQUENCY_MAP.put("Never", -1);
    }

    /**
     * frequencyChoices and currentFrequency are only set in read-only mode.
     */
    private DefaultMutableTreeNode rootNode = null;
    private ButtonGroup frequencyChoices = null;
    /**
     * Label whose value equals the checkFrequency passed in, or null if none matches; a save is
     * skipped when the user keeps this label.
     */
    private String currentFrequency = null;

    /**
     * Keyed by the cumulative path prefix, such as "Human/hg19/Regions", so shared ancestors are
     * built once and enforceDependencies can find sibling files by path.
     */
    private final Map<String, DefaultMutableTreeNode>
            nodeMap = new HashMap<String, DefaultMutableTreeNode>();
    private final JTree tree;
    private final ResourceUpdateCheck parentUi;

    /**
     * Only assigned in createAdminButtonPanel, so it stays null in read-only mode; the checkbox
     * listener that uses it is also only attached in that mode.
     */
    private Action updateAction;

    private final CheckpointWorker checkpointWorker;
    private final ResourceUpdateWorker updateWorker;
    private final ResourceUpdateCoordinator coordinator;

    private final JProgressBar progressBar;

    /**
     * The workers are built first because the constructor takes them, but the coordinator only
     * exists once the dialog does, so it is wired in afterwards.
     */
    public static void showDialog(Frame parentFrame,
                                  List<ResourceTreeItem> resourceList,
                                  URI trackUpdatesReleaseNotes,
                                  boolean readOnly,
                                  int checkFrequency,
                                  RegionsUpdateStore regionsUpdateStore,
                                  ResourceUpdateCheck parentWorker,
                                  NexusUser user) {

        final ResourceUpdateWorker downloadWorker = new ResourceUpdateWorker(
                resourceList, regionsUpdateStore, user
        );

        final CheckpointWorker checkpointWorker = new CheckpointWorker(user);

        final ResourceUpdateDialog updateDialog = new ResourceUpdateDialog(
                parentFrame, resourceList, trackUpdatesReleaseNotes,
                readOnly, checkFrequency, parentWorker,
                checkpointWorker, downloadWorker
        );
        // Both workers report back through the coordinator, so this has to happen before
        // setVisible, which blocks because the dialog is modal.
        checkpointWorker.setCoordinator(updateDialog.coordinator);
        downloadWorker.setCoordinator(updateDialog.coordinator);
        updateDialog.setLocation(DialogUtil.getCenteredLocation(parentFrame, updateDialog));
        // With DO_NOTHING_ON_CLOSE, the window listener alone decides whether the close button
        // disposes the dialog.
        updateDialog.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        updateDialog.setVisible(true);
    }

    private ResourceUpdateDialog(Frame parentFrame,
                                 List<ResourceTreeItem> resourceList,
                                 URI trackUpdateReleaseNotes,
                                 boolean readOnly,
                                 int checkFrequency,
                                 ResourceUpdateCheck parentUi,
                                 CheckpointWorker checkpointWorker,
                                 ResourceUpdateWorker updateWorker) {

        super(parentFrame);

        this.parentUi = parentUi;
        this.checkpointWorker = checkpointWorker;
        this.updateWorker = updateWorker;
        this.coordinator = new ResourceUpdateCoordinator();
        this.progressBar = createProgressBar();

        // The tree row grows and the button row sits at the bottom; read-only mode puts an extra
        // row in front for the notice.
        String rowFormat = "[top, grow][bottom]";
        if(readOnly) {
            rowFormat = "[top]" + rowFormat;
        }

        JPanel mainPanel = new JPanel(new MigLayout("fillx", "", rowFormat));
        if(readOnly) {
            JTextArea message = createWrappedMessage("Please inform your " +
                    "administrator that the following resource files have " +
                    "updates available:");
            mainPanel.add(message, "growx, wrap push");
        }

        tree = createCheckboxTree(resourceList, readOnly);
        mainPanel.add(new JScrollPane(tree), "grow, wrap push");

        if(trackUpdateReleaseNotes != null) {
            mainPanel.add(
                    createLink("Track Updates Release Notes", trackUpdateReleaseNotes),
                    "push, wrap, align right, gaptop 5, gapright 5"
            );
        }

        JPanel buttonPanel;
        if(readOnly) {
            buttonPanel = createUserButtonPanel(checkFrequency);
        } else {
            buttonPanel = createAdminButtonPanel();
        }

        mainPanel.add(buttonPanel, "growx");

        setTitle(DIALOG_TITLE);
        getContentPane().add(mainPanel);

        // pack() lays out the components, then setSize replaces the packed size with one relative
        // to the screen.
        registerWindowCloseListeners();
        pack();
        Dimension dialogSize = DialogUtil.getHeightRelativeScreenSize(0.55f, 0.4f);
        setSize(dialogSize);
        setModal(true);
        setResizable(true);
    }

    /**
     * A non-editable text area styled with the label defaults, so a long notice wraps the way a
     * plain JLabel would not.
     */
    private JTextArea createWrappedMessage(String message) {
        JTextArea textArea = new JTextArea(message);
        textArea.setWrapStyleWord(true);
        textArea.setLineWrap(true);
        textArea.setOpaque(false);
        textArea.setEditable(false);
        textArea.setFocusable(false);
        textArea.setBackground(UIManager.getColor("Label.background"));
        textArea.setFont(UIManager.getFont("Label.font"));
        textArea.setBorder(UIManager.getBorder("Label.border"));
        return textArea;
    }

    private JTree createCheckboxTree(List<ResourceTreeItem> resourceList, boolean readOnly) {
        rootNode = populateRootNode(resourceList, readOnly);
        JTree tree = new JTree(rootNode);

        // getRowCount() grows as rows expand, so this one pass also opens nested nodes. The root
        // is still visible here, so row 0 is the root.
        for(int rowIdx = 0; rowIdx < tree.getRowCount(); rowIdx++) {
            tree.expandRow(rowIdx);
        }

        tree.setRootVisible(false);
        tree.setEditable(true);
        CellEditorListener checkboxListener = new CellEditorListener() {
            public void editingStopped(ChangeEvent e) {
                // After each checkbox edit, dependent files are selected again, and the update
                // button is enabled only while some node is selected.
                updateAction.setEnabled(enforceDependencies());
            }

            public void editingCanceled(ChangeEvent e) {
            }
        };

        if(!readOnly) {
            tree.setCellRenderer(new JTreeUtils.CheckboxRenderer());
            JTreeUtils.CheckboxEditor checkboxEditor = new JTreeUtils.CheckboxEditor(tree);
            tree.setCellEditor(checkboxEditor);
            checkboxEditor.addCellEditorListener(checkboxListener);
        }

        return tree;
    }

    /**
     * Visits every node in nodeMap. If a selected node's path has "Regions" as its third part, the
     * nodes at organism/build/ plus each of SimpleOrganismInfo's gene and cytoband file names are
     * selected too, when they exist. For example, a selected "Human/hg19/Regions/a.bed" selects
     * those two files under "Human/hg19". Returns true if any node, at any depth, was selected.
     */
    private boolean enforceDependencies() {
        boolean hasSelection = false;
        for(Map.Entry<String, DefaultMutableTreeNode> nodeEntry : nodeMap.entrySet()) {
            String path = nodeEntry.getKey();
            DefaultMutableTreeNode node = nodeEntry.getValue();
            JTreeUtils.TreeItem item = (JTreeUtils.TreeItem) node.getUserObject();
            if(item.isSelected()) {
                hasSelection = true;
                // Paths with fewer than three parts, such as "Human/hg19", still count toward
                // hasSelection but pull in no other files.
                String[] components = path.split("/");
                if(components.length < 3) {
                    continue;
                }
                String organism = components[0];
                String build = components[1];
                String directory = components[2];

                // Selected regions also need the gene and cytoband files of the same build
                if(directory.equals("Regions")) {
                    DefaultMutableTreeNode cytoband = nodeMap.get(organism + "/" + build + "/" + SimpleOrganismInfo.REFSEQ_GENE_FILE());
                    DefaultMutableTreeNode refseq_genes = nodeMap.get(organism + "/" + build + "/" + SimpleOrganismInfo.CYTOBAND_FILE());

                    if(cytoband != null) {
                        ((JTreeUtils.TreeItem)cytoband.getUserObject()).setSelected(true);
                    }

                    if(refseq_genes != null) {
                        ((JTreeUtils.TreeItem)refseq_genes.getUserObject()).setSelected(true);
                    }
                }
            }
        }
        return hasSelection;
    }

    /**
     * Sorts the caller's list in place, then walks each item's path, reusing or creating one node
     * per prefix. In admin mode, folder nodes wrap a TreeItem with the folder name, and each leaf
     * holds the resource item itself, so its selected flag is the checkbox state. A leaf that
     * starts selected passes that state up to its parents.
     */
    private DefaultMutableTreeNode populateRootNode(List<ResourceTreeItem> resourceList, boolean readOnly) {
        DefaultMutableTreeNode headNode = new DefaultMutableTreeNode("root");

        Collections.sort(resourceList);
        for(ResourceTreeItem resourceItem : resourceList) {
            String[] elements = resourceItem.getPath().split("/");

            // Show provided regions under their organism and build
            if(elements.length > 3 && elements[0].equals(RegionList.BDI_REGION())) {
                elements[0] = elements[1];
                elements[1] = elements[2];
                elements[2] = "BioDiscovery Provided Regions";
            }

            DefaultMutableTreeNode parentNode = headNode;
            String nodePath = null;
            int lastIdx = elements.length - 1;
            for(int idx = 0; idx < elements.length; idx++) {
                // Builds the prefix one level at a time: "Human", then "Human/hg19", and so on.
                nodePath = (nodePath == null) ? elements[idx] : nodePath + "/" + elements[idx];

                // An existing prefix is reused. If two items have the same full path, the second
                // one gets no leaf of its own.
                DefaultMutableTreeNode node = nodeMap.get(nodePath);
                if (node == null) {
                    Object userObject;
                    boolean shouldSelectParent = false;

                    if(readOnly) {
                        node = new DefaultMutableTreeNode(elements[idx]);
                    } else {
                        if(idx < lastIdx) {
                            userObject = new JTreeUtils.TreeItem(elements[idx]);
                        } else {
                            userObject = resourceItem;
                            // Only a leaf can start the upward selection, and only if its resource
                            // item is already selected.
                            shouldSelectParent = resourceItem.isSelected();
                        }
                        node = new DefaultMutableTreeNode(userObject);
                    }

                    nodeMap.put(nodePath, node);
                    parentNode.add(node);

                    if (shouldSelectParent) {
                        JTreeUtils.CheckboxEditor.setParentState(node, true);
                    }
                }

                parentNode = node;
            }

            // In read-only mode every item in the caller's list ends up unselected.
            if(readOnly) {
                resourceItem.setSelected(false);
            }
        }
        return headNode;
    }

    /**
     * The HTML only styles the text as a link, since a JLabel does not follow href. The mouse
     * listener opens the URL on any click.
     */
    private JLabel createLink(String text, final URI url) {
        JLabel link = new JLabel("<html><a href=" + url + ">" + text + "</a></html>");
        link.setCursor(new Cursor(Cursor.HAND_CURSOR));
        link.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                BrowserControl.displayURL(url.toString());
            }
        });
        return link;
    }

    private JPanel createUserButtonPanel(int checkFrequency) {
        Action dismissAction = new AbstractAction("OK") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                handleAcknowledgeAction();
            }
        };

        // Adds one "[]" per frequency in front of "[grow][]", giving "[][][][grow][]". That gives
        // five columns: the label, Weekly, Monthly, Never in the growing column, and OK at the
        // right.
        StringBuilder columnLayout = new StringBuilder("[grow][]");
        for(int counter = FREQUENCY_MAP.size(); counter > 0; counter--) {
            columnLayout.insert(0, "[]");
        }

        JPanel buttonPanel = new JPanel(new MigLayout("", columnLayout.toString()));
        JLabel label = new JLabel("Check for updates:");
        buttonPanel.add(label);

        frequencyChoices = new ButtonGroup();
        for(Map.Entry<String, Integer> entry : FREQUENCY_MAP.entrySet()) {
            String frequencyLabel = entry.getKey();
            boolean isSelected = false;
            // The Integer is unboxed against the int, so the values are compared as numbers. If no
            // entry matches, no radio starts selected.
            if(entry.getValue() == checkFrequency) {
                isSelected = true;
                currentFrequency = entry.getKey();
            }
            addRadioButton(buttonPanel, frequencyLabel, isSelected);
        }

        JButton dismissButton = new JButton(dismissAction);
        buttonPanel.add(dismissButton, "align right");
        // Enter acknowledges the dialog in read-only mode.
        getRootPane().setDefaultButton(dismissButton);
        buttonPanel.setOpaque(false);

        return buttonPanel;
    }

    private void addRadioButton(JPanel panel, String label, boolean isSelected) {
        JRadioButton radioButton = new JRadioButton(label);
        radioButton.setSelected(isSelected);
        panel.add(radioButton);
        frequencyChoices.add(radioButton);
    }

    private void registerWindowCloseListeners() {
        addWindowListener(
                new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent windowEvent) {
                        if (!coordinator.isRunning()) {
                            dispose();
                        }
                    }
                }
        );
        // The dialog has to be focusable so the key listener can receive Escape.
        setFocusable(true);
        addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent keyEvent) {}
            public void keyPressed(KeyEvent keyEvent) {
                if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE && !coordinator.isRunning()) {
                    dispose();
                }
            }
            public void keyReleased(KeyEvent keyEvent) {}
        });
    }

    /**
     * Takes the text of the first selected radio button. It saves the choice only if it differs
     * from the starting label, and always closes the dialog. If no radio is selected, nothing is
     * saved.
     */
    private void handleAcknowledgeAction() {
        Enumeration<AbstractButton> enumeration =  frequencyChoices.getElements();
        String selectedFrequency = null;
        while(enumeration.hasMoreElements() && selectedFrequency == null) {
            AbstractButton button = enumeration.nextElement();
            if(button.isSelected()) {
                selectedFrequency = button.getText();
            }
        }

        if(selectedFrequency != null && !selectedFrequency.equals(currentFrequency)) {
            updateCheckFrequency(selectedFrequency);
        }

        dispose();
    }

    /**
     * A label not in FREQUENCY_MAP saves nothing. The preference is written and stored on a
     * background worker, so the dialog closes without waiting; Monthly, for example, is stored as
     * "30".
     */
    private void updateCheckFrequency(String frequencyLabel) {
        final Integer frequency = FREQUENCY_MAP.get(frequencyLabel);
        if(frequency == null) {
            return;
        }

       BdProgresslessWorker worker = new BdProgresslessWorker() {
            @Override
            protected Object build() {
                UserPreferences.add(UserPreferences.CHECK_UPDATE_FREQUENCY(), frequency.toString());
                UserPreferences.store();
                return null;
            }
        };
        worker.start();
    }

    /**
     * Range 0–100. showProgress truncates the double, so 42.9 is shown as 42.
     */
    private JProgressBar createProgressBar() {
        JProgressBar progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        progressBar.setMinimum(0);
        progressBar.setMaximum(100);
        progressBar.setValue(0);
        return progressBar;
    }

    /**
     * A field initializer, so it exists before the constructor body calls createAdminButtonPanel.
     * While a run is active it only sets the flag read through isCancelled, and the dialog stays
     * open.
     */
    private final Action cancelAction = new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent event) {
            if (coordinator.isRunning()) {
                coordinator.cancel();
            } else {
                dispose();
            }
        }
    };

    private JPanel createAdminButtonPanel() {
        // AbstractAction starts enabled, so this stays clickable until the first checkbox edit
        // recalculates it.
        updateAction = new AbstractAction("Update Selected") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                coordinator.start();
            }
        };

        JPanel buttonPanel = new JPanel(new MigLayout("fillx", "[grow][][]"));

        buttonPanel.add(progressBar, "growx");

        JButton cancelButton = new JButton(cancelAction);
        buttonPanel.add(cancelButton, "align right");
        // Enter triggers Cancel rather than starting downloads.
        getRootPane().setDefaultButton(cancelButton);

        JButton saveButton = new JButton(updateAction);
        buttonPanel.add(saveButton, "align right");
        buttonPanel.setOpaque(false);

        return buttonPanel;
    }

    /**
     * Single point through which both workers report back. The order is: start, then the
     * checkpoint worker, then checkpointSucceeded or checkpointFailed, then startUpdate and the
     * download worker, which leads to showProgress, refreshRegionTree, and updateSucceeded or
     * updateFailed, then end. cancelled is only touched through synchronized methods; running is
     * read by the close paths.
     */
    class ResourceUpdateCoordinator {
        private boolean cancelled = false;
        private boolean running = false;

        private ResourceUpdateCoordinator() {
        }

        synchronized void cancel() {
            cancelled = true;
        }

        synchronized boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return running;
        }

        /**
         * Locks the selection and the update button so a run can't be changed or started twice.
         * Both stay disabled after end. Setting running blocks closing the dialog.
         */
        private void start() {
            tree.setEditable(false);
            updateAction.setEnabled(false);

            running = true;
            progressBar.setString("Creating server checkpoint");
            checkpointWorker.start();
        }

        /**
         * YES continues to the download without a restore point; NO ends the run with a message
         * and starts no download.
         */
        void checkpointFailed(RuntimeException rte) {
            int result = JOptionPane.showConfirmDialog(
                    ResourceUpdateDialog.this,
                    "Failed to create a restore point. " +
                            "Proceed to update annotations anyway?\n" +
                            "Reason: " + rte.getMessage(),
                    "Warning",
                    JOptionPane.YES_NO_OPTION
            );
            if(JOptionPane.YES_OPTION == result) {
                startUpdate();
            } else {
                progressBar.setString("Update canceled.");
                end();
            }
        }

        void checkpointSucceeded() {
            startUpdate();
        }

        void startUpdate() {
            updateWorker.start();
        }

        /**
         * Passes the new region list to both of the parent's region trees.
         */
        void refreshRegionTree(RegionList regionList, Map<String, String> attributes) {
            parentUi.refreshRegionTree(regionList, attributes);
            parentUi.refreshVarDetRegionTree(regionList, attributes);
        }

        void showProgress(String message, double progress) {
            progressBar.setString(message);
            progressBar.setValue((int) progress);
        }

        /**
         * For example, "Number of annotations updated: 3, regions updated: 1".
         */
        void updateSucceeded(ResourceUpdateWorker.UpdateCounts updateCounts) {
            progressBar.setString(
                    "Number of annotations updated: " + updateCounts.getAnnotations()
                            + ", regions updated: " + updateCounts.getRegions()
            );
            end();
        }

        /**
         * The exception's message is not shown; the bar only reports that the download failed.
         */
        void updateFailed(RuntimeException rte) {
            progressBar.setString("Download failed.");
            end();
        }

        /**
         * Clearing running lets the close button and Escape dispose again. Setting "Name", the
         * Action.NAME key, relabels Cancel as Close, which now disposes the dialog.
         */
        private void end() {
            running = false;
            cancelAction.putValue("Name", "Close");
        }
    }
}
