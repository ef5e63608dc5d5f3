/*
 * The read-only view of a filter setting: its name, label, value and on/off state.
 */
package bd.nexus.view.preferences;

/**
 * A named filter setting of the review: its value and whether it is switched on.
 */
public interface EventFilterPreference<T> {

    String getName();

    String getDisplayName();

    T getValue();

    boolean isEnabled();
}
