/*
 * Builds the detailed JavaFX editor for a constitutional KB record: a phenotypes box, a PubMed
 * references pane and the example cases pane in a two-column grid, with relevant genes left to
 * subclasses. Phenotypes flow both ways: changes to the observable set re-render the read-only
 * text area, and a Save in the Swing-based chooser replaces the set's contents. The chooser opens
 * in a modal Stage wrapping a SwingNode, so work hops between the Swing event thread and the
 * JavaFX thread. connectPhenotypes must run before the chooser is used, because the save listener
 * is only registered there.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.GeneInfo;
import bd.kb.domain.Phenotype;
import bd.kb.domain.PubMedInfo;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.PhenotypeChooser;
import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.uiutil.UIResources;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.embed.swing.SwingNode;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.SwingUtilities;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * The KB form shown in the 'Detailed' view mode for constitutional events.
 * <p>
 * An instance of this class provides an editor for observable properties (see
 * <tt>ConstitEventKbModelProperties</tt>) that encode KB records of constitutional
 * events: phenotypes, PubMed references and example cases.
 */
abstract class AbstractConstitutionalKbDetailedForm extends AbstractKbDetailedForm {
    final TextArea phenotypesTextArea = new TextArea();
    private final HPOAccessor hpoAccessor;
    private final KbFormPhenotypeChooser pChooser;
    final OrganismInfo organism;
    private final ConstitPubMedInfoEditorPane pubMedInfoEditorPane;
    /**
     * Non-null only while the chooser window is open; closePhenotypeChooser hides it and clears
     * it, so it must only be called while open.
     */
    private Stage phenotypeChooserStage = null;
    /**
     * Starts as a private empty set and is replaced by the model's set in connectPhenotypes; the
     * chooser reads and writes whichever set is current.
     */
    private ObservableSet<Phenotype> observablePhenotypes = FXCollections.observableSet();


    AbstractConstitutionalKbDetailedForm(final BooleanProperty editableProperty, final SampleEventLink.Handler sampleLinkHandler, final HPOAccessor hpoAccessor, OrganismInfo organism, final PubMedInfoEditorDelegate pubMedInfoEditorDelegate) {
        super(editableProperty, sampleLinkHandler);
        this.organism = organism;
        this.hpoAccessor = hpoAccessor;
        this.pChooser = new KbFormPhenotypeChooser(hpoAccessor);
        // The PubMed pane takes the property's value at construction; later changes reach it only
        // through setEditable.
        this.pubMedInfoEditorPane = pubMedInfoEditorDelegate.createConstitutionalPubMedPane(editableProperty.get());
    }

    /**
     * Subclasses decide how relevant genes are shown and edited.
     */
    abstract void connectRelevantGenes(final ObservableList<GeneInfo> relevantGenes);

    void connectPubMedReferences(final ObservableList<PubMedInfo> observablePubMedInfos) {
        pubMedInfoEditorPane.setItems(observablePubMedInfos);
    }

    /**
     * The set listener keeps the text area in step with the model, the chooser listener pushes
     * saved selections into the set, and the final call renders the current contents once.
     */
    void connectPhenotypes(final ObservableSet<Phenotype> observablePhenotypes) {
        this.observablePhenotypes = observablePhenotypes;
        observablePhenotypes.addListener((SetChangeListener<Phenotype>) c -> phenotypesModelChanged());
        if (pChooser != null) {
            pChooser.addListener(this::phenotypesViewChanged);
        }
        phenotypesModelChanged();
    }

    private void phenotypesModelChanged() {
        phenotypesTextArea.setText(phenotypesAsText(observablePhenotypes));
    }

    /**
     * Clearing and re-adding fires separate set changes, each re-rendering the text area; the last
     * one shows the saved selection. HPO phenotypes are copied into KB phenotypes by id and label.
     */
    private void phenotypesViewChanged(final List<bd.nexus.hpo.Phenotype> phenotypes) {
        observablePhenotypes.clear();
        observablePhenotypes.addAll(convertPhenotypesHpoToKb(phenotypes));
    }

    @Override
    void initComponents() {
        super.initComponents();
        // Phenotypes go in column 1 of row 0; row 1 holds PubMed references in column 0 and
        // example cases in column 1.
        pane.add(makePhenotypesComponent(), 1, 0);
        pane.add(pubMedInfoEditorPane, 0, 1);
        pane.add(exampleCasesEditorPane, 1, 1);

        final ColumnConstraints columnConstraints = new ColumnConstraints();
        columnConstraints.setHgrow(Priority.ALWAYS);
        // The same constraint object is added for both columns, so both take extra width.
        pane.getColumnConstraints().addAll(columnConstraints, columnConstraints);

        final RowConstraints alwaysGrow = new RowConstraints();
        alwaysGrow.setVgrow(Priority.ALWAYS);
        final RowConstraints neverGrow = new RowConstraints();
        neverGrow.setVgrow(Priority.NEVER);
        // Row 0 keeps its preferred height while row 1 takes all extra vertical space.
        pane.getRowConstraints().addAll(neverGrow, alwaysGrow);
    }

    @Override
    void setEditable(final boolean editable) {
        super.setEditable(editable);
        phenotypesTextArea.setEditable(editable);
        pubMedInfoEditorPane.setEditable(editable);
        exampleCasesEditorPane.setEditable(editable);
    }

