/*
 * Gathers the four kinds of processing setting of a sample into one immutable value. The DNA, SNV
 * and file settings come from lookups that return scala Options, which orNull unwraps to null. The
 * NCN setting is rebuilt from a JSON file in the sample's data store. create reads all four, and
 * empty gives a value with none; the equals and hashCode that Lombok generates compare all four
 * fields.
 */
package bd.nexus;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.settings.SNVProcessingTypes$;
import bd.nexus.settings.StepAdapterBuilder;
import bd.nexus.settings.io.DNAProcessingTypes;
import bd.nexus.settings.ncn.NCNParam;
import bd.nexus.settings.ncn.NCNProcessingStep;
import bd.nexus.settings.ncn.NCNProcessingType;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import lombok.EqualsAndHashCode;

import legacy.bd.ui.table.ParamValue;

import scala.Option;
import scala.collection.JavaConversions;
import scala.collection.Seq;

/**
 * The processing settings a sample was processed with; each is null when the sample has none of
 * that kind.
 */
@EqualsAndHashCode
public final class ProcTypeInfo {

    /** Kept in the sample's data folder as {"name", "params", "steps": [{"name", "params", "operation"?, "operationParams"}]}. */
    private static final String NCN_STORED = "ncn-processing-setting.json";

    public final DNAProcessingType dnaProcType;
    public final SNVProcessingType snvProcType;
    public final FileProcessingType fileProcType;
    public final NCNProcessingType ncnProcessingType;

    private ProcTypeInfo(DNAProcessingType dnaProcType, SNVProcessingType snvProcType, FileProcessingType fileProcType,
            NCNProcessingType ncnProcessingType) {
        this.dnaProcType = dnaProcType;
        this.snvProcType = snvProcType;
        this.fileProcType = fileProcType;
        this.ncnProcessingType = ncnProcessingType;
    }

    /** Reads the settings from the server. */
    public static ProcTypeInfo create(Sample sample) {
        return new ProcTypeInfo(
                orNull(DNAProcessingTypes.getDNAProcessingType(sample)),
                orNull(SNVProcessingTypes$.MODULE$.getProcessingType(sample, NexusUser.user().systemStore().systemData())),
                orNull(FileProcessingTypes.getFileProcessingType(sample.dnaData())),
                readNcnProcessingType(sample));
    }

    public static ProcTypeInfo empty() {
        return new ProcTypeInfo(null, null, null, null);
    }

    private static <T> T orNull(Option<T> option) {
        return option.isDefined() ? option.get() : null;
    }

    private static NCNProcessingType readNcnProcessingType(Sample sample) {
        // A null result means the sample has no stored file, which is read as no NCN setting.
        JsonObject stored = sample.dnaData().dataStore().read(NCN_STORED, JsonObject.class);
        if (stored == null) {
            return null;
        }
        List<NCNProcessingStep> steps = new ArrayList<>();
        // "steps", "name", "params" and "operationParams" are required; a missing one makes a Gson
        // call fail with an exception.
        for (JsonElement element : stored.getAsJsonArray("steps")) {
            JsonObject step = element.getAsJsonObject();
            // "operation" is the only optional key; a step without it gets Option.empty().
            Option<String> operation = step.has("operation") ? Option.apply(step.get("operation").getAsString()) : Option.empty();
            steps.add(new NCNProcessingStep(step.get("name").getAsString(), ncnParams(step.getAsJsonArray("params")),
                    operation, ncnParams(step.getAsJsonArray("operationParams"))));
        }
        // The steps become an immutable scala List in their stored order.
        return new NCNProcessingType(stored.get("name").getAsString(), ncnParams(stored.getAsJsonArray("params")),
                JavaConversions.asScalaBuffer(steps).toList());
    }

    private static Seq<NCNParam> ncnParams(JsonArray stored) {
        List<NCNParam> params = new ArrayList<>();
        // StepAdapterBuilder.params turns the stored JSON array into named values, which are then
        // copied into NCNParams in the same order.
        for (ParamValue pv : StepAdapterBuilder.params(stored)) {
            params.add(new NCNParam(pv.getName(), pv.getValue()));
        }
        return JavaConversions.asScalaBuffer(params).toList();
    }
}
