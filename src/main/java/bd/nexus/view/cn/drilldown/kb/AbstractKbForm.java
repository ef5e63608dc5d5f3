/*
 * Holds the grid and editable flag shared by the KB forms, and the helpers they use. sync ties a
 * control to a model property both ways, lock makes a control read-only without greying it, and
 * addAppIcon brands windows opened from a form. build runs initComponents, which subclasses extend
 * by calling super first, and hands back the filled grid.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.nexus.NexusMainFrame;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.function.Function;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;

import javax.swing.ImageIcon;

/**
 * Base of the KB forms: a grid that the subclasses fill in initComponents.
 */
abstract class AbstractKbForm {
    final BooleanProperty editableProperty;
    final GridPane pane = new GridPane();

    AbstractKbForm(BooleanProperty editableProperty) {
        this.editableProperty = editableProperty;
    }

    /**
     * Each call runs initComponents again on the same grid.
     */
    GridPane build() {
        initComponents();
        return pane;
    }

    void initComponents() {
        pane.setHgap(8);
        pane.setVgap(8);
    }

    void setEditable(boolean editable) {
        editableProperty.set(editable);
    }

    /**
     * Gives a window opened from the form the icon of the program's frame.
     */
    void addAppIcon(ObservableList<Image> icons) {
        ImageIcon icon = NexusMainFrame.ICON;
        if (icon != null) {
            // Painting the Swing icon into an ARGB image keeps its transparency for the copy to a
            // JavaFX image. With no icon, the list is left as it is.
            BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            icon.paintIcon(null, g, 0, 0);
            g.dispose();
            icons.add(SwingFXUtils.toFXImage(image, null));
        }
    }

    /**
     * A locked control shows its value as usual but takes no input; a disabled one would be
     * greyed out.
     */
    static void lock(Node control, boolean locked) {
        control.setMouseTransparent(locked);
        control.setFocusTraversable(!locked);
    }

    /**
     * Keeps a control's property and a model property equal both ways, starting from the model's
     * value. Unlike bindBidirectional, which holds both sides weakly, each side's listener holds
     * the other, so a model property reached only through its control stays bound.
     */
    static <V, M> void sync(Property<V> view, Property<M> model, Function<M, V> toView, Function<V, M> toModel) {
        // The view takes the model's value before any listener exists, so this first step never
        // writes back into the model.
        view.setValue(toView.apply(model.getValue()));
        view.addListener((observable, oldValue, newValue) -> {
            M value = toModel.apply(newValue);
            // The equality checks stop the two listeners from echoing. A model change sets the
            // view, whose listener then finds the model already equal and returns.
            if (!Objects.equals(model.getValue(), value)) {
                model.setValue(value);
            }
        });
        model.addListener((observable, oldValue, newValue) -> {
            V value = toView.apply(newValue);
            if (!Objects.equals(view.getValue(), value)) {
                view.setValue(value);
            }
        });
    }

    static <T> void sync(Property<T> view, Property<T> model) {
        sync(view, model, Function.identity(), Function.identity());
    }
}
