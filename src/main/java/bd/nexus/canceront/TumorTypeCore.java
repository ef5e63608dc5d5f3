/*
 * An immutable cancer type with Lombok-generated getters; TumorTypeTree links types by matching
 * parentCode to code, and toString gives "name (code)".
 */
package bd.nexus.canceront;

import lombok.Getter;

/**
 * A cancer type of an ontology: its code, the code of its parent (empty for the root) and its
 * name.
 */
@Getter
public class TumorTypeCore {
    private final String code;
    private final String parentCode;
    private final String name;

    public TumorTypeCore(String code, String parentCode, String name) {
        this.code = code;
        this.parentCode = parentCode;
        this.name = name;
    }

    @Override
    public String toString() {
        return name + " (" + code + ")";
    }
}
