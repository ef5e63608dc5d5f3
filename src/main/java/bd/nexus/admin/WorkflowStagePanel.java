/*
 * Fills a read-only list with the review stages of the chosen sample type, always placing the
 * type's own stages between the unreviewed stage and Locked.
 */
package bd.nexus.admin;

import bd.domainentities.core.WorkflowStage;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * The review stages a sample of a sample type goes through: the unreviewed stage first, the
 * type's own stages, and the locked stage last.
 */
public class WorkflowStagePanel extends JPanel {
    public static final String UNREVIEWED_STAGE = WorkflowStage.NOT_REVIEWED();
    public static final String LOCKED = "Locked";

    private final DefaultListModel<String> stages = new DefaultListModel<>();

    public WorkflowStagePanel() {
        setLayout(new MigLayout("fill, insets 0", "[grow]", "[][grow]"));
        add(new JLabel("Workflow Stages"), "wrap");
        add(new JScrollPane(new JList<>(stages)), "grow");
    }

    /**
     * A null sample type leaves the list empty.
     */
    public void setSampleType(SampleTypeModel sampleType) {
        stages.clear();
        if (sampleType == null) {
            return;
        }
        stages.addElement(UNREVIEWED_STAGE);
        for (String stage : sampleType.getWorkflowStages()) {
            // The type's own copies of the two fixed stages are skipped so each appears once:
            // stages ["A", "Locked", "B"] give the unreviewed stage, A, B, Locked.
            if (!stage.equals(UNREVIEWED_STAGE) && !stage.equals(LOCKED)) {
                stages.addElement(stage);
            }
        }
        stages.addElement(LOCKED);
    }
}
