/*
 * Splits a region list into one list per chromosome index, held in an ArrayList whose position i
 * matches chromosome i of the organism. Lookups by index or name, allRegions and transform all
 * walk that per-chromosome list. transform and asMutable build new genomes through the private
 * constructor, which adopts the list without copying. Region chromosome indices must come from the
 * same organism, since they index the list directly.
 */
package legacy.bd.cgh;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.Fun;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Valued regions of a whole genome, kept as one list per chromosome in the organism's chromosome
 * order.
 */
public class ValuedGenome<T> {

    private final OrganismInfo organism;
    private final List<ValuedRegionList<T>> chromosomes;

    public ValuedGenome(ValuedRegionList<T> regions) {
        this(regions.getOrganism(), regions);
    }

    /**
     * Splits the regions by chromosome, keeping their order within each chromosome.
     */
    public ValuedGenome(OrganismInfo organism, ValuedRegionList<T> regions) {
        this.organism = organism;
        List<ValuedRegionListBuilder<T>> builders = new ArrayList<>();
        // Creates one builder per chromosome so every index gets a list, empty chromosomes
        // included.
        for (int chrom = 0; chrom < organism.chromosomes().length; chrom++) {
            builders.add(ValuedRegionLists.create(organism));
        }
        for (ValuedRegion<T> region : regions) {
            // A chromosome index outside 0 to count minus one throws IndexOutOfBoundsException.
            builders.get(region.chromosome()).add(region);
        }
        this.chromosomes = new ArrayList<>(builders.size());
        for (ValuedRegionListBuilder<T> builder : builders) {
            chromosomes.add(builder.extract());
        }
    }

    /**
     * Lists keyed by chromosome name; chromosomes without an entry get an empty list.
     */
    public ValuedGenome(OrganismInfo organism, Map<String, ValuedRegionList<T>> byChromosomeName) {
        this.organism = organism;
        this.chromosomes = new ArrayList<>(organism.chromosomes().length);
        // Map keys that are not chromosome names of the organism are never read; the lists found
        // are stored without copying.
        for (String name : organism.chromosomeNames()) {
            ValuedRegionList<T> list = byChromosomeName.get(name);
            chromosomes.add(list != null ? list : ValuedRegionLists.createEmpty(organism));
        }
    }

    /**
     * Adopts the list as is; its position i must hold chromosome i.
     */
    private ValuedGenome(List<ValuedRegionList<T>> chromosomes, OrganismInfo organism) {
        this.organism = organism;
        this.chromosomes = chromosomes;
    }

    public ValuedRegionList<T> get(int chromosome) {
        return chromosomes.get(chromosome);
    }

    public ValuedRegionList<T> get(String chromName) {
        // An unknown name gives index -1, and get(-1) throws IndexOutOfBoundsException.
        return chromosomes.get(organism.getChromosomeIndex(chromName));
    }

    /** The chromosome names in genome order. */
    public List<String> orderedChromosomes() {
        List<String> names = new ArrayList<>(chromosomes.size());
        for (int chrom = 0; chrom < chromosomes.size(); chrom++) {
            names.add(organism.getChromosome(chrom).name);
        }
        return names;
    }

    /** Number of regions over all chromosomes. */
    public int size() {
        // Recomputed on every call by summing each chromosome list.
        int size = 0;
        for (ValuedRegionList<T> list : chromosomes) {
            size += list.size();
        }
        return size;
    }

    /** All regions in one list, chromosome by chromosome. */
    public ValuedRegionList<T> allRegions() {
        // Pre-sized with size(). Regions are added from chromosome 0 first, then 1, and so on.
        ValuedRegionListBuilder<T> builder = ValuedRegionLists.create(organism, size());
        for (ValuedRegionList<T> list : chromosomes) {
            for (ValuedRegion<T> region : list) {
                builder.add(region);
            }
        }
        return builder.extract();
    }

    public ValuedRegionList<T> getOverlapping(ChromosomeRegion region) {
        return get(region.chromosome()).getOverlapping(region.start(), region.end());
    }

    /** The same regions with each value mapped by f. */
    public <R> ValuedGenome<R> transform(Fun<? super T, ? extends R> f) {
        // Each region keeps its ChromosomeRegion object and gets f's result as its value. f is
        // called once per region, and null values are passed to it unchanged.
        List<ValuedRegionList<R>> transformed = new ArrayList<>(chromosomes.size());
        for (ValuedRegionList<T> list : chromosomes) {
            ValuedRegionListBuilder<R> builder = ValuedRegionLists.create(organism, list.size());
            for (ValuedRegion<T> region : list) {
                builder.add(ValuedRegions.create(region.getRegion(), f.eval(region.getValue())));
            }
            transformed.add(builder.extract());
        }
        return new ValuedGenome<>(transformed, organism);
    }

    /**
     * A genome whose chromosome lists can have regions inserted and deleted. Lists that are
     * already mutable are shared, the others are copied. U lets a genome whose value type could
     * not be inferred (an empty one, say) take the type the caller expects.
     */
    @SuppressWarnings("unchecked")
    public <U extends T> ValuedGenome<U> asMutable() {
        List<ValuedRegionList<T>> mutable = new ArrayList<>(chromosomes.size());
        for (ValuedRegionList<T> list : chromosomes) {
            mutable.add(list instanceof ValuedRegionLists.MutableValuedRegionList
                    ? list
                    : new ValuedRegionLists.MutableValuedRegionList<>(list));
        }
        // The cast checks no values and relies on U matching what the lists hold. Lists that were
        // already mutable are shared, so edits through either genome show in both.
        return (ValuedGenome<U>) new ValuedGenome<>(mutable, organism);
    }
}
