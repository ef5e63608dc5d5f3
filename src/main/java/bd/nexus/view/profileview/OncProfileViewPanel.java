/*
 * Keeps a list of tracks in a view setting and redraws them all whenever that setting fires. For
 * each profile it lays out a label and a frequency plot, reuses profiles that are already loaded
 * and starts background loads for the rest. Finished loads go into a map of entries, and then
 * every entry's similarity to the coordinator's reference profile is recomputed. That
 * recomputation also runs whenever the reference changes. Tool-bar actions and the public add
 * methods change the view setting. The dialog manager is shared with every label and with the
 * submitter, and close() shuts its dialogs.
 */
package bd.nexus.view.profileview;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SampleAggregateQuery;
import bd.kb.RemoteKb;
import bd.kb.domain.ApprovalStatus;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.nexus.view.profileview.label.AggregateProfileLabelCoordinator;
import bd.nexus.view.profileview.label.AggregateProfileTrackLabelWithMutators;
import bd.nexus.view.profileview.label.ProfileLabelControls;
import bd.nexus.view.profileview.selection.FileProfileIdentifier;
import bd.nexus.view.profileview.selection.KbProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileTrackIdentifier;
import bd.nexus.view.profileview.selection.QueryAggregateIdentifier;
import bd.nexus.view.profileview.selection.SampleProfileIdentifier;
import bd.uiutil.BdProgresslessWorker;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.model.OrganismInfo;

import net.miginfocom.swing.MigLayout;

import scala.collection.JavaConversions;

/**
 * The oncology profile tab of one genome build: a track per profile and event type (KB profiles,
 * saved aggregate queries, aggregates of the samples a file names, single samples), each with its
 * frequency plot. Clicking a track label makes its profile the reference the others are compared
 * with. Profiles are loaded off the event thread the first time they are shown.
 */
@SuppressWarnings("serial")
public class OncProfileViewPanel extends JPanel {

    /**
     * Used both in the layout's first column and as each label's fixed width, so the labels and
     * the column stay the same width.
     */
    private static final int LABEL_WIDTH = 220;

    private final OrganismInfo organism;
    private final String build;
    private final SampleEventLink.Handler sampleLinkHandler;
    private final DataStore systemDataStore;
    private final DataStore userDataStore;
    private final RemoteKb remoteKb;

    private final AggregateProfileViewSetting viewSetting = new AggregateProfileViewSetting();
    private final AggregateProfileLabelCoordinator coordinator = new AggregateProfileLabelCoordinator();
    private final KbProfileDialogManager dialogManager = new KbProfileDialogManager();
    private final ProfileKbSubmitter submitter;

    /**
     * Loaded profiles by id. rebuildTracks drops the profiles that are no longer shown, so adding
     * one again reloads it.
     */
    private final Map<ProfileIdentifier, AggregateProfileEntry> entries = new HashMap<>();
    /**
     * Ids whose load is running. rebuildTracks drops ids whose tracks were removed, and the load's
     * result is then thrown away.
     */
    private final Set<ProfileIdentifier> loading = new HashSet<>();
    private final List<AggregateProfileTrackLabelWithMutators> labels = new ArrayList<>();
    /**
     * Two columns, a fixed label column and a growing plot column. "wrap 2" makes each label and
     * plot pair one row.
     */
    private final JPanel tracksPanel = new JPanel(new MigLayout("wrap 2, fillx, ins 0, gap 0 2", "[" + LABEL_WIDTH + "!][grow, fill]"));

