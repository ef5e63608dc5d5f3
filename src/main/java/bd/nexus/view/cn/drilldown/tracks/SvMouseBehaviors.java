/*
 * Turns mouse activity on a structural-variant track into UI effects: the cursor, the tooltip, the
 * hover overlay, navigation, event selection and popup menus. Entities in SvMouseEntities call the
 * package-private moved, leftClicked and rightClicked methods, which hand off to private helpers
 * acting on the shared SvEventTrack and SvTrackElement. Every mouse-moved method sets all three of
 * hover view, cursor and tooltip, so nothing from the previous mouse position lingers.
 * Right-clicking an event rectangle builds a new popup each time, with copy, external browse and
 * optional Access links.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.domainentities.core.Sample;
import bd.nexus.access.AccessBrowse;
import bd.nexus.datatype.OgmAttributes;
import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.view.cn.drilldown.AbstractEventTrack;
import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.SampleReviewUtils;
import bd.nexus.view.cn.drilldown.SimilarCasesOptions;
import bd.nexus.view.cn.drilldown.elements.EventTrackElement;
import bd.nexus.view.cn.drilldown.elements.sv.SvEventView;
import bd.nexus.view.cn.drilldown.elements.sv.SvMouseHoverView;
import bd.nexus.view.cn.drilldown.elements.sv.SvSimCaseEventView;
import bd.nexus.view.cn.drilldown.elements.sv.SvTrackElement;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.nexus.view.track.Trax;

import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Holds no mutable state of its own, so one instance can be reused across calls. All effects go
 * through the injected track, track element, navigator and match counter.
 */
public class SvMouseBehaviors {
    private final OrganismInfo organism;
    private final PrefTree prefTree;
    private final SimilarCasesOptions similarCasesOptions;
    /**
     * Supplies the per-event similar-case counts and the total sample count that the label tooltip
     * uses.
     */
    private final MatchingSampleCountDataManager allMatches;
    /**
     * Navigator used to jump to the other end of a paired breakend.
     */
    private final Trax trax;
    private final SvEventTrack svEventTrack;
    private final SvTrackElement svTrackElement;

    SvMouseBehaviors(OrganismInfo organism,
                     PrefTree prefTree,
                     SimilarCasesOptions similarCasesOptions,
                     MatchingSampleCountDataManager allMatches,
                     Trax trax,
                     SvEventTrack svEventTrack,
                     SvTrackElement svTrackElement) {
        this.organism = organism;
        this.prefTree = prefTree;
        this.similarCasesOptions = similarCasesOptions;
        this.allMatches = allMatches;
        this.trax = trax;
        this.svEventTrack = svEventTrack;
        this.svTrackElement = svTrackElement;
    }

    // Mouse moved behaviors
    void movedOverPairedBreakendLink() {
        // A breakend link gets a hand cursor and no tooltip, and any hover overlay is removed.
        ensureNoMouseHoverView();
        setClickableLinkCursor();
        clearTooltip();
    }

    /**
     * A main-event label gets its hover overlay and a hand cursor. Its tooltip shows the
     * similar-case match frequency when there is at least one match.
     */
    void movedOverMainEventLabel(SvEventView svEventView,
                                 SvMouseHoverView svMouseHoverView) {
        ensureSingleMouseHoverView(svMouseHoverView);
        setClickableLinkCursor();
        setSimCaseMatchesTooltip(svEventView);
    }

    void movedOverSimilarEventLabel(SvMouseHoverView svMouseHoverView) {
        ensureSingleMouseHoverView(svMouseHoverView);
        setClickableLinkCursor();
        clearTooltip();
    }

    /**
     * The closed and open rectangle cases differ only in cursor. A closed-track rectangle is
     * clickable and gets a hand cursor, while an open-track rectangle keeps the default arrow.
     * Both show the event's own tooltip.
     */
    void movedOverClosedTrackMainEventRectangles(SvEventView svEventView) {
        ensureNoMouseHoverView();
        setClickableLinkCursor();
        setMainEventInfoTooltip(svEventView);
    }

