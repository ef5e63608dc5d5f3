/*
 * Shows the KB id of an entry and its audit trail in read-only labels, and keeps them current by
 * listening to observable values. The constructor fills in the placeholders for a null id and
 * audit, so the form reads sensibly before connectKbId and connectAudit are called. Each connect
 * shows the current value at once and then every change.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.cache.KbId;
import bd.kb.domain.Audit;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * The KB id of an entry and who submitted, modified and approved it and when. An entry the KB has
 * not stored yet shows as new.
 */
public class AuditForm extends GridPane {
    private final Label kbIdLabel = new Label();
    private final Label statusLabel = new Label();
    private final Label submittedLabel = new Label();
    private final Label modifiedLabel = new Label();
    private final Label approvedLabel = new Label();

    public AuditForm() {
        setHgap(8);
        setVgap(2);
        getStyleClass().add("audit-form");
        // Four columns of title and value; the third row uses only the first two.
        addRow(0, new Label("KB ID:"), kbIdLabel, new Label("Status:"), statusLabel);
        addRow(1, new Label("Submitted:"), submittedLabel, new Label("Modified:"), modifiedLabel);
        addRow(2, new Label("Approved:"), approvedLabel);
        showKbId(null);
        showAudit(null);
    }

    void connectKbId(ObservableValue<KbId> kbId) {
        showKbId(kbId.getValue());
        kbId.addListener((observable, oldId, id) -> showKbId(id));
    }

    void connectAudit(ObservableValue<Audit> audit) {
        showAudit(audit.getValue());
        audit.addListener((observable, oldAudit, newAudit) -> showAudit(newAudit));
    }

    private void showKbId(KbId kbId) {
        // For example, an id with revision 3 shows as its uuid followed by "(revision 3)".
        kbIdLabel.setText(kbId == null ? "New entry" : kbId.getUuid() + " (revision " + kbId.getRevision() + ")");
    }

    private void showAudit(Audit audit) {
        if (audit == null) {
            statusLabel.setText("Not submitted");
            submittedLabel.setText("");
            modifiedLabel.setText("");
            approvedLabel.setText("");
        } else {
            // A non-null audit needs an approval status, because its displayName is read directly.
            statusLabel.setText(audit.getApprovalStatus().displayName);
            submittedLabel.setText(byOn(audit.getSubmittedBy(), audit.getSubmittedOn()));
            modifiedLabel.setText(byOn(audit.getModifiedBy(), audit.getModifiedOn()));
            approvedLabel.setText(byOn(audit.getApprovedBy(), audit.getApprovedOn()));
        }
    }

    /**
     * "jdoe, 2024-03-01 14:05", or only the part that is known.
     */
    private static String byOn(String user, Date date) {
        // A new formatter is made on each call and uses the default time zone. With neither user
        // nor date the result is empty, and with a user alone it is just the user.
        String on = date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
        if (user == null) {
            return on;
        }
        return on.isEmpty() ? user : user + ", " + on;
    }
}
