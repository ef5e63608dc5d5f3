/*
 * Callback that Trax calls with the new chromosome index whenever a different chromosome is shown.
 */
package bd.nexus.view.track;

public interface ChromosomeSelectionListener {
    void onSetChromosome(int chrom);
}
