/*
 * Lays out a track's label cell with a MigLayout of small insets that fills the width, and keeps
 * the track name for subclasses to use when they build their components.
 */
package bd.nexus.view.profileview.label;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The label column cell of a profile view track. Subclasses add their components in initComps,
 * which the view calls once the label is built.
 */
@SuppressWarnings("serial")
public abstract class AbstractAggregateProfileLabel extends JPanel {

    protected final String trackName;

    protected AbstractAggregateProfileLabel(String trackName) {
        super(new MigLayout("ins 2 4 2 4, gap 0 1, fillx"));
        this.trackName = trackName;
    }

    public abstract void initComps();
}
