/*
 * Base for table columns that have a name and a value type and produce a value either from a row
 * index or from an SV event, both of which subclasses implement. Sorting uses SampleCallModel's
 * default DataValue comparator unless a subclass overrides getComparator.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.Comparator;

public abstract class SimpleDataColumn<T> {
    private final String name;
    private final Class<T> dataClass;

    public SimpleDataColumn(String name, Class<T> dataClass) {
        this.name = name;
        this.dataClass = dataClass;
    }

    public String getName() {
        return this.name;
    }

    public Class<T> getDataClass() {
        return this.dataClass;
    }

    public abstract T getValueAt(int row);

    public abstract T getValueAt(SvEventDetails svDetails);

    public Comparator<SampleCallModel.DataValue> getComparator() {
        return SampleCallModel.DefaultDataValueComparator;
    }
}
