/*
 * Dialog that searches oncology samples for one build and saves the search settings as a named
 * aggregate query. The constructor builds the widgets, wires listeners and then loads the sample
 * types. Each search runs in a background worker and replaces the result table model. The Save
 * button is enabled only once the name is non-blank, a search has finished and no save is running.
 * A successful save records the query and disposes the dialog, which lets the modal showCreator
 * return it.
 */
package bd.nexus.view.profileview;

import bd.common.util.BdExecutorUtils;
import bd.dbentities.SampleTestType;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.SampleAggregateQuery;
import bd.nexus.AttributeQueryMenu;
import bd.nexus.CancerTypeQueryMenu;
import bd.nexus.NamedProperty;
import bd.nexus.Property;
import bd.nexus.SampleSearch;
import bd.nexus.SampleSearchBuilder;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.MultiselectionBox;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIResources;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import legacy.bd.framework.ProgressDone;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.DialogUtil;
import legacy.bd.util.Pair;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

import scala.collection.JavaConversions;

@SuppressWarnings("serial")
class AggregateCreatorDialog extends JDialog {

    /**
     * Loaded once per class and shared by every dialog instance as the search button's icon.
     */
    private static final ImageIcon searchIcon = UIResources.loadIcon("search16.png");

    // only keeping oncology sample types
    private final Map<String,SampleTypeModel>  allOncSampleTypes;


    private NamedProperty<Boolean>[] sampleTypeProps;
    private MultiselectionBox         sampleTypeCbx;
    private AttributeQueryMenu        attributeQueryMenu;
    private CancerTypeQueryMenu       tumorQueryMenu;
    private JTextField                queryText;
    private JLabel                    sampleDataTypeCountLabel;
    private JXTable                   qResultTable;
    private JButton                   searchButton;

    private JTextField                saveNameField;
    private JTextPane                 saveDescField;
    private JButton                   saveButton;

    /**
     * True from the start of a save until it fails. It keeps the Save button disabled so the same
     * aggregate is not submitted twice.
     */
    private boolean                   saveWait;

    /**
     * Set only when a search worker finishes without being cancelled. Until then the dialog cannot
     * save.
     */
    private SampleSearch              lastSuccessfulSearch = null;
    private final String              currentBuild;

    /**
     * Stays null unless the background save succeeds. showCreator reads it after the modal dialog
     * closes.
     */
    private SampleAggregateQuery      savedQuery           = null;

    private final Pair<Set<String>,Set<String>>         processedStatusQueryParam;


    protected AggregateCreatorDialog(Window ancestor, String build, List<String> allSampleTypes) {
        super(ancestor);
        this.allOncSampleTypes = new LinkedHashMap<>();

        // Computed once; every search includes only processed samples and excludes the four other
        // statuses.
        this.processedStatusQueryParam = getProcessedStatusQueryParam();

        this.currentBuild = build;
        // initSampleTypes must come after initComponents, because the sample type listener it
        // fires uses the query menus created there.
        initComponents();
        assignBehavior();
        initSampleTypes(allSampleTypes);
    }

