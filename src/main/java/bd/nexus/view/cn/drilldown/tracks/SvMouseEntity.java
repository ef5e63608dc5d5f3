/*
 * Contract for a track hit target: a stacking Layer and three mouse handlers that call into
 * SvMouseBehaviors.
 */
package bd.nexus.view.cn.drilldown.tracks;

public interface SvMouseEntity {
    Layer getLayer();

    void mouseMoved(SvMouseBehaviors mouseBehaviors);

    void mouseLeftClicked(SvMouseBehaviors mouseBehaviors);

    void mouseRightClicked(SvMouseBehaviors mouseBehaviors);

    enum Layer {
        DEFAULT,
        EVENT_RECTANGLES,
        TEXT_LABELS,
        EXPANDER_ARROWS
    }
}
