/*
 * Adds a fixed, read-only name to a value held by Property, which receives the value.
 */
package bd.nexus;

/**
 * A property with a name, such as one entry of a list of choices. Two named properties are the
 * same only when they are the same object, whatever their names and values.
 */
public class NamedProperty<T> extends Property<T> {

    private final String name;

    public NamedProperty(String name, T value) {
        super(value);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
