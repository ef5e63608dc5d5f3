/*
 * Immutable step of an NCN setting, with Lombok-generated equals and hashCode over all four
 * fields. The operation parameters are kept apart from the step parameters, and the operation name
 * is an Option for steps that run none.
 */
package bd.nexus.settings.ncn;

import lombok.EqualsAndHashCode;

import scala.Option;
import scala.collection.Seq;

/** A step of an NCN processing setting: its parameters and, if it runs one, its operation's. */
@EqualsAndHashCode
public final class NCNProcessingStep {

    private final String name;
    private final Seq<NCNParam> stepParams;
    /**
     * Empty for a step without an operation; what operationParams then holds is set by the caller.
     */
    private final Option<String> operation;
    private final Seq<NCNParam> operationParams;

    public NCNProcessingStep(String name, Seq<NCNParam> stepParams, Option<String> operation, Seq<NCNParam> operationParams) {
        this.name = name;
        this.stepParams = stepParams;
        this.operation = operation;
        this.operationParams = operationParams;
    }

    public String name() {
        return name;
    }

    public Seq<NCNParam> stepParams() {
        return stepParams;
    }

    public Option<String> operation() {
        return operation;
    }

    public Seq<NCNParam> operationParams() {
        return operationParams;
    }
}
