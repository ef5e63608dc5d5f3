/*
 * Lets a view record and report whether the mouse hovers over it.
 */
package bd.nexus.view.cn.drilldown.elements.sv;

public interface SvMouseHoverView {

    void setMouseHover(boolean mouseHover);

    boolean isMouseHover();
}
