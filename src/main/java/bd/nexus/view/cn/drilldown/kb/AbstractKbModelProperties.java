/*
 * Builds JavaFX adapter properties over JavaBean getters and setters so the KB forms can edit a
 * model in place. The constructor binds the four common text fields to a data bean, which may
 * differ from the model. The static builders are shared with subclasses that add their own fields.
 */
package bd.nexus.view.cn.drilldown.kb;

import javafx.beans.property.StringProperty;
import javafx.beans.property.adapter.JavaBeanIntegerProperty;
import javafx.beans.property.adapter.JavaBeanIntegerPropertyBuilder;
import javafx.beans.property.adapter.JavaBeanObjectProperty;
import javafx.beans.property.adapter.JavaBeanObjectPropertyBuilder;
import javafx.beans.property.adapter.JavaBeanStringProperty;
import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;

/**
 * Observable properties over a KB model (a dto) for the forms to edit. Setting a property sets
 * the model's field, so the model holds what the forms show. The collections are the model's
 * own, which the panes have made observable.
 *
 * @param <T> the model type
 */
public abstract class AbstractKbModelProperties<T> {
    /**
     * Kept only to be handed back; the text properties below are bound to the data bean, not to
     * it.
     */
    private final T model;
    private final JavaBeanStringProperty labelProperty;
    private final JavaBeanStringProperty classificationProperty;
    private final JavaBeanStringProperty noteProperty;
    private final JavaBeanStringProperty interpretationProperty;

    /**
     * @param data the bean holding the label, classification, note and interpretation
     */
    AbstractKbModelProperties(T model, Object data) throws NoSuchMethodException {
        this.model = model;
        // Each name needs a public getter and setter on data; otherwise NoSuchMethodException
        // leaves the object unbuilt.
        labelProperty = stringProperty(data, "label");
        classificationProperty = stringProperty(data, "classification");
        noteProperty = stringProperty(data, "note");
        interpretationProperty = stringProperty(data, "interpretation");
    }

    public T getModel() {
        return model;
    }

    public StringProperty getLabelProperty() {
        return labelProperty;
    }

    public StringProperty getClassificationProperty() {
        return classificationProperty;
    }

    public StringProperty getNoteProperty() {
        return noteProperty;
    }

    public StringProperty getInterpretationProperty() {
        return interpretationProperty;
    }

    static JavaBeanStringProperty stringProperty(Object bean, String name) throws NoSuchMethodException {
        return JavaBeanStringPropertyBuilder.create().bean(bean).name(name).build();
    }

    static JavaBeanIntegerProperty integerProperty(Object bean, String name) throws NoSuchMethodException {
        return JavaBeanIntegerPropertyBuilder.create().bean(bean).name(name).build();
    }

    /**
     * V is taken from the caller and not checked against the bean property's type, so a mismatch
     * shows up only where a value is used.
     */
    @SuppressWarnings("unchecked")
    static <V> JavaBeanObjectProperty<V> objectProperty(Object bean, String name) throws NoSuchMethodException {
        return JavaBeanObjectPropertyBuilder.create().bean(bean).name(name).build();
    }
}
