/*
 * Stand-in for the server's sample queries over one project: the searches run on the samples the
 * stand-in keeps (samples/<project>/ in its data folder, read as Sample and DNASampleData), and the
 * similar-case queries compare the stored copy-number and allelic calls of the processed samples
 * (data/cn-calls.tsv and data/snp-calls.tsv, with their classification and notes layers) and
 * their structural-variant events (data/sv-events.json, with their review data in
 * data/sv-extension.json) and sequence variants (data/seqvar-events.json, with their review data
 * in data/seqvar-notes.json).
 */
package bd.domainentities.query;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.dbentities.EventConstants;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.core.DataStore;
import bd.dbentities.core.ResourceStore;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dbentities.query.QueryClient;
import bd.dbentities.query.SimilarCaseSvResult.SimilarCaseSvDeMapData;
import bd.dbentities.query.SimilarCaseSvResult.SimilarCaseSvDeSampleData;
import bd.dbentities.query.SimilarCaseSvResult.SimilarCaseSvGdMapData;
import bd.dbentities.query.SimilarCaseSvResult.SimilarCaseSvGdSampleData;
import bd.dbentities.query.SimilarCaseSvResult.SvSimilarCaseDeEventData;
import bd.dbentities.query.SimilarCaseSvResult.SvSimilarCaseGdEventData;
import bd.dbentities.query.sv.GdSvDirection;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Note;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SeqVarData;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.domainentities.core.SvData;
import bd.domainentities.core.WorkflowStage;
import bd.nexus.SeqVarChromRegionUtil;
import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.SvEventsCodec;
import bd.nexus.io.sv.SvBreakEnd;
import bd.nexus.io.sv.SvEffectiveRegionVisitor;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.io.sv.SvFusion;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;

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
    private static final String SEQVAR = "seqvar";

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
     * For each copy-number and allelic event and each sequence variant of the sample on that
     * chromosome, how many other similar-case samples have a matching event (a sequence variant
     * matches one at the same position with the same alternate allele).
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
        Map<String, List<NumberOfMatchedSamples.SeqvarRegionWithMatches>> seqvarRegions = new LinkedHashMap<>();
        Sample sample = projectData.exists(sampleName + "/sample.json") ? Sample.loadSample(projectData, sampleName) : null;
        if (sample != null && sample.dnaData().seqvarData().hasEvents()) {
            List<List<SeqvarCall>> otherVariants = others.stream()
                    .filter(s -> s.dnaData().seqvarData().hasEvents())
                    .map(s -> seqvarCalls(s, chromosome))
                    .collect(Collectors.toList());
            for (SeqvarCall query : seqvarCalls(sample, chromosome)) {
                String alt = query.variant.getAltAllele();
                int count = 0;
                for (List<SeqvarCall> variants : otherVariants) {
                    if (variants.stream().anyMatch(c -> c.call.start == query.call.start && c.call.end == query.call.end
                            && c.variant.getAltAllele().equalsIgnoreCase(alt))) {
                        count++;
                    }
                }
                seqvarRegions.computeIfAbsent(SeqVarConstants.getSeqVarEventOrThrow(query.variant.getVariantType()).name().toLowerCase(),
                        t -> new ArrayList<>()).add(new NumberOfMatchedSamples.SeqvarRegionWithMatches(query.call.start, query.call.end, alt, count));
            }
        }
        return new NumberOfMatchedSamples(regions, seqvarRegions);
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
        return similarCaseData(hits, resultLimit, sortKey);
    }

    /**
     * The similar-case samples with sequence variants of that type (a lower-case event name of
     * SeqVarConstants) on the chromosome that overlap the region and, for an allele-specific query,
     * have the same reference and alternate allele; with those variants, their classification and
     * notes.
     */
    public SamplesWithSimilarCaseData retrieveSeqvarSamplesWithSimilarCaseData(String callType, String chromosome,
                                                                               int start, int end, String ref, String alt,
                                                                               QueryClient.SimilarityParams params,
                                                                               Integer resultLimit,
                                                                               Enumeration.Value sortKey) {
        List<Hit> hits = new ArrayList<>();
        for (Sample sample : similarCaseSamples(params)) {
            if (!sample.dnaData().seqvarData().hasEvents()) {
                continue;
            }
            List<Call> similar = seqvarCalls(sample, chromosome).stream()
                    .filter(c -> matchesSeqvar(c, callType, start, end, ref, alt, params))
                    .map(c -> c.call)
                    .collect(Collectors.toList());
            if (!similar.isEmpty()) {
                double best = similar.stream().mapToDouble(c -> score(c, start, end)).max().getAsDouble();
                hits.add(new Hit(sample, similar, best));
            }
        }
        return similarCaseData(hits, resultLimit, sortKey);
    }

    private SamplesWithSimilarCaseData similarCaseData(List<Hit> hits, Integer resultLimit, Enumeration.Value sortKey) {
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

    /**
     * The sample's sequence variants on that chromosome with their review data, whose rows follow
     * the variants in the order of IAEVariant.ValuedRegionComparator.
     */
    private List<SeqvarCall> seqvarCalls(Sample sample, String chromosome) {
        SeqVarData seqvar = sample.dnaData().seqvarData();
        List<ValuedRegion<IAEVariant>> variants = new ArrayList<>();
        String storedChromosome = chromosome;
        for (IAEPosition position : seqvar.events()) {
            if (position.getChromosome().equalsIgnoreCase(chromosome)) {
                storedChromosome = position.getChromosome();
                for (IAEVariant variant : position.getVariants()) {
                    variants.add(ValuedRegions.create(SeqVarChromRegionUtil.createRegion(null, 0, variant), variant));
                }
            }
        }
        variants.sort(new IAEVariant.ValuedRegionComparator());
        Option<GenomeData> review = seqvar.notesClassif();
        Option<Tbl> rows = review.isDefined() ? review.get().chroms().get(storedChromosome) : Option.empty();
        List<SeqvarCall> calls = new ArrayList<>();
        for (int i = 0; i < variants.size(); i++) {
            ValuedRegion<IAEVariant> variant = variants.get(i);
            boolean reviewed = rows.isDefined() && i < rows.get().length();
            calls.add(new SeqvarCall(variant.getValue(), new Call(SEQVAR, (int) variant.start(), (int) variant.end(),
                    SeqVarConstants.getSeqVarEventOrThrow(variant.getValue().getVariantType()).value(),
                    reviewed ? (String) rows.get().value(i, SeqVarData.CLASSIFICATION_COL_IND()) : "",
                    reviewed ? (String) rows.get().value(i, SeqVarData.NOTES_IND()) : "")));
        }
        return calls;
    }

    private static boolean matchesSeqvar(SeqvarCall candidate, String callType, int start, int end, String ref, String alt,
                                         QueryClient.SimilarityParams params) {
        IAEVariant variant = candidate.variant;
        Call call = candidate.call;
        if (!SeqVarConstants.getSeqVarEventOrThrow(variant.getVariantType()).name().equalsIgnoreCase(callType)
                || Math.min(end, call.end) < Math.max(start, call.start)) {
            return false;
        }
        if (params.seqvarAlleleSpecific()
                && !(ref.equalsIgnoreCase(variant.getRefAllele()) && alt.equalsIgnoreCase(variant.getAltAllele()))) {
            return false;
        }
        Option<Double> minimum = params.minimumSimilarityScore();
        return minimum.isEmpty() || score(call, start, end) >= minimum.get();
    }

    /**
     * For each SV event of the sample with a breakend on that chromosome, how many other
     * similar-case samples have a matching event: one of the same type that matches by region and
     * length (deletions, duplications, insertions, inverted duplications) or whose breakend pairs
     * match every breakend pair of the event (inversions, translocations, fusions).
     */
    public Map<UUID, Integer> retrieveNumberOfMatchedSvSamples(String sampleName, String chromosome,
                                                           QueryClient.BaseSvParams params,
                                                           QueryClient.SvDelDupParams delDupParams,
                                                           QueryClient.SvInsIvdParams insIvdParams,
                                                           QueryClient.SvGdParams gdParams) {
        Map<UUID, Integer> counts = new LinkedHashMap<>();
        if (!projectData.exists(sampleName + "/sample.json")) {
            return counts;
        }
        List<List<StoredSv>> others = svCaseSamples(params).stream()
                .filter(s -> !s.name().equals(sampleName))
                .map(this::svEvents)
                .collect(Collectors.toList());
        for (StoredSv query : svEvents(Sample.loadSample(projectData, sampleName))) {
            if (query.breakEnds().stream().noneMatch(b -> b.getChr().equalsIgnoreCase(chromosome))) {
                continue;
            }
            int count = 0;
            for (List<StoredSv> candidates : others) {
                if (matchesAny(query, candidates, delDupParams, insIvdParams, gdParams)) {
                    count++;
                }
            }
            counts.put(query.event.getUid(), count);
        }
        return counts;
    }

    /**
     * The similar-case samples with deletions or duplications of that type on the region's
     * chromosome whose length ratio is at least the minimum and that overlap the region by at
     * least the overlap percentage of the longer one (OVERLAP mode) or whose ends each lie within
     * the padding of the region's (DISTANCE mode).
     */
    public SimilarCaseSvDeMapData retrieveSvSamplesWithSimilarCaseDataDelDup(String eventType,
                                                                            QueryClient.BaseSvParams params,
                                                                            QueryClient.SvRegionParams region,
                                                                            int svLen,
                                                                            QueryClient.SvDelDupParams delDupParams,
                                                                            Integer resultLimit,
                                                                            Enumeration.Value sortKey) {
        return similarDeEvents(eventType, params, region, svLen, delDupParams.minSvlenRatio(),
                delDupRule(delDupParams), resultLimit, sortKey);
    }

    /**
     * The similar-case samples with insertions or inverted duplications of that type on the
     * region's chromosome whose length ratio is at least the minimum and that lie within the
     * padding of the region.
     */
    public SimilarCaseSvDeMapData retrieveSvSamplesWithSimilarCaseDataInsIvd(String eventType,
                                                                            QueryClient.BaseSvParams params,
                                                                            QueryClient.SvRegionParams region,
                                                                            int svLen,
                                                                            QueryClient.SvInsIvdParams insIvdParams,
                                                                            Integer resultLimit,
                                                                            Enumeration.Value sortKey) {
        return similarDeEvents(eventType, params, region, svLen, insIvdParams.minSvlenRatio(),
                insIvdRule(insIvdParams), resultLimit, sortKey);
    }

    /**
     * The similar-case samples with events of that type that join the two breakend regions: a
     * fusion with one breakend within the padding of each region (and, when directions are
     * matched, with the same direction as the region's). Each event is given with its breakends
     * in the order of the regions.
     */
    public SimilarCaseSvGdMapData retrieveSvSamplesWithSimilarCaseData(String eventType,
                                                                     QueryClient.BaseSvParams params,
                                                                     QueryClient.SvRegionParams region1,
                                                                     GdSvDirection direction1,
                                                                     QueryClient.SvRegionParams region2,
                                                                     GdSvDirection direction2,
                                                                     QueryClient.SvGdParams gdParams,
                                                                     Integer resultLimit,
                                                                     Enumeration.Value sortKey) {
        List<SvHit<SvSimilarCaseGdEventData>> hits = new ArrayList<>();
        for (Sample sample : svCaseSamples(params)) {
            List<SvSimilarCaseGdEventData> events = new ArrayList<>();
            double best = 0;
            for (StoredSv candidate : svEvents(sample)) {
                if (!candidate.type.name().equals(eventType)) {
                    continue;
                }
                for (SvFusion fusion : candidate.event.getSvFusions()) {
                    SvBreakEnd[] pair = matchingPair(fusion, region1, direction1, region2, direction2, gdParams);
                    if (pair != null) {
                        events.add(new SvSimilarCaseGdEventData(candidate.event.getUid().toString(),
                                pair[0].getChr(), confStart(pair[0]), confEnd(pair[0]),
                                pair[1].getChr(), confStart(pair[1]), confEnd(pair[1]),
                                candidate.classification, candidate.notes));
                        best = Math.max(best, 1 / (1 + (Math.max(0, gap(pair[0], region1)) + Math.max(0, gap(pair[1], region2))) / 1000.0));
                        break;
                    }
                }
            }
            if (!events.isEmpty()) {
                hits.add(new SvHit<>(sample, events, best));
            }
        }
        List<String> ranked = new ArrayList<>();
        Map<String, SimilarCaseSvGdSampleData> data = new LinkedHashMap<>();
        for (SvHit<SvSimilarCaseGdEventData> hit : ranked(hits, resultLimit, sortKey)) {
            ranked.add(hit.sample.name());
            data.put(hit.sample.name(), new SimilarCaseSvGdSampleData(svFactors(hit.sample), hit.processed,
                    hit.sample.sampleType(), hit.events));
        }
        return new SimilarCaseSvGdMapData(ranked, data);
    }

    private SimilarCaseSvDeMapData similarDeEvents(String eventType, QueryClient.BaseSvParams params,
                                                   QueryClient.SvRegionParams region, int svLen,
                                                   double minSvlenRatio, RegionRule rule,
                                                   Integer resultLimit, Enumeration.Value sortKey) {
        List<SvHit<SvSimilarCaseDeEventData>> hits = new ArrayList<>();
        for (Sample sample : svCaseSamples(params)) {
            List<SvSimilarCaseDeEventData> events = new ArrayList<>();
            double best = 0;
            for (StoredSv candidate : svEvents(sample)) {
                ChromosomeRegion r = candidate.regions.get(0);
                if (candidate.type.name().equals(eventType) && r.chromName().equalsIgnoreCase(region.chromosome())) {
                    double score = deScore(candidate, region.start(), region.end(), svLen, minSvlenRatio, rule);
                    if (score >= 0) {
                        events.add(new SvSimilarCaseDeEventData(candidate.event.getUid().toString(),
                                (int) Math.round(r.start()), (int) Math.round(r.end()),
                                candidate.classification, candidate.notes));
                        best = Math.max(best, score);
                    }
                }
            }
            if (!events.isEmpty()) {
                hits.add(new SvHit<>(sample, events, best));
            }
        }
        List<String> ranked = new ArrayList<>();
        Map<String, SimilarCaseSvDeSampleData> data = new LinkedHashMap<>();
        for (SvHit<SvSimilarCaseDeEventData> hit : ranked(hits, resultLimit, sortKey)) {
            ranked.add(hit.sample.name());
            data.put(hit.sample.name(), new SimilarCaseSvDeSampleData(svFactors(hit.sample), hit.processed,
                    hit.sample.sampleType(), hit.events));
        }
        return new SimilarCaseSvDeMapData(ranked, data);
    }

    /** Whether a candidate of the same type matches the query event by the rules of its type. */
    private static boolean matchesAny(StoredSv query, List<StoredSv> candidates, QueryClient.SvDelDupParams delDupParams,
                                      QueryClient.SvInsIvdParams insIvdParams, QueryClient.SvGdParams gdParams) {
        List<StoredSv> sameType = candidates.stream().filter(c -> c.type == query.type).collect(Collectors.toList());
        if (BngType.isGeneDisruptionEventTypeForQuery(query.type)) {
            boolean anyPair = false;
            for (SvFusion fusion : query.event.getSvFusions()) {
                SvBreakEnd b1 = fusion.getBreakEnd1();
                SvBreakEnd b2 = fusion.getBreakEnd2();
                if (b1 == null || b2 == null) {
                    continue;
                }
                anyPair = true;
                QueryClient.SvRegionParams r1 = regionParams(b1);
                QueryClient.SvRegionParams r2 = regionParams(b2);
                boolean matched = sameType.stream().flatMap(c -> c.event.getSvFusions().stream())
                        .anyMatch(f -> matchingPair(f, r1, gdDirection(b1), r2, gdDirection(b2), gdParams) != null);
                if (!matched) {
                    return false;
                }
            }
            return anyPair;
        }
        ChromosomeRegion r = query.regions.get(0);
        boolean delDup = BngType.isDelDupEventTypeForQuery(query.type);
        RegionRule rule = delDup ? delDupRule(delDupParams) : insIvdRule(insIvdParams);
        double minSvlenRatio = delDup ? delDupParams.minSvlenRatio() : insIvdParams.minSvlenRatio();
        return sameType.stream()
                .filter(c -> c.regions.get(0).chromName().equalsIgnoreCase(r.chromName()))
                .anyMatch(c -> deScore(c, (int) Math.round(r.start()), (int) Math.round(r.end()),
                        query.event.getSvLen(), minSvlenRatio, rule) >= 0);
    }

    /**
     * The candidate's similarity to a dosage-effect query (the mean of the length ratio and the
     * overlap over the longer region), or -1 when it does not match.
     */
    private static double deScore(StoredSv candidate, int start, int end, int svLen, double minSvlenRatio, RegionRule rule) {
        ChromosomeRegion r = candidate.regions.get(0);
        int candidateStart = (int) Math.round(r.start());
        int candidateEnd = (int) Math.round(r.end());
        double lengthRatio = lengthRatio(svLen, candidate.event.getSvLen());
        if (lengthRatio < minSvlenRatio || !rule.matches(start, end, candidateStart, candidateEnd)) {
            return -1;
        }
        long overlap = Math.min(end, candidateEnd) - Math.max(start, candidateStart) + 1L;
        long longer = Math.max(end - start + 1L, candidateEnd - candidateStart + 1L);
        return (lengthRatio + Math.max(0, (double) overlap / longer)) / 2;
    }

    private static double lengthRatio(int svLen1, int svLen2) {
        int a = Math.abs(svLen1);
        int b = Math.abs(svLen2);
        return Math.max(a, b) == 0 ? 1 : (double) Math.min(a, b) / Math.max(a, b);
    }

    private static RegionRule delDupRule(QueryClient.SvDelDupParams p) {
        if ("DISTANCE".equals(p.regionQueryMode())) {
            return (s1, e1, s2, e2) -> Math.abs(s1 - s2) <= p.padding() && Math.abs(e1 - e2) <= p.padding();
        }
        return (s1, e1, s2, e2) -> {
            long overlap = Math.min(e1, e2) - Math.max(s1, s2) + 1L;
            long longer = Math.max(e1 - s1 + 1L, e2 - s2 + 1L);
            return overlap > 0 && 100.0 * overlap / longer >= p.overlapPercent();
        };
    }

    private static RegionRule insIvdRule(QueryClient.SvInsIvdParams p) {
        return (s1, e1, s2, e2) -> Math.max(s1, s2) - Math.min(e1, e2) <= p.padding();
    }

    /**
     * The fusion's breakends in the order of the regions when each lies within the padding of its
     * region (with the region's direction, when directions are matched); null otherwise.
     */
    private static SvBreakEnd[] matchingPair(SvFusion fusion, QueryClient.SvRegionParams region1, GdSvDirection direction1,
                                             QueryClient.SvRegionParams region2, GdSvDirection direction2,
                                             QueryClient.SvGdParams gdParams) {
        SvBreakEnd b1 = fusion.getBreakEnd1();
        SvBreakEnd b2 = fusion.getBreakEnd2();
        if (b1 == null || b2 == null) {
            return null;
        }
        if (near(b1, region1, direction1, gdParams) && near(b2, region2, direction2, gdParams)) {
            return new SvBreakEnd[]{b1, b2};
        }
        if (near(b2, region1, direction1, gdParams) && near(b1, region2, direction2, gdParams)) {
            return new SvBreakEnd[]{b2, b1};
        }
        return null;
    }

    private static boolean near(SvBreakEnd breakEnd, QueryClient.SvRegionParams region, GdSvDirection direction,
                                QueryClient.SvGdParams gdParams) {
        return breakEnd.getChr().equalsIgnoreCase(region.chromosome())
                && gap(breakEnd, region) <= gdParams.padding()
                && (!gdParams.matchDirections() || gdDirection(breakEnd) == direction);
    }

    /** The distance between the breakend's confidence region and the region; negative when they overlap. */
    private static int gap(SvBreakEnd breakEnd, QueryClient.SvRegionParams region) {
        return Math.max(confStart(breakEnd), region.start()) - Math.min(confEnd(breakEnd), region.end());
    }

    private static GdSvDirection gdDirection(SvBreakEnd breakEnd) {
        return breakEnd.getDirection()
                .map(d -> d == SvBreakEnd.Direction.LEFT ? GdSvDirection.LEFT : GdSvDirection.RIGHT)
                .orElse(GdSvDirection.NONE);
    }

    private static QueryClient.SvRegionParams regionParams(SvBreakEnd breakEnd) {
        return new QueryClient.SvRegionParams(breakEnd.getChr(), confStart(breakEnd), confEnd(breakEnd));
    }

    private static int confStart(SvBreakEnd breakEnd) {
        return (int) Math.round(breakEnd.getConfidenceStart());
    }

    private static int confEnd(SvBreakEnd breakEnd) {
        return (int) Math.round(breakEnd.getConfidenceEnd());
    }

    /** The processed SV samples of the parameters' sample types, duplicates only when included. */
    private List<Sample> svCaseSamples(QueryClient.BaseSvParams params) {
        List<String> types = Arrays.asList(params.sampleTypeNames());
        return samples().stream()
                .filter(s -> types.isEmpty() || types.contains(s.sampleType()))
                .filter(s -> params.includeDuplicates() || !s.isDuplicate())
                .filter(s -> s.dnaData().svData().isSvProcessed())
                .collect(Collectors.toList());
    }

    /** The sample's SV events with their regions and review data; none when SV data is not processed. */
    private List<StoredSv> svEvents(Sample sample) {
        DNASampleData dna = sample.dnaData();
        SvData svData = dna.svData();
        List<StoredSv> events = new ArrayList<>();
        if (!svData.isSvProcessed()) {
            return events;
        }
        Map<String, SvData.SvTuple> review = new LinkedHashMap<>();
        svData.retrieveSvExtension().forEachRemaining(t -> review.put(t.s(SvData.UUID_IND()), t));
        OrganismInfo organism = SimpleOrganismInfo.getOrganismInfo(dna.getOrganism(), dna.getBuild(), new ResourceStore(), false, false);
        try (InputStream in = svData.eventsStream()) {
            for (SvEvent event : SvEventsCodec.readOgm(organism, in)) {
                SvData.SvTuple tuple = review.get(event.getUid().toString());
                events.add(new StoredSv(event, organism, tuple == null ? "" : tuple.classification(),
                        tuple == null ? "" : tuple.notes()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return events;
    }

    private static Map<String, Object> svFactors(Sample sample) {
        return new LinkedHashMap<>(factors(sample));
    }

    private static <E> List<SvHit<E>> ranked(List<SvHit<E>> hits, Integer resultLimit, Enumeration.Value sortKey) {
        Comparator<SvHit<E>> byName = Comparator.comparing((SvHit<E> h) -> h.sample.name(), String.CASE_INSENSITIVE_ORDER);
        Comparator<SvHit<E>> order = byName;
        if (QueryClient.SortKey$.MODULE$.SIMILARITY().equals(sortKey)) {
            order = Comparator.comparingDouble((SvHit<E> h) -> h.score).reversed().thenComparing(byName);
        } else if (QueryClient.SortKey$.MODULE$.PROCESSED_DATE().equals(sortKey)) {
            order = Comparator.comparingLong((SvHit<E> h) -> h.processed).reversed().thenComparing(byName);
        }
        hits.sort(order);
        return hits.subList(0, resultLimit == null ? hits.size() : Math.min(resultLimit, hits.size()));
    }

    private interface RegionRule {
        boolean matches(int start1, int end1, int start2, int end2);
    }

    private static final class StoredSv {
        private final SvEvent event;
        private final BngType type;
        private final List<ChromosomeRegion> regions;
        private final String classification;
        private final String notes;

        StoredSv(SvEvent event, OrganismInfo organism, String classification, String notes) {
            this.event = event;
            this.type = event.getVendorSvInfo().getBngType();
            this.regions = event.getVendorSvInfo().accept(new SvEffectiveRegionVisitor(event, organism));
            this.classification = classification;
            this.notes = notes;
        }

        List<SvBreakEnd> breakEnds() {
            List<SvBreakEnd> breakEnds = new ArrayList<>();
            for (SvFusion fusion : event.getSvFusions()) {
                if (fusion.getBreakEnd1() != null) {
                    breakEnds.add(fusion.getBreakEnd1());
                }
                if (fusion.getBreakEnd2() != null) {
                    breakEnds.add(fusion.getBreakEnd2());
                }
            }
            return breakEnds;
        }
    }

    private static final class SvHit<E> {
        private final Sample sample;
        private final List<E> events;
        private final double score;
        private final long processed;

        SvHit(Sample sample, List<E> events, double score) {
            this.sample = sample;
            this.events = events;
            this.score = score;
            this.processed = sample.dnaData().getProcEndTimestamp();
        }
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

    private static final class SeqvarCall {
        private final IAEVariant variant;
        private final Call call;

        SeqvarCall(IAEVariant variant, Call call) {
            this.variant = variant;
            this.call = call;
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
