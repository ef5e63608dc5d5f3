/*
 * Base for table columns that show one custom VCF annotation field of a row's sequence variant.
 * getValueAt looks up the row's details, fetches the raw annotation by the field's ID and wraps it
 * as a single or list cell value, using the subclass's getSingleValueOrNull to turn each raw
 * object into T. Structural-variant rows yield null.
 */
package bd.nexus.view.cn.drilldown.callmodel.customvcf;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.admin.customdata.CustomVcfTypeField;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.DataColumn;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.ArrayList;
import java.util.List;

import org.jdesktop.swingx.table.TableColumnExt;

abstract class AbstractCustomVcfAnnotationColumn<T extends Comparable<T>> 
        extends DataColumn<CustomAnnotationCellValue> {
    private CustomVcfTypeField fieldInfo;
    protected SampleCallModel sampleCallModel;
    
    AbstractCustomVcfAnnotationColumn(SampleCallModel callModel, TableColumnExt column, 
            CustomVcfTypeField fieldInfo) {
        super(column, CustomAnnotationCellValue.class, fieldInfo.getFieldName());
        this.fieldInfo = fieldInfo;
        this.sampleCallModel = callModel;
        column.setToolTipText(fieldInfo.getDesc());
        // The identifier comes from the field ID, not the display name, so column preferences
        // follow the field even if its name changes.
        column.setIdentifier(PrefTree.getCustomVcfPrefId(fieldInfo.getFieldID()));
        column.setHeaderValue(fieldInfo.getFieldName());
    }

    /**
     * A missing variant or a missing annotation both yield an empty cell value rather than null,
     * so callers always get an object for sequence rows.
     */
    @Override
    public CustomAnnotationCellValue<T> getValueAt(int row) {
        CallDetails det = sampleCallModel.getDetail(row);
        IAEVariant variant = det.sequenceVariant;
        if (variant != null) {
            Object valObj = variant.getCustomAnnotation(fieldInfo.getFieldID());
            if (valObj != null) {
                // List elements are converted one by one and those converting to null are dropped;
                // a three-element list whose middle item converts to null becomes a two-element
                // value.
                if (valObj instanceof List) {
                    List objList = (List)valObj;
                    List<T> castedList = new ArrayList<T>(objList.size());
                    for (Object o : objList) {
                        T v = getSingleValueOrNull(o);
                        if (v != null) {
                            castedList.add(v);
                        }
                    }
                    return new CustomAnnotationCellValue<T>(castedList);
                } else {
                    // A single value is wrapped even when conversion returns null.
                    return new CustomAnnotationCellValue<T>(getSingleValueOrNull(valObj));
                }
            }
        }
        return new CustomAnnotationCellValue<T>();
    }

    /**
     * Returns null when the raw object cannot be read as T; nulls are filtered out of lists but
     * passed through for single values.
     */
    protected abstract T getSingleValueOrNull(Object value);

    /**
     * Structural-variant rows get null here, not an empty cell value as sequence rows do.
     */
    @Override
    public CustomAnnotationCellValue<T> getValueAt(SvEventDetails svDetails) {
        return null;
    }
}