    private VBox makePhenotypesComponent() {
        phenotypesTextArea.setWrapText(true);
        // Read-only at first so phenotypes change through the chooser; setEditable can later
        // switch it.
        phenotypesTextArea.setEditable(false);

        final FlowPane phenotypesHeader = new FlowPane();
        phenotypesHeader.setPadding(new Insets(3, 0, 4, 0));
        phenotypesHeader.getChildren().add(new Label("Phenotypes"));
        // The edit button is added only if the form is editable when built; it is not added if the
        // property changes later.
        if (editableProperty.get()) {
            addPhenotypesEditButton(phenotypesHeader);
        }
        final VBox phenotypesPane = new VBox(1.0);
        phenotypesPane.getChildren().add(phenotypesHeader);
        phenotypesPane.getChildren().add(phenotypesTextArea);
        VBox.setVgrow(phenotypesTextArea, Priority.ALWAYS);
        return phenotypesPane;
    }

    private Set<Phenotype> convertPhenotypesHpoToKb(final List<bd.nexus.hpo.Phenotype> phenotypes) {
        return phenotypes.stream().map(p -> new Phenotype(p.getId(), p.getLabel())).collect(Collectors.toSet());
    }

    private List<bd.nexus.hpo.Phenotype> convertPhenotypesKbToHpo(final Set<Phenotype> phenotypes) {
        // Looks each KB id back up in the HPO accessor so the chooser gets its own phenotype
        // objects for preselection.
        return phenotypes.stream().map(p -> hpoAccessor.get(p.getId())).collect(Collectors.toList());
    }

    /**
     * Each phenotype becomes id, space, label and a semicolon on its own line, and the trim drops
     * the last newline. Two entries give "A1 first;\nB2 second;" in the set's iteration order; an
     * empty set gives an empty string.
     */
    private String phenotypesAsText(final Set<Phenotype> selectedPhenotypes) {
        final StringBuilder displayString = new StringBuilder();
        for (Phenotype p : selectedPhenotypes) {
            displayString.append(p.getId());
            displayString.append(' ');
            displayString.append(p.getLabel());
            displayString.append(";\n");
        }
        return displayString.toString().trim();
    }

    private void addPhenotypesEditButton(final FlowPane phenotypesHeader) {
        final Button phenotypesEditButton = new Button();
        phenotypesEditButton.setGraphic(new ImageView(UIResources.getResourceUrl("edit.png").toString()));
        phenotypesEditButton.getStyleClass().add("edit-button");
        // The click arrives on the JavaFX thread; showPhenotypeChooser is queued on the Swing
        // event thread and schedules the window back on the JavaFX thread.
        phenotypesEditButton.setOnAction(event -> SwingUtilities.invokeLater(this::showPhenotypeChooser));
        phenotypesHeader.getChildren().add(phenotypesEditButton);
    }

    private void closePhenotypeChooser() {
        phenotypeChooserStage.hide();
        phenotypeChooserStage = null;
    }

    private void showPhenotypeChooser() {
        // The owner is read before the hop so the modal chooser is parented to the window holding
        // this form.
        final Window owner = pane.getScene().getWindow();

        Platform.runLater(() -> {
            phenotypeChooserStage = new Stage();
            SwingNode swingNode = new SwingNode();
            BorderPane pane = new BorderPane(swingNode);
            phenotypeChooserStage.setTitle("Phenotypes (Release " + pChooser.getOntologyRelease() + ")");
            Scene scene = new Scene(pane, 800, 600);

            // Repaint the embedded Swing chooser whenever the scene is resized.
            scene.widthProperty().addListener((observable, oldSceneWidth, newSceneWidth) -> pChooser.repaint());
            scene.heightProperty().addListener((observable, oldSceneHeight, newSceneHeight) -> pChooser.repaint());

            phenotypeChooserStage.setScene(scene);
            phenotypeChooserStage.initModality(Modality.APPLICATION_MODAL);
            phenotypeChooserStage.initOwner(owner);
            addAppIcon(phenotypeChooserStage.getIcons());
            phenotypeChooserStage.show();
            // After the stage is shown, the Swing chooser is attached and preselected from the
            // current phenotype set on the Swing event thread.
            SwingUtilities.invokeLater(() -> {
                swingNode.setContent(pChooser);
                pChooser.setSelection(convertPhenotypesKbToHpo(observablePhenotypes));
            });
        });
    }

    /**
     * Save and cancel callbacks run on the JavaFX thread because they close the JavaFX stage.
     */
    private class KbFormPhenotypeChooser extends PhenotypeChooser {
        ArrayList<Consumer<List<bd.nexus.hpo.Phenotype>>> listeners = new ArrayList<>();

        KbFormPhenotypeChooser(final HPOAccessor hpoAccessor) {
            super(hpoAccessor);
        }

        @Override
        protected void onSave(List<bd.nexus.hpo.Phenotype> selection) {
            // Listeners run before the window closes, so the model set is updated while the
            // chooser is still showing.
            Platform.runLater(() -> {
                listeners.forEach(listener -> listener.accept(selection));
                closePhenotypeChooser();
            });
        }

        @Override
        protected void onCancel() {
            Platform.runLater(AbstractConstitutionalKbDetailedForm.this::closePhenotypeChooser);
        }

        private void addListener(Consumer<List<bd.nexus.hpo.Phenotype>> listener) {
            listeners.add(listener);
        }
    }
}
