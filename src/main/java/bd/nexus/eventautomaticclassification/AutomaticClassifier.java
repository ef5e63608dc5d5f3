/*
 * Compiles a decision tree script into nested functions and applies it to every CN, SNP, sequence
 * variant and SV event of a sample. execute reads the sample factors, lets Parser tokenize the
 * whole source and build one function per statement, and only then runs the events, so every
 * syntax and name check comes before any classification. Each event is wrapped in an Ev that
 * collects the measures and branch reasons used for its note; measure evaluates the script's words
 * against it and loads region lists into a cache shared by all events. The results go back per
 * event type in a DtClassifications.
 */
package bd.nexus.eventautomaticclassification;

import bd.dbentities.EventConstants;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.SeqVarEvent;
import bd.dnacomputation.score.DGVSimilarity;
import bd.dnacomputation.score.EventSapProducer;
import bd.dnacomputation.score.EventSimilarity;
import bd.dnacomputation.score.KbRegionsProducer;
import bd.dnacomputation.score.OverlappingClassificationProducer;
import bd.domainentities.newregions.RegionFile;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.kb.dto.BasicRegionInfo;
import bd.nexus.RegionManager;
import bd.nexus.eventautomaticclassification.api.CnDtEvent;
import bd.nexus.eventautomaticclassification.api.DtEvent;
import bd.nexus.eventautomaticclassification.api.SampleFactorMapProducer;
import bd.nexus.eventautomaticclassification.api.SeqvarDtEvent;
import bd.nexus.eventautomaticclassification.api.SnpDtEvent;
import bd.nexus.eventautomaticclassification.api.SvDtEvent;
import bd.nexus.eventautomaticclassification.dsl.ClassificationResult;
import bd.nexus.eventautomaticclassification.integration.DtClassifications;
import bd.nexus.hpo.EvidenceScore;
import bd.nexus.hpo.sap.GeneSapProvider;
import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvBreakEnd;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.io.sv.SvFusion;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.AnnotatedRegions;
import legacy.bd.util.CompletionException;

import scala.Option;
import scala.collection.JavaConversions;

/**
 * Classifies the events of a sample with a decision tree script. A script is a list of
 * statements, run in order for each event until one classifies it:
 * <pre>
 *   IF condition THEN statement [ELSE statement]
 *   CASE(value) IS value THEN statement [IS value THEN statement ...] [ELSE statement]
 *   CLASSIFY("classification" [, "note"])
 *   { statement ... }
 * </pre>
 * Conditions join comparisons (== != &lt; &lt;= &gt; &gt;=, IS, IS NOT) with AND, OR and NOT.
 * Values are numbers, "texts", the event kind words of ScriptHeaderCreator and the measures of the
 * event (EVENT_SIZE, OVERLAP("region list"), ATTRIBUTE("factor"), ...); a measure that does not
 * apply to the event (SV_VAF of a CN event, say) has no value, and comparisons with it are false.
 * Errors name their line and position in the script.
 */
public class AutomaticClassifier {
    /**
     * Words the parser handles itself; primary treats them as misplaced syntax, not unknown words,
     * so "IF IF" reports "expected a value, found IF".
     */
    private static final List<String> KEYWORDS = Arrays.asList("IF", "THEN", "ELSE", "AND", "OR", "NOT", "IS", "CASE", "CLASSIFY");
    /**
     * Functions whose first argument names a region list; checkLiteral loads a quoted list while
     * parsing, so an unknown name fails before any event runs.
     */
    private static final List<String> REGION_LIST_FUNCTIONS = Arrays.asList("OVERLAP", "REGION_OVERLAP", "SIMILARITY", "FUSION_MATCH");
    /**
     * Maps each measure word to its result type, required argument count and parameter types;
     * filled once by the static block and read by call to check arguments.
     */
    private static final Map<String, Signature> SIGNATURES = new HashMap<>();
    /**
     * Event kind words, each naming a set of kind strings; primary reads such a word as a constant
     * before it looks in SIGNATURES.
     */
    private static final Map<String, Set<String>> KIND_WORDS = ScriptHeaderCreator.createKindWords();

    static {
        // Number measures without arguments; the SV ones have no value (NaN) for other event
        // types.
        for (String word : new String[] {"EVENT_SIZE", "DGV", "CHR_START", "CHR_END", "SV_QUALITY",
                "SV_PERCENTAGE_IN_OGM_CONTROLS", "SV_LENGTH", "SV_VAF", "SV_MOLECULE_COUNT"}) {
            signature(word, Type.NUMBER, 0);
        }
        for (String type : new String[] {ScriptHeaderCreator.CN, ScriptHeaderCreator.SNP, ScriptHeaderCreator.SEQVAR, ScriptHeaderCreator.SV}) {
            // One X_EVENT_KIND word per event type; it yields the event's kind only for events of
            // that type and an empty set for the others.
            signature(type + "_EVENT_KIND", Type.KIND, 0);
        }
        // The count after the result type is how many of the listed parameters are required; SCORE
        // takes no argument or one text.
        signature("SCORE", Type.NUMBER, 0, Type.TEXT);
        signature("CHR", Type.TEXT, 0);
        signature("POSITION", Type.REGION, 0);
        // CHROMOSOME_RANGE needs the chromosome, while start and end are optional, so it takes 1
        // to 3 arguments.
        signature("CHROMOSOME_RANGE", Type.REGION, 1, Type.TEXT, Type.NUMBER, Type.NUMBER);
        signature("OVERLAP", Type.NUMBER, 1, Type.TEXT);
        signature("REGION_OVERLAP", Type.NUMBER, 1, Type.TEXT);
        signature("SIMILARITY", Type.NUMBER, 1, Type.TEXT);
        signature("EVENT_OVERLAP", Type.NUMBER, 0, Type.TEXT);
        // Both arguments are optional; measure passes no classification filter and a minimum
        // similarity of 0 when they are left out.
        signature("SIMILAR_CASES", Type.NUMBER, 0, Type.TEXT, Type.NUMBER);
        signature("ATTRIBUTE", Type.TEXT, 1, Type.TEXT);
        signature("FUSION_MATCH", Type.BOOLEAN, 1, Type.TEXT);
    }

