package bd.nexus.view.cn.drilldown.circos;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Identifies which sector of the plot the mouse was in for an interactive event.
 * Provides lombok-generated boilerplate.
 */
@EqualsAndHashCode
@ToString
@RequiredArgsConstructor
final class MouseSector {

    // the radial sector the mouse was in
    enum Radial {
        UNSPECIFIED,
        TRANSLOC,
        CHROMOSOME,
        CN_EVENT,
        SEQ_VAR_EVENT,
        ANNOTATION
    }

    /**
     * Lombok equality covers both fields, so sectors with the same radial and angular values
     * compare equal and hash alike.
     */
    @Getter private final Radial radial;
    @Getter private final int angular;
}
