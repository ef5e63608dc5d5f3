/*
 * Valued region that stores its value as a primitive int and boxes it on getValue.
 */
package legacy.bd.cgh;

import legacy.bd.cgh.model.OrganismInfo;

public class IntRegion extends ValuedRegion<Integer> {

    private int value;

    public IntRegion(ChromosomeRegion region, int value) {
        super(region);
        this.value = value;
    }

    /**
     * Builds the ChromosomeRegion directly, with no range check on start and end.
     */
    public IntRegion(OrganismInfo organism, int chromosome, double start, double end, int value) {
        this(new ChromosomeRegion(organism, chromosome, start, end), value);
    }

    @Override
    public Integer getValue() {
        return value;
    }

    @Override
    public void setValue(Integer value) {
        this.value = value;
    }
}
