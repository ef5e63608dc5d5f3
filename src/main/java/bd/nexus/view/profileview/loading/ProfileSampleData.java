/*
 * Immutable pair of a sample's copy-number and SNP call genomes, built through the Lombok builder.
 */
package bd.nexus.view.profileview.loading;

import legacy.bd.cgh.ValuedGenome;

import lombok.Builder;
import lombok.Value;

/**
 * The calls of one sample that are compared with profiles: its copy-number calls and, when it has
 * allelic data, its SNP (zygosity) calls.
 */
@Value
@Builder
public class ProfileSampleData {
    ValuedGenome<Integer> cnCalls;
    ValuedGenome<Integer> snpCalls;
}
