/*
 * Callers add samples with addSampleData, then call segment, which needs a proband with SNP values
 * and at least one parent. segment masks every sample's copy-number calls. For each relevant
 * chromosome it collects observations, which are genotype indices of proband and parents at shared
 * probes, and runs Viterbi over them. The log emission and transition tables used there are built
 * once in the constructor. Each run of one UPD state in the resulting path is passed to
 * addCallIfSignificant, which decides whether it becomes a call. Probabilities stay in log form,
 * so long products become sums and do not underflow.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.SamplePlotData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;

/**
 * Finds uniparental disomy in the proband from the SNP genotypes of the proband and its parents.
 * Along each relevant chromosome, at the probes the proband shares with a parent outside every
 * sample's copy-number calls, a hidden Markov model with a normal state and the four UPD states
 * gives each position its most likely state (Viterbi). Each stretch of one UPD state becomes a
 * call when the likelihood ratio of UPD against normal inheritance over it reaches one over the
 * significance threshold (which bounds the chance of such a ratio under normal inheritance by the
 * threshold) and, for isodisomy, when it is at least the minimum LOH length long.
 */
public class UpdAnalysis {

    /**
     * At this default the call threshold on the summed log likelihood ratio is −ln(1e−6) ≈ 13.8.
     */
    static final double DEFAULT_SIGNIFICANCE_THRESHOLD = 1e-6;
    /** Positions that must favour the UPD state for a call. */
    static final int MIN_SUPPORTING_POSITIONS = 3;

    /**
     * Spread evenly over the three proband genotypes in every emission, so no observation has
     * probability 0 and no table entry is −∞.
     */
    private static final double GENOTYPE_ERROR = 0.01;
    /**
     * Per-position chance of moving from normal into each UPD state, and also of switching to a
     * UPD state of the other parent.
     */
    private static final double ENTER_UPD = 1e-5;
    /**
     * Per-position chance of returning from any UPD state to normal.
     */
    private static final double LEAVE_UPD = 1e-3;
    /**
     * Chance of moving between different UPD states of the same parent.
     */
    private static final double SWITCH_UPD_KIND = 1e-3;

    /**
     * The normal state is index 0; each UPD state is 1 + its UpdState ordinal.
     */
    private static final int NORMAL = 0;
    private static final UpdState[] UPD_STATES = UpdState.values();
    /**
     * Viterbi stores back-pointers as bytes, so this count must stay at most 127.
     */
    private static final int N_STATES = UPD_STATES.length + 1;
    /** Genotype index of a parent without a genotype at the position. */
    private static final int NO_GENOTYPE = 3;

    private final OrganismInfo organism;
    private final double significanceThreshold;
    private final double minLohLength;
    private final boolean innerProbeBound;
    private final List<String> relevantChroms;
    /**
     * Indexed [state][proband index 0–2][mother index 0–3][father index 0–3].
     */
    private final double[][][][] logEmissions;
    /**
     * Indexed [from state][to state].
     */
    private final double[][] logTransitions;
    /**
     * Kept in addSampleData call order; find returns the first sample with a given relationship.
     */
    private final List<SampleData> samples = new ArrayList<>();

    /**
     * A NaN significance threshold takes the default, a NaN minimum LOH length sets no minimum.
     */
    public UpdAnalysis(OrganismInfo organism, double significanceThreshold, double minLohLength, boolean innerProbeBound,
                       List<String> relevantChroms, String platform) {
        this.organism = organism;
        this.significanceThreshold = Double.isNaN(significanceThreshold) ? DEFAULT_SIGNIFICANCE_THRESHOLD : significanceThreshold;
        this.minLohLength = Double.isNaN(minLohLength) ? 0 : minLohLength;
        this.innerProbeBound = innerProbeBound;
        this.relevantChroms = relevantChroms;
        // The platform's priors, reduced to per-genotype weights, weight the genotypes of a parent
        // absent at a position.
        this.logEmissions = createLogEmissions(ParentGtPriors.singleParentPriors(ParentGtPriors.createParentGtPriors(platform)));
        this.logTransitions = createLogTransitions();
    }

