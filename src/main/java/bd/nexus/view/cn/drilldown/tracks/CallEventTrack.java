/*
 * Adds editing and a context menu to a track of the sample's calls. Resizing, changing a value and
 * deleting all go through the view creator's CallDataController. The call's row is looked up by
 * type and region, the shading on its chromosome is refreshed, and then the row is modified; a
 * negative row makes the edit do nothing. The right-click menu is rebuilt each time from the
 * hovered event. It offers copying the location, the edit items when editable, a KB submission
 * item when allowed, and the organism's region-browser links.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.AbstractEventTrack;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.SampleReviewUtils;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.kb.SubmitToKbAction;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.track.TrackView;
import bd.nexus.view.track.Trax;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * A track of the sample's own copy-number or allelic calls. While the sample is in edit mode a call
 * can be resized by its edges, given another value or deleted from its menu.
 */
abstract class CallEventTrack extends AbstractEventTrack {
    private final Trax trax;
    /**
     * Combined with the view creator's flag in isEditable, so either one can turn editing off.
     */
    private final boolean editable;

    CallEventTrack(CallDetails.CallType callType, SampleDrillDownViewCreator sampleDrillDownViewCreator, Sample sample,
                   TracksController controller, Trax trax, boolean editable) {
        // Only the sample's name and type are passed on; the Sample object itself is not kept.
        super(callType, sampleDrillDownViewCreator, "", sample.name(), sample.sampleType(), controller);
        this.trax = trax;
        this.editable = editable;
    }

    /**
     * The values a call can be changed to, in menu order.
     */
    abstract int[] getEditableCallValues();

    abstract String getCallValueName(int value);

    /**
     * Redraws the chromosome view's shading of this kind of call on the chromosome.
     */
    abstract void updateShading(int chrom);

    @Override
    public boolean isServerAccessEnabled() {
        return sampleDrillDownViewCreator.isServerAccessEnabledForEventTracks();
    }

    @Override
    public boolean isEditable() {
        return editable && sampleDrillDownViewCreator.areEventsEditable();
    }

    @Override
    protected void onResizeEvent(int eventIndex, ValuedRegion<Integer> selectingEventRegion,
                                 double selectingStart, double selectingEnd) {
        CallDataController callData = sampleDrillDownViewCreator.getCallDataController();
        // A negative row means the call is no longer in the model, so the resize is dropped.
        int row = callData.getRow(callType, selectingEventRegion);
        if (row >= 0) {
            // In all three edit paths the shading is updated before the model is changed, on the
            // chromosome of the call as selected.
            updateShading(selectingEventRegion.getRegion().chromosome());
            callData.modifyCallRegion(row, selectingStart, selectingEnd);
        }
    }

    @Override
    public void handleRightClick(ContinuousMouseEvent mouse, TrackView trackView) {
        // Both come from the element's hover state, so the menu acts on the event that was under
        // the pointer when the click happened.
        int eventIndex = callsElement.getMouseOverEventIndex();
        ValuedRegion<Integer> event = callsElement.getMouseOverEvent();
        // A right-click on empty track space clears the selection and shows the similar-sample
        // preferences menu instead.
        if (event == null) {
            clearSelection();
            showSimilarSampleViewPreferencesMenu();
            return;
        }
        ChromosomeRegion region = event.getRegion();
        // Highlights the clicked call, so it is clear which call the menu refers to.
        setSelectionRangeForRegion(region);

        JPopupMenu menu = new JPopupMenu();
        JMenuItem copy = new JMenuItem("Copy Location");
        copy.addActionListener(e -> {
            // The same StringSelection is passed as both the contents and the clipboard owner.
            StringSelection selection = new StringSelection(region.toString());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
        });
        menu.add(copy);

        if (isEditable()) {
            JMenu change = new JMenu("Change Call To");
            for (int value : getEditableCallValues()) {
                JMenuItem item = new JMenuItem(getCallValueName(value));
                // The call's current value stays listed but disabled, so the submenu always shows
                // every editable value in the same order.
                item.setEnabled(value != event.getValue());
                item.addActionListener(e -> changeCallValue(event, value));
                change.add(item);
            }
            menu.add(change);
            JMenuItem delete = new JMenuItem("Delete Event");
            delete.addActionListener(e -> deleteCall(event));
            menu.add(delete);
        }

        // eventIndex is the hovered event's index on that chromosome. Null details leave the KB
        // item out of the menu.
        CallDetails callDetails = controller.getDetail(callType, region.chromosome(), eventIndex);
        if (callDetails != null && SubmitToKbAction.allowKbSubmission(callDetails,
                sampleDrillDownViewCreator.getSampleTypeModel().getTestType(), sampleDrillDownViewCreator.getLockEditPrivs())) {
            menu.add(makeKbButton(callDetails, trax));
        }

        // Each entry maps a menu label to a URL base. The submenu appears only if there is at
        // least one entry, the entry matching the default base starts checked, and the ButtonGroup
        // keeps at most one checked.
        Map<String, String> regionBases = sampleDrillDownViewCreator.getOrganism().getRegionBasesAsMap();
        if (!regionBases.isEmpty()) {
            JMenu linkMenu = new JMenu("Browse Region");
            ButtonGroup group = new ButtonGroup();
            for (Map.Entry<String, String> ent : regionBases.entrySet()) {
                String base = ent.getValue();
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(ent.getKey() + "...");
                item.addActionListener(e -> SampleReviewUtils.displayURL(SampleReviewUtils.getRegionCompleteURL(region, base)));
                item.setSelected(base.equals(sampleDrillDownViewCreator.getDefaultRegionBase()));
                group.add(item);
                linkMenu.add(item);
            }
            menu.add(linkMenu);
        }

        // The menu opens at the track view's origin, not at the click point.
        trackView.showPopupMenu(menu, 0, 0);
    }

    private void changeCallValue(ValuedRegion<Integer> event, int value) {
        CallDataController callData = sampleDrillDownViewCreator.getCallDataController();
        int row = callData.getRow(callType, event);
        if (row >= 0) {
            updateShading(event.getRegion().chromosome());
            callData.modifyCallValue(row, value);
            // Clearing the selection and calling structureChanged make the track pick up the
            // modified call.
            clearSelection();
            structureChanged();
        }
    }

    private void deleteCall(ValuedRegion<Integer> event) {
        CallDataController callData = sampleDrillDownViewCreator.getCallDataController();
        int row = callData.getRow(callType, event);
        if (row >= 0) {
            updateShading(event.getRegion().chromosome());
            callData.deleteIndexes(row);
            clearSelection();
            // Unlike a value change, a delete also clears the calls element's events before
            // structureChanged.
            callsElement.clearEvents();
            structureChanged();
        }
    }
}
