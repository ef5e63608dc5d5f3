/*
 * Stand-in for the server's sample queries over one project: the searches run on the samples the
 * stand-in keeps (samples/<project>/ in its data folder, read as Sample and DNASampleData), and the
 * similar-case queries compare the stored copy-number and allelic calls of the processed samples
 * (data/cn-calls.tsv and data/snp-calls.tsv, with their classification and notes layers).
 */
package bd.domainentities.query;

import bd.dbentities.EventConstants;
import bd.dbentities.core.DataStore;
import bd.dbentities.query.QueryClient;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Note;
import bd.domainentities.core.Sample;
import bd.domainentities.core.WorkflowStage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import scala.Enumeration;
import scala.Option;
import scala.Tuple2;
import scala.collection.JavaConverters;
import scala.collection.Seq;
import scala.collection.immutable.Set;

public class DomainQueryClient {

    /** The workflow stage by which searches find locked samples. */
    private static final String LOCKED_STAGE = "Locked";

    private static final String CN = "cn";
    private static final String SNP = "snp";

    private final DataStore projectData;

    public DomainQueryClient(String project) {
        this.projectData = new DataStore("samples/" + project);
    }

    /**
     * The names of the samples that match every criterion, in the order the sort criteria give
     * (by name when there are none). Each pair holds the wanted and the unwanted values; an empty
     * unwanted set means no filter. The text must occur in the name, display name or a factor
     * value; each word of it counts. The sample types are the keys of sampleTypeToBuild (all when
     * empty), and a sample whose build is known must have its type's build. Query strings, empty
     * for no filter: attributes "Factor=value1|value2;Factor2=value3" (every factor must have
     * one of its values, * for any value), cancer types "type1|type2" (the OncoTree or WHO
     * cancer type factor holds one of them), phenotypes "HP:0000001|HP:0000002" (the phenotype
     * factor holds one of them).
     */
    public Seq<String> retrieveSamples(String query,
                                       Tuple2<Set<String>, Set<String>> stages,
                                       Tuple2<Set<String>, Set<String>> processingTypes,
                                       boolean excludeSamplesWithoutProcessingType,
                                       Tuple2<Set<String>, Set<String>> status,
                                       scala.collection.Map<String, String> sampleTypeToBuild,
                                       String attributeQueryString,
                                       String cancerTypeQueryString,
                                       String phenotypeQueryString,
                                       QueryClient.SampleSortCriteria sampleSortCriteria) {
        Map<String, String> typeToBuild = JavaConverters.mapAsJavaMapConverter(sampleTypeToBuild).asJava();
        List<Sample> found = new ArrayList<>();
        for (Sample sample : samples()) {
            DNASampleData dna = sample.dnaData();
            String build = dna.getBuild();
            if (!typeToBuild.isEmpty() && (!typeToBuild.containsKey(sample.sampleType())
                    || !build.isEmpty() && !build.equals(typeToBuild.get(sample.sampleType())))) {
                continue;
            }
            String processingType = dna.getProcessingSettingName();
            if (processingType.isEmpty() ? excludeSamplesWithoutProcessingType : !passes(processingTypes, processingType)) {
                continue;
            }
            if (passes(stages, stage(sample)) && passes(status, status(dna)) && hasText(sample, query)
                    && matchesAttributes(sample, attributeQueryString)
                    && holdsAny(sample, cancerTypeQueryString, Sample.CANCER_ONCOTREE(), Sample.CANCER_WHO())
                    && holdsAny(sample, phenotypeQueryString, Sample.PHENOTYPES())) {
                found.add(sample);
            }
        }
        found.sort(sampleOrder(sampleSortCriteria));
        return names(found);
    }

    /** The samples of that type that any of their decision trees name. */
    public Seq<String> retrieveSamplesUsingDecisionTree(String treeName, String sampleType) {
        List<Sample> found = new ArrayList<>();
        for (Sample sample : samples()) {
            DNASampleData dna = sample.dnaData();
            if (sample.sampleType().equals(sampleType) && (treeName.equals(dna.getArrayDecisionTreeName())
                    || treeName.equals(dna.seqvarData().getSeqVarDecisionTreeName())
                    || treeName.equals(dna.svData().getSvDecisionTreeName()))) {
                found.add(sample);
            }
        }
        return names(found);
    }