    public void addSampleData(LinkedRelationship relationship, String name, ValuedGenome<Integer> cnCalls,
                              SamplePlotData.GenomeValues snpValues, TrioAnalysisBafThresholds bafThresholds) {
        // Samples are only appended. A second sample with the same relationship is never used by
        // the analysis, because find stops at the first.
        samples.add(new SampleData(relationship, name, cnCalls, snpValues, bafThresholds));
    }

    /**
     * The name of the first father added, or null.
     */
    public String getFather() {
        final SampleData father = find(LinkedRelationship.FATHER);
        return father == null ? null : father.name;
    }

    /**
     * The name of the first mother added, or null.
     */
    public String getMother() {
        final SampleData mother = find(LinkedRelationship.MOTHER);
        return mother == null ? null : mother.name;
    }

    /**
     * The UPD calls in genome order; empty without a proband or without a parent.
     */
    public ValuedRegionList<UpdState> segment() {
        // Created up front, so an empty list is returned when the checks below fail.
        final ValuedRegionListBuilder<UpdState> calls = ValuedRegionLists.create(organism);
        final SampleData proband = find(LinkedRelationship.PROBAND);
        final SampleData mother = find(LinkedRelationship.MOTHER);
        final SampleData father = find(LinkedRelationship.FATHER);
        // One parent is enough, because an observation needs only one parent's genotype besides
        // the proband's.
        if (proband != null && proband.snpValues != null && (mother != null || father != null)) {
            // A position inside any sample's copy-number call is excluded from every chromosome's
            // observations.
            final CallMask mask = new CallMask(organism);
            for (SampleData sample : samples) {
                mask.add(sample.cnCalls);
            }
            for (int chrom = 0; chrom < organism.chromosomes().length; chrom++) {
                // Chromosomes not named in relevantChroms are skipped entirely.
                if (relevantChroms.contains(organism.getChromosome(chrom).name)) {
                    segmentChromosome(chrom, proband, mother, father, mask, calls);
                }
            }
        }
        return calls.extract();
    }

    private void segmentChromosome(int chrom, SampleData proband, SampleData mother, SampleData father, CallMask mask,
                                   ValuedRegionListBuilder<UpdState> calls) {
        final List<Observation> observations = observe(chrom, proband, mother, father, mask);
        final int n = observations.size();
        if (n == 0) {
            return;
        }
        // Viterbi needs at least one observation, hence the early return above.
        final int[] path = viterbi(observations);
        int runStart = 0;
        // Splits the path into runs of equal state. For example, path N N U U U N gives runs 0–1,
        // 2–4 and 5, and only 2–4 is tested. i == n closes the final run, so a UPD run reaching
        // the last observation is not lost.
        for (int i = 1; i <= n; i++) {
            if (i == n || path[i] != path[runStart]) {
                if (path[runStart] != NORMAL) {
                    // Subtracting 1 maps the state index back to its UpdState.
                    addCallIfSignificant(chrom, proband, observations, runStart, i - 1, UPD_STATES[path[runStart] - 1], calls);
                }
                runStart = i;
            }
        }
    }

    /**
     * The proband's genotyped probes outside the mask where a parent has a genotype too.
     */
    private List<Observation> observe(int chrom, SampleData proband, SampleData mother, SampleData father, CallMask mask) {
        final List<Observation> observations = new ArrayList<>();
        // A null parent gets a cursor with no probes, so that parent never contributes a genotype.
        final ProbeCursor motherProbes = new ProbeCursor(mother == null ? null : mother.snpValues, chrom);
        final ProbeCursor fatherProbes = new ProbeCursor(father == null ? null : father.snpValues, chrom);
        final SamplePlotData.GenomeValues values = proband.snpValues;
        for (int i = 0; i < values.getSize(chrom); i++) {
            final int start = values.getStart(chrom, i);
            final int end = values.getEnd(chrom, i);
            final ProbeGt probandGt = proband.bafThresholds.genotype(values.getValue(chrom, i));
            // Both cursors are queried at every proband probe, even ones dropped below, so they
            // keep pace with the proband's ascending positions.
            final ProbeGt motherGt = parentGenotype(mother, motherProbes, chrom, start, end);
            final ProbeGt fatherGt = parentGenotype(father, fatherProbes, chrom, start, end);
            // Drops probes without a proband genotype, probes where neither parent has one, and
            // masked probes.
            if (probandGt != null && (motherGt != null || fatherGt != null) && !mask.overlaps(chrom, start, end)) {
                // Genotypes are stored as indices: 0–2 for B copies, 3 for none.
                observations.add(new Observation(i, start, end, genotypeIndex(probandGt), genotypeIndex(motherGt), genotypeIndex(fatherGt)));
            }
        }
        return observations;
    }

