/*
 * Converts processing settings between their stored JSON form and the ParamValues/StepAdapter
 * objects, and compares and formats them. steps and params read JSON, and the two toJson overloads
 * write it in the shape those readers expect. The write side drops members that hold defaults: a
 * displayName equal to the name, a null value, a null selection. Read back, these give the same
 * defaults again. sameParams and sameSteps give ParameterizedProcessingType its equality, and
 * displayValues gives its display form.
 */
package bd.nexus.settings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.ui.table.ParamValue;
import legacy.bd.ui.table.ParamValues;

/**
 * Builds the steps and parameters of processing settings from their stored JSON form and writes
 * them back. A parameter is {"name", "displayName"?, "value", "selected"?}; a step is {"name",
 * "params": [...], "operation"?: {"name", "params": [...]}}.
 */
public final class StepAdapterBuilder {

    /**
     * Only exposed through SNV_FILTER_STEP(); nothing here matches it.
     */
    private static final String SNV_FILTER_STEP = "Allele Frequency Filter";
    /**
     * Step name that, together with an aneusomy operation name, selects a dedicated operation
     * class when reading.
     */
    private static final String ANEUSOMY_STEP = "Aneusomy";

    private StepAdapterBuilder() {
    }

    /** The step of a sequence-variant setting that filters variants by population frequency. */
    public static String SNV_FILTER_STEP() {
        return SNV_FILTER_STEP;
    }

    public static List<StepAdapter<?>> steps(JsonArray stored) {
        List<StepAdapter<?>> steps = new ArrayList<>();
        // A missing array yields an empty list, so a setting without steps still loads.
        if (stored != null) {
            for (JsonElement element : stored) {
                steps.add(step(element.getAsJsonObject()));
            }
        }
        return steps;
    }

    private static StepAdapter<?> step(JsonObject stored) {
        // Every stored step must have a "name"; the step's common parameters may be absent and
        // then form an empty table.
        String name = stored.get("name").getAsString();
        ParamValues common = new ParamValues(params(stored.getAsJsonArray("params")));
        JsonObject op = stored.getAsJsonObject("operation");
        // A step with no stored operation gets a null operation, which toJson and sameSteps both
        // treat as "no operation".
        if (op == null) {
            return new StepAdapter<>(name, common, null);
        }
        String opName = op.get("name").getAsString();
        ParamValues opParams = new ParamValues(params(op.getAsJsonArray("params")));
        // Only the "Aneusomy" step maps to the aneusomy classes; another step whose operation
        // carries the same name falls through to the generic Operation.
        if (ANEUSOMY_STEP.equals(name) && AneusomyWithArmsOperationType.DISPLAY_NAME.equals(opName)) {
            return new StepAdapter<>(name, common, new AneusomyWithArmsOperationType(opParams));
        }
        if (ANEUSOMY_STEP.equals(name) && AneusomyOperationType.DISPLAY_NAME.equals(opName)) {
            return new StepAdapter<>(name, common, new AneusomyOperationType(opParams));
        }
        // Any other operation keeps just its name and parameters, which is all that toJson writes
        // back, so reading and writing preserves it.
        return new StepAdapter<>(name, common, new Operation(opName, opParams));
    }

    public static List<ParamValue> params(JsonArray stored) {
        List<ParamValue> params = new ArrayList<>();
        if (stored != null) {
            for (JsonElement element : stored) {
                JsonObject p = element.getAsJsonObject();
                String name = p.get("name").getAsString();
                // A missing displayName becomes the name itself, mirroring toJson, which omits it
                // when the two match.
                String displayName = p.has("displayName") ? p.get("displayName").getAsString() : name;
                // Selection stays null when absent, meaning "no selection" rather than false.
                Boolean selected = p.has("selected") ? p.get("selected").getAsBoolean() : null;
                params.add(new ParamValue(name, displayName, value(p.get("value")), selected));
            }
        }
        return params;
    }

