/*
 * Extends the track label so it can be selected by mouse and carry a row of action buttons.
 * `initComps` first builds the base layout and then sets the unselected background. It attaches a
 * mouse listener from a visitor, which holds the coordinator and this label, to both the name
 * component and the panel. It then adds one icon button for each action the controls visitor
 * returns. `setSelected` switches the background between light green and white. Dialog state
 * changes are passed on to the controls object.
 */
package bd.nexus.view.profileview.label;

import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.nexus.view.profileview.AggregateProfileViewSetting;
import bd.nexus.view.profileview.KbProfileDialogManager;
import bd.nexus.view.profileview.selection.ProfileTrackIdentifier;
import bd.uiutil.components.BorderlessIconButton;

import java.awt.Color;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

import legacy.bd.cgh.model.OrganismInfo;

import net.miginfocom.swing.MigLayout;

public class AggregateProfileTrackLabelWithMutators 
        extends AggregateProfileTrackLabel {
    
    private static final int CONTROL_HEIGHT = 16;
    private static final int CONTROL_WIDTH = 16;

    /**
     * A light green background that marks the selected state.
     */
    private static final Color SELECTED_COLOR = new Color(0.7f, 1.0f, 0.7f);

    private final ProfileIdentifierMouseChooser selectionMaker;
    private final ProfileLabelControls controls;
    /**
     * Changed only through `setSelected`, which also updates the background so the two stay in
     * step.
     */
    private boolean isSelected = false;

    public AggregateProfileTrackLabelWithMutators(ProfileTrackIdentifier select,
                                                  AggregateProfileLabelCoordinator coordinator,
                                                  AggregateProfileViewSetting viewLayout,
                                                  OrganismInfo organism,
                                                  SampleEventLink.Handler linkHandler,
                                                  KbProfileDialogManager dialogManager,
                                                  ProfileLabelControls controls) {
        super(select, viewLayout, organism, linkHandler, dialogManager);
        // The chooser receives this label together with the coordinator, so the listener it builds
        // can act on this particular label.
        selectionMaker = new ProfileIdentifierMouseChooser(coordinator, this);
        this.controls = controls;
    }

    @Override
    public void initComps() {
        // This call must come first because it creates `trackNameComponent`, which receives a
        // listener below.
        super.initComps();

        setOpaque(true);
        // Starts out unselected, with a white background and a false flag.
        setSelected(false);

        // Mouse related elements
        Optional<MouseListener> selectionListener = selectionObj.getProfileIdentifier().acceptVisitor(selectionMaker);
        // Registering the same listener on the name component and on the panel lets clicks on
        // either one reach it.
        selectionListener.ifPresent((l) -> {
            trackNameComponent.addMouseListener(l);
            addMouseListener(l);
        });
        addControls();
    }

    private void addControls() {
        List<Action> controlActions = selectionObj.getProfileIdentifier().acceptVisitor(controls);
        // If the identifier has no actions, no controls row is added to the layout.
        if (!controlActions.isEmpty()) {
            MigLayout controlLayout = new MigLayout("ins 0, gap 0");
            JPanel qControlsRow = new JPanel(controlLayout);
            qControlsRow.setOpaque(false);
            for (Action controlAction : controlActions) {
                JButton controlButton = new BorderlessIconButton(controlAction);
                // Each action becomes a fixed 16×16 borderless button, laid out side by side with
                // no insets or gaps.
                qControlsRow.add(controlButton, "width 16!, height 16!");
            }
            add(qControlsRow, "growx, height 16!");
        }
    }

    boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
        setBackground(isSelected ? SELECTED_COLOR : Color.WHITE);
    }

    @Override
    public void dialogStateChanged() {
        // Keeps the base behaviour and then lets the controls react, for example by updating their
        // actions' state.
        super.dialogStateChanged();
        controls.dialogStateChanged();
    }
}