    void movedOverOpenTrackMainEventRectangles(SvEventView svEventView) {
        ensureNoMouseHoverView();
        setDefaultCursor();
        setMainEventInfoTooltip(svEventView);
    }

    void movedOverSimilarEventRectangles(SvSimCaseEventView svSimEventView) {
        ensureNoMouseHoverView();
        setDefaultCursor();
        setSimilarEventInfoTooltip(svSimEventView);
    }

    /**
     * Fallback for empty track space, which resets all three hover effects.
     */
    void movedDefault() {
        ensureNoMouseHoverView();
        setDefaultCursor();
        clearTooltip();
    }

    // Left clicked behaviors
    void leftClickedOnExpanderArrow(SvEventView svEventView) {
        toggleMainEventExpanded(svEventView);
    }

    void leftClickedOnPairedBreakendLink(ChromosomeRegion pairedBreakendRegion) {
        goToPairedBreakend(pairedBreakendRegion);
    }

    void leftClickedOnMainEventLabel(SvEventView svEventView) {
        selectSvEventForSampleReviewTab(svEventView);
    }

    void leftClickedOnSimilarEventLabel(SvSimCaseEventView svSimEventView) {
        openSimilarSampleReviewTab(svSimEventView);
    }

    void leftClickedOnMainEventRectangles(SvEventView svEventView) {
        selectSvEventForSampleReviewTab(svEventView);
    }

    /**
     * Called for empty space and for entities that don't override left click, such as
     * similar-event rectangles; it does nothing.
     */
    void leftClickedDefault() {
        // Currently has no behavior
    }

    // Right clicked behaviors
    void rightClickedOnMainEventRectangles(SvEventView svEventView) {
        // The SMAP id is read through the vendor-info visitor and is only used by the Access link.
        SvEventDetails svEventDetails = svEventView.getEvent();
        String smapId = svEventDetails.acceptVendorInfoVisitor(BnSvInfo::getSmapId);
        showPopupMenuForEventActions(smapId, svEventDetails.getRegions());
    }

    /**
     * On closed tracks, a right click on empty space shows no menu, unlike on open tracks.
     */
    void rightClickedOnClosedTrackDefault() {
        // Currently has no behavior
    }

    void rightClickedOnOpenTrackDefault() {
        // Also reached by open-track entities that don't override right click, such as labels,
        // breakend links and arrows.
        showPopupMenuForLabelText();
    }

