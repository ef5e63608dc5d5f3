/*
 * Builds the label panel for one profile track and fills it with data that arrives later. The
 * constructor stores the track identifier and the view settings and sets up visitor objects that
 * build the name and status components. `initComps` lays out a close button, the name component,
 * type, count and similarity labels, a filler and an optional status component. After that,
 * `updateOnEntry` replaces the count placeholder and the similarity text with values from an
 * `AggregateProfileEntry`. Two labels are equal when their class, `trackName` and track identifier
 * match.
 */
package bd.nexus.view.profileview.label;

import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.nexus.view.profileview.AggregateProfileEntry;
import bd.nexus.view.profileview.AggregateProfileViewSetting;
import bd.nexus.view.profileview.KbProfileDialogManager;
import bd.nexus.view.profileview.ProfileEventType;
import bd.nexus.view.profileview.selection.ProfileTrackIdentifier;
import bd.uiutil.UIResources;
import bd.uiutil.components.BorderlessIconButton;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * A JComponent that represents a single track.
 * 
 * It is responsible for storing and displaying the following information for its track:
 * <UL>
 * <LI>The sample/group name
 * <LI>The sample/group type
 * <LI>The count of samples represented by this track
 * <LI>The similarity between the samples on this track and those on the reference track (if applicable).
 * </UL>
 * 
 */
public class AggregateProfileTrackLabel extends AbstractAggregateProfileLabel 
                                        implements KbProfileDialogManager.ProfileDialogStateListener {

    /**
     * An instance field rather than a static one, so each label loads its own copy of the icon
     * when it is constructed.
     */
    private final ImageIcon CLOSE_ICO = UIResources.loadIcon("close.png");

    protected final ProfileTrackIdentifier selectionObj;
    private final AggregateProfileViewSetting viewLayout;
    final ProfileLabelNameMaker nameMaker;
    private final ProfileStatusLabelMaker statusMaker;
    /**
     * Stays null until `initComps` runs; the subclass attaches its mouse listener to it after
     * calling `super.initComps`.
     */
    JComponent trackNameComponent;
    

    private JLabel typeLabel;
    private JLabel countLabel;

    /**
     * Stays NaN until an entry with valid similarity arrives, so `getSimilarity` returns NaN for
     * tracks that have never been compared.
     */
    private double similarity = Double.NaN;
    private JLabel similarityLabel;


    public AggregateProfileTrackLabel(ProfileTrackIdentifier select,
                                      AggregateProfileViewSetting viewLayout,
                                      OrganismInfo organism,
                                      SampleEventLink.Handler linkHandler,
                                      KbProfileDialogManager dialogManager) {
        // The identifier's name goes to the base constructor; the next lines and `equals` read
        // `trackName`, so the base class must set it.
        super(select.getProfileIdentifier().getName());
        selectionObj = select;
        this.viewLayout = viewLayout;
        nameMaker = new ProfileLabelNameMaker(trackName, getFont(), organism, linkHandler, dialogManager);
        statusMaker = new ProfileStatusLabelMaker();
    }

    @Override
    public void initComps() {
        setOpaque(true);
        setBackground(Color.WHITE);
        
        // control column
        JButton closeButton = new BorderlessIconButton(CLOSE_ICO);
        // The selection is removed before the change is fired, so listeners see the list without
        // this track.
        closeButton.addActionListener(e -> {
            viewLayout.removeSelection(selectionObj);
            viewLayout.fireSelectionChange();
        });
        add(closeButton, "dock north, left, height 10!, width 10!");

        // name column        
        trackNameComponent = selectionObj.getProfileIdentifier().acceptVisitor(nameMaker);
        add(trackNameComponent, "wrap");
        addSubLabels();
        // An empty label that takes extra vertical space, pushing any status component to the
        // bottom.
        add(new JLabel(), "pushy, wrap");
        selectionObj.getProfileIdentifier().acceptVisitor(statusMaker)
            .ifPresent((status) -> add(status, "wrap"));
    }

    private void addSubLabels() {
        typeLabel = new JLabel(selectionObj.getType().getDisplayString());
        add(typeLabel, "wrap");
        
        // Placeholder text that stays until `updateOnEntry` supplies a count.
        countLabel = new JLabel("Loading...");
        add(countLabel, "wrap");

        similarityLabel = new JLabel();
        add(similarityLabel, "wrap");
    }

    public ProfileEventType getSelectedType() {
        return selectionObj.getType();
    }

    public void updateOnEntry(AggregateProfileEntry entry) {
        updateSampleCount(entry.getSampleCount(selectionObj.getType()));
        // When similarity is invalid, the label and the field keep their previous values, NaN and
        // blank text if nothing was set before.
        if (entry.isSimilarityValid()) {
            updateSimilarity(entry);
        }
    }

    private void updateSampleCount(int count) {
        // The labels are null before `initComps`, so updates that arrive earlier are dropped.
        if(countLabel != null) {
            countLabel.setText(count + " samples");
        }
    }

    private void updateSimilarity(AggregateProfileEntry entry) {
        this.similarity = entry.getSimilarity();
        // The CNV+AOH prefix appears only when the entry has both CN and SNP data. The
        // default-locale `NumberFormat` keeps at most three fraction digits, so 0.8534 shows as
        // "Similarity: 0.853" in an English locale.
        String labelText = entry.hasCnData() && entry.hasSnpData() ? "Similarity (CNV+AOH): " : "Similarity: ";
        if (similarityLabel != null) {
            similarityLabel.setText(labelText  + NumberFormat.getInstance().format(this.similarity));
        }
    }

    public ProfileTrackIdentifier getTrackIdentifier() {
        return selectionObj;
    }

    public double getSimilarity() {
        return similarity;
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing exact classes means a base label is never equal to a subclass label with the
        // same track.
        if (obj != null && this.getClass().equals(obj.getClass())) {
            AggregateProfileTrackLabel that = (AggregateProfileTrackLabel) obj;
            return Objects.equals(this.trackName, that.trackName) &&
                   Objects.equals(this.selectionObj, that.selectionObj);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The class is included in the hash to match the exact-class rule in `equals`.
        return Objects.hash(this.getClass(), this.trackName, this.selectionObj);
    }

    @Override
    public void dialogStateChanged() {
    }
}