    private final OrganismInfo organism;
    private final String source;
    private final List<CnDtEvent> cnEvents;
    private final List<SnpDtEvent> snpEvents;
    private final List<SeqvarDtEvent> seqvarEvents;
    private final List<SvDtEvent> svEvents;
    private final ValuedGenome<AnnotatedRegions.RegionData> repeatableCNVs;
    private final RegionManager regionManager;
    private final SampleFactorMapProducer factorProducer;
    private final List<String> classificationNames;
    private final boolean isPreClassification;
    private final OverlappingClassificationProducer overlappingClassificationProducer;
    private final KbRegionsProducer kbRegionsProducer;
    private final EvidenceScore evidenceScore;
    private final GeneSapProvider geneSapProvider;
    private final EventSapProducer eventSapProducer;
    /**
     * Region lists by name, filled by regionList while parsing and while running, and kept for the
     * life of this classifier.
     */
    private final Map<String, ValuedGenome<RegionManager.RegionValue>> regionLists = new HashMap<>();
    /**
     * Set by execute before parsing, since checkLiteral checks ATTRIBUTE names against it and
     * measure reads attribute values from it.
     */
    private Map<String, String> factors;
    /**
     * Null leaves the name out of error messages and pre-classification notes.
     */
    private String dtScriptName;

    public AutomaticClassifier(OrganismInfo organism,
                               String source,
                               List<CnDtEvent> cnEvents,
                               List<SnpDtEvent> snpEvents,
                               List<SeqvarDtEvent> seqvarEvents,
                               List<SvDtEvent> svEvents,
                               ValuedGenome<AnnotatedRegions.RegionData> repeatableCNVs,
                               RegionManager regionManager,
                               SampleFactorMapProducer factorProducer,
                               String[] classificationNames,
                               boolean isPreClassification,
                               OverlappingClassificationProducer overlappingClassificationProducer,
                               KbRegionsProducer kbRegionsProducer,
                               EvidenceScore evidenceScore,
                               GeneSapProvider geneSapProvider,
                               EventSapProducer eventSapProducer) {
        this.organism = organism;
        this.source = source;
        this.cnEvents = cnEvents;
        this.snpEvents = snpEvents;
        this.seqvarEvents = seqvarEvents;
        this.svEvents = svEvents;
        this.repeatableCNVs = repeatableCNVs;
        this.regionManager = regionManager;
        this.factorProducer = factorProducer;
        this.classificationNames = Arrays.asList(classificationNames);
        this.isPreClassification = isPreClassification;
        this.overlappingClassificationProducer = overlappingClassificationProducer;
        this.kbRegionsProducer = kbRegionsProducer;
        this.evidenceScore = evidenceScore;
        this.geneSapProvider = geneSapProvider;
        this.eventSapProducer = eventSapProducer;
    }

    /** The name errors and pre-classification notes give the script. */
    public void setDtScriptName(String dtScriptName) {
        this.dtScriptName = dtScriptName;
    }

    /**
     * Every event gets a result, "" when the script does not classify it. A syntax error, an
     * unknown word, classification, region list or attribute fails before any event is run.
     */
    public DtClassifications execute() {
        // The factors must be loaded before the Parser is built, because checkLiteral checks
        // quoted ATTRIBUTE names against them while parsing.
        factors = factorProducer.getFactorMap();
        // Building the Parser tokenizes the source in its field initializer, and script() parses
        // every statement; any CompletionException here ends execute before an event is touched.
        Function<Ev, ClassificationResult> script = new Parser().script();

        ValuedRegionListBuilder<ClassificationResult> cn = ValuedRegionLists.create(organism, cnEvents.size());
        for (CnDtEvent event : cnEvents) {
            // CN and SNP events pass their value into Ev with a kind derived from it, and each
            // result is stored against the event's region.
            Ev ev = new Ev(ScriptHeaderCreator.CN, event, event.getValue(), ScriptHeaderCreator.cnKind(event.getValue()));
            cn.add(ValuedRegions.create(event.getRegion(), run(script, ev)));
        }
        ValuedRegionListBuilder<ClassificationResult> snp = ValuedRegionLists.create(organism, snpEvents.size());
        for (SnpDtEvent event : snpEvents) {
            Ev ev = new Ev(ScriptHeaderCreator.SNP, event, event.getValue(), ScriptHeaderCreator.snpKind(event.getValue()));
            snp.add(ValuedRegions.create(event.getRegion(), run(script, ev)));
        }
        // Sequence variant results keep the input order, so an index into the list matches the
        // index into seqvarEvents.
        List<ClassificationResult> seqvar = new ArrayList<>(seqvarEvents.size());
        for (SeqvarDtEvent event : seqvarEvents) {
            seqvar.add(run(script, new Ev(ScriptHeaderCreator.SEQVAR, event, event.getValue(), ScriptHeaderCreator.seqvarKind(event.getValue()))));
        }
        // Keyed by the SV's UUID in input order; a repeated UUID keeps the last result.
        Map<UUID, ClassificationResult> sv = new LinkedHashMap<>();
        for (SvDtEvent event : svEvents) {
            // An SV's kind comes from the vendor type, not a value; its value is 0, since the SV
            // measures read the SvDtEvent itself.
            String kind = ScriptHeaderCreator.svKind(event.getEvent().getVendorSvInfo().getBngType());
            sv.put(event.getUid(), run(script, new Ev(ScriptHeaderCreator.SV, event, 0, kind)));
        }
        return new DtClassifications(cn.extract(), snp.extract(), JavaConversions.asScalaBuffer(seqvar).toList(),
                JavaConversions.mapAsScalaMap(sv));
    }

    private ClassificationResult run(Function<Ev, ClassificationResult> script, Ev ev) {
        // Checked before every event, so interrupting the thread stops a long run between events;
        // isInterrupted leaves the flag set.
        if (Thread.currentThread().isInterrupted()) {
            throw new CompletionException("Decision tree " + quotedName() + " was stopped");
        }
        ClassificationResult result = script.apply(ev);
        // A script that reaches no CLASSIFY gives null, which becomes an empty classification and
        // note so every event has a result.
        return result != null ? result : new ClassificationResult("", "");
    }

    private String quotedName() {
        return dtScriptName == null ? "" : "\"" + dtScriptName + "\"";
    }

    private CompletionException error(int offset, String message) {
        int line = 1;
        int lineStart = 0;
        // The loop also stops at the source length, so the end token's offset, which equals that
        // length, maps to the last line.
        for (int i = 0; i < offset && i < source.length(); i++) {
            if (source.charAt(i) == '\n') {
                line++;
                lineStart = i + 1;
            }
        }
        return new CompletionException("Decision tree " + quotedName() + ", line " + line + ", position "
                + (offset - lineStart + 1) + ": " + message);
    }

    // ---- the script's words

    private static void signature(String word, Type result, int required, Type... parameters) {
        SIGNATURES.put(word, new Signature(result, required, parameters));
    }

