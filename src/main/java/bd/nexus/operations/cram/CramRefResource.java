package bd.nexus.operations.cram;

/**
 * A source of the reference sequence files that CRAM files are decoded with.
 */
public interface CramRefResource {
}
