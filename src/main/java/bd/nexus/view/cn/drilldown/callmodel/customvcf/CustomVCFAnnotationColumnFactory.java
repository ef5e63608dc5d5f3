/*
 * Maps a custom INFO field's declared type to one of four column classes. Each class turns one raw
 * stored value into a typed cell value through its own getSingleValueOrNull. The type is matched
 * after trimming and lower-casing, so " Integer " and "INTEGER" both give an integer column. A
 * missing or unrecognised type falls back to a text column.
 */
package bd.nexus.view.cn.drilldown.callmodel.customvcf;

import bd.nexus.admin.customdata.CustomVcfTypeField;
import bd.nexus.view.cn.drilldown.callmodel.DataColumn;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Picks the column kind for a custom VCF INFO field from its VCF value type: Integer, Float and
 * Flag fields hold numbers and booleans, Character and String fields (and any other type) text.
 */
public final class CustomVCFAnnotationColumnFactory {

    /**
     * Only the static factory method is used, so no instances are made.
     */
    private CustomVCFAnnotationColumnFactory() {
    }

    public static DataColumn createColumn(SampleCallModel callModel, TableColumnExt column, CustomVcfTypeField fieldInfo) {
        String type = fieldInfo.getFieldType() == null ? "" : fieldInfo.getFieldType().trim();
        switch (type.toLowerCase()) {
            case "integer":
                return new IntegerColumn(callModel, column, fieldInfo);
            case "float":
                return new FloatColumn(callModel, column, fieldInfo);
            case "flag":
                return new FlagColumn(callModel, column, fieldInfo);
            default:
                return new StringColumn(callModel, column, fieldInfo);
        }
    }

    private static class IntegerColumn extends AbstractCustomVcfAnnotationColumn<Long> {
        IntegerColumn(SampleCallModel callModel, TableColumnExt column, CustomVcfTypeField fieldInfo) {
            super(callModel, column, fieldInfo);
        }

        @Override
        protected Long getSingleValueOrNull(Object value) {
            // Number values convert with longValue.
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            try {
                // Text is parsed as a double and rounded to the nearest long. Examples: "3.6"
                // gives 4, "2.5" gives 3 and "1e3" gives 1000. Text that doesn't parse gives null
                // instead of an error.
                return Math.round(Double.parseDouble(value.toString().trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    private static class FloatColumn extends AbstractCustomVcfAnnotationColumn<Double> {
        FloatColumn(SampleCallModel callModel, TableColumnExt column, CustomVcfTypeField fieldInfo) {
            super(callModel, column, fieldInfo);
        }

        @Override
        protected Double getSingleValueOrNull(Object value) {
            // Numbers widen to double, and text is parsed after trimming. Unparsable text gives
            // null.
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            try {
                return Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /** A flag is set when the field is present, unless it is stored as false. */
    private static class FlagColumn extends AbstractCustomVcfAnnotationColumn<Boolean> {
        FlagColumn(SampleCallModel callModel, TableColumnExt column, CustomVcfTypeField fieldInfo) {
            super(callModel, column, fieldInfo);
        }

        @Override
        protected Boolean getSingleValueOrNull(Object value) {
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            // Any non-Boolean value counts as set unless its trimmed text is "false" in any letter
            // case. Examples: "FALSE" gives false, while "0" and "yes" give true.
            return !"false".equalsIgnoreCase(value.toString().trim());
        }
    }

    private static class StringColumn extends AbstractCustomVcfAnnotationColumn<String> {
        StringColumn(SampleCallModel callModel, TableColumnExt column, CustomVcfTypeField fieldInfo) {
            super(callModel, column, fieldInfo);
        }

        @Override
        protected String getSingleValueOrNull(Object value) {
            // Any value is kept as its toString text, with no parsing.
            return value.toString();
        }
    }
}