    /**
     * Computes the value of a script word for one event from its already evaluated arguments.
     * Texts come back as String, kind words as sets of kind strings, POSITION and CHROMOSOME_RANGE
     * as region lists and numbers as Double or Integer, which call turns into Double. NaN marks a
     * measure that does not apply. pos is the word's offset, used for errors raised while the
     * event runs.
     */
    private Object measure(String word, Object[] args, Ev e, int pos) {
        switch (word) {
            case "EVENT_SIZE":
                // SVs report their own length; other events use the inclusive length of their main
                // region.
                return e.sv != null ? e.sv.getLength() : (double) e.region.inclusiveLength();
            case "CHR":
                return e.region.getChromInfo().shortName();
            case "CHR_START":
                return e.region.start();
            case "CHR_END":
                return e.region.end();
            case "POSITION":
                // All of the event's regions, which IS tests for containment.
                return e.regions;
            case "CHROMOSOME_RANGE":
                return chromosomeRange(args, pos);
            case "OVERLAP":
                return eventOverlap(regionList(text(args[0]), pos), e);
            case "REGION_OVERLAP":
                return regionOverlap(regionList(text(args[0]), pos), e);
            case "SIMILARITY":
                // Keeps the best score over all the event's regions against the list regions each
                // one overlaps; 0 when nothing overlaps.
                double similarity = 0;
                ValuedGenome<RegionManager.RegionValue> list = regionList(text(args[0]), pos);
                for (ChromosomeRegion region : e.regions) {
                    similarity = Math.max(similarity, EventSimilarity.maxRegionScore(region, list.getOverlapping(region)));
                }
                return similarity;
            case "EVENT_OVERLAP":
                // A missing argument becomes null, meaning no classification filter.
                return kbOverlap(args.length > 0 ? text(args[0]) : null, e);
            case "SIMILAR_CASES":
                return similarCases(args.length > 0 ? text(args[0]) : null, args.length > 1 ? number(args[1]) : 0, e);
            case "DGV":
                return e.type.equals(ScriptHeaderCreator.CN)
                        ? new DGVSimilarity().score(repeatableCNVs, e.region, e.value).maxAdjustedOverlap() : Double.NaN;
            case "SCORE":
                // With an argument, which checkLiteral has already required to be "SAP", gives the
                // SAP; without one, the phenotype evidence score.
                return args.length > 0 ? sap(e) : evidence(e);
            case "ATTRIBUTE":
                // An attribute the sample lacks gives "" here rather than an error; quoted names
                // were already checked by checkLiteral.
                return factors.getOrDefault(text(args[0]), "");
            case "FUSION_MATCH":
                // False for events other than SVs, and the region list is looked up only for SVs
                // because && stops first.
                return e.sv != null && fusionMatch(regionList(text(args[0]), pos), e.sv.getEvent());
            default:
                // Example: for a SNP event, SNP_EVENT_KIND gives a one-element set of its kind,
                // while CN_EVENT_KIND gives an empty set that no IS comparison matches.
                if (word.endsWith("_EVENT_KIND")) {
                    return word.equals(e.type + "_EVENT_KIND") ? Collections.singleton(e.kind) : Collections.emptySet();
                }
                // The words left here are the SV measures; for other events they have no value.
                return e.sv != null ? svMeasure(word, e.sv.getEvent()) : Double.NaN;
        }
    }

    /**
     * Maps an SV measure word to its number, with null vendor figures turned into NaN. The default
     * branch serves SV_MOLECULE_COUNT, the one other word that reaches here.
     */
    private static double svMeasure(String word, SvEvent event) {
        BnSvInfo info = event.getVendorSvInfo();
        switch (word) {
            case "SV_QUALITY":
                return event.getQuality();
            case "SV_PERCENTAGE_IN_OGM_CONTROLS":
                return info.getPcntBng() == null ? Double.NaN : info.getPcntBng();
            case "SV_LENGTH":
                // The absolute value is taken, so a negative SV length gives its size.
                return Math.abs(event.getSvLen());
            case "SV_VAF":
                return event.getVaf();
            default:
                return info.getMolCount() == null ? Double.NaN : info.getMolCount();
        }
    }

    /** CHROMOSOME_RANGE("X" [, start [, end]]): the whole chromosome when start or end is left out. */
    private List<ChromosomeRegion> chromosomeRange(Object[] args, int pos) {
        // Also checked while running, for chromosome names that are not quoted constants.
        int chromosome = chromosomeIndex(text(args[0]));
        if (chromosome < 0) {
            throw error(pos, "unknown chromosome \"" + text(args[0]) + "\"");
        }
        ChromosomeInfo info = organism.getChromosome(chromosome);
        // A missing bound defaults to the chromosome's full extent in the organism info.
        double start = args.length > 1 ? number(args[1]) : info.minStart;
        double end = args.length > 2 ? number(args[2]) : info.maxEnd;
        return Collections.singletonList(new ChromosomeRegion(organism, chromosome, start, end));
    }

    /**
     * Tries the name as given, then with a "chr" prefix, so "X" also finds "chrX"; a negative
     * index means neither exists.
     */
    private int chromosomeIndex(String name) {
        int index = organism.getChromosomeIndex(name);
        return index >= 0 ? index : organism.getChromosomeIndex("chr" + name);
    }

    /**
     * Looks the name up in the cache, then among the region files of the organism's species and
     * build, matching the file name exactly; the first match is loaded synchronously and cached.
     * An unknown name throws a script error at pos, whether it comes up while parsing or while
     * running.
     */
    private ValuedGenome<RegionManager.RegionValue> regionList(String name, int pos) {
        ValuedGenome<RegionManager.RegionValue> regions = regionLists.get(name);
        if (regions == null) {
            for (RegionFile file : regionManager.getRegionFiles(organism.species(), organism.build())) {
                if (file.name().equals(name)) {
                    regions = regionManager.getRegionSynchronous(organism, file);
                    regionLists.put(name, regions);
                    break;
                }
            }
            if (regions == null) {
                throw error(pos, "unknown region list \"" + name + "\"");
            }
        }
        return regions;
    }

    /** The share of the event that the regions of the list cover, 0 to 1. */
    private static double eventOverlap(ValuedGenome<?> list, Ev e) {
        // Weights each region's covered percentage by its inclusive length. Example: regions of
        // 100 and 300 bases that are 50% and 0% covered give (50 + 0) / 400 = 0.125.
        double covered = 0;
        double length = 0;
        for (ChromosomeRegion region : e.regions) {
            double regionLength = region.end() - region.start() + 1;
            covered += ValuedRegionLists.percentOfOverlap(list.getOverlapping(region), region.start(), region.end()) / 100 * regionLength;
            length += regionLength;
        }
        return covered / length;
    }

    /** The largest share of one region of the list that the event covers, 0 to 1. */
    private static double regionOverlap(ValuedGenome<?> list, Ev e) {
        // Example: an event at 101–200 and a list region at 151–350 share 200 - 151 + 1 = 50 bases
        // of the region's 200, giving 0.25.
        double best = 0;
        for (ChromosomeRegion region : e.regions) {
            for (ValuedRegion<?> r : list.getOverlapping(region)) {
                double shared = Math.min(region.end(), r.end()) - Math.max(region.start(), r.start()) + 1;
                best = Math.max(best, shared / (r.end() - r.start() + 1));
            }
        }
        return best;
    }

