/*
 * Wraps a genome whose region values are RegionData, so each annotated region carries its name and
 * a map from column to value.
 */
package legacy.bd.nexus.data;

import legacy.bd.cgh.ValuedGenome;

import java.util.Map;

/**
 * A set of annotated genome regions, such as the known copy-number variants of a build.
 */
public class AnnotatedRegions {

    private final ValuedGenome<RegionData> valuedGenome;

    public AnnotatedRegions(ValuedGenome<RegionData> valuedGenome) {
        this.valuedGenome = valuedGenome;
    }

    public ValuedGenome<RegionData> valuedGenome() {
        return valuedGenome;
    }

    /**
     * The annotation of one region: its name (an accession) and its other columns by column name.
     */
    public static class RegionData {

        private final String name;
        private final Map<String, String> attributes;

        public RegionData(String name, Map<String, String> attributes) {
            this.name = name;
            // The map is kept as given; getAttribute looks the column up in it directly.
            this.attributes = attributes;
        }

        public String getName() {
            return name;
        }

        public String getAttribute(String column) {
            return attributes.get(column);
        }

        @Override
        public String toString() {
            // Printing a RegionData gives only its name.
            return name;
        }
    }
}