    private static ProbeGt parentGenotype(SampleData parent, ProbeCursor probes, int chrom, int start, int end) {
        // The parent is dereferenced only when its cursor finds a probe, so a null parent is never
        // touched.
        final int index = probes.indexOf(start, end);
        return index < 0 ? null : parent.bafThresholds.genotype(parent.snpValues.getValue(chrom, index));
    }

    /**
     * Dynamic programming over log scores. score holds, for each state, the best log probability
     * of any path ending there at the current position. from records each step's best predecessor
     * for the trace-back.
     */
    private int[] viterbi(List<Observation> observations) {
        final int n = observations.size();
        final byte[][] from = new byte[n][N_STATES];
        double[] score = new double[N_STATES];
        for (int s = 0; s < N_STATES; s++) {
            // The first position is scored as a step out of the normal state, so the model starts
            // in normal with log(1 − k·ENTER_UPD) for k UPD states.
            score[s] = logTransitions[NORMAL][s] + emission(s, observations.get(0));
        }
        for (int i = 1; i < n; i++) {
            final double[] next = new double[N_STATES];
            for (int s = 0; s < N_STATES; s++) {
                int best = 0;
                for (int prev = 1; prev < N_STATES; prev++) {
                    // Strict comparison, so ties keep the lower index and normal wins equal
                    // scores.
                    if (score[prev] + logTransitions[prev][s] > score[best] + logTransitions[best][s]) {
                        best = prev;
                    }
                }
                from[i][s] = (byte) best;
                // Adding logs multiplies the previous path's probability by the transition and by
                // the emission of state s at position i.
                next[s] = score[best] + logTransitions[best][s] + emission(s, observations.get(i));
            }
            score = next;
        }
        int last = 0;
        // The path ends in the state with the highest final score, ties again going to the lower
        // index.
        for (int s = 1; s < N_STATES; s++) {
            if (score[s] > score[last]) {
                last = s;
            }
        }
        final int[] path = new int[n];
        path[n - 1] = last;
        // Walks back through the stored predecessors from the last position to the first.
        for (int i = n - 1; i > 0; i--) {
            path[i - 1] = from[i][path[i]];
        }
        return path;
    }

    private void addCallIfSignificant(int chrom, SampleData proband, List<Observation> observations, int first, int last,
                                      UpdState state, ValuedRegionListBuilder<UpdState> calls) {
        final int stateIndex = state.ordinal() + 1;
        double logLikelihoodRatio = 0;
        int supporting = 0;
        for (int i = first; i <= last; i++) {
            // Per-position log ratio of the UPD state against normal. Their sum is the stretch's
            // log likelihood ratio, and each positive term counts as a supporting position.
            final double difference = emission(stateIndex, observations.get(i)) - emission(NORMAL, observations.get(i));
            logLikelihoodRatio += difference;
            if (difference > 0) {
                supporting++;
            }
        }
        final double[] bounds = bounds(chrom, proband, observations.get(first), observations.get(last));
        // Only isodisomy must meet the minimum length, measured inclusively on the chosen bounds.
        // Heterodisomy passes at any length, as does everything when the minimum is 0.
        final boolean longEnough = !state.isIso() || bounds[1] - bounds[0] + 1 >= minLohLength;
        // At the default threshold the sum must reach about 13.8 and at least three positions must
        // favour UPD. A run resting on one decisive position fails however large its sum.
        if (supporting >= MIN_SUPPORTING_POSITIONS && logLikelihoodRatio >= -Math.log(significanceThreshold) && longEnough) {
            calls.add(ValuedRegions.create(new ChromosomeRegion(organism, chrom, bounds[0], bounds[1]), state));
        }
    }