    /** The samples (of that type, when one is given) with an event classified so. */
    public Seq<String> retrieveSampleHavingClassification(String classification, Option<String> sampleType) {
        List<Sample> found = new ArrayList<>();
        for (Sample sample : samples()) {
            if (sampleType.isDefined() && !sample.sampleType().equals(sampleType.get())) {
                continue;
            }
            for (String file : projectData.list(sample.name() + "/data")) {
                if (file.endsWith("classifications.tsv")
                        && rows(sample.name() + "/data/" + file).stream().anyMatch(row -> classification.equals(row[row.length - 1]))) {
                    found.add(sample);
                    break;
                }
            }
        }
        return names(found);
    }

    /**
     * For each copy-number and allelic event of the sample on that chromosome, how many other
     * similar-case samples have a matching event.
     */
    public NumberOfMatchedSamples retrieveNumberOfMatchedSamples(String sampleName, String chromosome,
                                                                 QueryClient.SimilarityParams params) {
        List<Sample> others = similarCaseSamples(params).stream()
                .filter(s -> !s.name().equals(sampleName))
                .collect(Collectors.toList());
        Map<Sample, List<Call>> otherCalls = new LinkedHashMap<>();
        for (Sample other : others) {
            otherCalls.put(other, calls(other.name(), chromosome));
        }
        Map<String, List<NumberOfMatchedSamples.RegionWithMatches>> regions = new LinkedHashMap<>();
        for (Call call : calls(sampleName, chromosome)) {
            String eventType = call.eventType();
            if (eventType == null) {
                continue;
            }
            int count = 0;
            for (List<Call> calls : otherCalls.values()) {
                if (calls.stream().anyMatch(c -> matches(c, eventType, call.start, call.end, params))) {
                    count++;
                }
            }
            regions.computeIfAbsent(eventType, t -> new ArrayList<>())
                    .add(new NumberOfMatchedSamples.RegionWithMatches(call.start, call.end, count));
        }
        return new NumberOfMatchedSamples(regions, new LinkedHashMap<>());
    }

    /**
     * The similar-case samples with events of that type that overlap the region, with those
     * events; at most resultLimit samples (all when null), in the order of the sort key.
     */
    public SamplesWithSimilarCaseData retrieveSamplesWithSimilarCaseData(String callType, String chromosome,
                                                                         int start, int end,
                                                                         QueryClient.SimilarityParams params,
                                                                         Integer resultLimit,
                                                                         Enumeration.Value sortKey) {
        List<Hit> hits = new ArrayList<>();
        for (Sample sample : similarCaseSamples(params)) {
            List<Call> similar = calls(sample.name(), chromosome).stream()
                    .filter(c -> matches(c, callType, start, end, params))
                    .collect(Collectors.toList());
            if (!similar.isEmpty()) {
                double best = similar.stream().mapToDouble(c -> score(c, start, end)).max().getAsDouble();
                hits.add(new Hit(sample, similar, best));
            }
        }
        hits.sort(hitOrder(sortKey));
        LinkedHashMap<String, SamplesWithSimilarCaseData.SampleData> result = new LinkedHashMap<>();
        for (Hit hit : hits.subList(0, resultLimit == null ? hits.size() : Math.min(resultLimit, hits.size()))) {
            List<SamplesWithSimilarCaseData.RegClsNotesData> events = hit.calls.stream()
                    .map(c -> new SamplesWithSimilarCaseData.RegClsNotesData(c.start, c.end, c.value, c.classification,
                            Note.parseNotes(c.notes)))
                    .collect(Collectors.toList());
            result.put(hit.sample.name(), new SamplesWithSimilarCaseData.SampleData(hit.sample.sampleType(),
                    new Date(hit.processed), factors(hit.sample), events));
        }
        return new SamplesWithSimilarCaseData(result);
    }

    private List<Sample> samples() {
        List<Sample> samples = new ArrayList<>();
        for (String name : projectData.list("")) {
            if (projectData.exists(name + "/sample.json")) {
                samples.add(Sample.loadSample(projectData, name));
            }
        }
        return samples;
    }

