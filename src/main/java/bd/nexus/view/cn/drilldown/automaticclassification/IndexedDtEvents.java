package bd.nexus.view.cn.drilldown.automaticclassification;

import bd.nexus.eventautomaticclassification.api.DtEvent;
import bd.nexus.eventautomaticclassification.api.SeqvarDtEvent;

import java.util.Collections;
import java.util.List;

/**
 * Associates a sequence of events for analysis with the index of each event in the overall sequence of events.
 */
public final class IndexedDtEvents<T extends DtEvent> {
    /* Constant for placeholder when there are no events of a particular type. */
    public static final IndexedDtEvents<SeqvarDtEvent> SEQ_VAR_EMPTY = new IndexedDtEvents<>(Collections.emptyList(), new int[0]);

    /**
     * Entry i of dtInputOrderToEventIndex is the overall event row for element i of dtEvents, so
     * the array needs at least one entry per event.
     */
    private final List<T> dtEvents;
    private final int[] dtInputOrderToEventIndex;

    /**
     * @param dtEvents - events for analysis
     * @param dtInputOrderToEventIndex - index values into EventDetails objects for each DTEvent in the dtEvents
     */
    public IndexedDtEvents(List<T> dtEvents, int[] dtInputOrderToEventIndex) {
        // The list and the array are kept as given, and the getters return those same objects.
        this.dtEvents = dtEvents;
        this.dtInputOrderToEventIndex = dtInputOrderToEventIndex;
    }

    public List<T> getDtEvents() {
        return this.dtEvents;
    }

    public int[] getDtInputOrderToEventIndex() {
        return this.dtInputOrderToEventIndex;
    }

    /**
     * The arrays are compared by content, not identity; hashCode uses Arrays.hashCode to stay
     * consistent with this.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof IndexedDtEvents)) return false;
        final IndexedDtEvents<?> other = (IndexedDtEvents<?>)o;

        final Object this$dtEvents = this.getDtEvents();
        final Object other$dtEvents = other.getDtEvents();
        if (this$dtEvents == null ? other$dtEvents != null : !this$dtEvents.equals(other$dtEvents)) return false;
        if (!java.util.Arrays.equals(this.getDtInputOrderToEventIndex(), other.getDtInputOrderToEventIndex())) return false;
        return true;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $dtEvents = this.getDtEvents();
        result = result * PRIME + ($dtEvents == null ? 43 : $dtEvents.hashCode());
        result = result * PRIME + java.util.Arrays.hashCode(this.getDtInputOrderToEventIndex());
        return result;
    }

    public String toString() {
        return "IndexedDtEvents(dtEvents=" + this.getDtEvents() + ", dtInputOrderToEventIndex=" + java.util.Arrays.toString(this.getDtInputOrderToEventIndex()) + ")";
    }
}