    /**
     * Inner bounds are the first and last probe of the stretch; outer bounds reach to the
     * proband's neighbouring probes, or to the chromosome's ends.
     */
    private double[] bounds(int chrom, SampleData proband, Observation first, Observation last) {
        if (innerProbeBound) {
            return new double[]{first.start, last.end};
        }
        final ChromosomeInfo chromInfo = organism.getChromosome(chrom);
        final SamplePlotData.GenomeValues values = proband.snpValues;
        // The outer start is one past the end of the proband's previous probe, even when that
        // probe was masked or unobserved. For example, a previous probe ending at 1000 gives 1001,
        // while the chromosome's first probe gives minStart.
        final double start = first.probeIndex > 0 ? values.getEnd(chrom, first.probeIndex - 1) + 1 : chromInfo.minStart;
        // Likewise, the outer end stops one before the proband's next probe, or at maxEnd after
        // the last probe.
        final double end = last.probeIndex < values.getSize(chrom) - 1 ? values.getStart(chrom, last.probeIndex + 1) - 1 : chromInfo.maxEnd;
        return new double[]{start, end};
    }

    private double emission(int state, Observation observation) {
        return logEmissions[state][observation.proband][observation.mother][observation.father];
    }

    /**
     * log P(proband genotype | parents' genotypes, state), a missing parent summed over its
     * genotype priors, with a genotyping error spread evenly over the three proband genotypes.
     */
    private static double[][][][] createLogEmissions(Map<ProbeGt, Double> genotypePriors) {
        // Three proband genotypes, but four indices for each parent, the fourth being no genotype.
        final double[][][][] table = new double[N_STATES][3][4][4];
        for (int state = 0; state < N_STATES; state++) {
            for (int p = 0; p < 3; p++) {
                for (int m = 0; m <= NO_GENOTYPE; m++) {
                    for (int f = 0; f <= NO_GENOTYPE; f++) {
                        double probability = 0;
                        for (int mg = 0; mg < 3; mg++) {
                            for (int fg = 0; fg < 3; fg++) {
                                // A known parent contributes only its own genotype with weight 1;
                                // a missing parent sums all three genotypes, each weighted by its
                                // prior.
                                if ((m == NO_GENOTYPE || m == mg) && (f == NO_GENOTYPE || f == fg)) {
                                    final double weight = (m == NO_GENOTYPE ? genotypePriors.get(ProbeGt.DIPLOID[mg]) : 1)
                                            * (f == NO_GENOTYPE ? genotypePriors.get(ProbeGt.DIPLOID[fg]) : 1);
                                    probability += weight * inheritance(state, p, mg, fg);
                                }
                            }
                        }
                        // For example, normal state, both parents AA and proband AB: inheritance
                        // is 0, so the entry is log(0.01/3) ≈ −5.7 rather than −∞.
                        table[state][p][m][f] = Math.log((1 - GENOTYPE_ERROR) * probability + GENOTYPE_ERROR / 3);
                    }
                }
            }
        }
        return table;
    }

    /**
     * P(proband has p B alleles | mother has m, father has f) under the state.
     */
    private static double inheritance(int state, int p, int m, int f) {
        // Under normal inheritance each parent hands on one allele independently. For example, AB
        // mother and AB father give an AB proband with 0.5·0.5 + 0.5·0.5 = 0.5.
        if (state == NORMAL) {
            double probability = 0;
            for (int fromMother = 0; fromMother <= 1; fromMother++) {
                for (int fromFather = 0; fromFather <= 1; fromFather++) {
                    if (fromMother + fromFather == p) {
                        probability += transmits(m, fromMother) * transmits(f, fromFather);
                    }
                }
            }
            return probability;
        }
        final UpdState upd = UPD_STATES[state - 1];
        // Both alleles come from the one parent chosen by isFather; the other parent's genotype
        // does not matter.
        final int origin = upd.isFather() ? f : m;
        if (upd.isIso()) {
            // Isodisomy doubles one of the origin parent's alleles, so the proband is homozygous.
            // An AB origin gives AA or BB with 0.5 each, and never AB.
            return p == 0 ? transmits(origin, 0) : p == 2 ? transmits(origin, 1) : 0;
        }
        // Heterodisomy copies the origin parent's alleles, so the proband's B count must equal
        // that parent's exactly.
        return p == origin ? 1 : 0;
    }

