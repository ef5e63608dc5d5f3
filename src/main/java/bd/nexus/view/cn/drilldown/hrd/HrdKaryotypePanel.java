/*
 * Builds a row of per-chromosome viewer panels, one HrdChromosomeElement painter per chromosome,
 * with a row of chromosome labels above and a legend below, and keeps those painters supplied with
 * the sample's HRD data. The constructor creates the shared HrdDisplayCoordinator and the elements
 * first, lays out the panels, pushes in the current HRD data, and only then registers for sample
 * and coordinator changes. Sample or call-data changes re-extract the LOH, TAI and LST data and
 * hard-repaint every panel. Coordinator changes only repaint, because the elements read the hide
 * flag from the coordinator while they paint.
 */
package bd.nexus.view.cn.drilldown.hrd;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.nexus.SampleDataConverter;
import bd.nexus.operations.hrd.HrdRegionsAndBreakpoints;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.callmodel.CallDataChangeEvent;
import bd.nexus.view.cn.drilldown.callmodel.CallDataListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;
import legacy.bd.ui.continuous.ViewerPanel;

import scala.Option;

/**
 * A UI element showing the chromosomes side by side,
 * displaying HRD (homologous recombination deficiency)
 * data, together with CN and SNP (copy number and
 * single nucleotide polymorphism) calls.
 */
public class HrdKaryotypePanel extends JPanel implements CallDataListener, SampleInfo.Listener {

    /**
     * One coordinator is shared by every chromosome element and by the legend panel, so its hide
     * flag controls both what the elements paint and what the legend checkbox shows.
     */
    private final HrdDisplayCoordinator displayCoordinator;

    private final OrganismInfo organism;
    private final SampleInfo sampleInfo;
    private final HrdUiConfig config;

    /**
     * Index i here matches index i in hrdChromElements, in chromPanels and in the per-chromosome
     * lists taken from ValuedGenome.get and extractBpByChrom.
     */
    private final ChromosomeInfo[] chromosomes;

    private final HrdChromosomeElement[] hrdChromElements;
    private final ViewerPanel[] chromPanels;

    public HrdKaryotypePanel(
            boolean hideCnSnpCalls,
            OrganismInfo organism,
            SampleInfo sampleInfo,
            ValuedGenome<Integer> allCnCalls,
            ValuedGenome<Integer> allSnpCalls,
            CalledChromosomeElement.Preferences preferences
    ) {
        // The coordinator must exist before createHrdChromElements runs, because each element gets
        // a reference to it.
        this.displayCoordinator = new HrdDisplayCoordinator(hideCnSnpCalls);

        this.organism = organism;
        this.sampleInfo = sampleInfo;
        this.config = HrdUiConfig.getInstance();

        // This field must be set before the two create methods below, which size their arrays from
        // it.
        this.chromosomes = organism.chromosomes();

        this.hrdChromElements = createHrdChromElements(allCnCalls, allSnpCalls, preferences);
        this.chromPanels = createViewerPanels(hrdChromElements);

        // Layout reads chromPanels, so it has to follow createViewerPanels.
        layoutComponents();

        // The data is loaded once here because the listeners registered below only react to later
        // changes.
        updateChromElementsHrdData();

        // Listeners are registered last, so no callback can run before the elements and panels
        // exist.
        this.sampleInfo.addWeakListener(this);
        this.displayCoordinator.addChangeListener(this::displayStateChanged);
    }

    private HrdChromosomeElement[] createHrdChromElements(
            ValuedGenome<Integer> allCnCalls,
            ValuedGenome<Integer> allSnpCalls,
            CalledChromosomeElement.Preferences preferences
    ) {
        HrdChromosomeElement[] resultElements = new HrdChromosomeElement[chromosomes.length];

        for (int chromIndex = 0; chromIndex < chromosomes.length; ++chromIndex) {
            ChromosomeInfo chromosome = chromosomes[chromIndex];
            // A null genome of calls gives each chromosome an empty region list for the organism,
            // so the elements always get a list to paint from.
            ValuedRegionList<Integer> chromCnCalls = (allCnCalls == null) ?
                    DefaultValuedRegionListBuilder.emptyRegionList(organism) :
                    allCnCalls.get(chromIndex);
            ValuedRegionList<Integer> chromSnpCalls = (allSnpCalls == null) ?
                    DefaultValuedRegionListBuilder.emptyRegionList(organism) :
                    allSnpCalls.get(chromIndex);

            HrdChromosomeElement chromElement = new HrdChromosomeElement(
                    organism,
                    chromosome,
                    chromCnCalls, chromSnpCalls,
                    preferences,
                    config, displayCoordinator
            );
            // The elements' paint code uses this spacing. For example, when CN/SNP calls are
            // shown, the LST breakpoint stripe reaches 3.0 * 2 = 6 pixels past each side of the
            // chromosome.
            chromElement.setCallSpacing(2);

            resultElements[chromIndex] = chromElement;
        }

        return resultElements;
    }

