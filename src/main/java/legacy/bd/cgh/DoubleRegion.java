/*
 * Valued region holding a boxed Double, which may be null and can be replaced through setValue;
 * ordering and equality come from ValuedRegion.
 */
package legacy.bd.cgh;

public class DoubleRegion extends ValuedRegion<Double> {

    private Double value;

    public DoubleRegion(ChromosomeRegion region, Double value) {
        super(region);
        this.value = value;
    }

    @Override
    public Double getValue() {
        return value;
    }

    @Override
    public void setValue(Double value) {
        this.value = value;
    }
}