    /** The best similarity of the event with an approved KB entry of its kind (and of that classification). */
    private double kbOverlap(String classification, Ev e) {
        // Any type other than CN, SNP or SEQVAR is treated as SV.
        EventKind kind = e.type.equals(ScriptHeaderCreator.CN) ? EventKind.CNV
                : e.type.equals(ScriptHeaderCreator.SNP) ? EventKind.ZYGOSITY
                : e.type.equals(ScriptHeaderCreator.SEQVAR) ? EventKind.SEQVAR : EventKind.SV;
        // The approved KB entries of that kind are fetched on each evaluation, with an empty
        // filter map.
        ValuedGenome<BasicRegionInfo> entries = kbRegionsProducer.getKbRegions(kind, ApprovalStatus.APPROVED, Collections.emptyMap());
        double best = 0;
        for (ChromosomeRegion region : e.regions) {
            for (ValuedRegion<BasicRegionInfo> entry : entries.getOverlapping(region)) {
                // A null classification accepts every entry; otherwise the classification is
                // matched ignoring case.
                if (classification == null || classification.equalsIgnoreCase(entry.getValue().getClassification())) {
                    best = Math.max(best, EventSimilarity.regionScore(region, entry.getRegion()));
                }
            }
        }
        return best;
    }

    /**
     * The events of the same type in other samples that overlap the event at least minSimilarity
     * (and have that classification). Structural variants and unchanged calls have none.
     */
    private double similarCases(String classification, double minSimilarity, Ev e) {
        String eventType = null;
        if (e.type.equals(ScriptHeaderCreator.CN)) {
            // The sign of the value picks LOSS or GAIN; 0 has no event type, so the count is 0.
            eventType = e.value < 0 ? EventConstants.LOSS() : e.value > 0 ? EventConstants.GAIN() : null;
        } else if (e.type.equals(ScriptHeaderCreator.SNP)) {
            // Only the SNP values 1, 4, 5, 6 and 7 map to an event type; any other value gives 0
            // cases.
            eventType = e.value == 1 ? EventConstants.AOH() : e.value == 4 || e.value == 5 ? EventConstants.HET_UPD()
                    : e.value == 6 || e.value == 7 ? EventConstants.ISO_UPD() : null;
        } else if (e.type.equals(ScriptHeaderCreator.SEQVAR)) {
            Option<SeqVarEvent> event = SeqVarConstants.getSeqVarEvent(e.value);
            // The sequence variant event's name, lower-cased, is the event type looked up.
            eventType = event.isDefined() ? event.get().name().toLowerCase() : null;
        }
        if (eventType == null) {
            return 0;
        }
        int count = 0;
        // Only the event's main region is compared here, not all of its regions.
        for (ValuedRegion<String> other : overlappingClassificationProducer.getOverlappingClassifications(eventType, e.region)) {
            if ((classification == null || classification.equalsIgnoreCase(other.getValue()))
                    && EventSimilarity.regionScore(e.region, other.getRegion()) >= minSimilarity) {
                count++;
            }
        }
        return count;
    }

    /** The number of the sample's phenotypes that genes of the event match. */
    private double evidence(Ev e) {
        // Keeps the largest evidence score over the event's regions; 0 when the event has none.
        int score = 0;
        for (ChromosomeRegion region : e.regions) {
            score = Math.max(score, evidenceScore.score(region));
        }
        return score;
    }

    /** SCORE("SAP"): for a sequence variant, the best SAP of the genes it affects. */
    private double sap(Ev e) {
        // For a sequence variant the loop keeps the smallest non-null gene SAP, skipping genes
        // without one; none at all gives NaN. SVs pass all their regions to the producer, other
        // events only their main region.
        Double sap;
        if (e.seqvar != null) {
            sap = null;
            for (String gene : e.seqvar.getAffectedGenes().extractValues()) {
                Double geneSap = geneSapProvider.getGeneSap(gene);
                if (geneSap != null && (sap == null || geneSap < sap)) {
                    sap = geneSap;
                }
            }
        } else if (e.sv != null) {
            sap = eventSapProducer.getEventSap(e.regions);
        } else {
            sap = eventSapProducer.getEventSap(e.region);
        }
        return sap == null ? Double.NaN : sap;
    }

    /** True when a junction of the SV joins two differently named regions of the list. */
    private boolean fusionMatch(ValuedGenome<RegionManager.RegionValue> list, SvEvent event) {
        // A fusion matches when break end 1 lies in at least one named list region and break end 2
        // lies in a region whose name is not the only name at break end 1. Example: {A} with {B}
        // matches, {A} with {A} does not, {A, B} with {A} matches.
        for (SvFusion fusion : event.getSvFusions()) {
            Set<String> names1 = regionNames(list, fusion.getBreakEnd1());
            for (String name : regionNames(list, fusion.getBreakEnd2())) {
                if (!names1.isEmpty() && !(names1.size() == 1 && names1.contains(name))) {
                    return true;
                }
            }
        }
        return false;
    }

    private Set<String> regionNames(ValuedGenome<RegionManager.RegionValue> list, SvBreakEnd breakEnd) {
        Set<String> names = new HashSet<>();
        // A missing break end or an unknown chromosome gives no names, so that fusion cannot
        // match.
        int chromosome = breakEnd == null ? -1 : chromosomeIndex(breakEnd.getChr());
        if (chromosome >= 0) {
            // Uses the list regions that overlap the single base at the break end's position.
            for (ValuedRegion<RegionManager.RegionValue> r : list.get(chromosome).getOverlapping(breakEnd.getPos(), breakEnd.getPos())) {
                names.add(r.getValue().getAnnotation());
            }
        }
        return names;
    }

    // ---- values

    private static String text(Object value) {
        // Turns argument values into names: whole finite doubles drop the decimals, so 2.0 gives
        // "2" while 2.5 stays "2.5"; other values use String.valueOf.
        if (value instanceof Double) {
            double d = (Double) value;
            return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
        }
        return String.valueOf(value);
    }

