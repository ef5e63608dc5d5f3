/*
 * General valued region holding any value type, null included; ValuedRegions.create returns this
 * class.
 */
package legacy.bd.cgh;

public class ObjectValuedRegion<T> extends ValuedRegion<T> {

    private T value;

    public ObjectValuedRegion(ChromosomeRegion region, T value) {
        super(region);
        this.value = value;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public void setValue(T value) {
        this.value = value;
    }
}
