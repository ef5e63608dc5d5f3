/*
 * Builds and opens the KB submission dialog for an aggregate entry. profilesByEventKind gathers
 * the entry's aggregates keyed by KB event kind; canSubmit only checks that this map is non-empty,
 * and submit hands the same map to a submission pane built on the JavaFX thread. The pane gives
 * its fields, its submit check and its store step to a KbEventSubmitter, and the dialog manager is
 * asked to show the finished dialog.
 */
package bd.nexus.view.profileview;

import bd.dbentities.core.DataStore;
import bd.kb.RemoteKb;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.nexus.view.cn.drilldown.JFXSubmitDialog;
import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.nexus.view.cn.drilldown.kb.KbEventSubmitter;
import bd.nexus.view.cn.drilldown.kb.ProfileKbModelProperties;
import bd.nexus.view.cn.drilldown.kb.ProfileKbSubmissionPane;
import bd.kb.dto.OncologyProfile;

import java.util.EnumMap;
import java.util.EnumSet;

import javafx.application.Platform;
import javafx.scene.layout.HBox;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.model.ProfileAggregate;

/**
 * Submits a loaded aggregate to the KB as a new profile, with every event type it has samples
 * for. The KB stores it pending review; its frequencies go to the system data under its KB id.
 */
public class ProfileKbSubmitter {

    private final OrganismInfo organism;
    private final SampleEventLink.Handler sampleLinkHandler;
    private final KbProfileDialogManager dialogManager;
    private final DataStore systemDataStore;
    private final RemoteKb remoteKb;

    public ProfileKbSubmitter(OrganismInfo organism,
                              SampleEventLink.Handler sampleLinkHandler,
                              KbProfileDialogManager dialogManager,
                              DataStore systemDataStore,
                              RemoteKb remoteKb) {
        this.organism = organism;
        this.sampleLinkHandler = sampleLinkHandler;
        this.dialogManager = dialogManager;
        this.systemDataStore = systemDataStore;
        this.remoteKb = remoteKb;
    }

    /** Whether the entry has loaded samples to submit. */
    public boolean canSubmit(AggregateProfileEntry entry) {
        // Empty when the entry has no aggregate for any profile event type.
        return !profilesByEventKind(entry).isEmpty();
    }

    /** Opens the submission dialog on the JavaFX thread. */
    public void submit(AggregateProfileEntry entry) {
        // The aggregates are gathered on the calling thread; the sample names and identifier name
        // are read later, inside the JavaFX task.
        EnumMap<EventKind, ProfileAggregate> profiles = profilesByEventKind(entry);
        Platform.runLater(() -> {
            // Every event kind with an aggregate starts selected; EnumSet.copyOf throws on an
            // empty key set, so submit needs canSubmit to be true first.
            ProfileKbSubmissionPane pane = new ProfileKbSubmissionPane(organism, sampleLinkHandler,
                    entry.getSampleNames(), entry.getIdentifier().getName(), profiles,
                    EnumSet.copyOf(profiles.keySet()), systemDataStore, remoteKb);
            HBox submissionUI = pane.build();
            // The submitter stores the DTO through the pane and marks it to be reviewed, with CNV
            // as its event kind even when zygosity aggregates are included.
            KbEventSubmitter<OncologyProfile> submitter = new KbEventSubmitter<>(pane.getDtoProperties(),
                    pane.canSubmit(), pane::storeDto, dialogManager, EventKind.CNV, ApprovalStatus.TO_BE_REVIEWED);
            dialogManager.requestShowSubmissionDialog(
                    new JFXSubmitDialog(pane.getWindowTitle(), submissionUI, pane.getAuditForm(), submitter));
        });
    }

    private static EnumMap<EventKind, ProfileAggregate> profilesByEventKind(AggregateProfileEntry entry) {
        EnumMap<EventKind, ProfileAggregate> profiles = new EnumMap<>(EventKind.class);
        // Each type's aggregate, where present, is keyed by its KB event kind, so CNV and AOH
        // aggregates land under CNV and ZYGOSITY.
        for (ProfileEventType type : ProfileEventType.values()) {
            entry.getAggregate(type).ifPresent(aggregate -> profiles.put(type.getEventKind(), aggregate));
        }
        return profiles;
    }
}
