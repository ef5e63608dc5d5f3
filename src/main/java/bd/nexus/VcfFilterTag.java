package bd.nexus;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A value of the FILTER column of a VCF record that the program knows. A FILTER value holds one or
 * more tags separated by ";" ("PASS", "LowQual;LowDepth"); "." or nothing means no tags.
 */
public enum VcfFilterTag {
    PASS,
    LowQual,
    LowDepth,
    LowVAF,
    Masked;

    private static final String SEPARATOR = ";";
    private static final String MISSING = ".";

    /** Splits a FILTER value into the tags known by their exact name and the other tags, in order. */
    public static DeserializedVcfFilterTagsResult deserializeSet(String filterValue) {
        Set<VcfFilterTag> accepted = EnumSet.noneOf(VcfFilterTag.class);
        List<String> remaining = new ArrayList<>();
        if (filterValue != null) {
            for (String rawTag : filterValue.split(SEPARATOR)) {
                String tag = rawTag.trim();
                if (tag.isEmpty() || tag.equals(MISSING)) {
                    continue;
                }
                Optional<VcfFilterTag> known = Stream.of(values()).filter(t -> t.name().equals(tag)).findFirst();
                if (known.isPresent()) {
                    accepted.add(known.get());
                } else {
                    remaining.add(tag);
                }
            }
        }
        return new DeserializedVcfFilterTagsResult(accepted, remaining);
    }

    /** The known tag written in another case or with separators: "lowqual", "Low_Qual", "LOW-QUAL". */
    public static Optional<VcfFilterTag> deserializeRelaxed(String rawTag) {
        String key = relaxedKey(rawTag);
        return Stream.of(values()).filter(t -> relaxedKey(t.name()).equals(key)).findFirst();
    }

    /** The FILTER value of the known tags followed by the other tags; null sets count as empty. */
    public static String serializeSetWithAddition(Set<VcfFilterTag> accepted, List<String> additional) {
        Stream<String> known = accepted == null ? Stream.empty() : accepted.stream().map(Enum::name);
        Stream<String> others = additional == null ? Stream.empty() : additional.stream();
        return Stream.concat(known, others).collect(Collectors.joining(SEPARATOR));
    }

    private static String relaxedKey(String tag) {
        return tag.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
    }

    /** The tags of a FILTER value: the known ones and the rest as written. Both can be changed. */
    public static class DeserializedVcfFilterTagsResult {

        private final Set<VcfFilterTag> acceptedTags;
        private final List<String> remainingTags;

        DeserializedVcfFilterTagsResult(Set<VcfFilterTag> acceptedTags, List<String> remainingTags) {
            this.acceptedTags = acceptedTags;
            this.remainingTags = remainingTags;
        }

        public Set<VcfFilterTag> getAcceptedTags() {
            return acceptedTags;
        }

        public List<String> getRemainingTags() {
            return remainingTags;
        }
    }
}
