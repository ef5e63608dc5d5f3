/*
 * Describes one edit to an indexed call list: removed rows keyed by index with the detail each
 * held, plus index sets for modified and added rows. The static factories fill the unused parts
 * with empty collections.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.cn.drilldown.CallDetails;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class Change {
    public final Map<Integer, CallDetails> removed;
    public final Set<Integer> modified;
    public final Set<Integer> added;

    /**
     * The collections are stored as given, not copied, so a caller that changes them afterwards
     * changes this Change too.
     */
    Change(Map<Integer, CallDetails> removed, Set<Integer> modified, Set<Integer> added) {
        this.removed = removed;
        this.modified = modified;
        this.added = added;
    }
    
    /**
     * Shared instance for edits that touch no rows, used as the delete side of most updates.
     */
    static final Change EMPTY_CHANGE = new Change(Collections.emptyMap(), Collections.emptySet(), Collections.emptySet());

    static Change removedIndexes(Map<Integer, CallDetails> removed) {
        return new Change(removed, Collections.emptySet(), Collections.emptySet());
    }
    
    static Change modifiedIndexes(Set<Integer> modified) {
        return new Change(Collections.emptyMap(), modified, Collections.emptySet());
    }
    
    static Change addedIndexes(Set<Integer> added) {
        return new Change(Collections.emptyMap(), Collections.emptySet(), added);
    }
    
    static Change modifiedIndex(int modified) {
        return new Change(Collections.emptyMap(), Collections.singleton(modified), Collections.emptySet());
    }
    
    static Change addedIndex(int added) {
        return new Change(Collections.emptyMap(), Collections.emptySet(), Collections.singleton(added));
    }
}