    /** The processed samples of the parameters' sample types, duplicates only when included. */
    private List<Sample> similarCaseSamples(QueryClient.SimilarityParams params) {
        List<String> types = Arrays.asList(params.sampleTypeNames());
        return samples().stream()
                .filter(s -> types.isEmpty() || types.contains(s.sampleType()))
                .filter(s -> params.includeDuplicates() || !s.isDuplicate())
                .filter(s -> s.dnaData().isProcessed())
                .collect(Collectors.toList());
    }

    private static Seq<String> names(List<Sample> samples) {
        List<String> names = samples.stream().map(Sample::name).collect(Collectors.toList());
        return JavaConverters.asScalaBufferConverter(names).asScala();
    }

    private static boolean passes(Tuple2<Set<String>, Set<String>> wantedAndUnwanted, String value) {
        return wantedAndUnwanted._2().isEmpty() || wantedAndUnwanted._1().contains(value);
    }

    private static String stage(Sample sample) {
        if (sample.isLocked()) {
            return LOCKED_STAGE;
        }
        String stage = sample.dnaData().getWorkflowStage();
        return stage == null || stage.isEmpty() ? WorkflowStage.NOT_REVIEWED() : stage;
    }

    private static String status(DNASampleData dna) {
        if (dna.containsError()) {
            return DNASampleData.ERROR();
        }
        String status = dna.getAttributeValue(DNASampleData.STATUS());
        return status.isEmpty() ? DNASampleData.UNPROCESSED() : status;
    }

    private static Map<String, String> factors(Sample sample) {
        Map<String, String> factors = new LinkedHashMap<>();
        for (String name : sample.factorNames()) {
            factors.put(name, sample.factorValue(name));
        }
        return factors;
    }