    private void initComponents() {
        setTitle("Create Aggregate");

        JPanel mainContent = new JPanel(new MigLayout("fill"));

        JPanel savePanel = new JPanel(new MigLayout("fill, ins 0"));

        savePanel.add(new JLabel("Aggregate Name:"), "align left, wrap");
        saveNameField = new JTextField();
        savePanel.add(saveNameField, "growx, wrap");

        savePanel.add(new JLabel("Description:"), "align left, wrap");
        saveDescField = new JTextPane();
        JScrollPane fieldScroll = new JScrollPane(saveDescField);
        savePanel.add(fieldScroll, "grow, height 64:64:, wrap");

        mainContent.add(savePanel, "grow, wrap");

        mainContent.add(new JLabel("Search:"), "align left, wrap");
        JPanel searchPane = new JPanel(new MigLayout("fill"));
        Border searchBorder = BorderFactory.createEtchedBorder(BevelBorder.LOWERED);
        searchPane.setBorder(searchBorder);

        // A plain JMenu supplies the font, so the three query menus share the look of ordinary
        // menus.
        Font sharedFont = new JMenu().getFont();
        sampleTypeCbx = new MultiselectionBox("Sample Type", sharedFont);
        searchPane.add(sampleTypeCbx, "split 3, align left");
        attributeQueryMenu   = new AttributeQueryMenu(sharedFont);
        searchPane.add(attributeQueryMenu,   "align left");
        tumorQueryMenu = new CancerTypeQueryMenu(sharedFont);
        searchPane.add(tumorQueryMenu, "align left, wrap");

        queryText = new JTextField();
        searchPane.add(queryText, "pushx, growx");
        searchButton = new JButton(searchIcon);
        searchButton.setBorderPainted(false);
        searchButton.setContentAreaFilled(false);
        searchButton.setOpaque(false);
        searchPane.add(searchButton, "alignx right, width 24!, gapx 0!, wrap");

        AggregateCreatorQueryResultTableModel tableModel = new AggregateCreatorQueryResultTableModel();

        // The empty model supplies the initial count label before any search has run.
        this.sampleDataTypeCountLabel = new JLabel(tableModel.getSampleCountLabel());
        searchPane.add(sampleDataTypeCountLabel, "spanx, align left, wrap");

        qResultTable  = new JXTable(tableModel);
        qResultTable.setHorizontalScrollEnabled(true);
        // deliberately skipping the size constraints; we want that to grow and shrink
        JScrollPane qResultScroll = new JScrollPane(qResultTable);
        qResultScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        searchPane.add(qResultScroll, "spanx, grow, pushy, wrap");

        mainContent.add(searchPane, "pushy, grow, wrap");

        JPanel bottomSaveDialog = new JPanel(new MigLayout("fill"));
        bottomSaveDialog.add(new JLabel(), "pushx, growx");
        saveButton = new JButton("Save");
        bottomSaveDialog.add(saveButton, "alignx right");

        mainContent.add(bottomSaveDialog, "growx, spanx");

        add(mainContent);
        // The button starts disabled, because the name field is empty and no search has completed.
        updateSaveButton();
    }

