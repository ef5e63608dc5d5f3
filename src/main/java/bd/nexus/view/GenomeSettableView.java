/*
 * Adds the index of the current chromosome to a settable view and updates it from
 * chromosome-selection callbacks. It holds -1 until the first onSetChromosome call.
 */
package bd.nexus.view;

import bd.nexus.view.track.ChromosomeSelectionListener;

import legacy.bd.ui.continuous.SettableView;

/**
 * A view that follows the chromosome shown in the tracks as well as their x range, so a table can
 * tell which of its events are in view.
 */
public class GenomeSettableView extends SettableView implements ChromosomeSelectionListener {
    private int chromosome = -1;

    @Override
    public void onSetChromosome(int chrom) {
        this.chromosome = chrom;
    }

    public int getChromosome() {
        return chromosome;
    }
}
