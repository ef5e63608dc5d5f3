/*
 * Turns the Phenotypes and References factor values into HTML link lists, and opens the ids those
 * links carry in the browser. Phenotype links use the HPO id as href. Reference links carry the
 * PMID: prefix in both href and text, and the go methods append a bare id to fixed base addresses.
 */
package bd.nexus;

import bd.domainentities.core.Sample;
import bd.nexus.hpo.HpoUiHelper;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.ui.BrowserControl;

/**
 * The home page's links to the web: phenotypes (href "HP:id") and PubMed references (href
 * "PMID:id"), which NewHomePanel opens in the browser.
 */
final class HomePanelWebLinks {

    private static final String HPO_TERM_URL = "https://hpo.jax.org/browse/term/HP:";
    private static final String PUBMED_URL = "https://pubmed.ncbi.nlm.nih.gov/";
    private static final String PMID_PREFIX = "PMID:";

    private HomePanelWebLinks() {
    }

    /** The factors whose values are rendered as links. */
    static boolean isWebLinkedFactor(String factorName) {
        // Only these two factor names get link rendering; every other factor is left to the
        // caller.
        return factorName.equals(Sample.PHENOTYPES()) || factorName.equals(Sample.REFERENCES());
    }

    /** Each phenotype as a link on its id, then its label and weight, e.g. HP:0001249 Intellectual disability (Weight 2). */
    static String renderPhenotypes(SampleDisplayInfo.PhenotypeInfo[] phenotypes) {
        List<String> links = new ArrayList<>(phenotypes.length);
        for (SampleDisplayInfo.PhenotypeInfo info : phenotypes) {
            // The id and label are HTML-escaped in the text, followed by the expressivity name and
            // value in brackets.
            links.add("<a href='" + info.id + "'>" + HomeHtmlForSample.escapeHtml(info.id) + "</a> "
                    + HomeHtmlForSample.escapeHtml(info.label)
                    + " (" + HpoUiHelper.EXPRESSIVITY_NAME + " " + info.expressivity + ")");
        }
        return String.join(", ", links);
    }

    /** The References factor lists PubMed ids separated by ", "; each becomes a PMID link. */
    static String renderReferenceLinks(String references) {
        List<String> links = new ArrayList<>();
        // Splits on commas or semicolons with any spaces around them and strips a PMID: prefix in
        // any case, so " pmid:123; 456 " gives links for PMID:123 and PMID:456.
        for (String reference : references.trim().split("\\s*[,;]\\s*")) {
            String id = reference.toUpperCase().startsWith(PMID_PREFIX)
                    ? reference.substring(PMID_PREFIX.length()).trim()
                    : reference;
            // Empty pieces, such as from an empty value or a bare PMID:, produce no link.
            if (!id.isEmpty()) {
                String escaped = HomeHtmlForSample.escapeHtml(id);
                links.add("<a href='" + PMID_PREFIX + escaped + "'>" + PMID_PREFIX + escaped + "</a>");
            }
        }
        return String.join(", ", links);
    }

    /** id is the number of an HPO id, e.g. 0001249 for HP:0001249. */
    static void gotoPhenotype(String id) {
        BrowserControl.displayURL(HPO_TERM_URL + id);
    }

    static void goToPmId(String id) {
        // The id is appended with a trailing slash.
        BrowserControl.displayURL(PUBMED_URL + id + "/");
    }
}
