/*
 * Lombok @Value makes it immutable, with equality over start and end.
 */
package bd.nexus.view.cn.drilldown.elements;

import lombok.Value;

/**
 * The reads overlapping start..end (1-based, inclusive).
 */
@Value
class BAMSimpleReadsRequest implements BAMReadsRequest {
    int start;
    int end;
}