    private static double number(Object value) {
        if (value instanceof Double) {
            return (Double) value;
        }
        // Text is parsed after trimming; text that is not a number gives NaN, which makes every
        // ordered comparison false.
        try {
            return Double.parseDouble(((String) value).trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Implements IS. Kind sets match when they share a kind or when one kind is the other's
     * "prefix:*" wildcard. Region lists match when some region on the left lies inside some region
     * on the right. Any other type is compared by equal.
     */
    @SuppressWarnings("unchecked")
    private static boolean is(Expr left, Object a, Expr right, Object b) {
        if (left.type == Type.KIND) {
            for (String x : (Set<String>) a) {
                for (String y : (Set<String>) b) {
                    if (x.equals(y) || y.equals(anyKind(x)) || x.equals(anyKind(y))) {
                        return true;
                    }
                }
            }
            return false;
        }
        if (left.type == Type.REGION) {
            for (ChromosomeRegion outer : (List<ChromosomeRegion>) b) {
                for (ChromosomeRegion inner : (List<ChromosomeRegion>) a) {
                    if (outer.contains(inner)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return equal(left, a, right, b);
    }

    /**
     * Example: "A:b" gives "A:*", the wildcard for every kind with that prefix; the kind must
     * contain a ':'.
     */
    private static String anyKind(String kind) {
        return kind.substring(0, kind.indexOf(':')) + ":*";
    }

    /**
     * Text against text ignores case; when either side is a number both go through number, so "5"
     * == 5 is true and NaN equals nothing. Kind sets are matched by is.
     */
    private static boolean equal(Expr left, Object a, Expr right, Object b) {
        if (left.type == Type.TEXT && right.type == Type.TEXT) {
            return ((String) a).equalsIgnoreCase((String) b);
        }
        if (left.type == Type.KIND) {
            return is(left, a, right, b);
        }
        if (left.type == Type.NUMBER || right.type == Type.NUMBER) {
            return number(a) == number(b);
        }
        return a.equals(b);
    }

    /**
     * NaN is the script's "no value"; IS, IS NOT and != test for it so that none of them is true
     * for a missing measure.
     */
    private static boolean isMissing(Object value) {
        return value instanceof Double && ((Double) value).isNaN();
    }

    /**
     * Formats a measured value for reasons: no value as none, numbers with at most three decimals
     * in US format (0.12345 shows as 0.123), anything else in quotes.
     */
    private static String show(Object value) {
        if (isMissing(value)) {
            return "none";
        }
        if (value instanceof Double) {
            return new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
        }
        return "\"" + value + "\"";
    }

    // ---- parsing

    private enum Type {
        /**
         * NUMBER and TEXT are scalars that stand in for each other in arguments and comparisons;
         * the other types must match exactly.
         */
        NUMBER("a number"), TEXT("a text"), BOOLEAN("a condition"), KIND("an event kind"), REGION("a region");

        private final String description;

        Type(String description) {
            this.description = description;
        }

        boolean isScalar() {
            return this == NUMBER || this == TEXT;
        }
    }

    /**
     * required is how many of the leading parameters must be given; parameters.length is the most
     * allowed.
     */
    private static final class Signature {
        private final Type result;
        private final int required;
        private final Type[] parameters;

        Signature(Type result, int required, Type[] parameters) {
            this.result = result;
            this.required = required;
            this.parameters = parameters;
        }
    }

    /** An expression with its source text; literal holds the value of a constant. */
    private static final class Expr {
        /**
         * type is fixed at parse time, pos is the source offset used in errors, text is the source
         * span reused in reasons and messages, and eval gives the value for an event.
         */
        private final Type type;
        private final int pos;
        private final String text;
        private final Object literal;
        private final Function<Ev, Object> eval;

        Expr(Type type, int pos, String text, Object literal, Function<Ev, Object> eval) {
            this.type = type;
            this.pos = pos;
            this.text = text;
            this.literal = literal;
            this.eval = eval;
        }
    }

    /**
     * kind is "word", "number", "text", "symbol" or "end"; pos and end are source offsets with end
     * exclusive, and a text token holds its content without the quotes or escape backslashes.
     */
    private static final class Token {
        private final String kind;
        private final String text;
        private final int pos;
        private final int end;

        Token(String kind, String text, int pos, int end) {
            this.kind = kind;
            this.text = text;
            this.pos = pos;
            this.end = end;
        }

        boolean is(String kind, String text) {
            return this.kind.equals(kind) && this.text.equals(text);
        }

        String describe() {
            return kind.equals("end") ? "the end of the script" : kind.equals("text") ? "\"" + text + "\"" : text;
        }
    }

    /**
     * Recursive-descent parser over the whole token list, where next indexes the next unread
     * token. From loosest to tightest: OR, AND, NOT, comparison, unary minus, primary. Each rule
     * returns closures that run per event, so the script is parsed only once per execute.
     */
    private final class Parser {
        /**
         * Tokenizing in the field initializer means lexical errors are thrown as soon as execute
         * creates the parser.
         */
        private final List<Token> tokens = tokenize();
        private int next;

        Function<Ev, ClassificationResult> script() {
            List<Function<Ev, ClassificationResult>> statements = new ArrayList<>();
            // An empty script gives a block that always returns null, leaving every event
            // unclassified.
            while (!peek().kind.equals("end")) {
                statements.add(statement());
            }
            return block(statements);
        }

        private Function<Ev, ClassificationResult> block(List<Function<Ev, ClassificationResult>> statements) {
            // Statements run in order; the first non-null result wins and the later statements are
            // skipped.
            return e -> {
                for (Function<Ev, ClassificationResult> statement : statements) {
                    ClassificationResult result = statement.apply(e);
                    if (result != null) {
                        return result;
                    }
                }
                return null;
            };
        }

        private Function<Ev, ClassificationResult> statement() {
            Token t = take();
            if (t.is("word", "IF")) {
                Expr condition = expression();
                expect(condition, Type.BOOLEAN);
                expectWord("THEN");
                Function<Ev, ClassificationResult> then = statement();
                // Without ELSE the false branch classifies nothing, so the enclosing block goes on
                // to its next statement.
                Function<Ev, ClassificationResult> otherwise = acceptWord("ELSE") ? statement() : e -> null;
                // The condition text, with one pair of enclosing parentheses removed, is the
                // reason recorded when this branch classifies.
                String reason = unwrap(condition.text);
                return e -> {
                    // measured is cleared for each IF, so the reason lists only the measures its
                    // own condition evaluated; && and || skip operands, so measures not reached
                    // are absent. Example: "EVENT_SIZE > 1000" with a size of 5000 gives the
                    // reason "EVENT_SIZE > 1000 [EVENT_SIZE = 5000]".
                    e.measured.clear();
                    if ((Boolean) condition.eval.apply(e)) {
                        return taken(e, e.measured.isEmpty() ? reason : reason + " [" + String.join(", ", e.measured.values()) + "]", then);
                    }
                    return otherwise.apply(e);
                };
            }
            if (t.is("word", "CASE")) {
                // The subject and each IS value are unary expressions, so a comparison used there
                // needs parentheses.
                Expr subject = unary();
                List<Expr> values = new ArrayList<>();
                List<Function<Ev, ClassificationResult>> bodies = new ArrayList<>();
                do {
                    expectWord("IS");
                    Expr value = unary();
                    checkComparable(subject, "IS", value);
                    values.add(value);
                    expectWord("THEN");
                    bodies.add(statement());
                } while (peek().is("word", "IS"));
                Function<Ev, ClassificationResult> otherwise = acceptWord("ELSE") ? statement() : e -> null;
                return e -> {
                    Object a = subject.eval.apply(e);
                    for (int i = 0; i < values.size(); i++) {
                        // The subject is evaluated once per event; the reason is the subject and
                        // matched value text, without the measured values an IF adds.
                        if (is(subject, a, values.get(i), values.get(i).eval.apply(e))) {
                            return taken(e, unwrap(subject.text) + " IS " + unwrap(values.get(i).text), bodies.get(i));
                        }
                    }
                    return otherwise.apply(e);
                };
            }
            if (t.is("word", "CLASSIFY")) {
                expectSymbol("(");
                Token name = take();
                if (!name.kind.equals("text")) {
                    throw error(name.pos, "expected the classification in quotes, found " + name.describe());
                }
                // The name must match one of the sample type's classifications exactly, case
                // included; the error lists those that exist.
                if (!classificationNames.contains(name.text)) {
                    throw error(name.pos, "unknown classification \"" + name.text + "\"; the sample type has "
                            + String.join(", ", classificationNames));
                }
                String note = null;
                if (acceptSymbol(",")) {
                    Token noteToken = take();
                    if (!noteToken.kind.equals("text")) {
                        throw error(noteToken.pos, "expected a note in quotes, found " + noteToken.describe());
                    }
                    note = noteToken.text;
                }
                expectSymbol(")");
                // Copied into an effectively final local so the lambda can capture it.
                String fixedNote = note;
                // Without a note, the note joins with "; " the reasons of the IF and CASE branches
                // leading here, outermost first.
                return e -> new ClassificationResult(name.text, describe(fixedNote != null ? fixedNote : String.join("; ", e.reasons)));
            }
            if (t.is("symbol", "{")) {
                List<Function<Ev, ClassificationResult>> statements = new ArrayList<>();
                // acceptSymbol takes the closing brace; reaching the end token first is reported
                // at the end of the script.
                while (!acceptSymbol("}")) {
                    if (peek().kind.equals("end")) {
                        throw error(peek().pos, "expected }, found the end of the script");
                    }
                    statements.add(statement());
                }
                return block(statements);
            }
            throw error(t.pos, "expected IF, CASE, CLASSIFY or {, found " + t.describe());
        }

        /** "(a) AND (b)" stays as it is, "(a AND b)" gives "a AND b". */
        private String unwrap(String text) {
            // The scan stops before the last character: if the depth returns to 0 earlier, the
            // first parenthesis does not enclose the whole text. Text that does not start with "("
            // has depth 0 at its first character and comes back unchanged.
            int depth = 0;
            for (int i = 0; i < text.length() - 1; i++) {
                depth += text.charAt(i) == '(' ? 1 : text.charAt(i) == ')' ? -1 : 0;
                if (depth == 0) {
                    return text;
                }
            }
            return text.substring(1, text.length() - 1).trim();
        }

        /** The reason stays only when the branch classifies the event. */
        private ClassificationResult taken(Ev e, String reason, Function<Ev, ClassificationResult> branch) {
            int mark = e.reasons.size();
            e.reasons.add(reason);
            ClassificationResult result = branch.apply(e);
            if (result == null) {
                // Removes the reasons this branch and everything nested in it added, so an inner
                // IF that classified nothing leaves no stale reason for a later CLASSIFY.
                e.reasons.subList(mark, e.reasons.size()).clear();
            }
            return result;
        }

        private String describe(String reason) {
            // In pre-classification the script name prefixes the note, and with no reason the name
            // alone is the note.
            if (!isPreClassification || dtScriptName == null) {
                return reason;
            }
            return reason.isEmpty() ? dtScriptName : dtScriptName + ": " + reason;
        }

        /**
         * OR binds loosest and groups left to right, with each side required to be a condition;
         * the combined text runs from the first operand to the last token taken.
         */
        private Expr expression() {
            Expr left = and();
            while (peek().is("word", "OR")) {
                take();
                Expr a = left;
                Expr b = and();
                expect(a, Type.BOOLEAN);
                expect(b, Type.BOOLEAN);
                // b is not evaluated, and its measures are not recorded, when a is already true;
                // AND below likewise skips b when a is false.
                left = new Expr(Type.BOOLEAN, a.pos, span(a), null,
                        e -> (Boolean) a.eval.apply(e) || (Boolean) b.eval.apply(e));
            }
            return left;
        }

        private Expr and() {
            Expr left = not();
            while (peek().is("word", "AND")) {
                take();
                Expr a = left;
                Expr b = not();
                expect(a, Type.BOOLEAN);
                expect(b, Type.BOOLEAN);
                left = new Expr(Type.BOOLEAN, a.pos, span(a), null,
                        e -> (Boolean) a.eval.apply(e) && (Boolean) b.eval.apply(e));
            }
            return left;
        }

        /**
         * NOT can repeat, as in NOT NOT x, and binds tighter than AND, so NOT a AND b negates only
         * a.
         */
        private Expr not() {
            if (peek().is("word", "NOT")) {
                int pos = take().pos;
                Expr a = not();
                expect(a, Type.BOOLEAN);
                return new Expr(Type.BOOLEAN, pos, spanFrom(pos), null, e -> !(Boolean) a.eval.apply(e));
            }
            return comparison();
        }

        /**
         * Parses at most one comparison; with no operator the operand is returned as it is, so a
         * bare FUSION_MATCH(...) serves as a condition. A chain such as a < b < c leaves the
         * second < untaken, and the IF then fails expecting THEN.
         */
        private Expr comparison() {
            Expr a = unary();
            Token op = peek();
            if (op.is("word", "IS")) {
                take();
                boolean negated = acceptWord("NOT");
                Expr b = unary();
                checkComparable(a, "IS", b);
                return new Expr(Type.BOOLEAN, a.pos, span(a), null, e -> {
                    Object x = a.eval.apply(e);
                    Object y = b.eval.apply(e);
                    // IS and IS NOT are both false when either side has no value. Example: SV_VAF
                    // IS NOT 0.5 on a CN event is false.
                    return negated != is(a, x, b, y) && !isMissing(x) && !isMissing(y);
                });
            }
            // Any other token ends the comparison and is left for the caller.
            if (!op.kind.equals("symbol") || !Arrays.asList("==", "!=", "<", "<=", ">", ">=").contains(op.text)) {
                return a;
            }
            take();
            Expr b = unary();
            checkComparable(a, op.text, b);
            Function<Ev, Object> eval;
            switch (op.text) {
                case "==":
                    // == needs no separate missing check, since a NaN number never equals
                    // anything.
                    eval = e -> equal(a, a.eval.apply(e), b, b.eval.apply(e));
                    break;
                case "!=":
                    eval = e -> {
                        Object x = a.eval.apply(e);
                        Object y = b.eval.apply(e);
                        // Without the missing checks, a measure with no value would count as
                        // different from every value.
                        return !equal(a, x, b, y) && !isMissing(x) && !isMissing(y);
                    };
                    break;
                case "<":
                    // Ordered comparisons convert both sides with number, so NaN or text that is
                    // not a number makes them false.
                    eval = e -> number(a.eval.apply(e)) < number(b.eval.apply(e));
                    break;
                case "<=":
                    eval = e -> number(a.eval.apply(e)) <= number(b.eval.apply(e));
                    break;
                case ">":
                    eval = e -> number(a.eval.apply(e)) > number(b.eval.apply(e));
                    break;
                default:
                    eval = e -> number(a.eval.apply(e)) >= number(b.eval.apply(e));
            }
            return new Expr(Type.BOOLEAN, a.pos, span(a), null, eval);
        }

        /**
         * Scalars compare with scalars under any operator; for IS, == and != two values of the
         * same non-scalar type also compare. Example: POSITION IS CHROMOSOME_RANGE("1") passes,
         * while CN_EVENT_KIND == POSITION fails because KIND and REGION differ.
         */
        private void checkComparable(Expr a, String op, Expr b) {
            boolean ordered = op.startsWith("<") || op.startsWith(">");
            if (!(a.type.isScalar() && b.type.isScalar() || !ordered && a.type == b.type)) {
                throw error(b.pos, "cannot compare " + a.type.description + " with " + b.type.description + ": "
                        + a.text + " " + op + " " + b.text);
            }
        }

        /**
         * A leading minus applies to one primary that must be a number, so -5 and -EVENT_SIZE
         * parse, but - -5 fails with "expected a value, found -".
         */
        private Expr unary() {
            if (peek().is("symbol", "-")) {
                int pos = take().pos;
                Expr a = primary();
                expect(a, Type.NUMBER);
                return new Expr(Type.NUMBER, pos, spanFrom(pos), null, e -> -number(a.eval.apply(e)));
            }
            return primary();
        }

        private Expr primary() {
            Token t = take();
            switch (t.kind) {
                case "number":
                    // tokenize has already checked that parseDouble accepts this text.
                    Double number = Double.valueOf(t.text);
                    return new Expr(Type.NUMBER, t.pos, t.text, number, e -> number);
                case "text":
                    return new Expr(Type.TEXT, t.pos, "\"" + t.text + "\"", t.text, e -> t.text);
                case "symbol":
                    if (t.text.equals("(")) {
                        Expr inner = expression();
                        expectSymbol(")");
                        // Parentheses keep the inner type, literal and evaluation but widen the
                        // text to include them, which unwrap later strips for reasons.
                        return new Expr(inner.type, t.pos, spanFrom(t.pos), inner.literal, inner.eval);
                    }
                    break;
                case "word":
                    // Kind words are constants that give the same set for every event.
                    if (KIND_WORDS.containsKey(t.text)) {
                        Set<String> kinds = KIND_WORDS.get(t.text);
                        return new Expr(Type.KIND, t.pos, t.text, kinds, e -> kinds);
                    }
                    if (SIGNATURES.containsKey(t.text)) {
                        return call(t);
                    }
                    // Words found in no table are unknown; keywords fall through to the "expected
                    // a value" error.
                    if (!KEYWORDS.contains(t.text)) {
                        throw error(t.pos, "unknown word " + t.text);
                    }
                    break;
                default:
            }
            throw error(t.pos, "expected a value, found " + t.describe());
        }

        /**
         * Parses an optional argument list, where no parentheses and "()" both mean no arguments.
         * Counts and types are checked against the signature and quoted names by checkLiteral; the
         * result evaluates the arguments, then measure, for each event.
         */
        private Expr call(Token word) {
            Signature signature = SIGNATURES.get(word.text);
            List<Expr> args = new ArrayList<>();
            if (acceptSymbol("(") && !acceptSymbol(")")) {
                do {
                    args.add(expression());
                } while (acceptSymbol(","));
                expectSymbol(")");
            }
            // Example: CHROMOSOME_RANGE with four arguments reports "takes 1 to 3 arguments, not
            // 4", and OVERLAP with none reports "takes 1 argument, not 0".
            if (args.size() < signature.required || args.size() > signature.parameters.length) {
                String count = signature.required == signature.parameters.length ? String.valueOf(signature.required)
                        : signature.required + " to " + signature.parameters.length;
                throw error(word.pos, word.text + " takes " + count + " argument" + (count.equals("1") ? "" : "s") + ", not " + args.size());
            }
            for (int i = 0; i < args.size(); i++) {
                expect(args.get(i), signature.parameters[i]);
            }
            checkLiteral(word.text, args);
            String text = spanFrom(word.pos);
            return new Expr(signature.result, word.pos, text, null, e -> {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = args.get(i).eval.apply(e);
                }
                Object value = measure(word.text, values, e, word.pos);
                if (value instanceof Integer) {
                    // Integer results become Double, so comparisons, text and show treat every
                    // number alike.
                    value = ((Integer) value).doubleValue();
                }
                if (signature.result.isScalar()) {
                    // Only number and text measures are recorded, keyed by their source text; a
                    // measure used twice in one condition appears once, in its first place, with
                    // its latest value.
                    e.measured.put(text, text + " = " + show(value));
                }
                return value;
            });
        }

        /** Names given in quotes are checked before any event runs. */
        private void checkLiteral(String word, List<Expr> args) {
            // Only a first argument that is a quoted constant, even in parentheses, is checked
            // here; computed names are checked when evaluated, where ATTRIBUTE gives "" instead of
            // an error.
            if (args.isEmpty() || !(args.get(0).literal instanceof String)) {
                return;
            }
            Expr arg = args.get(0);
            String name = (String) arg.literal;
            if (REGION_LIST_FUNCTIONS.contains(word)) {
                // Loading the list here also fills the cache, so running the events does not load
                // it again.
                regionList(name, arg.pos);
            } else if (word.equals("ATTRIBUTE") && !factors.containsKey(name)) {
                throw error(arg.pos, "unknown attribute \"" + name + "\"; the sample type has " + String.join(", ", factors.keySet()));
            } else if (word.equals("SCORE") && !name.equalsIgnoreCase("SAP")) {
                throw error(arg.pos, "SCORE takes no argument or \"SAP\", not \"" + name + "\"");
            } else if (word.equals("CHROMOSOME_RANGE") && chromosomeIndex(name) < 0) {
                throw error(arg.pos, "unknown chromosome \"" + name + "\"");
            }
        }

        private void expect(Expr expr, Type type) {
            // Number and text stand in for each other, so ATTRIBUTE(...), which gives text, can be
            // used where a number is expected and is converted by number when run.
            if (expr.type != type && !(expr.type.isScalar() && type.isScalar())) {
                throw error(expr.pos, "expected " + type.description + ", found " + expr.type.description + ": " + expr.text);
            }
        }

        private String span(Expr from) {
            return spanFrom(from.pos);
        }

        /** The source from pos to the end of the last token taken, on one line. */
        private String spanFrom(int pos) {
            // Depends on next, so it must be called right after the expression's last token is
            // taken; runs of whitespace, newlines included, become single spaces.
            return source.substring(pos, tokens.get(next - 1).end).replaceAll("\\s+", " ");
        }

        private Token peek() {
            return tokens.get(next);
        }

        private Token take() {
            // The end token is never passed, so taking at the end keeps returning it and errors
            // can name the end of the script.
            Token t = tokens.get(next);
            if (!t.kind.equals("end")) {
                next++;
            }
            return t;
        }

        private boolean acceptWord(String word) {
            // The accept methods advance only on a match, and the end token never matches, so next
            // never moves past it.
            if (peek().is("word", word)) {
                next++;
                return true;
            }
            return false;
        }

        private boolean acceptSymbol(String symbol) {
            if (peek().is("symbol", symbol)) {
                next++;
                return true;
            }
            return false;
        }

        private void expectWord(String word) {
            if (!acceptWord(word)) {
                throw error(peek().pos, "expected " + word + ", found " + peek().describe());
            }
        }

        private void expectSymbol(String symbol) {
            if (!acceptSymbol(symbol)) {
                throw error(peek().pos, "expected " + symbol + ", found " + peek().describe());
            }
        }

        /**
         * Scans the source into word, number, text and symbol tokens, skipping whitespace and both
         * comment forms, and always ends with an end token at the source length.
         */
        private List<Token> tokenize() {
            List<Token> result = new ArrayList<>();
            int i = 0;
            int n = source.length();
            while (i < n) {
                char c = source.charAt(i);
                int start = i;
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (source.startsWith("//", i)) {
                    while (i < n && source.charAt(i) != '\n') {
                        i++;
                    }
                } else if (source.startsWith("/*", i)) {
                    i = source.indexOf("*/", i + 2);
                    if (i < 0) {
                        throw error(start, "comment not closed with */");
                    }
                    i += 2;
                } else if (Character.isLetter(c) || c == '_') {
                    // After a letter or underscore, words take letters, digits and underscores;
                    // case is kept, so keywords and measure words must be upper case.
                    while (i < n && (Character.isLetterOrDigit(source.charAt(i)) || source.charAt(i) == '_')) {
                        i++;
                    }
                    result.add(new Token("word", source.substring(start, i), start, i));
                } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(source.charAt(i + 1))) {
                    // Digits and dots are taken greedily, then an optional exponent; parseDouble
                    // then rejects text such as 1.2.3 or 1e.
                    while (i < n && (Character.isDigit(source.charAt(i)) || source.charAt(i) == '.')) {
                        i++;
                    }
                    if (i < n && (source.charAt(i) == 'e' || source.charAt(i) == 'E')) {
                        i++;
                        if (i < n && (source.charAt(i) == '+' || source.charAt(i) == '-')) {
                            i++;
                        }
                        while (i < n && Character.isDigit(source.charAt(i))) {
                            i++;
                        }
                    }
                    String number = source.substring(start, i);
                    try {
                        Double.parseDouble(number);
                    } catch (NumberFormatException e) {
                        throw error(start, "malformed number " + number);
                    }
                    result.add(new Token("number", number, start, i));
                } else if (c == '"') {
                    StringBuilder text = new StringBuilder();
                    // A backslash makes the next character literal, so \" puts a quote into the
                    // text; a newline before the closing quote ends the text with an error.
                    for (i++; i < n && source.charAt(i) != '"'; i++) {
                        if (source.charAt(i) == '\n') {
                            break;
                        }
                        if (source.charAt(i) == '\\' && i + 1 < n) {
                            i++;
                        }
                        text.append(source.charAt(i));
                    }
                    if (i >= n || source.charAt(i) != '"') {
                        throw error(start, "text not closed with \"");
                    }
                    i++;
                    result.add(new Token("text", text.toString(), start, i));
                } else {
                    String symbol = null;
                    // The two-character operators are tried first so that <= is not read as <
                    // followed by =; a lone = is not a symbol and gets the "compare with ==" hint.
                    for (String s : new String[] {"==", "!=", "<=", ">=", "<", ">", "(", ")", "{", "}", ",", "-"}) {
                        if (source.startsWith(s, i)) {
                            symbol = s;
                            break;
                        }
                    }
                    if (symbol == null) {
                        throw error(start, "unexpected character '" + c + "'" + (c == '=' ? "; compare with ==" : ""));
                    }
                    i += symbol.length();
                    result.add(new Token("symbol", symbol, start, i));
                }
            }
            // The end token sits at the source length, which gives errors at the end a valid
            // position.
            result.add(new Token("end", "", n, n));
            return result;
        }
    }

    /** One event while the script runs, with the reasons collected on the way to its classification. */
    private static final class Ev {
        private final String type;
        private final ChromosomeRegion region;
        private final List<ChromosomeRegion> regions;
        /**
         * The CN or SNP value, or the sequence variant's code; 0 for SVs.
         */
        private final int value;
        private final String kind;
        private final SvDtEvent sv;
        private final SeqvarDtEvent seqvar;
        /**
         * A stack of the reasons of the branches taken so far; taken pushes onto it and trims it
         * back when its branch classifies nothing.
         */
        private final List<String> reasons = new ArrayList<>();
        /**
         * Maps each measure's source text to its "text = value" entry for the current IF
         * condition; insertion order gives the order in the reason.
         */
        private final Map<String, String> measured = new LinkedHashMap<>();

        Ev(String type, DtEvent event, int value, String kind) {
            this.type = type;
            this.region = event.getRegion();
            this.regions = event.getRegions();
            this.value = value;
            this.kind = kind;
            // Set only for events of that class; measures test these for null to tell SVs and
            // sequence variants from CN and SNP events.
            this.sv = event instanceof SvDtEvent ? (SvDtEvent) event : null;
            this.seqvar = event instanceof SeqvarDtEvent ? (SeqvarDtEvent) event : null;
        }
    }
}
