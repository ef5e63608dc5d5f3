/*
 * Holds one linked sample from discovery to its tracks. findLinkedSamples picks family members
 * from the project store, and callers then fill in processing types, BAM data, calls and probe
 * data through the setters before any track is made. createProbeTracks builds the chromosome
 * panel, so it must run before updateChromosomeViewPanelProbes, setCnScaledMode, the zoom setters
 * and addEventTracks. Likewise createEventTracks and createBamTracks come before their add and
 * set-chromosome methods. A track is made only for data that was set, and a null track is skipped
 * later.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.core.DataStore;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.nexus.DNAProcessingType;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.platform.NgsDataProvider;
import bd.nexus.view.cn.drilldown.cram.UiCramRefManager;
import bd.nexus.view.cn.drilldown.elements.BAMEntireDepthBins;
import bd.nexus.view.cn.drilldown.elements.BAMLocalFileSelector;
import bd.nexus.view.cn.drilldown.elements.OgmBamInfoForTracks;
import bd.nexus.view.cn.drilldown.elements.SequenceTrackCache;
import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;
import bd.nexus.view.cn.drilldown.tracks.BAMTracksCreator;
import bd.nexus.view.track.BAMTrackView;
import bd.nexus.view.track.TrackView;
import bd.nexus.view.track.Trax;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;
import legacy.bd.ui.continuous.ViewCoordinator;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.util.CompletionException;

/**
 * A sample of the same family as the sample under review (its father or mother, say), shown in
 * the review beside it: its data is loaded with the main sample's, and it gets its own probe,
 * event and BAM tracks, which are read-only.
 */
public class LinkedSampleCreator {

    /**
     * Names of the sample factors read here; their values are trimmed before use.
     */
    static final String RELATIONSHIP_FACTOR = "Relationship";
    static final String FAMILY_ID_FACTOR = "Family ID";
    static final String AFFECTED_STATUS_FACTOR = "Affected Status";

    /**
     * Pixel insets of each linked event track, applied in createEventTrack.
     */
    private static final int TRACK_LEFT_BORDER = 55;
    private static final int TRACK_RIGHT_BORDER = 10;

    private final Sample sample;
    private final LinkedRelationship relationship;
    private final String relationshipDescription;
    /**
     * Parsed once in the constructor from the Affected Status factor.
     */
    private final AffectedStatus affectedStatus;

    /**
     * Set by callers before the tracks are made; a null field means the sample has no such data.
     */
    private FileProcessingType fileProcessingType;
    private DNAProcessingType dnaProcessingType;
    private BAMEntireDepthBins bamData;
    private OgmBamInfoForTracks ogmBamInfoForTracks;

    /**
     * Set through setCnData, setZgData and setSvData; a null calls genome means no track of that
     * kind is made.
     */
    private ValuedGenome<Integer> cnCalls;
    private ValuedGenome<ClassificationRef> cnClassifications;
    private ValuedGenome<Notes> cnNotes;
    private ValuedGenome<Integer> zgCalls;
    private ValuedGenome<ClassificationRef> zgClassifications;
    private ValuedGenome<Notes> zgNotes;
    private ValuedGenome<Integer> svCalls;
    private ArrayList<ValuedRegion<IAEVariant>> svCallVariants;
    private ValuedGenome<ClassificationRef> svClassifications;
    private ValuedGenome<Notes> svNotes;

    /**
     * Probe data; createProbeTracks replaces a null with empty data so the panel can always be
     * built.
     */
    private SamplePlotData plotData;
    private ValuedGenome<Double> cnSegments;
    private ValuedGenome<Double> snpSegments;
    private Map<String, String> zgThresholds;

    /**
     * Null until createProbeTracks; the probe, zoom and event-track-adding methods dereference it.
     */
    private ChromosomeViewPanel chromosomeViewPanel;
    /**
     * Kept so updateChromosomeViewPanelProbes can apply copy-number mode again to newly loaded
     * probes.
     */
    private boolean cnScaled = false;
    private AbstractEventTrack cnEventTrack;
    private AbstractEventTrack zgEventTrack;
    private AbstractEventTrack seqVarTrack;
    private BAMFileTrack ngsBamDepthTrack;
    private BAMFileTrack ngsBamReadsTrack;
    private BAMFileTrack ogmBamDepthTrack;
    private BAMFileTrack ogmBamReadsTrack;

