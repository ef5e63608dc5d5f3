/*
 * Builds a button that opens a literature search for the variant in the browser. The search key is
 * gene, then ':', then the change. The protein change is used when there is one, and otherwise the
 * cDNA change, with any reference prefix removed in both cases.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;

import legacy.bd.ui.BrowserControl;

/**
 * A button that looks the variant up in the Mastermind literature search: by gene and protein
 * change, or by gene and cDNA change when there is no protein change.
 */
class MastermindLinker {

    private static final String SEARCH_URL = "https://mastermind.genomenon.com/detail?mutation=";

    private final Button button = new Button("Mastermind");

    MastermindLinker(Object hgvsp, Object hgvsc, Object hgnc) {
        String gene = text(hgnc);
        // A blank protein change counts as missing, so cDNA is used in its place.
        String change = text(hgvsp).isEmpty() ? text(hgvsc) : text(hgvsp);
        // HGVS values carry the reference before ':', the search wants only the change.
        int colon = change.indexOf(':');
        // Example: "X:p.Gly12Asp" gives "p.Gly12Asp". A value with no colon is used as it is.
        String shortChange = colon >= 0 ? change.substring(colon + 1) : change;
        button.setTooltip(new Tooltip("Search Mastermind for " + gene + " " + shortChange));
        // The button is disabled unless both gene and change are present, so a search is never run
        // with half a key.
        button.setDisable(gene.isEmpty() || shortChange.isEmpty());
        button.setOnAction(event -> BrowserControl.displayURL(
                SEARCH_URL + URLEncoder.encode(gene + ":" + shortChange, StandardCharsets.UTF_8)));
    }

    Button getButton() {
        return button;
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString().trim();
    }
}