    private ViewerPanel[] createViewerPanels(HrdChromosomeElement[] hrdChromElements) {
        ViewerPanel[] chromPanels = new ViewerPanel[chromosomes.length];

        // All panels share one global rectangle sized by the longest chromosome, so every
        // chromosome is drawn on the same base-pair scale and shorter chromosomes appear shorter.
        final int maxSize = maxChrSize(chromosomes);
        // With a longest chromosome of 1000, the visible base-pair range runs from -20 to 1020.
        // The horizontal range runs from -2 to 3.
        final Rectangle2D globalRect = new Rectangle2D.Double(
                -2,
                -0.02 * maxSize, // displayed BP range 2% larger than chromosome range on both ends
                5,
                1.04 * maxSize); // displayed BP range 2% larger than chromosome range on both ends

        for (int chromIndex = 0; chromIndex < chromosomes.length; chromIndex++) {
            ViewerPanel chromPanel = new ViewerPanel(hrdChromElements[chromIndex]);

            chromPanel.getView().setGlobalRect(globalRect);
            chromPanel.setBackground(Color.WHITE);

            chromPanels[chromIndex] = chromPanel;
        }

        return chromPanels;
    }


    /**
     * Returns 0 for an empty array, which would give the global rectangle zero height.
     */
    private int maxChrSize(ChromosomeInfo[] chroms) {
        int maxSize = 0;
        for (ChromosomeInfo c : chroms) {
            maxSize = Math.max(maxSize, c.size);
        }
        return maxSize;
    }

    /**
     * Creates a separate panel for reports; width and height set its preferred size.
     */
    public JPanel createPanelForReport(int width, int height) {
        // Fresh label and viewer panels are built over the same elements, because a Swing
        // component can have only one parent and reusing chromPanels would pull them out of the
        // on-screen panel. These report panels are not kept in chromPanels, so dataChanged does
        // not repaint them, but they still paint from the current element data. No legend is added
        // to the report.
        JPanel chromLabelsPanel = createChromLabelsPanel();
        JPanel karyotypesPanel = new JPanel(new GridLayout(1, chromosomes.length));
        karyotypesPanel.setOpaque(false);
        ViewerPanel[] chromPanels = createViewerPanels(hrdChromElements);
        for (ViewerPanel chromPanel : chromPanels) {
            karyotypesPanel.add(chromPanel);
        }

        final JPanel panelForReport = new JPanel(new BorderLayout());

        // Only top and bottom padding of 5 pixels is added.
        final Border panelBorder = javax.swing.BorderFactory.createEmptyBorder(5, 0, 5, 0);
        panelForReport.setBorder(panelBorder);
        panelForReport.setBackground(Color.WHITE);
        panelForReport.setPreferredSize(new Dimension(width, height));

        panelForReport.add(chromLabelsPanel, BorderLayout.NORTH);
        panelForReport.add(karyotypesPanel, BorderLayout.CENTER);

        return panelForReport;
    }

    private void layoutComponents() {
        final JPanel chromLabelsPanel = createChromLabelsPanel();
        final JPanel karyotypesPanel = new JPanel(new GridLayout(1, chromosomes.length));
        final HrdLegendPanel legendPanel = new HrdLegendPanel(config, displayCoordinator);

        for (int chromIndex = 0; chromIndex < chromosomes.length; ++chromIndex) {
            ViewerPanel chromPanel = chromPanels[chromIndex];
            karyotypesPanel.add(chromPanel);
        }

        setLayout(new BorderLayout());

        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setBackground(Color.WHITE);
        setOpaque(true);

        karyotypesPanel.setOpaque(false);
        legendPanel.setOpaque(false);

        add(chromLabelsPanel, BorderLayout.NORTH);
        add(karyotypesPanel, BorderLayout.CENTER);
        add(legendPanel, BorderLayout.SOUTH);
    }

