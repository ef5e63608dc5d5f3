/*
 * An immutable value describing a change to call data: either everything changed, or a Change
 * together with a deletion Change. The private constructor means instances come only from the two
 * factories.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;

@Value
@EqualsAndHashCode
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class CallDataChangeEvent
{
    /**
     * True if everything changed.
     */
    private final boolean all;
    /**
     * The change, if not all.
     */
    private final Change change;
    /**
     * The deletion change, if not all.
     */
    private final Change delChange;

    public static CallDataChangeEvent some(Change change, Change delChange)
    {
        return new CallDataChangeEvent(false, change, delChange);
    }

    public static CallDataChangeEvent all()
    {
        // Both changes are null here, so callers check isAll first.
        return new CallDataChangeEvent(true, null, null);
    }
}