    // Helpers
    private void setDefaultCursor() {
        svEventTrack.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    private void setClickableLinkCursor() {
        svEventTrack.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    private void ensureNoMouseHoverView() {
        svTrackElement.ensureNoMouseHoverView();
    }

    private void ensureSingleMouseHoverView(SvMouseHoverView svMouseHoverView) {
        svTrackElement.ensureSingleMouseHoverView(svMouseHoverView);
    }

    private void clearTooltip() {
        // Null removes the tooltip entirely, rather than showing an empty one.
        svEventTrack.setToolTipText(null);
    }

    private void setMainEventInfoTooltip(SvEventView svEventView) {
        String tooltipText = svEventView.getToolTipText();
        svEventTrack.setToolTipText(tooltipText);
    }

    private void setSimilarEventInfoTooltip(SvSimCaseEventView svSimEventView) {
        String tooltipText = svSimEventView.getToolTipText();
        svEventTrack.setToolTipText(tooltipText);
    }

    private void setSimCaseMatchesTooltip(SvEventView eventView) {
        // The view's table-model index maps it back to the track's event details.
        SvEventDetails svEventDetails = svEventTrack.getEvent(eventView.getTableModelIndex());
        Integer matchCount = allMatches.getCountWithSelfIncluded(svEventDetails);
        // The null check runs first, so an absent count is never unboxed. For example, 3 matches
        // among 20 samples gives getFreqTooltip(3, 20) followed by " Matched", while a count of 0
        // or null clears the tooltip.
        String tooltipText = matchCount != null && matchCount > 0
            ? EventTrackElement.getFreqTooltip(matchCount, allMatches.getSampleCount()) + " Matched"
            : null;
        svEventTrack.setToolTipText(tooltipText);
    }

    private void toggleMainEventExpanded(SvEventView svEventView) {
        svTrackElement.toggleEventOpen(svEventView);
    }

    private void showPopupMenuForLabelText() {
        AbstractEventTrack.showSimilarSampleViewPreferencesMenu(svEventTrack.getTrack(),
            similarCasesOptions,
            prefTree);
    }

    private void showPopupMenuForEventActions(String smapId, List<ChromosomeRegion> regions) {
        // Maps a browser name to its base URL; one radio item is built for each name and region
        // pair.
        Map<String, String> regionBases = organism.getRegionBasesAsMap();

        JPopupMenu menu = new JPopupMenu();
        // Adds one Copy Location item per region. The region is appended to the label only when
        // there are several: two regions give "Copy Location" plus each region's text, and one
        // region gives plain "Copy Location".
        for (final ChromosomeRegion region : regions) {
            String itemName = getRegionSpecificLabel(regions.size() > 1, "Copy Location", region);
            JMenuItem copyLocation = new JMenuItem(itemName);
            copyLocation.addActionListener(e -> {
                StringSelection selection = new StringSelection(region.toString());
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                // The selection serves as both the clipboard contents and the clipboard owner.
                clipboard.setContents(selection, selection);
            });
            menu.add(copyLocation);
        }

        JMenu linkMenu = new JMenu("Browse Region");
        // Groups the browse items so that only one radio item shows as selected.
        ButtonGroup bg = new ButtonGroup();

        // Access link
        Sample sample = svEventTrack.getSample();
        String jobpk = sample.factorValue(OgmAttributes.JOB_ID());
        // The Access entry needs Access support turned on and a non-blank job id from the sample's
        // JOB_ID attribute. It sits above a separator and is not added to the radio group.
        if (AccessBrowse.getAccessPrefs().isAccessSupport() && !jobpk.trim().isEmpty()) {
            JRadioButtonMenuItem accessItem = new JRadioButtonMenuItem("Access...");
            accessItem.addActionListener(e -> AccessBrowse.browseSmapId(AccessBrowse.getAccessPrefs(), jobpk, smapId));
            linkMenu.add(accessItem);
            linkMenu.addSeparator();
        }

        // Builds one item for each base and region pair, so 2 bases and 2 regions give 4 items.
        // Each URL is resolved here and captured by its listener.
        for (Map.Entry<String, String> ent : regionBases.entrySet()) {
            for (ChromosomeRegion region : regions) {
                String linkLabel = getRegionSpecificLabel(regions.size() > 1, ent.getKey(), region);
                String baseUrl = ent.getValue();
                String regionCompleteUrl = SampleReviewUtils.getRegionCompleteURL(region, baseUrl);
                JRadioButtonMenuItem item =
                    new JRadioButtonMenuItem(linkLabel + "...");
                item.addActionListener(e ->
                    SampleReviewUtils.displayURL(regionCompleteUrl));
                // Marks items whose base URL equals the track's default. The group allows one
                // selection, so with several regions the last such item stays selected.
                item.setSelected(svEventTrack.getDefaultRegionBase().equals(baseUrl));
                bg.add(item);
                linkMenu.add(item);
            }
        }

        // With no region bases, the whole submenu is left out, including any Access entry.
        if (!regionBases.isEmpty()) {
            menu.add(linkMenu);
        }

        svEventTrack.getTrack().showPopupMenu(menu, 0, 0);
    }

    /**
     * Appends the region's text after a space when asked; otherwise returns the label unchanged.
     */
    private String getRegionSpecificLabel(boolean shouldAddRegion, String label, ChromosomeRegion region) {
        if (shouldAddRegion) {
            return label + " " + region.toString();
        }
        return label;
    }

    private void selectSvEventForSampleReviewTab(SvEventView svEventView) {
        // Clicks on a main-event label and on a main-event rectangle both end here.
        svEventTrack.eventSelected(svEventView);
    }

    private void goToPairedBreakend(ChromosomeRegion pairedBreakendRegion) {
        trax.goToRegion(pairedBreakendRegion, true);
    }

    private void openSimilarSampleReviewTab(SvSimCaseEventView svSimEventView) {
        svEventTrack.onSimEventClicked(svSimEventView);
    }
}
