/*
 * Paints frequency bars for one track across the whole genome and builds the tooltip for the spot
 * under the mouse. The entry supplier is asked afresh on every paint and every tooltip, so the
 * plot shows whatever entry it returns at that moment, and only the background and stripes when it
 * is empty. Genome positions become pixels through x, which both the stripes and the bars use.
 * paintFrequencies picks the call types, base line and range, and paintStacked draws each genome's
 * regions, with the second genome stacked on the first.
 */
package bd.nexus.view.profileview;

import bd.domainentities.core.CallType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * The plot of a profile track across the whole genome: for CNV, gains stacked upwards (gain, then
 * high gain) and losses downwards (loss, then big loss) from the middle line; for AOH, the AOH
 * frequency upwards from the bottom. Heights are the fraction of samples, full height being all.
 */
@SuppressWarnings("serial")
public class ProfileFrequencyPlot extends JComponent {

    private static final Color GAIN = new Color(90, 130, 230);
    private static final Color HIGH_GAIN = new Color(20, 40, 160);
    private static final Color LOSS = new Color(230, 90, 90);
    private static final Color BIG_LOSS = new Color(150, 10, 10);
    private static final Color AOH = new Color(150, 70, 190);
    /**
     * Every second chromosome gets this shade behind its bars, so neighbouring chromosomes can be
     * told apart.
     */
    private static final Color ODD_CHROMOSOME = new Color(242, 242, 242);

    private final OrganismInfo organism;
    private final ProfileEventType type;
    private final Supplier<Optional<AggregateProfileEntry>> entry;