    /**
     * Package-private; instances come from findLinkedSamples or other code in this package.
     */
    LinkedSampleCreator(Sample sample, LinkedRelationship relationship, String relationshipDescription) {
        this.sample = sample;
        this.relationship = relationship;
        this.relationshipDescription = relationshipDescription;
        this.affectedStatus = deserializeAffectedStatus(sample);
    }

    /**
     * The processed samples of the project that share the sample's family id and whose
     * relationship label is one the sample type links and has a meaning; none when the sample has
     * no family id. Ordered by relationship, then name.
     */
    public static List<LinkedSampleCreator> findLinkedSamples(DataStore projectData, Sample sample,
                                                              Map<String, LinkedRelationship> relationshipMeanings) {
        List<LinkedSampleCreator> linked = new ArrayList<>();
        // The family id is trimmed, so " F1 " and "F1" match.
        String familyId = sample.factorValue(FAMILY_ID_FACTOR).trim();
        SampleTypeModel sampleType = SampleTypeModel.getLoadedSampleType(sample.sampleType());
        // No family id, or a sample type that is not loaded, gives no linked samples.
        if (familyId.isEmpty() || sampleType == null) {
            return linked;
        }
        // The relationship labels this sample type links.
        List<String> linkedLabels = Arrays.asList(sampleType.getLinkedRelationships());
        for (String name : projectData.list("")) {
            // The sample itself and entries without a sample.json are skipped before anything is
            // loaded.
            if (name.equals(sample.name()) || !projectData.exists(name + "/sample.json")) {
                continue;
            }
            Sample other = Sample.loadSample(projectData, name);
            String description = other.factorValue(RELATIONSHIP_FACTOR).trim();
            LinkedRelationship meaning = relationshipMeanings.get(description);
            // A sample is kept only if all four hold: its trimmed family id matches, its label has
            // a meaning in the map, the sample type links that label, and its DNA data is
            // processed.
            if (familyId.equals(other.factorValue(FAMILY_ID_FACTOR).trim()) && meaning != null
                    && linkedLabels.contains(description) && other.dnaData().isProcessed()) {
                linked.add(new LinkedSampleCreator(other, meaning, description));
            }
        }
        // Mother "B", Mother "A" and Father "C" sort to C, A, B, since FATHER comes before MOTHER
        // in declaration order and names break ties.
        linked.sort(Comparator.comparing(LinkedSampleCreator::getRelationship).thenComparing(LinkedSampleCreator::getName));
        return linked;
    }

    /** What the sample's relationship label means; null when it has none or the label means nothing. */
    public static LinkedRelationship interpretRelationshipDescription(Sample sample, Map<String, LinkedRelationship> relationshipMeanings) {
        // Trims the label before the lookup, as findLinkedSamples does.
        return relationshipMeanings.get(sample.factorValue(RELATIONSHIP_FACTOR).trim());
    }

    public static AffectedStatus deserializeAffectedStatus(Sample sample) {
        // Trimmed and lowercased with Locale.ROOT, so the match does not depend on the default
        // locale. " Affected " gives AFFECTED, and an empty or any other value gives UNKNOWN.
        switch (sample.factorValue(AFFECTED_STATUS_FACTOR).trim().toLowerCase(Locale.ROOT)) {
            case "affected":
                return AffectedStatus.AFFECTED;
            case "unaffected":
                return AffectedStatus.UNAFFECTED;
            default:
                return AffectedStatus.UNKNOWN;
        }
    }

    public Sample getSample() {
        return sample;
    }

    public String getName() {
        return sample.name();
    }

    public DNASampleData getDnaData() {
        return sample.dnaData();
    }

    public LinkedRelationship getRelationship() {
        return relationship;
    }

    /** The sample's relationship label, as the sample type and its track preferences name it. */
    public String getRelationshipDescription() {
        return relationshipDescription;
    }

    /** What the relationship means, as shown in track labels: "Father", "Mother" or "Proband". */
    public String getRelationshipLabel() {
        // FATHER gives "F" plus "ather", so "Father".
        String name = relationship.name();
        return name.charAt(0) + name.substring(1).toLowerCase(Locale.ROOT);
    }

    public AffectedStatus getAffectedStatus() {
        return affectedStatus;
    }

    public FileProcessingType getFileProcessingType() {
        return fileProcessingType;
    }

    public void setFileProcessingType(FileProcessingType fileProcessingType) {
        this.fileProcessingType = fileProcessingType;
    }

    public DNAProcessingType getDnaProcessingType() {
        return dnaProcessingType;
    }

