/*
 * Labels gene regions with a transcript chosen by getTranscript: the user's pick first, then the
 * canonical transcript, otherwise none. The same lookup feeds the label, the tooltip and the
 * colour, so a gene with a user-chosen transcript is drawn in its own colour and tagged as
 * selected. setGenes wraps one chromosome's genes as a genome-wide region set and switches the
 * track to their chromosome. Every gene is clickable and opens a gene page in the browser.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.nexus.view.GeneBaseInfo;
import bd.nexus.view.OncologyGeneBaseInfo;
import bd.nexus.view.cn.drilldown.SampleReviewUtils;
import bd.nexus.view.cn.drilldown.StringTrack;

import java.awt.Color;
import java.awt.Paint;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.CanonicalGeneTranscriptData;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * The genes of the chromosome shown, each labelled with the transcript the review uses for it:
 * the one the user chose, else the gene's canonical transcript. A click on a gene opens its page.
 */
public class GeneTranscriptTrack extends StringTrack<String> {
    private static final Color GENE_COLOR = new Color(0x1F3F7F);
    private static final Color CHOSEN_TRANSCRIPT_COLOR = new Color(0x7F1F7F);

    private final GeneBaseInfo geneBaseInfo;
    private final OrganismInfo organism;
    private final CanonicalGeneTranscriptData canonicalTranscripts;
    /**
     * Never null, because the setter replaces null with an empty map, so lookups need no null
     * check.
     */
    private Map<String, String> manuallySelectedTranscripts = Collections.emptyMap();

    public GeneTranscriptTrack(GeneBaseInfo geneBaseInfo, OrganismInfo organism,
                               CanonicalGeneTranscriptData canonicalTranscripts) {
        this.geneBaseInfo = geneBaseInfo;
        this.organism = organism;
        this.canonicalTranscripts = canonicalTranscripts;
    }

    /**
     * The transcripts the user picked, by gene name.
     */
    public void setManuallySelectedTranscripts(Map<String, String> manuallySelectedTranscripts) {
        this.manuallySelectedTranscripts = manuallySelectedTranscripts == null
                ? Collections.emptyMap() : manuallySelectedTranscripts;
        // Labels include the transcript, so their widths may change and the preferred size is
        // recomputed.
        updatePreferredSize();
    }

    /**
     * The genes of one chromosome.
     */
    public void setGenes(ValuedRegionList<String> genes) {
        setRegion(new ValuedGenome<>(organism, genes));
        // An empty list still replaces the regions but leaves the chromosome unchanged, since
        // there is no gene to take it from.
        if (!genes.isEmpty()) {
            setChromosome(genes.get(0).chromosome());
        }
    }

    private String getTranscript(String gene) {
        String chosen = manuallySelectedTranscripts.get(gene);
        if (chosen != null) {
            return chosen;
        }
        // Null when no canonical data was supplied or it has no entry for the gene; the label then
        // shows just the gene name.
        return canonicalTranscripts == null ? null : canonicalTranscripts.getCanonicalTranscript(gene);
    }

    @Override
    protected String getString(int i) {
        String gene = strings.get(i).getValue();
        String transcript = getTranscript(gene);
        // For example, gene G with transcript T is labelled "G (T)".
        return transcript == null ? gene : gene + " (" + transcript + ")";
    }

    @Override
    public Paint getRegionPaint(int i, ValuedRegion<String> reg, double x, double y, double height) {
        // The colour depends only on whether the user chose a transcript, not on the canonical
        // data.
        return manuallySelectedTranscripts.containsKey(reg.getValue()) ? CHOSEN_TRANSCRIPT_COLOR : GENE_COLOR;
    }

    @Override
    public String getToolTipText(int i) {
        ValuedRegion<String> reg = strings.get(i);
        String gene = reg.getValue();
        String transcript = getTranscript(gene);
        // Built as HTML so Swing renders the bold name and the line breaks.
        StringBuilder text = new StringBuilder("<html><b>").append(gene).append("</b><br>")
                .append(reg.getRegion().getUnMaskedDisplayString());
        if (transcript != null) {
            text.append("<br>Transcript: ").append(transcript)
                    .append(manuallySelectedTranscripts.containsKey(gene) ? " (selected)" : " (canonical)");
        }
        return text.append("</html>").toString();
    }

    @Override
    protected boolean hasLink(int i, String gene) {
        // Every gene is linkable, whatever its index or name.
        return true;
    }

    /**
     * Oncology reviews open the gene in COSMIC, others in OMIM.
     */
    @Override
    protected void handleLinkClicked(String gene) {
        // The gene name is URL-encoded as UTF-8, so names with spaces or symbols still form a
        // valid query.
        String term = URLEncoder.encode(gene, StandardCharsets.UTF_8);
        // The site is chosen by the runtime type of geneBaseInfo.
        SampleReviewUtils.displayURL(geneBaseInfo instanceof OncologyGeneBaseInfo
                ? "https://cancer.sanger.ac.uk/cosmic/gene/analysis?ln=" + term
                : "https://www.omim.org/search?search=" + term);
    }
}
