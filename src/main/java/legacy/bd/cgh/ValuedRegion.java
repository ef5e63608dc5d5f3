/*
 * Abstract base tying a ChromosomeRegion to a value whose storage the subclasses supply; the
 * position queries delegate to the region.
 */
package legacy.bd.cgh;

import legacy.bd.cgh.model.OrganismInfo;

import java.util.Objects;

/**
 * A chromosome region carrying a value. Regions order by their chromosome region; two are equal
 * when region and value are.
 */
public abstract class ValuedRegion<T> implements Comparable<ValuedRegion<?>> {

    private final ChromosomeRegion region;

    protected ValuedRegion(ChromosomeRegion region) {
        this.region = region;
    }

    public ChromosomeRegion getRegion() {
        return region;
    }

    public abstract T getValue();

    public abstract void setValue(T value);

    public OrganismInfo getOrganism() {
        return region.getOrganism();
    }

    public int chromosome() {
        return region.chromosome();
    }

    public double start() {
        return region.start();
    }

    public double end() {
        return region.end();
    }

    public double midpoint() {
        return region.midpoint();
    }

    @Override
    public int compareTo(ValuedRegion<?> other) {
        // Values are ignored, so two regions with the same span but different values compare 0 yet
        // are not equal; a TreeSet keeps only one of them.
        return region.compareTo(other.region);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ValuedRegion)) {
            return false;
        }
        ValuedRegion<?> that = (ValuedRegion<?>) o;
        // Any two subclasses match when region and value match, for example an IntRegion and an
        // ObjectValuedRegion holding Integer 5 on the same span.
        return region.equals(that.region) && Objects.equals(getValue(), that.getValue());
    }

    @Override
    public int hashCode() {
        // The hash follows getValue, so calling setValue on a region held in a hash-based
        // collection changes its hash.
        return 31 * region.hashCode() + Objects.hashCode(getValue());
    }

    @Override
    public String toString() {
        return region + " " + getValue();
    }
}
