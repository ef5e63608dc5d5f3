/*
 * Builds a JavaFX tree of the whole cancer type hierarchy up front and styles each row through a
 * cell factory. When asked, it turns the current selection into new type codes. Subclasses change
 * each row's text and graphic through describe and createGraphic, which the cell factory calls
 * whenever a cell is filled. The already-listed codes are used both for the greying and by get(),
 * so a listed type is shown but never returned.
 */
package bd.nexus.view.cn.drilldown.cancertype;

import bd.nexus.canceront.TumorTypeCore;
import bd.nexus.canceront.TumorTypeTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

/**
 * Shows a cancer type tree to pick types from. The types whose codes are already listed are
 * greyed and are not picked again; get() gives the codes of the other selected types.
 */
public class CancerTypeChooser<T extends TumorTypeCore> implements Supplier<Collection<String>> {
    private final TumorTypeTree<T> tree;
    /**
     * The caller's collection itself, consulted by code in both the cell styling and get().
     */
    private final Collection<String> existingCodes;
    private final TreeView<T> treeView = new TreeView<>();
    private final BorderPane fxPane = new BorderPane(treeView);

    /**
     * @param existingCodes      the codes the caller lists already
     * @param multipleSelection  whether several types can be selected at once
     */
    public CancerTypeChooser(TumorTypeTree<T> tree, Collection<String> existingCodes, boolean multipleSelection) {
        this.tree = tree;
        this.existingCodes = existingCodes;
        // The whole item tree is built before showing, by recursion from the root.
        TreeItem<T> rootItem = createItem(tree.getRoot());
        rootItem.setExpanded(true);
        treeView.setRoot(rootItem);
        // The root only groups the top-level types, so it is hidden and left expanded so that they
        // show at once.
        treeView.setShowRoot(false);
        treeView.getSelectionModel().setSelectionMode(multipleSelection ? SelectionMode.MULTIPLE : SelectionMode.SINGLE);
        treeView.setCellFactory(view -> new TreeCell<>() {
            @Override
            protected void updateItem(T type, boolean empty) {
                super.updateItem(type, empty);
                // Cells are reused as the tree scrolls, so an empty cell must clear its text,
                // graphic and style or it would keep a previous type's.
                if (empty || type == null) {
                    setText(null);
                    setGraphic(null);
                    setStyle(null);
                } else {
                    setText(describe(type));
                    setGraphic(createGraphic(type));
                    // Listed types are greyed but can still be selected; get() leaves them out.
                    setStyle(existingCodes.contains(type.getCode()) ? "-fx-text-fill: gray;" : null);
                }
            }
        });
        fxPane.setPrefSize(500, 450);
    }

    public String getTitle() {
        return "Cancer Types (" + tree.getName() + ")";
    }

    public Pane getFxPane() {
        return fxPane;
    }

    @Override
    public Collection<String> get() {
        List<String> codes = new ArrayList<>();
        // Codes are kept in selection-model order, skipping listed codes and any code already
        // taken. A new list is built on each call.
        for (TreeItem<T> item : treeView.getSelectionModel().getSelectedItems()) {
            String code = item.getValue().getCode();
            if (!existingCodes.contains(code) && !codes.contains(code)) {
                codes.add(code);
            }
        }
        return codes;
    }

    protected String describe(T type) {
        // For example "Name (CODE)".
        return type.getName() + " (" + type.getCode() + ")";
    }

    /** The graphic shown before a type's text; none by default. */
    protected Node createGraphic(T type) {
        return null;
    }

    private TreeItem<T> createItem(T type) {
        TreeItem<T> item = new TreeItem<>(type);
        // The recursion goes as deep as the type tree.
        for (T child : tree.getChildren(type)) {
            item.getChildren().add(createItem(child));
        }
        return item;
    }
}
