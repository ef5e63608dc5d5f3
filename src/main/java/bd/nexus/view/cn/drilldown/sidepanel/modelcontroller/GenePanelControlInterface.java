/*
 * GenePanelController.giveControlHandler records a control and immediately calls its
 * setControlHandler with itself.
 */
package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

/**
 * A control that changes the review's gene panels through the controller it is handed.
 */
public interface GenePanelControlInterface {

    void setControlHandler(GenePanelController controller);
}