    private static boolean hasText(Sample sample, String query) {
        if (query == null || query.trim().isEmpty()) {
            return true;
        }
        List<String> texts = new ArrayList<>(factors(sample).values());
        texts.add(sample.name());
        for (String word : query.trim().toLowerCase().split("\\s+")) {
            if (texts.stream().noneMatch(t -> t.toLowerCase().contains(word))) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesAttributes(Sample sample, String attributeQuery) {
        if (attributeQuery == null || attributeQuery.trim().isEmpty()) {
            return true;
        }
        for (String clause : attributeQuery.split(";")) {
            int eq = clause.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String value = sample.factorValue(clause.substring(0, eq).trim());
            boolean any = false;
            for (String wanted : clause.substring(eq + 1).split("\\|")) {
                wanted = wanted.trim();
                any |= wanted.equals("*") ? !value.isEmpty() : wanted.equalsIgnoreCase(value.trim());
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    /** Whether one of the factors lists one of the query's terms; true for an empty query. */
    private static boolean holdsAny(Sample sample, String query, String... factorNames) {
        if (query == null || query.trim().isEmpty()) {
            return true;
        }
        for (String factorName : factorNames) {
            for (String held : sample.factorValue(factorName).split("[;,]")) {
                for (String term : query.split("\\|")) {
                    if (!held.trim().isEmpty() && held.trim().equalsIgnoreCase(term.trim())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static Comparator<Sample> sampleOrder(QueryClient.SampleSortCriteria criteria) {
        Comparator<Sample> byName = Comparator.comparing(Sample::name, String.CASE_INSENSITIVE_ORDER);
        if (criteria == null) {
            return byName;
        }
        Comparator<Sample> order;
        switch (criteria.sortKey()) {
            case SAMPLE_TYPE:
                order = Comparator.comparing(Sample::sampleType, String.CASE_INSENSITIVE_ORDER).thenComparing(byName);
                break;
            case DATE_CREATED:
                order = Comparator.comparingLong((Sample s) -> s.dnaData().getCreationStartTime()).thenComparing(byName);
                break;
            case DATE_PROCESSED:
                order = Comparator.comparingLong((Sample s) -> s.dnaData().getProcEndTimestamp()).thenComparing(byName);
                break;
            default:
                order = byName;
        }
        return criteria.descending() ? order.reversed() : order;
    }

    private static Comparator<Hit> hitOrder(Enumeration.Value sortKey) {
        Comparator<Hit> byName = Comparator.comparing((Hit h) -> h.sample.name(), String.CASE_INSENSITIVE_ORDER);
        if (QueryClient.SortKey$.MODULE$.SIMILARITY().equals(sortKey)) {
            return Comparator.comparingDouble((Hit h) -> h.score).reversed().thenComparing(byName);
        }
        if (QueryClient.SortKey$.MODULE$.PROCESSED_DATE().equals(sortKey)) {
            return Comparator.comparingLong((Hit h) -> h.processed).reversed().thenComparing(byName);
        }
        return byName;
    }

    /**
     * Whether the call is of that event type (or, for a CN-agnostic query, any copy-number call
     * for a copy-number type) and overlaps the region with at least the minimum score.
     */
    private static boolean matches(Call call, String eventType, int start, int end, QueryClient.SimilarityParams params) {
        String type = call.eventType();
        if (type == null) {
            return false;
        }
        boolean sameType = type.equalsIgnoreCase(eventType)
                || params.cnAgnostic() && call.kind.equals(CN) && isCnEventType(eventType);
        if (!sameType || Math.min(end, call.end) < Math.max(start, call.start)) {
            return false;
        }
        Option<Double> minimum = params.minimumSimilarityScore();
        return minimum.isEmpty() || score(call, start, end) >= minimum.get();
    }

    private static boolean isCnEventType(String eventType) {
        return EventConstants.LOSS().equalsIgnoreCase(eventType) || EventConstants.GAIN().equalsIgnoreCase(eventType);
    }

    /** The overlap of the two regions over the longer of them, 0 to 1. */
    private static double score(Call call, int start, int end) {
        long overlap = Math.min(end, call.end) - Math.max(start, call.start) + 1L;
        long longer = Math.max(end - start + 1L, call.end - call.start + 1L);
        return overlap <= 0 ? 0 : (double) overlap / longer;
    }

    /** The sample's copy-number and allelic calls on that chromosome, with their review layers. */
    private List<Call> calls(String sampleName, String chromosome) {
        List<Call> calls = new ArrayList<>();
        for (String kind : new String[]{CN, SNP}) {
            String data = sampleName + "/data/" + kind;
            List<String[]> rows = rows(data + "-calls.tsv");
            List<String[]> classifications = rows(data + "-classifications.tsv");
            List<String[]> notes = rows(data + "-notes.tsv");
            for (int i = 0; i < rows.size(); i++) {
                String[] row = rows.get(i);
                if (row[0].equalsIgnoreCase(chromosome)) {
                    calls.add(new Call(kind, Integer.parseInt(row[1]), Integer.parseInt(row[2]), Integer.parseInt(row[3]),
                            i < classifications.size() ? classifications.get(i)[3] : "",
                            i < notes.size() ? notes.get(i)[3] : ""));
                }
            }
        }
        return calls;
    }

    /** The rows of a TSV file of the project's data, comments left out; none when it is missing. */
    private List<String[]> rows(String name) {
        if (!projectData.exists(name)) {
            return new ArrayList<>();
        }
        try {
            return Files.readAllLines(projectData.file(name)).stream()
                    .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                    .map(line -> Arrays.stream(line.split("\t", -1)).map(DomainQueryClient::unescape).toArray(String[]::new))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String unescape(String value) {
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                result.append(next == 't' ? '\t' : next == 'n' ? '\n' : next);
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    private static final class Call {
        private final String kind;
        private final int start;
        private final int end;
        private final int value;
        private final String classification;
        private final String notes;

        Call(String kind, int start, int end, int value, String classification, String notes) {
            this.kind = kind;
            this.start = start;
            this.end = end;
            this.value = value;
            this.classification = classification;
            this.notes = notes;
        }

        /** The query event type of the call: CN losses and gains, AOH and the two kinds of UPD. */
        String eventType() {
            if (kind.equals(CN)) {
                return value < 0 ? EventConstants.LOSS() : value > 0 ? EventConstants.GAIN() : null;
            }
            switch (value) {
                case 1:
                    return EventConstants.AOH();
                case 4:
                case 5:
                    return EventConstants.HET_UPD();
                case 6:
                case 7:
                    return EventConstants.ISO_UPD();
                default:
                    return null;
            }
        }
    }

    private static final class Hit {
        private final Sample sample;
        private final List<Call> calls;
        private final double score;
        private final long processed;

        Hit(Sample sample, List<Call> calls, double score) {
            this.sample = sample;
            this.calls = calls;
            this.score = score;
            this.processed = sample.dnaData().getProcEndTimestamp();
        }
    }
}
