/*
 * Immutable pairing of a parent of origin, typed by its kind, with the probe infos used for
 * colouring.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.List;

import lombok.Value;

/**
 * A call's parent of origin with the informative probes that should be coloured for it.
 */
@Value
class ParentOfOriginResult<T extends ParentOfOrigin> {
    T parentOfOrigin;
    List<ProbeInfo> probeInfos;
}
