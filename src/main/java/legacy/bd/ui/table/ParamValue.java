/*
 * Holds one parameter row as an immutable name, optional display name, value and three-state
 * selection flag, which ParamValues reads to fill its two table columns.
 */
package legacy.bd.ui.table;

/** One named parameter and its value, as a row of a ParamValues table. */
public class ParamValue {

    private final String name;
    private final String displayName;
    private final Object value;
    /**
     * Boolean rather than boolean, so null can mark a parameter with no selection state; callers
     * of isSelected must check for null before unboxing.
     */
    private final Boolean selected;

    /**
     * @param displayName null when the parameter has no display name of its own
     * @param selected null for a parameter that cannot be selected or deselected
     */
    public ParamValue(String name, String displayName, Object value, Boolean selected) {
        this.name = name;
        this.displayName = displayName;
        this.value = value;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Object getValue() {
        return value;
    }

    public Boolean isSelected() {
        return selected;
    }
}
