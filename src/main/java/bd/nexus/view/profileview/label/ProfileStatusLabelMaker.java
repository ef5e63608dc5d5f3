/*
 * Builds, for each kind of profile, the small gray status line under a track label, or an empty
 * Optional when there is nothing to show. Each visit reads only the identifier it is given and
 * makes a fresh label, so the maker holds no state and one instance can serve every label.
 */
package bd.nexus.view.profileview.label;

import bd.kb.domain.ApprovalStatus;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.view.profileview.ProfileIdentifierVisitor;
import bd.nexus.view.profileview.selection.FileProfileIdentifier;
import bd.nexus.view.profileview.selection.KbProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileIdentifier;
import bd.nexus.view.profileview.selection.QueryAggregateIdentifier;

import java.awt.Color;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * The line at the bottom of a track label saying where the profile comes from: a KB profile's
 * revision and approval, a saved aggregate's description, a file aggregate's file. A single
 * sample has none.
 */
public class ProfileStatusLabelMaker implements ProfileIdentifierVisitor<Optional<JComponent>> {

    private static final Color STATUS_COLOR = Color.GRAY;

    @Override
    public Optional<JComponent> visitKbProfile(KbProfileIdentifier profId) {
        OncologyProfileEntry dto = profId.getDto();
        ApprovalStatus status = dto.getAudit().getApprovalStatus();
        // A KB profile with no approval status yet is shown with the to-be-reviewed name rather
        // than leaving the status out.
        return Optional.of(statusLabel("KB revision " + dto.getKbId().getRevision() + ", "
                + (status == null ? ApprovalStatus.TO_BE_REVIEWED.displayName : status.displayName), null));
    }

    @Override
    public Optional<JComponent> visitQueryAggregate(QueryAggregateIdentifier profId) {
        String description = profId.getQuery().getDescription();
        // A blank description gives no status line at all; otherwise the label shows the
        // description and its tooltip repeats it.
        return description.isBlank() ? Optional.empty() : Optional.of(statusLabel(description, description));
    }

    @Override
    public Optional<JComponent> visitFileAggregate(FileProfileIdentifier profId) {
        return Optional.of(statusLabel("From file", profId.getFile().getAbsolutePath()));
    }

    @Override
    public Optional<JComponent> visitDefault(ProfileIdentifier profId) {
        return Optional.empty();
    }

    private static JComponent statusLabel(String text, String toolTip) {
        JLabel label = new JLabel(text);
        label.setForeground(STATUS_COLOR);
        // The font is one point smaller than the label's default; a null tooltip, as KB profiles
        // pass, shows no tooltip.
        label.setFont(label.getFont().deriveFont(label.getFont().getSize2D() - 1f));
        label.setToolTipText(toolTip);
        return label;
    }
}
