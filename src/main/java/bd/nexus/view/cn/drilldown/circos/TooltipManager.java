/*
 * Builds and sets the plot panel's HTML tooltip for whichever painted entity the visitor is
 * applied to: copy-number, SNP and sequence-variant calls, plus structural-variant breakends and
 * translocation halves. The inner visitor pulls indices or an event id from the entity and hands
 * them to a setter. That setter returns cached text or builds it from the tracks controller's call
 * details. Texts are cached per absolute chromosome index and call index, or per
 * structural-variant id, so each is built at most once in this manager's life.
 */
package bd.nexus.view.cn.drilldown.circos;

import bd.dbentities.io.iae.gson.IAETranscript;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.GenomeDataColumn;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

import javax.swing.JPanel;

class TooltipManager {

    /**
     * Package-visible HTML fragments; the hint below is wrapped in a paragraph so it starts its
     * own block after the call text.
     */
    static final String P_OPEN_TAG = "<p>";
    static final String P_CLOSE_TAG = "</p>";
    static final String BR_TAG = "<br/>";

    private static final String POPUP_AVAILABLE_HINT
            = P_OPEN_TAG + "<i>Right click for additional view options</i>" + P_CLOSE_TAG;
    private static final String OPENING_HTML = "<html>";
    private static final String CLOSING_HTML = "</html>";

    private final TooltipSetter tooltipSetter = new TooltipSetter();
    /**
     * Two-level caches mapping absolute chromosome index to call index to finished HTML. Entries
     * are never removed, so the text reflects call details as they were when first built.
     */
    private final HashMap<Integer, HashMap<Integer, String>> cnEventToolTips = new HashMap<>();
    private final HashMap<Integer, HashMap<Integer, String>> snpEventToolTips = new HashMap<>();
    private final HashMap<Integer, HashMap<Integer, String>> seqVarEventToolTips = new HashMap<>();
    /**
     * Keyed by SV event id, so a breakend and a translocation half of the same event share one
     * text.
     */
    private final HashMap<UUID, String> svEventToolTips = new HashMap<>();

    private final JPanel plotPanel;
    private final TracksController tracksController;
    private final boolean hasProbesOnYPar;

    private final GenesTextCreator genesTextCreator;

    /**
     * Filled once in the constructor by copying the included SV events, so events included later
     * are not found here.
     */
    private final HashMap<UUID, SvEventDetails> svEventDetailsById;



    TooltipManager(
            JPanel plotPanel,
            TracksController tracksController,
            GenomeDataColumn<String, String> genesColumn,
            boolean hasProbesOnYPar) {

        this.plotPanel = plotPanel;
        this.tracksController = tracksController;
        this.hasProbesOnYPar = hasProbesOnYPar;

        genesTextCreator = new GenesTextCreator(genesColumn);

        svEventDetailsById = createSvEventDetailsById(tracksController);
    }



    /**
     * Null text turns the Swing tooltip off for the panel until a setter supplies new text.
     */
    void clearTooltip() {
        plotPanel.setToolTipText(null);
    }



    /**
     * Callers apply this visitor to a painted entity to show its tooltip; the five entity types
     * overridden in TooltipSetter are the ones that set text here.
     */
    PaintedEntityVisitor getTooltipSetter() {
        return tooltipSetter;
    }



    /**
     * Each visit only extracts identifiers and delegates, so all caching stays in the outer
     * setters.
     */
    private class TooltipSetter extends PaintedEntityVisitorAdapter {
        @Override
        public void visit(PaintedCnEvent paintedCnEvent) {
            Integer absChromIndex = paintedCnEvent.getAbsChromIndex();
            Integer callIndex = paintedCnEvent.getCallIndex();
            setCnEventToolTip(absChromIndex, callIndex);
        }

        @Override
        public void visit(PaintedSnpEvent paintedSnpEvent) {
            Integer absChromIndex = paintedSnpEvent.getAbsChromIndex();
            Integer snpCallIndex = paintedSnpEvent.getSnpCallIndex();
            setSnpEventToolTip(absChromIndex, snpCallIndex);
        }

        @Override
        public void visit(PaintedSeqVarEvent paintedSeqVarEvent) {
            Integer absChromIndex = paintedSeqVarEvent.getAbsChromIndex();
            Integer callIndex = paintedSeqVarEvent.getCallIndex();
            setSeqVarEventToolTip(absChromIndex, callIndex);
        }

        @Override
        public void visit(PaintedBreakend paintedBreakend) {
            // A breakend resolves to its parent event id, so every breakend of an event shows that
            // event's tooltip.
            UUID svEventId = paintedBreakend.getBreakendId().getSvEventId();
            setSvEventToolTip(svEventId);
        }

        @Override
        public void visit(PaintedTranslocHalf paintedTranslocHalf) {
            UUID svEventId = paintedTranslocHalf.getSvEventId();
            setSvEventToolTip(svEventId);
        }
    }