    private JPanel createChromLabelsPanel() {
        final JPanel chromLabelsPanel = new JPanel(new GridLayout(1, chromosomes.length));

        for (ChromosomeInfo chromosome : chromosomes) {
            JLabel chromLabel = new JLabel(chromosome.name, SwingConstants.CENTER);
            chromLabel.setFont(config.getChrLabelFont());

            chromLabelsPanel.add(chromLabel);
        }
        chromLabelsPanel.setOpaque(false);

        return chromLabelsPanel;
    }

    /**
     * Call-data changes and sample changes both lead to dataChanged.
     */
    @Override
    public void callDataChanged(CallDataChangeEvent changeEvent) {
        dataChanged();
    }

    @Override
    public void sampleInfoChanged() {
        dataChanged();
    }

    /**
     * The data is updated before the repaint so that the panels paint the new lists.
     */
    private void dataChanged() {
        updateChromElementsHrdData();

        for (ViewerPanel chromPanel : chromPanels) {
            chromPanel.hardRepaint();
        }
    }

    /**
     * Only a repaint is needed here: the HRD data has not changed, and the elements read the hide
     * flag at paint time.
     */
    private void displayStateChanged(ChangeEvent changeEvent) {
        for (ViewerPanel chromPanel : chromPanels) {
            chromPanel.hardRepaint();
        }
    }

    /**
     * The hide state lives only in the coordinator; this panel keeps no copy of it.
     */
    public void setHideCnSnpCalls(boolean hideCnSnpCalls) {
        displayCoordinator.setHideCnSnpCalls(hideCnSnpCalls);
    }

    public boolean isHideCnSnpCalls() {
        return displayCoordinator.isHideCnSnpCalls();
    }

    /**
     * Adds a change listener to the display coordinator, notified when
     * the hiding of CN/SNP calls ({@code hideCnSnp}) changes.
     */
    public void addChangeListener(final ChangeListener changeListener) {
        displayCoordinator.addChangeListener(changeListener);
    }

    /**
     * Obtains the sample's HRD data and transfers it
     * to the underlying painter element of each chromosome.
     */
    private void updateChromElementsHrdData() {
        HrdRegionsAndBreakpoints hrdData = sampleInfo.getHrdRegionsAndBreakpoints();
        // LST breakpoints arrive genome-wide and are split into one list per chromosome, in
        // chromosome order.
        List<List<Integer>> hrdLstBpByChrom = extractBpByChrom(chromosomes, hrdData.getLstBreakpoints());

        // Scala's Option.apply turns a null LOH or TAI table into None before the conversion.
        Option<GenomeData> optLohCalls = Option.apply(hrdData.getLohCalls());
        ValuedGenome<Integer> hrdLohCalls = new ValuedGenome<>(SampleDataConverter.calls(organism, optLohCalls));

        Option<GenomeData> optTaiCalls = Option.apply(hrdData.getTaiCalls());
        ValuedGenome<Integer> hrdTaiCalls = new ValuedGenome<>(SampleDataConverter.calls(organism, optTaiCalls));

        // The LST, LOH and TAI lists are all taken by the same chromosome index as the element.
        for (int chromIndex = 0; chromIndex < chromosomes.length; ++chromIndex) {
            HrdChromosomeElement chromElement = hrdChromElements[chromIndex];

            chromElement.setHrdLstBps(hrdLstBpByChrom.get(chromIndex));
            chromElement.setHrdLohCalls(hrdLohCalls.get(chromIndex));
            chromElement.setHrdTaiCalls(hrdTaiCalls.get(chromIndex));
        }
    }

    /**
     * For each chromosome, looks up a table under the chromosome's name and reads column 0 of
     * every row as an Integer breakpoint. A chromosome absent from the data gets an empty list, so
     * the result always has one entry per chromosome. For example, if only chromosome A has rows
     * 1000 and 5000, A's list is [1000, 5000] and every other list is empty.
     */
    private List<List<Integer>> extractBpByChrom(ChromosomeInfo[] chromosomes, GenomeData genomeData) {
        ArrayList<List<Integer>> bpByChrom = new ArrayList<>();

        for (ChromosomeInfo chromosome : chromosomes) {
            String chromName = chromosome.name;

            if (genomeData.chroms().contains(chromName)) {
                Tbl table = genomeData.chroms().apply(chromName);
                ArrayList<Integer> chromBp = new ArrayList<>(table.length());

                for (int row = 0; row < table.length(); ++row) {
                    // The cast throws ClassCastException if column 0 holds anything other than
                    // Integer.
                    chromBp.add((Integer) table.value(row, 0));
                }

                bpByChrom.add(chromBp);
            } else {
                bpByChrom.add(Collections.emptyList());
            }
        }

        return bpByChrom;
    }

}
