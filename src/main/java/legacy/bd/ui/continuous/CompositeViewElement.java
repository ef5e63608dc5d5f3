/*
 * A scene that starts empty and is refilled from a value. Subclasses clear and add elements in
 * updateElement, and every add or clear notifies the scene's listeners.
 */
package legacy.bd.ui.continuous;

import java.util.Collections;

/**
 * A scene rebuilt from a value of type T, such as the rectangle a tool is dragging out.
 */
public abstract class CompositeViewElement<T> extends SceneElement {

    protected CompositeViewElement() {
        super(Collections.emptyList());
    }

    public abstract void updateElement(T value);

    public abstract void disableElement();

    public void addViewElement(ViewElement element) {
        addElement(element);
    }

    public void clearElements() {
        clear();
    }
}
