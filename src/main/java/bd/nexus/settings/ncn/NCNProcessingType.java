/*
 * Immutable NCN setting made of a name, top-level parameters and ordered steps. Lombok-generated
 * equals compares all three, and Scala Seq equality is element by element, so the order of steps
 * matters.
 */
package bd.nexus.settings.ncn;

import lombok.EqualsAndHashCode;

import scala.collection.Seq;

/** The NCN processing setting a sample was processed with: its parameters and its steps in order. */
@EqualsAndHashCode
public final class NCNProcessingType {

    private final String name;
    private final Seq<NCNParam> params;
    private final Seq<NCNProcessingStep> steps;

    public NCNProcessingType(String name, Seq<NCNParam> params, Seq<NCNProcessingStep> steps) {
        this.name = name;
        this.params = params;
        this.steps = steps;
    }

    public String name() {
        return name;
    }

    public Seq<NCNParam> params() {
        return params;
    }

    public Seq<NCNProcessingStep> steps() {
        return steps;
    }
}
