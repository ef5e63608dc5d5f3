/*
 * Shows a sample's sequence-variant calls as an event track and supplies their right-click menu,
 * similar-case query and colouring helpers. The constructor hands the superclass the SEQVAR call
 * type with the sample's name and type, and caches the organism's region-base map.
 * handleRightClick reads the event under the mouse from callsElement and selects its region. It
 * then builds a popup with a copy action, an optional knowledge-base entry and a browse submenu
 * built from the cached map. querySimilarEvents resolves the call's detail through getEventDetail
 * and sends its location and alleles to the domain query client, while the static helpers map a
 * numeric event type to a colour or a lowercase query name.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.dbentities.SampleTestType;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.SeqVarEvent;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dbentities.query.QueryClient;
import bd.domainentities.core.Sample;
import bd.domainentities.query.DomainQueryClient;
import bd.domainentities.query.SamplesWithSimilarCaseData;
import bd.nexus.view.cn.drilldown.AbstractEventTrack;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.SampleReviewUtils;
import bd.nexus.view.cn.drilldown.kb.SubmitToKbAction;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.track.TrackView;
import bd.nexus.view.track.Trax;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

import scala.Option;

public class SeqVarTrack extends AbstractEventTrack
{
    public static final String NAME = "SeqVar";
    /**
     * Label-to-base map read once in the constructor; each entry becomes one Browse Region item,
     * and its value is the base used to build the region URL.
     */
    private Map<String, String> regionBases;
    /**
     * Passed to makeKbButton when a knowledge-base entry is added to the popup.
     */
    private final Trax trax;


    public SeqVarTrack(SampleDrillDownViewCreator sampleDrillDownViewCreator, Sample sample, TracksController controller, Trax trax)
    {
        // The call type fixes this track to sequence-variant calls; the superclass also receives
        // the sample's name and type.
        super(CallDetails.CallType.SEQVAR, sampleDrillDownViewCreator, "", sample.name(), sample.sampleType(), controller);
        regionBases = this.sampleDrillDownViewCreator.getOrganism().getRegionBasesAsMap();
        this.trax = trax;
    }

    @Override
    public boolean isServerAccessEnabled()
    {
        return true;
    }

    @Override
    public boolean isEditable()
    {
        return false;
    }

    @Override
    protected void onResizeEvent(int callIndex,  ValuedRegion<Integer> evt, double pt, double val)
    {
        // Resizing calls is not supported on this track, so any call ends here; isEditable also
        // returns false.
        throw new UnsupportedOperationException("Not expecting this method to be called for the SeqVarTrack");
    }

    @Override
    public CallDetails getEventDetail(int index)
    {
        // The index is into the superclass's calls list; only the call's chromosome is taken from
        // it, and the controller resolves the detail by call type, chromosome and that same index.
        ValuedRegion<Integer> call = calls.get(index);
        return controller.getDetail(CallDetails.CallType.SEQVAR, call.chromosome(), index);
    }

    @Override
    public void handleRightClick(ContinuousMouseEvent e, TrackView track)
    {
        // Index and event both come from what callsElement recorded under the mouse; the index is
        // used again below for the controller lookup.
        int eventIndex = callsElement.getMouseOverEventIndex();
        ValuedRegion<Integer> event = callsElement.getMouseOverEvent();

        if (event == null) {
            // Clicked on track not on event
            clearSelection();
            // With nothing under the cursor, the similar-sample view preferences menu is shown
            // instead of the event menu, and the method returns before any event is read.
            showSimilarSampleViewPreferencesMenu();
            return;
        }

        ChromosomeRegion region = event.getRegion();
        // Marks the clicked call's region as the selection before the popup is built.
        setSelectionRangeForRegion(region);

        JPopupMenu menu = new JPopupMenu();

        // Copy to Clipboard
        menu.add(new JMenuItem("Copy Location")
        {{
            addActionListener(new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    StringSelection selection = new StringSelection(region.toString());
                    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    // The StringSelection is passed as both contents and owner; the copied text is
                    // the region's toString form.
                    clipboard.setContents(selection, selection);
                }
            });
        }});

        SampleTestType testType = sampleDrillDownViewCreator.getSampleTypeModel().getTestType();
        // The detail is fetched with the mouse-over index, so it belongs to the call that was
        // right-clicked.
        CallDetails callDetails = controller.getDetail(CallDetails.CallType.SEQVAR, region.chromosome(), eventIndex);

        // The knowledge-base entry appears only when SubmitToKbAction allows it for this call, the
        // sample's test type and the lock/edit privileges.
        if (SubmitToKbAction.allowKbSubmission(callDetails, testType, sampleDrillDownViewCreator.getLockEditPrivs())) {
            menu.add(makeKbButton(callDetails, trax));
        }

        // Region base links sub-menu
        JMenu linkMenu = new JMenu("Browse Region");
        // Grouping the radio items makes them mutually exclusive, so at most one base shows as
        // checked.
        final ButtonGroup bg = new ButtonGroup();
        for (Map.Entry<String, String> ent : regionBases.entrySet()) {

            // link the label to the base - closure for use inside action handler
            final String u = ent.getValue();
            JRadioButtonMenuItem item1 = new JRadioButtonMenuItem(ent.getKey() + "...") {
                {
                    addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // On click, the clicked region and this item's base are combined into
                            // a full URL, which is then displayed.
                            SampleReviewUtils.displayURL(SampleReviewUtils.getRegionCompleteURL(region, u));
                        }
                    });
                }
            };
            bg.add(item1);
            // The item whose base value equals the view creator's default base is shown checked;
            // e.g. if the default equals the second entry's value, only that item is ticked.
            item1.setSelected(sampleDrillDownViewCreator.getDefaultRegionBase().equals(u));
            linkMenu.add(item1);
        }
        // An empty map leaves the submenu out, so the popup then holds the copy entry and, if
        // allowed, the KB entry.
        if (regionBases.size() > 0)
            menu.add(linkMenu);

        // Shown at offset 0,0 of the track view.
        track.showPopupMenu(menu, 0, 0);
    }

    @Override
    protected SamplesWithSimilarCaseData querySimilarEvents(SimilarSamplesQuery query, DomainQueryClient client) {
        // The chromosome name is lowercased before it is sent to the query.
        String chromName = query.region.getRegion().chromName().toLowerCase();
        CallDetails event = getEventDetail(query.callIndex);
        IAEVariant variant = event.getSequenceVariant();
        if (variant != null) {
            String ref = variant.getRefAllele();
            String alt = variant.getAltAllele();
            QueryClient.SimilarityParams clientSimilarityParams =
                    query.similarityParams.asQueryClientSimilarityParams();
            // Region start and end are narrowed to int by casting; result limit and sort key come
            // from the presentation parameters, similarity settings from the similarity
            // parameters.
            return client.retrieveSeqvarSamplesWithSimilarCaseData(
                    getQueryCallType(query.region), chromName,
                    (int) query.region.start(), (int) query.region.end(),
                    ref, alt,
                    clientSimilarityParams,
                    query.presentationParams.resultLimit,
                    query.presentationParams.sortKey.scalaSortKey);
        } else {
            // A call without sequence-variant data has no ref/alt alleles to query with, so the
            // query stops with this exception.
            throw new IllegalStateException("No Seqvar event found at index " +
                    query.callIndex);
        }
    }

    /**
     * Unknown event types fall back to black; known ones decode the event's colour string with
     * Color.decode, so that string must be in a form it accepts, such as a hex value.
     */
    public static Color getSeqvarEventColor(int eventType) {
        Option<SeqVarEvent> optsve = SeqVarConstants.getSeqVarEvent(eventType);
        if (!optsve.isEmpty()) {
            SeqVarEvent sve = optsve.get();
            final Color c = Color.decode(sve.color());
            return c;
        } else {
            return Color.black;
        }
    }

    public static String getSeqVarQueryCallType(int eventType) {
        // Unlike getSeqvarEventColor, an unknown type gets no default here: the OrThrow lookup is
        // used, and the event name is lowercased for the query.
        SeqVarEvent sve = SeqVarConstants.getSeqVarEventOrThrow(eventType);
        return sve.name().toLowerCase();
    }
}