    public ProfileFrequencyPlot(OrganismInfo organism, ProfileEventType type, Supplier<Optional<AggregateProfileEntry>> entry) {
        this.organism = organism;
        this.type = type;
        this.entry = entry;
        setOpaque(true);
        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(600, 90));
        // Registering is what makes Swing call getToolTipText on hover; without it no tooltip
        // appears.
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Works on a copy of the graphics, so colour changes don't leak to the caller; the copy is
        // disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(getBackground());
        g2.fillRect(0, 0, getWidth(), getHeight());
        ChromosomeInfo[] chromosomes = organism.chromosomes();
        for (int chrom = 0; chrom < chromosomes.length; chrom++) {
            // Shades only chromosomes with an odd index, so shaded and white chromosomes
            // alternate.
            if (chrom % 2 == 1) {
                g2.setColor(ODD_CHROMOSOME);
                int x1 = x(chrom, 0);
                g2.fillRect(x1, 0, x(chrom, chromosomes[chrom].size) - x1, getHeight());
            }
        }
        // Bars are painted after the stripes and before the middle line, so the line stays visible
        // over them.
        entry.get().ifPresent(e -> paintFrequencies(g2, e));
        g2.setColor(Color.LIGHT_GRAY);
        if (type == ProfileEventType.CNV) {
            g2.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2);
        }
        g2.dispose();
    }

    private void paintFrequencies(Graphics2D g2, AggregateProfileEntry e) {
        int height = getHeight();
        if (type == ProfileEventType.CNV) {
            // Gains grow up and losses grow down from the middle, each with its half of the height
            // as full range; for a height of 91, middle is 45, so gains get 45 pixels and losses
            // 46.
            int middle = height / 2;
            paintStacked(g2, e.getFrequencies(CallType.gain()), e.getFrequencies(CallType.highGain()), GAIN, HIGH_GAIN, middle, -1, middle);
            paintStacked(g2, e.getFrequencies(CallType.loss()), e.getFrequencies(CallType.bigLoss()), LOSS, BIG_LOSS, middle, 1, height - middle);
        } else {
            // AOH has no second genome; its bars grow up from the bottom edge with the full height
            // as range.
            paintStacked(g2, e.getFrequencies(CallType.aoh()), Optional.empty(), AOH, AOH, height, -1, height);
        }
    }

    /** Bars of the first genome from the base line, then the second on top of the first. */
    private void paintStacked(Graphics2D g2, Optional<ValuedGenome<Double>> first, Optional<ValuedGenome<Double>> second,
                              Color firstColor, Color secondColor, int base, int direction, int range) {
        for (int chrom = 0; chrom < organism.chromosomes().length; chrom++) {
            if (first.isPresent()) {
                g2.setColor(firstColor);
                for (ValuedRegion<Double> region : first.get().get(chrom)) {
                    bar(g2, chrom, region, base, direction, (int) Math.round(region.getValue() * range));
                }
            }
            if (second.isPresent()) {
                g2.setColor(secondColor);
                for (ValuedRegion<Double> region : second.get().get(chrom)) {
                    // The second bar starts where the first genome's bar ends at this region's
                    // midpoint; with range 45, a first value of 0.4 gives offset 18, so a high
                    // gain of 0.2 is a 9-pixel bar from 18 to 27 pixels above the middle.
                    int offset = (int) Math.round(valueAt(first, chrom, region) * range);
                    bar(g2, chrom, region, base + direction * offset, direction,
                            (int) Math.round(region.getValue() * range));
                }
            }
        }
    }

    private void bar(Graphics2D g2, int chrom, ValuedRegion<Double> region, int base, int direction, int length) {
        int x1 = x(chrom, region.start());
        // At least one pixel wide, so very short regions still show.
        int width = Math.max(1, x(chrom, region.end()) - x1);
        // fillRect grows downward, so an upward bar has to start length pixels above its base.
        if (direction < 0) {
            g2.fillRect(x1, base - length, width, length);
        } else {
            g2.fillRect(x1, base, width, length);
        }
    }

    /** The frequency of the first genome at the middle of the region, 0 where it has none. */
    private static double valueAt(Optional<ValuedGenome<Double>> genome, int chrom, ValuedRegion<Double> region) {
        if (genome.isEmpty()) {
            return 0;
        }
        double middle = (region.start() + region.end()) / 2;
        // Only the first region covering the midpoint is used; if none covers it the offset is 0.
        for (ValuedRegion<Double> r : genome.get().get(chrom).getOverlapping(middle, middle)) {
            return r.getValue();
        }
        return 0;
    }

    private int x(int chrom, double position) {
        // Maps the position into genome coordinates, then scales to the width: a position halfway
        // through the genome lands at half the width.
        return (int) Math.round(organism.genomePosition(chrom, position) / organism.genomeSize() * getWidth());
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        // Math.max(1, width) keeps the division from using a zero width before the component is
        // laid out.
        double genomePosition = event.getX() / (double) Math.max(1, getWidth()) * organism.genomeSize();
        ChromosomeInfo chromosome = organism.getChromosomeFromGenomePosition(genomePosition);
        int chrom = organism.getChromosomeIndex(chromosome.name);
        // Position within the chromosome: the genome position minus the chromosome's own start.
        double position = genomePosition - organism.genomePosition(chrom, 0);
        StringBuilder text = new StringBuilder("<html>").append(chromosome.name).append(':')
                .append(NumberFormat.getIntegerInstance().format(position));
        entry.get().ifPresent(e -> {
            // CNV shows every copy-number call type, AOH only the aoh call.
            CallType[] callTypes = type == ProfileEventType.CNV ? AggregateProfileEntry.CN_CALL_TYPES : new CallType[]{CallType.aoh()};
            for (CallType callType : callTypes) {
                // Frequency of the first region covering the exact mouse position; 0 when the
                // entry has no genome for that call type or no region there.
                double frequency = e.getFrequencies(callType)
                        .map(f -> f.get(chrom).getOverlapping(position, position))
                        .filter(regions -> regions.size() > 0)
                        .map(regions -> regions.get(0).getValue())
                        .orElse(0.0);
                // Shown as a rounded percentage, so 0.374 appears as 37%.
                text.append("<br>").append(callType).append(": ").append(Math.round(frequency * 100)).append('%');
            }
        });
        return text.append("</html>").toString();
    }
}
