/*
 * Stand-in for the server's query client: the parameter types of its sample and similar-case
 * queries (DomainQueryClient runs them on the stand-in's data) and the server's S3 access
 * configuration (s3.json in the stand-in's data folder; none is configured by default).
 */
package bd.dbentities.query;

import bd.dataaccess.standin.StandInServer;
import bd.dbentities.S3Credentials;
import bd.domainentities.core.NexusUser;
import bd.domainentities.query.SamplesWithSimilarCaseData;

import scala.Enumeration;
import scala.Option;

public class QueryClient {

    private static final String S3_CONFIG = "s3.json";

    /** The key pair for the server's S3 storage, when the server has one. */
    public Option<S3Credentials> queryS3Credentials() {
        return Option.apply(StandInServer.read(S3_CONFIG, S3Credentials.class));
    }

    /** The similar-case queries of DomainQueryClient, run over the signed-in user's project. */
    public SamplesWithSimilarCaseData retrieveSamplesWithSimilarCaseData(String callType, String chromosome, int start,
                                                                         int end, SimilarityParams params,
                                                                         Integer resultLimit, Enumeration.Value sortKey) {
        return NexusUser.user().domainQueryClient()
                .retrieveSamplesWithSimilarCaseData(callType, chromosome, start, end, params, resultLimit, sortKey);
    }

    public SamplesWithSimilarCaseData retrieveSeqvarSamplesWithSimilarCaseData(String callType, String chromosome,
                                                                               int start, int end, String ref, String alt,
                                                                               SimilarityParams params,
                                                                               Integer resultLimit,
                                                                               Enumeration.Value sortKey) {
        return NexusUser.user().domainQueryClient().retrieveSeqvarSamplesWithSimilarCaseData(callType, chromosome,
                start, end, ref, alt, params, resultLimit, sortKey);
    }

    /** The orders of similar-case results. */
    public static final class SortKey$ extends Enumeration {

        public static final SortKey$ MODULE$ = new SortKey$();

        private final Enumeration.Value similarity = Value("SIMILARITY");
        private final Enumeration.Value processedDate = Value("PROCESSED_DATE");
        private final Enumeration.Value sampleName = Value("SAMPLE_NAME");

        private SortKey$() {
        }

        public Enumeration.Value SIMILARITY() {
            return similarity;
        }

        public Enumeration.Value PROCESSED_DATE() {
            return processedDate;
        }

        public Enumeration.Value SAMPLE_NAME() {
            return sampleName;
        }
    }

    /** The orders of a sample search. */
    public enum SampleSortKey {
        SAMPLE_NAME, SAMPLE_TYPE, DATE_CREATED, DATE_PROCESSED
    }

    public static final class SampleSortCriteria {
        private final SampleSortKey sortKey;
        private final boolean descending;

        public SampleSortCriteria(SampleSortKey sortKey, boolean descending) {
            this.sortKey = sortKey;
            this.descending = descending;
        }

        public SampleSortKey sortKey() {
            return sortKey;
        }

        public boolean descending() {
            return descending;
        }
    }

    /**
     * Which samples count as similar cases: those of the sample types named (all when none are),
     * duplicates only when included, and events whose similarity score (the overlap over the
     * longer of the two events) reaches the minimum, when one is given. A CN-agnostic query lets a
     * gain match a loss.
     */
    public static final class SimilarityParams {
        private final String[] sampleTypeNames;
        private final Option<Double> minimumSimilarityScore;
        private final boolean cnAgnostic;
        private final boolean seqvarAlleleSpecific;
        private final boolean includeDuplicates;

        public SimilarityParams(String[] sampleTypeNames, Option<Double> minimumSimilarityScore, boolean cnAgnostic,
                boolean seqvarAlleleSpecific, boolean includeDuplicates) {
            this.sampleTypeNames = sampleTypeNames;
            this.minimumSimilarityScore = minimumSimilarityScore;
            this.cnAgnostic = cnAgnostic;
            this.seqvarAlleleSpecific = seqvarAlleleSpecific;
            this.includeDuplicates = includeDuplicates;
        }

        public String[] sampleTypeNames() {
            return sampleTypeNames;
        }

        public Option<Double> minimumSimilarityScore() {
            return minimumSimilarityScore;
        }

        public boolean cnAgnostic() {
            return cnAgnostic;
        }

        public boolean seqvarAlleleSpecific() {
            return seqvarAlleleSpecific;
        }

        public boolean includeDuplicates() {
            return includeDuplicates;
        }
    }

    public static final class BaseSvParams {
        private final String[] sampleTypeNames;
        private final boolean includeDuplicates;

        public BaseSvParams(String[] sampleTypeNames, boolean includeDuplicates) {
            this.sampleTypeNames = sampleTypeNames;
            this.includeDuplicates = includeDuplicates;
        }

        public String[] sampleTypeNames() {
            return sampleTypeNames;
        }

        public boolean includeDuplicates() {
            return includeDuplicates;
        }
    }

    public static final class SvRegionParams {
        private final String chromosome;
        private final int start;
        private final int end;

        public SvRegionParams(String chromosome, int start, int end) {
            this.chromosome = chromosome;
            this.start = start;
            this.end = end;
        }

        public String chromosome() {
            return chromosome;
        }

        public int start() {
            return start;
        }

        public int end() {
            return end;
        }
    }

    /** Deletions and duplications: region query mode is OVERLAP or DISTANCE. */
    public static final class SvDelDupParams {
        private final double minSvlenRatio;
        private final int padding;
        private final double overlapPercent;
        private final String regionQueryMode;

        public SvDelDupParams(double minSvlenRatio, int padding, double overlapPercent, String regionQueryMode) {
            this.minSvlenRatio = minSvlenRatio;
            this.padding = padding;
            this.overlapPercent = overlapPercent;
            this.regionQueryMode = regionQueryMode;
        }

        public double minSvlenRatio() {
            return minSvlenRatio;
        }

        public int padding() {
            return padding;
        }

        public double overlapPercent() {
            return overlapPercent;
        }

        public String regionQueryMode() {
            return regionQueryMode;
        }
    }

    /** Insertions and inversions. */
    public static final class SvInsIvdParams {
        private final double minSvlenRatio;
        private final int padding;

        public SvInsIvdParams(double minSvlenRatio, int padding) {
            this.minSvlenRatio = minSvlenRatio;
            this.padding = padding;
        }

        public double minSvlenRatio() {
            return minSvlenRatio;
        }

        public int padding() {
            return padding;
        }
    }

    /** Gene disruptions (breakend pairs). */
    public static final class SvGdParams {
        private final boolean matchDirections;
        private final int padding;

        public SvGdParams(boolean matchDirections, int padding) {
            this.matchDirections = matchDirections;
            this.padding = padding;
        }

        public boolean matchDirections() {
            return matchDirections;
        }

        public int padding() {
            return padding;
        }
    }
}
