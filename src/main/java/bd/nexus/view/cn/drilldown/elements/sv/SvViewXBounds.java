/*
 * Immutable pair of pixel x start and end, with getters and value equality generated by Lombok.
 */
package bd.nexus.view.cn.drilldown.elements.sv;

import lombok.Value;

@Value
final class SvViewXBounds {
    private int startPix;
    private int endPix;
}
