/*
 * An immutable description of one variant kind; its value links it to stored call values. The
 * package-private constructor keeps instances inside this package, and toString gives the bare
 * name so it can be shown directly.
 */
package bd.dbentities;

/**
 * A kind of sequence variant: its name, the call value it is stored as, the colour it is drawn in
 * ("#RRGGBB") and whether event filters show it by default.
 */
public final class SeqVarEvent {

    private final String name;
    private final int value;
    private final String color;
    private final boolean filterDefault;

    SeqVarEvent(String name, int value, String color, boolean filterDefault) {
        this.name = name;
        this.value = value;
        this.color = color;
        this.filterDefault = filterDefault;
    }

    public String name() {
        return name;
    }

    public int value() {
        return value;
    }

    public String color() {
        return color;
    }

    public boolean filterDefault() {
        return filterDefault;
    }

    @Override
    public String toString() {
        return name;
    }
}
