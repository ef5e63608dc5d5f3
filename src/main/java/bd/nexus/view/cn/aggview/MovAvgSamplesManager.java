/*
 * Holds every aggregated sample and builds a colored list model of the samples that have CN probe
 * values. It shares a single-selection model with the plot panel. Rebuilding the list keeps the
 * selection by matching sample names, since the indices can change.
 */
package bd.nexus.view.cn.aggview;

import bd.nexus.view.cn.drilldown.SamplePlotData;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

class MovAvgSamplesManager {
    /**
     * Holds all samples given, including those with no probe data.
     */
    private final List<AggViewSample> allAvSamples = new ArrayList<>();
    private final DefaultListModel<MovAvgProbeSample> probeSamples = new DefaultListModel<>();
    private final ListSelectionModel probeSampleSelection = new DefaultListSelectionModel();

    MovAvgSamplesManager() {
        // Single selection means at most one sample is selected, which the plot panel's selection
        // listener relies on.
        probeSampleSelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    ListModel<MovAvgProbeSample> getProbeSamples() {
        return probeSamples;
    }

    /**
     * The entries are copied, so later changes to the caller's list are not seen until this is
     * called again.
     */
    void setAllAvSamples(List<AggViewSample> allAvSamples) {
        this.allAvSamples.clear();
        this.allAvSamples.addAll(allAvSamples);
        sampleProbesUpdated();
    }

    void sampleProbesUpdated() {
        // Names must be read before the list is rebuilt, because rebuilding clears it and shifts
        // indices.
        final Set<String> selectedSampleNames = getSelectedSampleNames();
        updateProbeSamplesListModel();
        setSelectedSampleNames(selectedSampleNames);
    }

    private Set<String> getSelectedSampleNames() {
        final Set<String> selectedSampleNames = new HashSet<>();
        for (int sampleIndex = 0; sampleIndex < probeSamples.getSize(); sampleIndex++) {
            if (probeSampleSelection.isSelectedIndex(sampleIndex)) {
                final String sampleName = probeSamples.getElementAt(sampleIndex).getSampleName();
                selectedSampleNames.add(sampleName);
            }
        }
        return selectedSampleNames;
    }

    private void setSelectedSampleNames(Set<String> selectedSampleNames) {
        probeSampleSelection.clearSelection();
        for (int sampleIndex = 0; sampleIndex < probeSamples.getSize(); sampleIndex++) {
            final String sampleName = probeSamples.getElementAt(sampleIndex).getSampleName();
            if (selectedSampleNames.contains(sampleName)) {
                // In single-selection mode each call replaces the previous one, so if names
                // repeat, the last match wins.
                probeSampleSelection.setSelectionInterval(sampleIndex, sampleIndex);
            }
        }
    }

    private void updateProbeSamplesListModel() {
        final List<AggViewSample> probeAvSamples = allAvSamples.stream()
                .filter(MovAvgSamplesManager::sampleHasProbes)
                .collect(Collectors.toList());

        final int nProbeSamples = probeAvSamples.size();
        // Colors are assigned by position and total count, so a sample's color can change when the
        // list is rebuilt.
        final SampleColors sampleColors = new SampleColors(nProbeSamples);

        probeSamples.clear();
        probeSamples.ensureCapacity(probeAvSamples.size());
        for (int sampleIndex = 0; sampleIndex < nProbeSamples; sampleIndex++) {
            AggViewSample avSample = probeAvSamples.get(sampleIndex);
            Color sampleColor = sampleColors.getSampleColor(sampleIndex);
            probeSamples.addElement(new MovAvgProbeSample(avSample, sampleColor));
        }
    }

    /**
     * Requires both a profile and CN values, which the plot's range calculation depends on.
     */
    static boolean sampleHasProbes(AggViewSample avSample) {
        final SamplePlotData samplePlotData = avSample.getProbesData().getProbesProfileOrNull();
        return samplePlotData != null
                && samplePlotData.getCnValues() != null
                ;
    }

    public ListSelectionModel getProbeSampleSelection() {
        return probeSampleSelection;
    }

}