    private void assignBehavior() {
        searchButton.addActionListener(e -> doSearch());
        queryText.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Pressing Enter in the query field delivers '\n' to keyTyped, which runs the same
                // search as the button.
                if (e.getKeyChar() == '\n') {
                    doSearch();
                }
            }});
        saveButton.addActionListener(e -> saveAggregate());
        // The caret listener fires on every edit of the name field, so the button state follows
        // the text as it is typed.
        saveNameField.addCaretListener(e -> updateSaveButton());
        saveNameField.addActionListener(e -> updateSaveButton());
    }

    private void initSampleTypes(List<String> allSampleTypes) {
        // creates sample type props and adds them to MultiSelectionBox
        List<SampleTypeModel> oncoSampleTypes = new ArrayList<>();
        for (String stName : allSampleTypes) {
            // The lookup result is passed through isAcceptedSampleType, which also rejects null.
            SampleTypeModel st = SampleTypeModel.getLoadedSampleType(stName) ;
            if (isAcceptedSampleType(st)) {
                oncoSampleTypes.add(st);
                allOncSampleTypes.put(st.getLabel(), st);
            }
        }

        // Java cannot create a generic array directly, so a raw NamedProperty array is cast.
        @SuppressWarnings( "unchecked" )
        NamedProperty<Boolean>[] propList =
            (NamedProperty<Boolean>[]) new NamedProperty[oncoSampleTypes.size()];
        for (int i = 0; i < oncoSampleTypes.size(); i++) {
            SampleTypeModel stm = oncoSampleTypes.get(i);
            propList[i] =
                new NamedProperty<>(stm.getLabel(), false);
            // The listener lives in a final field of this dialog, so it stays reachable while the
            // dialog exists.
            propList[i].addWeakListener(sampleTypeListener);
        }

        this.sampleTypeProps = propList;
        sampleTypeCbx.setProperties(propList);
        // Runs the listener once with no change values, so the menus start out matching the
        // initial empty selection, which counts as all types.
        sampleTypeListener.onChange(null, null);
    }

    /**
     * Accepts a type only when it exists, has the oncology test type and belongs to the dialog's
     * build.
     */
    private boolean isAcceptedSampleType(SampleTypeModel st) {
        return st != null
            && st.getTestType() == SampleTestType.ONCOLOGY
            && st.getBuild().equals(this.currentBuild);
    }

    /**
     * Ignores the old and new values and recomputes the whole selection on every checkbox change.
     * It reloads the cancer trees and restricts the attribute menu to the selected types. Because
     * it is a field initializer, it exists before the constructor body calls initSampleTypes.
     */
    private final Property.Listener<Boolean> sampleTypeListener =
        (o,n) -> {
            List<SampleTypeModel> selected = getSelectedSampleTypes();
            this.tumorQueryMenu.loadCancerTrees();
            this.attributeQueryMenu.updateFromSampleTypes(selected);
        };


    /**
     * Maps each checked property back to its model by label. If nothing is checked, all accepted
     * types are returned instead. For example, with three accepted types and none checked, the
     * result has three entries; with one checked, it has one.
     */
    private List<SampleTypeModel> getSelectedSampleTypes() {
        List<SampleTypeModel> result = new ArrayList<>();
        for (NamedProperty<Boolean> p: sampleTypeProps) {
            if (p.get()) {
                result.add( allOncSampleTypes.get(p.getName()) );
            }
        }
        if (result.isEmpty()) {
            result.addAll(allOncSampleTypes.values());
        }
        return result;
    }

    /**
     * Keys are labels. Since every accepted type matches currentBuild, every value equals that
     * build.
     */
    private Map<String,String> getSampleTypeBuildMap() {
        List<SampleTypeModel> selected = getSelectedSampleTypes();
        Map<String, String> result = new HashMap<>();
        for (SampleTypeModel stm : selected) {
            result.put(stm.getLabel(), stm.getBuild());
        }
        return result;
    }

    /**
     * The search object is built on the calling thread before the worker starts, so the widget
     * values are read outside the background compute.
     */
    protected void doSearch() {
        final SampleSearch searchObj = getSearchObject();
        BdSwingxWorker<AggregateCreatorQueryResultTableModel, Void> worker =
            new BdSwingxWorker<AggregateCreatorQueryResultTableModel, Void>(this, false) {

                @Override
                protected AggregateCreatorQueryResultTableModel compute(ProgressDone progress) {
                    // Runs off the event thread, using the shared thread pool, and wraps the
                    // returned samples in a fresh table model.
                    final SampleSearch.Result searchResult =
                            searchObj.retrieveProjectSamples(BdExecutorUtils.threadPool);
                    return new AggregateCreatorQueryResultTableModel(
                        new AggregateCreatorQueryResultTableModel.Data(searchResult.getSamples()));
                }

                @Override
                protected void finishUp(boolean cancelled) {
                    if ( !cancelled ) {
                        // bdGet returns the model produced by compute. The table, the count label
                        // and the search that enabled saving are all updated together.
                        final AggregateCreatorQueryResultTableModel result = bdGet();
                        lastSuccessfulSearch = searchObj;
                        qResultTable.setModel(result);
                        sampleDataTypeCountLabel.setText(result.getSampleCountLabel());
                        updateSaveButton();
                    }
                }
            };
        worker.start(false);
    }

    private SampleSearch getSearchObject() {
        final Project project = NexusUser.user().systemProject();
        final Map<String,String> sampleTypeBuildMap = getSampleTypeBuildMap();

        // The free-text query, the attribute query and the cancer type query each come from their
        // own widget and are combined in the builder.
        final String qtext                        = queryText.getText();
        final String attributeQString             = attributeQueryMenu.getQuery();

        final String cancertypeQString            = tumorQueryMenu.getQuery();

        final SampleSearchBuilder result =
            new SampleSearchBuilder(project, sampleTypeBuildMap)
            .setQuery(qtext)
            .setAttributeQuery(attributeQString)
            .setCancerTypeQuery(cancertypeQString)
            .setStatus(this.processedStatusQueryParam);
        return result.create();
    }

    /**
     * Builds the status filter as a pair: the first set includes PROCESSED, and the second
     * excludes LOADING, PENDING, ERROR and UNPROCESSED.
     */
    private Pair<Set<String>,Set<String>> getProcessedStatusQueryParam() {
        final Set<String> incl  = Collections.singleton(DNASampleData.PROCESSED());
        final Set<String> excl = new HashSet<>();
        excl.add(DNASampleData.LOADING());
        excl.add(DNASampleData.PENDING());
        excl.add(DNASampleData.ERROR());
        excl.add(DNASampleData.UNPROCESSED());

        return Pair.create(incl,excl);
    }

    private void saveAggregate() {
        final String saveName = saveNameField.getText();
        // An empty name makes the click do nothing; the button is normally already disabled for
        // blank names.
        if (!saveName.isEmpty()) {
            final SampleAggregateQuery storageObj = new SampleAggregateQuery(NexusUser.user().userDataStore(), saveNameField.getText());
            // The saved query stores the widget inputs: the text, the attribute map, both cancer
            // type lists converted to Scala collections, and the sample type to build map.
            storageObj.setQueryString(queryText.getText());
            storageObj.setAttributeQuery(attributeQueryMenu.getAttributesAsMap());
            storageObj.setOncoTreeCancerTypes(JavaConversions.asScalaBuffer(tumorQueryMenu.getOncoTreeListForQuery()));
            storageObj.setWhoCancerTypes(JavaConversions.asScalaBuffer(tumorQueryMenu.getWhoListForQuery()));
            final Map<String,String> stb = getSampleTypeBuildMap();
            storageObj.setSampleTypeMap(JavaConversions.asScalaMap(stb));

            storageObj.setDescription(saveDescField.getText());
            // Disables Save before the background work starts, so it cannot be clicked again while
            // persisting.
            saveWait = true;
            updateSaveButton();

            // build persists off the event thread. use runs only on success: it records the query
            // and disposes the dialog, which releases the modal wait in showCreator. failed clears
            // the wait flag, so the user can retry.
            BdProgresslessWorker<Void> saver = new BdProgresslessWorker<Void>() {
                @Override
                protected Void build() {
                    doSaveInServer(storageObj);
                    return null;
                }

                @Override
                protected void use(Void value) {
                    savedQuery = storageObj;
                    dispose();
                }

                @Override
                protected void failed(RuntimeException ret) {
                    saveWait = false;
                    updateSaveButton();
                }
            };
            saver.start();
        }
    }

    /**
     * Protected hook around persist, so a subclass can change how the query is stored.
     */
    protected void doSaveInServer(final SampleAggregateQuery storageObj) {
        storageObj.persist();
    }

    /**
     * All three conditions must hold: a non-blank trimmed name, a completed search and no save in
     * progress.
     */
    private void updateSaveButton() {
        boolean shouldEnable =
            !saveNameField.getText().trim().isEmpty()
            && this.lastSuccessfulSearch != null
            && !saveWait;
        saveButton.setEnabled(shouldEnable);
    }


    private SampleAggregateQuery getSavedQuery() {
        return savedQuery;
    }

    /**
     * Builds the dialog first, so the accepted sample types are known. When none match this build,
     * only a message is shown. The Optional from the modal overload is discarded here.
     */
    public static void showCreator(Window ancestor, String build, List<String> allSampleTypes) {
        AggregateCreatorDialog dialog = new AggregateCreatorDialog(ancestor, build, allSampleTypes);
        if (dialog.hasOncSampleTypes()) {
            showCreator(dialog, ancestor);
        }
        else {
            DialogUtil.displayMessageDialog(ancestor, "No Sample Type",
                    "There are no Sample Types for this Build with "
                    + "Oncology Test Type.",
                    "Cannot Create Aggregates");
        }
    }

    public boolean hasOncSampleTypes(){
        return !allOncSampleTypes.isEmpty();
    }

    /**
     * Shows the creator, returning the created query if any, empty otherwise.
     *
     * @param dialog the dialog to show modally
     * @param ancestor the window to center the dialog on
     * @return the saved query, or empty if none was saved
     */
    protected static Optional<SampleAggregateQuery> showCreator(
                                         AggregateCreatorDialog dialog,
                                         Window ancestor) {

        // Because the dialog is modal, setVisible blocks until it is disposed. Closing it without
        // saving leaves savedQuery null, so the result is empty.
        dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        dialog.setModal(true);
        // Sized to a proportion of the screen, then centered on the ancestor before being shown.
        dialog.setSize(DialogUtil.getProportionalScreenDimension(0.6f,0.5f));
        DialogUtil.center(ancestor, dialog);
        dialog.setVisible(true);
        return Optional.ofNullable(dialog.getSavedQuery());
    }

    /**
     * The protected accessors and setters below give subclasses access to the sample type
     * properties, the menus and the text fields, so they can prefill them.
     */
    protected NamedProperty<Boolean>[] getSampleTypeProps() {
        return sampleTypeProps;
    }

    protected void setAttributeQuery(Map<String, List<String>> map) {
        this.attributeQueryMenu.setFromMap(map);
    }

    protected CancerTypeQueryMenu getTumorQueryMenu() {
        return tumorQueryMenu;
    }

    protected void setQueryText(final String t) {
        queryText.setText(t);
    }

    protected void setSaveNameText(final String t) {
        saveNameField.setText(t);
    }

    protected void setSaveDescText(final String t) {
        saveDescField.setText(t);
    }

    protected String getCurrentBuild() {
        return currentBuild;
    }

}