    /** Whole numbers become Integer or Long, other numbers Double. */
    private static Object value(JsonElement stored) {
        // A missing member and a JSON null both give a null value.
        if (stored == null || stored.isJsonNull()) {
            return null;
        }
        JsonPrimitive p = stored.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            String text = p.getAsString();
            // Only plain digit strings count as whole: "5" gives Integer 5, "3000000000" gives
            // Long, and "5.0", "0.25" or "1e3" give Double. A digit string beyond the long range
            // makes parseLong throw NumberFormatException.
            if (text.matches("-?\\d+")) {
                long whole = Long.parseLong(text);
                // The cast round-trips only when the value fits in an int, for example 42, but not
                // 3000000000.
                if (whole == (int) whole) {
                    return (int) whole;
                }
                return whole;
            }
            return p.getAsDouble();
        }
        // Any other primitive is kept as its string. A stored object or array here makes
        // getAsJsonPrimitive throw.
        return p.getAsString();
    }

    public static JsonArray toJson(ParamValues params) {
        JsonArray stored = new JsonArray();
        for (int i = 0; i < params.getRowCount(); i++) {
            ParamValue pv = params.getAt(i);
            JsonObject p = new JsonObject();
            p.addProperty("name", pv.getName());
            // A displayName equal to the name is not written, because params restores it from the
            // name.
            if (pv.getDisplayName() != null && !pv.getDisplayName().equals(pv.getName())) {
                p.addProperty("displayName", pv.getDisplayName());
            }
            Object value = pv.getValue();
            if (value instanceof Boolean) {
                p.addProperty("value", (Boolean) value);
            } else if (value instanceof Number) {
                p.addProperty("value", (Number) value);
            } else if (value != null) {
                // Any other type is written as its toString and read back as a plain String, not
                // its original type.
                p.addProperty("value", value.toString());
            }
            // Selection is written only when set, matching params, which reads a missing flag as
            // null.
            if (pv.isSelected() != null) {
                p.addProperty("selected", pv.isSelected());
            }
            stored.add(p);
        }
        return stored;
    }

    /** The steps of the setting in their stored form. */
    public static JsonArray toJson(ProcessingType type) {
        JsonArray stored = new JsonArray();
        for (String stepName : type.getStepNames()) {
            StepAdapter<?> step = type.getStepAdapter(stepName);
            JsonObject s = new JsonObject();
            // The step's displayName is written as "name", and step uses it as the step name when
            // reading.
            s.addProperty("name", step.displayName());
            s.add("params", toJson(step.getCommonParamValues()));
            OperationType<?> op = step.getSelectedOperationType();
            if (op != null) {
                JsonObject o = new JsonObject();
                o.addProperty("name", op.getDisplayName());
                // Always writes a params array, even an empty one, so the operation reads back
                // with an empty table rather than failing.
                o.add("params", toJson(op.getParamTableModel()));
                s.add("operation", o);
            }
            stored.add(s);
        }
        return stored;
    }

    /** The parameters with each value as it is shown: Yes or No, numbers without trailing zeros. */
    public static ParamValues displayValues(ParamValues params) {
        // Builds a new table, so the values passed in are left as they are.
        List<ParamValue> shown = new ArrayList<>();
        for (int i = 0; i < params.getRowCount(); i++) {
            ParamValue pv = params.getAt(i);
            shown.add(new ParamValue(pv.getName(), pv.getDisplayName(), displayValue(pv.getValue()), pv.isSelected()));
        }
        return new ParamValues(shown);
    }

    private static String displayValue(Object value) {
        if (value == null) {
            // A null value is shown as an empty string.
            return "";
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "Yes" : "No";
        }
        if (value instanceof Double || value instanceof Float) {
            // Double 0.50 shows as "0.5" and 0.0 as "0". For 100.0, stripping zeros gives 1E+2
            // with a negative scale, so toPlainString is used to print "100".
            BigDecimal number = BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros();
            return number.scale() < 0 ? number.toPlainString() : number.toString();
        }
        // Integers, longs and strings go through toString unchanged.
        return value.toString();
    }

    /** Same names, display names, values and selection, in the same order. */
    public static boolean sameParams(ParamValues a, ParamValues b) {
        // Equal row counts are checked first so the loop can index both tables.
        if (a.getRowCount() != b.getRowCount()) {
            return false;
        }
        for (int i = 0; i < a.getRowCount(); i++) {
            ParamValue x = a.getAt(i);
            ParamValue y = b.getAt(i);
            // Values are compared with equals, so Integer 5, Long 5 and Double 5.0 are three
            // different values here.
            if (!x.getName().equals(y.getName())
                    || !Objects.equals(x.getDisplayName(), y.getDisplayName())
                    || !Objects.equals(x.getValue(), y.getValue())
                    || !Objects.equals(x.isSelected(), y.isSelected())) {
                return false;
            }
        }
        return true;
    }

    /** Same steps in the same order, each with the same parameters and operation. */
    public static boolean sameSteps(ProcessingType a, ProcessingType b) {
        // Compares the names as ordered arrays, so the same steps in a different order are
        // unequal. The lookups below rely on both having every name.
        if (!Arrays.equals(a.getStepNames(), b.getStepNames())) {
            return false;
        }
        for (String stepName : a.getStepNames()) {
            StepAdapter<?> x = a.getStepAdapter(stepName);
            StepAdapter<?> y = b.getStepAdapter(stepName);
            if (!sameParams(x.getCommonParamValues(), y.getCommonParamValues())) {
                return false;
            }
            OperationType<?> xo = x.getSelectedOperationType();
            OperationType<?> yo = y.getSelectedOperationType();
            // When either operation is null, they match only if both are null.
            if (xo == null || yo == null) {
                if (xo != yo) {
                    return false;
                }
            } else if (!xo.getDisplayName().equals(yo.getDisplayName())
                    || !sameParams(xo.getParamTableModel(), yo.getParamTableModel())) {
                return false;
            }
        }
        return true;
    }

    /** An operation of a step that runs no operation family of its own. */
    private static final class Operation implements OperationType<Operation> {

        private final String displayName;
        private final ParamValues params;

        Operation(String displayName, ParamValues params) {
            this.displayName = displayName;
            this.params = params;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public ParamValues getParamTableModel() {
            return params;
        }
    }
}
