/*
 * Holds one setting value of type T, which is null until setValue is called, for subclasses whose
 * exclude decides for each call whether it is removed.
 */
package bd.nexus.view.cn.drilldown.filter;

import bd.nexus.view.cn.drilldown.CallDetails;

/**
 * A test on a call against a setting value of type T, such as a size limit.
 */
public abstract class AbstractCallDetailsFilter<T> {

    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    /**
     * @return true if the call is to be removed
     */
    public abstract boolean exclude(CallDetails det);
}