    /**
     * The chance that a parent with bCopies B alleles hands on a B (allele 1) or an A (allele 0).
     */
    private static double transmits(int bCopies, int allele) {
        // bCopies runs 0–2. For example, 1 gives 0.5 for either allele, while 0 or 2 always hands
        // on the same allele.
        final double b = bCopies / 2.0;
        return allele == 1 ? b : 1 - b;
    }

    /**
     * Each row sums to 1 before taking logs. Normal keeps 1 − k·ENTER_UPD. A UPD state moves to
     * normal with LEAVE_UPD, to the same parent's other UPD states with SWITCH_UPD_KIND, and to
     * the other parent's with ENTER_UPD; it keeps what remains.
     */
    private static double[][] createLogTransitions() {
        final double[][] transitions = new double[N_STATES][N_STATES];
        transitions[NORMAL][NORMAL] = Math.log(1 - UPD_STATES.length * ENTER_UPD);
        for (int s = 1; s < N_STATES; s++) {
            transitions[NORMAL][s] = Math.log(ENTER_UPD);
            double stay = 1 - LEAVE_UPD;
            for (int t = 1; t < N_STATES; t++) {
                if (t != s) {
                    final boolean sameParent = UPD_STATES[s - 1].isFather() == UPD_STATES[t - 1].isFather();
                    final double change = sameParent ? SWITCH_UPD_KIND : ENTER_UPD;
                    transitions[s][t] = Math.log(change);
                    stay -= change;
                }
            }
            transitions[s][NORMAL] = Math.log(LEAVE_UPD);
            transitions[s][s] = Math.log(stay);
        }
        return transitions;
    }

    private static int genotypeIndex(ProbeGt genotype) {
        // The B-copy count 0–2 indexes the emission tables directly.
        return genotype == null ? NO_GENOTYPE : genotype.diploidBCopies();
    }

    private SampleData find(LinkedRelationship relationship) {
        for (SampleData sample : samples) {
            if (sample.relationship == relationship) {
                return sample;
            }
        }
        return null;
    }

    /**
     * One usable position. probeIndex counts among all the proband's probes on the chromosome,
     * which the outer bounds need; the last three fields are genotype indices.
     */
    private static class Observation {
        private final int probeIndex;
        private final int start;
        private final int end;
        private final int proband;
        private final int mother;
        private final int father;

        private Observation(int probeIndex, int start, int end, int proband, int mother, int father) {
            this.probeIndex = probeIndex;
            this.start = start;
            this.end = end;
            this.proband = proband;
            this.mother = mother;
            this.father = father;
        }
    }

    private static class SampleData {
        private final LinkedRelationship relationship;
        private final String name;
        private final ValuedGenome<Integer> cnCalls;
        private final SamplePlotData.GenomeValues snpValues;
        private final TrioAnalysisBafThresholds bafThresholds;

        private SampleData(LinkedRelationship relationship, String name, ValuedGenome<Integer> cnCalls,
                           SamplePlotData.GenomeValues snpValues, TrioAnalysisBafThresholds bafThresholds) {
            this.relationship = relationship;
            this.name = name;
            this.cnCalls = cnCalls;
            this.snpValues = snpValues;
            // Falls back to ALL_DEFAULT, so bafThresholds is never null when genotypes are read.
            this.bafThresholds = bafThresholds == null ? TrioAnalysisBafThresholds.ALL_DEFAULT : bafThresholds;
        }
    }
}
