package bd.nexus.view.cn.drilldown.kb;

import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.uiutil.UIResources;
import bd.uiutil.fxcomponents.DialogUtil;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.ObservableSet;
import javafx.geometry.Dimension2D;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * The component representing a knowledge base submission pane.
 * <p/>
 * Holds a {@link AuditForm} and a {@link HBox} with the form. The {@link HBox} contains basic and detailed forms.
 */
public abstract class AbstractKbPane {
    /**
     * The same ratio is used for width and height, e.g. 0.6 of a 1920×1080 screen is 1152×648.
     */
    private final static double KB_PANE_TO_SCREEN_RATIO = 0.6;
    static String EVENT_WINDOW_TITLE = "KB Event Details";
    static String SUBMISSION_WINDOW_TITLE = "Submit to KB";

    private final HBox hBox = new HBox();
    private final AuditForm auditForm = new AuditForm();
    final OrganismInfo organism;
    final SampleEventLink.Handler sampleLinkHandler;
    final SimpleBooleanProperty editableProperty;

    AbstractKbPane(OrganismInfo organism, SampleEventLink.Handler sampleLinkHandler, boolean editable) {
        this.organism = organism;
        this.sampleLinkHandler = sampleLinkHandler;
        this.editableProperty = new SimpleBooleanProperty(editable);
    }

    /**
     * Builds the entire HBox with all the components and various settings.
     *
     * @return The root node
     */
    public HBox build() {
        // The order matters. The forms must exist before initComponents builds them, editability
        // is applied to the built forms, and the model is bound last. Calling build twice would
        // add the forms to the HBox again.
        createAndSetForms();
        initComponents();
        setEditable(editableProperty.get());
        connectModelToFormsView();
        return hBox;
    }

    abstract void createAndSetForms();

    /**
     * Connects the forms view to the model
     */
    abstract void connectModelToFormsView();

    private void initComponents() {
        hBox.getStylesheets().add(UIResources.getResourceUrl("stylesheets/kbsubmission.css").toString());
        setWindowSize();
        hBox.setSpacing(15);
        // Each form is built before its GridPane is added. The detailed form is added second, so
        // it appears to the right.
        GridPane basicForm = getBasicForm().build();
        GridPane detailedForm = getDetailedForm().build();
        hBox.getChildren().add(basicForm);
        hBox.getChildren().add(detailedForm);
        //make detailed form grow horizontally
        HBox.setHgrow(detailedForm, Priority.ALWAYS);
    }

    private void setEditable(boolean editable) {
        getBasicForm().setEditable(editable);
        getDetailedForm().setEditable(editable);
    }

    private void setWindowSize() {
        final Dimension2D prefSize = DialogUtil.getProportionalScreenDimension(KB_PANE_TO_SCREEN_RATIO, KB_PANE_TO_SCREEN_RATIO);
        this.hBox.setPrefSize(prefSize.getWidth(), prefSize.getHeight());
    }

    public abstract String getWindowTitle();

    abstract AbstractKbBasicForm getBasicForm();

    abstract AbstractKbDetailedForm getDetailedForm();

    public AuditForm getAuditForm() {
        return auditForm;
    }

    public ObservableBooleanValue canSubmit() {
        return getBasicForm().canSubmit();
    }

    /**
     * Casts or wraps the input object as an {@link ObservableList}.
     *
     * @param collection The collection to cast or wrap
     * @return An observable list
     */
    @SuppressWarnings("unchecked")
    <T> ObservableList<T> asObservableList(Collection<T> collection) {
        // Null gives a new empty list. An ObservableList is returned as the same instance. Any
        // other List is wrapped, so changes reach the original list. Other collections are copied.
        ObservableList<T> list;
        if (collection == null) {
            list = FXCollections.observableArrayList();
        } else if (collection instanceof ObservableList) {
            list = (ObservableList<T>) collection;
        } else if (collection instanceof List) {
            list = FXCollections.observableList((List<T>) collection);
        } else {
            list = FXCollections.observableArrayList(collection);
        }
        return list;
    }

    /**
     * Casts or wraps the input object as an {@link ObservableSet}.
     *
     * @param collection The collection to cast or wrap
     * @return An observable set
     */
    @SuppressWarnings("unchecked")
    <T> ObservableSet<T> asObservableSet(Collection<T> collection) {
        // Null gives a new empty set. An ObservableSet is returned as is. Any other Set is
        // wrapped, so changes reach the original set. Other collections are copied into a HashSet.
        ObservableSet<T> set;
        if (collection == null) {
            set = FXCollections.observableSet(new HashSet<>());
        } else if (collection instanceof ObservableSet) {
            set = (ObservableSet<T>) collection;
        } else if (collection instanceof Set) {
            set = FXCollections.observableSet((Set<T>) collection);
        } else {
            set = FXCollections.observableSet(new HashSet<>(collection));
        }
        return set;
    }

    /**
     * Copies the input map into an observable {@link EnumMap}.
     *
     * @param map        The map to copy. May be null
     * @param enumTClass The class representing the key type K
     * @return An observable map
     */
    <K extends Enum<K>, V> ObservableMap<K, V> asObservableEnumMap(Map<K, V> map, Class<K> enumTClass) {
        // The result is always a new EnumMap copy. It iterates in enum declaration order, and
        // edits to it never reach the input map.
        final ObservableMap<K, V> observableMap = FXCollections.observableMap(new EnumMap<>(enumTClass));
        if (map != null) {
            observableMap.putAll(map);
        }
        return observableMap;
    }

}