    public void setDnaProcessingType(DNAProcessingType dnaProcessingType) {
        this.dnaProcessingType = dnaProcessingType;
    }

    public void setBamData(BAMEntireDepthBins bamData) {
        this.bamData = bamData;
    }

    public boolean hasBamData() {
        // True once setBamData has been given a non-null value; createBamTracks makes the
        // sequencing-file tracks only then.
        return bamData != null;
    }

    public void setOgmBamInfoForTracks(OgmBamInfoForTracks ogmBamInfoForTracks) {
        this.ogmBamInfoForTracks = ogmBamInfoForTracks;
    }

    public void setCnData(ValuedGenome<Integer> calls, ValuedGenome<ClassificationRef> classifications, ValuedGenome<Notes> notes) {
        // The calls must not be null, since asMutable is called on them. Classifications and notes
        // are kept as given and read per chromosome in setEventTracksChromosome.
        cnCalls = calls.asMutable();
        cnClassifications = classifications;
        cnNotes = notes;
    }

    public void setZgData(ValuedGenome<Integer> calls, ValuedGenome<ClassificationRef> classifications, ValuedGenome<Notes> notes) {
        zgCalls = calls.asMutable();
        zgClassifications = classifications;
        zgNotes = notes;
    }

    /** The sequence variants: their event types, the variants themselves (null unless needed), classifications and notes. */
    public void setSvData(ValuedGenome<Integer> calls, ArrayList<ValuedRegion<IAEVariant>> variants,
                          ValuedGenome<ClassificationRef> classifications, ValuedGenome<Notes> notes) {
        svCalls = calls.asMutable();
        svCallVariants = variants;
        svClassifications = classifications;
        svNotes = notes;
    }

    public ValuedGenome<Integer> getCnCalls() {
        return cnCalls;
    }

    /** Null when the sample has no allelic calls. */
    public ValuedGenome<Integer> getZgCalls() {
        return zgCalls;
    }

    public ArrayList<ValuedRegion<IAEVariant>> getSvCallVariants() {
        return svCallVariants;
    }

    public void setProbeTracksData(SamplePlotData plotData, ValuedGenome<Double> cnSegments, ValuedGenome<Double> snpSegments,
                                   Map<String, String> zgThresholds) {
        this.plotData = plotData;
        this.cnSegments = cnSegments;
        this.snpSegments = snpSegments;
        this.zgThresholds = zgThresholds;
    }

    public SamplePlotData getPlotData() {
        return plotData;
    }

    /** The zygosity thresholds of the sample's processing; null when it has none. */
    public Map<String, String> getZgThresholds() {
        return zgThresholds;
    }

