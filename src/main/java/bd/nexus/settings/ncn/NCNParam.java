/*
 * Immutable name and value pair; Lombok generates equals and hashCode over both fields, comparing
 * the value with its own equals.
 */
package bd.nexus.settings.ncn;

import lombok.EqualsAndHashCode;

/** One named parameter of an NCN processing setting or of one of its steps. */
@EqualsAndHashCode
public final class NCNParam {

    private final String name;
    /**
     * May hold any object, and equality of two params depends on its equals.
     */
    private final Object value;

    public NCNParam(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String name() {
        return name;
    }

    public Object value() {
        return value;
    }
}
