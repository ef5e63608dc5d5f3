/*
 * Adapts the generic chooser to OncoTree types by adding each type's main type to its row text and
 * a colour swatch as its graphic.
 */
package bd.nexus.view.cn.drilldown.cancertype;

import bd.nexus.canceront.TumorType;
import bd.nexus.canceront.TumorTypeTree;

import java.util.Collection;

import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * Cancer type chooser for the OncoTree tree: each type shows its main type and a swatch of its
 * tissue's colour.
 */
public class OncoTreeChooser extends CancerTypeChooser<TumorType> {

    public OncoTreeChooser(TumorTypeTree<TumorType> tree, Collection<String> existingCodes, boolean multipleSelection) {
        super(tree, existingCodes, multipleSelection);
    }

    @Override
    protected String describe(TumorType type) {
        String description = super.describe(type);
        // An empty main type leaves the base text; otherwise the row reads like "Name (CODE) -
        // Main type".
        return type.getMainType().isEmpty() ? description : description + " - " + type.getMainType();
    }

    @Override
    protected Node createGraphic(TumorType type) {
        if (type.getColor().isEmpty()) {
            return null;
        }
        // Color.web parses the stored colour string. The swatch is a 10 by 10 square with a dark
        // grey edge.
        Rectangle swatch = new Rectangle(10, 10, Color.web(type.getColor()));
        swatch.setStroke(Color.DARKGRAY);
        return swatch;
    }
}
