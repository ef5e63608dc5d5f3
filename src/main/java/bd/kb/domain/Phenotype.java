/*
 * A mutable pair with getters, setters and value equality; unlike its sibling beans, it has no
 * builder.
 */
package bd.kb.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An HPO term recorded with a constitutional event.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Phenotype {
    private String id;
    private String label;
}
