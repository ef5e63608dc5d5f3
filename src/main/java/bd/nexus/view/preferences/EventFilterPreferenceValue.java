/*
 * Base class for one filter setting owned by a PrefTree. The setters compare the new state with
 * the current one and call markChanged only on a real change. markChanged is the single place
 * where the tree hears about changes, and subclasses can override it.
 */
package bd.nexus.view.preferences;

import bd.nexus.view.cn.preftree.PrefTree;

import java.util.Objects;

/**
 * A filter setting held by a PrefTree. The name is the stored identifier; the display name is
 * the label shown for it. Each real change is reported to the tree through markChanged, which
 * marks the filters category by default.
 */
public class EventFilterPreferenceValue<T> implements EventFilterPreference<T> {

    /**
     * Shared with subclasses so they can report changes to the tree under other categories.
     */
    protected final PrefTree prefTree;
    private final String name;
    private final String displayName;
    private boolean enabled;
    /**
     * Protected so subclasses can replace the value without going through setValue and its change
     * marking.
     */
    protected T value;

    public EventFilterPreferenceValue(PrefTree prefTree, String name, String displayName, boolean enabled, T value) {
        this.prefTree = prefTree;
        this.name = name;
        this.displayName = displayName;
        this.enabled = enabled;
        this.value = value;
    }

    public EventFilterPreferenceValue(PrefTree prefTree, String name, boolean enabled, T value) {
        this(prefTree, name, name, enabled, value);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        // Objects.equals lets null be compared, so setting null over null marks nothing.
        if (!Objects.equals(this.value, value)) {
            this.value = value;
            markChanged();
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            markChanged();
        }
    }

    protected void markChanged() {
        // Subclasses can override this to mark a different category.
        prefTree.markPrefChanged(PrefChangeCategory.FILTERS);
    }

    @Override
    public String toString() {
        // A disabled setting named "x" with value 5 prints "x=5 (disabled)".
        return name + "=" + value + (enabled ? "" : " (disabled)");
    }
}
