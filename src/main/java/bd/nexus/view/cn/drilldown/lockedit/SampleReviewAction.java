/*
 * Base of Swing actions that carry the review's SampleReviewController. Subclasses supply
 * actionPerformed and reach the controller through the protected field.
 */
package bd.nexus.view.cn.drilldown.lockedit;

import javax.swing.AbstractAction;

/**
 * An action of the sample review that works through the review's controller.
 */
public abstract class SampleReviewAction extends AbstractAction {

    protected final SampleReviewController controller;

    public SampleReviewAction(String name, SampleReviewController controller) {
        super(name);
        this.controller = controller;
    }
}