    private void setCnEventToolTip(Integer absChromIndex, Integer callIndex) {
        // The chromosome's inner map is created on first use, and text is built only when this
        // call index has no cached entry.
        HashMap<Integer, String> chromTooltips = cnEventToolTips
                .computeIfAbsent(absChromIndex, k -> new HashMap<>());

        String tooltipText = chromTooltips
                .computeIfAbsent(callIndex, k -> createCnToolTipText(absChromIndex, callIndex));

        plotPanel.setToolTipText(tooltipText);
    }



    private void setSnpEventToolTip(Integer absChromIndex, Integer snpCallIndex) {
        HashMap<Integer, String> chromTooltips = snpEventToolTips
                .computeIfAbsent(absChromIndex, k -> new HashMap<>());

        String tooltipText = chromTooltips
                .computeIfAbsent(snpCallIndex, k -> createSnpToolTipText(absChromIndex, snpCallIndex));

        plotPanel.setToolTipText(tooltipText);
    }



    private void setSeqVarEventToolTip(Integer absChromIndex, Integer callIndex) {
        HashMap<Integer, String> chromTooltips = seqVarEventToolTips
                .computeIfAbsent(absChromIndex, k -> new HashMap<>());

        String tooltipText = chromTooltips
                .computeIfAbsent(callIndex, k -> createSeqVarTooltipText(absChromIndex, callIndex));

        plotPanel.setToolTipText(tooltipText);
    }



    private void setSvEventToolTip(UUID svEventId) {
        SvEventDetails svEvent = svEventDetailsById.get(svEventId);
        String tooltipText = svEventToolTips
                .computeIfAbsent(svEventId, k -> createSvToolTipText(svEvent));

        plotPanel.setToolTipText(tooltipText);
    }



    private String createCnToolTipText(int absChromIndex, int callIndex) {

        CallDetails callDetails = tracksController.getDetail(CallDetails.CallType.CN, absChromIndex, callIndex);
        // hasProbesOnYPar is fixed per manager and passed through to shape the ISCN text.
        String iscnText = callDetails.getISCN(hasProbesOnYPar);

        return OPENING_HTML
                + iscnText
                + POPUP_AVAILABLE_HINT
                + CLOSING_HTML;
    }



    private String createSnpToolTipText(int absChromIndex, int snpCallIndex) {

        CallDetails snpCallDetails = tracksController.getDetail(CallDetails.CallType.SNP, absChromIndex, snpCallIndex);
        String iscnText = snpCallDetails.getISCN(hasProbesOnYPar);

        return OPENING_HTML
                + iscnText
                + POPUP_AVAILABLE_HINT
                + CLOSING_HTML;
    }



    private String createSeqVarTooltipText(int absChromIndex, int callIndex) {

        CallDetails callDetails = tracksController.getDetail(CallDetails.CallType.SEQVAR, absChromIndex, callIndex);
        // The primary transcript supplies the coding and protein HGVS strings; either may be null.
        IAETranscript transcript = callDetails.primaryTranscript;
        String hgvscText = transcript.getHgvsc();
        String hgvspText = transcript.getHgvsp();

        StringBuilder tooltipBuilder = new StringBuilder();
        tooltipBuilder.append(OPENING_HTML);
        tooltipBuilder.append(callDetails.region.toString()).append(BR_TAG);
        // Null parts are skipped: region text R, coding text C and no protein text give R, a line
        // break, C, a line break, then the hint paragraph.
        if (hgvscText != null) {
            tooltipBuilder.append(hgvscText).append(BR_TAG);
        }
        // No break follows the protein text because the hint's paragraph already starts a new
        // block.
        if (hgvspText != null) {
            tooltipBuilder.append(hgvspText);
        }
        tooltipBuilder.append(POPUP_AVAILABLE_HINT);
        tooltipBuilder.append(CLOSING_HTML);

        return tooltipBuilder.toString();
    }



    private static HashMap<UUID, SvEventDetails> createSvEventDetailsById(TracksController tracksController) {
        Collection<SvEventDetails> includedSvEvents = tracksController.getIncludedSvEvents().values();
        // Sized to the event count; if two events share a uid, the later one in iteration order
        // replaces the earlier.
        HashMap<UUID, SvEventDetails> svEventsById = new HashMap<>(includedSvEvents.size());
        for (SvEventDetails svEvent : includedSvEvents) {
            svEventsById.put(svEvent.getUid(), svEvent);
        }
        return svEventsById;
    }



    private String createSvToolTipText(SvEventDetails svEvent) {

        // Gene text from the creator goes between the ISCN text and the hint.
        String iscnText = svEvent.getIscn();
        String genesText = genesTextCreator.createSvGenesText(svEvent);

        return OPENING_HTML
                + iscnText
                + genesText
                + POPUP_AVAILABLE_HINT
                + CLOSING_HTML;
    }
}
