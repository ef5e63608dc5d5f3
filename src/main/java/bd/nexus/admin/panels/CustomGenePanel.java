/*
 * Builds a gene panel from the text stored with a sample, keeping only gene symbols the organism's
 * build knows. Construction and updateGenes both go through the same parse, so the panel's genes
 * are always filtered, free of repeats and in first-seen order.
 */
package bd.nexus.admin.panels;

import bd.domainentities.core.GenePanelDbData;
import bd.domainentities.core.Sample;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import legacy.bd.cgh.model.OrganismInfo;

import scala.Option;

/**
 * The sample's own gene panel, as stored with the sample; genes the build does not know are
 * dropped.
 */
public class CustomGenePanel extends GenePanel {

    private final Sample sample;
    private final OrganismInfo organism;

    public CustomGenePanel(Option<String> stored, Sample sample, OrganismInfo organism) {
        // An absent stored value is parsed as an empty string, which gives an empty panel.
        super(GenePanelDbData.CUSTOM_PANEL(), parse(stored.isDefined() ? stored.get() : "", organism));
        this.sample = sample;
        this.organism = organism;
    }

    public Sample getSample() {
        return sample;
    }

    /** Replaces the genes, keeping only those the build knows. */
    public void updateGenes(Collection<String> genes) {
        setGenes(parse(String.join("\n", genes), organism));
    }

    private static List<String> parse(String text, OrganismInfo organism) {
        Set<String> known = organism.genes().allRegions().extractValues();
        List<String> genes = new ArrayList<>();
        // Splits on runs of commas, semicolons and whitespace, so "TP53, BRCA1;TP53" gives TP53
        // and BRCA1 when both are in the build. A leading separator yields an empty first token,
        // which the isEmpty check drops; matching is case-sensitive.
        for (String gene : text.split("[,;\\s]+")) {
            if (!gene.isEmpty() && known.contains(gene) && !genes.contains(gene)) {
                genes.add(gene);
            }
        }
        return genes;
    }
}