    /**
     * @param build the build as samples and sample types store it (GRCh38), which the organism
     *              names its own way
     */
    public OncProfileViewPanel(OrganismInfo organism, String build, SampleEventLink.Handler sampleLinkHandler) {
        super(new BorderLayout());
        this.organism = organism;
        this.build = build;
        this.sampleLinkHandler = sampleLinkHandler;
        this.systemDataStore = NexusUser.user().systemDataStore();
        this.userDataStore = NexusUser.user().userDataStore();
        this.remoteKb = NexusUser.user().remoteKb();
        this.submitter = new ProfileKbSubmitter(organism, sampleLinkHandler, dialogManager, systemDataStore, remoteKb);

        add(createToolBar(), BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(tracksPanel);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        add(scroll, BorderLayout.CENTER);

        // Any change to the selection rebuilds every track.
        viewSetting.addSelectionListener(this::rebuildTracks);
        // A new reference changes every similarity, so all of them are recomputed.
        coordinator.addReferenceListener(reference -> updateSimilarities());
        // With nothing selected yet, this only shows the empty-state message.
        rebuildTracks();
    }

    public String getBuild() {
        return build;
    }

    /** Shows the sample's tracks and, when there is no reference yet, makes it the reference. */
    public void addSample(Sample sample) {
        // The sample is identified by its name, and that identifier is used for both its tracks
        // and the reference.
        SampleProfileIdentifier identifier = new SampleProfileIdentifier(sample.name());
        new BdProgresslessWorker<List<ProfileEventType>>() {
            @Override
            protected List<ProfileEventType> build() {
                List<ProfileEventType> types = new ArrayList<>();
                for (ProfileEventType type : ProfileEventType.values()) {
                    // The store is queried in the worker's build step, not while the tracks are
                    // laid out.
                    if (identifier.hasType(type, systemDataStore, organism)) {
                        types.add(type);
                    }
                }
                return types;
            }

            @Override
            protected void use(List<ProfileEventType> types) {
                // A sample without CN or SNP calls gets a message and no track.
                if (types.isEmpty()) {
                    JOptionPane.showMessageDialog(OncProfileViewPanel.this,
                            sample.getDisplayName() + " has no processed CN or SNP calls.",
                            "Profiles", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                addProfile(identifier, types);
                // A sample becomes the reference only when there is no reference yet.
                if (coordinator.getReference().isEmpty()) {
                    coordinator.setReference(identifier);
                }
            }
        }.start();
    }

    /** Shows the KB profile the link names, found among the build's KB profiles by its label. */
    public void showProfile(ProfileLink link) {
        new BdProgresslessWorker<Optional<OncologyProfileEntry>>() {
            @Override
            protected Optional<OncologyProfileEntry> build() {
                // Searches the approved and to-be-reviewed profiles of the link's own build, which
                // may differ from this tab's build, and takes the first profile whose label
                // matches exactly.
                return kbProfiles(link.getBuild()).stream()
                        .filter(p -> p.getProfile().getData().getLabel().equals(link.getProfileLabel()))
                        .findFirst();
            }

            @Override
            protected void use(Optional<OncologyProfileEntry> profile) {
                if (profile.isPresent()) {
                    addKbProfile(profile.get());
                } else {
                    JOptionPane.showMessageDialog(OncProfileViewPanel.this,
                            "There is no KB profile \"" + link.getProfileLabel() + "\" for " + link.getBuild() + ".",
                            "Profiles", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        }.start();
    }

    /** Closes the KB dialogs the tab opened. */
    public void close() {
        dialogManager.closeAll();
    }

    private JPanel createToolBar() {
        JPanel toolBar = new JPanel(new MigLayout("ins 4"));
        JButton kbButton = new JButton("Add KB Profile");
        kbButton.addActionListener(e -> showKbProfileMenu(kbButton));
        toolBar.add(kbButton);
        JButton savedButton = new JButton("Add Aggregate");
        savedButton.addActionListener(e -> showSavedAggregateMenu(savedButton));
        toolBar.add(savedButton);
        JButton createButton = new JButton("Create Aggregate...");
        createButton.addActionListener(e -> createAggregate());
        toolBar.add(createButton);
        JButton fileButton = new JButton("Aggregate from File...");
        fileButton.addActionListener(e -> addFileAggregate());
        toolBar.add(fileButton);
        toolBar.add(new JLabel("Build " + build + ". Click a track label to compare the other profiles with it."), "gapleft 12");
        return toolBar;
    }

    private void showKbProfileMenu(JButton button) {
        new BdProgresslessWorker<List<OncologyProfileEntry>>() {
            @Override
            protected List<OncologyProfileEntry> build() {
                return kbProfiles(build);
            }

            @Override
            protected void use(List<OncologyProfileEntry> profiles) {
                JPopupMenu menu = new JPopupMenu();
                for (OncologyProfileEntry profile : profiles) {
                    ApprovalStatus status = profile.getAudit().getApprovalStatus();
                    JMenuItem item = new JMenuItem(profile.getProfile().getData().getLabel()
                            + (status == ApprovalStatus.APPROVED ? "" : " (" + ApprovalStatus.TO_BE_REVIEWED.displayName + ")"));
                    item.addActionListener(e -> addKbProfile(profile));
                    menu.add(item);
                }
                showMenu(menu, button, "There are no KB profiles for " + build + ".");
            }
        }.start();
    }

    private void showSavedAggregateMenu(JButton button) {
        new BdProgresslessWorker<List<SampleAggregateQuery>>() {
            @Override
            protected List<SampleAggregateQuery> build() {
                // Keeps only the saved queries whose sample-type map has this build among its
                // values. Queries with a null map are skipped, and the map is converted from Scala
                // first.
                return SampleAggregateQuery.savedQueries(userDataStore).stream()
                        .filter(q -> q.getSampleTypeMap() != null
                                && JavaConversions.mapAsJavaMap(q.getSampleTypeMap()).containsValue(build))
                        .collect(Collectors.toList());
            }

            @Override
            protected void use(List<SampleAggregateQuery> queries) {
                JPopupMenu menu = new JPopupMenu();
                for (SampleAggregateQuery query : queries) {
                    JMenuItem item = new JMenuItem(query.name());
                    item.addActionListener(e -> addAggregate(query));
                    menu.add(item);
                }
                showMenu(menu, button, "There are no saved aggregates for " + build + ".");
            }
        }.start();
    }

    private void showMenu(JPopupMenu menu, JButton button, String emptyMessage) {
        // An empty menu shows the message instead of an empty popup.
        if (menu.getComponentCount() == 0) {
            JOptionPane.showMessageDialog(this, emptyMessage, "Profiles", JOptionPane.INFORMATION_MESSAGE);
        } else {
            menu.show(button, 0, button.getHeight());
        }
    }

    private void createAggregate() {
        Window window = SwingUtilities.getWindowAncestor(this);
        List<String> sampleTypes = SampleTypeModel.getLoadedSampleTypesByBuild(build).stream()
                .map(SampleTypeModel::getLabel)
                .collect(Collectors.toList());
        AggregateCreatorDialog dialog = new AggregateCreatorDialog(window, build, sampleTypes);
        // Only when the dialog reports oncology sample types is the creator's result added as a
        // track. Otherwise the dialog is disposed and the other showCreator overload is used, with
        // no track added.
        if (dialog.hasOncSampleTypes()) {
            AggregateCreatorDialog.showCreator(dialog, window).ifPresent(this::addAggregate);
        } else {
            dialog.dispose();
            AggregateCreatorDialog.showCreator(window, build, sampleTypes);
        }
    }

    private void addFileAggregate() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Aggregate of the samples a file names, one a line");
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            // Both event types are added without checking. A type the file's samples lack ends up
            // with a zero count after loading.
            addProfile(new FileProfileIdentifier(file), List.of(ProfileEventType.values()));
        }
    }

    private void addKbProfile(OncologyProfileEntry profile) {
        KbProfileIdentifier identifier = new KbProfileIdentifier(profile);
        List<ProfileEventType> types = new ArrayList<>();
        for (ProfileEventType type : ProfileEventType.values()) {
            // Unlike addSample, hasType runs on the calling thread here.
            if (identifier.hasType(type, systemDataStore, organism)) {
                types.add(type);
            }
        }
        addProfile(identifier, types);
    }

    private void addAggregate(SampleAggregateQuery query) {
        // A saved aggregate gets both event types, as a file aggregate does.
        addProfile(new QueryAggregateIdentifier(query), List.of(ProfileEventType.values()));
    }

    private void addProfile(ProfileIdentifier identifier, List<ProfileEventType> types) {
        for (ProfileEventType type : types) {
            // Tracks already shown are ignored, and the single fire below rebuilds once for all
            // the types.
            viewSetting.addSelection(new ProfileTrackIdentifier(identifier, type));
        }
        viewSetting.fireSelectionChange();
    }

    private List<OncologyProfileEntry> kbProfiles(String build) {
        // Approved profiles come first and then the to-be-reviewed ones, which is the order the
        // menu shows.
        List<OncologyProfileEntry> profiles = new ArrayList<>(remoteKb.getOncologyProfiles(build, ApprovalStatus.APPROVED));
        profiles.addAll(remoteKb.getOncologyProfiles(build, ApprovalStatus.TO_BE_REVIEWED));
        return profiles;
    }

    /** Lays the tracks out again from the view setting, loading the profiles not loaded yet. */
    private void rebuildTracks() {
        // Old labels are unregistered before they are dropped; otherwise the dialog manager would
        // keep notifying labels that are no longer shown.
        labels.forEach(dialogManager::removeListener);
        labels.clear();
        tracksPanel.removeAll();

        List<ProfileTrackIdentifier> selections = viewSetting.getSelections();
        Set<ProfileIdentifier> shown = selections.stream().map(ProfileTrackIdentifier::getProfileIdentifier).collect(Collectors.toSet());
        // Forgets cached entries and running loads for profiles that have no track left.
        entries.keySet().retainAll(shown);
        loading.retainAll(shown);

        for (ProfileTrackIdentifier selection : selections) {
            ProfileIdentifier identifier = selection.getProfileIdentifier();
            AggregateProfileTrackLabelWithMutators label = new AggregateProfileTrackLabelWithMutators(selection, coordinator,
                    viewSetting, organism, sampleLinkHandler, dialogManager,
                    new ProfileLabelControls(dialogManager, submitter, id -> Optional.ofNullable(entries.get(id))));
            label.initComps();
            dialogManager.addListener(label);
            labels.add(label);
            tracksPanel.add(label, "growy, width " + LABEL_WIDTH + "!");
            // The plot reads its entry through a supplier each time it paints, so it shows the
            // profile once updateSimilarities stores it and repaints.
            tracksPanel.add(new ProfileFrequencyPlot(organism, selection.getType(),
                    () -> Optional.ofNullable(entries.get(identifier))), "height 90!");
            // A profile that is already loaded updates its label right away. Otherwise a load
            // starts, only once per id because of the loading set.
            if (entries.containsKey(identifier)) {
                label.updateOnEntry(entries.get(identifier));
            } else {
                load(identifier);
            }
        }
        if (selections.isEmpty()) {
            tracksPanel.add(new JLabel("Add a KB profile or an aggregate to see its tracks."), "span 2, gap 8 0 8 0");
        }
        // The coordinator is given the new labels, since the old ones were just thrown away.
        coordinator.setLabels(labels);
        tracksPanel.revalidate();
        tracksPanel.repaint();
    }

    private void load(ProfileIdentifier identifier) {
        // If add returns false, the load is already running and its result will serve this track
        // too.
        if (!loading.add(identifier)) {
            return;
        }
        new BdProgresslessWorker<AggregateProfileEntry>() {
            @Override
            protected AggregateProfileEntry build() {
                return AggregateProfileEntry.load(identifier, systemDataStore, organism);
            }

            @Override
            protected void use(AggregateProfileEntry entry) {
                // remove returns false when rebuildTracks dropped the id while the load ran, and
                // the entry is then discarded.
                if (loading.remove(identifier)) {
                    entries.put(identifier, entry);
                    updateSimilarities();
                }
            }

            @Override
            protected void failed(RuntimeException rte) {
                // The failed id is cleared so that a later attempt can load it again.
                loading.remove(identifier);
                JOptionPane.showMessageDialog(OncProfileViewPanel.this,
                        "Could not load " + identifier.getName() + ": " + rte.getMessage(),
                        "Profiles", JOptionPane.ERROR_MESSAGE);
                // Removes every track of the failed profile. getSelections returns a copy, so
                // removing while streaming is allowed.
                viewSetting.getSelections().stream()
                        .filter(s -> s.getProfileIdentifier().equals(identifier))
                        .forEach(viewSetting::removeSelection);
                viewSetting.fireSelectionChange();
            }

            @Override
            protected boolean shouldThrow(RuntimeException rte) {
                // Returning false keeps the error to the message above.
                return false;
            }
        }.start();
    }

    /** Compares every loaded profile with the reference and shows the counts and similarities. */
    private void updateSimilarities() {
        // A reference that is not loaded yet maps to empty, which sets every similarity to NaN
        // until its load finishes.
        Optional<AggregateProfileEntry> reference = coordinator.getReference().map(entries::get);
        for (AggregateProfileEntry entry : entries.values()) {
            // The reference entry is compared with itself too, which gives 1 when it has data and
            // 0 when it has none.
            entry.updateSimilarity(reference);
        }
        for (AggregateProfileTrackLabelWithMutators label : labels) {
            AggregateProfileEntry entry = entries.get(label.getTrackIdentifier().getProfileIdentifier());
            // Labels of profiles that are still loading are skipped; they are updated when their
            // load stores the entry.
            if (entry != null) {
                label.updateOnEntry(entry);
            }
        }
        // Repainting makes each plot re-read its entry through its supplier.
        tracksPanel.repaint();
    }
}