    public void initProbeMovingAverage(OrganismInfo organism, double movingAverageWindowSize) {
        // plotData must already be set; the average is recomputed only when the data reports it
        // needs one.
        if (plotData.needsMovingAverage()) {
            plotData.updateMovingAverage(organism.chromosomes(), movingAverageWindowSize);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Tracks

    /**
     * The panels of the sample's probes and BAFs. While its probes are still loading they start
     * empty; updateChromosomeViewPanelProbes fills them.
     */
    public void createProbeTracks(ViewCoordinator viewCoordinator, OrganismInfo organism, String dataType,
                                  double movingAverageWindowSize, CalledChromosomeElement.Preferences calledChromPrefs) {
        // With no probe data yet, the panel gets plot data over an empty region list;
        // setProbeTracksData and updateChromosomeViewPanelProbes later replace it.
        if (plotData == null) {
            try {
                plotData = new SamplePlotData(organism, new ValuedGenome<ChannelVal>(organism,
                        DefaultValuedRegionListBuilder.<ChannelVal>emptyRegionList(organism)).asMutable(), null);
            } catch (IOException e) {
                // Rethrown unchecked, with the sample name prefixed so the message says which
                // linked sample failed.
                throw new CompletionException(e, getName() + ": " + e.getMessage());
            }
        } else {
            // Existing data gets its moving average before the panel is built from it.
            initProbeMovingAverage(organism, movingAverageWindowSize);
        }
        // The panel receives the segments and calls as they are now; any that are still null reach
        // it as null.
        chromosomeViewPanel = new ChromosomeViewPanel(true, viewCoordinator, sample, dataType,
                new ProcessingTypesWrapper(fileProcessingType, dnaProcessingType), plotData, cnSegments,
                cnCalls, snpSegments, zgCalls, svCalls, null, organism, calledChromPrefs);
    }

    /** The probes are there now; they are shown in the mode the review shows its probes in. */
    public void updateChromosomeViewPanelProbes(OrganismInfo organism) {
        // Requires createProbeTracks to have run.
        chromosomeViewPanel.updateProbes(sample, plotData, cnSegments, cnCalls, snpSegments, zgCalls, organism);
        // Only a true setting is applied again to the new probes.
        if (cnScaled) {
            chromosomeViewPanel.setCnScaledMode(true);
        }
    }

    /** Copy numbers (true) or log ratios in the sample's probe tracks. */
    void setCnScaledMode(boolean cnScaled) {
        this.cnScaled = cnScaled;
        // chromosomeViewPanel must exist. The flag is stored first, so a later probe update keeps
        // the mode.
        chromosomeViewPanel.setCnScaledMode(cnScaled);
    }

    public void setProbeTracksZoom(ChromosomeRegion region) {
        // Forwarded to the probe panel's setState; createProbeTracks must have run first.
        chromosomeViewPanel.setState(region);
    }

    public void setProbeTracksChromosome(int chrom) {
        chromosomeViewPanel.setState(chrom);
    }

    /** The read-only tracks of the sample's CN, allelic and sequence-variant calls it has. */
    public void createEventTracks(SampleDrillDownViewCreator creator, ViewCoordinator viewCoordinator,
                                  String mainSampleName, String sampleType) {
        // The CN track also needs array data, so CN calls alone do not make one.
        if (cnCalls != null && getDnaData().hasArrayData()) {
            cnEventTrack = createEventTrack(CallDetails.CallType.CN, creator, viewCoordinator, mainSampleName, sampleType);
        }
        if (zgCalls != null) {
            zgEventTrack = createEventTrack(CallDetails.CallType.SNP, creator, viewCoordinator, mainSampleName, sampleType);
        }
        if (svCalls != null) {
            seqVarTrack = createEventTrack(CallDetails.CallType.SEQVAR, creator, viewCoordinator, mainSampleName, sampleType);
        }
    }

    private AbstractEventTrack createEventTrack(CallDetails.CallType callType, SampleDrillDownViewCreator creator,
                                                ViewCoordinator viewCoordinator, String mainSampleName, String sampleType) {
        // Registered with the coordinator so the track's view joins the review's coordinated
        // views.
        AbstractEventTrack track = new LinkedEventTrack(callType, creator, mainSampleName, sample.name(), sampleType);
        viewCoordinator.add(track.getView());
        track.setBorder(new EmptyBorder(0, TRACK_LEFT_BORDER, 0, TRACK_RIGHT_BORDER));
        return track;
    }

    /** Adds the event and probe tracks to the creator's Trax. */
    public void addEventTracks(SampleDrillDownViewCreator creator) {
        // The SNP panel is passed only with an allelic track, so a sample without allelic calls
        // adds no SNP panel.
        creator.addEventTracks(true, cnEventTrack, zgEventTrack, seqVarTrack, null,
                chromosomeViewPanel.scatterPanel, zgEventTrack == null ? null : chromosomeViewPanel.snpPanel, this);
    }

    public void setEventTracksChromosome(int chrom) {
        // Only tracks that were made are updated. Classifications and notes must have been set
        // with the calls, since they are read for the same chromosome.
        if (cnEventTrack != null) {
            cnEventTrack.setCalls(chrom, cnCalls.get(chrom), null, cnClassifications.get(chrom), cnNotes.get(chrom));
        }
        if (zgEventTrack != null) {
            zgEventTrack.setCalls(chrom, zgCalls.get(chrom), null, zgClassifications.get(chrom), zgNotes.get(chrom));
        }
        if (seqVarTrack != null) {
            seqVarTrack.setCalls(chrom, svCalls.get(chrom), null, svClassifications.get(chrom), svNotes.get(chrom));
        }
    }

    /** The depth and reads tracks of the sample's sequencing file and optical-mapping molecules. */
    public void createBamTracks(Component parentComponent, OrganismInfo organism, ViewCoordinator viewCoordinator,
                                SequenceTrackCache sequenceTrackCache, NgsDataProvider ngsDataProvider,
                                UiCramRefManager cramRefManager) {
        BAMTracksCreator tracksCreator = new BAMTracksCreator(organism.chromosomes(), cramRefManager, viewCoordinator);
        // NGS tracks need bamData and OGM tracks need the OGM info; either, both or neither may be
        // made.
        if (bamData != null) {
            BAMLocalFileSelector fileSelector = new BAMLocalFileSelector(parentComponent, organism.chromosomes(), sample,
                    ngsDataProvider, null);
            BAMTracksCreator.NgsBamTracks tracks = tracksCreator.createNgsBamTracks(sequenceTrackCache, fileSelector, bamData);
            ngsBamDepthTrack = tracks.getNgsBamDepthTrack();
            ngsBamReadsTrack = tracks.getNgsBamReadsTrack();
        }
        if (ogmBamInfoForTracks != null) {
            BAMTracksCreator.OgmBamTracks tracks = tracksCreator.createOgmBamTracks(ogmBamInfoForTracks, getDnaData().dataStore());
            ogmBamDepthTrack = tracks.getOgmBamDepthTrack();
            ogmBamReadsTrack = tracks.getOgmBamReadsTrack();
        }
    }

    /**
     * Adds the BAM tracks to the creator's Trax under the full names of the linked-sample track
     * preferences, which decide whether they are shown.
     */
    public void addBamTracks(SampleDrillDownViewCreator creator) {
        Trax trax = creator.getTraxViewPanel();
        addBamTrack(creator, trax, "BAM Depth", ngsBamDepthTrack);
        addBamTrack(creator, trax, "BAM Reads", ngsBamReadsTrack);
        addBamTrack(creator, trax, "OGM Coverage", ogmBamDepthTrack);
        addBamTrack(creator, trax, "OGM Molecules", ogmBamReadsTrack);
    }

    private void addBamTrack(SampleDrillDownViewCreator creator, Trax trax, String trackType, BAMFileTrack track) {
        if (track != null) {
            // The view is named by the first element of trackFullNameAndLabel, and the track and
            // view are linked both ways.
            BAMTrackView view = new BAMTrackView(trax, creator.trackFullNameAndLabel(trackType, this)[0], track);
            trax.addTrack(view);
            track.setTrackView(view);
        }
    }

    public void setBamTracksChromosome(int chrom) {
        // Arrays.asList accepts the null entries; tracks that were never made are skipped.
        for (BAMFileTrack track : Arrays.asList(ngsBamDepthTrack, ngsBamReadsTrack, ogmBamDepthTrack, ogmBamReadsTrack)) {
            if (track != null) {
                track.setChromosome(chrom);
            }
        }
    }

    /**
     * The calls of the linked sample: all are shown whatever the review's filters, none can be
     * edited, and they are not matched against previous cases.
     */
    private static final class LinkedEventTrack extends AbstractEventTrack {

        LinkedEventTrack(CallDetails.CallType callType, SampleDrillDownViewCreator creator, String mainSampleName,
                         String linkedSampleName, String sampleType) {
            super(callType, creator, mainSampleName, linkedSampleName, sampleType, creator.getTracksController());
        }

        @Override
        public boolean isServerAccessEnabled() {
            // Linked calls never use server access.
            return false;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @Override
        public boolean include(int callIndex, ValuedRegion<Integer> call) {
            // Every call passes, so the review's filters never hide a linked call.
            return true;
        }

        @Override
        public void onEventClicked(int eventIndex) {
            // A click selects the call's region.
            setSelectionRangeForRegion(calls.get(eventIndex).getRegion());
        }

        /** The linked sample's calls are not rows of the review's table. */
        @Override
        public CallDetails getEventDetail(int eventIndex) {
            return null;
        }

        @Override
        protected void onResizeEvent(int eventIndex, ValuedRegion<Integer> selectingEventRegion,
                                     double selectingStart, double selectingEnd) {
            // isEditable returns false for this track, and any resize that still arrives throws.
            throw new UnsupportedOperationException("The calls of a linked sample cannot be edited");
        }

        @Override
        public void handleRightClick(ContinuousMouseEvent mouse, TrackView trackView) {
            ValuedRegion<Integer> event = callsElement.getMouseOverEvent();
            // A right-click off any call clears the selection and shows no menu.
            if (event == null) {
                clearSelection();
                return;
            }
            ChromosomeRegion region = event.getRegion();
            setSelectionRangeForRegion(region);
            JPopupMenu menu = new JPopupMenu();
            JMenuItem copy = new JMenuItem("Copy Location");
            copy.addActionListener(e -> {
                StringSelection selection = new StringSelection(region.toString());
                // The StringSelection is both the contents and the clipboard owner; the copied
                // text is region.toString().
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
            });
            menu.add(copy);
            // The menu opens at the track view's origin, not at the pointer.
            trackView.showPopupMenu(menu, 0, 0);
        }
    }
}
