package bd.nexus.view.cn.drilldown;

import legacy.bd.util.Fun;

/**
 * Holds the label of a classification, so the label can be rendered for the user
 * while the item is tracked on the backend during a change of selection.
 */
public class ClassificationRef {
    private String label;

    /**
     * A new reference starts with an empty label.
     */
    public ClassificationRef() {
        this("");
    }

    public ClassificationRef(String label) {
        this.label = label;
    }

    /**
     * Paired with classificationRefToLabel, it converts between a label and its reference in both
     * directions.
     */
    public static Fun<String, ClassificationRef> classificationLabelToRef() {
        return ClassificationRef::new;
    }

    public static Fun<ClassificationRef, String> classificationRefToLabel() {
        return ClassificationRef::getLabel;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
